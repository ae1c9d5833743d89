/*
 * Starts the audio that MidiRenderTask prepared for one column of chords. It first starts every
 * MediaPlayer stored in cachedTieMap under the given list and ignores players that fail to start.
 * Then, for each chord from splitDoubleNote that carries a chord symbol, it calls
 * clearPendingNotes and starts the player stored in lastNoteMap under that chord, adding it to
 * activePlayers. When the matching entries are not stored yet, nothing plays for them.
 */
package app.midi;

import android.media.MediaPlayer;

import app.notation.NoteChord;

import com.sc.pianosight.render.helper.SongPlayer64;

import java.util.List;

public final class PlaybackStartTask extends Thread {
    public final SongPlayer64 player;
    public final List notes;

    public PlaybackStartTask(SongPlayer64 songPlayer, List notes) {
        this.player = songPlayer;
        this.notes = notes;
    }

    @Override
    public final void run() {
        synchronized (this.player.cachedTieMap) {
            var list = (List) this.player.cachedTieMap.get(this.notes);
            if (list != null) {
                for (var mediaPlayer : (List<MediaPlayer>) list) {
                    try {
                        mediaPlayer.start();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        for (int i = 0; i < this.notes.size(); i++) {
            for (Object element : SongPlayer64.splitDoubleNote((NoteChord) this.notes.get(i))) {
                var noteChord = (NoteChord) element;
                if (noteChord.chordSymbol != null) {
                    var songPlayer = this.player;
                    songPlayer.clearPendingNotes();
                    synchronized (songPlayer.lastNoteMap) {
                        var chordPlayer = (MediaPlayer) songPlayer.lastNoteMap.get(noteChord);
                        if (chordPlayer != null) {
                            try {
                                chordPlayer.start();
                                songPlayer.activePlayers.add(chordPlayer);
                            } catch (Exception ignored) {
                            }
                            // Removing the entry means each prepared chord player is started at
                            // most once.
                            songPlayer.lastNoteMap.remove(noteChord);
                        }
                    }
                }
            }
        }
    }
}
