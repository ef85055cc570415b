/*
 * Static helpers that restyle Android pickers, alert dialogs and buttons with the app's colours
 * and a font loaded from assets. A time picker dialog enters through changeTimePickerStyle, which
 * pulls out its TimePicker and hands it to changePickerStyle. That method walks the picker's
 * layout to each NumberPicker column and passes it to changeNumberPickerStyle, which swaps private
 * fields by reflection. Failures are logged or printed and never thrown to the caller.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;

import java.lang.reflect.Field;

public abstract class Style {
	private static String TAG = Style.class.getSimpleName();
	
	/**
	 * Only a DatePicker or a TimePicker is restyled; any other ViewGroup is logged and left as it
	 * is.
	 */
	public static void changePickerStyle(ViewGroup pickerView, Context context) {
		if (pickerView instanceof DatePicker) {
			((DatePicker) pickerView).setCalendarViewShown(false);
		}
		else if (!(pickerView instanceof TimePicker)) {
			Log.e(TAG, "Incorrect picker dialog type");
			return;
		}
		// Relies on the picker's first child being a LinearLayout whose own first child holds the
		// columns; the casts fail on any other layout.
		LinearLayout llFirst = (LinearLayout) pickerView.getChildAt(0);
		LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);
		// Children that are not NumberPicker are skipped; each column gets a dark gray drawable as
		// its selection divider.
		for (int i = 0; i < llSecond.getChildCount(); i++) {
			View object = llSecond.getChildAt(i);
			if (object instanceof NumberPicker) {
				changeNumberPickerStyle(context, (NumberPicker) object, context.getResources().getDrawable(R.color.dark_gray));
			}
		}
	}

	/** Change dividers and text style **/
	public static void changeNumberPickerStyle(Context context, NumberPicker picker, Drawable drawable) {
		// Each step reads or writes a private NumberPicker field, looked up on the picker's
		// runtime class.
		try {
			Field pickerField = picker.getClass().getDeclaredField("mSelectionDivider");
			pickerField.setAccessible(true);
			pickerField.set(picker, drawable);

			// The font is loaded from assets again on every call.
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/gothic.ttf");
			
			Field inputTextField = picker.getClass().getDeclaredField("mInputText");

			inputTextField.setAccessible(true);
			// TextView.setTextSize(float) takes scaled pixels, so this centre text is 20sp.
			EditText inputText = (EditText) inputTextField.get(picker);
			inputText.setTextColor(context.getResources().getColor(R.color.green));
			inputText.setTextSize(20);
			inputText.setTypeface(tf);
			
			// The wheel paint draws the other values on the wheel.
			Field wheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
			wheelPaintField.setAccessible(true);
			Paint wheelPaint = (Paint) wheelPaintField.get(picker);
			wheelPaint.setColor(context.getResources().getColor(R.color.green));
			wheelPaint.setTypeface(tf);
			// Paint.setTextSize takes raw pixels, so 20 is scaled to match the 20sp centre text:
			// with scaledDensity 2.0 the wheel text is 40 px.
			float sp = context.getResources().getDisplayMetrics().scaledDensity;
			wheelPaint.setTextSize(sp * 20);
			
		}
		catch (NoSuchFieldException e) {
			// A failure stops the remaining steps, but changes made before it stay applied.
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public static void changeTimePickerStyle(TimePickerDialog timePickerDialog, Context context) {
		// Any exception, including a missing mTimePicker field or a failed cast, is only logged
		// and the dialog keeps its default style.
		try {
			Field pickerField = timePickerDialog.getClass().getDeclaredField("mTimePicker");
			pickerField.setAccessible(true);
			TimePicker timePickerView = (TimePicker)pickerField.get(timePickerDialog);
			changePickerStyle(timePickerView, context);
		} catch (Exception e) {
			Log.e(TAG, "mTimePicker not found", e);
		}
	}

	public static void changeDialogStyle(Resources res, Window window) {
		// Both views are found by platform id names; if an id or view is not found, that step is
		// skipped.
		int titleId = res.getIdentifier("alertTitle", "id", "android");
		View title = window.findViewById(titleId);
		if (title != null) {
			((TextView) title).setTextColor(res.getColor(R.color.dark_gray));
		}

		int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
		View titleDivider = window.findViewById(titleDividerId);
		if (titleDivider != null) {
			titleDivider.setBackgroundColor(res.getColor(R.color.dark_gray));
			// New LinearLayout params replace the divider's own, with a height of density pixels,
			// i.e. 1dp: at density 3.0 the line is 3 px tall.
			titleDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Style.getDensity()));
		}

	}

	public static float getDensity() {
		// Read through SportGearTracker's static resources, so no Context is needed.
		return SportGearTracker.getResourcesStatic().getDisplayMetrics().density;
	}

	public static void setButtonTypeFace(Context context, Button button) {
		// The font is loaded from assets again on each call and applied as bold.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/gothic.ttf");
		button.setTypeface(tf, Typeface.BOLD);
	}
}
