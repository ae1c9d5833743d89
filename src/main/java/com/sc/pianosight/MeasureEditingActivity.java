/*
 * Shows the measure selected in SongEditingActivity: its clef, key, tempo, time signature,
 * beaming, repeats, bar line, ending and jump. Done writes the clef, tempo, key, time and beaming
 * back. onCreate only binds views and listeners, and onResume loads the measure into the controls
 * each time the screen is shown. Marking a time label goes through selectTimeView, which rebuilds
 * the beaming choices in beatNumbers and beatUnits. btnDonePressed reads those lists and the
 * controls, writes the changes into bars at the same index in every staff of the shared editor's
 * score, and reflows the notes when the time changes.
 */
package com.sc.pianosight;

import app.touch.LabelTouchListener;

import app.notation.RhythmValue;
import app.notation.Clef;
import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.NotationUtil;
import app.notation.Staff;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.midi.InterstitialAdCache;
import app.midi.TextMetrics;
import app.midi.ScoreHelper;
import app.midi.AppSettings;

import com.sc.pianosightfree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui2.BaseActivity;
import app.ui2.FocusKeyboardListener;
import app.ui2.SpinnerSelectionListener;

public class MeasureEditingActivity extends BaseActivity {

    /**
     * Spinner positions index parallel data: numerator position p means p+1 beats, denominator
     * position indexes RhythmValue.powersOfTwo, and beam position indexes beatNumbers and
     * beatUnits.
     */
    public Spinner
            beamTimeSignatureSpinner, clefSpinner, keySpinner,
            numeratorSpinner,
            denominatorSpinner;
    public EditText
            markingEdit,
            tempoEdit;
    public LinearLayout
            numericTimeLayout;
    /**
     * When on, Done applies the changes to every bar from this measure to the end of each staff,
     * not only to this one.
     */
    public Switch changeFollowingMeasuresSwitch;
    // The key chosen, and the beam choice shown when the screen opened.
    public KeySignature keySignature;
    public int shownBeam;
    /**
     * selectedTimeView holds whichever of the three time labels is marked; the code compares it to
     * them by identity.
     */
    public TextView
            selectedTimeView,
            commonTimeLabel, cutTimeLabel, otherTimeLabel,
            repeatBeginLabel, repeatEndLabel, firstEndingLabel, secondEndingLabel, singleBarLineLabel,
            doubleBarLineLabel, finalBarLineLabel, segnoLabel, codaLabel, toCodaLabel, fineLabel, dsLabel,
            dcLabel, dcAlCodaLabel, dcAlFineLabel, dsAlCodaLabel, dsAlFineLabel;

    public boolean repeatFlag;
    public int pendingStartIndex, pendingEndIndex,
        pendingCount;
    public boolean pendingChangeFlag;
    /**
     * Parallel lists rebuilt by rebuildTimeSignatureChoices; entry i is the beaming
     * beatNumbers[i]/beatUnits[i] shown at spinner position i.
     */
    public ArrayList<Integer> beatNumbers, beatUnits;

    /**
     * Drawable resources for a marked and an unmarked label; every marking on this screen swaps
     * between these two.
     */
    public int selectedBackgroundRes;
    public int backgroundRes;

