package app.core;

import android.app.Activity;

import app.callbacks.ActionCallback;
import app.midi.DialogCallback;

/**
 * The OK of a message dialog, chosen by kind; target is the screen or callback it hands on to.
 */
public final class AppComponents implements DialogCallback {
    public final Object target;
    public final int kind;

    public AppComponents(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onFinished() {
        switch (this.kind) {
            case 27:
                // The song is newer than this app: the editor's own callback closes it.
                ((ActionCallback) this.target).onFinished();
                return;
            case 24:
                // The song was exported: the export screen closes.
                ((Activity) this.target).finish();
                return;
            default:
                return;
        }
    }
}
