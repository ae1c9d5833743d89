/*
 * Mutable cursor state, copied whole by the copy constructor and moved by advance.
 */
package app.parcel;

import com.google.android.gms.internal.ads.s41;

import v3.Note;

public final class SeekState {
    public boolean forward;
    public int index;
    public boolean second;
    public int before;
    public int state;
    public boolean next;
    public Object payload;

    public SeekState() {
        forward = false;
        index = -1;
        before = 0;
        second = false;
        state = 1;
        next = false;
    }

    /**
     * Only payload is set here, so index and state start at 0 rather than the no-argument values
     * of -1 and 1.
     */
    public SeekState(s41 s41) {
        this.payload = s41;
    }

    public SeekState(SeekState seekState) {
        forward = seekState.forward;
        index = seekState.index;
        before = seekState.before;
        second = seekState.second;
        state = seekState.state;
        // The cast requires the source payload to be a Note or null.
        payload = (Note) seekState.payload;
        next = seekState.next;
    }

    public void advance(int i) {
        boolean z = true;
        // forward ends true only when i | forward equals 1: i = 1 gives true, i = 0 keeps a true
        // value, and i = 2 gives false.
        if (1 != (i | (forward ? 1 : 0))) {
            z = false;
        }
        forward = z;
        index += i;
    }
}
