/*
 * Immutable value pairing a user agent string with its list of used dates; equality, hash and text
 * all use both fields.
 */
package heartbeat;

import java.util.ArrayList;

public final class HeartBeatResult {
    public final String userAgent;
    public final ArrayList usedDates;

    public HeartBeatResult(String s, ArrayList arrayList) {
        // Only userAgent is checked for null here, while equals and hashCode dereference both
        // fields.
        if (s == null) {
            throw new NullPointerException("Null userAgent");
        }
        this.userAgent = s;
        this.usedDates = arrayList;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof HeartBeatResult) {
            HeartBeatResult heartBeatResult = (HeartBeatResult) o;
            return this.userAgent.equals(heartBeatResult.userAgent) && this.usedDates.equals(heartBeatResult.usedDates);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the agent hash with the constant 1000003 before the XOR with the dates hash, so
        // both fields affect the result.
        return this.usedDates.hashCode() ^ ((this.userAgent.hashCode() ^ 1000003) * 1000003);
    }

    @Override
    public final String toString() {
        return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
    }
}
