/*
 * Builds HistoryStatsDateFragment instances for history lists: headers for totals and fragments
 * for single days.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments;

import android.os.Bundle;

import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingTotal;

public class HistoryFragmentFactory {
    private static int typeHeader;
    private static int typDay;

    /**
     * Both layout selectors hold this value, so each switch has only this case.
     */
    private static final int simpleType = 0;

    static {
        typeHeader = simpleType;
        typDay = simpleType;
    }

    public static HistoryStatsDateFragment getHeader(TrainingTotal element) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TrainingData.TAG, element);
        element.getHistoryType();
        // Registers the total in the slot for its history type, which HistoryStatsDateFragment
        // swaps in when the view is created. The type must index its three-slot array.
        HistoryStatsDateFragment.setTrainingTotal(element.getHistoryType(), element);

        HistoryStatsDateFragment result = new HistoryStatsDateFragment();

        result.setTrainingData(element);
        return result;
    }


    public static AbstractFragment getDayFragment(TrainingData element) {
        Bundle bundle = new Bundle();
        AbstractFragment result = null;
        // Handed over as arguments; HistoryStatsFragment.setArguments reads the TAG entry back and
        // calls setTrainingData.
        bundle.putSerializable(TrainingData.TAG, element);
        switch (typDay) {
            case simpleType:
                result = new HistoryStatsDateFragment();
                result.setArguments(bundle);
                break;
        }
        return result;
    }
}
