package app.ui2;

import android.content.Intent;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.view.View;

import app.midi.DialogCallback;
import app.midi.ScoreHelper;
import app.state.ImportState;
import app.task2.TaskDispatcher;
import com.android.billingclient.api.ProxyBillingActivityV2;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.internal.ads.f9;
import com.google.android.material.appbar.AppBarLayout;
import com.sc.pianosight.SongsActivity;
import com.sc.pianosight.UpgradeActivity;
import com.sc.pianosight.UserImportedSongsActivity;

import java.util.WeakHashMap;

/**
 * Multi-purpose callback handler implementing various interface listeners.
 */
public final class MultiCallbackHandlerLibrary implements DialogCallback, f0.r_2, androidx.activity.result.b_2, v4.j_2 {
    // Library code (AdMob binder call, material AppBarLayout insets, Play Billing proxy activity, Facebook SDK install referrer) that the decompiler merged into MultiCallbackHandler; not the app's, kept out of the build.
    /**
     * The mode is fixed per instance. The no-argument constructor sets 8, the holder constructor 9
     * and the referrer constructor 5; clearViews uses 1, 2 and any other value.
     */
    public final int mode;
    public Object target;

    /**
     * Constructs a handler for the remote call mode.
     */
    public MultiCallbackHandlerLibrary() {
        mode = 8;
    }

    public MultiCallbackHandlerLibrary(x0.h_2 holder) {
        this.mode = 9;
        this.target = (com.google.android.gms.internal.play_billing.e_2) holder.k;
    }

    /**
     * Constructs a handler linked to an install referrer client.
     *
     * @param client The referrer client.
     */
    public MultiCallbackHandlerLibrary(z1.a_2 client, b2.t_2 listener) {
        this.mode = 5;
        this.target = client;
    }

    /**
     * Writes the request to the service binder and completes the task.
     */
    @Override
    public void accept(Object obj, Object obj2) {
        try {
            w4.e_2 client = (y4.c_2) obj;
            q5.g task = (q5.g) obj2;
            f9 service = (y4.a_2) client.t();
            w4.m_2 request = (w4.m_2) this.target;
            Parcel parcel = Parcel.obtain();
            // The parcel carries the interface token, then 1 followed by the request, or 0 when
            // the request is null.
            parcel.writeInterfaceToken(service.m);
            int parcelFlag = i5.a_2.a;
            if (request == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                request.writeToParcel(parcel, 0);
            }
            try {
                // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is passed and the call does
                // not wait. The finally block recycles the parcel even when transact throws.
                service.l.transact(1, parcel, null, 1);
            } finally {
                parcel.recycle();
            }
            task.a(null);
        } catch (Throwable thrown) {
            // Checked exceptions such as RemoteException pass through unchanged instead of being
            // wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Applies inset metrics to an app bar and returns the applied object.
     */
    @Override
    public f0.i1_2 e(View view, f0.i1_2 insets) {
        AppBarLayout appBarLayout = (AppBarLayout) this.target;
        WeakHashMap weakHashMap = f0.p0_2.a;
        f0.i1_2 applied = f0.z.b(appBarLayout) ? insets : null;
        if (!e0.a_2.a(appBarLayout.p, applied)) {
            appBarLayout.p = applied;
            appBarLayout.k = -1;
            appBarLayout.l = -1;
            appBarLayout.m = -1;
        }
        // The incoming insets are returned unchanged whether or not they were stored.
        return insets;
    }

    /**
     * Forwards the billing result to the receiver and closes the activity.
     */
    @Override
    public void f(Object obj) {
        androidx.activity.result.a_2 result = (androidx.activity.result.a_2) obj;
        ProxyBillingActivityV2 proxyBillingActivityV2 = (ProxyBillingActivityV2) this.target;
        Intent intent = result.l;
        int i = com.google.android.gms.internal.play_billing.p_2.b(intent, "ProxyBillingActivityV2").b;
        ResultReceiver resultReceiver = proxyBillingActivityV2.A;
        if (resultReceiver != null) {
            // A null intent sends null extras.
            resultReceiver.send(i, intent == null ? null : intent.getExtras());
        }
        int i2 = result.k;
        // The code -1 is Activity.RESULT_OK. The result is logged when that code is missing or the
        // response code is non-zero.
        if (i2 != -1 || i != 0) {
            com.google.android.gms.internal.play_billing.p_2.e("ProxyBillingActivityV2", "Alternative billing only dialog finished with resultCode " + i2 + " and billing's responseCode: " + i);
        }
        // The activity finishes in every case, including when there is no receiver.
        proxyBillingActivityV2.finish();
    }

    /**
     * Handles the install referrer setup result and stores the referrer.
     */
    public void onReferrerResult(int i) {
        z1.a_2 client = (z1.a_2) this.target;
        if (z2.a_2.b(this)) {
            return;
        }
        try {
            // Code 0 reads the referrer and code 2 only marks it as updated. Any other code skips
            // both steps but still closes the client.
            if (i != 0) {
                if (i == 2) {
                    b2.w_2.a().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().putBoolean("is_referrer_updated", true).apply();
                }
            } else {
                ReferrerDetails details;
                try {
                    details = client.b();
                } catch (RemoteException unused) {
                    // A RemoteException closes the client and then returns.
                    try {
                        client.a();
                    } catch (Exception unused3) {
                    }
                    return;
                }
                String string = details.a.getString("install_referrer");
                // The referrer is stored only when it is non-null and passes the check against
                // "fb" or "facebook". is_referrer_updated is set in either case.
                if (string != null && (z8.k_2.u(string, "fb") || z8.k_2.u(string, "facebook"))
                        && !z2.a_2.b(c2.m_2.class)) {
                    try {
                        b2.w_2.a().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().putString("install_referrer", string).apply();
                    } catch (Throwable th) {
                        z2.a_2.a(c2.m_2.class, th);
                    }
                }
                b2.w_2.a().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().putBoolean("is_referrer_updated", true).apply();
            }
            try {
                client.a();
            } catch (Exception unused2) {
            }
        } catch (Throwable th) {
            // Any other throwable goes to z2.a_2.a and is not rethrown.
            z2.a_2.a(this, th);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable be thrown from a method that declares none. The
     * RuntimeException return type lets callers write "throw rethrow(...)", so the compiler sees
     * that path as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
