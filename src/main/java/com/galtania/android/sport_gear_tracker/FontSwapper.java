/*
 * Contract pairing a font swap operation with access to a root ViewGroup.
 */
package com.galtania.android.sport_gear_tracker;

import android.view.ViewGroup;

public interface FontSwapper {

    void swapFont();

    ViewGroup getRootView();
}
