/*
 * Edits a song's descriptive and layout settings on a form screen: title, extra info, composer
 * note, tempo, time and pickup signatures, key, per-track instruments with their order and count,
 * and display switches. onResume copies the score held by SongEditingActivity.instance into the
 * widgets. It also builds row-indexed state (staffTracks, trackInstruments, instrumentLabels) that
 * the delete and move handlers keep in step. btnDonePressed validates instruments, assembles
 * newTracks with linked keyboard staffs and sets the change flags that saveSongInfo reads, so it
 * has to run first. saveSongInfo validates title and tempo, compares each setting with the song
 * and writes back only when something differs.
 */
package com.sc.pianosight;

import app.notation.Clef;
import app.notation.Instrument;
import app.notation.InstrumentTables;
import app.notation.KeySignature;
import app.notation.NotationUtil;
import app.notation.RhythmValue;
import app.notation.Score;
import app.notation.Staff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.musicxml.SongLibrary;

import com.sc.pianosightfree.R;

import app.dialog.ConfirmDeleteListener;

import app.ui.SongListAdapter;

import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;
import app.midi.TextMetrics;

import app.ui2.BaseActivity;
import app.ui2.CheckedToggleListener;
import app.ui2.DismissDialogListener;
import app.ui2.FocusKeyboardHider;
import app.ui2.InstrumentSelectListener;
import app.ui2.SongInfoSpinnerListener;
import app.ui2.SongInfoTouchListener;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds the form widgets and the editing state as public fields. Listener objects such as
 * SongInfoTouchListener, SongInfoSpinnerListener and InstrumentSelectListener are constructed with
 * this activity as an argument.
 */
public class SongInfoEditingActivity extends BaseActivity {

    /**
     * Score being edited, set in onResume to the same object the song editor holds, so
     * saveSongInfo changes that score directly rather than a copy.
     */
    public Score song;
    /**
     * Free-text inputs. saveSongInfo trims each value before comparing it with the song and before
     * storing it.
     */
    public EditText songNameEdit;
    public EditText extraInfoEdit;
    public EditText composerNoteEdit;
    /**
     * Tempo as text. It is parsed as a short in saveSongInfo, which rejects anything that does not
     * parse to a positive value.
     */
    public EditText tempoEdit;
    public Switch showTempoSwitch;

    /**
     * Three mutually exclusive time-signature choices. onCreate gives all three backgroundRes, and
     * onResume gives the chosen one selectedBackgroundRes.
     */
    public TextView commonTimeLabel;
    public TextView cutTimeLabel;
    public TextView otherTimeSigLabel;
    /**
     * The identity of this reference decides the time signature saveSongInfo builds:
     * commonTimeLabel gives 4/4 and cutTimeLabel gives 2/2, both with the triplet flag set, while
     * otherTimeSigLabel takes the numerator and denominator spinners.
     */
    public TextView selectedTimeSigLabel;
    /**
     * Holds the numerator and denominator spinners. onResume shows it only for otherTimeSigLabel,
     * and otherwise makes it INVISIBLE so it still takes its space.
     */
    public LinearLayout numericTimeSignatureLayout;

    /**
     * Position p stands for numerator p + 1, e.g. 3/4 sits at position 2. On save, the denominator
     * spinner's position indexes RhythmValue.powersOfTwo.
     */
    public Spinner numeratorSpinner;
    public Spinner denominatorSpinner;

    /**
     * When checked on save, a pickup signature is built from the two pickup spinners. When
     * unchecked, the song's pickup is cleared whenever the time signature is written back.
     */
    public Switch pickUpSwitch;
    public TextView pickupSeparatorLabel;

    public Spinner pickupNumeratorSpinner;
    public Spinner pickupDenominatorSpinner;

    /**
     * On save, the position indexes NotationUtil.keySignatures directly. onResume searches only
     * the first 15 entries when choosing a position.
     */
    public Spinner keySignatureSpinner;
    public TextView transposeLabel;
    public Spinner transposeSpinner;

    /**
     * Position p means p + 1 tracks. btnDonePressed and updateConcertPitchVisibility use it as the
     * count of rows to inspect, and the delete handler resets it to the new count minus one.
     */
    public Spinner numOfTracksSpinner;

    /**
     * Thirty instrument-name labels, one per track row. They are collected in row order into
     * instrumentLabels, whose index matches trackInstruments and staffTracks.
     */
    public TextView instrumentLabel1;
    public TextView instrumentLabel2;
    public TextView instrumentLabel3;
    public TextView instrumentLabel4;
    public TextView instrumentLabel5;
    public TextView instrumentLabel6;
    public TextView instrumentLabel7;
    public TextView instrumentLabel8;
    public TextView instrumentLabel9;
    public TextView instrumentLabel10;
    public TextView instrumentLabel11;
    public TextView instrumentLabel12;
    public TextView instrumentLabel13;
    public TextView instrumentLabel14;
    public TextView instrumentLabel15;
    public TextView instrumentLabel16;
    public TextView instrumentLabel17;
    public TextView instrumentLabel18;
    public TextView instrumentLabel19;
    public TextView instrumentLabel20;
    public TextView instrumentLabel21;
    public TextView instrumentLabel22;
    public TextView instrumentLabel23;
    public TextView instrumentLabel24;
    public TextView instrumentLabel25;
    public TextView instrumentLabel26;
    public TextView instrumentLabel27;
    public TextView instrumentLabel28;
    public TextView instrumentLabel29;
    public TextView instrumentLabel30;

    /**
     * Rows 2 to 30. There is no field for row 1, which updateTrackRows never hides, so at least
     * one track row is always shown.
     */
    public LinearLayout instrumentRow2;
    public LinearLayout instrumentRow3;
    public LinearLayout instrumentRow4;
    public LinearLayout instrumentRow5;
    public LinearLayout instrumentRow6;
    public LinearLayout instrumentRow7;
    public LinearLayout instrumentRow8;
    public LinearLayout instrumentRow9;
    public LinearLayout instrumentRow10;
    public LinearLayout instrumentRow11;
    public LinearLayout instrumentRow12;
    public LinearLayout instrumentRow13;
    public LinearLayout instrumentRow14;
    public LinearLayout instrumentRow15;
    public LinearLayout instrumentRow16;
    public LinearLayout instrumentRow17;
    public LinearLayout instrumentRow18;
    public LinearLayout instrumentRow19;
    public LinearLayout instrumentRow20;
    public LinearLayout instrumentRow21;
    public LinearLayout instrumentRow22;
    public LinearLayout instrumentRow23;
    public LinearLayout instrumentRow24;
    public LinearLayout instrumentRow25;
    public LinearLayout instrumentRow26;
    public LinearLayout instrumentRow27;
    public LinearLayout instrumentRow28;
    public LinearLayout instrumentRow29;
    public LinearLayout instrumentRow30;

    public Spinner staffSplittingSpinner;
    public Switch showInstrumentNamesSwitch;
    public TextView showConcertPitchLabel;
    public Switch showConcertPitchSwitch;

    /**
     * Thirty delete buttons, one per row. btnDeleteTrackPressed finds the pressed row from the
     * button's index in deleteButtons.
     */
    public ImageButton deleteButton1;
    public ImageButton deleteButton2;
    public ImageButton deleteButton3;
    public ImageButton deleteButton4;
    public ImageButton deleteButton5;
    public ImageButton deleteButton6;
    public ImageButton deleteButton7;
    public ImageButton deleteButton8;
    public ImageButton deleteButton9;
    public ImageButton deleteButton10;
    public ImageButton deleteButton11;
    public ImageButton deleteButton12;
    public ImageButton deleteButton13;
    public ImageButton deleteButton14;
    public ImageButton deleteButton15;
    public ImageButton deleteButton16;
    public ImageButton deleteButton17;
    public ImageButton deleteButton18;
    public ImageButton deleteButton19;
    public ImageButton deleteButton20;
    public ImageButton deleteButton21;
    public ImageButton deleteButton22;
    public ImageButton deleteButton23;
    public ImageButton deleteButton24;
    public ImageButton deleteButton25;
    public ImageButton deleteButton26;
    public ImageButton deleteButton27;

    public ImageButton deleteButton28;
    public ImageButton deleteButton29;
    public ImageButton deleteButton30;

    /**
     * Delete buttons in row order: index k is row k (0-based), so the list order must match the
     * layout rows.
     */
    public ArrayList deleteButtons;


    /**
     * Only 29 move-up buttons exist. Index k in moveUpButtons exchanges rows k and k + 1, so the
     * first button brings the second row up into the first.
     */
    public ImageButton moveUpButton1;
    public ImageButton moveUpButton2;
    public ImageButton moveUpButton3;
    public ImageButton moveUpButton4;
    public ImageButton moveUpButton5;
    public ImageButton moveUpButton6;
    public ImageButton moveUpButton7;
    public ImageButton moveUpButton8;
    public ImageButton moveUpButton9;
    public ImageButton moveUpButton10;
    public ImageButton moveUpButton11;
    public ImageButton moveUpButton12;
    public ImageButton moveUpButton13;
    public ImageButton moveUpButton14;
    public ImageButton moveUpButton15;
    public ImageButton moveUpButton16;
    public ImageButton moveUpButton17;
    public ImageButton moveUpButton18;
    public ImageButton moveUpButton19;
    public ImageButton moveUpButton20;
    public ImageButton moveUpButton21;
    public ImageButton moveUpButton22;
    public ImageButton moveUpButton23;
    public ImageButton moveUpButton24;
    public ImageButton moveUpButton25;
    public ImageButton moveUpButton26;
    public ImageButton moveUpButton27;
    public ImageButton moveUpButton28;
    public ImageButton moveUpButton29;

