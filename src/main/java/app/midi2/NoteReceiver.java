package app.midi2;

import android.media.midi.MidiReceiver;

public final class NoteReceiver extends MidiReceiver {
    public final MidiController midiController;

    public NoteReceiver(MidiController midiController) {
        super();
        this.midiController = midiController;
    }

    @Override
    public final void onSend(byte[] bytes, int offset, int count, long timestamp) {
        // The upper nibble selects the message type. The channel nibble is ignored, so all
        // channels are handled. Every message in the buffer is read.
        for (int end = offset + count; offset < end; offset++)
        switch (bytes[offset] & 0xf0) {
            case 0x90: {
                int note = (int) bytes[offset + 1];
                int velocity = (int) bytes[offset + 2];
                // A note-on with velocity 0 means note-off. Velocity 1 is ignored.
                if (velocity == 0)
                    midiController.sendNoteToActivity(note, false);
                else if (velocity > 1)
                    midiController.sendNoteToActivity(note, true);
                break;
            }
            case 0x80: {
                int note = (int) bytes[offset + 1];
                midiController.sendNoteToActivity(note, false);
                break;
            }
        }
    }
}
