/*
 * Shows a live list of the latest value for each data type, fed by ACTION_VALUE_RECEIVED
 * broadcasts that carry a data type name and a value string. The receiver is registered in
 * onResume and removed in onPause, so values arrive only while the activity is in the foreground.
 * The adapter created in onCreate keeps what it has across pauses. The options menu offers a
 * disconnect that stops the heart rate service and returns to HelloActivity.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.HearRateReader;

import java.util.ArrayList;
import java.util.List;

public class AbstractValueActivity extends Activity {

    private AllDataListAdapter listAdapter;

    /**
     * Forwards each matching broadcast's two string extras to the adapter, which decides whether
     * they make a new row or update an existing one.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galtania.android.sport_gear_tracker.ACTION_VALUE_RECEIVED")) {
                String dataType = intent.getStringExtra("com.galtania.android.sport_gear_tracker.EXTRA_DATA_TYPE");
                String value = intent.getStringExtra("com.galtania.android.sport_gear_tracker.EXTRA_FIELDS_VALUES");

                listAdapter.addValue(dataType, value);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abstract_value_activity);

        final ListView valueView = (ListView) findViewById(R.id.valueView);
        listAdapter = new AllDataListAdapter();
        valueView.setAdapter(listAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.galtania.android.sport_gear_tracker.ACTION_VALUE_RECEIVED");

        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_training, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.disconnect:
                // Disconnects through the static HearRateReader entry point before stopping its
                // service, then clears the task stack above HelloActivity and finishes this
                // screen.
                HearRateReader.doDisconnectStatic("Correct end work");

                stopService(new Intent(this, HearRateReader.class));
                Intent intent = new Intent(this, HelloActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;

        }
        // The base result is returned for every item, including after a disconnect.
        return super.onMenuItemSelected(featureId, item);
    }


    /**
     * Keeps two parallel lists, types and values, where the same index always describes one row;
     * addValue is the only method that changes them.
     */
    private class AllDataListAdapter extends BaseAdapter {

        List<String> dataTypeList = new ArrayList<>();
        List<String> valueList = new ArrayList<>();


        public LayoutInflater inflater;

        public AllDataListAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return dataTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            // Combines the row as "type: value"; getView reads the lists directly rather than
            // using this.
            return dataTypeList.get(position) + ": " + valueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Recycled views already carry a ViewHolder tag, so the findViewById lookups happen
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.abstract_value_item, null);

                viewHolder = new ViewHolder();
                viewHolder.dataType = (TextView) convertView.findViewById(R.id.dataTypeName);
                viewHolder.value = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.dataType.setText(dataTypeList.get(position));
            viewHolder.value.setText(valueList.get(position));

            return convertView;
        }

        /**
         * Replaces the value of an existing type in place or appends a new row, then redraws. For
         * example, HR=70, then Speed=5, then HR=72 gives the rows HR: 72 and Speed: 5, with HR
         * still first.
         */
        public void addValue(String dataTypeName, String value) {
            int dataPosition = dataTypeList.indexOf(dataTypeName);
            if (dataPosition < 0) {
                dataTypeList.add(dataTypeName);
                valueList.add(value);
            } else {
                valueList.set(dataPosition, value);
            }

            notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
        TextView dataType;
        TextView value;
    }
}
