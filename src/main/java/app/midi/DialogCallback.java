package app.midi;

/**
 * Told when the OK button of a ScoreHelper.showMessageDialog message is pressed.
 */
public interface DialogCallback {

    void onFinished();
}
