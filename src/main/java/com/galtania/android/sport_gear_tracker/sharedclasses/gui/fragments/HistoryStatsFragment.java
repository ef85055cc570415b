/*
 * Renders one training summary: the secondary value, average and max primary values with
 * gradient-coloured titles, the duration split into hours, minutes and seconds, and an optional
 * zone bar. Data comes in through setArguments, setTrainingData or a live ParametersProvider.
 * onCreateView restores both sources from saved state, and the base onViewCreated then calls the
 * matching fillValues. The last secondary value is kept so it can be reformatted whenever the
 * units change.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.gui.GradientTextView;
import com.galtania.chartbuilder.gui.ZoneView;
import com.galtania.chartbuilder.util.GradientConfig;

import java.io.Serializable;

public class HistoryStatsFragment extends AbstractFragment {
    private ZoneView zoneView;
    private TextView caloriesView;
    private TextView averageHeartRateView;
    private TextView maxHeartRateView;
    private TextView hourView;
    private TextView minuteView;
    private TextView secondView;
    private ViewGroup heartRateContainer;
    private GradientTextView avgColorTitle;
    private GradientTextView maxColorTitle;
    private boolean hideTime;
    /**
     * Last value shown; updateUnitsName reuses it to redraw the value in new units.
     */
    private float secondaryValue;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.history_stats_fragment, container, false);
        caloriesView = (TextView) rootView.findViewById(R.id.secondaryValue);
        averageHeartRateView = (TextView) rootView.findViewById(R.id.averageHeartRate);
        maxHeartRateView = (TextView) rootView.findViewById(R.id.maxHeartRate);
        hourView = (TextView) rootView.findViewById(R.id.lastTimeHours);
        minuteView = (TextView) rootView.findViewById(R.id.lastTimeMin);
        secondView = (TextView) rootView.findViewById(R.id.lastTimeSec);
        heartRateContainer = (ViewGroup) rootView.findViewById(R.id.heartRateContainer);

        // Until a gradient config arrives, the titles scale their colour against the user's max
        // heart rate.
        final int maxUserHeartRate = SportGearTracker.getMaxHeartRate();
        avgColorTitle = (GradientTextView) rootView.findViewById(R.id.avgColorTitle);
        maxColorTitle = (GradientTextView) rootView.findViewById(R.id.maxColorTitle);

        avgColorTitle.setMaxValue(maxUserHeartRate);
        maxColorTitle.setMaxValue(maxUserHeartRate);

        zoneView = (ZoneView) rootView.findViewById(R.id.zoneView);

        // Restored here, before onViewCreated, so the base class finds the data and fills the
        // views from it.
        if (savedInstanceState != null) {
            Serializable trainingDataSerializable = savedInstanceState.getSerializable("com.galtania.android.sport_gear_tracker.TRAINING_DATA_EXTRA");
            if (trainingDataSerializable != null) {
                trainingData = (TrainingData) trainingDataSerializable;
            }

            Serializable parametersProviderSerializable = savedInstanceState.getSerializable(ParametersProvider.TAG);
            if (parametersProviderSerializable != null) {
                parametersProvider = (ParametersProvider) parametersProviderSerializable;
            }

            // An absent key yields false, so the time row is shown by default.
            hideTime = savedInstanceState.getBoolean("hidetime");
        }
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applied only now, because setHideTime changes visibility only when getView() is
        // non-null.
        setHideTime(hideTime);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must be non-null. A TrainingData under TrainingData.TAG is rendered at once if the
        // view is ready, otherwise when it is created.
        Serializable serializable = args.getSerializable(TrainingData.TAG);
        if (serializable != null) {
            setTrainingData((TrainingData) serializable);
        }
    }

    @Override
    public void fillValues(ParametersProvider parametersProvider) {
        this.parametersProvider = parametersProvider;
        // The provider is stored even when the view is not inflated, so onViewCreated can fill
        // from it later.
        if (caloriesView != null) {
            this.type = parametersProvider.getType();
            updateUnitsName();
            GradientConfig gradientConfig = parametersProvider.getGradientConfig();
            setGradientConfig(gradientConfig);
            fillValues(parametersProvider.getSecondaryValue(), parametersProvider.getPrimaryAverage(), parametersProvider.getDuration(), parametersProvider.getPrimaryMax());
            // The zone bar is hidden unless zones exist and their sum is positive; a zero sum also
            // empties it with an empty array.
            zoneView.setVisibility(View.GONE);
            if (parametersProvider.hasZones()) {
                if (parametersProvider.getZoneSum() > 0F) {
                    zoneView.setVisibility(View.VISIBLE);
                    zoneView.setGradientConfig(gradientConfig);
                    fillValues(parametersProvider.getZoneFloat());
                } else {
                    float[] zones = {};
                    fillValues(zones);
                }
            }
        }
    }

    @Override
    public void setGradientConfig(GradientConfig gradientConfig) {
        // Here the titles scale to the config's own max value, unlike the TrainingData path, which
        // uses the graph max value.
        setGradientConfig(gradientConfig, gradientConfig.maxValue);
    }

    private void setGradientConfig(final GradientConfig gradientConfig, int graphMaxValue) {
        avgColorTitle.setGradientConfig(gradientConfig);
        maxColorTitle.setGradientConfig(gradientConfig);
        avgColorTitle.setMaxValue(graphMaxValue);
        maxColorTitle.setMaxValue(graphMaxValue);
    }

    @Override
    public void fillValues(final TrainingData trainingData) {
        type = trainingData.getType();
        updateUnitsName();
        GradientConfig gradientConfig = trainingData.getGradientConfig();
        int graphMaxValue = trainingData.getGraphMaxValue();
        setGradientConfig(gradientConfig, graphMaxValue);
        fillValues(trainingData.getSecondaryValue(), trainingData.getPrimaryAverage(), trainingData.getTime(), trainingData.getPrimaryMax());
        // Zone visibility is left as it is here; a zero sum just empties the bar.
        if (trainingData.getZoneSum() > 0F) {
            zoneView.setGradientConfig(gradientConfig);
            fillValues(trainingData.getZoneFloat());
        } else {
            float[] zones = {};
            fillValues(zones);
        }
    }


    public void fillValues(final float secondaryValue, final float avgValue, final long timeInt, final float maxValue) {
        // Before onViewCreated the values are dropped; the stored data is rendered from
        // onViewCreated instead.
        if (isReady()) {
            this.secondaryValue = secondaryValue;
            setSecondaryValueText(secondaryValue);
            String heartRateFeed = getPrimaryValueString(avgValue);
            averageHeartRateView.setText(heartRateFeed);
            heartRateFeed = getPrimaryValueString(maxValue);
            maxHeartRateView.setText(heartRateFeed);
            // Colour positions take the truncated value, so 142.7 colours as 142.
            avgColorTitle.setColorValue((int) avgValue);
            maxColorTitle.setColorValue((int) maxValue);
            // When both average and max are zero, as after clear(), the whole heart-rate block is
            // hidden.
            boolean hasAvgMaxValues = (avgValue > 0) || (maxValue > 0);
            heartRateContainer.setVisibility(hasAvgMaxValues ? View.VISIBLE : View.GONE);
            hourView.setText(SportGearTracker.getHoursString(timeInt));
            minuteView.setText(SportGearTracker.getMinutesString(timeInt));
            secondView.setText(SportGearTracker.getSecondsString(timeInt));
        }
    }


    private void setSecondaryValueText(float calories) {
        if (caloriesView != null) {
            caloriesView.setText(getSecondaryValueString(calories));
        }
    }

    public void fillValues(final float[] zoneArg) {
        zoneView.setValues(zoneArg);
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trainingData != null) {
            outState.putSerializable("com.galtania.android.sport_gear_tracker.TRAINING_DATA_EXTRA", trainingData);
        }
        if (parametersProvider != null) {
            outState.putSerializable(ParametersProvider.TAG, parametersProvider);
        }

        outState.putBoolean("hidetime", hideTime);

    }

    @Override
    public void clear() {
        float[] dummy = {};
        // The zeros hide the heart-rate block and show a zero duration; the empty array empties
        // the zone bar.
        fillValues(0, 0, 0, 0);
        fillValues(dummy);
    }

    @Override
    public void updateUnitsName() {
        super.updateUnitsName();
        // The base calls this on view creation and on resume, so the secondary value follows a
        // unit change without new data.
        setSecondaryValueText(secondaryValue);
    }

    public void setHideTime(boolean hideTime) {
        // The flag is kept for saving and for onViewCreated when no view exists yet.
        this.hideTime = hideTime;
        if (getView() != null) {
            getView().findViewById(R.id.parentTimeLayout).setVisibility(hideTime ? View.GONE : View.VISIBLE);
        }
    }
}
