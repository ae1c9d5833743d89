/*
 * Shows the built-in exercise collections as an expandable list of seven groups, with song titles
 * copied from the SongLibrary singleton and a fixed set of rhythm exercises. Three parallel
 * structures hold the list: group titles by position, child lists keyed by title, and expanded
 * flags by position. The adapter reports clicks and expand or collapse events back through
 * ItemClickCallback and GroupActionCallback. A song click writes the selection into static
 * AppSettings fields and then opens SongDetailActivity. A WebView panel shows a help page from the
 * app assets.
 */
package com.sc.pianosight;

import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.musicxml.SongLibrary;
import app.ui2.BaseActivity;
import app.ui2.ExpandableChildClickListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.sc.pianosightfree.R;

import app.ui.GroupActionCallback;
import app.ui.ItemClickCallback;
import app.ui.SongListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SupplimentaryExercisesActivity extends BaseActivity implements ItemClickCallback, GroupActionCallback {
    /**
     * Index order is the group position used in onItemClicked and in the expanded flags.
     */
    public final ArrayList<String> groupTitles = new ArrayList<String>();
    /**
     * Keyed by group title, so the seven titles must be distinct or a later group would replace an
     * earlier one.
     */
    public final HashMap<String, ArrayList<String>> childrenByGroup = new HashMap<String, ArrayList<String>>();
    /**
     * Kept the same length as groupTitles, because one flag is added right after each group.
     */
    public final ArrayList<Boolean> groupExpanded = new ArrayList<Boolean>();
    public ExpandableListView listView;
    // The context help layout RL
    public RelativeLayout contextHelpLayout;
    // The context help web view
    public WebView contextHelpView;

    public ArrayList<String> notesReadingSongs;
    public ArrayList<String> czernySongs;
    public ArrayList<String> gurlittSongs;
    public ArrayList<String> mph49Songs;
    public ArrayList<String> alexanderReinagleSongs;
    public ArrayList<String> beyerSongs;
    public ArrayList<String> rhythmsExercises;

    public SupplimentaryExercisesActivity() {
        super(0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_supplementary_exercises);

        ScoreHelper.isOfflineAllowed();

        listView = findViewById(R.id.listView);

        RelativeLayout loWaiting = findViewById(R.id.loWaiting);
        contextHelpLayout = findViewById(R.id.loContextHelp);
        contextHelpView = findViewById(R.id.wvContextHelpContent);

        SongLibrary songLibrary = SongLibrary.getInstance();

        this.notesReadingSongs = new ArrayList<String>();
        // Copied into a list owned by this activity rather than sharing the library's list.
        this.notesReadingSongs.addAll(songLibrary.notesReadingSongs);

        groupTitles.add(getString(R.string.notes_reading_songs)); //group 0
        childrenByGroup.put(getString(R.string.notes_reading_songs),notesReadingSongs);

        groupExpanded.add(new Boolean(false));

        this.rhythmsExercises = new ArrayList<String>();
        // The rhythm group lists three fixed exercises from string resources rather than from the
        // library.
        this.rhythmsExercises.add(getString(R.string.rhythms_practice_exercise_4_4));
        this.rhythmsExercises.add(getString(R.string.rhythms_practice_exercise_2_4));
        this.rhythmsExercises.add(getString(R.string.rhythms_practice_exercise_3_4));

        groupTitles.add(getString(R.string.rhythms_practice_songs)); //group 1
        childrenByGroup.put(getString(R.string.rhythms_practice_songs),rhythmsExercises);

        groupExpanded.add(new Boolean(false));

        this.beyerSongs = new ArrayList<String>();
        this.beyerSongs.addAll(songLibrary.beyerSongs);

        groupTitles.add(getString(R.string.beyer_songs)); //group 2
        childrenByGroup.put(getString(R.string.beyer_songs), this.beyerSongs);

        groupExpanded.add(new Boolean(false));

        this.czernySongs = new ArrayList<String>();
        this.czernySongs.addAll(songLibrary.czernySongs);

        groupTitles.add(getString(R.string.czerny599_songs)); //group 3
        childrenByGroup.put(getString(R.string.czerny599_songs), this.czernySongs);

        groupExpanded.add(new Boolean(false));

        this.gurlittSongs = new ArrayList<String>();
        this.gurlittSongs.addAll(songLibrary.gurlittSongs);

        groupTitles.add(getString(R.string.gurlitt187_songs)); //group 4
        childrenByGroup.put(getString(R.string.gurlitt187_songs), this.gurlittSongs);

        groupExpanded.add(new Boolean(false));

        this.mph49Songs = new ArrayList<String>();
        this.mph49Songs.addAll(songLibrary.mph49Songs);

        groupTitles.add(getString(R.string.mph49_songs)); //group 5
        childrenByGroup.put(getString(R.string.mph49_songs), this.mph49Songs);

        groupExpanded.add(new Boolean(false));

        this.alexanderReinagleSongs = new ArrayList<String>();
        this.alexanderReinagleSongs.addAll(songLibrary.alexanderReinagleSongs);

        groupTitles.add(getString(R.string.alexander_reinagle_songs)); //group 6
        childrenByGroup.put(getString(R.string.alexander_reinagle_songs), this.alexanderReinagleSongs);

        groupExpanded.add(new Boolean(false));

        // deleteMode is false, and this activity receives both item and group events.
        SongListAdapter songListAdapter = new SongListAdapter(this, groupTitles, childrenByGroup);
        songListAdapter.deleteMode = false;
        songListAdapter.itemListener = this;
        songListAdapter.groupListener = this;
        listView.setAdapter(songListAdapter);

        // Restore each group's expanded state
        for (int groupIndex=0;groupIndex<groupTitles.size();groupIndex++) {
            // Every flag is still false at this point, so all groups start collapsed.
            boolean expandState = groupExpanded.get(groupIndex);
            if (expandState)
                listView.expandGroup(groupIndex);
            else
                listView.collapseGroup(groupIndex);
        }

        // Set callback when a child item is pressed
        listView.setOnChildClickListener(new ExpandableChildClickListener(1));

        // Clears any song title left by an earlier screen before the user picks a new one.
        AppSettings.songTitle = null;
    }

    @Override
    public final void onItemClicked(View view, int groupPosition, int childPosition, String songTitle) {

        // Group 2 is logged under the "Open_hanon" event name even though it holds the Beyer
        // songs.
        if (groupPosition==2)
            AppSettings.logEvent("Open_hanon"); // Beyer
        else if (groupPosition==3)
            AppSettings.logEvent("Open_czerny"); // Czerny

        // The first five songs of each group are free
        boolean shouldUnlock = ScoreHelper.isOfflineAllowed();
        // Without offline access, childPosition 4 is still unlocked and childPosition 5 is locked.
        if (!shouldUnlock)
            shouldUnlock = childPosition<5;

        AppSettings.tutorialShown = false;

        // Group 0 always opens and passes the unlock result on through hasPurchased; every other
        // group opens only when unlocked, and then sets hasPurchased to true.
        if (groupPosition==0)
        {
            // The group title is used as the file directory, and the theme and folder are cleared
            // so that SongDetailActivity reads only the group and title.
            AppSettings.fileDirectory = groupTitles.get(groupPosition);
            AppSettings.themeName = null;
            AppSettings.songFolderName = null;
            AppSettings.songTitle = songTitle;
            AppSettings.hasPurchased = shouldUnlock;

            Intent songDetailIntent = new Intent(this, SongDetailActivity.class);
            startActivity(songDetailIntent);
        }
        else if (shouldUnlock) {
            AppSettings.fileDirectory = groupTitles.get(groupPosition);
            AppSettings.themeName = null;
            AppSettings.songFolderName = null;
            AppSettings.songTitle = songTitle;
            AppSettings.hasPurchased = true;

            Intent songDetailIntent = new Intent(this, SongDetailActivity.class);
            startActivity(songDetailIntent);
        }
        else {
            // Locked songs outside group 0 get this message, and no screen is opened.
            ScoreHelper.showMessageDialog(this, getString(R.string.song_only_available_full_version), null);
        }
    }

    /**
     * Left empty, since this screen sets deleteMode to false.
     */
    @Override
    public final void onItemRemoved(String songTitle) {

    }

    @Override
    public final void onEditPressed() {
    }

    @Override
    public final void onSendGroup(int groupPosition) {
    }

    /**
     * Tapping the help overlay hides it, the same as the OK button does.
     */
    public void loGuidePressed(View view) {
        contextHelpLayout.setVisibility(View.GONE);
    }

    public void btnGuidePressed(View view) {
        // The tablet page is chosen when isExtraLargeScreen is true. The path is
        // context_help/<app_language>/<page> under the asset root.
        String locale= AppSettings.isExtraLargeScreen ? "Learning_steps_tablet.html": "Learning_steps.html";
        contextHelpLayout.setVisibility(View.VISIBLE);
        // The page is looked up under the language folder named by the app_language string
        // resource.
        contextHelpView.loadUrl("file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + locale);
    }

    public void btnGuideOKPressed(View view) {
        contextHelpLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onGroupCollapsed(int groupPosition) {
        // Keeps the flag for this position in step with the list; positions run from 0 to 6.
        groupExpanded.set(groupPosition, new Boolean(false));
    }

    @Override
    public final void onGroupExpanded(int groupPosition) {
        groupExpanded.set(groupPosition, new Boolean(true));
    }

    public void btnHomePressed(View view) {
        finish();
    }
}
