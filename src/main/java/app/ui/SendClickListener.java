/*
 * Turns a click into a call on one of two owners and passes on the position fixed at construction.
 * The owner is cast by mode.
 */
package app.ui;

import com.sc.pianosight.SongDetailActivity;

/**
 * 发送点击监听器。mode=0 为 SongListAdapter 的 onSendGroup 回调，
 * 其他 mode 为 SongDetailActivity 的 selectTrack 回调（自动播放时不执行）。
 */
public final class SendClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final int position;

    /**
     * The argument order is position, mode, owner. With mode 0 the owner must be a
     * SongListAdapter; with any other mode it must be a SongDetailActivity.
     */
    public SendClickListener(int position, int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (mode) {
            case 0: {
                SongListAdapter adapter = (SongListAdapter) owner;
                ((GroupActionCallback) adapter.groupListener).onSendGroup(position);
                break;
            }
            default: {
                SongDetailActivity activity = (SongDetailActivity) owner;
                if (!activity.autoPlayActive) {
                    activity.selectTrack(position);
                }
                break;
            }
        }
    }
}