    public MeasureEditingActivity() {
        super(1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measure_editing);
        // The screen edits the song editor's live score, so without an open editor and score it
        // opens the songs list and closes; the return stops the rest of setup.
        if (SongEditingActivity.instance == null || SongEditingActivity.instance.score == null) {
            startActivity(new Intent(this, SongsActivity.class));
            finish();
            return;
        }
        // medium transparent and transparent
        Color.argb(80, 100, 100, 100);
        Color.argb(0, 0, 0, 0);
        selectedBackgroundRes = R.drawable.rounded_corner_transparent_bg_selected;
        backgroundRes = R.drawable.rounded_corner_transparent_bg;
        beamTimeSignatureSpinner = (Spinner) findViewById(R.id.cbBeamTimeSignature);
        tempoEdit = (EditText) findViewById(R.id.txtTempo);
        tempoEdit = (EditText) findViewById(R.id.txtTempo);
        tempoEdit.setOnFocusChangeListener(new FocusKeyboardListener(this, 0));
        clefSpinner = (Spinner) findViewById(R.id.cbClef);
        keySpinner = (Spinner) findViewById(R.id.cbKeySignature);
        keySpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
        commonTimeLabel = (TextView) findViewById(R.id.lblCommonTime);
        cutTimeLabel = (TextView) findViewById(R.id.lblCutTime);
        otherTimeLabel = (TextView) findViewById(R.id.lblOtherTimeSig);
        numericTimeLayout = (LinearLayout) findViewById(R.id.loNumericTimeSignature);
        // One shared listener instance serves the three time labels and all the marking labels
        // below.
        LabelTouchListener labelTouchListener = new LabelTouchListener(this, 2);
        commonTimeLabel.setOnTouchListener(labelTouchListener);
        cutTimeLabel.setOnTouchListener(labelTouchListener);
        otherTimeLabel.setOnTouchListener(labelTouchListener);
        numeratorSpinner = (Spinner) findViewById(R.id.cbNumerator);
        denominatorSpinner = (Spinner) findViewById(R.id.cbDenominator);
        // The beam choices follow the numeric time.
        AdapterView.OnItemSelectedListener timeListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // Spinner changes matter only while the numeric time is marked; with common or cut
                // time marked they leave the beam choices alone.
                if (selectedTimeView == otherTimeLabel)
                    rebuildTimeSignatureChoices();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        numeratorSpinner.setOnItemSelectedListener(timeListener);
        denominatorSpinner.setOnItemSelectedListener(timeListener);
        TextView transposeLabel = (TextView) findViewById(R.id.lblTranspose);
        Spinner transposeSpinner = (Spinner) findViewById(R.id.cbTranspose);
        TextView changeFollowingMeasuresLabel = (TextView) findViewById(R.id.lblChangeFollowingMeasures);
        changeFollowingMeasuresSwitch = (Switch) findViewById(R.id.swChangeFollowingMeasures);
        repeatBeginLabel = (TextView) findViewById(R.id.lblRepeatBegin);
        repeatEndLabel = (TextView) findViewById(R.id.lblRepeatEnd);
        firstEndingLabel = (TextView) findViewById(R.id.lblFirstEnding);
        secondEndingLabel = (TextView) findViewById(R.id.lblSecondEnding);
        singleBarLineLabel = (TextView) findViewById(R.id.lblBarLineSingle);
        doubleBarLineLabel = (TextView) findViewById(R.id.lblBarLineDouble);
        finalBarLineLabel = (TextView) findViewById(R.id.lblBarLineFinal);
        segnoLabel = (TextView) findViewById(R.id.lblSegno);
        codaLabel = (TextView) findViewById(R.id.lblCoda);
        toCodaLabel = (TextView) findViewById(R.id.lblToCoda);
        fineLabel = (TextView) findViewById(R.id.lblFine);
        dsLabel = (TextView) findViewById(R.id.lblDS);
        dcLabel = (TextView) findViewById(R.id.lblDC);
        dcAlCodaLabel = (TextView) findViewById(R.id.lblDCalCoda);
        dcAlFineLabel = (TextView) findViewById(R.id.lblDCalFine);
        dsAlCodaLabel = (TextView) findViewById(R.id.lblDSalCoda);
        dsAlFineLabel = (TextView) findViewById(R.id.lblDSalFine);
        repeatBeginLabel.setOnTouchListener(labelTouchListener);
        repeatEndLabel.setOnTouchListener(labelTouchListener);
        firstEndingLabel.setOnTouchListener(labelTouchListener);
        secondEndingLabel.setOnTouchListener(labelTouchListener);
        singleBarLineLabel.setOnTouchListener(labelTouchListener);
        doubleBarLineLabel.setOnTouchListener(labelTouchListener);
        finalBarLineLabel.setOnTouchListener(labelTouchListener);
        segnoLabel.setOnTouchListener(labelTouchListener);
        codaLabel.setOnTouchListener(labelTouchListener);
        toCodaLabel.setOnTouchListener(labelTouchListener);
        fineLabel.setOnTouchListener(labelTouchListener);
        dsLabel.setOnTouchListener(labelTouchListener);
        dcLabel.setOnTouchListener(labelTouchListener);
        dcAlCodaLabel.setOnTouchListener(labelTouchListener);
        dcAlFineLabel.setOnTouchListener(labelTouchListener);
        dsAlCodaLabel.setOnTouchListener(labelTouchListener);
        dsAlFineLabel.setOnTouchListener(labelTouchListener);
        markingEdit = (EditText) findViewById(R.id.txtMarking);
        markingEdit.setOnFocusChangeListener(new FocusKeyboardListener(this, 1));
        commonTimeLabel.setBackgroundResource(backgroundRes);
        cutTimeLabel.setBackgroundResource(backgroundRes);
        otherTimeLabel.setBackgroundResource(backgroundRes);
        // common and cut time symbols are drawn with the music font
        Typeface musicTypeface = TextMetrics.getInstance().musiSyncFont;
        commonTimeLabel.setTypeface(musicTypeface);
        commonTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
        commonTimeLabel.setText("c");
        cutTimeLabel.setTypeface(musicTypeface);
        cutTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
        cutTimeLabel.setText("k");
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        // The marking field spans the screen width less 150 dp, e.g. a 1080 px wide screen at
        // density 3 gives 1080 − 450 = 630 px.
        int markingWidth = point.x - (int) (AppSettings.screenDensity * 150.0F);
        markingEdit.getLayoutParams().width = markingWidth;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // An interstitial ad is loaded only when sync is not enabled.
        if (!ScoreHelper.isSyncEnabled())
            InterstitialAdCache.loadAd();
        // The screen shows the measure selected in the song editor.
        Measure measure = SongEditingActivity.instance.selectedMeasure;
        // The array index is used directly as the spinner position, so the spinner items follow
        // the order of NotationUtil.clefs, and likewise keySignatures.
        clefSpinner.setSelection(Arrays.asList(NotationUtil.clefs).indexOf(measure.clef));
        keySignature = measure.keySignature;
        keySpinner.setSelection(Arrays.asList(NotationUtil.keySignatures).indexOf(keySignature));
        tempoEdit.setText(String.valueOf(measure.tempo));
        RhythmValue time = measure.timeSignature;
        // Numerator n sits at position n−1, e.g. 3/8 selects position 2; the denominator's
        // position is its index in powersOfTwo, found by scanning.
        numeratorSpinner.setSelection(time.numerator - 1);
        for (int index = 0; index < RhythmValue.powersOfTwo.length; index++) {
            if (RhythmValue.powersOfTwo[index] == time.denominator)
                denominatorSpinner.setSelection(index);
        }
        // A symbol (triplet) is common time for 4/4 and cut time for 2/2.
        selectTimeView(!time.triplet ? otherTimeLabel : time.numerator == 4 ? commonTimeLabel : cutTimeLabel);
        // The beam position right after selectTimeView rebuilds the list is remembered, so Done
        // can tell whether the user picked another beaming.
        shownBeam = beamTimeSignatureSpinner.getSelectedItemPosition();
        repeatBeginLabel.setBackgroundResource(measure.repeatStart ? selectedBackgroundRes : backgroundRes);
        repeatEndLabel.setBackgroundResource(measure.repeatEnd ? selectedBackgroundRes : backgroundRes);
        // The label at a value's place in its row is marked: the bar line, the ending
        // and the jump.
        TextView[][] rows = { { null, singleBarLineLabel, doubleBarLineLabel, finalBarLineLabel },
                { null, null, firstEndingLabel, secondEndingLabel },
                { null, null, segnoLabel, codaLabel, toCodaLabel, fineLabel, dcLabel, dsLabel, dcAlFineLabel, dsAlFineLabel, dcAlCodaLabel, dsAlCodaLabel } };
        // Each value is used as a column in its row, e.g. ending 3 marks secondEndingLabel; values
        // 0 and 1 have no label in the ending row, so nothing there is marked.
        int[] values = { measure.barline, measure.ending, measure.jump };
        for (int row = 0; row < rows.length; row++) {
            for (int value = 0; value < rows[row].length; value++) {
                if (rows[row][value] != null)
                    rows[row][value].setBackgroundResource(value == values[row] ? selectedBackgroundRes : backgroundRes);
            }
        }
    }

