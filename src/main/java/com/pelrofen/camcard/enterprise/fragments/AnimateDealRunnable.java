/*
 * Plays a zoom animation on the processed card image in the deal area. Through
 * DealAnimatorListener, it sends the held result message once the animation ends, so result
 * handling in the fragment waits until the animation is over.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.pelrofen.camcard.CardUtils;

import app.util2.ToastUtils;

class AnimateDealRunnable implements Runnable {

        final CaptureFragment owner;
        final Message message;

        AnimateDealRunnable(CaptureFragment owner, Message message) {
            this.owner = owner;
            this.message = message;
        }

        @Override
        public void run() {
            owner.dealImageView.setVisibility(View.VISIBLE);
            owner.dealLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = owner.dealImageView.getLayoutParams();
            lp.width = ToastUtils.getDisplay().x;
            owner.dealImageView.setLayoutParams(lp);
            owner.dealImageView.invalidate();
            owner.dealImageView.getWidth();
            // The bitmap is reloaded from owner.imagePath, which by now holds the trimmed and
            // enhanced output. It is shown at full display width and turned 90 degrees, which
            // replaces any rotation posted earlier.
            owner.dealImageView.setImageBitmap(CardUtils.loadBitmap(owner.imagePath));
            owner.dealImageView.setRotation(90);
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(owner.dealImageView, "scaleX", 1.0f, 1.2f);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(owner.dealImageView, "scaleY", 1.0f, 1.2f);

            AnimatorSet ano = new AnimatorSet();
            ano.playTogether(animatorX, animatorY);
            ano.setDuration(500);
            ano.setInterpolator(new AccelerateDecelerateInterpolator());
            ano.addListener(new DealAnimatorListener(this));
            ano.start();
        }
    }
