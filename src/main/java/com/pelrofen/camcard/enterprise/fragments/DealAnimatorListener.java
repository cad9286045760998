/*
 * Listens to the deal zoom animation. On start it hides the hint, step text and live border view;
 * on end it resets the progress bars and sends the message held by AnimateDealRunnable to the
 * fragment's handler.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.animation.Animator;
import android.view.View;

import androidx.annotation.NonNull;

class DealAnimatorListener implements Animator.AnimatorListener {
        final AnimateDealRunnable runnable;

        DealAnimatorListener(AnimateDealRunnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void onAnimationStart(@NonNull Animator animator) {
            runnable.owner.hintView.setVisibility(View.GONE);
            runnable.owner.dealStepView.setText("");
            runnable.owner.imageProcessView.clearAnimation();
            runnable.owner.imageProcessView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationEnd(@NonNull Animator animator) {
            runnable.owner.progressBar.setVisibility(View.GONE);
            runnable.owner.dealProgressBar.setProgress(0);
            runnable.owner.handler.sendMessage(runnable.message);
        }

        @Override
        public void onAnimationCancel(@NonNull Animator animator) {

        }

        @Override
        public void onAnimationRepeat(@NonNull Animator animator) {

        }
    }
