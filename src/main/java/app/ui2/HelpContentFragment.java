/*
 * Fragment that inflates the help layout and, in E(), loads a bundled HTML help page into its
 * WebView from the app assets, using the language folder named by the app_language string resource
 * and the page file in helpPage.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.sc.pianosightfree.R;

public class HelpContentFragment extends Fragment {
    /**
     * Page file name inside the language folder; if it is left null, string concatenation makes
     * the URL end in "null".
     */
    public String helpPage;

    public HelpContentFragment() {
    }

    // Loads the help page for the app's language into the web view.
    @Override
    public final void E() {
        ((WebView) getView().findViewById(R.id.wvHelpContent)).loadUrl("file:///android_asset/help/" + q().getString(R.string.app_language) + "/" + this.helpPage);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_help_content, viewGroup, false);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * The int argument is ignored; this constructor builds the same empty fragment as the
     * no-argument one.
     */
    public HelpContentFragment(int i) {
    }
}
