// Stand-in for mididroid's ProgramChange (not on Maven Central): called members only.
package com.pdrogfer.mididroid.event;

public class ProgramChange extends MidiEvent {
    private final int channel;
    private final int programNumber;

    public ProgramChange(long tick, int channel, int programNumber) {
        super(tick);
        this.channel = channel;
        this.programNumber = programNumber;
    }

    public int getChannel() {
        return channel;
    }

    /** Zero-based, as in the file. */
    public int getProgramNumber() {
        return programNumber;
    }
}
