package com.elmetec.murotalmetodeummionline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: real service instances for the intents the app starts and
 * binds, as the system would create them. Robolectric only records started intents and hands a
 * bound client the binder registered for the service.
 */
public final class Host {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    private static Application application;
    private static int startId;

    private Host() {
    }

    private static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            services.clear();
            lastStartIds.clear();
            application = current;
            // LocalBroadcastManager outlives a test: a manager of an earlier test's application
            // still holds that test's receivers, so a new one is made.
            Object manager = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
            if (manager != null && ReflectionHelpers.getField(manager, "mAppContext") != current)
                ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        return current;
    }

    /** The live instance of a service (created, and its binder registered, on first use). */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        Application app = app();
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            // The screen binds the player with its START action and the cache with no action.
            Intent bind = new Intent(type == AudioService.class
                    ? "com.elmetec.murotalmetodeummionline.audio.action.START" : null, null, app, type);
            IBinder binder = service.onBind(bind);
            if (binder != null) {
                ComponentName component = new ComponentName(app, type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
                if (type == AudioService.class)
                    shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
        }
        return (T) service;
    }

    /** The screen created, started, resumed and visible, with its services bound. */
    public static Audio625027 startScreen() {
        service(AudioService.class);
        service(AudioCacheService.class);
        Audio625027 activity = Robolectric.buildActivity(Audio625027.class).setup().get();
        pump();
        return activity;
    }

    /**
     * Hands each started intent to its service, as the system does, until none is left. Bind
     * intents are recorded there too: those of the bound services (no action, or START) are
     * left out. A service that stopped itself after its last start is destroyed, and the next
     * start creates a new one.
     */
    public static void pump() {
        Application app = app();
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            String action = intent.getAction();
            if (intent.getComponent() == null || (isBound(intent.getComponent().getClassName())
                    && (action == null || action.endsWith(".action.START"))))
                continue;
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service service = services.get(type);
            if (service != null && !isBound(type.getName())) {
                ShadowService shadow = shadowOf(service);
                if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
                        || shadow.getStopSelfId() == lastStartIds.get(service))) {
                    service.onDestroy();
                    services.remove(type);
                }
            }
            service = service(type);
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
    }

    private static boolean isBound(String className) {
        return className.equals(AudioService.class.getName())
                || className.equals(AudioCacheService.class.getName());
    }

    /** Pumps until the condition holds or the time is up; whether it held. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
