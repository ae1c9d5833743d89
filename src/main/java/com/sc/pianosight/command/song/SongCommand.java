/*
 * Base for commands that act on one song: stores it in the protected song field and passes an
 * optional renderer, null if omitted, on to Command.
 */
package com.sc.pianosight.command.song;

import com.sc.pianosight.command.Command;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.SongRenderer;

public abstract class SongCommand extends Command {
    protected Song song;

    public SongCommand(SongRenderer _renderer, Song _song) {
        super(_renderer);
        song = _song;
    }

    public SongCommand(Song _song) {
        this(null, _song);
    }

}
