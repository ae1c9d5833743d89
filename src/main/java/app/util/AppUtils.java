/*
 * Static helpers that match detected note slots against chord shapes and then write F-clef chord
 * patterns into a measure, together with several helpers for binder construction, batch JSON
 * replies, byte escaping and event-binding parsing. Chord detection starts in buildChordMatch,
 * which requires every wanted pitch class to appear among the slots and scores the match.
 * buildCandidate, buildChordCandidateList and generateChordCandidates try fixed interval shapes on
 * top of it, and collectFallbackChords is used by appendPhrase when they find nothing.
 * appendPhrase takes the first candidate, spells its root with resolveNoteSpelling and, depending
 * on the time signature, builds the notes itself, through SimpleMeterBuilder or through
 * buildSegments, adding them to the target measure. selectBestSegments filters and ranks LineState
 * entries with fixed thresholds and returns measure numbers rather than list indices.
 */
package app.util;

import android.os.IBinder;
import app.notation.AccompanimentHelper;
import android.util.Log;

import app.chords.NoteCluster;
import app.codec.CodecUtil;
import app.ipc.ServiceException;
import app.ipc.ServiceHandle;
import app.midi.AppSettings;
import app.midi.CursorPosition;
import app.midi.LineState;
import app.midi.NoteSlot;
import com.sc.pianosight.model.music.Accidental;
import app.notation.Clef;
import app.notation.ContextComparator;
import app.notation.Harmony;
import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.NoteType;
import app.notation.NotationUtil;
import app.notation.RhythmValue;
import app.patterns.WaltzPatterns;
import app.score.ChordCopier;
import app.spelling.VariableLength;
import app.tasks.SimpleMeterBuilder;

import b2.h0_2;
import b2.j0_2;
import b2.k0_2;
import b2.m0_2;

import com.google.android.gms.internal.measurement.y3_2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import u2.f0_2;

