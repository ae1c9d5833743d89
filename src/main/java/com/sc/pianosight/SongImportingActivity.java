/*
 * Imports a song chosen by the user as a file: a Score file (.sc), MusicXML (.xml or .musicxml) or
 * MIDI (.mid). btnChooseFilePressed opens the system document picker, and onActivityResult stores
 * the returned Uri and display name, then fills the name field, the guide text and the bar-limit
 * message. btnNextPressed then works on that stored state. Score and MusicXML files are parsed,
 * trimmed and saved here. MIDI files go to SongImportingOptionActivity through two static
 * AppSettings fields.
 */
package com.sc.pianosight;

import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.InterstitialAdCache;
import app.musicxml.MusicXmlParser;
import app.musicxml.ScoreImporter;
import app.musicxml.SongLibrary;
import app.notation.Score;
import app.notation.Staff;
import app.ui2.BaseActivity;
import app.ui2.DismissDialogListener;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.internal.ads.js;
import com.sc.pianosightfree.R;

import app.callbacks.ActionCallback;

import app.callback.ScreenCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SongImportingActivity extends BaseActivity {
    /**
     * Request code passed to startActivityForResult; onActivityResult only handles results that
     * carry this code.
     */
    private static final int FILE_SELECT_CODE = 1;
    public EditText songNameField;
    public String fileName;
    /**
     * Set in onActivityResult; when false, btnNextPressed keeps only the first 20 bars of each
     * track.
     */
    public boolean limitedImport;
    public Uri fileUri;
    // Label
    public TextView messageLabel;
    // The guide label
    public TextView guideLabel;

    public SongImportingActivity() {
        super(1);
    }

	/** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_importing);

        TextView lblMsg = findViewById(R.id.lblMessage);
        songNameField = findViewById(R.id.txtSongName);
        guideLabel = findViewById(R.id.lblGuide);
        messageLabel = findViewById(R.id.lblMsg);

        // When the shared app context is not set yet, the songs screen is opened on top; finish is
        // not called, so this screen stays in the back stack.
        if (AppSettings.appContext==null) {
            Intent songsIntent = new Intent(this, SongsActivity.class);
            startActivity(songsIntent);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The interstitial ad is preloaded only when sync is not enabled.
        if (!ScoreHelper.isSyncEnabled())
            InterstitialAdCache.loadAd();
    }
    
    public void btnChooseFilePressed(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked; the extension is only checked later, in btnNextPressed.
        intent.setType("*/*");

        startActivityForResult(intent, FILE_SELECT_CODE);

    }
    
    public void btnCancelPressed(View view) {
        finish();
    }

    public void btnNextPressed(View view) {
        if (fileName==null) {
            ScoreHelper.showMessageDialog(this, getString(R.string.have_to_choose_file_to_import), null);
            return;
        }

        // The format is chosen from the lowercased display name alone, so "Song.MusicXML" is
        // treated as MusicXML.
        boolean isSC = fileName.toLowerCase().endsWith(".sc") || fileName.toLowerCase().endsWith(".xml") || fileName.toLowerCase().endsWith(".musicxml");
        boolean isMidi = fileName.toLowerCase().endsWith(".mid");

        if (!isSC) {
            if (isMidi) {
                // The options screen reads these two static fields. It takes the title from
                // pendingImportFileName and opens its stream from pendingImportUri, so both must be set
                // before it starts.
                AppSettings.pendingImportFileName = fileName;
                AppSettings.pendingImportUri = fileUri;

                Intent importIntent = new Intent(this, SongImportingOptionActivity.class);
                startActivity(importIntent);
                return;
            }

            ScoreHelper.showMessageDialog(this, getString(R.string.file_must_be_in_valid_format), null);
            return;
        }

        // Stays false unless a score with at least one track is parsed; any exception skips the
        // assignment and leads to the error dialog below.
        boolean success = false;
        InputStream inputStream = null;

        try {
            ContentResolver resolver = getContentResolver();
            inputStream = resolver.openInputStream(fileUri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            Score score = null;
            // ".sc" files use ScoreImporter, and the other two extensions use MusicXmlParser; both
            // read from the same UTF-8 reader.
            if (fileName.toLowerCase().endsWith(".sc"))
                score = ScoreImporter.parseSong(reader);
            else {
                MusicXmlParser parser = new MusicXmlParser();
                score = parser.parseScore(reader);
            }

            // A score with a null or empty track list is not saved, and success remains false, so
            // the error dialog is shown.
            boolean hasTracks = score.tracks != null && score.tracks.size() > 0;
            if (hasTracks) {

                // Limit measures for the free version
                if (!this.limitedImport) {
                    // Each track is cut on its own; a track with 25 bars keeps bars 0 to 19, and a
                    // track with 20 or fewer is left as it is.
                    for (Staff track : (List<Staff>) score.tracks) {
                        if (track.bars.size() > 20) {
                            ArrayList excessBars = new ArrayList();
                            excessBars.addAll(track.bars.subList(20, track.bars.size()));
                            track.bars.removeAll(excessBars);
                        }
                    }
                }

                // Runs after trimming, so normalize only sees the bars that will be kept.
                score.normalize();

                // If the title is already in the library, saving waits on the positive button of
                // the dialog, which receives the score; Cancel only closes the dialog.
                if (SongLibrary.titleExists(score.title)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(String.format(getString(R.string.song_override), score.title));
                    builder.setCancelable(true);
                    builder.setNegativeButton(getString(R.string.question_cancel), new DismissDialogListener(10));
                    builder.setPositiveButton(getString(R.string.question_ok), new js(this, score, 2));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    SongLibrary.saveSong(score, null, true);
                    ScoreHelper.showMessageDialog(this, getString(R.string.import_success), new ActionCallback(this, 27));
                }


            }

            // The stream is closed here and again in the finally block; errors from the second
            // close are ignored.
            reader.close();
            inputStream.close();
            // Becomes true even while the overwrite dialog is still open, because the outcome of
            // that dialog is handled outside this method.
            success = hasTracks;

        } catch (Exception ex) {
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception e) { }
            }
        }

        if (!success)
        {
            ScoreHelper.showMessageDialog(this, getString(R.string.error_import_sc), new ScreenCallback(this, 22));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; only a null Intent is reported.
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (data!=null) {

                    fileUri = data.getData();
                    Cursor cursor = null;
                    try{
                        ContentResolver resolver = getContentResolver();
                        cursor = resolver.query(fileUri, null, null, null, null);
                        // An empty cursor throws into the catch below, which logs and clears
                        // fileName, so Next reports that a file must be chosen.
                        if (cursor.getCount()>0){
                            cursor.moveToFirst();
                            // getColumnIndexOrThrow throws when the provider has no display-name
                            // column, which lands in the catch block and clears fileName.
                            this.fileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                            songNameField.setText(this.fileName);
                            boolean isMusicXml = this.fileName.toLowerCase().endsWith(".xml") || this.fileName.toLowerCase().endsWith(".musicxml");
                            // The partial-support note is shown only for MusicXML, and the label
                            // is cleared for any other file.
                            guideLabel.setText(isMusicXml? getString(R.string.the_app_not_fully_support_musicxml) : "");
                            cursor.close();
                            // For example, a user without sync who picks "a.xml" gets false here,
                            // so the label shows the 20-bar message.
                            this.limitedImport = ScoreHelper.isSyncEnabled() || this.fileName.toLowerCase().endsWith(".sc");
                            messageLabel.setText(this.limitedImport ? "" : String.format(getString(R.string.only_measures_of_the_file_imported), 20));
                            
                        }
                        else {
                            cursor.close();
                            throw new IllegalArgumentException("Can't obtain file name, cursor is empty");
                        }
                    } catch(Exception ex) {
                        if (cursor != null) cursor.close();
                        this.fileName = null;
                        ex.printStackTrace();
                    }
                } else {
                    ScoreHelper.showMessageDialog(this, "Cannot select a file!", null);
                }
                break;
        }
    }
}
