// Stand-in for Android's MIDI service and a USB MIDI keyboard on it, which Robolectric lacks.
package app.midi2;

import android.bluetooth.BluetoothDevice;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the MIDI service and one keyboard on it: the real MidiManager, MidiDevice and
 * MidiInputPort run over it; what the app sends lands in a file, and play() sends keys from the
 * keyboard's output port to the receivers the app connected.
 */
@Implements(MidiOutputPort.class)
public class FakeMidiKeyboard {
    public static final List<MidiReceiver> receivers = new ArrayList<>();
    public static File sent;

    /** Publishes the MIDI service with one USB keyboard of that name attached. */
    public static void publish(String name) throws IOException {
        receivers.clear();
        sent = File.createTempFile("midi-in", ".bin");
        FileOutputStream input = new FileOutputStream(sent);
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1, new String[1], new String[1], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        IMidiDeviceServer server = new IMidiDeviceServer.Default() {
            public FileDescriptor openInputPort(IBinder token, int port) {
                try {
                    return input.getFD();
                } catch (IOException e) {
                    return null;
                }
            }

            public FileDescriptor openOutputPort(IBinder token, int port) {
                return new FileDescriptor();
            }

            public MidiDeviceInfo getDeviceInfo() {
                return info;
            }
        };
        ShadowServiceManager.addBinderService("midi", IMidiManager.class, new IMidiManager.Default() {
            public MidiDeviceInfo[] getDevices() {
                return new MidiDeviceInfo[] {info};
            }

            public void openDevice(IBinder token, MidiDeviceInfo device, IMidiDeviceOpenCallback callback) throws android.os.RemoteException {
                callback.onDeviceOpened(server, new Binder());
            }

            public void openBluetoothDevice(IBinder token, BluetoothDevice device, IMidiDeviceOpenCallback callback) throws android.os.RemoteException {
                callback.onDeviceOpened(server, new Binder());
            }
        });
    }

    /** The keyboard plays: one or more messages, sent together from its output port. */
    public static void play(int... message) {
        byte[] bytes = new byte[message.length];
        for (int i = 0; i < message.length; i++) {
            bytes[i] = (byte) message[i];
        }
        for (MidiReceiver receiver : receivers) {
            try {
                receiver.send(bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The MIDI messages the app has sent to the keyboard, each as its unsigned bytes. */
    public static List<List<Integer>> received() throws IOException {
        // Each packet is a type byte, the message and an 8-byte timestamp.
        byte[] packets = Files.readAllBytes(sent.toPath());
        List<List<Integer>> messages = new ArrayList<>();
        for (int i = 0; i < packets.length; i += messages.get(messages.size() - 1).size() + 9) {
            int length = (packets[i + 1] & 0xe0) == 0xc0 ? 2 : 3;
            List<Integer> message = new ArrayList<>();
            for (int j = 0; j < length; j++) {
                message.add(packets[i + 1 + j] & 0xff);
            }
            messages.add(message);
        }
        return messages;
    }

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int port) {
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        receivers.add(receiver);
    }

    @Implementation
    protected void close() {
    }
}
