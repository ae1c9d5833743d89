/*
 * Groups unrelated static helpers with abstract view, drag and session hooks that subclasses
 * implement and that the helpers never call. The parameter helpers use classifyParameter to route
 * each key into a Bundle, into a collector under the IAPParameters category, or into both, and
 * getParameter reads a key back with the collector taking priority. Four buildRows methods
 * assemble an accompaniment as a list of NoteChord that starts with an F-clef eighth bass chord
 * carrying the harmony. Primary, tertiary and fallback can retry through other builders, but
 * buildRowsSecondary never retries, so at most two hops follow. The remaining helpers detect
 * emulator builds from Build fields, interleave two strings, find an activity's root view and
 * build a POST request to me/staging_resources from a file or content Uri.
 */
package app.events.internal;

import com.sc.pianosight.model.music.Accidental;
import app.notation.AccompanimentHelper;
import app.notation.Clef;
import app.notation.Harmony;
import app.notation.ListUtils;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.NoteType;
import app.score.NoteFactory;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.Window;

import b2.e0_2;
import b2.h0_2;
import b2.l0_2;

import c2.q_2;
import c2.r_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import u2.j0_2;
import v1.g;
import v1.h_2;

/**
 * Static helpers for event parameters, notation rows, emulator detection and staging
 * resource requests, plus hooks that subclasses implement.
 */
public abstract class EventUtils {
    /**
     * Subclasses implement these hooks. None of the static helpers below call them, and
     * getMaxDepth, getViewOrder and onViewStarted default to 0, 0 and a no-op.
     */
    public abstract int clampHorizontal(View view, int i);

    public abstract int clampVertical(View view, int i);

    public int getMaxDepth() {
        return 0;
    }

    public int getViewOrder(View view) {
        return 0;
    }

    public abstract boolean isEqualValue(h_2 classSession, Object obj, Object obj2);

    public abstract boolean isSameTarget(h_2 classSession, g target, g target2);

    public abstract boolean isSettleAllowed(h_2 classSession, v1.c_2 position, v1.c_2 position2);

    public abstract void onDragStateChanged(g target, g target2);

    public abstract void onStateChanged(int i);

    public abstract void onThreadBound(g target, Thread thread);

    public abstract void onViewPositionChanged(View view, int i, int i2);

    public abstract void onViewReleased(View view, float f, float f2);

    public void onViewStarted(View view, int i) {
    }

    public abstract boolean tryCaptureView(View view, int i);

    /** Scrambles the bits of a hash code with two multiplications and a rotation. */
    public static int smear(int i) {
        // Multiplying as long and casting back keeps only the low 32 bits, which is the same
        // result as int multiplication. The rotation by 15 moves the top 15 bits to the bottom
        // before the second multiply. Zero maps to zero because every step keeps 0 fixed.
        return (int) (Integer.rotateLeft((int) (i * -862048943L), 15) * 461845907L);
    }

