package com.galtania.android.sport_gear_tracker.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.adapters.HistoryListAdapter;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingCollection;

/**
 * Lists the finished trainings, newest first and under day, week and month headers; choosing one
 * opens it in HistoryDetailedActivity.
 */
public class HistoryListActivity extends UIParentActivity {

    private RecyclerView historyList;
    /**
     * The collection the adapter was built from. It is compared by identity, and
     * SportGearTracker.updateTrainingCollection always stores a new object, so each update is seen
     * as a new collection.
     */
    private TrainingCollection shownTrainingCollection;

    /**
     * A training finished or synchronised while the list is open shows at once.
     */
    private final BroadcastReceiver collectionUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_list);

        historyList = (RecyclerView) findViewById(R.id.historyList);
        historyList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed. An update sent while paused is missed, so the updateList
        // call below catches up on it.
        registerReceiver(collectionUpdateReceiver, new IntentFilter("com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE"));
        updateList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(collectionUpdateReceiver);
    }

    /**
     * The list is rebuilt only when the collection is another one, so coming back from a training
     * keeps the scroll position. Until the collection is first read the list stays empty.
     */
    private void updateList() {
        TrainingCollection trainingCollection = SportGearTracker.getTrainingCollection();
        if (trainingCollection != null && trainingCollection != shownTrainingCollection) {
            shownTrainingCollection = trainingCollection;
            // 0: no limit on the number of trainings listed
            historyList.setAdapter(new HistoryListAdapter(this, trainingCollection.getAllTrainingsList(), 0));
        }
    }

    @Override
    public ViewGroup getRootView() {
        return (ViewGroup) historyList.getRootView();
    }
}
