/*
 * Sensor listener that turns each accelerometer reading into one semicolon-separated text line,
 * prints it to the debug log and appends it to the current training log with the wall-clock time.
 */
package com.galtania.android.sport_gear_tracker.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

/**
 * @see android.hardware.SensorEventListener
 */
public class AccelerometerLogger implements SensorEventListener {

	private final static String TAG = AccelerometerLogger.class.getSimpleName();
	private final Context context;

	public AccelerometerLogger(Context context) {
		this.context = context;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only values 0 to 2, the x, y and z axes of an accelerometer event, are read, and the
		// event accuracy goes first.
		String valueString = String.format("accuracy%d;Accelerometer;%f;%f;%f", event.accuracy, event.values[0], event.values[1], event.values[2]);
		Log.d(TAG, valueString);
		Logger.writeLog(context, valueString, Logger.TYPE_CURRENT_TR, System.currentTimeMillis());
	}

	/**
	 * Accuracy changes are ignored here because each reading already records its accuracy.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
