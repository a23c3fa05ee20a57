package dorlevo.ibn.elqayem.jannah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of Android that Robolectric leaves to its caller: each started intent goes to a live
 * instance of its service (one per class, destroyed once it has stopped itself and its work is
 * done), a bind of AudioCacheService gets the real service's binder, and settle() runs the main
 * looper, the IntentServices' workers and the AsyncTasks until nothing is pending.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> live = new LinkedHashMap<>();
    private final AtomicInteger tasks = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Intent bind = new Intent(app, AudioCacheService.class);
    private int startId;

    Host() {
        // A new process: no receivers are left from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service(AudioCacheService.class).onBind(bind));
    }

    /** The live instance of the service, created as Android creates it. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = live.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            live.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Binds AudioCacheService as a client does and takes the service from its ServiceBinder. */
    @SuppressWarnings("unchecked")
    AudioCacheService bindCache() {
        AtomicReference<AudioCacheService> bound = new AtomicReference<>();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.set(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        settle();
        return bound.get();
    }

    /** Records the local broadcasts of the given actions from now on. */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Starts the intent as Android would, then settles. */
    void start(Intent intent) {
        app.startService(intent);
        settle();
    }

    /** Hands the started intents to their services without waiting for their work. */
    void deliver() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.filterEquals(bind)) {
                continue; // Robolectric records a bind among the starts
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls);
            ServiceController<? extends Service> controller = live.get(cls);
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    void settle() {
        try {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            for (int round = 0; round < 10000; round++) {
                main.idle();
                deliver();
                for (ServiceController<? extends Service> controller : live.values()) {
                    if (controller.get() instanceof IntentService) {
                        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                        shadowOf(worker).idle();
                    }
                }
                while (tasks.get() > 0) {
                    Thread.sleep(2);
                }
                if (main.isIdle() && shadowOf(app).peekNextStartedService() == null && !stopServices()) {
                    return;
                }
            }
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("the app never settled");
    }

    /** Destroys the services that stopped themselves; true when there were any. */
    private boolean stopServices() {
        boolean stopped = false;
        for (Class<?> cls : new ArrayList<>(live.keySet())) {
            ServiceController<? extends Service> controller = live.get(cls);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                live.remove(cls);
                stopped = true;
            }
        }
        return stopped;
    }
}
