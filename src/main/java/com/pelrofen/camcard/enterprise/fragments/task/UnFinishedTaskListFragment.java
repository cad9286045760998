/*
 * Shows the current user's unfinished tasks in a pull-to-refresh expandable list with up to three
 * groups: today, expired and upcoming. LoadTaskListTask reloads everything. For type 1 it first
 * posts the cached file to the handler, then queries the server and hands the result to
 * applyTaskList. A group's trailing placeholder row pages that group through the CacheLoader
 * callbacks loadFromServer and onLoad, using the last row's expire time as the cursor. The three
 * task lists and groupTitles are shared by reference with the adapter, so every change must be
 * followed by notifyDataSetChanged on the main thread, which the handler messages and
 * runOnUiThread provide. Rows can be checked off, long-pressed to delete or tapped to open, and
 * type 11 adds a quick-create box.
 */
package com.pelrofen.camcard.enterprise.fragments.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.enterprise.sync.TaskSyncObject;
import com.pelrofen.camcard.enterprise.util.TaskTitleHistoryInfo;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.TaskInfo;
import com.pelrofen.camcard.sales.api.TaskList;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.logagent.LogAgent;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import event.TaskUpdateEvent;
import app.sync.JsonCache;
import app.sync.TaskSyncStore;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import app.util.TaskListUtils;
import app.util.TaskTitleHistorySaver;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own CacheLoader callback, so the loader's paging calls land in loadFromServer and
 * onLoad below. It also serves as the click, long-click and pull-to-refresh listener for the list
 * it builds.
 */
public class UnFinishedTaskListFragment extends Fragment implements  CacheLoader.LoadCallback<TaskList.TaskHeader>,ExpandableListView.OnChildClickListener, View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<ExpandableListView>, AdapterView.OnItemLongClickListener {

	/**
	 * Assigned only when taskType is 11 in onCreateView and stays null otherwise, which is why
	 * onPause checks it before hiding the keyboard.
	 */
	private AutoCompleteTextView quickTaskInput = null;
	private ImageView quickTaskInfoButton = null;
	private PullToRefreshExpandableListView taskListView = null;

	private Animation fadeAnimation = null;

	private View quickTaskContainer = null;

	/**
	 * These four lists are never reassigned, only cleared and refilled, because the adapter holds
	 * the same instances; replacing one would leave the adapter drawing the old list.
	 */
	private ArrayList<TaskGroup> groupTitles = new ArrayList<TaskGroup>();
	private ArrayList<TaskList.TaskHeader> todayTasks = new ArrayList<TaskList.TaskHeader>();
	private ArrayList<TaskList.TaskHeader> expiredTasks = new ArrayList<TaskList.TaskHeader>();
	private ArrayList<TaskList.TaskHeader> upcomingTasks = new ArrayList<TaskList.TaskHeader>();

	private TaskExpandableAdapter adapter = null;

	private CacheLoader taskListLoader = null;

	/**
	 * The id -2 matches the default used for EXTRA_COLLEAGUE_ID in onCreate, so a fragment without
	 * arguments and one with no colleague id start with the same filter.
	 */
	private TagInfo tagFilter = new TagInfo(null, -2);
	/**
	 * Chooses which server query LoadTaskListTask and loadFromServer run and whether a cache file
	 * is used; onQueryTagChange can change it after creation.
	 */
	private int taskType = 1;
	/**
	 * Group being paged by the loader (0 today, 1 expired, 2 upcoming). It is set in onChildClick
	 * before the loader starts and reset to -1 before every full reload.
	 */
	private int loadGroupIndex = -1;
	/**
	 * The three expire times are the paging cursors: each holds the expire_time of the last real
	 * row of its group. Full reloads reset them to 0 and applyTaskList sets them again.
	 */
	private long todayExpireTime = 0L;
	private long expiredExpireTime = 0L;
	private long upcomingExpireTime = 0L;

	// Placeholder row (task_id 1) shown at the end of a group as "load more"
	private TaskList.TaskHeader loadMoreHeader = new TaskList.TaskHeader(1L, null, -1, null,
			null, null, 0, -1, -1);

	private String userId = null;
	private String vcfId = null;
	private String extraName = null;

	private CCSAPI ccsApi = null;
	private View loadingContainer = null;
	private View emptyView;
	/**
	 * Static, so it is shared by every instance; UpdateTaskStateTask writes it together with
	 * CompleteTaskListFragment's flag, and setUserVisibleHint consumes it.
	 */
	public static boolean mNeedUpdateList = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root layout's params are not resolved against the
		// container.
		View content = inflater.inflate(R.layout.unfinished_tasklist, null);

		quickTaskContainer = content.findViewById(R.id.container_quick_task);

