/*
 * Orders objects of several unrelated types through one Comparator whose kind, fixed at
 * construction, picks the comparison that compare applies; any kind without its own case falls
 * through to the render.Entry priority comparison.
 */
package app.notation;

import android.view.View;

import f0.e0_2;
import f0.p0_2;

import java.util.Comparator;
import java.util.WeakHashMap;

public final class SwitchedComparatorLibrary implements Comparator {
    // Library code (TrackItem, Marker, ViewCompat elevation, x0.f_2 slot and render.Entry kinds) that the decompiler merged into SwitchedComparator; not the app's, kept out of the build.
    public final int kind;

    public SwitchedComparatorLibrary(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        int result;
        // kind is not checked against the listed cases: an unlisted value such as 0 or 99 takes
        // the default branch, so both objects must then be render.Entry or the casts throw
        // ClassCastException.
        switch (this.kind) {
            case 3:
                // Ascending by index, taken from the sign of the difference; markers below sort
                // the same way by position.
                return ((app.tracks.TrackItem) o1).index - ((app.tracks.TrackItem) o2).index;
            case 24:
                return ((app.markers.Marker) o1).position - ((app.markers.Marker) o2).position;
            case 25:
                View view = (View) o1;
                View view2 = (View) o2;
                WeakHashMap weakHashMap = p0_2.a;
                float elevation = e0_2.m(view);
                float elevation2 = e0_2.m(view2);
                // A higher e0_2.m value sorts first: values 4.0 and 2.0 give -1, so the first view
                // comes before the second, and equal values give 0.
                if (elevation > elevation2) {
                    return -1;
                }
                return elevation < elevation2 ? 1 : 0;
            case 26:
                x0.f_2 slot = (x0.f_2) o1;
                x0.f_2 slot2 = (x0.f_2) o2;
                // Slots with a non-null d come first, then a true a before a false one, then
                // larger b first (b is subtracted the other way round), then smaller c first; for
                // b of 5 against 3 the result is 3 - 5 = -2, so the slot with 5 sorts first.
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
            default:
                render.Entry entry3 = (render.Entry) o1;
                render.Entry entry4 = (render.Entry) o2;
                int i3 = entry3.priority;
                int i4 = entry4.priority;
                // Lower priority sorts first; on a tie only two Flagged payloads are compared,
                // with flag_ false before true, and any other pair of payloads counts as equal.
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