    /**
     * Routes the pair by classifyParameter: an unlisted key goes only into parameters, a first-set
     * key only to collector, and a second-set key to both. So parameters must be non-null for
     * unlisted and second-set keys, and collector must be non-null for any listed key.
     */
    public static void addParameter(String key, String value, Bundle parameters, q_2 collector) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        r_2 category = r_2.IAPParameters;
        // Subtracting 1 turns the 1..3 result into 0..2: 0 means unlisted, 1 means first set and 2
        // means second set. No other value can occur.
        int kind = classifyParameter(key) - 1;
        if (kind != 0) {
            if (kind != 1) {
                if (kind == 2) {
                    collector.a(category, key, value);
                    parameters.putCharSequence(key, value);
                    return;
                }
                return;
            }
            collector.a(category, key, value);
            return;
        }
        parameters.putCharSequence(key, value);
    }

    /**
     * Uses the same routing as addParameter, but creates the Bundle or collector only when the
     * key's kind needs it and returns both in a j8.c_2, bundle first. An argument that is not
     * needed stays as passed, so an unlisted key with a null collector returns a null collector.
     */
    public static j8.c_2 addParameterWithBundle(String key, String value, Bundle bundle, q_2 parameterCollector) {
        r_2 category = r_2.IAPParameters;
        int kind = classifyParameter(key) - 1;
        if (kind != 0) {
            if (kind != 1) {
                if (kind == 2) {
                    if (parameterCollector == null) {
                        parameterCollector = new q_2();
                    }
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    parameterCollector.a(category, key, value);
                    bundle.putCharSequence(key, value);
                }
            } else {
                if (parameterCollector == null) {
                    parameterCollector = new q_2();
                }
                parameterCollector.a(category, key, value);
            }
        } else {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putCharSequence(key, value);
        }
        return new j8.c_2(bundle, parameterCollector);
    }

    /**
     * Builds an F-clef eighth bass chord with fingering 5, then helper chords and a closing
     * half-note chord, then shortens the closing chord and repeats helper chords according to the
     * measure. Falls back to buildRowsSecondary when the bass note's line ends below 7.
     */
    public static ArrayList<NoteChord> buildRowsPrimary(Measure measure, Harmony harmony, int voiceCount, int chordType, Accidental accidental) {
        ArrayList<NoteChord> notes = new ArrayList<>();
        int baseLine = chordType < 3 ? chordType + 14 : chordType + 7;
        // NONE becomes NATURAL for the Note built here, while a fallback call still receives the
        // original accidental and repeats this step itself.
        Accidental accidental2 = accidental == Accidental.NONE ? Accidental.NATURAL : accidental;
        // Gives 6 for four voices, 8 for three and 7 otherwise; the same value plus 12 feeds
        // noteRow1, for example 6 + 12 = 18 for four voices.
        int stemDir = voiceCount == 4 ? 6 : voiceCount == 3 ? 8 : 7;
        NoteChord chordBass = new NoteChord();
        Clef clef = Clef.F;
        NoteType nt8 = NoteType.EIGHTH;
        chordBass.clef = clef;
        chordBass.duration = nt8;
        chordBass.chordSymbol = harmony;
        notes.add(chordBass);
        Note n = new Note((byte) baseLine, accidental2);
        chordBass.notes.add(n);
        n.fingering = "5";
        int rowPos = n.getPosition(clef);
        NoteChord chordAcc = AccompanimentHelper.a(notes, baseLine, 4, rowPos, stemDir, nt8, "2");
        NoteChord chord2 = AccompanimentHelper.b(notes, baseLine, accidental2, nt8, "1");
        NoteChord chordOctaveCandidate = null;
        NoteChord secondRowChord = null;
        // Voice counts 1 to 4 fill secondRowChord, and 14 or 15 fill chordOctaveCandidate. The
        // copy steps below take secondRowChord when it is set and chordOctaveCandidate otherwise.
        if (voiceCount == 1 || voiceCount == 2 || voiceCount == 4 || voiceCount == 3) {
            secondRowChord = AccompanimentHelper.a(notes, baseLine, 9, rowPos, (voiceCount == 2 || voiceCount == 4) ? 15 : 16, nt8, "2");
        } else if (voiceCount == 14 || voiceCount == 15) {
            int stemLinePos = voiceCount == 14 ? 8 : 10;
            int staffLine = voiceCount == 14 ? 14 : 17;
            chordOctaveCandidate = AccompanimentHelper.a(notes, baseLine, stemLinePos, rowPos, staffLine, nt8, "2");
        }
        NoteChord noteRow1 = AccompanimentHelper.a(notes, baseLine, 11, rowPos, stemDir + 12, NoteType.HALF, "1");
        NoteChord tmpNote = ListUtils.getItem(1, measure.notes);
        // If the chord ListUtils.getItem fetches at 1 lasts at least 960, the closing chord
        // becomes an eighth and is followed by an eighth copy of the row chord and then copies of
        // chord2 and chordAcc. Otherwise the closing chord and one row-chord copy become quarters.
        if (tmpNote.getLength() >= 960) {
            noteRow1.duration = nt8;
            if (secondRowChord != null) {
                NoteChord clonedChord = new NoteChord(secondRowChord);
                clonedChord.duration = nt8;
                notes.add(clonedChord);
            } else {
                NoteChord clonedChord2 = new NoteChord(chordOctaveCandidate);
                clonedChord2.duration = nt8;
                notes.add(clonedChord2);
            }
            notes.add(new NoteChord(chord2));
            notes.add(new NoteChord(chordAcc));
        } else {
            NoteType nt4 = NoteType.QUARTER;
            noteRow1.duration = nt4;
            if (secondRowChord != null) {
                NoteChord clonedChord3 = new NoteChord(secondRowChord);
                clonedChord3.duration = nt4;
                notes.add(clonedChord3);
            } else {
                NoteChord clonedChord4 = new NoteChord(chordOctaveCandidate);
                clonedChord4.duration = nt4;
                notes.add(clonedChord4);
            }
        }
        AccompanimentHelper.f(notes, noteRow1.getStaffLine(), measure);
        // Reads the first note of the bass chord built above; a line below 7 discards these rows
        // and rebuilds them with buildRowsSecondary.
        if (notes.get(0).notes.get(0).line >= 7) {
            return notes;
        }
        return buildRowsSecondary(measure, harmony, voiceCount, chordType, accidental);
    }

    /**
     * A variant with no fingerings that never calls another builder, so it ends every retry chain.
     * It measures the measure through AccompanimentHelper.n and, for longer measures, checks
     * whether a chord starts at 1440.
     */
    public static ArrayList<NoteChord> buildRowsSecondary(Measure measure, Harmony harmony, int voiceCount, int chordType, Accidental accidental) {
        ArrayList<NoteChord> notes = new ArrayList<>();
        int baseLine = chordType < 3 ? chordType + 14 : chordType + 7;
        Accidental accidental2 = accidental == Accidental.NONE ? Accidental.NATURAL : accidental;
        // 3 for two, four or six voices, else 4; only the 1-to-7-voice branch below uses it.
        int stemLinePos = (voiceCount == 2 || voiceCount == 4 || voiceCount == 6) ? 3 : 4;
        int stemDir = voiceCount == 4 ? 6 : voiceCount == 3 ? 8 : 7;
        NoteChord chordBass = new NoteChord();
        Clef clef = Clef.F;
        NoteType nt8 = NoteType.EIGHTH;
        chordBass.clef = clef;
        chordBass.duration = nt8;
        chordBass.chordSymbol = harmony;
        notes.add(chordBass);
        Note n = new Note((byte) baseLine, accidental2);
        chordBass.notes.add(n);
        int rowPos = n.getPosition(clef);
        NoteChord secondRowChord = null;
        NoteChord chordBassSecondRow = null;
        // Voices 1 to 7 fill chordBassSecondRow; 14 fills secondRowChord with 1 and 2, and 15 with
        // 3 and 5. Each later addChord pair picks chordBassSecondRow when it is set and
        // secondRowChord otherwise.
        if (voiceCount == 1 || voiceCount == 2 || voiceCount == 4 || voiceCount == 3 || voiceCount == 5 || voiceCount == 6 || voiceCount == 7) {
            chordBassSecondRow = AccompanimentHelper.a(notes, baseLine, 2, rowPos, stemLinePos, nt8, null);
        } else if (voiceCount == 14 || voiceCount == 15) {
            secondRowChord = AccompanimentHelper.a(notes, baseLine, voiceCount == 14 ? 1 : 3, rowPos, voiceCount == 14 ? 2 : 5, nt8, null);
        }
        NoteChord chord2 = AccompanimentHelper.a(notes, baseLine, 4, rowPos, stemDir, nt8, null);
        if (chordBassSecondRow != null) {
            NoteFactory.addChord(chordBassSecondRow, notes);
        } else {
            NoteFactory.addChord(secondRowChord, notes);
        }
        NoteType nt5 = NoteType.HALF;
        // The closing half chord comes from AccompanimentHelper.a with 6 and 10 for five or six
        // voices, from AccompanimentHelper.a with 6 and 11 for seven voices, and from
        // AccompanimentHelper.b for all other counts.
        NoteChord noteRow1 = (voiceCount == 5 || voiceCount == 6) ? AccompanimentHelper.a(notes, baseLine, 6, rowPos, 10, nt5, null) : voiceCount == 7 ? AccompanimentHelper.a(notes, baseLine, 6, rowPos, 11, nt5, null) : AccompanimentHelper.b(notes, baseLine, accidental2, nt5, null);
        int length = AccompanimentHelper.n(measure);
        // A length of 960 or less makes the closing chord an eighth followed by row chord, chord2,
        // row chord. A longer measure turns the closing chord and a copy of chord2 into quarters
        // only when no chord starts at 1440; otherwise nothing is added and the closing chord
        // stays a half.
        if (length <= 960) {
            noteRow1.duration = nt8;
            if (chordBassSecondRow != null) {
                NoteFactory.addChord(chordBassSecondRow, notes);
            } else {
                NoteFactory.addChord(secondRowChord, notes);
            }
            NoteFactory.addChord(chord2, notes);
            if (chordBassSecondRow != null) {
                NoteFactory.addChord(chordBassSecondRow, notes);
            } else {
                NoteFactory.addChord(secondRowChord, notes);
            }
        } else if (AccompanimentHelper.chordStartingAt(measure, 1440) == null) {
            NoteType nt4 = NoteType.QUARTER;
            noteRow1.duration = nt4;
            NoteChord clonedChord = new NoteChord(chord2);
            clonedChord.duration = nt4;
            notes.add(clonedChord);
        }
        AccompanimentHelper.f(notes, noteRow1.getStaffLine(), measure);
        return notes;
    }

    /**
     * A variant that marks the harmony with add9 and closes on a half chord at offset 9. Voice
     * counts 14, 15, 4 and 3 go straight to buildRowsSecondary.
     */
    public static ArrayList<NoteChord> buildRowsTertiary(Measure measure, Harmony harmony, int voiceCount, int chordType, Accidental accidental) {
        if (voiceCount == 14 || voiceCount == 15 || voiceCount == 4 || voiceCount == 3) {
            return buildRowsSecondary(measure, harmony, voiceCount, chordType, accidental);
        }
        ArrayList<NoteChord> notes = new ArrayList<>();
        int baseLine = chordType < 3 ? chordType + 14 : chordType + 7;
        Accidental accidental2 = accidental == Accidental.NONE ? Accidental.NATURAL : accidental;
        // Since three and four voices returned above, stemDir is always 7 here, and staffLine
        // below is 15 only for two voices.
        int stemDir = voiceCount == 4 ? 6 : voiceCount == 3 ? 8 : 7;
        // Sets add9 on the caller's Harmony. It stays true when these rows are returned and is
        // cleared before the secondary fallback, so that result carries no add9.
        harmony.add9 = true;
        NoteChord chordBass = new NoteChord();
        Clef clef = Clef.F;
        NoteType nt8 = NoteType.EIGHTH;
        chordBass.clef = clef;
        chordBass.duration = nt8;
        chordBass.chordSymbol = harmony;
        notes.add(chordBass);
        Note n = new Note((byte) baseLine, accidental2);
        chordBass.notes.add(n);
        n.fingering = "5";
        int rowPos = n.getPosition(clef);
        NoteChord chordAcc = AccompanimentHelper.a(notes, baseLine, 4, rowPos, stemDir, nt8, "2");
        NoteChord chord2 = AccompanimentHelper.b(notes, baseLine, accidental2, nt8, "1");
        NoteChord chord3 = AccompanimentHelper.a(notes, baseLine, 8, rowPos, 14, nt8, "2");
        int staffLine = (voiceCount == 2 || voiceCount == 4) ? 15 : 16;
        NoteChord noteRow1 = AccompanimentHelper.a(notes, baseLine, 9, rowPos, staffLine, NoteType.HALF, "1");
        NoteChord tmpNote = ListUtils.getItem(1, measure.notes);
        // A chord at 1 of length 960 or more gives an eighth close followed by copies of chord3,
        // chord2 and chordAcc; otherwise the close and a single chord3 copy become quarters.
        if (tmpNote.getLength() >= 960) {
            noteRow1.duration = nt8;
            notes.add(new NoteChord(chord3));
            notes.add(new NoteChord(chord2));
            notes.add(new NoteChord(chordAcc));
        } else {
            NoteType nt4 = NoteType.QUARTER;
            noteRow1.duration = nt4;
            NoteChord clonedChord = new NoteChord(chord3);
            clonedChord.duration = nt4;
            notes.add(clonedChord);
        }
        AccompanimentHelper.f(notes, noteRow1.getStaffLine(), measure);
        if (n.line >= 7) {
            return notes;
        }
        harmony.add9 = false;
        return buildRowsSecondary(measure, harmony, voiceCount, chordType, accidental);
    }

    /**
     * Handles measures whose first chord is longer than 960, for voice counts other than 14, 15, 4
     * and 3. Every other case goes to buildRowsPrimary, which can itself fall back to
     * buildRowsSecondary.
     */
    public static ArrayList<NoteChord> buildRowsFallback(Measure measure, Harmony harmony, int voiceCount, int chordType, Accidental accidental) {
        if (voiceCount == 14 || voiceCount == 15 || voiceCount == 4 || voiceCount == 3 || measure.notes.get(0).getLength() <= 960) {
            return buildRowsPrimary(measure, harmony, voiceCount, chordType, accidental);
        }
        ArrayList<NoteChord> notes = new ArrayList<>();
        int baseLine = chordType < 3 ? chordType + 14 : chordType + 7;
        Accidental accidental2 = accidental == Accidental.NONE ? Accidental.NATURAL : accidental;
        // With three and four voices excluded above, stemDir is always 7, and staffLine below is
        // 15 only for two voices.
        int stemDir = voiceCount == 4 ? 6 : voiceCount == 3 ? 8 : 7;
        harmony.add9 = true;
        NoteChord chordBass = new NoteChord();
        Clef clef = Clef.F;
        NoteType nt8 = NoteType.EIGHTH;
        chordBass.clef = clef;
        chordBass.duration = nt8;
        chordBass.chordSymbol = harmony;
        notes.add(chordBass);
        Note n = new Note((byte) baseLine, accidental2);
        n.fingering = "5";
        chordBass.notes.add(n);
        int rowPos = n.getPosition(clef);
        NoteChord chordAcc = AccompanimentHelper.a(notes, baseLine, 4, rowPos, stemDir, nt8, "2");
        int staffLine = (voiceCount == 2 || voiceCount == 4) ? 15 : 16;
        NoteChord chord2 = AccompanimentHelper.a(notes, baseLine, 9, rowPos, staffLine, nt8, "1");
        AccompanimentHelper.a(notes, baseLine, 8, rowPos, 14, nt8, "2");
        NoteChord noteRow1 = AccompanimentHelper.b(notes, baseLine, accidental2, NoteType.HALF, "3");
        // Only when no chord starts at 1440 does the closing chord shrink to a quarter, followed
        // by a quarter copy of chordAcc whose first note is fingered 5. Otherwise the closing
        // chord stays a half with nothing after it.
        if (AccompanimentHelper.chordStartingAt(measure, 1440) == null) {
            NoteType nt4 = NoteType.QUARTER;
            noteRow1.duration = nt4;
            NoteChord clonedChord = new NoteChord(chordAcc);
            clonedChord.notes.get(0).fingering = "5";
            clonedChord.duration = nt4;
            notes.add(clonedChord);
        }
        // Unlike the other builders, this passes chord2's staff line rather than noteRow1's.
        AccompanimentHelper.f(notes, chord2.getStaffLine(), measure);
        if (n.line >= 7) {
            return notes;
        }
        harmony.add9 = false;
        return buildRowsSecondary(measure, harmony, voiceCount, chordType, accidental);
    }

    /**
     * Looks up key both in the collector's IAPParameters map and in parameters, and the
     * collector's value wins when both hold one. Returns null when neither holds the key or both
     * sources are null.
     */
    public static Object getParameter(String key, Bundle parameters, q_2 collector) {
        Intrinsics.checkNotNullParameter(key, "key");
        Object value = null;
        Object patternValue = null;
        if (collector != null) {
            LinkedHashMap linkedHashMap = collector.a;
            r_2 category = r_2.IAPParameters;
            if (linkedHashMap.containsKey(category)) {
                Map map = (Map) linkedHashMap.get(category);
                if (map != null) {
                    patternValue = map.get(key);
                }
            }
        }
        if (parameters != null) {
            value = parameters.getCharSequence(key);
        }
        if (patternValue == null) {
            return value;
        }
        return patternValue;
    }

    /** Returns 2 for a key of the first set, 3 for one of the second set, else 1. */
    public static int classifyParameter(String parameter) {
        Intrinsics.checkNotNullParameter(parameter, "parameter");
        // Both sets come from the IAPParameters entry of q_2.b, fields k and l; with no entry both
        // are null and every key gets 1. A key in both sets gets 2 because k is checked first.
        Map map = q_2.b;
        r_2 category = r_2.IAPParameters;
        j8.c_2 pat = (j8.c_2) map.get(category);
        Set<String> set = null;
        Set<String> set2 = pat != null ? (Set) pat.k : null;
        j8.c_2 pat2 = (j8.c_2) map.get(category);
        if (pat2 != null) {
            set = (Set) pat2.l;
        }
        if (set2 != null && set2.contains(parameter)) {
            return 2;
        }
        return (set == null || !set.contains(parameter)) ? 1 : 3;
    }

    public static final View getRootView2(Activity activity) {
        // When z2.a_2.b reports true for this class, the method returns null at once. A Throwable
        // that is not an Exception is passed to z2.a_2.a before null is returned.
        if (z2.a_2.b(EventUtils.class)) {
            return null;
        }
        View view = null;
        try {
            if (activity == null) {
                return null;
            }
            Window window = activity.getWindow();
            // A null activity, window or decor view yields null; otherwise the decor view's root
            // view is returned.
            if (window != null && (view = window.getDecorView()) != null) {
                view = view.getRootView();
                return view;
            }
            return null;
        } catch (Exception e) {
            return null;
        } catch (Throwable th) {
            z2.a_2.a(EventUtils.class, th);
            return null;
        }
    }

    /**
     * Returns true at the first marker found, checking fingerprint, then model, manufacturer, and
     * brand together with device, and finally compares PRODUCT exactly. Intrinsics checks each
     * Build string for null first and throws if one is null.
     */
    public static final boolean isEmulator() {
        String str = Build.FINGERPRINT;
        Intrinsics.checkNotNullExpressionValue(str, "FINGERPRINT");
        if (z8.k_2.D(str, "generic")) {
            return true;
        }
        if (!z8.k_2.D(str, "unknown")) {
            String str2 = Build.MODEL;
            Intrinsics.checkNotNullExpressionValue(str2, "MODEL");
            if (z8.k_2.u(str2, "google_sdk") || z8.k_2.u(str2, "Emulator") || z8.k_2.u(str2, "Android SDK built for x86")) {
                return true;
            }
            String str3 = Build.MANUFACTURER;
            Intrinsics.checkNotNullExpressionValue(str3, "MANUFACTURER");
            if (!z8.k_2.u(str3, "Genymotion")) {
                String str4 = Build.BRAND;
                Intrinsics.checkNotNullExpressionValue(str4, "BRAND");
                // Brand and device must both pass z8.k_2.D with "generic"; a match on only one of
                // them falls through to the PRODUCT test.
                if (z8.k_2.D(str4, "generic")) {
                    String str5 = Build.DEVICE;
                    Intrinsics.checkNotNullExpressionValue(str5, "DEVICE");
                    if (z8.k_2.D(str5, "generic")) {
                        return true;
                    }
                }
                return "google_sdk".equals(Build.PRODUCT);
            }
            return true;
        }
        return true;
    }

    /**
     * Alternates characters starting with str1, which must be as long as str2 or one character
     * longer, otherwise IllegalArgumentException is thrown. For example, "ace" and "bd" give
     * "abcde", and two empty strings give an empty string.
     */
    public static String interleaveStrings(String str1, String str2) {
        if (str1.length() - str2.length() < 0 || str1.length() - str2.length() > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder sb = new StringBuilder(str1.length() + str2.length());
        int loopSize = str1.length();
        for (int i = 0; i < loopSize; i++) {
            sb.append(str1.charAt(i));
            // Guards the last step when str1 is one longer, so its final character is appended
            // alone.
            if (str2.length() > i) {
                sb.append(str2.charAt(i));
            }
        }
        return sb.toString();
    }

    public static final h0_2 buildStagingResourceRequest(b2.a_2 context, Uri imageUri, j0_2 callback) throws FileNotFoundException {
        e0_2 stagedParcelableImage;
        String path = imageUri.getPath();
        l0_2 stagingEndpoint = l0_2.POST;
        if ("file".equalsIgnoreCase(imageUri.getScheme()) && path != null) {
            // 268435456 opens the file read-only
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path), 268435456);
            stagedParcelableImage = new e0_2(descriptor);
            Bundle parameters = new Bundle(1);
            parameters.putParcelable("file", stagedParcelableImage);
            return new h0_2(context, "me/staging_resources", parameters, stagingEndpoint, callback);
        }
        if ("content".equalsIgnoreCase(imageUri.getScheme())) {
            stagedParcelableImage = new e0_2(imageUri);
            Bundle parameters2 = new Bundle(1);
            parameters2.putParcelable("file", stagedParcelableImage);
            return new h0_2(context, "me/staging_resources", parameters2, stagingEndpoint, callback);
        }
        throw new b2.p_2("The image Uri must be either a file:// or content:// Uri");
    }
}
