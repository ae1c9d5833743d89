package app.musicxml;

import app.midi.AppSettings;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.Articulation;
import app.notation.Measure;
import app.notation.Clef;
import app.notation.Dynamics;
import app.notation.GradualChange;
import app.notation.Harmony;
import app.notation.Instrument;
import app.notation.InstrumentTables;
import app.notation.Note;
import app.notation.NoteChord;
import app.notation.NoteType;
import app.notation.NotationUtil;
import app.notation.OctaveSign;
import app.notation.OrnamentType;
import app.notation.Placement;
import app.notation.RhythmValue;
import app.notation.Score;
import app.notation.SlurType;
import app.notation.Staff;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for MusicXML files.   
 */
public final class MusicXmlParser {
  
  // Song that I am importing 
  public Score song;
  
  // Temporary storage 
  public String creditType = null;
  public String creditWords = null;
  
  // Current part 
  public Staff currentPart = null; 
  public String partName = null; 
  
  // Drum instrument ids of the parts 
  public final HashMap instrumentIdToValue = new HashMap(); // map instrument ID to its MIDI unpitched value 

  public String midiInstrumentId = null; 
  public String midiChannel = null; 
  public String midiProgram = null; 
  public String midiUnpitched = null; 

  // Current measure  
  public int partIndex = 0; 
  public Staff secondPart = null; // second staff of a keyboard part 
  public Measure previousMeasure = null;
  public Measure currentMeasure = null;
  
  // Each staff needs to have a default clef at the beginning of each measure 
  public Clef defaultClef = Clef.G; // default clef corresponding to current measure 
  public boolean firstStaffClefSet = false; // has the clef been set for the first staff at least once? 
  public Clef secondClef = Clef.G; // default clef on second staff corresponding to current measure 
  public boolean secondStaffClefSet = false; 
  
  // Notes to be added to the measure 
  public final ArrayList firstStaffNotes = new ArrayList(); // first staff in measure 
  public Measure previousSecondMeasure = null; 
  public Measure secondMeasure = null; 
  public final ArrayList secondStaffNotes = new ArrayList(); // second staff in measure 
  
  // Fields to track the different sections that I am in
  public String chromatic = null; 
  public boolean measureStarted = false; 
  public boolean measureAttributesApplied = false; // false if attributes need to be copied from previous measure 
  
  public String fifths = null; 
  public String timeSymbol = null; 
  public String beats = null; 
  public String beatType = null; 
  public boolean clefSeen = false; // true if I am inside a clef statement 
  public int clefNumber = 0; // information about the staff that the clef applies to 
  public String clefSign = null; 
  public String secondClefSign = null; // specifically for piano 
  
  // Slurs that apply to current note chord 
  public SlurType slur = SlurType.SLUR_NONE; 
  
  // Sustain pedals that apply to current note chord 
  // 1 = NONE 
  // 2 = START 
  // 3 = STOP 
  // 4 = START WITH LINE 
  // 5 = STOP WITH LINE 
  public int pedalType = 1;
  
  // Gradual dynamic changes 
  public String wedgeType = null; 
  public GradualChange firstStaffGradual = GradualChange.GRADUAL_CHANGE_NONE;
  /**
   * The pending copy is not cleared when a chord takes the change, so a later stop can still see
   * whether a crescendo or a diminuendo began.
   */
  public GradualChange firstStaffGradualPending = firstStaffGradual; // used to determine next wedge generated is a start or end
  public GradualChange secondStaffGradual = GradualChange.GRADUAL_CHANGE_NONE; 
  public GradualChange secondStaffGradualPending = secondStaffGradual;
  
  // Sections I am in 
  public boolean barlineSeen = false; 
  public String barStyle = null; 
  public boolean directionStarted = false; 
  public boolean directionTypeStarted = false; 
  public String words = null;
  public NoteChord currentNote = null; 
  public boolean noteStarted = false; 
  public Note currentPitch = null;
  public boolean chordStarted = false; 
  public boolean restStarted = false; 
  public boolean restWholeMeasure = false; // if true, the rest should last a whole measure 
  public boolean tieStop = false; // track if this note is the end of a tie 
  public int dotCount = 1; 
  public String instrumentId = null; // id of instrument, for notes on drum beats 
  
  // Fields to be added to current pitch 
  public String step = null; 
  public String octave = null; 
  public String accidental = null; 

  // Information to be added to current note chord 
  public String noteType = null; 
  public String voice = null; 
  public String staff = null;
  public String fingering = null; 
  public boolean hasFingering = false; // true once the current note has more than one fingering 
  public final ArrayList fingerings = new ArrayList(); // temporary collection of fingerings 
  public final HashMap pitchFingerings = new HashMap(); // store fingering for each pitch 
  public final ArrayList tiedNotes = new ArrayList(); // note chords whose pitches carry several fingerings 
  public String actualNotes = null; // for tuplet 
  public String normalNotes = null; // for tuplet 
  
  // Lyrics for a note 
  public boolean lyricStarted = false; 
  public String lyricText = null; 
  public int lyricNumber = 0;
  public final ArrayList lyricSyllables = new ArrayList();
  
  // Chord symbols applied to a note 
  public String rootStep = null;
  public String rootAlter = null; 
  public String bassAlter = null; 
  public String chordKind = null; 
  public String degreeValue = null; 
  
  // Grace notes 
  public boolean graceNote = false; 
  public int graceSlash = 1;  // 1 = not set 2 = slash 3 = no slash 
  public final ArrayList graceNotes = new ArrayList(); // grace notes in current chord 
  
  // Dynamics to apply to current note chord 
  public Dynamics dynamics = Dynamics.DYNAMICS_NONE;  
  
  // Articulations that apply to current note chord 
  public boolean articulationsStarted = false; 
  public final ArrayList articulations = new ArrayList(); 
  
  // Octave shift for current note chord 
  public OctaveSign octaveShift = OctaveSign.OCTAVE_SIGN_NONE; 
  public boolean octaveShiftStop = false; 
  public final ArrayList octaveShiftNotes = new ArrayList(); 
  
  // Ornaments to apply to the current note chord
  public boolean ornamentsStarted = false; 
  public OrnamentType ornament = OrnamentType.ORNAMENT_NONE; 
  
  // Constructor 
  public MusicXmlParser() {
  }
    
