/*
 * An untyped ArrayList that also carries a root note and children.
 */
package app.midi;

import java.util.ArrayList;
import java.util.List;

public final class NoteList extends ArrayList {
    public BaseNote root;
    public List children;
}
