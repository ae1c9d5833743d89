/*
 * Keeps the help screen's tabs in step with its ViewPager. When a page is selected, the tab taken
 * from tabs.g(i) is passed to its own parent's j(tab, true). A tab with no parent throws
 * IllegalArgumentException. The scroll callbacks are left empty.
 */
package app.ui2;

import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.sc.pianosight.HelpActivity;

public final class HelpPageChangeListener implements ViewPager.OnPageChangeListener {
    public final HelpActivity activity;

    public HelpPageChangeListener(HelpActivity helpActivity) {
        this.activity = helpActivity;
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageSelected(int i) {
        TabLayout tabLayout = this.activity.tabs;
        TabLayout.Tab tab = tabLayout.g(i);
        TabLayout tabLayout2 = tab.parent;
        // The tab's parent is used rather than activity.tabs directly, so a detached tab fails
        // loudly instead of being ignored.
        if (tabLayout2 != null) {
            tabLayout2.j(tab, true);
            return;
        }
        throw new IllegalArgumentException("Tab not attached to a TabLayout");
    }

    @Override
    public final void onPageScrolled(float f, int i) {
    }
}