    /**
     * Move-up buttons in order. btnMoveUpTrackPressed reads the pressed view's index here.
     */
    public ArrayList moveUpButtons;

    /**
     * Twenty-nine move-down buttons. Index k exchanges rows k and k + 1, so row 30 has none, and
     * updateTrackRows hides the one on the last visible row.
     */
    public ImageButton moveDownButton1;
    public ImageButton moveDownButton2;
    public ImageButton moveDownButton3;
    public ImageButton moveDownButton4;
    public ImageButton moveDownButton5;
    public ImageButton moveDownButton6;
    public ImageButton moveDownButton7;
    public ImageButton moveDownButton8;
    public ImageButton moveDownButton9;
    public ImageButton moveDownButton10;
    public ImageButton moveDownButton11;
    public ImageButton moveDownButton12;
    public ImageButton moveDownButton13;
    public ImageButton moveDownButton14;
    public ImageButton moveDownButton15;
    public ImageButton moveDownButton16;
    public ImageButton moveDownButton17;
    public ImageButton moveDownButton18;
    public ImageButton moveDownButton19;
    public ImageButton moveDownButton20;
    public ImageButton moveDownButton21;
    public ImageButton moveDownButton22;
    public ImageButton moveDownButton23;
    public ImageButton moveDownButton24;
    public ImageButton moveDownButton25;
    public ImageButton moveDownButton26;
    public ImageButton moveDownButton27;
    public ImageButton moveDownButton28;
    public ImageButton moveDownButton29;

    /**
     * Move-down buttons in row order, indexed by btnMoveDownTrackPressed and updateTrackRows.
     */
    public ArrayList moveDownButtons;

    public ImageButton highlightedButton; //Move down button hidden on the last visible track

    /**
     * Labels in row order. They share their index with trackInstruments, so the delete and move
     * handlers shift both together.
     */
    public ArrayList instrumentLabels;

    /**
     * Filled in onResume with the rows' tracks. The delete handler removes entries, the move
     * handlers swap them, and btnDonePressed builds newTracks from it.
     */
    public ArrayList staffTracks; //Tracks in the order currently shown in the list
    /**
     * Left unchanged after onResume, it serves as the reference order: btnDonePressed looks up
     * each staffTracks entry here to see whether it moved up or down.
     */
    public ArrayList pitchedTracks; //Tracks as loaded from the song
    /**
     * Instrument per row in 30 slots. Rows beyond the loaded tracks start as
     * Instrument.UNDEFINED_INSTRUMENT, which btnDonePressed treats as not yet chosen.
     */
    public Instrument[] trackInstruments;
    /**
     * Maps a parent track to the locked keyboard-staff track that follows it in song.tracks. Those
     * locked tracks get no row of their own, and btnDonePressed re-attaches them right after their
     * parent.
     */
    public HashMap linkedTracksByParent;

    /**
     * Overlay holding the grouped instrument list; btnInstrumentChooserOKPressed hides it again.
     */
    public RelativeLayout instrumentChooserLayout;
    public ExpandableListView instrumentChooserList;
    /**
     * Group names from InstrumentTables.familyNames. instrumentChildren maps each name to its
     * label list, and both feed SongListAdapter.
     */
    public ArrayList instrumentGroups;
    public HashMap instrumentChildren;
    public SongListAdapter instrumentChooserAdapter;
    public TextView selectedInstrumentLabel;
    public Instrument pendingInstrument;

    /**
     * Drawables for unselected and selected choice labels. selectedBackgroundRes marks the chosen
     * time-signature label.
     */
    public int backgroundRes;
    public int selectedBackgroundRes;

    /**
     * Parallel lists filled by btnDonePressed: entry i of newInstruments is the instrument given
     * to entry i of newTracks when saveSongInfo replaces song.tracks.
     */
    public ArrayList newTracks;
    public ArrayList newInstruments;
    /**
     * Flags computed in btnDonePressed and read by saveSongInfo. Until btnDonePressed runs, they
     * hold their previous or default values.
     */
    public boolean orderChanged;
    /**
     * True when any track, linked staffs included, is present in only one of song.tracks and
     * newTracks.
     */
    public boolean trackCountChanged;
    /**
     * True when a row's chosen instrument differs from its track's current one, even when the
     * track list itself is unchanged.
     */
    public boolean instrumentsChanged;

    /**
     * Characters rejected in a song title. The message built in saveSongInfo spells out the same
     * characters by hand, so both have to be edited together.
     */
    public static final String[] INVALID_FILE_CHARS = {"<", ">", ":", "\"", "/", "\\", "|", "?", "*"};

    public SongInfoEditingActivity() {
        super(1);
    }

