/*
 * Single-method callback, which RemoteSettingsLoader calls only with a non-null body.
 */
package net.drarirex.tw_android;

/**
 * Receives the body of a remote config that RemoteSettingsLoader fetched, on the main thread.
 */
public interface RemoteSettingsCallback {
    void onConfigReceived(String jsonString);
}
