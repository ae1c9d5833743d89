// Stand-in for the gms Status (AAR, not on Maven Central): the status code the app reads.
package com.google.android.gms.common.api;

public class Status {
    // Status code.
    public final int k;

    public Status(int statusCode) {
        this.k = statusCode;
    }
}
