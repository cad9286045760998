/*
 * Hosts the guide for creating the user's own card by placing a GuideCreateMyCardFragment into
 * R.id.content. On tablets the overridden setContentView wraps the given layout inside a pad
 * frame. When a result for BindUtil.REQ_ID_CAPTURE_IMAGE_SYS comes back OK, the activity opens the
 * image viewer, either on the returned URI or on the path held in BindUtil.mCaptureFilePath. Every
 * result for that request code then finishes the activity.
 */
package com.pelrofen.camcard.mycard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.mycard.view.GuideCreateMyCardFragment;
import com.pelrofen.util.GetCardImageUtil;

public class GuideCreateMyCardActivity extends ActionBarActivity {
    private static final String TAG = "GuideCreateMyCardActivity";
    private GuideCreateMyCardFragment mGuideCreateMyCareFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CardUtils.setOrientation(this);
        setContentView(R.layout.guidecreatemycard_layout);
        setTitle(R.string.c_create_my_ar_card);
        // After a configuration change the fragment manager has already restored the fragment, so
        // it is looked up here instead of being added again. Adding it again would stack a second
        // copy in R.id.content.
        if (savedInstanceState != null) {
            mGuideCreateMyCareFragment = (GuideCreateMyCardFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.content);
        }
        if (mGuideCreateMyCareFragment == null) {
            mGuideCreateMyCareFragment = GuideCreateMyCardFragment.newInstance(true, true);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.content,
                            mGuideCreateMyCareFragment).commit();
        }
    }
    @Override
    public void setContentView(int layoutResID) {
        // Tablet branch: it inflates the pad frame, puts the requested layout with a light
        // background into the frame's content_container, and attaches the whole frame through
        // addContentView so that it fills the window.
        if(CardUtils.isTabletDevice(this)){
            View pview = View.inflate(this, R.layout.pad_theme_layout, null);
            LinearLayout linearLayout = (LinearLayout) pview
                    .findViewById(R.id.content_container);
            View view = View.inflate(this, layoutResID, null);
            new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            view.setBackgroundColor(getResources().getColor(R.color.color_light));
            linearLayout.addView(view);
            ViewGroup.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            super.addContentView(pview, mLayoutParams);
            
        }else{
            super.setContentView(layoutResID);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CardUtils.debug(TAG, "onActivityResult requestCode "
                + requestCode + " resultCode " + resultCode);
        // The viewer is opened only when both the result code is OK and the request code matches,
        // so a cancelled capture opens nothing.
        if (resultCode == RESULT_OK && requestCode == BindUtil.REQ_ID_CAPTURE_IMAGE_SYS) {
            Uri u = null;
            if (data != null) {
                u = data.getData();
            }
            // When the result has no intent or no URI, the image is taken from the path held in
            // BindUtil.mCaptureFilePath instead.
            if (u != null) {
                GetCardImageUtil.go2ViewImage(this, u, true);
            } else {
                GetCardImageUtil.go2ViewImage(this,
                        BindUtil.mCaptureFilePath, true);
            }
        }
        // This check ignores the result code, so cancelling the capture also closes the guide
        // screen.
        if (requestCode == BindUtil.REQ_ID_CAPTURE_IMAGE_SYS) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
