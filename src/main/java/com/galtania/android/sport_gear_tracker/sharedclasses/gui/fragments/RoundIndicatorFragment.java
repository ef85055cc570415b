/*
 * Shows a round indicator of primary values over time, with an optional status text and image,
 * built on TrainingValuesFragment. Settings given before the view exists (graph max, gradient,
 * history points, history mode, status) are kept in fields and applied in onCreateView or
 * onViewCreated, so callers may configure the fragment at any time. Live values come from a
 * ParametersProvider one point at a time, while stored training data supplies a whole history
 * list. Many callbacks are empty here, so unit labels, totals and zones are not shown.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.ElementHistory;
import com.galtania.chartbuilder.gui.RoundIndicator;
import com.galtania.chartbuilder.util.GradientConfig;

import java.util.List;

public class RoundIndicatorFragment extends TrainingValuesFragment {
    private RoundIndicator indicator;
    private int maxGraphValue;
    private boolean isHistory;
    private String statusText;
    private TextView statusTextView;
    private int statusImageResourceId;
    private ImageView statusImageView;
    /**
     * Points waiting for the indicator until the fragment is ready; null once they are delivered.
     */
    List<ElementHistory> history;
    private GradientConfig gradientConfig;
    /**
     * When set, onCreateView loads the running training's points into the indicator.
     */
    private boolean autoFillHistory;
    private boolean isStatusTextVisible = true;
    private boolean isStatusImageVisible = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.training_graph, container, false);
        indicator = (RoundIndicator) rootView.findViewById(R.id.roundIndicator);
        statusTextView = (TextView) rootView.findViewById(R.id.status_text);
        statusImageView = (ImageView) rootView.findViewById(R.id.status_image);
        // A gradient config carries its own max value; without one, an unset max falls back to the
        // user's max heart rate.
        if (gradientConfig != null) {
            setGradientConfig(gradientConfig);
        } else {
            if (maxGraphValue == 0) {
                maxGraphValue = SportGearTracker.getMaxHeartRate();
            }
            setMaxGraphValue(maxGraphValue);
        }

        if (autoFillHistory) {
            Training training = Training.get();
            if (training != null) {
                // On a fresh instance isReady() is still false here, so these points are held in
                // history and handed to the indicator in onViewCreated.
                fillValues(training.getHistoryPoints(getLastTime(), 0));
            }
        }

        if (trainingData != null) {
            fillValues(trainingData);
        }

        return rootView;
    }

    public long getLastTime() {
        return indicator == null ? 0 : indicator.getLastTime();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The pending max and history go in before the base onViewCreated, which may then fill
        // from the stored data or provider.
        if (maxGraphValue > 0) {
            setMaxGraphValue(maxGraphValue);
        }
        if (history != null) {
            indicator.setValue(history);
        }
        super.onViewCreated(view, savedInstanceState);
        setIsHistory(isHistory);
        if (statusText != null) {
            setStatusText(statusText);
        }

        if (statusImageResourceId > 0) {
            setStatusImage(statusImageResourceId);
        }
        int imageWidth = statusImageView.getWidth();
        // Height is capped at width over 1.45, so a width of 290 caps it at 200.
        statusImageView.setMaxHeight((int) (imageWidth / 1.45F));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void updateSecondaryValue(float calories) {

    }

    @Override
    public void fillValues(final TrainingData trainingData) {
        setMaxGraphValue(trainingData.getGraphMaxValue());
        fillValues(trainingData.getHistoryList());
    }

    @Override
    public void fillValues(final ParametersProvider parametersProvider) {
        // Plots the latest primary value, truncated to an int, at the provider's last update time.
        setValue(parametersProvider.getLastUpdateTime(), (int) parametersProvider.getPrimaryValue());
    }

    public void fillValues(final List<ElementHistory> history) {
        if (isReady()) {
            indicator.setValue(history);
            this.history = null;
        } else {
            this.history = history;
        }
    }

    public void setValue(final long time, final int heartRate) {
        if (indicator != null) {
            // A live value replaces any status: the stored text and image are forgotten, and both
            // views are hidden with their visibility flags turned off.
            indicator.setValue(time, heartRate);

            statusText = null;
            statusImageResourceId = 0;
        }
        setStatusTextVisible(false);
        setStatusImageVisible(false);
    }

    public void invalidate() {
        if (indicator != null) {
            indicator.invalidate();
        }
    }

    public void setIsHistory(boolean isHistory) {
        if (indicator != null) {
            indicator.setIsHistory(isHistory);
        }
        this.isHistory = isHistory;
    }

    public void setStatusText(String code) {
        if (statusTextView != null) {
            // Visibility follows the flag last given to setStatusTextVisible, which setValue turns
            // off.
            statusTextView.setVisibility(isStatusTextVisible ? View.VISIBLE : View.GONE);
            statusTextView.setText(code);
        }
        statusText = code;
    }

    public void setStatusImage(int resource) {
        // isAdded() is needed because getResources() requires an attached fragment; the resource
        // id is kept either way for onViewCreated.
        if (statusImageView != null && isAdded()) {
            statusImageView.setVisibility(isStatusImageVisible ? View.VISIBLE : View.GONE);
            statusImageView.setBackground(getResources().getDrawable(resource));
        }
        statusImageResourceId = resource;
    }

    @Override
    public void setPrimaryValueView(float value) {
        //Nothing to do
    }

    @Override
    public void clear() {
    }

    public void clearValues() {
        // Restores the defaults of the pending state; graph max, gradient and auto-fill are kept.
        isHistory = false;
        statusText = null;
        statusImageResourceId = 0;
        history = null;
        isStatusTextVisible = true;
        isStatusImageVisible = true;
        if (indicator != null) {
            indicator.clearValues();
        }
    }

    @Override
    public void setShowPrimaryValue(boolean showPrimaryValue) {

    }

    @Override
    public void updateTimeView(long lastUpdateTime) {

    }

    @Override
    public void updateUnitsName() {

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Nothing to save
    }

    @Override
    public void fillValues(float[] zones) {
    }

    public void setStatusTextVisible(boolean visible) {
        if (statusTextView != null) {
            statusTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        isStatusTextVisible = visible;
    }


    public void setStatusImageVisible(boolean visible) {
        if (statusImageView != null) {
            statusImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        isStatusImageVisible = visible;
    }

    @Override
    public void fillValues(final long time, final float calories, final float maxHeartRate, final float averageHeartRate) {
    }

    @Override
    public void fillValues(final float calories, float maxValue, float averageValue) {

    }

    public void setAutoFillHistory(boolean autoFillHistory) {
        this.autoFillHistory = autoFillHistory;
    }

    @Override
    public void setMaxGraphValue(final int maxGraphValue) {
        if (indicator != null) {
            // Also stored, so a value set before the view exists is applied in onCreateView.
            indicator.setMaxHeartRate(maxGraphValue);
        }
        this.maxGraphValue = maxGraphValue;
    }

    @Override
    public void setGradientConfig(final GradientConfig gradientConfig) {
        this.gradientConfig = gradientConfig;
        if (indicator != null) {
            indicator.setGradientConfig(gradientConfig);
            // The indicator's max follows the config's max value; without an indicator, both are
            // applied in onCreateView.
            setMaxGraphValue(gradientConfig.maxValue);
        }
    }
}
