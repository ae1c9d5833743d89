/*
 * Collects static helpers: a scanner for a zip file's end record, builders that return a list of
 * note chords for one chord of a pattern, reflection lookups and calls, set factories, a merge
 * into PrefsCache that schedules a JSON write, an EditorInfo extras writer and a lenient %s
 * formatter. The reflection helpers and mergeIntoCache first ask CrashGuard whether their class is
 * disabled and then return null or nothing. They also swallow errors: expected misses come back as
 * null silently, and other throwables go to CrashGuard.recordError instead of propagating.
 * buildPattern either builds its chords inline or delegates to buildShortPattern or
 * buildLongPattern.
 */
package billing.reflect;

import com.sc.pianosight.model.music.Accidental;
import app.notation.Clef;
import app.notation.Harmony;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.NoteType;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.inputmethod.EditorInfo;

import android.support.v4.media.session.a_2;

import background.BackgroundExecutor;

import cache.CacheWriteTask;
import cache.PrefsCache;

import collect.ArrayUtils;
import collect.CollectionUtils;
import collect.EmptyCollections;

import config.Defaults;

import crash.CrashGuard;

import app.util.AssetHelper;

import lists.ListUtils;

import notes.NoteFactory;

import text.TextChecks;

import util.StringUtils;

import zip.ZipEndRecord;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

/**
 * Every member is static, so the class is used without instances.
 */
public abstract class ReflectionUtils {
    /**
     * Returns normally for any non-null obj and throws NullPointerException carrying message
     * otherwise.
     */
    public static void checkNotNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Scans backwards from the end of the file for the end-of-central-directory signature and
     * returns the central directory size and offset read from that record. It throws ZipException
     * when the file is shorter than the 22-byte fixed record or when no signature lies inside the
     * search window.
     */
    public static final ZipEndRecord readZipEndRecord(RandomAccessFile randomAccessFile) throws IOException {
        // Starts at the last offset where a 22-byte record could begin; for example, a 100-byte
        // file starts the scan at 78.
        long len = randomAccessFile.length() - 22;
        if (len < 0) {
            throw new ZipException("File too short to be a zip file: " + randomAccessFile.length());
        }
        // The window reaches 65536 bytes further back to allow for a trailing archive comment,
        // clamped at 0; for the 100-byte file searchLimit is -65458, so stopOffset is 0 and
        // offsets 78 down to 0 are tried.
        long searchLimit = len - 65536;
        long stopOffset = searchLimit >= 0 ? searchLimit : 0L;
        ZipEndRecord zipEndRecord = new ZipEndRecord();
        // readInt reads big-endian while zip fields are little-endian, so the constant is
        // byte-reversed once instead of reversing every read.
        int signature = Integer.reverseBytes(101010256);
        while (true) {
            randomAccessFile.seek(len);
            if (randomAccessFile.readInt() == signature) {
                // Skips the four two-byte count fields that sit between the signature and the size
                // field.
                randomAccessFile.skipBytes(2);
                randomAccessFile.skipBytes(2);
                randomAccessFile.skipBytes(2);
                randomAccessFile.skipBytes(2);
                // Each 4-byte little-endian field is byte-reversed and masked into an unsigned
                // long, so values above Integer.MAX_VALUE stay positive.
                zipEndRecord.centralDirectorySize = 0xFFFFFFFFL & ((long) Integer.reverseBytes(randomAccessFile.readInt()));
                zipEndRecord.centralDirectoryOffset = 0xFFFFFFFFL & ((long) Integer.reverseBytes(randomAccessFile.readInt()));
                return zipEndRecord;
            }
            // Moves back one byte and retries until the offset passes stopOffset.
            len--;
            if (len < stopOffset) {
                throw new ZipException("End Of Central Directory signature not found");
            }
        }
    }

