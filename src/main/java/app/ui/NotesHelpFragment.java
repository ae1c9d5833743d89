package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sc.pianosightfree.R;

public class NotesHelpFragment extends Fragment {

    /**
     * "param1" and "param2" are read from the arguments and discarded, so nothing here depends on them.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * attachToRoot is false, so the returned view is not yet added to viewGroup.
     */
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Inflate the layout for this fragment
        return layoutInflater.inflate(R.layout.fragment_notes_help, viewGroup, false);
    }

    @Override
    public final void x() {
        mCalled = true;
    }
}
