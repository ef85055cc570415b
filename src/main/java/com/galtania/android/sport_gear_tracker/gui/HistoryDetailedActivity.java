/*
 * Shows one recorded training, read from a history file, as a static chart, a round indicator, or
 * a map of the recorded locations, with a pager of stats pages. On resume with no data yet,
 * readData passes values to the Drawer, locations to coordinatesList and a
 * LocationParametersProvider, and finally posts setTrainingData to the UI thread. setTrainingData
 * fills the indicator and the first stats page, shows the map button when locations exist, and
 * adds a second page when the location statistics qualify. The data and the selected view are
 * saved with the instance state and restored on recreation, and the chart is rebuilt on a separate
 * thread. A control panel slides between a mostly hidden position and a shown one: tapping a
 * margin view toggles it, and each view button switches the view and hides it again.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.MapFragment;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.fragments.TrainingViewControlFragment;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.HistoryStatsFragment;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationWithValue;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.LocationParametersProvider;
import com.galtania.chartbuilder.gui.Drawer;
import com.galtania.chartbuilder.gui.RoundIndicator;
import com.galtania.chartbuilder.util.GradientConfig;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class HistoryDetailedActivity extends UIParentActivity {

    private Drawer drawer;
    private RoundIndicator roundIndicator;
    /**
     * Locations in the order they were read. The list goes to the map callback and is saved with
     * the instance state; an empty list means the map is never offered.
     */
    private ArrayList<LocationWithValue> coordinatesList = new ArrayList<>();
    /**
     * LEFT is the starting, mostly hidden position set up in onCreate; RIGHT is the shown
     * position, where the view buttons are clickable.
     */
    PanelPosition panelPosition = PanelPosition.LEFT;

    private View controlView;
    private float dp;
    private TrainingViewControlFragment viewControlFragment;
    private ViewState viewState = ViewState.CHART;

    /**
     * Ensures initChart runs at most once during a read, whether it is first reached from the
     * first value or from onPostExecute.
     */
    private boolean graphInitialized;
    private TrainingData trainingData;
    private ViewPager pager;
    private CirclePageIndicator pageIndicator;
    private TrainingValuesFragmentPagerAdapter adapter;
    /**
     * Chooses the pager's page count: true gives two pages, false gives one.
     */
    private boolean hasLocation;

    private MapFragment mapFragment;
    private LocationParametersProvider locationParametersProvider;
    private OnMapReadyCallbackImplementation onMapReadyCallbackImplementation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_detailed);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new TrainingValuesFragmentPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(pager);

        viewControlFragment = (TrainingViewControlFragment) getFragmentManager().findFragmentById(R.id.viewControlFragment);
        // The map fragment is looked up by tag and hidden right away; only showMap makes it
        // visible.
        mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("sgtMap");
        mapFragment.getView().setVisibility(View.GONE);
        controlView = viewControlFragment.getView();

        viewControlFragment.getChartButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChart();
                animateControlView(PanelPosition.LEFT);
            }
        });

        viewControlFragment.getClockButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClock();
                animateControlView(PanelPosition.LEFT);
            }
        });

        // The map button stays hidden until setTrainingData finds at least one location.
        viewControlFragment.getMapButton().setVisibility(View.GONE);
        viewControlFragment.getMapButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap();
                animateControlView(PanelPosition.LEFT);
            }
        });

        dp = getResources().getDisplayMetrics().density;
        // Leaves only 50 dp of the panel on screen. For example, with a width of 1080 px and
        // density 3, 1080 - 150 = 930 px are pushed off to the left and 150 px stay visible.
        int amountOffscreen = (int) (getResources().getDisplayMetrics().widthPixels
                - 50 * dp);
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) controlView.getLayoutParams();
        rlParams.setMargins(amountOffscreen * -1, 0, amountOffscreen, 0);
        controlView.setLayoutParams(rlParams);

        // Tapping a margin view toggles the control panel between its two positions
        View.OnTouchListener controlTouchListener = new View.OnTouchListener() {
            public float x;
            // down is set on ACTION_DOWN and cleared by ACTION_HOVER_EXIT, so ACTION_UP toggles
            // the panel only after a press seen by this listener.
            public boolean down;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_DOWN keeps the gesture's later events coming to this
                // listener; every other action returns false, so the view's own handling still
                // runs.
                boolean result = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        down = true;
                        x = event.getX();
                        break;

                    case MotionEvent.ACTION_UP:
                        if (down) {
                            PanelPosition position = panelPosition == PanelPosition.LEFT ? PanelPosition.RIGHT : PanelPosition.LEFT;
                            animateControlView(position);
                            down = false;
                        }

                        result = false;
                        break;

                    case MotionEvent.ACTION_HOVER_EXIT:
                        down = false;
                        result = false;
                        break;

                    default:
                        result = false;
                        break;
                }
                return result;
            }
        };

        // The same listener object is attached to both margin views, so they share one down flag.
        viewControlFragment.getRightMarginView().setOnTouchListener(controlTouchListener);
        viewControlFragment.getLeftMarginView().setOnTouchListener(controlTouchListener);


        drawer = (Drawer) findViewById(R.id.drawer_static);
        drawer.setStaticGraph(true);
        drawer.setDisplayMetrics(getResources().getDisplayMetrics().scaledDensity);
        roundIndicator = (RoundIndicator) findViewById(R.id.roundIndicator);
        roundIndicator.setIsHistory(true);
    }

    private void showChart() {
        viewState = ViewState.CHART;
        drawer.setVisibility(View.VISIBLE);
        roundIndicator.setVisibility(View.GONE);
        hideMap();
    }

    private void showClock() {
        viewState = ViewState.CLOCK;
        roundIndicator.setVisibility(View.VISIBLE);
        drawer.setVisibility(View.GONE);
        hideMap();
    }

    /**
     * The fragment is looked up again if the field is null. The call does nothing when the
     * fragment or its view is absent.
     */
    private void hideMap() {
        if (mapFragment == null) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("sgtMap");
        }
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setVisibility(View.GONE);
        }
    }

    /**
     * The map callback is created only once and only after training data exists; it receives the
     * coordinatesList object current at that moment. The map view is shown whenever the fragment
     * has a view, even while data is still missing.
     */
    private void showMap() {
        viewState = ViewState.MAP;
        if (trainingData != null && onMapReadyCallbackImplementation == null) {
            onMapReadyCallbackImplementation = new OnMapReadyCallbackImplementation(HistoryDetailedActivity.this, false);
            onMapReadyCallbackImplementation.setGradientConfig(trainingData.getGradientConfig());
            onMapReadyCallbackImplementation.setLocationList(coordinatesList);
            mapFragment.getMapAsync(onMapReadyCallbackImplementation);
        }
        if (mapFragment.getView() != null) {
            mapFragment.getView().setVisibility(View.VISIBLE);
        }
        drawer.setVisibility(View.GONE);
        roundIndicator.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The view state is stored by its enum name, and onRestoreInstanceState compares it
        // against those names.
        outState.putString("viewStateString", viewState.toString());
        outState.putSerializable(TrainingData.TAG, trainingData);
        outState.putSerializable("coordinatesList", coordinatesList);
        outState.putSerializable("locationParametersProvider", locationParametersProvider);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        trainingData = (TrainingData) savedInstanceState.getSerializable(TrainingData.TAG);
        coordinatesList = (ArrayList<LocationWithValue>) savedInstanceState.getSerializable("coordinatesList");
        locationParametersProvider = (LocationParametersProvider) savedInstanceState.getSerializable("locationParametersProvider");
        String viewStateString = savedInstanceState.getString("viewStateString");
        if ((viewStateString.equals(ViewState.CHART.toString()))) {
            showChart();
        } else if ((viewStateString.equals(ViewState.CLOCK.toString()))) {
            showClock();
        } else if ((viewStateString.equals(ViewState.MAP.toString()))) {
            viewState = ViewState.MAP;
        }

        // setTrainingData runs on the UI thread first. The chart is then rebuilt on a new thread,
        // because initChart blocks while it polls the Drawer.
        if (trainingData != null) {
            setTrainingData(trainingData, locationParametersProvider);
            Thread addPointsToDrawerThread = new Thread() {
                @Override
                public void run() {
                    initChart(trainingData);
                    drawer.setMaxMinValueTime(trainingData.getStartTime(), trainingData.getLastTime());
                    drawer.addPoints(trainingData.getHistoryList());
                }
            };
            addPointsToDrawerThread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onRestoreInstanceState runs before onResume, so a recreated activity with saved data
        // does not read the file again. The field stays null until setTrainingData runs at the end
        // of a read.
        if (trainingData == null) {
            String historyFileName = getIntent().getStringExtra("com.galtania.android.sport_gear_tracker.gui.ParentActivity.EXTRA_HISTORY_FILE_NAME");
            readData(historyFileName);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the map callback if the map was ever opened.
        if (onMapReadyCallbackImplementation != null) {
            onMapReadyCallbackImplementation.unregister();
        }
    }

    /**
     * Configures the static chart with the training's gradient, its getTime value as text, its
     * maximum graph value and the smoothing preference (true when unset). It then blocks the
     * calling thread in 20 ms sleeps until the Drawer reports the chart is ready.
     */
    private void initChart(TrainingData trainingData) {
        drawer.setGradientConfig(trainingData.getGradientConfig());
        drawer.initStaticChart(1, Long.toString(trainingData.getTime()), trainingData.getGraphMaxValue(),
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getResources().getString(R.string.graphSmoothingKey), true));

        // Wait until the static chart is ready
        while (drawer.isreadyStaticChart() == false) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void readData(String historyFileName) {
        // A list restored from a read cut short would take every point a second time.
        coordinatesList = new ArrayList<>();
        // This local object shadows the field; the field is set only when setTrainingData runs.
        final TrainingData trainingData = new TrainingData(historyFileName);
        getActionBar().setTitle(trainingData.getTitle());
        trainingData.readAllData(new TrainingData.ReadDataStateListener() {
            // Created lazily on the first location, so it stays null for a training with no
            // locations.
            private LocationParametersProvider locationParametersProvider;

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onValueRead(long time, int value) {
                checkGraphInit();
                drawer.setPoint(time, value);
                drawer.invalidate();
            }

            @Override
            public void onLocationRead(long time, double latitude, double longitude, double altitude, float value) {
                // The float value is truncated to int; for example, 142.7 becomes 142.
                coordinatesList.add(new LocationWithValue(latitude, longitude, altitude, (int) value));
                if (locationParametersProvider == null) {
                    locationParametersProvider = new LocationParametersProvider();
                }
                // A Location with an empty provider name only carries the coordinates into
                // calculate.
                Location fakeLocation = new Location("");
                fakeLocation.setLatitude(latitude);
                fakeLocation.setLongitude(longitude);
                // Double.MIN_VALUE is the smallest positive double, so an altitude of 0.0 or below
                // leaves the Location without one; for example, 350.5 is set and 0.0 is not.
                if (altitude > Double.MIN_VALUE) fakeLocation.setAltitude(altitude);
                locationParametersProvider.calculate(time, fakeLocation);
            }

            @Override
            public void onSpeedRead(long time, float avgSpeed) {
            }

            @Override
            public void onPostExecute() {
                // Initializes the chart even for a file with no values before the time range is
                // applied.
                checkGraphInit();
                drawer.setMaxMinValueTime(trainingData.getStartTime(), trainingData.getLastTime());

                // Copied into a final local so the Runnable can use it on the UI thread.
                final LocationParametersProvider finalLocationParametersProvider = locationParametersProvider;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTrainingData(trainingData, finalLocationParametersProvider);
                    }
                });
            }

            public void checkGraphInit() {
                if (!graphInitialized) {
                    initChart(trainingData);
                    graphInitialized = true;
                }
            }
        });
    }

    /**
     * Called on the UI thread, both after a read and on restore. The first stats page is filled
     * only if the pager has already created it; otherwise getItem fills it on creation.
     */
    private void setTrainingData(TrainingData trainingData, LocationParametersProvider locationParametersProvider) {
        this.trainingData = trainingData;
        GradientConfig gradientConfig = trainingData.getGradientConfig();
        initFirstFragment();
        roundIndicator.setGradientConfig(gradientConfig);
        roundIndicator.setMaxHeartRate(gradientConfig.maxValue);
        roundIndicator.setValue(trainingData.getHistoryList());
        // A restored MAP state with no locations falls back to the chart.
        if (coordinatesList.isEmpty()) {
            if (viewState == ViewState.MAP) {
                showChart();
            }
        } else {
            viewControlFragment.getMapButton().setVisibility(View.VISIBLE);
            if (viewState == ViewState.MAP) {
                showMap();
            }
            // A null provider gives false, getSecondaryValue 0.05 gives false, and 0.1 gives true.
            // The provider is kept in the field only in the true case, so the second page is
            // filled only then.
            hasLocation = locationParametersProvider != null && (locationParametersProvider.getSecondaryValue() >= 0.1);
            if (hasLocation) {
                this.locationParametersProvider = locationParametersProvider;
                locationParametersProvider.setMaxSpeed(trainingData.getMaxSpeed());
                pageIndicator.setVisibility(View.VISIBLE);
                // Makes the pager ask getCount again, which now returns 2, so getItem creates the
                // second page.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the page indicator and fills the page from locationParametersProvider when it is set,
     * hiding the time there.
     */
    private void initSecondFragment(HistoryStatsFragment additionalStatsFragment) {
        pageIndicator.setVisibility(View.VISIBLE);
        if (locationParametersProvider != null) {
            additionalStatsFragment.fillValues(locationParametersProvider);
            additionalStatsFragment.setHideTime(true);
        }
    }

    /**
     * Fragment 0 is null until the pager has called getItem(0); the overload below then does
     * nothing.
     */
    private void initFirstFragment() {
        initFirstFragment(adapter.getStatsFragment(0));
    }

    private void initFirstFragment(HistoryStatsFragment historyStatsFragment) {
        if (trainingData != null && historyStatsFragment != null) {
            historyStatsFragment.setTrainingData(trainingData);
        }
    }

    @Override
    public ViewGroup getRootView() {
        return pager;
    }

    /**
     * Does nothing if the panel is already in the requested position. The margins are reset so
     * that only the animation places the panel. For example, with a width of 1080 px, RIGHT slides
     * from -1080 to 0 and LEFT from 0 to -1080. fillAfter keeps the panel at its end position.
     */
    private void animateControlView(PanelPosition direction) {
        if (panelPosition != direction) {
            panelPosition = direction;
            TranslateAnimation moveAnimation;
            int deltaX = getResources().getDisplayMetrics().widthPixels;
            // Reset the margins before sliding the panel
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) controlView.getLayoutParams();
            rlParams.setMargins(0, 0, (int) (-50 * dp), 0);
            controlView.setLayoutParams(rlParams);

            // The view buttons accept clicks only while the panel is shown.
            viewControlFragment.getChartButton().setClickable(direction == PanelPosition.RIGHT);
            viewControlFragment.getClockButton().setClickable(direction == PanelPosition.RIGHT);
            viewControlFragment.getMapButton().setClickable(direction == PanelPosition.RIGHT);

            if (direction == PanelPosition.RIGHT) {
                moveAnimation = new TranslateAnimation(-deltaX, 0, 0, 0);
            } else {
                moveAnimation = new TranslateAnimation(0, -deltaX, 0, 0);
            }
            moveAnimation.setDuration(300);
            moveAnimation.setFillAfter(true);
            controlView.startAnimation(moveAnimation);
        }
    }

    private enum ViewState {
        CHART,
        CLOCK,
        MAP
    }

    enum PanelPosition {
        LEFT,
        RIGHT
    }

    /**
     * Creates a new HistoryStatsFragment for each position the pager requests and remembers it by
     * position, so initFirstFragment can reach page 0 later. Page 0 shows training data and page 1
     * shows location statistics.
     */
    private class TrainingValuesFragmentPagerAdapter extends FragmentPagerAdapter {
        private final String TAG = TrainingValuesFragmentPagerAdapter.class.getSimpleName();
        private SparseArray<HistoryStatsFragment> fragmentSparseArray = new SparseArray<>();

        public TrainingValuesFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem " + position);
            HistoryStatsFragment historyStatsFragment = new HistoryStatsFragment();
            fragmentSparseArray.put(position, historyStatsFragment);
            switch (position) {
                case 0:
                    initFirstFragment(historyStatsFragment);
                    break;
                case 1:
                    initSecondFragment(historyStatsFragment);
                    break;
            }
            return historyStatsFragment;
        }

        @Override
        public int getCount() {
            return hasLocation ? 2 : 1;
        }

        public HistoryStatsFragment getStatsFragment(int position) {
            // Returns null for a position the pager has not yet requested through getItem.
            return fragmentSparseArray.get(position);
        }
    }
}