public abstract class AppUtils {
	/**
	 * Looks up a public constructor taking three IBinder values and a boolean, then invokes it
	 * with the three handles and false. Each of the four reflective failures is wrapped in a
	 * ServiceException whose message names the class. The outer catch also receives those
	 * ServiceExceptions and rethrows each through sneakyThrow unchanged, so callers see the same
	 * exception object without a throws clause.
	 */
	public static IBinder instantiateBinder(Class clazz, ServiceHandle OsHandle, ServiceHandle AppHandle, IBinder AccessHandle) {
		try {
			try {
				// Reflection unboxes Boolean.FALSE into the primitive boolean parameter that
				// getConstructor asked for.
				return (IBinder) clazz.getConstructor(IBinder.class, IBinder.class, IBinder.class, boolean.class)
						.newInstance(OsHandle, AppHandle, AccessHandle, Boolean.FALSE);
			} catch (NoSuchMethodException e) {
				String str;
				// When getName returns an empty string the message is the prefix alone; otherwise
				// the class name is appended. The three handlers below build their messages the
				// same way.
				throw new ServiceException((str = clazz.getName()).length() != 0 ? "Could not find the right constructor for ".concat(str) : new String("Could not find the right constructor for "), e);
			} catch (InvocationTargetException e) {
				String str;
				// InvocationTargetException means the constructor itself threw; the wrapped cause
				// here is the InvocationTargetException, not the inner exception.
				throw new ServiceException((str = clazz.getName()).length() != 0 ? "Exception thrown by invoked constructor in ".concat(str) : new String("Exception thrown by invoked constructor in "), e);
			} catch (InstantiationException e) {
				String str;
				// Raised for example when clazz is abstract or an interface and cannot be
				// instantiated.
				throw new ServiceException((str = clazz.getName()).length() != 0 ? "Unable to instantiate the dynamic class ".concat(str) : new String("Unable to instantiate the dynamic class "), e);
			} catch (IllegalAccessException e) {
				String str;
				// Raised when the constructor exists but reflection may not call it from here.
				throw new ServiceException((str = clazz.getName()).length() != 0 ? "Unable to call the default constructor of ".concat(str) : new String("Unable to call the default constructor of "), e);
			}
		} catch (Throwable thrown) {
			// sneakyThrow never returns normally; its RuntimeException return type only lets this
			// line be written as a throw statement.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Tries chord shapes rooted on each value of paramArrayList1 below 12 and collects every
	 * NoteCluster that buildCandidate accepts. paramArrayList2 is only consulted for the extra
	 * type checks, paramMeasure only for the search at the minor-third offset, and paramFloat is
	 * passed through to buildChordMatch. The result list is shared across all roots, so each
	 * "size() == 0" gate below means no shape has matched for this root or any earlier one.
	 * Candidates also placed in localArrayList2 are tentative and are removed at the end when at
	 * least one candidate was accepted outright.
	 */
	public static ArrayList<NoteCluster> buildChordCandidateList(ArrayList<Integer> paramArrayList1, ArrayList<Integer> paramArrayList2, List paramList, Measure paramMeasure, float paramFloat, boolean paramBoolean) {
		// set once a candidate is accepted outright; the tentative ones are then dropped
		boolean bool = false;
		ArrayList<NoteCluster> localArrayList1 = new ArrayList();
		ArrayList<NoteCluster> localArrayList2 = new ArrayList();
		Iterator<Integer> localIterator = paramArrayList1.iterator();
		while (localIterator.hasNext()) {
			Integer localInteger = localIterator.next();
			int n = localInteger.intValue();
			// Offsets reach n + 11, so a root of 11 produces a value of 22; buildChordMatch
			// compares everything modulo 12, so this still matches pitch class 10.
			if (n >= 12) continue;
			ArrayList<Integer> localArrayList3 = new ArrayList();
			localArrayList3.add(localInteger);
			// Four-note shape at offsets 0, 4, 7 and 10, stored as type 5 and always accepted
			// outright.
			localArrayList3.add(Integer.valueOf(n + 4));
			localArrayList3.add(Integer.valueOf(n + 7));
			localArrayList3.add(Integer.valueOf(n + 10));
			NoteCluster localNoteCluster1 = buildCandidate(5, n, localArrayList3, paramList, paramFloat);
			if (localNoteCluster1 != null) {
				localArrayList1.add(localNoteCluster1);
				bool = true;
			}
			ArrayList<Integer> localArrayList4 = new ArrayList();
			// Shape at offsets 0, 4, 7 and 11, stored as type 7.
			localArrayList4.add(localInteger);
			localArrayList4.add(Integer.valueOf(n + 4));
			localArrayList4.add(Integer.valueOf(n + 7));
			localArrayList4.add(Integer.valueOf(n + 11));
			NoteCluster localNoteCluster2 = buildCandidate(7, n, localArrayList4, paramList, paramFloat);
			if (localNoteCluster2 != null) {
				localArrayList1.add(localNoteCluster2);
				// With paramBoolean this shape is relabeled type 1 and counts as accepted; without
				// it the candidate stays in the result but is tentative and disappears if anything
				// else was accepted.
				if (paramBoolean) {
					localNoteCluster2.type = 1;
					bool = true;
				} else {
					localArrayList2.add(localNoteCluster2);
				}
			}
			localArrayList3 = new ArrayList();
			// Shape at offsets 0, 3, 7 and 10, stored as type 6, relabeled 2 under paramBoolean,
			// and accepted either way.
			localArrayList3.add(localInteger);
			localArrayList3.add(Integer.valueOf(n + 3));
			localArrayList3.add(Integer.valueOf(n + 7));
			localArrayList3.add(Integer.valueOf(n + 10));
			NoteCluster localNoteCluster3 = buildCandidate(6, n, localArrayList3, paramList, paramFloat);
			if (localNoteCluster3 != null) {
				if (paramBoolean) {
					localNoteCluster3.type = 2;
				}
				localArrayList1.add(localNoteCluster3);
				bool = true;
			}
			// Three-note subsets are tried only while no candidate exists yet, in this order:
			// offsets 0, 4, 10; then 0, 3, 10; then 0, 7, 10. The first one that matches is kept.
			if (localArrayList1.size() == 0) {
				localArrayList3 = new ArrayList();
				localArrayList3.add(localInteger);
				localArrayList3.add(Integer.valueOf(n + 4));
				localArrayList3.add(Integer.valueOf(n + 10));
				localNoteCluster3 = buildCandidate(5, n, localArrayList3, paramList, paramFloat);
				if (localNoteCluster3 == null) {
					localArrayList3 = new ArrayList();
					localArrayList3.add(localInteger);
					localArrayList3.add(Integer.valueOf(n + 3));
					localArrayList3.add(Integer.valueOf(n + 10));
					localNoteCluster3 = buildCandidate(6, n, localArrayList3, paramList, paramFloat);
					if (localNoteCluster3 != null) {
						if (paramBoolean) {
							localNoteCluster3.type = 2;
						} else if (paramArrayList2.contains(Integer.valueOf(n + 6))) {
							localNoteCluster3.type = 4;
						}
					} else {
						localArrayList3 = new ArrayList();
						localArrayList3.add(localInteger);
						localArrayList3.add(Integer.valueOf(n + 7));
						localArrayList3.add(Integer.valueOf(n + 10));
						// Last subset tried; it starts as type 5 and keeps that type unless the
						// measure search below finds a matching note.
						localNoteCluster3 = buildCandidate(5, n, localArrayList3, paramList, paramFloat);
						if (localNoteCluster3 != null) {
							// A null paramMeasure skips the search and leaves type 5.
							if (paramMeasure != null) {
								// the first chord of the measure holding the minor third decides the type
								outer:
								for (int i = 0; i < paramMeasure.notes.size(); i++) {
									NoteChord localNoteChord = (NoteChord) paramMeasure.notes.get(i);
									for (int j = 0; j < localNoteChord.notes.size(); j++) {
										Note localNote = (Note) localNoteChord.notes.get(j);
										// Each note's staff position is taken with its own chord's
										// clef and reduced modulo 12 before being compared with
										// the reduced n + 3. For example, with n = 10 the target
										// is 13 % 12 = 1, so a position of 25 matches; the first
										// match sets type 2 or 6 and stops both loops.
										if (localNote.staffPosition(localNoteChord.clef) % 12 == (n + 3) % 12) {
											if (paramBoolean) {
												localNoteCluster3.type = 2;
												break outer;
											}
											localNoteCluster3.type = 6;
											break outer;
										}
									}
								}
							}
						} else {
							localNoteCluster3 = null;
						}
					}
				}
				// Within this subset branch only type 4 is tentative; any other type counts as an
				// outright acceptance.
				if (localNoteCluster3 != null) {
					localArrayList1.add(localNoteCluster3);
					if (localNoteCluster3.type == 4) localArrayList2.add(localNoteCluster3);
					else bool = true;
				}
			}
			localArrayList4 = new ArrayList();
			// Three-note shape at offsets 0, 4, 7, type 1, always accepted; it is tried for every
			// root, whether or not earlier shapes matched.
			localArrayList4.add(localInteger);
			localArrayList4.add(Integer.valueOf(n + 4));
			localArrayList4.add(Integer.valueOf(n + 7));
			localNoteCluster3 = buildCandidate(1, n, localArrayList4, paramList, paramFloat);
			if (localNoteCluster3 != null) {
				bool = true;
				localArrayList1.add(localNoteCluster3);
			}

			localArrayList3 = new ArrayList();
			// Three-note shape at offsets 0, 3, 7, type 2, always accepted, also tried for every
			// root.
			localArrayList3.add(localInteger);
			localArrayList3.add(Integer.valueOf(n + 3));
			localArrayList3.add(Integer.valueOf(n + 7));
			localNoteCluster3 = buildCandidate(2, n, localArrayList3, paramList, paramFloat);
			if (localNoteCluster3 != null) {
				bool = true;
				localArrayList1.add(localNoteCluster3);
			}

			if (localArrayList1.size() == 0) {
				localArrayList4 = new ArrayList();
				localArrayList4.add(localInteger);
				localArrayList4.add(Integer.valueOf(n + 3));
				localArrayList4.add(Integer.valueOf(n + 7));
				// With paramBoolean a match becomes type 5 and its root moves down four, wrapping
				// into 0..11: a root of 2 becomes -2 and then 10.
				localNoteCluster3 = buildCandidate(4, n, localArrayList4, paramList, paramFloat);
				if (localNoteCluster3 != null) {
					localArrayList1.add(localNoteCluster3);
					if (paramBoolean) {
						bool = true;
						localNoteCluster3.type = 5;
						localNoteCluster3.root -= 4;
						if (localNoteCluster3.root < 0) localNoteCluster3.root += 12;
					} else localArrayList2.add(localNoteCluster3);
				}
			}

			// Shape at offsets 0, 4, 8, stored as type 3, relabeled 1 and accepted under
			// paramBoolean, otherwise tentative.
			if (localArrayList1.size() == 0) {
				localArrayList4 = new ArrayList();
				localArrayList4.add(localInteger);
				localArrayList4.add(Integer.valueOf(n + 4));
				localArrayList4.add(Integer.valueOf(n + 8));
				localNoteCluster3 = buildCandidate(3, n, localArrayList4, paramList, paramFloat);
				if (localNoteCluster3 != null) {
					localArrayList1.add(localNoteCluster3);
					if (paramBoolean) {
						bool = true;
						localNoteCluster3.type = 1;
					} else localArrayList2.add(localNoteCluster3);
				}
			}

			// Shape at offsets 0, 2, 8, stored as type 14 and tried only when every shape above
			// has failed for all roots so far.
			if (localArrayList1.size() == 0) {
				localArrayList4 = new ArrayList();
				localArrayList4.add(localInteger);
				localArrayList4.add(Integer.valueOf(n + 2));
				localArrayList4.add(Integer.valueOf(n + 8));
				localNoteCluster3 = buildCandidate(14, n, localArrayList4, paramList, paramFloat);
				if (localNoteCluster3 != null) {
					localArrayList1.add(localNoteCluster3);
					if (paramBoolean) {
						bool = true;
						localNoteCluster3.type = 1;
						// Type 2 applies only when n + 3, reduced modulo 12, appears in
						// paramArrayList2.
						if (paramArrayList2.contains(Integer.valueOf((n + 3) % 12))) localNoteCluster3.type = 2;
					} else {
						localArrayList2.add(localNoteCluster3);
					}
				}
			}
			// Shape at offsets 0, 5, 8, stored as type 15, with the same relabeling rules as type
			// 14 above, including the check of (n + 3) % 12 in paramArrayList2.
			if (localArrayList1.size() == 0) {
				localArrayList4 = new ArrayList();
				localArrayList4.add(localInteger);
				localArrayList4.add(Integer.valueOf(n + 5));
				localArrayList4.add(Integer.valueOf(n + 8));
				localNoteCluster3 = buildCandidate(15, n, localArrayList4, paramList, paramFloat);
				if (localNoteCluster3 != null) {
					localArrayList1.add(localNoteCluster3);
					if (paramBoolean) {
						bool = true;
						localNoteCluster3.type = 1;
						if (paramArrayList2.contains(Integer.valueOf((n + 3) % 12))) localNoteCluster3.type = 2;
					} else {
						localArrayList2.add(localNoteCluster3);
					}
				}
			}
		}
		// Tentative candidates survive only when nothing was accepted; if every candidate found
		// was tentative, all of them are returned.
		if (bool) localArrayList1.removeAll(localArrayList2);
		// Empty when no shape matched for any root.
		return localArrayList1;
	}

	/**
	 * Runs the shape search first with the scale pitches of the key as roots; only when that
	 * yields nothing does it run again with the pitch classes 0..11 that are not in the scale.
	 * Both passes use the scale pitches as paramArrayList2 for the extra type checks.
	 */
	public static ArrayList<NoteCluster> generateChordCandidates(List paramList, KeySignature paramKeySignature, Measure paramMeasure, float paramFloat, boolean paramBoolean) {
		ArrayList<NoteCluster> localArrayList1 = new ArrayList();
		ArrayList<Integer> localArrayList2 = NotationUtil.keyScalePitches(paramKeySignature);
		localArrayList1.addAll(buildChordCandidateList(localArrayList2, localArrayList2, paramList, paramMeasure, paramFloat, paramBoolean));
		if (localArrayList1.size() == 0) {
			ArrayList<Integer> localArrayList3 = new ArrayList();
			// For example, a scale list of 0, 2, 4, 5, 7, 9, 11 leaves 1, 3, 6, 8, 10 as roots for
			// the second pass.
			for (int i = 0; i < 12; i++) {
				if (!localArrayList2.contains(Integer.valueOf(i))) localArrayList3.add(Integer.valueOf(i));
			}
			localArrayList1.addAll(buildChordCandidateList(localArrayList3, localArrayList2, paramList, paramMeasure, paramFloat, paramBoolean));
		}
		return localArrayList1;
	}

	/**
	 * Counts slots whose height reduced modulo 12 is one of the key's scale pitches; each slot
	 * counts separately, so repeated pitches add up, and an empty list gives 0.
	 */
	public static int countScaleNotes(List paramList, KeySignature paramKeySignature) {
		ArrayList localArrayList = NotationUtil.keyScalePitches(paramKeySignature);
		int i = 0;
		Iterator localIterator = paramList.iterator();
		while (localIterator.hasNext()) if (localArrayList.contains(Integer.valueOf(((NoteSlot) localIterator.next()).position.height % 12))) i++;
		return i;
	}

	/**
	 * Filters LineState entries with a chain of fixed tests, sorts the indices that pass with
	 * ContextComparator, keeps at most five and returns their measure values. The line with the
	 * most non-null events is then added even if it failed the filters, unless its measure is
	 * already listed. The returned values are measure numbers, not positions in paramArrayList.
	 */
	public static ArrayList<Integer> selectBestSegments(ArrayList paramArrayList) {
		ArrayList<Integer> localArrayList = new ArrayList();
		outer:
		for (int i = 0; i < paramArrayList.size(); i++) {
			LineState localLineState = (LineState) paramArrayList.get(i);
			// Lines are dropped outright when dirty, shorter than 10 notes, at measure 9, or with
			// a beat above 111.
			if (localLineState.dirty || localLineState.notes.size() < 10 || localLineState.measure == 9 || localLineState.beat > 111) continue;
			ArrayList localArrayList1 = localLineState.notes;
			HashMap<Integer, List> localHashMap1 = new HashMap();
			for (int j = 0; j < localArrayList1.size(); j++) {
				NoteSlot localNoteSlot3 = (NoteSlot) localArrayList1.get(j);
				// Rounds offsetX to the nearest multiple of 0.25: offsetX 0.6 gives 0.725 / 0.25 =
				// 2.9, truncated to bucket 2, while 0.7 gives 3.3 and bucket 3.
				int key = (int) ((localNoteSlot3.offsetX + 0.125F) / 0.25F);
				if (!localHashMap1.containsKey(Integer.valueOf(key))) localHashMap1.put(Integer.valueOf(key), new ArrayList());
				localHashMap1.get(Integer.valueOf(key)).add(localNoteSlot3);
			}
			int k = 0;
			Iterator<Integer> localIterator3 = localHashMap1.keySet().iterator();
			while (localIterator3.hasNext()) {
				Integer localKey = localIterator3.next();
				if (localHashMap1.get(localKey).size() > 1) k++;
			}
			// A line is dropped when more than 30% of the buckets hold two or more notes; 4 shared
			// buckets out of 10 gives 0.4 and rejects the line.
			if ((float) k / localHashMap1.keySet().size() > 0.3) continue;

			int m = 0;
			for (int i1 = 1; i1 < localLineState.notes.size(); i1++) {
				NoteSlot localNoteSlot1 = (NoteSlot) localLineState.notes.get(i1);
				NoteSlot localNoteSlot2 = (NoteSlot) localLineState.notes.get(i1 - 1);
				// Counts neighbouring pairs whose heights differ by more than 2.
				if (Math.abs(localNoteSlot1.position.height - localNoteSlot2.position.height) > 2) m++;
			}
			// Bounds use integer division: with 25 notes the line survives only for 2 to 12 such
			// jumps.
			if (m > localLineState.notes.size() / 2 || m < localLineState.notes.size() / 10) continue;

			// a run of 16 equal heights rules the line out
			for (int i1 = 16; i1 < localLineState.notes.size(); i1++) {
				// Each of the 16 notes before index i1 is compared with note i1 itself, so a
				// rejected run is 17 equal heights counting note i1.
				int i2 = ((NoteSlot) localLineState.notes.get(i1)).position.height;
				boolean bool2 = true;
				for (int j = i1 - 16; j < i1; j++) {
					if (((NoteSlot) localLineState.notes.get(j)).position.height != i2) {
						bool2 = false;
						break;
					}
				}
				if (bool2) continue outer;
			}
			// so does a run of 32 closely spaced notes
			for (int i1 = 33; i1 < localLineState.notes.size(); i1++) {
				boolean bool4 = true;
				for (int j = i1 - 32; j < i1; j++) {
					// The step passes the test only when the gap between neighbouring offsets is
					// at most 0.125, because 0.125 is added before comparing with 0.25.
					if (((NoteSlot) localLineState.notes.get(j)).offsetX - ((NoteSlot) localLineState.notes.get(j - 1)).offsetX + 0.125F > 0.25) {
						bool4 = false;
						break;
					}
				}
				if (bool4) continue outer;
			}
			int n = 0;
			for (int i2 = 0; i2 < localLineState.notes.size(); i2++) {
				int i6 = ((NoteSlot) localLineState.notes.get(i2)).position.height;
				// Counts notes with heights outside 48..84; the line is dropped when they exceed a
				// third of the notes, again by integer division.
				if ((i6 < 48) || (i6 > 84)) n++;
			}
			if (n > localLineState.notes.size() / 3) continue;
			int i2 = localLineState.beat;
			// Beats 32 to 39 and beat 43 are excluded even after every other test has passed.
			if ((i2 >= 32 && i2 <= 39) || i2 == 43) continue;
			localArrayList.add(Integer.valueOf(i));
		}
		Collections.sort(localArrayList, new ContextComparator(paramArrayList, 3));
		// Indices are unique because each i is added at most once, so removing by value drops
		// exactly the entries after the first five.
		if (localArrayList.size() > 5) {
			ArrayList localArrayList2 = new ArrayList();
			localArrayList2.addAll(localArrayList.subList(5, localArrayList.size()));
			localArrayList.removeAll(localArrayList2);
		}
		ArrayList<Integer> localArrayList3 = new ArrayList();
		Iterator<Integer> localIterator1 = localArrayList.iterator();
		while (localIterator1.hasNext()) localArrayList3.add(Integer.valueOf(((LineState) paramArrayList.get(localIterator1.next().intValue())).measure));

		// also keep the line with the most events
		int i3 = -1;
		int i4 = 0;
		// Strict comparison keeps the earliest line on ties, and a list where no slot has an event
		// leaves i3 at -1 so nothing is added.
		for (int i5 = 0; i5 < paramArrayList.size(); i5++) {
			ArrayList localNotes = ((LineState) paramArrayList.get(i5)).notes;
			int i7 = 0;
			for (int j = 0; j < localNotes.size(); j++) {
				if (((NoteSlot) localNotes.get(j)).event != null) i7++;
			}
			if (i7 > i4) {
				i3 = i5;
				i4 = i7;
			}
		}
		if (i3 != -1) {
			LineState localLineState = (LineState) paramArrayList.get(i3);
			if (!localArrayList3.contains(Integer.valueOf(localLineState.measure))) localArrayList3.add(Integer.valueOf(localLineState.measure));
		}
		return localArrayList3;
	}

	/**
	 * For each scale root, looks for the root together with offset 7. A match is kept only when
	 * two successive slots of the root's pitch class, in list order, step upward in height. The
	 * type is 2 when the scale contains i + 3 modulo 12, and 1 otherwise.
	 */
	public static ArrayList<NoteCluster> collectFallbackChords(List paramList, KeySignature paramKeySignature, float paramFloat) {
		ArrayList<NoteCluster> localArrayList = new ArrayList();
		ArrayList<Integer> localArrayList2 = NotationUtil.keyScalePitches(paramKeySignature);
		Iterator<Integer> localIterator1 = localArrayList2.iterator();
		while (localIterator1.hasNext()) {
			Integer localInteger1 = localIterator1.next();
			int i = localInteger1.intValue();
			// Roots of 12 or more are skipped, as in buildChordCandidateList.
			if (i >= 12) continue;
			ArrayList<Integer> localArrayList3 = new ArrayList();
			localArrayList3.add(localInteger1);
			localArrayList3.add(Integer.valueOf(i + 7));
			// Only two pitch classes are required, the root and the value 7 above it, and the
			// score and start index come from buildChordMatch.
			NoteCluster localNoteCluster = buildChordMatch(localArrayList3, paramList, paramFloat);
			// kept only when the root notes rise somewhere
			boolean rising = false;
			if (localNoteCluster != null) {
				ArrayList localArrayList1 = new ArrayList();
				// Collects, in list order, every slot whose pitch class equals the root's.
				for (NoteSlot localNoteSlot1 : (List<NoteSlot>) paramList) {
					if (localNoteSlot1.position.height % 12 == i % 12) localArrayList1.add(localNoteSlot1);
				}
				// The first upward step between successive collected slots ends the search; a
				// single matching slot, or heights that only stay level or fall, leave rising
				// false and the match is discarded.
				for (int j = 1; j < localArrayList1.size(); j++) {
					if (((NoteSlot) localArrayList1.get(j)).position.height - ((NoteSlot) localArrayList1.get(j - 1)).position.height > 0) {
						int k = 1;
						if (localArrayList2.contains(Integer.valueOf((i + 3) % 12))) k = 2;
						localNoteCluster.type = k;
						// The root is set here because buildChordMatch leaves it unset.
						localNoteCluster.root = i;
						rising = true;
						break;
					}
				}
			}
			if (!rising) localNoteCluster = null;
			if (localNoteCluster != null) localArrayList.add(localNoteCluster);
		}
		return localArrayList;
	}

	/**
	 * For each wanted pitch, in list order, scans every slot for the same pitch class and records
	 * the largest scale among those slots. The match fails with null at the first pitch that has
	 * no slot, so later pitches are not scanned. The score is the smallest of the recorded maxima:
	 * maxima of 0.8 and 1.4 give 0.8. startIndex is the position of the first slot matching the
	 * first wanted pitch. type and root are left for the caller to fill in.
	 */
	public static NoteCluster buildChordMatch(ArrayList paramArrayList, List paramList, float paramFloat) {
		ArrayList<Float> localArrayList1 = new ArrayList();
		ArrayList<Integer> localArrayList2 = new ArrayList();
		int i = -1;
		for (int j = 0; j < paramArrayList.size(); j++) {
			Integer localInteger = (Integer) paramArrayList.get(j);
			int k = localInteger.intValue();
			int m = 0;
			float f1 = 0.0F;
			for (int n = 0; n < paramList.size(); n++) {

				NoteSlot localNoteSlot = (NoteSlot) paramList.get(n);
				CursorPosition localCursorPosition = localNoteSlot.position;
				if (localCursorPosition.height % 12 == k % 12) {
					// The running maximum starts at 0, so negative scale values never lower it
					// below 0.
					f1 = Math.max(f1, localCursorPosition.scale);
					if ((j == 0) && (i == -1)) i = n;
					if ((localNoteSlot.offsetX - paramFloat < 0.125F)) localArrayList2.add(localInteger);
					m = 1;
				}
			}
			localArrayList1.add(Float.valueOf(f1));
			if (m == 0) return null;
		}
		// With an empty wanted list the loop above never runs, so the score stays 1000000 and
		// startIndex stays -1.
		float f2 = 1000000.0F;
		Iterator localIterator = localArrayList1.iterator();
		while (localIterator.hasNext()) f2 = Math.min(f2, ((Float) localIterator.next()).floatValue());
		NoteCluster localNoteCluster = new NoteCluster();
		localNoteCluster.score = f2;
		localNoteCluster.startIndex = i;
		return localNoteCluster;
	}

	/**
	 * Produces one error response per request, in request order, each holding a new b2.s_2 built
	 * from the same exception.
	 */
	public static ArrayList createResponseList(AbstractList requests, HttpURLConnection connection, b2.p_2 exception) {
		ArrayList localArrayList = new ArrayList(requests.size());
		for (Object localObject : requests) {
			localArrayList.add(new k0_2((h0_2) localObject, connection, new b2.s_2(exception)));
		}
		return localArrayList;
	}

	/**
	 * Converts one entry of a batch reply into a k0_2. For a JSONObject entry, error data is
	 * looked for first: a "code" key, then a body holding either a nested "error" object or flat
	 * error_code, error_msg or error_reason keys. When no error is found, a body that is a
	 * JSONObject or JSONArray becomes the result and anything else is treated as JSONObject.NULL.
	 * An input that is not a JSONObject must itself be JSONObject.NULL, or a b2.p_2 is thrown.
	 * str2, the whole parsed reply, is passed into every b2.s_2 built here.
	 */
	public static k0_2 parseSingleResponse(h0_2 request, HttpURLConnection httpURLConnection, Object str, Object str2) throws JSONException {
		Object localObject2 = str;
		if ((str instanceof JSONObject)) {
			JSONObject localJSONObject1 = (JSONObject) str;
			b2.s_2 localFacebookRequestError = null;
			try {
				// Entries without a "code" key skip all error detection and go straight to body
				// handling.
				if (localJSONObject1.has("code")) {
					int k = localJSONObject1.getInt("code");
					Object localObject1 = f0_2.u(localJSONObject1, "body", "FACEBOOK_NON_JSON_RESULT");
					if ((localObject1 != null) && ((localObject1 instanceof JSONObject))) {
						JSONObject localJSONObject2 = (JSONObject) localObject1;
						boolean m;
						String str5 = null;
						String str7 = null;
						String str4 = null;
						String str3 = null;
						int i4 = -1;
						int i3 = -1;
						boolean bool1 = false;
						// The nested "error" object's fields are all optional, defaulting to null,
						// -1 or false; if f0_2.u yields null for it, m is still set and an error
						// holding only the status code is built.
						if (localJSONObject2.has("error")) {
							JSONObject localJSONObject3 = (JSONObject) f0_2.u(localJSONObject2, "error", null);
							if (localJSONObject3 != null) {
								str5 = localJSONObject3.optString("type", null);
								str7 = localJSONObject3.optString("message", null);
								i4 = localJSONObject3.optInt("code", -1);
								i3 = localJSONObject3.optInt("error_subcode", -1);
								str3 = localJSONObject3.optString("error_user_msg", null);
								str4 = localJSONObject3.optString("error_user_title", null);
								bool1 = localJSONObject3.optBoolean("is_transient", false);
							}
							m = true;
						} else if (localJSONObject2.has("error_code") || localJSONObject2.has("error_msg") || localJSONObject2.has("error_reason")) {
							str5 = localJSONObject2.optString("error_reason", null);
							str7 = localJSONObject2.optString("error_msg", null);
							i4 = localJSONObject2.optInt("error_code", -1);
							i3 = localJSONObject2.optInt("error_subcode", -1);
							m = true;
						} else {
							m = false;
						}
						if (m) {
							JSONObject localJSONObject4 = (JSONObject) localObject1;
							localFacebookRequestError = new b2.s_2(k, i4, i3, str5, str7, str4, str3, str2, null, bool1);
						}
					}

					// A status outside 200..299 with no error in the body still becomes an error:
					// a 404 yields one with -1 for both sub-codes.
					if (localFacebookRequestError == null && ((k > 299) || (200 > k))) {
						if (localJSONObject1.has("body")) {
							JSONObject localJSONObject4 = (JSONObject) f0_2.u(localJSONObject1, "body", "FACEBOOK_NON_JSON_RESULT");
						}
						localFacebookRequestError = new b2.s_2(k, -1, -1, null, null, null, null, str2, null, false);
					}
				}
			} catch (JSONException localJSONException) {
				localFacebookRequestError = null;
			}

			if (localFacebookRequestError != null) {
				// The error is logged before any of the handling below.
				Log.e("b2.k0", localFacebookRequestError.toString());
				// The branch below runs only when field l of the error is 190, request.a is
				// non-null and it equals e2.b_2.e().
				if (localFacebookRequestError.l == 190) {
					b2.a_2 accessToken = request.a;
					if (accessToken != null) {
						Date localDate = b2.a_2.v;
						if (accessToken.equals(e2.b_2.e())) {
							// Unless field m is 493, e2.b_2.l receives null. For 493 it receives a
							// new b2.a_2 copied from the fields of b2.h_2.f.r().c, with its two
							// middle dates set to now, and only while the current time is not
							// after field k of e2.b_2.e().
							if (localFacebookRequestError.m != 493) {
								e2.b_2.l(null);
							} else {
								b2.a_2 current = e2.b_2.e();
								if (current != null && !new Date().after(current.k)) {
									b2.a_2 token = b2.h_2.f.r().c;
									if (token != null) {
										String str7 = token.o;
										String str8 = token.r;
										String str9 = token.s;
										Collection localCollection4 = (Collection) token.l;
										Collection localCollection5 = (Collection) token.m;
										Collection localCollection6 = (Collection) token.n;
										b2.i_2 localAccessTokenSource = token.p;
										Date localDate1 = new Date();
										Date localDate2 = new Date();
										Date localDate3 = token.t;
										e2.b_2.l(new b2.a_2(str7, str8, str9, localCollection4, localCollection5, localCollection6, localAccessTokenSource, localDate1, localDate2, localDate3, "facebook"));
									}
								}
							}
						}
					}
				}

				// The error result is returned whatever the branch above did.
				return new k0_2(request, httpURLConnection, localFacebookRequestError);
			}
			Object localBody = f0_2.u(localJSONObject1, "body", "FACEBOOK_NON_JSON_RESULT");
			if (localBody instanceof JSONObject) {
				JSONObject localJSONObject5 = (JSONObject) localBody;
				String str8 = localJSONObject5.toString();
				return new k0_2(request, httpURLConnection, str8, localJSONObject5);
			}
			if (localBody instanceof JSONArray) {
				JSONArray localJSONArray = (JSONArray) localBody;
				String str8 = localJSONArray.toString();
				return new k0_2(request, httpURLConnection, str8, localJSONArray, null);
			}
			// A missing or non-JSON body falls through to JSONObject.NULL, which produces a result
			// with a null JSON object at the end.
			localObject2 = JSONObject.NULL;
		}
		// Reached for non-JSONObject entries too: a bare string or number entry throws here.
		if (localObject2 != JSONObject.NULL) {
			throw new b2.p_2("Got unexpected object type in response, class: ".concat(localObject2.getClass().getSimpleName()));
		}
		return new k0_2(request, httpURLConnection, localObject2.toString(), (JSONObject) null);
	}

	/**
	 * Reads the whole stream as text, logs it, and parses its first JSON value. A batch of one
	 * request gets its body and HTTP status wrapped into a one-element array so that it has the
	 * same shape as a multi-request reply. The array length must equal the request count, or
	 * "Unexpected number of results" is thrown. Each entry goes through parseSingleResponse, and
	 * per-entry failures become error responses in place, so result i belongs to request i.
	 */
	public static ArrayList parseBatchResponse(InputStream inputStream, HttpURLConnection httpURLConnection, j0_2 requestBatch) throws IOException, JSONException {
		Object[] arrayOfObject = new Object[2];
		String str7 = f0_2.H(inputStream);
		s0.b_2 debugLog = u2.y_2.c;
		arrayOfObject[0] = str7.length();
		arrayOfObject[1] = str7;
		s0.b_2.g(m0_2.INCLUDE_RAW_RESPONSES, "Response", "Response (raw)\n  Size: %d\n  Response:\n%s\n", arrayOfObject);
		// nextValue may yield an object, array, string or number; for more than one request
		// anything but an array reaches the exception at the end.
		Object localObject2 = new JSONTokener(str7).nextValue();
		int n = requestBatch.m.size();
		ArrayList localList2 = new ArrayList(n);
		Object localObject3;
		// a single request's body is wrapped like one batch entry
		if (n == 1) {
			h0_2 localRequest = (h0_2) requestBatch.get(0);
			try {
				JSONObject localJSONObject = new JSONObject();
				localJSONObject.put("body", localObject2);
				// getResponseCode can throw IOException; on either failure an error response is
				// recorded for the single request and the raw parsed value is used from here on.
				localJSONObject.put("code", httpURLConnection.getResponseCode());
				JSONArray localJSONArray = new JSONArray();
				localObject3 = localJSONArray;
				localJSONArray.put(localJSONObject);
			} catch (JSONException localJSONException) {
				localList2.add(new k0_2(localRequest, httpURLConnection, new b2.s_2(localJSONException)));
				localObject3 = localObject2;
			} catch (IOException localIOException) {
				localList2.add(new k0_2(localRequest, httpURLConnection, new b2.s_2(localIOException)));
				localObject3 = localObject2;
			}
		} else {
			localObject3 = localObject2;
		}
		if (localObject3 instanceof JSONArray) {
			JSONArray localJSONArray = (JSONArray) localObject3;
			// Three requests answered with two entries fail here, and so does any length mismatch.
			if (localJSONArray.length() == n) {
				int length = localJSONArray.length();
				for (int i = 0; i < length; i++) {
					h0_2 localRequest = (h0_2) requestBatch.get(i);
					try {
						Object localObject4 = localJSONArray.get(i);
						// The entire parsed reply, not just this entry, is passed as the extra
						// argument for every entry.
						localList2.add(parseSingleResponse(localRequest, httpURLConnection, localObject4, localObject2));
					} catch (JSONException localJSONException) {
						localList2.add(new k0_2(localRequest, httpURLConnection, new b2.s_2(localJSONException)));
					} catch (b2.p_2 localFacebookException) {
						localList2.add(new k0_2(localRequest, httpURLConnection, new b2.s_2(localFacebookException)));
					}
				}
				s0.b_2 debugLog2 = u2.y_2.c;
				Object[] arrayOfObject2 = {requestBatch.l, str7.length(), localList2};
				s0.b_2.g(m0_2.REQUESTS, "Response", "Response\n  Id: %s\n  Size: %d\n  Responses:\n%s\n", arrayOfObject2);
				return localList2;
			}
		}
		throw new b2.p_2("Unexpected number of results");
	}

	/**
	 * Takes the highest score when it exceeds 1.25; otherwise the candidate with the smallest
	 * startIndex wins. Both passes use strict comparison, so the earliest candidate wins ties, and
	 * an empty list returns null. Scores of 1.1 and 0.9 with start indices 7 and 3 fail the
	 * threshold, so the second candidate, starting at 3, is returned.
	 */
	public static NoteCluster pickBestCandidate(ArrayList paramArrayList) {
		NoteCluster localObject1 = null;
		float f1 = 0.0F;
		NoteCluster localNoteCluster;
		Iterator localIterator = paramArrayList.iterator();
		while (localIterator.hasNext()) {
			localNoteCluster = (NoteCluster) localIterator.next();
			float f2 = localNoteCluster.score;
			if (f2 > f1) {
				f1 = f2;
				localObject1 = localNoteCluster;
			}
		}
		if (f1 > 1.25) return localObject1;

		// otherwise the earliest starting candidate wins
		localIterator = paramArrayList.iterator();
		// If every startIndex is 10000 or more, nothing replaces the result of the first pass.
		int k = 10000;
		while (localIterator.hasNext()) {
			localNoteCluster = (NoteCluster) localIterator.next();
			if (localNoteCluster.startIndex < k) {
				localObject1 = localNoteCluster;
				k = localNoteCluster.startIndex;
			}
		}
		return localObject1;
	}

	/**
	 * Delegates the match to buildChordMatch and stamps the given type and root only on success;
	 * null passes through unchanged.
	 */
	public static NoteCluster buildCandidate(int paramInt1, int paramInt2, ArrayList paramArrayList, List paramList, float paramFloat) {
		NoteCluster localNoteCluster = buildChordMatch(paramArrayList, paramList, paramFloat);
		if (localNoteCluster != null) {
			localNoteCluster.type = paramInt1;
			localNoteCluster.root = paramInt2;
		}
		return localNoteCluster;
	}

	/**
	 * Maps a pitch class to a staff degree and an accidental. paramArrayList1 holds the key's
	 * scale pitches, paramArrayList2 the pitches of the key with no accidentals, and
	 * paramArrayList3 the scale indices that carry paramAccidental. Pitches in the key scale use
	 * their index there, except that 5 is fixed to degree 3 and 0 to degree 0, both without
	 * accidental. Pitches outside the key scale but in the natural list use their natural index.
	 * Anything else is spelled from a key pitch one semitone below, or the result is null.
	 */
	public static VariableLength resolveNoteSpelling(int paramInt, ArrayList paramArrayList1, ArrayList paramArrayList2, ArrayList paramArrayList3, Accidental paramAccidental) {
		VariableLength localVariableLength;
		if (paramArrayList1.contains(Integer.valueOf(paramInt))) {
			localVariableLength = new VariableLength();
			localVariableLength.pitch = paramInt;
			if (paramInt == 5) {
				localVariableLength.degree = 3;
				localVariableLength.accidental = Accidental.NONE;
			} else
				if (paramInt == 0) {
					localVariableLength.degree = 0;
					localVariableLength.accidental = Accidental.NONE;
				} else {
					localVariableLength.degree = paramArrayList1.indexOf(Integer.valueOf(paramInt));
					// The accidental check uses the index in the key scale, so paramAccidental is
					// applied only to degrees listed in paramArrayList3.
					if (paramArrayList3.contains(Integer.valueOf(paramArrayList1.indexOf(Integer.valueOf(paramInt))))) localVariableLength.accidental = paramAccidental;
					else
						localVariableLength.accidental = Accidental.NONE;
				}
		} else {
			if (paramArrayList2.contains(Integer.valueOf(paramInt))) {
				localVariableLength = new VariableLength();
				localVariableLength.pitch = paramInt;
				localVariableLength.degree = paramArrayList2.indexOf(Integer.valueOf(paramInt));
				localVariableLength.accidental = Accidental.NONE;
			} else {
				// a semitone above a scale pitch is spelled as flat or sharp
				for (int i = 0; i < paramArrayList1.size(); i++) {
					// The distance from each scale pitch is wrapped into 0..11, so pitch 0 against
					// scale pitch 11 gives -11 + 12 = 1.
					int j = paramInt - ((Integer) paramArrayList1.get(i)).intValue();
					if (j < 0) j += 12;
					if (j == 1) {
						localVariableLength = new VariableLength();
						localVariableLength.pitch = paramInt;
						// The scale is indexed modulo 7, so seven entries are assumed. With scale
						// 0, 2, 4, 5, 7, 9, 11 and pitch 1 found above entry 0: entry 2 is 4, so k
						// = 1 + 4 - 4 = 1, which is not 2, and the test at the next branch
						// decides.
						int k = paramInt + 4 - ((Integer) paramArrayList1.get((i + 2) % 7)).intValue();
						if (k < 0) k += 12;
						k %= 12;
						if (k == 2) {
							localVariableLength.degree = (i + 1);
							localVariableLength.accidental = Accidental.FLAT;
						} else {
							// Unlike k above, this value is not wrapped; in the same example entry
							// 4 is 7, so k = 1 + 7 - 7 = 1, which is above 0 and yields degree 1
							// with FLAT.
							k = paramInt + 7 - ((Integer) paramArrayList1.get((i + 4) % 7)).intValue();
							if (k > 0) {
								localVariableLength.degree = (i + 1);
								localVariableLength.accidental = Accidental.FLAT;
							} else {
								localVariableLength.degree = i;
								localVariableLength.accidental = Accidental.SHARP;
							}
						}
						return localVariableLength;
					}
				}
				// Null when no scale pitch lies exactly one semitone below paramInt.
				return null;
			}
		}
		return localVariableLength;
	}

	/**
	 * Builds chords for paramMeasure1 from the slots in paramList, using paramMeasure2 as the
	 * measure passed to the pattern helpers. Candidates come from generateChordCandidates, with
	 * collectFallbackChords used when it finds nothing; when both are empty a whole rest is added
	 * and the method ends. paramInt is the pattern style: 0 gives a single bass note, 1 a fixed
	 * pattern, and other values in 3/4 a random pattern. 2/4 goes to SimpleMeterBuilder, 6/8 to
	 * buildSegments, 3/4 is built inline, and every other time signature gets one quarter chord.
	 */
	public static void appendPhrase(Measure paramMeasure1, Measure paramMeasure2, List paramList, float paramFloat, Accidental paramAccidental, int paramInt) {
		int mode = AppSettings.mode;
		boolean bool = paramInt == 1;
		ArrayList<NoteCluster> localArrayList2 = generateChordCandidates(paramList, paramMeasure1.keySignature, paramMeasure2, paramFloat, bool);
		if (localArrayList2.size() == 0) localArrayList2 = collectFallbackChords(paramList, paramMeasure1.keySignature, paramFloat);
		if (localArrayList2.size() == 0) {
			NoteChord localRest = NoteChord.createRest();
			localRest.duration = NoteType.WHOLE;
			paramMeasure1.notes.add(localRest);
			return;
		}
		// The first candidate is used as it stands; scores and pickBestCandidate play no part
		// here.
		NoteCluster localNoteCluster = (NoteCluster) localArrayList2.get(0);
		ArrayList scalePitches = NotationUtil.keyScalePitches(paramMeasure1.keySignature);
		ArrayList accidentalSteps = NotationUtil.keyAccidentalSteps(paramMeasure1.keySignature);
		ArrayList naturalPitches = NotationUtil.keyScalePitches(KeySignature.NO_ACCIDENTALS);
		// The root's pitch class is turned into a staff degree and accidental against the
		// measure's key and the key without accidentals.
		VariableLength localVariableLength = resolveNoteSpelling(localNoteCluster.root, scalePitches, naturalPitches, accidentalSteps, paramAccidental);
		RhythmValue localRhythmValue = paramMeasure1.timeSignature;
		byte j = localRhythmValue.numerator;
		byte k = localRhythmValue.denominator;
		if (j == 2 && k == 4) {
			ArrayList bars = SimpleMeterBuilder.buildBars(paramMeasure2, localNoteCluster.type, localVariableLength.degree, (Accidental) localVariableLength.accidental, paramMeasure1.number, paramInt);
			paramMeasure1.notes.addAll(bars);
			return;
		}
		String[] stepNames = Harmony.STEP_NAMES;
		Accidental noneAccidental = Accidental.NONE;
		Accidental accidental = Accidental.NATURAL;
		Clef clefF = Clef.F;
		NoteType quarter = NoteType.QUARTER;
		if (j == 3 && k == 4) {
			int kind = localNoteCluster.type;
			int degree = localVariableLength.degree;
			Accidental alter = (Accidental) localVariableLength.accidental;
			short number = paramMeasure1.number;
			ArrayList list = new ArrayList();
			Harmony harmony = new Harmony();
			harmony.kind = kind;
			harmony.rootStep = stepNames[degree % 7];
			harmony.rootAlter = alter;
			if (paramInt == 0) {
				list = new ArrayList();
				// Degrees 0 to 2 are raised by 14 steps and 3 to 6 by 7, so those degrees land in
				// 14..16 and 10..13: degree 1 gives 15, degree 4 gives 11.
				if (degree < 3) {
					degree += 14;
				} else {
					degree += 7;
				}
				// A root without an accidental is written with an explicit NATURAL.
				Accidental noteAccidental = alter != noneAccidental ? alter : accidental;
				NoteChord chord = new NoteChord();
				chord.duration = NoteType.HALF;
				chord.dotCount = 2;
				list.add(chord);
				Note note = new Note((byte) degree, noteAccidental);
				chord.notes.add(note);
				AccompanimentHelper.f(list, note.staffPosition(clefF), paramMeasure2);
			} else {
				NoteType eighth = NoteType.EIGHTH;
				if (paramInt == 1) {
					list = new ArrayList();
					if (degree < 3) {
						degree += 14;
					} else {
						degree += 7;
					}
					if (alter != noneAccidental) {
						accidental = alter;
					}
					int interval;
					// Semitone target for the note four steps above the bass: 6 for kind 4, 8 for
					// kind 3, and 7 otherwise; the same rule recurs below.
					if (kind == 4) {
						interval = 6;
					} else if (kind == 3) {
						interval = 8;
					} else {
						interval = 7;
					}
					NoteChord chord = new NoteChord();
					chord.clef = clefF;
					chord.chordSymbol = harmony;
					list.add(chord);
					Note note = new Note((byte) degree, accidental);
					chord.notes.add(note);
					int basePosition = note.staffPosition(clefF);
					// The measure number decides the rhythm: above 90 the pattern uses quarters,
					// otherwise eighths with repeated chords.
					if (number > 90) {
						chord.duration = quarter;
						AccompanimentHelper.a(list, degree, 4, basePosition, interval, quarter, null);
						NoteChord last;
						// Kinds 5 and 6 add a note six steps up targeting 10 semitones, kind 7 one
						// targeting 11, and all other kinds use AccompanimentHelper.b with the
						// accidental instead.
						if (kind != 5 && kind != 6) {
							if (kind == 7) {
								last = AccompanimentHelper.a(list, degree, 6, basePosition, 11, quarter, null);
							} else {
								last = AccompanimentHelper.b(list, degree, accidental, quarter, null);
							}
						} else {
							last = AccompanimentHelper.a(list, degree, 6, basePosition, 10, quarter, null);
						}
						AccompanimentHelper.f(list, last.staffPosition(), paramMeasure2);
					} else {
						chord.duration = eighth;
						NoteChord second = AccompanimentHelper.a(list, degree, 4, basePosition, interval, eighth, null);
						NoteChord last;
						if (kind != 5 && kind != 6) {
							if (kind == 7) {
								last = AccompanimentHelper.a(list, degree, 6, basePosition, 11, eighth, null);
							} else {
								last = AccompanimentHelper.b(list, degree, accidental, eighth, null);
							}
						} else {
							last = AccompanimentHelper.a(list, degree, 6, basePosition, 10, eighth, null);
						}
						// Copies of the second and last chords are appended, the last one as a
						// quarter; when paramMeasure2 has no chord starting at tick 1200 that copy
						// is cut to an eighth and another copy of the second chord follows.
						list.add(new NoteChord(second));
						NoteChord lastCopy = new NoteChord(last);
						lastCopy.duration = quarter;
						list.add(lastCopy);
						if (AccompanimentHelper.chordStartingAt(paramMeasure2, 1200) == null) {
							lastCopy.duration = eighth;
							ChordCopier.appendCopy(second, list);
						}
						AccompanimentHelper.f(list, last.staffPosition(), paramMeasure2);
					}
				} else if (kind != 5 && kind != 6 && kind != 7) {
					// The cast truncates, giving 0 to 4 with equal odds, so each of the five
					// patterns below is equally likely.
					int choice = (int) (Math.random() * 5.0);
					if (choice == 0) {
						list = WaltzPatterns.buildPlainPattern(paramMeasure2, harmony, kind, degree, alter);
					} else if (choice == 1) {
						list = new ArrayList();
						int bass = degree < 3 ? degree + 14 : degree + 7;
						if (alter != noneAccidental) {
							accidental = alter;
						}
						int interval;
						if (kind == 4) {
							interval = 6;
						} else if (kind == 3) {
							interval = 8;
						} else {
							interval = 7;
						}
						NoteChord chord = new NoteChord();
						chord.clef = clefF;
						chord.duration = eighth;
						chord.chordSymbol = harmony;
						list.add(chord);
						Note note = new Note((byte) bass, accidental);
						note.fingering = "5";
						chord.notes.add(note);
						int basePosition = note.staffPosition(clefF);
						AccompanimentHelper.a(list, bass, 4, basePosition, interval, eighth, "2");
						AccompanimentHelper.b(list, bass, accidental, eighth, "1");
						NoteChord extra;
						NoteChord upper;
						// Kinds 1 to 4 add an upper chord nine steps up, targeting 15 semitones
						// for kinds 2 and 4 and 16 otherwise; kinds 14 and 15 add one eight or ten
						// steps up instead.
						if (kind != 1 && kind != 2 && kind != 4 && kind != 3) {
							if (kind != 14 && kind != 15) {
								extra = null;
							} else {
								extra = AccompanimentHelper.a(list, bass, kind == 14 ? 8 : 10, basePosition, kind == 14 ? 14 : 17, eighth, "2");
							}
							upper = null;
						} else {
							upper = AccompanimentHelper.a(list, bass, 9, basePosition, kind != 2 && kind != 4 ? 16 : 15, eighth, "2");
							extra = null;
						}
						NoteChord last = AccompanimentHelper.a(list, bass, 11, basePosition, interval + 12, quarter, "1");
						// When paramMeasure2 has no chord starting at tick 1440, the closing
						// quarter becomes an eighth and a copy of the upper or extra chord fills
						// the gap.
						if (AccompanimentHelper.chordStartingAt(paramMeasure2, 1440) == null) {
							last.duration = eighth;
							if (upper != null) {
								ChordCopier.appendCopy(upper, list);
							} else {
								ChordCopier.appendCopy(extra, list);
							}
						}
						AccompanimentHelper.f(list, last.staffPosition(), paramMeasure2);
						// When the first bass note's step is below 7, the pattern built above is
						// discarded and the plain waltz pattern is used instead.
						if (((Note) ((NoteChord) list.get(0)).notes.get(0)).step < 7) {
							list = WaltzPatterns.buildPlainPattern(paramMeasure2, harmony, kind, degree, alter);
						}
					} else if (choice == 2) {
						list = WaltzPatterns.buildAlternatePattern(paramMeasure2, harmony, kind, degree, alter);
					} else if (choice == 3) {
						// Kinds 14, 15, 4 and 3 skip this arpeggio and use the alternate waltz
						// pattern.
						if (kind != 14 && kind != 15 && kind != 4 && kind != 3) {
							list = new ArrayList();
							int bass = degree < 3 ? degree + 14 : degree + 7;
							if (alter != noneAccidental) {
								accidental = alter;
							}
							int interval = kind == 4 ? 6 : kind == 3 ? 8 : 7;
							harmony.arpeggiated = true;
							NoteChord chord = new NoteChord();
							chord.clef = clefF;
							chord.duration = eighth;
							chord.chordSymbol = harmony;
							list.add(chord);
							Note note = new Note((byte) bass, accidental);
							note.fingering = "5";
							chord.notes.add(note);
							int basePosition = note.staffPosition(clefF);
							AccompanimentHelper.a(list, bass, 4, basePosition, interval, eighth, "2");
							AccompanimentHelper.b(list, bass, accidental, eighth, "1");
							NoteChord sixth = AccompanimentHelper.a(list, bass, 8, basePosition, 14, eighth, "2");
							NoteChord last = AccompanimentHelper.a(list, bass, 9, basePosition, kind != 2 && kind != 4 ? 16 : 15, quarter, "1");
							if (AccompanimentHelper.chordStartingAt(paramMeasure2, 1200) == null) {
								last.duration = eighth;
								ChordCopier.appendCopy(sixth, list);
							}
							AccompanimentHelper.f(list, last.staffPosition(), paramMeasure2);
							if (((Note) ((NoteChord) list.get(0)).notes.get(0)).step < 7) {
								list = WaltzPatterns.buildPlainPattern(paramMeasure2, harmony, kind, degree, alter);
							}
						} else {
							list = WaltzPatterns.buildAlternatePattern(paramMeasure2, harmony, kind, degree, alter);
						}
					} else if (choice == 4) {
						// Besides the kind test, the first chord of paramMeasure2 must last more
						// than 960 ticks, or the alternate pattern is used.
						if (kind != 14 && kind != 15 && kind != 4 && kind != 3
								&& ((NoteChord) paramMeasure2.notes.get(0)).durationTicks() > 960) {
							ArrayList pattern = new ArrayList();
							int bass = degree < 3 ? degree + 14 : degree + 7;
							if (alter != noneAccidental) {
								accidental = alter;
							}
							int interval = kind == 4 ? 6 : kind == 3 ? 8 : 7;
							harmony.arpeggiated = true;
							NoteChord chord = new NoteChord();
							chord.clef = clefF;
							chord.duration = eighth;
							chord.chordSymbol = harmony;
							pattern.add(chord);
							Note note = new Note((byte) bass, accidental);
							note.fingering = "5";
							chord.notes.add(note);
							int basePosition = note.staffPosition(clefF);
							NoteChord second = AccompanimentHelper.a(pattern, bass, 4, basePosition, interval, eighth, "2");
							NoteChord upper = AccompanimentHelper.a(pattern, bass, 9, basePosition, kind != 2 && kind != 4 ? 16 : 15, eighth, "1");
							AccompanimentHelper.a(pattern, bass, 8, basePosition, 14, eighth, "3");
							NoteChord last = AccompanimentHelper.b(pattern, bass, accidental, quarter, "2");
							if (AccompanimentHelper.chordStartingAt(paramMeasure2, 1200) == null) {
								last.duration = eighth;
								NoteChord copy = new NoteChord(second);
								((Note) copy.notes.get(0)).fingering = "5";
								copy.duration = eighth;
								pattern.add(copy);
							}
							// The upper chord's position, not the last chord's, is passed to
							// AccompanimentHelper.f here.
							AccompanimentHelper.f(pattern, upper.staffPosition(), paramMeasure2);
							list = ((Note) ((NoteChord) pattern.get(0)).notes.get(0)).step < 7
									? WaltzPatterns.buildPlainPattern(paramMeasure2, harmony, kind, degree, alter) : pattern;
						} else {
							list = WaltzPatterns.buildAlternatePattern(paramMeasure2, harmony, kind, degree, alter);
						}
					}
				} else {
					// Kinds 5, 6 and 7 choose among three patterns, each with equal odds.
					int choice = (int) (Math.random() * 3.0);
					if (choice == 0) {
						list = WaltzPatterns.buildPlainPattern(paramMeasure2, harmony, kind, degree, alter);
					} else if (choice == 1) {
						list = new ArrayList();
						int bass = degree < 3 ? degree + 14 : degree + 7;
						if (alter != noneAccidental) {
							accidental = alter;
						}
						int interval = kind == 4 ? 6 : kind == 3 ? 8 : 7;
						NoteChord chord = new NoteChord();
						chord.clef = clefF;
						chord.duration = eighth;
						chord.chordSymbol = harmony;
						list.add(chord);
						Note note = new Note((byte) bass, accidental);
						note.fingering = "5";
						chord.notes.add(note);
						int basePosition = note.staffPosition(clefF);
						AccompanimentHelper.a(list, bass, 4, basePosition, interval, eighth, "2");
						// The note six steps up targets 11 semitones for kind 7 and 10 for kinds 5
						// and 6.
						AccompanimentHelper.a(list, bass, 6, basePosition, kind == 7 ? 11 : 10, eighth, "1");
						NoteChord octave = AccompanimentHelper.b(list, bass, accidental, eighth, "2");
						NoteChord last = AccompanimentHelper.a(list, bass, 9, basePosition, kind == 6 ? 15 : 16, quarter, "1");
						if (AccompanimentHelper.chordStartingAt(paramMeasure2, 1200) == null) {
							last.duration = eighth;
							ChordCopier.appendCopy(octave, list);
						}
						AccompanimentHelper.f(list, last.staffPosition(), paramMeasure2);
						if (((Note) ((NoteChord) list.get(0)).notes.get(0)).step < 7) {
							list = WaltzPatterns.buildPlainPattern(paramMeasure2, harmony, kind, degree, alter);
						}
					} else if (choice == 2) {
						list = new ArrayList();
						int bass = degree + (degree < 3 ? 14 : 7);
						if (alter != noneAccidental) {
							accidental = alter;
						}
						int interval = kind == 4 ? 6 : kind == 3 ? 8 : 7;
						NoteChord chord = new NoteChord();
						chord.clef = clefF;
						chord.duration = eighth;
						chord.chordSymbol = harmony;
						list.add(chord);
						Note note = new Note((byte) bass, accidental);
						note.fingering = "5";
						chord.notes.add(note);
						int basePosition = note.staffPosition(clefF);
						NoteChord second = AccompanimentHelper.a(list, bass, 4, basePosition, interval, eighth, "2");
						AccompanimentHelper.a(list, bass, 6, basePosition, kind == 7 ? 11 : 10, eighth, "1");
						ChordCopier.appendCopy(second, list);
						NoteChord last = AccompanimentHelper.b(list, bass, accidental, quarter, "1");
						// This pattern checks tick 1440, where most of the others check 1200.
						if (AccompanimentHelper.chordStartingAt(paramMeasure2, 1440) == null) {
							last.duration = eighth;
							ChordCopier.appendCopy(second, list);
						}
						AccompanimentHelper.f(list, last.staffPosition(), paramMeasure2);
					}
				}
			}
			// Whichever pattern list was chosen is appended to the target measure.
			paramMeasure1.notes.addAll(list);
			return;
		}
		// The default of 8 survives only for kind 3; kind 4 gets 6 and every other kind 7 below.
		int interval = 8;
		if (j == 6 && k == 8) {
			ArrayList segments = buildSegments(paramMeasure2, localNoteCluster.type, localVariableLength.degree, (Accidental) localVariableLength.accidental, paramMeasure1.number, paramInt);
			paramMeasure1.notes.addAll(segments);
			return;
		}
		int kind = localNoteCluster.type;
		int degree = localVariableLength.degree;
		Accidental alter = (Accidental) localVariableLength.accidental;
		Harmony harmony = new Harmony();
		harmony.kind = kind;
		harmony.rootStep = stepNames[degree % 7];
		harmony.rootAlter = alter;
		ArrayList list;
		// With style 0 only the bass note is written, as one quarter chord.
		if (paramInt == 0) {
			list = new ArrayList();
			int bass = degree < 3 ? degree + 14 : degree + 7;
			Accidental noteAccidental = alter != noneAccidental ? alter : accidental;
			NoteChord chord = new NoteChord();
			chord.duration = quarter;
			list.add(chord);
			Note note = new Note((byte) bass, noteAccidental);
			chord.notes.add(note);
			AccompanimentHelper.f(list, note.staffPosition(clefF), paramMeasure2);
		} else {
			list = new ArrayList();
			int bass = degree + (degree < 3 ? 14 : 7);
			// Here alter itself becomes NATURAL when empty, so the root note and the top note
			// added further down both carry it.
			if (alter == noneAccidental) {
				alter = accidental;
			}
			if (kind == 4) {
				interval = 6;
			} else if (kind != 3) {
				interval = 7;
			}
			NoteChord chord = new NoteChord();
			chord.chordSymbol = harmony;
			chord.duration = quarter;
			list.add(chord);
			Note note = new Note((byte) bass, alter);
			chord.notes.add(note);
			int basePosition = note.staffPosition(clefF);
			if (kind != 14 && kind != 15) {
				Note third = new Note((byte) (bass + 4), accidental);
				// AccompanimentHelper.e receives the note, its staff distance from the bass and
				// the wanted semitone count.
				AccompanimentHelper.e(third, third.staffPosition(clefF) - basePosition, interval);
				chord.notes.add(third);
				Note top;
				// Kinds 5, 6 and 7 take a top note six steps up with a 10 or 11 semitone target;
				// all other kinds take the note seven steps up with the root's accidental.
				if (kind != 5 && kind != 6 && kind != 7) {
					top = new Note((byte) (bass + 7), alter);
					chord.notes.add(top);
				} else {
					top = new Note((byte) (bass + 6), accidental);
					AccompanimentHelper.e(top, top.staffPosition(clefF) - basePosition, kind == 7 ? 11 : 10);
					chord.notes.add(top);
				}
				AccompanimentHelper.f(list, top.staffPosition(clefF), paramMeasure2);
			} else {
				// Kinds 14 and 15 place the middle note one step up targeting 2 semitones, or
				// three steps up targeting 5, with the top note four steps up.
				Note middle = new Note((byte) ((kind == 14 ? 1 : 3) + bass), accidental);
				AccompanimentHelper.e(middle, middle.staffPosition(clefF) - basePosition, kind == 14 ? 2 : 5);
				chord.notes.add(middle);
				Note top = new Note((byte) (bass + 4), accidental);
				AccompanimentHelper.e(top, top.staffPosition(clefF) - basePosition, interval);
				chord.notes.add(top);
				AccompanimentHelper.f(list, top.staffPosition(clefF), paramMeasure2);
			}
		}
		paramMeasure1.notes.addAll(list);
	}

	/**
	 * Returns paramInt + 1 for 0..5 and 1 for anything else: 3 gives 4, while 7 and -1 both give
	 * 1.
	 */
	public static int indexToNumber(int paramInt) {
		int[] arrayOfInt = { 1, 2, 3, 4, 5, 6 };
		int i = 0;
		while (i < 6) {
			int j = arrayOfInt[i];
			int k = j - 1;
			if (j == 0)
				throw new NullPointerException();
			if (k == paramInt)
				return j;
			i++;
		}
		return 1;
	}

	/**
	 * Builds an escaped text form of the bytes, looping i from 0 to h() and reading each byte with
	 * d(i). Control bytes 7 to 13, the double quote, the apostrophe and the backslash get
	 * two-character escapes, printable ASCII from 32 to 126 is copied as is, and every other byte
	 * becomes a backslash followed by three octal digits.
	 */
	public static String escapeBytes(y3_2 bytes) {
		StringBuilder builder = new StringBuilder(bytes.h());
		for (int i = 0; i < bytes.h(); i++) {
			byte b = bytes.d(i);
			switch (b) {
				case 7:
					builder.append("\\a");
					break;
				case 8:
					builder.append("\\b");
					break;
				case 9:
					builder.append("\\t");
					break;
				case 10:
					builder.append("\\n");
					break;
				case 11:
					builder.append("\\v");
					break;
				case 12:
					builder.append("\\f");
					break;
				case 13:
					builder.append("\\r");
					break;
				case 34:
					builder.append("\\\"");
					break;
				case 39:
					builder.append("\\'");
					break;
				case 92:
					builder.append("\\\\");
					break;
				default:
					// Java bytes are signed, so bytes from 128 to 255 arrive negative and fail
					// this range test, falling through to the octal form.
					if (b >= 32 && b <= 126) {
						builder.append((char) b);
						break;
					}
					// other bytes as three octal digits
					builder.append('\\');
					// The digits come from bits 7-6, 5-3 and 2-0; masking drops the sign
					// extension, so the byte -56 (0xC8) gives 3, 1, 0 and is written as \310.
					builder.append((char) ((b >>> 6 & 3) + 48));
					builder.append((char) ((b >>> 3 & 7) + 48));
					builder.append((char) ((b & 7) + 48));
					break;
			}
		}
		return builder.toString();
	}

	/**
	 * Builds a g2.a_2 from one JSON mapping. event_name, method, event_type, app_version and path
	 * are required, so getString or getJSONArray throws JSONException when any is missing.
	 * path_type defaults to "absolute", and parameters, component_id and activity_name may be
	 * absent. Unknown method or event type names throw IllegalArgumentException.
	 */
	public static g2.a_2 parseEventBinding(JSONObject mapping) throws JSONException {
		String event = mapping.getString("event_name");
		String method = mapping.getString("method");
		Locale locale = Locale.ENGLISH;
		int method1;
		int action;
		// Upper-casing with a fixed English locale keeps the comparisons independent of the device
		// locale, so "manual" always becomes "MANUAL".
		method = method.toUpperCase(locale);
		if (method == null) throw new NullPointerException("Name is null");

		// MANUAL maps to 1 and INFERENCE to 2; any other name throws.
		if (method.equals("MANUAL")) {
			method1 = 1;
		} else {
			if (method.equals("INFERENCE")) {
				method1 = 2;
			} else {
				String str2 = "No enum constant com.facebook.appevents.codeless.internal.EventBinding.MappingMethod.".concat(method);
				throw new IllegalArgumentException(str2);

			}
		}
		String actionName = mapping.getString("event_type");
		actionName = actionName.toUpperCase(locale);
		if (actionName == null) {
			throw new NullPointerException("Name is null");
		} else if (actionName.equals("CLICK")) {
			action = 1;
		} else if (actionName.equals("SELECTED")) {
			action = 2;
		} else if (actionName.equals("TEXT_CHANGED")) {
			action = 3;
		} else {
			String str2 = "No enum constant com.facebook.appevents.codeless.internal.EventBinding.ActionType.".concat(actionName);
			throw new IllegalArgumentException(str2);
		}
		String appVersion = mapping.getString("app_version");
		JSONArray jsonPath = mapping.getJSONArray("path");
		ArrayList<g2.c_2> paths1 = new ArrayList<>();
		int length = jsonPath.length();
		int i1 = 0;
		for (; i1 < length; i1++) {
			// Every path entry must be a JSONObject, otherwise getJSONObject throws and the whole
			// binding fails.
			g2.c_2 component = new g2.c_2(jsonPath.getJSONObject(i1));
			paths1.add(component);
		}
		String pathType = mapping.optString("path_type", "absolute");
		JSONArray jsonParameters = mapping.optJSONArray("parameters");
		ArrayList<g2.b_2> parameters = new ArrayList<>();
		if (jsonParameters != null) {
			int jsonParametersLength = jsonParameters.length();
			int i = 0;
			for (; i < jsonParametersLength; i++) {
				g2.b_2 component = new g2.b_2(jsonParameters.getJSONObject(i));
				parameters.add(component);

			}
		}

		// optString yields an empty string for these two keys when they are missing.
		String componentId = mapping.optString("component_id");
		String activityName = mapping.optString("activity_name");
		g2.a_2 binding = new g2.a_2(event, method1, action, appVersion, paths1, parameters, componentId, pathType, activityName);
		return binding;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the throwable leaves unchanged, with no wrapping
		// and no checked-exception declaration.
		throw (T) thrown;
	}

    // Builds the chords of a measure; style 0 and 1 are fixed patterns, any other style picks one of two at random.
    public static ArrayList buildSegments(Measure measure, int chordType, int degree, Accidental accidental, int roll, int style) {
        // chosen starts as the given accidental and becomes NATURAL when that is NONE in the style
        // 1 and random branches.
        Accidental chosen = accidental;
        ArrayList empty = new ArrayList<>();
        Harmony harmony = new Harmony();
        harmony.type = chordType;
        int rootIndex = degree % 7;
        // The root comes from Harmony.ROOTS at degree modulo 7, so degree 7 maps to the same root
        // as degree 0.
        harmony.root = Harmony.ROOTS[rootIndex];
        harmony.accidental = accidental;
        int setting = AppSettings.value;
        NoteType quarterType = NoteType.QUARTER;
        Clef clef = Clef.F;
        Accidental natural = Accidental.NATURAL;
        Accidental none = Accidental.NONE;
        // Style 0 gives two quarter chords in voice 2: the bass note and the note four steps up
        // with its semitone target.
        if (style == 0) {
            ArrayList chords = new ArrayList<>();
            int pitch;
            // Same bass placement as in appendPhrase: degrees 0 to 2 gain 14 steps, the rest 7.
            if (degree < 3) {
                pitch = degree + 14;
            } else {
                pitch = degree + 7;
            }
            Accidental noteAccidental = accidental != none ? chosen : natural;
            // 6 semitones for type 4, 8 for type 3, 7 otherwise.
            int fifthSemitones = chordType == 4 ? 6 : chordType == 3 ? 8 : 7;
            NoteChord chord = new NoteChord();
            chord.noteType = quarterType;
            chord.voice = 2;
            chord.clef = clef;
            chords.add(chord);
            Note note = new Note((byte) pitch, noteAccidental);
            chord.notes.add(note);
            NoteChord fifth = AccompanimentHelper.a(chords, pitch, 4, note.staffPosition(clef), fifthSemitones, quarterType, null);
            fifth.voice = 2;
            AccompanimentHelper.f(chords, fifth.staffPosition(), measure);
            return chords;
        }
        NoteType eighthType = NoteType.EIGHTH;
        if (style == 1) {
            ArrayList chords = new ArrayList<>();
            int pitch;
            if (degree < 3) {
                pitch = degree + 14;
            } else {
                pitch = degree + 7;
            }
            if (accidental == none) {
                chosen = natural;
            }
            int fifthSemitones;
            if (chordType == 4) {
                fifthSemitones = 6;
            } else if (chordType == 3) {
                fifthSemitones = 8;
            } else {
                fifthSemitones = 7;
            }
            NoteChord noteInst = new NoteChord();
            noteInst.harmony = harmony;
            chords.add(noteInst);
            Note rootNote = new Note((byte) pitch, chosen);
            noteInst.notes.add(rootNote);
            int basePosition = rootNote.staffPosition(clef);
            // roll is compared with 90 the same way appendPhrase compares the measure number:
            // above it the pattern uses quarter block chords, otherwise eighth arpeggios.
            if (roll > 90) {
                noteInst.noteType = quarterType;
                noteInst.voice = 2;
                // Types 14 and 15 use a different upper chord: a note one or three steps up
                // targeting 2 or 5 semitones, plus the note four steps up.
                if (chordType != 14 && chordType != 15) {
                    NoteChord upper = new NoteChord();
                    upper.noteType = quarterType;
                    upper.voice = 2;
                    chords.add(upper);
                    Note fifth = new Note((byte) (pitch + 4), natural);
                    AccompanimentHelper.e(fifth, fifth.staffPosition(clef) - basePosition, fifthSemitones);
                    upper.notes.add(fifth);
                    Note top;
                    // Types 5, 6 and 7 take a top note six steps up targeting 10 or 11 semitones;
                    // other types take the note seven steps up with chosen.
                    if (chordType != 5 && chordType != 6 && chordType != 7) {
                        top = new Note((byte) (pitch + 7), chosen);
                        upper.notes.add(top);
                    } else {
                        top = new Note((byte) (pitch + 6), natural);
                        AccompanimentHelper.e(top, top.staffPosition(clef) - basePosition, chordType == 7 ? 11 : 10);
                        upper.notes.add(top);
                    }
                    AccompanimentHelper.f(chords, top.staffPosition(clef), measure);
                } else {
                    NoteChord upper = new NoteChord();
                    upper.noteType = quarterType;
                    upper.voice = 2;
                    chords.add(upper);
                    Note lower = new Note((byte) ((chordType == 14 ? 1 : 3) + pitch), natural);
                    AccompanimentHelper.e(lower, lower.staffPosition(clef) - basePosition, chordType != 14 ? 5 : 2);
                    upper.notes.add(lower);
                    Note top = new Note((byte) (pitch + 4), natural);
                    AccompanimentHelper.e(top, top.staffPosition(clef) - basePosition, fifthSemitones);
                    upper.notes.add(top);
                    AccompanimentHelper.f(chords, top.staffPosition(clef), measure);
                }
            } else {
                // Only the first chord's note type is set here; the added chords get theirs from
                // AccompanimentHelper.
                noteInst.noteType = eighthType;
                if (chordType != 14 && chordType != 15) {
                    AccompanimentHelper.a(chords, pitch, 4, basePosition, fifthSemitones, eighthType, null);
                    NoteChord sixthNote;
                    if (chordType != 5 && chordType != 6) {
                        if (chordType == 7) {
                            sixthNote = AccompanimentHelper.a(chords, pitch, 6, basePosition, 11, eighthType, null);
                        } else {
                            sixthNote = AccompanimentHelper.b(chords, pitch, chosen, eighthType, null);
                        }
                    } else {
                        sixthNote = AccompanimentHelper.a(chords, pitch, 6, basePosition, 10, eighthType, null);
                    }
                    AccompanimentHelper.f(chords, sixthNote.staffPosition(), measure);
                } else {
                    AccompanimentHelper.a(chords, pitch, chordType == 14 ? 1 : 3, basePosition, chordType == 14 ? 2 : 5, eighthType, null);
                    AccompanimentHelper.f(chords, AccompanimentHelper.a(chords, pitch, 4, basePosition, fifthSemitones, eighthType, null).staffPosition(), measure);
                }
            }
            // The pattern is repeated once without the harmony marking.
            ArrayList copies = new ArrayList<>();
            // Each chord is copied with the NoteChord copy constructor, so the second half can
            // drop its harmony without changing the first half.
            Iterator remainingIterator = new ArrayList<>(chords).iterator();
            while (remainingIterator.hasNext()) {
                Object next = remainingIterator.next();
                NoteChord part = (NoteChord) next;
                NoteChord chordCpy = new NoteChord(part);
                chordCpy.harmony = null;
                copies.add(chordCpy);
            }
            chords.addAll(copies);
            return chords;
        }
        // Types other than 5, 6 and 7 choose between two eighth patterns with equal odds.
        if (chordType != 5 && (chordType != 6 && chordType != 7)) {
            int choice = (int) (Math.random() * 2.0);
            if (choice != 0) {
                if (choice != 1) {
                    return empty;
                }
                ArrayList chords = new ArrayList<>();
                int pitch;
                if (degree < 3) {
                    pitch = degree + 14;
                } else {
                    pitch = degree + 7;
                }
                Accidental noteAccidental = natural;
                if (accidental != none) {
                    noteAccidental = chosen;
                }
                int fifthSemitones = chordType == 4 ? 6 : chordType == 3 ? 8 : 7;
                NoteChord chord = new NoteChord();
                chord.clef = clef;
                chord.noteType = eighthType;
                chord.harmony = harmony;
                chords.add(chord);
                Note note = new Note((byte) pitch, noteAccidental);
                chord.notes.add(note);
                int basePosition = note.staffPosition(clef);
                NoteChord fifth = AccompanimentHelper.a(chords, pitch, 4, basePosition, fifthSemitones, eighthType, null);
                NoteChord octave = AccompanimentHelper.b(chords, pitch, noteAccidental, eighthType, null);
                NoteChord top;
                // Types 1 to 4 add a chord nine steps up, targeting 15 semitones for types 2 and 4
                // and 16 otherwise; types 14 and 15 add one eight or ten steps up instead.
                if (chordType != 1 && chordType != 2 && chordType != 4 && chordType != 3) {
                    top = chordType != 14 && chordType != 15 ? null
                            : AccompanimentHelper.a(chords, pitch, chordType == 14 ? 8 : 10, basePosition, chordType == 14 ? 14 : 17,
                            eighthType, null);
                } else {
                    top = AccompanimentHelper.a(chords, pitch, 9, basePosition, chordType != 2 && chordType != 4 ? 16 : 15, eighthType,
                            null);
                }
                // The pattern closes with copies of the octave and then the fifth.
                chords.add(new NoteChord(octave));
                chords.add(new NoteChord(fifth));
                AccompanimentHelper.f(chords, top.staffPosition(), measure);
                return chords;
            }
            ArrayList chords = new ArrayList<>();
            int pitch;
            if (degree < 3) {
                pitch = degree + 14;
            } else {
                pitch = degree + 7;
            }
            Accidental noteAccidental = natural;
            if (accidental != none) {
                noteAccidental = chosen;
            }
            // 3 semitones for types 2, 4 and 6 and 4 for all others.
            int thirdSemitones = chordType != 2 && chordType != 4 && chordType != 6 ? 4 : 3;
            int fifthSemitones = chordType == 4 ? 6 : chordType == 3 ? 8 : 7;
            NoteChord chord = new NoteChord();
            chord.clef = clef;
            chord.noteType = eighthType;
            chord.harmony = harmony;
            chords.add(chord);
            Note note = new Note((byte) pitch, noteAccidental);
            chord.notes.add(note);
            int basePosition = note.staffPosition(clef);
            NoteChord third;
            NoteChord altered;
            // Types 1 to 7 get a third two steps up; types 14 and 15 get a note one or three steps
            // up instead.
            if (isKnownType(chordType)) {
                third = AccompanimentHelper.a(chords, pitch, 2, basePosition, thirdSemitones, eighthType, null);
                altered = null;
            } else if (chordType == 14 || chordType == 15) {
                altered = AccompanimentHelper.a(chords, pitch, chordType == 14 ? 1 : 3, basePosition, chordType == 14 ? 2 : 5, eighthType,
                        null);
                third = null;
            } else {
                third = null;
                altered = null;
            }
            NoteChord fifth = AccompanimentHelper.a(chords, pitch, 4, basePosition, fifthSemitones, eighthType, null);
            NoteChord octave = AccompanimentHelper.b(chords, pitch, noteAccidental, eighthType, null);
            chords.add(new NoteChord(fifth));
            // The closing copy repeats whichever of the third or the altered note was added.
            chords.add(new NoteChord(third == null ? altered : third));
            AccompanimentHelper.f(chords, octave.staffPosition(), measure);
            return chords;
        }
        // Types 5, 6 and 7 also choose between two patterns with equal odds.
        int choice = (int) (Math.random() * 2.0);
        if (choice == 0) {
            NoteChord altered = null;
            ArrayList chords = new ArrayList<>();
            int pitch;
            if (degree < 3) {
                pitch = degree + 14;
            } else {
                pitch = degree + 7;
            }
            if (accidental == none) {
                chosen = natural;
            }
            // Starts at 6 and is overwritten for every type but 4, giving the same values as the
            // one-line form used elsewhere.
            int fifthSemitones = 6;
            int thirdSemitones = chordType != 2 && chordType != 4 && chordType != 6 ? 4 : 3;
            if (chordType != 4) {
                fifthSemitones = chordType == 3 ? 8 : 7;
            }
            NoteChord chord = new NoteChord();
            chord.clef = clef;
            chord.noteType = eighthType;
            chord.harmony = harmony;
            chords.add(chord);
            Note note = new Note((byte) pitch, chosen);
            chord.notes.add(note);
            int basePosition = note.staffPosition(clef);
            NoteChord third;
            if (isKnownType(chordType)) {
                third = AccompanimentHelper.a(chords, pitch, 2, basePosition, thirdSemitones, eighthType, null);
            } else if (chordType != 14 && chordType != 15) {
                third = null;
            } else {
                altered = AccompanimentHelper.a(chords, pitch, chordType == 14 ? 1 : 3, basePosition, chordType == 14 ? 2 : 5, eighthType, null);
                third = null;
            }
            NoteChord fifth = AccompanimentHelper.a(chords, pitch, 4, basePosition, fifthSemitones, eighthType, null);
            // The chord six steps up targets 11 semitones for type 7 and 10 otherwise.
            NoteChord seventh = AccompanimentHelper.a(chords, pitch, 6, basePosition, chordType == 7 ? 11 : 10, eighthType, null);
            chords.add(new NoteChord(fifth));
            chords.add(new NoteChord(third == null ? altered : third));
            AccompanimentHelper.f(chords, seventh.staffPosition(), measure);
            return chords;
        }
        if (choice == 1) {
            ArrayList chords = new ArrayList<>();
            int pitch;
            if (degree < 3) {
                pitch = degree + 14;
            } else {
                pitch = degree + 7;
            }
            if (accidental == none) {
                chosen = natural;
            }
            int fifthSemitones = chordType == 4 ? 6 : chordType == 3 ? 8 : 7;
            NoteChord chord = new NoteChord();
            chord.clef = clef;
            chord.noteType = eighthType;
            chord.harmony = harmony;
            chords.add(chord);
            Note note = new Note((byte) pitch, chosen);
            chord.notes.add(note);
            int basePosition = note.staffPosition(clef);
            NoteChord fifth = AccompanimentHelper.a(chords, pitch, 4, basePosition, fifthSemitones, eighthType, null);
            NoteChord seventh = AccompanimentHelper.a(chords, pitch, 6, basePosition, chordType == 7 ? 11 : 10, eighthType, null);
            // This pattern adds the fifth, the seventh and the octave, then closes with copies of
            // the seventh and the fifth.
            NoteChord octave = AccompanimentHelper.b(chords, pitch, chosen, eighthType, null);
            chords.add(new NoteChord(seventh));
            chords.add(new NoteChord(fifth));
            AccompanimentHelper.f(chords, octave.staffPosition(), measure);
            return chords;
        }
        return empty;
    }

    /**
     * True exactly for types 1 to 7; 0, 14, 15 and every other value give false.
     */
    public static boolean isKnownType(int type) {
        return (type == 1 || type == 2 || type == 4 || type == 3 || type == 5 || type == 6 || type == 7);
    }
}
