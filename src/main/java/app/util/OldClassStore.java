package app.util;

import android.view.View;
import android.widget.RadioButton;

import com.sc.pianosight.SongDetailActivity;

import java.util.ArrayList;

/**
 * One radio button of the song screen's list of MIDI devices: picking it makes its device the one
 * to connect and unchecks the others.
 */
public final class OldClassStore implements View.OnClickListener {
    public final SongDetailActivity activity;
    public final String deviceName;
    public final ArrayList radioButtons;
    public final RadioButton radioButton;

    public OldClassStore(SongDetailActivity activity, String deviceName, ArrayList radioButtons, RadioButton radioButton) {
        this.activity = activity;
        this.deviceName = deviceName;
        this.radioButtons = radioButtons;
        this.radioButton = radioButton;
    }

    @Override
    public final void onClick(View view) {
        activity.selectedDeviceAddress = deviceName;
        for (Object button : radioButtons) {
            ((RadioButton) button).setChecked(button == radioButton);
        }
    }
}
