package android.support.v4.media.session;

import app.notation.Measure;
import app.notation.NoteChord;

/**
 * The app's accompaniment helpers that R8 merged into a support-library class.
 */
public final class a_2 {
    private a_2() {
    }

    /**
     * The chord of the bar's first voice that starts at tick, or null when none starts there.
     */
    public static NoteChord o(Measure measure, int tick) {
        int start = 0;
        for (NoteChord chord : measure.notes) {
            if (start == tick) {
                return chord;
            }
            start += chord.getLength();
        }
        return null;
    }
}
