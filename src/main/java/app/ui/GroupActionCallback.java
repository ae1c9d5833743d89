/*
 * Callbacks a host implements for group-row edit, send, collapse and expand events.
 */
package app.ui;

public interface GroupActionCallback {
    void onEditPressed();

    void onSendGroup(int position);

    void onGroupCollapsed(int groupPosition);

    void onGroupExpanded(int groupPosition);
}
