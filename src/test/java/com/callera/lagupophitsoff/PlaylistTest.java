/*
 * Tests playlists at three levels: through the screens, through each screen's playlist manager
 * service, and on Playlist objects built directly. Managers are reached with explicit intents
 * whose action names are built from the package and screen name. Their answers are logged by
 * recordManager as "BROADCAST STATUS" strings, and manage sends one request, pumps, takes the
 * first answer and compares the stored status. Shuffle and repeat modes are checked in a shared
 * preferences file and in the checked submenu item by assertMode. Playlist.random is static, so
 * seeding it fixes the shuffled order for the next launch.
 */
package com.callera.lagupophitsoff;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;

import com.callera.lagupophitsoff.Playlist.AdvanceReason;
import com.callera.lagupophitsoff.Playlist.PlaylistBuilder;
import com.callera.lagupophitsoff.Playlist.PlaylistMode;
import com.callera.lagupophitsoff.Playlist.PlaylistStorage;
import com.callera.lagupophitsoff.Playlist.RepeatMode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Issue 3: the playlists of the screens, their managers and the shuffle and repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PACKAGE = "com.callera.lagupophitsoff.";
    /**
     * Prefix of every manager extra name, such as FILENAME, STATUS and MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds: 86 400 000, the maximum age the load requests pass.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String[] SCREENS = {"Audio555085", "Audio555097", "Audio555100"};

    private AppHost host;

    @Before
    public void setUp() {
        AppHost.startMusicServer();
        host = new AppHost();
    }

    // ---- the jobs, through the screens ----

    @Test
    public void listWithoutAnExpandableEntryShowsAtOnceFromItsArrays() throws Exception {
        // Only these two screens are checked, because Audio555085 expands its list through its
        // manager.
        for (String screen : new String[] {"Audio555097", "Audio555100"}) {
            List<String> seen = recordManager(screen);
            ActivityController<? extends AndromoActivity> controller = host.controller(screenClass(screen), launcher()).setup();
            // The titles must already show right after setup, before any pump, taken straight from
            // the screen's title array.
            assertEquals(screen, asList(array(screen, "titles")), shownTitles(controller.get()));
            host.pump();
            // After the pump the manager has still broadcast nothing, so these screens never asked
            // it for anything.
            assertEquals(screen + " asked its playlist manager", asList(), seen);
            // The screen is destroyed so the next one in the loop starts with nothing of it left.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void expandableListExpandsOnFirstLaunchAndLoadsItsSavedFileWhileFresh() throws Exception {
        List<String> seen = recordManager("Audio555085");
        ActivityController<? extends AndromoActivity> first = host.controller(Audio555085.class, launcher()).setup();
        host.pump();
        // With no saved file, the load answers NOT_FOUND; the list is then expanded and saved, and
        // the save leaves the JSON file in the app's files directory.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertTrue(new File(host.app.getFilesDir(), "Audio555085_playlist.json").exists());

        // The playlist entry gave way to the tracks of its M3U list; the list the player got keeps
        // the screen's folder and owner.
        List<String> expanded = asList("Sunrise", "City Nights", "Summer Radio", "Pop Hits Live", "Bright Lights", "Dance Floor", "Top of the World");
        assertEquals(expanded, shownTitles(first.get()));
        Playlist played = host.service(AudioService.class).getPlaylist();
        assertEquals(expanded, titles(played));
        // Item 4 came from the M3U list as a remote track with its own stream URI.
        assertEquals(AudioItem.TrackType.REMOTE, played.getItem(4).type);
        assertEquals("http://localhost:8089/audio/bright-lights.wav", played.getItemUri(4));
        assertEquals("Audio555085/playlist_997930_591227_555085", played.folder);
        assertEquals(Audio555085.class.getName(), played.ownerClassName);

        // The first screen is destroyed and the log cleared, so the second launch shows only its
        // own broadcasts.
        first.pause().stop().destroy();
        host.pump();
        seen.clear();
        AndromoActivity second = host.launch(Audio555085.class);
        // The file saved a moment ago is fresh, so it is loaded rather than expanded again, then
        // saved.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        assertEquals(expanded, shownTitles(second));
    }

    @Test
    public void refreshReExpandsTheListWhileItsItemShowsProgress() throws Exception {
        AndromoActivity activity = host.launch(Audio555085.class);
        // The recorder is set up after the launch, so the first launch's own broadcasts are not
        // logged.
        List<String> seen = recordManager("Audio555085");
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded as a progress sign while the expansion
        // runs; the pump lets it finish and collapse.
        assertTrue("no progress while expanding", refresh.isActionViewExpanded());
        host.pump();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertFalse(refresh.isActionViewExpanded());

        // The music server can't be reached: the expansion fails and the progress ends too.
        seen.clear();
        ProxySelector proxies = ProxySelector.getDefault();
        // Every URI now goes through an HTTP proxy at localhost port 1, so fetching the list
        // fails.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            assertTrue(refresh.isActionViewExpanded());
            host.pump();
        } finally {
            // The default selector is restored in finally so a failed assertion cannot leave later
            // tests without a network.
            ProxySelector.setDefault(proxies);
        }
        assertEquals(asList("ERROR ERROR_EXPANDING"), seen);
        assertFalse(refresh.isActionViewExpanded());
        // A failed refresh keeps the 7 tracks the list already had.
        assertEquals(7, shownTitles(activity).size());
    }

    @Test
    public void shuffleIsSwitchedByItsButtonAndSubmenuAndShufflesNextAndPrevious() throws Exception {
        for (String screen : SCREENS) {
            AndromoActivity activity = host.launch(screenClass(screen));
            AudioService service = host.service(AudioService.class);
            Playlist list = service.getPlaylist();
            assertEquals(screen, 0, list.getCurrentIndex());

            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(screen, "Shuffle is on", ShadowToast.getTextOfLatestToast());
            // The indicator click shows a toast, stores SHUFFLE in the preferences and checks the
            // shuffle-on submenu item.
            assertMode(activity, "PLAYLIST_MODE", "SHUFFLE", R.id.shuffle_mode_on);
            assertEquals(screen, PlaylistMode.SHUFFLE, service.getPlaylistMode());

            // Next walks a play order that starts with the current track and holds each track once;
            // previous walks it back.
            List<Integer> order = new ArrayList<Integer>(asList(0));
            for (int i = 1; i < list.size(); i++) {
                press(activity, R.id.next);
                order.add(list.getCurrentIndex());
            }
            assertEquals(screen + " " + order, list.size(), new HashSet<Integer>(order).size());
            // Prev from the last position walks the recorded order back, from order[size - 2] down
            // to order[0].
            for (int i = list.size() - 2; i >= 0; i--) {
                press(activity, R.id.prev);
                assertEquals(screen + " " + order, (int) order.get(i), list.getCurrentIndex());
            }

            // The submenu switches without a toast; the natural order is back.
            int toasts = ShadowToast.shownToastCount();
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals(screen, toasts, ShadowToast.shownToastCount());
            assertMode(activity, "PLAYLIST_MODE", "SEQUENTIAL", R.id.shuffle_mode_off);
            press(activity, R.id.next);
            // The walk back ended on index 0 and shuffle is off, so next goes to 1.
            assertEquals(screen, 1, list.getCurrentIndex());

            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            assertMode(activity, "PLAYLIST_MODE", "SHUFFLE", R.id.shuffle_mode_on);
            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(screen, "Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertMode(activity, "PLAYLIST_MODE", "SEQUENTIAL", R.id.shuffle_mode_off);
            // Playback is stopped so the next screen in the loop starts its own list instead of
            // finding one already playing.
            stopPlayback();
        }
    }

    @Test
    public void shuffleStaysOnAfterARestartAndNextFollowsAShuffledOrder() throws Exception {
        for (String screen : SCREENS) {
            ActivityController<? extends AndromoActivity> first = host.controller(screenClass(screen), launcher()).setup();
            host.pump();
            shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
            // Stopping and then destroying both the screen and the service leaves only the stored
            // preferences for the next start.
            host.pickMenuItem(first.get(), R.id.stop);
            first.pause().stop().destroy();
            host.service(AudioService.class).onDestroy();
            host.pump();

            // A fresh start of the app, with a seeded shuffle: this seed gives no list order here.
            host = new AppHost();
            // The fixed seed makes the shuffled order the same on every run; by the line's own
            // comment, this seed does not give the list order.
            Playlist.random = new java.util.Random(7);
            AndromoActivity activity = host.launch(screenClass(screen));
            assertMode(activity, "PLAYLIST_MODE", "SHUFFLE", R.id.shuffle_mode_on);
            Playlist list = host.service(AudioService.class).getPlaylist();
            // The walk starts from whatever index the screen made current, not from 0.
            List<Integer> order = new ArrayList<Integer>(asList(list.getCurrentIndex()));
            for (int i = 1; i < list.size(); i++) {
                press(activity, R.id.next);
                order.add(list.getCurrentIndex());
            }
            assertEquals(screen + " " + order, list.size(), new HashSet<Integer>(order).size());
            List<Integer> natural = new ArrayList<Integer>();
            for (int i = 0; i < list.size(); i++) {
                natural.add(i);
            }
            // The order must hold every index once and must differ from 0, 1, 2, ….
            assertNotEquals(screen + " plays in list order", natural, order);
            stopPlayback();
        }
    }

    @Test
    public void repeatIsCycledByItsButtonSetByItsSubmenuAndHonouredAtTheEnds() throws Exception {
        for (String screen : SCREENS) {
            AndromoActivity activity = host.launch(screenClass(screen));
            AudioService service = host.service(AudioService.class);
            Playlist list = service.getPlaylist();
            int last = list.size() - 1;

            // Off: the ends hold.
            press(activity, R.id.prev);
            assertEquals(screen, 0, list.getCurrentIndex());

            repeatButton(activity, "Repeating the current song", R.drawable.ic_repeat_one_black_24dp);
            assertMode(activity, "REPEAT_MODE", "ONE_TRACK", R.id.repeat_mode_single);
            // Under ONE_TRACK, running 500 ms past the track's end must keep index 0, with the
            // track begun again: playing and below half its length.
            host.advance(AppHost.TRACK_MILLIS + 500);
            assertEquals(screen + ": another track began", 0, list.getCurrentIndex());
            assertTrue(screen + ": the track did not start again", service.isPlaying() && service.getCurrentPosition() < AppHost.TRACK_MILLIS / 2);

            repeatButton(activity, "Repeating all songs", R.drawable.ic_repeat_black_24dp);
            assertMode(activity, "REPEAT_MODE", "ALL_TRACKS", R.id.repeat_mode_all);
            // Under ALL_TRACKS, prev from index 0 wraps to the last index, and next from there
            // wraps back to 0.
            press(activity, R.id.prev);
            assertEquals(screen, last, list.getCurrentIndex());
            press(activity, R.id.next);
            assertEquals(screen, 0, list.getCurrentIndex());

            // The third press cycles back to OFF, whose icon is the same one ALL_TRACKS uses.
            repeatButton(activity, "Repeat is off", R.drawable.ic_repeat_black_24dp);
            assertMode(activity, "REPEAT_MODE", "OFF", R.id.repeat_mode_off);

            // The submenu sets any mode directly, in any order, without going through the button's
            // cycle.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
            assertMode(activity, "REPEAT_MODE", "ALL_TRACKS", R.id.repeat_mode_all);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
            assertMode(activity, "REPEAT_MODE", "ONE_TRACK", R.id.repeat_mode_single);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_off));
            assertMode(activity, "REPEAT_MODE", "OFF", R.id.repeat_mode_off);
            // With repeat off, last presses of next reach the last index; one more press stays
            // there.
            for (int i = 0; i < last; i++) {
                press(activity, R.id.next);
            }
            press(activity, R.id.next);
            assertEquals(screen, last, list.getCurrentIndex());
            stopPlayback();
        }
    }

    private void repeatButton(AndromoActivity activity, String toast, int icon) {
        ImageView button = activity.findViewById(R.id.indicator_repeat);
        button.performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The button's drawable must have been created from the expected resource id.
        assertEquals(toast, icon, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void managersJudgeTheirFileByAgeAndKeepTheirStatus() throws Exception {
        for (String screen : SCREENS) {
            List<String> seen = recordManager(screen);
            String file = screen + "_playlist.json";

            // Before any file exists a load answers NOT_FOUND; with an empty file name it answers
            // an ERROR broadcast with ERROR_LOADING.
            manage(screen, load(screen, file, DAY), "PLAYLIST_NOT_LOADED NOT_FOUND", PlaylistManagerStatus.NOT_FOUND, seen);
            manage(screen, load(screen, "", DAY), "ERROR ERROR_LOADING", PlaylistManagerStatus.ERROR_LOADING, seen);

            // Expanding rebuilds the list from the arrays, keeps the shell's folder, owner and modes, and saves it.
            PlaylistBuilder shell = new PlaylistBuilder(host.app);
            // The shell's folder follows the screen: substring(5) drops "Audio", so "Audio555097"
            // gives "Audio555097/playlist_997930_591227_555097".
            shell.path = screen + "/playlist_997930_591227_" + screen.substring(5);
            shell.ownerClassName = PACKAGE + screen;
            shell.playlistMode = PlaylistMode.SHUFFLE;
            shell.repeatMode = RepeatMode.ALL_TRACKS;
            // The shell becomes the manager's current list, so the expansion can take its folder,
            // owner and modes from it.
            setCurrentPlaylist(screen, shell.build());
            Intent expand = managerIntent(screen, "EXPAND").putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // TRACK_TYPES maps to the "types" array and the others to their lower-case name,
                // for example FILES to "<screen>_track_files".
                String name = kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase();
                expand.putExtra(EXTRA + kind + "_RES_ID", host.app.getResources().getIdentifier(screen + "_track_" + name, "array", host.app.getPackageName()));
            }
            // An expansion with SAVE_AFTER_EXPANDING answers PLAYLIST_EXPANDED, then
            // PLAYLIST_SAVED, and leaves status SAVED.
            manage(screen, expand, "PLAYLIST_EXPANDED", PlaylistManagerStatus.SAVED, seen);
            assertEquals(screen, asList("PLAYLIST_SAVED"), seen);
            seen.clear();
            Playlist expanded = currentPlaylist(screen);
            assertEquals(screen, asList(array(screen, "titles")), titles(expanded));
            assertEquals(screen, asList(shell.path, PACKAGE + screen, PlaylistMode.SHUFFLE, RepeatMode.ALL_TRACKS),
                    asList(expanded.folder, expanded.ownerClassName, expanded.playlistMode, expanded.repeatMode));

            manage(screen, load(screen, file, DAY), "PLAYLIST_LOADED", PlaylistManagerStatus.FRESH, seen);
            assertEquals(screen, titles(expanded), titles(currentPlaylist(screen)));

            long now = System.currentTimeMillis();
            // A file a minute short of a day old still loads as FRESH; a minute past a day it is
            // STALE.
            saveAged(file, expanded, now - DAY + 60000);
            manage(screen, load(screen, file, DAY), "PLAYLIST_LOADED", PlaylistManagerStatus.FRESH, seen);
            saveAged(file, expanded, now - DAY - 60000);
            manage(screen, load(screen, file, DAY), "PLAYLIST_NOT_LOADED STALE", PlaylistManagerStatus.STALE, seen);
            // A maximum age of 0 loads the stale file anyway.
            manage(screen, load(screen, file, 0), "PLAYLIST_LOADED", PlaylistManagerStatus.FRESH, seen);
            // A timestamp an hour in the future is also judged STALE.
            saveAged(file, expanded, now + 3600000);
            manage(screen, load(screen, file, DAY), "PLAYLIST_NOT_LOADED STALE", PlaylistManagerStatus.STALE, seen);
            try (FileOutputStream out = host.app.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write("not json".getBytes("UTF-8"));
            }
            // A file that is not JSON is not loaded, with status ERROR_LOADING, even with a
            // maximum age of 0.
            manage(screen, load(screen, file, 0), "PLAYLIST_NOT_LOADED ERROR_LOADING", PlaylistManagerStatus.ERROR_LOADING, seen);

            // A cancel that comes before a queued expand: the expand reports the cancel, once.
            host.app.startService(managerIntent(screen, "CANCEL"));
            manage(screen, expand, "ERROR CANCELLED_EXPANDING", PlaylistManagerStatus.CANCELLED_EXPANDING, seen);
            assertEquals(screen, asList(), seen);
        }
    }

    @Test
    public void storageFailsOnAFileItCantParse() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        PlaylistStorage bad = new PlaylistStorage();
        bad.open(host.app, "bad.json");
        // Opening a file it can't parse marks the storage as failed, and a read then returns null.
        assertTrue(bad.isFailed());
        assertNull(bad.read(host.app));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = plainList(5);
        // With no current track, next goes to index 0, and prev from there stays put and returns
        // false.
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals("no current track: next starts at the first", 0, list.getCurrentIndex());
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(4);
        // At the last index, with repeat off, neither a manual next nor a completed track moves
        // on.
        assertFalse(list.next(AdvanceReason.MANUAL));
        assertFalse(list.next(AdvanceReason.COMPLETED));
        assertEquals(4, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(3, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completed track keeps index 3, but a manual next still moves, to 4; at
        // the end only a completion returns true.
        assertTrue(list.next(AdvanceReason.COMPLETED));
        assertEquals("a track that ends plays again", 3, list.getCurrentIndex());
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(4, list.getCurrentIndex());
        assertFalse(list.next(AdvanceReason.MANUAL));
        assertTrue(list.next(AdvanceReason.COMPLETED));
        assertEquals(4, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, next from 4 wraps to 0 and prev from 0 wraps to 4.
        assertTrue(list.next(AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(4, list.getCurrentIndex());

        Playlist empty = plainList(0);
        empty.repeatMode = RepeatMode.ALL_TRACKS;
        // An empty list refuses both directions even under ALL_TRACKS.
        assertFalse(empty.next(AdvanceReason.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void aShuffledOrderWrapsAroundOnlyUnderAllTracks() {
        Playlist list = plainList(5);
        list.setCurrentIndex(2);
        list.playlistMode = PlaylistMode.SHUFFLE;
        List<Integer> order = new ArrayList<Integer>(asList(2));
        // Under SHUFFLE, next from index 2 goes on until the order ends; the 5 distinct indices in
        // 5 steps show each track played once, starting with 2.
        while (list.next(AdvanceReason.MANUAL)) {
            order.add(list.getCurrentIndex());
        }
        assertEquals(5, new HashSet<Integer>(order).size());
        assertEquals(5, order.size());
        list.setCurrentIndex(2);
        // Back at 2, the start of the shuffled order, prev returns false under repeat off.
        assertFalse(list.previous());

        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        // Under ALL_TRACKS, prev from the start wraps to order[4], and next from there comes back
        // to 2.
        assertEquals("wraps to the end of the shuffled order", (int) order.get(4), list.getCurrentIndex());
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
    }

    // ---- helpers ----

    private static Intent launcher() {
        // The same MAIN/LAUNCHER intent a home screen uses, given to controllers that must start
        // the way a user does.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AndromoActivity> screenClass(String screen) throws ClassNotFoundException {
        // The cast is unchecked; a class that is not an AndromoActivity fails only where it is
        // used.
        return (Class<? extends AndromoActivity>) Class.forName(PACKAGE + screen);
    }

    private String[] array(String screen, String name) {
        // getIdentifier returns 0 for a missing array, and getStringArray then throws
        // Resources.NotFoundException.
        return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(screen + "_track_" + name, "array", host.app.getPackageName()));
    }

    /** The titles of the rows the screen's list shows. */
    private static List<String> shownTitles(AndromoActivity activity) {
        // The titles come from the adapter, so rows that are not laid out count too.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static List<String> titles(Playlist list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            titles.add(list.getItem(i).title);
        }
        return titles;
    }

    private static Playlist plainList(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        // Each track uses its file name as file, title and description, with type "asset"; a size
        // of 0 gives an empty list.
        return new PlaylistBuilder("plain", "Plain").addTracks(files, files, files, types).build();
    }

    /** Presses a player button and lets the service act on it. */
    private void press(AndromoActivity activity, int button) {
        activity.findViewById(button).performClick();
        host.pump();
    }

    private void stopPlayback() {
        // The stop command is given to the service directly, with start id 1, rather than through
        // a screen.
        host.service(AudioService.class).onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 1);
        host.pump();
    }

    /** The mode is kept in the shared preferences and checked in its submenu. */
    private void assertMode(AndromoActivity activity, String key, String mode, int submenuItem) {
        // The modes live in the preferences file named PACKAGE + "AudioActivity", which all three
        // screens share.
        SharedPreferences prefs = host.app.getSharedPreferences(PACKAGE + "AudioActivity", 0);
        assertEquals(key, mode, prefs.getString(key, null));
        // The menu is rebuilt and pumped so the checked state read next reflects the stored mode.
        activity.invalidateOptionsMenu();
        host.pump();
        assertTrue(mode + " is not checked", shadowOf(activity).getOptionsMenu().findItem(submenuItem).isChecked());
    }

    /** Records what a screen's playlist manager broadcasts, with the status it gives. */
    private List<String> recordManager(String screen) {
        final List<String> seen = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PACKAGE + screen + ".PlaylistManager.broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, so each call adds one more; the tests call this once
        // per screen and use its own list.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The last segment of the action plus the status, for example
                // ".broadcast.PLAYLIST_NOT_LOADED" with NOT_FOUND gives "PLAYLIST_NOT_LOADED
                // NOT_FOUND".
                seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
        return seen;
    }

    private Intent managerIntent(String screen, String action) throws ClassNotFoundException {
        // An explicit intent for the screen's <screen>_PlaylistManager class, with an action under
        // that screen's own prefix.
        return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, host.app, Class.forName(PACKAGE + screen + "_PlaylistManager"));
    }

    private Intent load(String screen, String file, long maxAge) throws ClassNotFoundException {
        // The maximum age is sent in milliseconds.
        return managerIntent(screen, "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Sends a request to a manager: it answers first with that broadcast and keeps that status. */
    private void manage(String screen, Intent request, String answer, PlaylistManagerStatus status, List<String> seen) {
        host.app.startService(request);
        host.pump();
        // remove(0) throws if nothing was broadcast, and later answers such as PLAYLIST_SAVED stay
        // in the log for the caller to check.
        assertEquals(screen, answer, seen.remove(0));
        assertEquals(screen, status, status(screen));
    }

    private void saveAged(String file, Playlist list, long timestamp) throws Exception {
        // The file gets a timestamp and the playlist's JSON; the fresh and stale checks above
        // depend on the manager reading the age from this timestamp.
        byte[] data = new JSONObject().put("timestamp", timestamp).put("playlist", list.toJson()).toString().getBytes("UTF-8");
        try (FileOutputStream out = host.app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    private PlaylistManagerStatus status(String screen) {
        // The status is read through readStatus for Audio555085 and getStatus for the others; any
        // other name falls to Audio555100.
        switch (screen) {
            case "Audio555085":
                return Audio555085_PlaylistManager.readStatus(host.app);
            case "Audio555097":
                return Audio555097_PlaylistManager.getStatus(host.app);
            default:
                return Audio555100_PlaylistManager.getStatus(host.app);
        }
    }

    private static Playlist currentPlaylist(String screen) {
        switch (screen) {
            case "Audio555085":
                return Audio555085_PlaylistManager.getCurrentPlaylist();
            case "Audio555097":
                return Audio555097_PlaylistManager.getCurrentPlaylist();
            default:
                return Audio555100_PlaylistManager.getCurrentPlaylist();
        }
    }

    private static void setCurrentPlaylist(String screen, Playlist list) {
        switch (screen) {
            case "Audio555085":
                Audio555085_PlaylistManager.setCurrentPlaylist(list);
                break;
            case "Audio555097":
                Audio555097_PlaylistManager.setCurrentPlaylist(list);
                break;
            default:
                Audio555100_PlaylistManager.setCurrentPlaylist(list);
        }
    }
}
