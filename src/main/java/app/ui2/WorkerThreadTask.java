/*
 * Runs one background job per instance, chosen in run() by the kind field: clearing a queue's
 * class state, restoring a backup from a content URI and posting the outcome to the restore
 * activity's handler, or a recording loop that fills a sample buffer and works out which notes are
 * sounding. Pitch detection works in three layers. run() gathers samples and builds one score per
 * candidate note. frequencyScore slides periodScore over every start offset for one frequency.
 * noteScore fetches or caches scores for notes outside the scored list. Pitch state lives on the
 * PitchDetector passed as target, which run() writes and the scoring methods read (bufferIndex,
 * audioBuffer, frameCount, streak, thresholds), so scoring must happen after the buffer fills and
 * before bufferIndex is reset. Detected notes reach the song activity as runnables posted to its
 * handler.
 */
package app.ui2;

import app.audio.PitchDetector;
import app.dispatch.TagQueue;

import app.musicxml.ScoreImporter;

import com.sc.pianosight.RestoreActivity;
import com.sc.pianosight.SongDetailActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runnable, started on a thread of its own, whose action is picked by kind, fixed at construction;
 * each case casts target to the type that case expects, so a mismatched kind and target fails with
 * ClassCastException in run(). Kind 12 ends a class, kind 15 is the recording thread's pitch
 * detection, and the others restore a backup.
 */
public final class WorkerThreadTask implements Runnable {
    /**
     * Selects the branch taken in run(): 12 and 15 have their own cases and every other value
     * falls through to the backup restore.
     */
    public final int kind;
    /**
     * The scoring methods periodScore, frequencyScore and noteScore also cast this field to
     * PitchDetector, so they can only be called when target is a PitchDetector.
     */
    public final Object target;

