/*
 * Inflates the training view control bar and keeps references to its chart, clock and map buttons
 * and two margin views, so the host can wire and size them through the getters.
 */
package com.galtania.android.sport_gear_tracker.gui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtania.android.sport_gear_tracker.R;

public class TrainingViewControlFragment extends Fragment {
    private View chartButton;
    private View clockButton;
    private View mapButton;
    private View rightMarginView;
    private View leftMarginView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_training_view_control,
                container,
                false);
        chartButton = rootView.findViewById(R.id.chartButton);
        clockButton = rootView.findViewById(R.id.clockButton);
        mapButton = rootView.findViewById(R.id.mapButton);
        rightMarginView = rootView.findViewById(R.id.rightMarginView);
        leftMarginView = rootView.findViewById(R.id.leftMarginView);
        return rootView;
    }

    /**
     * Each getter returns null until onCreateView has run, and afterwards the view found by the
     * latest onCreateView call.
     */
    public View getChartButton() {
        return chartButton;
    }

    public View getMapButton() {
        return mapButton;
    }

    public View getClockButton() {
        return clockButton;
    }

    public View getRightMarginView() {
        return rightMarginView;
    }

    public View getLeftMarginView() {
        return leftMarginView;
    }
}
