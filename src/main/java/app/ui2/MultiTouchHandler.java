/*
 * Separates taps from drags across the touch events of one gesture, using the shared downX, downY
 * and moved fields. ACTION_DOWN records the start point and any ACTION_MOVE sets moved. On
 * ACTION_UP, a travel below 10 dp counts as a tap even if moves were seen, and the tap runs the
 * action for the screen chosen by kind. The FAQ and tutorials kinds set AppSettings.tutorialFolder
 * and tutorialPage before starting TutorialDetailActivity, which reads them. The song-editing kind
 * hit-tests staff views to select notes. moved is cleared at the end of every lift, ready for the
 * next gesture.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

import app.midi.AppSettings;
import com.sc.pianosight.FAQActivity;
import com.sc.pianosight.SongEditingActivity;
import com.sc.pianosight.TutorialDetailActivity;
import com.sc.pianosight.TutorialsActivity;
import com.sc.pianosight.render.ui.UIMusicStaff;

/**
 * Tap listener shared by the FAQ, song editing and tutorials screens; {@code kind} selects the screen.
 */
public final class MultiTouchHandler implements View.OnTouchListener {
    /**
     * Start point of the current gesture in the view's own coordinates, read back on ACTION_UP.
     */
    public float downX, downY;
    /**
     * Set by any ACTION_MOVE, so only a gesture with no moves, or with a short total travel,
     * counts as a tap.
     */
    public boolean moved;

    /**
     * 0 is the FAQ screen, 1 is song editing, and any other value is tutorials. host is cast to
     * the matching activity, so the two must agree.
     */
    public final int kind;

    public final BaseActivity host;

    public MultiTouchHandler(BaseActivity host, int kind) {
        this.kind = kind;
        this.host = host;
        this.moved = false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent ev) {
        switch (kind) {
            // FAQActivity
            case 0:
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = ev.getX();
                    downY = ev.getY();
                }

                if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                }

                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    // a short travel still counts as a tap
                    if (Math.abs(dx) + Math.abs(dy) < 10 * AppSettings.appContext.getResources().getDisplayMetrics().density) {
                        moved = false;
                    }
                    if (!moved) {
                        FAQActivity activity = (FAQActivity) host;
                        // A view that is not in questionViews leaves the page empty and tutorialFolder
                        // unchanged, but still opens the detail screen.
                        String page = "";
                        if (activity.faqLabels.contains(view)) {
                            AppSettings.tutorialFolder = "context_help";
                            // Labels are numbered from 1, so the third label in faqLabels opens
                            // "3.html".
                            page = (activity.faqLabels.indexOf(view) + 1) + ".html";
                        }
                        AppSettings.tutorialPage = page;
                        Intent intent = new Intent(activity, TutorialDetailActivity.class);
                        activity.startActivity(intent);
                    }
                    moved = false;
                }
                // The event is consumed, so no other listener sees it.
                return true;

            // SongEditingActivity
            case 1:
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = ev.getX();
                    downY = ev.getY();
                }

                if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                }

                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    // a short travel still counts as a tap
                    if (Math.abs(dx) + Math.abs(dy) < 10 * SongEditingActivity.density) {
                        moved = false;
                    }
                    if (!moved) {
                        SongEditingActivity activity5 = (SongEditingActivity) host;
                        InputMethodManager imm = (InputMethodManager) activity5.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // A tap anywhere on the staff area first closes the keyboard and the
                        // go-to-measure box.
                        imm.hideSoftInputFromWindow(activity5.measureNumberInput.getWindowToken(), 0);
                        activity5.goToMeasureLayout.setVisibility(View.GONE);

                        if (!activity5.isPlaying) {
                            // Staff layout positions are in scroll-content coordinates, so the
                            // scroll offset is added to the touch y. A touch at y 100 with the
                            // view scrolled by 400 is tested at 500.
                            int scrollY = activity5.scrollView.getScrollY();
                            float touchX = ev.getX();
                            float touchY = ev.getY() + scrollY;
                            int index = -1;

                            // The first staff whose rectangle, edges included, holds the point
                            // wins. If none does, index stays -1.
                            for (int i = 0; i < activity5.staffViews.size(); i++) {
                                UIMusicStaff staffView = (UIMusicStaff) activity5.staffViews.get(i);
                                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) staffView.getLayoutParams();
                                if (touchX >= params.x && touchX <= params.x + params.width) {
                                    if (touchY >= params.y && touchY <= params.y + params.height) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // index modulo the track count gives the staff's track. With 2 tracks,
                            // staff 3 is track 1. If the previous selection was staff 2 (track 0),
                            // the tracks differ, so layer 1 is lit and layer 2 is reset.
                            if (index != -1 && index % activity5.score.tracks.size() != activity5.selectedIndex % activity5.score.tracks.size()) {
                                activity5.layer1Label.setBackgroundColor(activity5.highlightColor);
                                activity5.layer2Label.setBackgroundColor(activity5.neutralColor);
                            }

                            // Stored even when it is -1, which marks that nothing is selected.
                            activity5.selectedIndex = index;

                            PointF selectedPoint = new PointF();
                            selectedPoint.set(touchX, touchY);

                            // A hit on a staff selects its notes (Shift extends the selection) in the
                            // layer lit, and shows the control panel, with Up and Down for chords.
                            if (activity5.selectedIndex != -1) {
                                activity5.selectNotes(activity5.selectedIndex, selectedPoint, activity5.firstLabelSelected,
                                        activity5.isHighlighted(activity5.layer2Label) ? 2 : 1);
                                activity5.controlPanel.setVisibility(View.VISIBLE);
                                activity5.upDownLayout.setVisibility(activity5.selectedChords.isEmpty() ? View.GONE : View.VISIBLE);
                            } else {
                                // A tap outside every staff closes the editing panels.
                                activity5.hideEditPanels();
                            }
                        }
                    }

                    moved = false;
                }
                // Unlike the other kinds, the event is not consumed, so other handlers still get
                // it.
                return false;

            // TutorialsActivity
            default:
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = ev.getX();
                    downY = ev.getY();
                }

                if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                }

                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    // a short travel still counts as a tap
                    if (Math.abs(dx) + Math.abs(dy) < 10 * AppSettings.appContext.getResources().getDisplayMetrics().density) {
                        moved = false;
                    }
                    if (!moved) {
                        TutorialsActivity activity2 = (TutorialsActivity) host;
                        String url;
                        // The lists are checked in this order. A view in none of the first three
                        // is looked up in otherLabels. If it is not there either, indexOf gives -1
                        // and the page becomes "0.html".
                        if (activity2.notesChordLabels.contains(view)) {
                            AppSettings.tutorialFolder = "Notes&Chords";
                            url = (activity2.notesChordLabels.indexOf(view) + 1) + ".html";
                        } else if (activity2.measureLabels.contains(view)) {
                            AppSettings.tutorialFolder = "Measures";
                            url = (activity2.measureLabels.indexOf(view) + 1) + ".html";
                        } else if (activity2.songLabels.contains(view)) {
                            AppSettings.tutorialFolder = "Song";
                            url = (activity2.songLabels.indexOf(view) + 1) + ".html";
                        } else {
                            AppSettings.tutorialFolder = "Others";
                            url = (activity2.otherLabels.indexOf(view) + 1) + ".html";
                        }

                        // Set before the activity starts, because the detail screen reads these
                        // settings.
                        AppSettings.tutorialPage = url;
                        Intent intent3 = new Intent(activity2, TutorialDetailActivity.class);
                        activity2.startActivity(intent3);
                    }
                    moved = false;
                }
                return true;
        }
    }
}
