/*
 * Routes a click to one of several unrelated targets, picked by action: 1 posts message 1 carrying
 * the controller's owner to its handler, 2 hands the click to a DialogController, 3 collapses the
 * toolbar's expanded action view, and every other value, 0 and 4 included, builds a Google sign-in
 * intent and starts it. The target passed in must have the type that its action's branch casts it
 * to.
 */
package app.ui;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.sc.pianosight.LyricLinesEditingActivity;
import com.sc.pianosight.WelcomeActivity;

import app.api.ApiOptions;

import app.dialog.DialogController;

import app.pdfexport.CollapsibleMenuItem;

import app.signin.client.Column;

import app.signin.internal.ClassSession;

import app.util.PlayerController;

import app.widget.ExpandedItemHolder;

/**
 * 多动作统一点击监听器。通过 action 标志位区分不同的点击行为。
 * <p>
 * action 映射：
 *   0 → SongListAdapter 的 onEditPressed 回调
 *   1 → 通过 PlayerController 的 handler 发送消息
 *   2 → DialogController 的点击处理
 *   3 → 折叠 Toolbar 中展开的菜单项
 *   4 → LyricLinesEditingActivity.buttonDeleteLyricLinePressed
 *   其他 → WelcomeActivity 启动 Google 登录
 */
public final class MultiActionClickListenerLibrary implements android.view.View.OnClickListener {
    // Library code (PlayerController handler message, DialogController click, appcompat Toolbar collapse, Google Sign-In intent building) that the decompiler merged into MultiActionClickListener; not the app's, kept out of the build.
    public final int action;
    public final Object target;

    /**
     * Nothing is checked here; a target of the wrong type for its action fails with a
     * ClassCastException only when onClick casts it.
     */
    public MultiActionClickListenerLibrary(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (action) {
            case 1: {
                PlayerController controller = (PlayerController) target;
                // obtainMessage sets what to 1 and obj to the owner, and sendToTarget queues the
                // message on that same handler.
                controller.handler.obtainMessage(1, controller.owner).sendToTarget();
                break;
            }
            case 2: {
                ((DialogController) target).handleClick();
                break;
            }
            case 3: {
                Toolbar toolbar = (Toolbar) target;
                ExpandedItemHolder menu = toolbar.W;
                // With no holder in W, or no expanded item in it, the click does nothing.
                CollapsibleMenuItem view = menu == null ? null : menu.expandedItem;
                if (view != null) view.collapseActionView();
                break;
            }
            default: {
                WelcomeActivity activity = (WelcomeActivity) target;
                Column client = activity.googleSignInClient;
                ApiOptions options = client.apiOptions;
                android.content.Context ctx = client.context;
                // The implementation type chooses which variant of the sign-in intent is built
                // below.
                int implementationType = client.getImplementationType();
                // 实现类型 0 无效
                if (implementationType == 0) {
                    throw null;
                }
                android.content.Intent intent;
                switch (implementationType) {
                    // Type 3 builds the fallback intent and gives it the APPAUTH_SIGN_IN action.
                    case 3:
                        ClassSession.log.debug("getFallbackSignInIntent()");
                        intent = ClassSession.createSignInIntent(ctx, (GoogleSignInOptions) options);
                        intent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
                        break;
                    // Type 4 keeps the intent exactly as createSignInIntent returns it.
                    case 4:
                        intent = ClassSession.createSignInIntent(ctx, (GoogleSignInOptions) options);
                        break;
                    // Any other nonzero type gets the NO_IMPL action.
                    default:
                        ClassSession.log.debug("getNoImplementationSignInIntent()");
                        intent = ClassSession.createSignInIntent(ctx, (GoogleSignInOptions) options);
                        intent.setAction("com.google.android.gms.auth.NO_IMPL");
                        break;
                }
                // The result comes back to the activity's onActivityResult with request code 10.
                activity.startActivityForResult(intent, 10);
                break;
            }
        }
    }
}
