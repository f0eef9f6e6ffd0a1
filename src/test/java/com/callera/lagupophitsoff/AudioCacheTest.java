/*
 * Robolectric tests of the audio cache. Most tests drive a screen's row context menu through pick
 * and let AppHost deliver the cache service's and the downloader's intents. They then check the
 * cache entries, the files in the cache folder, the saved index file and the local broadcasts that
 * the listener records in heard. Other tests use AudioCacheMap directly for merging, renaming and
 * saving. setUp runs before each test: it starts the music server, clears the cache registry,
 * builds a new host, and registers the listener on the fresh broadcast manager.
 */
package com.callera.lagupophitsoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.callera.lagupophitsoff.stub.MusicServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache: the row menu's download actions through the screens and the cache service's
 * helper services, against the stand-in music server; then the index, naming and queue rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Name of the global index file in the app's private files; tests read it and overwrite it
     * directly.
     */
    static final String INDEX = "audio_cache.dat";
    /**
     * The trailing comments name the screen each URL belongs to; the tests pick row 2 of that
     * screen to reach it.
     */
    static final String SUMMER_RADIO = "http://localhost:8089/audio/summer-radio.wav"; // Audio555085 row 2
    static final String SLOW_HEART = "http://localhost:8089/audio/slow-heart.wav"; // Audio555097 row 2
    static final String UNPLUGGED = "http://localhost:8089/audio/unplugged.wav"; // Audio555100 row 2
    /**
     * Group ids of the row context menu's entries; pick matches on these and expects each entry's
     * item id to be its row.
     */
    static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, REWIND = 18, DELETE = 19;

    private AppHost host;
    /**
     * Every cache broadcast the listener received during the test, in order; heard(action) filters
     * it.
     */
    private final List<Intent> heard = new ArrayList<Intent>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() {
        AppHost.startMusicServer();
        // A new process: no cache map is registered yet, whatever an earlier test left.
        AudioCacheService.putCache(INDEX, null);
        // The host is built before registering because its constructor replaces the
        // LocalBroadcastManager, and a receiver registered earlier would sit on the discarded
        // manager.
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR" }) {
            filter.addAction("com.callera.lagupophitsoff.AudioCache.broadcast." + action);
        }
        // A broadcast that carries the DEFAULT category matches only if the filter lists it;
        // broadcasts with no categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(listener, filter);
    }

    private static View row(AndromoActivity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Long-presses the row and picks the entry of that group from the menu the row builds. */
    private static boolean pick(AndromoActivity screen, int row, int group) {
        // The framework's menu builder collects the entries the row adds when asked for its
        // context menu, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The screen finds the track from the item id, so each entry must carry its row.
                assertEquals(row, item.getItemId());
                // The first entry of the group is picked; the result tells whether the screen
                // handled it.
                return screen.onContextItemSelected(item);
            }
        }
        throw new AssertionError("No menu entry of group " + group + " on row " + row);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private List<String> heard(String action) {
        List<String> urls = new ArrayList<String>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith(".broadcast." + action)) {
                String url = intent.getStringExtra("com.callera.lagupophitsoff.extra.FROM_URI");
                // The URL when the broadcast has one, else the file extra; null when neither is
                // set.
                urls.add(url != null ? url : intent.getStringExtra("com.callera.lagupophitsoff.extra.FILE"));
            }
        }
        return urls;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    // ---- Jobs, through the screens ----

    @Test
    public void downloadLandsInTheCacheFolderAndTheIndexSurvivesARestart() throws IOException {
        // A controller instead of launch, so that the screen can later be paused, stopped and
        // destroyed.
        ActivityController<Audio555097> first = host.controller(Audio555097.class, launcher()).setup();
        host.pump();

        assertTrue(pick(first.get(), 2, DOWNLOAD));
        // Without pump the download would only be queued; pump hands the request to the downloader
        // and runs it.
        host.pump();

        CacheItem item = cache().getItem(SLOW_HEART);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        File file = new File(cache().getCachePath(SLOW_HEART));
        assertEquals(new File(host.app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        byte[] wav = Files.readAllBytes(file.toPath());
        // A WAV file starts with the ASCII bytes RIFF, so the saved bytes are the audio served,
        // not an error page.
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(List.of(SLOW_HEART), heard("DOWNLOADED"));
        assertTrue("the index is saved once the download ends", host.app.getFileStreamPath(INDEX).exists());
        // The service leaves the foreground once it has no downloads left.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // Once the list is redrawn, as a tap on a row does, that row shows the download, and only it.
        host.tapRow(first.get(), 0);
        RecyclerView list = first.get().findViewById(R.id.recycler);
        // More than two laid-out rows means row 2 is among them, next to rows that must stay
        // blank.
        assertTrue(list.getChildCount() > 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            int row = list.getChildAdapterPosition(list.getChildAt(i));
            TextView status = list.getChildAt(i).findViewById(R.id.cache_status);
            assertEquals("row " + row, row == 2 ? "Downloaded" : "", status.getText().toString());
            assertEquals("row " + row, row == 2, status.isShown());
        }

        // The screen closes and the process ends: the service is destroyed, the registry is gone.
        first.pause().stop().destroy();
        // onDestroy is called by hand, as the end of the process would destroy the service;
        // destroying the screen does not touch the host's instance.
        cache().onDestroy();
        host.pump();
        // With the registry cleared, as a new process has none, the restarted service must read
        // the index from disk.
        AudioCacheService.putCache(INDEX, null);

        // A new host has its own service instances, so nothing carries over except files.
        AppHost restarted = new AppHost();
        restarted.launch(Audio555097.class);
        CacheItem again = restarted.service(AudioCacheService.class).getItem(SLOW_HEART);
        assertTrue(again.downloaded);
        // The same file name and path after the restart show that the entry came from the saved
        // index.
        assertEquals(item.filename, again.filename);
        assertEquals(file.getPath(), restarted.service(AudioCacheService.class).getCachePath(SLOW_HEART));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCachedFile() {
        Audio555085 screen = host.launch(Audio555085.class);
        AudioService player = host.service(AudioService.class);

        assertTrue(pick(screen, 2, DOWNLOAD_AND_PLAY));
        host.pump();
        assertTrue(cache().getItem(SUMMER_RADIO).downloaded);
        assertTrue(player.isPlaying());
        assertEquals(SUMMER_RADIO, player.getCurrentItem().uri);
        // isStreaming being false shows the player opened the cached file rather than the URL.
        assertFalse("played from the cached file, not streamed", player.isStreaming());

        // Once cached, the same action plays it again without a new download.
        row(screen, 0).performClick();
        host.pump();
        assertTrue(pick(screen, 2, DOWNLOAD_AND_PLAY));
        host.pump();
        assertEquals(List.of(SUMMER_RADIO), heard("DOWNLOADED"));
        // One DOWNLOADED and one ALREADY_IN_CACHE broadcast: the second pick found the file and
        // fetched nothing.
        assertEquals(List.of(SUMMER_RADIO), heard("ALREADY_IN_CACHE"));
        assertEquals(SUMMER_RADIO, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        // From a screen whose list the player doesn't hold: its row of its own list plays.
        Audio555097 second = host.launch(Audio555097.class);
        assertTrue(pick(second, 2, DOWNLOAD_AND_PLAY));
        host.pump();
        assertTrue(cache().getItem(SLOW_HEART).downloaded);
        assertTrue(player.getPlaylist().id.endsWith("_555097"));
        // The playlist id's suffix and index 2 show the player took this screen's list at the
        // picked row.
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        assertEquals(SLOW_HEART, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
    }

    @Test
    public void aRewindIsKeptWhenTheCacheServiceStartsAfresh() throws IOException, InterruptedException {
        // A track with a saved position is downloaded; the download's end saves the index.
        Audio555100 screen = host.launch(Audio555100.class);
        // The position is set before the download so that the index saved when the download ends
        // includes it.
        cache().setProgress(UNPLUGGED, 3000);
        assertTrue(pick(screen, 2, DOWNLOAD));
        host.pump();
        // Read straight from the file, not from the service, to check what was saved.
        assertEquals(3000, AudioCacheMap.read(host.app, INDEX).getItem(UNPLUGGED).progress);

        // The cache tells a change from the last save by the millisecond, as a user's rewind would be.
        Thread.sleep(5);
        assertTrue(pick(screen, 2, REWIND));
        host.pump();
        cache().onDestroy();
        host.pump();
        AudioCacheService.putCache(INDEX, null);
        AppHost restarted = new AppHost();
        restarted.launch(Audio555100.class);
        // Destroying the service saved the index and the restart read it from disk, so a progress
        // of 0 shows that the rewind was saved.
        assertEquals(0, restarted.service(AudioCacheService.class).getItem(UNPLUGGED).progress);
    }

    @Test
    public void cancelDeleteAndRewindFromTheRowMenu() {
        Audio555100 screen = host.launch(Audio555100.class);

        // Cancel while the request waits in the downloader's queue: the test holds the request
        // back as the downloader's worker would while busy, and hands it over after the cancel.
        assertTrue(pick(screen, 2, DOWNLOAD));
        // No pump has run, so the request is only queued; QUEUED is set as soon as the download is
        // asked for.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache().getItem(UNPLUGGED).status);
        // Taking the intent off Robolectric's list keeps pump from delivering it until the test
        // starts it again.
        Intent queued = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), queued.getComponent().getClassName());
        assertTrue(pick(screen, 2, CANCEL));
        host.pump();
        // Starting the held request again hands it over after the cancel, as a worker that had
        // been busy would take it.
        host.app.startService(queued);
        host.pump();
        // The late request is dropped: the entry stays CANCELLED and no file is written.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(UNPLUGGED).status);
        assertFalse(new File(cache().getCachePath(UNPLUGGED)).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // A new download after the cancel goes ahead; deleting it removes the file.
        assertTrue(pick(screen, 2, DOWNLOAD));
        host.pump();
        File file = new File(cache().getCachePath(UNPLUGGED));
        assertTrue(file.exists());
        assertTrue(pick(screen, 2, DELETE));
        host.pump();
        assertFalse(file.exists());
        assertFalse(cache().getItem(UNPLUGGED).downloaded);
        assertEquals(List.of(UNPLUGGED), heard("DELETED"));

        // Rewind of the playing track: the player and the saved position (which only the screens
        // set) go back to 0.
        row(screen, 2).performClick();
        host.advance(1500);
        AudioService player = host.service(AudioService.class);
        assertEquals(UNPLUGGED, player.getCurrentItem().uri);
        assertTrue(player.getCurrentPosition() > 0);
        // The test saves the position here, as the screens would.
        cache().setProgress(UNPLUGGED, player.getCurrentPosition());
        assertTrue(pick(screen, 2, REWIND));
        host.pump();
        assertEquals(0, cache().getItem(UNPLUGGED).progress);
        // Both the saved progress and the player's own position go back to 0.
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void aRunningDownloadStopsOnCancelAndKeepsNoFile() throws Exception {
        // The endless live stream of a second server stands for a long file; stopping that server
        // ends the download should the cancel not.
        int port;
        // Port 0 lets the system pick a free port; the socket closes at once so that the second
        // server can bind to it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MusicServer station = new MusicServer(port).start();
        String url = "http://localhost:" + port + "/stream";
        AudioCacheService cache = cache();
        // No screen is launched, so the test sets the index file itself and pumps what that
        // starts.
        cache.setCacheFile(INDEX);
        host.pump();
        // The download is asked for and cancelled before anything runs, so both intents wait on
        // the started list.
        assertTrue(cache.download(url));
        cache.cancelDownload(url);
        // Taken off the list in start order so that pump can't deliver them; the test hands each
        // one over itself.
        Intent request = shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());

        // The cancel reaches the downloader while it writes the file.
        File part = new File(cache.getCachePath(url) + ".part");
        FileDownloader downloader = host.service(FileDownloader.class);
        Thread canceller = new Thread(() -> {
            try {
                // Up to 100 waits of 100 ms, 10 s in all, for the first bytes; length() is also 0
                // while the file is missing, and the cancel is sent anyway once the waits run out.
                for (int wait = 0; wait < 100 && part.length() == 0; wait++) {
                    Thread.sleep(100);
                }
                // Sent from this thread because the test thread is busy inside the download, which
                // deliver runs before pump returns.
                downloader.onStartCommand(cancel, 0, 2);
                // If the download still runs 10 s after the cancel, stopping the server ends it;
                // an interrupt from the finally means the download already ended, and the thread
                // returns before that.
                Thread.sleep(10000);
            } catch (InterruptedException done) {
                return;
            }
            station.stop();
        });
        try {
            canceller.start();
            // pump delivers the request and runs the whole download on this thread until it ends.
            host.app.startService(request);
            host.pump();
        } finally {
            // Ends the canceller's wait or sleep; the server is stopped whatever happened.
            canceller.interrupt();
            station.stop();
        }
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(url).status);
        // No partial file is left once the download is cancelled in the middle of writing.
        assertFalse(part.exists());
        assertFalse(new File(cache.getCachePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedDownloadEndsInErrorAndKeepsNoFile() {
        // An HTML page that the server answers, which the cache must refuse as audio, and a path
        // that the server doesn't have.
        String page = "http://localhost:8089/page.html";
        String missing = "http://localhost:8089/audio/missing.wav";
        host.launch(Audio555097.class);
        // Drops the broadcasts from the launch so that only this test's errors remain.
        heard.clear();

        // The page through the service's method, the missing file through the DOWNLOAD intent a
        // screen sends while the service is unbound.
        assertTrue(cache().download(page));
        // The DOWNLOAD action with the URL in FROM_URI, as a screen sends it.
        host.app.startService(new Intent("com.callera.lagupophitsoff.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.callera.lagupophitsoff.extra.FROM_URI", missing));
        host.pump();
        for (String url : new String[] { page, missing }) {
            assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(url).status);
            assertFalse(cache().getItem(url).downloaded);
            File file = new File(cache().getCachePath(url));
            assertFalse(file.exists());
            assertFalse(new File(file.getPath() + ".part").exists());
        }
        assertEquals(List.of(page, missing), heard("ERROR"));
        // The first broadcast heard since the clear is the page's refusal; its message names the
        // text/html type it was refused for.
        String refusal = heard.get(0).getStringExtra("com.callera.lagupophitsoff.extra.ERROR_MESSAGE");
        assertTrue(refusal, refusal.contains("text/html"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    // ---- Rules ----

    @Test
    public void indexFilesMergeIntoTheGlobalIndexOnce() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(SLOW_HEART, CacheItem.CacheStatus.DOWNLOADED);
        map.setDownloaded(SLOW_HEART, true);
        map.setFilename(SLOW_HEART, "a-slow-heart.wav");
        map.setStatus(UNPLUGGED, CacheItem.CacheStatus.QUEUED);
        // Written under a screen's own index name and read back, so the merge below works on a map
        // that went through the file.
        map.write(host.app, "Audio555100_cache.dat");
        AudioCacheMap read = AudioCacheMap.read(host.app, "Audio555100_cache.dat");

        // Merge: the union, where the map merged in wins.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(UNPLUGGED, CacheItem.CacheStatus.ERROR);
        other.setStatus(SUMMER_RADIO, CacheItem.CacheStatus.CANCELLED);
        // A union in which other's entries win: UNPLUGGED goes from QUEUED to ERROR, SUMMER_RADIO
        // is added, and SLOW_HEART stays ready.
        read.merge(other);
        assertEquals(CacheItem.CacheStatus.ERROR, read.getStatus(UNPLUGGED));
        assertEquals(CacheItem.CacheStatus.CANCELLED, read.getStatus(SUMMER_RADIO));
        assertTrue(read.isReady(SLOW_HEART));

        // On connecting, the screen merges its own index into the global one (broken here, so the
        // cache starts empty), deletes it and doesn't merge it again; a save writes the result.
        try (FileOutputStream out = host.app.openFileOutput(INDEX, 0)) {
            out.write("{\"x\": 1".getBytes("UTF-8"));
        }
        host.launch(Audio555100.class);
        // The screen's file holds the entries written at first, not the merged map, which was
        // never written, so UNPLUGGED is QUEUED.
        assertTrue(cache().getItem(SLOW_HEART).downloaded);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache().getItem(UNPLUGGED).status);
        assertFalse(host.app.getFileStreamPath("Audio555100_cache.dat").exists());
        // other is written under the same name and merged by hand: UNPLUGGED staying QUEUED rather
        // than ERROR shows the file was not merged again, and the file is left in place.
        other.write(host.app, "Audio555100_cache.dat");
        cache().mergeCache("Audio555100_cache.dat");
        host.pump();
        assertEquals(CacheItem.CacheStatus.QUEUED, cache().getItem(UNPLUGGED).status);
        assertTrue(host.app.getFileStreamPath("Audio555100_cache.dat").exists());

        // Destroying the service saves the merged index to INDEX.
        cache().onDestroy();
        host.pump();
        AudioCacheMap saved = AudioCacheMap.read(host.app, INDEX);
        assertTrue(saved.isReady(SLOW_HEART));
        assertEquals(CacheItem.CacheStatus.QUEUED, saved.getStatus(UNPLUGGED));
    }

    @Test
    public void aNewFileNameForADownloadDeletesItsOldFile() throws IOException {
        cache(); // the service sets the cache folder as it starts
        AudioCacheMap map = new AudioCacheMap(null);
        // createFilename gives the name the map would use for the URL; the folder is made by hand
        // because nothing has been downloaded yet.
        String name = map.createFilename(SLOW_HEART);
        File folder = new File(map.getDirectory());
        folder.mkdirs();
        File old = new File(folder, name);
        assertTrue(old.createNewFile());

        // Giving the URL the new name deletes its old file and tells the delete listener.
        final List<String> deleted = new ArrayList<String>();
        // The listener gets the URL, the deleted path and whether the delete succeeded.
        map.deleteListener = (key, path, success) -> deleted.add(key + " " + path + " " + success);
        // This call gives the URL a name it didn't have, so nothing is deleted; the next call
        // renames it and deletes the file under this name.
        map.setFilename(SLOW_HEART, name);
        map.setFilename(SLOW_HEART, "1-" + name);
        // Lets any work the rename posted to the main looper run before the checks.
        host.pump();
        assertFalse(old.exists());
        // Exactly one delete, reported as succeeded, which also shows the first setFilename
        // deleted nothing.
        assertEquals(List.of(SLOW_HEART + " " + old.getPath() + " true"), deleted);
        // The path now uses the new name in the same folder.
        assertEquals(new File(folder, "1-" + name).getPath(), map.getPath(SLOW_HEART));
    }

    @Test
    public void queueAndCountBookkeeping() throws IOException {
        host.launch(Audio555097.class);
        AudioCacheService cache = cache();

        // Asked twice before the downloader gets to it: one download, counted once, so its end
        // saves the index and leaves the foreground.
        assertTrue(cache.download(SLOW_HEART));
        assertTrue(cache.download(SLOW_HEART));
        // getAllStartedServices leaves the intents in place, so the count sees every start so far;
        // a single downloader intent means the second ask joined the first.
        assertTrue(shadowOf(host.app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(FileDownloader.class.getName())).count() == 1);
        host.pump();
        assertEquals(List.of(SLOW_HEART), heard("DOWNLOADED"));
        assertTrue(host.app.getFileStreamPath(INDEX).exists());
        // Counted once, the one download brings the count to zero when it ends, so the index is
        // saved and the foreground is left.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // An already downloaded track is only reported: nothing is fetched or counted.
        assertTrue(cache.download(SLOW_HEART));
        // peek leaves the list unchanged; null means the ask started no service.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Download-and-play asked for under another index file, ending after a switch back: the
        // updater records both there, and each plays once, whether the current index has the URL
        // too (handled here, then recorded) or not (played on the updater's reply).
        final List<String> played = new ArrayList<String>();
        IntentFilter players = new IntentFilter("summer");
        players.addAction("unplugged");
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent.getAction());
            }
        }, players);
        // SUMMER_RADIO gets an entry in INDEX and UNPLUGGED gets none, which gives the two cases
        // described above.
        cache.setStatus(SUMMER_RADIO, CacheItem.CacheStatus.CANCELLED);
        cache.setCacheFile("other.dat");
        for (String url : new String[] { SUMMER_RADIO, UNPLUGGED }) {
            String name = url.contains("summer") ? "summer" : "unplugged";
            // Both use request code 0, but the actions differ, so the two PendingIntents are
            // distinct and each sends its own broadcast.
            assertTrue(cache.download(url, false, true, PendingIntent.getBroadcast(host.app, 0, new Intent(name), PendingIntent.FLAG_IMMUTABLE)));
        }
        // Switched back before pump, so both downloads end while INDEX is the current index.
        cache.setCacheFile(INDEX);
        host.pump();
        AudioCacheMap other = AudioCacheMap.read(host.app, "other.dat");
        // Both downloads were recorded in other.dat, the index they were asked under.
        assertTrue(other.isReady(SUMMER_RADIO) && other.isReady(UNPLUGGED));
        assertTrue(cache.getItem(SUMMER_RADIO).downloaded);
        // UNPLUGGED had no entry in INDEX and gets none there.
        assertFalse(cache.hasEntry(UNPLUGGED));
        // Each track played once, in the order asked.
        assertEquals(List.of("summer", "unplugged"), played);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void syncTaskReconcilesTheEntriesWithTheFilesAndThePlayer() throws IOException {
        // A restart of the screen in the same process finds the index in the registry.
        AudioCacheMap index = new AudioCacheMap(null);
        // An entry that claims a downloaded file that was never created, and a PLAYING status
        // while nothing plays.
        index.setFilename(SLOW_HEART, "gone.wav");
        index.setDownloaded(SLOW_HEART, true);
        index.setStatus(SLOW_HEART, CacheItem.CacheStatus.PLAYING);
        // Registered as a screen earlier in this process would have left it, so the service uses
        // this map as it is instead of reading INDEX.
        AudioCacheService.putCache(INDEX, index);

        // The launch runs the sync task; AppHost runs its background work at once, and pump runs
        // the rest.
        host.launch(Audio555097.class);

        CacheItem item = cache().getItem(SLOW_HEART);
        assertFalse("its file is gone", item.downloaded);
        assertEquals("it isn't the track playing", CacheItem.CacheStatus.STOPPED, item.status);
    }
}
