/*
 * Keeps one shared instance that lists saved result files by readable name and parses a single
 * result document back into a ResultRecord. displayNames and nameByDisplay stay null until
 * loadResultFiles builds them, and each call rebuilds both. Each file name must be a prefix, then
 * " - ", then a millisecond timestamp. The list ends up sorted newest first.
 */
package app.notation;

import java.io.BufferedReader;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.util.AssetHelper;
import app.midi.AppSettings;
import app.musicxml.ScoreImporter;

public final class ResultStore {
    public static ResultStore instance;
    /**
     * Display strings of the form prefix, " - ", formatted date, ordered newest first once
     * loadResultFiles returns.
     */
    public ArrayList displayNames;
    /**
     * Maps each display string back to its file name; two files with the same display string leave
     * only the later one.
     */
    public HashMap nameByDisplay;

    public static ResultStore getInstance() {
        if (instance == null) {
            instance = new ResultStore();
        }
        return instance;
    }

    public static ResultRecord parseResult(BufferedReader input) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            ResultRecord result = new ResultRecord();
            parser.setInput(input);
            // In XmlPullParser event type 1 is END_DOCUMENT and 2 is START_TAG; after each start
            // tag an extra next() consumes the following event before the loop advances again.
            for (int eventType = parser.getEventType(); eventType != 1; eventType = parser.next()) {
                if (eventType == 2) {
                    // If several pr elements appear, the last one's attributes win; with none, the
                    // record keeps null strings and zero numbers.
                    if ("pr".equals(parser.getName())) {
                        // The parser has already turned the entity escapes in stn back into
                        // characters.
                        result.station = parser.getAttributeValue(null, "stn");
                        result.name = parser.getAttributeValue(null, "sn");
                        // A missing or non-numeric attribute makes parseInt or parseLong throw,
                        // and the catch rethrows it unchecked through sneakyThrow.
                        result.tempo = Integer.parseInt(parser.getAttributeValue(null, "te"));
                        result.tone = ScoreImporter.parseKeyFromLetter(parser.getAttributeValue(null, "to"));
                        result.scale = Integer.parseInt(parser.getAttributeValue(null, "sc"));
                        result.timestamp = Long.parseLong(parser.getAttributeValue(null, "ti"));
                    }
                    parser.next();
                }
            }
            return result;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void loadResultFiles() {
        this.displayNames = new ArrayList();
        this.nameByDisplay = new HashMap();
        File dir = new File(AppSettings.appContext.getFilesDir().getPath() + "/Practice Results");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            ArrayList timestamps = new ArrayList();
            for (File file : files) {
                String filename = file.getName();
                // For "Scales - 1000", lastIndexOf finds the last separator, so the prefix is
                // "Scales" and 1000 is parsed from after the three-character " - ". The prefix may
                // itself contain " - ". A name with no separator gives -1 and substring throws.
                int idx = filename.lastIndexOf(" - ");
                String prefix = filename.substring(0, idx);
                long millis = Long.parseLong(filename.substring(idx + 3));
                Date date = new Date(millis);
                DateFormat fmt = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                String display = AssetHelper.builderOf(prefix, " - ").append(fmt.format(date)).toString();
                this.displayNames.add(display);
                this.nameByDisplay.put(display, filename);
                timestamps.add(Long.valueOf(millis));
            }

            int total = timestamps.size();
            // Exchange sort on descending timestamp that swaps timestamps and displayNames
            // together, so index i in both still describes the same file; nameByDisplay is keyed
            // by text and needs no reordering.
            for (int i = 0; i < total - 1; i++) {
                for (int j = i + 1; j < total; j++) {
                    long val_i = ((Long) timestamps.get(i)).longValue();
                    long val_j = ((Long) timestamps.get(j)).longValue();
                    if (val_i < val_j) {
                        Long swap = (Long) timestamps.get(i);
                        timestamps.set(i, (Long) timestamps.get(j));
                        timestamps.set(j, swap);
                        String name_i = (String) this.displayNames.get(i);
                        this.displayNames.set(i, (String) this.displayNames.get(j));
                        this.displayNames.set(j, name_i);
                    }
                }
            }
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
