/*
 * One adapter whose behaviour depends on an integer type fixed at construction; it serves as a
 * dialog callback and as a billing acknowledge listener. The Score constructor builds a type 10
 * adapter holding a new Score made from the given one, lowers every tenor-staff note by seven,
 * then recomputes accidentals on it. onFinished casts target to a different owner per type to
 * reset the UI of the import or activation screen. onAcknowledged shows a message dialog when the
 * billing response code is non-zero.
 */
package app.ui2;

import com.sc.pianosight.UpgradeActivity;
import com.sc.pianosight.UserImportedSongsActivity;
import com.sc.pianosight.WelcomeActivity;

import java.util.Iterator;

import app.midi.DialogCallback;
import app.midi.ScoreHelper;
import app.task2.TaskDispatcher;
import app.notation.Instrument;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.Score;
import app.notation.Staff;
import billing.AcknowledgeListener;
import billing.BillingResponse;
import app.callback.ScreenCallback;

public final class UiCallbackAdapter implements DialogCallback, AcknowledgeListener {
    public final int type;
    /**
     * What target holds depends on type: a TaskDispatcher, ResultRunnable, DispatchTask, activity
     * or Score. Each method casts it to match, so a mismatched pair fails with ClassCastException.
     */
    public Object target;

    public UiCallbackAdapter(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    public UiCallbackAdapter(Score score) {
        this.type = 10;
        // target holds a new Score constructed from the argument, and every later step reaches the
        // tracks through target.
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
                        // Rests are skipped, so only chords that carry notes are shifted.
                        if (!noteChord.isRest()) {
                            Iterator it4 = noteChord.notes.iterator();
                            while (it4.hasNext()) {
                                Note note = (Note) it4.next();
                                // Example: pitch 10 becomes 3. Pitches 0 to 6, and negative ones,
                                // become 0.
                                byte b = note.pitch;
                                if (b >= 7) {
                                    note.pitch = (byte) (b - 7);
                                } else {
                                    note.pitch = 0;
                                }
                            }
                        }
                    }
                    // Grace notes get the same shift as the main notes, so they stay in line with
                    // them.
                    Iterator it5 = measure.graceNotes.iterator();
                    while (it5.hasNext()) {
                        NoteChord noteChord2 = (NoteChord) it5.next();
                        if (!noteChord2.isRest()) {
                            Iterator it6 = noteChord2.notes.iterator();
                            while (it6.hasNext()) {
                                Note note2 = (Note) it6.next();
                                byte b2 = note2.pitch;
                                if (b2 >= 7) {
                                    note2.pitch = (byte) (b2 - 7);
                                } else {
                                    note2.pitch = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        // updateAllAccidentals receives this.target itself.
        Score.updateAllAccidentals((Score) this.target);
    }

    /**
     * Type 1 hides the waiting layout. Type 2 also clears the chosen file and name and hides the
     * import panels, then refreshes the list only if the import succeeded. Any other type hides the
     * activation panel and refreshes the licence state only when offline use is allowed. 8 is
     * View.GONE.
     */
    @Override
    public final void onFinished() {
        switch (this.type) {
            // Type 1 reaches the import screen through the TaskDispatcher's secondary
            // ScreenCallback.
            case 1:
                ((UserImportedSongsActivity) ((ScreenCallback) ((TaskDispatcher) this.target).secondary).screen).waitingLayout.setVisibility(8);
                break;
            case 2:
                // The ResultRunnable's owner is a DispatchTask whose target is the import screen.
                // Every form field is reset before the list is refreshed.
                ResultRunnable importResult = (ResultRunnable) this.target;
                ((UserImportedSongsActivity) ((DispatchTask) importResult.owner).target).waitingLayout.setVisibility(8);
                ((UserImportedSongsActivity) ((DispatchTask) importResult.owner).target).chosenFileUri = null;
                ((UserImportedSongsActivity) ((DispatchTask) importResult.owner).target).fileNameBox.setText("");
                ((UserImportedSongsActivity) ((DispatchTask) importResult.owner).target).importLayout.setVisibility(8);
                ((UserImportedSongsActivity) ((DispatchTask) importResult.owner).target).midiOptionsLayout.setVisibility(8);
                // A failed import still clears the form but leaves the current list as it is.
                if (importResult.result) {
                    ((UserImportedSongsActivity) ((DispatchTask) importResult.owner).target).refreshSongList();
                    break;
                }
                break;
            default:
                DispatchTask controller = (DispatchTask) this.target;
                // When offline use is not allowed, the activation panel stays visible and no
                // refresh is scheduled.
                if (ScoreHelper.isOfflineAllowed()) {
                    ((ServerRequestTask) controller.target).activity.activateLayout.setVisibility(8);
                    ((ServerRequestTask) controller.target).activity.scheduleRefresh();
                }
                break;
        }
    }

    @Override
    public final void onAcknowledged(BillingResponse billingResult) {
        int i = this.type;
        // Type 0 reports to the upgrade screen; any other type treats target as the welcome
        // screen. Code 0 shows nothing; any other code is shown, for example code 5 gives "Ack
        // failed: 5".
        if (i == 0) {
            if (billingResult.responseCode != 0) {
                ScoreHelper.showMessageDialog((UpgradeActivity) this.target, "Ack failed: " + billingResult.responseCode, null);
                return;
            }
            return;
        }
        if (billingResult.responseCode != 0) {
            ScoreHelper.showMessageDialog((WelcomeActivity) this.target, "Ack failed: " + billingResult.responseCode, null);
        }
    }
}
