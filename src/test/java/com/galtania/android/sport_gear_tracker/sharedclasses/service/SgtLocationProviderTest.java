package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galtania.android.sport_gear_tracker.sharedclasses.util.LoggingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.LocationParametersProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The route of a running training, from the device's location fixes. */
@RunWith(RobolectricTestRunner.class)
public class SgtLocationProviderTest {

    @Test
    public void fixesExtendTheRouteWithDistanceAndSpeedAndAreLoggedAndAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        Training training = new Training(Training.State.RUNNING);
        training.addParametersProvider(new LocationParametersProvider());
        SgtLocationProvider provider = new SgtLocationProvider(app, training);
        provider.start();

        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(fix(55.0, 1000, 0));
        // 0.009 degrees of latitude further north: about 1 km, at 5 m/s.
        shadowOf(locationManager).simulateLocation(fix(55.009, 2000, 5));
        provider.stop();
        shadowOf(locationManager).simulateLocation(fix(55.018, 3000, 5));
        shadowOf(Looper.getMainLooper()).idle();

        LocationParametersProvider route = Training.getLocationParametersProvider();
        assertEquals(2, training.getLocationList().size());
        assertEquals(1.0, route.getSecondaryValue(), 0.01);
        assertEquals(18, route.getPrimaryValue(), 0.01);
        assertEquals(1000, SgtLocationProvider.calculateDistance(training.getLocationList()), 10);

        List<String> log = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.hasExtra("data")) {
                LoggingData data = (LoggingData) intent.getSerializableExtra("data");
                log.add(data.getTime() + data.getMessage());
            }
        }
        assertEquals("[1000;Location;55.0;37.0;150.0, 2000;Location;55.009;37.0;150.0, 2000;Speed;18.0]", log.toString());

        int announced = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (SgtLocationProvider.ACTION_LOCATION_UPDATE.equals(intent.getAction())) announced++;
        }
        assertEquals(2, announced);
    }

    private static Location fix(double latitude, long time, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(37.0);
        location.setAltitude(150);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        if (speed > 0) {
            location.setSpeed(speed);
        }
        return location;
    }
}
