/*
 * Loads in two hops. load() reads the address on the calling thread and starts a new thread for
 * the blocking fetch. The result is then posted to the main looper, where it goes either to the
 * callback or to a failure toast. Each call starts its own thread, so overlapping loads may finish
 * in any order.
 */
package net.drarirex.tw_android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the config at REMOTE_URL (set on the Account screen) off the main thread and hands its body
 * to the callback on it; a failed load toasts instead.
 */
public class RemoteSettingsLoader {
    private final Context context;
    private final RemoteSettingsCallback callback;

    public RemoteSettingsLoader(Context context, RemoteSettingsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void load() {
        // Read before the thread starts, so changing REMOTE_URL later doesn't affect a load
        // already running; when it is unset the empty string makes new URL throw, and the load
        // fails.
        final String address = PreferenceManager.getDefaultSharedPreferences(context).getString("REMOTE_URL", "");
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String body = fetch(address);
                // Posting to the main looper keeps the callback and Toast on the UI thread, since
                // Toast needs a Looper thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (body != null) {
                            callback.onConfigReceived(body);
                        } else {
                            Toast.makeText(context, "Failed to load remote settings. Try again later", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Gives the whole body only for a 200 answer; any other code or any exception gives null.
     */
    private static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The \A delimiter matches only at the input's start, so next() returns the
                    // entire stream as a single token.
                    return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                }
            } finally {
                // Frees the connection both after a read and after a non-200 code.
                connection.disconnect();
            }
        } catch (Exception e) {
            // No address, no answer or an empty body: the load failed.
        }
        return null;
    }
}