    /**
     * Looks up every widget, wires the listeners, gathers the per-row views into index-ordered
     * lists, builds the instrument chooser and sizes the text boxes. The song itself is loaded
     * later, in onResume.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_info_editing);

        // Both drawables are stored first because the label loop and the time-signature labels
        // below use them.
        selectedBackgroundRes = R.drawable.rounded_corner_transparent_bg_selected;
        backgroundRes = R.drawable.rounded_corner_transparent_bg;

        songNameEdit = (EditText)findViewById(R.id.txtSongName);
        // Each text box gets its own FocusKeyboardHider with a distinct second argument.
        songNameEdit.setOnFocusChangeListener(new FocusKeyboardHider(this, 0));
        extraInfoEdit = (EditText)findViewById(R.id.txtExtraInfo);
        extraInfoEdit.setOnFocusChangeListener(new FocusKeyboardHider(this, 1));
        composerNoteEdit = (EditText)findViewById(R.id.txtComposerNote);
        composerNoteEdit.setOnFocusChangeListener(new FocusKeyboardHider(this, 2));
        tempoEdit = (EditText)findViewById(R.id.txtTempo);
        tempoEdit.setOnFocusChangeListener(new FocusKeyboardHider(this, 3));
        showTempoSwitch = (Switch)findViewById(R.id.swShowTempo);

        commonTimeLabel = (TextView)findViewById(R.id.lblCommonTime);
        cutTimeLabel = (TextView)findViewById(R.id.lblCutTime);
        otherTimeSigLabel = (TextView)findViewById(R.id.lblOtherTimeSig);
        numericTimeSignatureLayout = (LinearLayout)findViewById(R.id.loNumericTimeSignature);

        // One listener instance is shared by all three time-signature labels, and a separate one
        // with argument 1 is shared by all instrument labels.
        View.OnTouchListener timeSigTouchListener = new SongInfoTouchListener(this, 0);
        commonTimeLabel.setOnTouchListener(timeSigTouchListener);
        cutTimeLabel.setOnTouchListener(timeSigTouchListener);
        otherTimeSigLabel.setOnTouchListener(timeSigTouchListener);

        numeratorSpinner = (Spinner)findViewById(R.id.cbNumerator);
        denominatorSpinner = (Spinner)findViewById(R.id.cbDenominator);

        pickUpSwitch = (Switch)findViewById(R.id.swPickUpMeasure);
        // Pickup switch changes go to CheckedToggleListener; the pickup spinners below start
        // disabled.
        pickUpSwitch.setOnCheckedChangeListener(new CheckedToggleListener(this, 2));
        pickupSeparatorLabel = (TextView)(findViewById(R.id.lblPickupTimeSigSeparator));

        pickupNumeratorSpinner = (Spinner)findViewById(R.id.cbPickupNumerator);
        // Defaults before any song is loaded: pickup numerator at position 0 and pickup
        // denominator at position 2. onResume overwrites them only when the song uses a pickup
        // measure.
        pickupNumeratorSpinner.setSelection(0);
        pickupNumeratorSpinner.setEnabled(false);
        pickupDenominatorSpinner = (Spinner)findViewById(R.id.cbPickupDenominator);
        pickupDenominatorSpinner.setSelection(2);
        pickupDenominatorSpinner.setEnabled(false);

        showInstrumentNamesSwitch = (Switch)findViewById(R.id.swShowInstrumentNames);

        showConcertPitchLabel = (TextView)findViewById(R.id.lblShowConcertPitch);
        showConcertPitchSwitch = (Switch)findViewById(R.id.swShowConcertPitch);

        keySignatureSpinner = (Spinner)findViewById(R.id.cbKeySignature);
        // Key changes go to SongInfoSpinnerListener with argument 1. The track-count spinner uses
        // 2 and staff splitting uses 0.
        keySignatureSpinner.setOnItemSelectedListener(new SongInfoSpinnerListener(this, 1));

        transposeLabel = (TextView)findViewById(R.id.lblTranspose);
        transposeSpinner = (Spinner)findViewById(R.id.cbTranspose);

        numOfTracksSpinner = (Spinner)findViewById(R.id.cbNumOfTracks);
        numOfTracksSpinner.setOnItemSelectedListener(new SongInfoSpinnerListener(this, 2));

        instrumentLabel1 = (TextView)findViewById(R.id.lblInstrument1);
        instrumentLabel2 = (TextView)findViewById(R.id.lblInstrument2);
        instrumentLabel3 = (TextView)findViewById(R.id.lblInstrument3);
        instrumentLabel4 = (TextView)findViewById(R.id.lblInstrument4);
        instrumentLabel5 = (TextView)findViewById(R.id.lblInstrument5);
        instrumentLabel6 = (TextView)findViewById(R.id.lblInstrument6);
        instrumentLabel7 = (TextView)findViewById(R.id.lblInstrument7);
        instrumentLabel8 = (TextView)findViewById(R.id.lblInstrument8);
        instrumentLabel9 = (TextView)findViewById(R.id.lblInstrument9);
        instrumentLabel10 = (TextView)findViewById(R.id.lblInstrument10);
        instrumentLabel11 = (TextView)findViewById(R.id.lblInstrument11);
        instrumentLabel12 = (TextView)findViewById(R.id.lblInstrument12);
        instrumentLabel13 = (TextView)findViewById(R.id.lblInstrument13);
        instrumentLabel14 = (TextView)findViewById(R.id.lblInstrument14);
        instrumentLabel15 = (TextView)findViewById(R.id.lblInstrument15);
        instrumentLabel16 = (TextView)findViewById(R.id.lblInstrument16);
        instrumentLabel17 = (TextView)findViewById(R.id.lblInstrument17);
        instrumentLabel18 = (TextView)findViewById(R.id.lblInstrument18);
        instrumentLabel19 = (TextView)findViewById(R.id.lblInstrument19);
        instrumentLabel20 = (TextView)findViewById(R.id.lblInstrument20);
        instrumentLabel21 = (TextView)findViewById(R.id.lblInstrument21);
        instrumentLabel22 = (TextView)findViewById(R.id.lblInstrument22);
        instrumentLabel23 = (TextView)findViewById(R.id.lblInstrument23);
        instrumentLabel24 = (TextView)findViewById(R.id.lblInstrument24);
        instrumentLabel25 = (TextView)findViewById(R.id.lblInstrument25);
        instrumentLabel26 = (TextView)findViewById(R.id.lblInstrument26);
        instrumentLabel27 = (TextView)findViewById(R.id.lblInstrument27);
        instrumentLabel28 = (TextView)findViewById(R.id.lblInstrument28);
        instrumentLabel29 = (TextView)findViewById(R.id.lblInstrument29);
        instrumentLabel30 = (TextView)findViewById(R.id.lblInstrument30);

        // The row order here fixes the index used everywhere else: label k belongs to
        // trackInstruments[k] and to staffTracks entry k.
        instrumentLabels = new ArrayList();
        instrumentLabels.add(instrumentLabel1);
        instrumentLabels.add(instrumentLabel2);
        instrumentLabels.add(instrumentLabel3);
        instrumentLabels.add(instrumentLabel4);
        instrumentLabels.add(instrumentLabel5);
        instrumentLabels.add(instrumentLabel6);
        instrumentLabels.add(instrumentLabel7);
        instrumentLabels.add(instrumentLabel8);
        instrumentLabels.add(instrumentLabel9);
        instrumentLabels.add(instrumentLabel10);
        instrumentLabels.add(instrumentLabel11);
        instrumentLabels.add(instrumentLabel12);
        instrumentLabels.add(instrumentLabel13);
        instrumentLabels.add(instrumentLabel14);
        instrumentLabels.add(instrumentLabel15);
        instrumentLabels.add(instrumentLabel16);
        instrumentLabels.add(instrumentLabel17);
        instrumentLabels.add(instrumentLabel18);
        instrumentLabels.add(instrumentLabel19);
        instrumentLabels.add(instrumentLabel20);
        instrumentLabels.add(instrumentLabel21);
        instrumentLabels.add(instrumentLabel22);
        instrumentLabels.add(instrumentLabel23);
        instrumentLabels.add(instrumentLabel24);
        instrumentLabels.add(instrumentLabel25);
        instrumentLabels.add(instrumentLabel26);
        instrumentLabels.add(instrumentLabel27);
        instrumentLabels.add(instrumentLabel28);
        instrumentLabels.add(instrumentLabel29);
        instrumentLabels.add(instrumentLabel30);

        View.OnTouchListener instrumentTouchListener = new SongInfoTouchListener(this, 1);

        // Every label starts with the unselected background and the shared instrument touch
        // listener.
        for (Object lblObj: instrumentLabels) {
            TextView lbl = (TextView)(lblObj);
            lbl.setBackgroundResource(backgroundRes);
            lbl.setOnTouchListener(instrumentTouchListener);
        }

        // Row 1's layout is kept only in a local. updateTrackRows never changes its visibility.
        LinearLayout inst1Layout = (LinearLayout)findViewById(R.id.loInstrument1);

        instrumentRow2 = (LinearLayout)findViewById(R.id.loInstrument2);
        instrumentRow3 = (LinearLayout)findViewById(R.id.loInstrument3);
        instrumentRow4 = (LinearLayout)findViewById(R.id.loInstrument4);
        instrumentRow5 = (LinearLayout)findViewById(R.id.loInstrument5);
        instrumentRow6 = (LinearLayout)findViewById(R.id.loInstrument6);
        instrumentRow7 = (LinearLayout)findViewById(R.id.loInstrument7);
        instrumentRow8 = (LinearLayout)findViewById(R.id.loInstrument8);
        instrumentRow9 = (LinearLayout)findViewById(R.id.loInstrument9);
        instrumentRow10 = (LinearLayout)findViewById(R.id.loInstrument10);
        instrumentRow11 = (LinearLayout)findViewById(R.id.loInstrument11);
        instrumentRow12 = (LinearLayout)findViewById(R.id.loInstrument12);
        instrumentRow13 = (LinearLayout)findViewById(R.id.loInstrument13);
        instrumentRow14 = (LinearLayout)findViewById(R.id.loInstrument14);
        instrumentRow15 = (LinearLayout)findViewById(R.id.loInstrument15);
        instrumentRow16 = (LinearLayout)findViewById(R.id.loInstrument16);
        instrumentRow17 = (LinearLayout)findViewById(R.id.loInstrument17);
        instrumentRow18 = (LinearLayout)findViewById(R.id.loInstrument18);
        instrumentRow19 = (LinearLayout)findViewById(R.id.loInstrument19);
        instrumentRow20 = (LinearLayout)findViewById(R.id.loInstrument20);
        instrumentRow21 = (LinearLayout)findViewById(R.id.loInstrument21);
        instrumentRow22 = (LinearLayout)findViewById(R.id.loInstrument22);
        instrumentRow23 = (LinearLayout)findViewById(R.id.loInstrument23);
        instrumentRow24 = (LinearLayout)findViewById(R.id.loInstrument24);
        instrumentRow25 = (LinearLayout)findViewById(R.id.loInstrument25);
        instrumentRow26 = (LinearLayout)findViewById(R.id.loInstrument26);
        instrumentRow27 = (LinearLayout)findViewById(R.id.loInstrument27);
        instrumentRow28 = (LinearLayout)findViewById(R.id.loInstrument28);
        instrumentRow29 = (LinearLayout)findViewById(R.id.loInstrument29);
        instrumentRow30 = (LinearLayout)findViewById(R.id.loInstrument30);

        staffSplittingSpinner = (Spinner)findViewById(R.id.cbStaffSplitting);
        staffSplittingSpinner.setOnItemSelectedListener(new SongInfoSpinnerListener(this, 0));
        showInstrumentNamesSwitch = (Switch)findViewById(R.id.swShowInstrumentNames);

        deleteButton1 = (ImageButton)findViewById(R.id.btnDelete1);
        deleteButton2 = (ImageButton)findViewById(R.id.btnDelete2);
        deleteButton3 = (ImageButton)findViewById(R.id.btnDelete3);
        deleteButton4 = (ImageButton)findViewById(R.id.btnDelete4);
        deleteButton5 = (ImageButton)findViewById(R.id.btnDelete5);
        deleteButton6 = (ImageButton)findViewById(R.id.btnDelete6);
        deleteButton7 = (ImageButton)findViewById(R.id.btnDelete7);
        deleteButton8 = (ImageButton)findViewById(R.id.btnDelete8);
        deleteButton9 = (ImageButton)findViewById(R.id.btnDelete9);
        deleteButton10 = (ImageButton)findViewById(R.id.btnDelete10);
        deleteButton11 = (ImageButton)findViewById(R.id.btnDelete11);
        deleteButton12 = (ImageButton)findViewById(R.id.btnDelete12);
        deleteButton13 = (ImageButton)findViewById(R.id.btnDelete13);
        deleteButton14 = (ImageButton)findViewById(R.id.btnDelete14);
        deleteButton15 = (ImageButton)findViewById(R.id.btnDelete15);
        deleteButton16 = (ImageButton)findViewById(R.id.btnDelete16);
        deleteButton17 = (ImageButton)findViewById(R.id.btnDelete17);
        deleteButton18 = (ImageButton)findViewById(R.id.btnDelete18);
        deleteButton19 = (ImageButton)findViewById(R.id.btnDelete19);
        deleteButton20 = (ImageButton)findViewById(R.id.btnDelete20);
        deleteButton21 = (ImageButton)findViewById(R.id.btnDelete21);
        deleteButton22 = (ImageButton)findViewById(R.id.btnDelete22);
        deleteButton23 = (ImageButton)findViewById(R.id.btnDelete23);
        deleteButton24 = (ImageButton)findViewById(R.id.btnDelete24);
        deleteButton25 = (ImageButton)findViewById(R.id.btnDelete25);
        deleteButton26 = (ImageButton)findViewById(R.id.btnDelete26);
        deleteButton27 = (ImageButton)findViewById(R.id.btnDelete27);

        deleteButton28 = (ImageButton)findViewById(R.id.btnDelete28);
        deleteButton29 = (ImageButton)findViewById(R.id.btnDelete29);
        deleteButton30 = (ImageButton)findViewById(R.id.btnDelete30);

        // Thirty entries, one more than each move list, because every row, including the last, has
        // a delete button.
        deleteButtons = new ArrayList();
        deleteButtons.add(deleteButton1);
        deleteButtons.add(deleteButton2);
        deleteButtons.add(deleteButton3);
        deleteButtons.add(deleteButton4);
        deleteButtons.add(deleteButton5);
        deleteButtons.add(deleteButton6);
        deleteButtons.add(deleteButton7);
        deleteButtons.add(deleteButton8);
        deleteButtons.add(deleteButton9);
        deleteButtons.add(deleteButton10);
        deleteButtons.add(deleteButton11);
        deleteButtons.add(deleteButton12);
        deleteButtons.add(deleteButton13);
        deleteButtons.add(deleteButton14);
        deleteButtons.add(deleteButton15);
        deleteButtons.add(deleteButton16);
        deleteButtons.add(deleteButton17);
        deleteButtons.add(deleteButton18);
        deleteButtons.add(deleteButton19);
        deleteButtons.add(deleteButton20);
        deleteButtons.add(deleteButton21);
        deleteButtons.add(deleteButton22);
        deleteButtons.add(deleteButton23);
        deleteButtons.add(deleteButton24);
        deleteButtons.add(deleteButton25);
        deleteButtons.add(deleteButton26);
        deleteButtons.add(deleteButton27);
        deleteButtons.add(deleteButton28);
        deleteButtons.add(deleteButton29);
        deleteButtons.add(deleteButton30);

        //Move up buttons
        moveUpButton1 = (ImageButton)findViewById(R.id.btnMoveUp1);
        moveUpButton2 = (ImageButton)findViewById(R.id.btnMoveUp2);
        moveUpButton3 = (ImageButton)findViewById(R.id.btnMoveUp3);
        moveUpButton4 = (ImageButton)findViewById(R.id.btnMoveUp4);
        moveUpButton5 = (ImageButton)findViewById(R.id.btnMoveUp5);
        moveUpButton6 = (ImageButton)findViewById(R.id.btnMoveUp6);
        moveUpButton7 = (ImageButton)findViewById(R.id.btnMoveUp7);
        moveUpButton8 = (ImageButton)findViewById(R.id.btnMoveUp8);
        moveUpButton9 = (ImageButton)findViewById(R.id.btnMoveUp9);
        moveUpButton10 = (ImageButton)findViewById(R.id.btnMoveUp10);
        moveUpButton11 = (ImageButton)findViewById(R.id.btnMoveUp11);
        moveUpButton12 = (ImageButton)findViewById(R.id.btnMoveUp12);
        moveUpButton13 = (ImageButton)findViewById(R.id.btnMoveUp13);
        moveUpButton14 = (ImageButton)findViewById(R.id.btnMoveUp14);
        moveUpButton15 = (ImageButton)findViewById(R.id.btnMoveUp15);
        moveUpButton16 = (ImageButton)findViewById(R.id.btnMoveUp16);
        moveUpButton17 = (ImageButton)findViewById(R.id.btnMoveUp17);
        moveUpButton18 = (ImageButton)findViewById(R.id.btnMoveUp18);
        moveUpButton19 = (ImageButton)findViewById(R.id.btnMoveUp19);
        moveUpButton20 = (ImageButton)findViewById(R.id.btnMoveUp20);
        moveUpButton21 = (ImageButton)findViewById(R.id.btnMoveUp21);
        moveUpButton22 = (ImageButton)findViewById(R.id.btnMoveUp22);
        moveUpButton23 = (ImageButton)findViewById(R.id.btnMoveUp23);
        moveUpButton24 = (ImageButton)findViewById(R.id.btnMoveUp24);
        moveUpButton25 = (ImageButton)findViewById(R.id.btnMoveUp25);
        moveUpButton26 = (ImageButton)findViewById(R.id.btnMoveUp26);
        moveUpButton27 = (ImageButton)findViewById(R.id.btnMoveUp27);
        moveUpButton28 = (ImageButton)findViewById(R.id.btnMoveUp28);
        moveUpButton29 = (ImageButton)findViewById(R.id.btnMoveUp29);

        // Twenty-nine entries; index k exchanges rows k and k + 1 in btnMoveUpTrackPressed.
        moveUpButtons = new ArrayList();
        moveUpButtons.add(moveUpButton1);
        moveUpButtons.add(moveUpButton2);
        moveUpButtons.add(moveUpButton3);
        moveUpButtons.add(moveUpButton4);
        moveUpButtons.add(moveUpButton5);
        moveUpButtons.add(moveUpButton6);
        moveUpButtons.add(moveUpButton7);
        moveUpButtons.add(moveUpButton8);
        moveUpButtons.add(moveUpButton9);
        moveUpButtons.add(moveUpButton10);
        moveUpButtons.add(moveUpButton11);
        moveUpButtons.add(moveUpButton12);
        moveUpButtons.add(moveUpButton13);
        moveUpButtons.add(moveUpButton14);
        moveUpButtons.add(moveUpButton15);
        moveUpButtons.add(moveUpButton16);
        moveUpButtons.add(moveUpButton17);
        moveUpButtons.add(moveUpButton18);
        moveUpButtons.add(moveUpButton19);
        moveUpButtons.add(moveUpButton20);
        moveUpButtons.add(moveUpButton21);
        moveUpButtons.add(moveUpButton22);
        moveUpButtons.add(moveUpButton23);
        moveUpButtons.add(moveUpButton24);
        moveUpButtons.add(moveUpButton25);
        moveUpButtons.add(moveUpButton26);
        moveUpButtons.add(moveUpButton27);
        moveUpButtons.add(moveUpButton28);
        moveUpButtons.add(moveUpButton29);

        //Move down buttons
        moveDownButton1 = (ImageButton)findViewById(R.id.btnMoveDown1);
        moveDownButton2 = (ImageButton)findViewById(R.id.btnMoveDown2);
        moveDownButton3 = (ImageButton)findViewById(R.id.btnMoveDown3);
        moveDownButton4 = (ImageButton)findViewById(R.id.btnMoveDown4);
        moveDownButton5 = (ImageButton)findViewById(R.id.btnMoveDown5);
        moveDownButton6 = (ImageButton)findViewById(R.id.btnMoveDown6);
        moveDownButton7 = (ImageButton)findViewById(R.id.btnMoveDown7);
        moveDownButton8 = (ImageButton)findViewById(R.id.btnMoveDown8);
        moveDownButton9 = (ImageButton)findViewById(R.id.btnMoveDown9);
        moveDownButton10 = (ImageButton)findViewById(R.id.btnMoveDown10);
        moveDownButton11 = (ImageButton)findViewById(R.id.btnMoveDown11);
        moveDownButton12 = (ImageButton)findViewById(R.id.btnMoveDown12);
        moveDownButton13 = (ImageButton)findViewById(R.id.btnMoveDown13);
        moveDownButton14 = (ImageButton)findViewById(R.id.btnMoveDown14);
        moveDownButton15 = (ImageButton)findViewById(R.id.btnMoveDown15);
        moveDownButton16 = (ImageButton)findViewById(R.id.btnMoveDown16);
        moveDownButton17 = (ImageButton)findViewById(R.id.btnMoveDown17);
        moveDownButton18 = (ImageButton)findViewById(R.id.btnMoveDown18);
        moveDownButton19 = (ImageButton)findViewById(R.id.btnMoveDown19);
        moveDownButton20 = (ImageButton)findViewById(R.id.btnMoveDown20);
        moveDownButton21 = (ImageButton)findViewById(R.id.btnMoveDown21);
        moveDownButton22 = (ImageButton)findViewById(R.id.btnMoveDown22);
        moveDownButton23 = (ImageButton)findViewById(R.id.btnMoveDown23);
        moveDownButton24 = (ImageButton)findViewById(R.id.btnMoveDown24);
        moveDownButton25 = (ImageButton)findViewById(R.id.btnMoveDown25);
        moveDownButton26 = (ImageButton)findViewById(R.id.btnMoveDown26);
        moveDownButton27 = (ImageButton)findViewById(R.id.btnMoveDown27);
        moveDownButton28 = (ImageButton)findViewById(R.id.btnMoveDown28);
        moveDownButton29 = (ImageButton)findViewById(R.id.btnMoveDown29);

        // Twenty-nine entries. updateTrackRows hides entry count − 1, so with 30 tracks no
        // move-down button is hidden.
        moveDownButtons = new ArrayList();
        moveDownButtons.add(moveDownButton1);
        moveDownButtons.add(moveDownButton2);
        moveDownButtons.add(moveDownButton3);
        moveDownButtons.add(moveDownButton4);
        moveDownButtons.add(moveDownButton5);
        moveDownButtons.add(moveDownButton6);
        moveDownButtons.add(moveDownButton7);
        moveDownButtons.add(moveDownButton8);
        moveDownButtons.add(moveDownButton9);
        moveDownButtons.add(moveDownButton10);
        moveDownButtons.add(moveDownButton11);
        moveDownButtons.add(moveDownButton12);
        moveDownButtons.add(moveDownButton13);
        moveDownButtons.add(moveDownButton14);
        moveDownButtons.add(moveDownButton15);
        moveDownButtons.add(moveDownButton16);
        moveDownButtons.add(moveDownButton17);
        moveDownButtons.add(moveDownButton18);
        moveDownButtons.add(moveDownButton19);
        moveDownButtons.add(moveDownButton20);
        moveDownButtons.add(moveDownButton21);
        moveDownButtons.add(moveDownButton22);
        moveDownButtons.add(moveDownButton23);
        moveDownButtons.add(moveDownButton24);
        moveDownButtons.add(moveDownButton25);
        moveDownButtons.add(moveDownButton26);
        moveDownButtons.add(moveDownButton27);
        moveDownButtons.add(moveDownButton28);
        moveDownButtons.add(moveDownButton29);

        // Chooser overlay and its list; child clicks go to InstrumentSelectListener.
        instrumentChooserLayout = (RelativeLayout)findViewById(R.id.loInstrumentChooser);
        instrumentChooserList = (ExpandableListView)findViewById(R.id.lvInstrumentChooser);

        instrumentGroups = new ArrayList();
        instrumentChildren = new HashMap();

        // Eleven families, indexes 0 to 10. Each name is added as a group and mapped to its label
        // array, and the group order in the list follows the order of these calls.
        instrumentGroups.add(InstrumentTables.familyNames[0]);
        instrumentChildren.put(InstrumentTables.familyNames[0], Arrays.asList(InstrumentTables.orchestralLabels));

        instrumentGroups.add(InstrumentTables.familyNames[1]);
        instrumentChildren.put(InstrumentTables.familyNames[1], Arrays.asList(InstrumentTables.guitarLabels));

        instrumentGroups.add(InstrumentTables.familyNames[2]);
        instrumentChildren.put(InstrumentTables.familyNames[2], Arrays.asList(InstrumentTables.pianoLabels));

        instrumentGroups.add(InstrumentTables.familyNames[3]);
        instrumentChildren.put(InstrumentTables.familyNames[3], Arrays.asList(InstrumentTables.percussionLabels));

        instrumentGroups.add(InstrumentTables.familyNames[4]);
        instrumentChildren.put(InstrumentTables.familyNames[4], Arrays.asList(InstrumentTables.accordionLabels));

        instrumentGroups.add(InstrumentTables.familyNames[5]);
        instrumentChildren.put(InstrumentTables.familyNames[5], Arrays.asList(InstrumentTables.vocalLabels));

        instrumentGroups.add(InstrumentTables.familyNames[6]);
        instrumentChildren.put(InstrumentTables.familyNames[6], Arrays.asList(InstrumentTables.brassLabels));

        instrumentGroups.add(InstrumentTables.familyNames[7]);
        instrumentChildren.put(InstrumentTables.familyNames[7], Arrays.asList(InstrumentTables.reedLabels));

        instrumentGroups.add(InstrumentTables.familyNames[8]);
        instrumentChildren.put(InstrumentTables.familyNames[8], Arrays.asList(InstrumentTables.woodwindLabels));

        instrumentGroups.add(InstrumentTables.familyNames[9]);
        instrumentChildren.put(InstrumentTables.familyNames[9], Arrays.asList(InstrumentTables.pluckedLabels));

        instrumentGroups.add(InstrumentTables.familyNames[10]);
        instrumentChildren.put(InstrumentTables.familyNames[10], Arrays.asList(InstrumentTables.drumLabels));

        // The adapter takes the group list and the name-to-children map built above, so both must
        // be complete before this call.
        instrumentChooserAdapter = new SongListAdapter(this, instrumentGroups, instrumentChildren);
        instrumentChooserList.setAdapter(instrumentChooserAdapter);
        instrumentChooserList.setOnChildClickListener(new InstrumentSelectListener(this, 1));

        // Base backgrounds for the three time-signature labels; onResume then gives the chosen one
        // selectedBackgroundRes.
        commonTimeLabel.setBackgroundResource(backgroundRes);
        cutTimeLabel.setBackgroundResource(backgroundRes);
        otherTimeSigLabel.setBackgroundResource(backgroundRes);

        // The common-time and cut-time labels use the music typeface from TextMetrics at 14 dip
        // and show single-letter glyphs from that font.
        TextMetrics tm = TextMetrics.getInstance();
        commonTimeLabel.setTypeface(tm.musiSyncFont);
        commonTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        commonTimeLabel.setText("c");

        cutTimeLabel.setTypeface(tm.musiSyncFont);
        cutTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        cutTimeLabel.setText("k");

        // The screen width in pixels, from the default display, is used to size the text boxes.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // 175 dip is converted to pixels with the screen density and left for the captions. For
        // example, a 1080 px wide screen at density 3 gives a 525 px margin and 555 px wide boxes.
        int leftMargin = (int)(AppSettings.screenDensity * 175);

        // All three text boxes get the same remaining width.
        songNameEdit.getLayoutParams().width = width - leftMargin;
        extraInfoEdit.getLayoutParams().width = width - leftMargin;
        composerNoteEdit.getLayoutParams().width = width - leftMargin;
    }

    /**
     * Fills every widget from the editor's score each time the screen comes to the front.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // An interstitial ad is preloaded only when ScoreHelper.isSyncEnabled() returns false.
        if (!ScoreHelper.isSyncEnabled()) {
            InterstitialAdCache.loadAd();
        }

        // The score comes from the song editor's static instance. If either is missing, a message
        // is shown, the song list is started and the method returns before any widget is touched.
        if((SongEditingActivity.instance != null) && (SongEditingActivity.instance.score != null))
        {
            song = SongEditingActivity.instance.score;
        }
        else
        {
            ScoreHelper.showMessageDialog(this, "This song cannot be loaded on app resume!", null);
            startActivity(new Intent(this, SongsActivity.class));
            return;
        }

        // Title, info and note are copied as they stand, and the tempo is shown as decimal text.
        songNameEdit.setText(song.title);
        extraInfoEdit.setText(song.extraInfo);
        composerNoteEdit.setText(song.composerNote);
        tempoEdit.setText(String.valueOf(song.tempo));

        showTempoSwitch.setChecked(song.showTempo);

        // The song's time signature fills the numeric spinners even when a symbol label is chosen,
        // so switching to the numeric choice shows the current values.
        RhythmValue timeSignature = song.timeSignature;
        byte numerator = timeSignature.numerator;
        byte denominator = timeSignature.denominator;

        // Numerator n goes to position n − 1, e.g. 6/8 selects position 5.
        numeratorSpinner.setSelection(numerator - 1);

        // Denominators are matched by their text, e.g. 8 matches the entry "8". If nothing
        // matches, the spinner keeps its current position.
        String[] denumsArray = getResources().getStringArray(R.array.array_denominators);

        for(int i = 0; i < denumsArray.length; i++)
        {
            if(denumsArray[i].equals(String.valueOf(denominator)))
            {
                denominatorSpinner.setSelection(i);
                break;
            }
        }

        // Only 4/4 and 2/2 with the triplet flag set map to the symbol labels; 4/4 without the
        // flag falls to otherTimeSigLabel. saveSongInfo builds the same values back.
        if (timeSignature.triplet && (numerator == 4) && (denominator == 4))
            selectedTimeSigLabel = commonTimeLabel;
        else if (timeSignature.triplet && (numerator == 2) && (denominator == 2))
            selectedTimeSigLabel = cutTimeLabel;
        else
            selectedTimeSigLabel = otherTimeSigLabel;

        selectedTimeSigLabel.setBackgroundResource(selectedBackgroundRes);

        // The numeric spinners are visible only for the user-defined choice; INVISIBLE keeps their
        // space in the layout.
        boolean userDefined = (selectedTimeSigLabel == otherTimeSigLabel);
        numericTimeSignatureLayout.setVisibility(userDefined ? View.VISIBLE : View.INVISIBLE);

        // The pickup spinners are positioned only when the song uses a pickup measure. Otherwise
        // they keep the defaults from onCreate or earlier values.
        pickUpSwitch.setChecked(song.usePickupMeasure);

        if (song.usePickupMeasure)
        {
            pickupNumeratorSpinner.setSelection(song.pickupTimeSignature.numerator - 1);

            for(int i = 0; i < denumsArray.length; i++)
            {
                if(denumsArray[i].equals(String.valueOf(song.pickupTimeSignature.denominator)))
                {
                    pickupDenominatorSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Stays at position 0 when the song's key is not among the first 15 entries.
        int selectedKS = 0;

        //The spinner lists the first 15 key signatures
        for(int i = 0; i < 15; i++)
        {
            // Entries are compared by reference, so the song has to hold one of the objects in
            // NotationUtil.keySignatures to be found.
            if(NotationUtil.keySignatures[i] == song.keySignature)
            {
                selectedKS = i;
                break;
            }
        }

        keySignatureSpinner.setSelection(selectedKS);

        // Fresh collections on every resume, so nothing from an earlier visit carries over.
        pitchedTracks = new ArrayList();
        staffTracks = new ArrayList();
        linkedTracksByParent = new HashMap();

        // Splits song.tracks into rows and linked staffs. Each locked keyboard-staff track is
        // keyed to the track just before it, and every other track becomes a row in both
        // pitchedTracks and staffTracks.
        for (int i = 0; i < song.tracks.size(); i++)
        {
            Staff hlpTrack = (Staff) song.tracks.get(i);

            //A locked keyboard-staff track belongs to the track before it
            if (InstrumentTables.usesKeyboardStaff(hlpTrack.instrument) && hlpTrack.locked)
            {
                // The parent is taken as the entry at the previous index, so such a linked track
                // is expected never to be first.
                int idx = song.tracks.indexOf(hlpTrack);
                Staff parentTrack = (Staff) song.tracks.get(idx - 1);
                linkedTracksByParent.put(parentTrack, hlpTrack);
            }
            else
            {
                pitchedTracks.add(hlpTrack);
                staffTracks.add(hlpTrack);
            }
        }

        // Position = rows − 1. For example, a song with piano plus its linked staff and a violin
        // has 2 rows and selects position 1.
        numOfTracksSpinner.setSelection(pitchedTracks.size() - 1);

        // Always 30 slots, matching the 30 label rows, whatever the track count.
        trackInstruments = new Instrument[30];

        for (int i = 0; i < trackInstruments.length; i++)
        {
            if (i < pitchedTracks.size())
            {
                Staff tck = (Staff)(pitchedTracks.get(i));
                trackInstruments[i] = tck.instrument;

                TextView lbl = (TextView)(instrumentLabels.get(i));
                // The instrument's index in InstrumentTables selects its full name. A leading
                // space is added here and in updateTrackRows alike.
                int instrIndex = InstrumentTables.indexOfInstrument(tck.instrument);
                lbl.setText(" " + InstrumentTables.fullInstrumentNames[instrIndex]);
            }
            else
                trackInstruments[i] = Instrument.UNDEFINED_INSTRUMENT;
        }

        // Position 0 means staffSplitting is true. saveSongInfo uses the same mapping when it compares.
        staffSplittingSpinner.setSelection(song.staffSplitting ? 0 : 1);
        showInstrumentNamesSwitch.setChecked(song.showTrackNames);
        showConcertPitchSwitch.setChecked(song.useConcertPitch);

        // Runs after trackInstruments is filled, because updateTrackRows rewrites the labels and
        // button states from that array.
        updateTrackRows(pitchedTracks.size());
        updateConcertPitchVisibility();
    }

    /**
     * Only hides the chooser overlay; nothing in this method reads the selection.
     */
    public void btnInstrumentChooserOKPressed(View view) {
        instrumentChooserLayout.setVisibility(View.GONE);
    }

