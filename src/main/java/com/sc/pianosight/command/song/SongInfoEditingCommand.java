package com.sc.pianosight.command.song;

import com.sc.pianosight.SongEditingActivity;
import com.sc.pianosight.command.CompoundCommand;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.SongRenderer;

/**
 * SongInfoEditingCommand is a subclass of CompoundCommand used for editing song info.
 * After executing or undoing its commands it re-renders the song and, if the instrument
 * changed, updates the track info and sound levels.
 */
public class SongInfoEditingCommand extends CompoundCommand {
    private Song song;
    private SongEditingActivity activity;
    private boolean instrumentChanged;

    public SongInfoEditingCommand(Song _song, SongEditingActivity _activity, boolean _instrumentChanged) {
        this(null, _song, _activity, _instrumentChanged);
    }

    public SongInfoEditingCommand(SongRenderer _renderer, Song _song, SongEditingActivity _activity, boolean _instrumentChanged) {
        super(_renderer);
        song = _song;
        activity = _activity;
        instrumentChanged = _instrumentChanged;
    }

    @Override
    public void execute() {
        // The child commands run first, and then the song is re-rendered. The shorter constructor
        // leaves the renderer null, so rendering is skipped.
        super.execute();
        if (renderer != null)
            renderer.render();
        // Track info and sound levels are refreshed only after an instrument change. The activity
        // must be non-null in that case.
        if (instrumentChanged) {
            song.updateTrackInfo();
            activity.resetSoundLevels();
        }
    }

    @Override
    public void undo() {
        // Undo performs the same refresh as execute, after the child commands are undone.
        super.undo();
        if (renderer != null)
            renderer.render();
        if (instrumentChanged) {
            song.updateTrackInfo();
            activity.resetSoundLevels();
        }
    }
}
