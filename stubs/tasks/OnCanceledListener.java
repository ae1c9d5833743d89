// Stand-in for the gms Tasks library's OnCanceledListener (AAR, not on Maven Central).
package tasks;

public interface OnCanceledListener {

    void onCanceled();
}
