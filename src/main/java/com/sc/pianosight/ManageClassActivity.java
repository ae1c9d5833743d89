/*
 * Shows one class's students with their score lists and runs the class actions on them. onCreate
 * fills three fields, studentNames, selectedFlags and scoresByStudent. In mode 0 they are copied
 * from the shared TagQueue. In any other mode they are parsed from the saved result files of
 * AppSettings.oldClassName and grouped by station. ClassStudentsAdapter is handed these same list
 * objects, so the select buttons only change flags and ask it to redraw. The send and synchronize
 * handlers turn the checked flags into a name list through getSelectedStudents and store it in
 * TagQueue.selectedStudents.
 */
package com.sc.pianosight;

import app.notation.ResultRecord;
import app.notation.ResultStore;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dispatch.TagQueue;

import app.midi.ScoreHelper;

import app.midi.AppSettings;

import com.sc.pianosightfree.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.ui2.BaseActivity;
import app.ui2.DismissDialogListener;
import app.ui2.ConfirmActionListener;
import app.ui2.ClassStudentsAdapter;

/**
 * Screen for one class, in two modes chosen by AppSettings.classScreenMode. With 0 it manages the
 * current class from TagQueue. With 1 it shows an old class result read from saved files, and the
 * class operations are hidden.
 */
public class ManageClassActivity extends BaseActivity {

    /**
     * Student names in display order; index i here matches index i in selectedFlags, which
     * getSelectedStudents relies on to pair a check with its name.
     */
    public final ArrayList<String> studentNames = new ArrayList<>();
    /**
     * One check state per student, all false after onCreate; the adapter holds this same list
     * object, so changes show once notifyDataSetChanged is called.
     */
    public final ArrayList<Boolean> selectedFlags = new ArrayList<>();
    /**
     * Scores per student name, filled key by key from TagQueue or from the parsed files; each list
     * keeps the values in the order they were read.
     */
    public final HashMap<String, List<Integer>> scoresByStudent = new HashMap<>();

    /**
     * Built in onCreate over the three lists above; the select handlers refresh it after changing
     * flags.
     */
    public ClassStudentsAdapter studentsAdapter;

    public ExpandableListView
            studentsList;
    public LinearLayout
            selectStudentsLayout;
    public Button
            removeStudentsButton,
            sendExercisesButton,
            synchronizeLightingPianoButton,
            closeClassButton;
    public RelativeLayout
            synchronizeLightingPianoLayout;
    public Button
            toggleSynchronizeButton;
    public RelativeLayout
            contextHelpLayout;
    public WebView
            contextHelpWebView;

