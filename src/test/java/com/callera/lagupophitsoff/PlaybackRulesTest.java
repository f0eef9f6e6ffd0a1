/*
 * Drives Audio555097 and Audio555100 through AppHost while a receiver set up before each test logs
 * every state string the AudioService broadcasts. Each test acts through clicks, menu picks or the
 * seek bar listener and moves the clock. It then compares the states logged since the last check
 * through assertStates, which pumps first so queued local broadcasts arrive and clears the log
 * afterwards. ShadowMediaPlayer media info decides how long a track takes to prepare and when it
 * fails. Notification and row-colour checks read what the screen and service show for each state.
 */
package com.callera.lagupophitsoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the player jobs rest on: how the service's state moves and what the screen shows for
 * each state, when a screen starts playing by itself, and how failures end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaybackRulesTest {
    /**
     * The same AppHost supplies the service and launches the screens, so the state and position
     * read here are those the screens act on.
     */
    private AppHost host;
    private AudioService service;
    /**
     * Filled by the receiver in arrival order and emptied by assertStates, so each assertion sees
     * only the states broadcast since the previous one.
     */
    private final List<String> states = new ArrayList<String>();

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // A filter rejects an intent that carries a category the filter lacks, so adding the
        // default category lets state broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without this extra adds null, which then shows up as an unexpected
                // entry in assertStates.
                states.add(intent.getStringExtra("com.callera.lagupophitsoff.extra.STATE"));
            }
        }, filter);
    }

    @Test
    public void stateChangesAndWhatTheControlsShowForEach() {
        AppCompatActivity screen = host.launch(Audio555097.class);
        // The screen has already started its first track by itself, so pressing next gives two
        // Preparing/Playing pairs: one for track 0 and one for track 1.
        host.click(screen, R.id.next);
        host.advance(1000);
        assertStates("Preparing", "Playing", "Preparing", "Playing");
        assertTrue(notificationShows());
        assertRowMarked(screen, 1);

        host.click(screen, R.id.pause);
        // The second pause on an already paused track must not broadcast again; only one "Paused"
        // is expected.
        host.click(screen, R.id.pause);
        assertStates("Paused");
        int pausedAt = service.getCurrentPosition();

        host.click(screen, R.id.play);
        assertStates("Playing");
        // The 100 ms tolerance allows for clock movement between the two reads.
        assertEquals("a paused track resumes, it doesn't start over", pausedAt, service.getCurrentPosition(), 100);
        host.click(screen, R.id.pause);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 2500 ms would, while
        // the track is paused.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.click(screen, R.id.play);
        // "Paused" comes from the pause at the earlier click; moving the seek bar adds no state of
        // its own.
        assertStates("Paused", "Playing");
        assertEquals("or goes on from where it was moved to", 2500, service.getCurrentPosition(), 100);

        host.pickMenuItem(screen, R.id.stop);
        // A pause pressed while stopped broadcasts nothing, so only "Stopped" is logged.
        host.click(screen, R.id.pause);
        assertStates("Stopped");
        // A stopped service reports position -1 rather than 0.
        assertEquals(-1, service.getCurrentPosition());
        assertFalse(notificationShows());
        assertEquals("", AppHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        host.click(screen, R.id.play);
        host.advance(100);
        assertStates("Preparing", "Playing");
        // The stop kept the list's current index at 1, so Play restarts that track rather than
        // track 0.
        assertEquals("play after stop starts the list's current track", 1, service.getPlaylist().getCurrentIndex());
        assertTrue("from its start", service.getCurrentPosition() < 1000);
        assertRowMarked(screen, 1);
    }

    @Test
    public void pauseWhileATrackLoadsKeepsItPausedOnceLoaded() {
        AppCompatActivity screen = host.launch(Audio555097.class);
        host.advance(1000);
        states.clear();
        // Every source now lasts TRACK_MILLIS and takes 500 ms to prepare, so the pause pressed
        // just after next lands while track 1 is still preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 500));
        host.click(screen, R.id.next);
        host.click(screen, R.id.pause);
        host.advance(1000);
        assertStates("Preparing", "Paused");
        // The track never started, so once prepared it sits paused at 0 instead of playing.
        assertEquals(0, service.getCurrentPosition());
        host.click(screen, R.id.play);
        assertStates("Playing");
    }

    @Test
    public void aScreenPlaysByItselfOnlyWhenNothingElseIsPlaying() {
        host.launch(Audio555097.class);
        host.advance(500);
        AppCompatActivity other = host.launch(Audio555100.class);
        // The second screen finds the first list playing and leaves it alone, showing no title and
        // a Play button.
        assertEquals("a list that plays keeps playing", "Audio555097/playlist_997930_591227_555097", service.getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(host.app.getString(R.string.no_track), AppHost.text(other, R.id.track_title));
        assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());

        // A controller is used so the same screen can be recreated below.
        ActivityController<Audio555097> first = host.controller(Audio555097.class, new Intent());
        first.setup();
        host.pump();
        host.click(first.get(), R.id.next);
        host.click(first.get(), R.id.pause);
        // Recreating the screen must not restart its list; the pause and index 1 set just before
        // survive.
        first.recreate();
        host.advance(500);
        assertEquals("a screen made again leaves its list as it was", AudioService.PlaybackState.Paused, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // While paused the current time blinks; after 500 ms it is in its hidden phase.
        assertEquals(View.INVISIBLE, first.get().findViewById(R.id.time_current).getVisibility());

        host.launch(Audio555100.class);
        host.advance(100);
        // Now nothing is playing, because the list is paused, so the new screen takes over and
        // plays its own list from index 0.
        assertEquals("a list paused elsewhere gives way", "Audio555100/playlist_997930_591227_555100", service.getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aFailureStopsPlaybackWithTheErrorAndTheListPlaysOn() {
        // The 10 ms preparation delay makes the track start at once, and an error with what 1 and
        // extra -1004 is scheduled 1000 ms in.
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 10);
        breaking.scheduleErrorAtOffset(1000, 1, -1004);
        // Only this stream source gets the failing info; row 3 is expected to use it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/stream"), breaking);
        AppCompatActivity screen = host.launch(Audio555097.class);
        host.tapRow(screen, 3);
        // 1500 ms passes the 1000 ms error offset.
        host.advance(1500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Love Songs Live", AppHost.text(screen, R.id.track_title));
        assertFalse(notificationShows());

        // After the failure the list still works: prev from index 3 plays index 2.
        host.click(screen, R.id.prev);
        host.advance(100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    private boolean notificationShows() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id the service posts it under; null means none is
        // showing.
        return shadowOf(manager).getNotification(R.id.audio_playback_notification) != null;
    }

    private void assertStates(String... expected) {
        host.pump();
        // assertStates compares the whole log in order, so a missing, extra or reordered state
        // fails.
        assertEquals(Arrays.asList(expected), states);
        states.clear();
    }

    private void assertRowMarked(AppCompatActivity screen, int position) {
        int marked = ContextCompat.getColor(host.app, R.color.current_track);
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = AppHost.row(screen, i);
            // A background that is not a ColorDrawable counts as colour 0.
            int color = row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
            // Exactly the row at position must carry the marked colour, and every other row must
            // not.
            assertEquals("row " + i, i == position, color == marked);
        }
    }
}
