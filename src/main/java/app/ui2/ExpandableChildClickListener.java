/*
 * For every mode, returns false from a child click, so the click is not reported as handled and
 * the list's own child-click handling continues.
 */
package app.ui2;

import android.view.View;
import android.widget.ExpandableListView;

public final class ExpandableChildClickListener implements ExpandableListView.OnChildClickListener {
    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View v, int groupPosition, int childPosition, long id) {
        switch (mode) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                return false;
        }
    }

    public final int mode;

    public ExpandableChildClickListener(int i) {
        mode = i;
    }
}
