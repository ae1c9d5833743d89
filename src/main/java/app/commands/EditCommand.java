package app.commands;

/**
 * One edit of the open song that can be taken back.
 */
public abstract class EditCommand {

    /**
     * renderer is what would redraw the song after the edit; the editing screens pass none, as
     * they redraw by themselves.
     */
    public EditCommand(Object renderer) {
    }

    public abstract void apply();

    public abstract void undo();
}
