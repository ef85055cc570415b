/*
 * Extends the shared date fragment and overrides state saving with an empty body, so the base
 * class's saving code never runs.
 */
package com.galtania.android.sport_gear_tracker.gui.fragments;

import android.os.Bundle;

import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.HistoryStatsDateFragment;

public class WearableHistoryStatsDateFragment extends HistoryStatsDateFragment {

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
