package com.galtania.android.sport_gear_tracker.gui;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.CaloriesCalculator;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Training logs for the history and calendar tests, recorded as a training records them: heart-rate
 * (and route) lines through Logger, then Logger's end of work with the heart-rate calculator fed the
 * same values, which names the file, writes its footer and tells the app.
 */
public final class TrainingLogs {

    private TrainingLogs() {
    }

    /**
     * A training from start, one heart-rate line every 5 s for the given minutes; with a route,
     * each line is followed by a fix going north from (lat, lon) by about 10 m per line.
     */
    public static void record(long start, int minutes, int bpm, double[] route) {
        // Until the start-up task has looked, a log being written here would be taken for one left
        // by a crash.
        awaitStartUp();
        // A log left open by an earlier test would take these lines.
        Logger.clearCurrentTraining(Phone.app());
        CaloriesCalculator heartRate = new CaloriesCalculator();
        // Both ends are included: 10 minutes give 121 lines, at 0 s through 600 s.
        for (long time = start; time <= start + minutes * 60000L; time += 5000) {
            Logger.writeLog(Phone.app(), ";Heart rate;" + bpm, Logger.TYPE_CURRENT_TR, time);
            // The calculator gets the same samples as the file, so the footer matches the lines.
            heartRate.calculate(time, bpm);
            if (route != null) {
                double latitude = route[0] + (time - start) / 5000 * 0.00009;
                Logger.writeLog(Phone.app(), ";Location;" + latitude + ";" + route[1], Logger.TYPE_CURRENT_TR, time);
            }
        }
        List<ParametersProvider> calculators = new ArrayList<>();
        calculators.add(heartRate);
        Logger.endWork(Phone.app(), calculators);
        Phone.runLogger();
    }

    /** Midnight at the start of today, on the default clock and time zone. */
    public static long startOfToday() {
        // The current time on the default zone, with everything below the day cleared.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Waits for the app's start-up work on the training logs (InterruptedLogsRenameTask, which the
     * Application starts on AsyncTask's serial executor, a background thread) and lets its end run.
     * A log being written before it has looked would be taken for one a crash left, and finished
     * under a name from the lines written so far.
     */
    public static void awaitStartUp() {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this one counts down only after the start-up
        // task, queued earlier, has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the app's start-up task did not end");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The task's end is posted to the main thread; idling lets it run before any log is
        // written.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds (work of other threads posts to it). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of 10 ms, about 5 s. The sleep gives other threads time to post.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more, since the last round may have made it true.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
