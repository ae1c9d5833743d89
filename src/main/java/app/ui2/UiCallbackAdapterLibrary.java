/*
 * Serves three unrelated roles, each selected by what target holds. With an ItemLayoutManager, it
 * reports the parent's padded edges and each child's edges, widened by decoration insets and
 * margins. With a CoordinatorLayout, it records new window insets and relayouts. With a
 * ProxyBillingActivityV2, it forwards the billing response and closes the activity. No method
 * reads type, and every method casts target, so a caller must store the matching object there
 * first.
 */
package app.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.sc.pianosight.UpgradeActivity;
import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosight.WelcomeActivity;

import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import ads.AdRequest;
import billing.BillingResult;
import common.FinishCallback;
import app.midi.ScoreHelper;
import compat.ObjectUtils;
import app.task2.TaskDispatcher;
import imports.ImportResult;
import layout.ChildLayoutParams;
import app.notation.Instrument;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.Score;
import app.notation.Staff;
import recycler.BoundsCallback;
import recycler.ItemLayoutManager;
import recycler.ItemLayoutParams;
import viewcompat.InsetsImpl;
import viewcompat.InsetsListener;
import viewcompat.ViewFlags;
import viewcompat.ViewHelper;
import viewcompat.WindowInsetsWrapper;

public final class UiCallbackAdapterLibrary implements FinishCallback, InsetsListener, BoundsCallback, androidx.activity.result.b_2 {
    // Library code (androidx RecyclerView layout bounds, CoordinatorLayout window insets, Play Billing proxy activity) that the decompiler merged into UiCallbackAdapter; not the app's, kept out of the build.
    public final int type;
    /**
     * For types other than 8, the constructor fills this with a ConcurrentHashMap. Any method
     * below then throws ClassCastException until target is replaced.
     */
    public Object target;

    public UiCallbackAdapterLibrary(int i) {
        this.type = i;
        switch (i) {
            case 8:
                break;
            default:
                this.target = new ConcurrentHashMap();
                break;
        }
    }

    @Override
    public final int getParentEnd() {
        // The content end is the width minus the right padding, for example 1080 − 24 = 1056.
        return ((ItemLayoutManager) this.target).width - ((ItemLayoutManager) this.target).getPaddingRight();
    }

    @Override
    public final int getChildStart(View view) {
        // Throws ClassCastException if the child's params are not ItemLayoutParams.
        ViewGroup.MarginLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        // The start includes the decoration and the margin, for example left 100 − inset 8 −
        // margin 12 = 80.
        return view.getLeft() - ((ItemLayoutParams) view.getLayoutParams()).decorInsets.left - layoutParams.leftMargin;
    }

    @Override
    public final View getChildAt(int i) {
        return ((ItemLayoutManager) this.target).getChildAt(i);
    }

    @Override
    public final WindowInsetsWrapper onApplyInsets(View view, WindowInsetsWrapper insets) {
        boolean willNotDraw;
        boolean hasTopInset;
        InsetsImpl impl = insets.impl;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
        // Work is done only when the insets differ from the ones stored, so repeated identical
        // dispatches cost nothing.
        if (!ObjectUtils.areEqual(coordinatorLayout.w, insets)) {
            coordinatorLayout.w = insets;
            if (insets.getTopInset() > 0) {
                hasTopInset = true;
            } else {
                hasTopInset = false;
            }
            coordinatorLayout.x_3 = hasTopInset;
            // The layout must draw when it has a top inset to paint or a background. Otherwise it
            // skips drawing.
            if (hasTopInset || coordinatorLayout.getBackground() != null) {
                willNotDraw = false;
            } else {
                willNotDraw = true;
            }
            coordinatorLayout.setWillNotDraw(willNotDraw);
            if (!impl.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = coordinatorLayout.getChildAt(i);
                    WeakHashMap viewMap = ViewHelper.viewMap;
                    if (ViewFlags.fitsSystemWindows(childAt) && ((ChildLayoutParams) childAt.getLayoutParams()).behavior != null && impl.isConsumed()) {
                        break;
                    }
                }
            }
            // Relays out the children against the newly stored insets.
            coordinatorLayout.requestLayout();
        }
        // Returns the insets unchanged, so they are not consumed here.
        return insets;
    }

    @Override
    public final void f(Object obj) {
        Bundle extras;
        ProxyBillingActivityV2 proxyBillingActivityV2 = (ProxyBillingActivityV2) this.target;
        androidx.activity.result.a_2 activityResult = (androidx.activity.result.a_2) obj;
        Intent intent = activityResult.l;
        // The billing response code is parsed from the result intent, which may be null.
        int responseCode = com.google.android.gms.internal.play_billing.p_2.b(intent, "ProxyBillingActivityV2").b;
        ResultReceiver resultReceiver = proxyBillingActivityV2.B;
        if (resultReceiver != null) {
            if (intent == null) {
                extras = null;
            } else {
                extras = intent.getExtras();
            }
            resultReceiver.send(responseCode, extras);
        }
        int resultCode = activityResult.k;
        // -1 is Activity.RESULT_OK. A cancelled dialog (resultCode 0) or any non-zero response
        // code is logged.
        if (resultCode != -1 || responseCode != 0) {
            com.google.android.gms.internal.play_billing.p_2.e("ProxyBillingActivityV2", "External offer dialog finished with resultCode: " + resultCode + " and billing's responseCode: " + responseCode);
        }
        // Always finishes, whether or not a receiver was set.
        proxyBillingActivityV2.finish();
    }

    @Override
    public final int getParentStart() {
        return ((ItemLayoutManager) this.target).getPaddingLeft();
    }

    @Override
    public final int getChildEnd(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        // The end includes the decoration and the margin, for example right 500 + inset 8 + margin
        // 12 = 520.
        return view.getRight() + ((ItemLayoutParams) view.getLayoutParams()).decorInsets.right + layoutParams.rightMargin;
    }
}
