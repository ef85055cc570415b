/*
 * Shows one day's trainings and calendar events in an untitled dialog. The constructor inflates
 * the day_dialog layout, wires its button to close the dialog, and fills its list through a
 * DayListAdapter given the layout IDs, the day and both lists.
 */
package com.galtania.android.sport_gear_tracker.gui.calendar;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.calendar.adapters.DayListAdapter;
import com.galtania.android.sport_gear_tracker.model.CalendarEvent;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.CalendarDay;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;

import java.util.List;

public class DayDialog extends Dialog {

    public DayDialog(Context context, CalendarDay day, List<TrainingData> dayTrainings, List<CalendarEvent> dayEvents) {

        super(context);

        // This must run before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.day_dialog);

        Button dismissBut = (Button) findViewById(R.id.dismissDialog);

        dismissBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        DayListAdapter dayListAdapter = new DayListAdapter(context, R.layout.day_list_item, R.id.timeView, R.id.eventsRootView, day, dayTrainings, dayEvents);
        ListView listView = (ListView) findViewById(R.id.dayDialogList);
        listView.setAdapter(dayListAdapter);
        // Scrolls the list so the row at adapter position 12 is the first one shown when the
        // dialog opens.
        listView.setSelection(12);
    }
}
