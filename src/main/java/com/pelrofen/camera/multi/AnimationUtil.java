/*
 * Static helpers that build and immediately start one-shot Android view animations (rotation,
 * fades and 50-pixel vertical slides) on a given view. Every animation sets fillAfter, so the
 * final frame stays drawn after it ends. The save-success pair slides a view down into place or up
 * out of it. The upToTop pair cross-fades a view against an optional view beneath it, swapping
 * their visibility only once the fade has finished.
 */
package com.pelrofen.camera.multi;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {


    public static void cardDisplayAnimation(View view, float startDegree) {
        // Passing true makes the child animations share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        // Pivots on the view's own centre, so a startDegree of 90 swings the card back a quarter
        // turn to upright while it fades in.
        RotateAnimation rotateAnimation = new RotateAnimation(startDegree, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillAfter(true);
        // The set's duration applies to both children, so the rotation and the fade finish
        // together after 200 ms.
        animationSet.setDuration(200);
        view.startAnimation(animationSet);
    }

    public static void loadCardAnimation(View view) {
        // Starts at half opacity rather than fully transparent, so the view never disappears while
        // it brightens over 400 ms.
        Animation alpha = new AlphaAnimation(0.5F, 1.0F);
        alpha.setFillAfter(true);
        alpha.setDuration(400);
        alpha.setRepeatMode(Animation.REVERSE);

        view.startAnimation(alpha);
    }

    public static void saveSuccessDownAnimation(View view) {
        AnimationSet animationSet = new AnimationSet(true);

        // TranslateAnimation values are in pixels: the view starts 50 pixels above its laid-out
        // position and slides down into it.
        Animation translateAnimation = new TranslateAnimation(0, 0, -50, 0);
        Animation alpha = new AlphaAnimation(0F, 1.0F);
        // The set has no duration of its own here, so each child is given the same 300 ms to keep
        // the slide and the fade in step.
        alpha.setDuration(300);
        translateAnimation.setDuration(300);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alpha);
        animationSet.setFillAfter(true);

        view.startAnimation(animationSet);
    }

    public static void saveSuccessUpAnimation (final View view) {
        AnimationSet animationSet = new AnimationSet(true);

        // Mirror of the down animation: slides 50 pixels upward while fading from opaque to
        // transparent.
        Animation translateAnimation = new TranslateAnimation(0, 0, 0, -50);
        Animation alpha = new AlphaAnimation(1.0F, 0F);

        alpha.setDuration(300);
        translateAnimation.setDuration(300);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alpha);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // fillAfter only keeps the last transparent frame on screen, so the view is set to
                // GONE to release its layout space and stop it taking touches.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(animationSet);
    }

    public static void upToTopAlphaIn(final View view, final View underView) {
        AnimationSet animationSet = new AnimationSet(true);
        Animation alpha = new AlphaAnimation(0F, 1F);
        alpha.setDuration(600);
        animationSet.addAnimation(alpha);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // underView may be null. It is hidden only after the fade ends, so it stays
                // visible beneath until the incoming view is fully opaque.
                if (underView != null && underView.getVisibility() != View.GONE) {
                    underView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Made visible before starting, since a GONE view would not draw the fade.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animationSet);
    }

    public static void upToTopAlphaOut(final View view, final View underView) {

        AnimationSet animationSet = new AnimationSet(true);
        Animation alpha = new AlphaAnimation(1F, 0F);
        alpha.setDuration(600);
        animationSet.addAnimation(alpha);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden first, then the view beneath is restored, so both are never shown
                // together after the fade.
                view.setVisibility(View.GONE);
                if (underView != null && underView.getVisibility() != View.VISIBLE) {
                    underView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animationSet);

    }

}
