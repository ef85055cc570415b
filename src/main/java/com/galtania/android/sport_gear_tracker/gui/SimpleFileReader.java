/*
 * Shows a text file as plain lines: the path comes from an intent extra, and each line is appended
 * to one TextView.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class SimpleFileReader extends UIParentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_file_reader);
		
		TextView tv = (TextView) findViewById(R.id.text_reader);
		
		String historyFileName = getIntent().getStringExtra("com.galtania.android.sport_gear_tracker.gui.ParentActivity.EXTRA_HISTORY_FILE_NAME");
		try (FileInputStream fis = new FileInputStream(historyFileName);
			 LineNumberReader lnr = new LineNumberReader(new InputStreamReader(fis))) {
			
			String result;
			// Each line is added with "\n", rebuilding the whole text once per line; on
			// IOException the stack trace is printed and any lines already read stay shown.
			while ((result = lnr.readLine()) != null)
				tv.setText(tv.getText() + result + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ViewGroup getRootView() {
		return null;
	}
	
}
