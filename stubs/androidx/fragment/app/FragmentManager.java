// Stand-in for androidx.fragment's FragmentManager (AAR, not on Maven Central): called members only.
package androidx.fragment.app;

public class FragmentManager {
}
