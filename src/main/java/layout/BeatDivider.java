package layout;

/**
 * A beat line at x with its count label ("1", "&", ...).
 */
public class BeatDivider {
    public float x;
    public String label;

    public BeatDivider(float x, String label) {
        this.x = x;
        this.label = label;
    }
}
