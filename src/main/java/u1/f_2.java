package u1;

import app.midi.DialogCallback;

/**
 * A screen (l) and a kind: the callback of one of its message dialogs, and the screen that a class
 * send reports back to (TagQueue.drainWithTimeout). Kind 25, the upgrade screen's too-short
 * activation code, leaves the activation panel as it is.
 */
public final class f_2 implements DialogCallback {
    public final Object l;
    public final int kind;

    public f_2(Object l, int kind) {
        this.l = l;
        this.kind = kind;
    }

    @Override
    public void onFinished() {
    }
}
