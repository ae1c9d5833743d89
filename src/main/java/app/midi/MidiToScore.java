package app.midi;

import app.musicxml.SongAdapter;
import app.notation.Instrument;
import app.notation.Score;
import app.notation.Staff;

import com.sc.pianosight.SongImportingOptionActivity;
import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.MIDIImporter;
import com.sc.pianosight.render.model.MIDIImportOption;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a MIDI file into a Score through MIDIImporter. Each staff's endMark is its MIDI channel.
 * With a melody channel chosen, only that channel's staves are kept, and the level picks the
 * smallest duration from SongImportingOptionActivity.noteDivisions.
 */
public final class MidiToScore {
    public final MIDIImportOption option;
    public Score score;
    /**
     * The channels of the staves, each once, in staff order.
     */
    public final ArrayList instrumentIds = new ArrayList();
    /**
     * The channel of the first piano staff, else of the first staff: the default melody channel.
     */
    public int selectedTrack;

    public MidiToScore(MIDIImportOption option) {
        this.option = option;
    }

    public void readMidi(InputStream in, String title) throws Exception {
        if (option.melodyChannel != -1) {
            option.smallestDuration = SongImportingOptionActivity.noteDivisions[option.level];
        }
        MIDIImporter importer = new MIDIImporter(option);
        Song song = importer.importFromInputStream(in, title);
        score = SongAdapter.toScore(song);
        for (int i = score.tracks.size() - 1; i >= 0; i--) {
            Staff staff = (Staff) score.tracks.get(i);
            staff.endMark = importer.trackChannels.get(i);
            if (option.melodyChannel != -1 && staff.endMark != option.melodyChannel) {
                score.tracks.remove(i);
            }
        }
        selectedTrack = -1;
        for (Object item : score.tracks) {
            Staff staff = (Staff) item;
            if (!instrumentIds.contains(staff.endMark)) {
                instrumentIds.add(staff.endMark);
            }
            if (selectedTrack == -1 && staff.instrument == Instrument.PIANO) {
                selectedTrack = staff.endMark;
            }
        }
        if (selectedTrack == -1 && instrumentIds.size() > 0) {
            selectedTrack = (Integer) instrumentIds.get(0);
        }
    }
}
