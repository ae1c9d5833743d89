package keyedit;

import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.Score;
import app.notation.Staff;
import edit.TransposeResult;

import java.util.ArrayList;

/**
 * A key change: of a staff, whose bars in oldKeys.get(i) (and the staff itself) go to
 * newKeys.get(i), or of a score, which goes to key.
 */
public final class StaffTransposition extends TransposeResult {
    public Staff staff;
    public ArrayList oldKeys;
    public ArrayList newKeys;
    public Score score;
    public KeySignature key;

    public StaffTransposition() {
    }

    public StaffTransposition(Score score, KeySignature key) {
        this.score = score;
        this.key = key;
    }

    @Override
    public void rebuild() {
        if (score != null) {
            score.keySignature = key;
            return;
        }
        for (Object bar : staff.bars) {
            Measure measure = (Measure) bar;
            int index = oldKeys.indexOf(measure.keySignature);
            if (index != -1) {
                measure.keySignature = (KeySignature) newKeys.get(index);
            }
        }
        int index = oldKeys.indexOf(staff.keySignature);
        if (index != -1) {
            staff.keySignature = (KeySignature) newKeys.get(index);
        }
    }
}
