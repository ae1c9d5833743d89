/*
 * Shows the user's imported songs in an expandable list, filters that list by a search keyword,
 * and imports new songs from a document the user picks. Group 0 holds songs outside any folder and
 * group i+1 holds folder i. onResume and importFile copy SongLibrary's lists into allSongs,
 * folderNames and songsByFolder, and refreshSongList turns those lists, or the search results,
 * into groupTitles, childData and a new adapter. importFile picks a parser by file extension,
 * falls back to loadSongFromUri, saves what it read and reloads the shared lists. The group
 * callbacks keep topGroupExpanded and groupExpanded in step, so each rebuild restores which groups
 * are open.
 */
package com.sc.pianosight;

import app.musicxml.MusicXmlParser;
import app.musicxml.ScoreImporter;
import app.musicxml.SongLibrary;

import app.dispatch.TagQueue;
import app.dispatch.TaskRunnable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import app.midi.AppSettings;
import app.midi.MidiToScore;
import app.midi.ScoreHelper;
import app.midi.UiColors;

import app.notation.Instrument;
import app.notation.Score;
import app.notation.Staff;

import app.pdfexport.SheetPdfExporter;

import app.ui.GroupActionCallback;
import app.ui.ItemClickCallback;
import app.ui.SongListAdapter;

import app.ui2.BaseActivity;
import app.ui2.ChannelDialogListener;
import app.ui2.DismissDialogListener;
import app.ui2.DispatchTask;
import app.ui2.ExpandableChildClickListener;
import app.ui2.RadioGroupClickListener;
import app.ui2.SongPreviewClickListener;

import com.google.android.gms.internal.ads.js;
import com.google.android.material.appbar.AppBarLayout;
import com.sc.pianosight.persistence.SBKSongsLoadingResult;
import com.sc.pianosight.render.helper.SongPlayer64;
import com.sc.pianosight.render.model.MIDIImportOption;
import com.sc.pianosightfree.R;

import text.SearchTextWatcher;

import app.callback.ScreenCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Receives the list's item and group events itself, because refreshSongList registers this
 * activity as both itemListener and groupListener on each new adapter.
 */
public class UserImportedSongsActivity extends BaseActivity implements ItemClickCallback, GroupActionCallback {

    /**
     * stripAccents replaces each entry of aAccents with "a", each entry of eAccents with "e", and
     * so on for i, o, u and y; only index 0 of dStroke is read, and it becomes "d".
     */
    public static final String[] aAccents = {"à", "á", "ạ", "ả", "ã", "â", "ầ", "ấ", "ậ", "ẩ", "ẫ", "ă", "ằ", "ắ", "ặ", "ẳ", "ẵ"};
    public static final String[] eAccents = {"è", "é", "ẹ", "ẻ", "ẽ", "ê", "ề", "ế", "ệ", "ể", "ễ"};
    public static final String[] iAccents = {"ì", "í", "ị", "ỉ", "ĩ"};
    public static final String[] oAccents = {"ò", "ó", "ọ", "ỏ", "õ", "ô", "ồ", "ố", "ộ", "ổ", "ỗ", "ơ", "ờ", "ớ", "ợ", "ở", "ỡ"};
    public static final String[] uAccents = {"ù", "ú", "ụ", "ủ", "ũ", "ư", "ừ", "ứ", "ự", "ử", "ữ"};
    public static final String[] yAccents = {"ỳ", "ý", "ỵ", "ỷ", "ỹ"};
    public static final String[] dStroke  = {"đ"};

    /**
     * Titles of songs that are in no folder, read as Strings by filterSongs. The list is cleared
     * and refilled but never replaced, so the reference that refreshSongList puts into childData
     * keeps showing current data.
     */
    public final ArrayList allSongs = new ArrayList();
    /**
     * Replaced by a new list on each search, not cleared, and shown as group 0 only while
     * searching is true.
     */
    public ArrayList searchResults = new ArrayList();
    public ExpandableListView songList;
    public EditText searchBox;
    public Button searchButton;
    public Button clearButton;
    public EditText fileNameBox;
    public RelativeLayout waitingLayout;
    public RelativeLayout contextHelpLayout;
    public WebView contextHelpWebView;
    /**
     * Chooses between the search lists and the full lists in refreshSongList. btnSearchPressed
     * sets it; btnClearPressed clears it, and so does onResume when it reloads.
     */
    public boolean searching = false;
    /**
     * Whether group 0 is expanded; refreshSongList reapplies it after each adapter rebuild.
     */
    public boolean topGroupExpanded = true;
    /**
     * Folder order fixes group positions: folder i is list group i+1, which is why every position
     * lookup subtracts one.
     */
    public final ArrayList folderNames = new ArrayList();
    /**
     * One Boolean per entry of folderNames, in the same order. set(i) throws if the two lists
     * differ in size, so every reload of folderNames rebuilds this list with all folders
     * collapsed.
     */
    public final ArrayList groupExpanded = new ArrayList();
    /**
     * Maps each folder name to its own ArrayList of titles, copied from SongLibrary.customSongs.
     */
    public final HashMap songsByFolder = new HashMap();
    /**
     * Filled by btnSearchPressed with one filtered list per folder and read only while searching.
     */
    public final HashMap searchResultsByFolder = new HashMap();
    /**
     * Passed to the adapter as deleteMode and flipped by onEditPressed; onResume turns it off when
     * it clears a search.
     */
    public boolean sortDescending = false;
    /**
     * Row highlighted last, so the next click can set it back to transparent.
     */
    public View selectedView = null;
    public final ArrayList groupTitles = new ArrayList();
    /**
     * Adapter data keyed by group title, with the imported-songs resource string as group 0's key,
     * so group titles must differ from one another.
     */
    public final HashMap childData = new HashMap();
    public RelativeLayout importLayout;
    public RelativeLayout midiOptionsLayout;
    public TextView channelText;
    public Button chooseChannelButton;
    public ImageView helpChannelImage;
    public RadioButton beginnerRadio;
    public RadioButton basicRadio;
    public RelativeLayout chooseChannelLayout;
    public RadioGroup channelChooser;
    /**
     * Instrument ids taken from MidiToScore.instrumentIds; btnChooseAnotherChannelPressed casts
     * each entry to int and builds one row per entry.
     */
    public ArrayList midiChannels;
    /**
     * One Listen button per row of the channel chooser, rebuilt each time the chooser opens.
     */
    public ArrayList midiChannelButtons;
    public RelativeLayout sendExercisesLayout;
    public TextView sendExercisesTitle;
    /**
     * sendTarget, sendTargetName and sendToFolder are set by onItemClicked or onSendGroup and read
     * by btnSendExercisesPressed. A null sendTargetName stands for group 0.
     */
    public String sendTarget;
    public String sendTargetName;
    public boolean sendToFolder;
    public LinearLayout demoVideoLayout;
    public LinearLayout introductionLayout;
    public Switch showNextTimeSwitch;
    public AppBarLayout appBar;
    public VideoView demoVideo;
    /**
     * Preview player; the channel chooser's OK and Cancel buttons stop it when it has been set.
     */
    public SongPlayer64 songPlayer;