    /**
     * Builds the chords for one chord of the given kind on scale degree degree with accidental, in
     * one of three styles. Style 0 gives a single held root and style 1 a fixed eighth-note
     * figure. Any other style picks at random between a helper pattern and an inline two-chord
     * figure; kinds 5, 6 and 7 use buildLongPattern and other kinds use buildShortPattern. degree
     * must be non-negative, because degree % 7 indexes Harmony.STEPS.
     */
    public static final ArrayList buildPattern(Measure measure, int kind, int degree, Accidental accidental, int style) {
        ArrayList result = new ArrayList();
        Harmony harmony = new Harmony();
        harmony.kind = kind;
        int stepIndex = degree % 7;
        harmony.rootStep = Harmony.STEPS[stepIndex];
        harmony.rootAlter = accidental;
        int defaultValue = Defaults.value;
        Clef clef = Clef.F;
        Accidental natural = Accidental.NATURAL;
        Accidental none = Accidental.NONE;
        if (style == 0) {
            ArrayList chords = new ArrayList();
            // The root pitch adds 14 to degrees 0 to 2 and 7 to the others; for example, degree 1
            // gives 15 and degree 4 gives 11, the same rule the helpers use.
            int pitch = degree < 3 ? degree + 14 : degree + 7;
            // NONE is replaced by NATURAL, so the root carries an explicit accidental.
            Accidental rootAccidental = accidental != none ? accidental : natural;
            NoteChord noteChord = new NoteChord();
            noteChord.duration = NoteType.QUARTER;
            // Style 0 uses a quarter note with dotCount 2 and, unlike the other styles, sets no
            // chord symbol.
            noteChord.dotCount = 2;
            Note root = NoteFactory.createNote(noteChord, chords);
            root.pitch = (byte) pitch;
            root.accidental = rootAccidental;
            noteChord.notes.add(root);
            // Each built list goes through a_2.f with a layout position and the measure before it
            // is returned.
            a_2.f(chords, root.getLayoutPosition(clef), measure);
            return chords;
        }
        NoteType eighth = NoteType.EIGHTH;
        if (style == 1) {
            ArrayList chords = new ArrayList();
            int pitch = degree < 3 ? degree + 14 : degree + 7;
            Accidental rootAccidental = accidental != none ? accidental : natural;
            // interval is 6 for kind 4, 8 for kind 3 and 7 otherwise.
            int interval = kind == 4 ? 6 : kind == 3 ? 8 : 7;
            NoteChord noteChord = new NoteChord();
            noteChord.duration = eighth;
            noteChord.chordSymbol = harmony;
            Note root = NoteFactory.createNote(noteChord, chords);
            root.pitch = (byte) pitch;
            root.accidental = rootAccidental;
            noteChord.notes.add(root);
            int rootPosition = root.getLayoutPosition(clef);
            // Kinds 14 and 15 take the two-call figure further down; every other kind adds the
            // step-4 chord and then a closing chord chosen by kind.
            if (kind != 14 && kind != 15) {
                a_2.a(chords, pitch, 4, rootPosition, interval, eighth, null);
                NoteChord lastChord;
                // Kinds 5 and 6 close with interval 10 and kind 7 with 11; other kinds close
                // through a_2.b on the root accidental.
                if (kind == 5 || kind == 6) {
                    lastChord = a_2.a(chords, pitch, 6, rootPosition, 10, eighth, null);
                } else if (kind == 7) {
                    lastChord = a_2.a(chords, pitch, 6, rootPosition, 11, eighth, null);
                } else {
                    lastChord = a_2.b(chords, pitch, rootAccidental, eighth, null);
                }
                a_2.f(chords, lastChord.getLayoutPosition(), measure);
                return chords;
            }
            // Kind 14 passes 1 and 2 and kind 15 passes 3 and 5, followed by the same step-4
            // chord, whose position goes to a_2.f.
            a_2.a(chords, pitch, kind == 14 ? 1 : 3, rootPosition, kind == 14 ? 2 : 5, eighth, null);
            a_2.f(chords, a_2.a(chords, pitch, 4, rootPosition, interval, eighth, null).getLayoutPosition(), measure);
            return chords;
        }
        // In the remaining styles, kinds 5, 6 and 7 follow the long-pattern paths and all other
        // kinds follow the short-pattern paths.
        if (kind != 5 && kind != 6 && kind != 7) {
            // Math.random() stays below 1, so choice is 0 or 1 with equal odds; choice 0 delegates
            // to the helper.
            int choice = (int) (Math.random() * 2.0d);
            if (choice == 0) {
                return buildShortPattern(measure, harmony, kind, degree, accidental);
            }
            if (choice == 1) {
                // Choice 1 still defers to the helper when a_2.n(measure) returns 240 or more.
                if (a_2.n(measure) >= 240) {
                    return buildShortPattern(measure, harmony, kind, degree, accidental);
                }
                ArrayList chords = new ArrayList();
                int pitch = degree < 3 ? degree + 14 : degree + 7;
                Accidental rootAccidental = accidental == none ? natural : accidental;
                int interval = kind == 4 ? 6 : kind == 3 ? 8 : 7;
                NoteChord noteChord = new NoteChord();
                noteChord.duration = eighth;
                noteChord.chordSymbol = harmony;
                Note root = NoteFactory.createNote(noteChord, chords);
                root.pitch = (byte) pitch;
                root.accidental = rootAccidental;
                noteChord.notes.add(root);
                int rootPosition = root.getLayoutPosition(clef);
                // The second chord stacks pitch+4 and pitch+7; only the middle note is passed to
                // a_2.e, along with its position offset from the root and interval.
                NoteChord upperChord = new NoteChord();
                upperChord.duration = eighth;
                Note middle = NoteFactory.createNote(upperChord, chords);
                middle.pitch = (byte) (pitch + 4);
                middle.accidental = natural;
                a_2.e(middle, middle.getLayoutPosition(clef) - rootPosition, interval);
                upperChord.notes.add(middle);
                Note top = new Note();
                top.pitch = (byte) (pitch + 7);
                // The top note reuses the root accidental, while the middle note starts natural.
                top.accidental = rootAccidental;
                upperChord.notes.add(top);
                chords.add(new NoteChord(upperChord));
                a_2.f(chords, top.getLayoutPosition(clef), measure);
                return chords;
            }
        } else {
            int choice = (int) (Math.random() * 2.0d);
            if (choice == 0) {
                return buildLongPattern(measure, harmony, kind, degree, accidental);
            }
            if (choice == 1) {
                if (a_2.n(measure) >= 240) {
                    return buildLongPattern(measure, harmony, kind, degree, accidental);
                }
                ArrayList chords = new ArrayList();
                int pitch = degree < 3 ? degree + 14 : degree + 7;
                Accidental rootAccidental = accidental == none ? natural : accidental;
                int interval = kind == 4 ? 6 : kind == 3 ? 8 : 7;
                NoteChord noteChord = new NoteChord();
                noteChord.duration = eighth;
                noteChord.chordSymbol = harmony;
                Note root = NoteFactory.createNote(noteChord, chords);
                root.pitch = (byte) pitch;
                root.accidental = rootAccidental;
                noteChord.notes.add(root);
                int rootPosition = root.getLayoutPosition(clef);
                NoteChord upperChord = new NoteChord();
                upperChord.duration = eighth;
                Note middle = NoteFactory.createNote(upperChord, chords);
                middle.pitch = (byte) (pitch + 4);
                middle.accidental = natural;
                a_2.e(middle, middle.getLayoutPosition(clef) - rootPosition, interval);
                upperChord.notes.add(middle);
                Note top = new Note();
                // In the long variant the top note is pitch+6 and starts natural, and it is
                // adjusted with 11 for kind 7 and 10 otherwise, the same closing interval
                // buildLongPattern uses.
                top.pitch = (byte) (pitch + 6);
                top.accidental = natural;
                a_2.e(top, top.getLayoutPosition(clef) - rootPosition, kind == 7 ? 11 : 10);
                upperChord.notes.add(top);
                chords.add(new NoteChord(upperChord));
                a_2.f(chords, top.getLayoutPosition(clef), measure);
                return chords;
            }
        }
        // Reached only if choice were neither 0 nor 1, and returns the empty list created at the
        // start.
        return result;
    }