    /**
     * Validates the rows, builds newTracks, newInstruments and the change flags, then refuses,
     * asks to confirm deletions, or saves. Each failure shows a message and returns with the song
     * untouched.
     */
    public void btnDonePressed(View view) {

        String msg = null;

        // Only the first position + 1 rows are checked, e.g. position 2 checks rows 0, 1 and 2 for
        // Instrument.UNDEFINED_INSTRUMENT.
        for (int i = 0; i < numOfTracksSpinner.getSelectedItemPosition() + 1; i++)
        {
            if (trackInstruments[i] == Instrument.UNDEFINED_INSTRUMENT)
            {
                msg = getString(R.string.you_need_to_select_all_instruments);
                break;
            }
        }

        if (msg != null)
        {
            ScoreHelper.showMessageDialog(this, msg, null);
            return;
        }

        // Rebuilt on each press, so a retry after an error starts from empty lists.
        newTracks = new ArrayList();
        newInstruments = new ArrayList();
        instrumentsChanged = false;

        //Build the new track list from the edited rows
        for (int i = 0; i < staffTracks.size(); i++)
        {
            // Row i of staffTracks takes instrument trackInstruments[i]; the delete and move
            // handlers keep the two aligned.
            Staff track = (Staff)(staffTracks.get(i));
            newTracks.add(track);

            Instrument inst = trackInstruments[i];
            newInstruments.add(inst);

            //Changing from drum to non-drum or vice versa is not allowed...
            if (track.bars.size() > 0)
            {
                // A track with bars keeps its drum or non-drum kind, while an empty track may
                // switch either way.
                if ((track.instrument == Instrument.DRUM && inst != Instrument.DRUM) || (track.instrument != Instrument.DRUM && inst == Instrument.DRUM))
                {
                    msg = getString(R.string.cannot_change_from_drumset_to_pitched_instruments);
                    break;
                }
            }

            //There may be changes in instruments while the actual tracks are the same
            if (track.instrument != inst)
            {
                instrumentsChanged = true;
            }

            //Keyboard-staff instruments get a linked second staff
            if (InstrumentTables.usesKeyboardStaff(inst))
            {
                // An existing linked staff is reused so its content is kept. The map is keyed by
                // the parent track object.
                Staff linkedTrack = (Staff)(linkedTracksByParent.get(track));

                //Create the linked staff if it's missing
                if (linkedTrack == null)
                {
                    // A new linked staff gets the same instrument, the F clef and the locked flag,
                    // which matches what onResume treats as a linked track.
                    linkedTrack = new Staff();
                    linkedTrack.instrument = inst;
                    linkedTrack.clef = Clef.F;
                    linkedTrack.locked = true;
                }

                // The linked staff always follows its parent. newInstruments gets the same
                // instrument again so the two lists stay the same length.
                newTracks.add(linkedTrack);
                newInstruments.add(inst);
            }
        }

        if (msg != null)
        {
            ScoreHelper.showMessageDialog(this, msg, null);
            return;
        }

        //The order counts as changed when tracks were moved both up and down
        orderChanged = false;
        // A single swap moves one track up and another down, while a deletion alone only moves
        // later tracks up. For example, original [A,B,C] shown as [B,A,C]: B goes from 1 to 0 (up)
        // and A from 0 to 1 (down), so orderChanged. Shown as [A,C], C goes only from 2 to 1, so
        // orderChanged stays false.
        boolean orderChangedUp = false;
        boolean orderChangedDown = false;

        for (int i = 0; i < staffTracks.size(); i++)
        {
            Staff liveTrack = (Staff)(staffTracks.get(i));
            // A result of −1 means the track is not in the original list, and such entries are
            // skipped.
            int newIdx = pitchedTracks.indexOf(liveTrack);

            if ((newIdx != -1) && (newIdx != i))
            {
                // A positive difference means the track now sits lower than before, e.g. original
                // index 0 shown at 2.
                if (i - newIdx > 0)
                    orderChangedDown = true;
                else
                    orderChangedUp = true;
            }

            if (orderChangedDown && orderChangedUp)
            {
                orderChanged = true;
                break;
            }
        }

        //Determine the number of deleted and added tracks
        ArrayList deleted = new ArrayList();
        // Set differences by removeAll: tracks in the song but missing from newTracks are deleted,
        // and the reverse are added. Linked staffs count too. For example, song [A, A's linked
        // staff, B] against newTracks [A, A's linked staff] gives one deletion.
        deleted.addAll(song.tracks);
        deleted.removeAll(newTracks);
        int deletedCount = deleted.size();

        ArrayList added = new ArrayList();
        added.addAll(newTracks);
        added.removeAll(song.tracks);
        int addedCount = added.size();

        // Any deletion or addition counts even if the total stays equal, e.g. one row losing its
        // linked staff while another gains one.
        trackCountChanged = (deletedCount > 0) || (addedCount > 0);

        //Reordering and adding/deleting tracks cannot be combined
        if (orderChanged && trackCountChanged)
        {
            // Reordering combined with adding or deleting is refused here, and nothing is saved.
            msg = getString(R.string.cannot_change_number_and_order_at_the_same_time);
            ScoreHelper.showMessageDialog(this, msg, null);
        }
        else if (deletedCount > 0)
        {
            // Deletions need confirmation. The dialog is cancelable and this method returns
            // without saving, leaving the next step to the dialog's button listeners.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getString(R.string.delete_question));
            adb.setMessage(getString(R.string.some_tracks_will_be_deleted));
            adb.setCancelable(true);

            adb.setPositiveButton(getString(R.string.question_ok), new ConfirmDeleteListener(this, 9));
            adb.setNegativeButton(getString(R.string.question_cancel), new DismissDialogListener(11));
            AlertDialog ad = adb.create();
            ad.show();

            return;
        }
        else
            saveSongInfo();
    }

