/*
 * Holds one result and writes it as a single pr element whose attributes stn, sn, te, to, sc and
 * ti carry station, name, tempo, key text, scale and timestamp; ResultStore.parseResult reads back
 * the same attribute names.
 */
package app.notation;

import java.util.Locale;

import app.util.AssetHelper;
import app.midi.ScoreHelper;
import app.musicxml.ScoreImporter;

public final class ResultRecord {
    public String station;
    public int scale;
    public KeySignature tone;
    public int tempo;
    public long timestamp;
    public String name;

    public final String toXml() {
        // A null station is written as an empty stn value.
        String escapedStation = this.station;
        if (escapedStation == null) {
            escapedStation = "";
        } else {
            escapedStation = ScoreHelper.escapeHtml(escapedStation);
        }
        String escapedName = ScoreHelper.escapeHtml(this.name);
        Locale locale = Locale.US;
        String toneText = ScoreImporter.keySignatureToText(this.tone);
        String timestampStr = String.valueOf(this.timestamp);
        return AssetHelper.builderOf("<pr stn=\"", escapedStation, "\" sn=\"", escapedName, "\" te=\"")
                .append(this.tempo).append("\" to=\"").append(toneText).append("\" sc=\"").append(this.scale).append("\" ti=\"").append(timestampStr).append("\"></pr>").toString();
    }
}
