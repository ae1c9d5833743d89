/*
 * Base for screens whose behaviour is chosen by a mode fixed at construction. Every mode wraps the
 * incoming context with ScoreHelper.applyLocale before attaching it. In mode 0, onCreate stores
 * the base context into the static AppSettings fields only while they are null, so the first such
 * activity fills them and later ones leave them alone. Any other mode caps the font scale instead.
 * Mode 1 ignores the back button.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import base.CompatActivity;
import app.midi.AppSettings;
import app.midi.ScoreHelper;

public abstract class BaseActivity extends CompatActivity {
    /**
     * Set by the subclass constructor and read by every override below to pick its branch; being
     * final, a screen never changes mode.
     */
    public final int mode;

    public BaseActivity(int i) {
        super();
        this.mode = i;
    }

    private void resetState() {
    }

    @Override
    public void attachBaseContext(Context context) {
        switch (this.mode) {
            case 0:
                super.attachBaseContext(ScoreHelper.applyLocale(context));
                break;
            default:
                super.attachBaseContext(ScoreHelper.applyLocale(context));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In mode 1 a back press does nothing, so the screen stays open; every other mode runs the
        // default handling.
        switch (this.mode) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        Configuration configuration;
        switch (this.mode) {
            case 0:
                super.onCreate(bundle);
                // Only a null field is filled. packageContext falls back to whatever appContext
                // holds at this point, which may have been set by an earlier activity.
                if (AppSettings.appContext == null) {
                    AppSettings.appContext = getBaseContext();
                }
                if (AppSettings.packageContext == null) {
                    AppSettings.packageContext = AppSettings.appContext;
                    break;
                }
                break;
            default:
                super.onCreate(bundle);
                // Caps the system font scale at 1.1 so layouts keep fitting.
                try {
                    // Runs inside the try, so any failure while reading or updating the resources
                    // leaves the default scale and onCreate still finishes.
                    configuration = getResources().getConfiguration();
                    if (configuration.fontScale > 1.1f) {
                        configuration.fontScale = 1.1f;
                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                        ((WindowManager) getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
                        // Example: density 2.0 with scale 1.1 gives scaledDensity 2.2, so sp-sized
                        // text is drawn 1.1 times its dp size.
                        displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density;
                        getBaseContext().getResources().updateConfiguration(configuration, displayMetrics);
                    }
                } catch (Exception unused) {
                }
                break;
        }
    }
}
