package app.notation;

import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.SingleNote;

import java.io.Serializable;

/**
 * A chord symbol: root and optional bass as step names (STEP_NAMES) with their accidentals, and
 * the chord kind. kind is one-based (1 major, 2 minor, 3 augmented, 4 diminished, 5 dominant
 * seventh ... 14 suspended second, 15 suspended fourth ... 24 minor 13th); KIND_ORDER gives the
 * kind of each name of ScoreImporter.chordTypeNames, in that order.
 */
public final class Harmony implements Serializable {
    public static final String[] STEP_NAMES = SingleNote.STEPS;
    public static final int[] STEP_SEMITONES = NotationUtil.majorScale;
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

    /**
     * The chord name shown over the staff, e.g. "C", "F#m7", "G7/B", "Dsus4add9".
     */
    @Override
    public String toString() {
        String name = rootStep + alterSign(rootAlter) + KIND_SUFFIXES[kind - 1] + (add9 ? "add9" : "");
        return bassStep == null ? name : name + "/" + bassStep + alterSign(bassAlter);
    }

    // Suffix of each kind, kind 1 first.
    private static final String[] KIND_SUFFIXES = {"", "m", "aug", "dim", "7", "m7", "maj7", "m(maj7)", "6", "m6",
            "9", "m9", "maj9", "sus2", "sus4", "dim7", "aug7", "m7b5", "11", "maj11", "m11", "13", "maj13", "m13"};

    private static String alterSign(Accidental alter) {
        return alter == Accidental.SHARP ? "#" : alter == Accidental.FLAT ? "b" : alter == Accidental.DOUBLE_SHARP ? "x"
                : alter == Accidental.DOUBLE_FLAT ? "bb" : "";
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
