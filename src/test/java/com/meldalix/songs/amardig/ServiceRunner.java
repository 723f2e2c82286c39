package com.meldalix.songs.amardig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for services under Robolectric: each service the app starts is run (one
 * instance a class, as Android keeps it), the main looper idled and background threads waited
 * for, until a condition holds.
 */
class ServiceRunner {

    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    void until(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                start(next);
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                fail("timed out");
            } else {
                Thread.sleep(5);
            }
        }
    }

    void destroy(Class<?> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    void destroyAll() {
        for (Class<?> type : services.keySet().toArray(new Class<?>[0])) {
            destroy(type);
        }
    }
}
