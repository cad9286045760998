/*
 * Plays a guide video full screen in a fragment hosted by this activity. The activity reads from
 * its intent whether it was opened from a hyper card and, only then, the video address, and hands
 * both to the fragment through its arguments. The fragment picks the video source and shows a
 * loading dialog until the player is prepared. On completion, error or back press it dismisses
 * itself and finishes the activity, and when it stops outside hyper mode it records a preference
 * flag.
 */
package com.pelrofen.camcard.mycard;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.fragment.ActivityEventCallback;
import com.pelrofen.camcard.main.WebURLManager;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;

/**
 * DialogFragment 的返回键交由主Activity处理.
 */

public class ARGuideVideoActivity extends FragmentActivity {
    
    private static final String TAG = "ARGuideVideoActivity";
    
    public static final String IS_FROM_MIAN_ACTIVITY = "ARGuideVideoActivity.is_from_main";
    /**
     * Intent extra keys: IS_FROM_HYPERCARD switches on hyper mode, and only in that mode is
     * IS_HYPER_URL read as the video address.
     */
    public static final String IS_HYPER_URL = "ARGuideVideoActivity.hyper_url";
    public static final String IS_FROM_HYPERCARD = "ARGuideVideoActivity.is_from_hypercard";
    private boolean mIsFromHyper = false;
    
