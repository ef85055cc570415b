/*
 * Shows live training data from a heart-rate sensor and keeps it current from broadcasts sent by
 * the Bluetooth and training services. Each heart-rate broadcast feeds the newest value into one
 * of three views (a line chart, a round clock indicator or a map), plus a bar indicator and a
 * pager of TrainingValuesFragment pages, all read through the static accessors of Training. A lock
 * and the isChartHistoryLoaded flag decide whether the chart first receives the stored history or
 * only the latest point; switching views, pausing and restoring reset that flag. The receiver is
 * registered in onResume and removed in onPause, while onCreate must find the views before
 * initGraphs and onCreateView can configure them. A side panel that slides in from the left picks
 * the view, and a menu item drops a music panel down from the top.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.MapFragment;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.fragments.MusicControlFragment;
import com.galtania.android.sport_gear_tracker.gui.fragments.TrainingViewControlFragment;
import com.galtania.android.sport_gear_tracker.service.BluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.SampleGattAttributes;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.TrainingValuesFragment;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.HearRateReader;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Style;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.LocationParametersProvider;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.gui.BarIndicator;
import com.galtania.chartbuilder.gui.Drawer;
import com.galtania.chartbuilder.gui.RoundIndicator;
import com.galtania.chartbuilder.util.GradientConfig;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class TrainingActivity extends UIParentActivity {

    private BarIndicator barIndicator;
    private RoundIndicator roundIndicator;

    /**
     * Volatile because the UI thread assigns it while the background threads started in
     * updateTrainingValues and updateChart read it.
     */
    private volatile Drawer drawer;

    private View controlView;

    private ViewPager pager;
    private TrainingValuesFragmentPagerAdapter adapter;

    private static final String TAG = TrainingActivity.class.getSimpleName();


    private MenuItem btProblemMenuItem;
    private MenuItem musicMenuItem;

    /**
     * Serializes the background chart threads so that only one at a time adds points to the drawer
     * and flips isChartHistoryLoaded; without it, two threads could both load the history.
     */
    private final Object lock = new Object();

    /**
     * False means the next chart update must first load up to 30 minutes of history. showClock,
     * showMap and onPause set it back to false because the chart receives no points while it is
     * hidden or paused.
     */
    private volatile boolean isChartHistoryLoaded;

    /**
     * One-shot flags for onCreateView, which runs for every inflated view; each indicator block
     * runs once, after its field has been assigned.
     */
    private boolean roundIndicatorIninted;

    private View musicControlView;
    private TrainingViewControlFragment viewControlFragment;
    private MusicControlFragment musicControlFragment;

    private OnMapReadyCallbackImplementation onMapReadyCallbackImplementation;

    private MapFragment mapFragment;

    /**
     * Filled both by the fragment-created listener and by initFragment; updateFragments looks
     * fragments up here by the type of each provider.
     */
    private Map<TrainingType, TrainingValuesFragment> typeToFragment = new EnumMap<>(TrainingType.class);

    private boolean isDrawerInited;
    private boolean isBarInited;

    /**
     * The main area shows exactly one of these. The value is saved and restored as its name
     * string.
     */
    private static enum ViewState {CHART, CLOCK, MAP}

    /**
     * LEFT means the view-control panel is pushed off to the left and RIGHT means it is slid into
     * view. TOP means the music panel sits above the screen and BOTTOM means it is dropped down.
     */
    PanelPosition panelPosition = PanelPosition.LEFT;
    PanelPosition musicPanelPosition = PanelPosition.TOP;

    private ViewState viewState = ViewState.CHART;
    /**
     * Display density, used to turn dp sizes into pixels; for example, 50 dp at density 3.0 is 150
     * px.
     */
    private float dp;

    /**
     * Called on every heart-rate broadcast. Only the visible view receives the value, but the bar
     * indicator and the pager fragments are refreshed in every state.
     */
    private void updateTrainingValues() {
        final ParametersProvider calculator = Training.getHeartRateParametersProvider();

        if (calculator != null) {
            // The cast truncates, so a provider value of 142.7 is shown as 142.
            final int heartRate = (int) calculator.getPrimaryValue();

            if (viewState == ViewState.CHART) {
                // Each broadcast starts a fresh thread. The lock keeps these threads from
                // interleaving, though they may still run in a different order than they were
                // started.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // While the drawer reports itself locked, this update is skipped
                            // entirely, so this heart-rate value never reaches the chart.
                            if (drawer != null && !drawer.isLock()) {

                                // isChartHistoryLoaded marks that history has already been loaded
                                // into the chart; until then the full history is added first, and
                                // after that only the latest point is added.
                                if (isChartHistoryLoaded) {
                                    drawer.setPoint(calculator.getLastUpdateTime(), heartRate);
                                } else {
                                    final Training training = Training.get();

                                    if (training != null) {
                                        // The window is 30 * 60 * 1000 = 1,800,000 ms, that is 30
                                        // minutes of history, counted from the drawer's last time
                                        // point.
                                        drawer.addPoints(training.getHistoryPoints(drawer.getLastTimePoin(), 30 * 60 * 1000));
                                    }

                                    // Set even when no training exists, so the history is not
                                    // retried until something resets the flag.
                                    isChartHistoryLoaded = true;
                                }
                            }
                        }
                    }
                }).start();
            } else if (viewState == ViewState.CLOCK) {
                if (roundIndicator != null) {
                    // The clock view is updated directly on the calling thread; no history reload
                    // is involved.
                    roundIndicator.setValue(calculator.getLastUpdateTime(), heartRate);
                }
            }

            if (barIndicator != null && !barIndicator.isIniting()) {
                barIndicator.setValue(heartRate);
            }
        }

        // Runs even when no heart-rate provider exists yet, so the location and other pages still
        // refresh.
        updateFragments();
    }

    /**
     * Loads chart history once; a later call does nothing until
     * isChartHistoryLoaded is reset.
     */
    private void updateChart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (drawer != null && !drawer.isLock()) {
                        if (!isChartHistoryLoaded) {
                            final Training training = Training.get();

                            if (training != null) {
                                drawer.addPoints(training.getHistoryPoints(drawer.getLastTimePoin(), 30 * 60 * 1000));
                            }

                            isChartHistoryLoaded = true;
                        }
                    }
                }
            }
        }).start();

        // showChart sets the state to CHART before calling this method, so this branch is taken
        // only when the method runs from onCreateView while a restored MAP state is active.
        if (viewState == ViewState.MAP) {
            showMap();
        }
    }


    /**
     * Routes service broadcasts by action string. It is active only between onResume and onPause.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "ACTION_GATT_DISCONNECTED":
                case "com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK":
                    // A lost GATT connection and an explicit finish-work broadcast both stop the
                    // BLE service and close this screen.
                    stopService(new Intent(getApplicationContext(), BluetoothLeService.class));
                    finish();
                    break;
                case "com.galtania.android.sport_gear_tracker.ACTION_HEAR_RATE":
                    updateTrainingValues();
                    break;
                // This action is added to the filter in onResume and is not part of
                // makeGattUpdateIntentFilter. It re-runs initGraphs once the heart-rate provider
                // exists, in case onCreate ran before it did.
                case "ACTION_PARAMETERS_PROVIDER_CREATED":
                    initGraphs();

                    break;
                case "ACTION_PARAMETERS_PROVIDER_ADDED":
                    updateAdapterCount();

                    break;
                case "ACTION_STATUS":
                    // Any state other than STATE_READY_TO_USE is treated as a Bluetooth problem
                    // and shows the warning icon.
                    final int connectionState = intent.getExtras().getInt("BT_CONNECTION_STATE_EXTRA");

                    if (btProblemMenuItem != null) {
                        if (connectionState == BluetoothLeService.STATE_READY_TO_USE) {
                            // The visibility checks make the icon change only on a transition, so
                            // repeated status broadcasts do not restart the blink animation or
                            // rebuild the action view.
                            if (btProblemMenuItem.isVisible()) {
                                btProblemMenuItem.getActionView().clearAnimation();
                                btProblemMenuItem.setVisible(false);
                            }
                        } else if (!btProblemMenuItem.isVisible()) {
                            btProblemMenuItem.setVisible(true);
                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated with no parent because it becomes the action view of the
                            // menu item.
                            ImageView switchImage = (ImageView) inflater.inflate(R.layout.bluetooth_actionbar_item, null);

                            Animation startAnimation = AnimationUtils.loadAnimation(TrainingActivity.this, R.anim.blink);
                            switchImage.startAnimation(startAnimation);

                            btProblemMenuItem.setActionView(switchImage);

                            // Tapping the blinking icon opens a dialog that explains the Bluetooth
                            // problem.
                            switchImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                            TrainingActivity.this);
                                    // set title
                                    alertDialogBuilder.setTitle(getResources().getString(R.string.btProblemDialogTitle));
                                    // set dialog message
                                    alertDialogBuilder
                                            .setMessage(getResources().getString(R.string.btProblemDialogText))
                                            .setNeutralButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();

                                    // The style is applied after show(), so it acts on the window
                                    // of the dialog that is already shown.
                                    Style.changeDialogStyle(getResources(), alertDialog.getWindow());
                                }
                            });
                        }
                    }
                    break;
                default:
                    Log.w(TAG, "Unused action " + action);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole training.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.training);

        getActionBar().setTitle("  " + getString(R.string.realtimeData));

        dp = getResources().getDisplayMetrics().density;

        // The listener is static on TrainingValuesFragment, so every fragment created by the pager
        // reports itself here. onDestroy clears it again.
        TrainingValuesFragment.setOnViewCreatedListener(new TrainingValuesFragment.OnViewCreatedListener() {
            @Override
            public void onTrainingTypeIninted(TrainingValuesFragment fragment, TrainingType type) {
                typeToFragment.put(fragment.getType(), fragment);
                updateFragments();
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new TrainingValuesFragmentPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);

        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);

        // The circle page indicator is shown only when location use is on; otherwise it is hidden.
        if (HearRateReader.isUseLocation()) {
            pageIndicator.setViewPager(pager);

        } else {
            pageIndicator.setVisibility(View.GONE);
        }

        musicControlFragment = (MusicControlFragment) getFragmentManager().findFragmentById(R.id.musicControlFragment);
        musicControlView = musicControlFragment.getView();

        // 114 dp is the distance the music panel is shifted. At density 2.0 this gives 228 px, so
        // the top margin is -228 and the bottom margin is +228, which moves the panel above the
        // screen, matching musicPanelPosition TOP.
        int musicAmountOffscreen = (int) (114 * dp);

        RelativeLayout.LayoutParams musicRlParams = (RelativeLayout.LayoutParams) musicControlView.getLayoutParams();
        musicRlParams.setMargins(0, -musicAmountOffscreen, 0, musicAmountOffscreen);
        musicControlView.setLayoutParams(musicRlParams);

        viewControlFragment = (TrainingViewControlFragment) getFragmentManager().findFragmentById(R.id.viewControlFragment);

        // The map is hidden at start because viewState begins as CHART.
        mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("sgtMap");
        mapFragment.getView().setVisibility(View.GONE);

        controlView = viewControlFragment.getView();

        // Each view button switches the main area and then slides the panel back to LEFT. The
        // buttons are clickable only while the panel is RIGHT (see animateControlView).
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

        Log.d(TAG, String.valueOf(HearRateReader.isUseLocation()));
        viewControlFragment.getMapButton().setVisibility(HearRateReader.isUseLocation() ? View.VISIBLE
                : View.GONE);
        viewControlFragment.getMapButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap();
                animateControlView(PanelPosition.LEFT);
            }
        });


        // Example: on a screen 1080 px wide at density 3.0, 1080 - 150 = 930 px. The panel then
        // gets a left margin of -930 and a right margin of +930, which moves it 930 px to the left
        // while it is LEFT.
        final int amountOffscreen = (int) (this.getResources().getDisplayMetrics().widthPixels - 50 * dp);

        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) controlView.getLayoutParams();
        rlParams.setMargins(amountOffscreen * -1, 0, amountOffscreen, 0);
        controlView.setLayoutParams(rlParams);

        // Returning true for ACTION_DOWN is what makes the view receive the matching ACTION_UP. A
        // tap then toggles the panel between LEFT and RIGHT.
        View.OnTouchListener controlTouchListener = new View.OnTouchListener() {
            public boolean down;

            public float x;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean used = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        down = true;
                        x = event.getX();

                        used = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (down) {
                            PanelPosition position = panelPosition == PanelPosition.LEFT ? PanelPosition.RIGHT : PanelPosition.LEFT;
                            animateControlView(position);

                            down = false;
                        }
                        break;
                    }
                    // A hover exit clears the pressed flag, so a later UP does not toggle the
                    // panel.
                    case MotionEvent.ACTION_HOVER_EXIT:
                        down = false;
                        break;
                }

                return used;
            }
        };

        // Both margin strips share one listener instance, so they also share its pressed flag.
        viewControlFragment.getRightMarginView().setOnTouchListener(controlTouchListener);
        viewControlFragment.getLeftMarginView().setOnTouchListener(controlTouchListener);


        roundIndicator = (RoundIndicator) findViewById(R.id.roundIndicator);
        drawer = (Drawer) findViewById(R.id.chart);
        barIndicator = (BarIndicator) findViewById(R.id.meterIndicator);

        // Does nothing if the heart-rate provider does not exist yet; the
        // ACTION_PARAMETERS_PROVIDER_CREATED broadcast repeats it later.
        initGraphs();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        drawer.setDisplayMetrics(metrics.scaledDensity);
    }

    @Override
    protected void onDestroy() {
        // The map callback is unregistered and the static fragment listener is set back to null,
        // so neither keeps a reference to this finished activity.
        super.onDestroy();

        if (onMapReadyCallbackImplementation != null) {
            onMapReadyCallbackImplementation.unregister();
        }

        TrainingValuesFragment.setOnViewCreatedListener(null);
    }


    private void showChart() {
        // The state is set before updateChart runs, so that method does not reopen the map.
        viewState = ViewState.CHART;
        drawer.setVisibility(View.VISIBLE);
        roundIndicator.setVisibility(View.GONE);
        updateChart();

        hideMap();
    }

    private void showClock() {
        viewState = ViewState.CLOCK;
        roundIndicator.setVisibility(View.VISIBLE);
        drawer.setVisibility(View.GONE);
        // The flag is reset so the chart reloads its history when it is shown again, because it
        // receives no points while the clock is visible.
        isChartHistoryLoaded = false;

        final Training training = Training.get();
        if (training != null) {
            // The clock is filled with the whole history list at once; after that,
            // updateTrainingValues adds single values.
            roundIndicator.setValue(training.getHistoryList());
        }

        hideMap();
    }

    private void hideMap() {
        // Looked up again when the field is null, and guarded against a fragment whose view does
        // not exist yet.
        if (mapFragment == null) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("sgtMap");
        }

        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setVisibility(View.GONE);
        }
    }

    private void showMap() {
        viewState = ViewState.MAP;

        // The map callback is created only once. It needs both a training and a heart-rate
        // provider; if either is missing, the map is shown without data and the next showMap tries
        // again.
        if (onMapReadyCallbackImplementation == null) {
            final Training training = Training.get();

            if (training != null) {
                final ParametersProvider parametersProvider = Training.getHeartRateParametersProvider();

                if (parametersProvider != null) {
                    onMapReadyCallbackImplementation = new OnMapReadyCallbackImplementation(this, true);
                    onMapReadyCallbackImplementation.setGradientConfig(parametersProvider.getGradientConfig());
                    onMapReadyCallbackImplementation.setLocationList(training.getLocationList());

                    // The callback receives the map asynchronously, using the location list and
                    // gradient stored above.
                    mapFragment.getMapAsync(onMapReadyCallbackImplementation);
                }
            }
        }

        if (mapFragment.getView() != null) {
            mapFragment.getView().setVisibility(View.VISIBLE);
        }

        drawer.setVisibility(View.GONE);
        // The flag is reset for the same reason as in showClock: the hidden chart misses points.
        isChartHistoryLoaded = false;
        roundIndicator.setVisibility(View.GONE);
    }

    /**
     * Gives the chart, the bar and the round indicator the same gradient and the same maximum
     * taken from the heart-rate provider. The smoothing preference defaults to true when it has
     * never been set.
     */
    private void initGraphs() {
        final ParametersProvider heartRateParametersProvider = Training.getHeartRateParametersProvider();

        if (heartRateParametersProvider != null) {
            final int graphMaxValue = heartRateParametersProvider.getGraphMaxValue();
            final GradientConfig gradientConfig = heartRateParametersProvider.getGradientConfig();

            drawer.setGradientConfig(gradientConfig);
            drawer.initChart(1, graphMaxValue, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getResources().getString(R.string.graphSmoothingKey), true));
            barIndicator.setGradientConfig(gradientConfig);

            roundIndicator.setGradientConfig(gradientConfig);
            roundIndicator.setMaxHeartRate(graphMaxValue);
        }
    }


    /**
     * Pushes current values from each provider into the fragment registered for its type. A
     * fragment that is missing or not ready is skipped; it is filled later through the created
     * listener.
     */
    private void updateFragments() {
        final Training training = Training.get();

        if (training != null) {
            final List<ParametersProvider> providerList = training.getParametersProviderList();

            if (providerList != null) {
                for (ParametersProvider provider : providerList) {
                    final TrainingValuesFragment fragment = typeToFragment.get(provider.getType());

                    if (fragment != null && fragment.isReady()) {
                        fragment.fillValues(provider);
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the panel is already at the target position. Example with a screen 1080 px
     * wide: RIGHT animates x from -1080 to 0, and LEFT animates from 0 to -1080.
     */
    private void animateControlView(PanelPosition direction) {
        if (panelPosition != direction) {
            panelPosition = direction;

            final int deltaX = this.getResources().getDisplayMetrics().widthPixels;

            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) controlView.getLayoutParams();
            // The off-screen margins from onCreate are replaced here, so from now on the
            // animation's offset, kept by setFillAfter, decides where the panel is drawn.
            rlParams.setMargins(0, 0, (int) (-50 * dp), 0);
            controlView.setLayoutParams(rlParams);

            // The view buttons accept taps only while the panel is slid in.
            final boolean clickable = direction == PanelPosition.RIGHT;
            viewControlFragment.getChartButton().setClickable(clickable);
            viewControlFragment.getClockButton().setClickable(clickable);
            viewControlFragment.getMapButton().setClickable(clickable);

            TranslateAnimation animationMain;

            if (direction == PanelPosition.RIGHT) {
                animationMain = new TranslateAnimation(-deltaX, 0, 0, 0);
            } else {
                animationMain = new TranslateAnimation(0, -deltaX, 0, 0);
            }

            animationMain.setDuration(300);
            animationMain.setFillAfter(true);

            controlView.startAnimation(animationMain);
        }
    }

    /**
     * Works like animateControlView but vertically, over 114 dp: BOTTOM animates y from -114 dp to
     * 0, and TOP animates from 0 to -114 dp.
     */
    private void animateMusicView(PanelPosition direction) {
        if (musicPanelPosition != direction) {
            musicPanelPosition = direction;

            final int deltaY = (int) (114 * dp);

            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) musicControlView.getLayoutParams();
            rlParams.setMargins(0, 0, 0, 0);
            musicControlView.setLayoutParams(rlParams);

            TranslateAnimation animationMain;

            if (direction == PanelPosition.BOTTOM) {
                animationMain = new TranslateAnimation(0, 0, -deltaY, 0);
            } else {
                animationMain = new TranslateAnimation(0, 0, 0, -deltaY);
            }

            animationMain.setDuration(300);
            animationMain.setFillAfter(true);

            musicControlView.startAnimation(animationMain);
        }
    }


    /**
     * The layout inflater calls this for every view it creates for this activity. While the fields
     * are still null, all three blocks wait; once they are set, each block runs a single time.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        final View v = super.onCreateView(name, context, attrs);

        if (!isDrawerInited && (drawer != null) && !drawer.isLock()) {
            isDrawerInited = true;
            // The first chart load happens here, and it happens only when the drawer is not
            // locked.
            updateChart();
        }

        if (!isBarInited && barIndicator != null && !barIndicator.isIniting()) {
            isBarInited = true;

            final ParametersProvider parametersProvider = Training.getHeartRateParametersProvider();

            if (parametersProvider != null) {
                barIndicator.setValue((int) parametersProvider.getPrimaryValue());
            }
        }

        if (!roundIndicatorIninted && roundIndicator != null) {
            roundIndicatorIninted = true;

            final ParametersProvider parametersProvider = Training.getHeartRateParametersProvider();

            if (parametersProvider != null) {
                roundIndicator.setMaxHeartRate(parametersProvider.getGraphMaxValue());

                final Training training = Training.get();

                if (training != null) {
                    roundIndicator.setValue(training.getHistoryList());
                }
            }
        }

        return v;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered only while the activity is resumed.
        final IntentFilter intentFilter = makeGattUpdateIntentFilter();
        intentFilter.addAction("ACTION_PARAMETERS_PROVIDER_CREATED");
        registerReceiver(mGattUpdateReceiver, intentFilter);

        // The pager count may have changed while the activity was paused, for example when a
        // provider was added.
        updateAdapterCount();

        if (musicMenuItem != null) {
            // The music menu item is synced with the current setting, which may have changed on
            // another screen.
            musicMenuItem.setVisible(SportGearTracker.isPlayMusic());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Closes the screen when the connection state is at or below STATE_DISCONNECTED, unless
        // the training runs in slave mode, which can go on without a connection.
        if ((BluetoothLeService.mConnectionState <= BluetoothLeService.STATE_DISCONNECTED) && !Training.isSlave()) {
            finish();
        }
    }

    /**
     * The pager shows one page per provider, and a null list gives 0 pages. Without a training,
     * the current count is kept.
     */
    private void updateAdapterCount() {
        final Training training = Training.get();

        if (training != null) {
            final List<ParametersProvider> parametersProviderList = training.getParametersProviderList();
            adapter.setCount(parametersProviderList == null ? 0 : parametersProviderList.size());
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Reset so the chart reloads its history after resume, covering points it missed while
        // paused.
        isChartHistoryLoaded = false;

        // unregisterReceiver throws if the receiver is not registered; that exception is caught
        // and printed here.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The returned filter does not contain ACTION_PARAMETERS_PROVIDER_CREATED; onResume adds that
     * action itself.
     */
    protected static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(SampleGattAttributes.HEART_RATE_MEASUREMENT.toString());
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_HEAR_RATE");
        intentFilter.addAction("ACTION_PARAMETERS_PROVIDER_ADDED");
        intentFilter.addAction("ACTION_STATUS");
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK");

        return intentFilter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The disconnect item is hidden in slave mode. btProblemMenuItem and musicMenuItem are
        // kept so the receiver and onResume can change them later.
        final boolean isSlave = Training.isSlave();

        getMenuInflater().inflate(R.menu.menu_training, menu);

        btProblemMenuItem = menu.findItem(R.id.btProblemIcon);
        menu.findItem(R.id.disconnectMenu).setVisible(!isSlave);
        musicMenuItem = menu.findItem(R.id.musicMenu);
        musicMenuItem.setVisible(SportGearTracker.isPlayMusic());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.disconnect: {
                // Disconnects the reader, stops its service and returns to HelloActivity, clearing
                // the activities above it.
                HearRateReader.doDisconnectStatic("Correct end work");
                stopService(new Intent(this, HearRateReader.class));
                Intent intent = new Intent(this, HelloActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
            case R.id.musicMenu: {
                // Toggles the music panel between hidden (TOP) and dropped down (BOTTOM).
                animateMusicView(musicPanelPosition == PanelPosition.TOP ? PanelPosition.BOTTOM : PanelPosition.TOP);
                break;
            }
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the enum name. onRestoreInstanceState compares it against each value name, and a
        // missing or unknown string leaves the default CHART.
        outState.putString("viewStateString", viewState.toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final String viewStateString = savedInstanceState.getString("viewStateString");

        if (ViewState.CHART.toString().equals(viewStateString)) {
            showChart();
        } else if (ViewState.CLOCK.toString().equals(viewStateString)) {
            showClock();
        } else if (ViewState.MAP.toString().equals(viewStateString)) {
            showMap();
        }
    }

    @Override
    public ViewGroup getRootView() {
        // Depends on drawer, which is assigned in onCreate.
        return (ViewGroup) drawer.getRootView();
    }


    /**
     * The count is set from outside through setCount. Position 0 is always the heart-rate page and
     * position 1 the location page; any other position gets a fragment with no provider attached.
     */
    private class TrainingValuesFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private int count;
        private final String TAG = TrainingValuesFragmentPagerAdapter.class.getSimpleName();

        public TrainingValuesFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Log.d(TAG, "getItem " + i);

            final TrainingValuesFragment trainingFragmnet = new TrainingValuesFragment();

            switch (i) {
                case 0: {
                    final ParametersProvider provider = Training.getHeartRateParametersProvider();
                    // initFragment skips a null provider, so this page can start empty and be
                    // filled later through the created listener and updateFragments.
                    initFragment(trainingFragmnet, provider);

                    break;
                }
                case 1: {
                    final LocationParametersProvider locationProvider = Training.getLocationParametersProvider();
                    initFragment(trainingFragmnet, locationProvider);
                    trainingFragmnet.setShowPrimaryValue(true);

                    break;
                }
            }

            return trainingFragmnet;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on each notifyDataSetChanged, so
            // setCount also recreates the existing fragments.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
            notifyDataSetChanged();
        }
    }

    /**
     * Registers the fragment under the provider's type, which replaces any older fragment of that
     * type so updateFragments refreshes the new one, and then fills it at once.
     */
    private void initFragment(TrainingValuesFragment trainingFragmnet, ParametersProvider provider) {
        if ((provider != null) && (trainingFragmnet != null)) {
            typeToFragment.put(provider.getType(), trainingFragmnet);
            trainingFragmnet.setGradientConfig(provider.getGradientConfig());
            trainingFragmnet.fillValues(provider);
        }
    }

    /**
     * LEFT and RIGHT apply to the view-control panel, TOP and BOTTOM to the music panel.
     */
    enum PanelPosition {LEFT, RIGHT, TOP, BOTTOM}
}
