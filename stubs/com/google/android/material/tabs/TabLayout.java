// Stand-in for material's TabLayout (AAR, not on Maven Central): a row of text tabs, one selected.
package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lays out a row of text tabs; selection paints fixed colours instead of an indicator and has no
 * reselect or unselect callbacks.
 */
public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);
    }

    public static class Tab {
        public TabLayout parent;
        public TextView view;
        public int position;

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }
    }

    public final ArrayList<Tab> tabs = new ArrayList<>();
    public final ArrayList<OnTabSelectedListener> listeners = new ArrayList<>();
    public Tab selectedTab;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Tab newTab() {
        Tab tab = new Tab();
        tab.view = new TextView(getContext());
        tab.view.setGravity(Gravity.CENTER);
        tab.view.setOnClickListener(v -> j(tab, true));
        return tab;
    }

    public void addTab(Tab tab) {
        tab.parent = this;
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // The first tab is selected without notifying, whereas the library's addTab notifies
        // listeners.
        if (selectedTab == null) {
            j(tab, false);
        }
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    /** The tab at an index (getTabAt). */
    public Tab g(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    /** Selects a tab, and tells the listeners when asked to (selectTab). */
    public void j(Tab tab, boolean notify) {
        if (tab == selectedTab) {
            return;
        }
        selectedTab = tab;
        for (Tab t : tabs) {
            t.view.setBackgroundColor(t == tab ? Color.rgb(0, 162, 232) : Color.TRANSPARENT);
            t.view.setTextColor(t == tab ? Color.WHITE : Color.BLACK);
        }
        if (notify) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabSelected(tab);
            }
        }
    }
}
