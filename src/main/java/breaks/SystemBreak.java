package breaks;

/**
 * A break between two systems of a play stream (Score.createPlayer).
 */
public final class SystemBreak {
    public final int kind;

    public SystemBreak(int kind) {
        this.kind = kind;
    }
}
