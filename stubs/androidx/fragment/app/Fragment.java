// Stand-in for androidx.fragment's Fragment (AAR, not on Maven Central): called members only.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    public Bundle mArguments;
    /** The view made by onCreateView(). */
    public View mView;
    /** Set by a callback that reached the base. */
    public boolean mCalled;
    public Context context;

    public void onCreate(Bundle savedInstanceState) {
        mCalled = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onResume. */
    public void E() {
        mCalled = true;
    }

    /** onDestroy. */
    public void x() {
        mCalled = true;
    }

    /** requireContext. */
    public final Context q() {
        return context;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public View getView() {
        return mView;
    }
}
