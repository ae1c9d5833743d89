/*
 * Keeps the controller's lists of available MIDI devices current as the system reports devices
 * appearing and disappearing. An added device that is not Bluetooth appends its info and its name
 * to two lists, which connectByName reads in step by index. A removal closes any ports and device
 * the controller opened, drops the info and the name, logs a localized disconnect message and asks
 * an attached activity to refresh.
 */
package app.midi2;

import android.bluetooth.BluetoothDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;

import com.sc.pianosightfree.R;

import app.midi.AppSettings;

import java.io.IOException;
import java.util.ArrayList;

public final class DeviceListCallback extends MidiManager.DeviceCallback {
    public final MidiController midiController;

    public DeviceListCallback(MidiController midiController) {
        super();
        this.midiController = midiController;
    }

    @Override
    public final void onDeviceAdded(MidiDeviceInfo midiDeviceInfo) {
        ArrayList<MidiDeviceInfo> midiDeviceInfos = midiController.deviceInfos;
        MidiController.appendLog(midiController, "\nNew device added");
        MidiDevice device = null;

        // This compares info objects by identity, while onDeviceRemoved uses equals.
        for (MidiDevice tempDevice : midiController.devices) {
            if (tempDevice.getInfo() == midiDeviceInfo) {
                device = tempDevice;
                break;
            }
        }

        // Bluetooth devices carry this property and are not listed here; BluetoothOpenListener
        // puts their names in bluetoothNames instead.
        boolean isBluetoothDevice = midiDeviceInfo.getProperties().get("bluetooth_device") != null;
        if (device == null && !isBluetoothDevice) {
            // The contains check stops a repeated report of the same info from adding a second
            // info and name.
            if (!midiDeviceInfos.contains(midiDeviceInfo)) {
                midiDeviceInfos.add(midiDeviceInfo);
                String name = MidiController.getDeviceName(midiDeviceInfo);
                midiController.deviceNames.add(name);

                MidiController.appendLog(midiController, "\nAdded device info name: " + name);
            } else
                MidiController.appendLog(midiController, "\nDevice info name has been added!");
        }
    }

    @Override
    public final void onDeviceRemoved(MidiDeviceInfo midiDeviceInfo) {
        // Removing a Bluetooth device clears its own name; other devices keep theirs.
        BluetoothDevice bluetoothDevice = midiDeviceInfo.getProperties().getParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
        if (bluetoothDevice != null)
            midiController.bluetoothNames.remove(midiController.getBluetoothName(bluetoothDevice));
        MidiDevice device = null;

        MidiController.appendLog(midiController, "\nDevice removed!");
        for (MidiDevice midiDevice : midiController.devices) {
            if (midiDevice.getInfo().equals(midiDeviceInfo)) {
                device = midiDevice;
                break;
            }
        }

        if (device != null) {
            midiController.devices.remove(device);
            try {
                // Each removed port list is closed in turn; an IOException from any close skips
                // the remaining closes and device.close.
                for (MidiInputPort port : midiController.inputPortsByDevice.remove(device)) port.close();
                for (MidiOutputPort port : midiController.outputPortsByDevice.remove(device)) port.close();
                device.close();
            } catch (IOException e) {
            }
        }
        // The info and the name are removed even when no open device matched, and names.remove
        // drops only the first equal string.
        midiController.deviceInfos.remove(midiDeviceInfo);
        midiController.deviceNames.remove(MidiController.getDeviceName(midiDeviceInfo));

        MidiController.appendLog(midiController, AppSettings.appContext.getString(R.string.device_disconnected) + MidiController.getDeviceName(midiDeviceInfo) + "\n");

        if (midiController.activity != null) {
            midiController.activity.refreshMidiState();
        }
    }
}
