/*
 * Opens a row's context menu with a long press, picks Track info, and reads the resulting info
 * dialog row by row for each screen. The metadata retriever shadow is seeded per DataSource:
 * assets are keyed through the descriptor transform set in setUp, and remote files by URI, so the
 * seeding must build the same key as the app's own lookup. After the host pumps, the progress
 * dialog (id 3) must be gone and the info dialog (id 2) showing. The live row's status comes from
 * the running music server, and stopping that server makes the remote and live lookups fail.
 * parseStatusPage is tested on its own, with literal pages.
 */
package com.callera.lagupophitsoff;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Track info from the row menu of each screen: the progress dialog, then the info dialog with an
 * asset's or a remote file's tags, or a live stream's status from its server; and the lookups
 * that fail.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    static final List<Class<? extends AndromoActivity>> SCREENS = Arrays.asList(Audio555085.class, Audio555097.class, Audio555100.class);
    /** Rows of every screen: asset tracks, a remote file on the music server, its live stream. */
    static final int ASSET = 0, REMOTE = 2, LIVE = 3;
    /**
     * The toast text of a failed lookup, checked by assertFailureToast and by the recreation test.
     */
    private static final String FAILED = "Unable to get track info";

    private AppHost host;

    @Before
    public void setUp() {
        AppHost.startMusicServer();
        host = new AppHost();
        // An asset's descriptor is a new object at each opening: tell its tags by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform set in setUp, so that it does not carry over to other
        // tests.
        DataSource.reset();
        // Leaves the music server running after any test that stopped it.
        AppHost.startMusicServer();
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptyRows() throws IOException {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = host.launch(type);
            AudioItem track = track(screen, ASSET);
            DataSource asset = assetSource(screen, track);
            // Only artist and album are seeded, under the key assetSource builds from the asset's
            // offset.
            ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Artist of " + track.title);
            ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Album of " + track.title);

            Dialog info = trackInfo(screen, ASSET);
            // No title tag was seeded, so the title row must show the track's own title.
            assertEquals(track.title, field(info, "title"));
            assertEquals("Artist of " + track.title, field(info, "artist"));
            assertEquals("Album of " + track.title, field(info, "album"));
            // The year had no tag, so field() must find its heading, line and text all GONE.
            assertNull(type + ": a year the file lacks", field(info, "year"));
            assertNull(field(info, "shoutcast"));
            assertEquals(track.description, field(info, "description"));
        }
    }

    @Test
    public void remoteFileShowsItsTags() {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = host.launch(type);
            AudioItem track = track(screen, REMOTE);
            // A remote file is keyed by its URI string; the descriptor transform plays no part.
            DataSource remote = DataSource.toDataSource(track.uri);
            ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, track.title);
            ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Mira Vale");
            ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "Quiet Hours");
            ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "2017");

            Dialog info = trackInfo(screen, REMOTE);
            assertEquals(track.title, field(info, "title"));
            assertEquals("Mira Vale", field(info, "artist"));
            assertEquals("Quiet Hours", field(info, "album"));
            assertEquals(type + " year", "2017", field(info, "year"));
            assertNull(field(info, "shoutcast"));
            assertEquals(track.description, field(info, "description"));
        }
    }

    @Test
    public void liveStreamShowsItsStatusFromTheServer() {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = host.launch(type);
            AudioItem track = track(screen, LIVE);

            Dialog info = trackInfo(screen, LIVE);
            // The dialog separates lines with the platform separator, so the patterns use it
            // rather than a literal newline.
            String nl = System.getProperty("line.separator");
            // The song playing now, as the status page names it ("artist - title"), under the station.
            assertTrue(field(info, "title"), field(info, "title").matches("\\Q" + track.title + nl + nl + "\\E\\S.* - .*\\S"));
            // The counts are \d+ because the tests' own connections move them; 32 and 64 kbps
            // match the music server's MAX_LISTENERS and its bitrate of 8000 × 8 / 1000.
            assertTrue(field(info, "shoutcast"), field(info, "shoutcast").matches("Stream is online" + nl
                    + "Listeners: \\d+ \\(\\d+ unique\\)" + nl + "Peak listeners: \\d+" + nl
                    + "Maximum listeners: 32" + nl + "Bitrate: 64 kbps"));
            assertNull(field(info, "artist"));
            assertNull(field(info, "album"));
            assertNull(field(info, "year"));
            assertEquals(track.description, field(info, "description"));
        }
    }

    @Test
    public void failedLookupsEndTheProgressDialog() throws IOException {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = host.launch(type);

            // An asset whose tags can't be read: its title and description only.
            AudioItem asset = track(screen, ASSET);
            // addException makes the retriever throw for this key only, so the tag lookup fails
            // while the asset itself still opens.
            ShadowMediaMetadataRetriever.addException(assetSource(screen, asset), new IllegalArgumentException("not audio"));
            assertTitleOnly(trackInfo(screen, ASSET), asset);

            // An asset that isn't in the package: the failure message or, where the screen
            // shows one, its title and description only.
            AudioItem missing = track(screen, 1);
            // A file name absent from the package makes opening the asset fail before any tags are
            // read.
            missing.uri = "missing.wav";
            // Audio555085 reports this failure as a toast; the other screens still show the info
            // dialog.
            if (screen instanceof Audio555085) {
                assertFailureToast(screen, 1);
            } else {
                assertTitleOnly(trackInfo(screen, 1), missing);
            }

            // With the server down, the remote file lookup ends in the toast and the live status
            // fetch gets no answer.
            AppHost.stopMusicServer();
            try {
                assertFailureToast(screen, REMOTE);
                // A live stream whose server doesn't answer shows no status.
                assertTitleOnly(trackInfo(screen, LIVE), track(screen, LIVE));
            } finally {
                // The server is restarted in finally, so a failing assertion does not leave it
                // down for the later screens of the loop.
                AppHost.startMusicServer();
            }
        }
    }

    @Test
    public void theInfoDialogAndAPendingLookupOutliveARecreatedScreen() throws IOException {
        // Android shows a managed dialog again on the recreated screen; Robolectric's showDialog
        // stands in for that.
        ActivityController<Audio555100> shown = host.controller(Audio555100.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The pump lets the screen's startup work finish before its rows are read.
        host.pump();
        AudioItem asset = track(shown.get(), ASSET);
        ShadowMediaMetadataRetriever.addException(assetSource(shown.get(), asset), new IllegalArgumentException("not audio"));
        trackInfo(shown.get(), ASSET);
        // recreate returns a new Audio555100 instance, which must keep the managed dialog made for
        // the old one.
        Audio555100 again = shown.recreate().get();
        again.showDialog(2);
        // The dialog still holds the row that was picked before recreation.
        assertTitleOnly(shadowOf(again).getDialogById(2), asset);

        // Audio555085's list is expandable: the recreated screen has none until its manager answers.
        ActivityController<Audio555085> pending = host.controller(Audio555085.class, new Intent(Intent.ACTION_MAIN)).setup();
        host.pump();
        // The entry is picked without a pump, so the lookup is still pending when the screen is
        // recreated.
        pick(pending.get(), ASSET, "Track info");
        Audio555085 restored = pending.recreate().get();
        restored.showDialog(3);
        host.pump();
        // After the pump the progress dialog is dropped, and the pending lookup ends in the
        // failure toast.
        assertNull(shadowOf(restored).getDialogById(3));
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusPageFields() {
        // In order the fields are current 12, status 1, peak 30, max 64, unique 9 and bitrate 128;
        // everything after the sixth comma is the song, commas included. The spaces around 1 must
        // be trimmed, and the head title and the body attribute ignored.
        TrackInfo info = StreamInfoTask.parseStatusPage(
                "<HTML><head><title>7</title></head><BODY class=\"s\">12, 1 ,30,64,9,128,Kilo Hearts - Move, Move, Move\n</BODY></HTML>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(64, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The newline before </BODY> is not part of the description.
        assertEquals("Kilo Hearts - Move, Move, Move", info.getDescription());

        // An empty seventh field gives an empty description, not null.
        assertEquals("", StreamInfoTask.parseStatusPage("<body>0,0,5,64,0,128,</body>").getDescription());
        // Not a status page: too few fields, a field that isn't a number, no body.
        assertNull(StreamInfoTask.parseStatusPage("<body>12,1,30,64,9,128</body>"));
        assertNull(StreamInfoTask.parseStatusPage("<body>12,1,thirty,64,9,128,Move</body>"));
        assertNull(StreamInfoTask.parseStatusPage("12,1,30,64,9,128,Move"));
    }

    /** The track on a row of a screen's list. */
    static AudioItem track(AndromoActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getItem's result is cast to AudioItem, so the row at this position must hold a track.
        return (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(position);
    }

    /** Long-presses a row and returns the entries of the context menu that opens. */
    static List<String> rowMenu(AndromoActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // Scrolling only queues a layout; idling the main looper lets the row be bound, so that
        // its view holder can be found.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("No row " + position + " on " + screen, row);
        // The long press must be handled; the row menu opens as the latest AlertDialog, whose list
        // entries are read as strings.
        assertTrue(row.itemView.performLongClick());
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(String.valueOf(entries.getItem(i)));
        }
        return titles;
    }

    /** Picks an entry of a row's context menu. */
    static void pick(AndromoActivity screen, int position, String entry) {
        // Entries are matched on their exact text, and -1 means the entry is missing.
        int index = rowMenu(screen, position).indexOf(entry);
        assertTrue(entry + " is not in the menu of row " + position, index >= 0);
        // Clicking through the dialog's list runs the entry's action, as a tap would.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
    }

    /**
     * Picks Track info on a row: the progress dialog (3) shows until the lookup ends; returns the
     * info dialog (2). Robolectric keeps a removed dialog on screen, so the screen's own dialogs
     * tell which are left.
     */
    private Dialog trackInfo(AndromoActivity screen, int position) {
        // Android prepares a managed dialog at each showing, Robolectric only when it creates
        // one: drop the last info dialog so that this one is prepared.
        screen.removeDialog(2);
        pickTrackInfo(screen, position);
        // Dialog 2 must be the last one shown, after progress dialog 3.
        assertEquals(screen + " shows no info dialog", Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    private void pickTrackInfo(AndromoActivity screen, int position) {
        pick(screen, position, "Track info");
        // Dialog 3 must be a showing ProgressDialog with the loading message before the lookup
        // runs.
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        // The pump runs the lookup to its end.
        host.pump();
        // A dialog that was only dismissed would still be found here; null means the screen
        // removed dialog 3.
        assertNull(screen + " still shows the progress dialog", shadowOf(screen).getDialogById(3));
    }

    private void assertFailureToast(AndromoActivity screen, int position) {
        // Counting the toasts first proves that the lookup adds exactly one.
        int toasts = ShadowToast.shownToastCount();
        pickTrackInfo(screen, position);
        // The progress dialog is still the last one shown, so no info dialog followed it.
        assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }

    private static void assertTitleOnly(Dialog info, AudioItem track) {
        assertEquals(track.title, field(info, "title"));
        for (String empty : new String[] { "artist", "album", "year", "shoutcast" }) {
            assertNull(empty, field(info, empty));
        }
        assertEquals(track.description, field(info, "description"));
    }

    /**
     * A row of the info dialog: its text, or null when its heading, line and text are hidden.
     */
    private static String field(Dialog info, String name) {
        // Ids are resolved by name, so every row needs NAME_text and, apart from the title,
        // NAME_heading and NAME_line in the dialog's layout.
        TextView text = info.findViewById(id(info, name + "_text"));
        if (name.equals("title")) {
            // The title row is read directly and never counts as hidden.
            return text.getText().toString();
        }
        View heading = info.findViewById(id(info, name + "_heading"));
        View line = info.findViewById(id(info, name + "_line"));
        int shown = text.getVisibility();
        // The heading, line and text must share one visibility.
        assertEquals(name, shown, heading.getVisibility());
        assertEquals(name, shown, line.getVisibility());
        if (shown == View.GONE) {
            return null;
        }
        // A row that is INVISIBLE rather than GONE fails here.
        assertEquals(name, View.VISIBLE, shown);
        return text.getText().toString();
    }

    private static int id(Dialog dialog, String name) {
        // getIdentifier returns 0 for a name that the package does not define.
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }

    /** The retriever's key for an asset track of a screen, as the asset lookup opens it. */
    private static DataSource assetSource(AndromoActivity screen, AudioItem track) throws IOException {
        // The folder is the class name followed by playlist_997930_591227_ and the name without
        // "Audio": for Audio555100 it is Audio555100/playlist_997930_591227_555100.
        String name = screen.getClass().getSimpleName();
        String folder = name + "/playlist_997930_591227_" + name.substring("Audio".length());
        try (AssetFileDescriptor afd = screen.getAssets().openFd(folder + "/" + track.uri)) {
            // With the transform from setUp, the key depends only on the start offset, so it still
            // matches the app's own opening of the asset after this descriptor closes at the end
            // of the block.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }
}
