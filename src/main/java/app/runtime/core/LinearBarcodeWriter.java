/*
 * Scales a row of bar/space bits, which a subclass produces from the text, into a 200-pixel-high
 * matrix with a quiet-zone margin. Static helpers that do not use the encoder sit alongside it.
 * They cover run-length bit filling, a short identity string for objects, and index and range
 * checks that throw with formatted messages. They also include two builders of F-clef left-hand
 * figures for a measure, and an anonymous device id cached in a static store and kept in shared
 * preferences. The alternate figure builder falls back to the default one.
 */
package app.runtime.core;

import app.notation.NoteType;
import app.notation.Measure;
import app.notation.NoteChord;
import app.notation.Harmony;
import com.sc.pianosight.model.music.Accidental;
import app.notation.Clef;
import app.notation.Note;
import app.bits.BitMatrix;

import app.events.AnonymousIdStore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.UUID;

import app.notation.AccompanimentHelper;
import app.arrange.NoteFactory;
import app.util.AssetHelper;
import billing.reflect.ReflectionUtils;
import app.crash.CrashGuard;
import app.barcode.Writer;
import app.barcode.EncodeHintType;

public abstract class LinearBarcodeWriter implements Writer {
    /** Writes alternating runs of {@code value} into {@code bits} starting at {@code offset}; returns the total run length. */
    public static int fillRuns(boolean[] bits, int offset, int[] runs, boolean value) {
        int total = 0;
        for (int run : runs) {
            for (int step = 0; step < run; step++) {
                bits[offset] = value;
                offset++;
            }
            total += run;
            // Toggling after each run makes the runs alternate: runs {2, 1} starting from true
            // write true, true, false and return 3. The bits array must have room for offset plus
            // that total.
            value = !value;
        }
        return total;
    }

    /**
     * Appends the short class name, an opening brace and the identity hash in hex, for example
     * Foo{1b6d3586. No closing brace is written here, and null appends the word null.
     */
    public static void appendObjectId(Object obj, StringBuilder builder) {
        if (obj == null) {
            builder.append("null");
            return;
        }
        String simpleName = obj.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full name is used with everything up
        // to its last separator dropped.
        if (simpleName.length() <= 0) {
            simpleName = obj.getClass().getName();
            int lastDot = simpleName.lastIndexOf(46);
            if (lastDot > 0) {
                simpleName = simpleName.substring(lastDot + 1);
            }
        }
        builder.append(simpleName);
        builder.append('{');
        builder.append(Integer.toHexString(System.identityHashCode(obj)));
    }

    /**
     * Builds an F-clef figure: a root eighth with the chord symbol and fingering 5, then
     * helper-built eighths with fingerings 2 and 1, then a chord made from upperChord with
     * fingering 3. Variants 1–4, 14 and 15 then add a quarter-note chord whose span depends on the
     * variant.
     */
    public static ArrayList<NoteChord> buildRunsAlternate(Measure measure, Harmony harmony, int variant, int degree, Accidental accidentalFor) {
        ArrayList<NoteChord> chords = new ArrayList<>();
        // Degrees below 3 are lifted by 14 rather than 7: degree 1 gives pitch 15 and degree 4
        // gives 11.
        int pitch = degree < 3 ? degree + 14 : degree + 7;
        Accidental accidental = Accidental.NONE;
        // An accidental of NONE is replaced by NATURAL before the root note and helpers receive
        // it.
        if (accidentalFor == accidental) {
            accidentalFor = Accidental.NATURAL;
        }
        int upperSpan = variant == 4 ? 6 : variant == 3 ? 8 : 7;
        NoteChord noteChord = new NoteChord();
        Clef clef = Clef.F;
        noteChord.clef = clef;
        NoteType eighth = NoteType.EIGHTH;
        noteChord.duration = eighth;
        noteChord.chordSymbol = harmony;
        chords.add(noteChord);
        Note note = new Note((byte) pitch, accidentalFor);
        noteChord.notes.add(note);
        note.fingering = "5";
        int staffPitch = note.pitchFor(clef);
        NoteChord upperChord = AccompanimentHelper.a(chords, pitch, 4, staffPitch, upperSpan, eighth, "2");
        AccompanimentHelper.b(chords, pitch, accidentalFor, eighth, "1");
        NoteChord repeatedChord = new NoteChord(upperChord);
        ((Note) repeatedChord.notes.get(0)).fingering = "3";
        chords.add(repeatedChord);
        NoteType quarter = NoteType.QUARTER;
        NoteChord lowChord = null;
        NoteChord highChord = null;
        if (variant == 1 || variant == 2 || variant == 4 || variant == 3) {
            // Variants 2 and 4 use span 15; variants 1 and 3 use 16.
            lowChord = AccompanimentHelper.a(chords, pitch, 9, staffPitch, (variant == 2 || variant == 4) ? 15 : 16, quarter, "1");
            AccompanimentHelper.f(chords, lowChord.getStaffLine(), measure);
        } else if (variant == 14 || variant == 15) {
            highChord = AccompanimentHelper.a(chords, pitch, variant == 14 ? 8 : 10, staffPitch, variant == 14 ? 14 : 17, quarter, "1");
            AccompanimentHelper.f(chords, highChord.getStaffLine(), measure);
        }
        // When no chord starts at 1200 in the measure, the final quarter chord is shortened to an
        // eighth and NoteFactory.addBarline is applied with repeatedChord.
        if (AccompanimentHelper.chordStartingAt(measure, 1200) == null) {
            if (lowChord != null) {
                lowChord.duration = eighth;
            } else {
                highChord.duration = eighth;
            }
            NoteFactory.addBarline(repeatedChord, chords);
        }
        // Fall back to the default layout when the first note sits too low.
        if (((Note) chords.get(0).notes.get(0)).pitch < 7) {
            return buildRunsDefault(measure, harmony, variant, degree, accidentalFor);
        }
        return chords;
    }

