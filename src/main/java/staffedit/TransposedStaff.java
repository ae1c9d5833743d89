package staffedit;

import app.notation.Staff;
import edit.TransposeResult;

import java.util.ArrayList;

/**
 * The changes of one staff: its notes, chord symbols and keys. After they are applied, the staff
 * keeps only the accidentals that its keys do not give (Staff.relinkGroups).
 */
public final class TransposedStaff extends TransposeResult {
    public Staff staff;
    public ArrayList changes;

    @Override
    public void rebuild() {
        for (Object change : changes) {
            ((TransposeResult) change).rebuild();
        }
        staff.relinkGroups();
    }
}
