package app.commands;

/**
 * One edit of the open song that can be taken back.
 */
public abstract class EditCommand {
    /** What redraws the song after the edit; none when the editing screen redraws by itself. */
    public final Object renderer;

    public EditCommand(Object renderer) {
        this.renderer = renderer;
    }

    public abstract void apply();

    public abstract void undo();
}