  /**
   * Parse a MusicXML score from input reader and return the score. 
   */
  public final Score parseScore(BufferedReader in) throws IOException, XmlPullParserException {
    // Create pull parser for XML file 
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    // With namespaces on, getName returns the local name, so prefixed tags still match the names
    // below.
    factory.setNamespaceAware(true);
    XmlPullParser parser = factory.newPullParser();
    
    // Initialize output song with meta-data 
    song = new Score(); 
    song.version = "4.3";
    // Add part information to the song
    parser.setInput(in);
    int eventType = parser.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      // Handle each tag in the XML file 
      if (eventType == XmlPullParser.START_TAG) {
        String name = parser.getName(); 
        
        // Top-level stuff 
        if ("creator".equalsIgnoreCase(name)) { 
          String creatorType = parser.getAttributeValue(null, "type"); 
          if ("composer".equalsIgnoreCase(creatorType)) {
            // The composer is not imported 
          }
        } else if ("movement-title".equalsIgnoreCase(name)) {
          // Add song title to the score
          song.title = readText(parser);
        } else if ("creator".equalsIgnoreCase(name)) {
          // Set the composer note in the score 
          song.composerNote = readText(parser);
        } else if ("credit-type".equalsIgnoreCase(name)) {
          creditType = readText(parser);
        } else if ("credit-words".equalsIgnoreCase(name)) {
          creditWords = readText(parser);
        } else if ("score-part".equalsIgnoreCase(name)) {
          // Each score-part becomes a track in document order.
          currentPart = new Staff();
          song.tracks.add(currentPart);
        } else if ("midi-instrument".equalsIgnoreCase(name)) {
          midiInstrumentId = parser.getAttributeValue(null, "id");
        } else if ("part".equalsIgnoreCase(name)) {
          // Track order matters here. Each score-part appends one track, and a keyboard part's
          // midi-instrument end appends its second staff right after it. So parts are claimed by
          // position, and a keyboard part uses two slots.
          currentPart = (Staff)song.tracks.get(partIndex);
          boolean multiStaff = InstrumentTables.usesKeyboardStaff(currentPart.instrument);
          if (multiStaff) {
            // Precondition: a keyboard part's second staff sits at partIndex + 1; without it get()
            // throws IndexOutOfBoundsException.
            secondPart = (Staff)song.tracks.get(partIndex + 1);
            partIndex += 2; // move ahead two places in parts array
          } else {
            secondPart = null;
            partIndex += 1;
          }
        } else if ("part-name".equalsIgnoreCase(name)) {
          partName = readText(parser);
        } else if ("midi-channel".equalsIgnoreCase(name)) {
          midiChannel = readText(parser);
        } else if ("midi-program".equalsIgnoreCase(name)) {
          midiProgram = readText(parser);
        } else if ("midi-unpitched".equalsIgnoreCase(name)) {
          midiUnpitched = readText(parser);
        
        // Time stuff 
        } else if ("chromatic".equalsIgnoreCase(name)) {
          chromatic = readText(parser);
        } else if ("fifths".equalsIgnoreCase(name)) {
          fifths = readText(parser);
        } else if ("beats".equalsIgnoreCase(name)) {
          beats = readText(parser);
        } else if ("beat-type".equalsIgnoreCase(name)) {
          beatType = readText(parser);
        
        // CLEF STUFF 
        } else if ("sign".equalsIgnoreCase(name)) {
          // Handle each sign for each clef that has been seen 
          if (clefSeen) {
            if (clefNumber == 1) {
              // Store clef sign for first staff 
              clefSign = readText(parser);
            } else {
              // Store clef sign for the second staff 
              secondClefSign = readText(parser);
            }
          }
        } else if ("slur".equalsIgnoreCase(name)) {
          String slurType = parser.getAttributeValue(null, "type"); 
          if ("start".equalsIgnoreCase(slurType)) {
            // A start while a slur is already pending gives SLUR_BOTH. Any type other than start,
            // including continue, gives SLUR_END.
            if (slur == SlurType.SLUR_NONE) {
              slur = SlurType.SLUR_START;
            } else {
              slur = SlurType.SLUR_BOTH;
            }
          } else {
            slur = SlurType.SLUR_END; 
          }
        
        // PEDAL STUFF 
        } else if ("pedal".equalsIgnoreCase(name)) {
          String pedalTypeStr = parser.getAttributeValue(null, "type");
          if ("start".equalsIgnoreCase(pedalTypeStr)) {
            // A pedal has started; it is applied to the next note chord 
            String line = parser.getAttributeValue(null, "line"); 
            boolean style = "yes".equalsIgnoreCase(line);
            if(style == true) 
              pedalType = 4;
            else
              pedalType = 2;
          } else if ("stop".equalsIgnoreCase(pedalTypeStr)) {
            // Read pedal style and apply it to the last note chord 
            String line = parser.getAttributeValue(null, "line"); 
            boolean style = "yes".equalsIgnoreCase(line);
            int stopType;
            if (style == true) 
              stopType = 5;
            else
              stopType = 3;          
            // The stop goes to the chord built most recently, not to the next one.
            if (currentNote != null)
              currentNote.pedalType = stopType;
          }
        
        // DYNAMICS STUFF 
        } else if ("wedge".equalsIgnoreCase(name)) {
          wedgeType = parser.getAttributeValue(null, "type");
        
        // UNSUPPORTED CLEF COMPONENTS
        } else if ("line".equalsIgnoreCase(name)) { 
          if (clefSeen) {
            if (clefNumber == 1) {
              // Line information for the first staff is skipped 
              readText(parser);
            } else {
              // Line information for the second staff is skipped 
              readText(parser);
            }
          }
          
        // BARLINE 
        } else if ("bar-style".equalsIgnoreCase(name)) {
          if (barlineSeen) {
            // Read the bar style string
            barStyle = readText(parser);
          }
          
        // OTHER STUFF 
        } else if ("measure".equalsIgnoreCase(name)) {
          // previousMeasure is taken before the new bar replaces currentMeasure, and it is not
          // cleared when a new part begins.
          measureStarted = true; 
          previousMeasure = currentMeasure; 
          // Add current measure to part(s)
          currentMeasure = new Measure();
          currentPart.bars.add(currentMeasure);
          measureAttributesApplied = false; 
          firstStaffNotes.clear(); 
          secondStaffNotes.clear(); 
          
          // Add a measure to the second staff if keyboard is used 
          if (secondPart != null) {
            previousSecondMeasure = secondMeasure; 
            secondMeasure = new Measure();
            secondPart.bars.add(secondMeasure);
          } else {
            secondMeasure = null;
          }
        } else if ("attributes".equalsIgnoreCase(name) || "transpose".equalsIgnoreCase(name)) {
          // Do nothing 
        } else if ("clef".equalsIgnoreCase(name)) {
          // Set clef values when the XML parser gets to the end of the clef tag 
          clefSeen = true; 
          String number = parser.getAttributeValue(null, "number");
          if (number != null) {
            // A clef number of 1, or no number, targets the first staff; any other number targets
            // the second.
            clefNumber = Integer.parseInt(number);
          } else {
            clefNumber = 1;
          }
        } else if ("time".equalsIgnoreCase(name)) {
          // Remember the time symbol (common or cut) 
          timeSymbol = parser.getAttributeValue(null, "symbol");
        } else if ("sound".equalsIgnoreCase(name)) {
          // Add tempo marking to measure if it exists 
          String tempo = parser.getAttributeValue(null, "tempo");
          if (tempo != null) {
            // The tempo is truncated to a whole number: "120.5" stores 120.
            float number = Float.parseFloat(tempo); // get in beats per minute 
            // Stored as the bar's tempo 
            currentMeasure.tempo = (short)number;
            // Copy to keyboard if applicable 
            if (secondMeasure != null) {
              secondMeasure.tempo = currentMeasure.tempo;
            }
          }
          
        // Measure divisions 
        } else if ("barline".equalsIgnoreCase(name)) {
          barlineSeen = true;
        } else if ("ending".equalsIgnoreCase(name)) {
          // Check if I am in the first or a later ending
          if (barlineSeen) {
            String type = parser.getAttributeValue(null, "type");
            if ("start".equalsIgnoreCase(type)) {
              // Set number based on value of first ending 
              String endingNumber = parser.getAttributeValue(null, "number"); 
              // Only the exact number "1" counts as a first ending; "2" or "1, 2" count as other
              // endings.
              if ("1".equals(endingNumber)) {
                currentMeasure.ending = 2; // first ending 
              } else {
                currentMeasure.ending = 3; // other ending 
              }
            }
          }
        } else if ("repeat".equalsIgnoreCase(name)) {
          // This part will set begin and end repeat marks 
          if (barlineSeen) {
            String direction = parser.getAttributeValue(null, "direction"); 
            if ("forward".equalsIgnoreCase(direction)) {
              currentMeasure.repeatStart = true; // start repeat 
            } else if ("backward".equalsIgnoreCase(direction)) {
              currentMeasure.repeatEnd = true; // end repeat 
            }
          }
        } else if ("direction-type".equalsIgnoreCase(name)) {
          // We are handling a direction type for words, segno, coda, etc. 
          directionTypeStarted = true;
          
        } else if ("direction".equalsIgnoreCase(name)) {
          directionStarted = true; 
        } else if ("segno".equalsIgnoreCase(name)) {
          if (directionTypeStarted) {
            // Mark segno to this measure 
            currentMeasure.jump = 2;
          }
        } else if ("coda".equalsIgnoreCase(name)) {
          if (directionTypeStarted) {
            // Mark coda to this measure 
            currentMeasure.jump = 3; 
          }
        
        // Build Note Chord 
        } else if ("note".equalsIgnoreCase(name)) {
          // restWholeMeasure is cleared here rather than at the end of the note, because the
          // note's end still reads it.
          noteStarted = true;
          currentPitch = new Note();
          restWholeMeasure = false;
        } else if ("step".equalsIgnoreCase(name)) {
          // Set current pitch step to what is inside step tag 
          if (noteStarted) { 
            step = readText(parser);
          }
          
        } else if ("octave".equalsIgnoreCase(name)) {
          // set current pitch octave to what is inside octave tag 
          if (noteStarted) { 
            octave = readText(parser);
          }
        } else if ("accidental".equalsIgnoreCase(name)) {
          if (noteStarted) { 
            accidental = readText(parser);
          }
        } else if ("duration".equalsIgnoreCase(name)) {
          if (noteStarted) { 
            // The duration is skipped; the note type is used instead 
            readText(parser);
          }
        } else if ("type".equalsIgnoreCase(name)) { 
          if (noteStarted) { 
            noteType = readText(parser);
          }
        } else if ("voice".equalsIgnoreCase(name)) { 
          if (noteStarted) { 
            voice = readText(parser);
          }
        } else if ("fingering".equalsIgnoreCase(name)) {
          if (noteStarted) { 
            if (fingering != null) {
              // A second fingering for the same note 
              hasFingering = true;
            }
            fingering = readText(parser);
            // Store fingerings for the pitches of a chord 
            fingerings.add(fingering);
          }
        } else if ("staff".equalsIgnoreCase(name)) {
          if (noteStarted || directionStarted) { 
            staff = readText(parser);
          }
        } else if ("actual-notes".equalsIgnoreCase(name)) {
          if (noteStarted) { 
            actualNotes = readText(parser);
          }
        } else if ("normal-notes".equalsIgnoreCase(name)) {
          if (noteStarted) { 
            normalNotes = readText(parser);
          }
        } else if ("text".equalsIgnoreCase(name)) {
          // Get lyrics text 
          if (lyricStarted) {
            lyricText = readText(parser);
          }
          
        // CHORD SYMBOL PARSING 
        } else if ("chord".equalsIgnoreCase(name)) {
          chordStarted = true;
        } else if ("root-step".equalsIgnoreCase(name)) {
          // Parse root as a pitch name 
          rootStep = readText(parser);
        } else if ("root-alter".equalsIgnoreCase(name)) {
          rootAlter = readText(parser);
        } else if ("root-alter".equalsIgnoreCase(name)) {
          rootAlter = readText(parser);
        } else if ("degree-value".equalsIgnoreCase(name)) {
          degreeValue = readText(parser);
        } else if ("bass-alter".equalsIgnoreCase(name)) {
          bassAlter = readText(parser);
        } else if ("kind".equalsIgnoreCase(name)) {
          chordKind = readText(parser);
        } else if ("rest".equalsIgnoreCase(name)) {
          restStarted = true; // start a rest 
          // Find out whether the rest lasts a whole measure 
          String measureAttribute = parser.getAttributeValue(null, "measure"); 
          if (measureAttribute != null) {
            restWholeMeasure = true;
          }
        } else if ("tie".equalsIgnoreCase(name)) {
          String typeStr = parser.getAttributeValue(null, "type"); 
          if ("stop".equalsIgnoreCase(typeStr)) {
            tieStop = true;
          }
        } else if ("dot".equalsIgnoreCase(name)) {
          // Keep track of dot 
          if (dotCount == 1) {
            // The count is one more than the number of dot tags, capped at 3: no dot gives 1, two
            // dots give 3.
            dotCount = 2;
          } else if (dotCount == 2) {
            dotCount = 3;
          }
        } else if ("instrument".equalsIgnoreCase(name)) {
          if (noteStarted) {
            instrumentId = parser.getAttributeValue(null, "id");
          }
          
        // Lyrics 
        } else if ("lyric".equalsIgnoreCase(name)) {
          lyricStarted = true; // start lyric information parsing 
          // get lyric number attribute 
          String lyricNumStr = parser.getAttributeValue(null, "number");
          if (lyricNumStr != null) {
            lyricNumber = Integer.parseInt(lyricNumStr);
          } else {
            lyricNumber = 1;
          }
        
        // Grace notes 
        } else if ("grace".equalsIgnoreCase(name)) {
          graceNote = true; // is a grace note 
          String slashValue = parser.getAttributeValue(null, "slash"); 
          if (slashValue != null) {
            // Determine whether we should add a slash to a grace note 
            boolean isSlash = "yes".equalsIgnoreCase(slashValue); 
            if (isSlash) {
              graceSlash = 2; // add slash 
            } else {
              graceSlash = 3; // have no slash 
            }
          } else {
            graceSlash = 3; // default is no slash 
          }
          
        // DYNAMICS 
        } else if ("ppp".equalsIgnoreCase(name)) {
          dynamics = Dynamics.PPP;
        } else if ("pp".equalsIgnoreCase(name)) {
          dynamics = Dynamics.PP;
        } else if ("p".equalsIgnoreCase(name)) {
          dynamics = Dynamics.P;
        } else if ("mp".equalsIgnoreCase(name)) {
          dynamics = Dynamics.MP;
        } else if ("mf".equalsIgnoreCase(name)) {
          dynamics = Dynamics.MF;
        } else if ("f".equalsIgnoreCase(name)) {
          dynamics = Dynamics.F;
        } else if ("ff".equalsIgnoreCase(name)) {
          dynamics = Dynamics.FF;
        } else if ("fff".equalsIgnoreCase(name)) {
          dynamics = Dynamics.FFF;
        } else if ("sf".equalsIgnoreCase(name) || "sfz".equalsIgnoreCase(name)) {
          dynamics = Dynamics.SF; // same thing 

        // ARTICULATIONS 
        } else if ("articulations".equalsIgnoreCase(name)) {
          articulationsStarted = true;
        } else if ("staccato".equalsIgnoreCase(name)) {
          if (articulationsStarted) {
            articulations.add(Articulation.STACCATO);
          }
        } else if ("staccatissimo".equalsIgnoreCase(name)) {
          if (articulationsStarted) {
            articulations.add(Articulation.STACCATISSIMO);
          }
        } else if ("strong-accent".equalsIgnoreCase(name)) {
          if (articulationsStarted) {
            articulations.add(Articulation.MARCATO);
          }
        } else if ("accent".equalsIgnoreCase(name)) {
          if (articulationsStarted) {
            articulations.add(Articulation.ACCENTO);
          }
        } else if ("tenuto".equalsIgnoreCase(name)) {
          if (articulationsStarted) {
            articulations.add(Articulation.TENUTO);
          }
        } else if ("staccatissimo".equalsIgnoreCase(name)) {
          if (articulationsStarted) {
            articulations.add(Articulation.STACCATISSIMO);
          }
        } else if ("fermata".equalsIgnoreCase(name)) {
          articulations.add(Articulation.FERMATA);
        } else if ("octave-shift".equalsIgnoreCase(name)) {
          // Read octave information value 
          String octaveShiftType = parser.getAttributeValue(null, "type");
          if ("down".equalsIgnoreCase(octaveShiftType)) {
            octaveShift = OctaveSign.O8VA;
            octaveShiftStop = false;
          } else if ("up".equalsIgnoreCase(octaveShiftType)) {
            octaveShift = OctaveSign.O8VB;
            octaveShiftStop = false;
          } else if ("stop".equalsIgnoreCase(octaveShiftType)) {
            // A stop counts only when no shift started within the same note; the chord is then
            // collected for extension after parsing.
            if (octaveShift == OctaveSign.OCTAVE_SIGN_NONE) {
              octaveShiftStop = true;
            }
          }
        
        // ORNAMENTS 
        } else if ("ornaments".equalsIgnoreCase(name)) {
          ornamentsStarted = true;
        } else if ("turn".equalsIgnoreCase(name)) {
          if (ornamentsStarted) {
            ornament = OrnamentType.REGULAR_TURN;
          }
        } else if ("inverted-turn".equalsIgnoreCase(name)) {
          if (ornamentsStarted) {
            ornament = OrnamentType.INVERTED_TURN;
          }
        } else if ("inverted-mordent".equalsIgnoreCase(name)) {
          if (ornamentsStarted) {
            ornament = OrnamentType.UPPER_MORDENT;
          }
        } else if ("mordent".equalsIgnoreCase(name)) {
          if (ornamentsStarted) {
            ornament = OrnamentType.LOWER_MORDENT;
          }
        } else if ("trill-mark".equalsIgnoreCase(name)) {
          if (ornamentsStarted) {
            ornament = OrnamentType.TRILL;
          }
        } else if ("tremolo".equalsIgnoreCase(name)) {
          if (ornamentsStarted) {
            ornament = OrnamentType.TREMOLO;
          }
        } else if ("arpeggiate".equalsIgnoreCase(name)) {
          ornament = OrnamentType.ARPEGGIO;
        } else if ("glissando".equalsIgnoreCase(name)) {
          String glissandoType = parser.getAttributeValue(null, "type");
          if ("start".equalsIgnoreCase(glissandoType)) {
            ornament = OrnamentType.GLISSANDO;
          }
        } else if ("words".equalsIgnoreCase(name)) {
          if (directionTypeStarted) {
            words = readText(parser);
          }

        }
      
      // IF END OF TAG IS REACHED 
      } else if (eventType == XmlPullParser.END_TAG) {
        handleEndTag(parser); // handle end of a tag 
      }
      eventType = parser.next();
    }
    
