/*
 * Robolectric tests of the watch's TrainingActivity, started straight from its class. The @Before
 * method waits for the app's start-up work on the logs, then resets Training's static state and
 * reference through reflection. The @After method clears Logger's file-name marker. The training
 * test adds a heart-rate sensor and opens the overlay menu with chooseTopItem to start the
 * training. It then drives HeartRateReadingService with timed sensor events through measure, and
 * stops the training from the same menu. Both tests pause the activity at the end.
 */
package com.galtania.android.sport_gear_tracker.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.Strap;
import com.galtania.android.sport_gear_tracker.Watch;
import com.galtania.android.sport_gear_tracker.gui.TrainingLogs;
import com.galtania.android.sport_gear_tracker.services.HeartRateReadingService;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;

/** The watch's training screen, kept from the watch app: started by its class, no route leads to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {Strap.CLOCK, Strap.WATCH_CLOCK})
public class WatchTrainingActivityTest {

    /** Another test's training would show as running: the app never clears the last one. */
    @Before
    public void noTrainingLeft() {
        // The start-up work must have ended first, or it could act on logs this test writes.
        TrainingLogs.awaitStartUp();
        ReflectionHelpers.setStaticField(Training.class, "state", Training.State.STOPPED);
        ReflectionHelpers.setStaticField(Training.class, "reference", new WeakReference<Training>(null));
    }

    @After
    public void clearWatchLogMarker() {
        // Logger's marker is set statically, so it is reset to null after every test.
        Logger.setFileNameMarker(null);
    }

    @Test
    public void startsAndStopsATrainingOnTheWristSensorFromItsOverlayMenu() {
        // The heart-rate sensor is added to the shadow SensorManager before the screen is built,
        // so it is present when the screen starts.
        Sensor wrist = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        SensorManager sensors = (SensorManager) Phone.app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(wrist);
        ActivityController<TrainingActivity> controller = Robolectric.buildActivity(TrainingActivity.class,
                new Intent(Phone.app(), TrainingActivity.class)).setup();
        Phone.idle();
        ViewPager pages = (ViewPager) controller.get().findViewById(R.id.stoppedViewPager);
        // The indicator page and the three history pages.
        assertEquals(4, pages.getAdapter().getCount());

        chooseTopItem(pages);
        // The started-services queue is drained until HeartRateReadingService appears. The
        // services skipped on the way are discarded.
        Intent start = shadowOf(Phone.app()).getNextStartedService();
        while (!start.getComponent().getClassName().equals(HeartRateReadingService.class.getName())) {
            start = shadowOf(Phone.app()).getNextStartedService();
        }
        // Only create() is run. The readings come through the sensor listeners from measure().
        ServiceController<HeartRateReadingService> reader = Robolectric.buildService(HeartRateReadingService.class, start).create();
        // A reading a second in, and one 3.5 s later: over a kcal, so the training is kept.
        measure(sensors, wrist, Duration.ofSeconds(1));
        // These readings come at 1 s and 4.5 s on the looper's clock, both at 190 bpm.
        measure(sensors, wrist, Duration.ofMillis(3500));
        assertTrue(Training.isRunning());
        // A page per value of the training joins them, the heart rate's showing.
        assertEquals(4 + Training.get().getParametersProviderList().size(), pages.getAdapter().getCount());
        assertTrue(Watch.texts(pages).contains("190"));

        chooseTopItem(pages);
        // The second menu choice makes the reading service stop itself. Destroying it and running
        // the logger then ends the training.
        assertTrue(shadowOf(reader.get()).isStoppedBySelf());
        reader.destroy();
        Phone.runLogger();
        assertFalse(Training.isRunning());
        assertEquals(4, pages.getAdapter().getCount());
        List<File> logs = Logger.getAllFilesSortByDate(Phone.app(), Logger.TYPE_CURRENT_TR);
        // Giving logs.toString() as the message lists the files if this check fails. The newest
        // log's name carries "#ws=1".
        assertTrue(logs.toString(), logs.get(0).getName().contains("#ws=1"));
        controller.pause();
    }

    /** A watch without Bluetooth, set to use the strap it was paired with, opens the screen without the start item. */
    @Test
    public void opensWithoutBluetoothWhenSetToUseAStrap() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Bluetooth is unsupported, yet the preferences select the paired strap. The screen must
        // still open and not finish.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("useBLEOnWearableKey", true)
                .putString("bleDeviceAddressKey", Strap.ADDRESS).apply();
        ActivityController<TrainingActivity> controller = Robolectric.buildActivity(TrainingActivity.class,
                new Intent(Phone.app(), TrainingActivity.class)).setup();
        Phone.idle();
        assertFalse(controller.get().isFinishing());
        controller.pause();
    }

    /** After the given time, the wrist sensor measures 190 bpm. */
    private static void measure(SensorManager sensors, Sensor wrist, Duration after) {
        // The main looper's clock moves forward by the given duration before the event. Accuracy 3
        // is SensorManager's high accuracy.
        shadowOf(Looper.getMainLooper()).idleFor(after);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(wrist, new float[]{190}).setAccuracy(3).build());
        Phone.idle();
    }

    /** A tap on the first page shows the overlay menu; its top item, dragged in, is chosen. */
    private static void chooseTopItem(ViewPager pages) {
        // A down and up at (10, 10) make a tap on the first page.
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Phone.idle();
        ViewGroup overlay = (ViewGroup) pages.getRootView().findViewById(R.id.overlayView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View item = overlay.getChildAt(i);
            // Children with a negative top lie above the overlay's visible area. Each one is
            // dragged down by its own height, from y 0 to y equal to its height.
            if (item.getTop() < 0) {
                item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, item.getHeight(), 0));
            }
        }
        Phone.idle();
    }
}
