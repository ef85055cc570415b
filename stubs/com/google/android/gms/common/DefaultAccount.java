package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Google account that Google Play services signs this app's clients in with.
 * Until one is chosen or cleared it is the device's first Google account, as on a phone set up
 * with one; it lives in the stand-in's own preferences.
 */
public final class DefaultAccount {

    public static final String ACCOUNT_TYPE = "com.google";
    private static final String KEY = "defaultAccount";

    private DefaultAccount() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gms.stand_in", Context.MODE_PRIVATE);
    }

    /** The default account's name, or null when there is none. */
    public static String get(Context context) {
        SharedPreferences preferences = preferences(context);
        if (preferences.contains(KEY)) {
            String name = preferences.getString(KEY, "");
            return name.isEmpty() ? null : name;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0].name;
    }

    public static void set(Context context, String name) {
        preferences(context).edit().putString(KEY, name).apply();
    }

    public static void clear(Context context) {
        set(context, "");
    }
}
