/*
 * Checks the settings screens under Robolectric against shared preferences, emulated external
 * storage and the static SettingsFragment.remoteConfigJson. The helpers build activities, find
 * entries by key and fire their click listeners, then drain the main looper so posted work and
 * dialogs settle. click returns whatever activity the click started. Remote loading is served by a
 * local HttpServer on a free port, and the tests poll because RemoteSettingsLoader fetches on its
 * own thread. Calling settings() again after a change shows what a newly opened screen restores
 * from preferences.
 */
package net.drarirex.tw_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the settings screen, each from the screen that the launcher starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same default preferences the app reads; Robolectric resets them for each test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Robolectric's emulated external storage, where tweak files are created and Export writes its
     * Tweakware folder.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    /**
     * remoteConfigJson is static, so unlike preferences it outlives a test. Clearing it also stops
     * loadRemote's wait from ending early on a body left by an earlier test.
     */
    @Before
    public void forgetRemoteConfig() {
        SettingsFragment.remoteConfigJson = "";
    }

    /**
     * setup() runs the lifecycle through resume, so fragments and their preference screens exist
     * when this returns.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Activity settings() {
        return open(SettingsActivity.class, null);
    }

    /**
     * frame is the id of the fragment container, which differs per screen: pref_frag_id,
     * pref_frag_id_custom or pref_frag_id_account.
     */
    private static Preference entry(Activity screen, int frame, String key) {
        return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(frame)).findPreference(key);
    }

    private static CharSequence summary(Activity screen, String key) {
        return entry(screen, R.id.pref_frag_id, key).getSummary();
    }

    /**
     * Runs everything queued on the main looper, such as dialog shows and results the loader posts
     * back.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the listener directly rather than through a view. Returns the next activity the screen
     * started and takes it off the shadow's queue, or null when none was started.
     */
    private static Intent click(Activity screen, String key) {
        Preference entry = entry(screen, R.id.pref_frag_id, key);
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Presses a button on the most recent dialog, then drains the looper so the listener's work,
     * such as a toast, is done before asserting.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * The file name is added to the Import summary only when the stored path names an existing
     * file: the same path gives the plain summary first, then "(saved.twk)" once the file exists
     * and a new screen is opened.
     */
    @Test
    public void opensWithFiveEntriesUpAndImportSummaryOnlyForAnExistingFile() throws Exception {
        File tweak = new File(storage, "saved.twk");
        prefs.edit().putString("imported_config", tweak.getPath()).commit();
        Activity screen = settings();
        // Counts the entries in the group that holds accountSettings.
        assertEquals(5, entry(screen, R.id.pref_frag_id, "accountSettings").getParent().getPreferenceCount());
        // The mask leaves only the home-as-up bit to decide the check.
        assertTrue((((AppCompatActivity) screen).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Import a tweak file", summary(screen, "importSettings"));
        // Created after the first screen opened, so only the second, freshly built screen can see
        // it.
        tweak.createNewFile();
        assertEquals("Import a tweak file (saved.twk)", summary(settings(), "importSettings"));
    }

    @Test
    public void entriesOpenTheCustomAndAccountScreens() {
        Activity screen = settings();
        // The target screen is built from the very intent the entry sent, so the test follows the
        // app's own navigation.
        Activity custom = open(SettingsActivity.CustomSettingsActivity.class, click(screen, "customSettings"));
        for (String key : List.of("CONNECTION_MODE", "SERVER_PORT", "HOST_HEADER", "HEADER_LINE", "REVERSE_PROXY", "PROXY_HOST", "PROXY_PORT")) {
            assertNotNull(key, entry(custom, R.id.pref_frag_id_custom, key));
        }
        Activity account = open(SettingsActivity.AccountSettingsActivity.class, click(screen, "accountSettings"));
        assertNotNull(entry(account, R.id.pref_frag_id_account, "REMOTE_URL"));
    }

    /**
     * Each of the three screens, opened on its own without an intent, finishes when its home (up)
     * item is pressed.
     */
    @Test
    public void upClosesEachScreen() {
        for (Class<? extends Activity> type : List.of(SettingsActivity.class,
                SettingsActivity.CustomSettingsActivity.class, SettingsActivity.AccountSettingsActivity.class)) {
            Activity screen = open(type, null);
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(type.getName(), screen.isFinishing());
        }
    }

    @Test
    public void exportWritesTheEncryptedTweakOnlyAfterYesAndToastsAFailure() throws Exception {
        prefs.edit().putString("SERVER_PORT", "443").putString("HOST_HEADER", "example.org").putBoolean("REVERSE_PROXY", true).commit();
        Activity screen = settings();
        File folder = new File(storage, "Tweakware");
        // A plain file named Tweakware sits where export needs its folder, so the first export
        // fails and toasts.
        folder.createNewFile();
        click(screen, "exportSettings");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Failed to export Tweak. Try again later", ShadowToast.getTextOfLatestToast());
        // With the file deleted, export can create the folder itself. A No must not create it, as
        // the next check shows.
        folder.delete();
        click(screen, "exportSettings");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(folder.exists());
        click(screen, "exportSettings");
        answer(DialogInterface.BUTTON_POSITIVE);
        File[] exported = folder.listFiles();
        // Exactly one file is expected, and the success toast names it after a newline.
        assertEquals(1, exported.length);
        assertEquals("Tweak exported succesfully\n" + exported[0].getName(), ShadowToast.getTextOfLatestToast());
        byte[] data = Files.readAllBytes(exported[0].toPath());
        // Mirrors CryptoUtil: the SHA-256 of the key string is the AES key, the first 16 bytes are
        // the IV and the rest is ciphertext.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("EXPORT_KEY_PLACEHOLDER".getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        // Entries left unset still appear: "0" for connection_mode and header_line, and empty
        // strings for the proxy fields. The boolean is written as the string "true".
        assertEquals("{\"connection_mode\":\"0\",\"server_port\":\"443\",\"host_header\":\"example.org\",\"header_line\":\"0\","
                + "\"reverse_proxy\":\"true\",\"proxy_host\":\"\",\"proxy_port\":\"\"}", new String(cipher.doFinal(data, 16, data.length - 16)));
    }

    @Test
    public void importStoresThePickedFileAndIgnoresACancelledPick() throws Exception {
        new File(storage, "a.twk").createNewFile();
        new File(storage, "b.twk").createNewFile();
        // Granted before the screen opens; the click is then expected to start the picker at once,
        // as the checks below assert.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = settings();
        Intent intent = click(screen, "importSettings");
        assertEquals(MyFilePickerActivity.class.getName(), intent.getComponent().getClassName());
        // Four picker extras checked in one string: single selection, no folder creation, mode 0
        // and a start path at external storage.
        assertEquals("false false 0 " + storage, intent.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", true) + " "
                + intent.getBooleanExtra("nononsense.intent.ALLOW_CREATE_DIR", true) + " "
                + intent.getIntExtra("nononsense.intent.MODE", -1) + " " + intent.getStringExtra("nononsense.intent.START_PATH"));

        // A cancelled result with no data must leave both the preference and the summary
        // unchanged.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains("imported_config"));
        assertEquals("Import a tweak file", summary(screen, "importSettings"));

        // Built from the intent Import sent, so the picker uses those extras.
        Activity picker = open(MyFilePickerActivity.class, intent);
        RecyclerView list = picker.findViewById(android.R.id.list);
        // The list fills in on its own schedule. The loop waits up to about 2 s (200 × 10 ms) for
        // at least three rows, sleeping to let that work run and idling to apply it.
        for (int i = 0; i < 200 && list.getChildCount() < 3; i++) {
            Thread.sleep(10);
            idle();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // Selects only the row whose text1 reads b.twk.
            if (((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().equals("b.twk")) {
                list.getChildAt(i).performClick();
            }
        }
        picker.findViewById(com.nononsenseapps.filepicker.R.id.nnf_button_ok).performClick();
        // Hands the picker's result code and data back to the settings screen, as Android would
        // when the picker finishes.
        shadowOf(screen).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Stored as a canonical path, so it is compared with the file's canonical form.
        assertEquals(new File(storage, "b.twk").getCanonicalPath(), prefs.getString("imported_config", null));
        // The toast quotes the name after a newline, while the summary puts it in parentheses.
        assertEquals("Tweak imported succesfully\n\"b.twk\"", ShadowToast.getTextOfLatestToast());
        assertEquals("Import a tweak file (b.twk)", summary(screen, "importSettings"));
        // A newly opened screen restores the same summary from preferences.
        assertEquals("Import a tweak file (b.twk)", summary(settings(), "importSettings"));
    }

    /** Serves body here (nothing when null) at REMOTE_URL, clicks Remote settings, waits for the answer. */
    private void loadRemote(Activity screen, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for REMOTE_URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path answers 200 with body. The length is counted in chars, which equals bytes
            // only for ASCII bodies like those used here.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        prefs.edit().putString("REMOTE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        // For null, the server stops before the click, so the fetch finds nothing listening and
        // fails.
        if (body == null) {
            server.stop(0);
        }
        click(screen, "remoteSettings");
        // Waits up to about 5 s, until the static holds this body or any toast has shown.
        // equals(null) is never true, so a null body ends only by the failure toast, and a body
        // that never lands there and brings no toast waits out the full time.
        for (int i = 0; i < 500 && !SettingsFragment.remoteConfigJson.equals(body) && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        server.stop(0);
    }

    /**
     * The config's name field becomes the Remote settings summary, and a newly opened screen
     * restores it.
     */
    @Test
    public void remoteConfigNameBecomesTheSummaryAndIsRestored() throws Exception {
        Activity screen = settings();
        loadRemote(screen, "{\"name\": \"Night tweak\"}");
        assertEquals("Night tweak", summary(screen, "remoteSettings"));
        assertEquals("Night tweak", summary(settings(), "remoteSettings"));
    }

    /**
     * Neither a non-JSON body nor JSON without a name changes what a new screen shows, and a
     * failed load toasts and leaves the open screen as it was.
     */
    @Test
    public void remoteConfigThatIsNotJsonHasNoNameOrFailsLeavesTheSummary() throws Exception {
        Activity screen = settings();
        CharSequence before = summary(screen, "remoteSettings");
        for (String body : List.of("not json", "{\"server\": \"x\"}")) {
            loadRemote(screen, body);
            // The body is the assertion message, so a failure names which case broke.
            assertEquals(body, before, summary(settings(), "remoteSettings"));
        }
        loadRemote(screen, null);
        assertEquals("Failed to load remote settings. Try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(before, summary(screen, "remoteSettings"));
    }
}
