/*
 * Shows one task fetched from the server by id, and lets the user tick it done, open its related
 * card or edit it. onCreate reads the id and registers with EventBus. The first onResume, any
 * TaskInfoRefreshEvent and a tap on the offline view each start QueryTaskDetailTask. That task
 * fills taskDetail in the background, then fills the views and sets detailLoaded, which decides
 * whether the edit menu item is shown after uiHandler refreshes the menu. Ticking the checkbox
 * runs UpdateTaskStateTask. Offline, it saves a changed copy of the task to TaskSyncStore instead.
 * Both tasks report 0 for success, 1 for offline, or a server error code.
 */
package com.pelrofen.camcard.enterprise.fragments.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.enterprise.sync.TaskSyncObject;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.TaskDetail;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.view.ProgressWheel;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import app.sync.JsonCache;
import app.sync.TaskSyncStore;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.TimeObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import event.TaskInfoRefreshEvent;
import event.TaskUpdateEvent;

public class TaskInfoFragment extends Fragment implements View.OnClickListener {
    /**
     * Key read from a result intent of any activity started with request code 100; when true, the
     * host activity closes.
     */
    public static final String EXTRA_TASK_EDIT_DELETED = "EXTRA_TASK_EDIT_DELETED";
    /**
     * Stays -1 when no EXTRA_TASK_ID is given, and then no load ever starts because every load
     * checks for an id above zero.
     */
    private long mTaskId = -1;
    private CheckBox mTaskCheckBox;
    private TextView mChargeNameText;
    private TextView mExpireTimeText;
    private TextView mRelatedCardNameText;
    private TextView mRelatedCardCompanyText;
    private TextView mTaskNoteText;
    private TextView mModifyInfoText;
    private TextView mCreateInfoText;

    private CCSAPI ccsApi = null;
    /**
     * Written on a background thread by QueryTaskDetailTask and read on the main thread. It is
     * passed to the edit screen and is the base for the offline copy in UpdateTaskStateTask.
     */
    private TaskDetail taskDetail = null;
    /**
     * Reset to false when a load starts and set true only after a detail has been shown; while
     * false the edit menu item stays hidden.
     */
    private boolean detailLoaded = false;
    /** The last state update started; onDestroy dismisses its dialog if it is still showing. */
    private UpdateTaskStateTask updateStateTask = null;

    private View mDetailLayout;
    private View mExpireTimeLayout;
    private View mRelatedCardLayout;
    private View mTaskNoteLayout;
    private View mNoNetView;
    private ProgressWheel mProgressWheel;

