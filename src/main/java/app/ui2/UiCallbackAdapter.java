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

/**
 * type decides which role an instance plays, and each method casts target to the class that role
 * needs.
 */
public final class UiCallbackAdapter implements FinishCallback, InsetsListener, BoundsCallback, androidx.activity.result.b_2 {
    public final int type;
    public Object target;

    /**
     * Type 8 leaves target null. Every other type starts with an empty ConcurrentHashMap.
     */
    public UiCallbackAdapter(int i) {
        this.type = i;
        switch (i) {
            case 8:
                break;
            default:
                this.target = new ConcurrentHashMap();
                break;
        }
    }

    public UiCallbackAdapter(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    /**
     * Works on a copy, so the caller's score is not shifted.
     */
    public UiCallbackAdapter(Score score) {
        this.type = 10;
        this.target = new Score(score);
        // Tenor staves are shifted down by seven steps, clamped at zero.
        Iterator it = ((Score) this.target).tracks.iterator();
        while (it.hasNext()) {
            Staff staff = (Staff) it.next();
            if (staff.instrument == Instrument.TENOR) {
                Iterator it2 = staff.bars.iterator();
                while (it2.hasNext()) {
                    Measure measure = (Measure) it2.next();
                    Iterator it3 = measure.notes.iterator();
                    while (it3.hasNext()) {
                        NoteChord noteChord = (NoteChord) it3.next();
                        if (!noteChord.isRest()) {
                            Iterator it4 = noteChord.notes.iterator();
                            while (it4.hasNext()) {
                                Note note = (Note) it4.next();
                                // Example: value 10 becomes 3. Values 0 to 6, and negative ones,
                                // become 0.
                                byte b = note.value;
                                if (b >= 7) {
                                    note.value = (byte) (b - 7);
                                } else {
                                    note.value = 0;
                                }
                            }
                        }
                    }
                    // Grace notes get the same shift, and rests are skipped.
                    Iterator it5 = measure.graceNotes.iterator();
                    while (it5.hasNext()) {
                        NoteChord noteChord2 = (NoteChord) it5.next();
                        if (!noteChord2.isRest()) {
                            Iterator it6 = noteChord2.notes.iterator();
                            while (it6.hasNext()) {
                                Note note2 = (Note) it6.next();
                                byte b2 = note2.value;
                                if (b2 >= 7) {
                                    note2.value = (byte) (b2 - 7);
                                } else {
                                    note2.value = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        // resetAllTracks receives a further copy, not this.target itself.
        Score.resetAllTracks(new Score((Score) this.target));
    }

    @Override
    public final int getParentEnd() {
        // Example: width 500 with right padding 16 gives 484.
        return ((ItemLayoutManager) this.target).width - ((ItemLayoutManager) this.target).getPaddingRight();
    }

    /**
     * Example: left 40, decoration inset 4 and margin 8 give 28.
     */
    @Override
    public final int getChildStart(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        return view.getLeft() - ((ItemLayoutParams) view.getLayoutParams()).decorInsets.left - layoutParams.leftMargin;
    }

    @Override
    public final View getChildAt(int i) {
        return ((ItemLayoutManager) this.target).getChildAt(i);
    }

    /**
     * Type 1 hides the waiting layout. Type 2 also clears the chosen file and name and hides the
     * import panels, then refreshes the list only if refresh is set. Any other type refreshes only
     * when offline use is allowed. 8 is View.GONE.
     */
    @Override
    public final void onFinished() {
        switch (this.type) {
            case 1:
                ((UserImportedSongsActivity) ((AdRequest) ((TaskDispatcher) this.target).secondary).target).waitingLayout.setVisibility(8);
                break;
            case 2:
                ImportResult importResult = (ImportResult) this.target;
                ((UserImportedSongsActivity) ((NoteValue) importResult.secondary).target).waitingLayout.setVisibility(8);
                ((UserImportedSongsActivity) ((NoteValue) importResult.secondary).target).chosenFileUri = null;
                ((UserImportedSongsActivity) ((NoteValue) importResult.secondary).target).fileNameBox.setText("");
                ((UserImportedSongsActivity) ((NoteValue) importResult.secondary).target).importLayout.setVisibility(8);
                ((UserImportedSongsActivity) ((NoteValue) importResult.secondary).target).midiOptionsLayout.setVisibility(8);
                if (importResult.refresh) {
                    ((UserImportedSongsActivity) ((NoteValue) importResult.secondary).target).refreshSongList();
                    break;
                }
                break;
            default:
                NoteValue controller = (NoteValue) this.target;
                if (ScoreHelper.isOfflineAllowed()) {
                    ((ServerRequestTask) controller.target).activity.toolbarToggleButton.setVisibility(8);
                    ((ServerRequestTask) controller.target).activity.refreshSongList();
                }
                break;
        }
    }

    /**
     * Insets equal to the stored ones skip all work, including requestLayout. The same insets
     * object is always returned.
     */
    @Override
    public final WindowInsetsWrapper onApplyInsets(View view, WindowInsetsWrapper insets) {
        boolean willNotDraw;
        boolean hasTopInset;
        InsetsImpl impl = insets.impl;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
        if (!ObjectUtils.areEqual(coordinatorLayout.w, insets)) {
            coordinatorLayout.w = insets;
            if (insets.getTopInset() > 0) {
                hasTopInset = true;
            } else {
                hasTopInset = false;
            }
            coordinatorLayout.x_3 = hasTopInset;
            // Drawing stays enabled with a top inset or a background. Otherwise willNotDraw lets
            // the layout skip onDraw.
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
            coordinatorLayout.requestLayout();
        }
        return insets;
    }

    /**
     * The response code and extras go to the receiver only when one is set. A log line is written
     * unless the result is RESULT_OK (-1) and the response code is 0. The activity always
     * finishes.
     */
    @Override
    public final void f(Object obj) {
        Bundle extras;
        ProxyBillingActivityV2 proxyBillingActivityV2 = (ProxyBillingActivityV2) this.target;
        androidx.activity.result.a_2 activityResult = (androidx.activity.result.a_2) obj;
        Intent intent = activityResult.l;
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
        if (resultCode != -1 || responseCode != 0) {
            com.google.android.gms.internal.play_billing.p_2.e("ProxyBillingActivityV2", "External offer dialog finished with resultCode: " + resultCode + " and billing's responseCode: " + responseCode);
        }
        proxyBillingActivityV2.finish();
    }

    @Override
    public final int getParentStart() {
        return ((ItemLayoutManager) this.target).getPaddingLeft();
    }

    @Override
    public final int getChildEnd(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        return view.getRight() + ((ItemLayoutParams) view.getLayoutParams()).decorInsets.right + layoutParams.rightMargin;
    }

    /**
     * Type 0 reports to UpgradeActivity, and any other type to WelcomeActivity. A zero code shows
     * nothing.
     */
    public final void onAcknowledged(BillingResult billingResult) {
        int i = this.type;
        if (i == 0) {
            if (billingResult.b != 0) {
                ScoreHelper.showMessageDialog((UpgradeActivity) this.target, "Ack failed: " + billingResult.b, null);
                return;
            }
            return;
        }
        if (billingResult.b != 0) {
            ScoreHelper.showMessageDialog((WelcomeActivity) this.target, "Ack failed: " + billingResult.b, null);
        }
    }
}