    public ManageClassActivity() {
        super(0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_class);

        // title bar
        TextView txtScreenTitle = (TextView) findViewById(R.id.tvScreenTitle);
        // The title depends on the mode: the class name from TagQueue, or the name of the old class
        // whose results are shown.
        if (AppSettings.classScreenMode == 0) {
            txtScreenTitle.setText(getString(R.string.mange_class) + ": " + (String) TagQueue.getInstance().className);
        }
        else if (AppSettings.classScreenMode == 1){
            txtScreenTitle.setText(getString(R.string.view_old_class_result) + ": " + AppSettings.oldClassName);
        }
        // screen components
        studentsList = (ExpandableListView)findViewById(R.id.listView);
        selectStudentsLayout = (LinearLayout)findViewById(R.id.loSelectStudents);
        LinearLayout operationsLayout = (LinearLayout)findViewById(R.id.loOperations);
        removeStudentsButton = (Button)findViewById(R.id.btnRemoveStudents);
        sendExercisesButton = (Button)findViewById(R.id.btnSendExercises);
        synchronizeLightingPianoButton = (Button)findViewById(R.id.btnSynchronizeLightingPiano);
        closeClassButton = (Button)findViewById(R.id.btnCloseClass);
        Button deleteClassButton = (Button)findViewById(R.id.btnDeleteClass);
        if (AppSettings.classScreenMode == 0) { // manage existing class
            // hide delete button
            deleteClassButton.setVisibility(View.GONE);
        }
        else if (AppSettings.classScreenMode == 1){ // view old class result
            // hide class operations
            selectStudentsLayout.setVisibility(View.GONE);
            removeStudentsButton.setVisibility(View.GONE);
            sendExercisesButton.setVisibility(View.GONE);
            closeClassButton.setVisibility(View.GONE);
        }
        RelativeLayout loWaiting = (RelativeLayout)findViewById(R.id.loWaiting);
        synchronizeLightingPianoLayout = (RelativeLayout)findViewById(R.id.loSynchronizeLightingPiano);
        toggleSynchronizeButton = (Button)findViewById(R.id.btnTurnOnOffSynchronizeLightingPiano);
        contextHelpLayout = (RelativeLayout)findViewById(R.id.loContextHelp);
        contextHelpWebView = (WebView)findViewById(R.id.wvContextHelpContent);
        // load students data
        boolean getDataFromServer = (AppSettings.classScreenMode == 0);
        ResultStore oldClassResult = null; // used to display old class result
        // The file branch builds oldClassResult or closes the screen; past this block it is never
        // null outside mode 0.
        if (!getDataFromServer) {
            ResultStore resultStore = ResultStore.getInstance();
            String className = AppSettings.oldClassName;
            // The display-name index is loaded on first use only, and reused on later visits.
            if (resultStore.nameByDisplay == null)
                resultStore.loadResultFiles();
            // The old class name is looked up as a display name and mapped to a folder under the
            // app's files directory, e.g. a name mapped to X is read from <files>/Practice
            // Results/X.
            if (resultStore.nameByDisplay.containsKey(className)) {
                String folderName = (String) resultStore.nameByDisplay.get(className);
                String folderPath = AppSettings.appContext.getFilesDir().getPath() + "/Practice Results/" + folderName;
                File folder = new File(folderPath);
                ArrayList<ResultRecord> records = new ArrayList<>();
                // Each file is parsed as one ResultRecord; a file that fails to open or parse is
                // logged and skipped, so the screen shows whatever could be read.
                for (File file : folder.listFiles()) {
                    try (FileInputStream stream = new FileInputStream(file)) {
                        // Read as UTF-8; the try-with-resources closes the stream whether parsing
                        // ends normally or throws.
                        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                        records.add(ResultStore.parseResult(new BufferedReader(reader)));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // group the scores by student
                ArrayList<String> names = new ArrayList<>();
                HashMap<String, List<Integer>> scores = new HashMap<>();
                for (ResultRecord record : records) {
                    if (!names.contains(record.station)) {
                        names.add(record.station);
                        scores.put(record.station, new ArrayList<>());
                    }
                    scores.get(record.station).add(record.scale);
                }
                // A fresh ResultStore carries the grouped data: displayNames holds the names and
                // nameByDisplay is reused to hold the score map, which is read back further down.
                oldClassResult = new ResultStore();
                oldClassResult.displayNames = names;
                oldClassResult.nameByDisplay = scores;
            }
            // An unknown class name leaves nothing to show, so the screen closes at once; the
            // return stops the rest of onCreate from using the null result.
            if (oldClassResult == null) {
                finish();
                return;
            }
        }
        studentNames.clear();
        if (getDataFromServer) {
            TagQueue tagQueue = TagQueue.getInstance();
            ArrayList<String> connectedStudents;
            // The student list is copied while holding its lock, so the iteration sees a
            // consistent list; later changes in TagQueue do not reach studentNames.
            synchronized (tagQueue.students) {
                connectedStudents = new ArrayList<>();
                Iterator iterator = tagQueue.students.iterator();
                while (iterator.hasNext()) {
                    connectedStudents.add((String) iterator.next());
                }
            }
            studentNames.addAll(connectedStudents);
        }
        else
            studentNames.addAll(oldClassResult.displayNames);
        // One false flag per name keeps the two lists the same length.
        selectedFlags.clear();
        for (int i = 0; i < studentNames.size(); i++) {
            selectedFlags.add(false);
        }
        scoresByStudent.clear();
        Map<String, List<Integer>> resultStore2 = null;
        if (getDataFromServer) { // manage existing class
            TagQueue tagQueue = TagQueue.getInstance();
            // Only the map reference is taken under the lock; its entries are copied afterwards,
            // outside it.
            synchronized (tagQueue.students) {
                resultStore2 = tagQueue.studentScores;
            }
        }
        else
            resultStore2 = oldClassResult.nameByDisplay;
        // Entries go into the field map, and each score list is stored by reference, so it is the
        // same list object as in the source.
        for (String key : resultStore2.keySet()) {
            scoresByStudent.put(key, resultStore2.get(key));
        }
        ClassStudentsAdapter adapter = new ClassStudentsAdapter();
        new HashMap<>();
        // The adapter gets the activity's own lists, not copies, so later flag changes reach it.
        adapter.activity = this;
        adapter.students = studentNames;
        adapter.scoresByStudent = scoresByStudent;
        adapter.checkStates = selectedFlags;
        studentsAdapter = adapter;
        studentsList.setAdapter(studentsAdapter);
        studentsList.expandGroup(0);
        // The song title in AppSettings is cleared each time this screen is created.
        AppSettings.songTitle = null;
    } // end onCreate

    //region UI event handlers
    public void btnHomePressed(View view) {
        finish();
    }

    public void btnGuidePressed(View view) {
        String helpPageFileName = "Learning_steps.html";
        // The help page is picked by AppSettings.isExtraLargeScreen: the tablet page when it is
        // true, the plain page otherwise.
        if (AppSettings.isExtraLargeScreen)
            helpPageFileName = "Learning_steps_tablet.html";
        contextHelpLayout.setVisibility(View.VISIBLE);
        String helpPageUrl = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + helpPageFileName;
        contextHelpWebView.loadUrl(helpPageUrl);
    }

    public void btnDeleteClassPressed(View view) {
        // The dialog only asks: No is handled by DismissDialogListener, and Yes passes this
        // activity to ConfirmActionListener with code 1; nothing is deleted in this method.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_class));
        builder.setMessage(getString(R.string.delete_class_confirmation));
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.question_no), new DismissDialogListener(3));
        builder.setPositiveButton(getString(R.string.question_yes), new ConfirmActionListener(this, 1));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void btnCloseClassPressed(View view) {
        // Same confirm pattern as delete, with code 0 for the positive listener and 2 for the
        // negative one.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.close_class));
        builder.setMessage(getString(R.string.close_class_confirmation));
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.question_no), new DismissDialogListener(2));
        builder.setPositiveButton(getString(R.string.question_yes), new ConfirmActionListener(this, 0));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void btnSelectAllPressed(View view) {
        // Only the flags change; checkStates is set to the list the adapter already holds, and
        // notifyDataSetChanged redraws the checks.
        for (int i = 0; i < studentNames.size(); i++)
            selectedFlags.set(i, true);
        studentsAdapter.checkStates = selectedFlags;
        studentsAdapter.notifyDataSetChanged();
    }

