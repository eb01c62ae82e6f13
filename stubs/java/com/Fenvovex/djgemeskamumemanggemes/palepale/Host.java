package com.Fenvovex.djgemeskamumemanggemes.palepale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of Android's host that Robolectric leaves out: it starts the services that
 * the app asked for (one instance a service class, as Android does) and binds AudioCacheService.
 * IntentServices then do their work on their own threads, as on a device.
 */
public final class Host implements AutoCloseable {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Starts every service that the app asked for since the last call. */
    public void startRequestedServices() {
        Intent intent;
        Intent bind = new Intent(app, AudioCacheService.class);
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the app's bindService() here too; Android starts no bound service
            if (!intent.filterEquals(bind)) start(intent);
        }
    }

    /** Starts (creating it first if needed) the service that intent names. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T start(Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) controller(intent.getComponent().getClassName());
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /** The service instance of this class, created when there is none yet. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(serviceClass.getName()).get();
    }

    private ServiceController<? extends Service> controller(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException ex) {
                throw new IllegalArgumentException(ex);
            }
        });
    }

    /** Lets a later bindService() of the app reach AudioCacheService. */
    public AudioCacheService bindCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        return cache;
    }

    /** Destroys the services it created, as Android does when the app goes away. */
    @Override
    public void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Runs the main looper and the started services until done is true; false after timeoutMillis. */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