    /**
     * Validates the text fields, works out which settings differ from the song, and either
     * finishes without change or writes the fields back. It expects btnDonePressed to have set
     * newTracks, newInstruments and the change flags first.
     */
    public final void saveSongInfo()
    {
        String msg;

        //Name
        String newTitle = songNameEdit.getText().toString().trim();
        // The title is trimmed first, so a title of only spaces counts as empty.
        if (newTitle.length() == 0)
        {
            msg = getString(R.string.song_name_cannot_be_empty);
            ScoreHelper.showMessageDialog(this, msg, null);
            return;
        }
        else
        {
            boolean illegalCharFound = false;

            // Any one of the listed characters is enough to reject the title.
            for (int i = 0; i < INVALID_FILE_CHARS.length; i++)
            {
                if (newTitle.contains(INVALID_FILE_CHARS[i]))
                {
                    illegalCharFound = true;
                    break;
                }
            }

            if (illegalCharFound)
            {
                // The format argument repeats INVALID_FILE_CHARS, separated by spaces, for
                // display.
                msg = String.format(getString(R.string.song_name_cannot_contain_characters), "< > : \" / \\ | ? *");
                ScoreHelper.showMessageDialog(this, msg, null);
                return;
            }

            // The library check runs only for a changed title, so keeping the current name never
            // clashes with itself.
            if (!song.title.equals(newTitle))
            {
                if (SongLibrary.titleExists(newTitle))
                {
                    msg = getString(R.string.song_name_exists);
                    ScoreHelper.showMessageDialog(this, msg, null);
                    return;
                }
            }
        }

        //Extra info
        String extraInfo = extraInfoEdit.getText().toString().trim();

        //Composer note
        String composerNote = composerNoteEdit.getText().toString().trim();

        //Tempo
        short newTempo = -1;

        try
        {
            // Short.parseShort throws for empty text, non-digits or values above 32767, and the
            // catch then leaves −1. For example, "120" gives 120, while "40000" and "abc" give −1,
            // which is rejected below.
            newTempo = Short.parseShort(tempoEdit.getText().toString());
        }
        catch (Exception ex)
        {
            //Cannot parse, the default -1 will remain...
        }

        // Zero and negative tempos are rejected along with unparsable text.
        if (newTempo <= 0)
        {
            msg = getString(R.string.tempo_must_be_positive);
            ScoreHelper.showMessageDialog(this, msg, null);
            return;
        }

        boolean showTempo = showTempoSwitch.isChecked();

        boolean infoChanged = false;

        // Compares the trimmed values with the song's. Any difference in title, info, note, tempo
        // or the show-tempo switch marks the info as changed.
        if (!song.title.equals(newTitle) ||
                !song.extraInfo.equals(extraInfo) ||
                !song.composerNote.equals(composerNote) ||
                song.tempo != newTempo ||
                song.showTempo != showTempo) infoChanged = true;

        //Key signature
        boolean keyChanged = false;
        // The spinner position indexes NotationUtil.keySignatures directly, and the result is
        // compared with the song's key by reference.
        KeySignature newKS = NotationUtil.keySignatures[keySignatureSpinner.getSelectedItemPosition()];

        if (song.keySignature != newKS) keyChanged = true;

        //Time signature
        byte[] potBase = RhythmValue.powersOfTwo;
        RhythmValue rv;

        boolean timeSigChanged = false;

        // The label that is selected decides how the time signature is built.
        if (selectedTimeSigLabel == otherTimeSigLabel)
        {
            // Numerator position p gives p + 1, and the denominator position indexes
            // RhythmValue.powersOfTwo. The denominator spinner's entries must follow that array's
            // order for onResume's text lookup and this index to agree.
            byte numerator = (byte)(numeratorSpinner.getSelectedItemPosition() + 1);
            int potInd = denominatorSpinner.getSelectedItemPosition();
            byte denominator = potBase[potInd];
            rv = new RhythmValue(numerator, denominator);
        }
        else if (selectedTimeSigLabel == commonTimeLabel)
            rv = new RhythmValue((byte) 4, (byte) 4, true);
        else
            rv = new RhythmValue((byte) 2, (byte) 2, true);

        // All three parts are compared, so a change in the triplet flag alone also counts.
        if ((song.timeSignature.numerator != rv.numerator) ||
                (song.timeSignature.denominator != rv.denominator) ||
                (song.timeSignature.triplet != rv.triplet))
            timeSigChanged = true;

        //Pickup time signature
        boolean pickupChanged = false;
        // Stays null when the pickup switch is off, which later clears the song's pickup.
        RhythmValue pi = null;

        if (pickUpSwitch.isChecked())
        {
            byte numerator = (byte)(pickupNumeratorSpinner.getSelectedItemPosition() + 1);
            int potInd = pickupDenominatorSpinner.getSelectedItemPosition();
            byte denominator = potBase[potInd];
            pi = new RhythmValue(numerator, denominator);
        }

        RhythmValue cPl = song.pickupTimeSignature;

        // Changed when a pickup is added, or when an existing one is not equal to pi. Two nulls
        // count as unchanged.
        if ((cPl == null && pi != null) || ((cPl != null) && !cPl.equals(pi)))
            pickupChanged = true;

        // A pickup change alone also counts as a time-signature change, so both are written back
        // together.
        timeSigChanged = timeSigChanged || pickupChanged;

        //Staff splitting mode
        boolean showStaffsChanged = song.staffSplitting != (staffSplittingSpinner.getSelectedItemPosition() == 0);

        //Instrument names and concert pitch
        boolean showInstrumentNamesChanged = song.showTrackNames != showInstrumentNamesSwitch.isChecked();
        // Switch states are compared with the song. Staff splitting uses the same mapping as
        // onResume, with position 0 meaning true.
        boolean showConcertPitchChanged = song.useConcertPitch != showConcertPitchSwitch.isChecked();

        //Nothing changed...
        if (!infoChanged && !keyChanged && !timeSigChanged && !orderChanged && !trackCountChanged && !instrumentsChanged &&
                !showStaffsChanged && !showInstrumentNamesChanged && !showConcertPitchChanged)
        {
            // With nothing changed, the song is left as it is and the editor is not flagged as
            // having unsaved changes.
            hideKeyboard();
            finish();
            return;
        }

        //The new settings are written back to the song, which the editor then saves
        song.title = newTitle;
        song.extraInfo = extraInfo;
        song.composerNote = composerNote;
        // Info fields are written unconditionally; when only other settings changed, they equal
        // the old values.
        song.tempo = newTempo;
        song.showTempo = showTempo;
        if (keyChanged)
        {
            // The song is transposed to the new key and rebuilt only when the key differs.
            song.transposeTo(newKS).rebuild();
        }
        if (timeSigChanged)
        {
            // Time and pickup signature are written together, and usePickupMeasure follows whether
            // pi exists.
            song.timeSignature = rv;
            song.pickupTimeSignature = pi;
            song.usePickupMeasure = pi != null;
        }
        if (orderChanged || trackCountChanged || instrumentsChanged)
        {
            // Each track in newTracks takes its paired instrument before the list replaces
            // song.tracks, so linked staffs end up with their parent's instrument.
            for (int i = 0; i < newTracks.size(); i++)
                ((Staff) newTracks.get(i)).instrument = (Instrument) newInstruments.get(i);
            song.tracks = newTracks;
        }

        // Display settings are written unconditionally from the current widgets.
        song.staffSplitting = staffSplittingSpinner.getSelectedItemPosition() == 0;
        song.showTrackNames = showInstrumentNamesSwitch.isChecked();
        song.useConcertPitch = showConcertPitchSwitch.isChecked();
        // Flags the editor instance so it knows the score was changed.
        SongEditingActivity.instance.hasUnsavedChanges = true;

        hideKeyboard();
        finish();
    }

