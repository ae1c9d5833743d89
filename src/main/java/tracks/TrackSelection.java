package tracks;

import app.notation.Staff;

import java.util.ArrayList;

/**
 * The tracks of the export screen's song that InstrumentsSelectionActivity left switched on.
 */
public final class TrackSelection {
    public ArrayList<Staff> tracks;
}