    public UserImportedSongsActivity() {
        super(0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_imported_songs);
        ScoreHelper.isOfflineAllowed();
        appBar = findViewById(R.id.appBarLayout);
        Button addSongsButton = findViewById(R.id.btnAddSongs);
        // The add button is hidden whenever tempo is nonzero. A tempo of 1 also turns on send mode
        // in refreshSongList, onItemClicked and onSendGroup.
        if (AppSettings.tempo != 0)
            addSongsButton.setVisibility(View.GONE);
        songList = findViewById(R.id.listView);

        searchBox = findViewById(R.id.etSearchBox);
        searchBox.addTextChangedListener(new SearchTextWatcher(this, 2));

        searchButton = findViewById(R.id.btnSearch);
        clearButton = findViewById(R.id.btnClear);
        fileNameBox = findViewById(R.id.etFileName);

        waitingLayout = findViewById(R.id.loWaiting);
        final RelativeLayout glazingLayout = findViewById(R.id.viewAlphaBackground);
        contextHelpLayout = findViewById(R.id.loContextHelp);
        contextHelpWebView = findViewById(R.id.wvContextHelpContent);
        importLayout = findViewById(R.id.loImport);
        midiOptionsLayout = findViewById(R.id.loMidiImportOptions);
        channelText = findViewById(R.id.txtChannel);
        chooseChannelButton = findViewById(R.id.btnChooseAnotherChannel);
        helpChannelImage = findViewById(R.id.imgHelpChooseAnotherChannel);
        RadioGroup difficultyLevels = findViewById(R.id.rgDifficultyLevels);
        beginnerRadio = findViewById(R.id.rbDifficultyBeginner);
        basicRadio = findViewById(R.id.rbDifficultyBasic);
        RadioButton advancedRadio = findViewById(R.id.rbDifficultyAdvanced);
        chooseChannelLayout = findViewById(R.id.loChooseChannel);
        channelChooser = findViewById(R.id.rgChannelChooser);
        sendExercisesLayout = findViewById(R.id.loSendExercises);
        sendExercisesTitle = findViewById(R.id.tvSendExercisesTitle);
        demoVideoLayout = findViewById(R.id.loDemoVideo);
        introductionLayout = findViewById(R.id.loImportIntroduction);
        showNextTimeSwitch = findViewById(R.id.swShowNextTime);
        demoVideo = findViewById(R.id.videoView);

        // Makes the first onResume after creation load the library lists. While this flag is
        // false, onResume keeps whatever the list already shows.
        AppSettings.refreshOnResume = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!AppSettings.refreshOnResume)
            return;

