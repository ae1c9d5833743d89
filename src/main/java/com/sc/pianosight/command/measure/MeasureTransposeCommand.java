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
    private List<Tone> originalTones = new ArrayList<>();
    boolean transposeNotes, transposeUp;

    public MeasureTransposeCommand(Song _song, NoteTrack _track, List<Integer> _measureIndices, Tone _tone, boolean _transposeNotes, boolean _transposeUp)
    {
        song = _song;
        track = _track;
        measureIndices = _measureIndices;
        modifiedTone = _tone;
        transposeNotes = _transposeNotes;
        transposeUp = _transposeUp;

        // The original tone comes from the first listed measure, and each listed measure's own
        // tone is kept for undo; with an empty list it stays null.
        for (int a : measureIndices)
        {
            originalTones.add(a < _track.getMeasures().size() ? _track.getMeasures().get(a).getTone() : null);
        }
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

        List<Measure> listRestoredMeasures = new ArrayList<>();

        for (int i = 0; i < measureIndices.size(); i++)
        {
            int a = measureIndices.get(i);
            if (a < track.getMeasures().size())
            {
                Measure m = track.getMeasures().get(a);
                m.setTone(originalTones.get(i));
                listRestoredMeasures.add(m);
            }
        }

        if (measureIndices.size() > 0 && measureIndices.get(0) == 0)
        {
            song.setTone(originalTone);
            track.setTone(originalTone);
        }

        SongProcessingHelper.unprocessMeasureGroup(listRestoredMeasures);
    }
}