    // Take key signature and tempo from the first part with measures, and the time signature of the second measure if there is one 
    RhythmValue secondTimeSignature = null;
    RhythmValue firstTimeSignature = null;
    boolean keySignatureSet = false; 
    
    for (Iterator p = song.tracks.iterator(); p.hasNext(); ) {
      Staff part = (Staff)p.next();
      if (part.bars.size() > 0) {
        // Extract key signature 
        Measure firstBar = (Measure)part.bars.get(0);
        part.keySignature = firstBar.keySignature; 
        if (keySignatureSet == false) {
          song.keySignature = firstBar.keySignature; 
          // The bar's tempo is set from sound tags and inherited at measure end.
          song.tempo = firstBar.tempo; // extract main song tempo 
          keySignatureSet = true; 
        }
        if (firstTimeSignature == null) {
          firstTimeSignature = firstBar.timeSignature;
        }
      }
      if (part.bars.size() > 1) {
        Measure secondBar = (Measure)part.bars.get(1);
        if (secondTimeSignature == null) {
          secondTimeSignature = secondBar.timeSignature;
        }
      }
        
      // Set beat grouping on each measure based on the compound, even or odd nature of the time signature 
      for (Iterator m = part.bars.iterator(); m.hasNext(); ) {
        Measure bar = (Measure)m.next();
        RhythmValue timeSignature = bar.timeSignature;
        byte numerator = timeSignature.numerator; 
        byte denominator = timeSignature.denominator;
        int beats;
        // Worked beamingTimeSignature values: 6/8, 9/8 and 12/8 give 3/8; 3/4 and 6/4 give 1/4;
        // 4/4 without sixteenths gives 2/4, since 4 > 2; 2/4 gives 2/4; 2/2 gives 1/2; 4/8 gives
        // 4/8; 5/4 and 7/8 give one beat of the denominator. Every bar must carry a time signature
        // by this point.
        if (numerator % 3 == 0) {
          // Compound time 
          beats = denominator >= 8 ? 3 : 1;
        } else if (numerator % 2 == 0) {
          // Even time: a measure containing a sixteenth note chord gets a grouping of one 
          boolean hasSixteenth = false;
          for (Iterator c = bar.notes.iterator(); c.hasNext() && !hasSixteenth; ) {
            if (((NoteChord)c.next()).duration == NoteType.SIXTEENTH)
              hasSixteenth = true;
          }
          for (Iterator c = bar.graceNotes.iterator(); c.hasNext() && !hasSixteenth; ) {
            if (((NoteChord)c.next()).duration == NoteType.SIXTEENTH)
              hasSixteenth = true;
          }
          if (hasSixteenth) {
            beats = 1;
          } else if (numerator > denominator / 2) {
            beats = denominator / 2;
          } else {
            beats = numerator;
          }
        } else {
          // Odd time 
          beats = 1;
        }
        bar.beamingTimeSignature = new RhythmValue((byte)beats, denominator);
      }
    }
    
