/*
 * Holds scale, width, height and a tick count; the no-argument constructor zeroes ticks.
 */
package app.midi;

public final class CursorPosition {
    public float scale;
    public int width;
    public int height;
    public int ticks;

    public CursorPosition() {
        int colorKey = AppSettings.colorKey0;
        this.ticks = 0;
    }

    public CursorPosition(int value) {
    }
}
