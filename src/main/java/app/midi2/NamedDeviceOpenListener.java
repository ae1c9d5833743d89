/*
 * Completes an open begun by connectByName. connectDevice registers the device's ports; on success
 * the device becomes the controller's connected device and a localized connected message is
 * logged. Either way, an attached activity gets a ClassCreator posted to its uiHandler with the
 * outcome, the requested name and the connect flag.
 */
package app.midi2;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;

import com.sc.pianosightfree.R;

import app.midi.AppSettings;

import tasks.ClassCreator;

public final class NamedDeviceOpenListener implements MidiManager.OnDeviceOpenedListener {
    public final MidiController midiController;
    public final MidiDeviceInfo midiDeviceInfo;
    public final String name;
    public final boolean connect;

    public NamedDeviceOpenListener(MidiController midiController, MidiDeviceInfo midiDeviceInfo, String name, boolean connect) {
        this.midiController = midiController;
        this.midiDeviceInfo = midiDeviceInfo;
        this.name = name;
        this.connect = connect;
    }

    @Override
    public final void onDeviceOpened(MidiDevice midiDevice) {
        boolean success = MidiController.connectDevice(midiController, midiDevice);
        if (success) {
            // connectedDevice is replaced only on success, so a failed open leaves any earlier
            // connected device in place.
            midiController.connectedDevice = midiDevice;
            MidiController.appendLog(midiController, AppSettings.appContext.getString(R.string.device_connected) + MidiController.getDeviceName(midiDeviceInfo) + "\n");
        } else
            MidiController.appendLog(midiController, "\nFailed to connect device!");

        if (midiController.activity != null) {
            midiController.activity.uiHandler.post(new ClassCreator(midiController.activity, success, name, connect));
        }
    }
}
