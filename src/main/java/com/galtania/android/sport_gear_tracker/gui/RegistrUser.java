/*
 * Collects the user's gender, unit system, body weight and birth date, stores them in default
 * shared preferences and, when SportGearTracker.isUserSettingsCorrect returns zero, moves on to
 * DeviceScanActivity. onCreate preselects the radio buttons from SportGearTracker and wires the
 * listeners. It then refills weight and birth date from preferences. The weight watcher keeps
 * weightValue in step with the text, and onMeasurementSystemChange converts it when units change.
 * The Calendar field is shared by the stored-date restore, the picker's starting date, the picker
 * result and the instance-state restore. The commit button saves everything before checking the
 * result; on Android M and later it asks for coarse location before leaving.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Style;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RegistrUser extends UIParentActivity {
	RadioGroup gender;
	RadioGroup measurementSystem;
	EditText weightEditText;
	TextView agePicker;
	
	private ColorStateList colorStateList;
    /**
     * Weight in the currently selected unit; -1 marks no valid entry, and that -1 is what gets
     * saved in that case.
     */
    float weightValue = -1.0f;
    
    /**
     * Tells the weight watcher which limits apply to the text.
     */
    boolean isImperial = true;
    /**
     * Long.MIN_VALUE means no birth date was chosen or restored; saveAccountParameters skips
     * storing it then.
     */
    long birthDate = Long.MIN_VALUE;
    /**
     * Holds the current time at construction until a stored, restored or picked date replaces it.
     */
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyy");
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_screen);
		getActionBar().setTitle("  " + getString(R.string.generalSettings));
		
		weightEditText = (EditText) findViewById(R.id.weight);
		// Original text colors, put back when a red out-of-range weight becomes valid again.
		colorStateList = weightEditText.getTextColors();
		
		gender = (RadioGroup)findViewById(R.id.gender);
		measurementSystem = (RadioGroup)findViewById(R.id.measurementSystem);
		
		// Only the female and metric buttons are set here; otherwise the checked state comes from
		// the layout.
		if (!SportGearTracker.isMale())
			((RadioButton)findViewById(R.id.female)).setChecked(true);

		if (!SportGearTracker.isImperial())
			((RadioButton)findViewById(R.id.metric)).setChecked(true);
		
		// Runs before the weight is restored, while weightValue is still -1, so here it mainly
		// sets isImperial and the hint to match the checked button.
		onMeasurementSystemChange(measurementSystem.getCheckedRadioButtonId());
		
        // listeners
        // measurement system and weight
        measurementSystem.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onMeasurementSystemChange(checkedId);
            }
        });
        
        weightEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int length = s.toString().length();
				float w;
				
				try
				{

					// Empty text changes nothing, so weightValue keeps whatever value it had
					// before the field was cleared.
					if (length > 0)
					{
						// Commas become dots, so text like "72,5" still parses; String.format
						// writes that form in locales with a decimal comma.
						w = Float.parseFloat(s.toString().replaceAll(",", "."));
						if (isImperial)
						{
							// A value above the cap is replaced by the cap. setText re-enters this
							// watcher with "550", which then passes, and setSelection(3) puts the
							// cursor after its three characters.
							if (w > 550.0f)
							{
								weightEditText.setText("550");
								weightEditText.setSelection(3);
								w = 550.0f;
							}
							
							// The floor is 20 divided by CONST_POUND_TO_KG, the metric floor of 20
							// expressed with the same factor onMeasurementSystemChange uses. Below
							// it the text turns red and weightValue becomes -1, while the text
							// itself is kept.
							if (w < 20.0f / SportGearTracker.CONST_POUND_TO_KG)
							{
								weightEditText.setTextColor(Color.RED);
								weightValue = -1;
							}
							else
							{
								weightEditText.setTextColor(colorStateList);
								weightValue =  w;
							}
						}
						else
						{
							// Same handling in metric units: 300 becomes 250, 15 turns red and
							// sets weightValue to -1, and 72.5 is accepted.
							if (w > 250.0f)
							{
								weightEditText.setText("250");
								weightEditText.setSelection(3);
								w = 250.0f;
							}
							
							if (w < 20.0f)
							{
								weightEditText.setTextColor(Color.RED);
								weightValue = -1;
							}
							else
							{
								weightEditText.setTextColor(colorStateList);
								weightValue =  w;
							}
						}
					}
				}
				catch (Exception ex)
				{
					// Unparsable text such as "7.5.1" is cleared; the nested call then sees an
					// empty string and does nothing.
					weightEditText.setText("");
					weightValue = -1;
				}
			}
		});

        findViewById(R.id.commit_params).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Preferences are written before isUserSettingsCorrect is queried. A nonzero
            	// result is tested for the age bit first, then the weight bit, and anything else
            	// gets a generic message.
            	saveAccountParameters();
            	
            	if (SportGearTracker.isUserSettingsCorrect() == 0)
            	{
                    // From Android M on, coarse location is a runtime permission. Without it the
                    // request is made, and onRequestPermissionsResult continues the flow under
                    // code 131313.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(RegistrUser.this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED) {
                        	requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    131313);
                        } else {
                        	startActivity(new Intent(getApplicationContext(), DeviceScanActivity.class));
                        	// The same three steps appear in the pre-M branch and in the
                        	// permission callback; only the callback adds the "settings" extra.
                        	sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE"));
                            finish();
                        }
                    } else {
                    	startActivity(new Intent(getApplicationContext(), DeviceScanActivity.class));
                    	sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE"));
                        finish();
                    }
				}
            	else
            	{
            		if ((SportGearTracker.isUserSettingsCorrect() & SportGearTracker.INCORRECT_VALUE_AGE) > 0)
            		{
                		Toast.makeText(getApplicationContext(), "incorrect date of birth", Toast.LENGTH_LONG).show();
                		// Focus moves to the failing field and its hint turns red; only one field
                		// is flagged, with age checked before weight.
                		agePicker.requestFocus();
                		agePicker.setHintTextColor(Color.RED);
            		}
            		else
            		{
            			if ((SportGearTracker.isUserSettingsCorrect() & SportGearTracker.INCORRECT_VALUE_WEIGHT) > 0)
                		{
            				weightEditText.requestFocus();
            				weightEditText.setHintTextColor(Color.RED);
                			Toast.makeText(getApplicationContext(), "incorrect WEIGHT", Toast.LENGTH_LONG).show();
                		}
                		else
                			Toast.makeText(getApplicationContext(), "incorrect data", Toast.LENGTH_LONG).show();
            		}
            	}
            }
        });
        

    	// restore weight
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.contains(getResources().getString(R.string.weightKey)))
		{
			// Reached only when the key exists; a stored 0 or negative value, including a saved
			// -1, leaves the field empty.
			float weight = PreferenceManager.getDefaultSharedPreferences(this)
					.getFloat(getResources().getString(R.string.weightKey), 0.0f);
			
			if (weight > 0)
				weightEditText.setText(String.format("%.1f", weight));
		}
		
		agePicker = (TextView)findViewById(R.id.agePicker);

    	// restore birthDate
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.contains(getResources().getString(R.string.birthDateKey)))
		{
			long birthDate = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getLong(getResources().getString(R.string.birthDateKey), Long.MIN_VALUE);
			
			// A stored Long.MIN_VALUE counts as no date, and calendar then stays at the current
			// time.
			if (birthDate > Long.MIN_VALUE)
			{
				this.birthDate = birthDate;
				calendar.setTimeInMillis(birthDate);
				agePicker.setText(sdf.format(calendar.getTime()));
			}
		}
		else
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 20);
		
		agePicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens on calendar's date: a stored or restored birth date, the last
                // pick, or the 20-years-back default.
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker = new DatePickerDialog(RegistrUser.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                    	calendar.set(Calendar.YEAR, selectedyear);
                    	calendar.set(Calendar.MONTH, selectedmonth);
                    	calendar.set(Calendar.DAY_OF_MONTH, selectedday);
                    	agePicker.setTag(calendar);
                    	agePicker.setText(sdf.format(calendar.getTime()));
                    	// Only the year, month and day are replaced, so the millis keep calendar's
                    	// time of day.
                    	birthDate = calendar.getTimeInMillis();
                    }
                }, mYear, mMonth, mDay);
                
                mDatePicker.setTitle(R.string.selectDate);
                // allowed range: from 104 to 4 years ago
                Calendar c = Calendar.getInstance();
                // c moves back 4 years for the latest allowed date, then another 100 for the
                // earliest. In year Y the range runs from Y-104 to Y-4, both on today's month and
                // day.
                c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 4);
                mDatePicker.getDatePicker().setMaxDate(c.getTimeInMillis());
                
                c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 100);
                mDatePicker.getDatePicker().setMinDate(c.getTimeInMillis());
                
                mDatePicker.show();

                // Styling runs after show(), once the dialog has built its views and window.
                Style.changePickerStyle(mDatePicker.getDatePicker(), getApplicationContext());
                Style.changeDialogStyle(getResources(), mDatePicker.getWindow());
            }
        });
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Matches the request code passed to requestPermissions in the commit handler.
            case 131313: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	Intent i = new Intent(getApplicationContext(), DeviceScanActivity.class);
                	i.putExtra("settings", true);
                	startActivity(i);
                	sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE"));
                    finish();
                } else {
                    // Denial shows the base class dialog, whose OK button finishes this screen.
                    showPermissionDeniedAlert();
                }
            }
            break;
        }
    }
	
	private void onMeasurementSystemChange(int checkedId) {
        switch (checkedId) {
            case R.id.imperial:
                isImperial = true;
                weightEditText.setHint(R.string.pounds);
                
                // Dividing here and multiplying in the metric case use the same factor, so a round
                // trip returns the starting value up to rounding.
                weightValue /= SportGearTracker.CONST_POUND_TO_KG;
               	break;
            case R.id.metric:
                isImperial = false;
                weightEditText.setHint(R.string.kg);
                
                weightValue *= SportGearTracker.CONST_POUND_TO_KG;
               	break;
        }
        
        // setText re-enters the weight watcher, so weightValue is re-parsed from the one-decimal
        // text and checked against the new unit's limits.
        if (weightValue > 0)
        	weightEditText.setText(String.format(Locale.getDefault(), "%.1f", weightValue));
	}
	
	@Override
	public ViewGroup getRootView() {
		// Root of the gender group's view tree, used by the base class font swap in onPostCreate
		// after onCreate has assigned gender.
		return (ViewGroup) gender.getRootView();
	}
	
	/**
	 * Each preference is written with its own commit(). With no radio button checked, that
	 * preference is left as it was. Weight is always written, so an invalid entry stores -1, while
	 * birth date is written only once it has been chosen or restored.
	 */
	private void saveAccountParameters() {
    	// gender
    	switch (gender.getCheckedRadioButtonId())
    	{
    	case R.id.male:
 	           PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
		           putString(getResources().getString(R.string.genderKey),
		        		   getResources().getString(R.string.maleKey)).commit();
    	break;
    	
    	case R.id.female:
	           PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
		           putString(getResources().getString(R.string.genderKey),
		        		   getResources().getString(R.string.femaleKey)).commit();
    	break;
    	}
    	
    	// measurementSystem
    	switch (measurementSystem.getCheckedRadioButtonId())
    	{
    	case R.id.imperial:
	           PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
		           putString(getResources().getString(R.string.measurementSystemKey),
		        		   getResources().getString(R.string.imperialKey)).commit();
    	break;
    	
    	case R.id.metric:
	           PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
		           putString(getResources().getString(R.string.measurementSystemKey),
		        		   getResources().getString(R.string.metricKey)).commit();
    	break;
    	}
    	
    	// weight
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
         putFloat(getResources().getString(R.string.weightKey),
        		 weightValue).commit();
        
        // birthDate
        if (birthDate > Long.MIN_VALUE)
	        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
		         putLong(getResources().getString(R.string.birthDateKey),
		        		 birthDate).commit();
    }
	
	// saved instance
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // A missing "date" key reads as Long.MIN_VALUE, no birth date chosen, and is ignored.
        long time = savedInstanceState.getLong("date", Long.MIN_VALUE);
        if (time > Long.MIN_VALUE)
        {
			this.birthDate = time;
			calendar.setTimeInMillis(time);
			agePicker.setText(sdf.format(calendar.getTime()));
        }
    }
    
    @Override
    protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Saves birthDate, so a date never picked or stored stays unchosen after recreation.
        savedInstanceState.putLong("date", birthDate);
    }
}
