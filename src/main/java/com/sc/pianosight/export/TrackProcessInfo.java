/*
 * Per-track working state for export. It holds the track, its clef, and the original and processed
 * note stop lists for both layers. It also holds lists marking which notes or note stops start and
 * stop ties, slurs (with up and down variants), glissandos, 8va and 8vb octave signs, and tuplet
 * groups from duplets to sextuplets.
 */
package com.sc.pianosight.export;

import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.SingleNote;

import java.util.List;

class TrackProcessInfo {
	NoteTrack track;
	List<NoteStop> processedNoteStops;
	List<NoteStop> processedNoteStops2;
	List<NoteStop> originalNoteStops;
	List<NoteStop> originalNoteStops2;

	List<SingleNote> startTies;
	List<SingleNote> stopTies;
	List<SingleNote> startSlurs;
	List<SingleNote> stopSlurs;
	List<SingleNote> startSlurTypesDown;
	List<SingleNote> startSlurTypesUp;
	List<SingleNote> stopSlurTypesDown;
	List<SingleNote> stopSlurTypesUp;
	List<NoteStop> stopGlissandos;

	List<NoteStop> startOctaveSigns8va;
	List<NoteStop> startOctaveSigns8vb;
	List<NoteStop> stopOctaveSigns8vb;
	List<NoteStop> stopOctaveSigns8va;

	Clef clef;

	List<NoteStop> startTriplets;
	List<NoteStop> stopTriplets;
	List<NoteStop> startQuadruplets;
	List<NoteStop> stopQuadruplets;
	List<NoteStop> startQuintuplets;
	List<NoteStop> stopQuintuplets;
	List<NoteStop> startSextuplets;
	List<NoteStop> stopSextuplets;
	List<NoteStop> startDuplets;
	List<NoteStop> stopDuplets;
}
