package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import static com.galtania.android.sport_gear_tracker.Watch.put;
import static com.galtania.android.sport_gear_tracker.Watch.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.Watch;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TypeValueContainer;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.CaloriesCalculator;
import com.galtania.chartbuilder.ElementHistory;
import com.google.android.gms.wearable.WearablePeer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Master and slave: a training running on one side is followed live on the other. */
@RunWith(RobolectricTestRunner.class)
public class MasterSlaveTest {

    /** No training runs; master and slave mode is as the phone leaves it, on (nothing on the phone sets it). */
    @Before
    public void noTraining() {
        // Training's state is static and outlives a test. The phone accepts the watch's offer only
        // while it runs none.
        Training.setState(Training.State.STOPPED);
    }

    @Test
    public void thePhoneFollowsATrainingRunningOnTheWatch() throws Exception {
        Activity main = Phone.start();
        Watch.startSync();
        Watch.connect();
        // The watch's training offers itself; the phone, running none, accepts and gets it.
        Watch.send("/wear/beMySlave");
        assertEquals(Arrays.asList("/main/iAmYourSlave"), Watch.received());
        Training watchTraining = new Training();
        watchTraining.addParametersProvider(new CaloriesCalculator());
        // The phone becomes a slave only once the training itself has arrived, not on accepting.
        put("/wear/training", "TRAINING_ASSET", watchTraining);
        assertTrue(Training.isSlave());

        // The phone's training screen shows the live values.
        main.findViewById(R.id.training_button).performClick();
        Activity screen = Phone.next();
        long now = System.currentTimeMillis();
        put("/wear/valueWithType", "TYPE_VALUE_ASSET", new TypeValueContainer(TrainingType.HeartRate, new ElementHistory(now, 121)));
        put("/wear/valueWithType", "TYPE_VALUE_ASSET", new TypeValueContainer(TrainingType.HeartRate, new ElementHistory(now + 1000, 123)));
        // Of two values a second apart, the later one is shown.
        assertTrue(Watch.texts(screen.getWindow().getDecorView()).contains("123"));

        // A lost watch frees the phone, and its training screen closes.
        WearablePeer.disconnect(Phone.app(), Watch.ID);
        Phone.idle();
        assertFalse(Training.isSlave());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTrainingOnThePhoneStreamsToTheWatchWhileItIsThere() throws Exception {
        Phone.start();
        Watch.startSync();
        Watch.connect();
        // The phone's strap service runs a training and, once the strap is ready, says so.
        Training training = new Training(Training.State.RUNNING);
        Phone.app().sendBroadcast(new Intent("ACTION_GATT_READY_TO_USE"));
        Phone.idle();
        assertEquals(Arrays.asList("/main/beMySlave"), Watch.received());
        Watch.send("/wear/iAmYourSlave");
        // The training is sent only after the watch accepts.
        assertTrue(read("/main/training", "TRAINING_ASSET") instanceof Training);
        training.add(new ElementHistory(1000, 120));
        assertEquals(120, bpmSent());

        // A lost watch gets no more values; back, it is offered the training again.
        WearablePeer.disconnect(Phone.app(), Watch.ID);
        Phone.idle();
        training.add(new ElementHistory(2000, 130));
        // While the watch is gone, the last value sent is still 120.
        assertEquals(120, bpmSent());
        Watch.connect();
        // After reconnecting, the watch must accept the new offer before values flow again.
        Watch.send("/wear/iAmYourSlave");
        training.add(new ElementHistory(3000, 140));
        assertEquals(140, bpmSent());

        // The end of the training frees the watch.
        Training.setState(Training.State.STOPPED);
        Phone.app().sendBroadcast(new Intent(Training.ACTION_TRAINING_STOPPED));
        Phone.idle();
        // One offer per connection, then the release.
        assertEquals(Arrays.asList("/main/beMySlave", "/main/beMySlave", "/main/slaveIsFree"), Watch.received());
    }

    private static int bpmSent() throws Exception {
        // The newest value published on /main/valueWithType.
        return ((ElementHistory) ((TypeValueContainer) read("/main/valueWithType", "TYPE_VALUE_ASSET")).getValue()).getValue();
    }
}
