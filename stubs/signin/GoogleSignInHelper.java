// Stand-in for Google Sign-In's GoogleSignInClient (AAR, not on Maven Central): no sign-in service here, so every sign-in fails.
package signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

import api.StatusException;
import tasks.Task;

public class GoogleSignInHelper {
    // GoogleSignInStatusCodes.SIGN_IN_FAILED.
    public static final int SIGN_IN_FAILED = 12500;

    public final Activity activity;

    public GoogleSignInHelper(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(activity.getPackageName());
    }

    /**
     * The result of the sign-in screen: a failed task, as no account can be had.
     */
    public static Task getSignedInAccountFromIntent(Intent data) {
        Task task = new Task();
        task.setException(new StatusException(new Status(SIGN_IN_FAILED)));
        return task;
    }
}
