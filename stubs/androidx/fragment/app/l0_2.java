// Stand-in for androidx.fragment's FragmentPagerAdapter (AAR, not on Maven Central; R8 name l0_2): called members only.
package androidx.fragment.app;

public abstract class l0_2 {

    public l0_2(FragmentManager fragmentManager) {
    }

    public abstract int getCount();

    public abstract Fragment getItem(int position);

    /** The page title. */
    public CharSequence d() {
        return null;
    }
}
