// Stand-in for androidx.appcompat's AppCompatActivity (AAR, not on Maven Central): called members only.
package base;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class CompatActivity extends Activity {

    /**
     * The app theme has no action bar, so the toolbar becomes the window's action bar.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * The manager the pager adapters of this screen hand their fragments to.
     */
    public androidx.fragment.app.FragmentManager getSupportFragmentManager() {
        return new androidx.fragment.app.FragmentManager();
    }
}
