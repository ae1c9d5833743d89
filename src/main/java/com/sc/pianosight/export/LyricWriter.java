/*
 * Builds one lyric string from a flattened copy of the song. Write picks the first track with a
 * lyric line and walks all of its note stops. For each stop that has lyrics, it appends one
 * syllable. When a stop has several lyrics, repeated occurrences of that same stop cycle through
 * them. getData returns the string, and close does nothing.
 */
package com.sc.pianosight.export;

import com.sc.pianosight.model.music.NoteStop;
import com.sc.pianosight.model.music.NoteTrack;
import com.sc.pianosight.model.music.Song;

import java.util.List;

public class LyricWriter implements ISongWriter {
    Song song;
    String data;

    public LyricWriter(Song _song) {
        super();
        this.song = _song.getFlattenedSong();
    }

    public void write() {
        NoteTrack mainTrack = null;
        for (int i = 0; i < song.getTracks().size(); i++) {
            if (song.getNumberOfLyricLinesOfTrackIndex(i) > 0) {
                mainTrack = (NoteTrack) song.getTracks().get(i);
                break;
            }
        }

        List<NoteStop> allNoteStops = mainTrack.getAllNoteStopsFromMeasureIndex(0);
        this.data = "";

        //lyrics are linked to specific notes, not measures
        int i = 0;
        while (i < allNoteStops.size()) {
            NoteStop ns = allNoteStops.get(i);
            if (ns.getLyrics() != null && ns.getLyrics().size() > 0) {
                //get right lyric
                String syllable = null;
                if (ns.getLyrics().size() == 1) {
                    syllable = (String) ns.getLyrics().get(0);
                } else {
                    // A stop with two lyrics that appears for the third time has two earlier
                    // occurrences, so idx is 2 % 2 = 0.
                    int idx = countNumberOfRepeatedTimesBefore(allNoteStops, i) % ns.getLyrics().size();
                    syllable = (String) ns.getLyrics().get(idx);
                }
                this.data += syllable;
                // A trailing hyphen joins syllables, so "Hap-" followed by "py" yields "Hap-py ".
                if (!syllable.endsWith("-")) {
                    this.data += " ";
                }
            }
            i++;
        }
    }

    /**
     * Counts earlier entries that are the very same object by reference, not stops that are merely
     * equal in value.
     */
    private int countNumberOfRepeatedTimesBefore(List<NoteStop> allNoteStops, int indexFirstNSOfLyric) {
        int result = 0;
        NoteStop ns = allNoteStops.get(indexFirstNSOfLyric);
        for (int i = indexFirstNSOfLyric - 1; i >= 0; i--) {
            NoteStop ns2 = allNoteStops.get(i);
            if (ns2 == ns) {
                result++;
            }
        }
        return result;
    }

    public String getData() {
        return data;
    }

    public void close() {
        ;
    }
}