    // button event handlers
    public void btnDonePressed(View view) {
        SongEditingActivity editor = SongEditingActivity.instance;
        Measure measure = editor.selectedMeasure;
        // The clef is read by spinner position from NotationUtil.clefs, the same order used to
        // show it.
        Clef clef = NotationUtil.clefs[clefSpinner.getSelectedItemPosition()];
        // Switching into or out of the neutral clef is refused with a message; other clef changes
        // pass.
        if ((clef == Clef.NEUTRAL) != (measure.clef == Clef.NEUTRAL)) {
            ScoreHelper.showMessageDialog(this, getString(R.string.cannot_change_neutral_clef_to_others), null);
            return;
        }
        // tempo
        short tempo = -1;
        try {
            tempo = Short.parseShort(tempoEdit.getText().toString());
        }
        catch (Exception exception) { }
        // Zero, negatives and unparseable text all end at the tempo message with nothing changed;
        // e.g. 120 passes.
        if (tempo > 0) {
            // Common time is 4/4 and cut time 2/2, both built with the third argument true.
            // Otherwise the numerator is position+1 and the denominator is the powersOfTwo entry
            // at its position.
            RhythmValue time = selectedTimeView == commonTimeLabel ? new RhythmValue((byte) 4, (byte) 4, true)
                    : selectedTimeView == cutTimeLabel ? new RhythmValue((byte) 2, (byte) 2, true)
                    : new RhythmValue((byte) (numeratorSpinner.getSelectedItemPosition() + 1), RhythmValue.powersOfTwo[denominatorSpinner.getSelectedItemPosition()]);
            int beam = beamTimeSignatureSpinner.getSelectedItemPosition();
            // beatNumbers and beatUnits come from the last rebuild, which onResume starts through
            // selectTimeView, so they match the spinner's items.
            RhythmValue beaming = new RhythmValue(beatNumbers.get(beam).byteValue(), beatUnits.get(beam).byteValue());
            // Called before any bar is changed.
            editor.keepState();
            // What changed changes in the measure, at its place in every staff (the clef in its own
            // staff only), and with the switch on in the measures after it too; the beaming only
            // when it or the time was changed. A new time fills the bars again from the measure on.
            Measure old = new Measure(measure);
            boolean timeChanged = !time.equals(old.timeSignature);
            Staff staff = editor.score.staffOfBar(measure);
            // The measure's index in its own staff is used for every staff, so bars at the same
            // position change together.
            int first = staff.bars.indexOf(measure);
            for (Object track : editor.score.tracks) {
                List bars = ((Staff) track).bars;
                // With the switch off only i == first runs; with it on the loop runs to each
                // staff's end, e.g. index 4 of 10 bars changes bars 4 to 9.
                for (int i = first; i < bars.size() && (i == first || changeFollowingMeasuresSwitch.isChecked()); i++) {
                    Measure bar = (Measure) bars.get(i);
                    // Only fields that differ from the old measure are written, so following bars
                    // keep their own values for anything not edited here.
                    if (track == staff && clef != old.clef)
                        bar.clef = clef;
                    if (tempo != old.tempo)
                        bar.tempo = tempo;
                    if (keySignature != old.keySignature)
                        bar.keySignature = keySignature;
                    if (timeChanged)
                        bar.timeSignature = time;
                    // The beaming is written only when it differs from the old one and either the
                    // time changed or the user picked a position other than the one shown.
                    if (!beaming.equals(old.beamingTimeSignature) && (timeChanged || beam != shownBeam))
                        bar.beamingTimeSignature = beaming;
                }
                // With a new time, the notes of layers 1 and 2 from this measure to the end are
                // reflowed into the staff's bars; without a time change the loop does not run.
                for (int layer = 1; timeChanged && layer <= 2; layer++)
                    editor.reflow((Staff) track, first, layer, ((Staff) track).notesInRange(first, bars.size(), layer));
            }
            // The editor is notified after every staff is updated, then the screen closes.
            editor.songChanged();
            finish();
        } else
            ScoreHelper.showMessageDialog(this, getString(R.string.tempo_must_be_positive), null);
    }