    /**
     * Builds a plain F-clef figure without fingerings: a root eighth with the chord symbol, an
     * eighth chord chosen by variant group, an upper chord, and a closing quarter chord.
     */
    public static ArrayList<NoteChord> buildRunsDefault(Measure measure, Harmony harmony, int variant, int degree, Accidental accidentalFor) {
        ArrayList<NoteChord> chords = new ArrayList<>();
        int pitch = degree < 3 ? degree + 14 : degree + 7;
        Accidental accidental = Accidental.NONE;
        if (accidentalFor == accidental) {
            accidentalFor = Accidental.NATURAL;
        }
        // Lower span is 3 for variants 2, 4 and 6 and 4 otherwise. Upper span is 6 for variant 4,
        // 8 for variant 3 and 7 otherwise.
        int lowerSpan = (variant == 2 || variant == 4 || variant == 6) ? 3 : 4;
        int upperSpan = variant == 4 ? 6 : variant == 3 ? 8 : 7;
        NoteChord noteChord = new NoteChord();
        NoteType eighth = NoteType.EIGHTH;
        noteChord.duration = eighth;
        Clef clef = Clef.F;
        noteChord.clef = clef;
        noteChord.chordSymbol = harmony;
        chords.add(noteChord);
        Note note = new Note((byte) pitch, accidentalFor);
        noteChord.notes.add(note);
        int staffPitch = note.pitchFor(clef);
        NoteChord lowChord = null;
        NoteChord highChord = null;
        // Variants 1–7 set lowChord and variants 14 and 15 set highChord; the barline call below
        // uses whichever one was set.
        if (variant == 1 || variant == 2 || variant == 4 || variant == 3 || variant == 5 || variant == 6 || variant == 7) {
            lowChord = AccompanimentHelper.a(chords, pitch, 2, staffPitch, lowerSpan, eighth, null);
        } else if (variant == 14 || variant == 15) {
            highChord = AccompanimentHelper.a(chords, pitch, variant == 14 ? 1 : 3, staffPitch, variant == 14 ? 2 : 5, eighth, null);
        }
        AccompanimentHelper.a(chords, pitch, 4, staffPitch, upperSpan, eighth, null);
        if (lowChord != null) {
            NoteFactory.addBarline(lowChord, chords);
        } else {
            NoteFactory.addBarline(highChord, chords);
        }
        NoteType quarter = NoteType.QUARTER;
        NoteChord closingChord;
        // Variants 5 and 6 close with span 10 and variant 7 with span 11; other variants use
        // AccompanimentHelper.b on the root.
        if (variant == 5 || variant == 6) {
            closingChord = AccompanimentHelper.a(chords, pitch, 6, staffPitch, 10, quarter, null);
        } else if (variant == 7) {
            closingChord = AccompanimentHelper.a(chords, pitch, 6, staffPitch, 11, quarter, null);
        } else {
            closingChord = AccompanimentHelper.b(chords, pitch, accidentalFor, quarter, null);
        }
        // This test is the reverse of the one in buildRunsAlternate. Here, a chord already
        // starting at 1200 shortens the closing chord to an eighth and repeats the barline call.
        if (AccompanimentHelper.chordStartingAt(measure, 1200) != null) {
            closingChord.duration = eighth;
            if (lowChord != null) {
                NoteFactory.addBarline(lowChord, chords);
            } else {
                NoteFactory.addBarline(highChord, chords);
            }
        }
        AccompanimentHelper.f(chords, closingChord.getStaffLine(), measure);
        return chords;
    }

    /**
     * Returns one boolean per module, true for a bar; encode scales this row and adds the margin.
     */
    public abstract boolean[] encodeToBits(String contents);

    /**
     * Quiet-zone width in modules, used by encode when the hints hold no MARGIN entry.
     */
    public int getDefaultMargin() {
        return 10;
    }

