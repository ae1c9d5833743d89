// Stand-in for androidx.fragment's Fragment (AAR, not on Maven Central; R8 name r_2): called members only.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class r_2 {
    /** The arguments. */
    public Bundle q;
    /** The view made by u(). */
    public View Q;
    /** Set by a callback that reached the base. */
    public boolean O;
    public Context context;

    /** onCreate. */
    public void t(Bundle savedInstanceState) {
        O = true;
    }

    /** onCreateView. */
    public View u(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onResume. */
    public void E() {
        O = true;
    }

    /** onDestroy. */
    public void x() {
        O = true;
    }

    /** requireContext. */
    public final Context q() {
        return context;
    }
}