    /**
     * Hides the soft keyboard using the window token of the view with id mainLayout. In this
     * activity it runs before every finish call.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.mainLayout)
                .getWindowToken(), 0);
    }

    /**
     * Leaves without writing anything to the song.
     */
    public void btnCancelPressed(View view) {
        hideKeyboard();
        finish();
    }

    /**
     * Shows rows 1 to numberOfTracks, refreshes their labels from trackInstruments, and adjusts
     * the delete and move-down buttons. numberOfTracks is expected to be between 1 and 30, because
     * it indexes instrumentLabels and trackInstruments.
     */
    public final void updateTrackRows(int numberOfTracks)
    {
        // Row k is shown when numberOfTracks ≥ k and removed from the layout (GONE) otherwise,
        // e.g. 3 shows rows 1 to 3.
        instrumentRow2.setVisibility(numberOfTracks >= 2 ? View.VISIBLE : View.GONE);
        instrumentRow3.setVisibility(numberOfTracks >= 3 ? View.VISIBLE : View.GONE);
        instrumentRow4.setVisibility(numberOfTracks >= 4 ? View.VISIBLE : View.GONE);
        instrumentRow5.setVisibility(numberOfTracks >= 5 ? View.VISIBLE : View.GONE);
        instrumentRow6.setVisibility(numberOfTracks >= 6 ? View.VISIBLE : View.GONE);
        instrumentRow7.setVisibility(numberOfTracks >= 7 ? View.VISIBLE : View.GONE);
        instrumentRow8.setVisibility(numberOfTracks >= 8 ? View.VISIBLE : View.GONE);
        instrumentRow9.setVisibility(numberOfTracks >= 9 ? View.VISIBLE : View.GONE);
        instrumentRow10.setVisibility(numberOfTracks >= 10 ? View.VISIBLE : View.GONE);
        instrumentRow11.setVisibility(numberOfTracks >= 11 ? View.VISIBLE : View.GONE);
        instrumentRow12.setVisibility(numberOfTracks >= 12 ? View.VISIBLE : View.GONE);
        instrumentRow13.setVisibility(numberOfTracks >= 13 ? View.VISIBLE : View.GONE);
        instrumentRow14.setVisibility(numberOfTracks >= 14 ? View.VISIBLE : View.GONE);
        instrumentRow15.setVisibility(numberOfTracks >= 15 ? View.VISIBLE : View.GONE);
        instrumentRow16.setVisibility(numberOfTracks >= 16 ? View.VISIBLE : View.GONE);
        instrumentRow17.setVisibility(numberOfTracks >= 17 ? View.VISIBLE : View.GONE);
        instrumentRow18.setVisibility(numberOfTracks >= 18 ? View.VISIBLE : View.GONE);
        instrumentRow19.setVisibility(numberOfTracks >= 19 ? View.VISIBLE : View.GONE);
        instrumentRow20.setVisibility(numberOfTracks >= 20 ? View.VISIBLE : View.GONE);
        instrumentRow21.setVisibility(numberOfTracks >= 21 ? View.VISIBLE : View.GONE);
        instrumentRow22.setVisibility(numberOfTracks >= 22 ? View.VISIBLE : View.GONE);
        instrumentRow23.setVisibility(numberOfTracks >= 23 ? View.VISIBLE : View.GONE);
        instrumentRow24.setVisibility(numberOfTracks >= 24 ? View.VISIBLE : View.GONE);
        instrumentRow25.setVisibility(numberOfTracks >= 25 ? View.VISIBLE : View.GONE);
        instrumentRow26.setVisibility(numberOfTracks >= 26 ? View.VISIBLE : View.GONE);
        instrumentRow27.setVisibility(numberOfTracks >= 27 ? View.VISIBLE : View.GONE);
        instrumentRow28.setVisibility(numberOfTracks >= 28 ? View.VISIBLE : View.GONE);
        instrumentRow29.setVisibility(numberOfTracks >= 29 ? View.VISIBLE : View.GONE);
        instrumentRow30.setVisibility(numberOfTracks >= 30 ? View.VISIBLE : View.GONE);

        // Rows beyond the count keep their old text but stay hidden.
        for (int i = 0; i < numberOfTracks; i++)
        {
            TextView lbl = (TextView)(instrumentLabels.get(i));
            Instrument inst = trackInstruments[i];

            String labelText;

            // Undefined rows show the select-instrument prompt, and btnDonePressed refuses to save
            // while any remain.
            if (inst == Instrument.UNDEFINED_INSTRUMENT)
                labelText = getString(R.string.select_instrument);
            else
            {
                int instrInd = InstrumentTables.indexOfInstrument(inst);
                labelText = " " + InstrumentTables.fullInstrumentNames[instrInd];
            }

            lbl.setText(labelText);
        }

        //The only remaining track cannot be deleted
        deleteButton1.setVisibility(numberOfTracks == 1 ? View.INVISIBLE : View.VISIBLE);

        //Hide the move down button of the last visible track
        if (highlightedButton != null)
            highlightedButton.setVisibility(View.VISIBLE);
        // The button hidden before is made visible again, then the last visible row's move-down
        // button is hidden. For example, 5 tracks hide entry 4 (moveDownButton5). With 30 tracks,
        // index 29 lies past the 29-entry list, so none is hidden.
        if (numberOfTracks - 1 < moveDownButtons.size())
        {
            ImageButton moveDownButton = (ImageButton)(moveDownButtons.get(numberOfTracks - 1));
            moveDownButton.setVisibility(View.INVISIBLE);
            highlightedButton = moveDownButton;
        }

        // Visible rows may have new instruments, so the concert-pitch switch is evaluated again.
        updateConcertPitchVisibility();
    }

