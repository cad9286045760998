/*
 * Shows the departments returned by the sales API in a single-choice list and reports a tapped
 * department to an OnDepartmentSelectListener. Each onResume starts a DepartmentLoadTask. The task
 * hides the list and shows a loading view, fetches departments off the main thread, then copies
 * them into departmentList, which the adapter renders, and picks the status view to show. onPause
 * cancels the running task, and tapping the no-network view starts a new one. Arguments read in
 * onCreate decide the API's ignoreDefault flag and whether the first row gets checked after a
 * successful load.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import java.util.ArrayList;
import java.util.List;

public class DepartmentListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Argument key whose boolean is passed to getDepartmentList as ignoreDefault; when it is
     * absent the value is false.
     */
    public static final String EXTRA_IGNORE_DEFAULT = "EXTRA_IGNORE_DEFAULT";

    /**
     * Argument key asking for the first department row to be checked once a successful load
     * returns at least one department.
     */
    public static final String EXTRA_SELECT_FIRST_ITEM = "EXTRA_SELECT_FIRST_ITEM";

    private ListView listView = null;

    private DepartmentAdapter adapter = null;

    private DepartmentLoadTask loadTask;

    private View loadingView = null;

    private View noNetView = null;

    private TextView noDepartmentView = null;

    private CCSAPI ccsApi = null;

    private boolean ignoreDefault = false;

    /**
     * Set after the first row has been checked, so later reloads from onResume keep the user's
     * choice instead of checking the first row again.
     */
    private boolean firstItemSelected = false;

    private boolean selectFirstItem = false;

    private OnDepartmentSelectListener selectListener;


    /**
     * Backing list shared with the adapter; it is replaced only on the main thread in showResult,
     * while each task fills its own list in the background.
     */
    private ArrayList departmentList = new ArrayList();

    private View headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ignoreDefault = args.getBoolean(EXTRA_IGNORE_DEFAULT, false);
            selectFirstItem = args.getBoolean(EXTRA_SELECT_FIRST_ITEM, false);
        }
        ccsApi = MainApplication.getCCSApi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.department_list, null);

        listView = (ListView) view.findViewById(R.id.listview_department);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        headerView = inflater.inflate(R.layout.department_list_header_layout, null);
        // The header is not selectable and shifts every list position by the header count, which
        // onItemClick and the first-row check both correct for.
        listView.addHeaderView(headerView, null, false);
        adapter = new DepartmentAdapter(getActivity(), R.layout.staff_item, R.id.staff_item, departmentList);
        adapter.setNotifyOnChange(true);
        listView.setAdapter(adapter);

        loadingView = view.findViewById(R.id.container_loading);
        noNetView = view.findViewById(R.id.no_net);
        // Tapping the no-network view retries the load without waiting for the next onResume.
        noNetView.setOnClickListener(this);
        noDepartmentView = (TextView) view.findViewById(R.id.no_department);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.no_net) {
            loadTask = new DepartmentLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With one header, position 0 is the header and gives -1, which is ignored, while position
        // 3 maps to departmentList index 2.
        int adjustedPosition = position - listView.getHeaderViewsCount();
        if (adjustedPosition < 0) {
            return;
        }
        if (selectListener != null) {
            selectListener.onDepartmentSelect((DepartmentInfo) departmentList.get(adjustedPosition));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling keeps a paused fragment from receiving a result, since a cancelled AsyncTask
        // skips onPostExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh task is created for each load because an AsyncTask instance can run only once.
        loadTask = new DepartmentLoadTask();
        loadTask.execute();
    }

    public void setSelectDepartmentListener(OnDepartmentSelectListener listener) {
        this.selectListener = listener;
    }

    private class DepartmentLoadTask extends AsyncTask<Void, Void, Integer> {

        private ArrayList departments = new ArrayList();

        @Override
        protected Integer doInBackground(Void... params) {
            return loadDepartments(params);
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            showResult(resultCode);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listView.setVisibility(View.GONE);
            noNetView.setVisibility(View.GONE);
            noDepartmentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        // 0: success, 1: no network, otherwise the server error code
        protected Integer loadDepartments(Void... params) {
            try {
                if (!CardUtils.isConnectOk(getActivity())) {
                    return 1;
                }

                if (departments != null) {
                    departments.clear();
                }

                ArrayList<DepartmentInfo> resultList = ccsApi.getDepartmentList(ignoreDefault);
                if (resultList != null) {
                    departments.addAll(resultList);
                }

                CardUtils.debug("DepartmentListFragment", "List Size is " + (departments == null ? 0 : departments.size()));

            } catch (BaseException e) {
                // The server error code is returned as-is; showResult shows no status view for
                // codes other than 0 and 1, only the list with its header.
                return e.code;
            }
            return 0;
        }

        protected void showResult(Integer resultCode) {
            // Runs for every result code; on the no-network path departments is empty, so the
            // displayed list is emptied.
            departmentList.clear();
            departmentList.addAll(departments);

            loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (resultCode.intValue() == 1) {
                noNetView.setVisibility(View.VISIBLE);
            } else if (resultCode.intValue() == 0) {
                if (departmentList.size() == 0) {
                    noDepartmentView.setVisibility(View.VISIBLE);
                } else if (selectFirstItem && !firstItemSelected) {
                    // Checks the first department rather than the header: with one header,
                    // getHeaderViewsCount() is 1, so row 1, departmentList index 0, becomes
                    // checked.
                    listView.setItemChecked(listView.getHeaderViewsCount(), true);
                    firstItemSelected = true;
                }
            }
            // departmentList was changed directly rather than through the adapter, so the adapter
            // is told to redraw here.
            adapter.notifyDataSetChanged();
        }

    }

    private class DepartmentAdapter extends FilterArrayAdapter {

        @Override
        public DepartmentInfo getItem(int position) {
            // Out-of-range positions return null instead of throwing, and getItemId then answers
            // -1.
            if (position >= 0 && position < getCount()) {
                return (DepartmentInfo) super.getItem(position);
            }
            return null;
        }

        public DepartmentAdapter(Context context, int resource, int staffItem, List<DepartmentInfo> departmentInfos) {
            super(context, resource, staffItem, (List) departmentInfos);
        }

        @Override
        public long getItemId(int position) {
            DepartmentInfo item = getItem(position);
            if (item != null) {
                // The department id serves as the row id, which is what the stable-ids promise
                // below rests on.
                return item.id;
            }
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Implemented by the host to receive the tapped department; with no listener set, a tap only
     * changes the checked row.
     */
    public interface OnDepartmentSelectListener {
        void onDepartmentSelect(DepartmentInfo departmentInfo);
    }

}
