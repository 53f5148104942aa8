package com.pelrevo.rizak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: Robolectric only records the services an app starts, so this plays the system's
 * part: one instance of each service, started intents delivered to it, IntentService workers run
 * to the end, and the player and cache binders handed to bindService. As a test's rule, it ends
 * afterwards what that test's harnesses started.
 */
final class AppHarness extends ExternalResource {
    /** The harnesses of the running test: its rule and those it made to start the app again. */
    private static final List<AppHarness> running = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    ActivityController<Audio225248> controller;
    private int startId;

    AppHarness() {
        running.add(this);
    }

    /**
     * Ends what the test started, as the system does when the app goes away: each activity and
     * service is destroyed, so their receivers are unregistered, and the cache maps they
     * registered are dropped.
     */
    @Override
    protected void after() {
        for (AppHarness h : running) {
            if (h.controller != null)
                h.controller.close();
            for (Service s : h.services.values())
                s.onDestroy();
        }
        running.clear();
        try {
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return (T) s;
    }

    /** Launches the manifest's launcher activity with both services bindable, and settles. */
    Audio225248 launch() {
        ComponentName player = new ComponentName(app, SoundboardService.class);
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player, service(SoundboardService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            cache, service(AudioCacheService.class).onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio225248.class, launch).setup();
        settle();
        return controller.get();
    }

    /** Delivers started intents and runs the main looper until both are quiet. */
    void settle() {
        settleUntil(() -> false, 300);
    }

    /** Like settle, but keeps waiting (up to timeoutMillis) for work on other threads until cond holds. */
    boolean settleUntil(BooleanSupplier cond, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
                continue;
            }
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    void deliver(Intent intent) {
        // Robolectric lists bound intents among the started ones; the system starts no command for them.
        if ("com.pelrevo.rizak.audio.action.START".equals(intent.getAction())
            || intent.filterEquals(new Intent(app, AudioCacheService.class)))
            return;
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service s = service(cls);
            s.onStartCommand(intent, 0, ++startId);
            if (s instanceof IntentService) {
                Field f = IntentService.class.getDeclaredField("mServiceLooper");
                f.setAccessible(true);
                shadowOf((Looper) f.get(s)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
