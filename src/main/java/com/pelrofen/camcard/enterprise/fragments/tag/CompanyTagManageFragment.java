/*
 * Shows the company's tag list in a pull-to-refresh list and lets the user either maintain it
 * (create, rename and delete tags on the server) or pick one tag as the cardholder filter. Tags
 * arrive through a CacheLoader that calls back parse, loadFromServer and getCacheFile, and then
 * onLoad copies the result on the UI thread into tagList, which the adapter shares by reference.
 * Writes go through TagOperationTask, an AsyncTask that calls CCSAPI off the UI thread and reloads
 * the list when the server call succeeds. A Handler turns numeric messages into ending the
 * refresh, a network toast, or menu and visibility updates. The mode, read from the launching
 * intent and switched from the menu, decides what each row shows and what a tap does; the nested
 * Activity hosts the fragment.
 */
package com.pelrofen.camcard.enterprise.fragments.tag;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.logagent.LogAgent;
import android.text.TextUtils;

import app.cardholder.CardholderSelector;
import app.cardholder.FilterInfoHolder;
import app.cardholder.SelectionDoneEvent;
import app.res.DialogHelper;
import app.res.DialogHelper.AlertDialogBuilder;
import com.pelrofen.widget.ProgressDialogCompat;
import eventlog.EventLogger;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own row click listener, CacheLoader callback and pull-to-refresh listener, so list
 * events, load results and refreshes all come back to this instance.
 */
