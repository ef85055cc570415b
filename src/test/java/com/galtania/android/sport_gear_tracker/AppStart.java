package com.galtania.android.sport_gear_tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Starts the app as a phone's launcher would, with Robolectric as the phone, and prints what the
 * main screen shows. Run: mvn -q test -Dtest=AppStart [-Dstorage=DIR] (DIR: the phone's storage,
 * e.g. holding Android/data/com.galtania.android.sport_gear_tracker/files/user/detailed/ logs).
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() {
        // Without -Dstorage, the app runs on Robolectric's own storage.
        String storage = System.getProperty("storage");
        if (storage != null && !storage.isEmpty()) {
            ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
            // The app starts again on that storage (Robolectric made it before the storage was set).
            Phone.boot();
        }
        // A calendar content provider is registered under the com.android.calendar authority
        // before the main screen starts, so its queries find one.
        org.robolectric.Robolectric.setupContentProvider(android.provider.stand_in.CalendarProviderStandIn.class, "com.android.calendar");
        Activity activity = Phone.start();

        System.out.println("== " + Phone.app().getClass().getName() + " started " + activity.getClass().getName());
        // getActionBar is null with a theme that has no action bar.
        if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
            System.out.println("[action bar] " + activity.getActionBar().getTitle());
        }
        print(activity.getWindow().getDecorView(), "");
        System.out.println("[menu]");
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        // menu is null when the screen made no options menu. Hidden items are left out.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) System.out.println("  " + menu.getItem(i).getTitle());
        }
        // Only the latest dialog is printed, and only while it is showing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextView is checked first, so buttons print their text. Empty texts are skipped, and the
        // indent never grows with depth.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
