/*
 * Edit-text preference that stores numbers instead of strings: the weight key is kept as a float
 * and every other key as an int. persistString parses the typed text, and getPersistedString turns
 * the stored number back into text for the editor. getSummary shows the stored value, with a unit
 * for weight. showDialog restyles the dialog and, for weight, preloads a one-decimal value with a
 * decimal keypad.
 */
package com.galtania.android.sport_gear_tracker.gui.preference;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Window;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Style;

import java.util.Locale;

public class CustomEditTextPreference extends EditTextPreference 
{

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    protected void showDialog(Bundle state) {
        // The dialog exists only after super.showDialog, so styling and field changes must follow
        // it.
        super.showDialog(state);
		Resources res = getContext().getResources();
		Window window = getDialog().getWindow();
        Style.changeDialogStyle(res, window);
        if(getKey().equals(getContext().getResources().getString(R.string.weightKey)))
        {
            // Overwrites the text the superclass filled in, so a stored 72.25 shows as 72.3.
            getEditText().setText(getFormattedWeightValue());
            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }

    @Override
	protected String getPersistedString(String defaultReturnValue) {
		// A key with nothing stored yields "-1" for both kinds.
		return isFloat()
                ? String.valueOf(getPersistedFloat(-1))
                : String.valueOf(getPersistedInt(-1));
	}

    @Override
    public CharSequence getSummary() 
    {
    	String prefix = "";
    	if(getKey().equals(getContext().getResources().getString(R.string.weightKey)))
        {
            // Example: a stored 70 gives "70.0" followed by the lb or kg string, depending on the
            // unit setting.
            return new StringBuilder().append(getFormattedWeightValue())
                    .append(SportGearTracker.isImperial()
                            ? getContext().getString(R.string.lb)
                            : getContext().getString(R.string.kg))
                    .toString();
    	}
        else if (getKey().equals(getContext().getResources().getString(R.string.zeroNumberKey)))
            return prefix + PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(getContext().getResources().getString(R.string.zeroNumberKey), 10);
        else if (getKey().equals(getContext().getResources().getString(R.string.connectTimeoutKey)))
            return prefix + PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(getContext().getResources().getString(R.string.connectTimeoutKey), 120);
        else if (getKey().equals(getContext().getResources().getString(R.string.upperHRLimitKey)))
            return prefix + PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(getContext().getResources().getString(R.string.upperHRLimitKey), 180);
        else if (getKey().equals(getContext().getResources().getString(R.string.lowerHRLimitKey)))
            return prefix + PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(getContext().getResources().getString(R.string.lowerHRLimitKey), 80);

		return "";
	}

    private String getFormattedWeightValue() {
        float oldWeight = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat(getContext().getResources().getString(R.string.weightKey), 0f);
        // Locale.US fixes the decimal separator as '.', which persistString can parse back.
        return String.format(Locale.US, "%.1f", oldWeight);
    }

    @Override
	protected boolean persistString(String value) 
	{
        // Accept a comma as decimal separator
        value = value.replaceAll(",", ".");

        // Stays false when parsing fails, so nothing is stored. For example, "1,234" for an int
        // key is rewritten to "1.234", which Integer.valueOf rejects.
        boolean result = false;
        try {
            // Empty input is stored as 0.
            result = isFloat()
                    ? persistFloat(value.isEmpty() ? 0f : Float.valueOf(value))
                    : persistInt(value.isEmpty() ? 0 : Integer.valueOf(value));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
		return result;
	}

    /**
     * Weight is the only key treated as a float.
     */
    private boolean isFloat() {
        return getKey().equals(getContext().getResources().getString(R.string.weightKey));
    }
}