    /**
     * A position may equal size: with size 3, indexes 0 to 3 pass and 4 throws.
     */
    public static void checkPositionIndex(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(badPositionMessage(index, size, "index"));
        }
    }

    /**
     * Accepts a range only when 0 ≤ start ≤ end ≤ size. The message blames start if it is out of
     * range, else end, and reports end before start only when both lie within 0..size.
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException(start >= 0 && start <= size
                    ? end >= 0 && end <= size
                            ? ReflectionUtils.lenientFormat("end index (%s) must not be less than start index (%s)",
                                    Integer.valueOf(end), Integer.valueOf(start))
                            : badPositionMessage(end, size, "end index")
                    : badPositionMessage(start, size, "start index"));
        }
    }

    /**
     * A negative index is reported first. Otherwise a negative size throws
     * IllegalArgumentException instead of returning, and any other index is reported as exceeding
     * size.
     */
    public static String badPositionMessage(int index, int size, String desc) {
        if (index < 0) {
            return ReflectionUtils.lenientFormat("%s (%s) must not be negative", desc, Integer.valueOf(index));
        }
        if (size < 0) {
            throw new IllegalArgumentException(AssetHelper.concat("negative size: ", size));
        }
        return ReflectionUtils.lenientFormat("%s (%s) must not be greater than size (%s)", desc, Integer.valueOf(index),
                Integer.valueOf(size));
    }

    @Override
    public BitMatrix encode(String contents, int format, EnumMap hints) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        int defaultMargin = getDefaultMargin();
        EncodeHintType encodeHintType = EncodeHintType.MARGIN;
        int margin = hints.containsKey(encodeHintType)
                ? Integer.parseInt(hints.get(encodeHintType).toString())
                : defaultMargin;
        boolean[] bits = encodeToBits(contents);
        int length = bits.length;
        int fullWidth = margin + length;
        // Width is at least 200 pixels and height is always 200. multiple is the whole-number
        // scale per module, and left centres the scaled bars, so the margin shows only as leftover
        // space. For example, 30 bits with margin 10 give fullWidth 40, width 200, multiple 5 and
        // left (200 − 150) / 2 = 25.
        int width = Math.max(200, fullWidth);
        int height = Math.max(1, 200);
        int multiple = width / fullWidth;
        int left = (width - (length * multiple)) / 2;
        BitMatrix bitMatrix = new BitMatrix(width, height);
        int position = 0;
        while (position < length) {
            if (bits[position]) {
                bitMatrix.setRegion(left, 0, multiple, height);
            }
            position++;
            left += multiple;
        }
        return bitMatrix;
    }

    /**
     * Element indexes must be below size, so unlike checkPositionIndex, an index equal to size
     * throws. A negative size with a non-negative index throws IllegalArgumentException instead.
     */
    public static void checkElementIndex(int index, int size) {
        if (index >= 0 && index < size) {
            return;
        }
        String message;
        if (index >= 0) {
            if (size < 0) {
                throw new IllegalArgumentException(AssetHelper.concat("negative size: ", size));
            }
            message = ReflectionUtils.lenientFormat("%s (%s) must be less than size (%s)", "index", Integer.valueOf(index),
                    Integer.valueOf(size));
        } else {
            message = ReflectionUtils.lenientFormat("%s (%s) must not be negative", "index", Integer.valueOf(index));
        }
        throw new IndexOutOfBoundsException(message);
    }

    /** Returns the stored anonymous device id, creating and persisting a new one when none exists yet. */
    public static String getAnonymousDeviceId(Context context) {
        // Double-checked locking: the outer test skips the lock once an id is stored, and the
        // inner test stops two threads from both creating one.
        if (AnonymousIdStore.getId() == null) {
            synchronized (AnonymousIdStore.getLock()) {
                if (AnonymousIdStore.getId() == null) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0);
                    String storedId = sharedPreferences.getString("anonymousAppDeviceGUID", null);
                    // Writes to AnonymousIdStore.id are skipped while CrashGuard reports the class
                    // as disabled, and any throwable goes to CrashGuard.logFailure instead of
                    // escaping.
                    if (!CrashGuard.isDisabled(AnonymousIdStore.class)) {
                        try {
                            AnonymousIdStore.id = storedId;
                        } catch (Throwable e) {
                            CrashGuard.logFailure(AnonymousIdStore.class, e);
                        }
                    }
                    if (AnonymousIdStore.getId() == null) {
                        // A new id is only made when preferences held none: a random UUID with a
                        // fixed prefix, stored with apply().
                        String generatedId = "XZ" + UUID.randomUUID();
                        if (!CrashGuard.isDisabled(AnonymousIdStore.class)) {
                            try {
                                AnonymousIdStore.id = generatedId;
                            } catch (Throwable e) {
                                CrashGuard.logFailure(AnonymousIdStore.class, e);
                            }
                        }
                        sharedPreferences.edit().putString("anonymousAppDeviceGUID", AnonymousIdStore.getId()).apply();
                    }
                }
            }
        }
        String anonymousId = AnonymousIdStore.getId();
        // If CrashGuard blocked both writes, the id stays null and this throws.
        if (anonymousId == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return anonymousId;
    }
}
