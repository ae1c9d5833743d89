/*
 * Copies the stored root and bass, step and alteration each, onto one chord symbol when rebuild is
 * called; the symbol's kind is left as it was.
 */
package chordedit;

import app.notation.Harmony;
import com.sc.pianosight.model.music.Accidental;
import edit.TransposeResult;

/**
 * Gives a chord symbol a new root and bass; its kind stays.
 */
public final class ChordSymbolTransposition extends TransposeResult {
    public final Harmony symbol;
    public final String rootStep;
    public final Accidental rootAlter;
    public final String bassStep;
    public final Accidental bassAlter;

    public ChordSymbolTransposition(Harmony symbol, String rootStep, Accidental rootAlter, String bassStep,
            Accidental bassAlter) {
        this.symbol = symbol;
        this.rootStep = rootStep;
        this.rootAlter = rootAlter;
        this.bassStep = bassStep;
        this.bassAlter = bassAlter;
    }

    /**
     * The four fields are overwritten together, so a bass taken from a chord without one is copied
     * as given, null included.
     */
    @Override
    public void rebuild() {
        symbol.rootStep = rootStep;
        symbol.rootAlter = rootAlter;
        symbol.bassStep = bassStep;
        symbol.bassAlter = bassAlter;
    }
}
