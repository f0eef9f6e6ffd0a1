/*
 * Hosts the app's screens and services under Robolectric in place of the system. Its constructor
 * resets the shared broadcast manager and makes AsyncTask work and media playback deterministic.
 * It also registers real binders, so that binding reaches the single service instances kept in the
 * services map. Tests act through launch, click, tapRow and pickMenuItem, each ending in pump,
 * which idles the main looper and delivers started-service intents until none are left; advance
 * does the same while moving the clock forward. The music server lives in a static field shared by
 * every host.
 */
package com.callera.lagupophitsoff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.callera.lagupophitsoff.stub.MusicServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app's services the way Android would for screens launched under Robolectric: one
 * instance of each service, bound services handing out their real binders, started services
 * getting their intents (an IntentService's work runs at once, as its worker would run it), and
 * background tasks run in order. MediaPlayer is Robolectric's stand-in: every source plays for
 * {@link #TRACK_MILLIS} unless a test says otherwise.
 */
final class AppHost {
    /**
     * Every media source reports this duration of 4000 ms, so advancing 1500 ms leaves a track
     * partway through.
     */
    static final int TRACK_MILLIS = 4000;
    /**
     * Static so that one server outlives each test's host; null before a start, after a stop, or
     * when the port was already held when this host tried to start it.
     */
    private static MusicServer musicServer;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on first use; binders and delivered intents all
     * reach the same instance, so a test sees the state that the app changed.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /** Robolectric lists bind intents among the started ones; these are only ever bound. */
    private final List<Intent> bindOnly = new ArrayList<Intent>();
    /**
     * The intent that pump took off the started list last, compared by identity to skip a repeat.
     */
    private Intent lastDelivered;

    AppHost() {
        forgetLocalBroadcasts();
        // Background work runs at once on the calling thread instead of a pool, so tasks complete
        // in the order they were started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Mounted external storage lets the app use its external files folder, where the audio
        // cache folder is.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source lasts TRACK_MILLIS, and its second MediaInfo argument gives it a 10 ms
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        // Registering a binder builds and creates the service right away, so both services exist
        // before any screen launches. The START and cache intents only bind, so pump must not
        // deliver them as starts, while the PLAY intent is bindable and still delivered.
        bindOnly.add(bindable(new Intent("com.callera.lagupophitsoff.audio.action.START", null, app, AudioService.class)));
        bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
    }

    /**
     * Each test is a fresh start of the app: the receivers that an earlier test's screens left
     * registered with the shared LocalBroadcastManager must not hear this test's broadcasts.
     */
    private static void forgetLocalBroadcasts() {
        try {
            // Clearing the singleton's static field makes the next getInstance build a new manager
            // with no receivers; a missing field fails the test at once.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the stand-in music server the tracks' URLs name, once for all tests. A server that a
     * test of another Robolectric sandbox started already holds the port and serves the same.
     */
    static synchronized void startMusicServer() {
        if (musicServer == null) {
            try {
                // BindException is caught before IOException, of which it is a subclass; it means
                // the port is already served, and musicServer stays null.
                musicServer = new MusicServer(MusicServer.PORT).start();
            } catch (java.net.BindException e) {
                musicServer = null;
            } catch (java.io.IOException e) {
                throw new AssertionError("The music server can't start on port " + MusicServer.PORT, e);
            }
        }
    }

    /** Stops the music server this host started, so that its URLs go unanswered. */
    static synchronized void stopMusicServer() {
        if (musicServer == null) {
            // A host that found the port taken never owned the server, so it refuses to stop it.
            throw new AssertionError("The music server on port " + MusicServer.PORT + " is not this host's to stop");
        }
        musicServer.stop();
        // Clearing the field lets a later startMusicServer start a new server.
        musicServer = null;
    }

    /** Launches a screen through the app's launcher entry for it, and lets it settle. */
    <T extends AppCompatActivity> T launch(Class<T> screen) {
        return launch(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    <T extends AppCompatActivity> T launch(Class<T> screen, Intent intent) {
        intent.setComponent(new ComponentName(app, screen));
        // setup() takes the screen through create, start, resume and visible; pump then delivers
        // the services the screen started and runs what they posted.
        T activity = controller(screen, intent).setup().get();
        pump();
        return activity;
    }

    <T extends AppCompatActivity> ActivityController<T> controller(Class<T> screen, Intent intent) {
        intent.setComponent(new ComponentName(app, screen));
        return Robolectric.buildActivity(screen, intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once; later calls reuse this instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        // The map holds under each class only an instance built from that class, so the cast
        // matches.
        return (T) service;
    }

    /** Binding with an intent like this one connects to the real service. */
    private Intent bindable(Intent intent) {
        Class<? extends Service> type = serviceClass(intent);
        // Robolectric answers a bindService whose intent matches this one with the binder that the
        // real service's onBind returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
        return intent;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // asSubclass throws ClassCastException when the component is not a Service.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The view of a list row; the list lays out the rows that fit on the screen. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A position that is not laid out has no view holder, so this throws NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException when the id is not a TextView.
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /** Taps a control of the screen and lets what it starts run. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    void tapRow(Activity screen, int position) {
        row(screen, position).performClick();
        pump();
    }

    /** Picks an item of the screen's options menu. */
    void pickMenuItem(Activity screen, int id) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item has the id, so a missing item fails
        // the test instead of doing nothing.
        if (!toolbar.getMenu().performIdentifierAction(id, 0)) {
            throw new AssertionError("The options menu has no item " + id);
        }
        pump();
    }

    /** Delivers every started service's intent and runs the main looper until nothing is left. */
    void pump() {
        // The 1000-round cap turns services that keep starting services into an assertion failure
        // instead of a hang.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent it returns, so each start is seen once;
            // null means every started intent has been handled.
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // A screen that plays before it is bound binds with the intent it just started with.
            if (next != lastDelivered && !isBindOnly(next)) {
                deliver(next);
            }
            lastDelivered = next;
        }
        throw new AssertionError("The app kept starting services");
    }

    /** Lets time pass on the main looper, delivering what the services start meanwhile. */
    void advance(long millis) {
        // Time moves in 100 ms steps with a pump after each, so services started partway through
        // are delivered when they start; 150 ms runs two steps, which is 200 ms.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            pump();
        }
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            // filterEquals ignores extras, so a bind-only intent matches however its started
            // copy's extras differ.
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void deliver(Intent intent) {
        try {
            Service service = service(serviceClass(intent));
            if (service instanceof IntentService) {
                // A cancel goes through onStartCommand, which runs on the calling thread, so the
                // service's start handling sees it instead of treating it as another job.
                if (intent.getAction() != null && intent.getAction().endsWith(".CANCEL")) {
                    service.onStartCommand(intent, 0, 1);
                } else {
                    // Looked up on IntentService because onHandleIntent is declared there as
                    // protected; invoke still dispatches to the subclass's override, and the job
                    // runs on the test thread before deliver returns.
                    Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(service, intent);
                }
            } else {
                // startId is 1 every time; flags 0 is a plain start, not a redelivery.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
