/*
 * Robolectric tests of the screens behind the main screen's Training button: the location
 * permission request, the Bluetooth LE scan, the connecting dialog, the live training screen, and
 * the older map screen. Each test gets a fresh Strap, which scripts the strap's side of the
 * connection through run(), connect(), train() and stopped(). The @After method ends that Strap
 * after every test. GPS fixes come from the shadow LocationManager through fix(). Main-thread work
 * is run with Phone.idle() or, where the wall clock matters, with TrainingLogs.waitFor.
 */
package com.galtania.android.sport_gear_tracker.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.Strap;
import com.galtania.android.sport_gear_tracker.service.BluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationWithValue;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.chartbuilder.gui.RoundIndicator;
import com.galtania.chartbuilder.gui.Zone;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Issue 7: the scan, connecting and live training screens, reached from the main screen's Training button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {Strap.CLOCK, Strap.WATCH_CLOCK})
public class TrainingScreensTest {
    // aDeviceWithNothingToReadEndsTheConnecting replaces this Strap before using it, so the @After
    // method ends the replacement.
    private Strap strap = new Strap();

    @After
    public void endService() {
        // This runs after every test, including failed ones.
        strap.end();
    }

    // The main screen is returned so that callers can read the permission request it made.
    private static Activity tapTraining() {
        Activity hello = Phone.start();
        hello.findViewById(R.id.training_button).performClick();
        return hello;
    }

    /** With location on, the user taps Training and the chosen strap connects. */
    private LocationManager startWithLocation() {
        // Fine location is granted and location is turned on before the tap. The strap is then run
        // and connected, so the training screen can open and receive fixes.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = Phone.app().getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        tapTraining();
        strap.run();
        strap.connect();
        return locationManager;
    }

    @Test
    public void aStrapFoundByTheScanIsChosenAndConnected() {
        Strap.user(false);
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        tapTraining();
        Activity scan = Phone.next();
        assertTrue(scan instanceof DeviceScanActivity);

        // The strap advertises no name.
        shadowOf(Strap.adapter()).getSingleLeScanCallback().onLeScan(strap.device, -60, new byte[0]);
        Phone.idle();
        ListView list = scan.findViewById(R.id.deviceList);
        // The strap's row is read at adapter position 1, and the click at 396 uses the same
        // position.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Unknown device", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals(Strap.ADDRESS, ((TextView) row.findViewById(R.id.device_address)).getText().toString());

        // The click saves the address under bleDeviceAddressKey, removes every scan callback,
        // starts BluetoothLeService and shows the progress dialog.
        shadowOf(list).performItemClick(1);
        assertEquals(Strap.ADDRESS, PreferenceManager.getDefaultSharedPreferences(Phone.app()).getString("bleDeviceAddressKey", null));
        assertTrue(shadowOf(Strap.adapter()).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(Phone.app()).getAllStartedServices().stream()
                .anyMatch(i -> BluetoothLeService.class.getName().equals(i.getComponent().getClassName())));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
    }

