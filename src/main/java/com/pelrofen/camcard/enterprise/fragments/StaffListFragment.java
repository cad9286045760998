/*
 * Shows the company's staff or the user's subordinates as a searchable list and lets the user pick
 * from it, either returning the picked colleagues to the caller or broadcasting a picked
 * subordinate. Each onResume starts a StaffLoadTask, which fetches staff in the background into
 * its own list and then, on the main thread, copies that list into staffList, the list given to
 * StaffAdapter. Taps update selectedStaff in the colleague modes, or selectedIndex and
 * CardholderSelector in subordinate mode. Search filtering clears the list's checks and then
 * restores them from selectedStaff. The nested Activity hosts the fragment and passes its intent
 * extras on as arguments.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.StaffInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import android.text.TextUtils;

import app.cardholder.CardholderSelector;
import app.cardholder.FilterInfoHolder;
import app.cardholder.SelectionDoneEvent;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the click listener for its own list rows and for the OK, cancel and retry views, so
 * every tap on this screen goes through onItemClick or onClick.
 */
public class StaffListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * These are argument keys read in onCreate. The nested Activity forwards its intent extras as
     * the arguments, so callers put these keys on the intent.
     */
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_CHOICE_MODE = "EXTRA_CHOICE_MODE";
    public static final String EXTRA_INCLUDE_ME = "EXTRA_INCLUDE_ME";
    public static final String EXTRA_SELECT_TYPE = "EXTRA_SELECT_TYPE";

    /**
     * StaffLoadTask sends these same numbers, 1, 5 and 6, to loadCorpColleagues.
     * StaffAdapter.getView draws any type other than 1 and 6 with the single-tap subordinate row.
     */
    public static final int TYPE_COLLEAGUE_ALL = 1; // 全公司员工列表
    public static final int TYPE_SUBORDINATE = 5; // 下属列表
    public static final int TYPE_COLLEAGUE_EXCLUDE_ADMIN_AND_READ_ONLY_USER = 6; // 全公司员工列表，排除管理员和只读用户

    /**
     * Picks which "all subordinates" label loadStaff puts at the top of a subordinate list. Only
     * SELECT_TYPE_CARD also records the pick in CardholderSelector.
     */
    public static final int SELECT_TYPE_CARD = 1;
    public static final int SELECT_TYPE_TASK = 2;
    public static final int SELECT_TYPE_BUSINESS_ACTIVITY = 3;
    /**
     * True means single choice and false means multiple. onCreateView turns this flag into the
     * ListView choice mode, and does so for colleague lists only.
     */
    public static final boolean CHOICE_MODE_SINGLE = true;
    public static final boolean CHOICE_MODE_MULTIPLE = false;
    private int selectType = SELECT_TYPE_CARD;
    private int listType = TYPE_COLLEAGUE_ALL;
    /**
     * This list is passed to StaffAdapter when the adapter is created. showResult refills it in
     * place and never assigns a new list.
     */
    private ArrayList staffList = new ArrayList();
    /**
     * Holds the picked colleagues. It is preloaded from the EXTRA_STAFF_INFOS argument and
     * returned under the same key when OK is pressed. Entries are matched by StaffInfo equality
     * rather than by list position, so they stay valid when filtering moves rows.
     */
    private ArrayList selectedStaff = new ArrayList();
    private boolean singleChoice = CHOICE_MODE_MULTIPLE;
    private OnSubordinateSelectListener subordinateSelectListener;
    private View bottomContainer = null;
    private Button okButton = null;
    private SearchView searchView = null;
    private ListView staffListView = null;
    private StaffAdapter staffAdapter = null;
    private View loadingView = null;
    private View noNetView = null;
    private TextView noSubText = null;
    private StaffLoadTask loadTask;
    private boolean includeMe = false;
    /**
     * Adapter position of the subordinate row that shows a tick, or -1 when none does. onItemClick
     * sets it, and onCreate reads it back from CardholderSelector.
     */
    private int selectedIndex = -1;
    private CCSAPI ccsApi = null;

    private class StaffAdapter extends FilterArrayAdapter {

        public StaffAdapter(Context context, int resource, int textViewResourceId, List objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Returns null instead of throwing for a position outside 0..getCount()-1, and getItemId
         * relies on this to report -1.
         */
        @Override
        public StaffInfo getItem(int position) {
            if (position < 0 || position >= getCount())
                return null;
            else
                return (StaffInfo) super.getItem(position);
        }

        /**
         * Because this returns true, ListView also tracks checked rows by the user_id values from
         * getItemId.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            StaffInfo staff = getItem(position);
            if (staff != null)
                return staff.user_id;
            else
                return -1;
        }

        /**
         * Colleague lists use the parent adapter's row, which is the checkbox layout chosen in
         * onCreateView. Other list types inflate a tag-style row and show the select icon only on
         * selectedIndex. A recycled row reuses the ViewHolder stored in its tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (listType != TYPE_COLLEAGUE_ALL && listType != TYPE_COLLEAGUE_EXCLUDE_ADMIN_AND_READ_ONLY_USER) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.company_tag_manage_list_row, null);
                    holder = new ViewHolder();
                    holder.deleteIcon = (ImageView) convertView.findViewById(R.id.groupDelete);
                    holder.nameView = (TextView) convertView.findViewById(R.id.infoManageTextView);
                    holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_item_select);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                StaffInfo info = getItem(position);
                holder.nameView.setText(info.name);
                if (position == selectedIndex)
                    holder.selectIcon.setVisibility(View.VISIBLE);
                else
                    holder.selectIcon.setVisibility(View.GONE);
                return convertView;
            } else
                return super.getView(position, convertView, parent);
        }
    }

    private class ViewHolder {
        TextView nameView;
        ImageView deleteIcon;
        ImageView selectIcon;
    }

    /**
     * Loads staff off the main thread into its own list and publishes it in onPostExecute, so the
     * fragment's staffList is changed only on the main thread. The fragment must be attached when
     * the task is constructed, because the constructor takes the application context from
     * getActivity().
     */
    private class StaffLoadTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * These fields shadow the fragment's listType and staffList, so unqualified uses inside
         * the task refer to the task's own copies.
         */
        private int listType = TYPE_COLLEAGUE_ALL;
        private ArrayList staffList = new ArrayList();
        private final Context context;

        public StaffLoadTask(int type) {
            listType = type;
            context = getActivity().getApplicationContext();
        }

        /**
         * Returns 0 on success, 1 when there is no connection, and otherwise the code of a
         * BaseException thrown by the API. For example, with includeMe set, subordinates [A, B]
         * become [all-subordinates, A, B] and then [me, all-subordinates, A, B].
         */
        protected Integer loadStaff(Integer... params) {
            try {
                if (!CardUtils.isConnectOk(context)) {
                    return 1;
                }
                int type = 1;
                // Maps the list type onto the request type. Any unknown type falls back to 1, the
                // whole company.
                switch (listType) {
                    case TYPE_COLLEAGUE_ALL:
                    default:
                        type = 1;
                        break;
                    case TYPE_COLLEAGUE_EXCLUDE_ADMIN_AND_READ_ONLY_USER:
                        type = 6;
                        break;
                    case TYPE_SUBORDINATE:
                        type = 5;
                        break;
                }
                if (staffList != null)
                    staffList.clear();
                ArrayList<StaffInfo> list = ccsApi.loadCorpColleagues(type);
                if (list != null) {
                    staffList.addAll(list);
                }
                int listSize = (staffList == null) ? 0 : staffList.size();

                CardUtils.debug("StaffListFragment", "List Size is " + listSize);

                //有下属，添加全部下属的选项
                if (listSize > 0 && listType == TYPE_SUBORDINATE) {
                    String text = null;
                    if (selectType == SELECT_TYPE_CARD)
                        text = context.getString(R.string.c_all_sub_cards);
                    else if (selectType == SELECT_TYPE_TASK)
                        text = context.getString(R.string.c_all_sub_tasks);
                    else if (selectType == SELECT_TYPE_BUSINESS_ACTIVITY)
                        text = context.getString(R.string.c_all_sub_business_activities);
                    // The synthetic entry is built with -1L. If selectType matches none of the
                    // three constants, its text stays null.
                    StaffInfo info = new StaffInfo(text, -1L);
                    staffList.add(0, info);
                }
                // Removes the first entry equal to "me" and reinserts it at index 0. An existing
                // matching entry is therefore moved rather than duplicated, and it lands in front
                // of the all-subordinates entry.
                if (includeMe) {
                    long id = CCEUtils.getMyUserId(context);
                    StaffInfo info = new StaffInfo(context.getString(R.string.c_me), id);
                    staffList.remove(info);
                    staffList.add(0, info);
                }
            } catch (BaseException e) {
                return e.code;
            }
            return 0;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return loadStaff(params);
        }

        /**
         * Runs on the main thread. It copies the task's list into the fragment's list, hides the
         * loading view and shows the list. It also shows the no-network view for code 1, or the
         * no-subordinates text for an empty subordinate list after success. Any other error code
         * just shows whatever was loaded.
         */
        protected void showResult(Integer code) {
            StaffListFragment.this.staffList.clear();
            StaffListFragment.this.staffList.addAll(this.staffList);
            loadingView.setVisibility(View.GONE);
            if (listType == TYPE_SUBORDINATE) {
                staffListView.setVisibility(View.VISIBLE);
                if (code == 1) {
                    noNetView.setVisibility(View.VISIBLE);
                } else if (code == 0 && StaffListFragment.this.staffList.size() == 0) {
                    noSubText.setVisibility(View.VISIBLE);
                }
            } else {
                staffListView.setVisibility(View.VISIBLE);
                if (code == 1) {
                    noNetView.setVisibility(View.VISIBLE);
                }
            }

            // Checks are reapplied after the notify, with each position looked up by StaffInfo
            // equality in the fresh list.
            staffAdapter.notifyDataSetChanged();
            if (staffListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE ||
                    staffListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                restoreCheckedItems(StaffListFragment.this.staffList, selectedStaff);
            }
        }

        @Override
        protected void onPostExecute(Integer code) {
            showResult(code);
        }

        /**
         * Hides the list and both status views and shows the loading view before the fetch starts;
         * showResult reverses this.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            staffListView.setVisibility(View.GONE);
            noNetView.setVisibility(View.GONE);
            noSubText.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks each row of items that equals an entry in selected, using the first matching index.
     * Rows not in selected are left as they are, so callers clear the choices first whenever
     * positions may have moved. For example, items [A, B, C] with selected [C] checks row 2.
     */
    private void restoreCheckedItems(ArrayList items, ArrayList selected) {
        if (items == null || selected == null)
            return;
        for (Iterator iterator = selected.iterator(); iterator.hasNext(); ) {
            StaffInfo staff = (StaffInfo) iterator.next();
            int index = items.indexOf(staff);
            if (index >= 0) {
                staffListView.setItemChecked(index, true);
            }
        }
    }

    /**
     * OK returns selectedStaff under EXTRA_STAFF_INFOS with RESULT_OK and closes the screen.
     * Cancel closes without setting a result. Tapping the no-network view retries by starting a
     * new StaffLoadTask, because an AsyncTask can run only once.
     */
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_staff_ok) {
            Intent data = new Intent();
            data.putExtra("EXTRA_STAFF_INFOS", selectedStaff);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        } else if (id == R.id.btn_staff_cancel) {
            getActivity().finish();
        } else if (id == R.id.no_net) {
            loadTask = new StaffLoadTask(listType);
            loadTask.execute();
        }
    }


    /**
     * Reads the arguments first, then restores an earlier subordinate pick from the shared
     * CardholderSelector, and last obtains the API that StaffLoadTask uses. Without arguments the
     * defaults apply: the whole company, multiple choice and nothing preselected.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            listType = b.getInt(EXTRA_TYPE, TYPE_COLLEAGUE_ALL);
            singleChoice = b.getBoolean(EXTRA_CHOICE_MODE, CHOICE_MODE_MULTIPLE);
            includeMe = b.getBoolean(EXTRA_INCLUDE_ME, false);
            selectType = b.getInt(EXTRA_SELECT_TYPE, SELECT_TYPE_CARD);
            selectedStaff = (ArrayList) b.getSerializable("EXTRA_STAFF_INFOS");
            if (selectedStaff == null)
                selectedStaff = new ArrayList();
        }

        // Reads back the index that onItemClick stores with setSelector(0, 6, index, -1), the row's
        // index in the unfiltered list, so the previously picked subordinate row shows its tick
        // again.
        if (CardholderSelector.TYPE_CARDHOLDER == CardholderSelector.getSingleton().getType()) {
            if (CardholderSelector.CARDHOLDER_SUBTYPE_SUBORDINATE == CardholderSelector.getSingleton().getSubType()) {
                selectedIndex = CardholderSelector.getSingleton().getIndex();
            }
        } else if (CardholderSelector.TYPE_TASK != CardholderSelector.getSingleton().getType()) {
            CardholderSelector.getSingleton().getType();
        }
        ccsApi = MainApplication.getCCSApi();
    }

    /**
     * The adapter and choice mode depend on listType, so onCreate must have read the arguments
     * before this runs. Loading does not start here; onResume starts it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.staff_list, null);
        // Set button
        bottomContainer = rootView.findViewById(R.id.bottom_container);
        okButton = (Button) rootView.findViewById(R.id.btn_staff_ok);
        okButton.setOnClickListener(this);
        View cancelButton = rootView.findViewById(R.id.btn_staff_cancel);
        cancelButton.setOnClickListener(this);
        //set search filter edit
        searchView = (SearchView) rootView.findViewById(R.id.edt_filter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                CCEUtils.hideSoftKeyBoard(getActivity(), searchView);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Choices are cleared before filtering because the filtered positions differ. For
                // colleague lists, onFilterComplete then re-checks rows from selectedStaff.
                staffListView.clearChoices();
                staffAdapter.getFilter().filter(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true stops the SearchView from collapsing. Focus is cleared and the
                // keyboard hidden 100 ms later instead.
                searchView.setIconifiedByDefault(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        searchView.clearFocus();
                        CCEUtils.hideSoftKeyBoard(getActivity(), searchView);
                    }
                }, 100);
                return true;
            }
        });
        searchView.setIconifiedByDefault(false);
        // Restyles the SearchView's internal views by their ids. Any failed lookup or cast is
        // printed, and the rest of the styling, including the hint, is skipped.
        try {
            View searchPlate = searchView.findViewById(R.id.search_plate);
            searchPlate.setBackgroundResource(0);

            SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView
                    .findViewById(R.id.search_src_text);
            textView.setTextColor(getResources().getColor(R.color.color_212121));
            textView.setHintTextColor(getResources().getColor(R.color.color_999999));
            textView.setPadding(0, textView.getPaddingTop(), 0, textView.getPaddingBottom());
            LinearLayout.LayoutParams linearlaparm = (LinearLayout.LayoutParams) textView.getLayoutParams();
            linearlaparm.setMargins(0, linearlaparm.topMargin, 0, linearlaparm.bottomMargin);

            ImageView imageView = ((ImageView) searchView.findViewById(R.id.search_mag_icon));
            LinearLayout.LayoutParams imgViewLayoutParam = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            imgViewLayoutParam.setMargins(CCEUtils.transformDpToPixel(10, getActivity()),
                    imgViewLayoutParam.topMargin, 0, imgViewLayoutParam.bottomMargin);
            imgViewLayoutParam.height = CCEUtils.transformDpToPixel(20, getActivity());
            imgViewLayoutParam.width = CCEUtils.transformDpToPixel(20, getActivity());
            imageView.setLayoutParams(imgViewLayoutParam);
            imageView.setPadding(0, imageView.getPaddingTop(), 0, imageView.getPaddingBottom());

            View searchEditFrame = searchView
                    .findViewById(R.id.search_edit_frame);
            LinearLayout.LayoutParams layoutParam2 = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
            layoutParam2.setMargins(0, imgViewLayoutParam.topMargin, 0, imgViewLayoutParam.bottomMargin);
            searchEditFrame.setLayoutParams(layoutParam2);

            ImageView imageViewClose = ((ImageView) searchView.findViewById(R.id.search_close_btn));
            LinearLayout.LayoutParams imgViewLayoutParam2 = (LinearLayout.LayoutParams) imageViewClose.getLayoutParams();
            imgViewLayoutParam2.setMargins(CCEUtils.transformDpToPixel(10, getActivity()),
                    imgViewLayoutParam2.topMargin, 0, imgViewLayoutParam2.bottomMargin);
            imgViewLayoutParam2.height = CCEUtils.transformDpToPixel(20, getActivity());
            imgViewLayoutParam2.width = CCEUtils.transformDpToPixel(20, getActivity());
            imageViewClose.setPadding(0, imageViewClose.getPaddingTop(), 0, imageViewClose.getPaddingBottom());
            imageViewClose.setLayoutParams(imgViewLayoutParam2);

            SpannableStringBuilder ssb = new SpannableStringBuilder("");
            // Only TYPE_COLLEAGUE_ALL gets the colleague hint; every other type, including type 6,
            // gets the subordinate hint.
            if (listType == TYPE_COLLEAGUE_ALL) {
                ssb.append(getString(R.string.c_search_colleague));
            } else {
                ssb.append(getString(R.string.c_search_subordinate));
            }
            textView.setHint(ssb);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        staffListView = (ListView) rootView.findViewById(R.id.listview_staff);
        staffListView.setOnItemClickListener(this);


        // Colleague lists show the OK/cancel bar, use a ListView choice mode and re-check rows
        // after each filter. Subordinate lists have no bar and no choice mode, so their taps go to
        // the subordinate branch of onItemClick.
        if (listType == TYPE_COLLEAGUE_ALL || listType == TYPE_COLLEAGUE_EXCLUDE_ADMIN_AND_READ_ONLY_USER) {
            bottomContainer.setVisibility(View.VISIBLE);
            if (singleChoice == CHOICE_MODE_MULTIPLE) {
                staffListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            } else {
                staffListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
            staffAdapter = new StaffAdapter(getActivity(), R.layout.staff_checkbox_item, R.id.staff_item, staffList);
            staffAdapter.setFilterComplete(new FilterArrayAdapter.FilterCompleteListener() {
                @Override
                public void onFilterComplete(int count) {
                    // A count of 0 reuses noSubText to show the no-results message.
                    if (count == 0) {
                        noSubText.setText(R.string.c_search_colleague_none);
                        noSubText.setVisibility(View.VISIBLE);
                    } else {
                        noSubText.setVisibility(View.GONE);
                        restoreCheckedItems((ArrayList) staffAdapter.getFilterObject(), selectedStaff);
                    }
                }
            });
        } else {
            bottomContainer.setVisibility(View.GONE);
            staffAdapter = new StaffAdapter(getActivity(), R.layout.staff_item, R.id.staff_item, staffList);
        }

        staffAdapter.setNotifyOnChange(true);
        staffListView.setAdapter(staffAdapter);

        loadingView = rootView.findViewById(R.id.container_loading);
        noNetView = rootView.findViewById(R.id.no_net);
        noNetView.setOnClickListener(this);
        noSubText = (TextView) rootView.findViewById(R.id.no_sub);

        // Clears focus shortly after the view is built, so the search field does not start out
        // focused.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.clearFocus();
            }
        }, 10);

        return rootView;
    }

    /**
     * The choice mode is tested before the list type. Subordinate lists never get a choice mode,
     * so they always skip the first branch. ListView updates the tapped row's checked state before
     * calling this listener, so isItemChecked reports the new state.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (staffListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            boolean checked = staffListView.isItemChecked(position);
            StaffInfo s = staffAdapter.getItem(position);
            if (!checked) {
                selectedStaff.remove(s);
            } else if (!selectedStaff.contains(s)) {
                selectedStaff.add(s);
            }
        } else if (listType == TYPE_SUBORDINATE) {
            //downlevel selecting
            StaffInfo staff = (StaffInfo) staffListView.getItemAtPosition(position);
            // selectedIndex is the adapter position, which drives the tick in getView. A
            // registered listener takes the pick instead, and the selector update, the events and
            // the finish are all skipped.
            selectedIndex = position;
            staffAdapter.notifyDataSetChanged();
            if (subordinateSelectListener != null) {
                subordinateSelectListener.onSubordinateSelect(staff);
                return;
            }

            if (SELECT_TYPE_CARD == selectType) {
                CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, CardholderSelector.CARDHOLDER_SUBTYPE_SUBORDINATE, staffList.indexOf(staff), -1);
            }

            // Posts the chosen staff and then a completion event, then closes the host activity
            // unless it is already destroyed.
            EventBus.getDefault().post(new FilterInfoHolder(staff));

            EventBus.getDefault().post(new SelectionDoneEvent());
            if (!CardUtils.isActivityDestroyed(getActivity()))
                getActivity().finish();
        } else {
            // 全公司员工选择类型
            if (listType == TYPE_COLLEAGUE_ALL || listType == TYPE_COLLEAGUE_EXCLUDE_ADMIN_AND_READ_ONLY_USER) {
                // Single choice keeps selectedStaff at one entry, replacing it whenever a row
                // becomes checked. A tap that leaves the row unchecked changes nothing.
                if (staffListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                    boolean checked = staffListView.isItemChecked(position);
                    StaffInfo s = staffAdapter.getItem(position);
                    if (checked) {
                        selectedStaff.clear();
                        selectedStaff.add(s);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask does not run onPostExecute, so a load that ends after the pause
        // leaves the views alone. onResume then starts a new load.
        if (loadTask != null)
            loadTask.cancel(true);
        if (searchView != null)
            CCEUtils.hideSoftKeyBoard(getActivity(), searchView);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTask = new StaffLoadTask(listType);
        loadTask.execute();
    }

    /**
     * Hosts the fragment in the empty_content frame and forwards all intent extras as its
     * arguments. A non-empty EXTRA_ACTIVITY_TITLE becomes the title.
     */
    public static class Activity extends ActionBarActivity {

        private StaffListFragment fragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);
            fragment = new StaffListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_fragment, fragment)
                    .commit();
            String title = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }
    }

    /**
     * When a listener is set, subordinate taps go to it instead of being posted as events and
     * closing the activity.
     */
    public void setSelectSubordinateListener(OnSubordinateSelectListener l) {
        subordinateSelectListener = l;
    }

    public interface OnSubordinateSelectListener {
        void onSubordinateSelect(StaffInfo staffInfo);
    }
}