    public void btnUnselectAllPressed(View view) {
        for (int i = 0; i < studentNames.size(); i++)
            selectedFlags.set(i, false);
        studentsAdapter.checkStates = selectedFlags;
        studentsAdapter.notifyDataSetChanged();
    }

    public void btnSendExercisesPressed(View view) {
        // At least one student must be checked; otherwise a message is shown and nothing else
        // changes.
        ArrayList<String> selectedStudents = getSelectedStudents();
        if (selectedStudents.size() == 0)
            ScoreHelper.showMessageDialog(this, getString(R.string.choose_at_least_one_students), null);
        else {
            TagQueue.getInstance().selectedStudents = selectedStudents;
            // The checked names are stored in TagQueue and the tempo is reset to 1 before the
            // imported-songs screen opens.
            AppSettings.tempo = 1;
            startActivity(new Intent(this, UserImportedSongsActivity.class));
        }
    }

    public void btnSynchronizeLightingPianoPressed(View view) {
        TagQueue tagQueue = TagQueue.getInstance();
        // The button toggles: when not synchronizing it opens the synchronize panel for the
        // checked students, and when synchronizing it stops at once and resets its own text.
        if (!tagQueue.isSynchronizing()) {
            ArrayList<String> selectedStudents = getSelectedStudents();
            if (selectedStudents.size() == 0)
                ScoreHelper.showMessageDialog(this, getString(R.string.choose_at_least_one_students), null);
            else {
                tagQueue.selectedStudents = selectedStudents;
                synchronizeLightingPianoLayout.setVisibility(View.VISIBLE);
                String buttonText = getString(R.string.start_synchronizing);
                if (tagQueue.isSynchronizing())
                    buttonText = getString(R.string.stop_synchronizing);
                toggleSynchronizeButton.setText(buttonText);
            }
        }
        else {
            TagQueue queue = TagQueue.getInstance();
            // The flag is cleared under the same kind of lock the panel toggle uses when it sets
            // it.
            synchronized (queue.synchronizingFlag) { queue.synchronizingFlag = false; }
            String btnTextSynchronizeLightingPiano = getString(R.string.start_synchronize_lighting_piano);
            synchronizeLightingPianoButton.setText(btnTextSynchronizeLightingPiano);
            ScoreHelper.showMessageDialog(this, getString(R.string.stop_synchronizing_successfully), null);
        }
    }