public class CompanyTagManageFragment extends Fragment implements AdapterView.OnItemClickListener,
        CacheLoader.LoadCallback<TagInfo>, PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Intent extra read in onCreate to choose MODE_EDIT or MODE_VIEW; when it is absent the
     * fragment starts in edit mode.
     */
    public static final String EXTRA_MODE = "EXTRA_MODE";

    /**
     * Intent extra that defaults to true; while it is true onPrepareOptionsMenu leaves the menu
     * empty, so the edit and finish items appear only when it is passed as false.
     */
    public static final String EXTRA_ONLY_NEED_COMPANY_TAG_MANAGER = "EXTRA_ONLY_NEED_COMPANY_TAG_MANAGER";

    public static final int MODE_EDIT = 0;

    public static final int MODE_VIEW = 1;

    private final String logTag = "CompanyTagManageFragment";

    private boolean onlyNeedTagManager = true;

    private View createNewTagView;

    private TextView noPermissionView = null;

    private PullToRefreshListView listView = null;

    private TagListAdapter adapter = null;

    /**
     * The same list instance is handed to the adapter, so onLoad refills it in place instead of
     * replacing it, and the adapter sees the new rows after notifyDataSetChanged.
     */
    private ArrayList<TagInfo> tagList = new ArrayList<TagInfo>();

    private CacheLoader tagLoader = null;

    /**
     * Set in onActivityCreated and cleared in onDestroy; toasts, dialogs and TagOperationTask
     * instances all use it in between.
     */
    private Context context = null;

    private CCSAPI ccsApi = null;

    /**
     * Adapter position of the tag that shows the check mark in view mode, or -1 for none; it
     * starts from the selector singleton and is overwritten when a row is tapped.
     */
    private int selectedIndex = -1;

    private int mode = MODE_EDIT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is rebuilt in onPrepareOptionsMenu each time it is invalidated, which is how
        // the edit and finish items swap.
        setHasOptionsMenu(true);
        LogAgent.pageView("CCB_EntLabelPage");
        if (getActivity()!=null) {
            getActivity().setTitle(R.string.title_company_tags_filt);
        }
        // Both settings come from the hosting activity's intent rather than from fragment
        // arguments.
        if (getActivity() != null && getActivity().getIntent() != null) {
            onlyNeedTagManager = getActivity().getIntent().getBooleanExtra(EXTRA_ONLY_NEED_COMPANY_TAG_MANAGER, true);
            mode = getActivity().getIntent().getIntExtra(EXTRA_MODE, MODE_EDIT);
        }

        tagLoader = new CacheLoader(this);
        ccsApi = MainApplication.getCCSApi();

        // selector type 0, sub type 7: a company tag is currently selected
        if (CardholderSelector.getSingleton().getType() == CardholderSelector.TYPE_CARDHOLDER
                && CardholderSelector.CARDHOLDER_SUBTYPE_COMPANY_TAG == CardholderSelector.getSingleton().getSubType()) {
            // Restores which row carries the check mark when the selector already holds a company
            // tag.
            selectedIndex = CardholderSelector.getSingleton().getIndex();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.company_tag_management, null);

        listView = (PullToRefreshListView) view.findViewById(R.id.manageListView);
        // Only a pull from the top of the list triggers onRefresh.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(this);

        createNewTagView = view.findViewById(R.id.ll_create_new_tag);
        createNewTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogAgent.action("CCB_EntLabelPage", "click_create_label", null);
                showTagEditDialog(null);
            }
        });

        // The list shows this view whenever the adapter has no rows, for example before the first
        // load or after a 109 status clears the list.
        View emptyView = inflater.inflate(R.layout.no_tag_empty_view, null);
        listView.setEmptyView(emptyView);
        // The adapter wraps tagList itself, so nothing needs copying when the data changes.
        adapter = new TagListAdapter(getActivity(), tagList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        noPermissionView = (TextView) view.findViewById(R.id.noPermissionTxt);
        // Visibility is decided from the cached permission before any tag data is loaded.
        updateViewVisibility();
        // Applies the mode from the intent now that the adapter exists, so the first rows are
        // drawn for that mode.
        setMode(mode);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The context has to be set before updateList, because its results lead to toasts and
        // dialogs that use this field; the first load passes true.
        context = getActivity();
        updateList(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context = null;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull refresh reloads with false; the spinner is stopped later by message 111 or 110.
        updateList(false);
    }

    /**
     * When a connection is available, starts the loader with -1L and the given flag; otherwise
     * posts 110, which stops any running refresh and shows the network error toast.
     */
    public void updateList(boolean updateOnUi) {
        if (CardUtils.isConnectOk(getActivity())) {
            if (tagLoader != null) {
                tagLoader.start(-1L, updateOnUi, true);
            }
        } else {
            handler.sendEmptyMessage(110);
        }
    }

    /**
     * Checks run in this order: a null or blank name gives the empty-name toast, a trimmed length
     * over 80 gives the too-long toast, and an exact match with a loaded tag name gives the exists
     * toast; only a name that passes all three starts a create task. Example: "   " trims to
     * length 0 and shows the empty-name toast.
     */
    private void addTag(String name) {
        if (name != null && name.trim().length() > 0) {
            if (name.trim().length() > 80) {
                Toast.makeText(context, R.string.c_msg_group_name_too_long, Toast.LENGTH_LONG).show();
                return;
            }
            for (TagInfo tagInfo : tagList) {
                if (tagInfo.tag_name.equals(name)) {
                    Toast.makeText(context, R.string.card_category_exist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // The create branch of the task sends only tag_name, so the -1L passed here is not
            // sent to the server.
            TagInfo info = new TagInfo(name, -1L);
            TagOperationTask task = new TagOperationTask(context, TagOperationTask.TYPE_CREATE, info);
            task.execute();
        } else {
            Toast.makeText(context, R.string.category_is_null, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs one create, delete or update call in the background and returns 0 on success, 1 when
     * there is no connection, or the code of the BaseException thrown by the API; onPostExecute
     * branches on that number.
     */
    private class TagOperationTask extends AsyncTask<Integer, Object, Integer> {
        public static final int TYPE_CREATE = 0;

        public static final int TYPE_DELETE = 1;

        public static final int TYPE_UPDATE = 2;

        /**
         * Built in the constructor, shown in onPreExecute and dismissed in onPostExecute whatever
         * the result, so it always closes.
         */
        private ProgressDialogCompat loadingDialog = null;

        /**
         * Its own context, separate from the fragment's field, captured when the task is created.
         */
        Context context;

        int type;

        TagInfo tagInfo;

        public TagOperationTask(Context context, int type, TagInfo info) {
            this.type = type;
            tagInfo = info;
            this.context = context;
            loadingDialog = new ProgressDialogCompat(context);
        }

        @Override
        protected void onPreExecute() {
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Integer... v) {
            if (CardUtils.isConnectOk(context)) {
                try {
                    if (type == TYPE_CREATE) {
                        ArrayList<String> tagInfos = new ArrayList<String>();
                        // createTag takes a list, so the single name is wrapped in one.
                        tagInfos.add(tagInfo.tag_name);
                        ccsApi.createTag(tagInfos);
                    } else if (type == TYPE_DELETE) {
                        ArrayList<String> ids = new ArrayList<String>();
                        // Deletion is by tag_id, wrapped in a list like the create call.
                        ids.add(tagInfo.tag_id);
                        ccsApi.removeTag(ids);
                    } else if(type==TYPE_UPDATE){
                        // The update sends a TagInfo that carries the new name together with the
                        // existing tag id.
                        ccsApi.updateTag(tagInfo);
                    }
                } catch (BaseException be) {
                    be.printStackTrace();
                    // The exception code becomes the task result, so server errors reach
                    // onPostExecute without crossing threads.
                    return be.code;
                }
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // On success the list is reloaded without the UI flag and
            // MainFrameActivity.mNeedReloadCompanyTags is set so the main screen picks up the
            // change.
            if (result == 0) {
                updateList(false);
                MainFrameActivity.mNeedReloadCompanyTags = true;
            } else if (result == 1) {
                // "网络连接失败，请重试。";
                handler.sendEmptyMessage(110);
            } else if (result == 102) {
                // Codes 102 and 304 show the same dialog, and dismissing it reloads the list; any
                // code not handled here only closes the progress dialog.
                showTagCreatedDialog();
            } else if (result == 103) {
                // Code 103 shows the exists dialog, which also reloads on dismiss.
                showTagExistsDialog();
            } else if (result == 109) {
                // Code 109 shows the permission tip and does not reload.
                new AlertDialogBuilder(getActivity())
                        .setTitle(R.string.dlg_title)
                        .setCancelable(false)
                        .setMessage(R.string.ccb_1_13_permission_tip)
                        .setPositiveButton(R.string.mycard_first_time_iknow, null).create().show();
            } else if (result == 304) {
                showTagCreatedDialog();
            }
        }

        /**
         * Even though the operation failed, closing this dialog reloads the list and sets the
         * main-screen reload flag, so the screen matches the server again.
         */
        private void showTagExistsDialog() {
            DialogHelper dialogHelper = new AlertDialogBuilder(
                    getActivity()).setTitle(R.string.dlg_title)
                    .setCancelable(false)
                    .setMessage(R.string.card_category_exist)
                    .setPositiveButton(R.string.mycard_first_time_iknow, null)
                    .create();
            dialogHelper.show();
            // The listener is attached after show; the dialog is not cancelable, so it can only
            // close later through its button, by which point the listener is in place.
            dialogHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    updateList(false);
                    MainFrameActivity.mNeedReloadCompanyTags = true;
                }
            });
        }

        private void showTagCreatedDialog() {
            DialogHelper dialogHelper = new AlertDialogBuilder(
                    getActivity()).setTitle(R.string.dlg_title)
                    .setCancelable(false)
                    .setMessage(R.string.ccb1_6_14)
                    .setPositiveButton(R.string.mycard_first_time_iknow, null)
                    .create();
            dialogHelper.show();
            dialogHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    updateList(false);
                    MainFrameActivity.mNeedReloadCompanyTags = true;
                }
            });
        }

    }

    /**
     * Message 110 ends the refresh and shows the network error toast, 111 only ends the refresh,
     * and 112 refreshes the menu and the permission-based visibility; other values are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 110:
                    // onRefreshComplete is called only while a refresh is running, so messages
                    // from the first load or from a failed task leave an idle list alone.
                    if (listView.isRefreshing()) {
                        listView.onRefreshComplete();
                    }
                    // "网络连接失败，请重试。"
                    Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                    break;
                case 111:
                    if (listView.isRefreshing()) {
                        listView.onRefreshComplete();
                    }
                    break;
                case 112:
                    // The menu is invalidated only while the fragment is attached, but
                    // updateViewVisibility still runs.
                    if (getActivity() != null && isAdded()) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    updateViewVisibility();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public ArrayList<TagInfo> parse(String s) {
        return TagInfo.parse(s);
    }

    @Override
    public ArrayList<TagInfo> loadFromServer(CCSAPI api,
                                             long time, int num)
            throws BaseException {
        // The time and num arguments are not used, so a server load always fetches every tag.
        return api.listAllTags();
    }

    @Override
    public String getCacheFile() {
        // The tag list is cached in a file named taglist.dat under Const.DIR_LIST.
        return Const.DIR_LIST + "taglist.dat";
    }

    @Override
    public void onLoad(final List<TagInfo> tagList, boolean isLast, final int status, boolean local) {
        if (getActivity() == null) {
            return;
        }
        if (!isAdded() || isDetached()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    // Clear and addAll keep the list instance the adapter holds.
                    CompanyTagManageFragment.this.tagList.clear();
                    CompanyTagManageFragment.this.tagList.addAll(tagList);
                    MainFrameActivity.mNeedReloadCompanyTags = true;
                } else if (status == 109) {
                    CompanyTagManageFragment.this.tagList.clear();
                    new AlertDialogBuilder(getActivity())
                            .setTitle(R.string.dlg_title)
                            .setCancelable(false)
                            .setMessage(R.string.s_no_permission)
                            .setPositiveButton(R.string.mycard_first_time_iknow, null).create().show();


                }
                // After any status, the rows are redrawn, the refresh spinner stops and the menu
                // and visibility are updated.
                adapter.notifyDataSetChanged();
                handler.sendEmptyMessage(111);
                handler.sendEmptyMessage(112);
            }
        });
    }

    /**
     * Returns false when no base permission is cached; getView uses it to decide whether each row
     * shows a delete icon in edit mode.
     */
    private boolean hasFullTagPermission() {
        MainApplication application = (MainApplication) getActivity().getApplicationContext();
        Permission p = application.getBasePermission();
        if (p == null) {
            return false;
        }
        return CCEUtils.isHaveAllCompanyTagManagementPermission(p);
    }

    /**
     * Returns false when no base permission is cached; it decides whether the list, the create row
     * and the mode menu are shown at all.
     */
    private boolean hasTagManagementPermission() {
        MainApplication application = (MainApplication) getActivity().getApplicationContext();
        Permission p = application.getBasePermission();
        if (p == null) {
            return false;
        }
        return CCEUtils.isHaveCompanyTagManagementPermission(p);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is inflated here; the items are added in onPrepareOptionsMenu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_company_tag_edit) {
            setMode(MODE_EDIT);
            LogAgent.action("CCB_EntLabelPage", "click_edit", null);
            return true;
        } else if (id == R.id.menu_company_tag_finish) {
            LogAgent.action("CCB_EntLabelPage", "click_finish", null);
            setMode(MODE_VIEW);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every invalidate, so it shows the item that switches
        // to the other mode: finish while editing, edit while viewing. It stays empty when
        // onlyNeedTagManager is true or management permission is missing.
        menu.clear();
        if (!onlyNeedTagManager) {
            MenuInflater menuInflater = getActivity().getMenuInflater();
            if (hasTagManagementPermission()) {
                if (mode==MODE_EDIT) {
                    menuInflater.inflate(R.menu.company_tag_editmode_show_finish, menu);
                } else if (mode == MODE_VIEW) {
                    menuInflater.inflate(R.menu.company_tag_viewmode_show_edit, menu);
                }
            }
        }
    }

    private class ViewHolder {
        ImageView deleteView;

        TextView nameView;

        ImageView selectView;
    }

    /**
     * Reads the fragment's mode, selectedIndex and permission checks while binding, so any change
     * to them needs notifyDataSetChanged to show.
     */
    class TagListAdapter extends BaseAdapter {
        private Context context = null;

        private ArrayList items = new ArrayList();

        /**
         * Takes an extra cols value that the body does not store, so both constructors do the same
         * thing.
         */
        public TagListAdapter(Context context, ArrayList<TagInfo> items, int cols) {
            this.context = context;
            this.items = items;
        }

        public TagListAdapter(Context context, ArrayList<TagInfo> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Uses the row position as the id, so ids do not follow tags when the list is
            // reordered.
            return pos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A recycled row reuses the ViewHolder stored in its tag instead of looking up its
            // views again.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.company_tag_manage_list_row, null);
                holder = new ViewHolder();
                holder.deleteView = (ImageView) convertView.findViewById(R.id.groupDelete);
                holder.nameView = (TextView) convertView.findViewById(R.id.infoManageTextView);
                holder.selectView = (ImageView) convertView.findViewById(R.id.iv_item_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TagInfo info = (TagInfo) items.get(position);
            holder.nameView.setText(info.tag_name);

            // The listener is set on every bind, so a recycled row deletes the tag it shows now
            // and not the one it showed before.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDeleteTag(info);
                }
            });

            // In edit mode the delete icon depends on full tag permission and the check mark is
            // hidden; in view mode delete is hidden and only the row at selectedIndex shows the
            // mark. Example: with selectedIndex 2, only the third row shows the mark.
            if(mode ==MODE_EDIT){
                //edit mode
                holder.deleteView.setVisibility(hasFullTagPermission() ? View.VISIBLE : View.GONE);
                holder.selectView.setVisibility(View.GONE);
            }else if(mode== MODE_VIEW){
                //view mode
                holder.deleteView.setVisibility(View.GONE);
                if(position==selectedIndex){
                    holder.selectView.setVisibility(View.VISIBLE);
                }else{
                    holder.selectView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count the pull-to-refresh header, so the header count is subtracted.
        // Example: with one header, tapping the first tag gives 1, which becomes 0; taps on the
        // header become negative and are ignored.
        position = position - listView.getHeaderViewsCount();
        if(position >= 0) {
            TagInfo info = tagList.get(position);
            if (mode == MODE_EDIT) {
                // In edit mode a tap opens the rename dialog filled with this tag.
                showTagEditDialog(info);
            } else if (mode == MODE_VIEW) {
                // In view mode the tapped position is saved in the selector singleton, the chosen
                // tag and a SelectionDoneEvent are posted on the default EventBus in that order,
                // and the activity is closed.
                selectedIndex = position;
                CardholderSelector.getSingleton().setSelector(
                        CardholderSelector.TYPE_CARDHOLDER,
                        CardholderSelector.CARDHOLDER_SUBTYPE_COMPANY_TAG,
                        selectedIndex,
                        -1L);
                adapter.notifyDataSetChanged();
                EventBus.getDefault().post(new FilterInfoHolder(info));
                EventBus.getDefault().post(new SelectionDoneEvent());

                if (!CardUtils.isActivityDestroyed(getActivity())) {
                    getActivity().finish();
                }
            }
        }
    }

    private void confirmDeleteTag(final TagInfo info) {
        // Nothing is sent until the user confirms; Cancel only closes the dialog.
        new AlertDialogBuilder(context)
                .setTitle(R.string.c_delete_tag_title)
                .setMessage(R.string.delete_tag)
                .setNegativeButton(R.string.cancle_button, null)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TagOperationTask task = new TagOperationTask(context, TagOperationTask.TYPE_DELETE, info);

                        task.execute();
                    }
                }).create().show();
    }

    /**
     * Without management permission only the no-permission text is shown; otherwise the list and
     * the create row are shown and the text is hidden.
     */
    private void updateViewVisibility() {
        if (hasTagManagementPermission()) {
            noPermissionView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            createNewTagView.setVisibility(View.VISIBLE);
        } else {
            noPermissionView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            createNewTagView.setVisibility(View.GONE);
        }
    }

    /**
     * A null info means create a new tag; otherwise the dialog renames info. The input is limited
     * to 80 characters by a LengthFilter, and confirming passes the trimmed text to addTag or
     * renameTag.
     */
    private void showTagEditDialog(final TagInfo info) {
        final EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        editText.setHint(R.string.group_name_hint);
        editText.setBackgroundResource(R.drawable.global_edittext_bg_corp);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString().trim();
                // Warns once the trimmed text reaches 80 characters. Example: typing the eightieth
                // character shows the toast, and any further edit at that length shows it again.
                if (!TextUtils.isEmpty(value) && value.length() >= 80) {
                    Toast.makeText(context, R.string.c_msg_group_name_too_long, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        final DialogHelper dialog = new AlertDialogBuilder(context)
                .setTitle(R.string.new_cate_title)
                .setView(editText)
                .setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = editText.getText().toString().trim();
                        if (info == null) {
                            EventLogger.print(5002);
                            addTag(value);
                            LogAgent.action("CCB_EntLabelPage", "click_add_label_confirm", null);
                        } else {
                            EventLogger.print(5003);
                            renameTag(info, value);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
        // When renaming, the title changes and the current name is filled in with the cursor at
        // its end; when creating, the field starts empty.
        if (info != null) {
            dialog.setTitle(R.string.category_edit);
            editText.setText(info.tag_name);
            editText.setSelection(info.tag_name.length());
        } else {
            dialog.setTitle(R.string.new_cate_title);
            editText.setText(null);
        }
        editText.requestFocus();
        // The keyboard request runs on a Timer thread 300 ms later, after the dialog has had time
        // to appear.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
        dialog.show();
    }

    /**
     * Runs the same checks as addTag, except that the duplicate test skips the tag being renamed,
     * and an unchanged name sends nothing. Example: renaming "A" to "A" starts no task, while
     * renaming it to "B" when another tag is named "B" shows the exists toast.
     */
    private void renameTag(final TagInfo info, String name) {
        if (name != null && name.trim().length() > 0) {
            if (name.trim().length() > 80) {
                Toast.makeText(context, R.string.c_msg_group_name_too_long, Toast.LENGTH_LONG).show();
                return;
            }
            for (TagInfo tagInfo : tagList) {
                if (!tagInfo.tag_id.equals(info.tag_id) && tagInfo.tag_name.equals(name)) {
                    Toast.makeText(context, R.string.card_category_exist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if(!TextUtils.equals(info.tag_name, name)) {
                // The new TagInfo keeps the original tag_id, so the server updates the existing
                // tag instead of creating one.
                TagInfo newInfo = new TagInfo(name, -1L, info.tag_id);
                TagOperationTask task = new TagOperationTask(context, TagOperationTask.TYPE_UPDATE, newInfo);
                task.execute();
            }
        } else {
            Toast.makeText(context, R.string.category_is_null, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu swap the edit and finish items, and
     * notifying the adapter redraws the rows for the new mode; both calls are skipped when their
     * targets are not ready yet.
     */
    private void setMode(int mode) {
        this.mode = mode;
        if(getActivity()!=null){
            getActivity().invalidateOptionsMenu();
        }
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hosts the fragment on its own screen and passes the intent extras as fragment arguments,
     * although the fragment reads its settings from the activity intent.
     */
    public static class Activity extends ActionBarActivity {

        private CompanyTagManageFragment fragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);
            fragment = new CompanyTagManageFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_fragment, fragment)
                    .commit();
            // An optional title in the intent replaces the default title when it is not empty.
            String defTitle = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
            if (!TextUtils.isEmpty(defTitle)) {
                setTitle(defTitle);
            }
        }

        @Override
        protected boolean useNewToolBar() {
            return true;
        }

        @Override
        protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
            return EdgeToEdgeManager.BarStyle.WHITE;
        }
    }

}
