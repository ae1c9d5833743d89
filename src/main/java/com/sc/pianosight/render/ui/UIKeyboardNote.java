package com.sc.pianosight.render.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One key of the song editor's note keyboard: a label drawn in the note font.
 */
public class UIKeyboardNote extends TextView {

    public UIKeyboardNote(Context context) {
        super(context);
    }

    public UIKeyboardNote(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
