/*
 * Toggles the song's staff-splitting flag; undo flips the same flag again, so execute and undo
 * must alternate to return to the starting value.
 */
package com.sc.pianosight.command.song;

import com.sc.pianosight.model.music.Song;

public class SongStaffSplittingCommand extends SongCommand {

    public SongStaffSplittingCommand(Song _song) {
        super(_song);
    }

    @Override
    public void execute() {
        song.setStaffSplitting(!song.isStaffSplitting());
    }

    @Override
    public void undo() {
        song.setStaffSplitting(!song.isStaffSplitting());
    }

    @Override
    public void redo() {
        execute();
    }
}
