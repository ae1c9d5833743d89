/*
 * Collects the devices reported by a Bluetooth LE scan into the lists of the owning
 * SongDetailActivity. Each device is added once, and its display name is added only when
 * MidiController does not already list that name.
 */
package app.ui2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.sc.pianosight.SongDetailActivity;

import app.midi2.MidiController;

public final class DeviceScanCallback extends ScanCallback {
    public final SongDetailActivity activity;

    public DeviceScanCallback(SongDetailActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onScanResult(int i, ScanResult scanResult) {
        BluetoothDevice device = scanResult.getDevice();
        // Checks the activity's device list first, so repeated scan results for one device are
        // ignored.
        boolean contains = this.activity.bluetoothDeviceAddresses.contains(device);
        SongDetailActivity songDetailActivity = this.activity;
        if (!contains) {
            songDetailActivity.bluetoothDeviceAddresses.add(device);
            String bluetoothName = MidiController.getInstance().getBluetoothName(device);
            if (!MidiController.getInstance().bluetoothNames.contains(bluetoothName)) {
                songDetailActivity.bluetoothDeviceNames.add(bluetoothName);
            }
        }
    }
}
