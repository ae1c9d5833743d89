/*
 * Builds the practice history screen from the result files on disk. onCreate first asks
 * ResultStore to load its result files, then reads the class folders that
 * ResultStore.nameByDisplay names under the app's files directory and parses every file into a
 * ResultRecord. The records are sorted with SwitchedComparator(4) and copied into four parallel
 * lists on a PracticeHistoryAdapter, which backs the ExpandableListView. The home button only
 * finishes the activity.
 */
package com.sc.pianosight;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import app.midi.AppSettings;
import app.notation.ResultRecord;
import app.notation.ResultStore;
import app.notation.SwitchedComparator;
import app.ui2.BaseActivity;
import app.ui2.PracticeHistoryAdapter;

import com.sc.pianosightfree.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Every practice result the classes have sent, newest first: when it was made, the student, the
 * score. The results are the files in the class folders under <files dir>/Practice Results.
 */
public class PracticeHistoryActivity extends BaseActivity {
    public ExpandableListView listView;
    public PracticeHistoryAdapter adapter;

    public PracticeHistoryActivity() {
        super(0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_history);

        ResultStore resultStore = ResultStore.getInstance();
        // This must run before the loop, because the loop reads displayNames and nameByDisplay
        // from the same store.
        resultStore.loadResultFiles();
        ArrayList<ResultRecord> records = new ArrayList<>();
        for (Object displayName : resultStore.displayNames) {
            File folder = new File(AppSettings.appContext.getFilesDir().getPath() + "/Practice Results/" + resultStore.nameByDisplay.get(displayName));
            File[] files = folder.listFiles();
            // listFiles returns null when the folder is missing or is not a directory, so such a
            // class simply adds no records.
            if (files == null) {
                continue;
            }
            // A file that fails to open or parse is skipped.
            for (File file : files) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                    records.add(ResultStore.parseResult(reader));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Collections.sort(records, new SwitchedComparator(4));

        adapter = new PracticeHistoryAdapter();
        adapter.activity = this;
        adapter.createdTimes = new ArrayList();
        adapter.studentNames = new ArrayList();
        adapter.scores = new ArrayList();
        adapter.results = new ArrayList();
        // SimpleDateFormat uses the device's default locale and time zone, and new Date reads
        // record.timestamp as milliseconds since the epoch.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        // The four lists stay parallel: index i of each holds record i's time, station, scale and
        // a false flag, so they must always be filled together.
        for (ResultRecord record : records) {
            adapter.createdTimes.add(format.format(new Date(record.timestamp)));
            adapter.studentNames.add(record.station);
            adapter.scores.add(record.scale);
            adapter.results.add(false);
        }
        listView = (ExpandableListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.expandGroup(0);
    }

    public void btnHomePressed(View view) {
        finish();
    }
}
