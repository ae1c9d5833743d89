package app.callback;

import app.midi.DialogCallback;

/**
 * A screen and a kind: the callback of one of its message dialogs, and the screen that a class
 * send reports back to (TagQueue.drainWithTimeout). Kind 25, the upgrade screen's too-short
 * activation code, leaves the activation panel as it is.
 */
public final class ScreenCallback implements DialogCallback {
    public final Object screen;
    public final int kind;

    public ScreenCallback(Object screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public void onFinished() {
    }
}
