/*
 * Animates a view's layout height between two values over a given duration, setting the height on
 * every frame and the visibility when the animation ends. Expand grows the view from 0 and leaves
 * it visible; collapse shrinks it to 0 and leaves it gone.
 */
package com.daltaria.repostgram;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public class AnimationUtils {

    public static void expand(View view, int duration, int targetHeight) {
        // The height is zeroed before the view turns visible, so the view does not appear at full
        // height for a frame before the animation starts.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, duration, 0, targetHeight, View.VISIBLE);
    }

    public static void collapse(View view, int duration, int initialHeight) {
        animateHeight(view, duration, initialHeight, 0, View.GONE);
    }

    private static void animateHeight(final View view, int duration, int from, int to, final int endVisibility) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(endVisibility);
            }
        });
        animator.start();
    }
}
