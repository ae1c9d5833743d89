/*
 * Feeds an expandable list with one group whose children are the names in students, one row per
 * name. Each row shows the name and, in class screen mode 0, a switch whose state comes from
 * checkStates. It also shows every score stored for that name in scoresByStudent, joined with ";
 * ", and the highest of them. A click on a switch is handed to ToggleCheckListener with this
 * adapter, the row position and the switch. The three collections must be set, and kept aligned by
 * position and by name, before the list asks for rows.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import app.midi.AppSettings;
import app.notation.TextItem;
import com.sc.pianosight.ManageClassActivity;
import com.sc.pianosightfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ClassStudentsAdapter extends BaseExpandableListAdapter {
    public ManageClassActivity activity;
    /**
     * Holds names in display order; a name's position here is its child position.
     */
    public ArrayList students;
    public ArrayList checkStates;
    /**
     * Maps a student name to a List of Integer scores; a name with no entry or an empty list shows
     * blank score fields.
     */
    public HashMap scoresByStudent;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only group 0 holds children, and the returned item carries just the name.
        switch (groupPosition) {
            case 0:
                String str = (String) students.get(childPosition);
                List studentScores = (List) scoresByStudent.get(str);
                TextItem textItem = new TextItem();
                textItem.text = str;
                return textItem;
            default:
                return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (long) childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean z, View convertView, ViewGroup viewGroup) {
        TextItem textItem = (TextItem) getChild(groupPosition, childPosition);
        if (convertView == null) {
            // A recycled row is reused as it is, so each field below is set again on every bind;
            // the empty-score branch clears both texts for that reason.
            convertView = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.list_item_student, null);
        }
        ((TextView) convertView.findViewById(R.id.tvStudentName)).setText(textItem.text);
        Switch swStudent = (Switch) convertView.findViewById(R.id.swStudent);
        // The switch is shown only when classScreenMode is 0. checkStates must have an entry at
        // childPosition, and each bind replaces the click listener on a reused switch.
        if (AppSettings.classScreenMode == 0) {
            swStudent.setChecked((Boolean) checkStates.get(childPosition));
            swStudent.setOnClickListener(new ToggleCheckListener(this, childPosition, swStudent, 1));
        } else {
            // The value 8 is View.GONE, so in other modes the switch takes no space in the row.
            swStudent.setVisibility(8);
        }
        TextView scoresView = (TextView) convertView.findViewById(R.id.tvScores);
        TextView highestView = (TextView) convertView.findViewById(R.id.tvHighestScore);
        List scores = (List) scoresByStudent.get(textItem.text);
        if (scores == null || scores.size() <= 0) {
            scoresView.setText("");
            highestView.setText("");
        } else {
            // Example: scores [70, 85, 90] give "70; 85; 90". The separator is added only before
            // the second and later values.
            String scoreStr = "";
            for (Integer score : (List<Integer>) scores) {
                int value = score;
                if (scoreStr.length() > 0) {
                    scoreStr = scoreStr.concat("; ");
                }
                scoreStr = scoreStr + value;
            }
            scoresView.setText(scoreStr);
            // The loop starts from 0 and keeps the larger value; for [70, 85, 90] it shows 90.
            int maxScore = 0;
            for (Integer score : (List<Integer>) scores) {
                maxScore = Math.max(maxScore, score.intValue());
            }
            highestView.setText(String.valueOf(maxScore));
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        switch (groupPosition) {
            case 0:
                return students.size();
            default:
                return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The single group carries no data; its view is the fixed group layout inflated below.
        return "";
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean z, View convertView, ViewGroup viewGroup) {
        View view;
        if (convertView == null) {
            view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.list_group_students, null);
        } else {
            view = convertView;
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are just positions, so they do not stay with a student when the list changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows cannot be selected; per-row interaction goes through the switch.
        return false;
    }
}
