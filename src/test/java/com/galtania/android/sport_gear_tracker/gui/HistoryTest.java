/*
 * Robolectric tests of the training history. Each test first records training logs through
 * TrainingLogs.record and then opens screens from the main screen's history button or from a built
 * intent. The rows() and texts() helpers flatten the list rows and the detail pager pages into
 * strings, so the checks can compare whole lines. The map() helper waits for a MapFragment's
 * GoogleMap so that its polylines, circles and camera can be checked. The expected numbers follow
 * from record's fixed step: one heart-rate line every 5 s and, with a route, one fix per line
 * about 0.00009° further north.
 */
package com.galtania.android.sport_gear_tracker.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationWithValue;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.GradientConfigProvider;
import com.galtania.chartbuilder.gui.Drawer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The training history: its list, a training's details, and the screens no menu leads to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

    /**
     * JUnit builds a new instance for each test, so this field is worked out afresh each time. It
     * is one minute past midnight, which keeps every start time used here on today's side of the
     * "Today" header.
     */
    private final long todayStart = TrainingLogs.startOfToday() + 60000;

    @Test
    public void historyButtonListsTrainingsNewestFirstUnderTheirHeaders() {
        // The 365L makes the product long: 31,536,000,000 ms is more than an int can hold.
        long yearAgo = todayStart - 365L * 24 * 3600000;
        TrainingLogs.record(yearAgo, 20, 150, null);
        TrainingLogs.record(todayStart, 10, 140, null);

        Activity hello = Phone.start();
        hello.findViewById(R.id.history_button).performClick();
        RecyclerView list = (RecyclerView) Phone.next().findViewById(R.id.historyList);
        // Rows come newest first, each group under its header. "00:10 131" is the duration and the
        // kcal of the 10-minute training at 140 bpm. The 20-minute training at 150 bpm shows 293.
        assertEquals(Arrays.asList("Today", title(todayStart) + " 00:10 131", "Earlier", title(yearAgo) + " 00:20 293"), rows(list));

        // A training finished while the list is open shows at once.
        TrainingLogs.record(todayStart + 3600000, 5, 150, null);
        // Idling the main looper lets the newly finished log reach the open list.
        Phone.idle();
        // The new 5-minute training starts an hour later than the first, so it sorts to the top of
        // Today. Only the first three rows, the Today section, are compared.
        assertEquals(Arrays.asList("Today", title(todayStart + 3600000) + " 00:05 73", title(todayStart) + " 00:10 131"), rows(list).subList(0, 3));
    }

    @Test
    public void choosingATrainingShowsItsChartStatsAndRoute() {
        TrainingLogs.record(todayStart, 10, 140, new double[]{55.0, 37.0});
        Phone.start().findViewById(R.id.history_button).performClick();
        RecyclerView list = (RecyclerView) Phone.next().findViewById(R.id.historyList);
        // Child 0 is the "Today" header, so child 1 is the training row.
        list.getChildAt(1).performClick();
        HistoryDetailedActivity detail = (HistoryDetailedActivity) Phone.next();
        final ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // The log is read on a worker thread; a route of 1.2 km adds the second stats page.
        TrainingLogs.waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);

        assertEquals(title(todayStart), detail.getActionBar().getTitle());
        Drawer chart = (Drawer) detail.findViewById(R.id.drawer_static);
        assertTrue(chart.isreadyStaticChart());
        // 140 bpm on the chart's scale of 60 to 190, drawn between its 20 px margins (167 px high): y 69.
        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        assertEquals(167, chart.getHeight());
        // These pixels sit on either side of y 69. Seven px above the line the bitmap is still
        // transparent, and six px below it something has been drawn.
        assertEquals(0, drawn.getPixel(140, 62));
        assertNotEquals(0, drawn.getPixel(140, 75));
        // texts() joins the page's visible texts, so the "00:10:00" that is split across TextViews
        // is compared as one piece.
        assertEquals("131 kcal 00:10:00 140 avg bpm 140 max bpm", texts(pager.getChildAt(0)));
        // 10 minutes at 5 s steps give 121 fixes, from 55.0 to 55.0108. That is about 1.2 km, and
        // 1.2 km in 10 minutes is 7.2 km/h.
        assertEquals("1.2 km 7.2 avg km/h 7.2 max km/h", texts(pager.getChildAt(1)));

        detail.findViewById(R.id.mapButton).performClick();
        Phone.idle();
        MapFragment mapFragment = (MapFragment) detail.getFragmentManager().findFragmentByTag("sgtMap");
        assertEquals(View.VISIBLE, mapFragment.getView().getVisibility());
        GoogleMap map = map(mapFragment);
        // One polyline is drawn per fix, so the 121 fixes give 121 polylines.
        assertEquals(121, map.getPolylines().size());
        // The camera fits the whole route: its middle.
        assertEquals(55.0054, map.getCameraPosition().target.latitude, 0.0001);
    }

    /** Turned while the log is still read: the new screen reads it afresh, each point once. */
    @Test
    public void aTrainingReadAgainAfterATurnShowsItsRouteOnce() throws InterruptedException {
        TrainingLogs.record(todayStart, 10, 140, new double[]{55.0, 37.0});
        Phone.start().findViewById(R.id.history_button).performClick();
        ((RecyclerView) Phone.next().findViewById(R.id.historyList)).getChildAt(1).performClick();
        // The detail screen is built through an ActivityController from the intent the click
        // started, because recreate() at 113 needs that controller.
        ActivityController<HistoryDetailedActivity> detail = Robolectric.buildActivity(HistoryDetailedActivity.class,
                shadowOf(Phone.app()).getNextStartedActivity()).setup();
        Phone.idle();
        // The read ends; what it hands the screen waits on the main thread, where the turn comes first.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getClass().getSimpleName().equals("ReadDataThread"))) {
            Thread.sleep(10);
        }
        detail.recreate();
        final ViewPager pager = (ViewPager) detail.get().findViewById(R.id.pager);
        TrainingLogs.waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);
        detail.get().findViewById(R.id.mapButton).performClick();
        Phone.idle();
        // There are still 121 polylines, not 242, so the route is loaded a single time after the
        // screen is recreated.
        assertEquals(121, map((MapFragment) detail.get().getFragmentManager().findFragmentByTag("sgtMap")).getPolylines().size());
    }

    /** A second track given to a ready map takes the place of the first. */
    @Test
    public void aNewTrackReplacesTheOneOnTheMap() {
        // The callback is driven directly, without an activity, and gets a gradient config before
        // it gets any locations.
        OnMapReadyCallbackImplementation callback = new OnMapReadyCallbackImplementation(Phone.app(), false);
        callback.setGradientConfig(GradientConfigProvider.getGradientConfig(Phone.app(), TrainingType.HeartRate));
        callback.setLocationList(Arrays.asList(new LocationWithValue(55.0, 37.0, 0, 100), new LocationWithValue(55.001, 37.0, 0, 150)));
        MapFragment fragment = new MapFragment();
        // The callback is registered with the fragment, and the map() call below waits until the
        // map has been handed to it.
        fragment.getMapAsync(callback);
        GoogleMap map = map(fragment);
        // This list is set after the map is ready. It leaves 2 polylines, not 4, and the first one
        // now starts at 56.0, 38.0.
        callback.setLocationList(Arrays.asList(new LocationWithValue(56.0, 38.0, 0, 100), new LocationWithValue(56.001, 38.0, 0, 150)));
        assertEquals(2, map.getPolylines().size());
        assertEquals(Arrays.asList(new LatLng(56.0, 38.0)), map.getPolylines().get(0).getPoints());
    }

    @Test
    public void fileReaderAndMapScreensShowWhatTheirExtrasName() throws Exception {
        TrainingLogs.record(todayStart, 1, 140, null);
        // This is the log that the record call above has just written.
        File log = SportGearTracker.getTrainingCollection().getTrainingFiles().get(0);
        Intent read = new Intent(Phone.app(), SimpleFileReader.class)
                .putExtra("com.galtania.android.sport_gear_tracker.gui.ParentActivity.EXTRA_HISTORY_FILE_NAME", log.getAbsolutePath());
        TextView text = (TextView) Phone.open(read).findViewById(R.id.text_reader);
        // The reader must show the file's bytes decoded as UTF-8, unchanged.
        assertEquals(new String(Files.readAllBytes(log.toPath()), "UTF-8"), text.getText().toString());

        ArrayList<LocationWithValue> route = new ArrayList<>(Arrays.asList(new LocationWithValue(55.0, 37.0, 0, 100),
                new LocationWithValue(55.001, 37.0, 0, 150), new LocationWithValue(55.002, 37.0, 0, 190)));
        Intent show = new Intent(Phone.app(), MapActivity.class)
                .putExtra(MapActivity.EXTRA_LOCATION_LIST, route).putExtra(MapActivity.EXTRA_MAX_GRAPH_VALUE, 200);
        GoogleMap map = map((MapFragment) Phone.open(show).getFragmentManager().findFragmentById(R.id.map));
        assertEquals(3, map.getPolylines().size());
        // The third polyline has two points, while the first, at 132 of the replace test, has only
        // one.
        assertEquals(2, map.getPolylines().get(2).getPoints().size());
        // Coloured by value on the scale of 200: grey low, red at the top.
        assertEquals(0xff666666, map.getCircles().get(0).getFillColor());
        assertEquals(0xffff0000, map.getPolylines().get(2).getColor());
        // Unlike the detail screen, which centres on the middle of the route, this screen centres
        // on the first fix (55.0) at zoom 14.
        assertEquals(55.0, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14, map.getCameraPosition().zoom, 1e-6);

        // Without a list the map is shown empty.
        map = map((MapFragment) Phone.open(new Intent(Phone.app(), MapActivity.class)).getFragmentManager().findFragmentById(R.id.map));
        assertTrue(map.getPolylines().isEmpty());
    }

    private static String title(long start) {
        return SportGearTracker.formatDateString(start);
    }

    /**
     * A one-element array carries the map out of the lambda, since a lambda cannot assign a local
     * variable. Phone.idle() lets the async callback run, and map[0] stays null if it does not.
     */
    private static GoogleMap map(MapFragment fragment) {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        Phone.idle();
        return map[0];
    }

    /** Each row: a header's title, or a training's date, duration and calories. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row whose separatorLayout is visible is taken as a header. Any other row is read
            // as a training.
            rows.add(row.findViewById(R.id.separatorLayout).getVisibility() == View.VISIBLE
                    ? text(row, R.id.separator)
                    : text(row, R.id.history_item_date) + " " + text(row, R.id.history_item_time) + " " + text(row, R.id.history_item_calories));
        }
        return rows;
    }

    /**
     * The view with this id must be a TextView, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The visible texts of a view tree, joined by spaces ("00:10:00" stays whole). */
    private static String texts(View view) {
        // Hidden subtrees give "", and the loop then skips them, so their text adds no stray
        // spaces.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (text.isEmpty()) continue;
                // No space goes before or after a ":" piece. For example, the children "00", ":",
                // "10" join as "00:10", and "140" then "avg bpm" join as "140 avg bpm".
                boolean glued = text.equals(":") || builder.toString().endsWith(":");
                builder.append(builder.length() == 0 || glued ? "" : " ").append(text);
            }
        }
        return builder.toString();
    }
}
