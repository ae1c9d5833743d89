package layout;

import java.util.List;

/**
 * The layout of one staff line: its columns (one per measure) and whether the last chord of
 * each voice has a slur or tie that goes on into the next line.
 */
public class ScoreSheet {
    public List columns;
    public boolean upperTieContinues;
    public boolean lowerTieContinues;
}
