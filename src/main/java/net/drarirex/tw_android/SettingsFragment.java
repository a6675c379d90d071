/*
 * Builds the main settings screen from R.xml.settings and routes clicks on five preference keys
 * through onPreferenceClick. Two keys open the sub-screen activities, one opens a file picker
 * whose result onActivityResult stores, one writes the current connection settings to an encrypted
 * file, and one fetches a remote configuration. The picked path lives in default SharedPreferences
 * under imported_config, and the fetched JSON lives in the static remoteConfigJson, which outlives
 * fragment instances. onCreate reads both back to restore the import and remote summaries.
 */
package net.drarirex.tw_android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.crypto.util.CryptoUtil;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Shown by SettingsActivity.CustomSettingsActivity; it only inflates R.xml.custom and attaches
     * no listeners.
     */
    public static class CustomSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.custom);
        }
    }

    /**
     * Shown by SettingsActivity.AccountSettingsActivity; it only inflates R.xml.account and
     * attaches no listeners.
     */
    public static class AccountSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.account);
        }
    }

    /**
     * Fetched again from PreferenceManager in onCreate, onActivityResult and the export handler
     * before each use.
     */
    SharedPreferences sharedPrefs;
    /**
     * Ties the file picker launched for importSettings to the result handled in onActivityResult.
     */
    final int importRequestCode = 10;
    private RemoteSettingsLoader remoteLoader = null;
    /**
     * Static, so a fetched configuration survives this fragment being recreated; an empty string
     * means none has been received.
     */
    public static String remoteConfigJson = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed pick for this fragment's own request is handled, so a cancelled picker
        // leaves the stored path and summary unchanged.
        if (requestCode == importRequestCode && resultCode == Activity.RESULT_OK) {
            // The picker returns a Uri, which is turned into a File so its path can be stored.
            File selectedTweak = Utils.getFileForUri(data.getData());
            sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());

            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Only the path is saved, not the file's content; onCreate later checks that this path
            // still exists before showing it.
            editor.putString("imported_config", selectedTweak.toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();

            Toast.makeText(getActivity(), "Tweak imported succesfully\n\"" + selectedTweak.getName() + "\"", Toast.LENGTH_SHORT).show();

            // Appends the file name to the summary, for example " (my.twk)", so the choice is
            // visible without reopening the screen.
            getPreferenceManager().findPreference("importSettings").setSummary(getString(R.string.import_summary) + " (" + selectedTweak.getName() + ")");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // All five keys share this fragment as listener, and onPreferenceClick dispatches on the
        // key, so each key here must match a case there.
        getPreferenceManager().findPreference("accountSettings").setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference("customSettings").setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference("exportSettings").setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference("importSettings").setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference("remoteSettings").setOnPreferenceClickListener(this);

        sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        // A missing key yields an empty path, whose File does not exist, so the summary stays at
        // its default until a file is imported.
        File fileStorePath = new File(sharedPrefs.getString("imported_config", ""));

        if (fileStorePath.exists()) {
            getPreferenceManager().findPreference("importSettings").setSummary(getString(R.string.import_summary) + " (" + fileStorePath.getName() + ")");
        }

        // Restores the remote summary from the last fetched JSON; malformed JSON or a missing or
        // empty name leaves the default summary.
        if (!remoteConfigJson.equals("")) {
            try {
                JSONObject json = new JSONObject(remoteConfigJson);
                if (!json.optString("name").equals("")) {
                    getPreferenceManager().findPreference("remoteSettings").setSummary(json.optString("name"));
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "customSettings":
                Intent customIntent = new Intent();
                customIntent.setClassName(getActivity(), SettingsActivity.CustomSettingsActivity.class.getName());
                // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target
                // activity in this task instead of stacking a second one.
                customIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(customIntent);
                break;
            case "accountSettings":
                Intent accountIntent = new Intent();
                accountIntent.setClassName(getActivity(), SettingsActivity.AccountSettingsActivity.class.getName());
                accountIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(accountIntent);
                break;
            case "importSettings":
                // The picker allows one existing file, no new folders, and starts at external
                // storage; its result comes back to onActivityResult with importRequestCode.
                final Intent importIntent = new Intent(getActivity(), MyFilePickerActivity.class);
                importIntent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                importIntent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                importIntent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
                importIntent.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(importIntent, importRequestCode);
                break;
            case "exportSettings":
                // Nothing is written until the user confirms this dialog; the No handler does
                // nothing.
                android.support.v7.app.b.a alert = new android.support.v7.app.b.a(getActivity(), R.style.AppCompatAlertDialogStyle);
                alert.a("Export Tweak");
                alert.b("Do you want to Export current custom Tweak?");
                alert.b(android.R.drawable.ic_dialog_alert);
                alert.a("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Collects the connection settings into JSON with fixed defaults, for
                        // example server_port "8080" when SERVER_PORT was never set; REVERSE_PROXY
                        // is read as a boolean and exported as the text "true" or "false".
                        JSONObject tweakJSON = new JSONObject();
                        sharedPrefs = PreferenceManager
                                .getDefaultSharedPreferences(getActivity());

                        try {
                            tweakJSON.put("connection_mode", sharedPrefs.getString("CONNECTION_MODE", "0"));
                            tweakJSON.put("server_port", sharedPrefs.getString("SERVER_PORT", "8080"));
                            tweakJSON.put("host_header", sharedPrefs.getString("HOST_HEADER", ""));
                            tweakJSON.put("header_line", sharedPrefs.getString("HEADER_LINE", "0"));
                            tweakJSON.put("reverse_proxy", sharedPrefs.getBoolean("REVERSE_PROXY", false) + "");
                            tweakJSON.put("proxy_host", sharedPrefs.getString("PROXY_HOST", ""));
                            tweakJSON.put("proxy_port", sharedPrefs.getString("PROXY_PORT", ""));

                            // The time uses underscores instead of colons and ends with the AM/PM
                            // marker; two exports within the same second get the same name, and
                            // FileOutputStream replaces the earlier file.
                            CharSequence timeStamp = DateFormat.format("MM-dd-yyyy-h_mm_ss_aa", System.currentTimeMillis());

                            CryptoUtil.encrypt(tweakJSON.toString().getBytes(),"EXPORT_KEY_PLACEHOLDER");

                            File directory = new File(Environment.getExternalStorageDirectory(), "Tweakware");
                            // mkdirs is tried only when the directory is absent, and its failure
                            // becomes an IOException so the catch below reports it.
                            if (!directory.exists() && !directory.mkdirs()) {
                                throw new IOException("Failed to create directory");
                            }

                            File saveFilePath = new File(directory, timeStamp.toString() + ".twk");

                            // The exported tweak is stored encrypted
                            try (BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(saveFilePath))) {
                                // The stream is closed when this block ends, also when the write
                                // fails, before the success toast is shown.
                                buf.write(CryptoUtil.encrypt(tweakJSON.toString().getBytes(),"EXPORT_KEY_PLACEHOLDER"));
                            }

                            Toast.makeText(getActivity(), "Tweak exported succesfully\n" + timeStamp.toString() + ".twk", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            // Failures in JSON building, directory creation, encryption or writing
                            // all end here with the same message.
                            Toast.makeText(getActivity(), "Failed to export Tweak. Try again later", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alert.b("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.c();
                break;
            case "remoteSettings":
                // Each click creates a new loader and replaces the previous one held in the field.
                remoteLoader = new RemoteSettingsLoader(getActivity(), new RemoteSettingsCallback() {
                    @Override
                    public void onConfigReceived(String jsonString) {
                        // Stored before parsing, so even JSON that fails to parse is kept;
                        // onCreate then skips it without showing anything.
                        remoteConfigJson = jsonString;
                        try {
                            JSONObject json = new JSONObject(jsonString);
                            if (!json.optString("name").equals("")) {
                                getPreferenceManager().findPreference("remoteSettings").setSummary(json.optString("name"));
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                remoteLoader.load();
                break;
        }
        // Every key, including one not matched above, is reported as handled.
        return true;
    }
}
