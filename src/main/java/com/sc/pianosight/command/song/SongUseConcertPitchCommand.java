/*
 * Toggles between concert pitch and written pitch for the whole song. execute first builds a
 * transpose command for each track whose instrument transposes, using the flag's value from before
 * the toggle, then flips the flag and resets every track's transposing semitone, and only then
 * runs the collected commands. undo flips back and undoes those commands.
 */
package com.sc.pianosight.command.song;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Accidental;
import com.sc.pianosight.model.music.MusicInstruments;
import com.sc.pianosight.model.music.MusicTheoryHelper;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;

import java.util.ArrayList;
import java.util.List;

public class SongUseConcertPitchCommand extends SongCommand {
    private List<Command> trackChangKeyCommands;

    public SongUseConcertPitchCommand(Song _song) {
        super(_song);
    }

    private void changeUseConcertPitch() {
        song.setUseConcertPitch(!song.isUseConcertPitch());
        for(NoteTrack track : song.getTracks())
            track.setTransposingSemitone(song.isUseConcertPitch() ? 0 : MusicInstruments.getTransposingSemitoneForInstrument(track.getInstrument()));
    }

    @Override
    public void execute() {
        trackChangKeyCommands = new ArrayList<>();
        Command command;
        int transposingSemitone;
        Accidental songAccidental = song.getSongAccidental();

        for(NoteTrack track : song.getTracks()) {
            transposingSemitone = MusicInstruments.getTransposingSemitoneForInstrument(track.getInstrument());
            if (transposingSemitone == 0)
                continue;

            // Switching to concert pitch targets the song tone shifted by minus the instrument's
            // semitones; the last argument is true when concert pitch turns on with a negative
            // semitone, or turns off with a positive one.
            command = track.getTransposeCommand(
                    song.isUseConcertPitch() ? MusicTheoryHelper.getTransposedTone(song.getTone(), - transposingSemitone, songAccidental) : song.getTone(),
                    true, false, song.isUseConcertPitch() && transposingSemitone < 0 || !song.isUseConcertPitch() && transposingSemitone > 0);
            trackChangKeyCommands.add(command);
            // commandResult ends up holding the result of the last command created.
            commandResult = command.getCommandResult();
        }

        // The flag flips only after the commands are built, because their arguments read the old
        // value.
        changeUseConcertPitch();

        for(Command cmd : trackChangKeyCommands)
            cmd.execute();

    }

    @Override
    public void undo() {
        changeUseConcertPitch();
        for(Command cmd : trackChangKeyCommands)
            cmd.undo();
    }

    @Override
    public void redo() {
        // Redo runs execute again, building fresh transpose commands from the current state.
        execute();
    }
}
