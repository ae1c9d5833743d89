package com.sc.pianosight;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.ui2.BaseActivity;
import app.ui2.HelpPageChangeListener;
import app.ui2.SongPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.sc.pianosightfree.R;

/**
 * The help screen: one tab per help page (general, notes, lyrics and chords, others) over a pager
 * of the help fragments. A tab shows its page, and a page change selects its tab.
 */
public class HelpActivity extends BaseActivity {
    public TabLayout tabs;
    public ViewPager viewPager;

    public HelpActivity() {
        super(0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(getString(R.string.help_general)));
        tabs.addTab(tabs.newTab().setText(getString(R.string.help_notes)));
        tabs.addTab(tabs.newTab().setText(getString(R.string.help_lyrics_chords)));
        tabs.addTab(tabs.newTab().setText(getString(R.string.help_others)));

        viewPager = (ViewPager) findViewById(R.id.vpHelpPages);
        viewPager.addOnPageChangeListener(new HelpPageChangeListener(this));
        viewPager.setAdapter(new SongPagerAdapter(getSupportFragmentManager()));
        tabs.addOnTabSelectedListener(tab -> viewPager.setCurrentItem(tab.position));
    }

    public void btnDonePressed(View view) {
        finish();
    }
}
