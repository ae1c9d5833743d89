/*
 * Second step of a MIDI import, reached from SongImportingActivity after it has set
 * AppSettings.pendingImportUri and pendingImportFileName. onCreate opens the stream from that Uri
 * and keeps it in a field. btnDonePressed turns the chosen smallest note value into import options
 * and converts the MIDI through MidiToScore. Without sync, the result is cut to 20 bars per track,
 * then saved or sent to an overwrite prompt. The stream is closed in the finally block of Done and
 * again in onDestroy.
 */
package com.sc.pianosight;

import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.InterstitialAdCache;
import app.midi.MidiToScore;
import app.musicxml.SongLibrary;
import app.notation.Score;
import app.notation.Staff;
import app.ui2.BaseActivity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.internal.ads.js;
import com.sc.pianosight.render.model.MIDIImportOption;
import com.sc.pianosightfree.R;

import app.callbacks.ActionCallback;

import app.dialog.ConfirmDeleteListener;

import app.callback.ScreenCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SongImportingOptionActivity extends BaseActivity {
    /**
     * The spinner position is used as the index here: 0 is a half note, 1 a quarter, 2 an eighth
     * and 3 a sixteenth, so the spinner entries must stay in this order.
     */
    public static final float[] noteDivisions = { 1 / 2f, 1 / 4f, 1 / 8f, 1 / 16f };
    public Spinner smallestNoteSpinner;
    public InputStream inputStream;
    public boolean fullVersion;
    public TextView messageLabel;

    public SongImportingOptionActivity() {
        super(1);
    }

	/** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_importing_option);

        smallestNoteSpinner = (Spinner)findViewById(R.id.cbSmallestNote);
        // Position 2 makes 1/8 the default smallest duration.
        smallestNoteSpinner.setSelection(2);
        TextView lblSplittingOption = findViewById(R.id.lblSplittingPoint);
        SeekBar sliderSplittingOption = findViewById(R.id.slSplittingPoint);
        messageLabel = findViewById(R.id.lblMsg);


        // Read once at creation; a change in sync state while this screen is open does not affect
        // the import.
        fullVersion = ScoreHelper.isSyncEnabled();

        if (!fullVersion) {
            messageLabel.setText(String.format(getString(R.string.only_measures_of_the_file_imported), 20));
            messageLabel.setVisibility(View.VISIBLE);
        }

        try
        {
            ContentResolver resolver = getContentResolver();
            // If the Uri is null or cannot be opened, the exception is swallowed and inputStream
            // stays null.
            inputStream = resolver.openInputStream(AppSettings.pendingImportUri);

        }
        catch (Exception ex)
        {
        }

    }

    @Override
    public final void onResume() {
        super.onResume();

        if (!ScoreHelper.isSyncEnabled())
            InterstitialAdCache.loadAd();
    }

    @Override
    public void onDestroy() {
        try
        {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (Exception ex)
        {
        }
        super.onDestroy();
    }

    /**
     * Keeps the first 20 bars of every track; for example, a 32-bar track has its last 12 bars
     * copied into a list and removed.
     */
    public static void limitMeasures(Score score) {
        for (Staff track : (List<Staff>) score.tracks) {
            if (track.bars.size() > 20) {
                ArrayList excessBars = new ArrayList();
                excessBars.addAll(track.bars.subList(20, track.bars.size()));
                track.bars.removeAll(excessBars);
            }
        }
    }

    public void btnDonePressed(View view) {
        // Only smallestDuration is set on the option object before it reaches MidiToScore.
        final MIDIImportOption cursorPosition = new MIDIImportOption();
        int noteDivisionIndex = smallestNoteSpinner.getSelectedItemPosition();
        cursorPosition.smallestDuration = noteDivisions[noteDivisionIndex];

        try {
            // Lowercased ".mid" names lose four characters, so "Etude.MID" becomes "Etude"; any
            // other name loses five, so "Etude.midi" becomes "Etude".
            String title = AppSettings.pendingImportFileName.toLowerCase().endsWith(".mid") ? AppSettings.pendingImportFileName.substring(0, AppSettings.pendingImportFileName.length()-4) : AppSettings.pendingImportFileName.substring(0, AppSettings.pendingImportFileName.length()-5);

            MidiToScore midiToScore = new MidiToScore(cursorPosition);
            midiToScore.readMidi(inputStream, title);

            Score score = midiToScore.score;

            if (!fullVersion) {
                limitMeasures(score);
            }


            // The overwrite check uses the title taken from the file name, not a title read from
            // the MIDI data.
            if (SongLibrary.titleExists(title)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(String.format(getString(R.string.song_override), title));
                builder.setCancelable(true);
                builder.setNegativeButton(getString(R.string.question_cancel), new ConfirmDeleteListener(this, 8));
                builder.setPositiveButton(getString(R.string.question_ok), new js(this, score, 3));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            else {
                SongLibrary.saveSong(score, null, true);
                ScoreHelper.showMessageDialog(SongImportingOptionActivity.this, getString(R.string.import_success), new ActionCallback(this, 28));
            }
        }
        catch (Exception ex)
        {
            // The exception message is appended, so the user sees why the import failed.
            ScoreHelper.showMessageDialog(this, "Import song failed: " + ex.getMessage(), new ScreenCallback(this, 23));
        }
        finally {
            try
            {
                // The finally block closes the stream after one Done press, and pendingImportUri
                // is cleared only when a stream was open.
                if (inputStream!=null) {
                    inputStream.close();
                    AppSettings.pendingImportUri = null;
                }
            }
            catch (Exception ex)
            {
            }
        }

    }

    public void btnCancelPressed(View view) {
        finish();
    }
}
