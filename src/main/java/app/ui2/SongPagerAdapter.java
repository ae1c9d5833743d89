/*
 * Supplies the four help pages to a ViewPager. Each position maps to one help fragment: general,
 * notes, lyrics and chords, then others.
 */
package app.ui2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.GeneralHelpFragment;
import app.ui.LyricsChordFragment;
import app.ui.NotesHelpFragment;
import app.ui.OthersHelpFragment;

/**
 * getCount() fixes the page count at 4, and getItem(i) builds a new fragment for each of positions 0 to 3.
 */
public final class SongPagerAdapter extends FragmentPagerAdapter {
    public SongPagerAdapter(FragmentManager fragmentManager) {
        // Uses the FragmentPagerAdapter constructor that takes only the FragmentManager.
        super(fragmentManager);
    }

    @Override
    public final int getCount() {
        return 4;
    }

    @Override
    public final Fragment getItem(int i) {
        switch (i) {
            case 0:
                return new GeneralHelpFragment();
            case 1:
                return new NotesHelpFragment();
            case 2:
                return new LyricsChordFragment();
            case 3:
                return new OthersHelpFragment();
            default:
                // Not reached through the pager, which asks only for positions below getCount().
                return null;
        }
    }
}
