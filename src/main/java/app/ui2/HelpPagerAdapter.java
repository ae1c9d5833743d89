/*
 * Supplies the help pager with one HelpContentFragment per HTML help page, and picks the tablet
 * variant of each page when AppSettings marks the screen as extra large. The two arrays are
 * index-aligned, so position n names the same page in both lists.
 */
package app.ui2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.midi.AppSettings;

import java.util.ArrayList;

/**
 * A view pager adapter for contents to be rendered in help fragment.
 */
public final class HelpPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    public final String[] phonePages = new String[] {
            "Help_2.html", "Help_3.html", "Help_4.html",
            "Help_6.html" };

    public final String[] tabletPages = new String[] {
            "Help_2_tablet.html", "Help_3_tablet.html",
            "Help_4_tablet.html",
            "Help_6_tablet.html"
    };

    public HelpPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        new ArrayList<>();
        new ArrayList<>();
        new HelpContentFragment();
    }

    @Override
    public final int getCount() {
        // Counts the phone list for both layouts, so the tablet list must be at least as long or
        // getItem would index past its end.
        return phonePages.length;
    }

    // Help pages have no titles.
    @Override
    public final CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public final Fragment getItem(int position) {
        String page = AppSettings.isExtraLargeScreen ? tabletPages[position] : phonePages[position];
        // A new fragment is built on each call, and the page name is set on its field directly.
        HelpContentFragment fragment = new HelpContentFragment(0);

        fragment.helpPage = page;
        return fragment;
    }
}
