/*
 * Collects the settings for a new song from a form, checks them, and builds a Score with one Staff
 * per chosen instrument, or two for keyboard-staff instruments. If requested, each staff is filled
 * with rest measures; the song is then saved and SongEditingActivity opens. onCreate binds the
 * views, fills the 30-slot instruments array with UNDEFINED_INSTRUMENT and builds the grouped
 * instrument chooser, giving listener objects this activity plus an integer code. btnDonePressed
 * checks name, tempo, instruments and measure count: with the measure field visible it only opens
 * a confirmation dialog, otherwise it calls saveSong directly. saveSong reads the widgets again,
 * derives time signatures, rest counts, clefs and transposed keys, and passes measure creation to
 * addTrackMeasures.
 */
package com.sc.pianosight;

import app.dialog.ConfirmDeleteListener;
import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;
import app.midi.TextMetrics;
import app.musicxml.SongLibrary;
import app.notation.Clef;
import app.notation.InstrumentTables;
import app.notation.Instrument;
import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.NoteType;
import app.notation.NoteChord;
import app.notation.NotationUtil;
import app.notation.Placement;
import app.notation.RhythmValue;
import app.notation.Score;
import app.notation.Staff;
import app.ui.SongListAdapter;
import app.ui2.BaseActivity;
import app.ui2.CheckedToggleListener;
import app.ui2.DismissDialogListener;
import app.ui2.InstrumentSelectListener;
import app.ui2.NewSongFocusListener;
import app.ui2.NewSongTouchListener;
import app.ui2.SpinnerSelectionListener2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sc.pianosightfree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NewSongActivity extends BaseActivity {

    /**
     * Characters a song name may not contain. btnDonePressed tests the first nine entries with
     * String.contains, so adding an entry also means raising the loop bound there.
     */
    public static final String[] invalidChars = {"<", ">"  , ":"  , "\"" , "/"  , "\\" , "|"  , "?"  , "*"};

    public EditText songNameEdit;
    public EditText extraInfoEdit;
    public EditText composerNoteEdit;
    public EditText tempoEdit;
    /**
     * Points at whichever of commonTimeLabel, cutTimeLabel or otherTimeSigLabel counts as
     * selected. saveSong compares it by identity to pick the time signature, and onCreate starts
     * it at commonTimeLabel.
     */
    public TextView selectedTimeSigLabel;
    public TextView commonTimeLabel;
    public TextView cutTimeLabel;
    public TextView otherTimeSigLabel;
    public LinearLayout numericTimeSigLayout;
    /**
     * Spinner position p becomes numerator p + 1 in saveSong.
     */
    public Spinner numeratorSpinner;
    /**
     * Spinner position indexes RhythmValue.powersOfTwo to get the denominator byte.
     */
    public Spinner denominatorSpinner;
    /**
     * When checked, saveSong builds a pickup time signature from the two pickup spinners, which
     * onCreate starts disabled.
     */
    public Switch pickupSwitch;
    public TextView pickupTimeSigSeparator;
    public Spinner pickupNumeratorSpinner;
    public Spinner pickupDenominatorSpinner;
    public Switch showInstrumentNamesSwitch;
    public Spinner keySignatureSpinner;
    public TextView numOfMeasuresLabel;
    /**
     * Its visibility, not its text, decides whether rest measures are generated: btnDonePressed
     * and saveSong both test for View.VISIBLE.
     */
    public EditText numOfMeasuresEdit;
    /**
     * Position p means p + 1 tracks, so only the first p + 1 entries of instruments are checked
     * and used.
     */
    public Spinner trackCountSpinner;
    /**
     * One label per instrument slot, 30 in all, matching the 30 entries of instruments.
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
     * Row containers for slots 2 to 30. The first row is only looked up as a local in onCreate and
     * is not kept.
     */
    public LinearLayout instrumentLayout2;
    public LinearLayout instrumentLayout3;
    public LinearLayout instrumentLayout4;
    public LinearLayout instrumentLayout5;
    public LinearLayout instrumentLayout6;
    public LinearLayout instrumentLayout7;
    public LinearLayout instrumentLayout8;
    public LinearLayout instrumentLayout9;
    public LinearLayout instrumentLayout10;
    public LinearLayout instrumentLayout11;
    public LinearLayout instrumentLayout12;
    public LinearLayout instrumentLayout13;
    public LinearLayout instrumentLayout14;
    public LinearLayout instrumentLayout15;
    public LinearLayout instrumentLayout16;
    public LinearLayout instrumentLayout17;
    public LinearLayout instrumentLayout18;
    public LinearLayout instrumentLayout19;
    public LinearLayout instrumentLayout20;
    public LinearLayout instrumentLayout21;
    public LinearLayout instrumentLayout22;
    public LinearLayout instrumentLayout23;
    public LinearLayout instrumentLayout24;
    public LinearLayout instrumentLayout25;
    public LinearLayout instrumentLayout26;
    public LinearLayout instrumentLayout27;
    public LinearLayout instrumentLayout28;
    public LinearLayout instrumentLayout29;
    public LinearLayout instrumentLayout30;
    public TextView extraLabel;
    public TextView showConcertPitchLabel;
    /**
     * Shown only when a selected instrument transposes by something other than whole octaves; see
     * updateConcertPitchVisibility.
     */
    public Switch showConcertPitchSwitch;

    /**
     * Overlay holding the instrument chooser list; btnInstrumentChooserOKPressed hides it.
     */
    public RelativeLayout instrumentChooserLayout;
    public ExpandableListView instrumentChooserList;
    public SongListAdapter instrumentChooserAdapter;
    /**
     * Family names in display order, used as the group list of the chooser adapter.
     */
    public ArrayList instrumentGroupNames;
    public Instrument selectedInstrument;
    /**
     * Maps each family name to the list of instrument labels shown under it. Its keys are the same
     * strings stored in instrumentGroupNames.
     */
    public HashMap instrumentChildMap;

    /**
     * Drawable resource ids. selectedBackgroundRes marks the selected time-signature label;
     * backgroundRes is used for unselected labels and for all instrument labels.
     */
    public int selectedBackgroundRes;
    public int backgroundRes;
    /**
     * The same 30 labels as the numbered fields, in slot order.
     */
    public ArrayList<TextView> instrumentLabels;
    /**
     * Chosen instrument per slot, 30 entries, each starting as UNDEFINED_INSTRUMENT.
     * btnDonePressed refuses to continue while any of the first trackCount slots is still
     * undefined, and saveSong reads them by slot index.
     */
    public Instrument[] instruments;

    public NewSongActivity() {
        super(1);
    }

    /**
     * Appends measureCount measures to track, each filled with equal rests. Measure 0 takes the
     * pickup time signature and pickupDuration when pickupTimeSig is not null, and pickupNoteCount
     * when that is not -1; every later measure takes the main values. For example, measureCount 3
     * with a pickup gives one pickup measure followed by two main ones.
     */
    public final void addTrackMeasures(Staff track, int measureCount, NoteType mainDuration, RhythmValue mainTimeSig, int mainNoteCount,
                          NoteType pickupDuration, RhythmValue pickupTimeSig, RhythmValue beatGrouping, int pickupNoteCount, Clef clef,
                          KeySignature keySignature) {
        for (int i = 0; i < measureCount; i++) {
            Measure measure = new Measure();
            measure.clef = clef;
            measure.keySignature = keySignature;
            // Re-parsed for every measure, so this throws NumberFormatException unless the tempo
            // text is a valid short; btnDonePressed checks that before saving.
            measure.tempo = Short.parseShort(tempoEdit.getText().toString());
            measure.beamingTimeSignature = beatGrouping;

            // The pickup applies only to the first measure of each track.
            if (i == 0 && pickupTimeSig != null) {
                measure.timeSignature = pickupTimeSig;
            } else {
                measure.timeSignature = mainTimeSig;
            }

            int noteCount;
            // -1 means no pickup rest count. saveSong sets pickupNoteCount only together with a
            // pickup time signature, so this test and the two around it agree.
            if (i == 0 && pickupNoteCount != -1) {
                noteCount = pickupNoteCount;
            } else {
                noteCount = mainNoteCount;
            }

            NoteType duration;
            if (i == 0 && pickupTimeSig != null) {
                duration = pickupDuration;
            } else {
                duration = mainDuration;
            }

            // Each rest is added in voice 1 and then given a back-reference to its measure.
            for (int j = 0; j < noteCount; j++) {
                NoteChord rest = NoteChord.createRest();
                rest.duration = duration;
                rest.voice = 1;
                measure.notes.add(rest);
                rest.measure = measure;

                // Drum tracks get a second rest of the same duration per step, in voice 2, stored
                // in graceNotes rather than notes.
                if (track.instrument == Instrument.DRUM) {
                    NoteChord drumRest = NoteChord.createRest();
                    drumRest.duration = duration;
                    drumRest.voice = 2;
                    measure.graceNotes.add(drumRest);
                    drumRest.measure = measure;
                }
            }
            track.bars.add(measure);
        }
    }

    /**
     * Closes the form without saving anything.
     */
    public void btnCancelPressed(View view) {
        finish();
    }

    /**
     * Validation runs in a fixed order and stops at the first failed check with a message dialog,
     * leaving the form open for correction.
     */
    public void btnDonePressed(View view) {

        // Trimmed first, so a name made only of spaces counts as empty.
        String songName = songNameEdit.getText().toString().trim();

        if (songName.length() == 0) {
            ScoreHelper.showMessageDialog(this, getString(R.string.song_name_cannot_be_empty), null);
            return;
        }

        // Any one of the nine characters rejects the name; the message shows them as a
        // space-separated list.
        for (int c = 0; c < 9; c++) {
            if (songName.contains(invalidChars[c])) {
                String invalidChars = "< > : \" / \\ | ? *";
                ScoreHelper.showMessageDialog(this, String.format(getString(R.string.song_name_cannot_contain_characters), invalidChars), null);
                return;
            }
        }

        // Duplicate titles are rejected through SongLibrary before tempo or instruments are
        // examined.
        if (SongLibrary.titleExists(songName)) {
            ScoreHelper.showMessageDialog(this, getString(R.string.song_name_exists), null);
            return;
        }

        // Short.parseShort fails on empty text, non-digits and values above 32767. The exception
        // is swallowed, so tempoNum stays -1 and the positive-tempo message covers those cases as
        // well as 0 and negatives.
        int tempoNum = -1;
        try {
            tempoNum = Short.parseShort(tempoEdit.getText().toString());
        } catch (Exception ex) {
        }

        if (tempoNum <= 0) {
            ScoreHelper.showMessageDialog(this, getString(R.string.tempo_must_be_positive), null);
            return;
        }


        // Position p means p + 1 tracks; for example, position 2 checks slots 0, 1 and 2 of
        // instruments.
        int trackCount = trackCountSpinner.getSelectedItemPosition() + 1;
        for (int a = 0; a < trackCount; a++) {
            if (instruments[a] == Instrument.UNDEFINED_INSTRUMENT) {
                ScoreHelper.showMessageDialog(this, getString(R.string.you_need_to_select_all_instruments), null);
                return;
            }
        }

        // A visible measure-count field means the song will be prefilled with rest measures. When
        // the field is hidden no count is needed and the song is saved at once.
        if (numOfMeasuresEdit.getVisibility() == View.VISIBLE) {

            int measureCount = -1;
            try {
                // A parse failure leaves -1, which the range check below rejects along with 0 and
                // any count over 200.
                measureCount = Integer.parseInt(numOfMeasuresEdit.getText().toString());
            } catch (Exception ex) {
            }

            if (measureCount < 1 || measureCount > 200) {
                ScoreHelper.showMessageDialog(this, getString(R.string.num_of_measures_must_be_from_to), null);
                return;
            }

            if (measureCount > 0) {
                // A rest-filled song first needs confirmation. saveSong is not called on this
                // path: the OK button goes to ConfirmDeleteListener with code 6, and Cancel goes
                // to DismissDialogListener with code 4.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setMessage(getString(R.string.song_with_rest_measures_can_cause));
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setNegativeButton(getString(R.string.question_cancel), new DismissDialogListener(4));

                alertDialogBuilder.setPositiveButton(getString(R.string.question_ok), new ConfirmDeleteListener(this, 6));

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            saveSong();
        }
    }

    /**
     * Only hides the chooser overlay; clicks on instruments go to the InstrumentSelectListener
     * attached in onCreate.
     */
    public void btnInstrumentChooserOKPressed(View view) {
        instrumentChooserLayout.setVisibility(View.GONE);
    }

    /**
     * Binds every widget, sets spinner defaults and the 30 undefined instrument slots, attaches
     * listeners tagged with integer codes, builds the instrument chooser and sizes the text fields
     * to the screen.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_song);

        selectedBackgroundRes = R.drawable.rounded_corner_transparent_bg_selected;
        backgroundRes = R.drawable.rounded_corner_transparent_bg;

        // Every slot starts as UNDEFINED_INSTRUMENT, which btnDonePressed treats as not yet
        // chosen.
        instruments = new Instrument[30];
        for (int c = 0; c < 30; c++) {
            instruments[c] = Instrument.UNDEFINED_INSTRUMENT;
        }

        songNameEdit = (EditText) findViewById(R.id.txtSongName);
        // The five text fields each get a focus listener with a distinct code, 0 to 4, all sharing
        // this activity.
        songNameEdit.setOnFocusChangeListener(new NewSongFocusListener(this, 0));

        extraInfoEdit = (EditText) findViewById(R.id.txtExtraInfo);
        extraInfoEdit.setOnFocusChangeListener(new NewSongFocusListener(this, 1));

        composerNoteEdit = (EditText) findViewById(R.id.txtComposerNote);
        composerNoteEdit.setOnFocusChangeListener(new NewSongFocusListener(this, 2));

        tempoEdit = (EditText) findViewById(R.id.txtTempo);
        tempoEdit.setOnFocusChangeListener(new NewSongFocusListener(this, 3));

        commonTimeLabel = (TextView) findViewById(R.id.lblCommonTime);
        cutTimeLabel = (TextView) findViewById(R.id.lblCutTime);
        otherTimeSigLabel = (TextView) findViewById(R.id.lblOtherTimeSig);
        numericTimeSigLayout = (LinearLayout) findViewById(R.id.loNumericTimeSignature);

        // One touch listener with code 1 is shared by the three time-signature labels; the
        // instrument labels get a separate one with code 0.
        NewSongTouchListener timeLabeltouchListener = new NewSongTouchListener(this, 1);
        commonTimeLabel.setOnTouchListener(timeLabeltouchListener);
        cutTimeLabel.setOnTouchListener(timeLabeltouchListener);
        otherTimeSigLabel.setOnTouchListener(timeLabeltouchListener);

        numeratorSpinner = (Spinner) findViewById(R.id.cbNumerator);
        // Default numerator position 1 becomes numerator 2 in saveSong; the denominator default,
        // position 2, indexes RhythmValue.powersOfTwo.
        numeratorSpinner.setSelection(1);

        denominatorSpinner = (Spinner) findViewById(R.id.cbDenominator);
        denominatorSpinner.setSelection(2);

        pickupSwitch = (Switch) findViewById(R.id.swPickUpMeasure);

        pickupSwitch.setOnCheckedChangeListener(new CheckedToggleListener(this, 0));

        pickupTimeSigSeparator = (TextView) findViewById(R.id.lblPickupTimeSigSeparator);

        pickupNumeratorSpinner = (Spinner) findViewById(R.id.cbPickupNumerator);
        // Pickup spinners start disabled to match the unchecked pickup switch.
        pickupNumeratorSpinner.setEnabled(false);
        pickupNumeratorSpinner.setSelection(0);

        pickupDenominatorSpinner = (Spinner) findViewById(R.id.cbPickupDenominator);
        pickupDenominatorSpinner.setEnabled(false);
        pickupDenominatorSpinner.setSelection(2);

        showInstrumentNamesSwitch = (Switch) findViewById(R.id.swShowInstrumentNames);

        keySignatureSpinner = (Spinner) findViewById(R.id.cbKeySignature);
        // Default key is spinner position 7, which saveSong maps through
        // NotationUtil.keySignatures.
        keySignatureSpinner.setSelection(7);

        Spinner structureSpinner = (Spinner) findViewById(R.id.cbStructure);
        // The structure spinner is kept only as a local; its listener uses code 0, and the
        // track-count spinner below uses code 1 of the same listener class.
        structureSpinner.setOnItemSelectedListener(new SpinnerSelectionListener2(this, 0));

        numOfMeasuresLabel = (TextView) findViewById(R.id.lblNumOfMeasures);
        numOfMeasuresEdit = (EditText) findViewById(R.id.txtNumOfMeasures);
        numOfMeasuresEdit.setOnFocusChangeListener(new NewSongFocusListener(this, 4));

        trackCountSpinner = (Spinner) findViewById(R.id.cbNumOfTracks);
        trackCountSpinner.setOnItemSelectedListener(new SpinnerSelectionListener2(this, 1));

        instrumentLabel1 = (TextView) findViewById(R.id.lblInstrument1);
        instrumentLabel2 = (TextView) findViewById(R.id.lblInstrument2);
        instrumentLabel3 = (TextView) findViewById(R.id.lblInstrument3);
        instrumentLabel4 = (TextView) findViewById(R.id.lblInstrument4);
        instrumentLabel5 = (TextView) findViewById(R.id.lblInstrument5);
        instrumentLabel6 = (TextView) findViewById(R.id.lblInstrument6);
        instrumentLabel7 = (TextView) findViewById(R.id.lblInstrument7);
        instrumentLabel8 = (TextView) findViewById(R.id.lblInstrument8);
        instrumentLabel9 = (TextView) findViewById(R.id.lblInstrument9);
        instrumentLabel10 = (TextView) findViewById(R.id.lblInstrument10);
        instrumentLabel11 = (TextView) findViewById(R.id.lblInstrument11);
        instrumentLabel12 = (TextView) findViewById(R.id.lblInstrument12);
        instrumentLabel13 = (TextView) findViewById(R.id.lblInstrument13);
        instrumentLabel14 = (TextView) findViewById(R.id.lblInstrument14);
        instrumentLabel15 = (TextView) findViewById(R.id.lblInstrument15);
        instrumentLabel16 = (TextView) findViewById(R.id.lblInstrument16);
        instrumentLabel17 = (TextView) findViewById(R.id.lblInstrument17);
        instrumentLabel18 = (TextView) findViewById(R.id.lblInstrument18);
        instrumentLabel19 = (TextView) findViewById(R.id.lblInstrument19);
        instrumentLabel20 = (TextView) findViewById(R.id.lblInstrument20);
        instrumentLabel21 = (TextView) findViewById(R.id.lblInstrument21);
        instrumentLabel22 = (TextView) findViewById(R.id.lblInstrument22);
        instrumentLabel23 = (TextView) findViewById(R.id.lblInstrument23);
        instrumentLabel24 = (TextView) findViewById(R.id.lblInstrument24);
        instrumentLabel25 = (TextView) findViewById(R.id.lblInstrument25);
        instrumentLabel26 = (TextView) findViewById(R.id.lblInstrument26);
        instrumentLabel27 = (TextView) findViewById(R.id.lblInstrument27);
        instrumentLabel28 = (TextView) findViewById(R.id.lblInstrument28);
        instrumentLabel29 = (TextView) findViewById(R.id.lblInstrument29);
        instrumentLabel30 = (TextView) findViewById(R.id.lblInstrument30);

        // Collects the 30 labels in slot order so they can be styled and wired in a single loop.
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

        NewSongTouchListener instrumentToucListener = new NewSongTouchListener(this, 0);
        for (Object labelObject : instrumentLabels) {
            TextView label = (TextView) labelObject;
            label.setBackgroundResource(backgroundRes);
            label.setOnTouchListener(instrumentToucListener);
        }

        LinearLayout instrumentLayout1 = (LinearLayout) findViewById(R.id.loInstrument1);
        instrumentLayout2 = (LinearLayout) findViewById(R.id.loInstrument2);
        instrumentLayout3 = (LinearLayout) findViewById(R.id.loInstrument3);
        instrumentLayout4 = (LinearLayout) findViewById(R.id.loInstrument4);
        instrumentLayout5 = (LinearLayout) findViewById(R.id.loInstrument5);
        instrumentLayout6 = (LinearLayout) findViewById(R.id.loInstrument6);
        instrumentLayout7 = (LinearLayout) findViewById(R.id.loInstrument7);
        instrumentLayout8 = (LinearLayout) findViewById(R.id.loInstrument8);
        instrumentLayout9 = (LinearLayout) findViewById(R.id.loInstrument9);
        instrumentLayout10 = (LinearLayout) findViewById(R.id.loInstrument10);
        instrumentLayout11 = (LinearLayout) findViewById(R.id.loInstrument11);
        instrumentLayout12 = (LinearLayout) findViewById(R.id.loInstrument12);
        instrumentLayout13 = (LinearLayout) findViewById(R.id.loInstrument13);
        instrumentLayout14 = (LinearLayout) findViewById(R.id.loInstrument14);
        instrumentLayout15 = (LinearLayout) findViewById(R.id.loInstrument15);
        instrumentLayout16 = (LinearLayout) findViewById(R.id.loInstrument16);
        instrumentLayout17 = (LinearLayout) findViewById(R.id.loInstrument17);
        instrumentLayout18 = (LinearLayout) findViewById(R.id.loInstrument18);
        instrumentLayout19 = (LinearLayout) findViewById(R.id.loInstrument19);
        instrumentLayout20 = (LinearLayout) findViewById(R.id.loInstrument20);
        instrumentLayout21 = (LinearLayout) findViewById(R.id.loInstrument21);
        instrumentLayout22 = (LinearLayout) findViewById(R.id.loInstrument22);
        instrumentLayout23 = (LinearLayout) findViewById(R.id.loInstrument23);
        instrumentLayout24 = (LinearLayout) findViewById(R.id.loInstrument24);
        instrumentLayout25 = (LinearLayout) findViewById(R.id.loInstrument25);
        instrumentLayout26 = (LinearLayout) findViewById(R.id.loInstrument26);
        instrumentLayout27 = (LinearLayout) findViewById(R.id.loInstrument27);
        instrumentLayout28 = (LinearLayout) findViewById(R.id.loInstrument28);
        instrumentLayout29 = (LinearLayout) findViewById(R.id.loInstrument29);
        instrumentLayout30 = (LinearLayout) findViewById(R.id.loInstrument30);

        showInstrumentNamesSwitch = (Switch) findViewById(R.id.swShowInstrumentNames);

        showConcertPitchLabel = (TextView) findViewById(R.id.lblShowConcertPitch);
        showConcertPitchSwitch = (Switch) findViewById(R.id.swShowConcertPitch);

        instrumentChooserLayout = (RelativeLayout) findViewById(R.id.loInstrumentChooser);
        instrumentChooserList = (ExpandableListView) findViewById(R.id.lvInstrumentChooser);

        // The chooser has eleven families. Each name is both a group entry and the key of its
        // label list, so both collections must be filled together.
        instrumentGroupNames = new ArrayList();
        instrumentChildMap = new HashMap();

        instrumentGroupNames.add(InstrumentTables.familyNames[0]);
        instrumentChildMap.put(InstrumentTables.familyNames[0], Arrays.asList(InstrumentTables.orchestralLabels));
        instrumentGroupNames.add(InstrumentTables.familyNames[1]);
        instrumentChildMap.put(InstrumentTables.familyNames[1], Arrays.asList(InstrumentTables.guitarLabels));
        instrumentGroupNames.add(InstrumentTables.familyNames[2]);
        instrumentChildMap.put(InstrumentTables.familyNames[2], Arrays.asList(InstrumentTables.pianoLabels));
        instrumentGroupNames.add(InstrumentTables.familyNames[3]);
        instrumentChildMap.put(InstrumentTables.familyNames[3], Arrays.asList(InstrumentTables.percussionLabels));
        instrumentGroupNames.add(InstrumentTables.familyNames[4]);
        instrumentChildMap.put(InstrumentTables.familyNames[4], Arrays.asList(InstrumentTables.accordionLabels));
        instrumentGroupNames.add(InstrumentTables.familyNames[5]);
        instrumentChildMap.put(InstrumentTables.familyNames[5], Arrays.asList(InstrumentTables.vocalLabels));
        instrumentGroupNames.add(InstrumentTables.familyNames[6]);
        instrumentChildMap.put(InstrumentTables.familyNames[6], Arrays.asList(InstrumentTables.brassLabels));
        instrumentGroupNames.add(InstrumentTables.familyNames[7]);
        instrumentChildMap.put(InstrumentTables.familyNames[7], Arrays.asList(InstrumentTables.reedLabels));
        instrumentGroupNames.add(InstrumentTables.familyNames[8]);
        instrumentChildMap.put(InstrumentTables.familyNames[8], Arrays.asList(InstrumentTables.woodwindLabels));
        instrumentGroupNames.add(InstrumentTables.familyNames[9]);
        instrumentChildMap.put(InstrumentTables.familyNames[9], Arrays.asList(InstrumentTables.pluckedLabels));
        instrumentGroupNames.add(InstrumentTables.familyNames[10]);
        instrumentChildMap.put(InstrumentTables.familyNames[10], Arrays.asList(InstrumentTables.drumLabels));

        // The adapter is built over instrumentGroupNames and instrumentChildMap as filled above.
        instrumentChooserAdapter = new SongListAdapter(this, instrumentGroupNames, instrumentChildMap);
        instrumentChooserList.setAdapter(instrumentChooserAdapter);

        instrumentChooserList.setOnChildClickListener(new InstrumentSelectListener(this, 0));

        // Common time is the initial selection and gets the highlighted background; the other two
        // labels get the plain one.
        selectedTimeSigLabel = commonTimeLabel;
        selectedTimeSigLabel.setBackgroundResource(selectedBackgroundRes);

        cutTimeLabel.setBackgroundResource(backgroundRes);
        otherTimeSigLabel.setBackgroundResource(backgroundRes);

        // Both special time-signature labels show a single character in the music typeface from
        // TextMetrics, at 14 dip.
        Typeface musiSyncFont = TextMetrics.getInstance().musiSyncFont;
        commonTimeLabel.setTypeface(musiSyncFont);
        commonTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        commonTimeLabel.setText(Character.toString((char) '\u0063'));
        cutTimeLabel.setTypeface(musiSyncFont);
        cutTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        cutTimeLabel.setText(Character.toString((char) '\u006B'));

        // Text field width is the screen width in pixels minus 170 dp, converted with
        // AppSettings.screenDensity. For example, a 1080 px wide screen at density 3 gives 1080 -
        // 510 = 570 px.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int edtWidth = screenWidth - (int) (170 * AppSettings.screenDensity);
        songNameEdit.getLayoutParams().width = edtWidth;
        extraInfoEdit.getLayoutParams().width = edtWidth;
        composerNoteEdit.getLayoutParams().width = edtWidth;
    }

    /**
     * Loads an interstitial ad each time the screen resumes, unless ScoreHelper reports sync
     * enabled.
     */
    @Override public final void onResume() {
        super.onResume();

        if (!ScoreHelper.isSyncEnabled()) {
            InterstitialAdCache.loadAd();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the mainLayout view, so it works whichever
     * field has focus.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View parentView = findViewById(R.id.mainLayout);
        imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
    }

    /**
     * Builds the Score from the current widget values, saves it and switches to
     * SongEditingActivity. Tempo and measure count are parsed again without catching errors, so
     * this relies on btnDonePressed having checked both; the name is not checked again here.
     */
    public final void saveSong() {

        // The keyboard is hidden first because this activity is about to be replaced.
        hideKeyboard();

        Score score = new Score();
        String verString = "4.3";
        score.version = verString;
        score.title = songNameEdit.getText().toString().trim();
        score.extraInfo = extraInfoEdit.getText().toString().trim();
        score.composerNote = composerNoteEdit.getText().toString().trim();

        // Spinner position indexes NotationUtil.keySignatures directly, so the spinner entries
        // must follow the order of that array.
        int keySignatureIndex = keySignatureSpinner.getSelectedItemPosition();
        score.keySignature = NotationUtil.keySignatures[keySignatureIndex];

        score.tempo = Short.parseShort(tempoEdit.getText().toString());

        // Both denominator spinners index this array, so position i gives its i-th entry as the
        // denominator.
        byte[] tS = RhythmValue.powersOfTwo;
        // Chooses the time signature by which label object is selected, not by label text. Common
        // and cut time use the three-argument constructor with true.
        if (selectedTimeSigLabel == commonTimeLabel) {
            score.timeSignature = new RhythmValue((byte)4, (byte)4, true);
        } else if (selectedTimeSigLabel == cutTimeLabel) {
            score.timeSignature = new RhythmValue((byte)2, (byte)2, true);
        } else {
            // Numeric choice: numerator position 3 means 4, and the denominator comes from tS. It
            // is built with the two-argument constructor.
            byte n = (byte) (numeratorSpinner.getSelectedItemPosition() + 1);
            byte d = tS[denominatorSpinner.getSelectedItemPosition()];
            score.timeSignature = new RhythmValue(n, d);
        }
        score.usePickupMeasure = pickupSwitch.isChecked();
        // pickupTimeSignature stays unset when the switch is off, and later code tests it against
        // null to know whether a pickup exists.
        if (score.usePickupMeasure) {
            byte n = (byte) (pickupNumeratorSpinner.getSelectedItemPosition() + 1);
            byte d = tS[pickupDenominatorSpinner.getSelectedItemPosition()];
            score.pickupTimeSignature= new RhythmValue(n, d);
        }

        // This grouping comes from the main time signature and is stored as beamingTimeSignature
        // on every generated measure.
        RhythmValue beatGrouping = NotationUtil.beatGrouping(score.timeSignature);

        // Quarter is only a starting value. Durations and counts are replaced below when rest
        // measures are generated, and are not used otherwise.
        NoteType mainDuration = NoteType.QUARTER;
        NoteType pickupDuration = NoteType.QUARTER;

        int measureCount = -1;
        int mainNoteCount = -1;
        int pickupNoteCount = -1;
        // Rests per measure are the time signature's ticks divided by the ticks of its note type.
        // For example, if getTicks returned 3840 and durationTicks gave 960, each measure would
        // get 4 rests; integer division drops any remainder.
        if (numOfMeasuresEdit.getVisibility() == View.VISIBLE) {
            measureCount = Integer.parseInt(numOfMeasuresEdit.getText().toString().trim());
            mainDuration = score.timeSignature.getNoteType();
            int x = NotationUtil.durationTicks(mainDuration);
            mainNoteCount = score.timeSignature.getTicks() / x;
            // Tests pickupTimeSignature rather than the switch; this gives the same answer because
            // it is set only when the switch is on.
            if (score.pickupTimeSignature != null) {
                pickupDuration = score.pickupTimeSignature.getNoteType();
                int y = NotationUtil.durationTicks(pickupDuration);
                pickupNoteCount = score.pickupTimeSignature.getTicks() / y;
            }
        }

        // A hidden switch means concert pitch is off, whatever state it was last left in.
        boolean useConcertPitch = false;
        if (showConcertPitchSwitch.getVisibility() == View.VISIBLE) {
            useConcertPitch = showConcertPitchSwitch.isChecked();
        }

        int trackCount = trackCountSpinner.getSelectedItemPosition() + 1;

        final Clef middleCClef = Clef.C;
        final Clef bassClef = Clef.F;
        final Clef trebleClef = Clef.G;

        // Loops over the chosen slots. score.tracks can end up longer than trackCount because
        // keyboard-staff instruments add a second staff.
        int x1 = 0;
        for (x1 = 0; x1 < trackCount; x1++) {
            Staff track = new Staff();
            score.tracks.add(track);
            track.instrument = instruments[x1];
            track.keySignature = score.keySignature;

            // Keyboard-staff instruments get a treble staff plus a locked bass staff with the same
            // instrument, added right after it in score.tracks. Neither staff is transposed.
            boolean usesKbdStaff = InstrumentTables.usesKeyboardStaff(track.instrument);
            if (usesKbdStaff) {
                Clef clef = trebleClef;
                track.clef = clef;

                Staff bassTrack = new Staff();
                bassTrack.instrument = instruments[x1];

                bassTrack.clef = bassClef;
                bassTrack.keySignature = score.keySignature;
                bassTrack.locked = true;
                score.tracks.add(bassTrack);

                // -1 means no rest measures. The bass staff is filled here because the shared call
                // after the if/else only fills track.
                if (measureCount != -1) {
                    addTrackMeasures(bassTrack, measureCount, mainDuration, score.timeSignature, mainNoteCount,
                            pickupDuration, score.pickupTimeSignature, beatGrouping, pickupNoteCount,
                            bassTrack.clef, score.keySignature);
                }
            } else {
                // Clef chosen by the instrument's position in the Instrument enum
                Clef clef = bassClef;
                // The default is the bass clef: the listed ordinals get treble, ordinal 12 gets
                // the C clef and 60 gets the neutral clef. Inserting or reordering enum constants
                // silently changes which instruments get which clef.
                switch (track.instrument.ordinal()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                    case 15:
                    case 16:
                    case 17:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 46:
                    case 47:
                    case 48:
                    case 55:
                    case 56:
                    case 58:
                    case 59:
                        clef = trebleClef;
                        break;
                    case 12:
                        clef = middleCClef;
                        break;
                    case 60:
                        clef = Clef.NEUTRAL;
                        break;
                    default:
                        break;
                }
                track.clef = clef;
                // With concert pitch off, the track stores its transposition and, when that is
                // nonzero, shifts the score key by the negated amount; for example, a value of 2
                // passes -2 to NotationUtil.transposeKey. With concert pitch on, the track keeps
                // the score key.
                if (!useConcertPitch) {
                    int transposingSemitone = InstrumentTables.transposingSemitoneOf(track.instrument);
                    track.transposingSemitone = transposingSemitone;
                    if (transposingSemitone != 0) {
                        KeySignature transposedKey = NotationUtil.transposeKey(-transposingSemitone, score.keySignature);
                        track.keySignature = transposedKey;
                    }
                }
            }

            // Measures use the track's own clef and keySignature, so a transposed track's rests
            // carry the transposed key.
            if (measureCount != -1) {
                addTrackMeasures(track, measureCount, mainDuration, score.timeSignature, mainNoteCount,
                        pickupDuration, score.pickupTimeSignature, beatGrouping, pickupNoteCount,
                        track.clef, track.keySignature);
            }
        }

        // Both switches are copied into the score after all tracks exist.
        score.showTrackNames = showInstrumentNamesSwitch.isChecked();
        score.useConcertPitch = useConcertPitch;

        // A lyric font size of 0 is taken to mean settings are not loaded yet, so they are loaded
        // before being copied into the layout.
        if (AppSettings.lyricFontSize == 0) {
            AppSettings.loadSettings();
        }

        // Copies the current AppSettings sizes into a new Placement attached to the score. Its
        // beaming grouping is computed from the main time signature the same way as beatGrouping.
        Placement layout = new Placement();
        score.layout = layout;
        layout.lyricFontSize = AppSettings.lyricFontSize;
        layout.chordFontSize = AppSettings.chordFontSize;
        layout.quarterNoteSpace = AppSettings.quarterNoteSpace;
        layout.staffSize = AppSettings.staffSize;
        layout.staffHeight = AppSettings.staffHeight;
        layout.beamingTimeSignature = NotationUtil.beatGrouping(score.timeSignature);

        SongLibrary.saveSong(score, null, true);

        // These static fields are set only after saveScore returns, just before the activity
        // closes: the song editor takes the new song from them.
        AppSettings.newScore = score;
        AppSettings.songTitle = null;
        startActivity(new Intent(this, SongEditingActivity.class));

        // finish removes this form from the back stack, so going back from the editor does not
        // return to it.
        finish();
    }

    /**
     * Shows the concert-pitch option only when at least one of the first trackCount instruments
     * transposes by something other than whole octaves. A shift of 2 gives 2 % 12 = 2 and shows
     * it; 12, -12 or 0 give 0 and leave it hidden.
     */
    public final void updateConcertPitchVisibility() {
        boolean isVis = false;
        int trackCount = trackCountSpinner.getSelectedItemPosition() + 1;

        for (int t = 0; t < trackCount; t++) {
            Instrument instrument = instruments[t];
            int shift = InstrumentTables.transposingSemitoneOf(instrument);
            if (shift % 12 != 0) {
                isVis = true;
                break;
            }
        }

        showConcertPitchLabel.setVisibility(isVis ? View.VISIBLE : View.GONE);
        showConcertPitchSwitch.setVisibility(isVis ? View.VISIBLE : View.GONE);
    }
}
