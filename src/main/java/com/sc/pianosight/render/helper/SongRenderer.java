/*
 * Lays out a song as rows of music staves, one UIMusicStaff per track in each staff column, and
 * adds the instrument names, braces, chords, dynamics, fingers and note names around them. It also
 * applies note editing commands to the song model. render and refreshLayout both end in
 * renderFromColumnStaffIndex. That method asks MusicStaffCalculationHelper for per-column measure
 * layouts, records the first measure of each staff column in staffColumnMeasureIndexs, and hands a
 * MusicStaffRenderInfo to each staff. Touch handling fills the selection fields, which the add,
 * replace, paste and delete methods read to build Command objects that receive this renderer; the
 * execute and undo methods here edit measures and then lay out again from the staff column holding
 * the first affected measure. Staves use a flat index in which staff column c and track t give c *
 * track count + t, so modulo and division by the track count recur throughout.
 */
package com.sc.pianosight.render.helper;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.CompatActivity;

import app.musicxml.SongAdapter;

import com.sc.pianosightfree.R;
import com.sc.pianosight.ResultDetailActivity;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.command.Command;
import com.sc.pianosight.command.CompoundCommand;
import com.sc.pianosight.command.lyric.LyricChangeCommand;
import com.sc.pianosight.command.note.AddGraceNoteStopCommand;
import com.sc.pianosight.command.note.AddNoteStopsCommand;
import com.sc.pianosight.command.note.AddSingleNotesCommand;
import com.sc.pianosight.command.note.AddTonesToNoteStopCommand;
import com.sc.pianosight.command.note.DeleteGraceNoteStopCommand;
import com.sc.pianosight.command.note.DeleteNoteStopsCommand;
import com.sc.pianosight.command.note.ReplaceSingleNotesCommand;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Dynamics;
import com.sc.pianosight.model.music.GradualChange;
import com.sc.pianosight.model.music.Instrument;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.MeasureProperties;
import com.sc.pianosight.model.music.MusicInstruments;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.OctaveSign;
import com.sc.pianosight.model.music.SingleNote;
import com.sc.pianosight.model.music.SlurType;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.Tone;
import com.sc.pianosight.model.music.TwoLayerNoteStop;
import com.sc.pianosight.render.model.BeamingGroup;
import com.sc.pianosight.render.model.MeasureColumnRenderInfo;
import com.sc.pianosight.render.model.MeasureRenderInfo;
import com.sc.pianosight.render.model.MusicStaffRenderInfo;
import com.sc.pianosight.render.model.NoteStopRenderInfo;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosight.render.ui.VerticalPaddingTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves either the song detail screen or the result screen, and the fields for the other screen
 * stay null. Methods that use songDetailActivity, such as scrolling, cursor and indicator updates
 * and the label passes, therefore depend on the renderer having been built for the detail screen.
 */
public class SongRenderer {

    /**
     * Minimum gap in dp kept between the staff top and the top of a chord or finger label. It is
     * multiplied by density before use, so at density 2 the labels stay at least 10 px above the
     * staff top.
     */
    public static final int MIN_CHORD_STAFF_DISTANCE = 5;  // 5 dp

    /**
     * Padding in dp. It also serves as the horizontal shift of chord labels from the note x and as
     * the right margin and width reduction of brace labels.
     */
    public static final float LYRIC_BOX_PADDING = 3; // 3 dp

    /**
     * Because this field and the list below are static, copied notes and the source instrument
     * outlive a single renderer; the constructor creates the list only once.
     */
    private static Instrument copiedInstrument;
    private static List<NoteStop> copiedNoteStops;

    /**
     * Exactly one of these two activity fields is set, chosen in the constructor from the runtime
     * type of the activity passed in.
     */
    SongDetailActivity songDetailActivity;
    ResultDetailActivity resultDetailActivity;
    Song song;
    /**
     * The constructor stores the activity's own list here. renderFromColumnStaffIndex calls
     * addNewMusicStaff and then reads musicStaves.get(staffIndex), so it relies on that call
     * growing this same list.
     */
    List<UIMusicStaff> musicStaves;
    /**
     * Added to a note stop's staff-local x in updateRenderStateForPlayingNoteStops to place the
     * playback cursor.
     */
    int staffX; // the x coordinate of the left most edge of the staff
    LinearLayout instrumentNamesAndBracesContainer;
    RelativeLayout tracksContainer;
    /**
     * Name and brace labels per staff. renderFromColumnStaffIndex clears both maps at its start,
     * so their containsKey checks only stop a second label for the same staff within one pass.
     */
    Map<UIMusicStaff, TextView> staffLabelBracesMapping;
    Map<UIMusicStaff, TextView> staffLabelNamesMapping;
    Map<UIMusicStaff, List<EditText>> staffLyricBoxesMapping;
    Map<NoteStop, List<EditText>> noteStopLyricBoxMapping;
    Map<EditText, NoteStop> lyricBoxNoteStopMapping;
    /**
     * Chord and dynamics labels are kept per note stop across layouts. The show methods re-attach
     * a kept label when it has no parent and remove it when its note stop no longer has a chord or
     * dynamics.
     */
    Map<NoteStop, TextView> noteStopChordLabelMapping;
    Map<NoteStop, TextView> noteStopDynamicsLabelMapping;
    Map<NoteStop, TextView> noteStopCommentLabelMapping;
    Map<SingleNote, TextView> singleNoteFingerLabelMapping;
    /**
     * Flat index of the last staff chosen by a touch, -1 until one is chosen. addNoteStops, copy
     * and paste take the track as this index modulo the track count.
     */
    int selectedStaffIndex;
    /**
     * Single-stop selection used by processTouchAtXCoordinate. selectedNoteStop2 holds the far end
     * when a second touch extends it to a range.
     */
    NoteStop selectedNoteStop;
    NoteStop selectedNoteStop2;
    UIMusicStaff selectedStaff;
    Measure selectedMeasure;
    /**
     * The edit methods treat the last element as the insertion point or the target. The same list
     * object is handed to every staff and to each MusicStaffCalculationHelper.
     */
    List<NoteStop> selectedNoteStops;
    List<NoteStop> selectedGraceNoteStops;
    /**
     * Filled by setPlayingNoteStops and also given to MusicStaffCalculationHelper.
     * scrollToPlayingNoteStop and getPlayingStaffIndex synchronize on this object while reading
     * it.
     */
    List<NoteStop> playingNoteStops;
    List<Command> executedCommands;
    List<Command> undoneCommands;
    /**
     * Positions are absolute across the first laid-out staff column: each measure column's local
     * positions are offset by the summed widths of the columns before it.
     */
    List<Float> noteStopColumnRenderPositions;  // the x coordinates of note stops rendered
    /**
     * Entry c holds the song measure index that starts staff column c.
     * getStaffColumnIndexContainingMeasureIndex searches it from the end.
     */
    List<Integer> staffColumnMeasureIndexs;  // the first measure indexes of staff columns
    /**
     * Pixel height of one staff column: track count times staff height times density.
     */
    float systemHeight;
    int numOfTracks;
    boolean lyricEditing;
    float staffNameFontSize;
    float chordFontSize;
    float noteNameFontSize;
    float fingerFontSize;
    float staffBraceFontSize;
    float measureLineNumberFontSize;
    Typeface fontStaffBrace;
    Typeface lyricFont;
    Typeface staffNameFont;
    Typeface commentFont;
    Typeface chordFont;
    Typeface fingerFont;
    Typeface dynamicFont;
    LyricChangeCommand cmdForEditingTextBox;
    String editingTextBoxBeginEditingText;
    boolean changeTextProgrammatically;
    boolean trackSelectedAfterEnd;  // true if user touch on the area after the end of a track
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the renderer, so the
     * cursor and scroll work below runs there. Every message, whatever its what code, takes this
     * path.
     */
    public Handler songPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Moves or hides the cursor first. Scrolling is attempted only when playback currently
            // holds note stops.
            updateRenderStateForPlayingNoteStops();