    /**
     * Builds the short eighth-note figure. When a_2.o(measure, 360) finds nothing, it first adds
     * an extra sixteenth-note chord and makes the step-4 chord a sixteenth. It then closes with an
     * eighth-note chord from a_2.b on the root accidental.
     */
    public static final ArrayList buildShortPattern(Measure measure, Harmony harmony, int kind, int degree, Accidental accidental) {
        ArrayList chords = new ArrayList();
        int interval = 7;
        int pitch = degree < 3 ? degree + 14 : degree + 7;
        if (accidental == Accidental.NONE) {
            accidental = Accidental.NATURAL;
        }
        // lowInterval is 3 for kinds 2 and 4 and 4 otherwise; for example, kind 4 gives
        // lowInterval 3 and interval 6, while kind 1 gives 4 and 7.
        int lowInterval = kind != 2 && kind != 4 ? 4 : 3;
        if (kind == 4) {
            interval = 6;
        } else if (kind == 3) {
            interval = 8;
        }
        NoteChord noteChord = new NoteChord();
        NoteType eighth = NoteType.EIGHTH;
        noteChord.duration = eighth;
        noteChord.chordSymbol = harmony;
        Note root = NoteFactory.createNote(noteChord, chords);
        root.pitch = (byte) pitch;
        root.accidental = accidental;
        noteChord.notes.add(root);
        int rootPosition = root.getLayoutPosition(Clef.F);
        NoteChord nearbyChord = a_2.o(measure, 360);
        NoteType sixteenth = NoteType.SIXTEENTH;
        // sixteenth notes are used only when no chord lies within range
        boolean useSixteenths;
        if (nearbyChord == null) {
            useSixteenths = true;
            // With no nearby chord, kinds 1 to 4 add a step-2 chord with lowInterval and kinds 14
            // and 15 add their own pair. Other kinds add nothing here but still switch the step-4
            // chord to sixteenths.
            if (kind != 1 && kind != 2 && kind != 4 && kind != 3) {
                if (kind == 14 || kind == 15) {
                    a_2.a(chords, pitch, kind == 14 ? 1 : 3, rootPosition, kind == 14 ? 2 : 5, sixteenth, null);
                }
            } else {
                a_2.a(chords, pitch, 2, rootPosition, lowInterval, sixteenth, null);
            }
        } else {
            useSixteenths = false;
        }
        // The step-4 chord takes the duration chosen above, while the closing a_2.b chord is an
        // eighth in both cases.
        a_2.a(chords, pitch, 4, rootPosition, interval, useSixteenths ? sixteenth : eighth, null);
        a_2.f(chords, a_2.b(chords, pitch, accidental, eighth, null).getLayoutPosition(), measure);
        return chords;
    }

