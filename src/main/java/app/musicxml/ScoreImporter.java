/*
 * Reads songs from two XML layouts and from zip archives into the Score model, writes a zip backup
 * of the app's song files, and converts accidentals, clefs and key signatures to and from short
 * text codes. parseSong reads the long-named layout; when it meets an ss element it rewinds the
 * reader and hands it to parseLegacySong, which reads the compact layout. Both walk start tags in
 * document order and keep the current track, measure, main chord and grace chord as local state,
 * so a header, then a track, then measures, chords and notes must arrive in that order. The header
 * also sets a static seed that later note elements use to turn an encoded attribute into a pitch
 * index, so every parse shares those fields. readBackupArchive and restoreBackup load each zip
 * entry through SongLibrary, and readSongFromArchive returns the first titled score that
 * MusicXmlParser yields.
 */
package app.musicxml;

import app.midi.AppSettings;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Articulation;
import app.notation.Clef;
import app.notation.Dynamics;
import app.notation.GradualChange;
import app.notation.Harmony;
import app.notation.InstrumentTables;
import app.notation.KeySignature;
import app.notation.Measure;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.NoteType;
import app.notation.OctaveSign;
import app.notation.OrnamentType;
import app.notation.Placement;
import app.notation.RhythmValue;
import app.notation.Score;
import app.notation.SlurType;
import app.notation.Staff;
import app.util.AssetHelper;

