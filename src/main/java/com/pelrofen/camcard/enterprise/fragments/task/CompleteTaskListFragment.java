/*
 * Shows a pull-to-refresh list of completed tasks and lets the user reopen, open or delete them.
 * Pages come from CacheLoader, which calls loadFromServer; the query is chosen by taskType and
 * resumes from lastUploadTime, the upload_time of the last loaded row. Results arrive in onLoad,
 * which fills taskList, the same list the adapter draws. That list also switches auto-load, the
 * empty view and the fade. Ticking a row's box runs UpdateStateTask, and a long press runs
 * DeleteTaskTask; both call CCSAPI off the main thread and then edit taskList. Handler codes
 * 110–114 finish refresh, scroll to top and swap the loading view, and reloads start on first
 * resume, a TaskUpdateEvent, a tag change or visibility with the static flag set.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.TaskList.TaskHeader;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.logagent.LogAgent;

import app.res.DialogHelper.AlertDialogBuilder;
import com.pelrofen.widget.ProgressDialogCompat;

import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import event.TaskUpdateEvent;

/**
 * Registers itself as refresh, auto-load-more, item click and long-click listener in onCreateView,
 * and as CacheLoader callback in onCreate.
 */
public class CompleteTaskListFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshAdapterViewBase.OnAutoLoadMoreListener, CacheLoader.LoadCallback<TaskHeader>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private PullToRefreshListView listView = null;
    private TaskListAdapter adapter = null;
    private Animation fadeAnimation = null;

    /**
     * The adapter keeps a reference to this exact list, so it is only cleared or appended to,
     * never replaced, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<TaskHeader> taskList = new ArrayList<>();
    /**
     * Paging cursor: 0 means query from the first page; after each non-empty load it holds the
     * upload_time of the last row in taskList.
     */
    private long lastUploadTime = 0;
    /**
     * Selects the query in loadFromServer; only 1, 2, 7, 8 and 11 have a case, and any other value
     * makes loadFromServer return null.
     */
    private int taskType = 1;
    private CacheLoader loader = null;
    /**
     * The id -2 matches the default of EXTRA_COLLEAGUE_ID in onCreate; the id is what
     * onQueryTagChange compares and what type 7 queries send.
     */
    private TagInfo tagInfo = new TagInfo(null, -2L);

    private CCSAPI ccsApi = null;
    /**
     * When true, onLoad clears taskList before adding the new rows; auto-load-more sets it false
     * so the page is appended.
     */
    private boolean reloadFromStart = true;

    private String userId = null;
    private String vcfId = null;

    /**
     * Static, so it is shared by every instance; UpdateStateTask sets it and setUserVisibleHint
     * consumes it to reload when the page is shown.
     */
    public static boolean mNeedUpdateList;

    private View loadingView = null;

    /**
     * Codes: 110 ends loading and shows the network toast, 111 ends loading quietly, 112 scrolls
     * to the first row, 113 shows the loading view in place of the list, 114 does the reverse.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 110:
                    // Both the auto-load footer and, if active, the pull refresh are ended, so
                    // either kind of load can finish through the same code.
                    listView.OnAutoAddComplete();
                    if (listView.isRefreshing()) {
                        listView.onRefreshComplete();
                    }
                    Toast.makeText(CompleteTaskListFragment.this.getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                    break;
                case 111:
                    listView.OnAutoAddComplete();
                    if (listView.isRefreshing()) {
                        listView.onRefreshComplete();
                    }
                    break;
                case 112:
                    if(listView != null){
                        listView.getListView().setSelection(0);
                    }
                    break;
                case 113:
                    loadingView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    break;
                case 114:
                    loadingView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }
    }; 

    private class TaskListAdapter extends BaseAdapter{
        private Context context;
        /**
         * Raw list, so items are cast back to TaskHeader in getItemId and getView.
         */
        private ArrayList tasks;

        public TaskListAdapter(Context context, ArrayList<TaskHeader> tasks){
            this.context = context;
            this.tasks = tasks;
        }

        @Override
        public int getCount() {
            if(tasks==null) return 0;
            return tasks.size();
        }

        @Override
        public Object getItem(int pos) {
            if(tasks == null) return null;
            return tasks.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            if(tasks == null) return -1;
            // The row id is the task id, which onItemClick and onItemLongClick then receive as
            // their id argument.
            return ((TaskHeader)tasks.get(pos)).task_id;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            TaskViewHolder holder;
            // Grey text and strike-through are applied once at inflation, since every row in this
            // list is drawn as completed.
            if(v==null){
                v = LayoutInflater.from(context).inflate(R.layout.task_list_item, null);
                holder = new TaskViewHolder();
                holder.checkContainer = v.findViewById(R.id.ck_task_item_state_container);
                holder.checkBox = (CheckBox) v.findViewById(R.id.ck_task_item_state);
                holder.titleView = (TextView) v.findViewById(R.id.tv_task_item_title);
                holder.titleView.setTextColor(context.getResources().getColor(R.color.color_999999));
                holder.titleView.getPaint().setStrikeThruText(true);
                holder.relatedView = ((TextView) v.findViewById(R.id.tv_task_item_related));
                holder.relatedView.setTextColor(context.getResources().getColor(R.color.color_999999));
                holder.chargerView = (TextView) v.findViewById(R.id.tv_task_item_charger);
                holder.chargerView.setTextColor(context.getResources().getColor(R.color.color_999999));
                holder.timeView = (TextView) v.findViewById(R.id.tv_task_item_time);
                holder.divider = v.findViewById(R.id.divider_task_item);
                v.setTag(holder);
            } else {
                holder = (TaskViewHolder) v.getTag();
            }

            // Divider rule, checked in order: a single row hides it; the last row shows it; the
            // first row hides it; others show it. With 3 rows: pos 0 hidden, pos 1 and 2 shown.
            if (getCount() == 1) {
                holder.divider.setVisibility(View.GONE);
            }else if (pos >= getCount() - 1) {
                holder.divider.setVisibility(View.VISIBLE);
            }else if (pos == 0){
                holder.divider.setVisibility(View.GONE);
            }else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            final TaskHeader task = (TaskHeader) tasks.get(pos);
            // Any non-zero state counts as done.
            final boolean isChecked = !(task.state == 0);
            holder.checkBox.setChecked(isChecked);
            final CheckBox checkBox = holder.checkBox;
            // The listener is rebound on every call because a recycled row may now show a
            // different task.
            holder.checkContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogAgent.action("CCB_TaskListPage", "click_task_checkbox", LogAgent.json().add("task_id", task.task_id).get());
                    // Toggling first makes isChecked() give the wanted new state; update type 0 is
                    // the plain request, and onUpdateResult toggles the box back if it fails.
                    checkBox.toggle();
                    new UpdateStateTask(
                            context,
                            task,
                            0,
                            checkBox,
                            checkBox.isChecked()).execute(new Integer[0]);
                }
            });

            holder.titleView.setText(task.title);
            // The related line appears only when a related card exists, with a fallback label when
            // that card has no name.
            if (!TextUtils.isEmpty(task.related_card)) {
                holder.relatedView.setVisibility(View.VISIBLE);
                if(TextUtils.isEmpty(task.related_card_name)){
                    holder.relatedView.setText(R.string.no_name_label);
                }else{
                    holder.relatedView.setText(getString(R.string.c_related_card_who, task.related_card_name));
                }

            } else {
                holder.relatedView.setVisibility(View.GONE);
            }

            holder.chargerView.setText(task.charger_name);
            // Rows in this list never show a time.
            holder.timeView.setVisibility(View.GONE);

            return v;
        }

        private class TaskViewHolder{
            View checkContainer;
            TextView titleView;
            TextView timeView;
            TextView relatedView;
            CheckBox checkBox;
            TextView chargerView;
            View divider;
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns an Integer error code (0 on success), which
     * onPostExecute unboxes for onUpdateResult.
     */
    private class UpdateStateTask extends AsyncTask {
        private TaskHeader task = null;
        private Context context = null;
        private int updateType = 0;
        private CompoundButton stateCheckBox = null;
        private boolean checked = false;

        public UpdateStateTask(Context context, TaskHeader task, int updateType, CompoundButton stateCheckBox, boolean checked){
            this.task = task;
            this.context = context;
            this.updateType = updateType;
            this.stateCheckBox = stateCheckBox;
            this.checked = checked;
        }

        @Override
        protected Integer doInBackground(Object... objects) {
            // The cast works because execute is always called with an Integer[]; an array of
            // another type would throw ClassCastException here.
            return updateState((Integer[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onUpdateResult((int) o);
        }

        /**
         * Marking a task not done (checked false) flags both lists for reload; marking it done
         * clears both flags.
         */
        private void updateNeedUpdateFlags() {
            CompleteTaskListFragment.mNeedUpdateList  = !checked;
            UnFinishedTaskListFragment.mNeedUpdateList  = !checked;
        }

        protected Integer updateState(Integer... ints){
            int errorCode = 0;
            try {
                JSONObject jsonTask = new JSONObject();
                jsonTask.put("state", checked ? 1 : 0);
                // The task id is sent as a string with the current time; updateType is 0 first and
                // 1 when resent after the confirm dialog.
                ccsApi.updateTask(jsonTask, task.task_id + "", System.currentTimeMillis(), updateType);
            } catch (JSONException e) {
                e.printStackTrace();
                // -100 is not matched in onUpdateResult, so a JSON failure takes the revert
                // branch.
                errorCode = -100;
            } catch (BaseException e) {
                e.printStackTrace();
                errorCode = e.code;
            }
            return errorCode;
        }

        /**
         * Results arriving after the fragment is detached are dropped. For codes 113 and 109 the
         * row is removed locally. Other failures flip the box back, and show the network toast
         * only when offline.
         */
        protected void onUpdateResult(Integer errorCode){
            if(getActivity() == null || !isAdded()) return;
            if (errorCode == 0) {
                task.state = checked ? 1 : 0;
                // The row is written back only if the task is still in taskList.
                if (taskList.indexOf(task) >= 0) {
                    taskList.set(taskList.indexOf(task), task);
                }
                adapter.notifyDataSetChanged();
                updateNeedUpdateFlags();

            } else  if (errorCode == 113) {
                showMessageDialog(context, R.string.dlg_title, R.string.c_task_not_exits);
                taskList.remove(task);
                adapter.notifyDataSetChanged();
                updateNeedUpdateFlags();

            } else if (errorCode == 112) {
                showStateConfirmDialog(context, task, stateCheckBox, checked);
            } else if (errorCode == 109) {
                showMessageDialog(context, R.string.dlg_title, R.string.s_no_permission);
                taskList.remove(task);
                adapter.notifyDataSetChanged();
                updateNeedUpdateFlags();
            } else {
                stateCheckBox.setChecked(!checked);
                if (!CardUtils.isConnectOk(getActivity())) {
                    Toast.makeText(context, R.string.c_global_toast_network_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Lets onResume trigger the first load only once; later reloads come from events, visibility
     * or tag changes.
     */
    private boolean resumedOnce = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.complete_tasklist, null);
        listView = (PullToRefreshListView) v.findViewById(R.id.listview_complete_task_list);
        View emptyTaskLayout = LayoutInflater.from(getActivity()).inflate(R.layout.task_empty, null);
        TextView emptyTaskText = (TextView) emptyTaskLayout.findViewById(R.id.tv_task_empty_hint);
        emptyTaskText.setText(R.string.c_task_empty_no_task);
        listView.setEmptyView(emptyTaskLayout);//设置空视图
        // Hidden until onLoad decides from the size of taskList.
        emptyLayout = emptyTaskLayout.findViewById(R.id.empty_layout);
        emptyLayout.setVisibility(View.GONE);
        listView.setOnRefreshListener(this);
        listView.setOnAutoLoadMoreListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        adapter = new TaskListAdapter(getActivity(), taskList);
        listView.setAdapter(adapter);

        loadingView = v.findViewById(R.id.container_loading);
        // Hidden until message 113 asks for it.
        loadingView.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onAutoLoadMore() {
        // Only when connected: appending continues from lastUploadTime with reloadFromStart false.
        // Offline, code 110 ends the footer and shows the toast.
        if (CardUtils.isConnectOk(getActivity())) {
            if (loader != null) {
                reloadFromStart = false;
                loader.start(lastUploadTime, false, true);
            }
        } else {
            handler.sendEmptyMessage(110);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        LogAgent.action("CCB_TaskListPage", "click_task_item", LogAgent.json().add("task_id", id).get());
        Intent intent = new Intent(getActivity(), TaskInfoFragment.Activity.class);
        intent.putExtra("EXTRA_TASK_ID", id);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Returning true consumes the long press, so a normal click is not also delivered.
        showDeleteConfirmDialog(getActivity(), id);
        return true;
    }

    /**
     * Cancel toggles the box back to its state before the tap; OK leaves it and retries.
     */
    private void showStateConfirmDialog(final Context context, final TaskHeader task, final CompoundButton checkBox, final boolean checked) {
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(context);
        dlgBuilder.setTitle(R.string.dlg_title).setMessage(R.string.c_permission_denied_card_info).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new UpdateStateTask(context, task,
                        1,
                        checkBox,
                        checked).execute(new Integer[0]);
            }
        }).setNegativeButton(R.string.cancle_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                checkBox.toggle();
            }
        }).create().show();
    }

    private void clearList() {
        taskList.clear();
        adapter.notifyDataSetChanged();
    }

    private void showDeleteConfirmDialog(final Context context, final long taskId) {
        // The dialog is built from getActivity(), while the context argument is only handed on to
        // DeleteTaskTask for its progress dialog.
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(getActivity());
        dlgBuilder.setTitle(R.string.c_task_delete_title).setMessage(R.string.c_task_delete_msg).setPositiveButton(R.string.card_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Each confirmed delete overwrites the field, so onDestroy can reach only the most
                // recent task's dialog.
                deleteTask = new DeleteTaskTask(context, taskId);
                deleteTask.execute(new Integer[0]);
            }
        }).setNegativeButton(R.string.cancle_button, null).create().show();
    }

    private void showMessageDialog(final Context context, final int title, final int message){
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(context);
        dlgBuilder.setTitle(title).setMessage(message).setPositiveButton(R.string.mycard_first_time_iknow, null).create().show();
    }

    /** The last delete started; onDestroy dismisses its dialog if it is still showing. */
    private DeleteTaskTask deleteTask = null;

    /**
     * Shows a non-cancelable progress dialog before the call, runs ccsApi.deleteTask in the
     * background, and on success removes the row locally.
     */
    private class DeleteTaskTask extends AsyncTask{
        private Context context = null;
        private ProgressDialogCompat progressDialog = null;

        private long taskId = -1;

        private DeleteTaskTask(Context context, long taskId){
            this.context = context;
            this.taskId = taskId;
        }

        protected Integer deleteTaskInBackground(Integer... ints){
            int errorCode = 0;
            try {
                ccsApi.deleteTask(taskId);
            } catch (BaseException e) {
                e.printStackTrace();
                errorCode = e.code;
            }

            return errorCode;
        }

        protected void onDeleteResult(Integer errorCode){
            if(getActivity() == null || !isAdded()) return;

            if(progressDialog != null){
                progressDialog.dismiss();
            }

            if (errorCode == 0 ) {
                // A TaskHeader built from taskId with default other fields is passed to remove, so
                // whether a row goes away depends on how TaskHeader.equals compares.
                TaskHeader task = new TaskHeader(taskId, null, -1, null, null, null, 1, -1L, -1L);
                taskList.remove(task);
                adapter.notifyDataSetChanged();
            }else if (errorCode == 109) {
                showNoPermissionDialog();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return deleteTaskInBackground((Integer[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDeleteResult((int) o);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialogCompat(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.remove_ing));
            progressDialog.show();
        }
    }

    /**
     * Not cancelable, so the user must press the button, whose listener does nothing beyond the
     * dialog closing.
     */
    private void showNoPermissionDialog() {
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(getActivity());
        dlgBuilder.setTitle(R.string.dlg_title).setCancelable(false)
                .setMessage(R.string.s_no_permission)
                .setPositiveButton(R.string.mycard_first_time_iknow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).create().show();
    }

    @Override
    public ArrayList<TaskHeader> loadFromServer(CCSAPI ccsApi, long updateTime, int limit) throws BaseException {
        ArrayList<TaskHeader> result = null;

        switch (taskType) {
            case 2:
                result = ccsApi.queryCompletedTaskList("designee", null, null, lastUploadTime, limit);
                break;
            case 1:
                result = ccsApi.queryCompletedTaskList("designee", userId, null, lastUploadTime, limit);
                break;
            case 7:
                // With the default tag the id sent is "-2"; a null tagInfo sends "0".
                String designeeId = tagInfo == null ? "0" : ""+tagInfo.getId();
                result = ccsApi.queryCompletedTaskList("designee", designeeId, null, lastUploadTime, limit);
                break;
            case 11:
                result = ccsApi.queryCompletedTaskList(null, null, vcfId, lastUploadTime, limit);
                break;
            case 8:
                result = ccsApi.queryCompletedTaskList("assignee", userId, null, lastUploadTime, limit);
                break;
        }
        return result;
    }

    @Override
    public void onLoad(List<TaskHeader> tasks, boolean isEnd, int errorCode, boolean local) {
        if(getActivity() == null || !isAdded() || isDetached()) return;

        handler.sendEmptyMessage(114);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorCode == 0) {
                    // The refresh time is recorded only for a first page, before lastUploadTime is
                    // moved forward below.
                    if(lastUploadTime<=0){
                        CorpSettings.setRefreshTime(taskType);
                        listView.setLastSubHeaderText(CorpSettings.getTaskRefreshTime(taskType));
                    }
                    if (reloadFromStart) {
                        taskList.clear();
                    }
                    if(tasks != null && !tasks.isEmpty()){
                        taskList.addAll(tasks);
                        // If the last row now has upload_time 300, the next auto-load queries from
                        // 300.
                        lastUploadTime = taskList.get(taskList.size()-1).upload_time;
                    }
                }

                // Decided on the whole list, so an error after earlier pages still leaves the old
                // rows visible.
                if (taskList.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                adapter.notifyDataSetChanged();
                // isEnd turns auto-load off so no further pages are asked for; any later non-end
                // load turns it on again.
                if (isEnd) {
                    listView.setAutoLoadEnable(false);
                } else {
                    listView.setAutoLoadEnable(true);
                }

                if (errorCode != 0) {
                    CardUtils.debug("CompleteTaskListFragment", "Query Type : " + taskType + "  errorCode : " + errorCode);
                    // 109 empties the list whatever reloadFromStart was; only type 7 also shows
                    // the no-permission dialog.
                    if (errorCode == 109) {
                        taskList.clear();
                        emptyLayout.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        if (taskType == 7) {
                            showNoPermissionDialog();
                        }
                    }
                }

                // The fade runs once after a tag change, and only when rows exist; an empty result
                // keeps the flag for the next load.
                if (playFadeAnimation) {
                    if (taskList.size() > 0) {
                        listView.clearAnimation();
                        if (fadeAnimation == null) {
                            fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade);
                        }
                        listView.startAnimation(fadeAnimation);
                        playFadeAnimation = false;
                    }
                }
                // 111 ends the refresh; 112 scrolls to the top only when a full reload asked for
                // it.
                handler.sendEmptyMessage(111);
                if (scrollToTopPending) {
                    handler.sendEmptyMessage(112);
                    scrollToTopPending = false;
                }
            }
        });
    }

    /**
     * Set by onQueryTagChange after the first query, consumed in onLoad.
     */
    private boolean playFadeAnimation = false;

    @Override
    public void onRefresh(PullToRefreshBase<ListView> listViewpullToRefreshBase) {
        // Pull-down always reloads from the first page and replaces the list.
        reloadFromStart = true;
        updateList();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle bundle = getArguments();
        if (bundle != null) {
            taskType = bundle.getInt("EXTRA_TASK_TYPE", 1);
            vcfId = bundle.getString("EXTRA_VCF_ID");
            long colleagueId = bundle.getLong("EXTRA_COLLEAGUE_ID", -2L);
            tagInfo = new TagInfo(null, colleagueId);
        }
        ccsApi = MainApplication.getCCSApi();

        loader = new CacheLoader(this);

        // The user id is kept as a string for the designee and assignee queries.
        userId = "" + CCEUtils.getMyUserId(getActivity());

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // A running delete's dialog is dismissed here: onDeleteResult returns early once detached.
        if (deleteTask != null && deleteTask.progressDialog != null) {
            deleteTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private boolean scrollToTopPending = false;

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!resumedOnce) {
            onUpdateListEvent(null);
            resumedOnce = true;
        }
    }

    @Subscribe(threadMode  = ThreadMode.MAIN)
    public void onUpdateListEvent(TaskUpdateEvent event){
        handler.sendEmptyMessage(113);
        reloadFromStart = true;
        scrollToTopPending = true;
        updateList();
    }

    public void updateList(){
        // Always reloads from the first page by zeroing lastUploadTime. Callers set
        // reloadFromStart first. Offline, 110 and 114 end the refresh and restore the list view.
        if (CardUtils.isConnectOk(getActivity())){
            if(loader != null){
                lastUploadTime = 0;
                loader.start(0, false, true);
            }
        }else{
            handler.sendEmptyMessage(110);
            handler.sendEmptyMessage(114);
        }
    }

    /**
     * Stays true until a query of type 1 arrives; while true, tag changes neither clear the list
     * nor fade it in.
     */
    private boolean firstQuery = true;
    public void onQueryTagChange(TagInfo tagInfo, int type) {
        // Skips only when both type and tag id match, e.g. type 7 with id 5 twice. A null tagInfo
        // never matches, so it always reloads.
        if((this.taskType == type) && (tagInfo!=null && this.tagInfo!=null && this.tagInfo.getId()==tagInfo.getId())){
            return ;
        }
        handler.sendEmptyMessage(113);
        // Example: with firstQuery true, a type 7 change loads without clearing and keeps
        // firstQuery true; a type 1 change sets it false, and later changes clear and fade.
        if (!firstQuery) {
            clearList();
            playFadeAnimation = true;
        }
        if (firstQuery) {
            if (type == 1) {
                firstQuery = false;
            }
        }
        this.tagInfo = tagInfo;
        this.taskType = type;
        // Type 7 shows no last-refresh text; other types show the saved refresh time for that
        // type.
        if(type == 7){
            listView.setLastSubHeaderText(null);
        }else{
            listView.setLastSubHeaderText(CorpSettings.getTaskRefreshTime(taskType));
        }
        if(loader != null){
            reloadFromStart = true;
            lastUploadTime = 0;
            loader.start(0, false, true);
        }
        // Set after the load starts; onLoad reads and clears it on the UI thread.
        scrollToTopPending = true;
        CardUtils.debug("CompleteTaskListFragment", "CompleteTaskListFragment onQueryTagChange : type " + taskType + ", Tag : " + tagInfo);
    }

    private View emptyLayout = null;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser){
            if(mNeedUpdateList){
                onUpdateListEvent(null);
                mNeedUpdateList = false;
            }
        }
    }

    /**
     * Only stores the type; no load is started until the next reload.
     */
    public void setType(int taskType){
        this.taskType = taskType;
    }

    /**
     * CacheLoader.LoadCallback hook; returns null for any input, and getCacheFile below likewise
     * returns null.
     */
    @Override
    public ArrayList<TaskHeader> parse(String source) {
        return null;
    }

    @Override
    public String getCacheFile() {
        return null;
    }
}