    public void btnCancelPressed(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                findViewById(R.id.mainLayout).getWindowToken(), 0);
        finish();
    }

    //region helper methods
    public final void rebuildTimeSignatureChoices() {
        // Builds the beaming choices for the marked time. It first lists every divisor of the
        // beats per bar with the time's own unit, then adds 1/4 and 1/8 when the unit is smaller.
        // For example, 2/2 gives the divisors of 2 over 2, then 1/4 and 1/8. 3/4 gives the
        // divisors of 3 over 4, then 1/8, and 6/8 adds nothing extra.
        int measureSize = 0, beatSize = 0;
        beatNumbers = new ArrayList<>();
        beatUnits = new ArrayList<>();
        if (selectedTimeView == commonTimeLabel)
            // common time
            measureSize = beatSize = 4;
        else if (selectedTimeView == cutTimeLabel)
            // cut time
            measureSize = beatSize = 2;
        else {
            // other time signature, pick it from spinners
            measureSize = 1 + numeratorSpinner.getSelectedItemPosition();
            beatSize = RhythmValue.powersOfTwo[denominatorSpinner.getSelectedItemPosition()];
        }
        // beat groupings for the measure size
        ArrayList<Integer> divisors = NotationUtil.divisors(measureSize);
        beatNumbers.addAll(divisors);
        // same beat unit for each of them
        for (int index = 0; index < divisors.size(); index++)
            beatUnits.add(beatSize);
        // offer 1/4 and 1/8 when the beat unit is larger
        if (beatSize < 4) {
            beatNumbers.add(1);
            beatUnits.add(4);
        }
        if (beatSize < 8) {
            beatNumbers.add(1);
            beatUnits.add(8);
        }
        ArrayList<String> beamSigList = new ArrayList<String>();
        for (int index = 0; index < beatNumbers.size(); index++)
            beamSigList.add(
                    String.format("%d/%d", beatNumbers.get(index), beatUnits.get(index)));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.sc_textview, beamSigList);
        beamTimeSignatureSpinner.setAdapter(dataAdapter);
        // The measure's beaming is chosen when the choices hold it, as the settings screen
        // chooses the song's.
        RhythmValue beaming = SongEditingActivity.instance.selectedMeasure.beamingTimeSignature;
        for (int index = 0; index < beatNumbers.size(); index++) {
            if (beaming.numerator == beatNumbers.get(index) && beaming.denominator == beatUnits.get(index)) {
                beamTimeSignatureSpinner.setSelection(index);
                break;
            }
        }
    }

    /**
     * A time-signature label is chosen: it alone is marked, only "other" shows the numeric fields,
     * and the beam choices follow the new signature.
     */
    public final void selectTimeView(TextView view) {
        // Set first, because rebuildTimeSignatureChoices reads selectedTimeView.
        selectedTimeView = view;
        // INVISIBLE rather than GONE keeps the numeric fields' space in the layout when they are
        // hidden.
        numericTimeLayout.setVisibility(view == otherTimeLabel ? View.VISIBLE : View.INVISIBLE);
        commonTimeLabel.setBackgroundResource(view == commonTimeLabel ? selectedBackgroundRes : backgroundRes);
        cutTimeLabel.setBackgroundResource(view == cutTimeLabel ? selectedBackgroundRes : backgroundRes);
        otherTimeLabel.setBackgroundResource(view == otherTimeLabel ? selectedBackgroundRes : backgroundRes);
        rebuildTimeSignatureChoices();
    }
    //endregion
}
