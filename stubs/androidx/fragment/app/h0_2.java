// Stand-in for androidx.fragment's FragmentManager (AAR, not on Maven Central; R8 name h0_2): called members only.
package androidx.fragment.app;

public class h0_2 {
}
