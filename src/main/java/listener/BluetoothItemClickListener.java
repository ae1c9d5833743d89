package listener;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import app.midi2.BluetoothOpenListener;
import app.midi2.MidiController;

import com.sc.pianosight.SongDetailActivity;

/**
 * Opens the Bluetooth MIDI device picked in the song screen's list of found devices. The list
 * shows names, so the device is found again by its name among the devices the scan saw.
 */
public final class BluetoothItemClickListener implements AdapterView.OnItemClickListener {
    public final SongDetailActivity activity;
    public final int kind;

    public BluetoothItemClickListener(SongDetailActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = (String) activity.bluetoothDeviceNames.get(position);
        MidiController controller = MidiController.getInstance();
        for (Object item : activity.bluetoothDeviceAddresses) {
            BluetoothDevice device = (BluetoothDevice) item;
            if (name != null && name.equals(controller.getBluetoothName(device))) {
                controller.midiManager.openBluetoothDevice(device, new BluetoothOpenListener(controller, device),
                        new Handler(Looper.getMainLooper()));
                activity.bluetoothDevicesContainer.setVisibility(View.GONE);
                return;
            }
        }
    }
}