    /**
     * Shows the concert-pitch label and switch only when some row within the selected count has an
     * instrument whose transposition is not a whole number of octaves.
     */
    public final void updateConcertPitchVisibility()
    {
        boolean enabled = false;

        for (int i = 0; i < numOfTracksSpinner.getSelectedItemPosition() + 1; i++)
        {
            // Java's remainder keeps the sign, so −2 % 12 = −2 counts. A transposition of 12 or
            // −12 semitones gives 0 and does not count.
            if ((InstrumentTables.transposingSemitoneOf(trackInstruments[i]) % 12) != 0)
            {
                enabled = true;
                break;
            }
        }

        showConcertPitchLabel.setVisibility(enabled ? View.VISIBLE : View.GONE);
        showConcertPitchSwitch.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes the pressed row: later instruments and label texts move up one row, the freed last
     * slot becomes undefined, and the row count follows. For example, rows [piano, violin, flute]
     * with row 1 deleted become [piano, flute, undefined] with 2 rows.
     */
    public void btnDeleteTrackPressed(View view) {
        // The pressed view's index in deleteButtons is the row index.
        int delIndex = deleteButtons.indexOf(view);
        int i = delIndex;

        // Runs over the rows still in staffTracks before the removal and stops at its last index,
        // which is cleared below.
        while (i < staffTracks.size() - 1)
        {
            trackInstruments[i] = trackInstruments[i + 1];

            //Label texts are shifted up along with the instruments
            TextView lbl1 = (TextView)(instrumentLabels.get(i));
            TextView lbl2 = (TextView)(instrumentLabels.get(i + 1));
            CharSequence text = lbl2.getText();
            lbl1.setText(text);

            i++;
        }

        // i is now the old last row. Clearing it keeps trackInstruments in step with the shorter
        // staffTracks.
        trackInstruments[i] = Instrument.UNDEFINED_INSTRUMENT;

        // The removed track is later counted as deleted in btnDonePressed, since newTracks will
        // not contain it.
        staffTracks.remove(delIndex);
        // The spinner position follows the new count, and updateTrackRows then hides the freed
        // row.
        numOfTracksSpinner.setSelection(staffTracks.size() - 1);
        updateTrackRows(staffTracks.size());
    }

    //Moves a track up
    public void btnMoveUpTrackPressed(View view) {
        // delIndex is the button's index in moveUpButtons; rows delIndex and delIndex + 1 are
        // exchanged.
        int delIndex = moveUpButtons.indexOf(view);

        //Swap the track below the button's index with the one at that index
        Staff hlp = (Staff)(staffTracks.get(delIndex + 1));
        staffTracks.set(delIndex + 1, (Staff)(staffTracks.get(delIndex)));
        staffTracks.set(delIndex, hlp);

        // The instrument array is swapped at the same indexes, so each row keeps its track's
        // instrument.
        Instrument hlp2 = trackInstruments[delIndex + 1];
        trackInstruments[delIndex + 1] = trackInstruments[delIndex];
        trackInstruments[delIndex] = hlp2;

        //Swap the label texts as well
        TextView lbl1 = (TextView)(instrumentLabels.get(delIndex + 1));
        // Label texts are swapped directly. updateTrackRows is not called, so the button
        // visibility stays unchanged.
        CharSequence text1 = lbl1.getText();

        lbl1.setText(((TextView)(instrumentLabels.get(delIndex))).getText());
        ((TextView)(instrumentLabels.get(delIndex))).setText(text1);
    }

    //Moves a track down
    public void btnMoveDownTrackPressed(View view) {
        // The pressed button's index in moveDownButtons is the row that moves to delIndex + 1. It
        // is the same exchange as the move-up handler, reached from the upper row.
        int delIndex = moveDownButtons.indexOf(view);

        //Swap with the element that is next to the selected one
        Staff hlp = (Staff)(staffTracks.get(delIndex));
        staffTracks.set(delIndex, (Staff)(staffTracks.get(delIndex + 1)));
        staffTracks.set(delIndex + 1, hlp);

        // Instruments swap at the same indexes to stay aligned with staffTracks.
        Instrument hlp2 = trackInstruments[delIndex];
        trackInstruments[delIndex] = trackInstruments[delIndex + 1];
        trackInstruments[delIndex + 1] = hlp2;

        //Swap the label texts as well
        TextView lbl1 = (TextView)(instrumentLabels.get(delIndex));
        // Only the two affected labels change text.
        CharSequence text1 = lbl1.getText();

        lbl1.setText(((TextView)(instrumentLabels.get(delIndex + 1))).getText());
        ((TextView)(instrumentLabels.get(delIndex + 1))).setText(text1);
    }
}
