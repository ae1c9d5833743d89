package androidx.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.h0_2;
import androidx.fragment.app.l_2;
import androidx.lifecycle.b0_2;
import androidx.lifecycle.s_2;
import androidx.lifecycle.x_2;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Worker;

import app.audio.PitchDetector;

import b4.i2_2;
import b4.k2_2;
import b4.l2_2;

import backup.BackupImporter;

import com.google.android.gms.internal.ads.j2_2;
import com.google.android.gms.internal.ads.rh;
import com.google.android.gms.internal.ads.tk;
import com.google.android.gms.internal.ads.wn;
import com.sc.pianosight.RestoreActivity;
import com.sc.pianosight.SongDetailActivity;

import d4.n_2;

import app.dispatch.TagQueue;

import app.util.u_2;

import f0.z;

import j.i1_2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

import app.task2.a3_2;
import app.task2.d1_2;
import app.task2.k0_2;
import app.task2.o0_2;
import app.task2.o2_2;
import app.task2.p0_2;
import app.task2.r0_2;
import app.task2.r2_2;
import app.task2.s0_2;
import app.task2.s2_2;
import app.task2.t2_2;
import app.task2.u0_2;
import app.task2.u2_2;
import app.task2.v2_2;
import app.task2.x1;
import app.task2.y0_2;

import app.ui2.RestoreRunnable;
import app.ui2.SongDetailRunnable;
import app.ui2.UiCallbackAdapter;

import w4.c0_2;

/**
 * Runnable whose action is picked by k, fixed at construction; l holds the target and each case
 * casts it to the type that case expects, so a mismatched kind and target fails with
 * ClassCastException in run().
 */
public final class e_2 implements Runnable {
    public final int k;
    public final Object l;

    /**
     * The third argument is accepted but not stored.
     */
    public e_2(int kind, Object target, Object extra) {
        this.k = kind;
        this.l = target;
    }

    public e_2(Object target, int kind) {
        this.k = kind;
        this.l = target;
    }

    /**
     * Always builds kind 25; the boolean is ignored.
     */
    public e_2(p0_2 target, boolean flag) {
        this.k = 25;
        this.l = target;
    }

    /**
     * Always builds kind 10; the int argument is ignored.
     */
    public e_2(UiCallbackAdapter target, int kind) {
        this.k = 10;
        this.l = target;
    }

