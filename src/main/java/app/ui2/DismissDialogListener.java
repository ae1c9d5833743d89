/*
 * Dialog button listener that only cancels the dialog it is attached to; kind is stored but does
 * not change the outcome.
 */
package app.ui2;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissDialogListener(int i) {
        this.kind = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Each listed case and the default call cancel() and return, so any kind value, listed or
        // not, behaves the same. Giving one kind different behaviour means giving that case its
        // own body.
        switch (kind) {
            case 1:
            case 4:
            case 6:
            case 8:
            case 10:
            case 11:
            case 13:
            case 14:
                dialogInterface.cancel();
                return;
            case 2:
                dialogInterface.cancel();
                return;
            case 3:
                dialogInterface.cancel();
                return;
            case 5:
                dialogInterface.cancel();
                return;
            case 7:
                dialogInterface.cancel();
                return;
            case 9:
                dialogInterface.cancel();
                return;
            case 12:
                dialogInterface.cancel();
                return;
            default:
                dialogInterface.cancel();
                return;
        }
    }
}