    // message 1 refreshes the options menu
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after detach; without this guard getActivity() could be null
            // here.
            if (msg.what == 1 && getActivity() != null && isAdded()) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    };

    /**
     * Host activity whose launching intent extras become the fragment arguments, so EXTRA_TASK_ID
     * in that intent reaches onCreate.
     */
    public static class Activity extends ActionBarActivity {

        private TaskInfoFragment fragment = null;


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);
            fragment = new TaskInfoFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainFrameActivity.mNeedSeletAll = false;
        setHasOptionsMenu(true);
        ccsApi = MainApplication.getCCSApi();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Defaults to -1 when the key is absent.
            mTaskId = arguments.getLong("EXTRA_TASK_ID", -1);
            CardUtils.debug("TaskInfoFragment","mTaskId : " + mTaskId);
        }
        // Paired with the unregister in onDestroy; EventBus rejects a second register of the same
        // subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_info_layout, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {

        mTaskCheckBox = (CheckBox) view.findViewById(R.id.task_checked_box);
        // Replaces only the left padding with 8dp converted to pixels and keeps the other three
        // sides.
        mTaskCheckBox.setPadding(CCEUtils.transformDpToPixel(8, getActivity()),
                mTaskCheckBox.getPaddingTop(), mTaskCheckBox.getPaddingRight(), mTaskCheckBox.getPaddingBottom());
        mChargeNameText = (TextView) view.findViewById(R.id.charge_name_text);
        mExpireTimeText = (TextView) view.findViewById(R.id.expire_time_text);
        mRelatedCardNameText = (TextView) view.findViewById(R.id.related_card_name_text);
        mRelatedCardCompanyText = (TextView) view.findViewById(R.id.related_card_company_text);
        mTaskNoteText = (TextView) view.findViewById(R.id.task_note_text);
        mModifyInfoText = (TextView) view.findViewById(R.id.task_modify_info_text);
        mCreateInfoText = (TextView) view.findViewById(R.id.task_create_info_text);

        mTaskCheckBox.setOnClickListener(this);
        mDetailLayout = view.findViewById(R.id.task_detail_layout);
        mExpireTimeLayout = view.findViewById(R.id.expire_time_layout);
        mRelatedCardLayout = view.findViewById(R.id.related_card_layout);
        mRelatedCardLayout.setOnClickListener(this);
        mTaskNoteLayout = view.findViewById(R.id.task_note_layout);
        mNoNetView = view.findViewById(R.id.no_net);
        mNoNetView.setOnClickListener(this);
        mProgressWheel = (ProgressWheel) view.findViewById(R.id.progress_load_task_info);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only on the first resume of this instance; later resumes rely on refresh events or
        // a tap on the offline view.
        if (!hasLoadedOnResume) {
            onUpdateTaskInfoEvent(null);
            hasLoadedOnResume = true;
        }
    }

    private boolean hasLoadedOnResume = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateTaskInfoEvent(TaskInfoRefreshEvent event) {
        if (mTaskId > 0) {
            new QueryTaskDetailTask().execute(mTaskId);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.task_checked_box) {
            try {
                JSONObject data = new JSONObject();
                // onClick fires after the checkbox has toggled, so isChecked() is already the new
                // state: 1 for done, 0 for open.
                data.put("state", mTaskCheckBox.isChecked() ? 1 : 0);
                // Kept so onDestroy can dismiss its progress dialog.
                updateStateTask = new UpdateTaskStateTask(mTaskCheckBox.isChecked());
                updateStateTask.execute(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        if (viewId == R.id.related_card_layout) {
            // Nothing opens until a detail has loaded and it names a related card.
            if (taskDetail != null && !TextUtils.isEmpty(taskDetail.related_card)) {
                Intent intent = new Intent(getActivity(), ClientInfoFragment.Activity.class);
                intent.putExtra("EXTRA_NAME", taskDetail.related_card_name);
                intent.putExtra("EXTRA_COMPANY", taskDetail.related_card_company);
                intent.putExtra("EXTRA_VCF_ID", taskDetail.related_card);
                intent.putExtra("EXTRA_LOADTYPE", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Shares request code 100 with the edit screen, so onActivityResult handles both
                // results the same way.
                startActivityForResult(intent, 100);
            }
            return;
        }
        if (viewId == R.id.no_net) {
            if (mTaskId > 0) {
                new QueryTaskDetailTask().execute(mTaskId);
            }
            return;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.task_detail_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateEditMenuItem(menu);
        super.onPrepareOptionsMenu(menu);
    }

    private void updateEditMenuItem(Menu menu) {
        if (!detailLoaded) {
            menu.findItem(R.id.task_detail_edit).setVisible(false);
            return;
        }
        menu.findItem(R.id.task_detail_edit).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.task_detail_edit) {
            Intent intent = new Intent(getActivity(), TaskDetailEditActivity.class);
            intent.putExtra("EXTRA_TASK_ID", mTaskId);
            // The item is visible only when detailLoaded is true, which is set only after
            // taskDetail was non-null.
            intent.putExtra("extra_task_detail", taskDetail);
            startActivityForResult(intent, 100);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity here is the nested class, which inherits RESULT_OK from the platform Activity.
        if (resultCode == Activity.RESULT_OK && requestCode == 100 && data != null) {
            if (data.getBooleanExtra(EXTRA_TASK_EDIT_DELETED, false)) {
                getActivity().finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops any pending menu refresh so it can't run after destruction.
        uiHandler.removeCallbacksAndMessages(null);
        // A running update's dialog is dismissed here: onPostExecute returns early once detached.
        if (updateStateTask != null && updateStateTask.progressDialog != null) {
            updateStateTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    class QueryTaskDetailTask extends AsyncTask<Long, Object, Integer> {

        // returns 0 on success, 1 when offline, otherwise the server error code
        protected Integer doInBackground(Long... params) {
            try {
                // Returns 1 before any network call, which onPostExecute shows as the offline
                // view.
                if (!CardUtils.isConnectOk(getActivity())) {
                    return 1;
                }
                taskDetail = ccsApi.queryTaskDetail(params[0]);

            } catch (BaseException e) {
                e.printStackTrace();
                // A server failure returns its code, for example 113, which onPostExecute turns
                // into the not-exists alert.
                return e.code;
            }

            return 0;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the edit item for the whole load: message 1 refreshes the menu, and
            // onPrepareOptionsMenu reads detailLoaded as false.
            detailLoaded = false;
            uiHandler.sendEmptyMessage(1);
            mDetailLayout.setVisibility(View.GONE);
            mNoNetView.setVisibility(View.GONE);
            mProgressWheel.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Integer result) {
            // A load can finish after the fragment is detached; touching views or resources then
            // would fail.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            mProgressWheel.setVisibility(View.GONE);

            // Success with a null detail leaves both the detail and offline layouts hidden.
            if (result == 0) {
                if (taskDetail != null) {
                    mTaskCheckBox.setChecked(taskDetail.state == 1);
                    mTaskCheckBox.setText(taskDetail.title);
                    mChargeNameText.setText(taskDetail.charger_name);
                    if (taskDetail.expire_time > 0) {
                        // timeStatus 1 gives gray and 2 gives red; 0 and any other value keep the
                        // green default.
                        final TimeObject statusInfo = CCEUtils.getTaskFormatTimeObject(getResources(), taskDetail.expire_time);
                        mExpireTimeText.setText(statusInfo.timeStr);
                        int timeColor = getResources().getColor(R.color.color_green);
                        switch (statusInfo.timeStatus) {
                            case 1:
                                timeColor = getResources().getColor(R.color.color_gray3);
                                break;
                            case 2:
                                timeColor = getResources().getColor(R.color.color_red);
                                break;
                            case 0:
                                timeColor = getResources().getColor(R.color.color_green);
                                break;
                        }
                        mExpireTimeText.setTextColor(timeColor);
                        mExpireTimeLayout.setVisibility(View.VISIBLE);

                    } else {
                        mExpireTimeLayout.setVisibility(View.GONE);
                    }

                    // The card row needs a card id; with an id but an empty name, the
                    // no_name_label text is shown instead.
                    if (!TextUtils.isEmpty(taskDetail.related_card)) {
                        if (!TextUtils.isEmpty(taskDetail.related_card_name)) {
                            mRelatedCardNameText.setText(taskDetail.related_card_name);
                        } else {
                            mRelatedCardNameText.setText(R.string.no_name_label);
                        }
                        mRelatedCardCompanyText.setText(taskDetail.related_card_company);
                        mRelatedCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        mRelatedCardLayout.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(taskDetail.note)) {
                        mTaskNoteText.setText(taskDetail.note);
                        mTaskNoteLayout.setVisibility(View.VISIBLE);
                    } else {
                        mTaskNoteLayout.setVisibility(View.GONE);
                    }

                    // The modify line appears only for a revision_time above zero; the create line
                    // is always filled.
                    if (taskDetail.revision_time > 0) {
                        mModifyInfoText.setVisibility(View.VISIBLE);
                        mModifyInfoText.setText(getString(R.string.c_task_last_modify_info, taskDetail.revisor_name, CCEUtils.getFormatTime(taskDetail.revision_time, "yyyy-MM-dd HH:mm")));
                    } else {
                        mModifyInfoText.setVisibility(View.GONE);
                    }
                    mCreateInfoText.setText(getString(R.string.c_task_create_info, taskDetail.creator_name, CCEUtils.getFormatTime(taskDetail.create_time, "yyyy-MM-dd HH:mm")));

                    detailLoaded = true;
                    mNoNetView.setVisibility(View.GONE);
                    mDetailLayout.setVisibility(View.VISIBLE);
                    // Refreshes the menu again now that detailLoaded is true, so the edit item
                    // appears.
                    uiHandler.sendEmptyMessage(1);
                }

            } else if (result == 1) {
                // Shows the retry view; tapping it runs a new query through onClick.
                mNoNetView.setVisibility(View.VISIBLE);
                mDetailLayout.setVisibility(View.GONE);
                return;

            } else if (result == 102 || result == 113) {
                // Codes 102 and 113 both mean the task is gone. The alert closes the screen, and
                // TaskUpdateEvent lets other subscribers refresh.
                showAlertDialog(getActivity(), R.string.dlg_title, R.string.c_task_not_exits);
                EventBus.getDefault().post(new TaskUpdateEvent());

            } else if (result == 109) {
                // Any code not handled here only hides the progress wheel and leaves both layouts
                // hidden.
                showAlertDialog(getActivity(), R.string.dlg_title, R.string.s_no_permission);
            }

        }
    }

    class UpdateTaskStateTask extends AsyncTask<JSONObject, Object, Integer> {
        private ProgressDialogCompat progressDialog = null;
        /**
         * The target state taken at click time; onPostExecute reads it to store the result or to
         * revert the box.
         */
        private boolean checked;

        public UpdateTaskStateTask(boolean checked) {
            this.checked = checked;
        }

        protected Integer doInBackground(JSONObject... params) {
            try {
                if (!CardUtils.isConnectOk(getActivity())) {
                    return 1;
                }
                ccsApi.updateTask(params[0], mTaskId + "", System.currentTimeMillis(), 0);

            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }

            return 0;
        }

        protected void onPreExecute() {
            // A non-cancelable dialog blocks further taps until the update finishes.
            progressDialog = new ProgressDialogCompat(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // When detached, it returns before dismissing; onDestroy dismisses the dialog in that
            // case.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            if (progressDialog != null) progressDialog.dismiss();

            if (result == 0) {
                // Keeps the local detail in step with the server, so the edit screen and any later
                // offline copy see the new state.
                taskDetail.state = checked ? 1 : 0;
                EventBus.getDefault().post(new TaskUpdateEvent());

            } else if (result == 1) {
                // offline: queue the change for a later sync
                try {
                    JsonCache jsonCache = TaskSyncStore.getInstance();
                    // The JSON round trip builds a separate TaskDetail. The queued record gets the
                    // new state while taskDetail keeps the old one, and the checkbox stays as the
                    // user left it.
                    TaskDetail tmpDetail = new TaskDetail(taskDetail.toJSONObject());
                    tmpDetail.state = checked ? 1 : 0;
                    jsonCache.put(new TaskSyncObject(mTaskId + "", 1, System.currentTimeMillis(), tmpDetail.toJSONObject().toString()));
                    // Without commit the record stays in the cache object and is not persisted.
                    jsonCache.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (result == 109 || result == 112) {
                // Codes 109 and 112 both show the no-permission alert, which closes the screen
                // when acknowledged.
                showAlertDialog(getActivity(), R.string.dlg_title, R.string.s_no_permission);

            } else if (result == 113) {
                showAlertDialog(getActivity(), R.string.dlg_title, R.string.c_task_not_exits);
            } else {
                // Any other failure reverts the checkbox. For example, ticking it sets checked to
                // true, and code 500 unticks it again.
                mTaskCheckBox.setChecked(!checked);
            }
        }
    }


    /**
     * Every alert shown here ends the screen: its only button finishes the activity that
     * getActivity() returns at click time.
     */
    private void showAlertDialog(Context context, int title, int message) {
        DialogHelper.AlertDialogBuilder ab = new DialogHelper.AlertDialogBuilder(context).setTitle(title).setMessage(message).
                setPositiveButton(R.string.mycard_first_time_iknow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
        ab.create().show();
    }

}
