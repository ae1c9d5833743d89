// Stand-in for androidx.viewpager's ViewPager (AAR, not on Maven Central): shows the current page's fragment, no swiping.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Shows only the selected page: each selection destroys the old fragment and builds another from
 * getItem, and nothing swipes, so no scroll callback fires.
 */
public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrollStateChanged(int state);

        void onPageSelected(int position);

        void onPageScrolled(float offset, int offsetPixels);
    }

    public FragmentPagerAdapter adapter;
    public int currentItem = -1;
    public Fragment currentFragment;
    public final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
        currentItem = -1;
        if (adapter.getCount() > 0) {
            setCurrentItem(0);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        // Out-of-range items are ignored, where the library clamps them.
        if (item == currentItem || item < 0 || item >= adapter.getCount()) {
            return;
        }
        if (currentFragment != null) {
            currentFragment.x();
        }
        removeAllViews();
        currentItem = item;
        currentFragment = adapter.getItem(item);
        if (currentFragment != null) {
            currentFragment.context = getContext();
            currentFragment.onCreate(null);
            View view = currentFragment.onCreateView(LayoutInflater.from(getContext()), this, null);
            currentFragment.mView = view;
            if (view != null) {
                addView(view);
            }
            currentFragment.E();
        }
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageSelected(item);
        }
    }
}
