/*
 * Base for stat fragments that show a primary value (average and max) and a secondary value, with
 * unit labels that follow the app-wide kcal/kJ and km/miles settings. Values arrive either as a
 * TrainingData or as a live ParametersProvider. Subclasses render them in fillValues, while this
 * class converts and formats the numbers and keeps the four unit labels in step with the current
 * TrainingType. The ready flag, set once the view is created, gates rendering: data given earlier
 * is only stored, then drawn in onViewCreated, with TrainingData taking precedence over the
 * provider.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.util.GradientConfig;

public abstract class AbstractFragment extends Fragment {
    private TextView secondaryUnitsName;
    private TextView primaryUnitsName;
    private TextView avgUnitsName;
    private TextView maxUnitsName;
    /**
     * Becomes true in onViewCreated; setTrainingData and setType only touch views when it is set.
     */
    private transient boolean ready;
    protected ParametersProvider parametersProvider;
    protected TrainingData trainingData;
    /**
     * Decides which unit labels and conversions apply; it is HeartRate until data or setType says
     * otherwise.
     */
    protected TrainingType type = TrainingType.HeartRate;
    protected boolean isJoule;
    protected boolean isMiles;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before the lookups and fillValues, so fill paths that check isReady() actually
        // render.
        ready = true;
        secondaryUnitsName = (TextView) view.findViewById(R.id.unitsName);
        primaryUnitsName = (TextView) view.findViewById(R.id.primaryUnitsName);
        avgUnitsName = (TextView) view.findViewById(R.id.avgUnitsName);
        maxUnitsName = (TextView) view.findViewById(R.id.maxUnitsName);
        // Runs before fillValues, so the isJoule and isMiles flags used by the value formatters
        // are current.
        updateUnitsName();
        SportGearTracker.swapFont((ViewGroup) view);
        if (trainingData != null) {
            fillValues(trainingData);
        } else if (parametersProvider != null) {
            fillValues(parametersProvider);
        }
    }

    public void setTrainingData(TrainingData trainingData) {
        this.trainingData = trainingData;
        if (trainingData != null) {
            // The type is taken from the data even before the view exists, so the labels match
            // once it is created.
            type = trainingData.getType();
            if (isReady()) {
                fillValues(trainingData);
            }
        }
    }


    public abstract void setGradientConfig(GradientConfig gradientConfig);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("TrainingType", type);
    }

    public void updateUnitsName() {
        // Re-read on every call, so a unit setting changed elsewhere shows up here on the next
        // onResume.
        isJoule = SportGearTracker.isJoule();
        isMiles = SportGearTracker.isImperial();
        // Each label is optional; a layout without one just skips it.
        if (secondaryUnitsName != null) {
            secondaryUnitsName.setText(getSecondaryValueUnitsResId());
        }

        if (primaryUnitsName != null) {
            primaryUnitsName.setText(SportGearTracker.getPrimaryValueUnitsResId(type));
        }

        int primaryValueUnitsName = SportGearTracker.getPrimaryValueUnitsResId(type);
        if (avgUnitsName != null) {
            avgUnitsName.setText(primaryValueUnitsName);
        }
        if (maxUnitsName != null) {
            maxUnitsName.setText(primaryValueUnitsName);
        }
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ready) {
            updateUnitsName();
        }
    }

    protected int getSecondaryValueUnitsResId() {
        int unitsResId;
        switch (type) {
            case Location:
                unitsResId = isMiles ? R.string.miles : R.string.km;
                break;
            default :
                unitsResId = isJoule ? R.string.kJoule : R.string.kcal;
                break;
        }
        return unitsResId;

    }

    protected String getValueString(final float value) {
        String s;
        // Fractions under 0.05 print as whole numbers: 12.03 gives "12", while 12.46 gives "12.5"
        // through the one-decimal format.
        if (value % 1 < 0.05) {
            s = Integer.toString((int) value);
        } else {
            s = String.format("%.1f", value);
        }
        return s;
    }

    public void setType(TrainingType type) {
        this.type = type;
        if (isReady()) {
            updateUnitsName();
        }
    }

    public TrainingType getType() {
        return type;
    }

    protected String getSecondaryValueString(float secondaryValue) {
        String result;
        switch (type) {
            case HeartRate:
                // Energy is stored in kcal and 4.184 converts it to kJ, truncated to an int, so
                // 250 gives "1046" in kJ or "250" in kcal.
                float mul = (isJoule ? 4.184F : 1F);
                result = Integer.toString((int) (secondaryValue * mul));
                break;
            case Location:
                // Distance is stored in km and falls through to the shared formatter after
                // conversion: 10 km in miles is 6.213712, shown as "6.2".
                secondaryValue = (isMiles ? secondaryValue * 0.6213712F : secondaryValue);
            default:
                result = getValueString(secondaryValue);
                break;
        }
        return result;
    }

    protected String getPrimaryValueString(float primary) {
        switch (type) {
            case Location:
                // Only Location values are converted; other types are formatted as given.
                primary = isMiles ? primary * 0.6213712F : primary;
                break;
            default:
                break;
        }
        return getValueString(primary);
    }

    public abstract void fillValues(ParametersProvider parametersProvider);

    public abstract void fillValues(final TrainingData trainingData);

    public abstract void clear();
}
