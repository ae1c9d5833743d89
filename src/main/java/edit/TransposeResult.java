package edit;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The changes that Score.transposeTo works out, not yet applied: one TransposedStaff per staff and
 * then the key of the score. flags holds "allNotesTransposed", false when some note had no
 * spelling in its new key. Each change is itself a TransposeResult; rebuild applies it.
 */
public class TransposeResult {
    public ArrayList staves;
    public HashMap flags;

    public void rebuild() {
        for (Object change : staves) {
            ((TransposeResult) change).rebuild();
        }
    }
}
