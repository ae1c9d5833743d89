/*
 * Toggles whether the song shows track names; undo flips the same flag again, so execute and undo
 * must alternate to return to the starting value.
 */
package com.sc.pianosight.command.song;

import com.sc.pianosight.model.music.Song;

public class SongShowTrackNamesCommand extends SongCommand {

    public SongShowTrackNamesCommand(Song _song) {
        super(_song);
    }

    @Override
    public void execute() {
        song.setShowTrackNames(!song.isShowTrackNames());
    }

    @Override
    public void undo() {
        song.setShowTrackNames(!song.isShowTrackNames());
    }

    @Override
    public void redo() {
        execute();
    }
}
