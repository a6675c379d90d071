/*
 * Runs the app as a launcher would and asserts nothing. It asks the package manager for the launch
 * intent, then builds whatever activity that intent names through its lifecycle. Finally it prints
 * each top-level entry of that activity's preference fragment, as its title or as "title:
 * summary".
 */
package net.drarirex.tw_android;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (mvn -q test -Dtest=Launch): Robolectric, the host here, starts the manifest's launcher
 * activity as Android would, and the settings screen's entries are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("net.drarirex.tw_android");
        // The class name comes from the intent, so the manifest picks the screen; setup() takes
        // the activity through to resumed and visible.
        Activity activity = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        // Requires the launched activity to host a PreferenceFragment under pref_frag_id;
        // otherwise this lookup or cast ends the run with an exception.
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.pref_frag_id)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference entry = screen.getPreference(i);
            System.out.println(entry.getSummary() == null ? entry.getTitle() : entry.getTitle() + ": " + entry.getSummary());
        }
    }
}