		// taskType is already set here because onCreate reads the arguments before the view is
		// created.
		if (taskType == 11) {
			quickTaskContainer.setVisibility(View.VISIBLE);
			quickTaskInfoButton = (ImageView) content.findViewById(R.id.img_quick_task_info);
			quickTaskInfoButton.setOnClickListener(this);
			quickTaskInput = (AutoCompleteTextView) content.findViewById(R.id.edt_add_quicktask);
			quickTaskInput.setOnClickListener(this);
			// A threshold of 1 opens title suggestions after the first typed character.
			quickTaskInput.setThreshold(1);
			quickTaskInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// The info button doubles as the submit button, so it is only shown while
					// there is text to submit.
					if (TextUtils.isEmpty(s.toString())) {
						quickTaskInfoButton.setVisibility(View.INVISIBLE);
					} else {
						quickTaskInfoButton.setVisibility(View.VISIBLE);
					}
				}

			});

			quickTaskInput.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key-up of Enter is consumed, so one press creates one task; the
					// key-down falls through by returning false.
					if (keyCode == KeyEvent.KEYCODE_ENTER
							&& event.getAction() == KeyEvent.ACTION_UP) {
						// The title is trimmed here, so whitespace-only input hits the no-title
						// toast.
						String title = quickTaskInput.getText().toString().trim();
						if (TextUtils.isEmpty(title)) {
							Toast.makeText(getActivity(), R.string.c_task_no_title_msg,
									Toast.LENGTH_SHORT).show();
						} else {
							new CreateTaskTask(getActivity()).execute(title);
						}

						return true;
					}
					return false;
				}

			});
			// Suggestions come from the saved title history, or from four built-in titles when
			// none is saved.
			CCEUtils.initAutoCompleteAdapterList(getActivity(), quickTaskInput, loadTitleHistory());
		} else {
			quickTaskContainer.setVisibility(View.GONE);
		}

		taskListView = (PullToRefreshExpandableListView) content
				.findViewById(R.id.expandablelistview_unfinished_tasks);
		// The empty view is inflated separately and its inner layout is hidden until the MSG_EMPTY
		// handler decides the lists are empty, so it does not flash before the first load.
		View emptyTv = LayoutInflater.from(getActivity()).inflate(R.layout.task_empty, null);
		taskListView.setEmptyView(emptyTv);
		emptyView = emptyTv.findViewById(R.id.empty_layout);
		emptyView.setVisibility(View.GONE);
		taskListView.getExpandableListView().setOnChildClickListener(this);
		taskListView.getExpandableListView().setOnItemLongClickListener(this);
		taskListView.setOnRefreshListener(this);

		adapter = new TaskExpandableAdapter(getActivity(), groupTitles, todayTasks, expiredTasks,
				upcomingTasks);
		taskListView.getExpandableListView().setAdapter(adapter);
		// Groups are expanded here and again after each MSG_EMPTY, because groups added after a
		// data change start collapsed.
		for (int index = 0; index < groupTitles.size(); index++) {
			taskListView.getExpandableListView().expandGroup(index);
		}
		// Consuming every group click keeps the groups from being collapsed by the user.
		taskListView.getExpandableListView().setOnGroupClickListener(
				new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						return true;
					}
				});

		// Hidden at start; MSG_REFRESH_EVENT shows it and MSG_LOAD_LIST_OVER hides it again around
		// each full load.
		loadingContainer = content.findViewById(R.id.container_loading);
		loadingContainer.setVisibility(View.GONE);

		return content;
	}

	/**
	 * Clear the task lists and redraw the list
	 *
	 */
	private void clearTaskLists(){
		// Clears groupTitles together with the lists so the adapter never maps a group to an
		// emptied list.
		groupTitles.clear();
		todayTasks.clear();
		expiredTasks.clear();
		upcomingTasks.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Check if the user still has permission to view the quick creation view
	 *
	 */
	private void updateQuickTaskVisibility(){
		// When the application has no permission object, visibility is left as it is. Only the
		// type 11 quick-create box is affected.
		Permission permission = ((MainApplication)getActivity().getApplicationContext()).getBasePermission();
		if(permission != null) {
			if( permission.getPermission("enable_tasks") ){
				if (taskType == 11) {
					quickTaskContainer.setVisibility(View.VISIBLE);
				}
			}else{
				if (taskType == 11) {
					quickTaskContainer.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Only type 1 has an on-disk cache; every other type gets null for both reading and saving.
	 */
	private String getTaskListCachePath() {
		if (taskType == 1) {
			return Const.DIR_TASK + "mytask.dat";
		} else {
			return null;
		}
	}

	/**
	 * Maps a group index to the time-range key sent to the server when one group is paged. Any
	 * other index, including the reset value -1, gives null.
	 */
	private String getTimeRangeKey(int index) {
		switch (index) {
		case 0:
			return "today";
		case 1:
			return "expired";
		case 2:
			return "upcoming";
		default:
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Absent arguments keep the defaults: type 1 and the tag filter with id -2.
		Bundle arguments = getArguments();
		if (arguments != null) {
			taskType = arguments.getInt("EXTRA_TASK_TYPE", 1);
			vcfId = arguments.getString("EXTRA_VCF_ID");
			extraName = arguments.getString("EXTRA_NAME");
			long tagId = arguments.getLong("EXTRA_COLLEAGUE_ID", -2);
			String tagName = arguments.getString("EXTRA_CHARGE_NAME");
			tagFilter = new TagInfo(tagName, tagId);
		}
		ccsApi = MainApplication.getCCSApi();
		taskListLoader = new CacheLoader(this);
		// The numeric user id is kept as a string because the query methods take it as text.
		userId = "" + CCEUtils.getMyUserId(getActivity());
		// Registered here and unregistered in onDestroy, matching the fragment's lifetime rather
		// than the view's.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Rebuild the group titles from the non-empty task lists
	 *
	 */
	private void rebuildGroupTitles(){
		// Groups are always added in the order today, expired, upcoming, and only for non-empty
		// lists. mIndex records which list each position means. Example: today empty, expired with
		// 3 rows, upcoming with 5 gives [expired(1), upcoming(2)], so group position 0 reads
		// expiredTasks.
		groupTitles.clear();
		if(todayTasks.size() > 0){
			groupTitles.add(new TaskGroup(0,getString(R.string.c_task_time_today)));
		}
		if(expiredTasks.size() > 0){
			groupTitles.add(new TaskGroup(1,getString(R.string.c_task_time_expired)));
		}
		if(upcomingTasks.size() > 0){
			groupTitles.add(new TaskGroup(2,getString(R.string.c_task_time_upcoming)));
		}
	}

	private ArrayList<TaskTitleHistoryInfo> loadTitleHistory() {
		ArrayList<TaskTitleHistoryInfo> list = new ArrayList<TaskTitleHistoryInfo>();
		// The history file is parsed when present; otherwise four default titles are offered.
		String titleHistory = FileUtil.readFileString(Const.DIR_LIST + "tasktitlehistory.dat");
		if (!TextUtils.isEmpty(titleHistory)) {
			list.addAll(TaskTitleHistoryInfo.parse(titleHistory));
		} else {
			// Default timestamps step back by one second each, so title4 is the newest and title1
			// the oldest entry.
			list.add(new TaskTitleHistoryInfo(null, getString(R.string.c_task_title4),
					System.currentTimeMillis()));
			list.add(new TaskTitleHistoryInfo(null, getString(R.string.c_task_title3),
					System.currentTimeMillis() - 1000));
			list.add(new TaskTitleHistoryInfo(null, getString(R.string.c_task_title2),
					System.currentTimeMillis() - 2000));
			list.add(new TaskTitleHistoryInfo(null, getString(R.string.c_task_title1),
					System.currentTimeMillis() - 3000));
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.edt_add_quicktask) {
			// Tapping an empty box opens the suggestion drop-down and the keyboard; tapping a box
			// with text does nothing here.
			if(TextUtils.isEmpty(quickTaskInput.getText().toString())){
				quickTaskInput.showDropDown();
				CCEUtils.showSoftKeyBoard(getActivity(), quickTaskInput);
			}
		} else if (id == R.id.img_quick_task_info) {
			// Unlike the Enter path, this title is not trimmed, so a whitespace-only title is sent
			// to the server.
			String title = quickTaskInput.getText().toString();
			if (!TextUtils.isEmpty(title)) {
				new CreateTaskTask(getActivity()).execute(title);
			} else {
				Toast.makeText(getActivity(), R.string.c_task_no_title_msg, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Reloads only when the type changes, the new tag or current filter is null, or the tag ids
	 * differ; the same tag and type again does nothing.
	 */
	public void onQueryTagChange(TagInfo tag, int type) {
		if (taskType != type || tag == null || tagFilter == null
				|| tagFilter.getId() != tag.getId()) {
			handler.sendEmptyMessage(MSG_REFRESH_EVENT);
			// The first query leaves the lists as they are. Later changes clear them and request
			// the fade-in that MSG_EMPTY plays once the new data arrives.
			if(!initialQuery){
				clearTaskLists();
				needsFadeIn = true;
			}
			initialQuery = false;
			tagFilter = tag;
			taskType = type;

			// Paging state belongs to the previous query, so it is reset before the new full load.
			loadGroupIndex = -1;
			todayExpireTime = 0L;
			expiredExpireTime = 0L;
			upcomingExpireTime = 0L;
			new LoadTaskListTask(taskType).execute();
			CardUtils.debug("UnFinishedTaskListFragment",
					"UnFinishedTaskListFragment onQueryTagChange: type " + taskType + ", Tag : "
							+ tagFilter);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		// Pull-to-refresh reloads every group from the start; MSG_ADD_ITEM_OVER later ends the
		// refresh indicator.
		loadGroupIndex = -1;
		todayExpireTime = 0L;
		expiredExpireTime = 0L;
		upcomingExpireTime = 0L;
		new LoadTaskListTask(taskType).execute();
	}

	/**
	 * Makes only the first resume start a load; later loads come from events, tag changes,
	 * refreshes or the visibility hint.
	 */
	private boolean listLoaded = false;

	@Override
	public void onResume() {
		super.onResume();
		if (!listLoaded) {
			onUpdateListEvent(null);
			listLoaded = true;
		}

		updateQuickTaskVisibility();
	}

	/**
	 * Delivered on the main thread, as the handler and AsyncTask.execute require. onResume and
	 * setUserVisibleHint also call it directly with null.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateListEvent(TaskUpdateEvent event) {
		// The loading view replaces the list until the load finishes.
		handler.sendEmptyMessage(MSG_REFRESH_EVENT);
		new LoadTaskListTask(taskType).execute();
	}

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy stops task-update events from reaching a destroyed
		// fragment.
		EventBus.getDefault().unregister(this);
		// A running delete's dialog is dismissed here: onPostExecute returns early once detached.
		if (deleteTask != null && deleteTask.progressDialog != null) {
			deleteTask.progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private boolean needsFadeIn = false;
	private boolean initialQuery = true;
	
	/**
	 * loadType is captured at construction, so a type change made while this task runs does not
	 * alter its query.
	 */
	private class LoadTaskListTask extends AsyncTask<Integer, Void, Integer> {
		private TaskList loadedList = null;
		private int loadType = 1;

		private LoadTaskListTask(int type) {
			loadType = type;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The cached list is posted to the handler before the server call, so cached rows
			// appear first. A JSON parse failure only skips this step.
			String fileContent = FileUtil.readFileString(getTaskListCachePath());
			if (fileContent != null) {
				try {
					JSONObject jsonObject = new JSONObject(fileContent);
				loadedList = new TaskList(jsonObject);
					Message msg = new Message();
					msg.what = MSG_LOAD_LIST_RESULT;
					msg.obj = loadedList;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Every query asks for the first page without a time range or cursor (-1), sized by
			// the loader's page size. A type not listed leaves loadedList as set by the cache step
			// and still returns 0.
			try {
				switch (loadType) {
				case 1: {
					loadedList = ccsApi.queryUnfinishedTaskList("designee", userId, null,
							null, -1, taskListLoader.getNumOfData());
					break;
				}
				case 11: {
					loadedList = ccsApi.queryUnfinishedTaskList(null, null, vcfId,
							null, -1, taskListLoader.getNumOfData());
					break;
				}
				case 2: {
					loadedList = ccsApi.queryUnfinishedTaskList("designee", null, null,
							null, -1, taskListLoader.getNumOfData());
					break;
				}
				case 7: {
					// With no tag filter, tag id 0 is sent.
					long tagId = (tagFilter != null) ? tagFilter.getId() : 0;
					loadedList = ccsApi.queryUnfinishedTaskList("designee", "" + tagId,
							null, null, -1, taskListLoader.getNumOfData());
					break;
				}
                case 8: {
                    loadedList = ccsApi.queryUnfinishedTaskList("assignee", userId,
                            null, null, -1, taskListLoader.getNumOfData());
                    break;
                }
				default:
					break;
				}
			} catch (BaseException e) {
				e.printStackTrace();
				// The exception's code becomes the result, so a nonzero result means the server
				// call failed.
				return e.code;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The task can finish after the fragment is detached; touching views or getString then
			// would fail, so it stops here.
			if (getActivity() == null || !isAdded()) {
				return;
			}
			// MSG_LOAD_LIST_OVER brings the list back before the data is applied.
			handler.sendEmptyMessage(MSG_LOAD_LIST_OVER);

			if (result == 0) {
				// Only type 1 saves the fresh list, matching getTaskListCachePath.
				if (loadType == 1) {
					TaskListUtils.saveTaskList(loadedList, getTaskListCachePath());
				}
				applyTaskList(loadedList);
			} else {
				// A failure shows a toast only when the device is offline; online failures leave
				// the current rows silently.
				if(!CardUtils.isConnectOk(getActivity())) {
					Toast.makeText(getActivity(),
							R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
				}
			}

			// Handler messages run in order: MSG_EMPTY redraws and expands the groups, then
			// MSG_ADD_ITEM_OVER ends the refresh and auto-add indicators.
			handler.sendEmptyMessage(MSG_EMPTY);
			handler.sendEmptyMessage(MSG_ADD_ITEM_OVER);
		}
	}

	/**
	 * Replaces all three lists and the groups with the given list; it does not notify the adapter,
	 * which its callers do. A null list leaves everything empty.
	 */
	private void applyTaskList(TaskList loadedList) {
		if(getActivity() == null || !isAdded())
			return;
		boolean newTitle = false;
		todayTasks.clear();
		expiredTasks.clear();
		upcomingTasks.clear();
		groupTitles.clear();
		
		if (loadedList != null) {
			TaskList.TaskHeader[] headers = loadedList.today;
			if (headers != null && headers.length > 0) {
				appendHeaders(todayTasks, headers);
				newTitle = true;
				// The last row's expire_time becomes the cursor that onChildClick passes to the
				// loader for the next page.
				todayExpireTime = todayTasks.get(todayTasks.size() - 1).expire_time;
			}

			// A group gets the load-more placeholder only when it came back with at least a full
			// page. Example: page size 20 and 20 today rows gives 21 children with the placeholder
			// last; 19 rows gives no placeholder.
			if (todayTasks.size() >= taskListLoader.getNumOfData()) {
				todayTasks.add(loadMoreHeader);
			}

			headers = loadedList.expired;
			if (headers != null && headers.length > 0) {
				appendHeaders(expiredTasks, headers);
				newTitle = true;
				expiredExpireTime = expiredTasks.get(expiredTasks.size() - 1).expire_time;
			}

			if (expiredTasks.size() >= taskListLoader.getNumOfData()) {
				expiredTasks.add(loadMoreHeader);
			}

			headers = loadedList.upcoming;
			if (headers != null && headers.length > 0) {
				appendHeaders(upcomingTasks, headers);
				newTitle = true;
				upcomingExpireTime = upcomingTasks.get(upcomingTasks.size() - 1).expire_time;
			}

			if (upcomingTasks.size() >= taskListLoader.getNumOfData()) {
				upcomingTasks.add(loadMoreHeader);
			}

			// Groups are rebuilt only if some group had rows; otherwise groupTitles stays empty
			// after the clear above.
			if (newTitle) {
				rebuildGroupTitles();
			}
		}
	}

	/**
	 * A null array appends nothing; order is kept, so the last appended header is the one the
	 * cursors read.
	 */
	private void appendHeaders(ArrayList<TaskList.TaskHeader> tasks, TaskList.TaskHeader[] toAppend) {
		if (toAppend != null) {
			for (TaskList.TaskHeader append : toAppend) {
				tasks.add(append);
			}
		}
	}

	/**
	 * Message codes are only compared within this handler.
	 */
	private static final int MSG_ADD_ITEM_OVER = 111;
	private static final int MSG_NETWORK_ERROR = 110;
	private static final int MSG_EMPTY = 112;
	private static final int MSG_LOAD_LIST_RESULT = 113;
	private static final int MSG_REFRESH_EVENT = 114;
	private static final int MSG_LOAD_LIST_OVER = 115;
	/**
	 * Created without a looper, so it binds to the thread that builds the fragment, normally the
	 * main thread. Background tasks post here to touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_ITEM_OVER:
				// Ends the auto-add state after every load, and the pull indicator only if one is
				// running.
				taskListView.OnAutoAddComplete();

				if (taskListView.isRefreshing()) {
					taskListView.onRefreshComplete();
				}
				break;

			case MSG_EMPTY: {
				boolean empty = false;
				// Placeholder rows count as rows, so a group holding only the placeholder is not
				// treated as empty.
				if (todayTasks.size() <= 0 && expiredTasks.size() <= 0 && upcomingTasks.size() <= 0) {
					empty = true;
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}

				adapter.notifyDataSetChanged();
				// Redrawing can add groups that start collapsed, so all groups are expanded again.
				for (int index = 0; index < groupTitles.size(); index++) {
					taskListView.getExpandableListView().expandGroup(index);
				}

				// The fade plays once after a tag or type change and is skipped when there is
				// nothing to show.
				if(needsFadeIn && !empty){
					taskListView.clearAnimation();
					if(fadeAnimation == null) {
						fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade);
					}
					taskListView.startAnimation(fadeAnimation);
					needsFadeIn = false;
				}
				break;
			}

			case MSG_NETWORK_ERROR: {
				if (taskListView.isRefreshing()) {
					taskListView.onRefreshComplete();
				}
				// MSG_NETWORK_ERROR is handled here but none of the code in this class sends it.
				Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
				break;
			}

			case MSG_LOAD_LIST_RESULT:
				TaskList list = (TaskList) msg.obj;
				// Cached data is applied the same way as server data, then redrawn at once instead
				// of waiting for MSG_EMPTY.
				applyTaskList(list);
				adapter.notifyDataSetChanged();
				break;
			case MSG_REFRESH_EVENT:
				loadingContainer.setVisibility(View.VISIBLE);
				taskListView.setVisibility(View.GONE);
				break;
			case MSG_LOAD_LIST_OVER:
				loadingContainer.setVisibility(View.GONE);
				taskListView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Holds the fragment's own lists, so it needs no copying; its lookups map each group position
	 * through TaskGroup.mIndex to one of the three lists.
	 */
	private class TaskExpandableAdapter extends BaseExpandableListAdapter {

		private Context context = null;
		private ArrayList<TaskGroup> groups = null;
		private ArrayList<TaskList.TaskHeader> today = new ArrayList<TaskList.TaskHeader>();
		private ArrayList<TaskList.TaskHeader> expired = new ArrayList<TaskList.TaskHeader>();
		private ArrayList<TaskList.TaskHeader> upcoming = new ArrayList<TaskList.TaskHeader>();

		private TaskExpandableAdapter(Context context, ArrayList<TaskGroup> groupTitles,
				ArrayList<TaskList.TaskHeader> todayTasks, ArrayList<TaskList.TaskHeader> expiredTasks,
				ArrayList<TaskList.TaskHeader> upcomingTasks) {
			this.context = context;
			// Most methods below read the fragment's groupTitles directly; it is the same list
			// passed in here as groups.
			groups = groupTitles;
			today = todayTasks;
			expired = expiredTasks;
			upcoming = upcomingTasks;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			try {
				if (groupTitles != null && groupTitles.size() > groupPosition) {
					int index = groupTitles.get(groupPosition).mIndex;
					if (index == 0) {
						if (today == null) {
							return null;
						}
						return today.get(childPosition);
					} else if (index == 1) {
						if (expired == null) {
							return null;
						}
						return expired.get(childPosition);
					} else if (index == 2) {
						if (upcoming == null) {
							return null;
						}
						return upcoming.get(childPosition);
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			if (groupTitles != null && groupTitles.size() > groupPosition) {
				int index = groupTitles.get(groupPosition).mIndex;
				if (index == 0) {
					if (today == null) {
						return -1;
					}
					return today.get(childPosition).task_id;
				} else if (index == 1) {
					if (expired == null) {
						return -1;
					}
					return expired.get(childPosition).task_id;
				} else if (index == 2) {
					if (upcoming == null) {
						return -1;
					}
					return upcoming.get(childPosition).task_id;
				}
			}

			return -1;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			ChildViewHolder holder = null;
			View itemContainer = null;
			if (convertView == null) {
				holder = new ChildViewHolder();
				itemContainer = LayoutInflater.from(context).inflate(R.layout.task_list_item, null);
				holder.stateContainer = itemContainer.findViewById(R.id.ck_task_item_state_container);
				holder.stateCheckBox = (CheckBox) itemContainer.findViewById(R.id.ck_task_item_state);
				holder.titleView = (TextView) itemContainer.findViewById(R.id.tv_task_item_title);
				holder.relatedView = (TextView) itemContainer.findViewById(R.id.tv_task_item_related);
				holder.chargerView = (TextView) itemContainer.findViewById(R.id.tv_task_item_charger);
				holder.timeView = (TextView) itemContainer.findViewById(R.id.tv_task_item_time);
				holder.addMoreContainer = itemContainer.findViewById(R.id.container_task_add_more);
				holder.itemContainer = itemContainer.findViewById(R.id.container_task_item);
				itemContainer.setTag(holder);
			} else {
				itemContainer = convertView;
				holder = (ChildViewHolder) itemContainer.getTag();
			}

			final TaskList.TaskHeader header = (TaskList.TaskHeader) getChild(groupPosition, childPosition);
			if (header != null) {
				final int groupIndex = groupTitles.get(groupPosition).mIndex;
				// task_id 1 marks the load-more placeholder: it shows the add-more container with
				// its spinner hidden and hides the task content.
				if (header.task_id == 1) {
					holder.addMoreContainer.setVisibility(View.VISIBLE);
					itemContainer.findViewById(R.id.pb_adding).setVisibility(View.GONE);
					((TextView) itemContainer.findViewById(R.id.tv_adding)).setText(R.string.c_task_click_add_more);
					holder.itemContainer.setVisibility(View.GONE);
				} else {
					holder.addMoreContainer.setVisibility(View.GONE);
					holder.itemContainer.setVisibility(View.VISIBLE);

					boolean checked = false;
					// Any nonzero state counts as done and is drawn grey with strike-through.
					if (header.state != 0) {
						checked = true;
					}
					holder.stateCheckBox.setChecked(checked);
					holder.titleView.setTextColor(ContextCompat.getColor(context, checked ? R.color.color_999999 : R.color.cad_black));
					holder.titleView.getPaint().setStrikeThruText(checked);

					final TextView titleTextView = holder.titleView;
					final CheckBox checkBox = holder.stateCheckBox;
					// The checkbox flips and the title restyles at once, before the server
					// answers. UpdateTaskStateTask gets the list matching the group's mIndex, and
					// it redraws from the header's state if the change is refused while online.
					holder.stateContainer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							LogAgent.action("CCB_TaskListPage", "click_task_checkbox",
									LogAgent.json().add("task_id", header.task_id).get());
							checkBox.toggle();
							switch (groupIndex) {
								case 0:
									new UpdateTaskStateTask(context, todayTasks, header, checkBox.isChecked()).execute();
									break;
								case 1:
									new UpdateTaskStateTask(context, expiredTasks, header, checkBox.isChecked()).execute();
									break;
								case 2:
									new UpdateTaskStateTask(context, upcomingTasks, header, checkBox.isChecked()).execute();
									break;
							}
							titleTextView.setTextColor(ContextCompat.getColor(context, checkBox.isChecked() ? R.color.color_999999 : R.color.cad_black));
							titleTextView.getPaint().setStrikeThruText(checkBox.isChecked());
						}
					});
					// Time color follows the group: green for today, red for expired, gray for
					// upcoming.
					int timeColor = this.context.getResources().getColor(R.color.color_green);
					switch (groupIndex) {
						case 0:
							timeColor = this.context.getResources().getColor(R.color.color_green);
							break;
						case 1:
							timeColor = this.context.getResources().getColor(R.color.color_ff4b31);
							break;
						case 2:
							timeColor = this.context.getResources().getColor(R.color.color_gray3);
							break;
						default:
							break;
					}
					holder.timeView.setTextColor(timeColor);

					holder.titleView.setText(header.title);
					// The related-card line is hidden without a related card; a card without a
					// name shows the no-name label instead of the formatted name.
					if (TextUtils.isEmpty(header.related_card)) {
						holder.relatedView.setVisibility(View.GONE);
					} else {
						holder.relatedView.setVisibility(View.VISIBLE);
						if (TextUtils.isEmpty(header.related_card_name)) {
							holder.relatedView.setText(R.string.no_name_label);
						} else {
							holder.relatedView.setText(getString(R.string.c_related_card_who, header.related_card_name));
						}
					}
					holder.chargerView.setText(header.charger_name);
					// Tasks without a positive expire time show no time.
					if (header.expire_time > 0) {
						holder.timeView.setVisibility(View.VISIBLE);
						holder.timeView.setText(CCEUtils.getTaskFormatTime(this.context.getResources(), header.expire_time));
					} else {
						holder.timeView.setVisibility(View.GONE);
					}
				}
			}

			return itemContainer;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupTitles != null && groupTitles.size() > groupPosition) {
				int count = groupTitles.get(groupPosition).mIndex;
				if (count == 0) {
					if (today == null) {
						return 0;
					}
					return today.size();
				} else if (count == 1) {
					if (expired == null) {
						return 0;
					}
					return expired.size();
				} else if (count == 2) {
					if (upcoming == null) {
						return 0;
					}
					return upcoming.size();
				}
			}

			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (groups == null) {
				return null;
			}
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			if (groupTitles == null) {
				return 0;
			}
			return groupTitles.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			if (groupTitles != null && groupTitles.size() > groupPosition) {
				return groupTitles.get(groupPosition).mIndex;
			}

			return -1;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tasklist_item_title,
						null);
			}
			LinearLayout titleContainer = (LinearLayout) convertView
					.findViewById(R.id.group_title_layout);
			ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams) titleContainer.getLayoutParams();
			TextView titleTextView = (TextView) convertView
					.findViewById(R.id.tv_tasklist_item_title);
			// A stale position after groups shrink keeps the recycled title text instead of
			// throwing.
			if (groupPosition < groups.size()) {
				titleTextView.setText(groups.get(groupPosition).mName);
			}

			if (groupPosition == 0) {
				params.setMargins(0, 0, 0, 0);
				titleContainer.setLayoutParams(params);
			} else {
				params.setMargins(0, CCEUtils.transformDpToPixel(8, context), 0, 0);
				titleContainer.setLayoutParams(params);
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private class ChildViewHolder {
			TextView titleView = null;
			TextView relatedView = null;
			TextView chargerView = null;
			TextView timeView = null;
			View stateContainer = null;
			CheckBox stateCheckBox = null;
			View addMoreContainer = null;
			View itemContainer = null;
		}
	}

	/**
	 * Pairs a list index (0 today, 1 expired, 2 upcoming) with the group's display title;
	 * rebuildGroupTitles creates them.
	 */
	public class TaskGroup {
		public int mIndex = 0;
		public String mName = null;

		public TaskGroup(int index, String name) {
			mIndex = index;
			mName = name;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// The group id is the mIndex, not the position, so it names the list even when empty
		// groups are missing.
		int index = (int) adapter.getGroupId(groupPosition);
		CardUtils.debug("UnFinishedTaskListFragment", "groupPosition : " + groupPosition + ", childPosition : "
				+ childPosition + ", id : " + id + ", index : " + index);

		// id 1 is the placeholder's task id. The id variable is then reused to carry the group's
		// paging cursor into the loader; an unknown group sends -1.
		if (id == 1) {
			// loadFromServer reads loadGroupIndex to pick the time range and target list, so it
			// must be set before the loader starts.
			loadGroupIndex = index;
			switch (index) {
			case 0:
				id = todayExpireTime;
				break;
			case 1:
				id = expiredExpireTime;
				break;
			case 2:
				id = upcomingExpireTime;
				break;
			default:
				id = -1;
				break;
			}
			// The placeholder row switches to a spinner and refreshing label until onLoad redraws
			// it.
			v.findViewById(R.id.pb_adding).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.tv_adding)).setText(R.string.pull_to_refresh_refreshing_label);

			taskListLoader.start(id, false, true);
		} else {
			LogAgent.action("CCB_TaskListPage", "click_task_item",
					LogAgent.json().add("task_id", id).get());
			// Any other child opens the task's detail screen with its task id.
			Intent intent = new Intent(getActivity(), TaskInfoFragment.Activity.class);
			intent.putExtra("EXTRA_TASK_ID", id);
			startActivity(intent);
		}
		
		return true;
	}

	/**
	 * The delete runs only after confirmation, and the running task is kept in deleteTask so
	 * onDestroy can dismiss its dialog.
	 */
	private void showDeleteConfirm(final Context context, final int groupType, final int taskId) {
		new DialogHelper.Builder(getActivity()).setTitle(R.string.c_task_delete_title)
				.setMessage(R.string.c_task_delete_msg)
				.setPositiveButton(R.string.card_delete, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTask = new DeleteTaskTask(context, groupType, taskId);
						deleteTask.execute();
					}
				}).setNegativeButton(R.string.cancle_button, null).create().show();
	}

	/**
	 * A plain dialog with one acknowledge button, used for permission and missing-task messages.
	 */
	private void showMessageDialog(Context context, int title, int message) {
		new DialogHelper.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.mycard_first_time_iknow, null).create().show();
	}

	/** The last delete started; onDestroy dismisses its dialog if it is still showing. */
	private DeleteTaskTask deleteTask = null;

	/**
	 * Deletes one task on the server behind a non-cancelable progress dialog and, on success,
	 * removes it from the group list selected by groupType.
	 */
	private class DeleteTaskTask extends AsyncTask<Integer, Void, Integer> {
		private Context context = null;
		private ProgressDialogCompat progressDialog = null;
		private int taskId = -1;
		private int groupType = -1;

		private DeleteTaskTask(Context context, int groupType, int taskId) {
			this.context = context;
			this.taskId = taskId;
			this.groupType = groupType;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialogCompat(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(context.getString(R.string.remove_ing));
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				ccsApi.deleteTask(taskId);
			} catch (BaseException e) {
				e.printStackTrace();
				return e.code;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(getActivity() == null || !isAdded()){
				return;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result == 0) {
				// A new header with the same task id is built because List.remove uses equals;
				// removal works only if TaskHeader's equality matches on that id.
				TaskList.TaskHeader header = new TaskList.TaskHeader(taskId,
						null, -1, null, null, null, 0, -1, -1);
				switch (groupType) {
				case 0: {
					todayTasks.remove(header);
					break;
				}
				case 1: {
					expiredTasks.remove(header);
					break;
				}
				case 2: {
					upcomingTasks.remove(header);
					break;
				}
				}

				// Rebuilding groups drops a group the delete emptied.
				rebuildGroupTitles();
				adapter.notifyDataSetChanged();
			} else if (result == 109) {
				showMessageDialog(context, R.string.dlg_title, R.string.s_no_permission);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only child rows open the delete confirmation; group rows are consumed with no action.
		if (parent instanceof ExpandableListView) {
			int type = ExpandableListView.getPackedPositionType(id);
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int groupIndex = ExpandableListView.getPackedPositionGroup(id);
				int childIndex = ExpandableListView.getPackedPositionChild(id);

				// A child at position 1 is not handled, so the long press is left to other
				// handlers.
				if (childIndex == 1) {
					return false;
				}

				// The packed group and child positions are handed to the confirmation as its group
				// type and task id.
				showDeleteConfirm(getActivity(), groupIndex, childIndex);
			}

			return true;
		}

		return false;
	}

	@Override
	public String getCacheFile() {
		return null;
	}

	@Override
	public void onLoad(final List<TaskList.TaskHeader> loadedList, final boolean resultLess,
			final int resultCode, final boolean firstLoad) {
		if(getActivity() == null || !isAdded() || isDetached()){
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (resultCode == 0) {
					// The placeholder is removed before appending, so new rows land before it, and
					// it is re-added only when more results may exist. Example: 20 today rows plus
					// placeholder and a full page of 20 gives 40 rows plus placeholder.
					switch (loadGroupIndex) {
					case 0: {
						todayTasks.remove(loadMoreHeader);
						todayTasks.addAll(loadedList);
						if(!resultLess){
							todayTasks.add(loadMoreHeader);
						}
						break;
					}
					case 1: {
						expiredTasks.remove(loadMoreHeader);
						expiredTasks.addAll(loadedList);
						if(!resultLess){
							expiredTasks.add(loadMoreHeader);
						}
						break;
					}
					case 2: {
						upcomingTasks.remove(loadMoreHeader);
						upcomingTasks.addAll(loadedList);
						if(!resultLess){
							upcomingTasks.add(loadMoreHeader);
						}
						break;
					}
					default:
						break;
					}
				} else {
					// A failed page shows a toast only when offline; the placeholder stays, so the
					// user can tap again.
					if (!CardUtils.isConnectOk(getActivity())) {
						Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
					}
				}
				// Always redraws, which also resets the placeholder's spinner and label.
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public ArrayList<TaskList.TaskHeader> loadFromServer(CCSAPI ccsApi, long expireTime, int count)
			throws BaseException {
		ArrayList<TaskList.TaskHeader> result = new ArrayList<TaskList.TaskHeader>();
		TaskList list = null;
		// Types 11 and 2 call getTimeRangeKey again instead of using this value; the result is the
		// same.
		String timeRangeKey = getTimeRangeKey(loadGroupIndex);
		switch (taskType) {
		case 1: {
			list = ccsApi.queryUnfinishedTaskList("designee", userId, null, timeRangeKey,
					expireTime, count);
			break;
		}
		case 11: {
			list = ccsApi.queryUnfinishedTaskList(null, null, vcfId, getTimeRangeKey(loadGroupIndex),
					expireTime, count);
			break;
		}
		case 2: {
			list = ccsApi.queryUnfinishedTaskList("designee", null, null, getTimeRangeKey(loadGroupIndex),
					expireTime, count);
			break;
		}
		case 7: {
			long tagId = (tagFilter != null) ? tagFilter.getId() : 0;
			list = ccsApi.queryUnfinishedTaskList("designee", "" + tagId, null,
					timeRangeKey, expireTime, count);
			break;
		}
        case 8: {
            list = ccsApi.queryUnfinishedTaskList("assignee", userId,
                    null, timeRangeKey, expireTime, count);
            break;
        }
		default:
			break;
		}

		// Only the array for the group being paged is returned; the other arrays in the response
		// are ignored.
		switch (loadGroupIndex) {
		case 0: {
			if (list.today != null && list.today.length > 0) {
				appendHeaders(result, list.today);
				todayExpireTime = result.get(result.size() - 1).expire_time;
			}
			break;
		}
		case 1: {
			if (list != null && list.expired != null && list.expired.length > 0) {
				appendHeaders(result, list.expired);
				expiredExpireTime = result.get(result.size() - 1).expire_time;
			}
			break;
		}
		case 2: {
			if (list != null && list.upcoming != null && list.upcoming.length > 0) {
				appendHeaders(result, list.upcoming);
				upcomingExpireTime = result.get(result.size() - 1).expire_time;
			}
			break;
		}
		default:
			break;
		}

		return result;
	}

	@Override
	public ArrayList<TaskList.TaskHeader> parse(String jsonData) {
		return TaskList.TaskHeader.parse(jsonData);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The box exists only for type 11, so the keyboard is hidden only then.
		if(quickTaskInput != null){
			CCEUtils.hideSoftKeyBoard(getActivity(), quickTaskInput);
		}
	}

	/**
	 * Creates one task from the quick-add title behind a non-cancelable progress dialog, then
	 * reloads the list on success.
	 */
	private class CreateTaskTask extends AsyncTask<String, Void, Integer> {
		private Context context = null;
		private ProgressDialogCompat progressDialog = null;
		private TaskInfo newTask = null;
		private long creatorId = -1l;

		public CreateTaskTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialogCompat(context);
			progressDialog.setMessage(getString(R.string.save_patch_result));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				creatorId = CCEUtils.getMyUserId(context);
				// The new task is linked to vcfId, the contact this fragment was opened for.
				newTask = new TaskInfo(params[0], creatorId, System.currentTimeMillis(),
						-System.currentTimeMillis(), vcfId, 0, null);
				ccsApi.createTask(newTask, 0);
			} catch (BaseException e) {
				e.printStackTrace();
				return e.code;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(getActivity() == null || !isAdded()){
				return;
			}
			if (progressDialog != null) {
				try {
					// Dismissal is guarded because the dialog's window may already be gone by the
					// time the task finishes.
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (result == 0) {
				// The title is read for the history save before the box is cleared below;
				// reversing the order would save an empty title. When the save finishes, the
				// suggestions are rebuilt.
				new TaskTitleHistorySaver(context, new TaskTitleHistorySaver.SaveOverListener() {

					@Override
					public void saveOver() {
						CCEUtils.initAutoCompleteAdapterList(getActivity(), quickTaskInput, loadTitleHistory());
					}
				}).execute(quickTaskInput.getText().toString().trim());
				quickTaskInput.clearFocus();
				quickTaskInput.setTextKeepState("");
				// The new task may belong to any group, so paging resets and the whole list
				// reloads.
				loadGroupIndex = -1;
				todayExpireTime = 0L;
				expiredExpireTime = 0L;
				upcomingExpireTime = 0L;
				new LoadTaskListTask(taskType).execute();
			} else if (result == 112) {
				showMessageDialog(context, R.string.dlg_title, R.string.s_no_permission);
			} else {
				if(!CardUtils.isConnectOk(context)) {
					Toast.makeText(context, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Sends a task's done or not-done state to the server. When offline it stores the change for
	 * later sync, and then updates the row and the cached lists.
	 */
	private class UpdateTaskStateTask extends AsyncTask<Integer, Void, Integer> {
		private Context context = null;
		private TaskList.TaskHeader taskHeader = null;
		private ArrayList<TaskList.TaskHeader> taskList = null;
		private boolean newState = false;

		public UpdateTaskStateTask(Context context, ArrayList<TaskList.TaskHeader> list,
								   TaskList.TaskHeader taskHeader, boolean newState) {
			this.taskHeader = taskHeader;
			this.context = context;
			this.taskList = list;
			this.newState = newState;
		}
		
		/**
		 * Both fragments' static flags take the new state, so checking a task off makes this
		 * fragment reload when next shown, while unchecking clears the flags.
		 */
		private void syncUpdateFlags(){
			CompleteTaskListFragment.mNeedUpdateList = UnFinishedTaskListFragment.mNeedUpdateList = newState;
		}

		@Override
		protected Integer doInBackground(Integer... values) {
			try {
				JSONObject jo = new JSONObject();
				// The server receives the state as 1 for done and 0 for not done, matching the
				// display rule in getChildView.
				jo.put("state", (newState ? 1 : 0));
				ccsApi.updateTask(jo, "" + taskHeader.task_id, System.currentTimeMillis(), 0);
			} catch (JSONException e) {
				e.printStackTrace();
				// -100 is a local code for a JSON failure, so it never matches the server codes
				// below.
				return -100;
			} catch (BaseException e) {
				e.printStackTrace();
				return e.code;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(getActivity() == null || !isAdded()){
				return;
			}
			if (result == 0) {
				syncUpdateFlags();
			} else {
				// 113 shows the task-missing dialog and 109 or 112 the no-permission dialog; each
				// still updates the flags and keeps the row's new state.
				if (result == 113) {
					showMessageDialog(context, R.string.dlg_title, R.string.c_task_not_exits);
					syncUpdateFlags();
				} else if (result == 109 || result == 112) {
					showMessageDialog(context, R.string.dlg_title, R.string.s_no_permission);
					syncUpdateFlags();
				} else {
					// The change is stored for later sync only when the network is down. Other
					// failures while online are not stored and the row goes back to its old state.
					if (!CardUtils.isConnectOk(context)) {
						try {
							JsonCache cache = TaskSyncStore.getInstance();
							// A negative id is used for the cached entry's key. Only an entry with
							// action 0 is changed: its stored TaskInfo gets the new state and is
							// saved again when done, or the entry is removed when not done.
							if (taskHeader.task_id < 0) {
								TaskSyncObject object = (TaskSyncObject) cache.get("" + taskHeader.task_id);
								if (object != null && object.action == 0) {
									TaskInfo info = new TaskInfo(new JSONObject(object.data));
									info.state = (newState ? 1 : 0);
									if (info.state != 0) {
										cache.put(new TaskSyncObject("" + taskHeader.task_id,
												0, System.currentTimeMillis(),
												info.toJSONObject().toString()));
									} else {
										cache.remove("" + taskHeader.task_id);
									}
									cache.commit();
								}
							} else {
								// A positive id stores an action-1 entry holding just the new
								// state when done, and removes any entry when not done; commit
								// persists the store.
								JSONObject jo = new JSONObject();
								jo.put("state", (newState ? 1 : 0));
								if (newState) {
									cache.put(new TaskSyncObject("" + taskHeader.task_id,
											1, System.currentTimeMillis(),
											jo.toString()));
								} else {
									cache.remove("" + taskHeader.task_id);
								}
								cache.commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// The server kept the old state, so the row is redrawn from it.
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
			rebuildGroupTitles();
			// Apart from an online failure above, the row keeps its new state, and the three
			// lists are rewritten to the cache path.
			taskHeader.state = (newState ? 1 : 0);
			// indexOf finds the header by equals; set writes the same object back, and a missing
			// header is skipped.
			int position = taskList.indexOf(taskHeader);
			if (position >= 0) {
				taskList.set(position, taskHeader);
			}
			saveTaskLists(getTaskListCachePath());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Writes all three group lists to the given path, the same file type 1 reads on load.
	 */
	private void saveTaskLists(String filePath) {
		TaskListUtils.saveTaskList(todayTasks, expiredTasks, upcomingTasks, filePath);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (mNeedUpdateList) {
				onUpdateListEvent(null);
				mNeedUpdateList = false;
			}
		}
	}
}
