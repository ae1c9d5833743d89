/*
 * Feeds an expandable list with one fixed group whose children are rows of practice history, read
 * from four parallel lists that the owning activity fills. A row at position i shows createdTimes,
 * studentNames and scores at i, plus a switch checked from results at i. Only studentNames sets
 * the child count, so the other three lists must be at least as long, or binding throws an index
 * error. The activity field must be set before the list asks for views, because both view builders
 * use it to reach the layout inflater.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.sc.pianosight.PracticeHistoryActivity;
import com.sc.pianosightfree.R;

import java.util.ArrayList;

public final class PracticeHistoryAdapter extends BaseExpandableListAdapter {
    public PracticeHistoryActivity activity;

    public ArrayList createdTimes;
    public ArrayList studentNames;
    public ArrayList scores;
    public ArrayList results;

    @Override
    public final int getGroupCount() {
        return 1;
    }

    @Override
    public final int getChildrenCount(final int groupPosition) {
        // Only group 0 exists, so any other position reports no children.
        return groupPosition == 0 ? studentNames.size() : 0;
    }

    @Override
    public final Object getGroup(final int groupPosition) {
        return "";
    }

    @Override
    public final Object getChild(final int groupPosition, final int childPosition) {
        return null;
    }

    @Override
    public final long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public final long getChildId(final int groupPosition, final int childPosition) {
        return childPosition;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final View getGroupView(final int groupPosition, final boolean isExpanded, View view,
                                   final ViewGroup parent) {
        // A recycled row offered by the list is reused as it is; a layout is inflated only when
        // none is offered.
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_group_practice_results, null);
        }

        return view;
    }

    @Override
    public final View getChildView(final int groupPosition, final int childPosition,
                                   final boolean isLastChild, View view, final ViewGroup parent) {
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_practice_result, null);
        }

        final TextView tvCreatedTime = view.findViewById(R.id.tvCreatedTime);
        // The casts require createdTimes and studentNames to hold CharSequence values.
        tvCreatedTime.setText((CharSequence)createdTimes.get(childPosition));

        final TextView tvStudentName = view.findViewById(R.id.tvStudentName);
        tvStudentName.setText((CharSequence)studentNames.get(childPosition));

        final Switch swResult = view.findViewById(R.id.swResult);
        // Unboxing throws if an entry in results is null.
        swResult.setChecked((Boolean)results.get(childPosition));
        // A new listener is set on every bind, so a recycled switch drops the listener for its old
        // position.
        swResult.setOnClickListener(new ToggleCheckListener(this,
                childPosition, swResult, 0));

        final TextView tvScore = view.findViewById(R.id.tvScore);
        // String.valueOf accepts any score type; for example, the Integer 87 shows as "87".
        tvScore.setText(String.valueOf(scores.get(childPosition)));

        return view;
    }

    @Override
    public final boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return false;
    }
}
