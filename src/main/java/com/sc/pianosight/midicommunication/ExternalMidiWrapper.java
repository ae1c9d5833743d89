/*
 * Keeps a set of open Android MIDI devices, forwards note messages arriving from them to
 * MidiController, and sends note events to every open device. One shared instance is used, and
 * init must run first: it fetches the MidiManager, reopens every listed device and registers
 * add/remove callbacks on the main looper. Each opened device goes into midiDevices along with its
 * opened output ports, which feed processReceivingMidiData, and its input ports, which
 * sendMidiNoteEventToDevices writes to. Connect and disconnect messages build up in statusStr, and
 * the attached activity is asked to refresh when devices change.
 */
package com.sc.pianosight.midicommunication;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.os.Looper;

import com.sc.pianosightfree.R;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.render.helper.ApplicationData;

import app.midi2.MidiController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalMidiWrapper {
  /**
   * Status nibbles. The low four bits carry the channel, so incoming bytes are masked with 0xF0
   * before being compared with these.
   */
  private static final byte MIDI_NOTE_ON = (byte) 0x90;
  private static final byte MIDI_NOTE_OFF = (byte) 0x80;

  /**
   * Created on the first getInstance call and reused after that.
   */
  private static ExternalMidiWrapper INSTANCE = null;

  private SongDetailActivity activity;

  private MidiManager midiManager;
  private List<MidiDevice> midiDevices = new ArrayList<>();
  /**
   * Input ports take the bytes the app sends to the device. processDeviceOpened gives every device
   * it adds an entry here, even if the list is empty.
   */
  private Map<MidiDevice, List<MidiInputPort>> midiDeviceInputPortMap = new HashMap<>();
  /**
   * Output ports deliver bytes from the device. Each one has a receiver attached that forwards to
   * processReceivingMidiData.
   */
  private Map<MidiDevice, List<MidiOutputPort>> midiDeviceOutputPortMap = new HashMap<>();
  /**
   * Names, as built by getBluetoothDeviceName, of the Bluetooth devices opened through
   * connectToBluetoothDevice.
   */
  private List<String> bluetoothDeviceNames = new ArrayList<>();
  /**
   * Gains one line for each connect or disconnect. Only setStatusStr resets it.
   */
  private String statusStr = "";

  public static ExternalMidiWrapper getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new ExternalMidiWrapper();
    }
    return INSTANCE;
  }

  public String getLogStr() {
    String str = "Num of devices: " + midiDevices.size();
    for (MidiDevice device : midiDevices) {
      str += "\nDevice, num of input ports: " + device.getInfo().getInputPortCount() + ", num of output ports: " + device.getInfo().getOutputPortCount();
    }
    return str;
  }

  /**
   * A repeat call closes and forgets all devices opened before, then reopens the ones the
   * MidiManager lists now. Opening is asynchronous, so midiDevices fills only as the open
   * callbacks arrive on the main thread.
   */
  public void init() {
    midiManager = (MidiManager) ApplicationData.appContext.getSystemService(
        Context.MIDI_SERVICE);
    for (MidiDevice device : midiDevices) {
      closeDevice(device);
    }
    midiDevices.clear();
    midiDeviceInputPortMap.clear();
    midiDeviceOutputPortMap.clear();
    MidiDeviceInfo[] midiDeviceInfos = midiManager.getDevices();
    for (int i = 0; i < midiDeviceInfos.length; i++) {
      MidiDeviceInfo deviceInfo = midiDeviceInfos[i];
      connectToDevice(deviceInfo);
    }
    // Bluetooth names are cleared because those devices were just closed. They come back only
    // through connectToBluetoothDevice.
    bluetoothDeviceNames.clear();

    midiManager.registerDeviceCallback(new MidiManager.DeviceCallback() {
      @Override
      public void onDeviceAdded(MidiDeviceInfo info) {
        MidiDevice midiDevice = null;
        for (MidiDevice device : midiDevices) {
          if (device.getInfo() == info) {
            midiDevice = device;
            break;
          }
        }

        // Bluetooth devices are opened through connectToBluetoothDevice
        if (midiDevice == null) {
          // Only non-Bluetooth devices are opened here. A device that is already tracked is
          // skipped by the search above.
          if (info.getProperties().get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE) == null) {
            connectToDevice(info);
            if (activity != null) {
              activity.refreshMidiState();
            }
          }
        }
      }

      @Override
      public void onDeviceRemoved(MidiDeviceInfo info) {
        // Removing a Bluetooth device clears its name, so isBluetoothDeviceConnected returns false
        // until it reconnects.
        BluetoothDevice bluetoothDevice =
            info.getProperties().getParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
        if (bluetoothDevice != null) {
          // Uses the same naming rule as connectToBluetoothDevice, so the stored entry matches.
          bluetoothDeviceNames.remove(getBluetoothDeviceName(bluetoothDevice));
        }
        MidiDevice midiDevice = null;
        for (MidiDevice device : midiDevices) {
          if (device.getInfo().equals(info)) {
            midiDevice = device;
            break;
          }
        }

        if (midiDevice != null) {
          midiDevices.remove(midiDevice);
          closeDevice(midiDevice);
        }
        // Logged even when this class never opened the device.
        statusStr += (ApplicationData.appContext.getString(R.string.device_disconnected)
                      + getDeviceName(info) + "\n");
        if (activity != null) {
          activity.refreshMidiState();
        }
      }
    }, new Handler(Looper.getMainLooper()));
  }

  /**
   * The map entries are removed before the ports are closed, so neither map keeps ports for this
   * device afterwards. A device that was never mapped just gets device.close().
   */
  private void closeDevice(MidiDevice device) {
    List<MidiInputPort> inputPorts = midiDeviceInputPortMap.remove(device);
    List<MidiOutputPort> outputPorts = midiDeviceOutputPortMap.remove(device);
    try {
      if (inputPorts != null) {
        for (MidiInputPort port : inputPorts) {
          port.close();
        }
      }
      if (outputPorts != null) {
        for (MidiOutputPort port : outputPorts) {
          port.close();
        }
      }
      device.close();
    } catch (IOException e) {
    }
  }

  /**
   * The listener registers the device, then appends a connect line to statusStr. It does not
   * refresh the activity.
   */
  private void connectToDevice(final MidiDeviceInfo deviceInfo) {
    midiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
      @Override
      public void onDeviceOpened(MidiDevice device) {
        processDeviceOpened(device);
        statusStr += (ApplicationData.appContext.getString(R.string.device_connected)
            + getDeviceName(deviceInfo) + "\n");
      }
    }, new Handler(Looper.getMainLooper()));
  }

  /**
   * Once the device opens, its name is recorded so isBluetoothDeviceConnected reports true, and
   * the activity is refreshed.
   */
  public void connectToBluetoothDevice(final BluetoothDevice bluetoothDevice) {
    midiManager.openBluetoothDevice(bluetoothDevice, new MidiManager.OnDeviceOpenedListener() {
      @Override
      public void onDeviceOpened(MidiDevice device) {
        processDeviceOpened(device);
        bluetoothDeviceNames.add(getBluetoothDeviceName(bluetoothDevice));
        if (activity != null) {
          activity.refreshMidiState();
        }
      }
    }, new Handler(Looper.getMainLooper()));
  }

  public String getDeviceName(MidiDeviceInfo deviceInfo) {
    return (String) deviceInfo.getProperties().get(MidiDeviceInfo.PROPERTY_NAME);
  }

  public String getBluetoothDeviceName(BluetoothDevice bluetoothDevice) {
    // Falls back to the hardware address when the name is null or empty, so a nameless device
    // still gets a key.
    return (bluetoothDevice.getName() != null && bluetoothDevice.getName().length() > 0) ?
            bluetoothDevice.getName() : bluetoothDevice.getAddress();
  }

  public boolean isBluetoothDeviceConnected(String deviceName) {
    return bluetoothDeviceNames.contains(deviceName);
  }

  private void processDeviceOpened(MidiDevice device) {
    // A null device and a device already tracked are both ignored, so ports are never opened twice
    // for one device.
    if (device != null && !midiDevices.contains(device)) {
      midiDevices.add(device);
      List<MidiOutputPort> midiOutputPorts = new ArrayList<>();
      midiDeviceOutputPortMap.put(device, midiOutputPorts);
      for (int j = 0; j < device.getInfo().getOutputPortCount(); j++) {
        MidiOutputPort outputPort = device.openOutputPort(j);
        if (outputPort != null) {
          midiOutputPorts.add(outputPort);
          // Each opened output port gets its own receiver. Ports that return null are skipped.
          outputPort.connect(new MidiReceiver() {
            @Override
            public void onSend(byte[] data, int offset, int count, long timestamp)
                throws IOException {
              // Every message in the buffer is read.
              for (int end = offset + count; offset < end; offset++)
                processReceivingMidiData(data, offset, end - offset, timestamp);
            }
          });
        }
      }

      //Initailize all his available ports
      if (midiDeviceInputPortMap.get(device) == null) {
        midiDeviceInputPortMap.put(device, new ArrayList<MidiInputPort>());
      }
      List<MidiInputPort> midiInputPorts = midiDeviceInputPortMap.get(device);
      for (int j = 0; j < device.getInfo().getInputPortCount(); ++j) {
        MidiInputPort inputPort = device.openInputPort(j);
        if (inputPort != null) {
          midiInputPorts.add(inputPort);
        }
      }
    }
  }

  private void processReceivingMidiData(byte[] data, int offset, int count, long timestamp) {
    // Example: the bytes 0x93 0x3C 0x40 mask to 0x90, a note-on for note 60. The channel is not
    // passed on.
    byte command = (byte) (data[offset] & (byte) 0xF0);
    switch (command) {
      case MIDI_NOTE_ON:
        if (activity != null) {
          byte midiNum = data[offset + 1];
          byte velocity = data[offset + 2];
          // A note-on with velocity 0 counts as a note-off.
          if (velocity > 0) {
            MidiController.getInstance().sendNoteToActivity(midiNum, true);
          } else {
            MidiController.getInstance().sendNoteToActivity(midiNum, false);
          }
        }
        break;

      case MIDI_NOTE_OFF:
        if (activity != null) {
          byte midiNum = data[offset + 1];
          MidiController.getInstance().sendNoteToActivity(midiNum, false);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Every input port of every tracked device gets its own 3-byte message. An exception from one
   * port is swallowed, so the rest are still sent.
   */
  public void sendMidiNoteEventToDevices(boolean noteOn, byte channel, byte midiNum, byte velocity) {
    for (int i = 0; i < midiDevices.size(); ++i) {
      MidiDevice midiDevice = midiDevices.get(i);
      List<MidiInputPort> inputPorts = midiDeviceInputPortMap.get(midiDevice);
      for (MidiInputPort port : inputPorts) {
        byte[] buffer = new byte[32];
        // In this branch a release is sent as a note-on with velocity 0. Example: noteOn false,
        // channel 2, note 60 gives 0x92 0x3C 0x00, while the other branch gives 0x82 0x3C followed
        // by the given velocity.
        if (ApplicationData.isBEEPianoApp()) {
          byte command = (byte) (MIDI_NOTE_ON | channel);
          buffer[0] = command;
          buffer[1] = midiNum;
          buffer[2] = noteOn ? velocity : 0;
        } else {
          byte command = (byte) (noteOn ? MIDI_NOTE_ON | channel : MIDI_NOTE_OFF | channel);
          buffer[0] = command;
          buffer[1] = midiNum;
          buffer[2] = velocity;
        }
        // Only the first three bytes of the 32-byte buffer are sent.
        int numBytes = 3;
        try {
          port.send(buffer, 0, numBytes);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * The activity is asked to refresh when devices change. While it is null, incoming notes are
   * dropped instead of forwarded.
   */
  public void setActivity(SongDetailActivity activity) {
    this.activity = activity;
  }

  public int getDevicesCount() {
    return midiDevices.size();
  }

  public String getStatusStr() {
    return statusStr;
  }

  /**
   * Lets callers replace or clear the accumulated connection log.
   */
  public void setStatusStr(String statusStr) {
    this.statusStr = statusStr;
  }
}
