package com.obmelix.nada.adzan.kids;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

// The host's part under Robolectric: it creates the app's services, hands them to bindService and delivers
// every startService, as Android would; run() lets the main looper and the services' threads work.
final class Host
{
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    static void install() throws IOException
    {
        services.clear();
        TestMedia.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestServer.start();
        bindable(AudioCacheService.class, (String) null);
        bindable(AudioService.class, null, "com.obmelix.nada.adzan.kids.audio.action.START", "com.obmelix.nada.adzan.kids.audio.action.PLAY");
    }

    // Hands the service to every bindService with one of these actions
    private static void bindable(Class<? extends Service> cls, String... actions)
    {
        Application app = RuntimeEnvironment.getApplication();
        Service service = service(cls.getName());
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    static Service service(String className)
    {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    // Runs until the condition holds or the time is up; returns the condition
    static boolean run(long millis, BooleanSupplier until)
    {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Robolectric lists bindService calls too: a bind to the cache service names no action
                if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (until.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return until.getAsBoolean();
    }

    static void run()
    {
        run(300, () -> false);
    }
}
