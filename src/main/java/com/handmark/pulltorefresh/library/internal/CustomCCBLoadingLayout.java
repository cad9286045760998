/*
 * A pull-to-refresh loading header that shows only the progress indicator and never the header
 * image. Vertical orientation inflates its own header layout, while horizontal keeps the base
 * layout. Every pull-state hook is a no-op, so the header does not react to pull distance or state
 * changes.
 */
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.R;

public class CustomCCBLoadingLayout extends LoadingLayout {

    public CustomCCBLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);

        // Runs after super returns, so mHeaderImage and mHeaderProgress are touched only once the
        // base constructor has finished.
        mHeaderImage.setVisibility(View.GONE);
        mHeaderProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getDefaultDrawableResId() {
        return R.drawable.default_ptr_rotate;
    }

    @Override
    protected void inflateLayout(Context context, PullToRefreshBase.Orientation scrollDirection) {
        // Any orientation other than HORIZONTAL takes the default branch and inflates the custom
        // vertical header directly into this layout.
        switch (scrollDirection){
            case HORIZONTAL:
                super.inflateLayout(context, scrollDirection);
                break;
            default:
                LayoutInflater
                        .from(context)
                        .inflate(R.layout.pull_to_refresh_header_vertical_custom, this);
        }
    }

    @Override
    protected void onLoadingDrawableSet(Drawable imageDrawable) {

    }

    @Override
    protected void onPullImpl(float scaleOfLayout) {

    }

    @Override
    protected void pullToRefreshImpl() {

    }

    @Override
    protected void refreshingImpl() {

    }

    @Override
    protected void releaseToRefreshImpl() {

    }

    @Override
    protected void resetImpl() {
        // Hides the image again on every reset, so it stays hidden across refresh cycles.
        mHeaderImage.setVisibility(View.GONE);
    }
}
