package text;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.sc.pianosight.SongsActivity;
import com.sc.pianosight.UserImportedSongsActivity;

/**
 * The search box of the song library (kind 1) or of the imported songs (kind 2): the clear button
 * shows while the box holds text.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final Object activity;
    public final int kind;

    public SearchTextWatcher(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int visibility = s.length() > 0 ? View.VISIBLE : View.GONE;
        switch (kind) {
            case 1:
                ((SongsActivity) activity).clearButton.setVisibility(visibility);
                return;
            default:
                ((UserImportedSongsActivity) activity).clearButton.setVisibility(visibility);
        }
    }
}
