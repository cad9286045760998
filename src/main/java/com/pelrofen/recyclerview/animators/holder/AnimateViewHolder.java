/*
 * Abstract RecyclerView view holder that lets each item run its own add and remove animations; the
 * pre-hooks do nothing unless overridden, and subclasses must implement both animate methods.
 */
package com.pelrofen.recyclerview.animators.holder;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AnimateViewHolder extends RecyclerView.ViewHolder {

    public AnimateViewHolder(View view) {
        super(view);
    }

    public void preAnimateAddImpl() {
    }

    public void preAnimateRemoveImpl() {
    }

    public abstract void animateAddImpl(ViewPropertyAnimatorListener animatorListener);

    public abstract void animateRemoveImpl(ViewPropertyAnimatorListener animatorListener);

}
