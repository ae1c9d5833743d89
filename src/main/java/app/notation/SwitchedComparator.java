/*
 * Packs many orderings into one Comparator, with kind choosing the branch and the cast applied to
 * both arguments. Kind 3, and any value not listed, falls through to the default ascending Integer
 * order, which kinds 14, 16 and 17 repeat.
 */
package app.notation;

import java.util.Comparator;

public final class SwitchedComparator implements Comparator {
    public final int kind;

    public SwitchedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.kind) {
            case 0:
                return ((layout.Bar) o1).startIndex - ((layout.Bar) o2).startIndex;
            case 1:
                // Kinds 1, 21 and 22 all order notes by ascending pitch.
                return ((Note) o1).pitch - ((Note) o2).pitch;
            case 2:
                // The shorts are widened to int before subtracting, so their difference always
                // fits.
                return ((Short) o1).shortValue() - ((Short) o2).shortValue();
            case 4:
                // Compares by timestamp with the larger value first. Equal timestamps return 0.
                if (((ResultRecord) o1).timestamp > ((ResultRecord) o2).timestamp) {
                    return -1;
                }
                return ((ResultRecord) o1).timestamp == ((ResultRecord) o2).timestamp ? 0 : 1;
            case 5:
                // Kinds 5 to 9 compare the integer before the first ".": for "12.mid" and "3.mid"
                // this gives 12 - 3 = 9, so "3.mid" sorts first, unlike text order. A string with
                // no "." makes substring(0, -1) throw.
                return Integer.parseInt(((String) o1).substring(0, ((String) o1).indexOf("."))) - Integer.parseInt(((String) o2).substring(0, ((String) o2).indexOf(".")));
            case 6:
                return Integer.parseInt(((String) o1).substring(0, ((String) o1).indexOf("."))) - Integer.parseInt(((String) o2).substring(0, ((String) o2).indexOf(".")));
            case 7:
                return Integer.parseInt(((String) o1).substring(0, ((String) o1).indexOf("."))) - Integer.parseInt(((String) o2).substring(0, ((String) o2).indexOf(".")));
            case 8:
                return Integer.parseInt(((String) o1).substring(0, ((String) o1).indexOf("."))) - Integer.parseInt(((String) o2).substring(0, ((String) o2).indexOf(".")));
            case 9:
                return Integer.parseInt(((String) o1).substring(0, ((String) o1).indexOf("."))) - Integer.parseInt(((String) o2).substring(0, ((String) o2).indexOf(".")));
            case 10:
                // The whole string must parse as an int, or NumberFormatException is thrown.
                return Integer.parseInt((String) o1) - Integer.parseInt((String) o2);
            case 11:
                return ((String) o1).compareToIgnoreCase((String) o2);
            case 12:
                return ((String) o1).compareToIgnoreCase((String) o2);
            case 13:
                // The float offset gap is turned into -1, 0 or 1 rather than cast to int, since a
                // gap such as 0.4 would truncate to 0 and read as equal.
                float f = ((app.midi.NoteSlot) o1).offsetX - ((app.midi.NoteSlot) o2).offsetX;
                if (f < 0) {
                    return -1;
                }
                return f > 0 ? 1 : 0;
            case 14:
                return ((Integer) o1).intValue() - ((Integer) o2).intValue();
            case 15:
                float f2 = ((app.midi.NoteSlot) o1).offsetX - ((app.midi.NoteSlot) o2).offsetX;
                if (f2 < 0) {
                    return -1;
                }
                return f2 > 0 ? 1 : 0;
            case 16:
                return ((Integer) o1).intValue() - ((Integer) o2).intValue();
            case 17:
                return ((Integer) o1).intValue() - ((Integer) o2).intValue();
            case 18:
                float f3 = ((app.midi.NoteSlot) o1).offsetX - ((app.midi.NoteSlot) o2).offsetX;
                if (f3 < 0.0f) {
                    return -1;
                }
                return f3 == 0.0f ? 0 : 1;
            case 19:
                // Returns -1 when the first line has fewer notes, 1 when it has more, and 0 when
                // equal.
                return Integer.compare(((app.midi.LineState) o1).notes.size(), ((app.midi.LineState) o2).notes.size());
            case 20:
                // The float difference is widened to double before the sign test, giving the same
                // ascending offsetX order as kinds 13 and 15.
                double d = ((app.midi.NoteSlot) o1).offsetX - ((app.midi.NoteSlot) o2).offsetX;
                if (d < 0.0d) {
                    return -1;
                }
                return d > 0.0d ? 1 : 0;
            case 21:
                return ((Note) o1).pitch - ((Note) o2).pitch;
            case 22:
                return ((Note) o1).pitch - ((Note) o2).pitch;
            default:
                return ((Integer) o1).intValue() - ((Integer) o2).intValue();
        }
    }
}
