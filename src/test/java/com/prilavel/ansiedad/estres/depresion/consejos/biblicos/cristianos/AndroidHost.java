/*
 * Makes Robolectric deliver service starts and binds as the system would, for tests of the cache.
 * runUntilIdle drains the recorded starts in batches through one ServiceController per class,
 * holds each IntentService worker until its batch has reached onStartCommand, waits for the worker
 * queues to empty, then idles the main looper and repeats. install must run before the test binds
 * or starts anything, because it resets local broadcasts, switches AsyncTask execution and
 * registers the binder.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the system's part for the app under Robolectric, which records started and bound services
 * but runs none: every started (or foreground-started) service intent, PendingIntent.send of a
 * service included, goes to one instance per service class; an IntentService's worker runs
 * onHandleIntent; bindService to AudioCacheService gets that instance's LocalBinder; AsyncTasks run
 * at once; the main looper is idled until nothing is left. Background work outside an
 * IntentService or an AsyncTask is not waited for. Robolectric records a bindService intent as a
 * started one too, so it reaches onStartCommand as well: bind with an intent that has an action.
 */
final class AndroidHost {
    /**
     * Longest wait for a worker; past it the test fails instead of hanging.
     */
    private static final long WAIT_SECONDS = 60;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One controller per class, made on first use and kept, so later intents reach the same
     * instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new LinkedHashMap<>();
    /**
     * Rises across all services, one id per delivered intent.
     */
    private int startId;

    private AndroidHost() {
    }

    /** Installs the host for the current Robolectric application. */
    static AndroidHost install() {
        // As in a new process: services of earlier tests, never destroyed, keep their receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AndroidHost host = new AndroidHost();
        // Each AsyncTask's background work runs inline on the thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent bindIntent = new Intent(host.app, AudioCacheService.class);
        // Created here so that the binder registered below and later started intents share one
        // instance.
        Service cache = host.controller(AudioCacheService.class, bindIntent).get();
        host.shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(host.app, AudioCacheService.class), cache.onBind(bindIntent));
        return host;
    }

    /** The one instance of a service class, or null when it was never started. */
    <T extends Service> T service(Class<T> serviceClass) {
        // Never creates the service, so asking for it has no side effects.
        ServiceController<? extends Service> controller = controllers.get(serviceClass);
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Hands on every started intent and runs what follows, until nothing is left. */
    void runUntilIdle() {
        while (true) {
            List<Intent> batch = new ArrayList<>();
            // The queue is emptied first, so services started while this batch runs wait for the
            // next pass.
            for (Intent intent = shadowApp.getNextStartedService(); intent != null;
                    intent = shadowApp.getNextStartedService()) {
                batch.add(intent);
            }
            List<CountDownLatch> holds = new ArrayList<>();
            List<Looper> workers = new ArrayList<>();
            for (Intent intent : batch) {
                Class<? extends Service> serviceClass = serviceClass(intent);
                ServiceController<? extends Service> controller = controller(serviceClass, intent);
                // Null for a plain Service, for which onStartCommand is all that runs here.
                Looper worker = workerLooper(controller.get());
                if (worker != null && !workers.contains(worker)) {
                    // All of the batch's onStartCommand calls come before its worker runs any of them.
                    workers.add(worker);
                    CountDownLatch hold = new CountDownLatch(1);
                    holds.add(hold);
                    // Without the hold, the worker could handle an early download before a later
                    // CANCEL in the batch reached onStartCommand.
                    new Handler(worker).post(() -> await(hold));
                }
                // For an IntentService this queues the intent behind the hold on its worker.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            for (CountDownLatch hold : holds) {
                hold.countDown();
            }
            for (Looper worker : workers) {
                CountDownLatch done = new CountDownLatch(1);
                // Posted behind every queued intent, so its countDown means the worker has handled
                // them all.
                new Handler(worker).post(done::countDown);
                await(done);
            }
            // Runs what the workers posted to the main thread, such as local broadcast delivery.
            ShadowLooper.idleMainLooper();
            // Stops only after a pass that started nothing and left nothing queued, because idling
            // the main looper can start services.
            if (batch.isEmpty() && shadowApp.peekNextStartedService() == null) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The class comes from the intent's explicit component, which every delivered intent
            // must have.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass,
            Intent intent) {
        ServiceController<? extends Service> controller = controllers.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            controllers.put(serviceClass, controller);
        }
        return controller;
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            // Reads IntentService's private worker looper by reflection.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            if (!latch.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                throw new IllegalStateException("a service worker did not finish");
            }
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
