/*
 * Exports the current song, found by AppSettings.songTitle, as MIDI, MusicXML, PDF, a copy of its
 * stored .sc file, or lyrics text, chosen by spinner positions 0 to 4. onCreate publishes the
 * activity in the static instance field; InstrumentsSelectionActivity reads that field to get the
 * song and to store the chosen tracks. btnDonePressed drops unselected tracks, trims the song in
 * the free version, and checks and completes the file name. The email action then writes the file
 * into the cache dir and shares it. The export action opens the create-document picker, and
 * onActivityResult passes the stream to exportToStream, which encodes each type the same way as
 * the email route.
 */
package com.sc.pianosight;

import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;
import app.musicxml.SongAdapter;
import app.musicxml.SongLibrary;
import app.notation.Score;
import app.notation.Staff;
import app.pdfexport.SheetPdfExporter;
import app.ui2.BaseActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sc.pianosight.export.LyricWriter;
import com.sc.pianosight.export.MIDIWriter;
import com.sc.pianosight.export.MusicXmlWriter;
import com.sc.pianosightfree.R;

import tracks.TrackSelection;

import listeners.FocusListener;
import listeners.ItemSelectedListener;

import files.FileUriHelper;

import app.core.AppComponents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ExportActivity extends BaseActivity {
    private static final int FILE_CODE = 1;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so a
     * newer instance is not cleared by an older one being destroyed.
     */
    public static ExportActivity instance;
    /**
     * The ACTION extra, shown as the screen title and compared with the menu_email and menu_export
     * strings to choose the output route.
     */
    public String action;
    public EditText fileNameField;
    public Spinner fileTypeSpinner;
    /**
     * Captured in btnDonePressed and read again by exportToStream, so the picker result is encoded
     * with the type that was chosen when Done was pressed.
     */
    public int fileTypeIndex;
    public boolean fullVersion = false;
    public Spinner orientationSpinner;
    public TextView orientationLabel;
    public TextView outputLocationLabel;
    public TextView screenTitle;
    public TextView guideLabel;
    public TextView upgradeMessage;
    /**
     * Null until InstrumentsSelectionActivity confirms a choice; after that it holds the tracks to
     * keep.
     */
    public TrackSelection instrumentSelection;
    /**
     * The song being exported, loaded from the library by its title.
     */
    public Score song;

    public ExportActivity() {
        super(1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        this.fullVersion = ScoreHelper.isSyncEnabled();
        AppSettings.appContext = getApplicationContext();
        setContentView(R.layout.activity_export);
        this.screenTitle = (TextView) findViewById(R.id.screenTitle);
        this.action = getIntent().getStringExtra("ACTION");
        this.screenTitle.setText(this.action);
        Button buttonSelectInstruments = (Button) findViewById(R.id.btnSelectInstruments);
        TextView lblFileName = (TextView) findViewById(R.id.lblFileName);
        this.fileNameField = (EditText) findViewById(R.id.txtFileName);
        this.fileNameField.setOnFocusChangeListener(new FocusListener(this, 2));
        TextView lblFileType = (TextView) findViewById(R.id.lblFileType);
        this.fileTypeSpinner = (Spinner) findViewById(R.id.cbFileType);
        this.fileTypeSpinner.setSelection(3);
        this.orientationLabel = (TextView) findViewById(R.id.lblOrientation);
        this.orientationSpinner = (Spinner) findViewById(R.id.cbOrientation);
        this.fileTypeSpinner.setOnItemSelectedListener(new ItemSelectedListener(this, 3));
        this.outputLocationLabel = (TextView) findViewById(R.id.lblOutputLocation);
        if (this.action.equals(getString(R.string.menu_email))) {
            // 8 is View.GONE; the location label is hidden on the email route, which always writes
            // to the cache dir.
            this.outputLocationLabel.setVisibility(8);
        }
        this.guideLabel = (TextView) findViewById(R.id.lblGuide);
        this.guideLabel.setText(getString(R.string.musicxml_format_description));
        this.upgradeMessage = (TextView) findViewById(R.id.lblUpgradingMsg);
        if (this.fullVersion) {
            // 8 hides the message (View.GONE) and 0 shows it (View.VISIBLE).
            this.upgradeMessage.setVisibility(8);
        } else {
            this.upgradeMessage.setVisibility(0);
            this.upgradeMessage.setText(String.format(getString(R.string.measure_count_limitation), 20));
        }
        // With no current song, the songs screen opens and onCreate returns early, leaving song
        // and the file name unset.
        if (AppSettings.songTitle == null) {
            startActivity(new Intent(this, (Class<?>) SongsActivity.class));
            return;
        }
        // Position 3, the .sc type, is the first choice.
        this.fileTypeSpinner.setSelection(3);
        this.fileNameField.setText(AppSettings.songTitle);
        // The song is looked up by both title and folder name, so two songs with the same title in
        // different folders are kept apart.
        this.song = SongLibrary.getInstance().findSong(AppSettings.songTitle, AppSettings.songFolderName);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!this.fullVersion) {
            InterstitialAdCache.loadAd();
        }
    }

    public void btnDonePressed(View view) {
        int colorKey = AppSettings.colorKey0;
        // The tracks switched off in InstrumentsSelectionActivity are left out of the export.
        if (this.instrumentSelection != null) {
            // Tracks are removed from the song object itself; for example, unlocked staves [A, B,
            // C] with a selection of [A, C] remove B, and staves not returned by unlockedStaves
            // stay.
            ArrayList<Staff> unselected = new ArrayList<>(this.song.unlockedStaves());
            unselected.removeAll(this.instrumentSelection.tracks);
            this.song.tracks.removeAll(unselected);
        }
        // The free version exports the first measures only, as upgradeMessage says.
        if (!this.fullVersion) {
            SongImportingOptionActivity.limitMeasures(this.song);
        }
        // The type is read before the name is checked, so it is stored even when the name is then
        // refused.
        this.fileTypeIndex = this.fileTypeSpinner.getSelectedItemPosition();
        String filename = this.fileNameField.getText().toString();
        if (filename == null || filename.length() == 0) {
            ScoreHelper.showMessageDialog(this, getString(R.string.file_name_must_not_be_empty), null);
            return;
        }
        char[] invalidChars = {'/', '\\', '?', ':', '*', '<', '>', '\"'};
        for (char c : invalidChars) {
            if (filename.indexOf(c) != -1) {
                ScoreHelper.showMessageDialog(this, getString(R.string.file_name_invalid), null);
                return;
            }
        }
        // Adds the type's suffix unless the name already ends with it, ignoring case: position 0
        // gives ".mid" but keeps ".mid" or ".midi", so "Song" becomes "Song.mid" while "Song.MIDI"
        // is kept.
        int type = this.fileTypeIndex;
        if (type == 4) {
            if (!filename.toLowerCase().endsWith(".txt")) {
                filename = filename + ".txt";
            }
        } else if (type == 0) {
            if (!filename.toLowerCase().endsWith(".mid") && !filename.toLowerCase().endsWith(".midi")) {
                filename = filename + ".mid";
            }
        } else if (type == 1) {
            if (!filename.toLowerCase().endsWith(".musicxml")) {
                filename = filename + ".musicxml";
            }
        } else {
            int nextType = this.fileTypeIndex;
            if (nextType == 2) {
                if (!filename.toLowerCase().endsWith(".pdf")) {
                    filename = filename + ".pdf";
                }
            } else if (nextType == 3) {
                if (!filename.toLowerCase().endsWith(".sc")) {
                    filename = filename + ".sc";
                }
            } else {
                int lastType = this.fileTypeIndex;
                if (lastType == 4 && !filename.toLowerCase().endsWith(".txt")) {
                    filename = filename + ".txt";
                }
            }
        }
        String fileName = filename;
        // An action that matches neither menu_email nor menu_export returns here and writes
        // nothing.
        if (!this.action.equals(getString(R.string.menu_email))) {
            if (this.action.equals(getString(R.string.menu_export))) {
                // MIME types by position: 0 audio/midi, 1 and 3 application/octet-stream, 2
                // application/pdf, 4 text/plain.
                String mimeType = "";
                int mimeTypeIndex = this.fileTypeIndex;
                if (mimeTypeIndex == 0) {
                    mimeType = "audio/midi";
                } else if (mimeTypeIndex == 1) {
                    mimeType = "application/octet-stream";
                } else {
                    int nextMimeTypeIndex = this.fileTypeIndex;
                    if (nextMimeTypeIndex == 2) {
                        mimeType = "application/pdf";
                    } else if (nextMimeTypeIndex == 3) {
                        mimeType = "application/octet-stream";
                    } else {
                        int lastMimeTypeIndex = this.fileTypeIndex;
                        if (lastMimeTypeIndex == 4) {
                            mimeType = "text/plain";
                        }
                    }
                }
                // Nothing is written yet; the encoding happens in onActivityResult once the picker
                // returns request code FILE_CODE.
                Intent myIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
                myIntent.addCategory("android.intent.category.OPENABLE");
                myIntent.setType(mimeType);
                myIntent.putExtra("android.intent.extra.TITLE", fileName);
                startActivityForResult(Intent.createChooser(myIntent, "Please choose the exported file location"), 1);
                return;
            }
            return;
        }
        // Email route: the file goes into the cache dir under the completed name and replaces any
        // file already there.
        File f = AppSettings.appContext.getCacheDir();
        File myFile = new File(f.getPath() + "/" + fileName);
        int emailType = this.fileTypeIndex;
        if (emailType == 1) {
            try {
                // SongAdapter.toSong converts the score for the MusicXML writer; a failure here is
                // only logged, and the share below still goes ahead.
                MusicXmlWriter writer = new MusicXmlWriter(SongAdapter.toSong(this.song));
                writer.write();
                FileOutputStream fout = new FileOutputStream(myFile);
                fout.write(writer.getData().getBytes("UTF-8"));
                fout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (emailType == 2) {
            // Spinner position 0 passes true as the orientation; any other position passes false.
            boolean orientation = true;
            if (this.orientationSpinner.getSelectedItemPosition() != 0) {
                orientation = false;
            }
            try {
                new SheetPdfExporter(this.song, orientation, new FileOutputStream(myFile), true).writePdf();
            } catch (Exception e) {
                e.printStackTrace();
                ScoreHelper.showMessageDialog(this, e.toString(), null);
                return;
            }
        } else if (emailType == 0) {
            ArrayList<Byte> bytes = new ArrayList<>();
            // MIDIWriter fills a list of boxed bytes, which the loop below copies into a plain
            // array for a single write.
            new MIDIWriter(SongAdapter.toSong(this.song), bytes).write();
            try {
                FileOutputStream fout = new FileOutputStream(myFile);
                byte[] b = new byte[bytes.size()];
                for (int index = 0; index < bytes.size(); index++) {
                    b[index] = bytes.get(index).byteValue();
                }
                fout.write(b);
                fout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            int copyType = this.fileTypeIndex;
            if (copyType == 3) {
                // Copy the stored song file into the cache for sharing.
                try {
                    // The song is read from "Program Data" under the files dir, named by
                    // songTitle; 1048576 = 1024 * 1024, a 1 MiB buffer.
                    File programDataDir = new File(AppSettings.appContext.getFilesDir().getPath() + "/Program Data");
                    // The .sc type sends the stored file unchanged rather than encoding the score,
                    // so trimmed tracks and measures do not affect it.
                    File file = new File(programDataDir, AppSettings.songTitle);
                    FileInputStream instream = new FileInputStream(file);
                    FileOutputStream outstream = new FileOutputStream(myFile, false);
                    byte[] buff = new byte[1048576];
                    while (true) {
                        int len = instream.read(buff, 0, buff.length);
                        if (len != -1) {
                            outstream.write(buff, 0, len);
                        } else {
                            instream.close();
                            outstream.close();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ScoreHelper.showMessageDialog(this, e.toString(), null);
                    return;
                }
            } else {
                int textType = this.fileTypeIndex;
                if (textType == 4) {
                    try {
                        LyricWriter writer = new LyricWriter(SongAdapter.toSong(this.song));
                        writer.write();
                        FileOutputStream fout = new FileOutputStream(myFile);
                        fout.write(writer.getData().getBytes("UTF-8"));
                        fout.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The activity finishes, and then the share intent is started from its context, as in
        // BackupActivity.
        finish();
        AppSettings.pendingEvents.add(myFile);
        Uri applicationFileUri = FileUriHelper.getUriForFile(AppSettings.appContext, AppSettings.appContext.getApplicationContext().getPackageName() + ".email.file.provider", myFile);
        Intent emailIntent = new Intent("android.intent.action.SEND");
        emailIntent.setType("*/*");
        int currentColorKey = AppSettings.colorKey0;
        // The subject joins a fixed prefix with the unable_to_open_this_song text, and the address
        // below is set as the recipient.
        String subject = "Android - App: 6.8.2. " + getString(R.string.unable_to_open_this_song);
        emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@app.example"});
        emailIntent.putExtra("android.intent.extra.SUBJECT", subject);
        emailIntent.putExtra("android.intent.extra.STREAM", applicationFileUri);
        // Flag 1 grants the receiving app read access to the content URI.
        emailIntent.setFlags(1);
        emailIntent.putExtra("android.intent.extra.TEXT", "");
        startActivity(emailIntent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Only a successful (-1, RESULT_OK) return from the request made in btnDonePressed, with
        // data present, is written.
        if (requestCode == FILE_CODE && resultCode == -1 && returnedIntent != null) {
            Uri uri = returnedIntent.getData();
            // try-with-resources closes the stream again after the explicit close, including on
            // the branches of exportToStream that close it themselves.
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                exportToStream(outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                ScoreHelper.showMessageDialog(this, e.toString(), null);
            }
        }
    }

    /**
     * Writes the song to a stream the caller opened, using the type stored in fileTypeIndex; the
     * MIDI and .sc branches close the stream themselves.
     */
    public final void exportToStream(OutputStream outstream) {
        int type = this.fileTypeIndex;
        if (type == 1) {
            try {
                // The MusicXML text is written as UTF-8 bytes.
                MusicXmlWriter writer = new MusicXmlWriter(SongAdapter.toSong(this.song));
                writer.write();
                outstream.write(writer.getData().getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 2) {
            boolean orientation = true;
            if (this.orientationSpinner.getSelectedItemPosition() != 0) {
                orientation = false;
            }
            try {
                // The PDF exporter writes straight into the picker's stream; on failure the error
                // dialog replaces the success dialog.
                new SheetPdfExporter(this.song, orientation, outstream, true).writePdf();
            } catch (Exception e) {
                e.printStackTrace();
                ScoreHelper.showMessageDialog(this, e.toString(), null);
                return;
            }
        } else if (type == 0) {
            ArrayList<Byte> bytes = new ArrayList<>();
            new MIDIWriter(SongAdapter.toSong(this.song), bytes).write();
            try {
                byte[] b = new byte[bytes.size()];
                for (int index = 0; index < bytes.size(); index++) {
                    b[index] = bytes.get(index).byteValue();
                }
                outstream.write(b);
                outstream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            int copyType = this.fileTypeIndex;
            if (copyType == 3) {
                // Copy the stored song file into the chosen document.
                try {
                    int colorKey = AppSettings.colorKey0;
                    File programDataDir = new File(AppSettings.appContext.getFilesDir().getPath() + "/Program Data");
                    // Reads the stored file from Program Data under songTitle and copies it in 1
                    // MiB chunks until read returns -1.
                    File file = new File(programDataDir, AppSettings.songTitle);
                    FileInputStream instream = new FileInputStream(file);
                    byte[] buff = new byte[1048576];
                    while (true) {
                        int len = instream.read(buff, 0, buff.length);
                        if (len != -1) {
                            outstream.write(buff, 0, len);
                        } else {
                            instream.close();
                            outstream.close();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ScoreHelper.showMessageDialog(this, e.toString(), null);
                    return;
                }
            } else {
                int textType = this.fileTypeIndex;
                if (textType == 4) {
                    try {
                        LyricWriter writer = new LyricWriter(SongAdapter.toSong(this.song));
                        writer.write();
                        outstream.write(writer.getData().getBytes("UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Shown once the branches return; exceptions inside them are caught, and a failed PDF or
        // .sc write returns before this dialog.
        ScoreHelper.showMessageDialog(this, getString(R.string.export_file_success), new AppComponents(this, 24));
    }

    public void btnSelectInstrumentsPressed(View view) {
        // The next screen reads ExportActivity.instance, so this activity must still be alive when
        // it opens.
        startActivity(new Intent(this, (Class<?>) InstrumentsSelectionActivity.class));
    }

    public void btnCancelPressed(View view) {
        finish();
    }
}