    /** True when both lists have the same size and every entry of the first is in the second. */
    public static boolean c(ArrayList list, ArrayList other) {
        // Duplicates are not counted: [1, 1] against [1, 2] returns true. Entries of the first
        // list are cast to Integer, so any other type throws.
        if (list.size() == other.size()) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (!other.contains((Integer) list.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Scores how well the buffer from {@code start} repeats with the given period;
     * returns 0 when the signal does not match or stays below {@code minLevel}.
     */
    public int a(float period, int start, int periods, int minLevel) {
        PitchDetector pitchDetector = (PitchDetector) this.l;
        int filled = pitchDetector.bufferIndex;
        short[] buffer = pitchDetector.audioBuffer;
        // At least `periods` whole periods must fit after start. For example, 1000 filled samples,
        // start 0 and period 100 give (999 / 100) = 9 periods.
        if ((int) ((filled - start - 1) / period) >= periods) {
            int halfPeriod = (int) period / 2;
            // This writes to the shared detector: up to (periods + 1) / 2 low samples are
            // tolerated, so 8 periods allow 4.
            pitchDetector.hitCount = (periods + 1) / 2;
            int i = 0;
            boolean first = true;
            int gaps = 0;
            while (i < periods) {
                int index = start + (int) (i * period);
                if (index >= pitchDetector.bufferIndex) {
                    break;
                }
                // A sample of 200 or less at a period point counts as a gap. The very first point
                // must be above 200, or the result is 0.
                if (buffer[index] <= 200) {
                    if (first) {
                        return 0;
                    }
                    gaps++;
                    if (gaps > pitchDetector.hitCount) {
                        return 0;
                    }
                }
                i++;
                first = false;
            }
            int peakSum = 0;
            int troughSum = 0;
            for (int j = 0; j < periods; j++) {
                int peak = start + (int) (j * period);
                int trough = peak + halfPeriod;
                if (trough >= pitchDetector.bufferIndex) {
                    break;
                }
                peakSum += buffer[peak];
                troughSum += buffer[trough];
            }
            // Sums are divided by periods even when a loop above stopped early, so a run cut short
            // by the buffer end gives lower averages.
            int peakAverage = peakSum / periods;
            int troughAverage = troughSum / periods;
            if (peakAverage < troughAverage) {
                return 0;
            }
            int swing = peakAverage - troughAverage;
            // Score is half the peak-to-trough swing. Peaks averaging 1200 over troughs of 400
            // give swing 800 and score 400.
            int score = swing / 2;
            if (score < minLevel) {
                return 0;
            }
            // Each harmonic test below rejects when its averaged difference exceeds this share of
            // the swing.
            int tolerance = (int) (swing * pitchDetector.primaryThreshold);
            // reject signals with a strong component at half the period
            int sixthSum = 0;
            int thirdSum = 0;
            int twoThirdsSum = 0;
            int fiveSixthsSum = 0;
            for (int j = 0; j < periods; j++) {
                int base = start + (int) (j * period);
                int atSixth = (int) (period / 6.0F) + base;
                int atThird = (int) (period / 3.0F) + base;
                int atTwoThirds = (int) (period * 2.0F / 3.0F) + base;
                int atFiveSixths = base + (int) (period * 5.0F / 6.0F);
                if (atTwoThirds >= pitchDetector.bufferIndex) {
                    break;
                }
                sixthSum += buffer[atSixth];
                thirdSum += buffer[atThird];
                twoThirdsSum += buffer[atTwoThirds];
                fiveSixthsSum += buffer[atFiveSixths];
            }
            int sixthAverage = sixthSum / periods;
            // Rejects when samples at a third and two thirds of the period sit above those at a
            // sixth and five sixths by more than tolerance, averaged over the two pairs.
            if ((thirdSum / periods + twoThirdsSum / periods - sixthAverage - fiveSixthsSum / periods) / 2 > tolerance) {
                return 0;
            }
            // The fifth and seventh tests run only when more than one note is expected.
            if (pitchDetector.frameCount > 1) {
                // reject signals with a strong component at a fifth of the period
                int tenthSum = 0;
                int fifthSum = 0;
                int threeTenthsSum = 0;
                int twoFifthsSum = 0;
                int threeFifthsSum = 0;
                int sevenTenthsSum = 0;
                int fourFifthsSum = 0;
                int nineTenthsSum = 0;
                for (int j = 0; j < periods; j++) {
                    int base = start + (int) (j * period);
                    int atTenth = (int) (period / 10.0F) + base;
                    float triple = period * 3.0F;
                    int atFifth = (int) (period / 5.0F) + base;
                    int atThreeTenths = (int) (triple / 10.0F) + base;
                    int atTwoFifths = (int) (period * 2.0F / 5.0F) + base;
                    int atThreeFifths = (int) (triple / 5.0F) + base;
                    int atSevenTenths = (int) (period * 7.0F / 10.0F) + base;
                    int atFourFifths = (int) (4.0F * period / 5.0F) + base;
                    int atNineTenths = base + (int) (9.0F * period / 10.0F);
                    if (atNineTenths >= pitchDetector.bufferIndex) {
                        break;
                    }
                    tenthSum += buffer[atTenth];
                    fifthSum += buffer[atFifth];
                    threeTenthsSum += buffer[atThreeTenths];
                    twoFifthsSum += buffer[atTwoFifths];
                    threeFifthsSum += buffer[atThreeFifths];
                    sevenTenthsSum += buffer[atSevenTenths];
                    fourFifthsSum += buffer[atFourFifths];
                    nineTenthsSum += buffer[atNineTenths];
                }
                int tenthAverage = tenthSum / periods;
                int fifthAverage = fifthSum / periods;
                int threeTenthsAverage = threeTenthsSum / periods;
                int twoFifthsAverage = twoFifthsSum / periods;
                int threeFifthsAverage = threeFifthsSum / periods;
                int sevenTenthsAverage = sevenTenthsSum / periods;
                // Fifth-point samples are summed against tenth-point samples, and the difference
                // is averaged over four pairs.
                if ((fifthAverage + twoFifthsAverage + threeFifthsAverage + fourFifthsSum / periods
                        - tenthAverage - threeTenthsAverage - sevenTenthsAverage - nineTenthsSum / periods) / 4 > tolerance) {
                    return 0;
                }
                // The seventh test also needs fineCheck. Whether it passes or is skipped, the
                // result is the same score.
                if (pitchDetector.fineCheck) {
                    int fourteenthSum = 0;
                    int seventhSum = 0;
                    int threeFourteenthsSum = 0;
                    int twoSeventhsSum = 0;
                    for (int j = 0; j < periods; j++) {
                        int base = start + (int) (j * period);
                        int atFourteenth = (int) (period / 14.0F) + base;
                        int atSeventh = (int) (period / 7.0F) + base;
                        int atThreeFourteenths = (int) (period * 3.0F / 14.0F) + base;
                        int atTwoSevenths = base + (int) (period * 2.0F / 7.0F);
                        if (atTwoSevenths >= pitchDetector.bufferIndex) {
                            break;
                        }
                        fourteenthSum += buffer[atFourteenth];
                        seventhSum += buffer[atSeventh];
                        threeFourteenthsSum += buffer[atThreeFourteenths];
                        twoSeventhsSum += buffer[atTwoSevenths];
                    }
                    int fourteenthAverage = fourteenthSum / periods;
                    int seventhAverage = seventhSum / periods;
                    int threeFourteenthsAverage = threeFourteenthsSum / periods;
                    if ((twoSeventhsSum / periods + seventhAverage - fourteenthAverage - threeFourteenthsAverage) / 2 > tolerance) {
                        return 0;
                    }
                    return score;
                }
                return score;
            }
            return score;
        }
        return 0;
    }

    /** Best score of a frequency over all start offsets in the buffer, or 0 when none passes 200. */
    public int b(float frequency) {
        PitchDetector pitchDetector = (PitchDetector) this.l;
        // Period in samples. With sampleCount 44100, 441 Hz gives a period of 100.
        float period = pitchDetector.sampleCount / frequency;
        int periods;
        int margin;
        // Higher frequencies check more periods and keep a smaller margin at the buffer end.
        if (frequency < 32.0F) {
            periods = 3;
            margin = 11;
        } else if (frequency < 65.0F) {
            periods = 4;
            margin = 10;
        } else if (frequency < 130.0F) {
            periods = 8;
            margin = 9;
        } else if (frequency < 261.0F) {
            periods = 12;
            margin = 8;
        } else if (frequency < 500.0F) {
            periods = 14;
            margin = 7;
        } else if (frequency < 1000.0F) {
            periods = 16;
            margin = 6;
        } else if (frequency < 2000.0F) {
            periods = 18;
            margin = 5;
        } else {
            periods = 20;
            margin = 4;
        }
        // Example: bufferIndex 1000, margin 9, period 100, periods 8 give count = min(991 / 100 =
        // 9, 8) = 8 and range = 1000 - 9 - 1 - 700 = 290 start offsets.
        int count = Math.min((int) ((pitchDetector.bufferIndex - margin) / period), periods);
        int range = pitchDetector.bufferIndex - margin - 1 - (int) ((count - 1) * period);
        // The best so far is passed as minLevel, so each later start must beat it. The result is
        // either 0 or above 200.
        int best = 200;
        for (int start = 0; start < range; start++) {
            int score = a(period, start, periods, best);
            if (score > best) {
                best = score;
            }
        }
        if (best > 200) {
            return best;
        }
        return 0;
    }

    /**
     * Score for the note at offset index from streak. It reads the live detectedNotes list first,
     * so entries zeroed by earlier passes come back as 0. Otherwise it uses the per-frame cache,
     * and only then computes.
     */
    public int d(int index, HashMap cache) {
        PitchDetector pitchDetector = (PitchDetector) this.l;
        if (index < pitchDetector.detectedNotes.size()) {
            return ((Integer) pitchDetector.detectedNotes.get(index)).intValue();
        }
        if (cache.containsKey(Integer.valueOf(index))) {
            return ((Integer) cache.get(Integer.valueOf(index))).intValue();
        }
        // noteFrequencies is indexed by note - 24. Indices of 85 and over return 0 without
        // computing and are not cached.
        int note = pitchDetector.streak + index - 24;
        if (note >= 85) {
            return 0;
        }
        int score = b(PitchDetector.noteFrequencies[note]);
        cache.put(Integer.valueOf(index), Integer.valueOf(score));
        return score;
    }

    @Override
    public final void run() {
        switch (this.k) {
            case 0:
                // Only the IllegalStateException with exactly this saved-state message is
                // swallowed; any other is rethrown.
                try {
                    i_2.j((i_2) this.l);
                    return;
                } catch (IllegalStateException illegalStateException) {
                    if (TextUtils.equals(illegalStateException.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw illegalStateException;
                }
            case 1: {
                androidx.fragment.app.d_2 transition = (androidx.fragment.app.d_2) this.l;
                transition.a.endViewTransition(transition.b);
                transition.c.d();
                return;
            }
            case 2: {
                l_2 dialogFragment = (l_2) this.l;
                dialogFragment.f0.onDismiss(dialogFragment.n0);
                return;
            }
            case 3:
                ((h0_2) this.l).t(true);
                return;
            case 4: {
                Object pending;
                x_2 liveData = (x_2) this.l;
                // The pending value is taken and the slot reset while holding the lock, then
                // delivered outside it. A value set during delivery therefore waits for a later
                // run.
                synchronized (liveData.a) {
                    pending = liveData.f;
                    liveData.f = x_2.k_3;
                }
                liveData.j(pending);
                return;
            }
            case 5: {
                b0_2 owner = (b0_2) this.l;
                s_2 registry = owner.p;
                // ON_PAUSE is sent only when l is 0, and ON_STOP only once paused and k is 0, so
                // pause always comes before stop.
                if (owner.l == 0) {
                    owner.m = true;
                    registry.d(androidx.lifecycle.k_2.ON_PAUSE);
                }
                if (owner.k == 0 && owner.m) {
                    registry.d(androidx.lifecycle.k_2.ON_STOP);
                    owner.n = true;
                    return;
                }
                return;
            }
            case 6: {
                b4.x_2 listener = ((i2_2) this.l).k.k;
                if (listener != null) {
                    // Failures of the remote call are logged and never propagated.
                    try {
                        listener.C(1);
                        return;
                    } catch (RemoteException e) {
                        tk.t("Could not notify onAdFailedToLoad event.", e);
                        return;
                    }
                }
                return;
            }
            case 7: {
                b4.x_2 listener = ((k2_2) this.l).k;
                if (listener != null) {
                    try {
                        listener.C(1);
                        return;
                    } catch (RemoteException e) {
                        tk.t("Could not notify onAdFailedToLoad event.", e);
                        return;
                    }
                }
                return;
            }
            case 8: {
                rh callback = ((l2_2) this.l).k;
                if (callback != null) {
                    try {
                        callback.K1(Collections.emptyList());
                        return;
                    } catch (RemoteException e) {
                        tk.t("Could not notify onComplete event.", e);
                        return;
                    }
                }
                return;
            }
            case 9: {
                wn listener = (wn) this.l;
                if (listener != null) {
                    try {
                        listener.C(1);
                        return;
                    } catch (RemoteException e) {
                        tk.u("#007 Could not call remote method.", e);
                        return;
                    }
                }
                return;
            }
            case 10: {
                Object value = ((UiCallbackAdapter) this.l).value;
                return;
            }
            case 11:
                ((c4.a_2) this.l).e();
                return;
            case 12: {
                TagQueue tagQueue = (TagQueue) this.l;
                ArrayList pending = (ArrayList) tagQueue.pendingList;
                Iterator iterator = pending.iterator();
                if (iterator.hasNext()) {
                    // a non-null entry fails its cast, a null one ends in a NullPointerException
                    if (iterator.next() != null) {
                        throw new ClassCastException();
                    }
                    throw null;
                }
                tagQueue.contextProvider = null;
                ArrayList storage = (ArrayList) tagQueue.storageProvider;
                if (storage != null) {
                    storage.clear();
                }
                ((HashMap) tagQueue.tagMap).clear();
                pending.clear();
                throw null;
            }
            case 13: {
                n_2 task = (n_2) this.l;
                Thread.currentThread();
                task.k();
                return;
            }
            case 14:
                ((d4.b0_2) this.l).n();
                return;
            case 15: {
                PitchDetector pitchDetector = (PitchDetector) this.l;
                // Runs until the recording flag is cleared. A RuntimeException from a failed read
                // also ends it.
                while (pitchDetector.recording.get()) {
                    int filled = pitchDetector.bufferIndex;
                    short[] buffer = pitchDetector.audioBuffer;
                    SongDetailActivity activity = pitchDetector.activity;
                    // With an empty buffer, nothing is gathered until notes are expected and the
                    // wait since the last report has passed. That wait is 700 ms in mode 1,
                    // otherwise noteIndex * 0.4 ms.
                    if (filled == 0) {
                        ArrayList expected;
                        synchronized (activity.expectedNotes) {
                            expected = activity.expectedNotes;
                        }
                        if (expected == null || expected.size() == 0) {
                            continue;
                        }
                        int mode = activity.mode;
                        SongDetailActivity current = SongDetailActivity.instance;
                        int waitMs = mode == 1 ? 700 : (int) (pitchDetector.noteIndex * 0.4f);
                        if (pitchDetector.lastTime > 0L && System.currentTimeMillis() - pitchDetector.lastTime < waitMs) {
                            continue;
                        }
                    }
                    // low notes need a longer stretch of audio
                    int needed = (int) ((pitchDetector.streak <= 36 ? pitchDetector.sampleCount * 5 : pitchDetector.sampleCount * 3) / 30.0f);
                    if (pitchDetector.bufferIndex >= needed) {
                        float[] frequencies = PitchDetector.noteFrequencies;
                        ArrayList previousExpected = pitchDetector.frequencies;
                        ArrayList previousDetected = pitchDetector.results;
                        ArrayList scores = pitchDetector.detectedNotes;
                        ArrayList notes = pitchDetector.notes;
                        ArrayList expected;
                        synchronized (activity.expectedNotes) {
                            expected = activity.expectedNotes;
                        }
                        notes.clear();
                        notes.addAll(expected);
                        pitchDetector.frameCount = notes.size();
                        Integer zero = 0;
                        int positiveCount = 0;
                        int positiveSum = 0;
                        // Level is the mean of the positive samples among the first 500. A frame
                        // with no positive samples gets level 0.
                        for (int i = 0; i < 500; i++) {
                            short sample = buffer[i];
                            if (sample > 0) {
                                positiveSum += sample;
                                positiveCount++;
                            }
                        }
                        int average;
                        if (positiveCount > 0) {
                            average = positiveSum / positiveCount;
                        } else {
                            average = 0;
                        }
                        int expectedCount = pitchDetector.frameCount;
                        // The level needed rises with the number of expected notes: 150, 250, 350,
                        // and 450 for four or more.
                        if (average >= (expectedCount == 1 ? 150 : expectedCount == 2 ? 250 : expectedCount == 3 ? 350 : 450)) {
                            // Inside noteIndex ms of the last report, a quieter frame only lowers
                            // offset and is not analysed. The buffer is still reset below.
                            if (System.currentTimeMillis() - pitchDetector.lastTime < pitchDetector.noteIndex
                                    && (pitchDetector.offset == -1 || average < pitchDetector.offset)) {
                                pitchDetector.offset = average;
                            } else {
                                // Start values sit beyond any short sample, so the loop yields the
                                // buffer's true max and min.
                                pitchDetector.peakLevel = -1000000;
                                pitchDetector.silentFrames = 1000000;
                                for (int i = 0; i < pitchDetector.bufferIndex; i++) {
                                    pitchDetector.peakLevel = Math.max(pitchDetector.peakLevel, buffer[i]);
                                    pitchDetector.silentFrames = Math.min(pitchDetector.silentFrames, buffer[i]);
                                }
                                // streak and noiseFrames become the lowest and highest expected
                                // note. With no expected notes the range below is empty and
                                // nothing is reported.
                                pitchDetector.streak = 1000;
                                pitchDetector.noiseFrames = 0;
                                if (notes.size() == 1) {
                                    pitchDetector.streak = ((Integer) notes.get(0)).intValue();
                                    pitchDetector.noiseFrames = pitchDetector.streak;
                                } else {
                                    for (int i = 0; i < notes.size(); i++) {
                                        int note = ((Integer) notes.get(i)).intValue();
                                        pitchDetector.streak = Math.min(pitchDetector.streak, note);
                                        pitchDetector.noiseFrames = Math.max(pitchDetector.noiseFrames, note);
                                    }
                                }
                                int mode = activity.mode;
                                SongDetailActivity current = SongDetailActivity.instance;
                                if (mode == 1) {
                                    pitchDetector.missCount = 12;
                                    pitchDetector.bestScore = 12;
                                } else {
                                    pitchDetector.missCount = 12;
                                    pitchDetector.bestScore = 12;
                                }
                                // The range is widened by 12 on each side and clamped to 24..108.
                                // Expected notes 60 and 64 give 48..76, which is 29 scores. Score
                                // index i stands for note streak + i.
                                pitchDetector.streak = Math.max(pitchDetector.streak - pitchDetector.missCount, 24);
                                pitchDetector.noiseFrames = Math.min(pitchDetector.noiseFrames + pitchDetector.bestScore, 108);
                                scores.clear();
                                for (int i = 0; i < (pitchDetector.noiseFrames - pitchDetector.streak) + 1; i++) {
                                    int note = pitchDetector.streak + i;
                                    if (pitchDetector.enabled) {
                                        scores.add(Integer.valueOf(b(frequencies[note - 24])));
                                    } else {
                                        // When not enabled, only notes whose pitch class is in the
                                        // seven majorScaleOffsets are scored; the rest get 0.
                                        int pitchClass = (note - 24) % 12;
                                        int j = 0;
                                        while (true) {
                                            if (j >= 7) {
                                                scores.add(zero);
                                                break;
                                            } else if (pitchClass == PitchDetector.majorScaleOffsets[j]) {
                                                scores.add(Integer.valueOf(b(frequencies[note - 24])));
                                                break;
                                            } else {
                                                j++;
                                            }
                                        }
                                    }
                                }
                                ArrayList marked = new ArrayList();
                                for (int i = 0; i < scores.size(); i++) {
                                    if (((Integer) scores.get(i)).intValue() < 200) {
                                        marked.add(Integer.valueOf(i));
                                    }
                                }
                                Iterator weakIterator = marked.iterator();
                                while (weakIterator.hasNext()) {
                                    scores.set(((Integer) weakIterator.next()).intValue(), zero);
                                }
                                // Next pass: an unexpected note is zeroed when it is below its
                                // left neighbour, or not below the left but below the right. Index
                                // 0 has only the right neighbour, and the last entry is never
                                // checked. Marks are applied afterwards, so every comparison uses
                                // the values before this pass.
                                marked.clear();
                                // drop unexpected notes weaker than a neighbour
                                for (int i = 0; i < scores.size() - 1; i++) {
                                    if (!notes.contains(pitchDetector.streak + i)) {
                                        int score = ((Integer) scores.get(i)).intValue();
                                        if (i <= 0 || score >= ((Integer) scores.get(i - 1)).intValue()) {
                                            if (score < ((Integer) scores.get(i + 1)).intValue()) {
                                                marked.add(Integer.valueOf(i));
                                            }
                                        } else {
                                            marked.add(Integer.valueOf(i));
                                        }
                                    }
                                }
                                Iterator neighbourIterator = marked.iterator();
                                while (neighbourIterator.hasNext()) {
                                    scores.set(((Integer) neighbourIterator.next()).intValue(), zero);
                                }
                                marked.clear();
                                // drop unexpected notes that are likely overtones of expected ones
                                HashMap cache = new HashMap();
                                // Stops bestScore entries short of the end, so lookups at +14 and
                                // +7 stay mostly inside the list.
                                for (int i = 0; i < scores.size() - pitchDetector.bestScore; i++) {
                                    if (!notes.contains(pitchDetector.streak + i)) {
                                        int score = ((Integer) scores.get(i)).intValue();
                                        if (score > 0) {
                                            boolean handled = false;
                                            // An unexpected note is dropped if any expected note
                                            // at least 14 above scores above 0. That expected note
                                            // must also have at most twice the expected count of
                                            // scores louder than it.
                                            for (int j = i + 14; j <= scores.size(); j++) {
                                                if (notes.contains(pitchDetector.streak + j)) {
                                                    int other = ((Integer) scores.get(j)).intValue();
                                                    if (other > 0) {
                                                        int louder = 0;
                                                        Iterator louderIterator = scores.iterator();
                                                        while (louderIterator.hasNext()) {
                                                            if (((Integer) louderIterator.next()).intValue() > other) {
                                                                louder++;
                                                            }
                                                        }
                                                        if (louder <= notes.size() * 2) {
                                                            marked.add(Integer.valueOf(i));
                                                            handled = true;
                                                        }
                                                    }
                                                }
                                            }
                                            if (!handled) {
                                                // Otherwise it is dropped when the expected note a
                                                // fifth above ranks the same way, and both that
                                                // fifth and the score 19 above exceed half its own
                                                // score.
                                                int fifthIndex = i + 7;
                                                if (notes.contains(pitchDetector.streak + fifthIndex)) {
                                                    int fifth = ((Integer) scores.get(fifthIndex)).intValue();
                                                    Iterator louderIterator = scores.iterator();
                                                    int louder = 0;
                                                    while (louderIterator.hasNext()) {
                                                        if (((Integer) louderIterator.next()).intValue() > fifth) {
                                                            louder++;
                                                        }
                                                    }
                                                    if (louder <= notes.size() * 2) {
                                                        int twelfth = d(i + 19, cache);
                                                        int half = score / 2;
                                                        if (fifth > half && twelfth > half) {
                                                            marked.add(Integer.valueOf(i));
                                                        }
                                                    }
                                                }
                                            }
                                            if (!handled && pitchDetector.frameCount == 1) {
                                                int twelfth = d(i + 19, cache);
                                                // Single note: the score 19 above counts as close
                                                // when the smaller of the pair exceeds 75% of the
                                                // larger. Scores 800 and 700 qualify, since 700 >
                                                // 600.
                                                if (twelfth > 0 && Math.min(score, twelfth) > Math.max(score, twelfth) * 0.75d) {
                                                    int octave = d(i + 12, cache);
                                                    // The note is dropped when its octave is absent or
                                                    // weak against the twelfth. Otherwise the octave's
                                                    // own twelfth, 31 above, must match it within the
                                                    // same 75%.
                                                    if (octave == 0 || octave < twelfth * pitchDetector.targetRatio) {
                                                        marked.add(Integer.valueOf(i));
                                                    } else {
                                                        int octaveTwelfth = d(i + 31, cache);
                                                        if (Math.min(octave, octaveTwelfth) > Math.max(octave, octaveTwelfth) * 0.75d) {
                                                            marked.add(Integer.valueOf(i));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                Iterator overtoneIterator = marked.iterator();
                                while (overtoneIterator.hasNext()) {
                                    scores.set(((Integer) overtoneIterator.next()).intValue(), zero);
                                }
                                // Next pass runs from size - 13 down, so i + 12 is always in
                                // range. The upper octave is folded onto the lower when the lower
                                // exceeds upper * secondaryThreshold, or for a single note when
                                // the lower is above 400 and the score 19 above is more than half
                                // of it. The upper is kept when both notes are expected.
                                marked.clear();
                                // fold octave duplicates down onto the lower note
                                for (int i = scores.size() - 13; i >= 0; i--) {
                                    int lower = ((Integer) scores.get(i)).intValue();
                                    int upperIndex = i + 12;
                                    int upper = ((Integer) scores.get(upperIndex)).intValue();
                                    if (upper > 0) {
                                        if (!(lower > upper * pitchDetector.secondaryThreshold)) {
                                            if (lower <= 400 || pitchDetector.frameCount != 1) {
                                                continue;
                                            }
                                            int octaveMode = activity.mode;
                                            SongDetailActivity octaveCurrent = SongDetailActivity.instance;
                                            int twelfth;
                                            if (octaveMode == 1) {
                                                // Mode 1 recomputes this score with fewer periods
                                                // than b uses and a margin of 1, and caches it for
                                                // later d calls.
                                                int twelfthIndex = i + 19;
                                                if (cache.containsKey(twelfthIndex)) {
                                                    twelfth = ((Integer) cache.get(twelfthIndex)).intValue();
                                                } else {
                                                    if (twelfthIndex < scores.size()) {
                                                        // The start value is never below 200, and a full
                                                        // scan at the exact period runs only when it is
                                                        // exactly 200.
                                                        twelfth = Math.max(200, ((Integer) scores.get(twelfthIndex)).intValue());
                                                    } else {
                                                        twelfth = 200;
                                                    }
                                                    float frequency = frequencies[pitchDetector.streak + twelfthIndex - 24];
                                                    float period = pitchDetector.sampleCount / frequency;
                                                    int periods;
                                                    if (frequency < 32.0f) {
                                                        periods = 3;
                                                    } else if (frequency < 65.0f) {
                                                        periods = 4;
                                                    } else if (frequency < 130.0f) {
                                                        periods = 6;
                                                    } else if (frequency < 261.0f) {
                                                        periods = 8;
                                                    } else if (frequency < 500.0f) {
                                                        periods = 10;
                                                    } else if (frequency < 1000.0f) {
                                                        periods = 12;
                                                    } else if (frequency < 2000.0f) {
                                                        periods = 14;
                                                    } else {
                                                        periods = 16;
                                                    }
                                                    int count = Math.min((int) ((pitchDetector.bufferIndex - 1) / period), periods);
                                                    int range = pitchDetector.bufferIndex - 2 - (int) ((count - 1) * period);
                                                    if (twelfth == 200) {
                                                        for (int start = 0; start < range; start++) {
                                                            int candidate = a(period, start, periods, twelfth);
                                                            if (candidate > twelfth) {
                                                                twelfth = candidate;
                                                            }
                                                        }
                                                    }
                                                    // also try slightly shorter periods
                                                    int shifts = (int) (period * 0.04);
                                                    // Up to 4% shorter periods are also tried; a period
                                                    // of 100 tries 99, 98, 97 and 96.
                                                    for (int shift = 1; shift <= shifts; shift++) {
                                                        float shifted = period - shift;
                                                        for (int start = 0; start < range; start++) {
                                                            int candidate = a(shifted, start, periods, twelfth);
                                                            if (candidate > twelfth) {
                                                                twelfth = candidate;
                                                            }
                                                        }
                                                    }
                                                    // As in b, anything not above 200 is stored as 0.
                                                    if (twelfth <= 200) {
                                                        twelfth = 0;
                                                    }
                                                    cache.put(twelfthIndex, twelfth);
                                                }
                                            } else {
                                                twelfth = d(i + 19, cache);
                                            }
                                            if (twelfth <= lower / 2) {
                                                continue;
                                            }
                                        }
                                        int note = i + pitchDetector.streak;
                                        if (!notes.contains(note) || !notes.contains(note + 12)) {
                                            marked.add(Integer.valueOf(upperIndex));
                                        }
                                    }
                                }
                                Iterator octaveIterator = marked.iterator();
                                while (octaveIterator.hasNext()) {
                                    int index = ((Integer) octaveIterator.next()).intValue();
                                    int score = ((Integer) scores.get(index)).intValue();
                                    scores.set(index, zero);
                                    // The folded score replaces the lower one only if it is
                                    // larger, so the lower note keeps the higher of the two.
                                    if (score > ((Integer) scores.get(index - 12)).intValue()) {
                                        scores.set(index - 12, Integer.valueOf(score));
                                    }
                                }
                                // take the strongest notes, as many as are expected
                                ArrayList found = new ArrayList();
                                // At most as many notes as expected are taken. Ties go to the
                                // lower note, because only a strictly larger score replaces the
                                // best.
                                while (found.size() < notes.size()) {
                                    int bestIndex = -1;
                                    int bestValue = -1;
                                    for (int i = 0; i < scores.size(); i++) {
                                        int score = ((Integer) scores.get(i)).intValue();
                                        if (score > 0 && score > bestValue) {
                                            bestIndex = i;
                                            bestValue = score;
                                        }
                                    }
                                    if (bestIndex == -1) {
                                        break;
                                    }
                                    found.add(Integer.valueOf(pitchDetector.streak + bestIndex));
                                    scores.set(bestIndex, zero);
                                }
                                if (found.size() > 0) {
                                    double now = System.currentTimeMillis();
                                    boolean skip = false;
                                    // When the same notes as last time are found, reporting is
                                    // skipped if the expected set changed. In mode 2 it is also
                                    // skipped within noteIndex ms or when the frame is quieter
                                    // than the last report.
                                    if (c(found, previousDetected)) {
                                        if (!c(notes, previousExpected)) {
                                            skip = true;
                                        } else {
                                            int reportMode = activity.mode;
                                            SongDetailActivity reportCurrent = SongDetailActivity.instance;
                                            if (reportMode == 2 && (now - pitchDetector.lastTime < pitchDetector.noteIndex || average < pitchDetector.lastAverage)) {
                                                skip = true;
                                            }
                                        }
                                    }
                                    if (!skip) {
                                        for (Object item : found) {
                                            int note = ((Integer) item).intValue();
                                            // Each note is handed to the activity's handler, so
                                            // the UI work runs on its looper and not on this
                                            // thread.
                                            activity.handler.post(new SongDetailRunnable(activity, note, 2));
                                        }
                                        previousExpected.clear();
                                        previousExpected.addAll(notes);
                                        previousDetected.clear();
                                        previousDetected.addAll(found);
                                        pitchDetector.lastAverage = average;
                                        pitchDetector.offset = -1;
                                        pitchDetector.lastTime = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                        // The buffer is reset after every analysis attempt, whether or not
                        // anything was reported.
                        pitchDetector.bufferIndex = 0;
                        continue;
                    }
                    long startTime = System.currentTimeMillis();
                    int readSize = pitchDetector.readSize;
                    short[] chunk = new short[readSize];
                    // Negative return values are AudioRecord error codes; each is named and then
                    // thrown.
                    int read = pitchDetector.audioRecord.read(chunk, 0, readSize);
                    pitchDetector.timingLog = pitchDetector.timingLog + "\nReading time: " + (System.currentTimeMillis() - startTime);
                    if (read < 0) {
                        String reason;
                        if (read == -6) {
                            reason = "ERROR_DEAD_OBJECT";
                        } else if (read == -3) {
                            reason = "ERROR_INVALID_OPERATION";
                        } else if (read == -2) {
                            reason = "ERROR_BAD_VALUE";
                        } else if (read == -1) {
                            reason = "ERROR";
                        } else {
                            reason = "Unknown (" + read + ")";
                        }
                        throw new RuntimeException("Reading of audio buffer failed: " + reason);
                    }
                    // Only what still fits below needed is kept, and the rest of the chunk is
                    // dropped. With needed 4410, bufferIndex 4000 and a 1024-sample read, 410
                    // samples are copied.
                    int copied = Math.min(readSize, needed - pitchDetector.bufferIndex);
                    System.arraycopy(chunk, 0, buffer, pitchDetector.bufferIndex, copied);
                    pitchDetector.bufferIndex += copied;
                }
                return;
            }
            case 16: {
                u_2 menuListener = (u_2) this.l;
                i.l_2 menu = null;
                Window.Callback callback = menuListener.c;
                Menu panelMenu = menuListener.B();
                if (panelMenu instanceof i.l_2) {
                    menu = (i.l_2) panelMenu;
                }
                if (menu != null) {
                    // w() and v() must stay paired, so v() runs on both the normal and the
                    // exception path.
                    menu.w();
                }
                try {
                    panelMenu.clear();
                    // If either callback declines, the menu is left empty.
                    if (!callback.onCreatePanelMenu(0, panelMenu) || !callback.onPreparePanel(0, null, panelMenu)) {
                        panelMenu.clear();
                    }
                    if (menu != null) {
                        menu.v();
                    }
                    return;
                } catch (Throwable throwable) {
                    if (menu != null) {
                        menu.v();
                    }
                    throw throwable;
                }
            }
            case 17: {
                Context context = (Context) ((g5.e_2) this.l).l;
                long generatedIdAssignmentTimestamp = g5.e_2.F(context).getLong("app_set_id_last_used_time", -1L);
                // Expiry is 390 days (33696000000 ms) after last use. A stored -1 means there is
                // no timestamp, and nothing is cleared.
                long expiry = generatedIdAssignmentTimestamp != -1L ? generatedIdAssignmentTimestamp + 33696000000L : -1L;
                if (expiry != -1L && System.currentTimeMillis() > expiry) {
                    if (!g5.e_2.F(context).edit().remove("app_set_id").commit()) {
                        Log.e("AppSet", "Failed to clear app set ID generated for App " + context.getPackageName());
                    }
                    if (!context.getSharedPreferences("app_set_id_storage", 0).edit().remove("app_set_id_last_used_time").commit()) {
                        Log.e("AppSet", "Failed to clear app set ID last used time for App " + context.getPackageName());
                        return;
                    }
                    return;
                }
                return;
            }
            case 18: {
                i0.g scrollHelper = (i0.g) this.l;
                i1_2 listView = scrollHelper.m;
                i0.a_2 scroller = scrollHelper.k;
                // Does nothing unless y is set. The first active run resets the scroller's start
                // time and clears w.
                if (scrollHelper.y) {
                    if (scrollHelper.w) {
                        scrollHelper.w = false;
                        long startTime = AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = startTime;
                        scroller.g_2 = -1L;
                        scroller.f = startTime;
                        scroller.h = 0.5f;
                    }
                    if ((scroller.g_2 <= 0L || AnimationUtils.currentAnimationTimeMillis() <= scroller.g_2 + scroller.i) && scrollHelper.h()) {
                        if (scrollHelper.x) {
                            scrollHelper.x = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            // Action 3 is ACTION_CANCEL; it is sent once so the list drops its own
                            // touch handling.
                            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            listView.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        if (scroller.f != 0L) {
                            long now = AnimationUtils.currentAnimationTimeMillis();
                            float value = scroller.a(now);
                            long elapsed = now - scroller.f;
                            scroller.f = now;
                            // The factor 4v(1 - v) peaks at 1 when v is 0.5 and is 0 at v = 0 and
                            // v = 1.
                            int delta = (int) (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.d);
                            i0.h_2.b(scrollHelper.A, delta);
                            WeakHashMap animatorMap = f0.p0_2.a;
                            z.m(listView, this);
                            return;
                        }
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    scrollHelper.y = false;
                    return;
                }
                return;
            }
            case 19: {
                i1_2 listView = (i1_2) this.l;
                listView.w = null;
                listView.drawableStateChanged();
                return;
            }
            case 20:
                ((Toolbar) this.l).u();
                return;
            case 21: {
                ViewPager viewPager = (ViewPager) this.l;
                viewPager.setScrollState(0);
                viewPager.p();
                return;
            }
            case 22:
                try {
                    ((Runnable) this.l).run();
                    return;
                } catch (Exception e) {
                    android.support.v4.media.session.a_2.i("Executor", "Background execution failure.", e);
                    return;
                }
            case 23: {
                Worker worker = (Worker) this.l;
                try {
                    // Either the result or the throwable goes to p, so the worker always completes
                    // exactly one way.
                    k1.l_2 result = worker.doWork();
                    worker.p.j(result);
                    return;
                } catch (Throwable throwable) {
                    worker.p.k(throwable);
                    return;
                }
            }
            case 24:
                ((l0.a_2) this.l).n(0);
                return;
            case 25:
                ((a3_2) ((p0_2) this.l).d).D();
                return;
            case 26: {
                r2_2 event = (r2_2) this.l;
                s2_2 tracker = event.m;
                long eventTime = event.k;
                long elapsed = event.l;
                ((u2_2) tracker.l).m();
                u2_2 service = (u2_2) tracker.l;
                j2_2 engagement = service.e;
                d1_2 measurement = (d1_2) service.a;
                k0_2 logger = measurement.i;
                d1_2.i(logger);
                logger.m.a("Application going to the background");
                s0_2 store = measurement.h;
                d1_2.g(store);
                store.q.a(true);
                Bundle bundle = new Bundle();
                if (!measurement.g.x()) {
                    ((t2_2) engagement.m).a();
                    engagement.b(elapsed, false, false);
                }
                x1 analytics = measurement.p;
                d1_2.h(analytics);
                analytics.t(eventTime, bundle, "auto", "_ab");
                return;
            }
            case 27: {
                a3_2 service = (a3_2) this.l;
                service.y().m();
                service.k = new u0_2(service);
                n5.l_2 storage = new n5.l_2(service);
                storage.o();
                service.c = storage;
                n5.g config = service.K();
                y0_2 provider = service.a;
                c0_2.i(provider);
                config.c = provider;
                o2_2 o2Component = new o2_2(service);
                o2Component.o();
                service.i = o2Component;
                n5.b_2 bComponent = new n5.b_2(service);
                bComponent.o();
                service.f = bComponent;
                o0_2 o0Component = new o0_2(service, 1);
                o0Component.o();
                service.h = o0Component;
                v2_2 v2Component = new v2_2(service);
                v2Component.o();
                service.e = v2Component;
                service.d = new p0_2(service);
                // A mismatch between q and r is only logged; start-up continues.
                if (service.q != service.r) {
                    service.c().f.c("Not all upload components initialized", Integer.valueOf(service.q), Integer.valueOf(service.r));
                }
                // m is set only after every component above has been created and assigned.
                service.m = true;
                service.y().m();
                n5.l_2 initializedStorage = service.c;
                a3_2.I(initializedStorage);
                initializedStorage.V();
                // A stored 0 means no time was recorded yet, so the current time is written.
                if (service.i.g.a() == 0L) {
                    r0_2 timestamp = service.i.g;
                    service.d().getClass();
                    timestamp.b(System.currentTimeMillis());
                }
                service.D();
                return;
            }
            case 28: {
                q5.i_2 task = (q5.i_2) this.l;
                synchronized (task.n) {
                    ((q5.b_2) task.m).b();
                }
                return;
            }
            default: {
                RestoreActivity restoreActivity = (RestoreActivity) this.l;
                try {
                    // Runs off the UI thread. RestoreRunnable kind 0 reports success and kind 1
                    // reports any exception, both through the activity's handler.
                    InputStream stream = restoreActivity.getContentResolver().openInputStream(restoreActivity.backupUri);
                    BackupImporter.restore(stream);
                    stream.close();
                    restoreActivity.handler.post(new RestoreRunnable(this, 0));
                } catch (Exception e) {
                    restoreActivity.handler.post(new RestoreRunnable(this, 1));
                }
                return;
            }
        }
    }
}
