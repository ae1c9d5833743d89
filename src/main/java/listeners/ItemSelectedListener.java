package listeners;

import android.view.View;
import android.widget.AdapterView;

import com.sc.pianosight.BackupActivity;
import com.sc.pianosight.ExportActivity;

/**
 * A spinner choice on the backup screen (kind 2) or the export screen (kind 3). Kind 2: the output
 * location shows only when the backup is saved to a picked place, not shared (position 0). Kind 3:
 * the orientation shows only for PDF (position 2), and the MusicXML note only for MusicXML (1).
 */
public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final Object activity;
    public final int kind;

    public ItemSelectedListener(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 2:
                ((BackupActivity) activity).outputLocationLabel.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
                return;
            default:
                ExportActivity export = (ExportActivity) activity;
                export.orientationLabel.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                export.orientationSpinner.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                export.guideLabel.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