            if (playingNoteStops.size() > 0) {
                // With staff splitting on, true is passed, and scrollToPlayingNoteStop only
                // scrolls when its argument is false.
                if (song.isStaffSplitting()) {
                    scrollToPlayingNoteStop(true);
                } else {
                    scrollToPlayingNoteStop(false);
                }
            }
        }
    };
    List<SingleNote> allSingleNotesMissed;
    List<SingleNote> allSingleNotesPlayedSooner;
    List<SingleNote> allSingleNotesPlayedLater;
    List<SingleNote> allSingleNotesReleasedSooner;
    List<SingleNote> allSingleNotesReleasedLater;

    /**
     * Takes the containers, staff x offset, song and stave list from whichever activity is passed.
     * On the result screen staffX is built from SongDetailActivity's static key metrics instead of
     * a keyboard width. All maps and lists start empty, so render or refreshLayout must run before
     * the touch, scroll and edit methods have staves and staff columns to work with.
     */
    public SongRenderer(CompatActivity activityWrapper) {
        if (activityWrapper instanceof  SongDetailActivity) {
            songDetailActivity = (SongDetailActivity)activityWrapper;
            instrumentNamesAndBracesContainer = songDetailActivity.leftPanel;
            tracksContainer = songDetailActivity.countdownContainer;
        } else {
            resultDetailActivity = (ResultDetailActivity) activityWrapper;
            instrumentNamesAndBracesContainer = resultDetailActivity.instrumentNamesLayout;
            tracksContainer = resultDetailActivity.tracksContainer;
        }
        // Created only when null, so notes copied through an earlier renderer instance stay
        // available for paste.
        if (copiedNoteStops == null) {
            copiedNoteStops = new ArrayList<>();
        }

        MusicStaffFontFactory fontFactory = MusicStaffFontFactory.getInstance();
        lyricFont = fontFactory.getTextFont(false, false);
        staffNameFont = fontFactory.getTextFont(false, false);
        commentFont = fontFactory.getTextFont(true, false);
        chordFont = fontFactory.getChordFont();
        dynamicFont = fontFactory.getDynamicFont();
        fingerFont = fontFactory.getFingerFont();
        // -1 marks that no staff has been chosen yet.
        selectedStaffIndex = -1;

        if (songDetailActivity != null) {
            staffX = songDetailActivity.getKeyboardWidth();
            song = SongAdapter.toSong(songDetailActivity.currentSong);
            musicStaves = songDetailActivity.staffViews;
        } else {
            // Result screen: the staff starts after SongDetailActivity's static first key index
            // plus its right keyboard width.
            staffX = SongDetailActivity.firstKeyIndex + SongDetailActivity.keyboardWidthRight;
            song = SongAdapter.toSong(resultDetailActivity.trackView);
            // Raw cast: every element of the result activity's list must be a UIMusicStaff, since
            // musicStaves.get results are used as staves throughout.
            musicStaves = (List) resultDetailActivity.arrayListTouchables;
        }
        staffLabelBracesMapping = new HashMap<>();
        staffLabelNamesMapping = new HashMap<>();
        staffLyricBoxesMapping = new HashMap<>();
        noteStopLyricBoxMapping = new HashMap<>();
        lyricBoxNoteStopMapping = new HashMap<>();
        noteStopChordLabelMapping = new HashMap<>();
        noteStopDynamicsLabelMapping = new HashMap<>();
        noteStopCommentLabelMapping = new HashMap<>();
        singleNoteFingerLabelMapping = new HashMap<>();
        staffColumnMeasureIndexs = new ArrayList<>();
        playingNoteStops = new ArrayList<>();
        selectedNoteStops = new ArrayList<>();
        selectedGraceNoteStops = new ArrayList<>();
        executedCommands = new ArrayList<>();
        undoneCommands = new ArrayList<>();

        noteStopColumnRenderPositions = new ArrayList<>();
    }

    /**
     * return the staff index containing the measure where the point is in.
     * @param point user has touched the point
     * @return staff index
     */
    public int getStaffIndexToBeEdited(int touchedStaffIndex, PointF point, boolean isShiftSelected, int layer) {
        // selectedStaff, selectedMeasure and trackSelectedAfterEnd are reset before hit-testing. A
        // touch outside the render area then returns -1 right away, leaving selectedStaffIndex and
        // the note selections unchanged.
        if (selectedStaff != null) {
            selectedStaff.invalidate();
            selectedStaff.setStaffSelected(false);
        }

        selectedStaff = null;
        selectedMeasure = null;
        trackSelectedAfterEnd = false;
        UIMusicStaff staff = musicStaves.get(touchedStaffIndex);
        staff.setStaffSelected(false);
        PointF pointInStaff = new PointF();
        // Converts the touch into the staff's own coordinates using its layout margins.
        pointInStaff.x = point.x - ((RelativeLayout.LayoutParams)staff.getLayoutParams()).leftMargin;
        pointInStaff.y = point.y - ((RelativeLayout.LayoutParams)staff.getLayoutParams()).topMargin;
        if (!staff.checkPointInsideRenderArea(pointInStaff))
            return -1;

        // This local shadows the field of the same name. Hit order is a note stop in the given
        // layer, then a measure, then the empty area to the right of the staff line.
        NoteStop selectedNoteStop = staff.getNoteStopAtPoint(pointInStaff, layer);
        if (selectedNoteStop != null)
            selectedStaffIndex = touchedStaffIndex;
        else {
            // A measure hit keeps selectedMeasure set. addNoteStops then inserts new note stops in
            // front of that measure's existing ones in the layer.
            selectedMeasure = staff.getMeasureAtPoint(pointInStaff);
            if (selectedMeasure != null) {
                selectedStaffIndex = touchedStaffIndex;
            } else {
                // check whether user touch on the area beyond the right of staff line
                if (touchedStaffIndex < song.getTracks().size()) {
                    // Staves with index below the track count form the first staff column. A touch
                    // past the staff end there just chooses that staff.
                    selectedStaffIndex = touchedStaffIndex;
                    selectedStaff = staff;
                } else {
                    // Later columns: the modulo gives the track, and the loop walks that track's
                    // measures backwards to the last one with note stops in the touched layer.
                    // Example with 2 tracks and touched staff 5: the track is 1, and if the found
                    // measure sits in staff column 2, the candidate staff is 2 * 2 + 1 = 5.
                    int firstStaffColumnIndex = touchedStaffIndex % song.getTracks().size();
                    NoteTrack track = song.getTracks().get(firstStaffColumnIndex);
                    // get the last measure of this track, if exists
                    int trackStaffColumnIndex = -1;
                    boolean measureFound = false;
                    if (track.getMeasures().size() > 0) {
                        for (int i = track.getMeasures().size() - 1; i >= 0; i--) {
                            Measure measure = track.getMeasures().get(i);
                            // Maps the measure's song index to its staff column, then back to this
                            // track's flat staff index in that column.
                            trackStaffColumnIndex = getStaffColumnIndexContainingMeasureIndex(song.getMeasureIndex(measure)) * song.getTracks().size() + firstStaffColumnIndex;
                            MusicStaffRenderInfo staffRenderInfo = musicStaves.get(trackStaffColumnIndex).getSongStaff().getMusicStaffRenderInfo();
                            boolean found = (layer == 1 && measure.getNoteStops().size() > 0) || (layer == 2 && measure.getNoteStops2().size() > 0);
                            if (found) {
                                measureFound = true;
                                List<NoteStop> layerNoteStops = layer == 1 ? measure.getNoteStops() : measure.getNoteStops2();
                                // check whether this measure is the last measure in the staff columns and the measure has full time
                                boolean allowedForStaffSplit = false;
                                // A measure may spill into the next staff column only when it is
                                // the last measure laid out on its staff and its layer has full
                                // beats.
                                if (staffRenderInfo != null && getMeasureIndexWithinStaffRenderInfo(measure, staffRenderInfo) == staffRenderInfo.getMeasureRenderInfos().size() - 1) {
                                    allowedForStaffSplit = measure.isMeasureFullBeatsInLayer(layer);
                                }
                                if (allowedForStaffSplit) {
                                    // If this track's staff in the next column exists, that staff
                                    // is chosen, and trackSelectedAfterEnd makes the next add
                                    // append after the track's end. Otherwise the last note stop
                                    // of the layer becomes the selection.
                                    if (trackStaffColumnIndex + song.getTracks().size() < musicStaves.size()) {
                                        trackStaffColumnIndex += song.getTracks().size();
                                        selectedStaff = musicStaves.get(trackStaffColumnIndex);
                                        trackSelectedAfterEnd = true;
                                        break;
                                    } else {
                                        // use the last note of this track
                                        selectedNoteStop = layerNoteStops.get(layerNoteStops.size()-1);
                                        break;
                                    }
                                } else {
                                    // use the last note of this track
                                    selectedNoteStop = layerNoteStops.get(layerNoteStops.size()-1);
                                    break;
                                }
                            }
                        }
                    }
                    // No measure of the track has note stops in this layer, so the fallback below
                    // picks this track's staff in the first column.
                    if (!measureFound)
                        trackStaffColumnIndex = -1;

                    if (trackStaffColumnIndex == -1) {
                        selectedStaffIndex = firstStaffColumnIndex;
                        selectedStaff = musicStaves.get(firstStaffColumnIndex);
                    } else {
                        selectedStaffIndex = trackStaffColumnIndex;
                    }
                }
                // Only a staff chosen through the empty area is marked selected; note stop and
                // measure hits leave selectedStaff null.
                if (selectedStaff != null)
                    selectedStaff.setStaffSelected(true);
            }
        }

        // A grace hit replaces the grace selection and clears the normal one, and a normal hit
        // clears the grace selection. After this only one of the two lists has entries.
        if (selectedNoteStop != null) {
            if (selectedNoteStop.isGraceNote()) {
                selectedGraceNoteStops.clear();
                selectedGraceNoteStops.add(selectedNoteStop);
                selectedNoteStops.clear();
            } else {
                // select region of measure when multiple notes selected
                if (isShiftSelected && selectedNoteStops.size() > 0) {
                    // Shift-touch extends from the first selected note stop, the anchor, to the
                    // new one. This works only within one track and layer; otherwise the touched
                    // note stop starts a fresh selection.
                    NoteStop noteStop1 = selectedNoteStops.get(0);
                    int trackIndex1 = song.getTrackIndexContainingNoteStop(noteStop1);
                    int trackIndex2 = song.getTrackIndexContainingNoteStop(selectedNoteStop);

                    if (trackIndex1 != trackIndex2) {
                        // clear selected notestop
                        selectedNoteStops.clear();
                        selectedNoteStops.add(selectedNoteStop);
                    } else if (noteStop1.getLayer() != selectedNoteStop.getLayer()) {
                        // different layer, clear selected notestop
                        selectedNoteStops.clear();
                        selectedNoteStops.add(selectedNoteStop);
                    } else {
                        selectedNoteStops.clear();
                        // The range is taken from the song between the anchor and the touched note
                        // stop in the touched track, and it replaces the whole previous selection.
                        List<NoteStop> listSelectedNoteStops = song.getAllNoteStopsFromNoteStopToNoteStop(noteStop1, selectedNoteStop, trackIndex2);
                        selectedNoteStops.addAll(listSelectedNoteStops);
                    }
                } else {
                    selectedNoteStops.clear();
                    selectedNoteStops.add(selectedNoteStop);
                }
                selectedGraceNoteStops.clear();
            }

            // Choosing a note stop during playback drops the playing list, which the staves and
            // the next layout also read.
            if (playingNoteStops.size() > 0) {
                // clear playing notestop
                playingNoteStops.clear();
            }
        }
        else {
            // No note stop was hit: the normal selection is cleared, but selectedGraceNoteStops
            // keeps its contents.
            selectedNoteStops.clear();
        }

        // Gives the new measure and note selections to every staff and redraws the chosen staff.
        updateRenderStateForSelectedStaff();

        return selectedStaffIndex;
    }

    /**
     * Compares by identity rather than equals. Returns the position of m among the staff's measure
     * render infos, or -1.
     */
    private int getMeasureIndexWithinStaffRenderInfo(Measure m, MusicStaffRenderInfo staffRenderInfo) {
        for (int i = 0; i < staffRenderInfo.getMeasureRenderInfos().size(); i++) {
            MeasureRenderInfo measureRenderInfo = staffRenderInfo.getMeasureRenderInfos().get(i);
            if (m == measureRenderInfo.getMeasure())
                return i;
        }

        return -1;  // not found
    }

    public void resetScrollSong(){

    }

    /**
     * Full re-layout. It sets font sizes, clears the label maps, the staff column start table, the
     * selection, the playing list and the column positions, then lays out from column 0. Because
     * the start table is empty, layout begins at measure 0.
     */
    public void render() {
        lyricEditing = song.hasLyrics();
        numOfTracks = song.getTracks().size();

        // Sizes are in dp. The label methods pass them to setTextSize with COMPLEX_UNIT_DIP and
        // multiply them by density when measuring text width.
        this.staffNameFontSize = 11;
        this.chordFontSize = 12;
        this.noteNameFontSize = 12;
        this.fingerFontSize = 11;
        this.fontStaffBrace = MusicStaffFontFactory.getInstance().getStaffFont();
        this.staffBraceFontSize = 38f;
        this.measureLineNumberFontSize = 11;

        instrumentNamesAndBracesContainer.removeAllViews();
        staffLabelBracesMapping.clear();
        staffLabelNamesMapping.clear();
        staffLyricBoxesMapping.clear();
        lyricBoxNoteStopMapping = new HashMap<>();
        staffColumnMeasureIndexs.clear();
        selectedNoteStops.clear();
        playingNoteStops.clear();
        // Cleared here because renderFromColumnStaffIndex only appends to this list.
        noteStopColumnRenderPositions.clear();

        renderFromColumnStaffIndex(0);
    }

    /**
     * Lighter re-layout that keeps the selection, the playing list and the kept chord and dynamics
     * labels. Clearing the start table again makes layout begin at measure 0.
     */
    public void refreshLayout()
    {
        instrumentNamesAndBracesContainer.removeAllViews();
        staffLabelBracesMapping.clear();
        staffLabelNamesMapping.clear();
        staffColumnMeasureIndexs.clear();

        renderFromColumnStaffIndex(0);
    }

    /**
     * Lays out staff columns from firstStaffColumnIndex on, and rewrites the start table from that
     * column onward. Staves of earlier columns keep their current render info. If the table has no
     * entry for that column, layout starts from measure 0.
     */
    public void renderFromColumnStaffIndex(int firstStaffColumnIndex)
    {
        List<List<MeasureColumnRenderInfo>> listMeasureColumnRenderInfos;

        int firstStaffIndex = firstStaffColumnIndex * numOfTracks;  // first staff index of specified staff column

        instrumentNamesAndBracesContainer.removeAllViews();
        // Clears every view in the tracks container, kept chord and dynamics labels included. The
        // show methods re-add a kept label when getParent() is null, and finger and note-name
        // labels are created anew on each pass.
        tracksContainer.removeAllViews();
        staffLabelBracesMapping.clear();
        staffLabelNamesMapping.clear();

        int measureIndex = 0;
        if (firstStaffColumnIndex < staffColumnMeasureIndexs.size())
            measureIndex = staffColumnMeasureIndexs.get(firstStaffColumnIndex);

        // assume the max width
        int maxWidth = (int)(30000 * ApplicationData.density);
        // For example, 2 tracks with staff height 100 at density 2 give a column height of 400 px.
        systemHeight = (numOfTracks * song.getSongFormat().getStaffHeight()) * ApplicationData.density;

        float quarterNoteSpace = song.getSongFormat().getQuarterNoteSpace() * ApplicationData.density;
        float wholeNoteCharWidth = MusicStaffFontFactory.getInstance().getWholeNoteCharWidthOfFontSize(song.getSongFormat().getStaffSize());
        float normalNoteCharWidth = MusicStaffFontFactory.getInstance().getNormalNoteCharWidthOfFontSize(song.getSongFormat().getStaffSize());

        // Alteration pitch is used only on the detail screen and only while the key signature
        // still equals the original one. The same key test decides whether fingers are shown
        // further down.
        boolean useAlterationPitch = songDetailActivity != null && songDetailActivity.originalKeySignature == songDetailActivity.currentSong.keySignature;
        MusicStaffCalculationHelper staffCalculationHelper = new MusicStaffCalculationHelper(false, song, maxWidth, maxWidth, wholeNoteCharWidth, normalNoteCharWidth, measureIndex, quarterNoteSpace, selectedNoteStops, selectedGraceNoteStops, playingNoteStops, useAlterationPitch);
        // Returns one list per staff column. Each MeasureColumnRenderInfo holds the measure render
        // infos of all tracks at one measure position.
        listMeasureColumnRenderInfos = staffCalculationHelper.calculateStaffColumnRenderInfosByWidth();

        // calculate the NoteStopColumnRenderPositions
        float renderX = 0;
        // Only the first staff column supplies the positions. Example: columns of width 200 and
        // 150 with local positions [10, 90] and [20] add 10, 90 and 220.
        for (MeasureColumnRenderInfo info :listMeasureColumnRenderInfos.get(0)) {
            for (Float x : info.getNoteStopColumnRenderPositions()) {
                noteStopColumnRenderPositions.add(x + renderX);
            }
            renderX += info.getWidth();
        }

        // update staffColumnMeasureIndexes
        int staffColumnIndex = firstStaffColumnIndex;
        // Writes each laid-out column's start measure into the table from firstStaffColumnIndex
        // on, replacing or appending entries. Example: starting at column 1 with start measure 8
        // and columns of 4 and 3 measures stores 8 and 12 at columns 1 and 2. Entries past the
        // last laid-out column stay as they were.
        for (List<MeasureColumnRenderInfo> renderInfoList : listMeasureColumnRenderInfos) {
            if (staffColumnIndex < staffColumnMeasureIndexs.size())
                staffColumnMeasureIndexs.remove(staffColumnIndex);
            staffColumnMeasureIndexs.add(staffColumnIndex, measureIndex);
            staffColumnIndex++;

            measureIndex += renderInfoList.size();
        }

        // render at least one staff column
        int numOfStaffColumns = listMeasureColumnRenderInfos.size();
        // The count is raised only when the helper returned no columns and layout starts at column
        // 0. That yields one empty column whose staves receive null render info.
        if (numOfStaffColumns + firstStaffColumnIndex < 1)
            numOfStaffColumns = 1 - firstStaffColumnIndex;

        // parse to track render info.
        for (int i = 0; i < numOfStaffColumns; i++) {
            // Regroups the column's measure-position entries into one list per track, where entry
            // j collects track j's MeasureRenderInfo from each measure column. Example: 3 measure
            // columns and 2 tracks give two lists of 3.
            List<List<MeasureRenderInfo>> trackMeasureRenderInfos = new ArrayList<>();
            if (i < listMeasureColumnRenderInfos.size()) {
                // initialize a trackMeasureRenderInfos items
                List<MeasureColumnRenderInfo> list = listMeasureColumnRenderInfos.get(i);
                for (MeasureColumnRenderInfo mcri : list) {
                    List<MeasureRenderInfo> trackMeasureRenderInfo = mcri.getMeasureRenderInfoColumn();
                    for (int j = 0; j < trackMeasureRenderInfo.size(); j++) {
                        if (j >= trackMeasureRenderInfos.size()) {
                            trackMeasureRenderInfos.add(j, new ArrayList<>());
                        }
                        trackMeasureRenderInfos.get(j).add(trackMeasureRenderInfo.get(j));
                    }
                }
            }

            // Song measure index that starts this staff column, or -1 without a table entry. The
            // first track's staff shows it as a 1-based measure number.
            int measureIndexOfColumn = -1;
            if (i+firstStaffColumnIndex < staffColumnMeasureIndexs.size())
                measureIndexOfColumn = staffColumnMeasureIndexs.get(i+firstStaffColumnIndex);

            List<MusicStaffRenderInfo> trackRenderInfos = new ArrayList<>();
            if (i < listMeasureColumnRenderInfos.size()) {
                for (int j = 0; j < numOfTracks; j++) {
                    int index = i * numOfTracks + firstStaffIndex;
                    MusicStaffRenderInfo staffRenderInfo = new MusicStaffRenderInfo();
                    trackRenderInfos.add(staffRenderInfo);
                    staffRenderInfo.setMeasureRenderInfos(trackMeasureRenderInfos.get(j));
                }
            }

            for (int trackIndex = 0; trackIndex < numOfTracks; trackIndex++) {
                // With 2 tracks and firstStaffColumnIndex 1, loop column i = 1 and track 1 give 1
                // * 2 + 2 + 1 = 5, which is track 1 in absolute column 2.
                int staffIndex = i * numOfTracks + firstStaffIndex + trackIndex;

                // Only staves of absolute column 0 count as first staves. They get the full
                // instrument name and may show the time signature over an empty pick-up start.
                boolean firstStaff = staffIndex < numOfTracks;

                boolean lastStaffInPage = i == numOfStaffColumns - 1;

                // Staves are created when layout needs more than exist. This method leaves any
                // staves past the last laid-out column untouched.
                if (staffIndex >= musicStaves.size()) {
                    UIMusicStaff newStaff;
                    if (songDetailActivity != null)
                        newStaff = songDetailActivity.addNewMusicStaff(firstStaff);
                    else {
                        newStaff = resultDetailActivity.addNewMusicStaff(firstStaff);
                        // On the result screen, new staves take the performance result lists from
                        // SongDetailActivity.activeInstance, not from this renderer's own fields.
                        newStaff.setAllSingleNotesMissed(SongDetailActivity.activeInstance.chordNotes);
                        newStaff.setAllSingleNotesPlayedSooner(SongDetailActivity.activeInstance.lateNotes);
                        newStaff.setAllSingleNotesPlayedLater(SongDetailActivity.activeInstance.earlyNotes);
                        newStaff.setAllSingleNotesReleasedSooner(SongDetailActivity.activeInstance.bottomStaffNotes);
                        newStaff.setAllSingleNotesReleasedLater(SongDetailActivity.activeInstance.lessonItems);
                    }
                    // for easy differentiation of staffIndex
                    newStaff.setName("staff" + staffIndex);
                }
                UIMusicStaff staff = musicStaves.get(staffIndex);

                staff.setWidthIncrementalStep((int)(50 * ApplicationData.density));

                staff.setFirstStaff(firstStaff);
                staff.setLastStaff(lastStaffInPage);
                // With a pick-up time signature, the first staves show the time signature even
                // when they have no notes.
                if (firstStaff && (song.getPickUpTimeSignature() != null))
                    staff.setShowTimeSignatureForEmptyFirstStaff(true);
                else
                    staff.setShowTimeSignatureForEmptyFirstStaff(false);

                NoteTrack track = song.getTracks().get(trackIndex);

                staff.setTrack(track);
                {
                    staff.setInstrument(track.getInstrument());
                    staff.setStaffClef(track.getClef());
                    staff.setTimeSignature(song.getTimeSignature());
                    staff.setTone(track.getTone());
                }
                staff.setTwoLayerMode(track.isTwoLayerMode());

                // Stays null for the forced empty column, so that staff's render info is cleared.
                MusicStaffRenderInfo staffRenderInfo = null;
                if (i < listMeasureColumnRenderInfos.size()) {
                    staffRenderInfo = trackRenderInfos.get(trackIndex);
                    if (trackIndex == 0)
                        staff.setMeasureLineNumber(measureIndexOfColumn + 1);
                    else
                        staff.setMeasureLineNumber(-1);

                    // remember whether the last note stop of each layer opens a slur into the next system
                    {
                        // Takes the staff's last measure and, in each layer, the last render info
                        // that has a note stop. The flag records whether the song's next note stop
                        // after it is slurred, and it stays false when there is no next note stop.
                        MeasureRenderInfo mri = staffRenderInfo.getMeasureRenderInfos().get(staffRenderInfo.getMeasureRenderInfos().size() - 1);
                        boolean slurred = false;
                        for (int j = mri.getNoteStopRenderInfos().size()-1; j>= 0; j--) {
                            NoteStopRenderInfo nsri = mri.getNoteStopRenderInfos().get(j);
                            if (nsri.getNoteStop() == null)
                                continue;
                            NoteStop nextNoteStop = song.getNoteStopAfterNoteStop(nsri.getNoteStop());
                            if (nextNoteStop != null)
                                slurred = nextNoteStop.isSlurred();
                            break;
                        }
                        staffRenderInfo.setLastNoteStopLayer1OpenSlurred(slurred);

                        slurred = false;
                        for (int j = mri.getNoteStopRenderInfos2().size()-1; j>= 0; j--) {
                            NoteStopRenderInfo nsri = mri.getNoteStopRenderInfos2().get(j);
                            if (nsri.getNoteStop() == null)
                                continue;
                            NoteStop nextNoteStop = song.getNoteStopAfterNoteStop(nsri.getNoteStop());
                            if (nextNoteStop != null)
                                slurred = nextNoteStop.isSlurred();
                            break;
                        }
                        staffRenderInfo.setLastNoteStopLayer2OpenSlurred(slurred);
                    }
                }
                staff.setSongFormat(song.getSongFormat());

                staff.getSongStaff().setMusicStaffRenderInfo(staffRenderInfo);

                // Connectors are drawn above each track except the first and below each track
                // except the last, joining the staves of one column.
                staff.setDrawAboveStaffConnector(trackIndex > 0);
                staff.setDrawBelowStaffConnector(trackIndex < numOfTracks - 1);

                staff.setVisibility(View.VISIBLE);
                staff.invalidate();
            }

            // Builds the left panel one row at a time. trackIndex advances by 2 when a grand-staff
            // pair shares one brace row and by 1 otherwise.
            for (int trackIndex = 0; trackIndex < numOfTracks; ) {
                int staffIndex = i * numOfTracks + firstStaffIndex + trackIndex;  // index of current staff
                boolean firstStaff = staffIndex < numOfTracks;

                // staff name and brace
                LinearLayout lineLayout = new LinearLayout(ApplicationData.appContext);
                LinearLayout.LayoutParams staffIndicatorLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lineLayout.setGravity(Gravity.LEFT);
                instrumentNamesAndBracesContainer.addView(lineLayout, staffIndicatorLineParams);

                UIMusicStaff staff = musicStaves.get(staffIndex);
                NoteTrack track1 = song.getTracks().get(trackIndex);
                NoteTrack track2 = null;
                if (trackIndex < numOfTracks - 1)
                    track2 = song.getTracks().get(trackIndex+1);
                // Pixel heights: a staff height of 100 at density 2 gives 400 for the pair and 200
                // for one staff.
                int doubleStaveHeight = (int)(song.getSongFormat().getStaffHeight() * 2 * ApplicationData.density);
                int staveHeight = (int)(song.getSongFormat().getStaffHeight() * ApplicationData.density);
                // A pair is drawn with a brace when the track's instrument uses a grand clef, the
                // track is not an accompaniment, and the next track has the same instrument and is
                // an accompaniment.
                if (MusicInstruments.useGrandClef(track1.getInstrument())
                        && !track1.isAccompany()
                        && track2 != null
                        && track2.getInstrument() == track1.getInstrument()
                        && track2.isAccompany()) {
                    if (song.isShowTrackNames() && !staffLabelNamesMapping.containsKey(staff)) {
                        int staffNameWidth = 0;
                        // The name width comes from SongDetailActivity's static key indices:
                        // firstKeyIndex for the first column and lastKeyIndex for later ones.
                        if (firstStaff)
                            staffNameWidth = SongDetailActivity.firstKeyIndex;
                        else
                            staffNameWidth = SongDetailActivity.lastKeyIndex;
                        LinearLayout totalNameBraceLine = new LinearLayout(ApplicationData.appContext);
                        lineLayout.addView(totalNameBraceLine, new LinearLayout.LayoutParams(staffNameWidth, doubleStaveHeight));

                        TextView label = new TextView(ApplicationData.appContext);
                        label.setTypeface(staffNameFont);
                        LinearLayout.LayoutParams lable_lp = new LinearLayout.LayoutParams(staffNameWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        String name = "";
                        // The first column shows the full instrument name, later columns the
                        // abbreviated one.
                        if (firstStaff)
                            name = MusicInstruments.getInstrumentName(track1.getInstrument());
                        else
                            name = MusicInstruments.getInstrumentAbbreviatedName(track1.getInstrument());
                        label.setText(name);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, staffNameFontSize);
                        label.setTextColor(Color.BLACK);
                        label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        totalNameBraceLine.addView(label, lable_lp);

                        staffLabelNamesMapping.put(staff, label);
                    }

                    if (!staffLabelBracesMapping.containsKey(staff)) {
                        VerticalPaddingTextView label = new VerticalPaddingTextView(ApplicationData.appContext);
                        // The brace label is narrowed by the padding and given the same amount as
                        // right margin, so the row width stays keyboardWidthRight.
                        int labelPadding = (int)(LYRIC_BOX_PADDING * SongDetailActivity.density);
                        LinearLayout.LayoutParams lable_lp = new LinearLayout.LayoutParams(SongDetailActivity.keyboardWidthRight - labelPadding, doubleStaveHeight);
                        label.setText(MusicStaffFontFactory.getInstance().getStaffBraceAscii(staveHeight)+"");
                        label.setTypeface(fontStaffBrace);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, staffBraceFontSize);
                        label.setTextColor(Color.BLACK);
                        label.setGravity(Gravity.CENTER);
                        label.verticalOffset = calculateBracePaddingTop(song.getSongFormat().getStaffHeight(), doubleStaveHeight);
                        lable_lp.rightMargin = labelPadding;
                        lineLayout.addView(label, lable_lp);

                        staffLabelBracesMapping.put(staff, label);
                    }
                    trackIndex += 2;
                } else {
                    if (song.isShowTrackNames() && !staffLabelNamesMapping.containsKey(staff)) {
                        int staffNameWidth = 0;
                        if (firstStaff)
                            staffNameWidth = SongDetailActivity.firstKeyIndex;
                        else
                            staffNameWidth = SongDetailActivity.lastKeyIndex;
                        // A single staff draws no brace, so its name label also takes the brace
                        // column's width.
                        staffNameWidth += SongDetailActivity.keyboardWidthRight;

                        LinearLayout totalNameBraceLine = new LinearLayout(ApplicationData.appContext);
                        lineLayout.addView(totalNameBraceLine, new LinearLayout.LayoutParams(staffNameWidth, staveHeight));

                        TextView label = new TextView(ApplicationData.appContext);
                        label.setTypeface(staffNameFont);
                        String name = "";
                        if (firstStaff)
                            name = MusicInstruments.getInstrumentName(track1.getInstrument());
                        else
                            name = MusicInstruments.getInstrumentAbbreviatedName(track1.getInstrument());
                        name += " ";
                        label.setText(name);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, staffNameFontSize);
                        label.setTextColor(Color.BLACK);
                        label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        LinearLayout.LayoutParams lable_lp = new LinearLayout.LayoutParams(staffNameWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        lable_lp.gravity = Gravity.LEFT;
                        totalNameBraceLine.addView(label, lable_lp);

                        staffLabelNamesMapping.put(staff, label);
                    }
                    trackIndex++;
                }
            }
        }

        // display chords, dynamics and fingers for the rendered staves
        if (songDetailActivity != null) {
            // chord is displayed first
            for (int i=firstStaffIndex; i<firstStaffIndex + numOfTracks * numOfStaffColumns; i++) {
                // Labels are placed only on the detail screen and only for staves of the columns
                // just laid out, from firstStaffIndex up to firstStaffIndex + track count * column
                // count - 1.
                showChordsForStaffIndex(i);
                showDynamicsForStaffIndex(i);
                if (songDetailActivity.originalKeySignature == songDetailActivity.currentSong.keySignature)  // fingers are hidden for transposed songs
                    showFingersForStaffIndex(i);
                // Note names appear only in a single-track song whose genre is exactly "lesson".
                if (song.getTracks().size() == 1 && "lesson".equals(song.getGenre())) {
                    showNoteNamesForStaffIndex(i);
                }
            }
        }
    }

    /**
     * Scans from the last column backwards and returns the first one whose start measure is at or
     * before measureIndex. Example: starts [0, 4, 9] and measure 6 give column 1. An empty table
     * or a measure before every start gives 0.
     */
    private int getStaffColumnIndexContainingMeasureIndex(int measureIndex) {
        for (int i=staffColumnMeasureIndexs.size()-1; i>=0; i--) {
            int mi = staffColumnMeasureIndexs.get(i);
            if (mi <= measureIndex)
                return i;
        }

        return 0;
    }

    /**
     * Flat index of the first track's staff in that column; for example column 2 with 3 tracks
     * gives 6.
     */
    public int getStaffIndexContainingMeasureIndex(int measureIndex) {
        int staffColumnIndex = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        return staffColumnIndex * song.getTracks().size();
    }

    /**
     * height is not used. For example, doubleStaveHeight 400 gives -200.
     */
    private float calculateBracePaddingTop(float height, int doubleStaveHeight) {
        return -0.5f * doubleStaveHeight;
    }

    /**
     * Does nothing when no staff holds the note stop. getStaffContainingNoteStop does not search
     * grace note stops.
     */
    private void scrollToNoteStop(NoteStop noteStop) {
        UIMusicStaff staff = getStaffContainingNoteStop(noteStop);
        if (staff != null) {
            int x = (int) staff.getXForNoteStop(noteStop);
            songDetailActivity.currentSelection.scrollToX(x);
        }
    }

    /**
     * Two-step range selection. The first touch sets selectedNoteStop and shows the single
     * indicator; a later touch with select set keeps it, stores the second end and shows the
     * section between their x positions. A touch between note stops clears both.
     */
    public void processTouchAtXCoordinate(float x, int staffIndex, boolean select) {
        UIMusicStaff staff = musicStaves.get(staffIndex);
        NoteStop noteStop = staff.getNoteStopAtXCoordinate(x);
        if (noteStop != null) {
            if (selectedNoteStop != null && select) {
                selectedNoteStop2 = noteStop;

                float x1 = staff.getXForNoteStop(selectedNoteStop);
                float x2 = staff.getXForNoteStop(selectedNoteStop2);

                songDetailActivity.showSelectedNotesSection((int)x1, (int)x2);
            } else {
                selectedNoteStop = noteStop;
                selectedNoteStop2 = null;

                songDetailActivity.hideSelectedNotesSection();
                float xCoordinate = staff.getXForNoteStop(selectedNoteStop);
                songDetailActivity.showSelectedNoteIndicator((int)xCoordinate);
            }
        } else {
            selectedNoteStop = null;
            selectedNoteStop2 = null;
            songDetailActivity.hideSelectedNotesSection();
        }
    }

    public void resetSelectedNoteStop() {
        selectedNoteStop = null;
        selectedNoteStop2 = null;
    }

    /**
     * index counts note stop columns in the first laid-out staff column, and indexes past the list
     * end are ignored. The float x is cut to an int before the indicator and the scroll use it.
     */
    public void highlightNoteStopColumnIndex(int index) {
        if (index >= noteStopColumnRenderPositions.size())
            return;
        float x = noteStopColumnRenderPositions.get(index).intValue();
        songDetailActivity.showPlayingIndicator((int)x);
        songDetailActivity.currentSelection.scrollToX((int) x);
    }

    /**
     * Returns a new list, so callers can change it without touching the mapping.
     */
    private List<EditText> getAllLyricBoxesForStaffIndex(int staffIndex) {
        List<EditText> lyricBoxes = new ArrayList<>();

        UIMusicStaff staff = musicStaves.get(staffIndex);
        if (staffLyricBoxesMapping.containsKey(staff))
            lyricBoxes.addAll(staffLyricBoxesMapping.get(staff));

        return lyricBoxes;
    }

    /**
     * Places one chord label above each note stop that has a chord and removes the label of one
     * that lost it. The staff's note stop list and render position list are read in parallel,
     * index by index.
     */
    private void showChordsForStaffIndex(int staffIndex) {
        UIMusicStaff staff = musicStaves.get(staffIndex);
        int trackIndex = staffIndex % song.getTracks().size();
        NoteTrack track = song.getTracks().get(trackIndex);

        List<NoteStop> notestops = staff.getSongStaff().getNoteStops();
        List<Float> noteStopRenderPositions = staff.getSongStaff().getNoteStopRenderPositions();
        for (int i = 0; i < noteStopRenderPositions.size(); i++) {
            NoteStop noteStop = notestops.get(i);
            if (noteStop.getChord() == null)
                if (noteStopChordLabelMapping.containsKey(noteStop)) {
                    TextView lable = noteStopChordLabelMapping.get(noteStop);
                    tracksContainer.removeView(lable);
                    noteStopChordLabelMapping.remove(noteStop);
                    continue;
                } else
                    continue;

            // Chord x is the note stop's render x plus the padding; showChordForNoteStopAtLocation
            // then centres the text on it.
            int noteStopX = (int)(noteStopRenderPositions.get(i) + LYRIC_BOX_PADDING * ApplicationData.density);
            float notetopY = staff.getTopYForNoteStop(noteStop);
            // Keeps the label at least MIN_CHORD_STAFF_DISTANCE above the staff top for low notes.
            // With staff top 40 at density 2, any note top below 30 is raised to 30.
            if (notetopY > staff.getSongStaff().getStaffYTop() - MIN_CHORD_STAFF_DISTANCE * ApplicationData.density) {
                notetopY = staff.getSongStaff().getStaffYTop() - MIN_CHORD_STAFF_DISTANCE * ApplicationData.density;
            }

            // Labels stack upward: 10 dp more for a comment, 18 dp for the chord and 10 dp more
            // for a finger drawn on top. At density 2 with note top 30, a comment and a finger,
            // this gives 30 - 20 - 36 - 20 = -46.
            if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
                notetopY -= 10 * ApplicationData.density;
            }

            float chordY = notetopY - 18 * ApplicationData.density;
            if (isShowFingerOnTop(track, noteStop)) {
                chordY -= 10 * ApplicationData.density;
            }

            // Moves y from staff coordinates into tracks-container coordinates.
            chordY += ((RelativeLayout.LayoutParams) staff.getLayoutParams()).topMargin;
            showChordForNoteStopAtLocation(noteStop, noteStopX, (int)chordY);
        }
    }

    /**
     * Matches the case where showFingersForStaffIndex draws a finger above a note: detail screen,
     * untransposed key, non-accompaniment track, and a single note with a non-empty finger.
     */
    private boolean isShowFingerOnTop(NoteTrack track, NoteStop noteStop) {
        if (songDetailActivity != null && songDetailActivity.originalKeySignature == songDetailActivity.currentSong.keySignature && !track.isAccompany()) {
            if (noteStop.getNotes().size() == 1) {
                SingleNote singleNote = noteStop.getNotes().get(0);
                if (singleNote.getFinger() != null && singleNote.getFinger().length() > 0)
                    return true;
            }
        }

        return false;
    }

    /**
     * One label per note stop, created once, added back to the container whenever it was
     * detached, and then moved and re-texted.
     */
    private void showChordForNoteStopAtLocation(NoteStop noteStop, int x, int y) {
        TextView chordLable;
        if (noteStopChordLabelMapping.containsKey(noteStop)) {
            chordLable = noteStopChordLabelMapping.get(noteStop);
            if (chordLable.getParent() == null)
                tracksContainer.addView(chordLable);
        } else {
            chordLable = new TextView(ApplicationData.appContext);
            chordLable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, chordFontSize);
            chordLable.setTextColor(Color.BLACK);
            chordLable.setTypeface(chordFont);
            chordLable.setGravity(Gravity.CENTER);

            noteStopChordLabelMapping.put(noteStop, chordLable);
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tracksContainer.addView(chordLable, relativeParams);
        }
        if (chordLable != null) {
            String chordString = noteStop.getChord().toString();
            chordLable.setText(chordString);
            // Centres the label on x: x moves left by half the text width measured at the pixel
            // font size, so a 40 px text moves it 20 px. The height is fixed at 16 dp.
            int textWidth = TextUtils.getTextWidth(chordString,
                    chordFontSize * ApplicationData.density);
            float height = 16 * ApplicationData.density;
            x -= textWidth / 2;

            // The params object is edited in place, so a kept label is moved without new params
            // being set.
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) chordLable.getLayoutParams();
            relativeParams.leftMargin = x;
            relativeParams.topMargin = y;
            relativeParams.height = (int)height;
        }
    }

    /**
     * Skips GONE staves. Places one dynamics label below each note stop with dynamics and removes
     * labels of note stops set back to DYNAMICS_NONE.
     */
    private void showDynamicsForStaffIndex(int staffIndex) {
        UIMusicStaff staff = musicStaves.get(staffIndex);
        if (staff.getVisibility() == View.GONE)
            return;
        {
            List<NoteStop> notestops = staff.getSongStaff().getNoteStops();
            List<Float> noteStopRenderPositions = staff.getSongStaff().getNoteStopRenderPositions();
            for (int i = 0; i < noteStopRenderPositions.size(); i++) {
                NoteStop noteStop = notestops.get(i);
                Dynamics dynamics = noteStop.getDynamics();
                if (dynamics == Dynamics.DYNAMICS_NONE)
                    if (noteStopDynamicsLabelMapping.containsKey(noteStop)) {
                        TextView lable = noteStopDynamicsLabelMapping.get(noteStop);
                        tracksContainer.removeView(lable);
                        noteStopDynamicsLabelMapping.remove(noteStop);
                        continue;
                    } else
                        continue;

                int noteStopX = (int)(noteStopRenderPositions.get(i).floatValue());

                // Starts at the staff's top margin plus one staff height, then moves up 20 dp
                // without lyrics or 10 dp with them, and 15 dp more for an 8vb sign. At density 2
                // with top margin 100 and staff height 100, that is 300 - 40 = 260 without lyrics.
                float staffBottom = ((RelativeLayout.LayoutParams) staff.getLayoutParams()).topMargin + (int)(song.getSongFormat().getStaffHeight() * ApplicationData.density);
                if (notestops.get(i).getLyrics().size() == 0) {
                    staffBottom = (int)(staffBottom - 20 * ApplicationData.density);
                } else {
                    staffBottom = (int)(staffBottom - 10 * ApplicationData.density);
                }

                if (notestops.get(i).getOctaveSign() == OctaveSign.O8VB)
                    staffBottom -= 15 * ApplicationData.density;  // leaves space for octave sign

                showDynamicsForNoteStopAtLocation(notestops.get(i), noteStopX, (int)staffBottom);
            }
        }
    }

    private void showDynamicsForNoteStopAtLocation(NoteStop tmpNote, int x, int y) {
        TextView dynamicsLabel;
        // Font size follows the song's staff size. Each call builds fresh layout params, so a kept
        // label is moved by replacing its params.
        float dynamicsFontSize = MusicStaffFontFactory.getInstance().getDynamicsFontSizeOfStaffSize(song.getSongFormat().getStaffSize());
        if (noteStopDynamicsLabelMapping.containsKey(tmpNote)) {
            dynamicsLabel = noteStopDynamicsLabelMapping.get(tmpNote);
            if (dynamicsLabel.getParent() == null)
                tracksContainer.addView(dynamicsLabel);
        } else {
            dynamicsLabel = new TextView(ApplicationData.appContext);
            dynamicsLabel.setTypeface(dynamicFont);
            dynamicsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dynamicsFontSize);
            dynamicsLabel.setBackgroundColor(Color.TRANSPARENT);
            dynamicsLabel.setTextColor(Color.BLACK);
            dynamicsLabel.setGravity(Gravity.CENTER);

            noteStopDynamicsLabelMapping.put(tmpNote, dynamicsLabel);
            tracksContainer.addView(dynamicsLabel);
        }

        if (dynamicsLabel != null) {
            String dynamicsString = MusicTheoryHelper.getStringForDynamics(tmpNote.getDynamics());
            dynamicsLabel.setText(dynamicsString);
            {
                // set left and top margin
                int textWidth = TextUtils.getTextWidth(dynamicsLabel.getText().toString(),
                        dynamicsFontSize * ApplicationData.density);
                // Centres on x and adds 3 dp. For example, a 30 px text at density 2 gives x - 15
                // + 6.
                x = (int)(x - textWidth / 2 + 3 * ApplicationData.density);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                dynamicsLabel.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Adds a new label for each non-rest note stop with exactly one note. These labels are not
     * kept anywhere, so within renderFromColumnStaffIndex the earlier removeAllViews keeps them
     * from piling up.
     */
    private void showNoteNamesForStaffIndex(int staffIndex) {

        UIMusicStaff staff = musicStaves.get(staffIndex);
        int trackIndex = staffIndex % song.getTracks().size();
        NoteTrack track = song.getTracks().get(trackIndex);

        // The label's bottom edge lands at the staff's top margin plus one staff height, because
        // its topMargin subtracts the 15 dp label height from that value.
        int staffTopY = ((RelativeLayout.LayoutParams) staff.getLayoutParams()).topMargin + (int)(song.getSongFormat().getStaffHeight() * ApplicationData.density);
        int height = (int)(15 * ApplicationData.density);

        List<NoteStop> notestops = staff.getSongStaff().getNoteStops();
        List<Float> noteStopRenderPositions = staff.getSongStaff().getNoteStopRenderPositions();
        for (int i = 0; i < noteStopRenderPositions.size(); i++) {
            NoteStop noteStop = notestops.get(i);
            if (noteStop.isRestStop())
                continue;

            // note names are shown only for single notes
            if (noteStop.getNotes().size() != 1)
                continue;

            // The name is read as in G clef, whatever the track's clef.
            String noteString = noteStop.getNotes().get(0).getNoteName(Clef.G);

            TextView label = new TextView(ApplicationData.appContext);
            label.setText(noteString);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, noteNameFontSize);
            label.setTextColor(Color.BLACK);
            label.setTypeface(fingerFont);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, noteNameFontSize);
            label.setGravity(Gravity.CENTER);

            // set left and top margin
            int textWidth = TextUtils.getTextWidth(noteString,
                    noteNameFontSize * ApplicationData.density);
            // The width gets 2 dp of slack, and the label starts a third of its width left of the
            // note x. For example, a 30 px width starts 10 px left.
            textWidth += (int)(2 * SongDetailActivity.density);
            int leftMargin = (int) noteStopRenderPositions.get(i).floatValue() - textWidth / 3;
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(textWidth, height);
            relativeParams.leftMargin = leftMargin;
            relativeParams.topMargin = staffTopY - height;
            tracksContainer.addView(label, relativeParams);
        }
    }

    /**
     * Accompaniment tracks put fingers 3 dp below the note stop's bottom; other tracks put them 16
     * dp above the clamped note top. Note stops with more than one note get no finger label, and
     * each label is a new view.
     */
    private void showFingersForStaffIndex(int staffIndex) {
        UIMusicStaff staff = musicStaves.get(staffIndex);
        int trackIndex = staffIndex % song.getTracks().size();
        NoteTrack track = song.getTracks().get(trackIndex);

        float currentTrackTopY = ((RelativeLayout.LayoutParams) staff.getLayoutParams()).topMargin;
        int height = (int)(13 * ApplicationData.density);

        List<NoteStop> notestops = staff.getSongStaff().getNoteStops();
        List<Float> noteStopRenderPositions = staff.getSongStaff().getNoteStopRenderPositions();
        for (int i = 0; i < noteStopRenderPositions.size(); i++) {
            NoteStop noteStop = notestops.get(i);

            float notetopY;
            if (track.isAccompany()) {
                notetopY = staff.getBottomYForNoteStop(noteStop);
                notetopY += 3 * ApplicationData.density;
            } else {
                notetopY = staff.getTopYForNoteStop(noteStop);
                if (notetopY > staff.getSongStaff().getStaffYTop() - MIN_CHORD_STAFF_DISTANCE * ApplicationData.density) {
                    notetopY = staff.getSongStaff().getStaffYTop() - MIN_CHORD_STAFF_DISTANCE * ApplicationData.density;
                }
                notetopY -= 16 * ApplicationData.density;  // from note top to finger top
            }

            if (noteStop.getNotes().size() > 1)
                continue;

            for (int j = 0; j < noteStop.getNotes().size(); j++) {
                SingleNote singleNote = noteStop.getNotes().get(j);
                String fingerString = singleNote.getFinger();
                if (fingerString == null || fingerString.length() == 0)
                    continue;

                TextView label = new TextView(ApplicationData.appContext);
                label.setText(singleNote.getFinger());
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fingerFontSize);
                label.setTextColor(Color.BLACK);
                label.setTypeface(fingerFont);
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fingerFontSize);
                label.setGravity(Gravity.CENTER);

                // set left and top margin
                int textWidth = TextUtils.getTextWidth(singleNote.getFinger(),
                        fingerFontSize * ApplicationData.density);
                textWidth += (int)(2 * SongDetailActivity.density);
                int leftMargin = (int)(noteStopRenderPositions.get(i).floatValue());
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(textWidth, height);
                relativeParams.leftMargin = leftMargin;
                // notetopY is in staff coordinates; adding the staff's top margin moves it into
                // the container.
                relativeParams.topMargin = (int)(currentTrackTopY + notetopY);
                tracksContainer.addView(label, relativeParams);
            }
        }
    }

    /**
     * staffIndex is not used, so every staff gets the same pixel height.
     */
    private int calculateStaffHeight(int staffIndex) {
        return (int)(song.getSongFormat().getStaffHeight() * ApplicationData.density);
    }

    /**
     * Searches both layers and the grace note stops. A miss returns 0, the same value as a hit on
     * staff 0.
     */
    private int getStaffIndexContainingNoteStop(NoteStop noteStop) {
        for (int i = 0; i < musicStaves.size(); i++) {
            UIMusicStaff staff = musicStaves.get(i);
            if (staff.getSongStaff().getNoteStops().contains(noteStop) || staff.getSongStaff().getNoteStops2().contains(noteStop)
                    || staff.getSongStaff().getGraceNoteStops().contains(noteStop)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Unlike getStaffIndexContainingNoteStop, this does not search grace note stops and returns
     * null on a miss.
     */
    public UIMusicStaff getStaffContainingNoteStop(NoteStop noteStop) {
        for (int i = 0; i < musicStaves.size(); i++) {
            UIMusicStaff staff = musicStaves.get(i);
            if (staff.getSongStaff().getNoteStops().contains(noteStop) || staff.getSongStaff().getNoteStops2().contains(noteStop)) {
                return staff;
            }
        }

        return null;
    }

    public void scrollToPlayingNoteStop(boolean changeStaff) {
        // Holds the playing list's lock while the x is read. Scrolling happens only when
        // changeStaff is false.
        synchronized (playingNoteStops) {
            if (!changeStaff) {
                int x = getXCoordinateOfPlayingNoteStop();
                songDetailActivity.currentSelection.scrollToX(x);
            }
        }
    }

    /**
     * Returns 0 when nothing is playing or the playing note stop is on no staff.
     */
    private int getXCoordinateOfPlayingNoteStop() {
        int x = 0;
        if (playingNoteStops != null) {
            NoteStop noteStop = findNonEmptyPlayingNoteStop();
            if (noteStop != null) {
                UIMusicStaff staff = getStaffContainingNoteStop(noteStop);
                if (staff != null)
                    x = (int) staff.getXForNoteStop(noteStop);
            }
        }

        return x;
    }

    public int getXCoordinateOfSelectedNoteStop() {
        int x = 0;
        UIMusicStaff staff = getStaffContainingNoteStop(selectedNoteStop);
        if (staff != null)
            x = (int) staff.getXForNoteStop(selectedNoteStop);

        return x;
    }

    /**
     * Goes through all tracks and keeps the x from the last track that has the measure. It uses
     * the first note stop of layer 1, or of layer 2 when layer 1 is empty.
     */
    public int getXCoordinateOfMeasureIndex(int measureIndex) {
        int x = 0;
        for (int i=0; i<song.getTracks().size(); i++) {
            NoteTrack track = song.getTracks().get(i);
            if (track.getMeasures().size() > measureIndex) {
                Measure measure = track.getMeasures().get(measureIndex);
                List<NoteStop> noteStops = measure.getNoteStops().size() > 0? measure.getNoteStops() : measure.getNoteStops2();
                NoteStop noteStop = noteStops.get(0);
                UIMusicStaff staff = getStaffContainingNoteStop(noteStop);
                if (staff != null)
                    x = (int) staff.getXForNoteStop(noteStop);
            }
        }

        return x;
    }

    /**
     * Same search as findNonEmptyPlayingNoteStop, but done under the list lock. The result is the
     * first-track staff of the column holding that note stop's measure, or 0.
     */
    private int getPlayingStaffIndex() {
        int staffIndex = 0;
        if (playingNoteStops != null) {
            synchronized (playingNoteStops) {
                NoteStop noteStop = null;
                for (NoteStop ns : playingNoteStops) {
                    if (ns == null)
                        continue;

                    // A two-layer stop is unpacked: its first note stop is used when it has notes,
                    // and the second only otherwise.
                    if (!(ns instanceof TwoLayerNoteStop) && ns.getNotes().size() > 0) {
                        noteStop = ns;
                        break;
                    } else if (ns instanceof TwoLayerNoteStop) {
                        TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) ns;
                        if (twoLayerNoteStop.getNoteStops().get(0) instanceof NoteStop && ((NoteStop) twoLayerNoteStop.getNoteStops().get(0)).getNotes().size() > 0) {
                            noteStop = (NoteStop) twoLayerNoteStop.getNoteStops().get(0);
                            break;
                        } else if (twoLayerNoteStop.getNoteStops().get(1) instanceof NoteStop && ((NoteStop) twoLayerNoteStop.getNoteStops().get(1)).getNotes().size() > 0) {
                            noteStop = (NoteStop) twoLayerNoteStop.getNoteStops().get(1);
                            break;
                        }
                    }
                }
                if (noteStop != null) {
                    Measure measure = song.getMeasureContainingNoteStop(noteStop);
                    staffIndex = song.getMeasureIndex(measure);
                    staffIndex = getStaffColumnIndexContainingMeasureIndex(staffIndex) * song.getTracks().size();
                }
            }
        }

        return staffIndex;
    }

    /**
     * Clears the note selection on every staff and redraws only the staves that were marked
     * selected.
     */
    private void clearRenderStateForSelectedNoteStops() {
        for (UIMusicStaff staff : musicStaves) {
            staff.updateSelectedNoteStops(null);
            if (staff.isStaffSelected()) {
                staff.setStaffSelected(false);
                staff.invalidate();
            }
        }
    }

    private void updateRenderStateForSelectedStaff() {
        // update note selection
        for (UIMusicStaff staff : musicStaves) {
            // Gives the renderer's own list objects to every staff; only selectedStaff is
            // invalidated here.
            staff.updateSelectedMeasure(selectedMeasure);
            staff.updateSelectedNoteStops(selectedNoteStops);
            staff.updateSelectedGraceNoteStops(selectedGraceNoteStops);
        }
        if (selectedStaff != null) {
            selectedStaff.invalidate();
        }
    }

    /**
     * Dividing and then multiplying by the track count rounds a flat index down to its column's
     * first staff; staff 5 with 2 tracks gives 4. The cursor is hidden first and shown again at
     * the note stop's x plus staffX only when a playing note stop was found.
     */
    private void updateRenderStateForPlayingNoteStops() {
        NoteStop noteStop = findNonEmptyPlayingNoteStop();
        int staffIndex = -1;
        int x = 0; // x coordinate of the playing mask
        {
            if (noteStop != null) {
                int trackIndex = getStaffIndexContainingNoteStop(noteStop);
                staffIndex = trackIndex/song.getTracks().size()*song.getTracks().size();

                x = (int)(musicStaves.get(trackIndex).getXForNoteStop(noteStop) + staffX);
            }
        }

        songDetailActivity.cursorView.setVisibility(View.GONE);
        if (staffIndex != -1) {
            ((RelativeLayout.LayoutParams) songDetailActivity.cursorView.getLayoutParams()).leftMargin = x;
            songDetailActivity.cursorView.setVisibility(View.VISIBLE);
        }
    }

    private NoteStop findNonEmptyPlayingNoteStop() {
        NoteStop noteStop = null;
        // find if there are notes in the pair

        List<NoteStop> playingNoteStopsCopied = new ArrayList<>();
        // Iterates over a snapshot rather than the live list. Returns the first entry with notes,
        // unpacking two-layer stops, or null.
        playingNoteStopsCopied.addAll(playingNoteStops);
        for (NoteStop ns : playingNoteStopsCopied) {
            if (ns == null)
                continue;

            if (!(ns instanceof TwoLayerNoteStop) && ns.getNotes().size() > 0) {
                noteStop = ns;
                break;
            } else if (ns instanceof TwoLayerNoteStop) {
                TwoLayerNoteStop twoLayerNoteStop = (TwoLayerNoteStop) ns;
                if (twoLayerNoteStop.getNoteStops().get(0) != null && ((NoteStop) twoLayerNoteStop.getNoteStops().get(0)).getNotes().size() > 0) {
                    noteStop = (NoteStop) twoLayerNoteStop.getNoteStops().get(0);
                    break;
                } else if (twoLayerNoteStop.getNoteStops().get(1) != null && ((NoteStop) twoLayerNoteStop.getNoteStops().get(1)).getNotes().size() > 0) {
                    noteStop = (NoteStop) twoLayerNoteStop.getNoteStops().get(1);
                    break;
                }
            }
        }

        return noteStop;
    }

    /**
     * Lays out again from the staff column holding the measure, then scrolls to its first layer-1
     * note stop if there is one.
     */
    public void refreshlayoutWhenEditingMeasure(Measure measure) {
        int measureIndex = song.getMeasureIndex(measure);
        int staffColumnIndex = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        // refresh layout from measure index
        renderFromColumnStaffIndex(staffColumnIndex);

        if (measure.getNoteStops().size() > 0)
            scrollToNoteStop(measure.getNoteStops().get(0));
    }

    public void refreshLayoutWhenEditingNoteStop(NoteStop noteStop) {
        Measure measure = song.getMeasureContainingNoteStop(noteStop);
        int measureIndex = song.getMeasureIndex(measure);
        // Looking up the previous measure's column means that an edit in the first measure of a
        // column also lays out the column before it. For example, editing measure 4 looks up
        // measure 3.
        measureIndex = measureIndex > 0 ? measureIndex - 1 : measureIndex;  // start updating from the previous measure
        int staffColumnIndex = getStaffColumnIndexContainingMeasureIndex(measureIndex);

        // update note selection
        selectedNoteStops.clear();
        // The staves are told the selection is empty before the layout. The edited note stop then
        // becomes the only selection, and the layout's helper receives that list.
        updateRenderStateForSelectedStaff();
        selectedNoteStops.add(noteStop);

        // refresh layout from measure index
        renderFromColumnStaffIndex(staffColumnIndex);

        scrollToNoteStop(noteStop);
    }

    public void refreshLayoutWhenEditingNoteStops(List<NoteStop> noteStops) {
        // Expects a non-empty list. Layout restarts at the column of the first note stop's
        // measure, and the whole list becomes the selection.
        Measure measure = song.getMeasureContainingNoteStop(noteStops.get(0));
        int measureIndex = song.getMeasureIndex(measure);
        int staffColumnIndex = getStaffColumnIndexContainingMeasureIndex(measureIndex);

        // update note selection
        selectedNoteStops.clear();
        updateRenderStateForSelectedStaff();
        selectedNoteStops.addAll(noteStops);

        // refresh layout from measure index
        renderFromColumnStaffIndex(staffColumnIndex);

        scrollToNoteStop(noteStops.get(0));
    }

    /**
     * Replaces the last selected note stop (or the last selected grace note stop) with the given note stop.
     * @param noteStop the new note stop
     */
    public void replaceNoteStop(NoteStop noteStop) {
        // Does nothing without a selection, and the normal selection takes priority over the grace
        // selection.
        if (selectedNoteStops.size() > 0 || selectedGraceNoteStops.size() > 0) {
            List<NoteStop> selectedNotes = selectedNoteStops.size() > 0? selectedNoteStops : selectedGraceNoteStops;
            NoteStop oldNoteStop = selectedNotes.get(selectedNotes.size() - 1);
            int trackIndex = song.getTrackIndexContainingNoteStop(oldNoteStop);
            int lyricLines = song.getNumberOfLyricLinesOfTrackIndex(trackIndex);

            // Appends one empty lyric per lyric line of the track, so 2 lyric lines add two empty
            // strings. Rests and grace notes are left unchanged.
            if (!noteStop.isRestStop() && !noteStop.isGraceNote()) {
                for (int i=0; i<lyricLines; i++)
                    noteStop.getLyrics().add("");
            }

            Command command = new ReplaceSingleNotesCommand(this, oldNoteStop, noteStop);
            command.execute();
            addCommand(command);
        }
    }

    public void executeAddSingleNotesCommand(AddSingleNotesCommand cmd) {
        // Adds the command's notes to its note stop, then lays out again and selects that note
        // stop. The undo removes the same SingleNote objects.
        cmd.getNoteStop().getNotes().addAll(cmd.getNotes());
        refreshLayoutWhenEditingNoteStop(cmd.getNoteStop());
    }

    public void undoAddSingleNotesCommand(AddSingleNotesCommand cmd) {
        cmd.getNoteStop().getNotes().removeAll(cmd.getNotes());
        refreshLayoutWhenEditingNoteStop(cmd.getNoteStop());
    }


    /**
     * Adds the given notes into the last selected note stop. Notes already contained in that note stop are skipped.
     * @param notes notes to be added
     */
    public void addSingNotes(List<SingleNote> notes) {
        // Notes whose index the target note stop already holds are skipped, and no command is
        // built when all of them were duplicates.
        if (selectedNoteStops.size() > 0) {
            NoteStop lastNoteStop = selectedNoteStops.get(selectedNoteStops.size() - 1);

            List<SingleNote> notesToBeAdded = new ArrayList<>();
            for (SingleNote note : notes) {
                if (lastNoteStop.containNoteIndex(note.getIndex()))
                    continue;
                notesToBeAdded.add(note);
            }
            // notes to be added
            if (notesToBeAdded.size() > 0) {
                Command command = new AddSingleNotesCommand(this, notesToBeAdded, lastNoteStop);
                command.execute();
                addCommand(command);
            }
        }
    }

    /**
     * @param notestops the list of notestops to be added
     */
    public void addNoteStops(List<NoteStop> notestops) {
        // Track from the flat staff index; for example staff 5 with 2 tracks is track 1.
        int trackIndex = selectedStaffIndex % song.getTracks().size();

        // if the selected notestop does not belong to selected track, then reset selected notestops
        if (selectedNoteStops.size() > 0) {
            // A selection in another track is dropped. A selected grace stop is swapped for the
            // note stop that owns it, so new notes go in after that note stop.
            NoteStop lastSelectedNoteStop = selectedNoteStops.get(selectedNoteStops.size() - 1);
            if (song.getTrackIndexContainingNoteStop(lastSelectedNoteStop) != trackIndex) {
                selectedNoteStops.clear();
            }
        } else if (selectedGraceNoteStops.size() > 0) {
            // if a grace note is selected, then find the notestop containing the grace notes
            NoteStop noteStop = song.getNoteStopContainingGraceNoteStop(selectedGraceNoteStops.get(0));
            if (noteStop != null) {
                selectedNoteStops.add(noteStop);
                selectedGraceNoteStops.clear();
            }
        }

        // check whether add note to blank page or normal page
        Command command;
        // Three placements: in front of a touched measure's notes, at the track start or into an
        // empty first measure, or after the last selected note stop.
        if (selectedNoteStops.isEmpty()) {
            NoteTrack track = song.getTracks().get(trackIndex);
            if (selectedMeasure != null) { // add to a selected measure
                int measureIndex = song.getMeasureIndex(selectedMeasure);
                command = new AddNoteStopsCommand(this, notestops, track, measureIndex, false);
            } else {  // add to blank area (without selected measure, that is, the end of track). or add to current layer if current layer is empty
                int measureIndex = -1;
                // measureIndex stays -1 unless the first measure's layer is empty. With -1 and no
                // append flag, the execute method puts new measures in front of the track. With 0,
                // it fills the empty layer of the existing first measure.
                if (!trackSelectedAfterEnd && track.getMeasures().size() > 0) {
                    Measure firstMeasure = track.getMeasures().get(0);
                    // add into the first measure if its layer is still empty
                    byte layer1 = (byte) notestops.get(0).getLayer();
                    if ((layer1 == 1 && firstMeasure.getNoteStops().size() == 0) ||
                            (layer1 == 2 && firstMeasure.getNoteStops2().size() == 0)) {
                        measureIndex = 0;
                    }
                }
                command = new AddNoteStopsCommand(this, notestops, track, measureIndex, trackSelectedAfterEnd);
            }
        } else {
            // Pads each non-rest note stop's lyrics up to the track's lyric line count and keeps
            // the lyrics it already has.
            int lyricLines = song.getNumberOfLyricLinesOfTrackIndex(trackIndex);

            for (NoteStop noteStop : notestops) {
                if (noteStop.isRestStop())
                    continue;
                if (noteStop.getLyrics().size() < lyricLines)
                    for (int i=noteStop.getLyrics().size(); i<lyricLines; i++)
                        noteStop.getLyrics().add("");
            }

            // add notes to selected
            command = new AddNoteStopsCommand(this, notestops, selectedNoteStops);
        }
        command.execute();
        addCommand(command);
    }

    public void addTonesToNoteStop(NoteStop noteStop, int distance) {
        // tone index is beyond of the boundary
        if (distance > 0) {
            // A shift is rejected if it would bring the highest index to 29 or above, or the
            // lowest below 0. Highest 27 with distance 2 is rejected; 26 is allowed.
            if (noteStop.getHighestNoteIndex() + distance >= 29)
                return;
        } else {
            if (noteStop.getLowestNoteIndex() + distance < 0)
                return;
        }

        Command cmd = new AddTonesToNoteStopCommand(this, noteStop, distance);
        cmd.execute();
        addCommand(cmd);
    }

    /**
     * Adds a grace note stop to the last selected note stop, or to the note stop owning the last selected grace note stop.
     * @param graceNoteStop the grace note stop to be added
     */
    public void addGraceNoteStop(NoteStop graceNoteStop) {
        // Needs a normal or grace selection. The grace list is given as the command's origin
        // selection whenever it has entries.
        NoteStop noteStop;
        if (selectedNoteStops.size() > 0)
            noteStop = selectedNoteStops.get(selectedNoteStops.size() - 1);
        else
            noteStop = song.getNoteStopContainingGraceNoteStop(selectedGraceNoteStops.get(selectedGraceNoteStops.size() - 1));

        Command cmd = new AddGraceNoteStopCommand(this, graceNoteStop, noteStop, selectedGraceNoteStops.size() > 0? selectedGraceNoteStops : selectedNoteStops);
        cmd.execute();
        addCommand(cmd);
    }

    public void executeAddNoteStopsCommand(AddNoteStopsCommand cmd) {
        // Rebuilds one layer of the track's measures in one of four ways: re-flowing after a
        // selection or touched measure, appending at the end, prepending, or filling an empty
        // track. The layer comes from the first new note stop, so all of them must share it.
        byte layer =  cmd.getNoteStops().get(0).getLayer();
        if (cmd.getOriginSelectedNoteStops() != null  && cmd.getOriginSelectedNoteStops().size() > 0) {
            // remove slur
            NoteStop slurNoteStop = cmd.getOriginSelectedNoteStops().get(cmd.getOriginSelectedNoteStops().size() - 1);
            // When inserting after a selection, the note stop that followed it loses its slur
            // flag. Its old value is saved in the command so undo can restore it.
            NoteStop noteStopAfterSlurredStop = song.getNoteStopAfterNoteStop(slurNoteStop);
            if (noteStopAfterSlurredStop == null)
                cmd.setOriginNoteStopAfterSlurred(false);
            else {
                cmd.setOriginNoteStopAfterSlurred(noteStopAfterSlurredStop.isSlurred());
                noteStopAfterSlurredStop.setSlurred(false);
            }
        }

        NoteTrack longestTrack = song.getLongestTrack();
        NoteTrack track = cmd.getTrack();
        List<NoteStop> newNoteStops = new ArrayList<>();  // used for updating measures
        int measureIndex = 0;
        Measure selectedMeasure = null;
        List<NoteStop> coexistingNoteStop_split = null;
        if (cmd.getOriginSelectedNoteStops() != null  && cmd.getOriginSelectedNoteStops().size() > 0) {
            // newNoteStops becomes the layer's stops up to and including the selected one, then
            // the new ones, then the rest of the measure, which is also kept in
            // coexistingNoteStop_split. Example: [a, b, c] with b selected and new [x] gives [a,
            // b, x, c].
            NoteStop selectedNoteStop = cmd.getOriginSelectedNoteStops().get(cmd.getOriginSelectedNoteStops().size() - 1);
            if (track == null)
                track = song.getTrackContainingNoteStop(selectedNoteStop);
            measureIndex = track.getMeasureIndexContainingNoteStop(selectedNoteStop);
            selectedMeasure = track.getMeasures().get(measureIndex);
            if (layer == 1) {
                int start = selectedMeasure.getNoteStops().indexOf(selectedNoteStop);  // the end of the selected note stops
                List<NoteStop> noteStops_first_part = new ArrayList<>(selectedMeasure.getNoteStops().subList(0, start + 1));
                newNoteStops.addAll(noteStops_first_part);
                newNoteStops.addAll(cmd.getNoteStops());
                if (start + 1 < selectedMeasure.getNoteStops().size()) {
                    coexistingNoteStop_split = new ArrayList<>();
                    coexistingNoteStop_split.addAll(selectedMeasure.getNoteStops().subList(start + 1, selectedMeasure.getNoteStops().size()));
                    newNoteStops.addAll(coexistingNoteStop_split);
                }
            } else {
                int start = selectedMeasure.getNoteStops2().indexOf(selectedNoteStop);  // the end of the selected note stops
                List<NoteStop> noteStops_first_part = new ArrayList<>(selectedMeasure.getNoteStops2().subList(0, start + 1));
                newNoteStops.addAll(noteStops_first_part);
                newNoteStops.addAll(cmd.getNoteStops());
                if (start + 1 < selectedMeasure.getNoteStops2().size()) {
                    coexistingNoteStop_split = new ArrayList<>();
                    coexistingNoteStop_split.addAll(selectedMeasure.getNoteStops2().subList(start + 1, selectedMeasure.getNoteStops2().size()));
                    newNoteStops.addAll(coexistingNoteStop_split);
                }
            }
        } else {
            // adding notestops without a selected note stop
            if (cmd.getMeasureIndex() == -1) {  // between measures or at the beginning if not selected
                // -1 becomes the track end when appending and 0 otherwise.
                measureIndex = cmd.isAppendToEnd()? track.getMeasures().size(): 0;
                newNoteStops.addAll(cmd.getNoteStops());
            } else {
                measureIndex = cmd.getMeasureIndex();
                selectedMeasure = track.getMeasures().get(measureIndex);
                newNoteStops.addAll(cmd.getNoteStops());
                // At a touched measure, the new note stops go in front of that measure's existing
                // ones.
                newNoteStops.addAll(layer == 1? selectedMeasure.getNoteStops() : selectedMeasure.getNoteStops2());  // add to back of selected measure's notestops
            }
        }
        cmd.setStartAffectedMeasureIndex(measureIndex);
        cmd.setFirstMeasureNoteStopsAfterSelectedNoteStops(coexistingNoteStop_split);

        // Compared after the change to choose between a full render and a partial layout.
        int oldNumOfLyricLines= track.getNumberOfLyricLines();

        // update measures
        if (selectedMeasure != null) {  // between selected notestop and the last note of track
            // try to find next measure
            int firstNextMeasureIndex = measureIndex + 1;
            int tmpMeasureIndex = measureIndex + 1;
            // Finds the next measure after measureIndex whose layer has note stops. -1 means none
            // exists, and the re-flowed notes may then run on to the track end.
            for (tmpMeasureIndex = measureIndex + 1; tmpMeasureIndex < track.getMeasures().size(); tmpMeasureIndex ++) {
                Measure measure = track.getMeasures().get(tmpMeasureIndex);
                boolean found = layer == 1 && measure.getNoteStops().size() > 0 || layer == 2 && measure.getNoteStops2().size() > 0;
                if (found)
                    break;
            }
            if (tmpMeasureIndex == track.getMeasures().size()) {
                tmpMeasureIndex = -1;
            }
            if (tmpMeasureIndex == -1) {  // no later measure has note stops in this layer
                List<MeasureProperties> propertiesList = new ArrayList<>();
                // Properties come from the longest track: one per new note stop plus one, but no
                // more than it has from measureIndex on. The clef is set from the selected
                // measure. Without concert pitch, the key is shifted by the longest track's
                // semitones and then back by this track's; for example longest 2 and track -3
                // shift by 2 and then by 3.
                if (longestTrack.getMeasures().size() > measureIndex) {
                    // use the longest track for the measure properties
                    int size = Math.min(cmd.getNoteStops().size()+1, longestTrack.getMeasures().size() - measureIndex);
                    for (int i=0; i<size; i++) {
                        Measure measure = longestTrack.getMeasures().get(i + measureIndex);
                        MeasureProperties properties = new MeasureProperties(measure);
                        propertiesList.add(properties);
                        properties.setClef(selectedMeasure.getClef());
                        Tone tone = measure.getTone();
                        if (track != longestTrack && !song.isUseConcertPitch()) {
                            if (longestTrack.getTransposingSemitone() != 0)
                                tone = MusicTheoryHelper.getTransposedTone(tone, longestTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(tone));
                            if (track.getTransposingSemitone() != 0)
                                tone = MusicTheoryHelper.getTransposedTone(tone, -track.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(tone));
                        }
                        properties.setTone(tone);
                    }
                }
                // In a pick-up song, inserting at measure 0 with a single property entry adds a
                // second entry with the song's regular time signature, tempo, clef and key.
                if (measureIndex == 0 && song.getPickUpTimeSignature() != null && propertiesList.size() == 1) {
                    MeasureProperties properties = new MeasureProperties();
                    properties.setTimeSignature(song.getTimeSignature());
                    properties.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(properties.getTimeSignature()));
                    properties.setTempo(song.getTempo());
                    properties.setClef(track.getClef());
                    properties.setTone(track.getTone());
                    propertiesList.add(properties);
                }
                // Measure.calculateMeasureFromNoteStops splits newNoteStops into measures using
                // the property list.
                List<Measure> affectedMeausres = Measure.calculateMeasureFromNoteStops(newNoteStops, propertiesList);

                // replace measures from measureIndex with new measures calculated
                int tmpMeasureIndex2 = measureIndex;
                // Overwrites only this layer of existing measures from measureIndex on and appends
                // computed measures past the track's end.
                for (int i=0; i<affectedMeausres.size(); i++, tmpMeasureIndex2 ++) {
                    Measure measure = affectedMeausres.get(i);
                    if (tmpMeasureIndex2 < track.getMeasures().size()) {
                        Measure originalMeasure = track.getMeasures().get(tmpMeasureIndex2);
                        if (layer == 1) {
                            originalMeasure.getNoteStops().clear();
                            originalMeasure.getNoteStops().addAll(measure.getNoteStops());
                        } else {
                            originalMeasure.getNoteStops2().clear();
                            originalMeasure.getNoteStops2().addAll(measure.getNoteStops2());
                        }
                    } else {
                        track.getMeasures().add(measure);
                    }
                }

                // update the measure reference of the affected note stops
                for (tmpMeasureIndex2 = measureIndex; tmpMeasureIndex2 < track.getMeasures().size(); tmpMeasureIndex2 ++) {
                    Measure measure = track.getMeasures().get(tmpMeasureIndex2);
                    if (layer == 1) {
                        for (NoteStop ns : measure.getNoteStops()) {
                            ns.setMeasure(measure);
                        }
                    } else {
                        for (NoteStop ns : measure.getNoteStops2()) {
                            ns.setMeasure(measure);
                        }
                    }
                }
            } else {  // just fill in current measures of tracks
                // A later measure already holds notes in this layer, so the re-flowed notes fill
                // the window up to it. numOfTracks here counts the measures strictly between
                // measureIndex and that measure, and the window is one larger. Example:
                // measureIndex 3 and next filled measure 6 give 2 and a window of 3.
                List<MeasureProperties> propertiesList = new ArrayList<>();
                int numOfTracks = tmpMeasureIndex - measureIndex - 1;
                if (longestTrack.getMeasures().size() > measureIndex) {
                    // use the longest track for the measure properties
                    int size = Math.min(cmd.getNoteStops().size()+1, numOfTracks + 1);
                    for (int i=0; i<size; i++) {
                        Measure measure = longestTrack.getMeasures().get(i + measureIndex);
                        MeasureProperties properties = new MeasureProperties(measure);
                        propertiesList.add(properties);
                        properties.setClef(selectedMeasure.getClef());
                        Tone tone = measure.getTone();
                        if (track != longestTrack && !song.isUseConcertPitch()) {
                            if (longestTrack.getTransposingSemitone() != 0)
                                tone = MusicTheoryHelper.getTransposedTone(tone, longestTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(tone));
                            if (track.getTransposingSemitone() != 0)
                                tone = MusicTheoryHelper.getTransposedTone(tone, -track.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(tone));
                        }
                        properties.setTone(tone);
                    }
                }
                List<Measure> affectedMeausres = Measure.calculateMeasureFromNoteStops(newNoteStops, propertiesList);

                // replace measures from measureIndex with new measures calculated
                for (int i=0; i<numOfTracks + 1 && i < affectedMeausres.size(); i++) {
                    // Only this layer of the measures inside the window is replaced; computed
                    // measures beyond the window are handled below.
                    Measure measure = affectedMeausres.get(i);
                    int tmpMeasureIndex2 = measureIndex + i;
                    if (tmpMeasureIndex2 < track.getMeasures().size()) {
                        Measure originalMeasure = track.getMeasures().get(tmpMeasureIndex2);
                        if (layer == 1) {
                            originalMeasure.getNoteStops().clear();
                            originalMeasure.getNoteStops().addAll(measure.getNoteStops());
                        } else {
                            originalMeasure.getNoteStops2().clear();
                            originalMeasure.getNoteStops2().addAll(measure.getNoteStops2());
                        }
                    }
                }
                // check whether we should split the last affected measures
                if (numOfTracks < affectedMeausres.size() - 1) {
                    // If more measures were computed than the window holds, the last computed
                    // measure is first merged into the next filled measure when their summed
                    // getNumOf1920ths fit that measure's time signature value. For example, 960 +
                    // 960 fits 1920.
                    Measure nextSelectedMeasure = null;
                    if (tmpMeasureIndex != -1) {
                        nextSelectedMeasure = track.getMeasures().get(tmpMeasureIndex);
                        Measure lastMeasureOfNewMeasures = affectedMeausres.get(affectedMeausres.size() - 1);
                        int timeUnit1920 = 0;
                        if (layer == 1) {
                            for (NoteStop ns : nextSelectedMeasure.getNoteStops())
                                timeUnit1920 += ns.getNumOf1920ths();
                            for (NoteStop ns : lastMeasureOfNewMeasures.getNoteStops())
                                timeUnit1920 += ns.getNumOf1920ths();
                        } else {
                            for (NoteStop ns : nextSelectedMeasure.getNoteStops2())
                                timeUnit1920 += ns.getNumOf1920ths();
                            for (NoteStop ns : lastMeasureOfNewMeasures.getNoteStops2())
                                timeUnit1920 += ns.getNumOf1920ths();
                        }
                        if (timeUnit1920 <= nextSelectedMeasure.getTimeSignature().getNumOf1920ths()) {
                            if (layer == 1) {
                                List<NoteStop> noteStops = new ArrayList<>();
                                noteStops.addAll(lastMeasureOfNewMeasures.getNoteStops());
                                noteStops.addAll(nextSelectedMeasure.getNoteStops());
                                nextSelectedMeasure.setNoteStops(noteStops);
                            } else {
                                List<NoteStop> noteStops = new ArrayList<>();
                                noteStops.addAll(lastMeasureOfNewMeasures.getNoteStops2());
                                noteStops.addAll(nextSelectedMeasure.getNoteStops2());
                                nextSelectedMeasure.setNoteStops2(noteStops);
                            }
                            affectedMeausres.remove(affectedMeausres.size() - 1);  // do not add new measure
                        }
                    }
                    // Leftover measures become new measures after the window. Example: 5 computed
                    // with numOfTracks 2 give 5 - 1 - 2 = 2, inserted at measureIndex + 3 and + 4.
                    int numOfSplittingTracks = affectedMeausres.size() - 1 - numOfTracks;
                    if (numOfSplittingTracks > 0) {
                        // add measures
                        int firstMeasureIndexOfSplittingTracks = numOfTracks + measureIndex;
                        Measure lastSelectedMeasure = track.getMeasures().get(firstMeasureIndexOfSplittingTracks);
                        // Each track longer than measureIndex + 1 gets the new measures, so
                        // measure columns stay aligned. Only this track's copies receive note
                        // stops, and all copies take tempo, clef and key from this track's last
                        // window measure.
                        for (NoteTrack tmpTrack : song.getTracks()) {  // we must add measures to all tracks
                            if (tmpTrack.getMeasures().size() <= firstNextMeasureIndex)
                                continue;
                            for (int i=0; i< numOfSplittingTracks; i++) {
                                Measure measure = new Measure();
                                // When the last window measure is measure 0 of a pick-up song, the
                                // new measures take the song's regular time signature instead of
                                // the pick-up one.
                                measure.setTimeSignature((firstMeasureIndexOfSplittingTracks == 0 && song.getPickUpTimeSignature() != null)? song.getTimeSignature() : lastSelectedMeasure.getTimeSignature());
                                measure.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(measure.getTimeSignature()));
                                measure.setTempo(lastSelectedMeasure.getTempo());
                                measure.setClef(lastSelectedMeasure.getClef());
                                measure.setTone(lastSelectedMeasure.getTone());
                                if (tmpTrack == track) { // add notestops
                                    Measure tmpMeasure = affectedMeausres.get(i + numOfTracks + 1);
                                    if (layer == 1) {
                                        measure.getNoteStops().addAll(tmpMeasure.getNoteStops());
                                    } else {
                                        measure.getNoteStops2().addAll(tmpMeasure.getNoteStops2());
                                    }
                                }
                                tmpTrack.getMeasures().add(firstMeasureIndexOfSplittingTracks + 1 + i, measure);
                            }
                        }
                    }
                }

                // Re-points each note stop of the layer, from measureIndex to the track end, at
                // the measure now holding it.
                for (int tmpMeasureIndex2=measureIndex; tmpMeasureIndex2 < track.getMeasures().size(); tmpMeasureIndex2 ++) {
                    Measure measure = track.getMeasures().get(tmpMeasureIndex2);
                    if (layer == 1) {
                        for (NoteStop ns : measure.getNoteStops()) {
                            ns.setMeasure(measure);
                        }
                    } else {
                        for (NoteStop ns : measure.getNoteStops2()) {
                            ns.setMeasure(measure);
                        }
                    }
                }
            }
        } else if (cmd.isAppendToEnd()) { // append to track
            // Appending: properties come from the longest track at the track's end position, one
            // per new note stop at most, with the clef of the track's last measure. The computed
            // measures are added after the existing ones.
            List<MeasureProperties> propertiesList = new ArrayList<>();
            if (longestTrack.getMeasures().size() > measureIndex) {
                // use the longest track for the measure properties
                int size = Math.min(cmd.getNoteStops().size(), longestTrack.getMeasures().size() - measureIndex);
                for (int i=0; i<size; i++) {
                    Measure measure = longestTrack.getMeasures().get(i + measureIndex);
                    MeasureProperties properties = new MeasureProperties(measure);
                    propertiesList.add(properties);
                    properties.setClef(track.getMeasures().get(track.getMeasures().size() - 1).getClef());
                    Tone tone = measure.getTone();
                    if (track != longestTrack && !song.isUseConcertPitch()) {
                        if (longestTrack.getTransposingSemitone() != 0)
                            tone = MusicTheoryHelper.getTransposedTone(tone, longestTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(tone));
                        if (track.getTransposingSemitone() != 0)
                            tone = MusicTheoryHelper.getTransposedTone(tone, -track.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(tone));
                    }
                    properties.setTone(tone);
                }
            }
            List<Measure> affectedMeasures = Measure.calculateMeasureFromNoteStops(newNoteStops, propertiesList);

            track.getMeasures().addAll(affectedMeasures);
            for (Measure measure : affectedMeasures) {
                if (layer == 1) {
                    for (NoteStop ns : measure.getNoteStops()) {
                        ns.setMeasure(measure);
                    }
                } else {
                    for (NoteStop ns : measure.getNoteStops2()) {
                        ns.setMeasure(measure);
                    }
                }
            }
        } else if (track.getMeasures().size() > 0) { // append at the beginning of the track
            // Prepending: the properties are the pick-up meter when the song has one, then the
            // regular meter.
            List<MeasureProperties> propertiesList = new ArrayList<>();
            if (song.getPickUpTimeSignature() != null) {
                MeasureProperties properties = new MeasureProperties();
                properties.setTimeSignature(song.getPickUpTimeSignature());
                properties.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(properties.getTimeSignature()));
                properties.setTempo(song.getTempo());
                properties.setClef(track.getClef());
                properties.setTone(track.getTone());
                propertiesList.add(properties);
            }
            MeasureProperties properties = new MeasureProperties();
            properties.setTimeSignature(song.getTimeSignature());
            properties.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(properties.getTimeSignature()));
            properties.setTempo(song.getTempo());
            properties.setClef(track.getClef());
            properties.setTone(track.getTone());
            propertiesList.add(properties);
            List<Measure> affectedMeasures = Measure.calculateMeasureFromNoteStops(newNoteStops, propertiesList);

            // put the new measures in front of the existing ones
            List<Measure> tmpMeasures = new ArrayList<>();
            tmpMeasures.addAll(affectedMeasures);
            tmpMeasures.addAll(track.getMeasures());
            track.setMeasures(tmpMeasures);

            // add blank measures for other tracks
            for (NoteTrack tmpTrack : song.getTracks()) {
                // Each other track with measures gets as many empty measures in front, the first
                // with the first property set and the rest with the last. Each keeps its own clef
                // and key, so measure counts stay in step.
                if (tmpTrack == track || tmpTrack.getMeasures().size() == 0)
                    continue;
                List<Measure> tmpMeasures2 =new ArrayList<>();
                for (int i=0; i<affectedMeasures.size(); i++) {
                    Measure measure = new Measure();
                    if (i == 0)
                        measure.setMeasureProperties(propertiesList.get(0));
                    else
                        measure.setMeasureProperties(propertiesList.get(propertiesList.size() - 1));
                    measure.setClef(tmpTrack.getClef());
                    measure.setTone(tmpTrack.getTone());
                    tmpMeasures2.add(measure);
                }
                List<Measure> tmpMeasures3 =new ArrayList<>();
                tmpMeasures3.addAll(tmpMeasures2);
                tmpMeasures3.addAll(tmpTrack.getMeasures());
                tmpTrack.setMeasures(tmpMeasures3);
            }
            for (Measure measure : affectedMeasures) {
                if (layer == 1) {
                    for (NoteStop ns : measure.getNoteStops()) {
                        ns.setMeasure(measure);
                    }
                } else {
                    for (NoteStop ns : measure.getNoteStops2()) {
                        ns.setMeasure(measure);
                    }
                }
            }
        } else {  // add measures for a blank track
            // Empty track: properties are copied from the longest track's first measures, or built
            // from the song when there are none. The computed measures become the track's whole
            // measure list.
            List<MeasureProperties> propertiesList = new ArrayList<>();
            if (longestTrack.getMeasures().size() > 0) {
                // use the longest track for the measure properties
                int size = Math.min(cmd.getNoteStops().size(), longestTrack.getMeasures().size());
                for (int i=0; i<size; i++) {
                    Measure measure = longestTrack.getMeasures().get(i);
                    MeasureProperties properties = new MeasureProperties(measure);
                    propertiesList.add(properties);
                    properties.setClef(track.getClef());
                    Tone tone = measure.getTone();
                    if (track != longestTrack && !song.isUseConcertPitch()) {
                        if (longestTrack.getTransposingSemitone() != 0)
                            tone = MusicTheoryHelper.getTransposedTone(tone, longestTrack.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(tone));
                        if (track.getTransposingSemitone() != 0)
                            tone = MusicTheoryHelper.getTransposedTone(tone, -track.getTransposingSemitone(), MusicTheoryHelper.getToneAccidental(tone));
                    }
                    properties.setTone(tone);
                }

            }

            {
                if (propertiesList.size() == 0) {
                    MeasureProperties properties = new MeasureProperties();
                    properties.setTimeSignature(song.getPickUpTimeSignature() != null? song.getPickUpTimeSignature() : song.getTimeSignature());
                    properties.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(properties.getTimeSignature()));
                    properties.setTempo(song.getTempo());
                    properties.setClef(track.getClef());
                    properties.setTone(track.getTone());
                    propertiesList.add(properties);
                }
                // A single entry in a pick-up song gets a second one with the regular meter, so
                // measures after the first do not repeat the pick-up length.
                if (propertiesList.size() == 1 && song.getPickUpTimeSignature() != null) {
                    MeasureProperties properties = new MeasureProperties();
                    properties.setTimeSignature(song.getTimeSignature());
                    properties.setBeamingTimeSignature(MusicTheoryHelper.calculateDefaultBeamTimeSignatureOfMeasureTimeSignature(properties.getTimeSignature()));
                    properties.setTempo(song.getTempo());
                    properties.setClef(track.getClef());
                    properties.setTone(track.getTone());
                    propertiesList.add(properties);
                }
            }
            List<Measure> affectedMeasures = Measure.calculateMeasureFromNoteStops(newNoteStops, propertiesList);
            track.setMeasures(affectedMeasures);
            for (Measure measure : affectedMeasures) {
                if (layer == 1) {
                    for (NoteStop ns : measure.getNoteStops()) {
                        ns.setMeasure(measure);
                    }
                } else {
                    for (NoteStop ns : measure.getNoteStops2()) {
                        ns.setMeasure(measure);
                    }
                }
            }
        }
        // A change in the lyric line count calls render(), which resets all label maps and lays
        // out from column 0, instead of a layout from the affected column.
        boolean lyricChanged = oldNumOfLyricLines != track.getNumberOfLyricLines();

        // recalculate measures and render
        int measureIndexOfStaffColumn = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        // Staves lose the old selection before the layout, and the new note stops become the
        // selection the helper sees.
        selectedNoteStops.clear();
        clearRenderStateForSelectedNoteStops();
        selectedNoteStops.addAll(cmd.getNoteStops());
        if (lyricChanged)
            render();
        else
            renderFromColumnStaffIndex(measureIndexOfStaffColumn);

        // Scrolls to the last inserted note stop.
        scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size()-1));
    }

    public void undoAddNoteStopsCommand(AddNoteStopsCommand cmd) {
    }

    public void executeAddGraceNoteStopCommand(AddGraceNoteStopCommand cmd) {
        // Creates the grace list on first use, adds the grace stop, selects it alone and lays out
        // again from its owner's column.
        if (cmd.getNoteStop().getGracedNotes() == null)
            cmd.getNoteStop().setGracedNotes(new ArrayList<>());
        cmd.getNoteStop().getGracedNotes().add(cmd.getGraceNoteStop());

        int measureIndex = song.getMeasureIndexContainingNoteStop(cmd.getNoteStop());
        int measureIndexOfStaffColumn = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        selectedNoteStops.clear();
        selectedGraceNoteStops.clear();
        selectedGraceNoteStops.add(cmd.getGraceNoteStop());
        renderFromColumnStaffIndex(measureIndexOfStaffColumn);

        scrollToNoteStop(cmd.getNoteStop());
    }

    public void undoAddGraceNoteStopCommand(AddGraceNoteStopCommand cmd) {
        // Drops the grace list once it is empty. The selection goes back to the command's original
        // one, as grace or normal depending on its first element.
        cmd.getNoteStop().getGracedNotes().remove(cmd.getGraceNoteStop());
        if (cmd.getNoteStop().getGracedNotes().size() == 0)
            cmd.getNoteStop().setGracedNotes(null);
        int measureIndex = song.getMeasureIndexContainingNoteStop(cmd.getNoteStop());
        int measureIndexOfStaffColumn = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        selectedNoteStops.clear();
        selectedGraceNoteStops.clear();
        if (cmd.getOriginSelectedNoteStops().size() > 0) {
            NoteStop noteStop = cmd.getOriginSelectedNoteStops().get(0);
            if (noteStop.isGraceNote())
                selectedGraceNoteStops.add(noteStop);
            else
                selectedNoteStops.addAll(cmd.getOriginSelectedNoteStops());
        }
        renderFromColumnStaffIndex(measureIndexOfStaffColumn);

        scrollToNoteStop(cmd.getNoteStop());
    }

    public void deleteSelectedNoteStops() {
        List<NoteStop> noteStops = selectedNoteStops;
        // Needs a normal selection; grace stops are deleted through deleteSelectedGraceNoteStop.
        if (noteStops.isEmpty())
            return;

        Command cmd = new DeleteNoteStopsCommand(this, noteStops);
        cmd.execute();
        addCommand(cmd);
    }

    public void executeDeleteNoteStopsCommand(DeleteNoteStopsCommand cmd) {
        // Marks outside the stops lose the other end the deletion takes, and the stop after them
        // is no longer slurred to them.
        if (cmd.getNoteStopSlurStartBefore() != null)
            cmd.getNoteStopSlurStartBefore().setSlurType(SlurType.SLUR_NONE);
        if (cmd.getNoteStopSlurEndAfter() != null)
            cmd.getNoteStopSlurEndAfter().setSlurType(SlurType.SLUR_NONE);
        if (cmd.getNoteStopCresStartBefore() != null)
            cmd.getNoteStopCresStartBefore().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        if (cmd.getNoteStopCresEndAfter() != null)
            cmd.getNoteStopCresEndAfter().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        if (cmd.getNoteStopDimStartBefore() != null)
            cmd.getNoteStopDimStartBefore().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        if (cmd.getNoteStopDimEndAfter() != null)
            cmd.getNoteStopDimEndAfter().setGradualChange(GradualChange.GRADUAL_CHANGE_NONE);
        NoteStop noteStopAfterLastNoteStop = song.getNoteStopAfterNoteStop(cmd.getNoteStops().get(cmd.getNoteStops().size() - 1));
        if (noteStopAfterLastNoteStop != null)
            noteStopAfterLastNoteStop.setSlurred(false);

        // Snapshots the track's measures. After deletion, removeAll leaves exactly the measures
        // song.deleteNoteStops dropped, and the command keeps them for undo.
        List<Measure> measuresBefore = new ArrayList<>(cmd.getTrack().getMeasures());
        // Returns the measure index from which layout restarts.
        int measureIndex = song.deleteNoteStops(cmd.getNoteStops());
        measuresBefore.removeAll(cmd.getTrack().getMeasures());
        cmd.getDeletedEmptyMeasuresOfTrack().clear();
        cmd.getDeletedEmptyMeasuresOfTrack().addAll(measuresBefore);

        selectedNoteStops.clear();
        clearRenderStateForSelectedNoteStops();
        renderFromColumnStaffIndex(getStaffColumnIndexContainingMeasureIndex(measureIndex));
    }

    public void undoDeleteNoteStopsCommand(DeleteNoteStopsCommand cmd) {
        // Puts the deleted note stops back into the recorded measures and reinserts deleted
        // measure columns in the tracks. It then re-adds the dropped empty measures, restores the
        // marks and lays out from column 0 with the restored stops selected.
        byte layer = cmd.getNoteStops().get(0).getLayer();
        // add noteStopsToBeRemoved to original measure
        if (cmd.getMeasures().size() == 1) {  // delete notes within a measure
            // Single measure: the stops go in after getNoteStopBefore, or at the front of the
            // layer when it is null. Example: [a, d] with a before and deleted [b, c] gives [a, b,
            // c, d].
            Measure measure = cmd.getMeasures().get(0);
            if (cmd.getNoteStopBefore() != null) {  // insert into
                List<NoteStop> behindNoteStops = null;
                if (layer == 1) {
                    int start = measure.getNoteStops().indexOf(cmd.getNoteStopBefore());
                    List<NoteStop> frontNoteStops = new ArrayList<>();
                    frontNoteStops.addAll(measure.getNoteStops().subList(0, start + 1));
                    if (start + 1 < measure.getNoteStops().size()) {
                        behindNoteStops = new ArrayList<>();
                        behindNoteStops.addAll(measure.getNoteStops().subList(start + 1, measure.getNoteStops().size()));
                    }
                    measure.getNoteStops().clear();
                    measure.getNoteStops().addAll(frontNoteStops);
                    measure.getNoteStops().addAll(cmd.getNoteStops());
                    if (behindNoteStops != null)
                        measure.getNoteStops().addAll(behindNoteStops);
                } else {
                    int start = measure.getNoteStops2().indexOf(cmd.getNoteStopBefore());
                    List<NoteStop> frontNoteStops = new ArrayList<>();
                    frontNoteStops.addAll(measure.getNoteStops2().subList(0, start + 1));
                    if (start + 1 < measure.getNoteStops2().size()) {
                        behindNoteStops = new ArrayList<>();
                        behindNoteStops.addAll(measure.getNoteStops2().subList(start + 1, measure.getNoteStops2().size()));
                    }
                    measure.getNoteStops2().clear();
                    measure.getNoteStops2().addAll(frontNoteStops);
                    measure.getNoteStops2().addAll(cmd.getNoteStops());
                    if (behindNoteStops != null)
                        measure.getNoteStops2().addAll(behindNoteStops);
                }
            } else {  // add before existing note stops
                if (layer == 1) {
                    List<NoteStop> tmp = new ArrayList<>();
                    tmp.addAll(cmd.getNoteStops());
                    tmp.addAll(measure.getNoteStops());
                    measure.setNoteStops(tmp);
                } else {
                    List<NoteStop> tmp = new ArrayList<>();
                    tmp.addAll(cmd.getNoteStops());
                    tmp.addAll(measure.getNoteStops2());
                    measure.setNoteStops2(tmp);
                }
            }
        } else {  // delete notes from multiple measures
            // Several measures: the command's per-measure lists are appended to the first measure,
            // put in front in the last, and replace the contents of the middle ones.
            for (int i=0; i<cmd.getMeasures().size(); i++) {
                Measure measure = cmd.getMeasures().get(i);
                List<NoteStop> tmpNoteStopsBefore = cmd.getListMeasureNoteStops().get(i);
                if (i == 0) {// this is the first measure with coexisting notestops at the end
                    if (layer == 1) {
                        measure.getNoteStops().addAll(tmpNoteStopsBefore);
                    } else {
                        measure.getNoteStops2().addAll(tmpNoteStopsBefore);
                    }
                } else if (i == cmd.getMeasures().size()-1) {// add before existing note stops
                    if (layer == 1) {
                        List<NoteStop> tmp = new ArrayList<>();
                        tmp.addAll(tmpNoteStopsBefore);
                        tmp.addAll(measure.getNoteStops());
                        measure.setNoteStops(tmp);
                    } else {
                        List<NoteStop> tmp = new ArrayList<>();
                        tmp.addAll(tmpNoteStopsBefore);
                        tmp.addAll(measure.getNoteStops2());
                        measure.setNoteStops2(tmp);
                    }
                } else {
                    if (layer == 1) {
                        measure.getNoteStops().clear();
                        measure.getNoteStops().addAll(tmpNoteStopsBefore);
                    } else {
                        measure.getNoteStops2().clear();
                        measure.getNoteStops2().addAll(tmpNoteStopsBefore);
                    }
                }
            }
        }
        // Each removed measure column is reinserted at its old index in the tracks, skipping
        // entries that are null or not a Measure.
        if (cmd.getIndicesDeletedMeasureColumns() != null && cmd.getIndicesDeletedMeasureColumns().size() > 0) {
            NoteTrack selectedTrack = cmd.getTrack();
            for (int i=0; i<cmd.getIndicesDeletedMeasureColumns().size(); i++) {
                List<Measure> deletedMeasureColumn = cmd.getListDeletedMeasureColumns().get(i);
                int insertingIndex = cmd.getIndicesDeletedMeasureColumns().get(i);
                for (int j=0; j<song.getTracks().size(); j++) {
                    NoteTrack track = song.getTracks().get(j);
                    Object object = deletedMeasureColumn.get(j);
                    if (object != null && object instanceof Measure) {
                        track.getMeasures().add(insertingIndex, (Measure) object);
                    }
                }
            }
        }
        // Dropped empty measures are appended at the track's end.
        if (cmd.getDeletedEmptyMeasuresOfTrack() != null)
            cmd.getTrack().getMeasures().addAll(cmd.getDeletedEmptyMeasuresOfTrack());

        // recover slur and gradual change mark
        if (cmd.getNoteStopSlurStartBefore() != null)
            cmd.getNoteStopSlurStartBefore().setSlurType(SlurType.SLUR_START);
        if (cmd.getNoteStopSlurEndAfter() != null)
            cmd.getNoteStopSlurEndAfter().setSlurType(SlurType.SLUR_END);
        if (cmd.getNoteStopCresStartBefore() != null)
            cmd.getNoteStopCresStartBefore().setGradualChange(GradualChange.CRESCENDO_START);
        if (cmd.getNoteStopCresEndAfter() != null)
            cmd.getNoteStopCresEndAfter().setGradualChange(GradualChange.CRESCENDO_END);
        if (cmd.getNoteStopDimStartBefore() != null)
            cmd.getNoteStopDimStartBefore().setGradualChange(GradualChange.DIMINUENDO_START);
        if (cmd.getNoteStopDimEndAfter() != null)
            cmd.getNoteStopDimEndAfter().setGradualChange(GradualChange.DIMINUENDO_END);

        // recover slur for last selected note stop
        NoteStop lastSelectedNoteStop = cmd.getNoteStops().get(cmd.getNoteStops().size() - 1);
        NoteStop noteStopAfterLastNoteStop = song.getNoteStopAfterNoteStop(lastSelectedNoteStop);
        if (noteStopAfterLastNoteStop != null)
            noteStopAfterLastNoteStop.setSlurred(cmd.isOriginNoteStopAfterSlurred());

        selectedNoteStops.clear();
        selectedNoteStops.addAll(cmd.getNoteStops());
        renderFromColumnStaffIndex(0);
        scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size()-1));
    }

    public void undoDeleteNoteStopsCommand2(DeleteNoteStopsCommand cmd) {
        // Reinserts through the song model, after getNoteStopBefore or at the track start, instead
        // of rebuilding measures here. It then restores the marks and the selection as
        // undoDeleteNoteStopsCommand does.
        if (cmd.getNoteStopBefore() != null) {
            song.addNoteStopsAfterNoteStop(cmd.getNoteStops(), cmd.getNoteStopBefore());
        } else {
            song.addNoteStopsAtBeginningOfTrack(cmd.getNoteStops(), cmd.getTrack());
        }

        // recover slur and gradual change mark
        if (cmd.getNoteStopSlurStartBefore() != null)
            cmd.getNoteStopSlurStartBefore().setSlurType(SlurType.SLUR_START);
        if (cmd.getNoteStopSlurEndAfter() != null)
            cmd.getNoteStopSlurEndAfter().setSlurType(SlurType.SLUR_END);
        if (cmd.getNoteStopCresStartBefore() != null)
            cmd.getNoteStopCresStartBefore().setGradualChange(GradualChange.CRESCENDO_START);
        if (cmd.getNoteStopCresEndAfter() != null)
            cmd.getNoteStopCresEndAfter().setGradualChange(GradualChange.CRESCENDO_END);
        if (cmd.getNoteStopDimStartBefore() != null)
            cmd.getNoteStopDimStartBefore().setGradualChange(GradualChange.DIMINUENDO_START);
        if (cmd.getNoteStopDimEndAfter() != null)
            cmd.getNoteStopDimEndAfter().setGradualChange(GradualChange.DIMINUENDO_END);

        // recover slur for last selected note stop
        NoteStop lastSelectedNoteStop = cmd.getNoteStops().get(cmd.getNoteStops().size() - 1);
        NoteStop noteStopAfterLastNoteStop = song.getNoteStopAfterNoteStop(lastSelectedNoteStop);
        if (noteStopAfterLastNoteStop != null)
            noteStopAfterLastNoteStop.setSlurred(cmd.isOriginNoteStopAfterSlurred());

        selectedNoteStops.clear();
        selectedNoteStops.addAll(cmd.getNoteStops());
        renderFromColumnStaffIndex(0);
        scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size()-1));
    }

    public void deleteSelectedGraceNoteStop() {
        // Deletes the last selected grace stop from the note stop that owns it.
        if (selectedGraceNoteStops.size() == 0)
            return;
        NoteStop graceNoteStop = selectedGraceNoteStops.get(selectedGraceNoteStops.size()-1);

        NoteStop noteStop = song.getNoteStopContainingGraceNoteStop(graceNoteStop);
        Command cmd = new DeleteGraceNoteStopCommand(this, graceNoteStop, noteStop);
        cmd.execute();
        addCommand(cmd);
    }

    public void executeDeleteGraceNoteStopCommand(DeleteGraceNoteStopCommand cmd) {
        cmd.getNoteStop().getGracedNotes().remove(cmd.getGraceNoteStop());
        if (cmd.getNoteStop().getGracedNotes().size() == 0)
            cmd.getNoteStop().setGracedNotes(null);
        int measureIndex = song.getMeasureIndexContainingNoteStop(cmd.getNoteStop());
        int measureIndexOfStaffColumn = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        selectedNoteStops.clear();
        selectedGraceNoteStops.clear();
        // After removal, the selection moves to the owner's first remaining grace stop, or to the
        // owner when none remain.
        if (cmd.getNoteStop().getGracedNotes() != null && cmd.getNoteStop().getGracedNotes().size() > 0)
            selectedGraceNoteStops.add(cmd.getNoteStop().getGracedNotes().get(0));
        else
            selectedNoteStops.add(cmd.getNoteStop());
        renderFromColumnStaffIndex(measureIndexOfStaffColumn);

        scrollToNoteStop(cmd.getNoteStop());
    }

    public void undoDeleteGraceNoteStopCommand(DeleteGraceNoteStopCommand cmd) {
        if (cmd.getNoteStop().getGracedNotes() == null)
            cmd.getNoteStop().setGracedNotes(new ArrayList<>());
        // Reinserts at the recorded position so grace order is restored; position 1 in [g0, g2]
        // gives [g0, g1, g2].
        cmd.getNoteStop().getGracedNotes().add(cmd.getOriginalGraceNoteStopPosition(), cmd.getGraceNoteStop());
        int measureIndex = song.getMeasureIndexContainingNoteStop(cmd.getNoteStop());
        int measureIndexOfStaffColumn = getStaffColumnIndexContainingMeasureIndex(measureIndex);
        selectedNoteStops.clear();
        selectedGraceNoteStops.clear();
        selectedGraceNoteStops.add(cmd.getGraceNoteStop());
        renderFromColumnStaffIndex(measureIndexOfStaffColumn);

        scrollToNoteStop(cmd.getNoteStop());
    }

    public void undoLastCommand() {

    }

    public void redoLastCommand() {

    }

    public void addCommand(Command command) {
    }

    public Measure getSelectedMeasure() {
        // Measure of the last selected note stop, falling back to the last grace selection;
        // returns null with no selection.
        if (selectedNoteStops.size() > 0)
            return song.getMeasureContainingNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
        else if (selectedGraceNoteStops.size() > 0)
            return song.getMeasureContainingNoteStop(selectedGraceNoteStops.get(selectedGraceNoteStops.size() - 1));
        else
            return null;
    }

    /**
     * Looks through each staff's render info for a beaming group whose begin..end range, both ends
     * included, covers the note stop's index in its layer. A group 2..4 covers the third to fifth
     * note stops. Staves without render info are skipped.
     */
    public boolean isNoteStopBeamed(NoteStop noteStop) {
        for (UIMusicStaff staff : musicStaves) {
            MusicStaffRenderInfo staffRenderInfo = staff.getSongStaff().getMusicStaffRenderInfo();
            if (staffRenderInfo == null)
                continue;

            for (MeasureRenderInfo measureRenderInfo : staffRenderInfo.getMeasureRenderInfos()) {
                if (measureRenderInfo.getMeasure().getNoteStops().contains(noteStop)) {
                    int noteStopIndex = measureRenderInfo.getMeasure().getNoteStops().indexOf(noteStop);
                    for (BeamingGroup bg : measureRenderInfo.getMeasureBeamingGroups()) {
                        if (noteStopIndex >= bg.getBegin()  && noteStopIndex <= bg.getEnd())
                            return true;
                    }
                }
                if (measureRenderInfo.getMeasure().getNoteStops2().contains(noteStop)) {
                    int noteStopIndex = measureRenderInfo.getMeasure().getNoteStops2().indexOf(noteStop);
                    for (BeamingGroup bg : measureRenderInfo.getMeasureBeamingGroups2()) {
                        if (noteStopIndex >= bg.getBegin()  && noteStopIndex <= bg.getEnd())
                            return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean canCopyLyrics() {
        // True when any copied note stop has at least one lyric.
        for (NoteStop noteStop : copiedNoteStops) {
            if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0)
                return true;
        }

        return false;
    }

    // return true if copy successfully
    public boolean copySelectedNoteStops() {
        // The buffer holds the selected note stop objects themselves; paste builds NoteStop copies
        // from them.
        copiedNoteStops.clear();
        copiedNoteStops.addAll(selectedNoteStops);

        // remember the instrument of the track the notes are copied from
        {
            // The instrument is updated only when something was copied and a staff is chosen;
            // otherwise the earlier copy's instrument stays.
            if (copiedNoteStops.size() > 0) {  // has notes copied
                if (selectedStaffIndex != -1) {  // valid
                    int trackIndex = selectedStaffIndex % song.getTracks().size();
                    Instrument instrument = song.getTracks().get(trackIndex).getInstrument();
                    copiedInstrument = instrument;
                }
            }
        }

        return copiedNoteStops.size() > 0;
    }

    public boolean cutSelectedNoteStops() {
        // Copy must run first, because the delete command clears selectedNoteStops when it
        // executes.
        copySelectedNoteStops();
        deleteSelectedNoteStops();

        return copiedNoteStops.size() > 0;
    }

    /**
     * Lyric count of the first non-rest copied note stop; 0 when all are rests or nothing was
     * copied.
     */
    public int numOfLyricsOfCopiedNoteStops() {
        for (NoteStop noteStop : copiedNoteStops) {
            if (noteStop.isRestStop())
                continue;

            return noteStop.getLyrics().size();
        }

        return 0;
    }

    /**
     * With pasteNotes, copies of the buffer are inserted on the given layer. Otherwise, with
     * pasteLyric, the copied single-line lyrics are written onto later non-rest note stops of the
     * selected track. Returns false when nothing was copied or drum and non-drum material would
     * mix.
     */
    public boolean pasteCopiedNoteStops(boolean pasteNotes, boolean pasteLyric, int layer) {
        // nothing has been copied
        if (copiedNoteStops.isEmpty())
            return false;

        int trackIndex = selectedStaffIndex % song.getTracks().size();
        Instrument instrument = song.getTracks().get(trackIndex).getInstrument();
        // The check compares the target track with the instrument recorded at copy time and
        // refuses in both directions.
        if ((instrument == Instrument.DRUM && copiedInstrument != Instrument.DRUM) ||
                (instrument != Instrument.DRUM && copiedInstrument == Instrument.DRUM)) {
            ShowMessageDialog.showMessage(songDetailActivity, songDetailActivity.getString(R.string.cannot_paste_from_to_drum));
            return false;
        }

        if (pasteNotes) {
            List<NoteStop> tmp = new ArrayList<>();
            for (NoteStop original : copiedNoteStops) {
                NoteStop newNoteStop = new NoteStop(original);
                // Each copy is moved onto the target layer.
                newNoteStop.setLayer((byte) layer);
                if (!pasteLyric || layer == 2)  // lyrics are kept only when requested and not on layer 2
                    newNoteStop.getLyrics().clear();

                tmp.add(newNoteStop);
            }
            // The first pasted note stop is not slurred to whatever comes before it.
            if (tmp.size() > 0)
                tmp.get(0).setSlurred(false);

            // Goes through addNoteStops, so placement follows the current selection; the pasted
            // copies then become the selection.
            addNoteStops(tmp);

            selectedNoteStops.clear();
            selectedNoteStops.addAll(tmp);
            return tmp.size() > 0;
        }

        if (pasteLyric) {
            // Only non-rest note stops with exactly one lyric contribute a lyric.
            List<String> lyrics = new ArrayList<>();
            for (NoteStop noteStop : copiedNoteStops) {
                if (noteStop.isRestStop())
                    continue;
                if (noteStop.getLyrics().size() == 1)
                    lyrics.add(noteStop.getLyrics().get(0));
            }

            if (lyrics.size() > 0) {
                NoteTrack track = song.getTracks().get(trackIndex);
                List<Command> cmds = new ArrayList<>();
                // Needs a selected note stop. Lyrics are given in order through the track's note
                // stops from the last selected one, skipping rests, until lyrics or note stops run
                // out. Three lyrics over [n1, rest, n2, n3] go to n1, n2 and n3.
                List<NoteStop> allNoteStops = track.getAllNoteStopsFromNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
                int indexOfLyric = 0;
                for (int i=0; i<allNoteStops.size() && indexOfLyric<lyrics.size(); i++) {
                    NoteStop noteStop = allNoteStops.get(i);
                    if (noteStop.isRestStop())
                        continue;

                    Command cmd = new LyricChangeCommand(this, noteStop, lyrics.get(indexOfLyric), 0, true);
                    cmds.add(cmd);

                    indexOfLyric ++;
                }
                // All lyric changes are grouped into one CompoundCommand and executed together.
                CompoundCommand compoundCommand = new CompoundCommand();
                compoundCommand.setChildCommands(cmds);
                compoundCommand.execute();
                addCommand(compoundCommand);
            }
        }

        return true;
    }

    public NoteStop getSelectedNoteStop() {
        return selectedNoteStop;
    }

    public NoteStop getSelectedNoteStop2() {
        return selectedNoteStop2;
    }

    public List<NoteStop> getSelectedNoteStops() {
        return selectedNoteStops;
    }

    public void setSelectedNoteStops(List<NoteStop> selectedNoteStops) {
        // Replaces the list reference, unlike setPlayingNoteStops, which copies into the existing
        // list.
        this.selectedNoteStops = selectedNoteStops;
    }

    public List<NoteStop> getPlayingNoteStops() {
        return playingNoteStops;
    }

    public void setPlayingNoteStops(List<NoteStop> playingNoteStops) {
        // Copies into the existing list because that same object is given to the layout helper and
        // locked by the scroll code. A null argument just clears it.
        this.playingNoteStops.clear();
        if (playingNoteStops != null)
            this.playingNoteStops.addAll(playingNoteStops);

        // update the playing state of the staves on the handler's thread
        songPlayerHandler.obtainMessage(1).sendToTarget();
    }

    public void preparePlayingSong() {
    }

    public List<NoteStop> getSelectedGraceNoteStops() {
        return selectedGraceNoteStops;
    }

    public void setSelectedGraceNoteStops(List<NoteStop> selectedGraceNoteStops) {
        this.selectedGraceNoteStops = selectedGraceNoteStops;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        // Replaces only the model reference; nothing is laid out until render runs.
        this.song = song;
    }

    public void setAllSingleNotesMissed(List<SingleNote> allSingleNotesMissed) {
        this.allSingleNotesMissed = allSingleNotesMissed;
    }

    public void setAllSingleNotesPlayedSooner(List<SingleNote> allSingleNotesPlayedSooner) {
        this.allSingleNotesPlayedSooner = allSingleNotesPlayedSooner;
    }

    public void setAllSingleNotesPlayedLater(List<SingleNote> allSingleNotesPlayedLater) {
        this.allSingleNotesPlayedLater = allSingleNotesPlayedLater;
    }

    public void setAllSingleNotesReleasedSooner(List<SingleNote> allSingleNotesReleasedSooner) {
        this.allSingleNotesReleasedSooner = allSingleNotesReleasedSooner;
    }

    public void setAllSingleNotesReleasedLater(List<SingleNote> allSingleNotesReleasedLater) {
        this.allSingleNotesReleasedLater = allSingleNotesReleasedLater;
    }
}