import com.sc.pianosight.persistence.SBKSongsLoadingResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class ScoreImporter {
	
	/**
	 * Per-song seeds: parseLegacySong writes layoutSeed and parseSong writes layoutSeedAlt when
	 * the song header is read, and each reads its own seed back when it decodes note pitches.
	 * Because they are static, every parse in the process shares them, and a note read before any
	 * header uses whatever seed an earlier parse left.
	 */
	public static int layoutSeed, layoutSeedAlt;

	/**
	 * Lookup tables for parseLegacySong's pitch decoding, one per remainder of layoutSeed modulo
	 * 5: remainder 0 searches pitchMapNatural, 1 pitchMapFlat, 2 pitchMapSharp, 3
	 * pitchMapDoubleFlat and 4 pitchMapDoubleSharp. The loops read positions 0 to 28 of the chosen
	 * table.
	 */
	public static final int pitchMapNatural[] = new int[] {};
	public static final int pitchMapFlat[] = new int[] {};
	public static final int pitchMapSharp[] = new int[] {};
	public static final int pitchMapDoubleFlat[] = new int[] {};
	public static final int pitchMapDoubleSharp[] = new int[] {};

	/**
	 * Chord kind names as they appear in the compact layout; a match at position i yields
	 * Harmony.KIND_ORDER[i], so inserting or reordering names here shifts every kind read after
	 * that point.
	 */
	public static final String chordTypeNames[] = new String[] { "major", "minor", "augmented", "diminished",
			"dominant", "minor-seventh", "major-seventh", "diminished-seventh", "augmented-seventh", "half-diminished",
			"major-minor", "major-sixth", "minor-sixth", "dominant-ninth",
			"minor-ninth", "major-ninth", "dominant-11th",
			"major-11th", "minor-11th", "dominant-13th", "major-13th",
			"minor-13th", "suspended-second", "suspended-fourth" };

	/**
	 * The same five-way tables as the pitchMap arrays, searched by parseSong with layoutSeedAlt
	 * instead of layoutSeed.
	 */
	public static final int notePitchMapNatural[] = new int[] {};
	public static final int notePitchMapFlat[] = new int[] {};
	public static final int notePitchMapSharp[] = new int[] {};
	public static final int notePitchMapDoubleFlat[] = new int[] {};
	public static final int notePitchMapDoubleSharp[] = new int[] {};
	/**
	 * Holds the same names in the same order as chordTypeNames, and parseSong indexes
	 * Harmony.KIND_ORDER with its positions in the same way.
	 */
	public static final String chordTypeNamesAlt[] = new String[] { "major", "minor", "augmented", "diminished",
		"dominant", "minor-seventh", "major-seventh", "diminished-seventh", "augmented-seventh", "half-diminished",
		"major-minor", "major-sixth", "minor-sixth", "dominant-ninth",
		"minor-ninth", "major-ninth", "dominant-11th",
		"major-11th", "minor-11th", "dominant-13th", "major-13th",
		"minor-13th", "suspended-second", "suspended-fourth" };

	/**
	 * Maps the accidental words written by accidentalToString back to Accidental; any other word
	 * gives NONE. Switching on a String throws NullPointerException when the text is null, so
	 * callers must pass a value.
	 */
	public static Accidental parseAccidental(String accidentalText) {
		Accidental acc;
		
		switch (accidentalText) {
		case "none":
			acc = Accidental.NONE;
			break;
		case "sharp":
			acc = Accidental.SHARP;
			break;
		case "flat":
			acc = Accidental.FLAT;
			break;
		case "natural":
			acc = Accidental.NATURAL;
			break;
		case "double_sharp":
			acc = Accidental.DOUBLE_SHARP;
			break;
		case "double_flat":
			acc = Accidental.DOUBLE_FLAT;
			break;
		default:
			acc = Accidental.NONE;
			break;
		}
		
		return acc;
	}
	
	/**
	 * Switches on the enum's declaration position rather than its constants, so the words produced
	 * depend on the order of Accidental; with that order they match the words parseAccidental
	 * accepts. Positions past 5 give an empty string.
	 */
	public static String accidentalToString(Accidental accidental) {
		String text;
		
		switch (accidental.ordinal()) {
		case 0:
			text = "sharp";
			break;
		case 1:
			text = "flat";
			break;
		case 2:
			text = "natural";
			break;
		case 3:
			text = "none";
			break;
		case 4:
			text = "double_flat";
			break;
		case 5:
			text = "double_sharp";
			break;
		default:
			text = "";
			break;
		}
		
		return text;
	}

	/**
	 * Gives the clef codes that the parsers' clef switches read (NEUTRAL, C, F, and anything else
	 * as G); like accidentalToString it depends on Clef's declaration order.
	 */
	public static String clefToString(Clef clef) {
		switch (clef.ordinal()) {
		case 0:
			return "G";
		case 1:
			return "F";
		case 2:
			return "C";
		case 3:
			return "NEUTRAL";
		default:
			return "";
		}
	}

	/**
	 * Writes every plain file directly inside the app's Program Data folder into one zip, each
	 * file becoming an entry named by its file name alone, so subfolders are left out and the
	 * archive has no directory levels.
	 */
	public static void writeBackupZip(OutputStream outStream){
		int BUFFER = 2048;
		try {
			byte data[] = new byte[BUFFER];

			ZipOutputStream out = new ZipOutputStream(outStream);

			// The folder sits under the Android context's private files directory, read from the
			// static AppSettings.appContext, which must already be set.
			String source = AppSettings.appContext.getFilesDir().getPath() + "/Program Data";
			File folder = new File(source);
			// File.listFiles returns null when the folder does not exist or cannot be listed, so
			// the folder must be present before this runs.
			File[] files = folder.listFiles();

			for (int i = 0; i < files.length; i++) {
				// Directories are skipped because an entry is written for files only; their
				// contents are not descended into.
				if (files[i].isDirectory()) continue;
				try (FileInputStream fi = new FileInputStream(files[i])) {
					// Two files with the same name cannot occur in one folder, so entry names here
					// stay unique.
					ZipEntry entry = new ZipEntry(files[i].getName());
					out.putNextEntry(entry);

					int count;
					// Copies in 2048-byte chunks; read returns -1 at end of file, and the > 0 test
					// also ends the loop on that value.
					while ((count = fi.read(data)) > 0) {
						out.write(data, 0, count);
					}

					out.closeEntry();
				}
			}
			// Closing the ZipOutputStream writes the archive's central directory and also closes
			// outStream, so the caller must not write to it afterwards.
			out.close();
		} catch (IOException e) {
			// The caller reports the failure; a partial backup is no backup.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Appends a local-time stamp to a name: "Minuet" becomes "Minuet (imported " plus the current
	 * time in yyyy-MM-dd HH:mm:ss form plus ")", passed in that order to AssetHelper.join.
	 */
	public static String withImportStamp(String entry) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String ts = df.format(new Date());
		return AssetHelper.join(entry, " (imported ", ts, ")");
	}

	/**
	 * Builds a Score from the compact layout with an XML pull parser, reacting to start tags only,
	 * except for the end tag that closes a grace chord. Several attributes are read without a null
	 * check (tempo, tone, clef, transposing-semitone, cl, te, to, and ba when bn is present), so a
	 * file missing one of them ends in an exception rather than a default.
	 */
	public static Score parseLegacySong(BufferedReader stream) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		Score song;
		Measure currentMeasure;
		Staff currentTrack;
		NoteChord currentNoteChord;
		NoteChord mainNoteChord;
		NoteChord graceNoteChord;

		// The clef in force while reading; it starts as G, is not reset when a new track begins,
		// and is changed both by measure clefs and by a chord's own cl attribute.
		Clef currentClef = Clef.G;

		song = new Score();
		currentMeasure = null;
		currentTrack = null;
		currentNoteChord = null;
		mainNoteChord = null;
		graceNoteChord = null;

		song.layout = new Placement();
		parser.setInput(stream);
		int eventType = parser.getEventType();
		Clef clef;
		String attributeValue;
		// Each pass handles the current event and then advances with parser.next(); a readText
		// call inside a branch has already moved the parser to that element's end tag, which the
		// loop then steps past without handling.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				// The song header; it must come before any note so that layoutSeed is set when
				// pitches are decoded.
				if ("ss".equals(name)) {
					song.version = parser.getAttributeValue(null, "version");
					// The name is also used for the seed below: song.title.length() throws
					// NullPointerException when the name attribute is absent.
					song.title = parser.getAttributeValue(null, "name");
					song.genre = parser.getAttributeValue(null, "genre");
					String composerNote = parser.getAttributeValue(null, "composer-note");
					if (composerNote == null)
						composerNote = "";
					song.composerNote = composerNote;
					// Short.parseShort throws NumberFormatException on a missing or non-numeric
					// tempo; the value also feeds the seed, and a tempo plus title length of zero
					// would make the later pitch division throw ArithmeticException.
					song.tempo = Short.parseShort(parser.getAttributeValue(null, "tempo"));
					song.showTrackNames = Boolean.parseBoolean(parser.getAttributeValue(null, "show-track-names"));
					String showTempoText = parser.getAttributeValue(null, "show-tempo");
					// show-tempo defaults to true only when the attribute is absent; any present
					// value other than "true" (ignoring case) gives false.
					song.showTempo = showTempoText == null ? true : Boolean.parseBoolean(showTempoText);
					song.staffSplitting = Boolean.parseBoolean(parser.getAttributeValue(null, "staff-splitting"));
					song.useConcertPitch = Boolean.parseBoolean(parser.getAttributeValue(null, "use-concert-pitch"));
					song.usePickupMeasure = Boolean.parseBoolean(parser.getAttributeValue(null, "use-pickup-measure"));
					song.keySignature = parseKeyFromLetter(parser.getAttributeValue(null, "tone"));
					attributeValue = parser.getAttributeValue(null, "video");
					if(attributeValue != null)
						song.videoUrl = attributeValue;

					// seed for decoding the note pitches
					layoutSeed = song.tempo + song.title.length();
				} else if ("extra-info".equals(name)) { 
					// extra-info and composer-note take the element's text, and the composer-note
					// element overrides the header attribute of the same name.
					song.extraInfo = readText(parser);
				} else if ("composer-note".equals(name)) { 
					song.composerNote = readText(parser);
				} else if ("lf".equals(name)) {
					// The layout sizes lf, cf, ssz, sh, qn and nsp are element texts parsed as
					// floats; an empty element gives "" from readText and Float.parseFloat throws
					// on it.
					String attText = readText(parser);
					song.layout.lyricFontSize = Float.parseFloat(attText);
				} else if ("cf".equals(name)) {
					String attText = readText(parser);
					song.layout.chordFontSize = Float.parseFloat(attText);
				} else if ("ssz".equals(name)) {
					String attText = readText(parser);
					song.layout.staffSize = Float.parseFloat(attText);
				} else if ("sh".equals(name)) {
					String attText = readText(parser);
					song.layout.staffHeight = Float.parseFloat(attText);
				} else if ("qn".equals(name)) {
					String attText = readText(parser);
					song.layout.quarterNoteSpace = Float.parseFloat(attText);
				} else if ("nsp".equals(name)) {
					String attText = readText(parser);
					song.layout.noteSpace = Float.parseFloat(attText);
				} else if ("ts".equals(name)) {
					// A c attribute takes precedence; only when it is absent is the v attribute
					// used, each passed to RhythmValue with its own tag letter.
					String notation = parser.getAttributeValue(null, "c");
					RhythmValue timeSignature;
					if (notation != null)
						timeSignature = new RhythmValue("c", notation);
					else
						timeSignature = new RhythmValue("v", parser.getAttributeValue(null, "v"));
					// currentMeasure is never reset to null when a new track starts, so only a ts
					// that comes before the first measure of the whole song sets the song-wide
					// value; later ones go to the most recent measure.
					if (currentMeasure == null)
						song.timeSignature = timeSignature;		// whole score
					else
						currentMeasure.timeSignature = timeSignature;
				} else if ("pickup-time-signature".equals(name)) {
					// The casts to byte keep the low eight bits, so values above 127 wrap to
					// negative numbers.
					byte beats = (byte) Integer.parseInt(parser.getAttributeValue(null, "numerator"));
					byte lengthType = (byte) Integer.parseInt(parser.getAttributeValue(null, "denominator"));
					song.pickupTimeSignature = new RhythmValue(beats, lengthType);
				} else if ("bts".equals(name)) {
					String notation = parser.getAttributeValue(null, "c");
					RhythmValue beamingTimeSignature;
					if (notation != null)
						beamingTimeSignature = new RhythmValue("c", notation);
					else
						beamingTimeSignature = new RhythmValue("v", parser.getAttributeValue(null, "v"));
					if (currentMeasure == null)
						song.layout.beamingTimeSignature = beamingTimeSignature;		// whole score
					else
						currentMeasure.beamingTimeSignature = beamingTimeSignature;
				} else if ("tt".equals(name)) {
					// Starts a new staff and makes it current; measures that follow are appended
					// to it until the next tt.
					currentTrack = new Staff();
					song.tracks.add(currentTrack);
					attributeValue = parser.getAttributeValue(null, "clef");
					// Unlike a missing value, any unrecognised clef code including "G" falls to
					// Clef.G; a missing clef attribute throws NullPointerException in the switch.
					switch (attributeValue) {
					case "NEUTRAL":
						clef = Clef.NEUTRAL;
						break;
					case "C":
						clef = Clef.C;
						break;
					case "F":
						clef = Clef.F;
						break;
					default:
						clef = Clef.G;
						break;
					}
					currentTrack.clef = clef;
					String instrumentID = parser.getAttributeValue(null, "instrument-id");
					// A non-empty numeric instrument-id wins; otherwise the instrument is looked
					// up by the instrument attribute's name.
					if (instrumentID != null && instrumentID.length() > 0)
						currentTrack.instrument = InstrumentTables.instrumentByCode(Integer.parseInt(instrumentID));
					else
						currentTrack.instrument = InstrumentTables.instrumentByName(parser.getAttributeValue(null, "instrument"));	// fall back to the instrument's name
					currentTrack.keySignature = parseKeyFromLetter(parser.getAttributeValue(null, "tone"));
					currentTrack.locked = Boolean.parseBoolean(parser.getAttributeValue(null, "is-accompany"));
					currentTrack.twoLayerMode = Boolean.parseBoolean(parser.getAttributeValue(null, "two-layer-mode"));
					currentTrack.splitToAccompany = Boolean.parseBoolean(parser.getAttributeValue(null, "split-to-accompany"));
					// Integer.parseInt throws when transposing-semitone is missing, so every track
					// element must carry it.
					currentTrack.transposingSemitone = Integer.parseInt(parser.getAttributeValue(null, "transposing-semitone"));
					// The placement of chords later tests midiProgram against -1 to tell a plain
					// staff from a MIDI track, so setting midi-program here sends all of this
					// track's chords to elements instead of measures.
					attributeValue = parser.getAttributeValue(null, "midi-program");
					if(attributeValue != null) {	// MIDI track: note chords go to the element list
						currentTrack.midiProgram = Integer.parseInt(attributeValue);
						currentTrack.elements = new ArrayList<>();
					}
				}
				// Kept as a separate if rather than another else-if; no name can match both
				// chains, so the effect is the same.
				if ("m".equals(name)) {
					currentMeasure = new Measure();
					attributeValue = parser.getAttributeValue(null, "cl");
					switch (attributeValue) {
					case "NEUTRAL":
						clef = Clef.NEUTRAL;
						break;
					case "C":
						clef = Clef.C;
						break;
					case "F":
						clef = Clef.F;
						break;
					default:
						clef = Clef.G;
						break;
					}
					// When a measure's clef differs from the clef in force, the previous bar of
					// the current track is flagged so its end shows the change; for the first bar
					// of a track there is no previous bar and only currentClef is updated.
					if (clef != currentClef) {
						// clef changed: flag a measure of the track
						ArrayList<Measure> bars = currentTrack.bars;
						// Requires a track: an m element before any tt makes currentTrack null and
						// this line throws.
						if (bars.size() > 0)
							((Measure) AssetHelper.fromEnd(bars, 1)).clefChangesNext = true;
						currentClef = clef;
					}
					currentTrack.bars.add(currentMeasure);
					currentMeasure.clef = clef;
					currentMeasure.keySignature = parseKeyFromLetter(parser.getAttributeValue(null, "to"));
					// te, to and cl are all required here: Short.parseShort and the switches throw
					// on null.
					currentMeasure.tempo = Short.parseShort(parser.getAttributeValue(null, "te"));
					currentMeasure.text = parser.getAttributeValue(null, "marker");
					currentMeasure.repeatStart = Boolean.parseBoolean(parser.getAttributeValue(null, "rb"));
					currentMeasure.repeatEnd = Boolean.parseBoolean(parser.getAttributeValue(null, "re"));
					// Jump codes: no attribute or an unknown word gives 1; segno 2, coda 3, to
					// coda 4, fine 5, da capo 6, da segno 7, DC al fine 8, DS al fine 9, DC al
					// coda 10, DS al coda 11. Matching is case-sensitive.
					int repeatMark = 1;
					attributeValue = parser.getAttributeValue(null, "rd");
					if (attributeValue != null)
						switch (attributeValue) {
						case "segno":
							repeatMark = 2;
							break;
						case "coda":
							repeatMark = 3;
							break;
						case "to coda":
							repeatMark = 4;
							break;
						case "da capo":
							repeatMark = 6;
							break;
						case "da segno":
							repeatMark = 7;
							break;
						case "fine":
							repeatMark = 5;
							break;
						case "DC al fine":
							repeatMark = 8;
							break;
						case "DS al fine":
							repeatMark = 9;
							break;
						case "DC al coda":
							repeatMark = 10;
							break;
						case "DS al coda":
							repeatMark = 11;
							break;
						}
					currentMeasure.jump = repeatMark;
					// Volta codes: first gives 2, second gives 3, anything else or no attribute
					// gives 1.
					int volta = 1;
					attributeValue = parser.getAttributeValue(null, "en");
					if (attributeValue != null)
						if (attributeValue.equals("first"))
							volta = 2;
						else if (attributeValue.equals("second"))
							volta = 3;
					currentMeasure.ending = volta;
					// Barline codes: double gives 2, final gives 3, otherwise 1.
					int barLine = 1;
					attributeValue = parser.getAttributeValue(null, "bl");
					if (attributeValue != null)
						if (attributeValue.equals("double"))
							barLine = 2;
						else if (attributeValue.equals("final"))
							barLine = 3;
					currentMeasure.barline = barLine;
				} else if ("s".equals(name)) {
					// A note chord; the attributes below fill it and the block at its end places
					// it in the score.
					currentNoteChord = new NoteChord();
					// A cl attribute changes the clef in force for this and every later chord and
					// marks this chord as showing the clef.
					if (parser.getAttributeValue(null, "cl") != null) {
						attributeValue = parser.getAttributeValue(null, "cl");
						switch (attributeValue) {
						case "NEUTRAL":
							currentClef = Clef.NEUTRAL;
							break;
						case "C":
							currentClef = Clef.C;
							break;
						case "F":
							currentClef = Clef.F;
							break;
						default:
							currentClef = Clef.G;
							break;
						}
						currentNoteChord.clefVisible = true;
					}
					currentNoteChord.clef = currentClef;
					attributeValue = parser.getAttributeValue(null, "la");
					// No la attribute means voice 1; Byte.parseByte throws on a non-numeric value.
					if (attributeValue == null)
						currentNoteChord.voice = 1;
					else
						currentNoteChord.voice = Byte.parseByte(attributeValue);
					// With no t attribute the duration keeps the NoteChord default; a present but
					// unrecognised code gives QUARTER.
					attributeValue = parser.getAttributeValue(null, "t");
					if (attributeValue != null) {
						NoteType dur = NoteType.QUARTER;
						switch (attributeValue) {
						case "w":
							dur = NoteType.WHOLE;
							break;
						case "h":
							dur = NoteType.HALF;
							break;
						case "e":
							dur = NoteType.EIGHTH;
							break;
						case "s":
							dur = NoteType.SIXTEENTH;
							break;
						case "3":
							dur = NoteType.T32TH;
							break;
						case "6":
							dur = NoteType.S64TH;
							break;
						}
						currentNoteChord.duration = dur;
					}
					// Boolean.parseBoolean treats a missing attribute as false, so these flags are
					// off unless written as "true"; note that the triplet attribute sets slashed.
					currentNoteChord.cueNote = Boolean.parseBoolean(parser.getAttributeValue(null, "half-added"));
					currentNoteChord.sloped = Boolean.parseBoolean(parser.getAttributeValue(null, "sl"));
					currentNoteChord.slashed = Boolean.parseBoolean(parser.getAttributeValue(null, "triplet"));
					currentNoteChord.grace = Boolean.parseBoolean(parser.getAttributeValue(null, "gr"));
					// Dot codes: single gives 2, double gives 3, anything else 1; equalsIgnoreCase
					// on a literal is null-safe, so a missing attribute also gives 1.
					String aux = parser.getAttributeValue(null, "dt");
					currentNoteChord.dotCount = "single".equalsIgnoreCase(aux) ? 2
							: ("double".equalsIgnoreCase(aux) ? 3 : 1);

					// Tuplet codes: triplet 2, duplet 3, quadruplet 4, quintuplet 5, sextuplet 6,
					// otherwise 1.
					aux = parser.getAttributeValue(null, "tt");
					currentNoteChord.tupletType = "triplet".equalsIgnoreCase(aux) ? 2
							: ("duplet".equalsIgnoreCase(aux) ? 3
							: ("quadruplet".equalsIgnoreCase(aux) ? 4
							: ("quintuplet".equalsIgnoreCase(aux) ? 5
							: ("sextuplet".equalsIgnoreCase(aux) ? 6
							: 1))));

					aux = parser.getAttributeValue(null, "d");
					currentNoteChord.dynamics = ("ppp".equalsIgnoreCase(aux) ? Dynamics.PPP
							: "pp".equalsIgnoreCase(aux) ? Dynamics.PP
							: "p".equalsIgnoreCase(aux) ? Dynamics.P
							: "mp".equalsIgnoreCase(aux) ? Dynamics.MP
							: "mf".equalsIgnoreCase(aux) ? Dynamics.MF
							: "f".equalsIgnoreCase(aux) ? Dynamics.F
							: "ff".equalsIgnoreCase(aux) ? Dynamics.FF
							: "fff".equalsIgnoreCase(aux) ? Dynamics.FFF
							: "sf".equalsIgnoreCase(aux) ? Dynamics.SF : Dynamics.DYNAMICS_NONE);

					// Only the start words set gradualChange; the end words map to
					// GRADUAL_CHANGE_NONE here and are carried instead by the gcs attribute below.
					aux = parser.getAttributeValue(null, "gc");
					currentNoteChord.gradualChange = "crescendo-start".equalsIgnoreCase(aux) ? GradualChange.CRESCENDO_START 
							: ("crescendo-end".equalsIgnoreCase(aux) ? GradualChange.GRADUAL_CHANGE_NONE
							: ("diminuendo-start".equalsIgnoreCase(aux) ? GradualChange.DIMINUENDO_START
							: ("diminuendo-end".equalsIgnoreCase(aux) ? GradualChange.GRADUAL_CHANGE_NONE
							: GradualChange.GRADUAL_CHANGE_NONE)));
					// End-of-change codes: crescendo-end gives 2, diminuendo-end gives 3,
					// otherwise 1.
					aux = parser.getAttributeValue(null, "gcs");
					currentNoteChord.gradualChangeEnd = "crescendo-end".equalsIgnoreCase(aux)
							? 2 : ("diminuendo-end".equalsIgnoreCase(aux)
							? 3 : 1);

					aux = parser.getAttributeValue(null, "os");
					currentNoteChord.octaveShift = "8va".equalsIgnoreCase(aux) ? OctaveSign.O8VA
							: ("8vb".equalsIgnoreCase(aux) ? OctaveSign.O8VB : OctaveSign.OCTAVE_SIGN_NONE);

					aux = parser.getAttributeValue(null, "or");
					currentNoteChord.ornament = "regular-turn".equalsIgnoreCase(aux) ? OrnamentType.REGULAR_TURN
							: ("inverted-turn".equalsIgnoreCase(aux) ? OrnamentType.INVERTED_TURN
							: ("upper-mordent".equalsIgnoreCase(aux) ? OrnamentType.UPPER_MORDENT
							: ("lower-mordent".equalsIgnoreCase(aux) ? OrnamentType.LOWER_MORDENT
							: ("trill".equalsIgnoreCase(aux) ? OrnamentType.TRILL
							: ("portamento".equalsIgnoreCase(aux) ? OrnamentType.PORTAMENTO
							: ("glissando".equalsIgnoreCase(aux) ? OrnamentType.GLISSANDO
							: ("arpeggio".equalsIgnoreCase(aux) ? OrnamentType.ARPEGGIO
							: ("tremolo".equalsIgnoreCase(aux) ? OrnamentType.TREMOLO
							: ("connected-tremolo".equalsIgnoreCase(aux) ? OrnamentType.CONNECTED_TREMOLO
							: OrnamentType.ORNAMENT_NONE)))))))));
					currentNoteChord.comment = parser.getAttributeValue(null, "comment");
					aux = parser.getAttributeValue(null, "slt");
					// This layout also accepts slur-both; parseSong does not.
					currentNoteChord.slurType = "slur-start".equalsIgnoreCase(aux) ? SlurType.SLUR_START
							: ("slur-end".equalsIgnoreCase(aux) ? SlurType.SLUR_END
							: ("slur-both".equalsIgnoreCase(aux) ? SlurType.SLUR_BOTH : SlurType.SLUR_NONE));
					
					// Grace kind codes: acci gives 2, appo gives 3, otherwise 1.
					aux = parser.getAttributeValue(null, "gnt");
					currentNoteChord.graceType = "acci".equalsIgnoreCase(aux) ? 2
							: ("appo".equalsIgnoreCase(aux) ? 3 : 1);
					
					// Pedal codes: mark-start 2, mark-stop 3, line-start 4, line-stop 5, otherwise
					// 1.
					aux = parser.getAttributeValue(null, "pt");
					currentNoteChord.pedalType = "line-start".equalsIgnoreCase(aux) ? 4
							: ("line-stop".equalsIgnoreCase(aux) ? 5
							: ("mark-start".equalsIgnoreCase(aux) ? 2
							: ("mark-stop".equalsIgnoreCase(aux) ? 3 : 1)));
					
					// Optional start offset and length overrides; when absent the fields keep
					// their NoteChord defaults.
					attributeValue = parser.getAttributeValue(null, "n1fs");
					if(attributeValue != null)
						currentNoteChord.firstNoteShift = Integer.parseInt(attributeValue);

					attributeValue = parser.getAttributeValue(null, "d1");
					if (attributeValue != null)
						currentNoteChord.cachedLength = Short.parseShort(attributeValue);
					
					// A non-grace chord goes to its measure on a plain staff or to the track's
					// element list on a MIDI track, and then becomes the chord that later notes,
					// grace chords, lyrics, chord symbols and articulations attach to.
					if (!currentNoteChord.grace) {
						if(currentTrack.midiProgram == -1) {	// plain staff
							// Voice 1 chords go to measure.notes and chords of any other voice go
							// to measure.graceNotes; only here is the measure back-reference set,
							// so chords on MIDI tracks have none.
							if (currentNoteChord.voice == 1)
								currentMeasure.notes.add(currentNoteChord);
							else
								currentMeasure.graceNotes.add(currentNoteChord);
							currentNoteChord.measure = currentMeasure;
						} else
							currentTrack.elements.add(currentNoteChord);	// MIDI track
						mainNoteChord = currentNoteChord;
					} else {
						// A grace chord needs an earlier non-grace chord to attach to; it also
						// becomes the target of following notes until a grace-note end tag clears
						// it, and a later non-grace chord does not clear it.
						mainNoteChord.graceNotes.add(currentNoteChord);
						graceNoteChord = currentNoteChord;
					}
				} else if ("n".equals(name)) {
					// A single note of the chord; its pitch can come from an encoded attribute and
					// then be overwritten by the d attribute below.
					Note note = new Note();
					attributeValue = parser.getAttributeValue(null, "");
					if (attributeValue != null) {
						// encoded pitch, decoded with the seed of the song
						int index = Integer.parseInt(attributeValue);
						// Decoding: with tempo 120 and a five-letter title the seed is 125, so mod
						// is 0 (the natural table), delta is 125 % 23 = 10, and an encoded 1260
						// becomes (1260 - 10) / 125 = 10 by integer division.
						int mod = layoutSeed % 5;
						int delta = layoutSeed % 23;
						index = (index - delta) / layoutSeed;
						// A quotient of 50 skips the table search and is stored as is; for any
						// other quotient the table chosen by mod is searched and, on a match, the
						// matching position replaces it.
						if (index != 50)
							switch (mod) {
							case 0:
								for (int i = 0; i < 29; i++)
									if (index == pitchMapNatural[i]) {
										index = i;
										break;
									}
								break;
							case 1:
								for (int i = 0; i < 29; i++)
									if (index == pitchMapFlat[i]) {
										index = i;
										break;
									}
								break;
							case 2:
								for (int i = 0; i < 29; i++)
									if (index == pitchMapSharp[i]) {
										index = i;
										break;
									}
								break;
							case 3:
								for (int i = 0; i < 29; i++)
									if (index == pitchMapDoubleFlat[i]) {
										index = i;
										break;
									}
								break;
							case 4:
								for (int i = 0; i < 29; i++)
									if (index == pitchMapDoubleSharp[i]) {
										index = i;
										break;
									}
								break;
							}
						// The cast keeps only the low eight bits of the result.
						note.pitch = (byte) index;
					}
					attributeValue = parser.getAttributeValue(null, "oi");
					if (attributeValue != null)
						note.originalIndex = Integer.parseInt(attributeValue);
					// The d attribute may carry a fingering after the first comma; the part before
					// it is the pitch code.
					attributeValue = parser.getAttributeValue(null, "d");
					if (attributeValue != null) {
						if (attributeValue.contains(",")) {
							int offset = attributeValue.indexOf(",");
							String fingerText = attributeValue.substring(offset + 1);
							attributeValue = attributeValue.substring(0, offset);
							note.finger = fingerText;
						}
						
						// A one-character code is a note name: its position in Note.NAMES
						// (searched over 52 entries) becomes the pitch, and the accidental is
						// always NONE.
						if (attributeValue.length() == 1) {
                            // string for diatonic pitches
                            note.pitch = -1;

                            for (int i = 0; i < 52; i++) {
                                if (Note.NAMES[i].equals(attributeValue)) {
                                    note.pitch = (byte) i;
                                    break;
                                }
                            }

                            // Names not in Note.NAMES are tried against the seven Note.LOW_NAMES,
                            // giving pitches -7 to -1; a name in neither list leaves the pitch at
                            // -1.
                            if (note.pitch == -1) {
                                // try diatonic
                                for (int i = 0; i < 7; i++)
                                    if (Note.LOW_NAMES[i].equals(attributeValue)) {
                                        note.pitch = (byte) (i - 7);
                                        break;
                                    }
                            }
                            note.accidental = Accidental.NONE;
                        } else {
							// Longer codes are hexadecimal: "3A" is 58, giving pitch 58 / 5 - 10 =
							// 1 and remainder 3, so DOUBLE_SHARP. Remainders 0 to 4 give sharp,
							// flat, natural, double sharp and double flat, an order unlike
							// accidentalToString's.
							int index = Integer.parseInt(attributeValue, 16);
							note.pitch = (byte) (index / 5 - 10);
							switch (index % 5) {
							case 0:
								note.accidental = Accidental.SHARP;
								break;
							case 1:
								note.accidental = Accidental.FLAT;
								break;
							case 2:
								note.accidental = Accidental.NATURAL;
								break;
							case 3:
								note.accidental = Accidental.DOUBLE_SHARP;
								break;
							case 4:
								note.accidental = Accidental.DOUBLE_FLAT;
								break;
							}
						}
					}
					// Notes go to the open grace chord when there is one; otherwise to the main
					// chord, which must already exist.
					if (graceNoteChord == null)
						mainNoteChord.notes.add(note);
					else
						graceNoteChord.notes.add(note);
				} else if ("lyric".equals(name)) {
					// Lyrics, chord symbols and articulations always attach to the main chord,
					// even while a grace chord is open.
					String lyric = readText(parser);
					mainNoteChord.lyrics.add(lyric);
				} else if ("ch".equals(name)) {
					// A chord symbol from attribute codes; the result replaces any symbol the main
					// chord already had.
					Harmony harmony = new Harmony();
					harmony.rootStep = parser.getAttributeValue(null, "rn");
					attributeValue = parser.getAttributeValue(null, "ra");
					// Same word mapping as parseAccidental, but a missing ra gives NONE instead of
					// throwing.
					if (attributeValue == null)
						harmony.rootAlter = Accidental.NONE;
					else
						if("sharp".equals(attributeValue))
							harmony.rootAlter = Accidental.SHARP;
						else if("flat".equals(attributeValue))
							harmony.rootAlter = Accidental.FLAT;
						else if("natural".equals(attributeValue))
							harmony.rootAlter = Accidental.NATURAL;
						else if("double_sharp".equals(attributeValue))
							harmony.rootAlter = Accidental.DOUBLE_SHARP;
						else if("double_flat".equals(attributeValue))
							harmony.rootAlter = Accidental.DOUBLE_FLAT;
						else harmony.rootAlter = Accidental.NONE;
					// The presence of a9 alone sets add9, whatever its value.
					attributeValue = parser.getAttributeValue(null, "a9");
					if (attributeValue != null)
						harmony.add9 = true;
					// A case-insensitive search of chordTypeNames gives the kind from
					// Harmony.KIND_ORDER at the same position; an unknown name falls back to
					// KIND_ORDER[0], while a missing ct attribute sets the literal 1.
					attributeValue = parser.getAttributeValue(null, "ct");
					if (attributeValue != null) {
						int i, length = chordTypeNames.length;
						for (i = 0; i < length; i++)
							if (chordTypeNames[i].equalsIgnoreCase(attributeValue)) {
								harmony.kind = Harmony.KIND_ORDER[i];
								break;
							}
						if (i == length)	// unknown chord type
							harmony.kind = Harmony.KIND_ORDER[0];
					} else
						harmony.kind = 1;
					// A bass note is read only when bn is present, and then ba is required, since
					// the switch throws on null.
					attributeValue = parser.getAttributeValue(null, "bn");
					if (attributeValue != null) {
						harmony.bassStep = parser.getAttributeValue(null, "bn");
						attributeValue = parser.getAttributeValue(null, "ba");
						switch(attributeValue) {
						case "sharp" :
							harmony.bassAlter = Accidental.SHARP;
							break;
						case "flat" :
							harmony.bassAlter = Accidental.FLAT;
							break;
						case "natural" :
							harmony.bassAlter = Accidental.NATURAL;
							break;
						case "double_sharp" :
							harmony.bassAlter = Accidental.DOUBLE_SHARP;
							break;
						case "double_flat" :
							harmony.bassAlter = Accidental.DOUBLE_FLAT;
							break;
						default :
							harmony.bassAlter = Accidental.NONE;
							break;
						}
					}
					mainNoteChord.chordSymbol = harmony;
				} else if ("articulation".equals(name)) {
					// Unknown or empty text is still added, as ARTICULATION_NONE.
					String text = readText(parser);
					Articulation articulation = "staccato".equalsIgnoreCase(text) ? Articulation.STACCATO
							: ("staccatissimo".equalsIgnoreCase(text) ? Articulation.STACCATISSIMO
									: ("accento".equalsIgnoreCase(text) ? Articulation.ACCENTO
											: ("marcato".equalsIgnoreCase(text) ? Articulation.MARCATO
													: ("tenuto".equalsIgnoreCase(text) ? Articulation.TENUTO
															: ("fermata".equalsIgnoreCase(text) ? Articulation.FERMATA : Articulation.ARTICULATION_NONE)))));

					mainNoteChord.articulations.add(articulation);
				}
				break;
			// Only this end tag is handled: closing a grace-note element stops routing notes to
			// the grace chord.
			case XmlPullParser.END_TAG:
				if ("grace-note".equals(parser.getName()))
					graceNoteChord = null;
				break;
			default:
				break;
			}
			eventType = parser.next();
		}

		return song;
	}

	/**
	 * Builds a Score from the long-named layout in the same way as parseLegacySong, with
	 * spelled-out element and attribute names. It requires more attributes: clef, tempo, tone,
	 * repeat-direction, ending, bar-line, layer, timing and root-accidental are read without null
	 * checks and throw when absent.
	 */
	public static Score parseSong(BufferedReader stream) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		Score song;
		Staff currentTrack;
		Measure currentMeasure;
		NoteChord currentNoteChord;
		NoteChord mainNoteChord;
		NoteChord graceNoteChord;

		Clef currentClef = Clef.G;

		song = new Score();
		currentMeasure = null;
		currentTrack = null;
		currentNoteChord = null;
		mainNoteChord = null;
		graceNoteChord = null;

		song.layout = new Placement();

		// A song in the compact format that Score.toXml writes is read by parseLegacySong.
		stream.mark(65536);
		parser.setInput(stream);
		int eventType = parser.getEventType();
		Clef clef;
		String attributeValue;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if ("ss".equals(name)) {
					// BufferedReader.reset throws IOException if more than 65536 characters were
					// read past the mark, so this handoff works only while the ss element lies
					// within that distance of the start.
					stream.reset();
					return parseLegacySong(stream);
				} else if ("song".equals(name)) {
					// Same header fields as the compact layout, with key signatures given as
					// spelled names.
					song.version = parser.getAttributeValue(null, "version");
					song.title = parser.getAttributeValue(null, "name");
					song.genre = parser.getAttributeValue(null, "genre");
					String composerNote = parser.getAttributeValue(null, "composer-note");
					if(composerNote == null) composerNote = "";
					song.composerNote = composerNote;
					// tempo and name are required for the seed as in parseLegacySong, and their
					// sum must not be zero for the pitch division.
					song.tempo = Short.parseShort(parser.getAttributeValue(null, "tempo"));
					song.showTrackNames = Boolean.parseBoolean(parser.getAttributeValue(null, "show-track-names"));
					String showTempoText = parser.getAttributeValue(null, "show-tempo");
					song.showTempo = showTempoText == null ? true : Boolean.parseBoolean(showTempoText);
					song.staffSplitting = Boolean.parseBoolean(parser.getAttributeValue(null, "staff-splitting"));
					song.useConcertPitch = Boolean.parseBoolean(parser.getAttributeValue(null, "use-concert-pitch"));
					song.usePickupMeasure = Boolean.parseBoolean(parser.getAttributeValue(null, "use-pickup-measure"));
					song.keySignature = parseKeySignature(parser.getAttributeValue(null, "tone"));
					attributeValue = parser.getAttributeValue(null, "video");
					if(attributeValue != null)
						song.videoUrl = attributeValue;

					// seed for decoding the note pitches
					layoutSeedAlt = song.tempo + song.title.length();

				} else if ("extra-info".equals(name)) { 
					song.extraInfo = readTextValue(parser);
				} else if ("composer-note".equals(name)) { 
					song.composerNote = readTextValue(parser);
				} else if ("lyric-font-size".equals(name)) {
					String attText = readTextValue(parser);
					song.layout.lyricFontSize = Float.parseFloat(attText);
				} else if ("chord-font-size".equals(name)) {
					String attText = readTextValue(parser);
					song.layout.chordFontSize = Float.parseFloat(attText);
				} else if ("staff-size".equals(name)) {
					String attText = readTextValue(parser);
					song.layout.staffSize = Float.parseFloat(attText);
				} else if ("staff-height".equals(name)) {
					String attText = readTextValue(parser);
					song.layout.staffHeight = Float.parseFloat(attText);
				} else if ("quarter-note-space".equals(name)) {
					String attText = readTextValue(parser);
					song.layout.quarterNoteSpace = Float.parseFloat(attText);
				} else if ("note-space".equals(name)) {
					String attText = readTextValue(parser);
					song.layout.noteSpace = Float.parseFloat(attText);
				} else if ("time-signature".equals(name)) {
					// Numerator and denominator are required; use-text-indicator is optional and
					// false when absent, and as in the compact layout the value is song-wide only
					// before the first measure.
					byte beats = (byte) Integer.parseInt(parser.getAttributeValue(null, "numerator"));
					byte lengthType = (byte) Integer.parseInt(parser.getAttributeValue(null, "denominator"));
					boolean common = false;
					attributeValue = parser.getAttributeValue(null, "use-text-indicator");
					if(attributeValue != null) common = Boolean.parseBoolean(attributeValue);
					if (currentMeasure == null)
						song.timeSignature = new RhythmValue(beats, lengthType, common);	// whole score
					else
						currentMeasure.timeSignature = new RhythmValue(beats, lengthType, common);
				} else if ("pickup-time-signature".equals(name)) {
					byte beats = (byte) Integer.parseInt(parser.getAttributeValue(null, "numerator"));
					byte lengthType = (byte) Integer.parseInt(parser.getAttributeValue(null, "denominator"));
					song.pickupTimeSignature = new RhythmValue(beats, lengthType);
				} else if ("beaming-time-signature".equals(name)) {
					// Unlike time-signature, no text indicator is read here.
					byte beats = (byte) Integer.parseInt(parser.getAttributeValue(null, "numerator"));
					byte lengthType = (byte) Integer.parseInt(parser.getAttributeValue(null, "denominator"));
					if (currentMeasure == null)
						song.layout.beamingTimeSignature = new RhythmValue(beats, lengthType);	// whole score
					else
						currentMeasure.beamingTimeSignature = new RhythmValue(beats, lengthType);
				} else if ("track".equals(name)) {
						// Starts a new staff as tt does in the compact layout, with the same
						// required attributes and MIDI-track handling.
						currentTrack = new Staff();
					song.tracks.add(currentTrack);
					attributeValue = parser.getAttributeValue(null, "clef");
					switch (attributeValue) {
					case "NEUTRAL":
						clef = Clef.NEUTRAL;
						break;
					case "C":
						clef = Clef.C;
						break;
					case "F":
						clef = Clef.F;
						break;
					default:
						clef = Clef.G;
						break;
					}
					currentTrack.clef = clef;
					String instrumentID = parser.getAttributeValue(null, "instrument-id");
					if (instrumentID != null && instrumentID.length() > 0)
						currentTrack.instrument = InstrumentTables.instrumentByCode(Integer.parseInt(instrumentID));
					else
						currentTrack.instrument = InstrumentTables.instrumentByName(parser.getAttributeValue(null, "instrument"));	// fall back to the instrument's name
					currentTrack.keySignature = parseKeySignature(parser.getAttributeValue(null, "tone"));
					currentTrack.locked = Boolean.parseBoolean(parser.getAttributeValue(null, "is-accompany"));
					currentTrack.twoLayerMode = Boolean.parseBoolean(parser.getAttributeValue(null, "two-layer-mode"));
					currentTrack.splitToAccompany = Boolean.parseBoolean(parser.getAttributeValue(null, "split-to-accompany"));
					currentTrack.transposingSemitone = Integer.parseInt(parser.getAttributeValue(null, "transposing-semitone"));
					attributeValue = parser.getAttributeValue(null, "midi-program");
					if(attributeValue != null) {	// MIDI track: note chords go to the element list
						currentTrack.midiProgram = Integer.parseInt(attributeValue);
						currentTrack.elements = new ArrayList<>();
					}
				}
				// A measure; a clef, tempo, tone, repeat-direction, ending and bar-line attribute
				// must all be present, because each is fed to a switch or a parse that throws on
				// null.
				if ("measure".equals(name)) {
					attributeValue = parser.getAttributeValue(null, "clef");
					switch (attributeValue) {
					case "NEUTRAL":
						clef = Clef.NEUTRAL;
						break;
					case "C":
						clef = Clef.C;
						break;
					case "F":
						clef = Clef.F;
						break;
					default:
						clef = Clef.G;
						break;
					}
					// The clef check runs before the new measure is added, so the flagged bar is
					// still the previous one, as in parseLegacySong.
					if (clef != currentClef) {
						// clef changed: flag a measure of the track
						if (currentTrack.bars.size() > 0)
							((Measure) AssetHelper.fromEnd(currentTrack.bars, 1)).clefChangesNext = true;
						currentClef = clef;
					}
					currentMeasure = new Measure();
					currentTrack.bars.add(currentMeasure);
					currentMeasure.clef = clef;
					currentMeasure.keySignature = parseKeySignature(parser.getAttributeValue(null, "tone"));
					currentMeasure.tempo = Short.parseShort(parser.getAttributeValue(null, "tempo"));
					currentMeasure.text = parser.getAttributeValue(null, "marker");
					currentMeasure.repeatStart = Boolean.parseBoolean(parser.getAttributeValue(null, "is-repeat-begin"));
					currentMeasure.repeatEnd = Boolean.parseBoolean(parser.getAttributeValue(null, "is-repeat-end"));
					int repeatMark = 1;
					attributeValue = parser.getAttributeValue(null, "repeat-direction");
					// Same jump codes as the compact layout; a present but unknown word leaves 1.
					switch(attributeValue) {
					case "segno" :
						repeatMark = 2;
						break;
					case "coda" :
						repeatMark = 3;
						break;
					case "to coda" :
						repeatMark = 4;
						break;
					case "da capo" :
						repeatMark = 6;
						break;
					case "da segno" :
						repeatMark = 7;
						break;
					case "fine" :
						repeatMark = 5;
						break;
					case "DC al fine" :
						repeatMark = 8;
						break;
					case "DS al fine" :
						repeatMark = 9;
						break;
					case "DC al coda" :
						repeatMark = 10;
						break;
					case "DS al coda" :
						repeatMark = 11;
						break;
					}
					currentMeasure.jump = repeatMark;
					int volta;
					attributeValue = parser.getAttributeValue(null, "ending");
					// first gives 2 and second gives 3; any other word gives 1.
					switch(attributeValue) {
					case "first" :
						volta = 2;
						break;
					case "second" :
						volta = 3;
						break;
					default:
						volta = 1;
						break;
					}
					currentMeasure.ending = volta;
					int barLine;
					attributeValue = parser.getAttributeValue(null, "bar-line");
					// double gives 2 and final gives 3; any other word gives 1.
					switch(attributeValue) {
					case "double" :
						barLine = 2;
						break;
					case "final" :
						barLine = 3;
						break;
					default:
						barLine = 1;
						break;
					}
					currentMeasure.barline = barLine;
				} else if ("note-stop".equals(name)) {
					// A note chord, read and placed by the same rules as the s element in the
					// compact layout.
					currentNoteChord = new NoteChord();
					if (parser.getAttributeValue(null, "clef") != null) {
						attributeValue = parser.getAttributeValue(null, "clef");
						switch (attributeValue) {
						case "NEUTRAL":
							currentClef = Clef.NEUTRAL;
							break;
						case "C":
							currentClef = Clef.C;
							break;
						case "F":
							currentClef = Clef.F;
							break;
						default:
							currentClef = Clef.G;
							break;
						}
						currentNoteChord.clefVisible = true;
					}
					currentNoteChord.clef = currentClef;
					// layer is required: Byte.parseByte throws on null, where the compact layout
					// defaults to voice 1.
					currentNoteChord.voice = Byte.parseByte(parser.getAttributeValue(null, "layer"));
					attributeValue = parser.getAttributeValue(null, "timing");
					NoteType dur = NoteType.QUARTER;
					// timing is required here, and an unknown value gives QUARTER rather than
					// keeping the default.
					switch(attributeValue) {
					case "whole" :
						dur = NoteType.WHOLE;
						break;
					case "half" :
						dur = NoteType.HALF;
						break;
					case "eighth" :
						dur = NoteType.EIGHTH;
						break;
					case "sixteenth" :
						dur = NoteType.SIXTEENTH;
						break;
					case "32nd" :
						dur = NoteType.T32TH;
						break;
					case "64th" :
						dur = NoteType.S64TH;
						break;
					}
					currentNoteChord.duration = dur;
					currentNoteChord.cueNote = Boolean.parseBoolean(parser.getAttributeValue(null, "half-added"));
					currentNoteChord.sloped = Boolean.parseBoolean(parser.getAttributeValue(null, "slurred"));
					currentNoteChord.slashed = Boolean.parseBoolean(parser.getAttributeValue(null, "triplet"));
					currentNoteChord.grace = Boolean.parseBoolean(parser.getAttributeValue(null, "grace-note"));
					String aux = parser.getAttributeValue(null, "dot-type");
					currentNoteChord.dotCount = "single".equalsIgnoreCase(aux) ? 2
							: ("double".equalsIgnoreCase(aux) ? 3 : 1);

					aux = parser.getAttributeValue(null, "tuplet-type");
					currentNoteChord.tupletType = "triplet".equalsIgnoreCase(aux) ? 2
							: ("duplet".equalsIgnoreCase(aux) ? 3
							: ("quadruplet".equalsIgnoreCase(aux) ? 4
							: ("quintuplet".equalsIgnoreCase(aux) ? 5
							: ("sextuplet".equalsIgnoreCase(aux) ? 6
							: 1))));

					aux = parser.getAttributeValue(null, "dynamics");
					currentNoteChord.dynamics = ("ppp".equalsIgnoreCase(aux) ? Dynamics.PPP
							: "pp".equalsIgnoreCase(aux) ? Dynamics.PP
							: "p".equalsIgnoreCase(aux) ? Dynamics.P
							: "mp".equalsIgnoreCase(aux) ? Dynamics.MP
							: "mf".equalsIgnoreCase(aux) ? Dynamics.MF
							: "f".equalsIgnoreCase(aux) ? Dynamics.F
							: "ff".equalsIgnoreCase(aux) ? Dynamics.FF
							: "fff".equalsIgnoreCase(aux) ? Dynamics.FFF
							: "sf".equalsIgnoreCase(aux) ? Dynamics.SF : Dynamics.DYNAMICS_NONE);

					aux = parser.getAttributeValue(null, "gradual-change");
					currentNoteChord.gradualChange = "crescendo-start".equalsIgnoreCase(aux) ? GradualChange.CRESCENDO_START 
							: ("crescendo-end".equalsIgnoreCase(aux) ? GradualChange.GRADUAL_CHANGE_NONE
							: ("diminuendo-start".equalsIgnoreCase(aux) ? GradualChange.DIMINUENDO_START
							: ("diminuendo-end".equalsIgnoreCase(aux) ? GradualChange.GRADUAL_CHANGE_NONE
							: GradualChange.GRADUAL_CHANGE_NONE)));
					aux = parser.getAttributeValue(null, "gradual-change-stop");
					currentNoteChord.gradualChangeEnd = "crescendo-end".equalsIgnoreCase(aux)
							? 2 : ("diminuendo-end".equalsIgnoreCase(aux)
							? 3 : 1);

					aux = parser.getAttributeValue(null, "octave-sign");
					currentNoteChord.octaveShift = "8va".equalsIgnoreCase(aux) ? OctaveSign.O8VA
							: ("8vb".equalsIgnoreCase(aux) ? OctaveSign.O8VB : OctaveSign.OCTAVE_SIGN_NONE);

					aux = parser.getAttributeValue(null, "ornament");
					currentNoteChord.ornament = "regular-turn".equalsIgnoreCase(aux) ? OrnamentType.REGULAR_TURN
							: ("inverted-turn".equalsIgnoreCase(aux) ? OrnamentType.INVERTED_TURN
							: ("upper-mordent".equalsIgnoreCase(aux) ? OrnamentType.UPPER_MORDENT
							: ("lower-mordent".equalsIgnoreCase(aux) ? OrnamentType.LOWER_MORDENT
							: ("trill".equalsIgnoreCase(aux) ? OrnamentType.TRILL
							: ("portamento".equalsIgnoreCase(aux) ? OrnamentType.PORTAMENTO
							: ("glissando".equalsIgnoreCase(aux) ? OrnamentType.GLISSANDO
							: ("arpeggio".equalsIgnoreCase(aux) ? OrnamentType.ARPEGGIO
							: ("tremolo".equalsIgnoreCase(aux) ? OrnamentType.TREMOLO
							: ("connected-tremolo".equalsIgnoreCase(aux) ? OrnamentType.CONNECTED_TREMOLO
							: OrnamentType.ORNAMENT_NONE)))))))));
					currentNoteChord.comment = parser.getAttributeValue(null, "comment");
					aux = parser.getAttributeValue(null, "slur-type");
					// Only slur-start and slur-end are recognised; anything else gives SLUR_NONE.
					currentNoteChord.slurType = "slur-start".equalsIgnoreCase(aux) ? SlurType.SLUR_START
							: ("slur-end".equalsIgnoreCase(aux) ? SlurType.SLUR_END : SlurType.SLUR_NONE);
					
					aux = parser.getAttributeValue(null, "grace-note-type");
					currentNoteChord.graceType = "acci".equalsIgnoreCase(aux) ? 2
							: ("appo".equalsIgnoreCase(aux) ? 3 : 1);
					
					aux = parser.getAttributeValue(null, "pedal-type");
					currentNoteChord.pedalType = "line-start".equalsIgnoreCase(aux) ? 4
							: ("line-stop".equalsIgnoreCase(aux) ? 5
							: ("mark-start".equalsIgnoreCase(aux) ? 2
							: ("mark-stop".equalsIgnoreCase(aux) ? 3 : 1)));
					
					attributeValue = parser.getAttributeValue(null, "num-1920ths-from-start"); // custom first shift
					if(attributeValue != null)
						currentNoteChord.firstNoteShift = Integer.parseInt(attributeValue);
					
					attributeValue = parser.getAttributeValue(null, "duration-1920ths"); // custom length
					if (attributeValue != null)
						currentNoteChord.cachedLength = Short.parseShort(attributeValue);

					// Same placement as in parseLegacySong: voice 1 to measure.notes and other
					// voices to measure.graceNotes on plain staves, elements on MIDI tracks, grace
					// chords to the main chord.
					if (!currentNoteChord.grace) {
						if(currentTrack.midiProgram == -1) {	// plain staff
							if (currentNoteChord.voice == 1)
								currentMeasure.notes.add(currentNoteChord);
							else
								currentMeasure.graceNotes.add(currentNoteChord);
							currentNoteChord.measure = currentMeasure;
						}
						else
							currentTrack.elements.add(currentNoteChord);	// MIDI track
						mainNoteChord = currentNoteChord;
					} else {
						mainNoteChord.graceNotes.add(currentNoteChord);
						graceNoteChord = currentNoteChord;
					}
				} else if ("note".equals(name)) {
					// A note; an index attribute overwrites any pitch decoded from the encoded
					// attribute.
					Note note = new Note();
					attributeValue = parser.getAttributeValue(null, "");
					if (attributeValue != null) {
						// encoded pitch, decoded with the seed of the song
						int index = Integer.parseInt(attributeValue);
						// Same arithmetic and table choice as parseLegacySong, but using
						// layoutSeedAlt and the notePitchMap tables.
						int mod = layoutSeedAlt % 5;
						int delta = layoutSeedAlt % 23;
						index = (index - delta) / layoutSeedAlt;
						if (index != 50)
							switch (mod) {
							case 0:
								for (int i = 0; i < 29; i++)
									if (index == notePitchMapNatural[i]) {
										index = i;
										break;
									}
								break;
							case 1:
								for (int i = 0; i < 29; i++)
									if (index == notePitchMapFlat[i]) {
										index = i;
										break;
									}
								break;
							case 2:
								for (int i = 0; i < 29; i++)
									if (index == notePitchMapSharp[i]) {
										index = i;
										break;
									}
								break;
							case 3:
								for (int i = 0; i < 29; i++)
									if (index == notePitchMapDoubleFlat[i]) {
										index = i;
										break;
									}
								break;
							case 4:
								for (int i = 0; i < 29; i++)
									if (index == notePitchMapDoubleSharp[i]) {
										index = i;
										break;
									}
								break;
							}
						note.pitch = (byte) index;
					}
					attributeValue = parser.getAttributeValue(null, "original-index");
					if (attributeValue != null)
						note.originalIndex = Integer.parseInt(attributeValue);
					// Byte.parseByte accepts only -128 to 127 and throws outside it.
					attributeValue = parser.getAttributeValue(null, "index");
					if (attributeValue != null)
						note.pitch = Byte.parseByte(attributeValue);
					attributeValue = parser.getAttributeValue(null, "accidental");
					// Without an accidental attribute the note keeps the Note default; with one,
					// unknown words give NONE.
					if (attributeValue != null)
						note.accidental = parseAccidental(attributeValue);
					// The fingering is null when the attribute is absent.
					note.finger = parser.getAttributeValue(null, "finger");
					
					if (graceNoteChord == null)
						mainNoteChord.notes.add(note);
					else
						graceNoteChord.notes.add(note);
				} else if ("lyric".equals(name)) {
					String lyric = readTextValue(parser);
					mainNoteChord.lyrics.add(lyric);
				} else if ("chord".equals(name)) {
					Harmony harmony = new Harmony();
					// root-accidental is required, because parseAccidental throws on null.
					harmony.rootStep = parser.getAttributeValue(null, "root-name");
					harmony.rootAlter = parseAccidental(parser.getAttributeValue(null, "root-accidental"));
					attributeValue = parser.getAttributeValue(null, "chord-type");
					int i, length = chordTypeNamesAlt.length;
					// equalsIgnoreCase returns false for a null argument, so a missing chord-type
					// falls through to KIND_ORDER[0].
					for (i = 0; i < length; i++)
						if (chordTypeNamesAlt[i].equalsIgnoreCase(attributeValue)) {
							harmony.kind = Harmony.KIND_ORDER[i];
							break;
						}
					if (i == length)	// unknown chord type
						harmony.kind = Harmony.KIND_ORDER[0];
					// A bass note needs bass-accidental as well, for the same reason as the root.
					attributeValue = parser.getAttributeValue(null, "bass-name");
					if (attributeValue != null) {
						harmony.bassStep = parser.getAttributeValue(null, "bass-name");
						harmony.bassAlter = parseAccidental(parser.getAttributeValue(null, "bass-accidental"));
					}
					mainNoteChord.chordSymbol = harmony;
				} else if ("articulation".equals(name)) {
					String text = readTextValue(parser);
					Articulation articulation = "staccato".equalsIgnoreCase(text) ? Articulation.STACCATO
							: ("staccatissimo".equalsIgnoreCase(text) ? Articulation.STACCATISSIMO
									: ("accento".equalsIgnoreCase(text) ? Articulation.ACCENTO
											: ("marcato".equalsIgnoreCase(text) ? Articulation.MARCATO
													: ("tenuto".equalsIgnoreCase(text) ? Articulation.TENUTO
															: ("fermata".equalsIgnoreCase(text) ? Articulation.FERMATA
																	: Articulation.ARTICULATION_NONE)))));

					mainNoteChord.articulations.add(articulation);
				}
				break;
			// As in parseLegacySong, closing a grace-note element stops routing notes to the grace
			// chord.
			case XmlPullParser.END_TAG:
				if ("grace-note".equals(parser.getName()))
					graceNoteChord = null;
				break;
			default:
				break;
			}
			eventType = parser.next();
		}

		return song;
	}

	/**
	 * Previews a backup without saving: each zip entry is read into memory and loaded through
	 * SongLibrary, titled songs are collected, and the folder name comes from a marker entry.
	 * Throws when no song with a title is found.
	 */
	public static SBKSongsLoadingResult readBackupArchive(InputStream sourcePath) throws Exception {
		ArrayList<Score> songs = new ArrayList<>();

		SongLibrary songLibrary = SongLibrary.getInstance();
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(sourcePath));
		ByteArrayOutputStream out;
		ZipEntry entry;
		String folderName = null;
		int songsCounter = 0;

		while ((entry = zin.getNextEntry()) != null) {
			out = new ByteArrayOutputStream();
			byte[] b = new byte[2048];
			int size;
			// The whole entry is buffered in memory before it is parsed.
			while ((size = zin.read(b)) != -1)      // read
				out.write(b, 0, size);

			boolean isFolder = false;
			String songEntryName = entry.getName();
			// An entry is a folder marker only when it ends in .psfn and contains BEE_FolderName_;
			// a .psfn without the marker is loaded as a song.
			if(songEntryName.endsWith(".psfn")) {
				int posit = songEntryName.indexOf("BEE_FolderName_");
				if(posit != -1) {
					// 15 is the length of "BEE_FolderName_", so this keeps the text after the
					// marker.
					songEntryName = songEntryName.substring(posit + 15);
					// Drops the five characters of ".psfn": "Piano/BEE_FolderName_Etudes.psfn"
					// gives "Etudes". If several markers exist, the last one read wins.
					folderName = songEntryName.substring(0, songEntryName.length() - 5);

					isFolder = true;
				}
			}

			Score song = null;
			if(!isFolder) {
				InputStream bi = new ByteArrayInputStream(out.toByteArray());
				// loadSong may return null; such entries are skipped by the test below rather than
				// stopping the restore.
				song = songLibrary.loadSong(bi, true);
				bi.close();
			}
			out.close();

			zin.closeEntry();

			// Songs without a title, or with an empty one, are dropped and not counted.
			if(!isFolder && song != null && song.title != null && song.title.length() > 0) {
				songs.add(song);
				songsCounter += 1;
			}
		}

		zin.close();

		if(songsCounter == 0) {
			throw new Exception("No songs restored!");
		}

		SBKSongsLoadingResult backupPreview = new SBKSongsLoadingResult();
		// The raw List cast lets the Score list fill the result's songs field.
		backupPreview.songs = (List) songs;
		backupPreview.folderName = folderName == null ? null : folderName;

		return backupPreview;
	}

	/**
	 * Returns the first score with a non-empty title parsed from the entries of a zip; if none has
	 * one, the last parsed score is returned, and null when no entry was parsed.
	 */
	public static Score readSongFromArchive(InputStream in) throws IOException, XmlPullParserException {
		ZipInputStream zin;
		ZipEntry entry;
		ByteArrayOutputStream out;
		Score song = null;

		zin = new ZipInputStream(new BufferedInputStream(in));
		while ((entry = zin.getNextEntry()) != null) {
			String entryName = entry.getName();
			// Entries whose path contains META-INF are skipped without being read.
			if(entryName.contains("META-INF")) continue;
			out = new ByteArrayOutputStream();
			byte[] b = new byte[2048];
			int size;
			while ((size = zin.read(b)) != -1)      // read
				out.write(b, 0, size);

			InputStream bi = new ByteArrayInputStream(out.toByteArray());
			// Entry bytes are decoded as UTF-8 before being handed to MusicXmlParser.
			BufferedReader stream = new BufferedReader(new InputStreamReader(bi, "UTF-8"));
			song = new MusicXmlParser().parseScore(stream);
			stream.close();
			bi.close();
			out.close();

			zin.closeEntry();
			// Stops at the first titled score so later entries are not parsed.
			if(song.title != null && song.title.length() > 0)
				break;
		}

		zin.close();

		return song;
	}

	/**
	 * Returns the text content of the element the parser is on and leaves the parser on that
	 * element's end tag. For an empty element next() lands on the end tag, so the result is ""
	 * with the parser already in the same place.
	 */
	public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		StringBuilder result = new StringBuilder();
		if (parser.next() == XmlPullParser.TEXT) {
			result.append(parser.getText());
			// nextTag skips whitespace and stops at the next tag; it throws XmlPullParserException
			// if it meets other content first, such as a child element's text.
			parser.nextTag();
		}

		return result.toString();
	}

	/**
	 * Same steps as readText, returning the text directly instead of through a StringBuilder.
	 */
	public static String readTextValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = "";

		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText();
			parser.nextTag();
		}

		return text;
	}

	/**
	 * Loads every zip entry as a song, normalises it and saves each titled one, renaming when the
	 * title is taken. Songs saved before a failing entry stay saved, and the method throws when
	 * none was saved.
	 */
	public static void restoreBackup(InputStream in) throws Exception {
		ZipInputStream zin;
		ZipEntry entry;
		ByteArrayOutputStream out;
		InputStream bi;

		SongLibrary songLibrary = SongLibrary.getInstance();
		zin = new ZipInputStream(new BufferedInputStream(in));
		int songsCounter = 0;

		while ((entry = zin.getNextEntry()) != null) {
			out = new ByteArrayOutputStream();
			byte[] b = new byte[2048];
			int size;
			while ((size = zin.read(b)) != -1)      // read
				out.write(b, 0, size);

			bi = new ByteArrayInputStream(out.toByteArray());
			// Each entry must load: normalize is called on the result without a null check.
			Score song = songLibrary.loadSong(bi, true);
			song.normalize();
			bi.close();
			out.close();

			zin.closeEntry();
			if (song.title != null && song.title.length() > 0) {
				// A taken title gets a suffix " (restored from backup " plus the time in
				// yyyy-MM-dd HH.mm.ss form plus ")", and the subtitle is set to the same new text.
				if(SongLibrary.titleExists(song.title))
				{
					song.subtitle = song.title = AssetHelper.join(song.title, " (restored from backup ",
							new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date()), ")");
				}
				// Saving happens per entry, inside the loop, so an exception from a later entry
				// does not undo earlier saves.
				SongLibrary.saveSong(song, null, true);
				songsCounter += 1;
			}
		}

		zin.close();
		if(songsCounter == 0) {
			throw new Exception("No songs restored!");
		}
	}

	/**
	 * Compact key codes: "0" is no accidentals, uppercase A to G give one to seven flats and
	 * lowercase a to g give one to seven sharps; other text gives no accidentals, and null throws
	 * NullPointerException in the switch.
	 */
	public static KeySignature parseKeyFromLetter(String val) {
		KeySignature acc;
		
		switch (val) {
		case "0":
			acc = KeySignature.NO_ACCIDENTALS;
			break;
		case "A":
			acc = KeySignature.ONE_FLAT;
			break;
		case "B":
			acc = KeySignature.TWO_FLATS;
			break;
		case "C":
			acc = KeySignature.THREE_FLATS;
			break;
		case "D":
			acc = KeySignature.FOUR_FLATS;
			break;
		case "E":
			acc = KeySignature.FIVE_FLATS;
			break;
		case "F":
			acc = KeySignature.SIX_FLATS;
			break;
		case "G":
			acc = KeySignature.SEVEN_FLATS;
			break;
		case "a":
			acc = KeySignature.ONE_SHARP;
			break;
		case "b":
			acc = KeySignature.TWO_SHARPS;
			break;
		case "c":
			acc = KeySignature.THREE_SHARPS;
			break;
		case "d":
			acc = KeySignature.FOUR_SHARPS;
			break;
		case "e":
			acc = KeySignature.FIVE_SHARPS;
			break;
		case "f":
			acc = KeySignature.SIX_SHARPS;
			break;
		case "g":
			acc = KeySignature.SEVEN_SHARPS;
			break;
		default:
			acc = KeySignature.NO_ACCIDENTALS;
			break;
		}
		
		return acc;
	}

	/**
	 * Spelled key names for the long-named layout; unknown text gives NO_ACCIDENTALS and null
	 * throws in the switch.
	 */
	public static KeySignature parseKeySignature(String val) {
		KeySignature acc;
		
		switch (val) {
		case "no-accidentals":
			acc = KeySignature.NO_ACCIDENTALS;
			break;
		case "one-sharp":
			acc = KeySignature.ONE_SHARP;
			break;
		case "two-sharps":
			acc = KeySignature.TWO_SHARPS;
			break;
		case "three-sharps":
			acc = KeySignature.THREE_SHARPS;
			break;
		case "four-sharps":
			acc = KeySignature.FOUR_SHARPS;
			break;
		case "five-sharps":
			acc = KeySignature.FIVE_SHARPS;
			break;
		case "six-sharps":
			acc = KeySignature.SIX_SHARPS;
			break;
		case "seven-sharps":
			acc = KeySignature.SEVEN_SHARPS;
			break;
		case "one-flat":
			acc = KeySignature.ONE_FLAT;
			break;
		case "two-flats":
			acc = KeySignature.TWO_FLATS;
			break;
		case "three-flats":
			acc = KeySignature.THREE_FLATS;
			break;
		case "four-flats":
			acc = KeySignature.FOUR_FLATS;
			break;
		case "five-flats":
			acc = KeySignature.FIVE_FLATS;
			break;
		case "six-flats":
			acc = KeySignature.SIX_FLATS;
			break;
		case "seven-flats":
			acc = KeySignature.SEVEN_FLATS;
			break;
		default:
			acc = KeySignature.NO_ACCIDENTALS;
			break;
		}
		
		return acc;
	}	

    /**
     * Produces the same letter codes that parseKeyFromLetter reads; because it switches on
     * ordinal, which letter each constant gets follows KeySignature's declaration order, and
     * positions past 14 give an empty string.
     */
    public static String keySignatureToText(KeySignature keySignature) {
		String text = "";

		switch (keySignature.ordinal()) {
			case 0:
				text = "a";
				break;
			case 1:
				text = "b";
				break;
			case 2:
				text = "c";
				break;
			case 3:
				text = "d";
				break;
			case 4:
				text = "e";
				break;
			case 5:
				text = "f";
				break;
			case 6:
				text = "g";
				break;
			case 7:
				text = "0";
				break;
			case 8:
				text = "A";
				break;
			case 9:
				text = "B";
				break;
			case 10:
				text = "C";
				break;
			case 11:
				text = "D";
				break;
			case 12:
				text = "E";
				break;
			case 13:
				text = "F";
				break;
			case 14:
				text = "G";
				break;
			default:
				text = "";
				break;
		}

		return text;
	}
}
