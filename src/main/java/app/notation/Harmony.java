package app.notation;

import com.sc.pianosight.model.music.Accidental;

import java.io.Serializable;

/**
 * A chord symbol: root and optional bass as step names (STEP_NAMES) with their accidentals, and
 * the chord kind. kind is one-based (1 major, 2 minor, 3 augmented, 4 diminished, 5 dominant
 * seventh ... 14 suspended second, 15 suspended fourth ... 24 minor 13th); KIND_ORDER gives the
 * kind of each name of ScoreImporter.chordTypeNames, in that order.
 */
public final class Harmony implements Serializable {
    public static final String[] STEP_NAMES = {"C", "D", "E", "F", "G", "A", "B"};
    public static final int[] STEP_SEMITONES = {0, 2, 4, 5, 7, 9, 11};
    public static final int[] KIND_ORDER = {1, 2, 3, 4, 5, 6, 7, 16, 17, 18, 8, 9, 10, 11, 12, 13, 19, 20, 21, 22, 23,
            24, 14, 15};

    public String rootStep;
    public Accidental rootAlter = Accidental.NONE;
    public String bassStep;
    public Accidental bassAlter = Accidental.NONE;
    public int kind = 1;
    public boolean add9;

    public Harmony() {
    }

    public Harmony(int kind) {
        this.kind = kind;
    }

    /**
     * The index of the root in STEP_NAMES (0 for C).
     */
    public final byte rootStep() {
        return stepIndex(rootStep);
    }

    /**
     * The index of the bass in STEP_NAMES; the bass must be set.
     */
    public final byte bassStep() {
        return stepIndex(bassStep);
    }

    private static byte stepIndex(String step) {
        for (byte index = 0; index < STEP_NAMES.length; index++) {
            if (STEP_NAMES[index].equalsIgnoreCase(step)) {
                return index;
            }
        }
        return 0;
    }
}
