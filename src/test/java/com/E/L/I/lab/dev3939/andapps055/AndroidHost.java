package com.E.L.I.lab.dev3939.andapps055;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.E.L.I.lab.dev3939.andapps055.stubs.MediaServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * The host's part of Android for the tests and the start. Robolectric records the services an app
 * starts without running them and binds no service of its own, so this runs them as the system
 * would; it also registers every data source with Robolectric's media player stand-in, as a device
 * would play it, and runs the media server stand-in.
 */
final class AndroidHost
{
    static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    static MediaServer server;

    private AndroidHost()
    {
    }

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the media host, registers playback, and makes the bound services real ones. */
    static void setUp() throws Exception
    {
        // a new process: no cache map or loaded playlist of an earlier test is left in memory
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        clear(AudioService.class, "loadedPlaylist");
        server = new MediaServer();
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        services.clear();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), binder(AudioService.class));
        Intent cache = new Intent(app(), AudioCacheService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                cache, cache.getComponent(), binder(AudioCacheService.class));
    }

    static void tearDown()
    {
        // a new process for the next test: no receiver of this one's screens hears its broadcasts
        clear(LocalBroadcastManager.class, "mInstance");
        if (server != null) {
            server.stop();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Empties a static field, as a new process starts without it. */
    private static void clear(Class<?> cls, String field)
    {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static IBinder binder(Class<? extends Service> cls)
    {
        return service(cls, new Intent(app(), cls)).onBind(new Intent(app(), cls));
    }

    private static Service service(Class<?> cls, Intent intent)
    {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            services.put(cls, service);
        }
        return service;
    }

    /** Finds the screen among the manifest's launcher entries and starts it as Android would. */
    static <T extends Activity> ActivityController<T> launch(String screen) throws Exception
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(main).setClassName(app(), info.activityInfo.name);
                @SuppressWarnings("unchecked")
                Class<T> cls = (Class<T>) Class.forName(info.activityInfo.name);
                ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
                runServices();
                return controller;
            }
        }
        throw new IllegalArgumentException("no launcher entry " + screen);
    }

    /** Hands each started intent to its service and runs the main looper, until none is left. */
    static void runServices() throws Exception
    {
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Robolectric records a bindService as a start too; the screens bind these two with START or no action
            if ((cls == AudioService.class || cls == AudioCacheService.class)
                    && (intent.getAction() == null || intent.getAction().endsWith(".action.START"))) {
                continue;
            }
            Service service = service(cls, intent);
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // waits until the service's worker thread has handled the intent
                shadowOf(worker((IntentService) service)).idle();
                // its queue is empty now, so it stops as on a device
                service.onDestroy();
                services.remove(cls);
            }
            idle();
        }
    }

    /** The looper of an IntentService's worker thread. */
    static Looper worker(IntentService service) throws Exception
    {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }

    /** Runs services and the looper until the condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
