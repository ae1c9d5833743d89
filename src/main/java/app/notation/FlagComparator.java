/*
 * Orders notes ascending, by InstrumentTables register when the flag is set and by raw pitch
 * otherwise, like ContextComparator's note modes but with no context object.
 */
package app.notation;

import java.util.Comparator;

public final class FlagComparator implements Comparator {
    public final boolean flag_;

    public FlagComparator(boolean flag) {
        this.flag_ = flag;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        int position1, position2;
        Note note1 = (Note) o1;
        Note note2 = (Note) o2;
        if (this.flag_) {
            position1 = InstrumentTables.registerOf(note1.pitch);
            position2 = InstrumentTables.registerOf(note2.pitch);
        } else {
            position1 = note1.pitch;
            position2 = note2.pitch;
        }
        return position1 - position2;
    }
}
