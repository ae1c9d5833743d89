/*
 * Captures a child row's group and child positions and text at bind time. On a click it passes
 * them, with the clicked view, to the adapter's itemListener, which is read at click time.
 */
package app.ui;

/**
 * 子项点击监听器，将子项文字的点击转发给 SongListAdapter 的 itemListener。
 */
public final class ChildClickListener implements android.view.View.OnClickListener {
    public final SongListAdapter adapter;
    public final int groupPosition;
    public final int childPosition;
    public final String text;

    public ChildClickListener(SongListAdapter adapter, int groupPosition, int childPosition, String text) {
        this.adapter = adapter;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
        this.text = text;
    }

    @Override
    public final void onClick(android.view.View v) {
        // With no listener set, the click is dropped.
        if (adapter.itemListener != null) {
            ((ItemClickCallback) adapter.itemListener).onItemClicked(v, groupPosition, childPosition, text);
        }
    }
}
