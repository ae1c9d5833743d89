package com.sc.pianosight.render.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text is drawn verticalOffset pixels lower (higher when negative), for glyphs
 * such as the staff brace whose ink lies outside the line box.
 */
public class VerticalPaddingTextView extends TextView {
    public float verticalOffset;

    public VerticalPaddingTextView(Context context) {
        super(context);
    }

    public VerticalPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(0.0f, verticalOffset);
        super.onDraw(canvas);
        canvas.restore();
    }
}
