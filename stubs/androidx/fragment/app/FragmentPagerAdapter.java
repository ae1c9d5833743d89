// Stand-in for androidx.fragment's FragmentPagerAdapter (AAR, not on Maven Central): called members only.
package androidx.fragment.app;

public abstract class FragmentPagerAdapter {

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
    }

    public abstract int getCount();

    public abstract Fragment getItem(int position);

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