    // The second measure's time signature is preferred, taken from the first track with at least
    // two bars. The first measure's is used only when no track has two.
    if (secondTimeSignature == null)
      song.timeSignature = firstTimeSignature;
    else
      song.timeSignature = secondTimeSignature; 
    
    // Set layout values from the app settings 
    Placement layout = new Placement(); 
    layout.lyricFontSize = AppSettings.lyricFontSize; 
    layout.chordFontSize = AppSettings.chordFontSize; 
    layout.quarterNoteSpace = AppSettings.quarterNoteSpace; 
    layout.staffSize = AppSettings.staffSize; 
    layout.staffHeight = AppSettings.staffHeight; 
    // This depends on song.timeSignature, so it must follow the assignment above.
    layout.beamingTimeSignature = NotationUtil.beatGrouping(song.timeSignature);
    song.layout = layout; 
    
    // For each note chord that stops an octave shift, extend the last octave sign before it up to that note chord 
    for (Iterator i2 = octaveShiftNotes.iterator(); i2.hasNext(); ) {
      // This pass must run before the octave inference and shifting loop below, so that chords
      // given a sign here are also shifted. Example: chords A (8va), B and C, then D carrying the
      // stop: B, C and D all take A's sign. If no earlier chord has a sign, nothing changes.
      NoteChord current = (NoteChord)i2.next();
      // Get the notes in the first part that precede the current note 
      List notesBefore = Collections.EMPTY_LIST;
      // Only the first track whose list holds the chord with at least one chord before it is used.
      // If no track qualifies, notesBefore stays empty and the chord is left as it is.
      for (Iterator p = song.tracks.iterator(); p.hasNext(); ) {
        Staff part = (Staff)p.next();
        List allNotes;
        if (current.voice == 1) {
          allNotes = part.notesFrom(0, 1);
        } else {
          // Voice two
          allNotes = part.notesFrom(0, 2);
        }
        int split = allNotes.indexOf(current);
        List tmp = split == -1 ?
            Collections.EMPTY_LIST : allNotes.subList(0, split);
        // tmp consists of all notes leading up to the current one
        if (tmp.size() > 0) {
          notesBefore = tmp;
          break;
        }
      }
      
      // Find the last octave sign before the current note 
      int lastSigned = notesBefore.size() - 1;
      while (lastSigned >= 0 && ((NoteChord)notesBefore.get(lastSigned)).octaveShift == OctaveSign.OCTAVE_SIGN_NONE) {
        lastSigned--;
      }
      if (lastSigned >= 0) {
        // Apply this octave sign to all notes after the octave shift marking 
        OctaveSign sign = ((NoteChord)notesBefore.get(lastSigned)).octaveShift;
        for (int k = lastSigned + 1; k < notesBefore.size(); k++) {
          ((NoteChord)notesBefore.get(k)).octaveShift = sign;
        }
        current.octaveShift = sign;
      }
    }
    
    // Apply fingerings, then infer octave signs from pitches out of range and shift the pitches 
    for (Iterator p = song.tracks.iterator(); p.hasNext(); ) {
      Staff part = (Staff)p.next();
      for (Iterator m = part.bars.iterator(); m.hasNext(); ) {
        Measure bar = (Measure)m.next();
        for (Iterator c = bar.notes.iterator(); c.hasNext(); ) {
          NoteChord chord = (NoteChord)c.next(); 
          // Add fingerings to the pitches in chord if applicable 
          if (tiedNotes.contains(chord)) {
            // Only first-voice chords are checked. Fingerings are applied only when more than one
            // was collected and their count equals the chord's pitch count; they are then assigned
            // in pitch order.
            ArrayList fingeringsList = new ArrayList(); 
            // Build fingerings list 
            for (Iterator f = chord.notes.iterator(); f.hasNext(); ) {
              Note n = (Note)f.next();
              if (pitchFingerings.containsKey(n)) {
                // Get fingerings based on pitches and append 
                fingeringsList.addAll((Collection)pitchFingerings.get(n));
              }
            }
            if (fingeringsList.size() > 1 && fingeringsList.size() == chord.notes.size()) {
              // Add fingerings to every pitch 
              for (int i = 0; i < fingeringsList.size(); i++) {
                String fingeringAlt = (String)fingeringsList.get(i);
                ((Note)chord.notes.get(i)).finger = fingeringAlt;
              }
            }
          }

          // Inference only touches chords still without a sign after the extension above, and a
          // sign found here also triggers the shift. Example: a chord at position 31 gets 8va and
          // moves to 24.
          inferOctaveSign(chord); 
          // Shift pitches
          if (!chord.isRest() && chord.octaveShift != OctaveSign.OCTAVE_SIGN_NONE) {
            shiftPitchesForOctaveSign(chord); 
          }
        }
        for (Iterator g = bar.graceNotes.iterator(); g.hasNext(); ) {
          NoteChord note = (NoteChord)g.next();
          inferOctaveSign(note);
          // Shift pitches
          if (!note.isRest() && note.octaveShift != OctaveSign.OCTAVE_SIGN_NONE) {
            shiftPitchesForOctaveSign(note); 
          }
        }
      }
    }
    
    // Tenor parts are raised by an octave 
    for (Iterator p = song.tracks.iterator(); p.hasNext(); ) {
      Staff part = (Staff)p.next();
      if (part.instrument == Instrument.TENOR) {
        for (Iterator m = part.bars.iterator(); m.hasNext(); ) {
          Measure bar = (Measure)m.next();
          for (Iterator c = bar.notes.iterator(); c.hasNext(); ) {
            NoteChord chord = (NoteChord)c.next();
            if (!chord.isRest()) {
              for (Iterator n = chord.notes.iterator(); n.hasNext(); ) {
                Note pitch = (Note)n.next();
                // This runs after octave inference, so a raised pitch past 28 is capped rather
                // than given an octave sign. Example: 24 becomes 31, then 28.
                int raised = pitch.pitch + 7;
                if (raised >= 29) {
                  raised = 28; // exceeds top note 
                }
                pitch.pitch = (byte)raised;
              }
            }
          }
          for (Iterator c = bar.graceNotes.iterator(); c.hasNext(); ) {
            NoteChord chord = (NoteChord)c.next();
            if (!chord.isRest()) {
              for (Iterator n = chord.notes.iterator(); n.hasNext(); ) {
                Note pitch = (Note)n.next();
                int raised = pitch.pitch + 7;
                if (raised >= 29) {
                  raised = 28; // exceeds top note 
                }
                pitch.pitch = (byte)raised;
              }
            }
          }
        }
      }
    }
    
