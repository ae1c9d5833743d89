/*
 * Callback interface with one method that receives an event object.
 */
package app.runtime.ads;

import com.google.android.gms.internal.ads.he0;

public interface EventCallback {
    void onEvent(he0 event);
}
