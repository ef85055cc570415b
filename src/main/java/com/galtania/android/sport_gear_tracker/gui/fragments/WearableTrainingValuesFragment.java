/*
 * Extends the shared training values fragment so that showing the primary value hides the time
 * title and shows the primary units name, and false does the reverse. Without a view only the base
 * class is updated.
 */
package com.galtania.android.sport_gear_tracker.gui.fragments;

import android.view.View;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.TrainingValuesFragment;

public class WearableTrainingValuesFragment extends TrainingValuesFragment {

    @Override
    public void setShowPrimaryValue(boolean showPrimaryValue){
        super.setShowPrimaryValue(showPrimaryValue);
        View view = getView();
        if (view != null){
            view.findViewById(R.id.timeTitleLayout).setVisibility(showPrimaryValue ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.primaryUnitsName).setVisibility(showPrimaryValue ? View.VISIBLE : View.GONE);
        }
    }
}
