package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Stand-in for Google Play services' account chooser, the resolution of SIGN_IN_REQUIRED: lists
 * the device's Google accounts; picking one makes it the default account and finishes with
 * RESULT_OK. Leaving without a pick finishes with RESULT_CANCELED.
 */
public class AccountChooserActivity extends ListActivity {

    private Account[] accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Choose an account");
        accounts = AccountManager.get(this).getAccountsByType(DefaultAccount.ACCOUNT_TYPE);
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        DefaultAccount.set(this, accounts[position].name);
        setResult(RESULT_OK);
        finish();
    }
}
