// Stand-in for mididroid's MidiFile (not on Maven Central): reads a Standard MIDI File, called members only.
package com.pdrogfer.mididroid;

import com.pdrogfer.mididroid.event.MidiEvent;
import com.pdrogfer.mididroid.event.NoteOff;
import com.pdrogfer.mididroid.event.NoteOn;
import com.pdrogfer.mididroid.event.ProgramChange;
import com.pdrogfer.mididroid.event.meta.KeySignature;
import com.pdrogfer.mididroid.event.meta.Lyrics;
import com.pdrogfer.mididroid.event.meta.Tempo;
import com.pdrogfer.mididroid.event.meta.TimeSignature;
import com.pdrogfer.mididroid.event.meta.TrackName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Parses a whole Standard MIDI File into tracks of note, program, tempo, time signature, key
 * signature, lyric and track name events; unlike mididroid, it drops other events rather than
 * keeping them as their own classes.
 */
public class MidiFile {
    private int resolution;
    private final ArrayList<MidiTrack> tracks = new ArrayList<>();
    private byte[] data;
    private int pos;

    public MidiFile(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        data = out.toByteArray();
        if (!"MThd".equals(chunkId())) {
            throw new IOException("Not a MIDI file");
        }
        int headerEnd = readInt(4) + pos;
        readInt(2);
        int trackCount = readInt(2);
        resolution = readInt(2);
        pos = headerEnd;
        for (int i = 0; i < trackCount && pos + 8 <= data.length; i++) {
            String id = chunkId();
            int length = readInt(4);
            int end = Math.min(pos + length, data.length);
            if ("MTrk".equals(id)) {
                tracks.add(readTrack(end));
            } else {
                i--;
            }
            pos = end;
        }
        data = null;
    }

    private String chunkId() {
        pos += 4;
        return new String(data, pos - 4, 4, StandardCharsets.ISO_8859_1);
    }

    private int readInt(int bytes) {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | (data[pos++] & 0xFF);
        }
        return value;
    }

    private int readVariableLength() {
        int value = 0;
        int b;
        do {
            b = data[pos++] & 0xFF;
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Running status: a data byte where a status byte is due repeats the last channel status. */
    private MidiTrack readTrack(int end) {
        MidiTrack track = new MidiTrack();
        long tick = 0;
        int status = 0;
        while (pos < end) {
            tick += readVariableLength();
            int b = data[pos] & 0xFF;
            if (b >= 0x80) {
                pos++;
                if (b < 0xF0) {
                    status = b;
                }
            } else {
                b = status;
            }
            if (b == 0xFF) {
                int type = data[pos++] & 0xFF;
                int length = readVariableLength();
                int start = pos;
                pos += length;
                if (type == 0x2F) {
                    break;
                }
                MidiEvent event = metaEvent(type, tick, start, length);
                if (event != null) {
                    track.getEvents().add(event);
                }
            } else if (b == 0xF0 || b == 0xF7) {
                pos += readVariableLength();
            } else {
                int channel = b & 0x0F;
                int first = data[pos++] & 0xFF;
                switch (b & 0xF0) {
                    case 0x80:
                        // The channel and release velocity are discarded here, unlike mididroid's
                        // NoteOff.
                        track.getEvents().add(new NoteOff(tick, first));
                        pos++;
                        break;
                    case 0x90:
                        track.getEvents().add(new NoteOn(tick, channel, first, data[pos++] & 0xFF));
                        break;
                    case 0xC0:
                        track.getEvents().add(new ProgramChange(tick, channel, first));
                        break;
                    case 0xD0:
                        break;
                    default:
                        pos++;
                }
            }
        }
        return track;
    }

    private MidiEvent metaEvent(int type, long tick, int start, int length) {
        switch (type) {
            case 0x03:
                // The name text itself is not kept in this stub.
                return new TrackName(tick);
            case 0x05:
                return new Lyrics(tick, new String(data, start, length, StandardCharsets.UTF_8));
            case 0x51:
                return new Tempo(tick, ((data[start] & 0xFF) << 16) | ((data[start + 1] & 0xFF) << 8) | (data[start + 2] & 0xFF));
            case 0x58:
                return new TimeSignature(tick, data[start] & 0xFF, data[start + 1] & 0xFF);
            case 0x59:
                return new KeySignature(tick, data[start]);
            default:
                return null;
        }
    }

    /** Ticks per quarter note. */
    public int getResolution() {
        return resolution;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public ArrayList<MidiTrack> getTracks() {
        return tracks;
    }
}
