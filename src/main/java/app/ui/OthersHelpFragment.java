package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.r_2;

import com.sc.pianosightfree.R;

public class OthersHelpFragment extends r_2 {

    /**
     * "param1" and "param2" are read from q and discarded, so nothing here depends on them.
     */
    @Override
    public final void t(final Bundle savedInstanceState) {
        super.t(savedInstanceState);

        if (this.q != null) {
            this.q.getString("param1");
            this.q.getString("param2");
        }
    }

    /**
     * attachToRoot is false, so the returned view is not yet added to viewGroup.
     */
    @Override
    public final View u(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Inflate the layout for this fragment
        return layoutInflater.inflate(R.layout.fragment_others_help, viewGroup, false);
    }

    @Override
    public final void x() {
        O = true;
    }
}
