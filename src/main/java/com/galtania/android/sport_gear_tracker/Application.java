/*
 * Application subclass that plugs the wearable synchronization service into the shared
 * SportGearTracker base and extends its font swap to also style an action bar.
 */
package com.galtania.android.sport_gear_tracker;

import android.app.ActionBar;
import android.view.ViewGroup;

import com.galtania.android.sport_gear_tracker.service.WearableSynchronizationService;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;

public class Application extends SportGearTracker {

    @Override
    protected Class getSynchronizationServiceClass() {
        return WearableSynchronizationService.class;
    }

    /**
     * Applies the base root-view font swap first, then sets the launcher icon and background
     * drawable on the given action bar.
     */
    public void swapFont(ViewGroup rootView, ActionBar actionBar) {
        swapFont(rootView);

        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
    }
}
