/*
 * Callbacks a host implements for when a child row is removed or clicked.
 */
package app.ui;

import android.view.View;

public interface ItemClickCallback {
    void onItemRemoved(String fileName);

    void onItemClicked(View view, int groupPosition, int childPosition, String text);
}
