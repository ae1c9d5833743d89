// Stand-in for mididroid's Lyrics meta event (not on Maven Central): called members only.
package com.pdrogfer.mididroid.event.meta;

public class Lyrics extends MetaEvent {
    private final String lyric;

    public Lyrics(long tick, String lyric) {
        super(tick);
        this.lyric = lyric;
    }

    public String getLyric() {
        return lyric;
    }
}
