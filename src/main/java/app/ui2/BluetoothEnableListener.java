/*
 * Bridges two callbacks to SongDetailActivity: a connect result is forwarded to the activity's UI
 * handler as a JoinClassResultRunnable, and onFinished asks the system to turn Bluetooth on.
 */
package app.ui2;

import android.content.Intent;

import app.dispatch.StatusCallback;
import app.midi.DialogCallback;

import com.sc.pianosight.SongDetailActivity;

public final class BluetoothEnableListener implements DialogCallback, StatusCallback {
    public final SongDetailActivity activity;

    public BluetoothEnableListener(SongDetailActivity songDetailActivity) {
        this.activity = songDetailActivity;
    }

    @Override
    public void onConnectResult(String str, boolean z) {
        // The result is passed on with kind 1; WelcomeSubscriptionListener posts the same runnable
        // with kind 2.
        this.activity.uiHandler.post(new JoinClassResultRunnable(this, z, str, 1));
    }

    @Override
    public void onFinished() {
        // The answer comes back to SongDetailActivity.onActivityResult with request code 2, so
        // that code must stay distinct from the activity's other request codes.
        this.activity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 2);
    }
}
