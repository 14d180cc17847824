package com.belronia.android.common.anim;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import androidx.core.app.ActivityOptionsCompat;

import com.belronia.android.app.BelroNiaApplication;

import timber.log.Timber;

/**
 * When ENABLED is false, every duration becomes 0, so animations finish at once while visibility
 * changes still apply.
 */
public class AnimationUtils {
    public static boolean ENABLED = true;

    public static Animation applyFadeInAndZoomAnimation(final View view, int duration, Boolean fillAfter) {
        if (view == null) {
            Timber.e("Invalid view");
            return null;
        }
        if (!ENABLED) {
            duration = 0;
        }
        final AnimationSet set = new AnimationSet(false);
        view.setVisibility(View.VISIBLE);
        // The fade starts from the view's current alpha, not from 0.
        final AlphaAnimation fadeIn = new AlphaAnimation(view.getAlpha(), 1);
        fadeIn.setDuration(duration);
        set.addAnimation(fadeIn);
        // Scales from nothing to full size around the view's centre (0.5 of its own width and
        // height).
        final ScaleAnimation scaleZoomIn = new ScaleAnimation(
                0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The zoom takes half the fade time, using integer division: 300 ms gives 150 ms, and 1 ms
        // gives 0.
        scaleZoomIn.setDuration(duration / 2);
        set.addAnimation(scaleZoomIn);
        // A null fillAfter leaves the animations' default fill behaviour untouched.
        if (fillAfter != null) {
            set.setFillAfter(fillAfter);
            fadeIn.setFillAfter(fillAfter);
            scaleZoomIn.setFillAfter(fillAfter);
        }
        view.startAnimation(set);
        return set;
    }

    public static Animation applyFadeInAnimation(final View view) {
        return applyFadeInAnimation(view, 300);
    }

    public static Animation applyFadeOutAndZoomOutAnimation(final View view, int duration, final boolean fillAfter) {
        if (view == null) {
            Timber.e("Invalid view");
            return null;
        }
        if (!ENABLED) {
            duration = 0;
        }
        final AnimationSet set = new AnimationSet(false);
        // The fade runs from the current alpha down to 0.
        final AlphaAnimation fadeOut = new AlphaAnimation(view.getAlpha(), 0);
        fadeOut.setDuration(duration);
        set.addAnimation(fadeOut);
        final ScaleAnimation scaleZoomOut = new ScaleAnimation(
                1, 0, 1, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleZoomOut.setDuration(duration / 2);
        set.addAnimation(scaleZoomOut);
        view.startAnimation(set);
        // Here fillAfter does not set the animation's fill; it means the view becomes GONE when
        // the fade ends.
        if (fillAfter) {
            fadeOut.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
        return set;
    }

    public static Animation applyFadeOutAnimation(final View view) {
        return applyFadeOutAnimation(view, 300);
    }

    public static void openActivityFromView(final Context context, final View view, Intent intent) {
        try {
            if (view != null) {
                // Scales the new activity up from the view's full bounds.
                context.startActivity(intent, ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
            } else {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            final BelroNiaApplication app = (BelroNiaApplication) context.getApplicationContext();
            app.getEvents().logError("open_activity", e);
            Timber.e(e, "Error opening activity from view");
        }
    }

    /**
     * Apply a fade in animation to an View. The View will be set to visible,
     * during the animation. When the animation is done, the visibility of the
     * View will be set to visible.
     *
     * @param view The view to apply the animation on.
     */
    public static Animation applyFadeInAnimation(final View view, final int duration) {
        return applyFadeInAnimation(view, duration, false);
    }

    /**
     * Apply a fade out animation to an View. The View will be set to gone, when
     * the animation is done.
     *
     * @param view The view to apply the animation on.
     */
    public static Animation applyFadeOutAnimation(final View view, final int duration) {
        // Defaults to GONE as the final visibility.
        return applyFadeOutAnimation(view, duration, View.GONE);
    }

    /**
     * Apply a fade in animation to an View. The View will be set to visible,
     * during the animation. When the animation is done, the visibility of the
     * View will be set to visible.
     *
     * @param view     The view to apply the animation on.
     * @param duration The duration of the animation in milliseconds.
     */
    public static Animation applyFadeInAnimation(final View view, int duration, boolean fillAfter) {
        if (view == null) {
            Timber.e("Invalid view");
            return null;
        }
        if (!ENABLED) {
            duration = 0;
        }
        // A view that is already visible jumps straight to the end without fading.
        if (view.getVisibility() == View.VISIBLE) {
            duration = 0;
        }
        // Must be visible before we start the animation
        view.setVisibility(View.VISIBLE);
        // Always starts from fully transparent, whatever the current alpha is.
        final AlphaAnimation alpha = new AlphaAnimation(0, 1);
        if (fillAfter) {
            alpha.setFillAfter(true);
        }
        alpha.setDuration(duration);
        view.startAnimation(alpha);
        return alpha;
    }

    /**
     * Apply a fade out animation to an View. The View will be set to gone, when
     * the animation is done.
     *
     * @param view       The view to apply the animation on.
     * @param duration   The duration of the animation in milliseconds.
     * @param visibility set visibility, gone preferred or invisible.
     */
    public static Animation applyFadeOutAnimation(final View view, int duration, final int visibility) {
        if (view == null) {
            Timber.e("Invalid view");
            return null;
        }
        if (!ENABLED) {
            duration = 0;
        }

        final AlphaAnimation alpha = new AlphaAnimation(1, 0);
        // With VISIBLE as the target, no listener is attached and the view's visibility is left
        // unchanged.
        if (visibility != View.VISIBLE) {
            // Need to be visible during the animation
            view.setVisibility(View.VISIBLE);
            alpha.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    view.setVisibility(visibility);
                }
            });
        }
        alpha.setDuration(duration);
        view.startAnimation(alpha);
        return alpha;
    }

    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(final Animation animation) {
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationStart(final Animation animation) {
        }
    }
}
