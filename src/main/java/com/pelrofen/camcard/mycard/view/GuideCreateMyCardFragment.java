/*
 * Offers two ways to create my card. The capture button starts BindUtil's capture flow with a
 * request code that depends on the host screen. The input button opens EditContactActivity2 with
 * both add_my_card extras set to true. Both flags are set once through newInstance arguments, read
 * in onCreate and only read afterwards by onClick. Each click is also tracked through GAUtil under
 * this class's TAG.
 */
package com.pelrofen.camcard.mycard.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.util.GAUtil;

/**
 * The guide shown while there is no my card: capture the card, or type it in. On the guide screen
 * (GuideCreateMyCardActivity) the capture uses request BindUtil.REQ_ID_CAPTURE_IMAGE_SYS, which
 * that screen answers; elsewhere (MyCardActivity) BindUtil's default request. With closeOnInput
 * the host screen closes once the manual editor opens.
 */
public class GuideCreateMyCardFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "GuideCreateMyCardFragment";
    private static final String ARG_FROM_GUIDE_SCREEN = "from_guide_screen";
    private static final String ARG_CLOSE_ON_INPUT = "close_on_input";

    /**
     * Chooses which capture request code onClick passes to BindUtil, so that the result reaches
     * the screen that handles it.
     */
    private boolean mFromGuideScreen;
    /**
     * When true, the host activity is finished right after the editor starts.
     */
    private boolean mCloseOnInput;

    /**
     * Keeps the host open after manual input, because closeOnInput defaults to false.
     */
    public static GuideCreateMyCardFragment newInstance(boolean fromGuideScreen) {
        return newInstance(fromGuideScreen, false);
    }

    public static GuideCreateMyCardFragment newInstance(boolean fromGuideScreen, boolean closeOnInput) {
        GuideCreateMyCardFragment fragment = new GuideCreateMyCardFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_GUIDE_SCREEN, fromGuideScreen);
        args.putBoolean(ARG_CLOSE_ON_INPUT, closeOnInput);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fragment created without newInstance has no arguments, so both flags stay false and it
        // behaves as on MyCardActivity.
        if (args != null) {
            mFromGuideScreen = args.getBoolean(ARG_FROM_GUIDE_SCREEN, false);
            mCloseOnInput = args.getBoolean(ARG_CLOSE_ON_INPUT, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guide_create_mycard, container, false);
        view.findViewById(R.id.btn_capture_mycard).setOnClickListener(this);
        view.findViewById(R.id.btn_input_mycard).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_capture_mycard) {
            GAUtil.trackEvent(getActivity(), TAG, "click_on_capture_mycard", "", 0L);
            // Only the guide screen answers REQ_ID_CAPTURE_IMAGE_SYS; every other host relies on
            // the two-argument overload's default request.
            if (mFromGuideScreen) {
                BindUtil.go2CaptureMycard(getActivity(), false, BindUtil.REQ_ID_CAPTURE_IMAGE_SYS);
            } else {
                BindUtil.go2CaptureMycard(getActivity(), false);
            }
        } else if (id == R.id.btn_input_mycard) {
            GAUtil.trackEvent(getActivity(), TAG, "click_on_input_mycard_manually", "", 0L);
            Intent inputCardIntent = new Intent(getActivity(), EditContactActivity2.class);
            inputCardIntent.putExtra("add_my_card", true);
            inputCardIntent.putExtra("add_my_card_input", true);
            startActivity(inputCardIntent);
            // Finishing after startActivity puts the editor on top and removes the host, so
            // pressing back from the editor does not return to the guide.
            if (mCloseOnInput) {
                getActivity().finish();
            }
        }
    }
}
