package tasks;

import android.view.View;

import app.midi.AppSettings;
import app.midi.ScoreHelper;

import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosightfree.R;

/**
 * Shows on the song screen how opening the MIDI device of the given name went. connect is true
 * when the user chose the device, and false when the screen reconnects the device saved before.
 */
public final class ClassCreator implements Runnable {
    public final SongDetailActivity activity;
    public final boolean success;
    public final String name;
    public final boolean connect;

    public ClassCreator(SongDetailActivity activity, boolean success, String name, boolean connect) {
        this.activity = activity;
        this.success = success;
        this.name = name;
        this.connect = connect;
    }

    @Override
    public final void run() {
        if (success) {
            // The name is saved, so the next song screen reconnects the same device.
            AppSettings.setConnectedMidiDeviceName(name);
            activity.connectionStatusView.setText(activity.getString(R.string.connected_piano_with_cable) + " " + name);
            activity.connectMidiDevicesButton.setText(activity.getString(R.string.disconnect));
            activity.chooseMidiDeviceContainer.setVisibility(View.GONE);
        } else if (connect) {
            ScoreHelper.showMessageDialog(activity, activity.getString(R.string.no_connected_piano_with_cable), null);
        }
        activity.refreshMidiState();
    }
}
