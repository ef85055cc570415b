/*
 * Shared base for the app's screens, adding setup and helpers to Activity. onCreate installs
 * SGTExceptionHandler as the default uncaught exception handler before the platform setup.
 * onPostCreate swaps fonts on the view tree each subclass returns from getRootView, so a subclass
 * must build its views in onCreate. Attached fragments are tracked through weak references and
 * filtered on demand, and one Handler times page indicator hiding. The other helpers build a
 * Bluetooth state filter, make http and https text clickable, and show a permission dialog that
 * closes the screen.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.Application;
import com.galtania.android.sport_gear_tracker.FontSwapper;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.SGTExceptionHandler;
import com.galtania.android.sport_gear_tracker.service.BluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Style;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UIParentActivity extends Activity implements FontSwapper {
	/**
	 * Holds the most recently shown permission dialog.
	 */
	AlertDialog permissionDeniedAlertDialog;
	/**
	 * A Google Fit sign-in screen is showing and its result has not come back yet.
	 */
	protected boolean fitAuthInProgress;
	/**
	 * Weak references let detached fragments be collected. Entries are never removed here;
	 * getActiveFragments skips cleared or no-longer-added ones and returns a new list on each
	 * call.
	 */
	private final List<WeakReference<Fragment>> attachedFragments = new ArrayList<>();
	/**
	 * How long a page indicator stays visible after a touch, in ms.
	 */
	protected static final long PAGE_INDICATOR_SHOW_TIME = 2000L;
	private final Handler pageIndicatorHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each screen created replaces the default handler with one built around that screen.
		Thread.setDefaultUncaughtExceptionHandler(new SGTExceptionHandler(UIParentActivity.this));
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass onCreate has set its content, so getRootView can reach the built
		// views.
		swapFont();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		attachedFragments.add(new WeakReference<>(fragment));
	}

	/**
	 * The fragments attached to this screen that are still added.
	 */
	protected List<Fragment> getActiveFragments() {
		List<Fragment> activeFragments = new ArrayList<>();
		for (WeakReference<Fragment> reference : attachedFragments) {
			Fragment fragment = reference.get();
			if (fragment != null && fragment.isAdded()) {
				activeFragments.add(fragment);
			}
		}
		return activeFragments;
	}

	/**
	 * Shows the page indicator and hides it again when showTime ms have passed since the last call.
	 */
	protected void showPageIndicator(final CirclePageIndicator pageIndicator, long showTime) {
		// One Handler serves every indicator on this screen, so any call cancels a pending hide,
		// even one for another indicator. Calling at 0 ms and again at 1500 ms with 2000 hides it
		// at 3500 ms.
		pageIndicatorHandler.removeCallbacksAndMessages(null);
		pageIndicator.setVisibility(View.VISIBLE);
		pageIndicatorHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndicator.setVisibility(View.INVISIBLE);
			}
		}, showTime);
	}

	protected void showPageIndicator(CirclePageIndicator pageIndicator) {
		showPageIndicator(pageIndicator, PAGE_INDICATOR_SHOW_TIME);
	}

	/**
	 * The connection states of the Bluetooth service that a screen waiting for it listens to.
	 */
	protected static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Broadcasts match these actions only by exact string equality.
		intentFilter.addAction("ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION_GATT_READY_TO_USE");
		intentFilter.addAction("ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK");
		return intentFilter;
	}

	@Override
	public void swapFont() {
		swapFont(getRootView());
	}
	
	public void swapFont(ViewGroup rootView) {
		((Application)getApplication()).swapFont(rootView, getActionBar());
	}

	protected void processTextViewLinks(TextView textView){
		CharSequence text = textView.getText();

		// A link ends at the first whitespace (space or line break), so trailing punctuation such as
		// a period becomes part of the URL.
		Pattern linkPattern = Pattern.compile("https?://\\S*");
		Matcher matcher = linkPattern.matcher(text);

		// Spans are set on a copy of the text, which then replaces the original; the
		// LinkMovementMethod is what makes the spans react to taps.
		SpannableString ss = new SpannableString(text);

		while (matcher.find()) {
			final String link = text.subSequence(matcher.start(), matcher.end()).toString();
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					startActivity(browserIntent);
				}
			};
			ss.setSpan(clickableSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(ss);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	protected void showPermissionDeniedAlert() {
		// The static flag is cleared before the dialog appears.
		BluetoothLeService.showLostConnectionAlert = false;
		AlertDialog.Builder connectionDialogBuilder = new AlertDialog.Builder(UIParentActivity.this);
		// Not cancelable, so only OK closes it, and OK also finishes the activity.
		connectionDialogBuilder.setCancelable(false);
		connectionDialogBuilder.setTitle(R.string.caution);
		connectionDialogBuilder.setMessage(R.string.permissionIsRequired);
		connectionDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		permissionDeniedAlertDialog = connectionDialogBuilder.show();
		Style.changeDialogStyle(getResources(), permissionDeniedAlertDialog.getWindow());
	}

}
