package app.notation;

/**
 * The app's accompaniment helpers, which R8 had merged into a support-library class.
 */
public final class AccompanimentHelper {
    private AccompanimentHelper() {
    }

    /**
     * The chord of the bar's first voice that starts at tick, or null when none starts there.
     */
    public static NoteChord chordStartingAt(Measure measure, int tick) {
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
