/*
 * Launches TrainingActivity on a built back stack with HelloActivity's parent chain under it,
 * after installing the app's crash handler, and then finishes itself.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Bundle;

import com.galtania.android.sport_gear_tracker.SGTExceptionHandler;

public class PendingClass extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new SGTExceptionHandler(this));

        Intent resultIntent = new Intent(this, TrainingActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HelloActivity.class);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        stackBuilder.startActivities();

        // Finishing right away keeps this activity out of the back stack.
        finish();
    }
}
