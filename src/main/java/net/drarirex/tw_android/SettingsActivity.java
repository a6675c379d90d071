/*
 * Hosts the three preference screens: each activity sets its own layout and, on creation, puts a
 * new fragment from SettingsFragment into that layout's container, so the screens differ only in
 * layout and fragment. The main screen's fragment starts the custom and account activities. Each
 * activity here closes itself when any options menu item is selected.
 */
package net.drarirex.tw_android;

import android.os.Bundle;
import android.view.MenuItem;

public class SettingsActivity extends android.support.v7.app.c {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        // A fresh fragment replaces whatever the container holds on every onCreate, including
        // after recreation, so a fragment restored from savedInstanceState is swapped out.
        SettingsFragment settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.pref_frag_id, settingsFragment).commit();
        g().a(true);
    }

    public static class CustomSettingsActivity extends android.support.v7.app.c {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.custom_settings_layout);

            SettingsFragment.CustomSettingsFragment customSettingsFragment = new SettingsFragment.CustomSettingsFragment();
            getFragmentManager().beginTransaction().replace(R.id.pref_frag_id_custom, customSettingsFragment).commit();

            g().a(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            finish();
            return true;
        }
    }

    public static class AccountSettingsActivity extends android.support.v7.app.c {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.account_settings_layout);

            SettingsFragment.AccountSettingsFragment accountSettingsFragment = new SettingsFragment.AccountSettingsFragment();
            getFragmentManager().beginTransaction().replace(R.id.pref_frag_id_account, accountSettingsFragment).commit();

            g().a(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            finish();
            return true;
        }
    }

    /**
     * Every item, not only the up button, finishes the activity and reports the selection as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

}
