/*
 * Writes a backup archive through ScoreImporter.writeBackupZip, under a file name the user types.
 * btnDonePressed checks the name, adds ".sbk" and then picks a path by spinner position. Position
 * 0 writes into the cache dir and hands the file to a share intent. Any other position opens the
 * system create-document picker, and onActivityResult writes the archive into the chosen document.
 * onCreate has to run first, because it binds the views and sets AppSettings.appContext, which the
 * cache path and the file URI both use.
 */
package com.sc.pianosight;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;
import app.musicxml.ScoreImporter;
import app.ui2.BaseActivity;

import com.sc.pianosightfree.R;

import listeners.FocusListener;
import listeners.ItemSelectedListener;

import files.FileUriHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BackupActivity extends BaseActivity {
    public EditText fileNameField;
    public Spinner exportOptionSpinner;
    public TextView outputLocationLabel;

    public BackupActivity() {
        super(1);
    }

    public void btnCancelPressed(View view) {
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // btnDonePressed later reads this context for the cache dir and the FileProvider URI.
        AppSettings.appContext = getApplicationContext();
        setContentView(R.layout.activity_backup);
        TextView lblFileName = (TextView) findViewById(R.id.lblFileName);
        this.fileNameField = (EditText) findViewById(R.id.txtFileName);
        this.fileNameField.setOnFocusChangeListener(new FocusListener(this, 1));
        this.exportOptionSpinner = (Spinner) findViewById(R.id.cbExportOption);
        this.outputLocationLabel = (TextView) findViewById(R.id.lblOutputLocation);
        this.exportOptionSpinner.setOnItemSelectedListener(new ItemSelectedListener(this, 2));
        this.outputLocationLabel = (TextView) findViewById(R.id.lblOutputLocation);
        TextView lblGuide = (TextView) findViewById(R.id.lblGuide);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The interstitial ad is loaded only when isSyncEnabled returns false.
        if (!ScoreHelper.isSyncEnabled()) {
            InterstitialAdCache.loadAd();
        }
    }

    public void btnDonePressed(View view) {
        String filename = this.fileNameField.getText().toString();
        if (filename != null && filename.length() != 0) {
            // The name is refused if it holds any of these characters; for example "my/backup"
            // shows file_name_invalid and nothing is written.
            char[] invalid_chars = {'/', '\\', '?', ':', '*', '<', '>', '\"'};
            for (char c : invalid_chars) {
                int has_invalid_character = filename.indexOf(c);
                if (has_invalid_character != -1) {
                    ScoreHelper.showMessageDialog(this, getString(R.string.file_name_invalid), null);
                    return;
                }
            }
            // The suffix is always added, so "songs" becomes "songs.sbk" and "x.sbk" becomes
            // "x.sbk.sbk".
            String backupName = filename + ".sbk";
            if (this.exportOptionSpinner.getSelectedItemPosition() == 0) {
                try {
                    File f = AppSettings.appContext.getCacheDir();
                    File backupFile = new File(f.getPath() + "/" + backupName);
                    // FileOutputStream replaces any earlier file with the same name in the cache
                    // dir.
                    FileOutputStream fout = new FileOutputStream(backupFile);
                    try {
                        ScoreImporter.writeBackupZip(fout);
                    } finally {
                        fout.close();
                    }
                    // The written file is recorded in AppSettings.pendingEvents before the share
                    // starts.
                    AppSettings.pendingEvents.add(backupFile);
                    // The activity finishes first, but startActivity below still launches the
                    // share sheet.
                    finish();
                    // The authority is the package name plus ".email.file.provider", so it must
                    // match a provider declared for this app.
                    Uri applicationFileUri = FileUriHelper.getUriForFile(AppSettings.appContext, AppSettings.appContext.getApplicationContext().getPackageName() + ".email.file.provider", backupFile);
                    Intent emailIntent = new Intent("android.intent.action.SEND");
                    emailIntent.setType("*/*");
                    emailIntent.putExtra("android.intent.extra.SUBJECT", "Backup file from Melody Studio");
                    emailIntent.putExtra("android.intent.extra.STREAM", applicationFileUri);
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read
                    // the content URI.
                    emailIntent.setFlags(1);
                    emailIntent.putExtra("android.intent.extra.TEXT", "");
                    startActivity(emailIntent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(AppSettings.appContext, "Backup failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Non-zero spinner positions defer the write: the picker result comes back to
            // onActivityResult with request code 1.
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("application/octet-stream");
            intent.putExtra("android.intent.extra.TITLE", backupName);
            startActivityForResult(Intent.createChooser(intent, "Please choose the exported file location"), 1);
            return;
        }
        ScoreHelper.showMessageDialog(this, getString(R.string.file_name_must_not_be_empty), null);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // -1 is RESULT_OK; a cancelled picker or a missing intent writes nothing.
        if (requestCode == 1 && resultCode == -1 && returnedIntent != null) {
            Uri uri = returnedIntent.getData();
            try {
                OutputStream outputStream = getContentResolver().openOutputStream(uri);
                try {
                    ScoreImporter.writeBackupZip(outputStream);
                } finally {
                    // openOutputStream may return null, so close is called only on a real stream.
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, "Backup failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
