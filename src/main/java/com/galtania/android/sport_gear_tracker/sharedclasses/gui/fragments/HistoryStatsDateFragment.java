package com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingTotal;

/**
 * History stats fragment that also shows the date title.
 */
public class HistoryStatsDateFragment extends HistoryStatsFragment {
    /**
     * One slot per history type; a history type outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static TrainingTotal[] trainingTotalByType = new TrainingTotal[3]; // Types count

    private TextView dateView;

    public HistoryStatsDateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        dateView = (TextView) rootView.findViewById(R.id.date);
        dateView.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Swaps in the latest total stored for this history type so a header shows current totals,
        // even if this instance holds an older object. An empty slot (a new process that has not
        // read the trainings yet) keeps the total this instance holds, e.g. the one it restored.
        if (trainingData != null && trainingData instanceof TrainingTotal) {
            TrainingTotal trainingTotal = (TrainingTotal) trainingData;
            if (trainingTotalByType[trainingTotal.getHistoryType()] != null) {
                trainingData = trainingTotalByType[trainingTotal.getHistoryType()];
            }
        }
        // Must run after the swap, because the base class fills from trainingData.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void fillValues(final TrainingData trainingData) {
        super.fillValues(trainingData);
        // dateView only exists after onCreateView, so this must not run earlier.
        dateView.setText(trainingData.getTitle());
    }

    @Override
    public void clear() {

    }

    public int getTrainingTotalType() {
        // Falls back to type 0 when the data is not a TrainingTotal.
        return (trainingData != null && trainingData instanceof TrainingTotal) ?
                ((TrainingTotal) trainingData).getHistoryType() : 0;
    }

    public static void setTrainingTotal(int type, TrainingTotal trainingTotal) {
        trainingTotalByType[type] = trainingTotal;
    }

    public static TrainingTotal getTrainingTotal(int type) {
        return trainingTotalByType[type];
    }
}
