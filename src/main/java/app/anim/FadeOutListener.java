/*
 * Once an animation ends, runs a further 300 ms fade to zero alpha and then detaches the view from
 * its parent.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * When a floating hint label has moved, it fades out and leaves its panel.
 */
public final class FadeOutListener extends AnimatorListenerAdapter {
    public final View view;
    public final int kind;

    public FadeOutListener(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Clearing the listener drops any left on the view's shared animator, so this fade's end
        // cannot trigger onAnimationEnd again.
        view.animate().alpha(0f).setDuration(300).setListener(null).withEndAction(() -> {
            // The view may already be detached by the time the fade ends.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        });
    }
}
