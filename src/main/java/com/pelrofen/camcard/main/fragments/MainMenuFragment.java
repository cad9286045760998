package com.pelrofen.camcard.main.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.main.activitys.MainActivity;
import com.pelrofen.camcard.mycard.MyCardActivity;
import com.pelrofen.camcard.settings.LikeSettingDelegate;
import com.pelrofen.camcard.settings.SyncSettingDelegate;
import com.pelrofen.log.Logger;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.tsapp.sync.SyncServiceBinder;
import com.pelrofen.tsapp.sync.SyncStatus;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainMenuFragment extends Fragment implements
        View.OnClickListener {
    private static final String TAG = "MainMenuFragment";
    public static final int REQUEST_CODE_LOGIN = 40;
    private ImageView syncImg;
    private TextView syncLabel;
    private TextView syncProgress;
    private TextView unreadMessageNum;
    /**
     * Static, so every instance shares it. -1 means no sync is running; onEnd and every idle
     * update set it back to -1.
     */
    static float mOldProgress = -1;
    private TextView mProfileTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With a null root, the layout_* attributes on the layout's top view are not applied.
        View view = inflater.inflate(R.layout.main_menu_fragment, null);
        view.findViewById(R.id.card_holder_panel).setOnClickListener(this);
        view.findViewById(R.id.notification_center_panel).setOnClickListener(this);

        view.findViewById(R.id.setting).setOnClickListener(this);
        view.findViewById(R.id.sync_panel).setOnClickListener(this);
        view.findViewById(R.id.more_panel).setOnClickListener(this);

        syncImg = ((ImageView) view.findViewById(R.id.sync_img));
        syncLabel = ((TextView) view.findViewById(R.id.label_sync));
        syncProgress = ((TextView) view.findViewById(R.id.sync_progresss));
        unreadMessageNum = (TextView) view.findViewById(R.id.notification_center_unreadMessageNum);

        CardUtils.info(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinding here and forcing the idle state means no spinner is left running while paused.
        // onResume binds again with the same listener.
        SyncServiceBinder.unbindFromService(getActivity());
        SyncStatus status = null;
        updateSyncStatus(-1, status);
    }

    @Override
    public void onResume() {
        super.onResume();
        SyncServiceBinder.bindToService(getActivity(), mSyncListener);
        setUnreadMessageNum();
        ((BcrApplication) getActivity().getApplicationContext()).adsCheck(getActivity());
        checkProfile();
    }

    private void checkProfile(){
        if (mProfileTextView != null) {
            if (CardUtils.isAccountLogOut(getActivity())) {
                mProfileTextView.setText(R.string.c_text_login);
            } else {
                mProfileTextView.setText(R.string.c_text_profile);
            }
        }
    }

    public void setUnreadMessageNum() {
        int messageNum = MessageUtil
                .getUnreadMessageNum(getActivity());
        // A count of zero or less hides the badge instead of showing 0.
        if (messageNum > 0) {
            unreadMessageNum.setText(new StringBuilder(messageNum + "").toString());
            unreadMessageNum.setVisibility(View.VISIBLE);
        } else {
            unreadMessageNum.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.card_holder_panel) {
            GAUtil.trackEvent(getActivity(), TAG, "goto_cardholder", "", 0);
            Logger.print(5055);
            ((MainActivity) getActivity()).switchFragmentMode(MainActivity.MODE_CARDHOLDER);
        } else if (id == R.id.notification_center_panel) {
            GAUtil.trackEvent(getActivity(), TAG, "click_on_notification_center", "", 0);
            Logger.print(5056);
            ((MainActivity) getActivity()).switchFragmentMode(MainActivity.MODE_NOTIFICATION);
        } else if (id == R.id.setting) {
            GAUtil.trackEvent(getActivity(), TAG, "goto_setting", "", 0);
            onSetting();
            Logger.print(1004);
        } else if (id == R.id.sync_panel) {
            GAUtil.trackEvent(getActivity(), TAG, "manual_sync", "", 0);
            CardUtils.startSync(getActivity());
            Logger.print(1005);
        } else if (id == R.id.more_panel) {
            GAUtil.trackEvent(getActivity(), TAG, "Click_on_like", "", 0);
            go2MoreApp();
            Logger.print(1007);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only a successful login result opens the user's own card. Cancelled results and
            // other request codes are ignored.
            if (requestCode == REQUEST_CODE_LOGIN) {
                Intent intent = new Intent(getActivity(), MyCardActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Gives preId the normal selector and preluId the pressed colour. Call this only while the
     * view exists, with both ids taken from this layout.
     */
    public void switchBackground(final int preId, final int preluId) {
        View view = getView();
        view.findViewById(preId).setBackgroundResource(
                R.drawable.button_background_selector);
        view.findViewById(preluId).setBackgroundResource(
                R.color.color_pressed);
        
    }

    private void go2MoreApp() {
        Intent intent = new Intent(getActivity(), LikeSettingDelegate.LikeSettingActivity.class);
        startActivity(intent);
    }

    public void onSetting() {
        Intent intent = new Intent();
        // The settings screen class comes from the application, not from this fragment.
        intent.setClass(getActivity(),
                ((BcrApplication) getActivity().getApplication())
                        .getSettingClass());
        startActivity(intent);
    }

    SyncService.SyncListener mSyncListener = new SyncService.SyncListener() {
        long available_space = 0;
        boolean needToast = false;
        @Override
        public void onBegin(int total) {
            CardUtils.debug(TAG, "_onBegin " + total);
            rotating = false;
            SyncStatus status = null;
            int progress = total;
            // A logged-out account always gets -1, which keeps the panel idle while the service
            // runs.
            if (CardUtils.isAccountLogOut(getActivity())) {
                progress = -1;
            }
            updateSyncStatus(progress, status);
            available_space = CardUtils.getAvailableSpace();
            needToast = true;
        }

        @Override
        public void onEnd(final SyncStatus status) {
            CardUtils.debug(TAG, "_onEnd " + status.getErrorCode());
            rotating = false;
            // 101 is at least 100, so this always takes the idle branch of updateSyncStatus, even
            // when the last progress tick was mid-range.
            updateSyncStatus(100 + 1, status);

            // Each group of error codes maps to one outcome. Three groups show a toast. One group
            // opens sync settings with a logout request. 200 shows a completion toast only while
            // this fragment is visible. Any other code shows nothing.
            switch (status.getErrorCode()) {
                case -304:
                case -303:
                case -105: {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    getActivity().getBaseContext(),
                                    R.string.c_common_sync_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                case -302:
                case -301:
                case 206: {
                    CardUtils.debug(TAG, "_code login>>>>>>>>>>>>>>>>>>" + status.getErrorCode());
                    Intent intent = new Intent(getActivity(),
                            SyncSettingDelegate.SyncSettingActivity.class);
                    intent.putExtra("key_need_to_logout", true);
                    startActivity(intent);
                    break;
                }
                case -104: {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    getActivity().getBaseContext(),
                                    R.string.db_full,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                case -103:
                case -102:
                case -101:
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    getActivity().getBaseContext(),
                                    R.string.c_global_toast_network_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                case 200:
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if(isVisible()) {
                                Toast.makeText(
                                        getActivity().getBaseContext(),
                                        R.string.c_ts_sync_complete,
                                        Toast.LENGTH_SHORT).show();
                            }
                            CardUtils.debug(TAG, "code "+ status.getErrorCode());
                        }
                    });
                    break;
                default:
                    break;
            }
            mOldProgress = -1;
        }

        @Override
        public void onProgress(final SyncStatus status) {
            CardUtils.debug(TAG, "_onProgress " + status.getProgress());
            // The low-space toast is shown at most once per sync. Each update size is compared
            // with the free space sampled in onBegin.
            if (needToast) {
                if (status.getUpdateSize() > available_space) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    getActivity().getBaseContext(),
                                    R.string.sdcard_not_enough,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    needToast = false;
                }
            }
            if (CardUtils.isAccountLogOut(getActivity())) {
                updateSyncStatus(-1, null);
            } else {
                updateSyncStatus(status.getProgress(), status);
            }
        }
    };
    boolean rotating = false;

    /**
     * Shared renderer for the sync panel. Any progress below 0 or at least 100 shows the idle
     * state: the icon is stopped and the last sync time is shown. A value from 0 up to (not
     * including) 100 shows the syncing state. The UI work is posted with runOnUiThread, so the
     * views are touched only on the UI thread.
     */
    void updateSyncStatus(final float progress, final SyncStatus status) {
        // Stored before posting, so the runnable reads whatever value is newest when it runs. That
        // may be later than this call's own progress.
        mOldProgress = progress;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                if (progress >= 100 || progress < 0) {
                    if (!(status == null || status.getErrorCode() == 200 || status.getErrorCode() == -300
                            || status.getErrorCode() == -400 || status.getErrorCode() == -1002 || status.getErrorCode() == 0)) {
                        CardUtils.debug(TAG, "progress=" + progress + "  status.getErrorCode()=" + status.getErrorCode());
                        syncImg.setBackgroundResource(R.drawable.ic_sync);
                    } else {
                        syncImg.setBackgroundResource(R.drawable.ic_sync);
                    }
                    syncImg.clearAnimation();
                    syncLabel.setText(R.string.label_sync);
                    SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    long last = mSharedPref.getLong("last_sync_time", 0);
                    CardUtils.info(TAG, "last=" + last);
                    Date lastSyncTime = new Date(last);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String lastTimeString;
                    // 0 is the default when no sync time has been stored, and it shows as empty
                    // text instead of the epoch date.
                    if (last == 0) {
                        lastTimeString = "";
                    } else {
                        lastTimeString = getString(R.string.sumary_last_sync_time_2line, dateFormat.format(lastSyncTime));
                    }
                    syncProgress.setText(lastTimeString);
                    CardUtils.debug(TAG,"status.getProgress()"+progress);
                } else {
                    // The rotating flag keeps each progress tick from restarting the spin. It is
                    // cleared in onBegin and onEnd so the next sync can start a new one. A
                    // progress of exactly 0 leaves the icon still.
                    if (!rotating) {
                        if(progress > 0) {
                            Animation an = new RotateAnimation(0.0f, 360.0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            an.setRepeatCount(Animation.INFINITE);
                            an.setRepeatMode(Animation.RESTART);
                            an.setDuration(800);
                            syncImg.startAnimation(an);
                            rotating = true;
                            syncImg.setImageResource(0);
                        }
                    }
                    if(mOldProgress>0) {
                        syncLabel.setText(R.string.c_msg_syncing);
                        // Two decimals plus a literal percent sign, e.g. 42.5 becomes "42.50%".
                        syncProgress.setText(String.format("%.2f%%", mOldProgress));
                    }
                }
                CardUtils.debug(TAG,"status.getProgress()"+progress);
            }
        });
    }
}
