package com.sc.pianosight.model.music;

import java.io.Serializable;

/**
 * A chord symbol over a note stop: root and optional bass as step names (SingleNote.STEPS) with
 * their accidentals, and the chord type as its MusicXML kind name ("major", "minor-seventh" ...).
 */
public class Chord implements Serializable {
    private String rootName;
    private Accidental rootAccidental = Accidental.NONE;
    private String bassName;
    private Accidental bassAccidental = Accidental.NONE;
    private String type = "major";

    public Chord() {
    }

    public Chord(Chord chord) {
        this.rootName = chord.rootName;
        this.rootAccidental = chord.rootAccidental;
        this.bassName = chord.bassName;
        this.bassAccidental = chord.bassAccidental;
        this.type = chord.type;
    }

    /**
     * The step name of a note index: index 0 is C, and every 7 steps is one octave.
     */
    public static String getNoteNameFromNoteIndex(int index) {
        return SingleNote.STEPS[index % 7];
    }

    private static byte getIndexOfNoteName(String name) {
        for (byte i = 0; i < SingleNote.STEPS.length; i++) {
            if (SingleNote.STEPS[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    public byte getRootIndex() {
        return getIndexOfNoteName(rootName);
    }

    public byte getBassIndex() {
        return getIndexOfNoteName(bassName);
    }

    public String getChordTypeAsString() {
        return type;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public Accidental getRootAccidental() {
        return rootAccidental;
    }

    public void setRootAccidental(Accidental rootAccidental) {
        this.rootAccidental = rootAccidental;
    }

    public String getBassName() {
        return bassName;
    }

    public void setBassName(String bassName) {
        this.bassName = bassName;
    }

    public Accidental getBassAccidental() {
        return bassAccidental;
    }

    public void setBassAccidental(Accidental bassAccidental) {
        this.bassAccidental = bassAccidental;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
