package app.midi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;

import app.notation.Note;
import app.notation.NoteChord;
import app.codec.CodecUtil;
import app.notation.Clef;
import app.notation.InstrumentTables;
import app.notation.NoteType;
import app.notation.OrnamentType;
import com.sc.pianosight.model.music.Articulation;
import com.sc.pianosight.render.helper.MathHelper;
import com.sc.pianosight.render.model.LineEquation;
import layout.Bar;
import layout.BeamGroup;
import layout.BeamNote;
import layout.GlyphSpec;
import layout.LineFit;
import layout.NoteMark;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.UpgradeActivity;
import com.sc.pianosight.render.helper.TextUtils;
import com.sc.pianosightfree.R;

import billing.BillingConnector;
import billing.ProductInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that the screens, the song model and the staff layout share: message dialogs, the app locale, the
 * licence state, text measuring and the chord glyphs of a staff.
 */
public final class ScoreHelper {

    private ScoreHelper() {
    }

    // The billing clients of the welcome screen (textStyle) and of the upgrade screen (billingClient).
    public static BillingConnector textStyle;
    public static BillingConnector billingClient;
    // The products on sale: lifetime full version, full song library, and the three-month and one-year
    // subscriptions with their offer tokens (fontName, lastText).
    public static ProductInfo fontRegular;
    public static ProductInfo fontSmall;
    public static ProductInfo fontLarge;
    public static String fontName;
    public static ProductInfo fontSymbol;
    public static String lastText;

