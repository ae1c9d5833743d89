/*
 * Supplies an expandable list with group titles from groups and, for each title, child strings
 * from childrenByGroup. Per-group checkedStates together with deleteMode and sendMode decide which
 * edit, delete and send controls appear. Clicks on those controls and on child text are wrapped in
 * small listener objects. These call back into itemListener or groupListener, which are cast to
 * ItemClickCallback and GroupActionCallback.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui2.BaseActivity;

import com.sc.pianosightfree.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SongListAdapter extends BaseExpandableListAdapter {

    public final Context context;

    /**
     * Group titles by position. Each title is also the key into childrenByGroup.
     */
    public final List groups;

    public boolean sendMode = false;

    public boolean deleteMode;

    /**
     * Maps a group title to its List of child strings. A title with no entry makes getChild and
     * getChildrenCount throw NullPointerException.
     */
    public final Map childrenByGroup;

    /**
     * One Boolean per group index. A group counts as unchecked when the list is null or too short
     * to reach its index.
     */
    public ArrayList checkedStates;

    /**
     * Child texts that get a star. While this is null, the star's visibility is left untouched.
     */
    public List starredItems;

    /**
     * Declared as BaseActivity but cast to ItemClickCallback when a child is clicked or removed.
     */
    public BaseActivity itemListener;

    /**
     * Declared as BaseActivity but cast to GroupActionCallback for edit, send, collapse and expand
     * events.
     */
    public BaseActivity groupListener;

    public SongListAdapter(Context context, List groups, Map childrenByGroup) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Two lookups: the title by position, then the list by title. Two groups with the same
        // title therefore share one child list.
        return ((List) childrenByGroup.get(groups.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child positions repeat across groups, so ids are not unique, which matches hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                              View convertView, ViewGroup parent) {
        final String text = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            // "layout_inflater" is the service name that returns a LayoutInflater.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        ImageView imgMusic = (ImageView) convertView.findViewById(R.id.imgMusic);
        imgMusic.setVisibility(View.GONE);
        ImageView imgBook = (ImageView) convertView.findViewById(R.id.imgBook);
        // The book icon appears only when the first child of a group reads "Music theory". The
        // same text at position 1 shows the music icon.
        if ("Music theory".equals(text) && childPosition == 0) {
            imgMusic.setVisibility(View.GONE);
            imgBook.setVisibility(View.VISIBLE);
        } else {
            imgMusic.setVisibility(View.VISIBLE);
            imgBook.setVisibility(View.GONE);
        }

        ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
        // The size check stops a short list from throwing. For example, with two entries,
        // groupPosition 3 counts as unchecked.
        boolean isGroupChecked = checkedStates != null && checkedStates.size() > groupPosition &&
                ((Boolean) checkedStates.get(groupPosition)).booleanValue();
        if (isGroupChecked && deleteMode) {
            btnDelete.setVisibility(View.VISIBLE);
            // A new listener is bound on every call, so a recycled button always removes the text
            // now shown.
            btnDelete.setOnClickListener(new ChildActionListener(this, text));
        } else {
            // Hiding is needed because a recycled view may still carry a visible button from
            // another row.
            btnDelete.setVisibility(View.GONE);
        }
        TextView label = (TextView) convertView.findViewById(R.id.expandedListItem);
        label.setText(text);
        // Positions and text are copied into the listener, so they describe this binding even
        // after the view is reused.
        label.setOnClickListener(new ChildClickListener(this, groupPosition, childPosition, text));

        if (starredItems != null) {
            ImageView imgStar = (ImageView) convertView.findViewById(R.id.imgStar);
            // Matching is by equals on the child text, so duplicate texts star together.
            imgStar.setVisibility(starredItems.contains(text) ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((List) childrenByGroup.get(groups.get(groupPosition))).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                              ViewGroup parent) {
        final Context ctx = context;
        String title = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService("layout_inflater");
            convertView = inflater.inflate(R.layout.list_group, null);
        }

        ImageView imgColapse = (ImageView) convertView.findViewById(R.id.imgColapse);
        // The collapse icon shows only while the group is expanded.
        imgColapse.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        TextView groupLabel = (TextView) convertView.findViewById(R.id.listTitle);
        groupLabel.setTypeface(null, Typeface.BOLD);
        groupLabel.setText(title);

        Button btnEdit = (Button) convertView.findViewById(R.id.btnEdit);
        // Edit shows only outside send mode and for a checked group. Its label reads Done while
        // deleteMode is on and Edit otherwise, and its click goes through action 0 to
        // onEditPressed.
        if (!sendMode && checkedStates != null && checkedStates.size() > groupPosition &&
            ((Boolean) checkedStates.get(groupPosition)).booleanValue()) {
            btnEdit.setVisibility(View.VISIBLE);
            btnEdit.setText(deleteMode ? ctx.getString(R.string.done) : ctx.getString(R.string.edit));
            btnEdit.setOnClickListener(new MultiActionClickListener(this, 0));
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the
            // child-row buttons.
            btnEdit.setVisibility(View.INVISIBLE);
        }

        if (sendMode) {
            Button btnSend = (Button) convertView.findViewById(R.id.btnSend);
            btnSend.setVisibility(View.VISIBLE);
            // Mode 0 routes the click to onSendGroup with this group's position.
            btnSend.setOnClickListener(new SendClickListener(groupPosition, 0, this));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they cannot stay stable when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Expansion changes are forwarded only when a group listener is set; otherwise they are
        // ignored.
        if (groupListener != null) {
            ((GroupActionCallback) groupListener).onGroupCollapsed(groupPosition);
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        if (groupListener != null) {
            ((GroupActionCallback) groupListener).onGroupExpanded(groupPosition);
        }
    }
}
