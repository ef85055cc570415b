package com.galtania.android.sport_gear_tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

/**
 * The phone's part in the tests: it starts the app as the launcher does, opens the screens the
 * app starts, and runs the log writer that the app hands its lines to.
 */
public final class Phone {

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run everything that is due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app's process again, as a phone does after a reboot or a crash: the Application
     * sets itself up with what is on storage now (Robolectric made it before the test put anything
     * there). Its background tasks run at once.
     */
    public static void boot() {
        // Set before onCreate() so that the tasks the Application starts while setting itself up
        // run inline at once, not on a pool the test would have to wait for.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Calls onCreate() again on the same Application object, so it reads whatever the test has
        // put on storage and in preferences since.
        app().onCreate();
        idle();
    }

    /** Starts the app from its launcher entry and returns the screen it shows. */
    public static Activity start() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(launch);
    }

    /** Opens the screen the given intent names, as the phone would, and returns it resumed. */
    public static Activity open(Intent intent) {
        try {
            // The intent must name its component. An implicit intent has a null component and
            // fails here with a NullPointerException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A component naming no class on the test classpath fails the test.
            throw new AssertionError(e);
        }
    }

    /** Opens the next screen the app has asked for (from any of its screens or services). */
    public static Activity next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no screen was started");
        return open(intent);
    }

    /**
     * Runs the log writer's pending work (training log lines, the end of a training) as its
     * worker thread would; other started services stay in the queue, in their order.
     */
    public static void runLogger() {
        java.util.List<Intent> others = new java.util.ArrayList<>();
        Logger logger = Robolectric.buildService(Logger.class).create().get();
        // Reads until the queue is empty, so services that the handled work starts itself are
        // handled in the same call.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && Logger.class.getName().equals(intent.getComponent().getClassName())) {
                try {
                    // onHandleIntent is protected, so it is called by reflection, synchronously,
                    // on the test thread.
                    Method handle = Logger.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(logger, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                // Lines written by the work just done (e.g. the end of a training) are queued too.
            } else {
                others.add(intent);
            }
        }
        // Puts the skipped intents back in their first order, so a later getNextStartedService()
        // still finds them.
        for (Intent intent : others) app().startService(intent);
        idle();
    }
}
