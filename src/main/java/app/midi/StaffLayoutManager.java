/*
 * Lays out a score's tracks as wrapped lines of measures, configures one UIMusicStaff view per
 * track on each line, and adds the side labels and overlay text around those views. The
 * constructor binds to either a SongDetailActivity or a ResultDetailActivity and shares that
 * host's song, panels and staff view list. rebuildLayout runs its passes in a fixed order:
 * StaffLayout lines, beat dividers, the first measure of each line, staff view setup, instrument
 * names and braces, chord x positions, beat x positions, then chord symbols, dynamics, fingerings
 * and note names. The lookup helpers find a chord's staff view and x by searching the note stop
 * lists of the views that rebuildLayout configured. The scroll methods use those helpers and post
 * the scrolling to the song activity, so they work only in song mode.
 */
package app.midi;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AssetHelper;
import layout.BeamNote;
import layout.BeatDivider;
import layout.Column;
import layout.Line;
import layout.ScoreSheet;
import com.sc.pianosight.model.music.Accidental;
import app.notation.Beam;
import app.notation.ContextComparator;
import app.notation.Dynamics;
import app.notation.InstrumentTables;
import app.notation.ListUtils;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.NotationUtil;
import app.notation.OctaveSign;
import app.notation.Score;
import app.notation.Placement;
import app.notation.Staff;
import app.notation.SwitchedComparator;
import app.ui2.NoteTapListener;
import app.ui2.SongDetailRunnable;
import app.ui2.TextLabelRunnable;
import app.ui2.BaseActivity;

import com.sc.pianosight.ResultDetailActivity;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.render.ui.UIMusicStaff;
import com.sc.pianosight.render.ui.VerticalPaddingTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Responsible for arranging staff components on the screen.
 */
public final class StaffLayoutManager {

    /**
     * Static, so every manager shares it; the first constructor that finds it null creates it.
     */
    public static ArrayList sharedList;
    public NoteChord pendingNote;
    /**
     * Last value passed to scrollToX.
     */
    public int scrollX;
    public int measureLineNumber;
    /**
     * Reset to 11 by each rebuildLayout; it is used as the dp text size of the instrument name
     * labels.
     */
    public float songMeasureWidth;
    /**
     * Dp size of chord symbol text, reset to 12 by each rebuild and passed on to
     * placeChordSymbols.
     */
    public float chordTextSize;
    /**
     * Dp size of the note name labels made by addNoteLabelViews.
     */
    public float noteLabelTextSize;
    /**
     * Dp size of the fingering labels made by addChordNameViews.
     */
    public float noteTextSize;
    /**
     * Font and dp size of the brace glyph drawn beside a keyboard pair; both are set at the start
     * of each rebuild.
     */
    public Typeface musicTypeface;
    public float musicTextSize;
    /**
     * Number of tracks, refreshed by each rebuild. Staff view index for line n and track t is n *
     * trackCount + t.
     */
    public int trackCount;
    public NoteChord focusNote;
    /**
     * Exactly one of songActivity and resultActivity is set by the constructor; the other stays
     * null, and many code paths test songActivity to choose the mode.
     */
    public SongDetailActivity songActivity;
    /**
     * Side panel that holds the instrument name labels and braces; it is emptied at the start of
     * every rebuild.
     */
    public final LinearLayout labelLayout;
    /**
     * Container that holds the staff views and the overlay labels; new staff views are added to
     * this same container in either mode.
     */
    public final RelativeLayout overlayLayout;
    public ResultDetailActivity resultActivity;
    public final Typeface labelTypeface;
    public final Typeface chordTypeface;
    public final Typeface dynamicsTypeface;
    public final Typeface noteTypeface;
    /**
     * In song mode this is the keyboard width; in result mode it is the sum of two static
     * SongDetailActivity values.
     */
    public final int staffWidth;
    public Score song;
    /**
     * The host activity's own list, held by reference, so staff views that rebuildLayout appends
     * are seen by the host too.
     */
    public final ArrayList staffViews;
    /**
     * Maps the first staff view of a keyboard pair to its brace view; the key check in the label
     * pass keeps one brace per pair.
     */
    public final HashMap braceViews;
    /**
     * Maps a staff view to its instrument name label, so a staff gets at most one name per pass.
     */
    public final HashMap instrumentLabels;
    public final HashMap labelCache;
    /**
     * Chord to chord symbol view; placeChordSymbols reuses entries and removes those whose chord
     * lost its symbol.
     */
    public final HashMap chordSymbolViews;
    /**
     * Chord to dynamics view, reused and pruned the same way as chordSymbolViews.
     */
    public final HashMap dynamicsViews;
    /**
     * Only the note name labels from addNoteLabelViews land here; setChordLabelsVisible toggles
     * exactly these views.
     */
    public final ArrayList chordViews;
    /**
     * One entry per line: the index of that line's first measure.
     */
    public final ArrayList measureStartIndices;
    /**
     * Chords scanned by findFirstFocusNote; updateScrollPosition also locks on this list.
     */
    public final ArrayList focusNotes;
    /**
     * These two lists are handed to StaffLayout, which may fill them while laying out lines.
     */
    public final ArrayList beatPositions;
    public final ArrayList groupBoundaries;
    public final ArrayList tempoMarkings;
    public final ArrayList pendingLabels;
    /**
     * One list per line holding the x of each beat, filled by the interpolation pass near the end
     * of rebuildLayout.
     */
    public final ArrayList beatDividerPositions;
    /**
     * One list per line of BeatDivider marks with their labels, later given to that line's staff
     * views.
     */
    public final ArrayList beatDividerSets;
    /**
     * One list per line holding the x of each chord column.
     */
    public final ArrayList measureNotePositions;
    /**
     * Running start offsets of each line's entries when all the lists in beatDividerPositions are
     * laid end to end.
     */
    public final ArrayList beatStartIndices;
    /**
     * Running start offsets of each line's entries in measureNotePositions, laid end to end in the
     * same way.
     */
    public final ArrayList allMeasureStartIndices;

    static {
        Color.parseColor("#1e90ff");
    }

    /**
     * Precondition: host is a SongDetailActivity or a ResultDetailActivity; any other type fails
     * the cast in the else branch.
     */
    public StaffLayoutManager(BaseActivity host) {
        if (host instanceof SongDetailActivity) {
            songActivity = (SongDetailActivity) host;
            labelLayout = songActivity.leftPanel;
            overlayLayout = songActivity.countdownContainer;
        } else {
            resultActivity = (ResultDetailActivity) host;
            labelLayout = resultActivity.instrumentNamesLayout;
            overlayLayout = resultActivity.tracksContainer;
        }
        // Created only once, so later managers keep the list that the first one made.
        if (sharedList == null) {
            sharedList = new ArrayList<>();
        }

        // Load the fonts used for the labels.
        TextMetrics textMetrics = TextMetrics.getInstance();
        textMetrics.getTypeface(false, false);
        // The labels use the typeface that TextMetrics.getTypeface(false, false) returns.
        labelTypeface = textMetrics.getTypeface(false, false);
        textMetrics.getTypeface(true, false);
        // Each font is cached on the TextMetrics singleton, so its asset is read only by the first
        // constructor and later managers share the same Typeface.
        if (textMetrics.altFont == null) {
            textMetrics.altFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/HelveticaNeuePT.ttf");
        }
        chordTypeface = textMetrics.altFont;
        if (textMetrics.sharedFont == null) {
            textMetrics.sharedFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Amaranth.ttf");
        }
        dynamicsTypeface = textMetrics.sharedFont;
        if (textMetrics.carlitoFont == null) {
            textMetrics.carlitoFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito.ttf");
        }
        noteTypeface = textMetrics.carlitoFont;

        // Determine the width for each staff.
        if (songActivity != null) {
            // Both branches also set song and staffViews from the host, so all later passes work
            // on the host's current data.
            staffWidth = songActivity.getKeyboardWidth();

            // Set song and staffs
            song = songActivity.currentSong;
            staffViews = songActivity.staffViews;
        } else {
            staffWidth = SongDetailActivity.firstKeyIndex + SongDetailActivity.keyboardWidthRight;

            // Set song and staffs
            song = resultActivity.trackView;
            // In result mode the staff views live in the result activity's touchables list.
            staffViews = resultActivity.arrayListTouchables;
        }

        braceViews = new HashMap<>();
        instrumentLabels = new HashMap<>();
        labelCache = new HashMap<>();
        new HashMap<>();
        new HashMap<>();
        chordSymbolViews = new HashMap<>();
        dynamicsViews = new HashMap<>();
        new HashMap<>();
        new HashMap<>();
        chordViews = new ArrayList<>();
        measureStartIndices = new ArrayList<>();
        focusNotes = new ArrayList<>();
        beatPositions = new ArrayList<>();
        groupBoundaries = new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        tempoMarkings = new ArrayList<>();
        pendingLabels = new ArrayList<>();
        beatDividerPositions = new ArrayList<>();
        beatDividerSets = new ArrayList<>();
        measureNotePositions = new ArrayList<>();
        beatStartIndices = new ArrayList<>();
        allMeasureStartIndices = new ArrayList<>();
    }

