/*
 * Immutable value holding a string, a boolean flag and a millisecond timestamp, all fixed at
 * construction.
 */
package app.task2;

public final class TimestampedEntry {
    public final String text;
    public final boolean flag;
    public final long timeMillis;

    public TimestampedEntry(String text, boolean flag, long timeMillis) {
        this.text = text;
        this.flag = flag;
        this.timeMillis = timeMillis;
    }
}
