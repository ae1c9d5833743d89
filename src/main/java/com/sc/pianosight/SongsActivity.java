/*
 * Shows the song library as an expandable list of fixed categories followed by user-defined
 * groups, and handles search, file import, PDF export and a difficulty chooser. onResume copies
 * every song list from the SongLibrary singleton into this activity's own lists, and refreshList
 * turns those lists, or the search matches, into group titles, child lists and expansion state for
 * a new SongListAdapter. Group positions are never stored; groupCount, refreshList,
 * onGroupExpanded, onGroupCollapsed, onItemClicked and openLibrarySong each work them out again
 * from whether offline use is allowed and whether the Spanish and imported lists are empty, so all
 * of them must agree on the same order. Import takes a document URI from the system picker, parses
 * it by file extension with a format-probing fallback, saves accepted scores and reloads the
 * library lists.
 */
package com.sc.pianosight;

import app.callbacks.ActionCallback;
import app.midi.AppSettings;
import app.midi.MidiToScore;
import app.midi.ScoreHelper;
import app.midi.UiColors;
import app.musicxml.MusicXmlParser;
import app.musicxml.ScoreImporter;
import app.musicxml.SongLibrary;
import app.notation.Instrument;
import app.notation.Score;
import app.notation.Staff;
import app.ui.GroupActionCallback;
import app.ui.ItemClickCallback;
import app.ui.SongListAdapter;
import app.ui2.BaseActivity;
import app.ui2.DispatchTask;
import app.ui2.DismissDialogListener;
import app.ui2.ExpandableChildClickListener;
import app.ui2.MultiCallbackHandler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.VideoView;

import com.google.android.gms.internal.ads.js;
import com.google.android.material.appbar.AppBarLayout;
import com.sc.pianosight.persistence.SBKSongsLoadingResult;
import com.sc.pianosight.render.model.MIDIImportOption;
import com.sc.pianosightfree.R;

import app.pdfexport.SheetPdfExporter;

import text.SearchTextWatcher;

import app.callback.ScreenCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the adapter's item and group callbacks, so the list reports clicks, removals and
 * expand or collapse events back into the fields below, which refreshList then reads the next time
 * it rebuilds the list.
 */
public class SongsActivity extends BaseActivity implements ItemClickCallback, GroupActionCallback {

    /**
     * Shows the display name of the picked file; btnCancelImportPressed empties it.
     */
    public EditText fileNameBox;
    /**
     * While true, refreshList shows the *Matches lists instead of the full lists. btnClearPressed
     * and onResume set it back to false.
     */
    public boolean isSearching=false;
    /**
     * One flag per fixed group, read by refreshList to expand or collapse that group. They are
     * written by onGroupExpanded, onGroupCollapsed, the search and clear buttons and onResume.
     * importedExpanded is the only one that starts true.
     */
    public boolean freeExpanded = false;
    public boolean beginnerExpanded = false;
    public boolean childrenExpanded = false;
    public boolean classicalExpanded = false;
    public boolean folkExpanded = false;
    public boolean popExpanded = false;
    public boolean christmasExpanded = false;
    public boolean spanishExpanded = false;
    public boolean importedExpanded = true;
    /**
     * Custom group names in list order; they follow the fixed groups, starting at position
     * fixedGroupCount().
     */
    public final ArrayList<String> customGroupNames = new ArrayList<String>();
    /**
     * Parallel to customGroupNames by index. onResume and importSongs rebuild it with one false
     * entry per name, and btnSearchPressed and refreshList index into it on the assumption that
     * both lists have the same size.
     */
    public final ArrayList<Boolean> customGroupExpanded = new ArrayList<Boolean>();
    /**
     * Per-group copies of the library's custom song lists, keyed by group name.
     */
    public final HashMap<String, ArrayList<String>> customSongs = new HashMap<String, ArrayList<String>>();
    /**
     * Filled by btnSearchPressed with each custom group's matches, keyed by group name.
     */
    public final HashMap<String, List<String>> customMatches = new HashMap<String, List<String>>();
    /**
     * Toggled by onEditPressed and handed to the adapter as deleteMode; nothing in this activity
     * sorts by it.
     */
    public boolean descendingOrder = false;
    public WebView helpWebView;
    /**
     * Display name read from the picker result; its extension chooses the parser in importSongs.
     */
    public String fileName;
    /**
     * Null means no file is chosen. btnImportPressed refuses to start an import in that case, and
     * cancelling or a failed name lookup sets it back to null.
     */
    public Uri fileUri;
    /**
     * List position of the group holding the last clicked song; openLibrarySong uses it to choose
     * the settings and the custom folder name.
     */
    public int selectedPosition;
    public String selectedTitle;
    public VideoView demoVideoView;
    public Switch showIntroSwitch;
    public RelativeLayout difficultyLayout;
    public RelativeLayout loadingLayout;
    public LinearLayout introLayout;
    public LinearLayout demoVideoLayout;
    /**
     * Row currently highlighted in light gray. Its background is reset to 0 when another row is
     * clicked.
     */
    public View selectedView = null;
    public ExpandableListView list;
    public SongListAdapter listAdapter;
    public AppBarLayout topBar;
    /**
     * Set from ScoreHelper.isOfflineAllowed() in onCreate. It gates btnNewSongPressed, and
     * onItemClicked also uses it to tell which position holds the beginner group.
     */
    public boolean canCreateSong;
    public RelativeLayout importLayout;

    public EditText searchBox;
    public Button clearButton, searchButton;
    /**
     * Rebuilt on every refreshList; its order is the list order and must match the indices used by
     * the expand and collapse code.
     */
    public final ArrayList<String> groupTitles = new ArrayList<String>();
    public RelativeLayout helpLayout;
    /**
     * Maps each group title to the list shown under it. refreshList overwrites entries by title
     * and never clears the map.
     */
    public final HashMap<String,List<String>> groupSongs = new HashMap<String, List<String>>();
    public final ArrayList<String> freeSongs = new ArrayList<String>();
    public final ArrayList<String> beginnerSongs = new ArrayList<String>();
    public final ArrayList<String> childrenSongs = new ArrayList<String>();
    public final ArrayList<String> classicalSongs = new ArrayList<String>();
    public final ArrayList<String> folkSongs = new ArrayList<String>();
    public final ArrayList<String> popSongs = new ArrayList<String>();
    public final ArrayList<String> christmasSongs = new ArrayList<String>();
    /**
     * Titles that open the difficulty chooser when clicked; they are not shown as a group of their
     * own.
     */
    public final ArrayList<String> advancedSongs = new ArrayList<String>();
    public final ArrayList<String> spanishSongs = new ArrayList<String>();
    public final ArrayList<String> importedSongs = new ArrayList<String>();

    /**
     * Replaced with new lists on each search rather than filled in place, so an adapter built
     * earlier keeps pointing at the previous results.
     */
    public ArrayList<String> freeMatches = new ArrayList<String>();
    public ArrayList<String> beginnerMatches = new ArrayList<String>();
    public ArrayList<String> childrenMatches = new ArrayList<String>();
    public ArrayList<String> classicalMatches = new ArrayList<String>();
    public ArrayList<String> folkMatches = new ArrayList<String>();
    public ArrayList<String> popMatches = new ArrayList<String>();
    public ArrayList<String> christmasMatches = new ArrayList<String>();
    public ArrayList<String> spanishMatches = new ArrayList<String>();
    public ArrayList<String> importedMatches = new ArrayList<String>();

