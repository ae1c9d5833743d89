package app.dispatch;

/**
 * Told whether the connection to a resolved class service succeeded; message holds the error otherwise.
 */
public interface StatusCallback {

    void onConnectResult(String message, boolean succeeded);
}