    public void btnCloseSynchronizeLightingPianoPressed(View view) {
        // Only hides the panel; the synchronizing state is left as it is.
        synchronizeLightingPianoLayout.setVisibility(View.GONE);
    }

    public void btnTurnOnOffSynchronizeLightingPianoPressed(View view) {
        TagQueue queue = TagQueue.getInstance();
        final String btnTextTurnOn = getString(R.string.start_synchronizing);
        final String btnTextTurnOff = getString(R.string.stop_synchronizing);
        final String btnTextTurnOnSync = getString(R.string.start_synchronize_lighting_piano);
        final String btnTextTurnOffSync = getString(R.string.stop_synchronize_lighting_piano);
        // The new state is the opposite of the current one, and both button texts and the message
        // follow it. For example, when it is off the flag becomes true, the panel button reads
        // stop synchronizing and the main button reads stop synchronize lighting piano.
        boolean doEnable = !queue.isSynchronizing();
        synchronized (queue.synchronizingFlag) { queue.synchronizingFlag = doEnable; }
        String buttonText = (doEnable ? btnTextTurnOff : btnTextTurnOn);
        toggleSynchronizeButton.setText(buttonText);
        buttonText = (doEnable? btnTextTurnOffSync : btnTextTurnOnSync);
        synchronizeLightingPianoButton.setText(buttonText);
        buttonText = getString(doEnable ? R.string.start_synchronizing_successfully : R.string.stop_synchronizing_successfully);
        ScoreHelper.showMessageDialog(this, buttonText, null);
    }

    public void btnGuideOKPressed(View view) {
        contextHelpLayout.setVisibility(View.GONE);
    }

    // hide the guide when its layout is tapped
    public void loGuidePressed(View view) {
        contextHelpLayout.setVisibility(View.GONE);
    }
    //endregion

    @Override
    public final void onResume() {
        super.onResume();
        // The main button text is rebuilt on every resume, because the synchronizing state lives
        // in TagQueue rather than in this screen.
        final String btnTextTurnOffSync = getString(R.string.stop_synchronize_lighting_piano);
        final String btnTextTurnOnSync = getString(R.string.start_synchronize_lighting_piano);
        String btnText = btnTextTurnOnSync;
        if (TagQueue.getInstance().isSynchronizing())
            btnText = btnTextTurnOffSync;
        synchronizeLightingPianoButton.setText(btnText);
    }

    // get the list of selected students
    public final ArrayList<String> getSelectedStudents() {
        // Walks the flags and returns the names at checked indices in list order; the result is
        // empty when nothing is checked.
        ArrayList<String> selectedStudents = new ArrayList<>();
        for (int i = 0; i < selectedFlags.size(); i++) {
            if (selectedFlags.get(i))
                selectedStudents.add(studentNames.get(i));
        }
        return selectedStudents;
    }

} // end class