    /**
     * Counterpart of buildShortPattern for kinds 5, 6 and 7. The optional sixteenth chord uses 3
     * for kind 6 and 4 otherwise. Instead of a_2.b, it closes with a step-6 a_2.a chord using
     * interval 11 for kind 7 and 10 otherwise.
     */
    public static final ArrayList buildLongPattern(Measure measure, Harmony harmony, int kind, int degree, Accidental accidental) {
        ArrayList chords = new ArrayList();
        int pitch = degree < 3 ? degree + 14 : degree + 7;
        Accidental rootAccidental = accidental == Accidental.NONE ? Accidental.NATURAL : accidental;
        int interval = kind == 4 ? 6 : kind == 3 ? 8 : 7;
        NoteChord noteChord = new NoteChord();
        NoteType eighth = NoteType.EIGHTH;
        noteChord.duration = eighth;
        noteChord.chordSymbol = harmony;
        Note root = NoteFactory.createNote(noteChord, chords);
        root.pitch = (byte) pitch;
        root.accidental = rootAccidental;
        noteChord.notes.add(root);
        int rootPosition = root.getLayoutPosition(Clef.F);
        // Same rule as buildShortPattern: a null from a_2.o(measure, 360) adds the extra chord and
        // makes the step-4 chord a sixteenth.
        NoteChord nearbyChord = a_2.o(measure, 360);
        NoteType sixteenth = NoteType.SIXTEENTH;
        // sixteenth notes are used only when no chord lies within range
        boolean useSixteenths;
        if (nearbyChord == null) {
            a_2.a(chords, pitch, 2, rootPosition, kind == 6 ? 3 : 4, sixteenth, null);
            useSixteenths = true;
        } else {
            useSixteenths = false;
        }
        a_2.a(chords, pitch, 4, rootPosition, interval, useSixteenths ? sixteenth : eighth, null);
        a_2.f(chords, a_2.a(chords, pitch, 6, rootPosition, kind == 7 ? 11 : 10, eighth, null).getLayoutPosition(), measure);
        return chords;
    }