        // exportPdf looks the song up by this title, and onItemClicked sets it again before
        // opening a song.
        AppSettings.songTitle = null;
        // A search left over from before the pause is reset: the box is emptied, group 0 expanded
        // and delete mode turned off.
        if (searching) {
            searching = false;
            searchBox.setText("");
            topGroupExpanded = true;
            sortDescending = false;
            int i;
            // Uses the previous size of groupExpanded, which matches folderNames from the last
            // load. On the first resume both lists are empty, so the loop does nothing.
            for (i = 0; i < folderNames.size(); i++)
                groupExpanded.set(i, false);
        }
        SongLibrary songLibrary = SongLibrary.getInstance();
        allSongs.clear();
        allSongs.addAll(songLibrary.importedSongs);
        folderNames.clear();
        folderNames.addAll(songLibrary.customGroupNames);
        songsByFolder.clear();
        // Every name in customGroupNames needs an entry in customSongs, since addAll of a null
        // collection throws.
        HashMap folders = songLibrary.customSongs;
        for (Object o2 : folderNames) {
            String s2 = (String) o2;
            ArrayList ss = new ArrayList();
            ss.addAll((Collection) folders.get(s2));
            songsByFolder.put(s2, ss);
        }
        // Rebuilt to the new folder count with every folder collapsed. This replaces whatever the
        // search reset above did to folder expansion.
        groupExpanded.clear();
        for (int i = 0; i < folderNames.size(); i++) {
            groupExpanded.add(false);
        }
        refreshSongList();
    }

    /**
     * Builds a fresh adapter on each call instead of updating the old one. Everything the rows
     * show comes from the fields read here, so callers change those fields first and then call
     * this method.
     */
    public final void refreshSongList() {
        groupTitles.clear();
        // Group 0's title comes from a string resource, and the folder names follow in folderNames
        // order.
        groupTitles.add(getString(R.string.imported_songs));
        for (Object o : folderNames)
            groupTitles.add(o);

        if (searching) {
            // While searching, every group shows filter output. These lists exist because
            // btnSearchPressed fills searchResultsByFolder before it sets searching.
            childData.put(getString(R.string.imported_songs), searchResults);
            for (Object o : folderNames) {
                String s = (String) o;
                childData.put(s, searchResultsByFolder.get(s));
            }
        } else {
            childData.put(getString(R.string.imported_songs), allSongs);
            for (Object o : folderNames) {
                String s = (String) o;
                childData.put(s, songsByFolder.get(s));
            }
        }

        // One checked-state entry per group: true for group 0 and false for each folder.
        ArrayList groupCheckedState = new ArrayList();
        groupCheckedState.add(true);
        int i;
        for (i = 0; i < folderNames.size(); i++)
            groupCheckedState.add(false);

        SongListAdapter adapter = new SongListAdapter(this, groupTitles, childData);
        adapter.checkedStates = groupCheckedState;
        adapter.deleteMode = sortDescending;
        // Send mode is on only when tempo is exactly 1.
        adapter.sendMode = AppSettings.tempo == 1;
        adapter.itemListener = this;
        adapter.groupListener = this;

        songList.setAdapter(adapter);

        // A new adapter is installed above, so expansion is set again from the saved flags. Folder
        // i maps to group i+1 here as well.
        if (topGroupExpanded)
            songList.expandGroup(0);
        else
            songList.collapseGroup(0);

        for (i = 0; i < folderNames.size(); i++) {
            if ((boolean) groupExpanded.get(i))
                songList.expandGroup(i + 1);
            else
                songList.collapseGroup(i + 1);
        }
        songList.setOnChildClickListener(new ExpandableChildClickListener(2));
    }

    /**
     * Keeps a title when its lowercase form contains the keyword, or when its accent-stripped form
     * contains the accent-stripped keyword. The keyword must already be lowercase, as
     * btnSearchPressed makes it. For example, keyword "ca" matches "Cà Phê", because "cà phê"
     * strips to "ca phe". Matches keep the original title and order, and an empty keyword matches
     * every title because contains("") is true.
     */
    public static ArrayList filterSongs(String keyword, List songs) {
        ArrayList ss = new ArrayList();
        //filter with original keyword
        for (Object o : songs) {
            String s = (String) o;
            String s2 = s.toLowerCase();
            if (s2.contains(keyword) || stripAccents(s2).contains(stripAccents(keyword)))
                ss.add(s);
        }
        return ss;
    }

    /**
     * Lowercases first because the tables hold only lowercase letters. Each entry is then a single
     * literal character passed to replaceAll. Example: "Đêm" lowercases to "đêm", the e pass gives
     * "đem", and the d pass gives "dem". Characters that appear in no table pass through
     * unchanged.
     */
    public static String stripAccents(String s) {
        s = s.toLowerCase();
        int i;
        for (i = 0; i < aAccents.length; i++)
            s = s.replaceAll(aAccents[i], "a");
        for (i = 0; i < eAccents.length; i++)
            s = s.replaceAll(eAccents[i], "e");
        for (i = 0; i < iAccents.length; i++)
            s = s.replaceAll(iAccents[i], "i");
        for (i = 0; i < oAccents.length; i++)
            s = s.replaceAll(oAccents[i], "o");
        for (i = 0; i < uAccents.length; i++)
            s = s.replaceAll(uAccents[i], "u");
        for (i = 0; i < yAccents.length; i++)
            s = s.replaceAll(yAccents[i], "y");
        s = s.replaceAll(dStroke[0], "d");
        return s;
    }

    /**
     * Only the searching flag changes which lists are shown, so searchResults stays in place. The
     * folders keep the expansion the search gave them while group 0 collapses.
     */
    public void btnClearPressed(View v) {
        searchBox.setText("");
        hideKeyboard();
        searching = false;
        topGroupExpanded = false;
        refreshSongList();
    }

    /**
     * The keyword is lowercased and trimmed. After filtering, topGroupExpanded ends true if any
     * group has a match, so group 0 opens even when only a folder matched. Example with two
     * folders and matches only in the second: allSongs leaves it false, the second folder sets it
     * true, and groupExpanded becomes [false, true]. With no match anywhere, a dialog reports that
     * no songs were found.
     */
    public void btnSearchPressed(View v) {
        String keyword = searchBox.getText().toString().toLowerCase().trim();
        searching = true;
        hideKeyboard();

        //filter songs
        searchResults = filterSongs(keyword, allSongs);
        if (searchResults.size() > 0) {
            topGroupExpanded = true;
        } else
            topGroupExpanded = false;

        for (int i = 0; i < folderNames.size(); i++) {
            String folder = (String) folderNames.get(i);
            // Relies on onResume or importFile having put a list in songsByFolder for every name
            // in folderNames.
            List songs = (List) songsByFolder.get(folder);

            ArrayList ss = filterSongs(keyword, songs);
            searchResultsByFolder.put(folder, ss);
            boolean expanded = ss.size() > 0;
            groupExpanded.set(i, expanded);
            if (ss.size() > 0) {
                topGroupExpanded = true;
            }
        }
        if (!topGroupExpanded)
            ScoreHelper.showMessageDialog(this, getString(R.string.no_songs_found), null);
        refreshSongList();
    }

    public final void hideKeyboard() {
        // Looks the search box up again by id; this is the same view that searchBox holds.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText editText = findViewById(R.id.etSearchBox);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void btnHomePressed(View v) {
        hideKeyboard();
        finish();
    }

    public void btnAddPressed(View v) {
        AppSettings.logEvent("Show_import_dialog");
        importLayout.setVisibility(View.VISIBLE);
        // Each time the import panel opens, difficultyLevel goes back to beginner (0) and any
        // earlier channel choice is dropped, so the next MIDI import may ask for options again.
        difficultyLevel = 0;
        channelPicked = false;
    }

    public void btnChooseFilePressed(View v) {
        // Taps are ignored while the MIDI options overlay or the channel chooser is showing.
        if (midiOptionsLayout.getVisibility() == View.VISIBLE || chooseChannelLayout.getVisibility() == View.VISIBLE)
            return;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is accepted because importFile decides the format from the file name; request
        // code 1 is handled in onActivityResult.
        intent.setType("*/*");
        startActivityForResult(intent, 1);
    }

    public void btnImportPressed(View v) {
        // chosenFileUri is set only by a successful pick in onActivityResult and is cleared by a
        // failed pick or by cancel.
        if (chosenFileUri == null) {
            ScoreHelper.showMessageDialog(this, getString(R.string.have_to_choose_file_to_import), null);
            return;
        }
        AppSettings.logEvent("Import_file");
        // The waiting overlay is shown before the background thread starts.
        waitingLayout.setVisibility(View.VISIBLE);

        new Thread(new DispatchTask(this, 7)).start();
    }

    public Uri chosenFileUri;
    public String chosenFileName;
    private static final int DIFF_LEVEL_BEGINNER = 0;
    private static final int DIFF_LEVEL_BASIC = 1;
    private static final int DIFF_LEVEL_ADVANCED = 2;
    /**
     * Holds one of the DIFF_LEVEL values and chooses which title suffix and event name importFile
     * uses for MIDI files.
     */
    public int difficultyLevel;
    public Score importedSong;
    /**
     * Starts as the importer's selectedTrack, and the channel chooser's OK button can change it.
     */
    public int melodyChannel;
    /**
     * Reset at the start of importFile. It is set when a MIDI file has more than two tracks and no
     * channel has been picked yet.
     */
    public boolean midiOptionsNeeded = false;
    public boolean channelPicked = false;
    /**
     * The chooser's current selection, which becomes melodyChannel only when OK is pressed.
     */
    public int pendingChannel;

    /**
     * Returns true when it saved songs or posted the MIDI options dialog, and false when nothing
     * could be read. The extension, lowercased, picks the path: .sbk backup archive, .mxl archive,
     * .mid or .midi through MidiToScore, and .sc, .xml or .musicxml as UTF-8 text. Any other name,
     * or a path that yields nothing, falls back to loadSongFromUri.
     */
    public static boolean importFile(UserImportedSongsActivity activity) {
        ArrayList groupExpanded = activity.groupExpanded;
        HashMap songsByFolder = activity.songsByFolder;
        ArrayList allSongs = activity.allSongs;
        ArrayList folderNames = activity.folderNames;
        SongLibrary songLibrary = SongLibrary.getInstance();
        String ownerId = null;
        ArrayList songs = new ArrayList();
        activity.midiOptionsNeeded = false;
        // chosenFileName must be non-null here; it is set together with chosenFileUri in
        // onActivityResult.
        String lowerName = activity.chosenFileName.toLowerCase();
        if (lowerName.endsWith(".sbk")) {
            try (InputStream inputStream = activity.getContentResolver().openInputStream(activity.chosenFileUri)) {
                SBKSongsLoadingResult result = ScoreImporter.readBackupArchive(inputStream);
                // A folder name carried by the archive becomes ownerId. That name is passed to
                // setLibraryName and saveSong, and it turns off the title-collision renaming
                // further down.
                ownerId = result.folderName;
                List result_songs = result.songs;
                songs.addAll(result_songs);
            } catch (Exception ex) {
                ScoreHelper.showMessageDialog(activity, activity.getString(R.string.error_import), null);
            }
        } else if (lowerName.endsWith(".mxl")) {
            AppSettings.logEvent("Import_xml");
            try (InputStream inputStream = activity.getContentResolver().openInputStream(activity.chosenFileUri)) {
                Score song = ScoreImporter.readSongFromArchive(inputStream);
                if (song != null) {
                    // Cuts the four characters of ".mxl", so "Song.mxl" gets the title "Song".
                    song.title = activity.chosenFileName.substring(0, activity.chosenFileName.length() - 4);
                    songs.add(song);
                }
            } catch (Exception ex) {
                ScoreHelper.showMessageDialog(activity, activity.getString(R.string.error_import), null);
            }
        } else {
            Score song = null;
            if (lowerName.endsWith(".mid") || lowerName.endsWith(".midi")) {
                AppSettings.logEvent("Import_midi");
                MIDIImportOption options = new MIDIImportOption();
                // Smallest note duration 0.25 on this path; the fallback in loadSongFromUri uses
                // 0.125.
                options.smallestDuration = 0.25F;
                if (activity.difficultyLevel == DIFF_LEVEL_ADVANCED) {
                    options.melodyChannel = activity.melodyChannel;
                    // In advanced mode the picked melody channel and the radio selection, 0, 1 or
                    // 2 matching the DIFF_LEVEL constants, travel in these option fields. The
                    // title suffix and event name below are read back from level.
                    options.level = (activity.beginnerRadio.isChecked() ? DIFF_LEVEL_BEGINNER : (activity.basicRadio.isChecked() ? DIFF_LEVEL_BASIC : DIFF_LEVEL_ADVANCED));
                }
                try (InputStream inputStream = activity.getContentResolver().openInputStream(activity.chosenFileUri)) {
                    MidiToScore importer = new MidiToScore(options);
                    // Removes four characters for ".mid" and five for ".midi", so "Tune.midi" is
                    // read as "Tune".
                    int slen = activity.chosenFileName.toLowerCase().endsWith(".mid") ? 4 : 5;
                    importer.readMidi(inputStream, activity.chosenFileName.substring(0, activity.chosenFileName.length() - slen));
                    song = importer.score;
                    // Adds a level suffix and logs a matching event. For example, with the basic
                    // radio checked, level is 1 and "Tune" becomes "Tune - basic". Any level
                    // outside 0 and 1 falls into the advanced case.
                    if (activity.difficultyLevel == DIFF_LEVEL_ADVANCED) {
                        String newTitle1 = " - ";
                        switch (options.level) {
                            case DIFF_LEVEL_BEGINNER:
                                newTitle1 += "beginner";
                                break;
                            case DIFF_LEVEL_BASIC:
                                newTitle1 += "basic";
                                break;
                            case DIFF_LEVEL_ADVANCED:
                            default:
                                newTitle1 += "advanced";
                                break;
                        }
                        song.title = song.title + newTitle1;
                        switch (options.level) {
                            case DIFF_LEVEL_BEGINNER:
                                newTitle1 = "Import_midi_beginner";
                                break;
                            case DIFF_LEVEL_BASIC:
                                newTitle1 = "Import_midi_basic";
                                break;
                            case DIFF_LEVEL_ADVANCED:
                            default:
                                newTitle1 = "Import_midi_advanced";
                                break;
                        }
                        AppSettings.logEvent(newTitle1);
                    } else if (activity.difficultyLevel == DIFF_LEVEL_BASIC) {
                        song.title = song.title + " - piano";
                        AppSettings.logEvent("Import_midi_piano");
                    }
                    activity.importedSong = song;
                    // A song with more than two tracks needs a melody choice unless one was
                    // already picked. The importer's chosen track and its instrument ids are
                    // stored for the channel chooser.
                    if (!activity.channelPicked && song != null && song.tracks.size() > 2) {
                        activity.midiOptionsNeeded = true;
                        activity.melodyChannel = importer.selectedTrack;
                        activity.midiChannels = importer.instrumentIds;
                        // look for the first piano staff
                        for (Object o : song.tracks) {
                            Staff staff = (Staff) o;
                            if (staff.instrument == Instrument.PIANO)
                                break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (lowerName.endsWith(".sc") || activity.chosenFileName.toLowerCase().endsWith(".xml") || activity.chosenFileName.toLowerCase().endsWith(".musicxml")) {
                try (InputStream in = activity.getContentResolver().openInputStream(activity.chosenFileUri);
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    if (activity.chosenFileName.toLowerCase().endsWith(".sc")) {
                        song = ScoreImporter.parseSong(reader);
                    } else {
                        AppSettings.logEvent("Import_xml");
                        MusicXmlParser importer = new MusicXmlParser();
                        song = importer.parseScore(reader);
                    }
                    // Keeps everything before the last dot, so "My.Song.xml" becomes "My.Song".
                    int n = activity.chosenFileName.lastIndexOf(".");
                    song.title = activity.chosenFileName.substring(0, n);
                    reader.close();
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (song != null) {
                songs.add(song);
            }
        }
        // When every extension path yielded nothing, each format is tried in turn. The result's
        // folder name is adopted only when isOfflineAllowed returns true, and a failure leaves
        // songs empty.
        if (songs.size() == 0) {
            try {
                SBKSongsLoadingResult result = activity.loadSongFromUri();
                if (ScoreHelper.isOfflineAllowed())
                    ownerId = result.folderName;
                List result_songs = result.songs;
                songs.addAll(result_songs);
            } catch (Exception ignored) {
            }
        }

        // Nothing is saved on this path: the method posts a question dialog to the UI thread
        // through uiHandler and returns true. The "yes" answer sits on the negative button and
        // "no" on the positive one, each with its own ChannelDialogListener mode.
        if (activity.midiOptionsNeeded) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(activity.getString(R.string.midi_import_options));
            alert.setCancelable(true);
            alert.setMessage(activity.getString(R.string.question_generate_from_midi));
            alert.setNegativeButton(activity.getString(R.string.question_yes), new ChannelDialogListener(activity, 0));
            alert.setPositiveButton(activity.getString(R.string.question_no), new ChannelDialogListener(activity, 1));
            activity.uiHandler.post(new DispatchTask(alert, 6));
            return true;
        }
        if (songs.size() <= 0)
            return false;
        // Sets the library name before any song is saved under ownerId.
        if (ownerId != null)
            songLibrary.setLibraryName(ownerId);
        for (Object o : songs) {
            boolean noStaffs = false;
            Score song2 = (Score) o;
            // A song with no measures is skipped only if every track has midiProgram -1. Any track
            // with a MIDI program keeps the song.
            if (song2.maxBarCount() == 0) {
                noStaffs = true;
                for (Object o2 : song2.tracks) {
                    Staff staff = (Staff) o2;
                    if (staff.midiProgram != -1) {
                        noStaffs = false;
                        break;
                    }
                }
                if (noStaffs)
                    continue;
            }
            // Only loose imports are renamed when their title already exists. Both title and
            // subtitle get the stamped title.
            if (ownerId == null) {
                if (SongLibrary.titleExists(song2.title)) {
                    String title = ScoreImporter.withImportStamp(song2.title);
                    song2.subtitle = title;
                    song2.title = title;
                }
            }
            SongLibrary.saveSong(song2, ownerId, false);
        }
        // Reloads the library the same way onResume does, with loadCustomGroups added before the
        // folder lists are read, and leaves every folder collapsed. The list itself is not rebuilt
        // here.
        songLibrary.reloadSongs();
        allSongs.clear();
        allSongs.addAll(songLibrary.importedSongs);
        songLibrary.loadCustomGroups();
        folderNames.clear();
        folderNames.addAll(songLibrary.customGroupNames);
        songsByFolder.clear();
        HashMap folders = songLibrary.customSongs;
        for (Object o3 : folderNames) {
            String folder = (String) o3;
            ArrayList ss = new ArrayList();
            ss.addAll((Collection) folders.get(folder));
            songsByFolder.put(folder, ss);
        }
        groupExpanded.clear();
        for (int i2 = 0; i2 < folderNames.size(); i2++) {
            groupExpanded.add(false);
        }
        return true;
    }

    public void btnOKChooseChannelPressed(View view) {
        // Commits the pending choice and shows it counted from 1, so channel 0 displays as channel
        // 1.
        chooseChannelLayout.setVisibility(View.GONE);
        melodyChannel = pendingChannel;
        channelText.setText(getString(R.string.melody_channel) + " " + getString(R.string.channel) + " " + (melodyChannel + 1));
        //stop currently playing song
        if (songPlayer != null)
            songPlayer.stopPlayback();
    }

    public void btnChooseAnotherChannelPressed(View view) {
        AppSettings.logEvent("Choose_midi_channel");
        // The rows are rebuilt on every open, and pendingChannel starts from the current melody
        // channel.
        chooseChannelLayout.setVisibility(View.VISIBLE);
        channelChooser.removeAllViews();
        pendingChannel = melodyChannel;
        // Sizes are written in dp and scaled by the screen density; for example, 40 dp at density
        // 2 gives a button 80 px wide.
        float density = AppSettings.appContext.getResources().getDisplayMetrics().density;
        ArrayList channelButtons = new ArrayList();
        midiChannelButtons = new ArrayList();
        // Each entry of midiChannels is unboxed to an int, so the list must hold only Integers.
        for (int i = 0; i < midiChannels.size(); i++) {
            int c = (int) midiChannels.get(i);
            LinearLayout loChannel = new LinearLayout(this);
            loChannel.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams loParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            loParams.bottomMargin = (int) (5 * density);
            channelChooser.addView(loChannel, loParams);

            RadioButton channelButton = new RadioButton(this);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) (40 * density), (int) (30 * density));
            loChannel.addView(channelButton, buttonParams);
            // RadioGroup manages only RadioButtons that are its direct children, and each button
            // here sits inside a row layout. Every listener therefore gets the channelButtons
            // list, which holds all the buttons once the loop ends.
            channelButton.setOnClickListener(new RadioGroupClickListener(this, c, channelButtons, channelButton));
            if (c == melodyChannel)
                channelButton.setChecked(true);
            channelButtons.add(channelButton);

            TextView txtChannel = new TextView(this);
            txtChannel.setText(getString(R.string.channel) + " " + (c + 1));
            txtChannel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            txtChannel.setTextColor(Color.BLACK);
            loChannel.addView(txtChannel, new LinearLayout.LayoutParams((int) (120 * density), (int) (25 * density)));

            Button listenButton = new Button(this);
            listenButton.setText(R.string.listen);
            listenButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            listenButton.setTransformationMethod(null);
            listenButton.setOnClickListener(new SongPreviewClickListener(this, c, listenButton));
            loChannel.addView(listenButton, new LinearLayout.LayoutParams((int) (100 * density), (int) (35 * density)));
            midiChannelButtons.add(listenButton);
        }
    }

    public void btnCancelChooseChannelPressed(View view) {
        chooseChannelLayout.setVisibility(View.GONE);
        //stop currently playing song
        if (songPlayer != null)
            songPlayer.stopPlayback();
    }

    public void btnChooseAnotherChannelHelpPressed(View view) {
        AppSettings.logEvent("Show_choose_melody_channel_help_dlg");
        // Picks the tablet help page on extra-large screens, and the asset path uses the
        // app_language resource as a folder name.
        String helpFile = AppSettings.isExtraLargeScreen ? "Select_midi_channel_tablet.html" : "Select_midi_channel.html";
        contextHelpLayout.setVisibility(View.VISIBLE);
        String helpUrl = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + helpFile;
        contextHelpWebView.loadUrl(helpUrl);
    }

    public void btnCancelImportPressed(View v) {
        // Clearing the URI makes btnImportPressed refuse to start until a new file is picked.
        chosenFileUri = null;
        importLayout.setVisibility(View.INVISIBLE);
        waitingLayout.setVisibility(View.GONE);
        fileNameBox.setText("");
    }

    public void btnImportHelpPressed(View v) {
        AppSettings.logEvent("Show_import_help_dlg");
        String helpFile = AppSettings.isExtraLargeScreen ? "Import_songs_tablet.html" : "Import_songs.html";
        contextHelpLayout.setVisibility(View.VISIBLE);
        String helpUrl = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + helpFile;
        contextHelpWebView.loadUrl(helpUrl);
    }

    public void btnHelpOKPressed(View v) {
        contextHelpLayout.setVisibility(View.GONE);
    }

    public void btnCancelMidiImportOptionsPressed(View v) {
        midiOptionsLayout.setVisibility(View.GONE);
    }

    public void btnHideKeyboardPressed(View v) {
        hideKeyboard();
    }

    public void btnSendExercisesPressed(View v) {
        TagQueue tagQueue = TagQueue.getInstance();
        // Shows the waiting overlay and hides the send prompt before the background send starts.
        waitingLayout.setVisibility(View.VISIBLE);
        sendExercisesLayout.setVisibility(View.GONE);
        ScreenCallback callback = new ScreenCallback(this, 26);
        // Sending a folder sends its whole title list, and group 0 (a null name) sends allSongs. A
        // single song is sent by its title with mode 1.
        if (sendToFolder) {
            List songs = allSongs;
            if (sendTargetName != null)
                songs = (List) songsByFolder.get(sendTargetName);
            new Thread(new TaskRunnable(tagQueue, sendTargetName, songs, callback, 0)).start();
            return;
        }
        new Thread(new TaskRunnable(tagQueue, sendTargetName, sendTarget, callback, 1)).start();
    }

    public void btnCancelSendExercisesPressed(View v) {
        sendExercisesLayout.setVisibility(View.GONE);
    }

    public void btnCloseDemoVideoPressed(View v) {
        // Works in two stages. While the introduction is hidden, the press brings it back and
        // stops the video. Otherwise the press closes the demo panel, shows the app bar again and
        // saves the switch setting.
        if (introductionLayout.getVisibility() == View.GONE) {
            introductionLayout.setVisibility(View.VISIBLE);
            demoVideo.stopPlayback();
        } else {
            appBar.setVisibility(View.VISIBLE);
            demoVideoLayout.setVisibility(View.GONE);
            introductionLayout.setVisibility(View.VISIBLE);
            AppSettings.showIntroductionToImportFeatureNextTime = showNextTimeSwitch.isChecked();
            SharedPreferences sharedPref = AppSettings.appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
            SharedPreferences.Editor writer = sharedPref.edit();
            writer.putBoolean("showIntroductionToImportFeatureNextTime", AppSettings.showIntroductionToImportFeatureNextTime);
            // commit writes the preference synchronously before returning.
            writer.commit();
        }
        demoVideo.setVisibility(View.GONE);
    }

    public void btnWatchVideoPressed(View v) {
        // Sets the flag and then finishes this screen.
        AppSettings.needToShowDemoVideos = true;
        finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request 1 is the file pick from btnChooseFilePressed, and request 2 is a destination for
        // a PDF export.
        switch (requestCode) {
            case 1:
                // This branch checks only that resultData is present; the resultCode is not read.
                if (resultData != null) {
                    chosenFileUri = resultData.getData();
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(chosenFileUri, null, null, null, null);
                        // An empty cursor throws so that it lands in the same handler as other
                        // failures, which clears chosenFileUri.
                        if (cursor.getCount() <= 0) {
                            cursor.close();
                            throw new IllegalArgumentException("Can't obtain file name, cursor is empty");
                        }
                        cursor.moveToFirst();
                        // The picked document's display name, which importFile uses for both the
                        // format and the title.
                        chosenFileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                        cursor.close();
                        fileNameBox.setText(chosenFileName);
                    } catch (Exception ex) {
                        if (cursor != null) cursor.close();
                        chosenFileUri = null;
                        ex.printStackTrace();
                    }
                    break;
                }
                break;
            case 2:
                if (resultCode == RESULT_OK && resultData != null) {
                    Uri uri = resultData.getData();
                    try {
                        // exportPdf writes to the stream, and the stream is then flushed and
                        // closed here. Failures on this path are dropped without a message.
                        OutputStream outputStream = getContentResolver().openOutputStream(uri);
                        exportPdf(outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception ex) {
                    }
                }
        }
    }

    // Tries each known song format in turn until one yields a song.
    public final SBKSongsLoadingResult loadSongFromUri() {
        // Backup archives come first, and a non-empty result is returned whole, folder name
        // included. Every later attempt opens the URI again, because each reader consumes its own
        // stream.
        try (InputStream backupStream = getContentResolver().openInputStream(chosenFileUri)) {
            SBKSongsLoadingResult backup = ScoreImporter.readBackupArchive(backupStream);
            if (backup.songs.size() > 0)
                return backup;
        } catch (Exception ignored) {
        }
        Score song;
        ArrayList songs = new ArrayList();
        if (songs.size() == 0) {
            InputStream inputStream = null;
            try {
                MIDIImportOption options = new MIDIImportOption();
                // Finer 0.125 quantization, and the title passed in is the whole file name with
                // its extension.
                options.smallestDuration = 0.125F;
                MidiToScore importer = new MidiToScore(options);
                inputStream = getContentResolver().openInputStream(chosenFileUri);
                importer.readMidi(inputStream, chosenFileName);
                song = importer.score;
                if (song != null && song.tracks.size() > 0 && song.maxBarCount() > 0) {
                    songs.add(song);
                    // Sets midiOptionsNeeded as importFile does, but leaves melodyChannel and
                    // midiChannels unchanged.
                    if (!channelPicked && song.tracks.size() > 2) {
                        midiOptionsNeeded = true;
                        for (Object o : song.tracks) {
                            Staff staff = (Staff) o;
                            if (staff.instrument == Instrument.PIANO)
                                break;
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (songs.size() == 0) {
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(chosenFileUri);
                song = SongLibrary.getInstance().loadSong(inputStream, false);
                // When the first loadSong call returns nothing or no tracks, a fresh stream is
                // opened and loadSong is tried again with true.
                if (song == null || song.tracks.size() == 0) {
                    inputStream.close();
                    inputStream = getContentResolver().openInputStream(chosenFileUri);
                    song = SongLibrary.getInstance().loadSong(inputStream, true);
                }
                if (song != null && song.tracks.size() > 0 && song.maxBarCount() > 0) {
                    songs.add(song);
                }
            } catch (Exception ignored) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (songs.size() == 0) {
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(chosenFileUri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                MusicXmlParser parser = new MusicXmlParser();
                song = parser.parseScore(reader);
                // As in every attempt here, a song counts only when it has at least one track and
                // at least one bar.
                if (song.tracks.size() > 0 && song.maxBarCount() > 0)
                    songs.add(song);
            } catch (Exception ignored) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (songs.size() == 0) {
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(chosenFileUri);
                song = ScoreImporter.readSongFromArchive(inputStream);
                if (song != null) {
                    // The parser's default title "Untitled song" is replaced with the full file
                    // name.
                    if ("Untitled song".equals(song.title)) {
                        song.title = chosenFileName.substring(0, chosenFileName.length());
                    }
                }
                if (song != null && song.tracks.size() > 0 && song.maxBarCount() > 0)
                    songs.add(song);
            } catch (Exception ignored) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Only songs is set on this result, so importFile sees no folder name from these attempts.
        SBKSongsLoadingResult result = new SBKSongsLoadingResult();
        result.songs = songs;
        return result;
    }

    /**
     * Looks the song up by the title and folder that onItemClicked stored in AppSettings. It then
     * sets extraInfo and composerNote on that Score before writing it. Success shows a
     * confirmation dialog and any exception shows its text. The stream is left open for the caller
     * to close.
     */
    public final void exportPdf(OutputStream outputStream) {
        try {
            SongLibrary songLibrary = SongLibrary.getInstance();
            // The export uses the title and folder stored by onItemClicked in songTitle and
            // songFolderName.
            Score s = songLibrary.findSong(AppSettings.songTitle, AppSettings.songFolderName);
            s.extraInfo = "";
            s.composerNote = "Piano eTutor app";
            Score exportScore;
            // The exporter receives updatedSong as false.
            boolean updatedSong = false;
            exportScore = s;
            SheetPdfExporter exporter = new SheetPdfExporter(exportScore, updatedSong, outputStream, true);
            exporter.writePdf();
            AppSettings.logEvent("Exported_to_pdf");
            ScoreHelper.showMessageDialog(this, getString(R.string.export_file_success), new ScreenCallback(this, 29));
        } catch (Exception e) {
            ScoreHelper.showMessageDialog(this, e.toString(), null);
        }
    }

    @Override
    public final void onGroupExpanded(int groupPosition) {
        // Maps a list position back to the saved flags: position 0 sets topGroupExpanded, and
        // position 3 sets groupExpanded[2].
        if (groupPosition == 0) {
            topGroupExpanded = true;
        } else
            groupExpanded.set(groupPosition - 1, true);
    }

    @Override
    public final void onGroupCollapsed(int groupPosition) {
        if (groupPosition == 0) {
            topGroupExpanded = false;
        } else
            groupExpanded.set(groupPosition - 1, false);
    }

    @Override
    public final void onEditPressed() {
        // Flips the adapter's delete mode and rebuilds the list so every row sees the new mode.
        sortDescending = !sortDescending;
        refreshSongList();
    }

    @Override
    public final void onSendGroup(int groupPosition) {
        // Only in send mode. Group 0 gives a null name, which btnSendExercisesPressed reads as
        // allSongs.
        if (AppSettings.tempo == 1) {
            sendTargetName = groupPosition == 0 ? null : (String) folderNames.get(groupPosition - 1);
            sendToFolder = true;
            sendExercisesLayout.setVisibility(View.VISIBLE);
            sendExercisesTitle.setText(getString(R.string.question_send_folder));
        }
    }

    @Override
    public final void onItemClicked(View selectedView, int groupPosition, int childPosition, String title) {
        // Clicks are ignored while the import panel or the demo video is showing.
        if (importLayout.getVisibility() == View.VISIBLE || demoVideoLayout.getVisibility() == View.VISIBLE)
            return;
        if (this.selectedView != null) {
            this.selectedView.setBackgroundColor(Color.TRANSPARENT);
        }
        selectedView.setBackgroundColor(UiColors.lightGray);
        this.selectedView = selectedView;

        // With tempo 0 the song opens in SongDetailActivity, and with tempo 1 the send prompt
        // appears.
        if (AppSettings.tempo == 0) {
            AppSettings.hasPurchased = ScoreHelper.isOfflineAllowed();
            AppSettings.songFolderName = groupPosition == 0 ? null : (String) folderNames.get(groupPosition - 1);
            // && binds tighter than ||, so this is true for group 0 when isOfflineAllowed is true,
            // or for group 1 when it is false. In every other case it is false.
            AppSettings.showAdvancedOptions = ScoreHelper.isOfflineAllowed() && groupPosition == 0 || !ScoreHelper.isOfflineAllowed() && groupPosition == 1;

            AppSettings.themeName = null;
            AppSettings.fileDirectory = null;
            AppSettings.songTitle = title;
            AppSettings.tutorialShown = true;
            startActivity(new Intent(this, SongDetailActivity.class));
        } else if (AppSettings.tempo == 1) { //send content
            sendTargetName = groupPosition == 0 ? null : (String) folderNames.get(groupPosition - 1);
            sendTarget = title;
            sendToFolder = false;
            sendExercisesLayout.setVisibility(View.VISIBLE);
            sendExercisesTitle.setText(getString(R.string.question_send_exercise));
        }
    }

    @Override
    public final void onItemRemoved(String title) {
        // Deleting waits for the user to confirm in this dialog. "No" only dismisses it, and the
        // title goes along with the "yes" listener.
        final String songName = title;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.delete_this_song));
        alert.setMessage(getString(R.string.permanently_deleted));
        alert.setCancelable(true);
        alert.setNegativeButton(getString(R.string.question_no), new DismissDialogListener(13));
        alert.setPositiveButton(getString(R.string.question_yes), new js(this, songName, 5));
        alert.create().show();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so importFile can post its dialog there.
     */
    public final Handler uiHandler = new Handler();
}