    public WorkerThreadTask(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Sets the same two fields as the three-argument constructor, with the arguments in the other
     * order.
     */
    public WorkerThreadTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /** True when both lists have the same size and every entry of the first is in the second. */
    public static boolean sameNotes(ArrayList list, ArrayList other) {
        // Sizes are compared first, so a shorter list cannot pass as a subset. Duplicates are not
        // counted, so [60, 60, 64] and [60, 64, 64] compare equal.
        if (list.size() == other.size()) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                // Entries are cast to Integer before contains, so a list holding anything else
                // throws ClassCastException here.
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
    public int periodScore(float period, int start, int periods, int minLevel) {
        // Everything comes from the shared detector: bufferIndex is the count of valid samples,
        // and primaryThreshold, frameCount and fineCheck steer the rejection tests below.
        PitchDetector pitchDetector = (PitchDetector) this.target;
        int filled = pitchDetector.bufferIndex;
        short[] buffer = pitchDetector.audioBuffer;
        // Scores only when at least the requested number of whole periods fit after start. For
        // example, with filled 1000, start 10 and period 98.5, the expression gives 989 / 98.5 =
        // 10.04, which truncates to 10, so a request for 12 periods returns 0 at once.
        if ((int) ((filled - start - 1) / period) >= periods) {
            // The period is truncated before halving, so 98.5 becomes 98 and halfPeriod is 49.
            int halfPeriod = (int) period / 2;
            // Writes the gap budget onto the shared detector as half the periods, rounded up: 12
            // periods allow 6 low samples and 7 allow 4.
            pitchDetector.hitCount = (periods + 1) / 2;
            int i = 0;
            boolean first = true;
            int gaps = 0;
            // Checks one sample per period. The first must be above 200 or the score is 0 at once.
            // Each later sample at or below 200 uses one gap, and the score is 0 once gaps exceed
            // hitCount.
            while (i < periods) {
                int index = start + (int) (i * period);
                // Keeps the index below the end of valid samples even when truncation of the
                // period makes the length check above slightly generous.
                if (index >= pitchDetector.bufferIndex) {
                    break;
                }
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
            // Sums the sample at each period start (peak) and the one half a period later
            // (trough). The gap between their averages measures how strongly the signal swings at
            // this period.
            for (int j = 0; j < periods; j++) {
                int peak = start + (int) (j * period);
                int trough = peak + halfPeriod;
                if (trough >= pitchDetector.bufferIndex) {
                    break;
                }
                peakSum += buffer[peak];
                troughSum += buffer[trough];
            }
            int peakAverage = peakSum / periods;
            int troughAverage = troughSum / periods;
            // A trough average above the peak average means this start offset is out of phase with
            // the wave, so it scores 0.
            if (peakAverage < troughAverage) {
                return 0;
            }
            int swing = peakAverage - troughAverage;
            // The score is half the swing. Peaks averaging 1400 and troughs averaging 600 give a
            // swing of 800 and a score of 400, which must still reach minLevel to go on.
            int score = swing / 2;
            if (score < minLevel) {
                return 0;
            }
            // Each harmonic test below rejects when its own halved or quartered swing exceeds this
            // value. For example, a swing of 800 with a threshold of 0.5 allows 400.
            int tolerance = (int) (swing * pitchDetector.primaryThreshold);
            // reject signals with a strong component at half the period
            int sixthSum = 0;
            int thirdSum = 0;
            int twoThirdsSum = 0;
            int fiveSixthsSum = 0;
            // Compares samples at 1/3 and 2/3 of each period against those at 1/6 and 5/6. This is
            // the peak and trough pattern of a wave repeating three times within one period when
            // the period start is a peak.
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
            // The two rises minus the two dips are halved before comparing with tolerance, so the
            // test uses the same scale as the main score.
            if ((thirdSum / periods + twoThirdsSum / periods - sixthAverage - fiveSixthsSum / periods) / 2 > tolerance) {
                return 0;
            }
            // run() sets frameCount to the number of expected notes, so the five-fold and
            // seven-fold tests run only when more than one note is expected.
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
                // Even tenths (1/5 to 4/5) line up with the peaks of a wave repeating five times
                // per period, and the odd tenths 1/10, 3/10, 7/10 and 9/10 line up with its
                // troughs. The difference covers four pairs, so it is divided by 4.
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
                    // The 9/10 point is the furthest of the eight, so this one check keeps every
                    // read in range.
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
                if ((fifthAverage + twoFifthsAverage + threeFifthsAverage + fourFifthsSum / periods
                        - tenthAverage - threeTenthsAverage - sevenTenthsAverage - nineTenthsSum / periods) / 4 > tolerance) {
                    return 0;
                }
                // Only when fineCheck is set, compares samples at 1/7 and 2/7 against those at
                // 1/14 and 3/14, the first two peaks and troughs of a wave repeating seven times
                // per period.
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
                        // The 2/7 point is the furthest of these four, so one check bounds them
                        // all.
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
                    // Passing every test that applies returns the half-swing score unchanged.
                    return score;
                }
                return score;
            }
            return score;
        }
        return 0;
    }

    /** Best score of a frequency over all start offsets in the buffer, or 0 when none passes 200. */
    public int frequencyScore(float frequency) {
        PitchDetector pitchDetector = (PitchDetector) this.target;
        // The period in samples is sampleCount divided by the frequency, so sampleCount works as
        // samples per second here. For example, 44100 / 441 gives a period of 100 samples.
        float period = pitchDetector.sampleCount / frequency;
        int periods;
        int margin;
        // Higher frequencies use more periods and a smaller margin. Below 32 this is 3 periods
        // with a margin of 11, and from 2000 up it is 20 periods with a margin of 4.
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
        // Counts how many periods fit in the valid samples after the margin, capped at the period
        // count. With bufferIndex 4410, margin 8 and period 100, this gives 4402 / 100 = 44,
        // capped to 12.
        int count = Math.min((int) ((pitchDetector.bufferIndex - margin) / period), periods);
        // The number of start offsets that still leave room for count periods. In the same example
        // this is 4410 - 8 - 1 - 11 * 100 = 3301 offsets.
        int range = pitchDetector.bufferIndex - margin - 1 - (int) ((count - 1) * period);
        // best starts at 200 and is passed as minLevel. Each offset must reach the best so far, so
        // weaker offsets stop at the swing check before the harmonic tests run.
        int best = 200;
        // When range is zero or negative the loop does not run and the method returns 0.
        for (int start = 0; start < range; start++) {
            // Passes the full period count rather than count, so when fewer periods fit,
            // periodScore's own length check returns 0 for that offset.
            int score = periodScore(period, start, periods, best);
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
     * Index 0 is the note in streak, the lowest candidate. Indices inside detectedNotes return the
     * list run() built, including any zeroing already applied. Other indices come from cache, or
     * are computed once and stored there for the rest of the frame.
     */
    public int noteScore(int index, HashMap cache) {
        PitchDetector pitchDetector = (PitchDetector) this.target;
        if (index < pitchDetector.detectedNotes.size()) {
            return ((Integer) pitchDetector.detectedNotes.get(index)).intValue();
        }
        if (cache.containsKey(Integer.valueOf(index))) {
            return ((Integer) cache.get(Integer.valueOf(index))).intValue();
        }
        // Uses the same offset as run(): the table entry is streak + index - 24. For example,
        // streak 48 and index 19 read entry 43.
        int note = pitchDetector.streak + index - 24;
        // Notes at or past entry 85 score 0 and are not cached.
        if (note >= 85) {
            return 0;
        }
        int score = frequencyScore(PitchDetector.noteFrequencies[note]);
        cache.put(Integer.valueOf(index), Integer.valueOf(score));
        return score;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 12: {
                // Stops the class: its name, students, selection and scores are forgotten.
                TagQueue tagQueue = (TagQueue) this.target;
                tagQueue.className = null;
                ArrayList storage = tagQueue.selectedStudents;
                // selectedStudents may be null, so it alone is checked. studentScores and students
                // are cleared without a check.
                if (storage != null) {
                    storage.clear();
                }
                tagQueue.studentScores.clear();
                // The students list is cleared while holding its own lock, so a reader that also
                // locks it sees the list either before or after the clear.
                synchronized (tagQueue.students) {
                    tagQueue.students.clear();
                }
                return;
            }
            case 15: {
                // Loops while the recording flag stays true. Each pass either reads more audio
                // into audioBuffer or, once enough samples are gathered, analyses them and resets
                // bufferIndex to 0.
                PitchDetector pitchDetector = (PitchDetector) this.target;
                while (pitchDetector.recording.get()) {
                    int filled = pitchDetector.bufferIndex;
                    short[] buffer = pitchDetector.audioBuffer;
                    SongDetailActivity activity = pitchDetector.activity;
                    // Before a new buffer starts filling, the loop spins without reading while no
                    // notes are expected, or while the wait since the last report has not yet
                    // passed.
                    if (filled == 0) {
                        ArrayList expected;
                        synchronized (activity.keyLabels) {
                            expected = activity.keyLabels;
                        }
                        if (expected == null || expected.size() == 0) {
                            continue;
                        }
                        int mode = activity.practiceMode;
                        SongDetailActivity current = SongDetailActivity.activeInstance;
                        // Mode 1 waits a fixed 700 ms, and other modes wait noteIndex times 0.4,
                        // so noteIndex 1000 gives 400 ms. No wait applies while lastTime is still
                        // 0, before any report.
                        int waitMs = mode == 1 ? 700 : (int) (pitchDetector.noteIndex * 0.4f);
                        if (pitchDetector.lastTime > 0L && System.currentTimeMillis() - pitchDetector.lastTime < waitMs) {
                            continue;
                        }
                    }
                    // low notes need a longer stretch of audio
                    int needed = (int) ((pitchDetector.streak <= 36 ? pitchDetector.sampleCount * 5 : pitchDetector.sampleCount * 3) / 30.0f);
                    // Analysis starts only at the target length, because the read path below never
                    // copies past needed.
                    if (pitchDetector.bufferIndex >= needed) {
                        float[] frequencies = PitchDetector.noteFrequencies;
                        ArrayList previousExpected = pitchDetector.frequencies;
                        ArrayList previousDetected = pitchDetector.results;
                        ArrayList scores = pitchDetector.detectedNotes;
                        ArrayList notes = pitchDetector.notes;
                        ArrayList expected;
                        synchronized (activity.keyLabels) {
                            expected = activity.keyLabels;
                        }
                        // Copies the expected keys into the detector's own list for this frame, so
                        // every pass below tests membership against the same notes.
                        notes.clear();
                        notes.addAll(expected);
                        // frameCount becomes the expected-note count, which periodScore reads to
                        // enable its extra tests.
                        pitchDetector.frameCount = notes.size();
                        Integer zero = 0;
                        int positiveCount = 0;
                        int positiveSum = 0;
                        // Level check: averages only the positive samples among the first 500. For
                        // example, samples 300, -200 and 500 average to 400, because the negative
                        // one is skipped.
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
                        // The required level rises with the expected count: 150 for one note, 250
                        // for two, 350 for three, and 450 for any other count, including zero.
                        if (average >= (expectedCount == 1 ? 150 : expectedCount == 2 ? 250 : expectedCount == 3 ? 350 : 450)) {
                            // Within noteIndex ms of the last report, a level that is the first
                            // seen or lower than the stored one is only kept in offset, and the
                            // frame is not analysed. Otherwise the frame is analysed.
                            if (System.currentTimeMillis() - pitchDetector.lastTime < pitchDetector.noteIndex
                                    && (pitchDetector.offset == -1 || average < pitchDetector.offset)) {
                                pitchDetector.offset = average;
                            } else {
                                // The two fields start at extreme sentinels and end up as the
                                // buffer's largest and smallest valid sample.
                                pitchDetector.peakLevel = -1000000;
                                pitchDetector.silentFrames = 1000000;
                                for (int i = 0; i < pitchDetector.bufferIndex; i++) {
                                    pitchDetector.peakLevel = Math.max(pitchDetector.peakLevel, buffer[i]);
                                    pitchDetector.silentFrames = Math.min(pitchDetector.silentFrames, buffer[i]);
                                }
                                // streak and noiseFrames first hold the lowest and highest
                                // expected note, with 1000 and 0 as starting values for the min
                                // and max scans.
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
                                int mode = activity.practiceMode;
                                SongDetailActivity current = SongDetailActivity.activeInstance;
                                if (mode == 1) {
                                    pitchDetector.missCount = 12;
                                    pitchDetector.bestScore = 12;
                                } else {
                                    pitchDetector.missCount = 12;
                                    pitchDetector.bestScore = 12;
                                }
                                // Widens the scan by missCount below and bestScore above, clamped
                                // to 24 and 108. For example, expected notes 60 and 64 give 48 to
                                // 76, which is 29 candidates.
                                pitchDetector.streak = Math.max(pitchDetector.streak - pitchDetector.missCount, 24);
                                pitchDetector.noiseFrames = Math.min(pitchDetector.noiseFrames + pitchDetector.bestScore, 108);
                                // detectedNotes is rebuilt with one score per candidate. Index i
                                // is note streak + i, scored from table entry note - 24.
                                scores.clear();
                                for (int i = 0; i < (pitchDetector.noiseFrames - pitchDetector.streak) + 1; i++) {
                                    int note = pitchDetector.streak + i;
                                    // With enabled off, only notes whose (note - 24) % 12 appears
                                    // among the seven majorScaleOffsets are scored. The rest get 0
                                    // without calling frequencyScore.
                                    if (pitchDetector.enabled) {
                                        scores.add(Integer.valueOf(frequencyScore(frequencies[note - 24])));
                                    } else {
                                        int pitchClass = (note - 24) % 12;
                                        int j = 0;
                                        while (true) {
                                            if (j >= 7) {
                                                scores.add(zero);
                                                break;
                                            } else if (pitchClass == PitchDetector.majorScaleOffsets[j]) {
                                                scores.add(Integer.valueOf(frequencyScore(frequencies[note - 24])));
                                                break;
                                            } else {
                                                j++;
                                            }
                                        }
                                    }
                                }
                                // Indices are collected first and zeroed afterwards. Each pass
                                // below does the same, so every decision within a pass uses the
                                // scores as they stood before that pass.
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
                                marked.clear();
                                // drop unexpected notes weaker than a neighbour
                                for (int i = 0; i < scores.size() - 1; i++) {
                                    // Only candidates that are not expected can be dropped. One is
                                    // marked when it is weaker than the candidate just below or
                                    // just above it. Index 0 compares only upward, and the last
                                    // index is not visited. For example, unexpected 300 next to
                                    // 500 is marked.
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
                                // Stops bestScore entries short of the end. cache keeps noteScore
                                // results for notes above the scored list for the rest of this
                                // frame.
                                for (int i = 0; i < scores.size() - pitchDetector.bestScore; i++) {
                                    if (!notes.contains(pitchDetector.streak + i)) {
                                        int score = ((Integer) scores.get(i)).intValue();
                                        if (score > 0) {
                                            boolean handled = false;
                                            // Marks this candidate when any expected note at least
                                            // 14 steps above has a nonzero score and no more than
                                            // twice the expected count of candidates score higher
                                            // than that note. With two expected notes, up to 4 may
                                            // be higher.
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
                                            // Otherwise, when the note 7 above is expected and
                                            // ranks high by the same count, the candidate is
                                            // dropped if both that note and the one 19 above score
                                            // more than half of it. A score of 600 needs both
                                            // above 300.
                                            if (!handled) {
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
                                                        int twelfth = noteScore(i + 19, cache);
                                                        int half = score / 2;
                                                        if (fifth > half && twelfth > half) {
                                                            marked.add(Integer.valueOf(i));
                                                        }
                                                    }
                                                }
                                            }
                                            // With exactly one expected note, a candidate within
                                            // 25% of the note 19 above is dropped when the note 12
                                            // above is 0 or below tertiaryThreshold times that
                                            // score. Otherwise it is dropped when notes 12 and 31
                                            // above are within 25% of each other. For example, 400
                                            // against 500 passes, since 400 > 375.
                                            if (!handled && pitchDetector.frameCount == 1) {
                                                int twelfth = noteScore(i + 19, cache);
                                                if (twelfth > 0 && Math.min(score, twelfth) > Math.max(score, twelfth) * 0.75d) {
                                                    int octave = noteScore(i + 12, cache);
                                                    if (octave == 0 || octave < twelfth * pitchDetector.tertiaryThreshold) {
                                                        marked.add(Integer.valueOf(i));
                                                    } else {
                                                        int octaveTwelfth = noteScore(i + 31, cache);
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
                                            int octaveMode = activity.practiceMode;
                                            SongDetailActivity octaveCurrent = SongDetailActivity.activeInstance;
                                            int twelfth;
                                            // The bound check keeps the table lookup in this path
                                            // inside frequencies. Any other case reads the twelfth
                                            // through noteScore.
                                            if (octaveMode == 1 && pitchDetector.streak + i + 19 - 24 < frequencies.length) {
                                                // Mode 1 recomputes this score with fewer periods
                                                // than frequencyScore uses and a margin of 1, and caches it for
                                                // later noteScore calls.
                                                int twelfthIndex = i + 19;
                                                if (cache.containsKey(twelfthIndex)) {
                                                    twelfth = ((Integer) cache.get(twelfthIndex)).intValue();
                                                } else {
                                                    if (twelfthIndex < scores.size()) {
                                                        // Seeds twelfth from the existing score with a floor
                                                        // of 200. The full offset scan at the exact period
                                                        // therefore runs only when that score was not above
                                                        // 200.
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
                                                    // For example, bufferIndex 4410, period 50 and 8
                                                    // periods give count min(88, 8) = 8 and range 4410 -
                                                    // 2 - 7 * 50 = 4058 offsets.
                                                    int count = Math.min((int) ((pitchDetector.bufferIndex - 1) / period), periods);
                                                    int range = pitchDetector.bufferIndex - 2 - (int) ((count - 1) * period);
                                                    if (twelfth == 200) {
                                                        for (int start = 0; start < range; start++) {
                                                            int candidate = periodScore(period, start, periods, twelfth);
                                                            if (candidate > twelfth) {
                                                                twelfth = candidate;
                                                            }
                                                        }
                                                    }
                                                    // also try slightly shorter periods
                                                    int shifts = (int) (period * 0.04);
                                                    for (int shift = 1; shift <= shifts; shift++) {
                                                        float shifted = period - shift;
                                                        for (int start = 0; start < range; start++) {
                                                            int candidate = periodScore(shifted, start, periods, twelfth);
                                                            if (candidate > twelfth) {
                                                                twelfth = candidate;
                                                            }
                                                        }
                                                    }
                                                    // As in frequencyScore, anything not above 200 is stored as 0.
                                                    if (twelfth <= 200) {
                                                        twelfth = 0;
                                                    }
                                                    cache.put(twelfthIndex, twelfth);
                                                }
                                            } else {
                                                twelfth = noteScore(i + 19, cache);
                                            }
                                            // A twelfth at most half the lower score means the
                                            // upper note is kept as it is.
                                            if (twelfth <= lower / 2) {
                                                continue;
                                            }
                                        }
                                        int note = i + pitchDetector.streak;
                                        // Folds only when the two notes are not both expected, so
                                        // two expected octaves stay separate.
                                        if (!notes.contains(note) || !notes.contains(note + 12)) {
                                            marked.add(Integer.valueOf(upperIndex));
                                        }
                                    }
                                }
                                Iterator octaveIterator = marked.iterator();
                                while (octaveIterator.hasNext()) {
                                    // The fold keeps the larger score at the lower index and
                                    // zeroes the upper. For example, upper 700 onto lower 500
                                    // leaves 700 below and 0 above.
                                    int index = ((Integer) octaveIterator.next()).intValue();
                                    int score = ((Integer) scores.get(index)).intValue();
                                    scores.set(index, zero);
                                    if (score > ((Integer) scores.get(index - 12)).intValue()) {
                                        scores.set(index - 12, Integer.valueOf(score));
                                    }
                                }
                                // take the strongest notes, as many as are expected
                                ArrayList found = new ArrayList();
                                // Repeatedly takes the highest remaining score, up to the expected
                                // count. Ties keep the lowest index, since only a strictly greater
                                // score replaces the current best. Zeroing each pick stops it from
                                // being chosen twice, and the loop ends early once no score is
                                // above 0.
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
                                    // Results are note numbers, streak plus the index, not list
                                    // indices.
                                    found.add(Integer.valueOf(pitchDetector.streak + bestIndex));
                                    scores.set(bestIndex, zero);
                                }
                                if (found.size() > 0) {
                                    double now = System.currentTimeMillis();
                                    boolean skip = false;
                                    // Skips the report when the same notes are found again while
                                    // the expected notes changed. In mode 2 it also skips when
                                    // they repeat within noteIndex ms of the last report, or at a
                                    // lower level than last time.
                                    if (sameNotes(found, previousDetected)) {
                                        if (!sameNotes(notes, previousExpected)) {
                                            skip = true;
                                        } else {
                                            int reportMode = activity.practiceMode;
                                            SongDetailActivity reportCurrent = SongDetailActivity.activeInstance;
                                            if (reportMode == 2 && (now - pitchDetector.lastTime < pitchDetector.noteIndex || average < pitchDetector.lastAverage)) {
                                                skip = true;
                                            }
                                        }
                                    }
                                    if (!skip) {
                                        for (Object item : found) {
                                            int note = ((Integer) item).intValue();
                                            // Each note is posted as its own runnable, so the
                                            // activity handles it on the handler's thread rather
                                            // than on this recording thread.
                                            activity.handler.post(new SongDetailRunnable(activity, note, 2));
                                        }
                                        // Stores this frame's expected notes, found notes, level
                                        // and time for the repeat checks and start-of-frame waits.
                                        // offset goes back to -1 so the next low-level hold starts
                                        // fresh.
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
                        // Every frame that reached the target length, analysed or not, discards
                        // its samples here.
                        pitchDetector.bufferIndex = 0;
                        continue;
                    }
                    long startTime = System.currentTimeMillis();
                    int readSize = pitchDetector.readSize;
                    short[] chunk = new short[readSize];
                    // A negative result is an error code and ends the thread with a
                    // RuntimeException naming it. A result of zero adds nothing, and the loop
                    // tries again.
                    int read = pitchDetector.audioRecord.read(chunk, 0, readSize);
                    // Appends this read's duration in milliseconds to timingLog on every pass.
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
                    // Copies only what still fits below needed. With needed 4410, bufferIndex 4000
                    // and a read of 1024, only 410 samples are kept and the rest of the chunk is
                    // dropped.
                    int copied = Math.min(read, needed - pitchDetector.bufferIndex);
                    System.arraycopy(chunk, 0, buffer, pitchDetector.bufferIndex, copied);
                    pitchDetector.bufferIndex += copied;
                }
                return;
            }
            default: {
                // Every kind other than 12 and 15 restores a backup from the activity's fileUri.
                RestoreActivity restoreActivity = (RestoreActivity) this.target;
                try {
                    // The stream is closed in finally even when the import throws. Any exception,
                    // including a failed open, posts RestoreRunnable with 1 instead of the 0
                    // posted after a completed restore.
                    InputStream stream = restoreActivity.getContentResolver().openInputStream(restoreActivity.fileUri);
                    try {
                        ScoreImporter.restoreBackup(stream);
                    } finally {
                        stream.close();
                    }
                    restoreActivity.handler.post(new RestoreRunnable(this, 0));
                } catch (Exception e) {
                    restoreActivity.handler.post(new RestoreRunnable(this, 1));
                }
                return;
            }
        }
    }
}
