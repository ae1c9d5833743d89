/*
 * Lets the user pick a backup file through the system document picker and then starts a restore
 * for it on a worker thread. onActivityResult stores the chosen URI and reads its display name
 * through a ContentResolver query. btnDonePressed accepts only names ending in .sbk, shows the
 * waiting overlay and runs WorkerThreadTask with code 29. The restoring flag is set when that
 * thread starts, and while it is true both Cancel and Done do nothing.
 */
package com.sc.pianosight;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.sc.pianosightfree.R;

import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;

import app.ui2.BaseActivity;
import app.ui2.WorkerThreadTask;

public class RestoreActivity extends BaseActivity {

    public RelativeLayout waitingLayout;
    public EditText fileNameField;

    private static final int READ_REQUEST_CODE = 1;
    public Uri fileUri;
    public String fileName;
    public Handler handler;
    /**
     * Set true when the restore thread starts. While true, the Cancel and Done buttons are ignored
     * so a second restore or an early close cannot begin.
     */
    public boolean restoring = false;

    public RestoreActivity() {
        super(1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);

        waitingLayout = (RelativeLayout)findViewById(R.id.loWaiting);
        fileNameField = (EditText)findViewById(R.id.txtFileName);

        Intent intent = getIntent();
        // With no intent, the method returns before fileUri and handler are assigned, so both stay
        // null.
        if (intent == null)
            return;

        // A file URI may be passed in with the launching intent.
        fileUri = intent.getData();
        handler = new Handler();
    }

    public void btnCancelPressed(View view) {
        if (restoring)
            return;

        finish();
    }

    public void btnChooseFilePressed(View v) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    public void btnDonePressed(View view) {
        if (restoring)
            return;

        // fileName is set only in onActivityResult, so a URI from the launching intent alone still
        // shows this message until a file is picked. The check ignores case, so "Backup.SBK"
        // passes.
        if (fileName == null || fileName.length() == 0 || !fileName.toLowerCase().endsWith(".sbk")) {
            ScoreHelper.showMessageDialog(this, getString(R.string.you_have_to_choose_file_to_restore), null);
            return;
        }
        else if (fileName.toLowerCase().endsWith(".sbk")) {
            waitingLayout.setVisibility(View.VISIBLE);
            restoring = true;
            // The overlay is made visible before the thread starts, so it is already showing when
            // WorkerThreadTask begins the restore.
            Thread restoreThread = new Thread(new WorkerThreadTask(this, 29));
            restoreThread.start();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Sets the shared application context if it is still unset, before the ad and sync helpers
        // run.
        if (AppSettings.appContext == null)
            AppSettings.appContext = this.getApplicationContext();

        if (!ScoreHelper.isSyncEnabled()) {
            InterstitialAdCache.loadAd();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode != READ_REQUEST_CODE) {
            return;
        }
        if (resultData != null) {
            // fileUri is replaced and fileName cleared before the name lookup. If the lookup
            // throws, fileName stays empty and the error is only printed.
            fileUri = resultData.getData();
            fileName = null;
            Cursor returnCursor = null;
            try {
                returnCursor =
                        getContentResolver().query(fileUri, null, null, null, null);
                // An empty cursor is closed here and turned into an exception, so the catch block
                // handles it the same way as a failed query.
                if (returnCursor.getCount() <= 0) {
                    returnCursor.close();
                    throw new IllegalArgumentException("Can't obtain file name, cursor is empty");
                }
                /*
                 * Get the column indexes of the data   in the Cursor,
                 * move to the first row in the Cursor, get the data,
                 * and display it.
                 */
                returnCursor.moveToFirst();
                // Throws if the provider gives no DISPLAY_NAME column, and that also ends in the
                // catch block.
                int nameIndex = returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                fileName = returnCursor.getString(nameIndex);
                fileNameField.setText(fileName);
                returnCursor.close();
            } catch (Exception ex) {
                if (returnCursor != null && !returnCursor.isClosed())
                    returnCursor.close();
                ex.printStackTrace();
            }
        }
        else {
            // Reached when the picker returns no Intent; the stored URI and name keep their
            // earlier values.
            ScoreHelper.showMessageDialog(this, "Cannot select a file!", null);
        }
    }
}
