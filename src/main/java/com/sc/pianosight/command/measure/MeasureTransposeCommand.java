package com.sc.pianosight.command.measure;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.command.CompoundCommand;
import com.sc.pianosight.model.music.Measure;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.model.music.Tone;
import com.sc.pianosight.render.helper.SongProcessingHelper;

import java.util.ArrayList;
import java.util.List;

public class MeasureTransposeCommand extends CompoundCommand
{
    Song song;
    NoteTrack track;
    List<Integer> measureIndices;
    Tone modifiedTone, originalTone;
    boolean transposeNotes, transposeUp;

    public MeasureTransposeCommand(Song _song, NoteTrack _track, List<Integer> _measureIndices, Tone _tone, boolean _transposeNotes, boolean _transposeUp)
    {
        song = _song;
        track = _track;
        measureIndices = _measureIndices;
        modifiedTone = _tone;
        transposeNotes = _transposeNotes;
        transposeUp = _transposeUp;

        // The original tone comes from the first listed measure only, and undo writes it back to
        // every listed measure; with an empty list it stays null.
        if (_measureIndices.size() > 0)
        {
            Measure firstTransposeMeasure = _track.getMeasures().get(measureIndices.get(0));
            originalTone = firstTransposeMeasure.getTone();
        }
    }

    @Override
    public void execute()
    {
        // execute all children commands
        for (Command c : childCommands)
        {
            c.execute();
        }

        List<Measure> listModifiedMeasures = new ArrayList<>();

        for (int a : measureIndices)
        {
            // Indices past the end of the track are skipped rather than failing.
            if (a < track.getMeasures().size())
            {
                Measure m = track.getMeasures().get(a);
                m.setTone(modifiedTone);
                listModifiedMeasures.add(m);
            }
        }

        // check to see if we should alter the song's tone as well, which will
        // be the case if the first transposed measure is the first measure of
        // the track / song, otherwise, always leave this unchanged
        if (measureIndices.size() > 0 && measureIndices.get(0) == 0)
        {
            song.setTone(modifiedTone);
            track.setTone(modifiedTone);
        }

        // unprocess all affected measures so they pick up the new tone
        SongProcessingHelper.unprocessMeasureGroup(listModifiedMeasures);
    }

    @Override
    public void undo()
    {
        // undo all children commands
        for (Command c : childCommands)
        {
            c.undo();
        }

        for (int a : measureIndices)
        {
            if (a < track.getMeasures().size())
            {
                Measure m = track.getMeasures().get(a);
                m.setTone(originalTone);
            }
        }

        if (measureIndices.size() > 0 && measureIndices.get(0) == 0)
        {
            song.setTone(originalTone);
            track.setTone(originalTone);
        }
    }
}