    /**
     * Returns the first chord in the list that has notes; for a beam, its first or second beamed chord is checked.
     */
    public static NoteChord findTargetNote(List notes) {
        // Null entries and chords without notes are skipped. For a Beam only beamedChords entries
        // 0 and 1 are checked, so it must hold at least two entries. If both are empty the search
        // moves to the next element. Example: [null, an empty chord, a Beam of (empty, C)] returns
        // C.
        for (NoteChord noteChord : (List<NoteChord>) notes) {
            if (noteChord != null) {
                boolean isBeam = noteChord instanceof Beam;
                if (!isBeam && noteChord.notes.size() > 0) {
                    return noteChord;
                }
                if (isBeam) {
                    ArrayList beamedNotes = ((Beam) noteChord).beamedChords;
                    if (beamedNotes.get(0) != null && ((NoteChord) beamedNotes.get(0)).notes.size() > 0) {
                        return (NoteChord) beamedNotes.get(0);
                    }
                    if (beamedNotes.get(1) != null && ((NoteChord) beamedNotes.get(1)).notes.size() > 0) {
                        return (NoteChord) beamedNotes.get(1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find the first chord with notes in focusNotes.
     */
    public final NoteChord findFirstFocusNote() {
        // Scans a snapshot of focusNotes, copied first, with the same test as findTargetNote;
        // returns null when no chord qualifies.
        ArrayList slResult = new ArrayList<>();
        slResult.addAll(focusNotes);
        int size = slResult.size();
        int i = 0;
        while (i < size) {
            NoteChord noteChord = (NoteChord) slResult.get(i);
            i++;
            if (noteChord != null) {
                boolean isBeam = noteChord instanceof Beam;
                if (!isBeam && noteChord.notes.size() > 0) {
                    return noteChord;
                }
                if (isBeam) {
                    ArrayList beamedNotes = ((Beam) noteChord).beamedChords;
                    if (beamedNotes.get(0) != null && ((NoteChord) beamedNotes.get(0)).notes.size() > 0) {
                        return (NoteChord) beamedNotes.get(0);
                    }
                    if (beamedNotes.get(1) != null && ((NoteChord) beamedNotes.get(1)).notes.size() > 0) {
                        return (NoteChord) beamedNotes.get(1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Locate the staff where the provided note is in.
     */
    public final UIMusicStaff findStaffForNote(NoteChord note) {
        // Linear search over the staff views that checks both regular note stop lists but not the
        // grace note lists; returns null when no view holds the chord.
        for (int i = 0; i < staffViews.size(); ++i) {
            UIMusicStaff staffView = (UIMusicStaff) staffViews.get(i);
            if (staffView.getNoteStops().contains(note) || staffView.getNoteStops2().contains(note)) {
                return staffView;
            }
        }
        return null;
    }

    /**
     * Returns an index from the list of staffs for the provided note.
     */
    public final int findStaffIndexForNote(NoteChord note) {
        // Unlike findStaffForNote, this also searches the grace note lists. A miss returns 0, the
        // same value as a match on the first staff view.
        for (int i = 0; i < staffViews.size(); ++i) {
            UIMusicStaff staffView = (UIMusicStaff) staffViews.get(i);
            if (staffView.getNoteStops().contains(note) || staffView.getNoteStops2().contains(note)
                    || staffView.getGraceNoteStops().contains(note) || staffView.getGraceNoteStops2().contains(note)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Find out the x position of the first note of the given measure; the last track that has one wins.
     */
    public final int getFirstNoteXAtIndex(int measureIndex) {
        // Tracks shorter than measureIndex are skipped. Each track that has the measure and a
        // chord in it overwrites offsetX, so the last such track decides. The result is 0 when no
        // track qualifies.
        int offsetX = 0;
        for (int trackIndex = 0; trackIndex < song.tracks.size(); ++trackIndex) {
            Staff staff = (Staff) song.tracks.get(trackIndex);
            if (staff.bars.size() > measureIndex) {
                Measure measure = (Measure) staff.bars.get(measureIndex);
                NoteChord note;
                if (!measure.notes.isEmpty()) {
                    note = (NoteChord) measure.notes.get(0);
                } else if (!measure.graceNotes.isEmpty()) {
                    note = (NoteChord) measure.graceNotes.get(0);
                } else {
                    note = null;
                }
                if (note != null) {
                    UIMusicStaff staffView = findStaffForNote(note);
                    if (staffView != null) {
                        offsetX = (int) staffView.getNoteX(note);
                    }
                }
            }
        }
        return offsetX;
    }

    /**
     * Song mode only, since it goes through songActivity. Nothing happens when no chord has notes.
     * The staffIdx guard stops a lookup in an empty staff list, where findStaffIndexForNote still
     * returns 0.
     */
    public final void scrollToChords(List chords) {
        NoteChord note = findTargetNote(chords);
        if (note != null) {
            int staffIdx = findStaffIndexForNote(note);
            if (staffIdx < staffViews.size()) {
                int noteX = (int) ((UIMusicStaff) staffViews.get(staffIdx)).getNoteX(note);
                // Maps the staff to the first staff of its line. Example: with 2 tracks, staff 5
                // is in row 2, so topStaffIndex is 4.
                int staffRow = staffIdx / song.tracks.size();
                int topStaffIndex = song.tracks.size() * staffRow;
                SongDetailActivity activity = songActivity;
                // The label update is posted to the chord text view's queue, while the two scroll
                // calls run at once: one for the x and one for the line's top staff.
                activity.chordText.post(new TextLabelRunnable(activity, noteX, topStaffIndex, 1));
                activity.scrollToStaffLater(noteX);
                activity.scrollToStaff(topStaffIndex);
                // applyTone is called once for each chord's measure key signature, in list order;
                // null chords and chords without a measure are skipped.
                for (NoteChord chord : (List<NoteChord>) chords) {
                    if (chord != null) {
                        Measure measure = chord.measure;
                        if (measure != null) {
                            activity.applyTone(measure.keySignature);
                        }
                    }
                }
            }
        }
    }

    public final void rebuildLayout() {
        boolean hasLyrics = false;
        for (Object staffObject : song.tracks) {
            Staff staff = (Staff) staffObject;
            for (Object measureObject : staff.bars) {
                Measure measure = (Measure) measureObject;
                for (Object noteObject : measure.notes) {
                    NoteChord note = (NoteChord) noteObject;
                    if (note.lyrics != null && note.lyrics.size() > 0) {
                        hasLyrics = true;
                        break;
                    }
                }
                if (hasLyrics) {
                    break;
                }
            }
            if (hasLyrics) {
                break;
            }
        }
        // Text sizes and the music font are reset on every rebuild, so earlier changes to these
        // fields do not survive a rebuild.
        trackCount = song.tracks.size();
        songMeasureWidth = 11.0F;
        chordTextSize = 12.0F;
        noteLabelTextSize = 12.0F;
        noteTextSize = 11.0F;
        musicTypeface = TextMetrics.getInstance().musiQwikFont;
        musicTextSize = 38.0F;
        // Every per-layout list and map is emptied so the passes below rebuild them from scratch.
        labelLayout.removeAllViews();
        braceViews.clear();
        instrumentLabels.clear();
        labelCache.clear();
        new HashMap<>();
        measureStartIndices.clear();
        beatPositions.clear();
        focusNotes.clear();
        tempoMarkings.clear();
        pendingLabels.clear();
        beatDividerPositions.clear();
        beatDividerSets.clear();
        measureNotePositions.clear();
        allMeasureStartIndices.clear();
        beatStartIndices.clear();
        // Always 0, so staff view indices start at 0 for the first line.
        int firstStaffIndex = trackCount * 0;
        labelLayout.removeAllViews();
        overlayLayout.removeAllViews();
        braceViews.clear();
        instrumentLabels.clear();
        int firstMeasure;
        // measureStartIndices was just cleared, so this always yields 0 and layout starts at the
        // first measure.
        if (measureStartIndices.size() > 0) {
            firstMeasure = (Integer) measureStartIndices.get(0);
        } else {
            firstMeasure = 0;
        }
        SongDetailActivity activity = songActivity;
        int lineWidth;
        // In vertical display mode, lines are wrapped to the keyboard width. When song.showTrackNames is
        // set, the instrument names take firstKeyIndex px of that width (see the label pass
        // below). Otherwise lines get 100000 dp, far wider than any screen: 200000 px at density
        // 2.
        if (activity != null && activity.compactMode) {
            lineWidth = SongDetailActivity.remainingWidth;
            if (activity.currentSong.showTrackNames) {
                lineWidth -= SongDetailActivity.firstKeyIndex;
            }
        } else {
            lineWidth = (int) (AppSettings.screenDensity * 100000.0F);
        }
        Placement format = song.layout;
        // The layout's quarter note spacing is in dp; at density 2 a value of 40 gives 80 px.
        float quarterNoteSpace = format.quarterNoteSpace * AppSettings.screenDensity;
        TextMetrics.getInstance();
        float sizeFactor = song.layout.staffSize;
        // Example: staffSize 6 at density 2 gives 30.
        float horizontalScale = sizeFactor * 2.5F * AppSettings.screenDensity;
        TextMetrics.getInstance();
        // Vertical spacing comes from TextMetrics.beamSpacing for the song's staff size.
        float verticalScale = TextMetrics.beamSpacing(song.layout.staffSize);
        // True only in song mode and only when the current key signature equals the original one.
        boolean isInMuteTest = activity != null && activity.originalKeySignature == activity.currentSong.keySignature;
        float lineWidthF = lineWidth;
        // Each element of the result is one screen line: a list of Line items, each carrying its
        // measures, chord x positions, chord lists, tick lengths, columns and width.
        ArrayList measureLines = new StaffLayout(false, song, lineWidthF, lineWidthF, horizontalScale, verticalScale,
                firstMeasure, quarterNoteSpace, beatPositions, groupBoundaries, isInMuteTest).layoutLines();

        // Beat divider positions and labels for each line.
        int beatMode = AppSettings.beatDividerMode;
        // Mode 0 draws no beat dividers. Mode 1 steps 480 ticks, or 720 in compound time; mode 2
        // steps 240; any other mode steps 120. Example: a 1920 tick measure in mode 1 gets
        // dividers at ticks 0, 480, 960 and 1440.
        if (beatMode != 0) {
            int noteSpacing;
            if (beatMode == 1) {
                if (song.isCompoundTime()) {
                    noteSpacing = 720;
                } else {
                    noteSpacing = 480;
                }
            } else if (beatMode == 2) {
                noteSpacing = 240;
            } else {
                noteSpacing = 120;
            }

            for (int lineIndex = 0; lineIndex < measureLines.size(); ++lineIndex) {
                List line = (List) measureLines.get(lineIndex);
                ArrayList beatDividers = new ArrayList<>();
                // The set is added before it is filled, so a line's index in beatDividerSets
                // matches its index in measureLines.
                beatDividerSets.add(beatDividers);
                float xLeft = 0.0F;
                for (int measureIndex = 0; measureIndex < line.size(); ++measureIndex) {
                    Line itemLine = (Line) line.get(measureIndex);
                    // A pickup measure at the start of the first line gets no dividers; only its
                    // width is added to xLeft.
                    if (song.usePickupMeasure && lineIndex == 0 && measureIndex == 0) {
                        xLeft += itemLine.width;
                    } else {
                        ArrayList positions = itemLine.positions;
                        // The measure length comes from the time signature of the item's first
                        // measure.
                        short measureDuration = ((Measure) itemLine.measures.get(0)).timeSignature.getTicks();
                        // Start ticks of every chord and every grace chord in the item's measures
                        // are collected. The set drops duplicates, so a tick shared by several
                        // measures appears once.
                        HashSet<Integer> hs = new HashSet<>();
                        for (Object measureObj : itemLine.measures) {
                            Measure measure = (Measure) measureObj;
                            int tick = 0;
                            for (Object chordObj : measure.notes) {
                                hs.add(tick);
                                tick = ((NoteChord) chordObj).getLength() + tick;
                            }
                            int graceTick = 0;
                            for (Object chordObj : measure.graceNotes) {
                                hs.add(graceTick);
                                graceTick += ((NoteChord) chordObj).getLength();
                            }
                        }
                        ArrayList slTicks = new ArrayList<>();
                        slTicks.addAll(hs);
                        // The ni-th sorted tick is matched with positions.get(ni) below, so the
                        // order this comparator gives must follow the order of the x positions.
                        Collections.sort(slTicks, new SwitchedComparator(23));
                        float startX = xLeft + (Float) itemLine.positions.get(0);
                        // The divider at the item's first chord x is always labelled "1", so the
                        // beat loop starts at 1.
                        beatDividers.add(new BeatDivider(startX, "1"));
                        // Example: 1920 / 480 gives 4, so beats 1 to 3 are placed after the "1"
                        // divider.
                        int beatCount = measureDuration / noteSpacing;
                        for (int beat = 1; beat < beatCount; ++beat) {
                            int beatTimePos = beat * noteSpacing;
                            float beatX = 0.0F;
                            boolean found = false;
                            // An exact tick match takes that chord's x. Otherwise the first tick
                            // past the beat is interpolated against its previous entry. Example:
                            // ticks 0 and 720 at x 10 and 70 put beat 480 at 10 + 60 * 480 / 720 =
                            // 50, plus xLeft.
                            for (int ni = 1; ni < slTicks.size(); ni++) {
                                int ticki = (Integer) slTicks.get(ni);
                                if (ticki == beatTimePos) {
                                    beatX = (Float) positions.get(ni) + xLeft;
                                    found = true;
                                    break;
                                } else if (ticki > beatTimePos) {
                                    int ticki_p = (Integer) slTicks.get(ni - 1);
                                    float positionc_p = (Float) positions.get(ni - 1);
                                    beatX = ((Float) positions.get(ni) - positionc_p)
                                            * ((float) (beatTimePos - ticki_p) / (ticki - ticki_p)) + positionc_p + xLeft;
                                    found = true;
                                    break;
                                }
                            }
                            // The beat lies past every start tick checked above. x runs linearly
                            // from the entry that AssetHelper.fromEnd returns for index 1 toward
                            // the end of the item, where tick measureDuration meets
                            // itemLine.width.
                            if (!found) {
                                int f_ticki_p = (Integer) AssetHelper.fromEnd(slTicks, 1);
                                float f_positionc_p = (Float) AssetHelper.fromEnd(positions, 1);
                                beatX = (itemLine.width - f_positionc_p)
                                        * ((float) (beatTimePos - f_ticki_p) / (measureDuration - f_ticki_p)) + f_positionc_p + xLeft;
                            }
                            // Labels start as "&". In compound time, 720 gives beat + 1, 240
                            // numbers every third beat and leaves "&" on the others, and 120 gives
                            // "". In simple time, 480 gives beat + 1 and 240 numbers the even
                            // beats. With 120, beat 4 gives "2", 5 gives "a", 6 gives "&" and 7
                            // gives "b".
                            String noteLabel = "&";
                            if (song.isCompoundTime()) {
                                if (noteSpacing == 720) {
                                    noteLabel = String.valueOf(beat + 1);
                                } else if (noteSpacing != 240) {
                                    noteLabel = "";
                                } else if (beat % 3 == 0) {
                                    noteLabel = String.valueOf(beat / 3 + 1);
                                }
                            } else if (noteSpacing == 480) {
                                noteLabel = String.valueOf(beat + 1);
                            } else if (noteSpacing == 240) {
                                if (beat % 2 == 0) {
                                    noteLabel = String.valueOf(beat / 2 + 1);
                                }
                            } else if (noteSpacing == 120) {
                                int e = beat % 4;
                                if (e == 0) {
                                    noteLabel = String.valueOf(beat / 4 + 1);
                                } else if (e == 1) {
                                    noteLabel = "a";
                                } else if (e == 2) {
                                    noteLabel = "&";
                                } else if (e == 3) {
                                    noteLabel = "b";
                                } else {
                                    noteLabel = "";
                                }
                            } else {
                                noteLabel = "";
                            }
                            beatDividers.add(new BeatDivider(beatX, noteLabel));
                        }
                        // Divider x values are relative to the line start, because xLeft sums the
                        // widths of the items before this one.
                        xLeft += itemLine.width;
                    }
                }
            }
        }

        // Remember the index of the first measure on each line.
        int staff_beat_index = 0;
        // Example: a line of 4 items that starts at measure 0 makes the next line start at 4. The
        // remove keeps one entry per line if the list already held one at that index.
        for (Object obj : measureLines) {
            List lineSet = (List) obj;
            if (staff_beat_index < measureStartIndices.size()) {
                measureStartIndices.remove(staff_beat_index);
            }
            measureStartIndices.add(staff_beat_index, Integer.valueOf(firstMeasure));
            ++staff_beat_index;
            firstMeasure = lineSet.size() + firstMeasure;
        }
        // At least one row is configured even when StaffLayout returns no lines.
        int count = measureLines.size();
        if (count + 0 < 1) {
            count = 1 - 0;
        }
        for (int countIdx = 0; countIdx < count; ++countIdx) {
            // Column c of every Line item is appended to list c, in left to right order; list t
            // later becomes track t's ScoreSheet.
            ArrayList staffMeasures = new ArrayList<>();
            if (countIdx < measureLines.size()) {
                for (Line measureSetLine : (List<Line>) measureLines.get(countIdx)) {
                    ArrayList columns = measureSetLine.getColumns();
                    for (int columnIndex = 0; columnIndex < columns.size(); ++columnIndex) {
                        if (columnIndex >= staffMeasures.size()) {
                            staffMeasures.add(columnIndex, new ArrayList());
                        }
                        ((List) staffMeasures.get(columnIndex)).add((Column) columns.get(columnIndex));
                    }
                }
            }
            int staffViewIdx = countIdx + 0;
            int firstMeasureIndex;
            // When there is no line, the index is -1.
            if (staffViewIdx < measureStartIndices.size()) {
                firstMeasureIndex = (Integer) measureStartIndices.get(staffViewIdx);
            } else {
                firstMeasureIndex = -1;
            }
            ArrayList scoreSheets = new ArrayList<>();
            if (countIdx < measureLines.size()) {
                int lineIdxEquals = countIdx == count - 1 ? 1 : 0;
                // One ScoreSheet per track, holding that track's columns for this line.
                for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                    ScoreSheet columnSet = new ScoreSheet();
                    scoreSheets.add(columnSet);
                    columnSet.columns = (List) staffMeasures.get(trackIndex);
                }
                if (lineIdxEquals == 0) {
                    SongDetailActivity currentActivity = SongDetailActivity.activeInstance;
                }
            }
            for (int ti = 0; ti < trackCount; ++ti) {
                int landscapeViewIndex = countIdx * trackCount + firstStaffIndex + ti;
                // Only the first line's views are marked first and only the last line's views are
                // marked last; with one line, both flags are true.
                boolean isFirstStaff = landscapeViewIndex < trackCount;
                boolean isLastStaff = countIdx == count - 1;
                // A view is created only when the shared list has none at this index; existing
                // views are reused and set up again below.
                if (landscapeViewIndex >= staffViews.size()) {
                    UIMusicStaff musicStaff;
                    if (activity != null) {
                        musicStaff = new UIMusicStaff(AppSettings.appContext);
                        musicStaff.setSong(activity.currentSong);
                        ArrayList staffsong = activity.staffViews;
                        int index = staffsong.size();
                        musicStaff.setOnTouchListener(new NoteTapListener(activity, index, musicStaff));
                        // Each staff is one layout.staffHeight in dp tall and is stacked by its index.
                        // Example: staffHeight 150 at density 2 gives 300 px, so staff 3 sits at top
                        // 900.
                        int itemHeight = (int) (activity.currentSong.layout.staffHeight * SongDetailActivity.density);
                        RelativeLayout.LayoutParams staffParams = new RelativeLayout.LayoutParams(0, itemHeight);
                        staffParams.leftMargin = 0;
                        staffParams.topMargin = itemHeight * index;
                        activity.countdownContainer.addView(musicStaff, staffParams);
                        staffsong.add(musicStaff);
                    } else {
                        // In result mode the played-note result sets are read from
                        // SongDetailActivity.activeInstance, so one must exist when this branch
                        // runs.
                        musicStaff = new UIMusicStaff(AppSettings.appContext);
                        musicStaff.setSong(resultActivity.trackView);
                        ArrayList staffResult = resultActivity.arrayListTouchables;
                        int index = staffResult.size();
                        int itemHeight = (int) (resultActivity.trackView.layout.staffHeight * AppSettings.screenDensity);
                        RelativeLayout.LayoutParams staffParams = new RelativeLayout.LayoutParams(0, itemHeight);
                        staffParams.leftMargin = 0;
                        staffParams.topMargin = itemHeight * index;
                        resultActivity.tracksContainer.addView(musicStaff, staffParams);
                        staffResult.add(musicStaff);
                        musicStaff.setAllSingleNotesMissed(SongDetailActivity.activeInstance.chordNotes);
                        musicStaff.setAllSingleNotesPlayedSooner(SongDetailActivity.activeInstance.lateNotes);
                        musicStaff.setAllSingleNotesPlayedLater(SongDetailActivity.activeInstance.earlyNotes);
                        musicStaff.setAllSingleNotesReleasedSooner(SongDetailActivity.activeInstance.bottomStaffNotes);
                        musicStaff.setAllSingleNotesReleasedLater(SongDetailActivity.activeInstance.lessonItems);
                    }
                    // The name carries the view's index in the shared list.
                    musicStaff.setName("staff" + landscapeViewIndex);
                }
                UIMusicStaff staffView = (UIMusicStaff) staffViews.get(landscapeViewIndex);
                // Width step is 50 dp; at density 2 that is 100 px.
                staffView.setWidthIncrementalStep((int) (AppSettings.screenDensity * 50.0F));
                staffView.setFirstStaff(isFirstStaff);
                staffView.setLastStaff(isLastStaff);
                // The time signature is shown on an empty first staff only when the song has a
                // pickup time signature.
                staffView.setShowTimeSignatureForEmptyFirstStaff(isFirstStaff && song.pickupTimeSignature != null);
                Staff staff = (Staff) song.tracks.get(ti);
                staffView.setTrack(staff);
                staffView.setInstrument(staff.instrument);
                staffView.setStaffClef(staff.clef);
                staffView.setTimeSignature(song.timeSignature);
                staffView.setTone(staff.keySignature);
                ScoreSheet columnSet;
                if (countIdx < measureLines.size()) {
                    columnSet = (ScoreSheet) scoreSheets.get(ti);
                    // Only the top track shows the measure number, turned to 1-based by the + 1;
                    // the other tracks get -1.
                    if (ti == 0) {
                        staffView.setMeasureLineNumber(firstMeasureIndex + 1);
                    } else {
                        staffView.setMeasureLineNumber(-1);
                    }
                    // The flags come from the track's last column on this line, so the staff view
                    // can tell whether the chord after that column is sloped.
                    Column lastColumn = (Column) AssetHelper.fromEnd(columnSet.columns, 1);
                    // The last chord with a note decides whether its following chord is sloped.
                    boolean upperSloped = false;
                    // Scans upper voices from the end; the first entry with a chord decides, and
                    // the flag stays false when that chord has no next chord.
                    for (int i = lastColumn.upperNotes.size() - 1; i >= 0; i--) {
                        NoteChord note = ((BeamNote) lastColumn.upperNotes.get(i)).noteStop;
                        if (note != null) {
                            NoteChord nextNote = song.nextChord(note);
                            if (nextNote != null) {
                                upperSloped = nextNote.sloped;
                            }
                            break;
                        }
                    }
                    columnSet.upperTieContinues = upperSloped;
                    boolean lowerSloped = false;
                    // The lower voices are scanned the same way.
                    for (int i = lastColumn.lowerNotes.size() - 1; i >= 0; i--) {
                        NoteChord note = ((BeamNote) lastColumn.lowerNotes.get(i)).noteStop;
                        if (note != null) {
                            NoteChord nextNote = song.nextChord(note);
                            if (nextNote != null) {
                                lowerSloped = nextNote.sloped;
                            }
                            break;
                        }
                    }
                    columnSet.lowerTieContinues = lowerSloped;
                } else {
                    // A row with no line behind it gets null render info.
                    columnSet = null;
                }

                // Only lines with a divider set receive dividers, and only the top track shows
                // their text.
                if (countIdx < beatDividerSets.size()) {
                    staffView.setBeatDividerPositions((List) beatDividerSets.get(countIdx));
                    staffView.setShowBeatDividerText(ti == 0);
                }
                staffView.setSongFormat(song.layout);
                staffView.setMusicStaffRenderInfo(columnSet);
                // Connectors join neighbouring tracks: every staff but the first draws one above
                // and every staff but the last draws one below.
                staffView.setDrawAboveStaffConnector(ti > 0);
                staffView.setDrawBelowStaffConnector(ti < trackCount - 1);
                // 0 is View.VISIBLE, so views hidden earlier are shown again.
                staffView.setVisibility(0);
                staffView.invalidate();
            }
            // This is a while loop because a keyboard pair uses two tracks in one step. Each step
            // adds one labelRow, pairHeight tall for a pair and singleHeight otherwise. Instrument
            // names are drawn only when song.showTrackNames is set; a pair's brace is drawn either way.
            int ti = 0;
            while (ti < trackCount) {
                int labelViewIdx = countIdx * trackCount + firstStaffIndex + ti;
                // Only the first line gets full instrument names; later lines get abbreviations
                // and the narrower lastKeyIndex width.
                boolean isFirstRow = labelViewIdx < trackCount;

                LinearLayout labelRow = new LinearLayout(AppSettings.appContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                labelRow.setGravity(Gravity.LEFT);
                labelLayout.addView(labelRow, params);
                UIMusicStaff staffView = (UIMusicStaff) staffViews.get(labelViewIdx);
                Staff staff = (Staff) song.tracks.get(ti);
                // staff2 is null for the last track, so the last track can never start a pair.
                Staff staff2 = ti < trackCount - 1 ? (Staff) song.tracks.get(ti + 1) : null;

                float layoutStaffHeight = song.layout.staffHeight;
                float density = AppSettings.screenDensity;
                // Example: staffHeight 150 at density 2 gives singleHeight 300 px and pairHeight 600
                // px.
                int pairHeight = (int) (2.0F * layoutStaffHeight * density);
                int singleHeight = (int) (layoutStaffHeight * density);
                // A keyboard staff followed by its locked partner gets one shared label and a brace.
                if (InstrumentTables.usesKeyboardStaff(staff.instrument) && !staff.locked && staff2 != null
                        && staff2.instrument == staff.instrument && staff2.locked) {
                    // The pair's single name label is keyed by the pair's first staff view and
                    // spans pairHeight.
                    if (song.showTrackNames && !instrumentLabels.containsKey(staffView)) {
                        int labelWidth;
                        if (isFirstRow) {
                            labelWidth = SongDetailActivity.firstKeyIndex;
                        } else {
                            labelWidth = SongDetailActivity.lastKeyIndex;
                        }
                        LinearLayout pairLayout = new LinearLayout(AppSettings.appContext);
                        labelRow.addView(pairLayout, new LinearLayout.LayoutParams(labelWidth, pairHeight));

                        TextView nameView = new TextView(AppSettings.appContext);
                        nameView.setTypeface(labelTypeface);
                        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        nameView.setText(isFirstRow ? InstrumentTables.nameOfInstrument(staff.instrument)
                                : InstrumentTables.abbreviationOf(staff.instrument));
                        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, songMeasureWidth);
                        nameView.setTextColor(Color.BLACK);
                        nameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        pairLayout.addView(nameView, p2);
                        instrumentLabels.put(staffView, nameView);
                    }
                    // A pair's brace is added on every pass, whether or not names are shown.
                    if (!braceViews.containsKey(staffView)) {
                        VerticalPaddingTextView braceView = new VerticalPaddingTextView(AppSettings.appContext);
                        braceView.verticalOffset = 0.0F;
                        int keyWidth = SongDetailActivity.keyboardWidthRight;
                        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(keyWidth, pairHeight);
                        // The glyph is chosen by one staff's height, while the view itself spans
                        // the pair.
                        float braceHeight = singleHeight;
                        TextMetrics.getInstance();
                        float scale = AppSettings.screenDensity;
                        // The brace glyph is picked by the height of the staff.
                        char markingChar;
                        // Thresholds rise in 15 dp steps from 90 to 240 dp. Example: staffHeight
                        // 150 at density 2 gives 300, which is not below 300 but is below 330, so
                        // '/' is chosen.
                        if (braceHeight < (int) (scale * 90.0F)) {
                            markingChar = '\u0330';
                        } else if (braceHeight < (int) (105.0F * scale)) {
                            markingChar = '+';
                        } else if (braceHeight < (int) (120.0F * scale)) {
                            markingChar = ',';
                        } else if (braceHeight < (int) (135.0F * scale)) {
                            markingChar = '-';
                        } else if (braceHeight < (int) (150.0F * scale)) {
                            markingChar = '.';
                        } else if (braceHeight < (int) (165.0F * scale)) {
                            markingChar = '/';
                        } else if (braceHeight < (int) (180.0F * scale)) {
                            markingChar = '0';
                        } else if (braceHeight < (int) (195.0F * scale)) {
                            markingChar = '1';
                        } else if (braceHeight < (int) (210.0F * scale)) {
                            markingChar = '2';
                        } else if (braceHeight < (int) (225.0F * scale)) {
                            markingChar = '3';
                        } else if (braceHeight < (int) (scale * 240.0F)) {
                            markingChar = '4';
                        } else {
                            markingChar = '5';
                        }
                        braceView.setText(new StringBuilder("").append(markingChar).toString());
                        braceView.setTypeface(musicTypeface);
                        braceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, musicTextSize);
                        braceView.setTextColor(Color.BLACK);
                        braceView.setGravity(Gravity.CENTER);
                        // Shifts the glyph up by half the pair height.
                        braceView.verticalOffset = pairHeight * -0.5F;
                        // Puts the brace at the right edge of the panel, less pressedKeyCount;
                        // this needs labelLayout's layout params to hold a fixed width.
                        p2.leftMargin = labelLayout.getLayoutParams().width - p2.width - SongDetailActivity.pressedKeyCount;
                        labelRow.addView(braceView, p2);
                        braceViews.put(staffView, braceView);
                    }
                    // Both tracks of the pair are consumed here, so the partner gets no label of
                    // its own.
                    ti += 2;
                } else {
                    if (song.showTrackNames && !instrumentLabels.containsKey(staffView)) {
                        // A single staff has no brace column, so its label also takes the
                        // keyboardWidthRight width; the name is padded with a trailing space.
                        int labelWidth = (isFirstRow ? SongDetailActivity.firstKeyIndex : SongDetailActivity.lastKeyIndex)
                                + SongDetailActivity.keyboardWidthRight;
                        LinearLayout pairLayout = new LinearLayout(AppSettings.appContext);
                        labelRow.addView(pairLayout, new LinearLayout.LayoutParams(labelWidth, singleHeight));
                        TextView nameView = new TextView(AppSettings.appContext);
                        nameView.setTypeface(labelTypeface);
                        String trackName = isFirstRow ? InstrumentTables.nameOfInstrument(staff.instrument)
                                : InstrumentTables.abbreviationOf(staff.instrument);
                        nameView.setText(trackName + " ");
                        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, songMeasureWidth);
                        nameView.setTextColor(Color.BLACK);
                        nameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        p2.gravity = Gravity.LEFT;
                        pairLayout.addView(nameView, p2);
                        instrumentLabels.put(staffView, nameView);
                    }
                    ti++;
                }
            }
        }
        final int black = AppSettings.colorKey0;
        // Render x position of every chord column, per line.
        for (int lineIndex = 0; lineIndex < measureLines.size(); lineIndex++) {
            List column_measures = (List) measureLines.get(lineIndex);
            ArrayList measures = new ArrayList<>();
            measureNotePositions.add(measures);
            for (Line line : (List<Line>) column_measures) {
                ArrayList chordLists = line.chordLists;
                for (int c = 0; c < chordLists.size(); c++) {
                    // One x per chord list, cut to a whole pixel; it is 0 when no chord has notes
                    // or no view holds the chord.
                    NoteChord noteChord = findTargetNote((List) chordLists.get(c));
                    UIMusicStaff staffView = findStaffForNote(noteChord);
                    float noteColorStartX = 0;
                    if (staffView != null) {
                        noteColorStartX = (int) staffView.getNoteX(noteChord);
                    }
                    measures.add(Float.valueOf(noteColorStartX));
                }
            }
        }
        int firstNoteIndex = 0;
        for (int i = 0; i < measureNotePositions.size(); i++) {
            List beatDividerSet = (List) measureNotePositions.get(i);
            // Example: lines with 5 and 7 chord positions give start offsets 0 and 5.
            allMeasureStartIndices.add(Integer.valueOf(firstNoteIndex));
            firstNoteIndex += beatDividerSet.size();
        }
        // Beat positions per line, interpolated between chords where a chord spans several beats.
        for (int i = 0; i < measureLines.size(); ++i) {
            List measureLine = (List) measureLines.get(i);
            ArrayList measureNotes = new ArrayList<>();
            beatDividerPositions.add(measureNotes);
            // maxTick is the tick count of the simplified song time signature; it is the step at
            // which a new beat x is recorded.
            short maxTick = Score.simplifyTimeSignature(song.timeSignature).getTicks();
            float xLeft = 0.0F;
            for (int measureIndex = 0; measureIndex < measureLine.size(); measureIndex++) {
                Line line = (Line) measureLine.get(measureIndex);
                // A pickup measure at the start of the first line records no beats; only its width
                // is added to xLeft.
                if (song.usePickupMeasure && i == 0 && measureIndex == 0) {
                    xLeft += line.width;
                } else {
                    // The first recorded x of each item is the x of its first chord.
                    NoteChord noteChord = findTargetNote((List) line.chordLists.get(0));
                    UIMusicStaff musicView = findStaffForNote(noteChord);
                    float noteX = 0.0F;
                    if (musicView != null) {
                        noteX = (int) musicView.getNoteX(noteChord);
                    }
                    measureNotes.add(Float.valueOf(noteX));

                    // tp counts ticks since the last recorded beat. A chord that lands exactly one
                    // beat on adds its own x. A chord further on adds one x per beat passed,
                    // spread from the reference x that AssetHelper.fromEnd(measureNotes, 1)
                    // returns: reference 100 and chordX 200 after two full beats adds 150 and 200.
                    // A remainder is carried forward: tp 720 with maxTick 480 adds one point two
                    // thirds of the way and carries 240.
                    int tp = 0;
                    for (int i7 = 0; i7 < line.chordLists.size(); i7++) {
                        NoteChord chord = findTargetNote((List) line.chordLists.get(i7));
                        UIMusicStaff chordView = findStaffForNote(chord);
                        float chordX = 0.0F;
                        if (chordView != null) {
                            chordX = (int) chordView.getNoteX(chord);
                        }

                        int delta;
                        if (tp == maxTick) {
                            measureNotes.add(Float.valueOf(chordX));
                            delta = 0;
                        } else if (tp > maxTick) {
                            int beats = tp / maxTick;
                            delta = tp % maxTick;
                            float fx1 = (Float) AssetHelper.fromEnd(measureNotes, 1);
                            float f12 = chordX - fx1;
                            float deltaX;
                            if (delta == 0) {
                                deltaX = f12 / beats;
                            } else {
                                deltaX = f12 * ((float) maxTick / tp);
                            }
                            for (int b = 1; b <= beats; ++b) {
                                measureNotes.add(Float.valueOf(b * deltaX + fx1));
                            }
                        } else {
                            delta = tp;
                        }
                        // tp becomes this chord's tick length plus the carried remainder, so at
                        // the next chord it holds the ticks from the last recorded beat to that
                        // chord's start.
                        tp = ((Short) line.tickLengths.get(i7)).shortValue() + delta;
                    }
                    // Ticks left after the last chord are spread up to the item's right edge,
                    // width plus xLeft. Example: tp 1440 with maxTick 480 gives 3 beats and adds 2
                    // points at one third and two thirds of the way.
                    if (tp > maxTick) {
                        int beats = tp / maxTick;
                        int d = beats - 1;
                        if (d > 0) {
                            float lineEnd = line.width + xLeft;
                            float fx1 = (Float) AssetHelper.fromEnd(measureNotes, 1);
                            float deltaX = (lineEnd - fx1) / beats;
                            for (int b = 1; b <= d; b++) {
                                measureNotes.add(Float.valueOf(b * deltaX + fx1));
                            }
                        }
                    }
                    xLeft += line.width;
                }
            }
        }
        int firstBeatIndex = 0;
        for (int i = 0; i < beatDividerPositions.size(); i++) {
            List measureNote_index = (List) beatDividerPositions.get(i);
            // Example: lines with 4 and 6 beats give start offsets 0 and 4.
            beatStartIndices.add(Integer.valueOf(firstBeatIndex));
            firstBeatIndex += measureNote_index.size();
        }
        if (activity != null) {
            // overlayLayout was emptied above, so these maps are cleared to match. Every
            // chord-symbol, dynamics and note label view is made anew in this pass.
            chordSymbolViews.clear();
            dynamicsViews.clear();
            chordViews.clear();
            // Walks every view set up above: count lines times trackCount, starting at index 0.
            for (int staffIndex = firstStaffIndex; staffIndex < trackCount * count + firstStaffIndex; staffIndex++) {
                UIMusicStaff staffView = (UIMusicStaff) staffViews.get(staffIndex);
                ArrayList tracks = song.tracks;
                Staff staff = (Staff) tracks.get(staffIndex % tracks.size());
                // Chord symbols above the notes.
                placeChordSymbols(overlayLayout, chordSymbolViews, staffView, 0,
                        ((RelativeLayout.LayoutParams) staffView.getLayoutParams()).topMargin,
                        activity.originalKeySignature == activity.currentSong.keySignature && !staff.locked, chordTextSize, chordTypeface);
                // Dynamics markings below the staff.
                UIMusicStaff v2 = (UIMusicStaff) staffViews.get(staffIndex);
                // 8 is View.GONE, so hidden staff views get no dynamics.
                if (v2.getVisibility() != 8) {
                    List<NoteChord> notes2 = v2.getNoteStops();
                    List<Float> positions2 = v2.getNoteStopRenderPositions();
                    for (int j = 0; j < positions2.size(); ++j) {
                        NoteChord noteChord = notes2.get(j);
                        // A chord whose dynamics were cleared loses its view, so a stale marking
                        // is not left on screen.
                        if (noteChord.dynamics == Dynamics.DYNAMICS_NONE) {
                            if (dynamicsViews.containsKey(noteChord)) {
                                overlayLayout.removeView((TextView) dynamicsViews.get(noteChord));
                                dynamicsViews.remove(noteChord);
                            }
                        } else {
                            int x = positions2.get(j).intValue();
                            // Bottom of the staff minus 20 dp, or 10 dp when the chord has lyrics,
                            // and 15 dp more under 8vb. Example at density 2, top 600, staffHeight
                            // 150, no lyrics: 600 + 300 - 40 = 860, or 830 under 8vb.
                            int y2 = (int) ((int) (((RelativeLayout.LayoutParams) v2.getLayoutParams()).topMargin
                                    + (int) (song.layout.staffHeight * AppSettings.screenDensity)
                                    - (noteChord.lyrics.size() == 0 ? AppSettings.screenDensity * 20.0F : AppSettings.screenDensity * 10.0F))
                                    - (noteChord.octaveShift == OctaveSign.O8VB ? AppSettings.screenDensity * 15.0F : 0.0F));
                            TextMetrics.getInstance();
                            float layoutSize = song.layout.staffSize;
                            // staffSize 4 to 8 map to 11.5 to 13.5 dp in 0.5 steps; any other value
                            // keeps 11.5.
                            float textSizes = 11.5F;
                            if (layoutSize != 4.0F) {
                                if (layoutSize == 5.0F) {
                                    textSizes = 12.0F;
                                } else if (layoutSize == 6.0F) {
                                    textSizes = 12.5F;
                                } else if (layoutSize == 7.0F) {
                                    textSizes = 13.0F;
                                } else if (layoutSize == 8.0F) {
                                    textSizes = 13.5F;
                                }
                            }
                            TextView dynamicsView;
                            // An existing view is reused; only its text and position are updated
                            // below.
                            if (dynamicsViews.containsKey(noteChord)) {
                                dynamicsView = (TextView) dynamicsViews.get(noteChord);
                            } else {
                                dynamicsView = new TextView(AppSettings.appContext);
                                dynamicsView.setTypeface(dynamicsTypeface);
                                dynamicsView.setTextSize(1, textSizes);
                                dynamicsView.setBackgroundColor(0);
                                dynamicsView.setTextColor(-16777216);
                                dynamicsView.setGravity(17);
                                dynamicsViews.put(noteChord, dynamicsView);
                                overlayLayout.addView(dynamicsView);
                            }
                            if (dynamicsView != null) {
                                dynamicsView.setText(NotationUtil.dynamicMarking(noteChord.dynamics));
                                String marking = dynamicsView.getText().toString();
                                float textSize = textSizes * AppSettings.screenDensity;
                                // Centres the marking on the chord x and then shifts it 3 dp
                                // right. Example at density 2: x 200 and text width 20 give left
                                // 190 and a margin of 196.
                                float left = x - ScoreHelper.measureTextWidth(marking, Typeface.DEFAULT, textSize) / 2;
                                int h = (int) (AppSettings.screenDensity * 3.0F + left);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
                                layoutParams.leftMargin = h;
                                layoutParams.topMargin = y2;
                                dynamicsView.setLayoutParams(layoutParams);
                            }
                        }
                    }
                }

                // Fingering labels are added only when the key is unchanged; note names are added
                // only when the sheet music naming mode is not 0.
                if (activity.originalKeySignature == activity.currentSong.keySignature) {
                    addChordNameViews(staffIndex);
                }
                if (AppSettings.sheetMusicNoteNameMode != 0) {
                    addNoteLabelViews(staffIndex);
                }
            }
        }
    }

    /**
     * Song mode only; the runnable is posted to the chord text view's queue with the new x.
     */
    public final void scrollToX(int scrollX) {
        System.out.println("scrollingX = " + scrollX);
        this.scrollX = scrollX;
        SongDetailActivity activity = songActivity;
        activity.chordText.post(new SongDetailRunnable(activity, scrollX, 1));
    }

    public final void updateScrollPosition(boolean noScrolling) {
        // Holds focusNotes' monitor while reading the focus chord. When noScrolling is true
        // nothing happens; with no focus chord, or with no view holding it, the scroll goes to x
        // 0.
        synchronized (focusNotes) {
            if (!noScrolling) {
                NoteChord note;
                UIMusicStaff staffView;
                int offsetX;
                if (focusNotes != null && (note = findFirstFocusNote()) != null && (staffView = findStaffForNote(note)) != null) {
                    offsetX = (int) staffView.getNoteX(note);
                } else {
                    offsetX = 0;
                }
                songActivity.scrollToStaffLater(offsetX);
            }
        }
    }

    public final void setChordLabelsVisible(boolean visible) {
        int size = chordViews.size();
        int i = 0;
        while (i < size) {
            TextView chordText = (TextView) chordViews.get(i);
            i++;
            // 0 shows the labels and 4, View.INVISIBLE, hides them while keeping their space.
            // Fingering labels and chord symbols are not in this list and are not affected.
            chordText.setVisibility(visible ? 0 : 4);
        }
    }

    public final void addChordNameViews(int staffIndex) {
        // Adds a fingering label for each single-note chord whose note has finger text. These
        // views are not kept in any list; they go when rebuildLayout empties the overlay.
        UIMusicStaff songStaffView = (UIMusicStaff) staffViews.get(staffIndex);
        ArrayList tracks = song.tracks;
        Staff staff = (Staff) tracks.get(staffIndex % tracks.size());
        float topMargin = ((RelativeLayout.LayoutParams) songStaffView.getLayoutParams()).topMargin;
        int height = (int) (AppSettings.screenDensity * 13.0F);
        List<NoteChord> noteStops = songStaffView.getNoteStops();
        List<Float> positions = songStaffView.getNoteStopRenderPositions();
        for (int j = 0; j < positions.size(); ++j) {
            NoteChord noteChord = noteStops.get(j);
            float labelY;
            if (staff.locked) {
                // Below the staff for the locked staff.
                float bottom = songStaffView.staffBottom;
                // A voice-1 chord is labelled below whichever is lower: the staff bottom or that
                // stop's noteBottomPositions value.
                if (noteChord.voice == 1) {
                    // The chord's bottom is looked up by its index in noteStops; a chord outside
                    // the range keeps the staff bottom.
                    int index = songStaffView.noteStops.indexOf(noteChord);
                    if (index < songStaffView.noteTopPositions.size()) {
                        bottom = Math.max(((Float) songStaffView.noteBottomPositions.get(index)).floatValue(), songStaffView.staffBottom);
                    }
                }
                // The label sits 3 dp below; articulations push it (staffSize + 3) * 2 dp lower.
                // Example: staffSize 4 at density 2 adds 28 px.
                labelY = AppSettings.screenDensity * 3.0F + bottom;
                if (noteChord.articulations.size() > 0) {
                    labelY += (AppSettings.staffSize + 3) * 2 * AppSettings.screenDensity;
                }
            } else {
                // The label goes above the chord top, which is first capped at 5 dp above the
                // staff top. Example at density 2: staff top 100 caps y at 90, so labelY is 90 -
                // 32 = 58.
                float y = songStaffView.getNoteTop(noteChord);
                if (y > songStaffView.getStaffYTop() - AppSettings.screenDensity * 5.0F) {
                    y = songStaffView.getStaffYTop() - AppSettings.screenDensity * 5.0F;
                }
                float density = AppSettings.screenDensity;
                labelY = y - 16.0F * density;
                float sizeFactor = song.layout.staffSize;
                // Sizes above 8 lift the label 1 dp per step: staffSize 10 at density 2 adds 4 px.
                if (sizeFactor > 8.0F) {
                    labelY -= (sizeFactor - 8.0F) * density;
                }
                if (noteChord.articulations.size() > 0) {
                    labelY -= (AppSettings.staffSize + 3) * 2 * AppSettings.screenDensity;
                }
            }
            // Chords with two or more notes get no fingering, so the inner loop runs at most once.
            if (noteChord.notes.size() == 1) {
                for (int i = 0; i < noteChord.notes.size(); ++i) {
                    Note note = (Note) noteChord.notes.get(i);
                    String text = note.finger;
                    if (text != null && text.length() > 0) {
                        TextView noteLabel = new TextView(AppSettings.appContext);
                        noteLabel.setText(note.finger);
                        noteLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, noteTextSize);
                        noteLabel.setTextColor(Color.BLACK);
                        noteLabel.setTypeface(noteTypeface);
                        noteLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, noteTextSize);
                        noteLabel.setGravity(Gravity.CENTER);
                        float textSize = noteTextSize * AppSettings.screenDensity;
                        // The label is as wide as the measured text plus 2 dp, and 13 dp tall.
                        int labelWidth = ScoreHelper.measureTextWidth(note.finger, Typeface.DEFAULT, textSize)
                                + (int) (SongDetailActivity.density * 2.0F);
                        int labelX = (int) positions.get(j).floatValue();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(labelWidth, height);
                        params.leftMargin = labelX;
                        // labelY is relative to the staff view, so the staff's topMargin turns it
                        // into an overlay position.
                        params.topMargin = (int) (topMargin + labelY);
                        overlayLayout.addView(noteLabel, params);
                    }
                }
            }
        }
    }

    public final void addNoteLabelViews(int staffIndex) {
        UIMusicStaff uiStaff = (UIMusicStaff) staffViews.get(staffIndex);
        ArrayList tracks = song.tracks;
        Staff staff = (Staff) tracks.get(staffIndex % tracks.size());
        // Adds a name label for every note of each non-rest chord and keeps each label in
        // chordViews.
        int staffTop = ((RelativeLayout.LayoutParams) uiStaff.getLayoutParams()).topMargin;
        // Labels stack upward from the bottom of the staff. Example at density 2 (height 28 px)
        // with staff top 600 and staffHeight 150: note 0 sits at 872 and note 1 at 844. With the
        // metronome on, each moves up 24 px more.
        int topMargin = staffTop + (int) (song.layout.staffHeight * AppSettings.screenDensity);
        int height = (int) (AppSettings.screenDensity * 14.0F);
        List notes = uiStaff.getNoteStops();
        List<Float> positions = uiStaff.getNoteStopRenderPositions();
        for (int j = 0; j < positions.size(); ++j) {
            NoteChord noteChord = (NoteChord) notes.get(j);
            if (!noteChord.isRest()) {
                ArrayList chordNotes;
                // A chord with two or more notes is sorted on a copy, so the chord's own note
                // order is left unchanged. Sorted position k sets how high each label stacks.
                if (noteChord.notes.size() < 2) {
                    chordNotes = noteChord.notes;
                } else {
                    chordNotes = new ArrayList<>();
                    chordNotes.addAll(noteChord.notes);
                    Collections.sort(chordNotes, new ContextComparator(noteChord, 0));
                }
                for (int k = 0; k < chordNotes.size(); ++k) {
                    Note note = (Note) chordNotes.get(k);
                    Measure measure = noteChord.measure;
                    String label;
                    if (noteChord.isRest()) {
                        label = "";
                    } else {
                        // A chord not found in its measure's note list gets an empty label.
                        int index = measure.notes.indexOf(noteChord);
                        if (index == -1) {
                            label = "";
                        } else if (note.accidental == Accidental.NONE) {
                            // An accidental earlier in the measure on the same pitch still applies.
                            label = null;
                            search:
                            for (int prev = index - 1; prev >= 0; prev--) {
                                ArrayList prevNotes = ((NoteChord) measure.notes.get(prev)).notes;
                                for (int n = 0; n < prevNotes.size(); n++) {
                                    Note note2 = (Note) prevNotes.get(n);
                                    // Matches on equal pitch only; the nearest earlier chord in
                                    // the measure wins.
                                    if (note2.pitch == note.pitch && note2.accidental != Accidental.NONE) {
                                        label = note2.displayName(noteChord.clef);
                                        break search;
                                    }
                                }
                            }
                            if (label == null) {
                                // Otherwise the key signature applies to a pitch whose step, pitch
                                // % 7, the key alters. A label L becomes Lb or L#, or "L b" and "L
                                // #" in the spaced form. Naming modes 2 and 4 use the spaced form;
                                // mode 0 uses it only when the display language code is "vi".
                                if (NotationUtil.keyAccidentalSteps(measure.keySignature).contains(note.pitch % 7)) {
                                    label = note.displayName(noteChord.clef);
                                    Accidental keyAccidental = NotationUtil.keyAccidental(measure.keySignature);
                                    int namingMode = AppSettings.pianoKeyNameMode;
                                    boolean spaced;
                                    if (namingMode == 0) {
                                        spaced = "vi".equals(AppSettings.displayLanguageCode);
                                    } else {
                                        spaced = namingMode == 2 || namingMode == 4;
                                    }
                                    // A key accidental that is neither flat nor sharp leaves the
                                    // plain display name.
                                    if (keyAccidental == Accidental.FLAT) {
                                        label = AssetHelper.builderOf(label).append(spaced ? " b" : "b").toString();
                                    } else if (keyAccidental == Accidental.SHARP) {
                                        label = AssetHelper.builderOf(label).append(spaced ? " #" : "#").toString();
                                    }
                                } else {
                                    label = note.displayName(noteChord.clef);
                                }
                            }
                        } else {
                            label = note.displayName(noteChord.clef);
                        }
                    }

                    TextView titleView = new TextView(AppSettings.appContext);
                    titleView.setText(label);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, noteLabelTextSize);
                    // Colour is per pitch when colorCodedNotes is set; otherwise it is red for a
                    // locked staff and blue for the rest.
                    titleView.setTextColor(AppSettings.colorCodedNotes ? AppSettings.getColorKey(note.pitch)
                            : staff != null && staff.locked ? UiColors.red : UiColors.blue);
                    titleView.setTypeface(noteTypeface);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, noteLabelTextSize);
                    titleView.setGravity(Gravity.CENTER);
                    float textSize = noteLabelTextSize * AppSettings.screenDensity;
                    int labelWidth = ScoreHelper.measureTextWidth(label, Typeface.DEFAULT, textSize)
                            + (int) (SongDetailActivity.density * 2.0F);
                    // Shifts the label left by a third of its width. Example: x 200 and width 30
                    // give 190.
                    int labelX = (int) positions.get(j).floatValue() - labelWidth / 3;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(labelWidth, height);
                    params.leftMargin = labelX;
                    // Note k sits (k + 1) label heights above the staff bottom.
                    int labelTop = params.topMargin = topMargin - (k + 1) * height;
                    if (AppSettings.metronomeEnabled) {
                        params.topMargin = (int) (labelTop - AppSettings.screenDensity * 12.0F);
                    }
                    overlayLayout.addView(titleView, params);
                    chordViews.add(titleView);
                }
            }
        }
    }

    /**
     * Labels the chord symbols of the staff view's chords in the layout (the song screen's overlay,
     * the song editor's staff layout), each above its chord; the staff stands at staffLeft,
     * staffTop there. Labels kept in views are reused, and a chord without a symbol loses its
     * label. fingerText: a single note's finger text is shown above the staff.
     */
    public static void placeChordSymbols(ViewGroup layout, HashMap views, UIMusicStaff staffView, int staffLeft, int staffTop,
            boolean fingerText, float chordTextSize, Typeface typeface) {
        List<NoteChord> notes = staffView.getNoteStops();
        List<Float> positions = staffView.getNoteStopRenderPositions();
        for (int j = 0; j < positions.size(); j++) {
            NoteChord noteChord = notes.get(j);
            // Only chords with a symbol keep a view; a chord without one loses any view stored for
            // it.
            if (noteChord.chordSymbol == null) {
                if (views.containsKey(noteChord)) {
                    layout.removeView((TextView) views.get(noteChord));
                    views.remove(noteChord);
                }
            } else {
                float noteX = positions.get(j).floatValue();
                // The label is centred on a point 3 dp right of the chord x.
                int x = (int) (AppSettings.screenDensity * 3.0F + noteX);
                // y starts at the chord top, capped at 5 dp above the staff top. A comment on the
                // chord lifts it 10 dp more, and articulations lift it (staffSize + 3) * 2 dp
                // more.
                float y = staffView.getNoteTop(noteChord);
                if (y > staffView.getStaffYTop() - AppSettings.screenDensity * 5.0F) {
                    y = staffView.getStaffYTop() - AppSettings.screenDensity * 5.0F;
                }
                String comment = noteChord.comment;
                if (comment != null && comment.length() > 0) {
                    y -= AppSettings.screenDensity * 10.0F;
                }
                if (noteChord.articulations.size() > 0) {
                    y -= (AppSettings.staffSize + 3) * 2 * AppSettings.screenDensity;
                }
                // Example at density 2: staff y top 40 and chord top 60 cap y at 30, so labelY is
                // 30 - 36 = -6, and a staffTop of 600 gives y2 594.
                float labelY = y - AppSettings.screenDensity * 18.0F;
                // A single note with finger text lifts the symbol another 10 dp, clearing room for
                // the fingering.
                if (fingerText && noteChord.notes.size() == 1) {
                    String text = ((Note) noteChord.notes.get(0)).finger;
                    if (text != null && text.length() > 0) {
                        labelY -= AppSettings.screenDensity * 10.0F;
                    }
                }
                int y2 = (int) (staffTop + labelY);
                TextView chordSymbolView;
                if (views.containsKey(noteChord)) {
                    chordSymbolView = (TextView) views.get(noteChord);
                } else {
                    chordSymbolView = new TextView(AppSettings.appContext);
                    chordSymbolView.setTextSize(1, chordTextSize);
                    chordSymbolView.setTextColor(-16777216);
                    chordSymbolView.setTypeface(typeface);
                    chordSymbolView.setGravity(17);
                    views.put(noteChord, chordSymbolView);
                    // The new view's layout params match the parent's type, so the branch below
                    // can update them in place.
                    layout.addView(chordSymbolView, layout instanceof AbsoluteLayout
                            ? new AbsoluteLayout.LayoutParams(-2, -2, 0, 0) : new RelativeLayout.LayoutParams(-2, -2));
                }
                if (chordSymbolView != null) {
                    String symbol = noteChord.chordSymbol.toString();
                    chordSymbolView.setText(symbol);
                    float textSize = chordTextSize * AppSettings.screenDensity;
                    // h is the left edge that centres the measured text on x.
                    int h = x - ScoreHelper.measureTextWidth(symbol, Typeface.DEFAULT, textSize) / 2;
                    // Only the AbsoluteLayout branch adds staffLeft; the RelativeLayout branch
                    // uses h and y2 as margins just as they are.
                    if (chordSymbolView.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
                        ((AbsoluteLayout.LayoutParams) chordSymbolView.getLayoutParams()).x = staffLeft + h;
                        ((AbsoluteLayout.LayoutParams) chordSymbolView.getLayoutParams()).y = y2;
                    } else {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chordSymbolView.getLayoutParams();
                        layoutParams.leftMargin = h;
                        layoutParams.topMargin = y2;
                    }
                    // Every chord symbol view is set to a height of 16 dp.
                    chordSymbolView.getLayoutParams().height = (int) (AppSettings.screenDensity * 16.0F);
                }
            }
        }
    }
}
