/*
 * Public, mutable fields bundling the editable settings of a measure: clef, tone, tempo, two time
 * signatures, marker, bar line, ending, repeat settings, and three transposition flags. It has no
 * behavior.
 */
package com.sc.pianosight.render.model;

import com.sc.pianosight.model.music.BarLine;
import com.sc.pianosight.model.music.Clef;
import com.sc.pianosight.model.music.Ending;
import com.sc.pianosight.model.music.RepeatDirection;
import com.sc.pianosight.model.music.TimeSignature;
import com.sc.pianosight.model.music.Tone;

public class MeasureEditingInfo {
    public Clef clef;
    public boolean transposeNotes;
    public boolean transposeUp;
    public boolean transposeNextMeasures;
    public Tone tone;
    public short tempo;
    public TimeSignature timeSignature;
    public TimeSignature beamTimeSignature;
    public String marker;
    public BarLine barLine;
    public Ending ending;
    public boolean repeatBegin;
    public boolean repeatEnd;
    public RepeatDirection repeatDirection;
}
