/*
 * Preference row that starts a manual sync when clicked and shows a spinning icon while active.
 * setActive records the state and calls notifyChanged only when it differs, which asks the list to
 * rebind the row through onBindView. onBindView starts the rotation once, using mIsAnimate so a
 * rebind does not restart it, and it stops and hides the icon when inactive. onCreateView caches
 * its first view and returns it on every later call.
 */
package com.pelrofen.tsapp.sync;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.pelrofen.camcard.R;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

public class SyncPreference extends Preference {
    private static final String TAG = "SyncPreference";
    Logger logger = Log4A.getLogger(TAG);
    boolean mIsActive = false; 
    /**
     * True while the icon's rotation is running; cleared when the preference goes inactive.
     */
    boolean mIsAnimate = false;
    private View mInnerView;
    
    public SyncPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.icon_sync_preference);
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {
        // Reusing the first view keeps the running animation attached to the same icon across
        // rebinds.
        if (mInnerView == null) {
            mInnerView = super.onCreateView(parent);
        }
        return mInnerView;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView icon = (ImageView) view.findViewById(R.id.ic_sync_anim);
        if (mIsActive) {
            if (!mIsAnimate) {
                icon.setVisibility(View.VISIBLE);
                // Rotates a full turn around the icon's centre and restarts on each repeat.
                RotateAnimation ra = new RotateAnimation(0f, 360f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                ra.setRepeatMode(Animation.RESTART);
                ra.setDuration(1200);
                ra.setRepeatCount(1000000);
                icon.startAnimation(ra);
                mIsAnimate = true;
            } 
        } else {
            icon.clearAnimation();
            mIsAnimate = false;
            icon.setVisibility(View.INVISIBLE);
        }
        logger.debug("onBindView");
    }
    
    @Override
    protected void onClick() {
        super.onClick();
        Context context = getContext();
        Intent intent = new Intent(context, SyncService.class);
        // SyncService maps this action to an immediate sync request.
        intent.setAction(SyncService.ACTION_SYNC_MANUAL);
        context.startService(intent);
        com.pelrofen.log.Logger.print(1125);
    }

    public void setActive(boolean isActive) {
        // Checked before assigning, since after the assignment the two values would always match.
        if (mIsActive != isActive) {
            notifyChanged();
        }
        mIsActive = isActive;
    }
    
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        logger.debug("onAttachedToActivity");
    }
    
    @Override
    protected void onAttachedToHierarchy(PreferenceManager manager) {
        super.onAttachedToHierarchy(manager);
        logger.debug("onAttachedToHierarchy");
        
    }
    
    @Override
    protected void onPrepareForRemoval() {
        super.onPrepareForRemoval();
        logger.debug("onPrepareForRemoval");
    }
    
}
