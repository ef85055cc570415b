/*
 * Single-method callback interface that is handed a Fragment.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments;

import android.app.Fragment;

public interface OnViewCreatedListener {
    void onViewCreated(Fragment fragment);
}
