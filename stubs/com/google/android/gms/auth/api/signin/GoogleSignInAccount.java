// Stand-in for Google Sign-In's GoogleSignInAccount (AAR, not on Maven Central): the members the app reads.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    // Account id.
    public String l;
    // Email address.
    public String n;
    // Display name.
    public String o;
}
