package app.ui;

import com.sc.pianosight.LyricLinesEditingActivity;
import com.sc.pianosight.WelcomeActivity;

/**
 * 多动作统一点击监听器。通过 action 标志位区分不同的点击行为。
 * <p>
 * action 映射：
 *   0 → SongListAdapter 的 onEditPressed 回调
 *   4 → LyricLinesEditingActivity.buttonDeleteLyricLinePressed
 *   其他 → WelcomeActivity 启动 Google 登录
 */
public final class MultiActionClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final Object target;

    /**
     * target must have the type that the action expects, for example a WelcomeActivity for 5. Otherwise
     * onClick throws ClassCastException.
     */
    public MultiActionClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (action) {
            case 0: {
                SongListAdapter adapter = (SongListAdapter) target;
                if (adapter.groupListener != null) {
                    ((GroupActionCallback) adapter.groupListener).onEditPressed();
                }
                break;
            }
            case 4: {
                LyricLinesEditingActivity activity = (LyricLinesEditingActivity) target;
                activity.buttonDeleteLyricLinePressed(v);
                break;
            }
            default: {
                WelcomeActivity activity = (WelcomeActivity) target;
                android.content.Intent intent = activity.googleSignInClient.getSignInIntent();
                // The sign-in result comes back to WelcomeActivity with request code 10.
                activity.startActivityForResult(intent, 10);
                break;
            }
        }
    }
}