    private ARGuideVideoDailogFragment mARGuideVideoDailogFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CardUtils.setOrientation(this);
        setContentView(R.layout.new5d_layout);
        String hyperUrl = null;
        if (getIntent() != null) {
            mIsFromHyper = getIntent().getBooleanExtra(IS_FROM_HYPERCARD, false);
            if (mIsFromHyper) {
                hyperUrl = getIntent().getStringExtra(IS_HYPER_URL);
            }
        }
        // After a recreation the fragment manager has already restored the fragment under this
        // tag, so it is reused rather than added a second time.
        mARGuideVideoDailogFragment = (ARGuideVideoDailogFragment) getSupportFragmentManager().findFragmentByTag("ARGuideVideoActivity.Show");
        if (mARGuideVideoDailogFragment == null) {
        mARGuideVideoDailogFragment = ARGuideVideoDailogFragment.getInstance(mIsFromHyper, hyperUrl);
        getSupportFragmentManager().beginTransaction().add(R.id.content, mARGuideVideoDailogFragment, "ARGuideVideoActivity.Show").commit();
        }
    }
    
    @Override
    public void onBackPressed() {
        // The fragment dismisses itself and finishes the activity before the default back handling
        // runs.
        mARGuideVideoDailogFragment.onBackPressed();
        super.onBackPressed();
    }
    
    public static class ARGuideVideoDailogFragment extends DialogFragment implements
            MediaPlayer.OnErrorListener, android.media.MediaPlayer.OnCompletionListener, 
            ActivityEventCallback, MediaPlayer.OnPreparedListener {
        
        private static final String ISFROMHYPER = "ARGuideVideoDailogFragment.isFromHyper";
        private static final String VIDEO_PATH = "ARGuideVideoDailogFragment.VIDEOPATH";
        private VideoView mVideoView;
        private String mVideoPath = null;
        private ProgressDialogCompat mProgressDialog;
        
        boolean isFromHyper = false;
        
        /**
         * Arguments travel in a Bundle so they survive the fragment being recreated by the system,
         * and videoPath may be null.
         */
        public static ARGuideVideoDailogFragment getInstance(boolean isFromHyper, String videoPath) {
            ARGuideVideoDailogFragment fragment = new ARGuideVideoDailogFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(ISFROMHYPER, isFromHyper);
            bundle.putString(VIDEO_PATH, videoPath);
            fragment.setArguments(bundle);
            return fragment;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A full-screen, title-less black theme is applied as the fragment's dialog style
            // before the dialog is created.
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            if (getArguments() != null) {
                isFromHyper = getArguments().getBoolean(ISFROMHYPER);
                mVideoPath = getArguments().getString(VIDEO_PATH);
            }
            // With no address passed in, the source is chosen here. Online, with videoLang
            // returning "fr-fr", it is the server URL ending in lang=fr-fr. If videoLang returns
            // null, or there is no connection, it is the bundled raw video as an android.resource
            // URI built from the package name and resource id.
            if (TextUtils.isEmpty(mVideoPath)) {
                if (CardUtils.isConnectOk(getActivity())) {
                    String lang = videoLang();
                    if (lang != null) {
                        mVideoPath = WebURLManager.getVideoUrl() + "/download_static_video?os=android&lang=" 
                                + lang;
                    } else {
                        mVideoPath = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.arguide;
                    }
                } else {
                    mVideoPath = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.arguide;
                }
            }
            // The loading dialog opens before any view exists and stays up until onPrepared or
            // doFinish dismisses it.
            mProgressDialog = new ProgressDialogCompat(getActivity());
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
        
        /**
         * Returns null when the bundled video should play. For the package name checked, "zh-cn"
         * uses the bundled video, the six listed languages are served, and anything else falls
         * back to "en-us". For other packages the six listed languages are served and the rest,
         * "en-us" included, use the bundled video. CardUtils.getLang() must not return null.
         */
        String videoLang() {
            String lang = CardUtils.getLang();
            if (getActivity().getApplication().getPackageName().equals("com.pelrofen.BCRLite_cn")) {
                if (lang.equals("zh-cn")) {
                   return null; 
                } else if (lang.equals("en-us") || lang.equals("zh-tw") || lang.equals("ja-jp") || lang.equals("ko-kr") || lang.equals("fr-fr") || lang.equals("de-de")) {
                    return lang;
                } else {
                    return "en-us";
                }
            } else {
                if (lang.equals("zh-cn") || lang.equals("zh-tw") || lang.equals("ja-jp") || lang.equals("ko-kr") || lang.equals("fr-fr") || lang.equals("de-de")) {
                    return lang;
                } else {
                    return null; 
                }
            }
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.ar_guide_video, container,
                    false);
            mVideoView = (VideoView) rootView.findViewById(R.id.ar_videoview);
            // The fragment itself receives the completion, error and prepared callbacks, which
            // drive the rest of its life cycle.
            mVideoView.setOnCompletionListener(this);
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnPreparedListener(this);
            MediaController controller = new MediaController(mVideoView.getContext());
            mVideoView.setMediaController(controller);
            CardUtils.debug(TAG, "mVideoPath="+mVideoPath);
            // The path is set only when it is non-empty. Setting the URI starts preparing the
            // video, and the prepared callback then starts playback.
            if (!TextUtils.isEmpty(mVideoPath)) {
                mVideoView.setVideoURI(Uri.parse(mVideoPath));
            }
            mVideoView.requestFocus();
            return rootView;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
        
        @Override
        public void onStart() {
            super.onStart();
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return dialog;
        }
        
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion for the same failure.
            Toast.makeText(getActivity(), R.string.a_ar_video_play_failed, Toast.LENGTH_LONG).show();
            doFinish();
            return true;
        }
        
        @Override
        public void show(FragmentManager manager, String tag) {
            super.show(manager, tag);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            doFinish();
        }
        
        @Override
        public boolean onBackPressed() {
            doFinish();
            // Returns false after finishing so the activity still runs its own back handling.
            return false;
        }
        
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts only after preparation, so the loading dialog is closed first.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mp.start();
            // The start of playback is logged and tracked only for the plain guide, not for hyper
            // card videos.
            if (!isFromHyper) {
                Logger.print(4210);
                GAUtil.trackEvent(getActivity(), TAG, "dp_5d_guide_video_start_play", "", 0L);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The flag is written only while it is still false and only outside hyper mode, and
            // once set it stays true. commit writes synchronously.
            if (!sharedPreferences.getBoolean("key_show_ar_video_guide", false) && !isFromHyper) {
                sharedPreferences.edit().putBoolean("key_show_ar_video_guide", true).commit();
            }
        }

        /**
         * Shared by completion, error and back press: it closes a loading dialog that is still
         * showing, removes the fragment and finishes the hosting activity.
         */
        private void doFinish() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            dismiss();
            getActivity().finish();
        }
    }
    
}
