/*
 * Launches each screen through a fresh AppHost, with the music server started first, and checks
 * what it shows against the resources named in SCREENS. Rows that are laid out are matched to the
 * titles and descriptions arrays by their adapter position. Share is tested by clicking the menu
 * item and reading back the one ACTION_SEND intent that sent() takes from the activity's queue of
 * started activities. The playing case clicks a row and pumps the host first, then stops
 * AudioService, so the next screen in the loop starts with nothing playing.
 */
package com.callera.lagupophitsoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 2: the three screens open from their launcher entries, the image view, the options menu and Share from it and from a row. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Each screen with its title and its titles and descriptions arrays. */
    static final Object[][] SCREENS = {
        {Audio555085.class, R.string.Audio555085_activity_title, R.array.Audio555085_track_titles, R.array.Audio555085_track_descriptions},
        {Audio555097.class, R.string.Audio555097_activity_title, R.array.Audio555097_track_titles, R.array.Audio555097_track_descriptions},
        {Audio555100.class, R.string.Audio555100_activity_title, R.array.Audio555100_track_titles, R.array.Audio555100_track_descriptions},
    };

    private AppHost host;

    @Before
    public void setUp() {
        AppHost.startMusicServer();
        host = new AppHost();
    }

    @SuppressWarnings("unchecked")
    static Class<AndromoActivity> screen(Object[] row) {
        return (Class<AndromoActivity>) row[0];
    }

    @Test
    public void eachScreenOpensWithItsTitleTracksAndControls() {
        for (Object[] row : SCREENS) {
            AndromoActivity activity = host.launch(screen(row));
            String name = screen(row).getSimpleName();
            assertEquals(name, host.app.getString((Integer) row[1]), activity.getSupportActionBar().getTitle().toString());

            String[] titles = host.app.getResources().getStringArray((Integer) row[2]);
            String[] descriptions = host.app.getResources().getStringArray((Integer) row[3]);
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Audio555085's M3U entry gives way to the three tracks of its list.
            assertEquals(name, row[0] == Audio555085.class ? titles.length + 2 : titles.length, list.getAdapter().getItemCount());
            assertTrue(name + " shows no rows", list.getChildCount() >= 2);
            for (int i = 0; i < list.getChildCount(); i++) {
                View rowView = list.getChildAt(i);
                // Titles are looked up by adapter position, not by child index, so the check holds
                // for whichever rows the list has laid out.
                int position = list.getChildAdapterPosition(rowView);
                assertEquals(name, titles[position], ((TextView) rowView.findViewById(R.id.title)).getText().toString());
                assertEquals(name, descriptions[position], ((TextView) rowView.findViewById(R.id.description)).getText().toString());
            }

            for (int id : new int[] {R.id.music_controls, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.track_title}) {
                // isShown is true only when the view and every ancestor are visible, so a hidden
                // music_controls bar makes its children fail too.
                assertTrue(name + " hides control " + host.app.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
            }
            // Comparing the two booleans with != is an exclusive or: exactly one of play and pause
            // must be shown, never both and never neither.
            assertTrue(name + " shows neither play nor pause", activity.findViewById(R.id.play).isShown() != activity.findViewById(R.id.pause).isShown());
        }
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawable() {
        // A 150x100 drawable in a 300x300 box.
        assertEquals("keep width", size(300, 200), measure(attrs("1", null, null), 300, 300, 0));
        // The height is kept at 300, so the width becomes 300 × 150 / 100 = 450, wider than the
        // exact 300 spec.
        assertEquals("keep height", size(450, 300), measure(attrs("2", null, null), 300, 300, 0));
        assertEquals("fit inside", size(300, 200), measure(attrs("3", null, null), 300, 300, 0));
        // Padding of 10 leaves a 300x300 content box, fitting gives 300x200, and adding 10 on each
        // side gives 320x220.
        assertEquals("fit inside, with padding", size(320, 220), measure(attrs("3", null, null), 320, 320, 10));
        assertEquals("no flags keeps the parent's size", size(300, 300), measure(attrs("0", null, null), 300, 300, 0));

        // The target ancestor is 200x120 and caps the box at half its width and all its height.
        AttributeSet capped = attrs("3", "0.5", "1.0");
        // Ratios of 0.5 and 1.0 applied to the 200x120 target cap the box at 100x120; fitting
        // 150x100 into it gives a height of 100 × 100 / 150 ≈ 66.7, rounded to 67.
        assertEquals("fit inside the capped box", size(100, 67), measure(capped, 300, 300, 0));
        // The width stays at the parent's 300, while the height follows the capped width of 100:
        // 100 × 100 / 150 rounds to 67.
        assertEquals("keep width, height from the capped width", size(300, 67), measure(attrs("1", "0.5", "1.0"), 300, 300, 0));
    }

    private AttributeSet attrs(String flags, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, flags);
        // The ratios and the target id are added together or not at all, so a null widthRatio
        // means no cap, and heightRatio is then ignored.
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
                    .addAttribute(R.attr.targetViewId, "@id/recycler");
        }
        return builder.build();
    }

    private String measure(AttributeSet attrs, int width, int height, int padding) {
        // The nesting puts the view two levels under the view that carries the recycler id, which
        // attrs names as targetViewId.
        FrameLayout target = new FrameLayout(host.app);
        target.setId(R.id.recycler);
        FrameLayout inner = new FrameLayout(host.app);
        target.addView(inner, new ViewGroup.LayoutParams(200, 120));
        // The target is never measured or laid out, so its 200x120 size exists only in these
        // layout params.
        target.setLayoutParams(new ViewGroup.LayoutParams(200, 120));
        AspectRatioImageView view = new AspectRatioImageView(host.app, attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(150, 100);
        view.setImageDrawable(drawable);
        view.setPadding(padding, padding, padding, padding);
        inner.addView(view);
        // Both specs are EXACTLY, so any result other than width x height comes from the view
        // overriding the parent's size.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return size(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static String size(int width, int height) {
        return width + "x" + height;
    }

    @Test
    public void optionsMenuSharesTheCurrentTrackOrTheAppName() {
        for (Object[] row : SCREENS) {
            String name = screen(row).getSimpleName();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("fromNotification", true);
            AndromoActivity activity = host.launch(screen(row), launcher);

            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode}) {
                assertNotNull(name + " lacks " + host.app.getResources().getResourceEntryName(id), menu.findItem(id));
            }
            assertEquals(name, row[0] == Audio555085.class, menu.findItem(R.id.refresh) != null);
            assertEquals(name, 2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
            assertEquals(name, 3, menu.findItem(R.id.repeat_mode).getSubMenu().size());

            // Nothing plays: the text falls back on the app's name.
            assertEquals(name, "Listening to Lagu Pop Hits Offline", share(activity));

            // A track plays: the text names it.
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Child 1 is adapter position 1 on the unscrolled list, so its title is titles[1]; the
            // pump runs the work the click queued before the share text is read.
            list.getChildAt(1).performClick();
            host.pump();
            String title = host.app.getResources().getStringArray((Integer) row[2])[1];
            assertEquals(name, "Listening to " + title, share(activity));
            // Stops playback through the service's own ACTION_STOP, so that the next screen's
            // nothing-plays check does not see this track; the pump lets the stop take effect.
            host.service(AudioService.class).onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 1);
            host.pump();
        }
    }

    @Test
    public void rowMenuSharesItsTrack() {
        for (Object[] row : SCREENS) {
            AndromoActivity activity = host.launch(screen(row));
            TrackInfoTest.pick(activity, 1, "Share");
            String title = host.app.getResources().getStringArray((Integer) row[2])[1];
            assertEquals(screen(row).getSimpleName(), "Listening to " + title, sent(activity));
        }
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        for (Object[] row : SCREENS) {
            AndromoActivity activity = host.launch(screen(row));
            host.pickMenuItem(activity, R.id.goto_current_track);
            assertEquals(screen(row).getSimpleName(), "There is no current track", ShadowToast.getTextOfLatestToast());
        }
    }

    private String share(AndromoActivity activity) {
        // clickMenuItem returns false when the activity does not handle the item, so this fails
        // before sent() looks for an intent.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        return sent(activity);
    }

    /** The text of the one ACTION_SEND the screen started. */
    private static String sent(AndromoActivity activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // getNextStartedActivity removes each intent it returns, so a second started activity
        // fails here, and the queue is left empty for the next share check; if none was started at
        // all, the earlier getAction throws.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
