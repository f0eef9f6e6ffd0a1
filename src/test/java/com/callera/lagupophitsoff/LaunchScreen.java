/*
 * Finds the app's launcher entry whose activity class name ends in ".<screen>" and launches that
 * activity through AppHost with the entry's own intent. It then advances the clock by 1000 ms and
 * draws the decor view into a bitmap the size of the laid-out window. The bitmap is written as a
 * PNG under target.
 */
package com.callera.lagupophitsoff;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric: opens the screen named by -Dscreen (Audio555085 by default)
 * from its launcher entry, with the music server running, lets it settle and writes a picture of
 * it to target/SCREEN.png. Not part of the test suite; run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {
    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio555085");
        AppHost.startMusicServer();
        AppHost host = new AppHost();
        Intent launcher = null;
        // Only this package's MAIN/LAUNCHER activities are listed, so the match below can only
        // pick one of the app's own entries.
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(query, 0)) {
            // Matching on "." plus the name means "x.Audio555085" matches but "x.MyAudio555085"
            // does not; if several entries match, the last one listed wins.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                launcher = new Intent(query).setClassName(host.app, entry.activityInfo.name);
            }
        }
        // This fails with the screen name when nothing matched, before the null intent would be
        // dereferenced.
        assertNotNull("No launcher entry for " + screen, launcher);
        // asSubclass throws ClassCastException if the matched entry is not an AndromoActivity.
        AndromoActivity activity = host.launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(AndromoActivity.class), launcher);
        host.advance(1000);

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out and its width or height is
        // still 0.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen + " opened; picture in " + file.getAbsolutePath());
    }
}