    // The letters that WelcomeActivity.startAuthRequest shifts in an email address.
    public static final char[] emptyChars = "abcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * Shows a message with an OK button; the callback, if any, runs when it is pressed.
     */
    public static void showMessageDialog(Activity activity, String message, DialogCallback callback) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setCancelable(true).setPositiveButton(activity.getString(R.string.question_ok),
                (dialog, id) -> {
                    dialog.cancel();
                    if (callback != null) {
                        callback.onFinished();
                    }
                });
        builder.create().show();
    }

    /**
     * Wraps a context in the display language that the settings screen stored, if any.
     */
    public static Context applyLocale(Context context) {
        String language = context.getSharedPreferences("pianosight", Context.MODE_PRIVATE)
                .getString("appDisplayLanguageCode", null);
        if (language == null) {
            return context;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }

    private static SharedPreferences prefs() {
        return AppSettings.appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
    }

    private static void mark(String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.putBoolean(key, true);
        }
        editor.commit();
    }

    /**
     * The full version: bought or activated for life, an active subscription, or an activated period
     * that has not ended.
     */
    public static boolean isPremiumLocked() {
        SharedPreferences p = prefs();
        long now = System.currentTimeMillis();
        return p.contains("full_version") || p.contains("full_version_bee") || p.contains("lifetime_full_version_activated")
                || isTrialAvailable() || p.getLong("full_app_expiration_date", 0L) > now
                || p.getLong("three_month_full_version_activated_expiration_date", 0L) > now
                || p.getLong("one_year_full_version_activated_expiration_date", 0L) > now;
    }

    /**
     * The full version's features: no ads, whole exports and imports, song creation.
     */
    public static boolean isSyncEnabled() {
        return isPremiumLocked();
    }

    /**
     * Anything paid: the full version or the full song library.
     */
    public static boolean isOfflineAllowed() {
        SharedPreferences p = prefs();
        return isPremiumLocked() || p.contains("full_song_library") || p.contains("full_song_library_activated");
    }

    /**
     * A subscription is active, so it can be managed in the store.
     */
    public static boolean isTrialAvailable() {
        SharedPreferences p = prefs();
        return p.getBoolean("three_month_active", false) || p.getBoolean("one_year_active", false);
    }

    public static void saveFullVersion() {
        mark("full_version");
    }

    public static void saveFullSongLibrary() {
        mark("full_song_library");
    }

    public static void markThreeMonthActive() {
        mark("three_month_full_version", "three_month_active");
    }

    public static void markOneYearActive() {
        mark("one_year_full_version", "one_year_active");
    }

    public static void saveLifetimeFullVersion() {
        mark("lifetime_full_version_activated");
    }

    public static void saveFullSongLibraryActivated() {
        mark("full_song_library_activated");
    }

    /**
     * Starts an activated period: its end is stored by saveFullAppExpiration, so an old end is dropped.
     */
    public static void activatePeriod() {
        prefs().edit().remove("full_app_expiration_date").commit();
    }

    public static void saveFullAppExpiration(Date date) {
        prefs().edit().putLong("full_app_expiration_date", date.getTime()).commit();
    }

    public static void saveActivationCode(String code) {
        prefs().edit().putString("activation_code", code).commit();
    }

    public static String getActivationCode() {
        return prefs().getString("activation_code", null);
    }

    /**
     * This device holds an activation code that still gives something paid.
     */
    public static boolean isActivationDeviceValid() {
        return getActivationCode() != null && isOfflineAllowed();
    }

    /**
     * The server released this device's activation code: what the code activated here ends too.
     */
    public static void releaseActivation() {
        prefs().edit().remove("activation_code").remove("lifetime_full_version_activated")
                .remove("full_song_library_activated").remove("full_app_expiration_date").commit();
    }

    /**
     * Sends the one-time code in an imported file's name ("...activate00_CODE_bee...") to the
     * activation server; a reply of 0 activates the full version.
     */
    public static void activateWithOneTimeCode(String fileName) {
        String rest = fileName.substring(fileName.indexOf("activate00_") + 11);
        String activationCode = rest.substring(0, rest.indexOf("_bee"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppSettings.serverAddress + "/activateOneTimeCode?activation_code="
                    + URLEncoder.encode(activationCode, "UTF-8")).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(connection.getInputStream())));
            if (Integer.parseInt(reader.readLine()) == 0) {
                mark("full_version_bee");
                prefs().edit().putString("activation_code_bee", activationCode).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the upgrade screen with the purchase options.
     */
    public static void purchaseFullPackage(Activity activity, boolean fromLockedItem) {
        activity.startActivity(new Intent(activity, UpgradeActivity.class));
    }

    /**
     * The width of the ink bounds of text in the typeface at the size.
     */
    public static int measureTextWidth(String text, Typeface typeface, float textSize) {
        return TextUtils.getTextWidth(text, typeface, textSize);
    }

    /**
     * Breaks text into lines, word by word, that are at most maxWidth wide.
     */
    public static ArrayList wrapText(String text, float maxWidth, Typeface typeface, float textSize) {
        return new ArrayList(TextUtils.splitStringByWidth(text, maxWidth, typeface, textSize));
    }

    /**
     * The line through the first and last points, its slope held within maxSlope, moved so that
     * every point lies on or below it (above) or on or over it.
     */
    public static LineFit fitLine(List xs, List ys, boolean above, float maxSlope) {
        LineEquation equation = MathHelper.calculateLineEquation(xs, ys, above, maxSlope);
        LineFit fit = new LineFit();
        fit.slope = equation.a;
        fit.intercept = equation.b;
        return fit;
    }

    /**
     * Lays out one chord at noteHeadX: its note heads, ledger lines, stem and flag (when no beam
     * bar holds it), articulations, ornament, accidentals, finger marks, dots and tuplet number.
     * useLayer marks a measure with two voices, where the first voice's stems go up and the
     * second's down, and other is the chord of the other voice at the same time. Glyph offsets
     * are multiples of halfLineHeight above the staff bottom; with the neutral (drum) clef the
     * glyphs carry their staff line themselves. The compact (PDF) layout gets the same glyphs.
     */
    public static BeamNote buildChordGlyphs(NoteChord chord, NoteChord other, final Clef clef, float noteHeadX,
            Bar bar, BeamGroup tuplet, boolean useLayer, boolean firstLayer, float wholeNoteCharWidth,
            float normalNoteCharWidth, float halfLineHeight, boolean showFingerNumbers, boolean compact) {
        BeamNote result = new BeamNote();
        ArrayList<Note> notes = chord.notes;
        if (notes == null || notes.size() == 0) {
            return result;
        }
        NoteType duration = chord.duration;
        boolean neutral = clef == Clef.NEUTRAL;
        ArrayList glyphs = new ArrayList();
        ArrayList marks = new ArrayList();
        // Sorted by staff line, lowest first; drum notes by the line their instrument sits on.
        ArrayList<Note> sorted = new ArrayList<Note>(notes);
        Collections.sort(sorted, new Comparator<Note>() {
            @Override
            public int compare(Note note1, Note note2) {
                return neutral ? InstrumentTables.registerOf(note1.pitch) - InstrumentTables.registerOf(note2.pitch)
                        : note1.pitch - note2.pitch;
            }
        });
        byte lowestIndex = sorted.get(0).pitch;
        byte highestIndex = sorted.get(sorted.size() - 1).pitch;
        boolean drawStem = !chord.isRest() && duration != NoteType.WHOLE;
        // The voice decides first, then the beam bar, then the drum rule, then the clef.
        boolean stemUp;
        if (useLayer) {
            stemUp = firstLayer;
        } else if (bar != null) {
            stemUp = bar.stemUp;
        } else if (neutral) {
            stemUp = InstrumentTables.fitsSingleStaff(chord);
        } else {
            stemUp = chord.isStemFlipped(clef);
        }
        // A second-voice chord moves left of the first voice's heads when it reaches above them,
        // else right when their heads touch.
        boolean needsLeftShift = false;
        boolean needsRightShift = false;
        boolean doubleShift = false;
        if (chord.voice == 2 && !chord.isRest() && other != null && !other.isRest()) {
            doubleShift = chordsOverlap(chord, other, clef);
            if (other.duration != NoteType.WHOLE) {
                if (chord.maxPitch() > other.minPitch()) {
                    needsLeftShift = true;
                }
                if (!needsLeftShift && duration == NoteType.WHOLE) {
                    needsLeftShift = chordsOverlap(chord, other, clef);
                }
            }
            if (!needsLeftShift) {
                needsRightShift = doubleShift;
            }
        }
        float offsetX = noteHeadX;
        if (needsLeftShift) {
            offsetX -= normalNoteCharWidth;
            if (duration == NoteType.WHOLE) {
                offsetX -= normalNoteCharWidth / 2.0f;
            }
            if (doubleShift) {
                offsetX -= normalNoteCharWidth / 2.0f;
            }
            if (chord.hasAdjacentNotes(neutral)) {
                offsetX -= duration == NoteType.WHOLE ? wholeNoteCharWidth : normalNoteCharWidth;
            }
        } else if (needsRightShift) {
            offsetX += normalNoteCharWidth;
            if (other.duration == NoteType.WHOLE) {
                offsetX += normalNoteCharWidth;
            }
        }
        float startX = noteHeadX;
        float endX = noteHeadX;
        ArrayList<Integer> rightShifted = new ArrayList<Integer>();
        ArrayList<Integer> leftShifted = new ArrayList<Integer>();
        if (chord.isRest()) {
            GlyphSpec rest = new GlyphSpec(headGlyph(notes.get(0), clef, duration, useLayer, firstLayer), offsetX);
            glyphs.add(rest);
            // A rest moves out of the way of the other voice's notes.
            if (other != null && !other.isRest()) {
                if (neutral) {
                    if (chord.voice == 1) {
                        int maxLine = InstrumentTables.highestRegister(other);
                        if (maxLine > 6) {
                            rest.offset = (maxLine - 6) * halfLineHeight;
                            rest.raised = true;
                        }
                    } else {
                        int minLine = InstrumentTables.lowestRegister(other);
                        if (minLine < 4) {
                            rest.offset = (minLine - 4) * halfLineHeight;
                            rest.raised = true;
                        }
                    }
                } else if (chord.voice == 1) {
                    int maxLine = other.maxPitch() + clefShift(clef);
                    if (maxLine > 14) {
                        rest.offset = (maxLine - 14) * halfLineHeight;
                        rest.raised = true;
                    }
                } else {
                    int minLine = other.minPitch() + clefShift(clef);
                    if (minLine < 14) {
                        rest.offset = (minLine - 14) * halfLineHeight;
                        rest.raised = true;
                    }
                }
            }
        } else {
            // Heads go from the stem end: a head one line or less from the previous one moves
            // aside (left under a down stem, right otherwise), every other one of a cluster.
            boolean down = !stemUp && drawStem;
            int prevIndex = -1;
            boolean prevShifted = false;
            for (int i = 0; i < sorted.size(); i++) {
                Note note = sorted.get(down ? sorted.size() - 1 - i : i);
                int noteIndex = neutral ? InstrumentTables.registerOf(note.pitch) : note.pitch;
                float x = offsetX;
                if (prevIndex != -1 && (down ? prevIndex - noteIndex : noteIndex - prevIndex) <= 1 && !prevShifted) {
                    if (down) {
                        x -= normalNoteCharWidth;
                        rightShifted.add(noteIndex);
                        leftShifted.add(prevIndex);
                    } else {
                        x += drawStem ? normalNoteCharWidth : wholeNoteCharWidth;
                    }
                    prevShifted = true;
                } else {
                    prevShifted = false;
                }
                GlyphSpec head = new GlyphSpec(headGlyph(note, clef, duration, useLayer, firstLayer), x);
                head.note = note;
                glyphs.add(head);
                prevIndex = noteIndex;
                startX = Math.min(startX, x);
                endX = Math.max(endX, x);
                if (!neutral) {
                    head.offset = lineHeight(note.pitch, clef, halfLineHeight);
                    head.raised = true;
                    addLedgerLines(glyphs, note.pitch, clef, duration, x, halfLineHeight);
                }
            }
        }
        // The stem and flag, unless a beam bar draws them.
        if (bar == null && drawStem) {
            boolean hasFlag = chord.isShort();
            if (neutral) {
                Note minNote = sorted.get(0);
                Note maxNote = sorted.get(sorted.size() - 1);
                int minIndex = InstrumentTables.registerOf(minNote.pitch);
                int maxIndex = InstrumentTables.registerOf(maxNote.pitch);
                char stem = minNote.pitch >= 20 ? '(' : stemUp ? InstrumentTables.glyphSetFour[minNote.pitch]
                        : InstrumentTables.glyphSetFive[minNote.pitch];
                for (int i = minIndex; i < maxIndex; i += 5) {
                    glyphs.add(new GlyphSpec((char) (stem + i - minIndex), offsetX));
                }
                glyphs.add(new GlyphSpec((char) (stem + maxIndex - minIndex), offsetX));
                if (hasFlag) {
                    glyphs.add(new GlyphSpec(InstrumentTables.glyphFor(stemUp ? maxNote.pitch : minNote.pitch, duration, stemUp), offsetX));
                }
            } else {
                char stem = stemUp ? (char) 624 : (char) 656;
                for (int i = lowestIndex; i < highestIndex; i += 5) {
                    glyphs.add(new GlyphSpec(stem, offsetX, lineHeight(i, clef, halfLineHeight), true));
                }
                glyphs.add(new GlyphSpec(stem, offsetX, lineHeight(highestIndex, clef, halfLineHeight), true));
                if (hasFlag) {
                    int flagIndex = stemUp ? highestIndex : lowestIndex;
                    glyphs.add(new GlyphSpec(flagGlyph(duration, stemUp), offsetX, lineHeight(flagIndex, clef, halfLineHeight), true));
                }
            }
        }
        for (Object articulation : chord.articulations) {
            glyphs.add(articulationGlyph(chord, offsetX, (Articulation) articulation, useLayer, firstLayer, stemUp, clef, halfLineHeight));
        }
        GlyphSpec ornament = ornamentGlyph(chord, startX, drawStem, stemUp, clef, normalNoteCharWidth, halfLineHeight);
        if (ornament != null) {
            glyphs.add(ornament);
        }
        // Accidentals and finger numbers stack leftwards, lowest note first: a mark within 4 lines
        // (2 for a lone finger number) of the last one moves one more width left.
        boolean isChord = notes.size() > 1;
        float x = 0;
        int latestIndex = -1;
        for (int i = 0; i < sorted.size(); i++) {
            Note note = sorted.get(i);
            boolean drawFinger = showFingerNumbers && isChord && note.finger != null && note.finger.length() > 0;
            boolean hasAccidental = note.accidental != Accidental.NONE;
            if (!hasAccidental && !drawFinger) {
                continue;
            }
            float width = note.accidental == Accidental.DOUBLE_SHARP ? normalNoteCharWidth * 1.5f : normalNoteCharWidth;
            if (latestIndex != -1 && note.pitch - latestIndex < (hasAccidental ? 4 : 2)) {
                x -= width;
            } else {
                x = noteHeadX - width;
                if (rightShifted.contains((int) note.pitch) || leftShifted.contains((int) note.pitch)) {
                    x -= normalNoteCharWidth;
                }
            }
            latestIndex = note.pitch;
            if (hasAccidental) {
                glyphs.add(new GlyphSpec(accidentalGlyph(note.accidental), x, lineHeight(note.pitch, clef, halfLineHeight), true));
                startX = Math.min(startX, x);
            }
            if (drawFinger) {
                NoteMark mark = new NoteMark();
                mark.x = hasAccidental ? x - wholeNoteCharWidth : x;
                mark.note = note;
                mark.high = i == sorted.size() - 1;
                mark.low = i == 0;
                marks.add(mark);
                startX -= normalNoteCharWidth;
            }
        }
        // Dots follow the heads: a whole-note or half-rest width right of the rightmost head,
        // else a normal width.
        if (chord.dotCount != 1) {
            float dotX = endX + (duration == NoteType.WHOLE || duration == NoteType.HALF && chord.isRest()
                    ? wholeNoteCharWidth : normalNoteCharWidth);
            for (Note note : sorted) {
                GlyphSpec dot = new GlyphSpec(dotGlyph(note, chord.dotCount, clef, useLayer, firstLayer), dotX);
                if (!chord.isRest() && !neutral) {
                    dot.offset = lineHeight(note.pitch, clef, halfLineHeight);
                    dot.raised = true;
                }
                glyphs.add(dot);
            }
        }
        // A tuplet number of its own, when neither a beam bar nor a tuplet group shows it.
        if (chord.tupletType != 1 && bar == null && tuplet == null) {
            glyphs.add(new GlyphSpec(neutral ? drumTupletGlyph(highestIndex, chord.tupletType, firstLayer)
                    : tupletGlyph(chord, clef, useLayer, firstLayer, stemUp), offsetX));
        }
        result.noteStop = chord;
        result.glyphs = glyphs;
        if (marks.size() > 0) {
            result.marks = marks;
        }
        result.x = noteHeadX;
        return result;
    }

    // Staff lines above the F-clef bottom line at which a clef's note index 0 sits.
    private static int clefShift(Clef clef) {
        return clef == Clef.G ? 2 : clef == Clef.C ? 1 : 0;
    }

    private static float lineHeight(int noteIndex, Clef clef, float halfLineHeight) {
        return (noteIndex + clefShift(clef)) * halfLineHeight;
    }

    // Ledger lines on every odd half-line below line 10 or above line 20.
    private static void addLedgerLines(ArrayList glyphs, int noteIndex, Clef clef, NoteType duration, float x, float halfLineHeight) {
        int line = noteIndex + clefShift(clef);
        char ledger = duration == NoteType.WHOLE ? (char) 1398 : (char) 1399;
        for (int i = Math.min(line, 21); i <= Math.max(line, 9); i++) {
            if (i % 2 == 1 && (i < 10 && line < 10 || i > 20 && line > 20)) {
                glyphs.add(new GlyphSpec(ledger, x, i * halfLineHeight, true));
            }
        }
    }

    // Whether notes of the two chords share a line or sit on neighbouring lines (only
    // neighbouring ones when just the tuplet differs).
    private static boolean chordsOverlap(NoteChord chord1, NoteChord chord2, Clef clef) {
        if (chord1 == null || chord1.notes.size() == 0 || chord2 == null || chord2.notes.size() == 0) {
            return false;
        }
        boolean onlyAdjacent = chord1.duration == chord2.duration && chord1.dotCount == chord2.dotCount
                && chord1.tupletType != chord2.tupletType;
        for (Note note1 : chord1.notes) {
            for (Note note2 : chord2.notes) {
                int index1 = clef == Clef.NEUTRAL ? InstrumentTables.registerOf(note1.pitch) : note1.pitch;
                int index2 = clef == Clef.NEUTRAL ? InstrumentTables.registerOf(note2.pitch) : note2.pitch;
                if (Math.abs(index1 - index2) == 1 || !onlyAdjacent && index1 == index2) {
                    return true;
                }
            }
        }
        return false;
    }

    // Rests count from the 64th (0) up to the whole rest (6).
    private static char headGlyph(Note note, Clef clef, NoteType duration, boolean useLayer, boolean firstLayer) {
        if (note.pitch == 50) {
            char first = useLayer ? firstLayer ? CodecUtil.FIRST_REST_NOTE_LAYER1_ASCII : CodecUtil.FIRST_REST_NOTE_LAYER2_ASCII
                    : CodecUtil.FIRST_REST_NOTE_ASCII;
            return (char) (first + 6 - duration.ordinal());
        }
        if (clef == Clef.NEUTRAL) {
            if (note.pitch >= 20) {
                return '(';
            }
            return duration == NoteType.WHOLE ? InstrumentTables.glyphSetOne[note.pitch]
                    : duration == NoteType.HALF ? InstrumentTables.glyphSetTwo[note.pitch] : InstrumentTables.glyphSetThree[note.pitch];
        }
        return duration == NoteType.WHOLE ? (char) 92 : duration == NoteType.HALF ? (char) 176 : (char) 208;
    }

    private static char flagGlyph(NoteType duration, boolean stemUp) {
        switch (duration) {
            case EIGHTH:
                return stemUp ? '\u00f0' : '\u0110';
            case SIXTEENTH:
                return stemUp ? '\u0130' : '\u0150';
            case T32TH:
                return stemUp ? '\u0170' : '\u0190';
            case S64TH:
                return stemUp ? '\u01b0' : '\u01d0';
            default:
                return 0;
        }
    }

    // dotCount 2 is one dot, 3 two.
    private static char dotGlyph(Note note, int dotCount, Clef clef, boolean useLayer, boolean firstLayer) {
        boolean single = dotCount == 2;
        if (note.pitch == 50) {
            if (single) {
                return useLayer ? firstLayer ? CodecUtil.DOT_REST_LAYER1_ASCII : CodecUtil.DOT_REST_LAYER2_ASCII : CodecUtil.DOT_REST_ASCII;
            }
            return useLayer ? firstLayer ? (char) 1745 : (char) 1736 : (char) 1741;
        }
        if (clef == Clef.NEUTRAL) {
            return single ? InstrumentTables.glyphSetFourteen[note.pitch] : InstrumentTables.glyphSetFifteen[note.pitch];
        }
        return single ? CodecUtil.FIRST_DOT_ASCII : (char) 1726;
    }

    private static char accidentalGlyph(Accidental accidental) {
        switch (accidental) {
            case FLAT:
                return CodecUtil.FIRST_FLAT_ASCII;
            case SHARP:
                return CodecUtil.FIRST_SHARP_ASCII;
            case NATURAL:
                return CodecUtil.FIRST_NATURAL_ASCII;
            case DOUBLE_FLAT:
                return CodecUtil.FIRST_DOUBLE_FLAT_ASCII;
            case DOUBLE_SHARP:
                return CodecUtil.FIRST_DOUBLE_SHARP_ASCII;
            default:
                return 40;
        }
    }

    // tupletType 2 to 6: triplet, duplet, quadruplet, quintuplet, sextuplet.
    private static char drumTupletGlyph(int index, int tupletType, boolean firstLayer) {
        if (index == 50) {
            switch (tupletType) {
                case 2:
                    return firstLayer ? CodecUtil.REST_NOTE_TRIPLET_LAYER1_ASCII : CodecUtil.REST_NOTE_TRIPLET_LAYER2_ASCII;
                case 3:
                    return firstLayer ? '\u0637' : '\u0622';
                case 4:
                    return firstLayer ? '\u065e' : '\u0649';
                case 5:
                    return firstLayer ? '\u0685' : '\u0670';
                case 6:
                    return firstLayer ? '\u06ac' : '\u0697';
                default:
                    return 0;
            }
        }
        switch (tupletType) {
            case 2:
                return firstLayer ? InstrumentTables.glyphSetSixteen[index] : InstrumentTables.glyphSetTwentyOne[index];
            case 3:
                return firstLayer ? InstrumentTables.glyphSetSeventeen[index] : InstrumentTables.glyphSetTwentyTwo[index];
            case 4:
                return firstLayer ? InstrumentTables.glyphSetEighteen[index] : InstrumentTables.glyphSetTwentyThree[index];
            case 5:
                return firstLayer ? InstrumentTables.glyphSetNineteen[index] : InstrumentTables.glyphSetTwentyFour[index];
            case 6:
                return firstLayer ? InstrumentTables.glyphSetTwenty[index] : InstrumentTables.glyphSetTwentyFive[index];
            default:
                return 0;
        }
    }

    private static char tupletGlyph(NoteChord chord, Clef clef, boolean useLayer, boolean firstLayer, boolean stemUp) {
        int type = chord.tupletType;
        if (chord.isRest()) {
            switch (type) {
                case 2:
                    return useLayer ? firstLayer ? CodecUtil.REST_NOTE_TRIPLET_LAYER1_ASCII : CodecUtil.REST_NOTE_TRIPLET_LAYER2_ASCII
                            : CodecUtil.REST_NOTE_TRIPLET_ASCII;
                case 3:
                    return useLayer ? firstLayer ? '\u0637' : '\u0622' : '\u0633';
                case 4:
                    return useLayer ? firstLayer ? '\u065e' : '\u0649' : '\u065a';
                case 5:
                    return useLayer ? firstLayer ? '\u0685' : '\u0670' : '\u0681';
                case 6:
                    return useLayer ? firstLayer ? '\u06ac' : '\u0697' : '\u06a8';
                default:
                    return 0;
            }
        }
        int base;
        switch (type) {
            case 2:
                base = clef == Clef.G ? 696 : clef == Clef.F ? 694 : 695;
                break;
            case 3:
                base = clef == Clef.G ? 1578 : clef == Clef.F ? 1576 : 1577;
                break;
            case 4:
                base = clef == Clef.G ? 1617 : clef == Clef.F ? 1615 : 1616;
                break;
            case 5:
                base = clef == Clef.G ? 1656 : clef == Clef.F ? 1654 : 1655;
                break;
            case 6:
                base = clef == Clef.G ? 1695 : clef == Clef.F ? 1693 : 1694;
                break;
            default:
                return 0;
        }
        // The glyph follows the highest note: 6 lower for a whole note or a down stem, 1 or 2
        // higher for up-stemmed 32nds and 64ths.
        NoteType duration = chord.duration;
        int highest = chord.maxPitch();
        char glyph = (char) (base + highest);
        if (duration == NoteType.WHOLE || !stemUp) {
            glyph -= 6;
        }
        if (duration == NoteType.T32TH && stemUp) {
            glyph += 1;
        }
        if (duration == NoteType.S64TH && stemUp) {
            glyph += 2;
        }
        if (duration != NoteType.WHOLE && !stemUp) {
            if (clef == Clef.G) {
                glyph -= highest <= 19 ? 1 : 2;
            } else if (clef == Clef.C) {
                glyph -= highest <= 20 ? 1 : 2;
            }
        }
        return glyph;
    }

    // With two voices a first-voice mark goes above the highest note and a second-voice one below
    // the lowest; else the mark goes opposite the stem.
    private static GlyphSpec articulationGlyph(NoteChord chord, float x, Articulation articulation, boolean useLayer,
            boolean firstLayer, boolean stemUp, Clef clef, float halfLineHeight) {
        boolean above = useLayer ? firstLayer : !stemUp;
        char glyph;
        switch (articulation) {
            case STACCATO:
                glyph = CodecUtil.STACCATO_ASCII;
                break;
            case STACCATISSIMO:
                glyph = CodecUtil.STACCATISSIMO_ASCII;
                break;
            case ACCENTO:
                glyph = CodecUtil.ACCENTO_ASCII;
                break;
            case MARCATO:
                glyph = CodecUtil.MARCATO_ASCII;
                break;
            case TENUTO:
                glyph = CodecUtil.TENUTO_ASCII;
                break;
            case FERMATA:
                // A fermata's glyph carries its height: above (first voice, or an up stem) from
                // line 11 (plus the clef's offset) up, else below down to line 14.
                if (chord.isRest()) {
                    glyph = useLayer ? firstLayer ? CodecUtil.FERMATA_REST_LAYER1 : CodecUtil.FERMATA_REST_LAYER2 : CodecUtil.FERMATA_REST;
                } else if (useLayer ? firstLayer : stemUp) {
                    int limit = (clef == Clef.F ? 2 : clef == Clef.C ? 1 : 0) + 11;
                    int highest = chord.maxPitch();
                    glyph = highest <= limit ? CodecUtil.FIRST_FERMATA_UP : (char) (CodecUtil.FIRST_FERMATA_UP + highest - limit);
                } else {
                    int limit = (clef == Clef.F ? 2 : clef == Clef.C ? 1 : 0) + 14;
                    int lowest = chord.minPitch();
                    char first = (char) (CodecUtil.FIRST_FERMATA_BELOW + Math.min(lowest, limit));
                    glyph = (char) (first + (clef == Clef.F ? 0 : clef == Clef.C ? 1 : 2));
                }
                return new GlyphSpec(glyph, x);
            default:
                return null;
        }
        int line = above ? chord.maxPitch() : chord.minPitch();
        return new GlyphSpec(glyph, x, lineHeight(line, clef, halfLineHeight), true);
    }

    private static GlyphSpec ornamentGlyph(NoteChord chord, float headX, boolean drawStem, boolean stemUp, Clef clef,
            float normalNoteCharWidth, float halfLineHeight) {
        if (chord.isRest()) {
            return null;
        }
        OrnamentType ornament = chord.ornament;
        switch (ornament) {
            case REGULAR_TURN:
            case INVERTED_TURN:
            case UPPER_MORDENT:
            case LOWER_MORDENT:
            case TRILL: {
                // The glyph follows the highest note from a per-clef start, plus room for an up
                // stem (or, in a tuplet, for a chord without a flag), held to 0..16.
                int start = clef == Clef.G ? 16 : clef == Clef.F ? 18 : 17;
                int extra = chord.tupletType == 1 ? drawStem && stemUp ? 6 : 0 : chord.isShort() ? 0 : 3;
                int offset = Math.max(0, Math.min(16, chord.maxPitch() - start + extra));
                char first = ornament == OrnamentType.REGULAR_TURN ? CodecUtil.FIRST_REGULAR_TURN_ASCII
                        : ornament == OrnamentType.INVERTED_TURN ? CodecUtil.FIRST_INVERTED_TURN_ASCII
                        : ornament == OrnamentType.UPPER_MORDENT ? CodecUtil.FIRST_UPPER_MORDENT_ASCII
                        : ornament == OrnamentType.LOWER_MORDENT ? CodecUtil.FIRST_LOWER_MORDENT_ASCII : CodecUtil.FIRST_TRILL_ASCII;
                return new GlyphSpec((char) (first + offset), headX);
            }
            case ARPEGGIO: {
                int lowest = chord.minPitch();
                int highest = chord.maxPitch();
                int line = lowest + clefShift(clef);
                boolean small = highest - lowest <= 8;
                int startLine = line - (lowest + (small ? 8 : 12) - highest) / 2;
                // Left of the accidental stack, which is laid out again the same way.
                ArrayList<Note> notes = new ArrayList<Note>(chord.notes);
                Collections.sort(notes, new Comparator<Note>() {
                    @Override
                    public int compare(Note note1, Note note2) {
                        return note1.pitch - note2.pitch;
                    }
                });
                float baseX = headX - normalNoteCharWidth - 2;
                float x = 0;
                float minX = baseX;
                int prevIndex = -1;
                for (Note note : notes) {
                    if (note.accidental != Accidental.NONE) {
                        x = prevIndex != -1 && note.pitch - prevIndex < 4 ? x - normalNoteCharWidth : baseX - normalNoteCharWidth;
                        minX = Math.min(minX, x);
                        prevIndex = note.pitch;
                    }
                }
                return new GlyphSpec(small ? CodecUtil.ARPEGGIO_5_LINES_ASCII : CodecUtil.ARPEGGIO_7_LINES_ASCII, minX,
                        startLine * halfLineHeight, true);
            }
            case TREMOLO: {
                NoteType duration = chord.duration;
                if (duration == NoteType.T32TH || duration == NoteType.S64TH) {
                    return null;
                }
                // Three strokes without a flag, two on an eighth, one on a 16th; anchored at the
                // stem's end note.
                boolean down = !stemUp && drawStem;
                char glyph = 0;
                if (!chord.isShort()) {
                    glyph = down ? CodecUtil.TREMOLO_3_LINES_STEM_DOWN_ASCII : CodecUtil.TREMOLO_3_LINES_STEM_UP_ASCII;
                } else if (duration == NoteType.EIGHTH) {
                    glyph = down ? CodecUtil.TREMOLO_2_LINES_STEM_DOWN_ASCII : CodecUtil.TREMOLO_2_LINES_STEM_UP_ASCII;
                } else if (duration == NoteType.SIXTEENTH) {
                    glyph = down ? CodecUtil.TREMOLO_1_LINE_STEM_DOWN_ASCII : CodecUtil.TREMOLO_1_LINE_STEM_UP_ASCII;
                }
                int line;
                if (clef != Clef.NEUTRAL) {
                    line = (down ? chord.minPitch() : chord.maxPitch()) + clefShift(clef);
                } else {
                    line = (down ? InstrumentTables.lowestRegister(chord) : InstrumentTables.highestRegister(chord)) + 10;
                }
                return new GlyphSpec(glyph, headX, line * halfLineHeight, true);
            }
            default:
                return null;
        }
    }

    /**
     * Escapes text for an XML attribute or element of the song and result files.
     */
    public static String escapeHtml(String text) {
        return TextUtils.escapeString(text);
    }

    /**
     * Writes the accidentals that sound into the notes of one bar's chords (and their grace notes)
     * that have none: an accidental of the same pitch earlier in the bar, else the key's accidental
     * on the key's steps (keySteps, as NotationUtil.keyAccidentalSteps gives them).
     */
    public static void propagateAccidentals(Accidental keyAccidental, List keySteps, List chords) {
        for (int i = 0; i < chords.size(); i++) {
            NoteChord chord = (NoteChord) chords.get(i);
            if (chord.isRest()) {
                continue;
            }
            ArrayList notes = new ArrayList(chord.notes);
            for (Object grace : chord.graceNotes) {
                notes.addAll(((NoteChord) grace).notes);
            }
            for (Object item : notes) {
                Note note = (Note) item;
                if (note.accidental != Accidental.NONE) {
                    continue;
                }
                Accidental earlier = earlierAccidental(chords, i, note.pitch);
                if (earlier != null) {
                    note.accidental = earlier;
                } else if (keySteps.contains(Math.floorMod(note.pitch, 7))) {
                    note.accidental = keyAccidental;
                }
            }
        }
    }

    /**
     * The reverse of propagateAccidentals: leaves only the accidentals that must be written. One
     * that the key or an earlier note of the bar already gives is cleared, and a note that cancels
     * one of them gets NATURAL.
     */
    public static void resolveAccidentals(Accidental keyAccidental, List keySteps, List chords) {
        Accidental none = Accidental.NONE;
        for (int i = 0; i < chords.size(); i++) {
            NoteChord chord = (NoteChord) chords.get(i);
            if (chord.isRest()) {
                continue;
            }
            ArrayList notes = new ArrayList(chord.notes);
            for (Object grace : chord.graceNotes) {
                notes.addAll(((NoteChord) grace).notes);
            }
            for (Object item : notes) {
                Note note = (Note) item;
                Accidental earlier = earlierAccidental(chords, i, note.pitch);
                boolean inKey = keySteps.contains(Math.floorMod(note.pitch, 7));
                if (note.accidental == Accidental.NATURAL) {
                    note.accidental = none;
                }
                if (note.accidental == none) {
                    if (earlier != null ? earlier == Accidental.SHARP || earlier == Accidental.FLAT
                            || earlier == Accidental.DOUBLE_SHARP || earlier == Accidental.DOUBLE_FLAT : inKey) {
                        note.accidental = Accidental.NATURAL;
                    }
                } else if (earlier != null ? earlier == note.accidental : inKey && note.accidental == keyAccidental) {
                    note.accidental = none;
                }
            }
        }
    }

    // The accidental of the last chord before index that holds the pitch with one, or null.
    private static Accidental earlierAccidental(List chords, int index, int pitch) {
        for (int k = index - 1; k >= 0; k--) {
            NoteChord previous = (NoteChord) chords.get(k);
            if (previous.hasPitch(pitch) && previous.accidentalAt(pitch) != Accidental.NONE) {
                return previous.accidentalAt(pitch);
            }
        }
        return null;
    }
}
