/*
 * Shows the placeholder card layout and handles taps on it. A tap is tracked through GAUtil and
 * Logger, then handed to the OnAddClickListener if one was set; otherwise it opens
 * MultimediaCardEditFragment.Activity. The listener is kept only in a field, so it has to be set
 * again whenever the fragment is re-created.
 */
package com.pelrofen.camcard.mycard;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.mycard.view.MultimediaCardEditFragment;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;

public class MyCardTipsFragment extends Fragment implements
        View.OnClickListener {
    /**
     * When this is null, a tap falls back to opening the edit activity.
     */
    private OnAddClickListener mOnAddClickListener;

    public void setOnAddClickListener(OnAddClickListener onAddClickListener) {
        mOnAddClickListener = onAddClickListener;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so it must
     * stay.
     */
    public MyCardTipsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.default_hypercard, container,
                false);
        View emptyLayout = view.findViewById(R.id.default_layout);
        emptyLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only R.id.default_layout is registered with this listener, so the default branch does
        // nothing.
        switch (id) {

            case R.id.default_layout:
                GAUtil.trackEvent(getActivity(), "MyCardTipsFragment",
                        "click_on_add_hyper", "", 0L);
                Logger.print(5097);
                if (mOnAddClickListener != null) {
                    mOnAddClickListener.onClick();
                } else {
                    // 默认进入到编辑模式
                    Intent intent = new Intent(getActivity(),
                            MultimediaCardEditFragment.Activity.class);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Lets the host replace the default action of opening the edit activity when the placeholder
     * is tapped.
     */
    public interface OnAddClickListener {
        public void onClick();
    }
}