    public final Handler uiHandler = new Handler();

    /**
     * Lowercase accented Vietnamese vowels and đ; removeAccents maps every entry in an array to
     * the plain letter named by that array.
     */
    public static final String[] vowelsA = { "à", "á", "ạ", "ả", "ã", "â", "ầ", "ấ", "ậ", "ẩ", "ẫ", "ă", "ằ", "ắ", "ặ", "ẳ", "ẵ" };
    public static final String[] vowelsE = { "è", "é", "ẹ", "ẻ", "ẽ", "ê", "ề", "ế", "ệ", "ể", "ễ" };
    public static final String[] vowelsI = { "ì", "í", "ị", "ỉ", "ĩ" };
    public static final String[] vowelsO = { "ò", "ó", "ọ", "ỏ", "õ", "ô", "ồ", "ố", "ộ", "ổ", "ỗ", "ơ", "ờ", "ớ", "ợ", "ở", "ỡ" };
    public static final String[] vowelsU = { "ù", "ú", "ụ", "ủ", "ũ", "ư", "ừ", "ứ", "ự", "ử", "ữ" };
    public static final String[] vowelsY = { "ỳ", "ý", "ỵ", "ỷ", "ỹ" };
    public static final String[] vowelD = { "đ" };

    public SongsActivity() {
        super(0);
    }

    /**
     * Counts the fixed groups only, not the custom groups. There are six always-present
     * categories, plus free when offline use is not allowed, plus the Spanish and imported groups
     * when they have songs. Example: online, Spanish list empty, imported list non-empty gives 6 +
     * 1 + 1 = 8.
     */
    public final int groupCount () {
        int groups = 6;
        if (!ScoreHelper.isOfflineAllowed()) groups++;
        if (spanishSongs.size() != 0) groups++;
        if (importedSongs.size() != 0) groups++;
        return groups;
    }

    /**
     * Same formula as groupCount, used as the index offset of the first custom group. In the
     * example above (online, no Spanish songs, some imported songs) the first custom group sits at
     * position 8.
     */
    public final int fixedGroupCount () {
        int groups = 6;
        if (!ScoreHelper.isOfflineAllowed()) groups++;
        if (spanishSongs.size() != 0) groups++;
        if (importedSongs.size() != 0) groups++;
        return groups;
    }

    /**
     * A song matches when its lowercased title contains the search text as typed, or when both
     * sides contain it once accents are removed. The direct check assumes the caller has already
     * lowercased textToSearch. An empty search text matches every song, and the input order is
     * kept. Example: "dan" does not appear in "đàn bầu", but it does appear in "dan bau", so that
     * song matches.
     */
    public static ArrayList<String> filterSongs(String textToSearch, List<String> songs) {
        ArrayList<String> matches = new ArrayList<String>();
        String songWithoutAccents;
        for (String song : songs) {
            songWithoutAccents = song.toLowerCase();
            if (songWithoutAccents.contains(textToSearch) || removeAccents(songWithoutAccents).contains(removeAccents(textToSearch)))
                matches.add(song);
        }
        return matches;
    }

    /**
     * Lowercases first, so the tables only need lowercase letters. Each replaceAll treats its
     * pattern as a regex, but every table entry is a single literal letter, so it replaces that
     * letter wherever it occurs. Example: "Bà Rịa" becomes "bà rịa" and then "ba ria".
     */
    public static String removeAccents(String text) {
        text = text.toLowerCase();
        for (int i = 0; i < vowelsA.length; i++) {
            text = text.replaceAll(vowelsA[i], "a");
        }
        for (int i = 0; i < vowelsE.length; i++) {
            text = text.replaceAll(vowelsE[i], "e");
        }
        for (int i = 0; i < vowelsI.length; i++) {
            text = text.replaceAll(vowelsI[i], "i");
        }
        for (int i = 0; i < vowelsO.length; i++) {
            text = text.replaceAll(vowelsO[i], "o");
        }
        for (int i = 0; i < vowelsU.length; i++) {
            text = text.replaceAll(vowelsU[i], "u");
        }
        for (int i = 0; i < vowelsY.length; i++) {
            text = text.replaceAll(vowelsY[i], "y");
        }
        for (int i = 0; i < vowelD.length; i++) {
            text = text.replaceAll(vowelD[i], "d");
        }
        return text;
    }

