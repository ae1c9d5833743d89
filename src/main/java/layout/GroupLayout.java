package layout;

import java.util.ArrayList;

/**
 * The layout of a two-voice step: members holds the layout of the first voice, then that of the
 * second.
 */
public class GroupLayout extends BeamNote {
    public ArrayList members;
}
