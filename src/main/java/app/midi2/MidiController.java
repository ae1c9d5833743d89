/*
 * Central MIDI state for the app, reached through getInstance. init lists attached devices through
 * DeviceListCallback. connectByName opens the devices whose names match, and
 * NamedDeviceOpenListener then calls connectDevice, which opens the input ports and attaches a
 * NoteReceiver to each output port. Incoming notes come back through sendNoteToActivity, while the
 * two send methods write to every stored input port, and each step appends progress text to log.
 */
package app.midi2;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Handler;
import android.os.Looper;

import com.sc.pianosight.SongDetailActivity;

import app.midi.AppSettings;

import app.ui2.NoteHighlightTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MidiController {
    public String log;
    public MidiManager midiManager;
    /**
     * NamedDeviceOpenListener sets this after connectDevice succeeds; isConnected only tests it
     * for null.
     */
    public MidiDevice connectedDevice;
    /**
     * Holds the devices whose ports connectDevice opened; each one has a list in both port maps,
     * and the send methods rely on that.
     */
    public ArrayList<MidiDevice> devices;
    public HashMap<MidiDevice, List<MidiInputPort>> inputPortsByDevice;
    public HashMap<MidiDevice, List<MidiOutputPort>> outputPortsByDevice;
    /**
     * deviceInfos and deviceNames are filled together, so a name's index is also its info's index,
     * as connectByName assumes.
     */
    public ArrayList<MidiDeviceInfo> deviceInfos;
    public ArrayList<String> deviceNames;
    public ArrayList<String> bluetoothNames;
    public SongDetailActivity activity;
    public static MidiController instance;

    public MidiController() {
    }

    public static void appendLog(MidiController controller, String text) {
        controller.log = controller.log + text;
    }

    public static String getDeviceName(MidiDeviceInfo deviceInfo) {
        return (String) deviceInfo.getProperties().get(MidiDeviceInfo.PROPERTY_NAME);
    }

    /**
     * Returns null when BLUETOOTH_CONNECT is not granted, the device name when it is non-empty,
     * and otherwise the hardware address. Any exception, such as a null activity failing the
     * permission check, gives an empty string.
     */
    public final String getBluetoothName(BluetoothDevice bluetoothDevice) {
        try {
            if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED)
                return null;
            if (bluetoothDevice.getName() != null && bluetoothDevice.getName().length() > 0) {
                return bluetoothDevice.getName();
            } else {
                return bluetoothDevice.getAddress();
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Only this path creates the collections and asks the system for the MIDI devices. A
     * controller built directly has them null.
     */
    public static MidiController getInstance() {
        if (instance == null) {
            MidiController controller = new MidiController();
            controller.devices = new ArrayList<>();
            controller.inputPortsByDevice = new HashMap<>();
            controller.outputPortsByDevice = new HashMap<>();
            controller.deviceInfos = new ArrayList<>();
            controller.deviceNames = new ArrayList<>();
            controller.bluetoothNames = new ArrayList<>();
            controller.log = "";
            instance = controller;
            // init runs only after every collection exists, because the replayed onDeviceAdded
            // calls write into deviceInfos and deviceNames and read devices.
            controller.init();
        }
        return instance;
    }

    /**
     * Lists the devices already attached and keeps the list current as devices come and go.
     */
    public final void init() {
        // AppSettings.appContext must be set before the first getInstance call; without a MIDI
        // service, no callback is registered and the lists stay empty.
        midiManager = (MidiManager) AppSettings.appContext.getSystemService(Context.MIDI_SERVICE);
        if (midiManager == null) {
            return;
        }
        DeviceListCallback callback = new DeviceListCallback(this);
        MidiDeviceInfo[] attached = midiManager.getDevices();
        if (attached != null) {
            for (MidiDeviceInfo deviceInfo : attached) {
                callback.onDeviceAdded(deviceInfo);
            }
        }
        midiManager.registerDeviceCallback(callback, new Handler(Looper.getMainLooper()));
    }

    public final boolean isConnected() {
        return connectedDevice != null;
    }

    /**
     * The open finishes asynchronously in NamedDeviceOpenListener. Any exception, such as one from
     * a null midiManager, is swallowed and leaves the rest of the list unvisited.
     */
    public final void connectByName(String name, boolean connect) {
        try {
            ArrayList<MidiDeviceInfo> midiDeviceInfos = deviceInfos;
            ArrayList<String> midiDeviceInfoNames = deviceNames;

            log += "\nmidiDeviceInfoNames.size() = " + midiDeviceInfoNames.size();
            log += "\nmidiDeviceInfos.size() = " + midiDeviceInfos.size();

            // For example, "Stage Piano 1" and "Stage Piano 2" share the ten characters "Stage
            // Pian", so they match; names of ten characters or fewer must be equal. The loop does
            // not stop at a match, so several devices can be opened.
            for (int i = 0; i < midiDeviceInfoNames.size(); i++) {
                String deviceName = midiDeviceInfoNames.get(i);
                log += "\nDevice name: " + deviceName;
                // devices match when their names are equal or their first ten characters agree
                if (name != null && deviceName != null && (name.equals(deviceName) || name.length() > 10 && deviceName.length() > 10
                        && name.substring(0, 10).equals(deviceName.substring(0, 10)))) {
                    log += "\nFound device!";
                    MidiDeviceInfo midiDeviceInfo = midiDeviceInfos.get(i);
                    midiManager.openDevice(midiDeviceInfo, new NamedDeviceOpenListener(this, midiDeviceInfo, name, connect), new Handler(Looper.getMainLooper()));
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void sendNoteToActivity(int midiNote, boolean noteOn) {
        log += "\nMidi note event: " + midiNote + " - " + noteOn;
        SongDetailActivity detailActivity = activity;
        // Notes reach the activity only while its practiceMode is non-zero, and the highlight runs
        // later through the activity's uiHandler.
        if (detailActivity != null && detailActivity.practiceMode != 0) {
            detailActivity.uiHandler.post(new NoteHighlightTask(detailActivity, noteOn, midiNote));
        }
    }

    public final void sendMidiNoteEventToDevices(byte channel, byte note, byte velocity, boolean turnOn) {
        log += "\nsendMidiNoteEventToDevices. midiDevices.size() = " + devices.size();
        ArrayList<MidiDevice> midiDevices = devices;
        for (int i = 0; i < midiDevices.size(); i++) {
            MidiDevice midiDevice = midiDevices.get(i);
            List<MidiInputPort> inputPorts = inputPortsByDevice.get(midiDevice);
            if (inputPorts.size() == 0)
                log += "\nNo input ports to sent MIDI events";
            for (MidiInputPort inputPort : inputPorts) {
                byte[] buffer = new byte[32];
                // The status byte is 0x90 or 0x80 with the channel in the low nibble, so channel 2
                // turned on gives 0x92, and the channel must stay within 0 to 15. Only the first
                // three of the 32 bytes are sent.
                buffer[0] = (byte) (turnOn ? 0x90 | channel : 0x80 | channel);
                buffer[1] = note;
                buffer[2] = velocity;
                // A failed send to one port is ignored, and the other ports still get the message.
                try {
                    inputPort.send(buffer, 0, 3);
                } catch (Exception ex) {

                }
            }
        }
    }

    public final void sendProgramChange(byte channel, byte instrument) {
        for (int i = 0; i < devices.size(); i++) {
            MidiDevice midiDevice = devices.get(i);
            List<MidiInputPort> inputPorts = inputPortsByDevice.get(midiDevice);
            for (MidiInputPort inputPort : inputPorts) {
                byte[] buffer = new byte[32];
                // A program change is status 0xC0 plus the channel, followed by one instrument
                // byte; for example, channel 0 and instrument 5 send C0 05.
                buffer[0] = (byte) (0xC0 | channel);
                buffer[1] = instrument;
                try {
                    inputPort.send(buffer, 0, 2);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns true without opening anything when the device is null or already listed. Input ports
     * open all or nothing: if any comes back null, the ports already opened and the device are
     * closed, and false is returned with the maps untouched.
     */
    public static boolean connectDevice(MidiController controller, MidiDevice device) {
        ArrayList<MidiDevice> midiDevices = controller.devices;
        HashMap<MidiDevice, List<MidiOutputPort>> midiSenders = controller.outputPortsByDevice;
        HashMap<MidiDevice, List<MidiInputPort>> midiInputPorts = controller.inputPortsByDevice;

        if (device == null || midiDevices.contains(device))
            return true;

        ArrayList<MidiInputPort> ports = new ArrayList<>();
        for (int i = 0; i < device.getInfo().getInputPortCount(); i++) {
            MidiInputPort port = device.openInputPort(i);
            if (port == null) {
                controller.log += "Input port is null";
                for (MidiInputPort opened : ports) {
                    try {
                        opened.close();
                    } catch (IOException e) {
                    }
                }
                try {
                    device.close();
                } catch (IOException e) {
                }
                return false;
            }
            ports.add(port);
        }

        controller.log += "\nInput ports: " + device.getInfo().getInputPortCount();
        if (midiInputPorts.get(device) == null)
            midiInputPorts.put(device, new ArrayList<>());
        midiInputPorts.get(device).addAll(ports);

        if (midiSenders.get(device) == null)
            midiSenders.put(device, new ArrayList<>());
        List<MidiOutputPort> senders = midiSenders.get(device);
        for (int i = 0; i < device.getInfo().getOutputPortCount(); i++) {
            MidiOutputPort sender = device.openOutputPort(i);
            // Output ports that fail to open are skipped without failing the connect, and each
            // opened port feeds its own NoteReceiver.
            if (sender == null)
                continue;
            sender.connect(new NoteReceiver(controller));
            senders.add(sender);
        }
        controller.log += "\nAdded device!";
        // The device is listed only after both maps hold its ports, so the send loops find lists
        // for every device.
        midiDevices.add(device);
        return true;
    }
}
