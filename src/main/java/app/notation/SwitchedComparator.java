package app.notation;

import android.view.View;

import f0.e0_2;
import f0.p0_2;

import java.util.Comparator;
import java.util.WeakHashMap;

/**
 * Comparator picked by kind. Each kind expects both arguments of one type, and a wrong type throws
 * ClassCastException.
 */
public final class SwitchedComparator implements Comparator {
    public final int kind;

    public SwitchedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        int result;
        switch (this.kind) {
            case 0:
                return ((app.layout.Bar) o1).index - ((app.layout.Bar) o2).index;
            case 1:
                return ((Note) o1).pitch - ((Note) o2).pitch;
            case 2:
                return ((Short) o1).shortValue() - ((Short) o2).shortValue();
            case 3:
                return ((app.tracks.TrackItem) o1).index - ((app.tracks.TrackItem) o2).index;
            case 4:
                // Compares by timestamp with the larger value first. It only ever returns -1 or 1.
                if (((ResultRecord) o1).timestamp - ((ResultRecord) o2).timestamp >= 0) {
                    return -1;
                }
                return 1;
            case 5:
                // Compares by the integer before the first dot, so "3.a" sorts before "12.a". A
                // string with no dot, or a non-numeric prefix, throws.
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
                // The whole string must parse as an int, so "10" sorts after "9", unlike a text
                // sort.
                return Integer.parseInt((String) o1) - Integer.parseInt((String) o2);
            case 11:
                return ((String) o1).compareToIgnoreCase((String) o2);
            case 12:
                return ((String) o1).compareToIgnoreCase((String) o2);
            case 13:
                // Uses the sign of the float difference, so offsets 0.3 and 0.7 give -1 rather
                // than truncating to 0.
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
                // Returns -1 when the first line has fewer notes and 0 otherwise. It never returns
                // 1.
                return ((app.midi.LineState) o1).notes.size() >= ((app.midi.LineState) o2).notes.size() ? 0 : -1;
            case 20:
                double d = ((app.midi.NoteSlot) o1).offsetX - ((app.midi.NoteSlot) o2).offsetX;
                if (d < 0.0d) {
                    return -1;
                }
                return d > 0.0d ? 1 : 0;
            case 21:
                return ((Note) o1).pitch - ((Note) o2).pitch;
            case 22:
                return ((Note) o1).pitch - ((Note) o2).pitch;
            case 23:
                return ((Integer) o1).intValue() - ((Integer) o2).intValue();
            case 24:
                return ((app.markers.Marker) o1).position - ((app.markers.Marker) o2).position;
            case 25:
                // Larger values from e0_2.m come first. Equal values return 0.
                View view = (View) o1;
                View view2 = (View) o2;
                WeakHashMap weakHashMap = p0_2.a;
                float elevation = e0_2.m(view);
                float elevation2 = e0_2.m(view2);
                if (elevation > elevation2) {
                    return -1;
                }
                return elevation < elevation2 ? 1 : 0;
            case 26:
                // Order: entries with non-null d first, then a true before false, then b
                // descending, then c ascending.
                x0.f_2 slot = (x0.f_2) o1;
                x0.f_2 slot2 = (x0.f_2) o2;
                if ((slot.d == null) != (slot2.d == null)) {
                    return slot.d == null ? 1 : -1;
                }
                if (slot.a != slot2.a) {
                    return slot.a ? -1 : 1;
                }
                int i = slot2.b - slot.b;
                if (i != 0) {
                    return i;
                }
                int i2 = slot.c - slot2.c;
                if (i2 != 0) {
                    return i2;
                }
                return 0;
            case 27:
                render.Entry entry = (render.Entry) o1;
                render.Entry entry2 = (render.Entry) o2;
                return entry.rank - entry2.rank;
            // Lower priority first. On a tie, a Flagged payload with flag_ false comes before one
            // with flag_ true. Any other payload ties.
            default:
                render.Entry entry3 = (render.Entry) o1;
                render.Entry entry4 = (render.Entry) o2;
                int i3 = entry3.priority;
                int i4 = entry4.priority;
                if (i3 != i4) {
                    result = i3 - i4;
                } else {
                    Object obj1 = entry3.payload;
                    if (obj1 instanceof render.Flagged) {
                        Object obj2 = entry4.payload;
                        if (obj2 instanceof render.Flagged) {
                            result = (((render.Flagged) obj1).flag_ ? 1 : 0) - (((render.Flagged) obj2).flag_ ? 1 : 0);
                        } else {
                            result = 0;
                        }
                    } else {
                        result = 0;
                    }
                }
                return result;
        }
    }
}
