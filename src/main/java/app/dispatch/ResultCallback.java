/*
 * Receives one yes-or-no outcome, such as whether waitForAck saw an ack in time.
 */
package app.dispatch;

public interface ResultCallback {
    void onResult(boolean success);
}
