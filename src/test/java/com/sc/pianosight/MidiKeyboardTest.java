package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.media.midi.MidiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import app.midi.AppSettings;
import app.midi2.FakeMidiKeyboard;
import app.midi2.MidiController;

import com.sc.pianosightfree.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

/** A MIDI keyboard on USB or Bluetooth is listed and connected on the song screen, its keys are scored and the screen plays to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeMidiKeyboard.class)
public class MidiKeyboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SongDetailActivity song;

    /** A USB keyboard is attached; Ode to Joy opens as the song library opens its free songs. */
    @Before
    public void openSong() throws Exception {
        FakeMidiKeyboard.publish("Test USB MIDI Keyboard");
        song = ScreenFlow.openSong("Ode to Joy");
    }

    @Test
    public void usbKeyboardIsConnectedItsKeysScoredAndPracticeReleasesThemOnIt() throws Exception {
        song.connectMidiDevicesButton.performClick();
        ViewGroup line = (ViewGroup) song.midiDeviceChooserGroup.getChildAt(0);
        assertEquals("Test USB MIDI Keyboard", ((TextView) line.getChildAt(1)).getText().toString());
        line.getChildAt(0).performClick();
        song.findViewById(R.id.btnOKChooseMidiDevice).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(song.getString(R.string.disconnect), song.connectMidiDevicesButton.getText().toString());
        assertEquals("Test USB MIDI Keyboard", AppSettings.connectedMidiDeviceName);

        song.findViewById(R.id.rbRightHand).performClick();
        song.findViewById(R.id.btnPracticeFreeTime).performClick();
        int note = (Integer) song.songPlayer.leftPitches.get(0);
        FakeMidiKeyboard.play(0x90, note, 100);
        ShadowLooper.idleMainLooper();
        assertEquals(1, song.correctCount);
        assertTrue(FakeMidiKeyboard.received().contains(Arrays.asList(0x80, note, 32)));
        // The key's release and the next key arrive in one buffer: both are read.
        int next = (Integer) song.songPlayer.leftPitches.get(0);
        FakeMidiKeyboard.play(0x80, note, 0, 0x90, next, 100);
        ShadowLooper.idleMainLooper();
        assertEquals(2, song.correctCount);
    }

    /** A USB keyboard with a short name, chosen in the list, is connected. */
    @Test
    public void usbKeyboardWithAShortNameIsConnected() throws Exception {
        FakeMidiKeyboard.publish("USB Piano");
        // The app asks the MIDI service afresh, as a new process does, rather than the one it kept from the first start.
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService(Context.MIDI_SERVICE, app.createConfigurationContext(app.getResources().getConfiguration()).getSystemService(MidiManager.class));
        song = ScreenFlow.openSong("Ode to Joy");
        song.connectMidiDevicesButton.performClick();
        ViewGroup line = (ViewGroup) song.midiDeviceChooserGroup.getChildAt(0);
        assertEquals("USB Piano", ((TextView) line.getChildAt(1)).getText().toString());
        line.getChildAt(0).performClick();
        song.findViewById(R.id.btnOKChooseMidiDevice).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(song.getString(R.string.disconnect), song.connectMidiDevicesButton.getText().toString());
        assertEquals("USB Piano", AppSettings.connectedMidiDeviceName);
    }

    @Test
    public void bluetoothKeyboardFoundByTheScanIsOpened() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice keyboard = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(keyboard).setName("BLE Piano");
        song.bluetoothConnectButton.performClick();
        for (ScanCallback callback : shadowOf(song.bleScanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(keyboard, null, -40, 0));
        }
        // The scan stops after 5 seconds and the list shows what it found.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(shadowOf(song.bleScanner).getScanCallbacks().isEmpty());
        assertEquals("BLE Piano", song.bluetoothDeviceList.getItemAtPosition(0));

        shadowOf(song.bluetoothDeviceList).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("BLE Piano"), MidiController.getInstance().bluetoothNames);
        assertEquals(1, FakeMidiKeyboard.receivers.size());
    }
}