    /**
     * Returns the named class, or null when CrashGuard has disabled this class or loading fails;
     * only failures other than ClassNotFoundException are recorded.
     */
    public static final Class classForName(String name) {
        if (CrashGuard.isDisabled(ReflectionUtils.class)) {
            return null;
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (Throwable throwable) {
            CrashGuard.recordError(ReflectionUtils.class, throwable);
            return null;
        }
    }

    /**
     * Finds a method declared directly on clazz with any access, excluding inherited ones; it
     * returns null for a missing method without reporting it and records any other failure.
     */
    public static final Method findDeclaredMethod(Class clazz, String name, Class... parameterTypes) {
        if (CrashGuard.isDisabled(ReflectionUtils.class)) {
            return null;
        }
        try {
            // The varargs array is copied before the lookup, so reflection never receives the
            // caller's array.
            return clazz.getDeclaredMethod(name, (Class[]) Arrays.copyOf(parameterTypes, parameterTypes.length));
        } catch (NoSuchMethodException ignored) {
            return null;
        } catch (Throwable throwable) {
            CrashGuard.recordError(ReflectionUtils.class, throwable);
            return null;
        }
    }

    /**
     * Like findDeclaredMethod, but through getMethod, which finds only public methods and includes
     * inherited ones.
     */
    public static final Method findPublicMethod(Class clazz, String name, Class... parameterTypes) {
        if (CrashGuard.isDisabled(ReflectionUtils.class)) {
            return null;
        }
        try {
            return clazz.getMethod(name, (Class[]) Arrays.copyOf(parameterTypes, parameterTypes.length));
        } catch (NoSuchMethodException ignored) {
            return null;
        } catch (Throwable throwable) {
            CrashGuard.recordError(ReflectionUtils.class, throwable);
            return null;
        }
    }

    /**
     * Invokes method on target after casting target to clazz, or as a static call when target is
     * null, and returns the result or null. Access and invocation exceptions give the same silent
     * null as a method that returns null. Other failures, including a ClassCastException from a
     * target of the wrong type, are recorded.
     */
    public static final Object invokeMethod(Class clazz, Method method, Object target, Object... args) {
        if (CrashGuard.isDisabled(ReflectionUtils.class)) {
            return null;
        }
        try {
            return method.invoke(target != null ? clazz.cast(target) : null, (Object[]) Arrays.copyOf(args, args.length));
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return null;
        } catch (Throwable throwable) {
            CrashGuard.recordError(ReflectionUtils.class, throwable);
            return null;
        }
    }

    /**
     * Returns a mutable HashSet presized through CollectionUtils.capacityFor; duplicates collapse
     * and element order is not kept.
     */
    public static final HashSet newHashSet(Object... elements) {
        int length = elements.length;
        HashSet hashSet = new HashSet(CollectionUtils.capacityFor(length));
        ArrayUtils.addAll(elements, hashSet);
        return hashSet;
    }

    /**
     * Merges each entry into PrefsCache.cache as a hash of the encoded key and trimmed value. Each
     * key keeps up to five distinct hashes in a comma-separated string. The whole cache is then
     * serialised to JSON and handed to a CacheWriteTask on the background executor. Any failure,
     * such as a null value, is recorded and stops both the remaining entries and the write.
     */
    public static final void mergeIntoCache(HashMap values) {
        ConcurrentHashMap cache = PrefsCache.cache;
        PrefsCache prefsCache = PrefsCache.INSTANCE;
        if (CrashGuard.isDisabled(PrefsCache.class)) {
            return;
        }
        try {
            // Calls prefsCache.load() while PrefsCache.initialized is false, before any cache
            // lookup below.
            if (!PrefsCache.initialized.get()) {
                prefsCache.load();
            }
            for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                // trim characters up to ' ' from both ends
                int start = 0;
                int end = value.length() - 1;
                boolean startFound = false;
                // For example, "  ab " moves start to 2 and end from 4 to 3, giving "ab"; an
                // all-blank value leaves start past end and trims to an empty string.
                while (start <= end) {
                    boolean blank = value.charAt(startFound ? end : start) <= ' ';
                    if (!startFound) {
                        if (!blank) {
                            startFound = true;
                        } else {
                            start++;
                        }
                    } else {
                        if (!blank) {
                            break;
                        }
                        end--;
                    }
                }
                // The key and the trimmed value are encoded together and hashed, and the hash, not
                // the raw value, is what gets stored and compared.
                String encodedValue = StringUtils.hash(prefsCache.encode(key, value.subSequence(start, end + 1).toString()));
                // A new key stores the hash alone; an existing key has the hash added to its list.
                if (cache.containsKey(key)) {
                    String storedValue = (String) cache.get(key);
                    String[] storedValues;
                    if (storedValue != null) {
                        // split the stored value on commas, keeping empty parts
                        Pattern patternCompile = Pattern.compile(",");
                        TextChecks.requireNonNegativeLimit(0);
                        Matcher matcher = patternCompile.matcher(storedValue);
                        List parts;
                        // With no comma, the whole stored string is one part, so an empty stored
                        // string gives one empty part and becomes "," followed by the hash.
                        if (!matcher.find()) {
                            parts = ListUtils.listOf(storedValue.toString());
                        } else {
                            ArrayList found = new ArrayList(10);
                            int from = 0;
                            do {
                                // Text before each comma and after the last one is kept even when
                                // empty, so "a,,b" yields a, an empty part and b.
                                found.add(storedValue.subSequence(from, matcher.start()).toString());
                                from = matcher.end();
                            } while (matcher.find());
                            found.add(storedValue.subSequence(from, storedValue.length()).toString());
                            parts = found;
                        }
                        storedValues = (String[]) ((Collection) parts).toArray(new String[0]);
                        if (storedValues == null) {
                            storedValues = new String[0];
                        }
                    } else {
                        storedValues = new String[0];
                    }
                    Object[] storedCopy = Arrays.copyOf(storedValues, storedValues.length);
                    LinkedHashSet linkedHashSet = new LinkedHashSet(CollectionUtils.capacityFor(storedCopy.length));
                    ArrayUtils.addAll(storedCopy, linkedHashSet);
                    // A hash already in the list leaves the entry untouched and skips cache.put.
                    if (linkedHashSet.contains(encodedValue)) {
                        continue;
                    }
                    // keep at most the five most recent values
                    StringBuilder sb = new StringBuilder();
                    if (storedValues.length == 0) {
                        sb.append(encodedValue);
                    } else if (storedValues.length < 5) {
                        // With fewer than five parts, the stored string is extended as it is; for
                        // example, "a,b" plus h becomes "a,b,h".
                        sb.append(storedValue);
                        sb.append(",");
                        sb.append(encodedValue);
                    } else {
                        // With five or more parts, parts 1 to 4 are kept and part 0 is dropped;
                        // for example, "a,b,c,d,e" plus f becomes "b,c,d,e,f", and a longer list
                        // is also cut back to five.
                        for (int i = 1; i < 5; i++) {
                            sb.append(storedValues[i]);
                            sb.append(",");
                        }
                        sb.append(encodedValue);
                        linkedHashSet.remove(storedValues[0]);
                    }
                    encodedValue = sb.toString();
                }
                cache.put(key, encodedValue);
            }
            // The JSON covers the whole cache rather than only the changed keys, and it is built
            // even when no entry changed.
            String json = StringUtils.toJson(cache);
            // This second CrashGuard check is on the instance rather than the class, and it can
            // skip only the write, after the cache has already been updated.
            if (CrashGuard.isDisabled(prefsCache)) {
                return;
            }
            try {
                // Only a failure to submit the task is recorded here; the write itself runs on the
                // background executor.
                BackgroundExecutor.getExecutor().execute(new CacheWriteTask(json, 0));
            } catch (Throwable throwable) {
                CrashGuard.recordError(prefsCache, throwable);
            }
        } catch (Throwable throwable) {
            CrashGuard.recordError(PrefsCache.class, throwable);
        }
    }

