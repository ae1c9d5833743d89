/*
 * Finishes opening a Bluetooth MIDI device. The controller registers the device's ports, the
 * device's display name is added to the controller's Bluetooth list, and an attached activity
 * redraws its MIDI state.
 */
package app.midi2;

import android.bluetooth.BluetoothDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;

public final class BluetoothOpenListener implements MidiManager.OnDeviceOpenedListener {
    public final MidiController midiController;
    public final BluetoothDevice bluetoothDevice;

    public BluetoothOpenListener(MidiController midiController, BluetoothDevice bluetoothDevice) {
        this.midiController = midiController;
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public final void onDeviceOpened(MidiDevice midiDevice) {
        MidiController.connectDevice(midiController, midiDevice);
        // getBluetoothName can return null without the connect permission, or an empty string on
        // error.
        midiController.bluetoothNames.add(midiController.getBluetoothName(bluetoothDevice));
        if (midiController.activity != null) {
            midiController.activity.refreshMidiState();
        }
    }
}
