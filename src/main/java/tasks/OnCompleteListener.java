/*
 * Callback that is handed a Task once it has completed.
 */
package tasks;

public interface OnCompleteListener {

    void onComplete(Task task);
}
