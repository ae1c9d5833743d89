/*
 * Swaps the song's track list for a given list and can swap back. The constructor copies the
 * current tracks and the given tracks into its own lists, so later changes to the caller's list do
 * not alter what execute installs; execute and undo clear the song's list in place and refill it.
 */
package com.sc.pianosight.command.song;

import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;

import java.util.ArrayList;
import java.util.List;

public class SongTracksEditCommand extends SongCommand {
    private List<NoteTrack> originalTracks = new ArrayList<>(), modifiedTracks;

    public SongTracksEditCommand(Song _song, List<NoteTrack> _modifiedTracks) {
        super(_song);
        originalTracks.addAll(song.getTracks());
        modifiedTracks = new ArrayList<>();
        modifiedTracks.addAll(_modifiedTracks);
    }

    @Override
    public void execute() {
        song.getTracks().clear();
        song.getTracks().addAll(modifiedTracks);
    }

    @Override
    public void undo() {
        song.getTracks().clear();
        song.getTracks().addAll(originalTracks);
    }

    @Override
    public void redo() {
        execute();
    }
}
