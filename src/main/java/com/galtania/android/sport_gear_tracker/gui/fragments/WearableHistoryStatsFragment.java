/*
 * Extends the shared history stats fragment so that hiding time also hides the time title layout.
 * Without a view only the base class gets the flag.
 */
package com.galtania.android.sport_gear_tracker.gui.fragments;

import android.view.View;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.HistoryStatsFragment;

public class WearableHistoryStatsFragment extends HistoryStatsFragment {
    @Override
    public void setHideTime(boolean hideTime) {
        super.setHideTime(hideTime);
        if (getView() != null) {
            getView().findViewById(R.id.timeTitleLayout).setVisibility(hideTime ? View.GONE : View.VISIBLE);
        }
    }
}