    /**
     * Static and fed with the activity, whose library-backed lists it refreshes after a save.
     * Returns false only when saving was not skipped and no score could be read at all. A failure
     * on a .sbk or .mxl file shows an error dialog; failures on the other formats are only
     * printed. An empty result from every path triggers parseSelectedFile, which probes all
     * formats regardless of the extension.
     */
    public static boolean importSongs(SongsActivity activity) {
        ArrayList<Boolean> customExpData = activity.customGroupExpanded;
        HashMap<String, ArrayList<String>> customSongsData = activity.customSongs;
        ArrayList<String> importedSongsData = activity.importedSongs;
        ArrayList<String> customGroupNames = activity.customGroupNames;
        SongLibrary library = SongLibrary.getInstance();
        // import songs

        List<Score> importedSongs = new ArrayList<Score>();
        // Stays null unless a backup archive is read while offline use is allowed. When it is not
        // null, songs are saved under that library name and duplicate titles are not stamped.
        String wholeLibraryName = null;
        // Set only for MIDI files with more than two tracks. Such a song still counts as read, so
        // the fallback below does not run.
        boolean skipSaving = false;

        // Extensions are compared in lowercase, so "Song.SBK" takes this branch too.
        if (activity.fileName.toLowerCase().endsWith(".sbk")) {
            try (InputStream inputStream = activity.getContentResolver().openInputStream(activity.fileUri)) {
                SBKSongsLoadingResult songImport = ScoreImporter.readBackupArchive(inputStream);
                if (ScoreHelper.isOfflineAllowed()) wholeLibraryName = songImport.folderName;
                importedSongs.addAll((List) songImport.songs);
            } catch (Exception e) {
                // After the dialog, importedSongs is still empty, so the fallback at the end
                // retries the file, starting with the backup-archive reader.
                ScoreHelper.showMessageDialog(activity, activity.getString(R.string.error_import), null);
            }
        }

        else if (activity.fileName.toLowerCase().endsWith(".mxl")) {
            // import song from mxl file
            try (InputStream inputStream = activity.getContentResolver().openInputStream(activity.fileUri)) {
                // A null result adds nothing and leaves the fallback to probe the file again.
                Score importedSong = ScoreImporter.readSongFromArchive(inputStream);
                if (importedSong != null) {
                    // Drops the four characters of ".mxl": "Etude.mxl" becomes "Etude".
                    importedSong.title = activity.fileName.substring(0, activity.fileName.length()-4);
                    importedSongs.add(importedSong);
                }
            } catch (Exception e) {
                ScoreHelper.showMessageDialog(activity, activity.getString(R.string.error_import), null);
            }
        }

        else if (activity.fileName.toLowerCase().endsWith(".mid") || activity.fileName.toLowerCase().endsWith(".midi")) {
            Score importedSong = null;
            try (InputStream inputStream = activity.getContentResolver().openInputStream(activity.fileUri)) {
                // Same conversion option that parseSelectedFile uses for its MIDI attempt.
                MIDIImportOption dummy = new MIDIImportOption();
                dummy.smallestDuration = 0.125f;
                MidiToScore midiToScore = new MidiToScore(dummy);
                // The title drops ".mid" (4 characters) or ".midi" (5 characters): "tune.midi"
                // becomes "tune".
                midiToScore.readMidi(inputStream, activity.fileName.toLowerCase().endsWith(".mid") ? activity.fileName.substring(0, activity.fileName.length() - 4) : activity.fileName.substring(0, activity.fileName.length() - 5));
                importedSong = midiToScore.score;
                // The score stays in importedSongs, so the fallback is skipped. Because skipSaving
                // is set, it is not written to the library, and the method still returns true.
                if (importedSong.tracks.size() > 2) {
                    // songs with more than two staves are not saved here
                    skipSaving = true;
                    for (Staff staff : (List<Staff>) importedSong.tracks) {
                        if (staff.instrument == Instrument.PIANO) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Only printed. If readMidi throws, importedSong is still null, so nothing is
                // added here and the fallback probes the file.
                e.printStackTrace();
            }
            if (importedSong != null) {
                importedSongs.add(importedSong);
            }
        }

        else if (activity.fileName.toLowerCase().endsWith(".sc")
                || activity.fileName.toLowerCase().endsWith(".xml")
                || activity.fileName.toLowerCase().endsWith(".musicxml")) {
            // import song
            Score importedSong = null;
            try (InputStream inputStream = activity.getContentResolver().openInputStream(activity.fileUri)) {
                // The file is decoded as UTF-8 for both the .sc reader and the MusicXML parser.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                // .sc files go through ScoreImporter's own format; .xml and .musicxml go through
                // MusicXmlParser.
                if (activity.fileName.toLowerCase().endsWith(".sc")) {
                    importedSong = ScoreImporter.parseSong(reader);
                }
                else {
                    importedSong = (new MusicXmlParser()).parseScore(reader);
                }
                // Strips only the last extension: "a.b.xml" becomes "a.b". If the parser returned
                // null, this line throws, the catch prints the error and the fallback runs.
                importedSong.title = activity.fileName.substring(0, activity.fileName.lastIndexOf("."));
                reader.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (importedSong != null)
                importedSongs.add(importedSong);
        }

        // Covers unknown extensions and every failed parse above. If parseSelectedFile throws too,
        // the list stays empty and the method returns false.
        if (importedSongs.size() == 0) {
            try {
                SBKSongsLoadingResult songImport = activity.parseSelectedFile();
                if (ScoreHelper.isOfflineAllowed()) wholeLibraryName = songImport.folderName;
                importedSongs.addAll((List) songImport.songs);
            } catch (Exception e) {
                // do nothing, songs are empty now
            }
        }

        // Starts true, so the skipSaving path returns true even though nothing was written.
        boolean hasAdded = true;
        if (!skipSaving) {
            // save imported songs into the library
            if (importedSongs.size() > 0) {
                if (wholeLibraryName != null) {
                    // Applied before any save so that the songs of a whole backup archive go under
                    // the archive's folder name.
                    library.setLibraryName(wholeLibraryName);
                }
                for (Score song : importedSongs) {
                    // Each score is judged separately; a rejected score does not stop the others
                    // from being saved.
                    boolean shouldImport = false;
                    // A song with no bars is still kept when any of its staves is a MIDI staff, with a
                    // midiProgram other than -1.
                    if (song.maxBarCount() == 0) {
                        for (Staff staff : (List<Staff>) song.tracks) {
                            if (staff.midiProgram != -1) shouldImport = true;
                        }
                    }
                    else {
                        shouldImport = true;
                    }
                    if (shouldImport) {
                        // Only single-file imports get stamped titles; title and subtitle both
                        // take the stamped value.
                        if (wholeLibraryName == null && SongLibrary.titleExists(song.title)) {
                            song.subtitle = song.title = ScoreImporter.withImportStamp(song.title);
                        }
                        SongLibrary.saveSong(song, wholeLibraryName, false);
                    }
                }

                // Reloads after all saves, then copies the library lists into the activity's own
                // lists rather than sharing them.
                library.reloadSongs();
                importedSongsData.clear();
                importedSongsData.addAll(library.importedSongs);

                // Custom groups are reloaded too, and every group's songs are copied into a new
                // list.
                library.loadCustomGroups();
                customGroupNames.clear();
                customGroupNames.addAll(library.customGroupNames);
                customSongsData.clear();
                HashMap<String, List<String>> customSongs = library.customSongs;
                for (String groupName : customGroupNames) {
                    ArrayList<String> songs = new ArrayList<String>();
                    songs.addAll(customSongs.get(groupName));
                    customSongsData.put(groupName, songs);
                }
                // Rebuilt with one collapsed entry per custom group name, which keeps it parallel
                // to customGroupNames.
                customExpData.clear();
                for (int i = 0; i< customGroupNames.size(); i++) {
                    customExpData.add(false);
                }

                hasAdded = true;
            }
            else {
                hasAdded = false;
            }
        }
        return hasAdded;
    }

    /**
     * Tries the formats in a fixed order, ignoring the extension: backup archive, MIDI,
     * SongLibrary.loadSong first with false and then with true, MusicXML, and finally MXL archive.
     * The first attempt that yields an acceptable score wins. Each attempt opens the URI again
     * because the previous stream has been read and closed. All exceptions are swallowed, so a
     * file no reader accepts gives an empty song list rather than an error.
     */
    public final SBKSongsLoadingResult parseSelectedFile() {
        {
            try (InputStream inputStream = getContentResolver().openInputStream(fileUri)) {
                {
                    // Accepted only when it holds at least one song; otherwise the stream is
                    // closed and the next format is tried. This is the only path whose result can
                    // carry a folder name.
                    SBKSongsLoadingResult songImport = ScoreImporter.readBackupArchive(inputStream);
                    if (songImport.songs.size() > 0)
                        return songImport;
                }
            }
            catch (Exception e) {
            }

            ArrayList<Score> importedSongs = new ArrayList<Score>();
            if (importedSongs.size() == 0) {
                // midi
                {
                    InputStream inputStream = null;
                    try {
                        MIDIImportOption dummy = new MIDIImportOption();
                        dummy.smallestDuration = 0.125f;
                        MidiToScore midiToScore = new MidiToScore(dummy);
                        inputStream = getContentResolver()
                                .openInputStream(fileUri);
                        // Here the full display name, extension included, is passed as the title
                        // argument.
                        midiToScore.readMidi(inputStream, fileName);
                        Score importedSong = midiToScore.score;
                        // A score counts only with at least one track and at least one bar, so a
                        // MIDI file with no notes falls through to the next reader.
                        if (importedSong != null && importedSong.tracks.size() > 0 && importedSong.maxBarCount() > 0)
                            importedSongs.add(importedSong);
                    } catch (Exception e) {
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    }
                }
            }

            if (importedSongs.size() == 0) {
                {
                    InputStream inputStream = null;
                    try {
                        inputStream = getContentResolver().openInputStream(
                                fileUri);
                        // If the first load gives null or no tracks, the same file is read again
                        // from a fresh stream with the flag set to true.
                        Score importedSong = SongLibrary.getInstance()
                                .loadSong(inputStream, false);
                        if (importedSong == null
                                || importedSong.tracks.size() == 0) {
                            // Closed before reopening because the first attempt has already
                            // consumed the stream.
                            inputStream.close();
                            inputStream = getContentResolver().openInputStream(fileUri);
                            importedSong = SongLibrary.getInstance().loadSong(inputStream, true);
                        }
                        if (importedSong != null && importedSong.tracks.size() > 0 && importedSong.maxBarCount() > 0) {
                            importedSongs.add(importedSong);
                        }
                    } catch (Exception e) {
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    }
                }
            }

            if (importedSongs.size() == 0) {
                // musicxml
                {
                    InputStream inputStream = null;
                    try {

                        inputStream = getContentResolver().openInputStream(
                                fileUri);
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(inputStream, "UTF-8"));
                        // A null result throws on the next line and is swallowed, which moves on
                        // to the MXL attempt.
                        Score importedSong = (new MusicXmlParser()).parseScore(reader);
                        if (importedSong.tracks.size() > 0 && importedSong.maxBarCount() > 0) {
                            importedSongs.add(importedSong);
                        }
                    } catch (Exception e) {
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    }
                }

            }

            if (importedSongs.size() == 0) {
                // mxl archive
                {
                    InputStream inputStream = null;
                    try {
                        inputStream = getContentResolver().openInputStream(fileUri);
                        Score importedSong = ScoreImporter.readSongFromArchive(inputStream);
                        // Replaces the default title with the whole display name, extension
                        // included, since length() - 0 keeps every character.
                        if (importedSong != null && "Untitled song".equals(importedSong.title)) {
                            importedSong.title = fileName.substring(0, fileName.length() - 0);
                        }
                        if (importedSong != null && importedSong.tracks.size() > 0 && importedSong.maxBarCount() > 0) {
                            importedSongs.add(importedSong);
                        }
                    }
                    catch (Exception e) {
                    }
                    finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            }
                            catch (Exception e) {
                                // do nothing
                            }
                        }
                    }
                }
            }

            // Wraps whatever the probes found, possibly nothing, in a new result holding only the
            // song list.
            SBKSongsLoadingResult songImport = new SBKSongsLoadingResult();
            songImport.songs = (List) importedSongs;
            return songImport;
        }
    }

    /**
     * Leaves the search: the free group is expanded and most of the others are collapsed.
     * beginnerExpanded and the custom group flags keep their current values.
     */
    public void btnClearPressed(View view) {
        searchBox.setText("");
        hideKeyboard();
        isSearching = false;
        freeExpanded = true;
        childrenExpanded = false;
        classicalExpanded = false;
        folkExpanded = false;
        popExpanded = false;
        christmasExpanded = false;
        spanishExpanded = false;
        importedExpanded = false;
        refreshList();
    }

    public void btnSearchPressed(View view) {
        // Lowercased and trimmed here because filterSongs's direct contains check assumes
        // lowercase input.
        String searchText = searchBox.getText().toString().toLowerCase().trim();
        isSearching = true;
        hideKeyboard();

        // Each group's flag becomes whether that group had any match, so after refreshList only
        // groups with hits are open.
        freeMatches = filterSongs(searchText, freeSongs);
        freeExpanded = freeMatches.size() > 0;
        beginnerMatches = filterSongs(searchText, beginnerSongs);
        beginnerExpanded = beginnerMatches.size() > 0;
        childrenMatches = filterSongs(searchText, childrenSongs);
        childrenExpanded = childrenMatches.size() > 0;
        classicalMatches = filterSongs(searchText, classicalSongs);
        classicalExpanded = classicalMatches.size() > 0;

        folkMatches = filterSongs(searchText, folkSongs);
        folkExpanded = folkMatches.size() > 0;
        popMatches = filterSongs(searchText, popSongs);
        popExpanded = popMatches.size() > 0;
        christmasMatches = filterSongs(searchText, christmasSongs);
        christmasExpanded = christmasMatches.size() > 0;
        spanishMatches = filterSongs(searchText, spanishSongs);
        spanishExpanded = spanishMatches.size() > 0;
        importedMatches = filterSongs(searchText, importedSongs);
        importedExpanded = importedMatches.size() > 0;

        boolean hasResults = freeExpanded || beginnerExpanded || childrenExpanded || classicalExpanded
                || folkExpanded || popExpanded || christmasExpanded
                || spanishExpanded || importedExpanded;
        // Custom groups are filtered the same way; set(i) requires customGroupExpanded to have an
        // entry for each name.
        for (int i = 0; i < customGroupNames.size(); i++) {
            String groupName = customGroupNames.get(i);
            ArrayList<String> matches = filterSongs(searchText, customSongs.get(groupName));
            customMatches.put(groupName, matches);
            customGroupExpanded.set(i, matches.size() > 0);
            if (matches.size() > 0) {
                hasResults = true;
            }
        }

        // The dialog only reports that nothing matched; the list is still refreshed and shows the
        // empty groups.
        if (!hasResults) {
            ScoreHelper.showMessageDialog(this, getString(R.string.no_songs_found), null);
        }
        refreshList();
    }

    public void btnCloseDemoVideoPressed(View view) {
        // Intro hidden means the video is playing over the intro, so the button only brings the
        // intro back and stops playback. Otherwise it closes the whole demo panel and stores the
        // "show next time" switch.
        if (introLayout.getVisibility() == View.GONE) {
            introLayout.setVisibility(View.VISIBLE);
            demoVideoView.stopPlayback();
        }
        else {
            topBar.setVisibility(View.VISIBLE);
            demoVideoLayout.setVisibility(View.GONE);
            introLayout.setVisibility(View.VISIBLE);
            AppSettings.showIntroductionToImportFeatureNextTime = showIntroSwitch.isChecked();
            // commit writes synchronously, so the stored flag is in place before this method
            // returns.
            SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("showIntroductionToImportFeatureNextTime", AppSettings.showIntroductionToImportFeatureNextTime);
            editor.commit();
        }
        // Runs in both branches, so the video view is always hidden afterwards.
        demoVideoView.setVisibility(View.GONE);
    }

    public void btnHelpOKPressed(View view) {
        helpLayout.setVisibility(View.GONE);
    }

    public void btnWatchVideoPressed(View view) {
        // Only sets the shared flag and closes this screen; no video is played here.
        AppSettings.needToShowDemoVideos = true;
        finish();
    }

    public void btnHomePressed(View view) {
        hideKeyboard();
        finish();
    }

    public void btnMorePressed(final View view) {
        // Popup for adding songs. Icons are forced visible through reflection before the menu is
        // inflated.
        PopupMenu popup = new PopupMenu(this, view);

        // force show menu icons
        try {
            // Looks up PopupMenu's private mPopup field and calls setForceShowIcon(true) on its
            // helper object. Any reflection failure is only printed, and the menu then shows
            // without forced icons.
            Field[] fields = PopupMenu.class.getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        popup.getMenuInflater().inflate(R.menu.menu_add_songs, popup.getMenu());

        popup.setOnMenuItemClickListener(new ActionCallback(this, 15));

        popup.setOnDismissListener(new ActionCallback(this, 29));

        popup.show();

        // The loading overlay is shown as the popup opens; this method never hides it again.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public void btnImportHelpPressed(View view) {
        String fileName;
        // The help page depends on the isExtraLargeScreen flag and on the app_language string,
        // which names the asset subfolder.
        if (AppSettings.isExtraLargeScreen) fileName = "Import_songs_tablet.html";
        else fileName = "Import_songs.html";

        // The help panel stays up until btnHelpOKPressed hides it.
        helpLayout.setVisibility(View.VISIBLE);
        // The asset path is built from the app_language folder and the file name chosen above.
        String linkToHelpPage =
                "file:///android_asset/context_help/"
                        + String.valueOf(getString(R.string.app_language)) + "/"
                        + fileName;
        helpWebView.loadUrl(linkToHelpPage);
    }

    public void btnHideKeyboardPressed(View view) {
        hideKeyboard();
    }

    /**
     * Builds the PDF for the title in songTitle and writes it to os without closing it.
     */
    public final void exportPdf(OutputStream os) {
        try {
            // The song is looked up by the title and folder name in AppSettings, as set by
            // openLibrarySong. A null result throws on the next line and ends in the dialog in the
            // catch.
            Score score = SongLibrary.getInstance().findSong(AppSettings.songTitle, AppSettings.songFolderName);

            // These two fields are set on the score before the exporter reads it.
            score.extraInfo = "";
            score.composerNote = "Piano eTutor app";
            new SheetPdfExporter(score, false, os, true).writePdf();
            // Logged only after writePdf returns without an exception.
            AppSettings.logEvent("Exported_to_pdf");
            ScoreHelper.showMessageDialog(this, getString(R.string.export_file_success), new ScreenCallback(this, 28));
        } catch (Exception e) {
            // Any failure in the lookup or the export is shown as the exception text.
            ScoreHelper.showMessageDialog(this, e.toString(), null);
        }
    }

    @Override
    public void onEditPressed() {
        // Switches the adapter's delete mode on or off and rebuilds the list with the new setting.
        descendingOrder = !descendingOrder;
        refreshList();
    }

    /**
     * Builds the group titles, the child lists, a parallel list of editable flags and a new
     * adapter, then sets each group's expansion from the stored flags. The title order here
     * defines the positions used everywhere else: free (online only), beginner, children,
     * classical, folk, pop, christmas, the language group (if it has songs), imported (if it has
     * songs), and then the custom groups.
     */
    public final void refreshList () {
        groupTitles.clear();
        if (!ScoreHelper.isOfflineAllowed()) groupTitles.add(getString(R.string.free_songs));
        groupTitles.add(getString(R.string.beginner_songs));
        String childrenTitle = getString(R.string.children_songs);
        groupTitles.add(childrenTitle);
        groupTitles.add(getString(R.string.classical_songs));
        groupTitles.add(getString(R.string.folk_songs));
        groupTitles.add(getString(R.string.pop_songs));
        groupTitles.add(getString(R.string.christmas_songs));
        // When app_language is "vi" the language group has a fixed Vietnamese label, and onResume
        // fills it with the Vietnamese list instead of the Spanish one.
        String spanishTitle = "vi".equalsIgnoreCase(getString(R.string.app_language)) ? "Nhạc Nhẹ Việt Nam" : getString(R.string.spanish_songs);
        // Like groupCount, the Spanish group is listed only when it has songs.
        if (spanishSongs.size() > 0) groupTitles.add(spanishTitle);
        boolean hasImportedSongs = importedSongs.size() > 0;
        if (hasImportedSongs) {
            groupTitles.add(getString(R.string.imported_songs));
        }
        for (String groupTitle : customGroupNames) {
            groupTitles.add(groupTitle);
        }
        // Counts the fixed groups only; custom groups come after this count.
        int totalGroupCount = groupCount();
        boolean hasSpanishSongs = spanishSongs.size() > 0;

        int fixedGroupCount = fixedGroupCount();

        // Both branches register the same titles; only the lists behind them differ.
        if (isSearching) {
            if (!ScoreHelper.isOfflineAllowed()) groupSongs.put(getString(R.string.free_songs), freeMatches);
            groupSongs.put(getString(R.string.beginner_songs), beginnerMatches);
            groupSongs.put(childrenTitle, childrenMatches);
            groupSongs.put(getString(R.string.classical_songs), classicalMatches);
            groupSongs.put(getString(R.string.folk_songs), folkMatches);
            groupSongs.put(getString(R.string.pop_songs), popMatches);
            groupSongs.put(getString(R.string.christmas_songs), christmasMatches);
            // The language group's entry is registered even when that group has no songs and is
            // not listed.
            groupSongs.put(spanishTitle, spanishMatches);
            if (hasImportedSongs) groupSongs.put(getString(R.string.imported_songs), importedMatches);
            for (String customGroupName : customGroupNames) {
                groupSongs.put(customGroupName, customMatches.get(customGroupName));
            }
        }
        else {
            if (!ScoreHelper.isOfflineAllowed()) groupSongs.put(getString(R.string.free_songs), freeSongs);
            groupSongs.put(getString(R.string.beginner_songs), beginnerSongs);
            groupSongs.put(childrenTitle, childrenSongs);
            groupSongs.put(getString(R.string.classical_songs), classicalSongs);
            groupSongs.put(getString(R.string.folk_songs), folkSongs);
            groupSongs.put(getString(R.string.pop_songs), popSongs);
            groupSongs.put(getString(R.string.christmas_songs), christmasSongs);
            groupSongs.put(spanishTitle, spanishSongs);
            if (hasImportedSongs) groupSongs.put(getString(R.string.imported_songs), importedSongs);
            for (String customGroupName : customGroupNames) {
                groupSongs.put(customGroupName, customSongs.get(customGroupName));
            }
        }

        // One Boolean per title, in the same order as groupTitles; only the imported group gets
        // true.
        ArrayList<Boolean> editableGroups = new ArrayList<Boolean>();
        if (!ScoreHelper.isOfflineAllowed()) editableGroups.add(false);
        editableGroups.add(false);
        editableGroups.add(false);
        editableGroups.add(false);
        editableGroups.add(false);
        editableGroups.add(false);
        editableGroups.add(false);
        if (hasSpanishSongs) editableGroups.add(false);
        if (hasImportedSongs) editableGroups.add(true);
        for (int i = 0; i < customGroupNames.size(); i++) editableGroups.add(false);
        // A new adapter is built on every refresh, so expansion must be applied again from the
        // flags below.
        listAdapter = new SongListAdapter(this, groupTitles, groupSongs);
        listAdapter.checkedStates = editableGroups;
        listAdapter.deleteMode = descendingOrder;
        // Starred songs are read from the library each time the adapter is built.
        listAdapter.starredItems = SongLibrary.getInstance().starredSongs;
        listAdapter.itemListener = this;
        listAdapter.groupListener = this;
        list.setAdapter(listAdapter);

        // Offline branch: with no free group, beginner is at position 0 and christmas at 5, and
        // the language and imported groups follow from position 6.
        if (ScoreHelper.isOfflineAllowed()) {
            if (beginnerExpanded) {
                list.expandGroup(0);
            }
            else {
                list.collapseGroup(0);
            }
            if (childrenExpanded) {
                list.expandGroup(1);
            }
            else {
                list.collapseGroup(1);
            }
            if (classicalExpanded) {
                list.expandGroup(2);
            }
            else {
                list.collapseGroup(2);
            }
            if (folkExpanded) {
                list.expandGroup(3);
            }
            else {
                list.collapseGroup(3);
            }
            if (popExpanded) {
                list.expandGroup(4);
            }
            else {
                list.collapseGroup(4);
            }
            if (christmasExpanded) {
                list.expandGroup(5);
            }
            else {
                list.collapseGroup(5);
            }
            if (hasSpanishSongs) {
                if (spanishExpanded) {
                    list.expandGroup(6);
                }
                else {
                    list.collapseGroup(6);
                }
                // With the language group present, a total above 7 means the imported group is
                // there too: 6 + 1 + 1 = 8, at position 7.
                if (totalGroupCount > 7) {
                    if (importedExpanded) {
                        list.expandGroup(7);
                    }
                    else {
                        list.collapseGroup(7);
                    }
                }
            }
            else {
                // Without the language group, a total above 6 means the imported group is listed
                // at position 6.
                if (totalGroupCount > 6) {
                    if (importedExpanded) {
                        list.expandGroup(6);
                    }
                    else {
                        list.collapseGroup(6);
                    }
                }
            }
            // Custom groups come right after the fixed ones, at i + fixedGroupCount.
            for (int i = 0; i < customGroupNames.size(); i++) {
                if (customGroupExpanded.get(i)) {
                    list.expandGroup(i + fixedGroupCount);
                }
                else {
                    list.collapseGroup(i + fixedGroupCount);
                }
            }
        }
        else {
            // Online branch: the free group takes position 0, so every other fixed group sits one
            // position further down than in the offline branch.
            if (freeExpanded) {
                list.expandGroup(0);
            }
            else {
                list.collapseGroup(0);
            }
            if (beginnerExpanded) {
                list.expandGroup(1);
            }
            else {
                list.collapseGroup(1);
            }
            if (childrenExpanded) {
                list.expandGroup(2);
            }
            else {
                list.collapseGroup(2);
            }
            if (classicalExpanded) {
                list.expandGroup(3);
            }
            else {
                list.collapseGroup(3);
            }
            if (folkExpanded) {
                list.expandGroup(4);
            }
            else {
                list.collapseGroup(4);
            }
            if (popExpanded) {
                list.expandGroup(5);
            }
            else {
                list.collapseGroup(5);
            }
            if (christmasExpanded) {
                list.expandGroup(6);
            }
            else {
                list.collapseGroup(6);
            }
            if (hasSpanishSongs) {
                if (spanishExpanded) {
                    list.expandGroup(7);
                }
                else {
                    list.collapseGroup(7);
                }
                // Online with the language group, a total above 8 (6 + 1 + 1 + 1 = 9) means the
                // imported group is listed at position 8.
                if (totalGroupCount > 8) {
                    if (importedExpanded) {
                        list.expandGroup(8);
                    }
                    else {
                        list.collapseGroup(8);
                    }
                }
            }
            else {
                // Online without the language group, a total above 7 means the imported group is
                // listed at position 7.
                if (totalGroupCount > 7) {
                    if (importedExpanded) {
                        list.expandGroup(7);
                    }
                    else {
                        list.collapseGroup(7);
                    }
                }
            }
            for (int i = 0; i < customGroupNames.size(); i++) {
                if (customGroupExpanded.get(i)) {
                    list.expandGroup(i + fixedGroupCount);
                }
                else {
                    list.collapseGroup(i + fixedGroupCount);
                }
            }
        }

        // Registered again on each rebuild, after the new adapter is set.
        list.setOnChildClickListener(new ExpandableChildClickListener(0));
    }

    @Override
    public void onGroupExpanded(int groupPos) {
        // Computed from the same lists refreshList used, so the position layout matches the list
        // currently on screen.
        boolean hasSpanishSongs = spanishSongs.size() > 0;
        int totalGroupCount = groupCount();
        int fixedGroupCount = fixedGroupCount();
        if (ScoreHelper.isOfflineAllowed()) {
            switch (groupPos) {
                case 0:
                    beginnerExpanded = true;
                    break;
                case 1:
                    childrenExpanded = true;
                    break;
                case 2:
                    classicalExpanded = true;
                    break;
                case 3:
                    folkExpanded = true;
                    break;
                case 4:
                    popExpanded = true;
                    break;
                case 5:
                    christmasExpanded = true;
                    break;
                case 6:
                    // spanish
                    if (hasSpanishSongs) {
                        spanishExpanded = true;
                    }
                    else {
                        if (totalGroupCount > 5) {
                            importedExpanded = true;
                        }
                        else {
                            customGroupExpanded.set(groupPos - fixedGroupCount, true);
                        }
                    }
                    break;
                case 7:
                    // imported
                    if (totalGroupCount > 6) {
                        importedExpanded = true;
                    }
                    else {
                        customGroupExpanded.set(groupPos - fixedGroupCount, true);
                    }
                    break;
                default:
                    customGroupExpanded.set(groupPos - fixedGroupCount, true);
                    break;
            }
        }
        else {
            // Online layout: the free group at position 0 moves every other fixed case one
            // position down.
            switch (groupPos) {
                case 0:
                    freeExpanded = true;
                    break;
                case 1:
                    beginnerExpanded = true;
                    break;
                case 2:
                    childrenExpanded = true;
                    break;
                case 3:
                    classicalExpanded = true;
                    break;
                case 4:
                    folkExpanded = true;
                    break;
                case 5:
                    popExpanded = true;
                    break;
                case 6:
                    christmasExpanded = true;
                    break;
                case 7:
                    // spanish
                    if (hasSpanishSongs) {
                        spanishExpanded = true;
                    }
                    else {
                        if (totalGroupCount > 6) {
                            importedExpanded = true;
                        }
                        else {
                            customGroupExpanded.set(groupPos - fixedGroupCount, true);
                        }
                    }
                    break;
                case 8:
                    // imported
                    if (totalGroupCount > 7) {
                        importedExpanded = true;
                    }
                    else {
                        customGroupExpanded.set(groupPos - fixedGroupCount, true);
                    }
                    break;
                default:
                    customGroupExpanded.set(groupPos - fixedGroupCount, true);
                    break;
            }
        }
    }

    @Override
    public void onGroupCollapsed(int groupPos) {
        boolean hasSpanishSongs = spanishSongs.size() > 0;
        int totalGroupCount = groupCount();
        int fixedGroupCount = fixedGroupCount();
        if (ScoreHelper.isOfflineAllowed()) {
            switch (groupPos) {
                case 0:
                    beginnerExpanded = false;
                    break;
                case 1:
                    childrenExpanded = false;
                    break;
                case 2:
                    classicalExpanded = false;
                    break;
                case 3:
                    folkExpanded = false;
                    break;
                case 4:
                    popExpanded = false;
                    break;
                case 5:
                    christmasExpanded = false;
                    break;
                case 6:
                    if (hasSpanishSongs) {
                        spanishExpanded = false;
                    } else {
                        if (totalGroupCount > 6) {
                            importedExpanded = false;
                        }
                        else {
                            customGroupExpanded.set(groupPos - fixedGroupCount, false);
                        }
                    }
                    break;
                case 7:
                    if (totalGroupCount > 7) {
                        importedExpanded = false;
                    }
                    else {
                        customGroupExpanded.set(groupPos - fixedGroupCount, false);
                    }
                    break;
                default:
                    customGroupExpanded.set(groupPos - fixedGroupCount, false);
                    break;
            }
        }
        else {
            // Online layout, with the same one-position shift for the free group.
            switch (groupPos) {
                case 0:
                    freeExpanded = false;
                    break;
                case 1:
                    beginnerExpanded = false;
                    break;
                case 2:
                    childrenExpanded = false;
                    break;
                case 3:
                    classicalExpanded = false;
                    break;
                case 4:
                    folkExpanded = false;
                    break;
                case 5:
                    popExpanded = false;
                    break;
                case 6:
                    christmasExpanded = false;
                    break;
                case 7:
                    if (hasSpanishSongs) {
                        spanishExpanded = false;
                    } else {
                        if (totalGroupCount > 7) {
                            importedExpanded = false;
                        }
                        else {
                            customGroupExpanded.set(groupPos - fixedGroupCount, false);
                        }
                    }
                    break;
                case 8:
                    if (totalGroupCount > 8) {
                        importedExpanded = false;
                    }
                    else {
                        customGroupExpanded.set(groupPos - fixedGroupCount, false);
                    }
                    break;
                default:
                    customGroupExpanded.set(groupPos - fixedGroupCount, false);
                    break;
            }
        }
    }

    public final void openLibrarySong(boolean advanced) {
        // Stores everything the song screen reads in the shared AppSettings fields, then starts
        // SongDetailActivity. Advanced options are turned on only for the beginner group, which
        // sits at position 1 online and at position 0 offline.
        boolean shouldShowAdvancedOptions;
        if (!ScoreHelper.isOfflineAllowed()) {
            shouldShowAdvancedOptions = selectedPosition == 1;
        }
        else {
            shouldShowAdvancedOptions = selectedPosition == 0;
        }
        String title = "";
        // Full features are granted offline, or online when the song comes from position 0, the
        // free group.
        boolean allFeaturesAvailable = ScoreHelper.isOfflineAllowed() || selectedPosition == 0;
        int fixedGroupCount = fixedGroupCount();
        // For a custom group, its name is stored in songFolderName. Any other group sets it to
        // null, so no earlier name carries over.
        if (selectedPosition >= fixedGroupCount) {
            // Example: online with 8 fixed groups, a click at position 9 stores the second custom
            // group's name.
            AppSettings.songFolderName = customGroupNames.get(selectedPosition - fixedGroupCount);
        }
        else {
            AppSettings.songFolderName  = null;
        }
        AppSettings.showAdvancedOptions = shouldShowAdvancedOptions;
        // Cleared so that values left from an earlier song are not passed to the next screen.
        AppSettings.themeName = null;
        AppSettings.fileDirectory = null;
        AppSettings.songTitle = selectedTitle;

        AppSettings.advancedDifficulty = advanced;
        // Reset on every open, before the new screen starts.
        AppSettings.tutorialShown = false;
        AppSettings.hasPurchased = allFeaturesAvailable;

        // The log suffix is added only online and only for positions 0 to 5. Example: position 3
        // logs "open_library_songclassical"; any other position logs just "open_library_song".
        if (!ScoreHelper.isOfflineAllowed()) {
            switch (selectedPosition) {
                case 0:
                    title = "free";
                    break;
                case 1:
                    title = "begin";
                    break;
                case 2:
                    title = "children";
                    break;
                case 3:
                    title = "classical";
                    break;
                case 4:
                    title = "folk";
                    break;
                case 5:
                    title = "pop";
                    break;
                default:
                    // do nothing
            }
        }
        AppSettings.logEvent("open_library_song" + title);

        startActivity(new Intent(this, SongDetailActivity.class));
    }

    public void btnDifficultyLevelBasicPressed(View view) {
        openLibrarySong(false);
    }

    public void btnDifficultyLevelAdvancedPressed(View view) {
        openLibrarySong(true);
    }

    public void btnAddPressed(View view) {
        // Only logs the event and shows the import panel; the file is chosen and imported by the
        // buttons on that panel.
        AppSettings.logEvent("Show_import_dialog");
        importLayout.setVisibility(View.VISIBLE);
    }

    public void btnChooseFilePressed(View view) {
        // Any MIME type is allowed, but only openable documents are offered; the result comes back
        // to onActivityResult with request code 1.
        Intent chooseFileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFileIntent.setType("*/*");
        startActivityForResult(chooseFileIntent, 1);
    }

    public void btnNewSongPressed(View view) {
        // Without permission to create songs, the purchase flow is shown and the editor is not
        // opened.
        if (!canCreateSong) {
            ScoreHelper.purchaseFullPackage(this, true);
            return;
        }
        startActivity(new Intent(this, NewSongActivity.class));
    }


    public void btnCancelImportPressed(View view) {
        // Clears the chosen URI and the name box; the fileName field keeps its last value.
        fileUri = null;
        importLayout.setVisibility(View.INVISIBLE);
        fileNameBox.setText("");
    }

    public void btnImportPressed(View view) {
        // Guards the import against running with no file chosen.
        if (fileUri == null) {
            ScoreHelper.showMessageDialog(this, getString(R.string.have_to_choose_file_to_import), null);
        }
        else {
            AppSettings.logEvent("Import_file");
            // The panel is hidden and the loading overlay shown before the work starts on a new
            // thread.
            importLayout.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            (new Thread(new DispatchTask(this, 4))).start();
        }
    }

    public final void hideKeyboard() {
        // The search box's window token identifies the whole window, so the keyboard is hidden
        // whichever field in this window has focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.etSearchBox).getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs);
        // Creating songs is allowed exactly when offline use is allowed; the same flag decides the
        // beginner group's position in onItemClicked.
        canCreateSong = ScoreHelper.isOfflineAllowed();
        topBar = findViewById(R.id.appBarLayout);
        list = findViewById(R.id.listView);

        searchBox = findViewById(R.id.etSearchBox);
        searchBox.addTextChangedListener(new SearchTextWatcher(this, 1));

        searchButton = findViewById(R.id.btnSearch);
        clearButton = findViewById(R.id.btnClear);

        fileNameBox = findViewById(R.id.etFileName);
        difficultyLayout = findViewById(R.id.loDifficultyLevelChooser);
        loadingLayout = findViewById(R.id.loWaiting);
        RelativeLayout alphaOverlay = findViewById(R.id.viewAlphaBackground);

        helpLayout = findViewById(R.id.loContextHelp);
        helpWebView = findViewById(R.id.wvContextHelpContent);

        importLayout = findViewById(R.id.loImport);
        demoVideoLayout = findViewById(R.id.loDemoVideo);

        introLayout = findViewById(R.id.loImportIntroduction);
        showIntroSwitch = findViewById(R.id.swShowNextTime);
        demoVideoView = findViewById(R.id.videoView);

        // Set last, after every view used by onResume has been bound.
        AppSettings.appReady = true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 does not check resultCode; a null data leaves fileUri and fileName as they
        // were.
        switch (requestCode) {
            case 1:
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                    // The URI is cleared again if the display-name lookup below fails, so Import
                    // asks for a file rather than reading it under the earlier fileName.
                    this.fileUri = uri;
                    Cursor cursor = null;
                    try {
                        // A null projection returns all columns, including
                        // OpenableColumns.DISPLAY_NAME, which is read from the first row.
                        cursor = this.getContentResolver().query(uri, null, null, null, null);
                        int nameIndex;
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                        }
                        else {
                            cursor.close();
                            // An empty cursor is closed and then treated like any other lookup
                            // failure in the catch below.
                            throw new IllegalArgumentException("Can't obtain file name, cursor is empty");
                        }
                        nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                        this.fileName = cursor.getString(nameIndex);
                        cursor.close();
                        fileNameBox.setText(fileName);
                    }
                    catch (Exception e) {
                        if (cursor != null) cursor.close();
                        this.fileUri = null;
                        e.printStackTrace();
                    }
                    return;
                }
                break;
            case 2:
                // The PDF is written only when the user confirmed a destination and the result
                // carries a URI.
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        return;
                    }

                    Uri uri1 = data.getData();

                    try (OutputStream os = this.getContentResolver().openOutputStream(
                                uri1)) {
                        // exportPdf handles its own errors and leaves the stream open; it is
                        // flushed here and closed by the try.
                        this.exportPdf(os);
                        os.flush();
                    }
                    catch (Exception e) {
                        ScoreHelper.showMessageDialog(this, e.toString(), null);
                    }
                }
        }
    }

    @Override
    public void onItemClicked(final View view, int groupPosition, int pos, String title) {
        if (importLayout.getVisibility() == View.VISIBLE || demoVideoLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        // Stored before the checks below, so a click that only hides the chooser still changes
        // which song the difficulty buttons will open.
        selectedPosition = groupPosition;
        selectedTitle = title;
        // When the chooser is open, a click only closes it and does not open a song.
        if (difficultyLayout.getVisibility() == View.VISIBLE) {
            difficultyLayout.setVisibility(View.GONE);
        }
        else {
            if (selectedView != null) {
                selectedView.setBackgroundColor(0);
            }
            // The previous row's background is reset to 0 before the new row is highlighted.
            view.setBackgroundColor(UiColors.lightGray);
            selectedView = view;
            AppSettings.advancedDifficulty = false;
            // The beginner group (position 0 when canCreateSong is true, position 1 otherwise)
            // always opens directly at basic difficulty, without the chooser.
            if (canCreateSong && (groupPosition == 0) || (!canCreateSong && groupPosition == 1))  {
                openLibrarySong(false);
            }
            else if (advancedSongs.contains(title)) {
                difficultyLayout.setVisibility(View.VISIBLE);
            }
            else {
                openLibrarySong(false);
            }
        }
    }

    @Override
    public void onItemRemoved(final String title) {
        // Asks for confirmation before a delete. The dialog can be cancelled, and the positive
        // button's handler is given this activity and the song title.
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(getString(R.string.delete_this_song));
        build.setMessage(getString(R.string.permanently_deleted));
        build.setCancelable(true);

        build.setNegativeButton(getString(R.string.question_no), new DismissDialogListener(12));
        build.setPositiveButton(getString(R.string.question_yes), new js(this, title, 4));
        build.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        difficultyLayout.setVisibility(View.GONE);
        if (AppSettings.appReady) {
            // Cleared so that only the next openLibrarySong sets the song title again.
            AppSettings.songTitle = null;

            // An active search is dropped on return. Unlike btnClearPressed, this also expands the
            // imported group and switches delete mode off.
            if (isSearching) {
                isSearching = false;
                searchBox.setText("");
                freeExpanded = true;
                childrenExpanded = false;
                classicalExpanded = false;
                folkExpanded = false;
                popExpanded = false;
                christmasExpanded = false;
                spanishExpanded = false;
                importedExpanded = true;
                descendingOrder = false;
                for (int i = 0; i < customGroupNames.size(); i++) {
                    customGroupExpanded.set(i, false);
                }
            }

            // Each list is refilled in place, so the final fields keep their identity while taking
            // the library's current contents.
            SongLibrary library = SongLibrary.getInstance();
            this.freeSongs.clear();
            this.freeSongs.addAll(library.freeSongs);
            this.beginnerSongs.clear();
            this.beginnerSongs.addAll(library.beginnerSongs);
            this.childrenSongs.clear();
            this.childrenSongs.addAll(library.childrenSongs);
            this.classicalSongs.clear();
            this.classicalSongs.addAll(library.classicalSongs);
            this.folkSongs.clear();
            this.folkSongs.addAll(library.folkSongs);
            this.popSongs.clear();
            this.popSongs.addAll(library.popSongs);
            this.christmasSongs.clear();
            this.christmasSongs.addAll(library.christmasSongs);

            this.spanishSongs.clear();
            // Chooses the Vietnamese or Spanish list by app_language and falls back to an empty
            // list when the library's list is null.
            List languageSongs = "vi".equalsIgnoreCase(getString(R.string.app_language)) ?
                    library.vietnameseSongs != null ? library.vietnameseSongs : Collections.EMPTY_LIST :
                    library.spanishSongs != null ? library.spanishSongs : Collections.EMPTY_LIST;
            this.spanishSongs.addAll(languageSongs);
            this.importedSongs.clear();
            this.importedSongs.addAll(library.importedSongs);
            this.advancedSongs.clear();
            this.advancedSongs.addAll(library.advancedSongs);
            this.customGroupNames.clear();
            this.customGroupNames.addAll(library.customGroupNames);
            this.customSongs.clear();
            HashMap<String, List<String>> librarySongs = library.customSongs;
            for (String groupName : customGroupNames) {
                // Each custom group gets its own copy of its song list.
                ArrayList<String> songs = new ArrayList<String>();
                songs.addAll(librarySongs.get(groupName));
                this.customSongs.put(groupName, songs);
            }

            // Custom group expansion is reset to all collapsed on every resume, whether or not a
            // search was active, keeping one entry per name.
            this.customGroupExpanded.clear();
            for (int i = 0; i < this.customGroupNames.size(); ++i) {
                this.customGroupExpanded.add(false);
            }

            // Rebuilds the list from the freshly loaded data.
            this.refreshList();
        }
    }

    @Override
    public void onSendGroup(int groupPosition) {
    }

}