    // Keep every pitch within the range that can be drawn 
    for (Iterator p = song.tracks.iterator(); p.hasNext(); ) {
      Staff part = (Staff)p.next();
      for (Iterator m = part.bars.iterator(); m.hasNext(); ) {
        Measure bar = (Measure)m.next();
        for (Iterator c = bar.notes.iterator(); c.hasNext(); ) {
          NoteChord chord = (NoteChord)c.next();
          clampPitches(chord);
        }
        for (Iterator g = bar.graceNotes.iterator(); g.hasNext(); ) {
          NoteChord chord = (NoteChord)g.next();
          clampPitches(chord);
        }
      }
    }
    
    if (song.title == null) {
      song.title = "Untitled song";
    }
    return song;
  }
  
  // Handle end of a tag, based on which tag just ended 
  public final void handleEndTag(XmlPullParser p) {
    String name = p.getName();
    if ("creator".equalsIgnoreCase(name)) {
      // Nothing to finish for a creator 
    } else if ("credit".equalsIgnoreCase(name)) {
      // Whichever of the title credit and movement-title ends last sets the title. A credit
      // without credit-words leaves the title null, and it then becomes the default at the end of
      // parsing.
      if ("title".equalsIgnoreCase(creditType)) {
        song.title = creditWords;
      } else if ("subtitle".equalsIgnoreCase(creditType)) {
        song.extraInfo = creditWords;
      }
      creditType = null;
      creditWords = null;
    } else if ("score-part".equalsIgnoreCase(name)) {
      // A midi-instrument end writes to currentPart, so it must come inside a score-part.
      currentPart = null;
    } else if ("midi-instrument".equalsIgnoreCase(name)) {
      // Without both a channel and a program, the part keeps its default instrument and clef, and
      // no drum id is recorded.
      if (midiChannel != null && midiProgram != null) {
        int channel = Integer.parseInt(midiChannel);
        // MusicXML numbers midi-program from 1, so the table receives program - 1.
        int program = Integer.parseInt(midiProgram);
        if (channel == 10) {
          // MIDI channel 10 is the percussion channel 
          currentPart.instrument = Instrument.DRUM;
          currentPart.clef = Clef.NEUTRAL;
          // Remember the unpitched value of this drum instrument 
          if (midiInstrumentId != null && midiUnpitched != null) {
            int ref = Integer.parseInt(midiUnpitched);
            // Drum notes look up their instrument id in this map when their note ends, so each
            // such id must be registered here first.
            instrumentIdToValue.put(midiInstrumentId, ref);
          }
        } else {
          // Determine instrument based on program number 
          currentPart.instrument = InstrumentTables.instrumentForProgram(program - 1);
          boolean isKeyboard = InstrumentTables.usesKeyboardStaff(currentPart.instrument);
          if (isKeyboard) {
            currentPart.clef = Clef.G;
            // Create another staff with the key signature of the song 
            Staff secondStaff = new Staff();
            secondStaff.instrument = currentPart.instrument;
            secondStaff.clef = Clef.F;
            // song.keySignature is only assigned after all parsing, so here it still holds the
            // Score's initial value. Every staff with bars later takes its key from its first bar.
            secondStaff.keySignature = song.keySignature;
            secondStaff.locked = true;
            song.tracks.add(secondStaff);
          } else {
            // partName is cleared at the end of every midi-instrument, so part-name must come
            // before it to select the voice type.
            if (currentPart.instrument == Instrument.VOICE) {
              // Determine voice using part name 
              if ("Soprano".equalsIgnoreCase(partName)) {
                currentPart.instrument = Instrument.SOPRANO;
              } else if ("Alto".equalsIgnoreCase(partName)) {
                currentPart.instrument = Instrument.ALTO;
              } else if ("Tenor".equalsIgnoreCase(partName)) {
                currentPart.instrument = Instrument.TENOR;
              } else if ("Bass".equalsIgnoreCase(partName)) {
                currentPart.instrument = Instrument.BASS;
              } 
            }
            // Determine clef based on instrument 
            Clef partClef;
            // The cases are Instrument ordinals, so they depend on the declaration order of
            // Instrument; reordering that enum changes which parts get which clef. Any ordinal not
            // listed gets the F clef.
            switch (currentPart.instrument.ordinal()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 15:
            case 16:
            case 17:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 46:
            case 47:
            case 48:
            case 55:
            case 56:
            case 58:
            case 59:
              partClef = Clef.G;
              break;
            case 12:
              partClef = Clef.C;
              break;
            case 60:
              partClef = Clef.NEUTRAL;
              break;
            default:
              partClef = Clef.F;
              break;
            }
            currentPart.clef = partClef;
          }
        }
      }
      // Reset midi variables 
      partName = null; 
      midiInstrumentId = null;
      midiChannel = null;
      midiProgram = null;
      midiUnpitched = null;
    } else if ("clef".equalsIgnoreCase(name)) {
      clefSeen = false; 
    } else if ("measure".equalsIgnoreCase(name)) {
      // A tempo of 0 means no sound tempo appeared in this measure, so the tempo carries over.
      // previousMeasure is not reset between parts, so a part's first measure inherits the tempo
      // of the previous part's last measure. Only the very first measure of the score falls back
      // to 100.
      if (currentMeasure.tempo == 0) {
        if (previousMeasure != null) {
          // Copy tempo from previous measure 
          currentMeasure.tempo = previousMeasure.tempo; 
        } else {
          currentMeasure.tempo = 100; // initial tempo default
        }
      }
      
      // If there is a barline to finish, add it to the measure 
      if (barStyle != null) {
        // Only light-light and light-heavy change the measure; other bar styles leave the bar
        // line as it is.
        if (barStyle.equalsIgnoreCase("light-light")) {
          currentMeasure.barline = 2;
        } else if (barStyle.equalsIgnoreCase("light-heavy")) {
          currentMeasure.barline = 3;
        }
      }
      // A Java string switch is exact and case-sensitive. Any other words text sets jump to
      // 1, replacing a segno or coda mark already set from its own tag in this measure.
      if (words != null) {
        // Mark the jump depending on the words 
        switch (words) {
        case "DS al coda":
          currentMeasure.jump = 11;
          break;
        case "DS al fine":
          currentMeasure.jump = 9;
          break;
        case "to coda":
          currentMeasure.jump = 4;
          break;
        case "da segno":
          currentMeasure.jump = 7;
          break;
        case "coda":
          currentMeasure.jump = 3;
          break;
        case "fine":
          currentMeasure.jump = 5;
          break;
        case "segno":
          currentMeasure.jump = 2;
          break;
        case "da capo":
          currentMeasure.jump = 6;
          break;
        case "DC al coda":
          currentMeasure.jump = 10;
          break;
        case "DC al fine":
          currentMeasure.jump = 8;
          break;
        default:
          currentMeasure.jump = 1;
          break;
        }
      }
      
      // Copy current measure to keyboard measure 
      if (secondMeasure != null) {
        secondMeasure.tempo = currentMeasure.tempo;
        secondMeasure.repeatStart = currentMeasure.repeatStart; 
        secondMeasure.repeatEnd = currentMeasure.repeatEnd; 
        secondMeasure.ending = currentMeasure.ending; // ending number 
        secondMeasure.barline = currentMeasure.barline;
        secondMeasure.jump = currentMeasure.jump;
      }
      
      // Signal that I am out of measure to indicate that attributes need to be considered 
      measureStarted = false; 
      barStyle = null; 
      words = null; 
      
      // Split the notes of the measure into its voices 
      assignStemVoices(currentMeasure, firstStaffNotes); 
      
      // Both staves are split into voices only now, after every chord of the measure has been
      // collected.
      if (secondMeasure != null) {
        assignStemVoices(secondMeasure, secondStaffNotes); 
      }
      
      // Clear temporary note lists 
      firstStaffNotes.clear(); 
      secondStaffNotes.clear(); 
    } else if ("attributes".equalsIgnoreCase(name)) {
      // Finish 
      if (measureStarted) {
        // Store the transposition of the part 
        if (chromatic != null) {
          int num = Integer.parseInt(chromatic);
          song.useConcertPitch = false; 
          currentPart.transposingSemitone = num;
        }
        // Copy values from previous measure for measures in which none have been specified 
        if (fifths != null) {
          // Add key signature change to bar 
          currentMeasure.keySignature = NotationUtil.keyForCount((byte)Integer.parseInt(fifths));
        } else if (previousMeasure != null) {
          // Copy signature from previous measure 
          currentMeasure.keySignature = previousMeasure.keySignature;
        }
        if (beats != null && beatType != null) {
          // Add time signature change to bar 
          int numerator = Integer.parseInt(beats);
          int denominator = Integer.parseInt(beatType);
          RhythmValue timeSig;
          // Only "common" and "cut" add the symbol flag; other symbol values give a plain time
          // signature.
          if (timeSymbol == null) {
            timeSig = new RhythmValue((byte)numerator, (byte)denominator);
          } else if (timeSymbol.equalsIgnoreCase("common") || timeSymbol.equalsIgnoreCase("cut")) {
            timeSig = new RhythmValue((byte)numerator, (byte)denominator, true);
          } else {
            timeSig = new RhythmValue((byte)numerator, (byte)denominator);
          }
          currentMeasure.timeSignature = timeSig;
        } else if (previousMeasure != null) {
          // Copy time signature from previous measure 
          currentMeasure.timeSignature = previousMeasure.timeSignature;
        }
        if (clefSign != null) {
          if ("G".equalsIgnoreCase(clefSign)) {
            defaultClef = Clef.G;
          } else if ("C".equalsIgnoreCase(clefSign)) {
            defaultClef = Clef.C;
          } else if ("F".equalsIgnoreCase(clefSign)) {
            defaultClef = Clef.F;
          } else if ("percussion".equalsIgnoreCase(clefSign)) {
            defaultClef = Clef.NEUTRAL;
          }
          // This reopens clef handling, so the next chord on the first staff picks up the new
          // clef.
          firstStaffClefSet = false; 
        }
        if (secondMeasure != null) {
          // Copy the key and time signature to the keyboard measure 
          secondMeasure.keySignature = currentMeasure.keySignature; // use the same key signature
          secondMeasure.timeSignature = currentMeasure.timeSignature; // use same time signature
          if (secondClefSign != null) {
            if ("G".equalsIgnoreCase(secondClefSign)) {
              secondClef = Clef.G;
            } else if ("C".equalsIgnoreCase(secondClefSign)) {
              secondClef = Clef.C;
            } else if ("F".equalsIgnoreCase(secondClefSign)) {
              secondClef = Clef.F;
            } else if ("percussion".equalsIgnoreCase(secondClefSign)) {
              secondClef = Clef.NEUTRAL;
            }
            secondStaffClefSet = false; 
          }
        }
        // These are reset so the next attributes block applies only the values it specifies
        // itself.
        fifths = null;
        timeSymbol = null;
        beats = null;
        beatType = null;
        clefSign = null;
        secondClefSign = null;
        measureAttributesApplied = true; // track that I applied attributes to the current measure 
      }
    } else if ("transpose".equalsIgnoreCase(name)) {
      // Nothing to finish for a transpose 
    } else if ("barline".equalsIgnoreCase(name)) {
      barlineSeen = false; 
    } else if ("direction-type".equalsIgnoreCase(name)) {
      directionTypeStarted =  false; // end a direction type for words, segno, coda, etc. 
    } else if ("direction".equalsIgnoreCase(name)) {
      // Wedges are resolved at the direction's end so that a staff element inside the direction is
      // already read.
      if (wedgeType != null) {
        // Parse staff value used to locate this direction (can be the bass staff) 
        int staffNum = 1; 
        if (staff != null) {
          staffNum = Integer.parseInt(staff);
        }
        if ("crescendo".equalsIgnoreCase(wedgeType)) {
          if (staffNum == 1) {
            firstStaffGradual = GradualChange.CRESCENDO_START;
            firstStaffGradualPending = firstStaffGradual; 
          } else {
            secondStaffGradual = GradualChange.CRESCENDO_START;
            secondStaffGradualPending = secondStaffGradual; 
          }
        } else if ("diminuendo".equalsIgnoreCase(wedgeType)) {
          if (staffNum == 1) {
            firstStaffGradual = GradualChange.DIMINUENDO_START;
            firstStaffGradualPending = firstStaffGradual; 
          } else {
            secondStaffGradual = GradualChange.DIMINUENDO_START;
            secondStaffGradualPending = secondStaffGradual; 
          }
        } else if ("stop".equalsIgnoreCase(wedgeType)) {
          // The end of the change is stored on the last note chord 
          if (currentNote != null) {
            // A stop marks the chord built most recently. Its end value follows the change that
            // chord itself started or, failing that, the last change started on the staff.
            if (currentNote.gradualChange == GradualChange.CRESCENDO_START) {
              currentNote.gradualChangeEnd = 2;
            } else if (currentNote.gradualChange == GradualChange.DIMINUENDO_START) {
              currentNote.gradualChangeEnd = 3;
            } else {
              // Use the last change started on the staff 
              if (staffNum == 1) {
                currentNote.gradualChangeEnd = firstStaffGradualPending == GradualChange.CRESCENDO_START ? 2 : 3; 
              } else {
                currentNote.gradualChangeEnd = secondStaffGradualPending == GradualChange.CRESCENDO_START ? 2 : 3;
              }
            }
          }
        }
        wedgeType = null; 
      }
      directionStarted = false; 
    } else if ("note".equalsIgnoreCase(name)) {
      // In this part of the code, I am building up the data for each note pitch individually 

      // Copy key signature, time signature and clef from the previous measure if they have not been specified 
      if (!measureAttributesApplied) {
        // This runs once per measure, on its first note, and only when the measure had no
        // attributes, so signatures and clef carry forward. previousMeasure can be the last bar of
        // the previous part. With no previous measure, the values stay at Measure's defaults.
        if (previousMeasure != null) {
          currentMeasure.keySignature = previousMeasure.keySignature;
          currentMeasure.timeSignature = previousMeasure.timeSignature;
          currentMeasure.clef = previousMeasure.clef;
        }
        
        if (secondMeasure != null) {
          secondMeasure.keySignature = currentMeasure.keySignature;
          secondMeasure.timeSignature = currentMeasure.timeSignature;
          if (previousSecondMeasure != null) {
            // Keyboard measures also require a clef 
            secondMeasure.clef = previousSecondMeasure.clef;
          }
        }
        measureAttributesApplied = true; 
      }
      
      int staffNum; 
      if (staff != null)
        staffNum = Integer.parseInt(staff);
      else
        staffNum = 1;
      
      // Rests build no pitch, and a null currentPitch keeps them out of the chord's notes below.
      if (restStarted) {
        currentPitch = null;
      } else {
        // Store the currently-built pitch 
        if (currentPart.instrument == Instrument.DRUM) {
          if (instrumentId != null) {
            // A percussion instrument has been indicated, use it 
            int ref = ((Integer)instrumentIdToValue.get(instrumentId)).intValue();
            currentPitch.pitch = (byte)InstrumentTables.familyForCode(ref);
          } else {
            currentPitch.pitch = 50;
          }
        } else {
          Clef staffClef = staffNum == 1 ? defaultClef : secondClef;
          int position;
          
          if (staffClef != Clef.NEUTRAL) {
            // Determine the position of this note on the staff 
            int pitchOctave = Integer.parseInt(octave);

            // Each octave spans seven positions above the clef's base octave. Octave 4 on a G clef
            // gives 7 plus the step index; octave 5 on an F clef gives 28 plus it. A pitched note
            // needs an octave, otherwise parseInt throws NumberFormatException.
            int baseOctave; 
            if (staffClef == Clef.F) {
              baseOctave = 1; // F clef starts at octave 1 
            } else if (staffClef == Clef.C) {
              baseOctave = 2; // C clef starts at octave 2 
            } else {
              baseOctave = 3; // G clef starts at octave 3 
            }
            
            int stepIndex;
            for (stepIndex = 0; stepIndex < 7; stepIndex++) {
              if (Harmony.STEP_NAMES[stepIndex].equalsIgnoreCase(step)) {
                break;
              }
            }
            // A step name not found among the first seven Harmony.STEP_NAMES entries falls back to
            // index 0.
            if (stepIndex >= 7) {
              stepIndex = 0; // unknown step 
            }
            
            // Add step to starting position on staff 
            position = (pitchOctave - baseOctave) * 7 + stepIndex;
          } else {
            // A neutral clef puts every pitch at the bottom 
            position = 0;
          }
          currentPitch.pitch = (byte)position;
          
          // Unknown accidental names give NONE. With no accidental element, the pitch keeps Note's
          // initial value.
          if (accidental != null) {
            if ("sharp".equalsIgnoreCase(accidental)) {
              currentPitch.accidental = Accidental.SHARP;
            } else if ("flat".equalsIgnoreCase(accidental)) {
              currentPitch.accidental = Accidental.FLAT;
            } else if ("natural".equalsIgnoreCase(accidental)) {
              currentPitch.accidental = Accidental.NATURAL;
            } else if ("double-sharp".equalsIgnoreCase(accidental)) {
              currentPitch.accidental = Accidental.DOUBLE_SHARP;
            } else if ("flat-flat".equalsIgnoreCase(accidental)) {
              currentPitch.accidental = Accidental.DOUBLE_FLAT;
            } else {
              currentPitch.accidental = Accidental.NONE;
            }
          }
          
          // fingerings is cleared when each note ends, so the pitch keeps its own copy.
          if (hasFingering) {
            // Store a copy of the fingerings for this pitch 
            ArrayList tiedFingerings = new ArrayList(); 
            tiedFingerings.addAll(fingerings);
            pitchFingerings.put(currentPitch, tiedFingerings);
          }
        }
      }
      
      // A note with a chord child adds its pitch to the chord built by the previous note. So
      // duration, voice, clef, dynamics and the other per-chord values come only from the chord's
      // first note.
      if (!chordStarted) {
        // Only build a new note chord if the current pitch is not part of the same chord 
        if (restStarted) {
          currentNote = NoteChord.createRest();
          if (restWholeMeasure) {
            currentNote.duration = NoteType.WHOLE;
          }
        } else {
          currentNote = new NoteChord();
        }
        
        if (hasFingering) {
          // Track the note chord so its pitches get their fingerings later 
          if (!tiedNotes.contains(currentNote)) {
            tiedNotes.add(currentNote);
          }
        }
        
        // Add clef to note chord, and show it if the clef changed after the first note of the staff 
        if (staffNum == 1) {
          // The first chord after a clef is set on a staff decides clef display. If that chord
          // opens the measure, no clef is shown and the previous measure gets clefChangesNext. Later in
          // the measure, the chord shows the clef.
          currentNote.clef = defaultClef;
          if (firstStaffClefSet == false) {
            if (firstStaffNotes.size() == 0) {
              if (previousMeasure != null) {
                previousMeasure.clefChangesNext = true;
              }
            } else {
              // Set to visible 
              currentNote.clefVisible = true;
            }
            firstStaffClefSet = true;
          }
        } else {
          currentNote.clef = secondClef;
          if (secondStaffClefSet == false) {
            if (secondStaffNotes.size() == 0) {
              if (previousSecondMeasure != null) {
                previousSecondMeasure.clefChangesNext = true;
              }
            } else {
              // set to visible 
              currentNote.clefVisible = true;
            }
            secondStaffClefSet = true;
          }
        }
        
        // Store the voice 
        int voiceAssignment; 
        if (voice != null) {
          voiceAssignment = Integer.parseInt(voice);
        } else {
          voiceAssignment = 1;
        }
        // The raw voice number is kept only until assignStemVoices renumbers it to 1 or 2.
        currentNote.voice = (byte)voiceAssignment;
        
        // Grace chords skip the staff list and the markings below. They wait in graceNotes and
        // attach to the next non-grace chord, but they still get duration, dots and tuplet type.
        if (graceNote == false) {
          // Set the starting clef of the measure before its first note chord 
          if (staffNum == 1) {
            if (firstStaffNotes.size() == 0) {
              currentMeasure.clef = defaultClef;
            }
          } else {
            if (secondStaffNotes.size() == 0 && secondMeasure != null) {
              // A staff number other than 1 needs the keyboard measure; secondMeasure exists only
              // for keyboard parts.
              secondMeasure.clef = secondClef; // keyboard note 
            }
          }
          
          if (graceNotes.size() > 0) {
            // Apply those grace notes to the current note chord
            currentNote.graceNotes.addAll(graceNotes);
            graceNotes.clear();
          }
          
          // Add the note chord to the notes of its staff 
          if (staffNum == 1) {
            firstStaffNotes.add(currentNote);
          } else {
            secondStaffNotes.add(currentNote);
          }
          
          if (rootStep != null) {
            Harmony symbol;
            // Set step part of chord marking 
            currentNote.chordSymbol = new Harmony();
            symbol = currentNote.chordSymbol;
            symbol.rootStep = rootStep;
            
            // Set alter part of chord marking 
            if (rootAlter != null) {
              // Only -1 and 1 map to flat and sharp; any other whole number gives no accidental. A
              // non-integer alter throws NumberFormatException.
              int rootAlterValue = Integer.parseInt(rootAlter);
              if (rootAlterValue == -1) {
                symbol.rootAlter = Accidental.FLAT;
              } else if (rootAlterValue == 1) {
                symbol.rootAlter = Accidental.SHARP;
              } else {
                symbol.rootAlter = Accidental.NONE;
              }
            }
            
            // Handle degree value if present 
            if ("9".equals(degreeValue)) {
              symbol.add9 = true;
            }
            // Set bass stuff 
            if (bassAlter != null) {
              int bassAlterValue = Integer.parseInt(bassAlter);
              if (bassAlterValue == -1) {
                symbol.bassAlter = Accidental.FLAT;
              } else if (bassAlterValue == 1) {
                symbol.bassAlter = Accidental.SHARP;
              } else {
                symbol.bassAlter = Accidental.NONE;
              }
            }
            
            // Set the chord kind (as represented internally) 
            if (chordKind != null) {
              // An unknown kind name gives 1. The lookup covers only the first 24 entries of the
              // table.
              int chordKindValue = 1;
              for (int k = 0; k < 24; k++) {
                if (ScoreImporter.chordTypeNames[k].equalsIgnoreCase(chordKind)) {
                  chordKindValue = Harmony.KIND_ORDER[k];
                  break;
                }
              }
              symbol.kind = chordKindValue;
            }
          }
          
          // Add dynamics information to note chord 
          currentNote.dynamics = dynamics;
          
          // Add articulations to the note chord 
          if (articulations.size() > 0) {
            currentNote.articulations.addAll(articulations);
          }
          
          // Add ornaments to the note chord 
          currentNote.ornament = ornament; 
          
          // Add octave shift mark, and remember the note chord if this is the stop signal for a previous shift 
          currentNote.octaveShift = octaveShift;
          if (octaveShiftStop) {
            octaveShiftNotes.add(currentNote);
          }
          
          // Add any slurs still pending for this note chord 
          if (slur != SlurType.SLUR_NONE) {
            // A slur start or end is consumed by exactly one chord.
            currentNote.slurType = slur; 
            // Once I have applied a slur, I don't want to apply it to any other note without being instructed again 
            slur = SlurType.SLUR_NONE;
          }
          
          // Apply a pending pedal start 
          if (pedalType != 1) {
            // A pending pedal start is consumed by one chord; a stop is written to the last chord
            // as soon as its tag is read.
            currentNote.pedalType = pedalType;
            pedalType = 1;
          }
          
          // Copy pending changes here if there are changes to record 
          if (staffNum == 1 && firstStaffGradual != GradualChange.GRADUAL_CHANGE_NONE) {
            currentNote.gradualChange = firstStaffGradual;
            firstStaffGradual = GradualChange.GRADUAL_CHANGE_NONE;
          } else if (staffNum == 2) {
            if (secondStaffGradual != GradualChange.GRADUAL_CHANGE_NONE) {
              currentNote.gradualChange = secondStaffGradual; 
              secondStaffGradual = GradualChange.GRADUAL_CHANGE_NONE;
            }
          }
          
        }
        
        else {
          // This is a grace note 
          currentNote.grace = true;
          currentNote.graceType = graceSlash;
          graceNotes.add(currentNote);
        }
        
        // A whole-measure rest keeps the WHOLE duration set above. A missing or unknown type falls
        // back to a quarter.
        if (!restWholeMeasure) {
          // Store duration for the note 
          NoteType noteDuration = NoteType.QUARTER; // default value in absence of indication 
          // Map the noteType string to the type for Duration 
          if ("whole".equalsIgnoreCase(noteType)) {
            noteDuration = NoteType.WHOLE;
          } else if ("half".equalsIgnoreCase(noteType)) {
            noteDuration = NoteType.HALF;
          } else if ("quarter".equalsIgnoreCase(noteType)) {
            noteDuration = NoteType.QUARTER;
          } else if ("eighth".equalsIgnoreCase(noteType)) {
            noteDuration = NoteType.EIGHTH;
          } else if ("16th".equalsIgnoreCase(noteType)) {
            noteDuration = NoteType.SIXTEENTH;
          } else if ("32nd".equalsIgnoreCase(noteType)) {
            noteDuration = NoteType.T32TH;
          } else if ("64th".equalsIgnoreCase(noteType)) {
            noteDuration = NoteType.S64TH;
          }
          currentNote.duration = noteDuration;
        }
        
        currentNote.dotCount = dotCount;
        
        // Set tuplet type by reading the actual notes and normal notes 
        int tupletRatioInt = 1;
        // Only these exact ratios are recognised. For example, 3 actual notes in the time of 2
        // normal notes gives 2; any other pair gives 1.
        if (actualNotes != null && normalNotes != null) {
          if (actualNotes.equals("3") && normalNotes.equals("2")) {
            tupletRatioInt = 2;
          } else if (actualNotes.equals("2") && normalNotes.equals("3")) {
            tupletRatioInt = 3;
          } else if (actualNotes.equals("4") && normalNotes.equals("6")) {
            tupletRatioInt = 4;
          } else if (actualNotes.equals("5") && normalNotes.equals("4")) {
            tupletRatioInt = 5;
          } else if (actualNotes.equals("6") && normalNotes.equals("4")) {
            tupletRatioInt = 6;
          } else {
            tupletRatioInt = 1;
          }
        }
        currentNote.tupletType = tupletRatioInt;
      } else {
        // This note chord has already been created, but its pitches may still carry fingerings 
        if (hasFingering) {
          if (!tiedNotes.contains(currentNote)) {
            tiedNotes.add(currentNote);
          }
        }
      }

      // The last fingering read for this note is the one kept on the pitch.
      if (fingering != null) {
        currentPitch.finger = fingering;
      }
      
      // Store the properties for the current note in case it appears in a chord 
      if (!restStarted) {
        // Do not store rests in note chords 
        currentNote.notes.add(currentPitch);
        // Add lyrics to the note chord if any exist 
        if (lyricSyllables.size() > 0) {
          currentNote.lyrics.addAll(lyricSyllables);
        }
      }
      
      // tieStop on any note of a chord marks the whole chord as tied.
      if (tieStop) {
        // This is the target note chord for a tie 
        currentNote.sloped = true; 
      }
      
      // Unflag note started for all pitches in chord 
      noteStarted = false;
      // Per-note state is reset here. Slur, pedal, gradual changes and pending grace notes persist
      // until a chord consumes them. restWholeMeasure is reset when the next note starts.
      chordStarted = false; 
      restStarted = false;
      tieStop = false;
      dotCount = 1;
      step = null;
      octave = null;
      accidental = null;
      noteType = null; 
      voice = null;
      fingering = null; 
      hasFingering = false; 
      fingerings.clear();
      staff = null;
      actualNotes = null; 
      normalNotes = null; 
      
      // Prepare to track new lyrics
      lyricSyllables.clear();
      graceNote = false;
      rootStep = null;
      rootAlter = null;
      degreeValue = null;
      bassAlter = null;
      chordKind = null;
      dynamics = Dynamics.DYNAMICS_NONE;
      articulations.clear();
      octaveShift = OctaveSign.OCTAVE_SIGN_NONE;
      octaveShiftStop = false;
      ornament = OrnamentType.ORNAMENT_NONE;
    } else if ("lyric".equalsIgnoreCase(name)) { 
      lyricStarted = false; 
      // Add the applicable lyric value to the array, padding with empty strings for missing values 
      if (lyricNumber - 1 > lyricSyllables.size()) {
        // Lyric numbers are one-based positions, and gaps are padded with "". Example: with no
        // syllables yet, number 3 adds two empty strings, then the text at index 2. A number
        // already filled is not replaced; the text is appended at the end.
        int gapSize = lyricNumber - 1 - lyricSyllables.size();
        for (int i = 0; i < gapSize; i++)
          lyricSyllables.add("");
      }
      lyricSyllables.add(lyricText != null ? lyricText : "");
      lyricText = null;
    } else if ("articulations".equalsIgnoreCase(name)) {
      articulationsStarted = false;
    } else if ("ornaments".equalsIgnoreCase(name)) {
      ornamentsStarted = false;
    }
  }
  
  // Separate out notes into the two voices of the measure 
  public static void assignStemVoices(Measure m, ArrayList notes) {
    // The lowest voice number becomes the first voice, the next lowest the second voice; others are dropped 
    int minVoice = 100;
    // A value of 100 serves as a sentinel, so voice numbers of 100 or more are never picked.
    // Example: voices 1, 2 and 5 keep 1 and 2 and drop 5; voices 3 and 5 become 1 and 2. An empty
    // list adds nothing.
    int secondVoice = 100; 
    // Find the smallest voice 
    for (Iterator iterating = notes.iterator(); iterating.hasNext(); ) {
      NoteChord currentNoteChord = (NoteChord)iterating.next();
      if (currentNoteChord.voice < minVoice) {
        minVoice = currentNoteChord.voice;
      }
    }
    // Find the smallest voice above the first one 
    for (Iterator iterating = notes.iterator(); iterating.hasNext();) {
      NoteChord currentNoteChord = (NoteChord)iterating.next();
      if (currentNoteChord.voice > minVoice && currentNoteChord.voice < secondVoice) {
        secondVoice = currentNoteChord.voice;
      }
    }
    
    // Chords in any third voice are not added to the bar at all.
    for (Iterator iterating = notes.iterator(); iterating.hasNext();) {
      NoteChord currentNoteChord = (NoteChord)iterating.next();
      if (currentNoteChord.voice == minVoice) {
        currentNoteChord.voice = 1; // normalize the voice number 
        m.notes.add(currentNoteChord);
      } else if (currentNoteChord.voice == secondVoice) {
        currentNoteChord.voice = 2; // normalize the voice number
        m.graceNotes.add(currentNoteChord);
      }
    }
  }
  
  // Return the text inside the tag and move to the next tag 
  public static String readText(XmlPullParser p) throws IOException, XmlPullParserException {
    // The parser is left on the element's end tag, so the main loop's next() steps past it and
    // handleEndTag never sees that end tag. Any tag read this way must need no end handling. An
    // empty element yields "" with the parser already on its end tag.
    String text = "";
    if (p.next() == XmlPullParser.TEXT) {
      text = p.getText();
      p.nextTag();
    }
    return text;
  }
  
  // Determine the implied octave shift from a note pitch 
  public static void inferOctaveSign(NoteChord cnote) {
    // Only chords without a sign are inferred. Valid positions are 0 to 28. If pitches fall both
    // above and below that range, the last out-of-range pitch in the chord decides.
    if (cnote.octaveShift == OctaveSign.OCTAVE_SIGN_NONE && !cnote.isRest()) {
      OctaveSign sign = OctaveSign.OCTAVE_SIGN_NONE;
      for (Iterator pitch = cnote.notes.iterator(); pitch.hasNext(); ) {
        byte p = ((Note)pitch.next()).pitch;
        if (p >= 29) {
          // Too high for the staff 
          sign = OctaveSign.O8VA;
        } else if (p < 0) {
          // Too low for the staff 
          sign = OctaveSign.O8VB;
        }
      }
      cnote.octaveShift = sign; 
    } 
  }
  
  // Shift pitches based on the octave shift sign. 
  public static void shiftPitchesForOctaveSign(NoteChord cnote) {
    // Example: 8va on pitch 30 gives 23; 8vb on pitch 25 gives 32, capped to 28.
    if (cnote.octaveShift == OctaveSign.O8VA) {
      // Pitch needs to be lowered by an octave (seven staff steps), not below the lowest position 
      int pit;
      for (Iterator pitch = cnote.notes.iterator(); pitch.hasNext(); ) {
        Note thePitch = (Note)pitch.next();
        pit = thePitch.pitch;
        pit -= 7;
        if (pit < 0) {
          pit = 0; 
        }
        thePitch.pitch = (byte)pit; 
      }
    } else if (cnote.octaveShift == OctaveSign.O8VB) {
      // Pitch needs to be raised by an octave (seven staff steps), not above the highest position 
      for (Iterator pitch = cnote.notes.iterator(); pitch.hasNext(); ) {
        Note thePitch = (Note)pitch.next();
        int pit = thePitch.pitch;
        pit += 7;
        if (pit >= 29)
          pit = 28;
        thePitch.pitch = (byte)pit; 
      }
    }
  }

  // Make sure the notes of a NoteChord are not too high or low to render on the staff 
  public static void clampPitches(NoteChord cnote) {
    // Grace chords are reached only through their main chord, and a rest's grace chords are left
    // untouched. Grace pitches are never octave-shifted, so this is their only range check.
    if (!cnote.isRest()) {
      for (Iterator pitch = cnote.notes.iterator(); pitch.hasNext(); ) {
        Note p = (Note)pitch.next();
        if (p.pitch < 0) {
          p.pitch = 0;
        } else if (p.pitch >= 29) {
          // This note would exceed the maximum displayable pitch 
          p.pitch = 28;
        }
      }
      if (cnote.graceNotes != null && cnote.graceNotes.size() > 0) {
        for (Iterator g = cnote.graceNotes.iterator(); g.hasNext(); ) {
          NoteChord s = (NoteChord)g.next();
          clampPitches(s);
        }
      }
    }
  }
}
