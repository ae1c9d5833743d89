// Stand-in for androidx.fragment's FragmentManager (AAR, not on Maven Central; R8 name h0_2): called members only.
package androidx.fragment.app;

import android.content.Context;

public class h0_2 {
    public final Context context;

    public h0_2(Context context) {
        this.context = context;
    }
}
