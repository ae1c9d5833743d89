// Stand-in for the gms Tasks library's OnFailureListener (AAR, not on Maven Central).
package tasks;

public interface OnFailureListener {

    void onFailure(Exception exception);
}