    @Test
    public void theScanAsksForTheLocationPermissionAndBluetoothAndNeedsBluetoothLe() {
        Strap.user(false);
        Activity hello = tapTraining();
        // The main screen requests only coarse location. Both results below are delivered under
        // that same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(hello).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // A denial shows the permissionIsRequired alert and starts no scan. The grant that follows
        // starts DeviceScanActivity.
        hello.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Phone.app().getString(R.string.permissionIsRequired), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        hello.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scanIntent = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), scanIntent.getComponent().getClassName());

        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With Bluetooth LE present but the adapter off, the scan screen asks for
        // ACTION_REQUEST_ENABLE, and a cancelled answer finishes it.
        shadowOf(Strap.adapter()).setEnabled(false);
        Activity scan = Phone.open(scanIntent);
        ShadowActivity.IntentForResult enable = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(scan).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());

        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without the Bluetooth LE feature, create() alone shows the ble_not_supported toast and
        // finishes the screen.
        scan = Robolectric.buildActivity(DeviceScanActivity.class, scanIntent).create().get();
        assertEquals(Phone.app().getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    /** The system's dialog that turns Bluetooth on covers the scan screen, which then scans. */
    @Test
    public void theScanGoesOnOnceBluetoothIsTurnedOn() {
        Strap.user(false);
        shadowOf(Strap.adapter()).setEnabled(false);
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Built without an intent, the scan screen at once asks for Bluetooth to be enabled.
        ActivityController<DeviceScanActivity> scan = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        ShadowActivity.IntentForResult enable = shadowOf(scan.get()).getNextStartedActivityForResult();
        // Pausing before the result and resuming after it follows the order of the system's
        // dialog: the adapter is on by the time the screen resumes, and then a scan callback is
        // registered.
        scan.pause();
        shadowOf(Strap.adapter()).setEnabled(true);
        shadowOf(scan.get()).receiveResult(enable.intent, Activity.RESULT_OK, null);
        scan.resume();
        assertFalse(scan.get().isFinishing());
        assertFalse(shadowOf(Strap.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectingShowsItsProgressThenOpensTheTrainingScreen() {
        Strap.user(false);
        // With the strap chosen ahead of time, the tap goes straight to the connecting dialog and
        // skips the scan.
        strap.choose();
        tapTraining();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(Phone.app().getString(R.string.connecting), shadowOf(progress).getMessage());
        strap.run();
        strap.connect();
        // Once the strap connects, the dialog is dismissed and TrainingActivity is started.
        assertFalse(progress.isShowing());
        assertEquals(TrainingActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A device with nothing the app reads is disconnected; connecting ends on the main screen. */
    @Test
    public void aDeviceWithNothingToReadEndsTheConnecting() {
        // This Strap is built with these two UUIDs instead of the default ones.
        strap = new Strap(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
        Strap.user(false);
        strap.choose();
        tapTraining();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        strap.run();
        strap.connect();
        assertFalse(progress.isShowing());
        // No screen is started, and the service the Strap's controller holds stops itself.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        assertTrue(shadowOf(strap.controller.get()).isStoppedBySelf());
    }

    @Test
    public void theTrainingScreenShowsTheValuesChartClockMapAndMusicAndEndsTheTraining() {
        Strap.user(true);
        strap.choose();
        // The music preference is on, so the music menu item checked at 518 is visible.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("musicPreferenceKey", true).apply();
        LocationManager locationManager = startWithLocation();
        Activity training = Phone.next();
        // The strap sends 180 bpm, which the first page shows as the maximum heart rate.
        strap.train(180);
        // The fix's elapsed time is 1 s, and its latitude becomes the first point of the route.
        shadowOf(locationManager).simulateLocation(fix(55.0, 1));

        // The values pager: a page for the heart rate and one for the route.
        android.support.v4.view.ViewPager pager = training.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("180", ((TextView) pager.getChildAt(0).findViewById(R.id.maxHeartRate)).getText().toString());

        // The clock, in the colours of the heart-rate zones.
        training.findViewById(R.id.clockButton).performClick();
        RoundIndicator clock = training.findViewById(R.id.roundIndicator);
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals(View.GONE, training.findViewById(R.id.chart).getVisibility());
        List<Zone> zones = Training.getHeartRateParametersProvider().getGradientConfig().zoneList;
        // Position 0 takes the first zone's colour, and 1000, beyond the top, takes the last
        // zone's colour.
        assertEquals(zones.get(0).getColor(), clock.getGradientColor(0, 0));
        assertEquals(zones.get(zones.size() - 1).getColor(), clock.getGradientColor(1000, 0));

        // The map: the route so far, then each new fix.
        training.findViewById(R.id.mapButton).performClick();
        Phone.idle();
        MapFragment mapFragment = (MapFragment) training.getFragmentManager().findFragmentByTag("sgtMap");
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        Phone.idle();
        assertEquals(View.VISIBLE, mapFragment.getView().getVisibility());
        assertEquals(View.GONE, clock.getVisibility());
        assertTrue(map[0].isMyLocationEnabled());
        // The one fix so far gives one polyline. The second fix at 510 adds another once the main
        // thread has run.
        assertEquals(1, map[0].getPolylines().size());
        shadowOf(locationManager).simulateLocation(fix(55.001, 2));
        Phone.idle();
        assertEquals(2, map[0].getPolylines().size());

        // The music panel: the menu item pulls it down and pushes it back up.
        View music = training.getFragmentManager().findFragmentById(R.id.musicControlFragment).getView();
        assertEquals(Phone.app().getString(R.string.musicNotPlaying), ((TextView) music.findViewById(R.id.musicSong)).getText().toString());
        MenuItem musicItem = shadowOf(training).getOptionsMenu().findItem(R.id.musicMenu);
        assertTrue(musicItem.isVisible());
        // Each selection toggles the panel: the first leaves it at y 0, and the second moves it up
        // by 114 dp. At density 2 that is -228 px, with 0.5 px allowed.
        training.onMenuItemSelected(0, musicItem);
        assertEquals(0, endY(music), 0);
        training.onMenuItemSelected(0, musicItem);
        assertEquals(-114 * training.getResources().getDisplayMetrics().density, endY(music), 0.5);

        shadowOf(training).clickMenuItem(R.id.disconnect);
        // The strap's side stops, and runLogger lets the log be finished. Then the screen
        // finishes, the main screen starts, and exactly one log exists.
        strap.stopped();
        Phone.runLogger();
        assertTrue(training.isFinishing());
        assertEquals(HelloActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Strap.logs().length);
    }

    /** Turned while the map shows, the training screen shows the map again. */
    @Test
    public void theTrainingScreenKeepsItsMapWhenTurned() {
        Strap.user(true);
        strap.choose();
        startWithLocation();
        // Built through a controller, so that recreate() can turn the screen while the map is
        // showing.
        ActivityController<TrainingActivity> training = Robolectric.buildActivity(TrainingActivity.class,
                shadowOf(Phone.app()).getNextStartedActivity()).setup();
        View mapButton = training.get().findViewById(R.id.mapButton);
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        training.recreate();
        Phone.idle();
        assertEquals(View.VISIBLE, training.get().getFragmentManager().findFragmentByTag("sgtMap").getView().getVisibility());
        // After recreating, the map fragment is visible again and the chart stays hidden.
        assertEquals(View.GONE, training.get().findViewById(R.id.chart).getVisibility());
    }

    /** The older map screen: the live track drawn again after a pause, and a stored track, which takes no live points. */
    @Test
    public void theMapScreenRedrawsTheLiveTrackAndKeepsAStoredOneApart() {
        Strap.user(true);
        strap.choose();
        LocationManager locationManager = startWithLocation();
        Phone.next();
        strap.train(180);
        shadowOf(locationManager).simulateLocation(fix(55.0, 1));
        shadowOf(locationManager).simulateLocation(fix(55.001, 2));
        Phone.idle();

        // ACTION_RUNNING opens the map on the live training. The pause and resume that follow make
        // it draw the track again.
        ActivityController<MapActivity> live = Robolectric.buildActivity(MapActivity.class,
                new Intent(Phone.app(), MapActivity.class).setAction(MapActivity.ACTION_RUNNING)).setup();
        Phone.idle();
        live.pause().resume();
        GoogleMap liveMap = map(live.get());
        // The two earlier fixes give two polylines, and the first of them holds a single point.
        assertEquals(2, liveMap.getPolylines().size());
        assertEquals(1, liveMap.getPolylines().get(0).getPoints().size());

        ArrayList<LocationWithValue> route = new ArrayList<>(Arrays.asList(new LocationWithValue(56.0, 38.0, 0, 100),
                new LocationWithValue(56.001, 38.0, 0, 150)));
        GoogleMap stored = map(Phone.open(new Intent(Phone.app(), MapActivity.class).putExtra(MapActivity.EXTRA_LOCATION_LIST, route)));
        // A third live fix adds to the live map (3 polylines) and leaves the stored route at its
        // 2.
        shadowOf(locationManager).simulateLocation(fix(55.002, 3));
        Phone.idle();
        assertEquals(3, liveMap.getPolylines().size());
        assertEquals(2, stored.getPolylines().size());
    }

    // Like HistoryTest's helper, but it finds the fragment by R.id.map in the given activity.
    private static GoogleMap map(Activity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Phone.idle();
        return map[0];
    }

    @Test
    public void theBluetoothProblemIconShowsWhileTheStrapIsLost() {
        Strap.user(false);
        strap.choose();
        tapTraining();
        strap.run();
        strap.connect();
        Activity training = Phone.next();
        MenuItem icon = shadowOf(training).getOptionsMenu().findItem(R.id.btProblemIcon);
        assertFalse(icon.isVisible());

        // The disconnection is reported through the GATT shadow. waitFor idles the main looper in
        // 10 ms sleeps, up to 500 rounds, until the icon shows.
        shadowOf(strap.gatt).notifyDisconnection(Strap.ADDRESS);
        // The service reports its state once a second, by the wall clock.
        TrainingLogs.waitFor(icon::isVisible);
        assertTrue(icon.isVisible());
        // While shown, the icon's action view carries an animation, and tapping it opens the
        // btProblemDialogTitle alert.
        assertNotNull(icon.getActionView().getAnimation());
        icon.getActionView().performClick();
        assertEquals(Phone.app().getString(R.string.btProblemDialogTitle), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // Connecting again hides the icon on a later report.
        strap.connect();
        TrainingLogs.waitFor(() -> !icon.isVisible());
        assertFalse(icon.isVisible());
    }

    /** Where the view's last animation leaves it vertically. */
    private static float endY(View view) {
        // The animation is initialised with the view's size and a parent of 0 × 0, and started at
        // time 0. Its transformation is then taken at its full duration, which gives the end
        // position. MTRANS_Y is the matrix's vertical translation.
        Animation animation = view.getAnimation();
        animation.initialize(view.getWidth(), view.getHeight(), 0, 0);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation(animation.getDuration(), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    // Each fix keeps longitude 37.0 and the wall-clock time. Its elapsed time is set from the
    // given second, so second 2 gives 2,000,000,000 ns, and successive fixes are spaced in time.
    private static Location fix(double latitude, long second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(37.0);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        return location;
    }
}
