/*
 * List preference that shows its own scrollable radio-button dialog instead of the standard one.
 * The selected value is cached in the value field, which is read from preferences at construction.
 * Checking a radio button writes the value to default shared preferences, closes the dialog and
 * calls the change listener.
 */
package com.galtania.android.sport_gear_tracker.gui.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Style;

public class CustomListPreference extends ListPreference 
{
	/**
	 * Cached selection; toString returns it.
	 */
	CharSequence value;
	
	public CustomListPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// Reads the value under getKey() from default shared preferences, with an empty string
		// when nothing is stored yet.
		value = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
	}

	@Override
	protected void onClick() 
	{
		showDialog();
	}
	
	private void showDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getTitle());
		ScrollView scrollView = new ScrollView(getContext());
		final RadioGroup radioGroup = new RadioGroup(getContext());
		scrollView.addView(radioGroup);
		float density = Style.getDensity();
		radioGroup.setPadding((int)(10*density), 0, (int)(10*density), 0);
		builder.setView(scrollView);
		builder.setNeutralButton(android.R.string.cancel, null);
		// The dialog is shown before the buttons are added; because the radio group is already
		// part of its view, the buttons appear in the open dialog.
		final Dialog d = builder.show();
		final Window window = d.getWindow();
		final Resources res = getContext().getResources();
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		ViewGroup.LayoutParams radioLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// entryValues is indexed alongside entries, so it must have at least as many items.
		for(int i = 0; i < entries.length; i++)
		{
			final CharSequence title = entries[i];
			final CharSequence value = entryValues[i];
			RadioButton radioButton = new RadioButton(getContext());
			radioButton.setLayoutParams(radioLayoutParams);
			radioButton.setText(title);
			// The current value is checked before the listener is attached, so preselecting it
			// stores nothing. Entries that are not selected are dimmed to dark gray.
			if(value.equals(this.value)) radioButton.setChecked(true);
			else radioButton.setTextColor(res.getColor(R.color.dark_gray));
			radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					CustomListPreference.this.value = value;
					PreferenceManager
							.getDefaultSharedPreferences(getContext())
							.edit()
							.putString(getKey(), value.toString())
							.apply();
					d.dismiss();
					// The listener receives the preference itself, not the new value.
					callChangeListener(CustomListPreference.this);
				}
			});
			radioGroup.addView(radioButton); 
		}
		// Styling runs last, once the dialog window and its content exist.
		Style.changeDialogStyle(res, window);
	}
	
	@Override
	public String toString() 
	{
		return value.toString();
	}
	
}
