/*
 * Drives each screen's row menu to set a track as ringtone, notification or alarm sound, then
 * checks the default sound URI, the media store row and the copied file that result. Each test
 * walks every class in SCREENS; a screen's pick goes through the permission dialogs and starts
 * SetRingtoneService. Its broadcasts are collected in replies by the receiver registered in setUp.
 * The default sound settings and the permission grants persist across screens, so tests that set a
 * sound clear it again before the next screen. setSound starts the service directly, without any
 * screen, for the copy and error paths.
 */
package com.callera.lagupophitsoff;

import static com.callera.lagupophitsoff.TrackInfoTest.ASSET;
import static com.callera.lagupophitsoff.TrackInfoTest.LIVE;
import static com.callera.lagupophitsoff.TrackInfoTest.SCREENS;
import static com.callera.lagupophitsoff.TrackInfoTest.pick;
import static com.callera.lagupophitsoff.TrackInfoTest.rowMenu;
import static com.callera.lagupophitsoff.TrackInfoTest.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as the ringtone, notification sound or alarm sound from the row menu of each
 * screen: the write-settings and storage permission steps, the refusals, and SetRingtoneService
 * with its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Held as a constant because it is granted up front and compared against the names the screen
     * asks for.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of the service's action and extra keys; the trailing dot means each key is this
     * prefix plus a bare word such as ERROR.
     */
    private static final String SERVICE = "com.callera.lagupophitsoff.SetRingtoneService.";

    private AppHost host;
    /**
     * Every broadcast the service sends, in arrival order; tests read the last entry or count them
     * all. JUnit builds a new test instance per test, so the list starts empty each time.
     */
    private final List<Intent> replies = new ArrayList<Intent>();
    private final BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };

    /**
     * Registered on the application's LocalBroadcastManager, so only broadcasts with the success
     * or error action are collected.
     */
    @Before
    public void setUp() {
        AppHost.startMusicServer();
        host = new AppHost();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(replyReceiver, filter);
    }

    @After
    public void tearDown() {
        AppHost.startMusicServer();
    }

    /**
     * For i = 0, 1, 2 the track used is row 0, 1, 0, so both rows are exercised on every screen.
     * Storage is granted first, so no permission prompt interrupts the pick.
     */
    @Test
    public void eachSoundTypeMakesTheAssetTrackTheDefault() throws IOException {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Each menu entry is paired with the public directory its copy must land in; entries,
        // types and flags share the index i.
        String[][] entries = { { "Set as ringtone", Environment.DIRECTORY_RINGTONES },
                { "Set as notification sound", Environment.DIRECTORY_NOTIFICATIONS },
                { "Set as alarm sound", Environment.DIRECTORY_ALARMS } };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = host.launch(type);
            for (int i = 0; i < types.length; i++) {
                // Read before the pick so the expected title and asset bytes come from the same
                // row that is picked.
                AudioItem track = track(screen, i % 2);
                pick(screen, i % 2, entries[i][0]);
                host.pump();

                // A null URI here means the pick never reached the service or the service failed.
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
                assertNotNull(type + ": " + entries[i][0], sound);
                try (Cursor entry = mediaStoreEntry(sound)) {
                    // The DATA column holds the path of the copy the service wrote, which is then
                    // compared byte for byte with the bundled asset.
                    File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                    assertEquals(entries[i][1], copy.getParentFile().getName());
                    assertArrayEquals(assetBytes(screen, track), Files.readAllBytes(copy.toPath()));
                    assertEquals(track.title, entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                    // Exactly one media flag is set: for i = 1 (notification) the expected values
                    // are IS_RINGTONE 0, IS_NOTIFICATION 1, IS_ALARM 0.
                    for (int f = 0; f < flags.length; f++) {
                        assertEquals(flags[f], f == i ? 1 : 0, entry.getInt(entry.getColumnIndexOrThrow(flags[f])));
                    }
                }
                // Only the last reply is checked, since replies keeps growing across screens and
                // sound types.
                assertEquals(SERVICE + "RINGTONE_SET", replies.get(replies.size() - 1).getAction());
            }
        }
    }

    /**
     * Storage is granted so that only the write-settings check can stop the request.
     */
    @Test
    public void withoutWriteSettingsTheScreenAsksAndOpensTheSystemSettings() {
        shadowOf(host.app).grantPermissions(STORAGE);
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = host.launch(type);
            ShadowActivity shadow = shadowOf(screen);

            // Refused in the system settings: nothing is set.
            allowWriteSettings(false);
            // The refusal is set before the request so the screen sees no permission and shows its
            // dialog.
            Intent settings = askForWriteSettings(screen, "Set as alarm sound");
            shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
            host.pump();
            assertNull(type + " set the alarm without the permission", RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

            // Granted there: the request goes on and the sound is set.
            settings = askForWriteSettings(screen, "Set as alarm sound");
            // Granted only after the settings screen was opened, as a user would do there; the
            // screen must check again when the result returns.
            allowWriteSettings(true);
            shadow.receiveResult(settings, Activity.RESULT_OK, null);
            host.pump();
            assertNotNull(type + " did not set the alarm", RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
            // Clearing the alarm lets the next screen's first assertNull start from no default
            // alarm.
            Settings.System.putString(host.app.getContentResolver(), Settings.System.ALARM_ALERT, null);
        }
    }

    /**
     * Storage is never granted here, so every pick must go through the permission request.
     */
    @Test
    public void theStoragePermissionIsAskedAndOnlyAGrantSetsTheSound() {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = host.launch(type);

            pick(screen, 1, "Set as notification sound");
            // A denial must drop the pick: the assertNull below fails if the sound is set anyway.
            answerStoragePermission(screen, PackageManager.PERMISSION_DENIED);
            host.pump();
            assertNull(type + " set the sound without storage", RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

            // Asked again after a refusal, the screen first says why, then asks.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            // With the rationale flag on, the pick shows the explanation dialog before any
            // permission request is started.
            pick(screen, 1, "Set as notification sound");
            AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Storage access is needed to save the sound.", ((TextView) why.findViewById(android.R.id.message)).getText().toString());
            // The positive button is what starts the permission request answered below.
            why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            answerStoragePermission(screen, PackageManager.PERMISSION_GRANTED);
            host.pump();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
            assertNotNull(type + " did not set the sound", sound);
            try (Cursor entry = mediaStoreEntry(sound)) {
                assertEquals(track(screen, 1).title, entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            }
            // Both the sound and the rationale flag are reset so the next screen starts with a
            // denial and no explanation.
            Settings.System.putString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, null);
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        }
    }

    /**
     * Storage is granted so that only the live-stream and telephony checks can refuse the picks.
     */
    @Test
    public void liveStreamsAndRingtonesWithoutTelephonyAreRefused() {
        shadowOf(host.app).grantPermissions(STORAGE);
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = host.launch(type);

            pick(screen, LIVE, "Set as notification sound");
            assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

            // Without a phone radio the rebuilt menu must drop the ringtone entry while keeping
            // the notification entry.
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            List<String> menu = rowMenu(screen, ASSET);
            // rowMenu leaves the menu dialog open; dismissing it keeps it from being taken as the
            // latest dialog later.
            ShadowDialog.getLatestDialog().dismiss();
            assertFalse(type + " offers a ringtone without telephony", menu.contains("Set as ringtone"));
            assertTrue(menu.contains("Set as notification sound"));
            // A ringtone picked all the same, from a menu made while the phone was there.
            RoboMenuItem ringtone = new RoboMenuItem(ASSET);
            // The item carries id ASSET and group 1; the toast asserted next shows the screen
            // handles it as a ringtone request and refuses it at that point too.
            ringtone.setGroupId(1);
            screen.onContextItemSelected(ringtone);
            assertEquals("Ringtones can only be set on a phone", ShadowToast.getTextOfLatestToast());

            // Pumping after the refusals shows that no queued work sets a sound or sends a reply
            // later.
            host.pump();
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
            assertTrue(replies.isEmpty());
        }
    }

    /**
     * Five service calls in order: a remote copy that succeeds, then four that fail, each expected
     * to reply with ERROR.
     */
    @Test
    public void serviceCopiesARemoteFileAndRepliesErrorWhenItCannot() throws IOException {
        AudioItem remote = new AudioItem("Slow Heart", "", "http://localhost:8089/audio/slow-heart.wav", AudioItem.TrackType.REMOTE);
        setSound(remote, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SERVICE + "RINGTONE_SET", replies.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor entry = mediaStoreEntry(sound)) {
            File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // The copy is read as ISO-8859-1 so each byte maps to one char, and a WAV file must
            // start with the RIFF header.
            assertTrue(new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1").startsWith("RIFF"));
        }

        AudioItem asset = new AudioItem("First Dance", "", "first-dance.wav", AudioItem.TrackType.ASSET);
        AudioItem missing = new AudioItem("Missing", "", "missing.wav", AudioItem.TrackType.ASSET);
        // An asset name with no bundled file must fail the copy.
        setSound(missing, RingtoneManager.TYPE_ALARM);
        // The asserted ERROR reply shows that TYPE_ALL is refused even for an asset that exists.
        setSound(asset, RingtoneManager.TYPE_ALL);
        // With the server stopped the remote download fails; finally restarts it so later tests
        // still find it even if this call throws.
        AppHost.stopMusicServer();
        try {
            setSound(remote, RingtoneManager.TYPE_ALARM);
        } finally {
            AppHost.startMusicServer();
        }
        // A media store that doesn't take the file.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new RefusingProvider());
        // The refusing provider returns no URI from insert, so the service cannot register the
        // copy.
        setSound(asset, RingtoneManager.TYPE_ALARM);

        // Replies 1 to 4 are the four failures; reply 0 is the success checked above.
        assertEquals(5, replies.size());
        for (Intent reply : replies.subList(1, 5)) {
            assertEquals(SERVICE + "ERROR", reply.getAction());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Starts the service without a screen, so no permission or telephony checks run; pumping
     * afterwards lets the service finish and broadcast before the test reads replies.
     */
    private void setSound(AudioItem item, int soundType) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio555097/playlist_997930_591227_555097")
                .putExtra(SERVICE + "RINGTONE_TYPE", soundType));
        host.pump();
    }

    /** Answers the screen's request for the storage permission as the system's dialog does. */
    private static void answerStoragePermission(AndromoActivity screen, int answer) {
        // Takes the permission request the screen started; a screen that started nothing, or asked
        // for more than storage, fails here.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.getAction());
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] { STORAGE }, names);
        // The results array is parallel to the names, one answer per requested permission.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { answer }));
    }

    /** Picks a sound without the write-settings permission: the screen's request, then its OK. */
    private Intent askForWriteSettings(AndromoActivity screen, String entry) {
        pick(screen, ASSET, entry);
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission to modify system settings is needed to set the sound.",
                ((TextView) request.findViewById(android.R.id.message)).getText().toString());
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Only after the dialog's OK must the screen open the per-package settings page; the
        // returned intent is later handed back to receiveResult.
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.intent.getAction());
        assertEquals(Uri.parse("package:com.callera.lagupophitsoff"), opened.intent.getData());
        return opened.intent;
    }

    /**
     * MODE_ERRORED makes the app op count as refused, MODE_ALLOWED as granted, for this app's own
     * uid and package.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The media store's entry for a sound. */
    private Cursor mediaStoreEntry(Uri sound) {
        // The cursor is returned open and moved to its first row; callers close it with
        // try-with-resources.
        Cursor entry = host.app.getContentResolver().query(sound, null, null, null, null);
        assertTrue("No media store entry for " + sound, entry != null && entry.moveToFirst());
        return entry;
    }

    private static byte[] assetBytes(AndromoActivity screen, AudioItem track) throws IOException {
        String name = screen.getClass().getSimpleName();
        // The asset path is built from the screen's simple class name and, after the fixed prefix,
        // that name minus its first five characters.
        try (InputStream in = screen.getAssets().open(name + "/playlist_997930_591227_" + name.substring(5) + "/" + track.uri)) {
            return in.readAllBytes();
        }
    }

    /** A media store that takes nothing. */
    private static final class RefusingProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null URI from insert is what makes the service's registration of the copy fail.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
