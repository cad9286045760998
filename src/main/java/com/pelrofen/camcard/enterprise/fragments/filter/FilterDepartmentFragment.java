/*
 * Shows a list of departments fetched from the sales API, lets the user pick one, publishes the
 * pick over EventBus and closes the host screen. Each onResume starts a DepartmentLoadTask, and
 * onPause cancels it. The task hides the list, shows a loading view, fetches on a background
 * thread, then refills the shared departments list that backs the adapter. The fields
 * selectedIndex and departments are shared by the click handler, the adapter's check icon and the
 * CardholderSelector singleton, which also restores a previous pick. The nested Activity hosts the
 * fragment and hands its intent extras over as arguments.
 */
package com.pelrofen.camcard.enterprise.fragments.filter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.cardholder.CardholderSelector;
import app.cardholder.FilterInfoHolder;
import app.cardholder.SelectionDoneEvent;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.FilterArrayAdapter;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FilterDepartmentFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{

	public static final String EXTRA_IGNORE_DEFAULT = "EXTRA_IGNORE_DEFAULT";
	public static final String EXTRA_SELECT_FIRST_ITEM = "EXTRA_SELECT_FIRST_ITEM";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	
	/** 获取部门用于筛选卡包 */
	public static final int TYPE_FROM_COLLEAGUE = 0;
	/** 获取部门用于筛选商务用语 */
	public static final int TYPE_FROM_BUSINESS_TALK = 1;
	
	/**
	 * Stays TYPE_FROM_COLLEAGUE when there are no arguments or the key is missing. Only that type
	 * writes picks to CardholderSelector or restores them from it.
	 */
	private int type;
	private ListView listView = null;
	private DepartmentAdapter adapter = null;
	private View loadingView = null;
	private View noNetView = null;
	private TextView emptyView = null;
	private CCSAPI ccsApi = null;
	private DepartmentLoadTask departmentTask;
	private boolean ignoreDefault = false;
	/**
	 * Makes the first-row auto-selection happen once per fragment instance, even though every
	 * resume reloads the list.
	 */
	private boolean firstItemSelected = false;
	private boolean selectFirstItem = false;

	/**
	 * The adapter holds this same list, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private ArrayList<DepartmentInfo> departments = new ArrayList<DepartmentInfo>();
	/**
	 * Index into departments, with list headers already subtracted, and -1 when nothing is picked.
	 */
	private int selectedIndex = -1;

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		// Tapping the no-network view retries with a new task, because an AsyncTask can run only
		// once.
		if(id == R.id.no_net) {
			departmentTask= new DepartmentLoadTask();
			departmentTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			ignoreDefault = args.getBoolean(EXTRA_IGNORE_DEFAULT,false);
			selectFirstItem = args.getBoolean(EXTRA_SELECT_FIRST_ITEM, false);
			type = args.getInt(EXTRA_TYPE, TYPE_FROM_COLLEAGUE);
		}
		ccsApi = MainApplication.getCCSApi();
		// selector type 3 means a department is selected
		if (type == TYPE_FROM_COLLEAGUE && CardholderSelector.TYPE_COLLEAGUE == CardholderSelector.getSingleton().getType()) {
			// Restores the earlier pick only when the singleton's current type is the colleague
			// type.
			selectedIndex = CardholderSelector.getSingleton().getIndex();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.department_list, null);
		listView = (ListView)view.findViewById(R.id.listview_department);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new DepartmentAdapter(getActivity(), R.layout.staff_item, R.id.staff_item, departments);
		adapter.setNotifyOnChange(true);
		listView.setAdapter(adapter);
		loadingView = view.findViewById(R.id.container_loading);
		noNetView = view.findViewById(R.id.no_net);
		noNetView.setOnClickListener(this);
		emptyView = (TextView) view.findViewById(R.id.no_department);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Converts the list position to a data index: with one header, tapping position 3 gives
		// index 2, and tapping the header gives -1, which is ignored.
		position = position - listView.getHeaderViewsCount();
		if (position >= 0) {
			selectedIndex = position;
			if(type == TYPE_FROM_COLLEAGUE) {
				// Saves the index in the singleton so a later onCreate can restore it.
				CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_COLLEAGUE, -1, selectedIndex, -1L);
			}
			
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// The department is posted before the completion event.
			EventBus.getDefault().post(new FilterInfoHolder(departments.get(position)));
			EventBus.getDefault().post(new SelectionDoneEvent());
			if (!CardUtils.isActivityDestroyed(getActivity())) {
                getActivity().finish();
            }
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(departmentTask != null) {
			// With cancel, AsyncTask skips onPostExecute, so showResult does not touch the views
			// after the fragment is paused.
			departmentTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		departmentTask= new DepartmentLoadTask();
		departmentTask.execute();
	}

	private class DepartmentLoadTask extends AsyncTask<Void, Void, Integer>{
		/**
		 * A buffer for each task, filled on the background thread. It is copied into departments
		 * only in showResult on the UI thread, so the adapter's list is never changed off the main
		 * thread.
		 */
		private ArrayList<DepartmentInfo> loadedDepartments = new ArrayList<DepartmentInfo>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listView.setVisibility(View.GONE);
			noNetView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return loadDepartments(params);
		}

		/** Returns 1 when there is no network, 0 on success, otherwise the error code. */
		protected Integer loadDepartments(Void...params) {
			try {
				// Returns 1 before any request is made, which leaves the buffer empty.
				if(!CardUtils.isConnectOk(getActivity())) {
					return 1;
				}
				if(loadedDepartments != null) {
					loadedDepartments.clear();
				}
				ArrayList<DepartmentInfo> list = ccsApi.getDepartmentList(ignoreDefault);
				if(list != null) {
					loadedDepartments.addAll(list);
				}
				
				//FOR DEBUG
				CardUtils.debug("FilterDepartmentFragment", "List Size is " + (loadedDepartments == null ? 0 : loadedDepartments.size()));
			} catch (BaseException e) {
				// The buffer was cleared before the request, so a failed request reaches
				// showResult with nothing to show.
				return e.code;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}

		protected void showResult(Integer result) {
			// Replaces the contents even on failure, so an error empties the list.
			departments.clear();
			departments.addAll(loadedDepartments);
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// 1 shows the no-network view. 0 shows either the empty text or the list, and may
			// auto-select. Any other code shows only the empty list.
			if(result.intValue() == 1) {	
				noNetView.setVisibility(View.VISIBLE);
			}else if(result.intValue() == 0) {
				if(departments.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				}else {
					if(selectFirstItem && !firstItemSelected) {
						// The checked position is a list position, so the header count is added,
						// while selectedIndex is the data index 0. No event is posted and the
						// singleton is not updated.
						listView.setItemChecked(listView.getHeaderViewsCount(), true);
						selectedIndex = 0;
						firstItemSelected = true;
					}
				}
			}
			// Runs after departments and selectedIndex are set, so the rows redraw with the right
			// check icon.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ids are the department ids and are reported as stable. Out-of-range positions give a null
	 * item and id -1L.
	 */
	private class DepartmentAdapter extends FilterArrayAdapter {

		public DepartmentAdapter(Context context, int resource,
				int textViewResourceId, List<DepartmentInfo> objects) {
			super(context, resource, textViewResourceId, (List) objects);
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public long getItemId(int position) {
			DepartmentInfo department = getItem(position);
			return department != null ? department.id: -1L;
		}

		@Override
		public DepartmentInfo getItem(int position) {
			if(position >= 0 && position < getCount()) {
				return (DepartmentInfo) super.getItem(position);
			}
			return null;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if(view == null) {
				// Inflates its own row layout and caches the looked-up views in a ViewHolder tag
				// for recycled rows.
				view = LayoutInflater.from(getActivity()).inflate(R.layout.company_tag_manage_list_row, null);
				holder = new ViewHolder();
				holder.deleteIcon = (ImageView)view.findViewById(R.id.groupDelete);
				holder.nameText = (TextView)view.findViewById(R.id.infoManageTextView);
				holder.selectIcon = (ImageView)view.findViewById(R.id.iv_item_select);
				view.setTag(holder);
			}else {
				holder = (ViewHolder)view.getTag();
			}
			DepartmentInfo item = getItem(position);
			holder.nameText.setText(item.name);
			
			// Adapter positions exclude headers, so they match selectedIndex directly.
			if (position == selectedIndex) {
				holder.selectIcon.setVisibility(View.VISIBLE);
			} else {
				holder.selectIcon.setVisibility(View.GONE);
			}
			
			return view;
		}
		
	}

	private class ViewHolder{
		ImageView deleteIcon;
		TextView nameText;
		ImageView selectIcon;
	}
	
	public void setSelectDepartmentListener(OnDepartmentSelectListener listener) {
	}
	
	public interface OnDepartmentSelectListener {
		
	}
	
	/**
	 * Launch it with the EXTRA_* keys as intent extras, since they become the fragment arguments
	 * read in onCreate. An optional EXTRA_ACTIVITY_TITLE replaces the title.
	 */
	public static class Activity extends ActionBarActivity {
		private FilterDepartmentFragment fragment = null;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.empty_content);
			fragment = new FilterDepartmentFragment();
			if(getIntent() != null) {
				// Without extras the arguments stay null and the fragment's defaults apply.
				fragment.setArguments(getIntent().getExtras());
			}
			FragmentManager manager = getSupportFragmentManager();
			manager.beginTransaction().replace(R.id.content_fragment, fragment).commit();
			String title = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
			if(!TextUtils.isEmpty(title)) {
				setTitle(title);
			}
		}
	}
}