    /**
     * Returns EmptyCollections.EMPTY_SET for no elements, an unmodifiable Collections.singleton
     * for one, and for more a new LinkedHashSet in first-seen order with duplicates dropped.
     */
    public static final Set setOf(Object... elements) {
        Set result;
        int length = elements.length;
        if (length > 0 && length != 0) {
            if (length != 1) {
                LinkedHashSet linkedHashSet = new LinkedHashSet(CollectionUtils.capacityFor(elements.length));
                ArrayUtils.addAll(elements, linkedHashSet);
                return linkedHashSet;
            }
            result = Collections.singleton(elements[0]);
        } else {
            result = EmptyCollections.EMPTY_SET;
        }
        return result;
    }

    /**
     * Writes the surrounding text and selection bounds into editorInfo.extras under the key
     * strings androidx EditorInfoCompat uses, creating the Bundle when it is absent. The text is
     * copied into a SpannableStringBuilder, so later edits to a mutable source are not seen, and
     * null text is stored as null.
     */
    public static final void setSurroundingText(EditorInfo editorInfo, CharSequence charSequence, int selectionHead, int selectionEnd) {
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", charSequence != null ? new SpannableStringBuilder(charSequence) : null);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
    }

    /**
     * Replaces each %s in template with the next argument, appends unused arguments as " [x, y]"
     * and leaves surplus %s untouched. For example, ("a %s b", 1, 2) gives "a 1 b [2]" and ("%s
     * %s", "x") gives "x %s". args is overwritten in place with the string forms, so a caller's
     * array changes, and a null template throws.
     */
    public static String lenientFormat(String template, Object... args) {
        for (int index = 0; index < args.length; index++) {
            Object arg = args[index];
            String text = "null";
            // A null argument becomes the text null; a toString that throws is logged as a warning
            // and replaced by a marker giving the class, the identity hash and the exception
            // class.
            if (arg != null) {
                try {
                    text = arg.toString();
                } catch (Exception e) {
                    String identity = AssetHelper.concat(arg.getClass().getName(), "@", Integer.toHexString(System.identityHashCode(arg)));
                    Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(identity), (Throwable) e);
                    text = "<" + identity + " threw " + e.getClass().getName() + ">";
                }
            }
            args[index] = text;
        }
        // The capacity estimate allows 16 characters per argument plus the template length.
        StringBuilder sb = new StringBuilder((args.length * 16) + template.length());
        int argIndex = 0;
        int templateIndex = 0;
        while (true) {
            if (argIndex >= args.length) {
                break;
            }
            int placeholder = template.indexOf("%s", templateIndex);
            if (placeholder == -1) {
                break;
            }
            sb.append((CharSequence) template, templateIndex, placeholder);
            sb.append(args[argIndex]);
            templateIndex = placeholder + 2;
            argIndex++;
        }
        sb.append((CharSequence) template, templateIndex, template.length());
        // arguments without a placeholder are appended in brackets
        if (argIndex < args.length) {
            sb.append(" [");
            sb.append(args[argIndex]);
            for (int rest = argIndex + 1; rest < args.length; rest++) {
                sb.append(", ");
                sb.append(args[rest]);
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
