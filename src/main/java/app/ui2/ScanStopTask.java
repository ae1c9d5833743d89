/*
 * Runnable for SongDetailActivity with three kinds. Kind 0 hides the beat position indicator, and
 * kind 1 posts a DispatchTask onto the activity's UI handler. Any other kind ends a Bluetooth
 * device scan and then shows either the list of devices found or a no-devices message.
 */
package app.ui2;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosightfree.R;

public final class ScanStopTask implements Runnable {
    public final SongDetailActivity activity;
    public final int kind;

    public ScanStopTask(SongDetailActivity songDetailActivity, int i) {
        this.kind = i;
        this.activity = songDetailActivity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // 8 is View.GONE.
                activity.beatPositionIndicatorText.setVisibility(8);
                return;
            case 1:
                this.activity.uiHandler.post(new DispatchTask(this, 0));
                return;
            default:
                SongDetailActivity songDetailActivity = this.activity;
                // isConnected is cleared even when the scan permission is missing and the scan is
                // left running.
                songDetailActivity.isConnected = false;
                // 0 is PackageManager.PERMISSION_GRANTED, so stopScan is called only when
                // BLUETOOTH_SCAN is granted.
                if (songDetailActivity.checkSelfPermission("android.permission.BLUETOOTH_SCAN") == 0) {
                    songDetailActivity.bleScanner.stopScan(songDetailActivity.midiListener);
                    // With at least one device name, the cover is hidden and the list is redrawn.
                    // With none, only the status text changes and the cover stays.
                    if (songDetailActivity.bluetoothDeviceNames.size() > 0) {
                        songDetailActivity.bluetoothDevicesCover.setVisibility(8);
                        songDetailActivity.bluetoothDeviceList.invalidateViews();
                        return;
                    } else {
                        songDetailActivity.bluetoothSearchStatusText.setText(songDetailActivity.getString(R.string.no_devices_found));
                        return;
                    }
                }
                return;
        }
    }
}
