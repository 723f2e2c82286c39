/*
 * Runs the app's services and activities under Robolectric by hand. Each service class gets one
 * controller, created on first use and kept in a map, and start sends it start commands with
 * rising ids. BindingContext answers binds through the static current runner, and a runner becomes
 * current when it is constructed. until repeatedly idles the main looper and drains the
 * application's queue of started services into start, while destroy, destroyAll and restart tear
 * controllers down.
 */
package com.meldalix.songs.amardig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for services under Robolectric: each service the app starts or binds is run
 * (one instance a class, as Android keeps it), the main looper idled and background threads
 * waited for, until a condition holds. The activities it opens are closed when the app's process
 * ends, so none of them is left to answer the broadcasts of a later test.
 */
class ServiceRunner {

    /** The host of the running test, that answers the app's binds. */
    private static ServiceRunner current;

    /**
     * Keyed by service class, so a second start or bind of the same class reuses the created
     * instance and onCreate runs once; destroy removes the entry, so a later start creates a new
     * instance.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by all services and pre-incremented, so the first start command of the run gets id 1
     * and the next gets 2, whichever service receives it.
     */
    private int startId;

    ServiceRunner() {
        // The runner built last is the one BindingContext binds into, so a test that builds its
        // own runner gets its own binds.
        current = this;
    }

    /** The service the intent names, created if it is not running. */
    private ServiceController<? extends Service> service(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; asSubclass throws ClassCastException when the named
        // class is no Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // onCreate sees only this first intent; later intents reach the service through
            // withIntent in start.
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = service(intent);
        // Flags 0 mark a plain start, not a redelivery.
        controller.withIntent(intent).startCommand(0, ++startId);
        // T is not checked against the named class, so a wrong T fails with ClassCastException
        // where the caller assigns the result.
        return (T) controller.get();
    }

    /**
     * Robolectric's own answer to a bind is no service; this answers it as Android does: the
     * service is created if needed, and the client is given what its onBind returns, on the main
     * thread. A bind is no start command. The service stays after an unbind: the app started it.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BindingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // A runner from an earlier test holds that test's application; a new one is made, so
            // services of a finished test are never handed to this bind.
            if (current == null || current.app != RuntimeEnvironment.getApplication()) {
                new ServiceRunner();
            }
            try {
                // onBind runs at once, but the client's callback is posted and only runs when the
                // main looper is idled, as until does on each pass.
                IBinder binder = current.service(intent).get().onBind(intent);
                new Handler(Looper.getMainLooper()).post(
                        () -> connection.onServiceConnected(intent.getComponent(), binder));
                return true;
            } catch (ClassNotFoundException e) {
                // A component class that cannot be loaded makes the bind report false, and no
                // callback is posted.
                return false;
            }
        }

        /**
         * Does nothing, so onUnbind is never called and the controller stays in services until
         * destroy.
         */
        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
        }
    }

    void until(BooleanSupplier done) throws Exception {
        // The deadline is 20 s from the call and is not moved when a service starts.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idled first, so posted work such as bind callbacks runs before the queue and the
            // condition are checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            // A pending start always comes before done, so until never returns while a start the
            // app queued is unhandled.
            if (next != null) {
                start(next);
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                fail("timed out");
            } else {
                // The pause gives background threads time to work before the next pass idles the
                // looper again.
                Thread.sleep(5);
            }
        }
    }

    void destroy(Class<?> type) {
        // Removed before destroying, so an unknown class is a no-op and a later start builds a new
        // instance.
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Opens the activity as the host does: created, started and resumed. */
    <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> activity = Robolectric.buildActivity(type).setup();
        activities.add(activity);
        return activity;
    }

    /** The app's process ends: its open activities are closed and its services destroyed. */
    void destroyAll() {
        for (ActivityController<? extends Activity> activity : activities) {
            // Runs the resumed activity's remaining lifecycle in Android's order; clearing the
            // list afterwards keeps a second call from destroying them again.
            activity.pause().stop().destroy();
        }
        activities.clear();
        // The keys are copied first because destroy removes entries from the map, which iterating
        // keySet directly would not allow.
        for (Class<?> type : services.keySet().toArray(new Class<?>[0])) {
            destroy(type);
        }
    }

    /**
     * The user closes the app and opens it again: the player is paused, stopped and destroyed, the
     * app's process ends with its services and what it held in memory (the open audio caches, the
     * current playlist), and the same launcher entry starts anew on the same data folder.
     */
    <T extends AudioplayerActivity> ActivityController<T> restart(ActivityController<T> player) {
        // Taken before destroyAll so the old instance can still be reached to clear the playlist
        // and give its class.
        T closed = player.get();
        destroyAll();
        // Drops the in-memory cache map stored under the activity's cache file name.
        AudioCacheService.putCacheMap(AudioplayerActivity.AUDIO_CACHE_FILENAME, null);
        closed.setCurrentPlaylist(null);
        @SuppressWarnings("unchecked")
        Class<T> entry = (Class<T>) closed.getClass();
        return open(entry);
    }
}
