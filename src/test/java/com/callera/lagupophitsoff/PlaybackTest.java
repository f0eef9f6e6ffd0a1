/*
 * Runs every test once for each of the three screens, whose classes are loaded by name in the
 * constructor. setUp starts the music server and a fresh AppHost, and keeps the AudioService the
 * screens bind to. Tests act through rows, buttons, the options menu, the seek bar listener and
 * intent extras, and advance the clock so ShadowMediaPlayer prepares and plays tracks. They then
 * check the service state, the list's current index and position against what the screen shows:
 * the row titles from rowTitle and the play/pause swap from assertShowsPause.
 */
package com.callera.lagupophitsoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * The player jobs on each screen, through the screen's own rows, buttons and menu, with the
 * service the screen binds to and the host's MediaPlayer stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The "{0}" name puts the screen name into each reported test name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio555085"}, {"Audio555097"}, {"Audio555100"}});
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private AppHost host;
    private AudioService service;

    public PlaybackTest(String screen) throws ClassNotFoundException {
        // A missing class fails construction with ClassNotFoundException, and a class that is not
        // an AppCompatActivity fails with ClassCastException.
        screenClass = Class.forName("com.callera.lagupophitsoff." + screen).asSubclass(AppCompatActivity.class);
    }

    @Before
    public void setUp() {
        AppHost.startMusicServer();
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        AppCompatActivity screen = host.launch(screenClass);
        host.tapRow(screen, 1);
        host.advance(100);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The title view must show the tapped row's own title, read back from the list rather than
        // hard-coded.
        assertEquals(rowTitle(screen, 1), AppHost.text(screen, R.id.track_title));
        assertShowsPause(screen, true);
    }

    @Test
    public void rowMenuPlaysPausesAndStopsItsTrack() {
        // The cast throws for a screen that is not an AndromoActivity.
        AndromoActivity screen = (AndromoActivity) host.launch(screenClass);
        // The row menu acts on the track at TrackInfoTest.REMOTE, and the service's current index
        // must then equal that row.
        int remote = TrackInfoTest.REMOTE;
        TrackInfoTest.pick(screen, remote, "Play");
        host.advance(100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(remote, service.getPlaylist().getCurrentIndex());
        TrackInfoTest.pick(screen, remote, "Pause");
        // Pause and stop need no clock time, only a pump of queued work.
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        TrackInfoTest.pick(screen, remote, "Stop");
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void controlsActOnTheServiceAndFollowIt() {
        AppCompatActivity screen = host.launch(screenClass);
        // The track plays 1000 ms before the pause, so the later "at least 1000" check can tell a
        // resume from a restart at 0.
        host.advance(1000);

        host.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertShowsPause(screen, false);
        View time = screen.findViewById(R.id.time_current);
        // While paused the time blinks every 500 ms: hidden at 500, shown at 1000, hidden again at
        // 1500.
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        host.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue("resumes where it paused", service.getCurrentPosition() >= 1000);
        assertShowsPause(screen, true);
        host.advance(500);
        // Once playing, the time stays visible when the next 500 ms tick comes.
        assertEquals("the time stops blinking", View.VISIBLE, time.getVisibility());

        host.click(screen, R.id.next);
        host.advance(100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(rowTitle(screen, 1), AppHost.text(screen, R.id.track_title));
        host.click(screen, R.id.prev);
        host.advance(100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(rowTitle(screen, 0), AppHost.text(screen, R.id.track_title));

        // A full TRACK_MILLIS from near the start of track 0 passes its end, so the service moves
        // on to index 1 by itself.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("the next track starts at the end of one", 1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        host.pickMenuItem(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertShowsPause(screen, false);
        // After stop the current time resets to "0:00".
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void seekBarMovesThePositionAndTimesShowAsMinutesAndSeconds() {
        // Every source lasts 125000 ms (2 min 5 s, shown "2:05") and prepares in 10 ms, so 100 ms
        // of clock is enough to start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 10));
        AppCompatActivity screen = host.launch(screenClass);
        host.advance(100);
        assertEquals("2:05", AppHost.text(screen, R.id.time_total));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // 65000 ms is 1 min 5 s, which the current time shows as "1:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        host.pump();
        assertEquals(65000, service.getCurrentPosition(), 100);
        assertEquals("1:05", AppHost.text(screen, R.id.time_current));
        host.advance(3000);
        assertEquals("playback goes on from there", "1:07", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void notificationShowsWhilePlayingAndReopensTheScreenWithoutRestarting() {
        // A controller, not launch, so this screen can be paused, stopped and destroyed while the
        // service keeps playing.
        ActivityController<? extends AppCompatActivity> first = host.controller(screenClass, new Intent());
        first.setup();
        host.pump();
        host.advance(1000);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.id.audio_playback_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(rowTitle(first.get(), 0), notification.extras.getString(Notification.EXTRA_TITLE));
        String secondTitle = rowTitle(first.get(), 1);

        // The screen is gone, but the service plays on, and a whole TRACK_MILLIS carries it into
        // track 1, which the notification title must follow.
        first.pause().stop().destroy();
        host.pump();
        host.advance(AppHost.TRACK_MILLIS);
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("the next track plays meanwhile", secondTitle, notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent must reopen this screen class with fromNotification
        // set.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // Reopening from the notification must not restart playback: track 1 keeps playing at its
        // position.
        AppCompatActivity screen = host.launch(screenClass, open);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(secondTitle, service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(secondTitle, AppHost.text(screen, R.id.track_title));
        assertShowsPause(screen, true);
        int position = service.getCurrentPosition();
        host.click(screen, R.id.pause);
        host.click(screen, R.id.play);
        assertEquals("Play goes on with the track that plays", secondTitle, service.getCurrentItem().title);
        // The pause and play in a row leave the position within 100 ms of where it was.
        assertEquals(position, service.getCurrentPosition(), 100);

        host.pickMenuItem(screen, R.id.stop);
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The AutoPlayTrack extra 1 makes the screen start row 1 instead of row 0.
        AppCompatActivity screen = host.launch(screenClass, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
        host.advance(100);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(rowTitle(screen, 1), AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void aTrackThatFailsShowsTheErrorInTheTitle() {
        AppCompatActivity screen = host.launch(screenClass);
        String url = service.getPlaylist().getItemUri(2);
        // setDataSource for row 2's URI throws this IOException, so the failure happens at once
        // and no clock advance is needed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        host.tapRow(screen, 2);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play " + rowTitle(screen, 2), AppHost.text(screen, R.id.track_title));
        // After the failure the Play button is back and the title carries the error text.
        assertShowsPause(screen, false);
    }

    private static String rowTitle(AppCompatActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would throw here.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return String.valueOf(((TextView) row.findViewById(R.id.title)).getText());
    }

    private static void assertShowsPause(AppCompatActivity screen, boolean pause) {
        // The two buttons swap using GONE, not INVISIBLE, so exactly one takes space at a time.
        assertEquals(pause ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(pause ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

}
