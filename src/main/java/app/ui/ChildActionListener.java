/*
 * Shares one click handler between two owners. owner and target are stored as Object and cast back
 * in onClick by mode, so each constructor fixes the pairing that onClick expects.
 */
package app.ui;

import android.widget.RadioButton;

import com.sc.pianosight.SongDetailActivity;

/**
 * 点击监听器。mode=0 为删除按钮的 itemListener 回调，mode=1 为
 * classRadioButtons 中的 RadioButton 互斥选择。
 */
public final class ChildActionListener implements android.view.View.OnClickListener {
    public final Object owner;
    public final Object target;
    public final int mode;

    /**
     * Mode 0 stores the file name as target, which is later passed to onItemRemoved.
     */
    public ChildActionListener(SongListAdapter owner, String target) {
        this.mode = 0;
        this.owner = owner;
        this.target = target;
    }

    /**
     * The String argument is not stored; only the RadioButton becomes the target.
     */
    public ChildActionListener(SongDetailActivity owner, String target, RadioButton target2) {
        this.mode = 1;
        this.owner = owner;
        this.target = target2;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (mode) {
            case 0: {
                SongListAdapter adapter = (SongListAdapter) owner;
                String fileName = (String) target;
                // A null itemListener makes the click do nothing. A non-null one is cast to
                // ItemClickCallback, so it must implement that interface.
                if (adapter.itemListener != null) {
                    ((ItemClickCallback) adapter.itemListener).onItemRemoved(fileName);
                }
                break;
            }
            default: {
                SongDetailActivity activity = (SongDetailActivity) owner;
                RadioButton selected = (RadioButton) target;
                java.util.ArrayList events = activity.classRadioButtons;
                // Only the other buttons are unchecked. The clicked RadioButton checks itself, so
                // only it stays checked among classRadioButtons.
                for (int i = 0; i < events.size(); i++) {
                    RadioButton rb = (RadioButton) events.get(i);
                    if (rb != selected) {
                        rb.setChecked(false);
                    }
                }
                break;
            }
        }
    }
}
