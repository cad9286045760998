/*
 * A two-level picker: a parent list on the left and the children of the checked parent on the
 * right, for industries, regions, or the qxb industry and region trees. Its settings travel in the
 * arguments Bundle and are read in onCreate. onCreateView builds the lists and title, then
 * loadData loads the tree off the main thread, caches it in static arrays shared by all instances,
 * fills the parent list and preselects the rows matching the given parent or child values. A click
 * on a child row, or on a choose-all row or bar, is reported to the hosting activity through
 * ChooseItemListener, and then the dialog is dismissed.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.tianshu.connection.IndustryList;
import com.pelrofen.tianshu.enterpriseinfo.IndustryItem;
import com.pelrofen.tianshu.enterpriseinfo.RegionItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.IndustryLoader;
import app.util.RegionLoader;

import app.net.ShortUuid;

import connection.api.TreeNode;

import listener.ChooseItemListener;

/**
 * Acts as the click listener for both lists and for the choose-all view; onItemClick tells the two
 * lists apart by view id.
 */
public class ChooseDoubleItemDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    public static final String EXTRA_PARENT_ITEM = "EXTRA_PARENT_ITEM";
    public static final String EXTRA_CHILD_ITEM = "EXTRA_CHILD_ITEM";
    public static final String EXTRA_DIALOG_TITLE = "EXTRA_DIALOG_TITLE";
    public static final String EXTRA_SHOW_DIALOG = "EXTRA_SHOW_DIALOG";
    public static final String EXTRA_CHILD_ITEM_STYLE = "EXTRA_CHILD_ITEM_STYLE";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    /**
     * In STYLE_CHOOSE_ALL_LEFT, row 0 of the parent list means "all", and loadIndustry adds that
     * row for industries; STYLE_CHOOSE_ALL_TOP shows a separate tv_chooseall bar in place of the
     * title.
     */
    public static final int STYLE_NO_CHOOSE_ALL = 0;
    public static final int STYLE_CHOOSE_ALL_LEFT = 1;
    public static final int STYLE_CHOOSE_ALL_TOP = 2;
    
    private String parentItem = null;
    private String childItem = null;
    private int chooseStyle = STYLE_NO_CHOOSE_ALL;
    private String dialogTitle = null;
    /**
     * Defaults to true, but onCreate overwrites it from the arguments whenever there are any.
     */
    private boolean showDialog = true;
    
    /**
     * Passes style 0, which is STYLE_NO_CHOOSE_ALL.
     */
    public static ChooseDoubleItemDialogFragment getInstance(String parentItem,
            String childItem, int type) {
        return getInstance(parentItem, childItem, 0, type);
    }
    
    /**
     * EXTRA_SHOW_DIALOG is not put here, so onCreate's getBoolean reads false and onCreateView
     * inflates choose_double_layout.
     */
    public static ChooseDoubleItemDialogFragment getInstance(String parentItem,
            String childItem, int chooseChildStyle, int type) {
        ChooseDoubleItemDialogFragment fragment = new ChooseDoubleItemDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CHILD_ITEM, childItem);
        args.putString(EXTRA_PARENT_ITEM, parentItem);
        args.putInt(EXTRA_TYPE, type);
        args.putInt(EXTRA_CHILD_ITEM_STYLE, chooseChildStyle);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Creates the fragment and chooses which layout it shows.
     * @param parentItem value of the preselected parent item
     * @param childItem value of the preselected child item
     * @param chooseChildStyle one of the STYLE_ constants
     * @param type one of the TYPE_ constants
     * @param showDialog true for the dialog layout, false for the embedded two-list layout
     * @return the new fragment
     */
    public static ChooseDoubleItemDialogFragment getInstance(String parentItem,
            String childItem, int chooseChildStyle, int type, boolean showDialog) {
        ChooseDoubleItemDialogFragment fragment = new ChooseDoubleItemDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CHILD_ITEM, childItem);
        args.putString(EXTRA_PARENT_ITEM, parentItem);
        args.putInt(EXTRA_TYPE, type);
        args.putInt(EXTRA_CHILD_ITEM_STYLE, chooseChildStyle);
        args.putBoolean(EXTRA_SHOW_DIALOG, showDialog);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            parentItem = args.getString(EXTRA_PARENT_ITEM);
            childItem = args.getString(EXTRA_CHILD_ITEM);
            type = args.getInt(EXTRA_TYPE);
            dialogTitle = args.getString(EXTRA_DIALOG_TITLE);
            chooseStyle = args.getInt(EXTRA_CHILD_ITEM_STYLE);
            showDialog = args.getBoolean(EXTRA_SHOW_DIALOG);
            // the cached industry list was built for the other choose style
            if ((chooseStyle == STYLE_CHOOSE_ALL_LEFT) != industry_with_all) {
                // A null cache makes the next loadData rebuild it through loadIndustry, which
                // records the new form in industry_with_all.
                mIndustryArray = null;
            }
            CardUtils.error("ChooseDoubleItemDialogFragment", "mChooseStyle  =" + chooseStyle);
        }
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // requestFeature must run before the window gets its content view, and DialogFragment sets
        // that content only after onCreateView, so this call comes early enough.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // showDialog true selects choose_location_layout. The view is inflated without a parent,
        // so the root's layout_ attributes are not applied.
        View root = inflater.inflate(!showDialog?R.layout.choose_double_layout:R.layout.choose_location_layout, null);
        mParentList = (ListView) root.findViewById(R.id.lv_province);
        // Single choice mode lets performItemClick check a row, and onItemClick later reads the
        // parent through getCheckedItemPosition.
        mParentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mChildList = (ListView) root.findViewById(R.id.lv_city);
        mChildList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        contentPanel = root.findViewById(R.id.panel_content);
        tv_chooseall = (TextView) root.findViewById(R.id.tv_chooseall);
        mParentList.setOnItemClickListener(this);
        mChildList.setOnItemClickListener(this);
        tv_chooseall.setOnClickListener(this);
        // The adapters wrap mParenItems and mChildItems directly, so clear and addAllIfNotNull change
        // these lists.
        mParentAdapter = new ChooseItemAdapter(getActivity(),
                R.layout.choose_location_list_item, R.id.tv_province, mParenItems);
        mParentList.setAdapter(mParentAdapter);
        mChildAdapter = new ChooseItemAdapter(getActivity(),
                R.layout.choose_city_list_item, R.id.tv_city, mChildItems);
        mChildList.setAdapter(mChildAdapter);
        
        //title
        TextView titleView = (TextView) root.findViewById(R.id.tv_title);
        // An explicit EXTRA_DIALOG_TITLE wins; otherwise the title string depends on type.
        if (TextUtils.isEmpty(dialogTitle)) {
            if (type == TYPE_INDUSTRY) {
                titleView.setText(R.string.cc_615_0104e);
            } else {
                if (type == TYPE_HOWETOWN) {//Type of Township
                    titleView.setText(R.string.cc_615_0104g);
                } else {//City and the other types
                    titleView.setText(R.string.cc_615_0104f);
                }
            }
        } else {
            titleView.setText(dialogTitle);
        }
        
        // The top bar is shown only in STYLE_CHOOSE_ALL_TOP, so onClick can fire only in that
        // style.
        if (chooseStyle == STYLE_CHOOSE_ALL_TOP) {
            tv_chooseall.setVisibility(View.VISIBLE);
            //the choose-all bar takes the place of the title
            titleView.setVisibility(View.GONE);
            // For TYPE_HOWETOWN no text is set here, and the bar keeps the text from the layout.
            if (type == TYPE_CITY || type == TYPE_QXB_REGION) {
                tv_chooseall.setText(R.string.cc650_no_limit_address);
            } else if (type == TYPE_INDUSTRY || type == TYPE_QXB_INDUSTRY) {
                tv_chooseall.setText(R.string.cc650_no_limit_industry);
            }
        } else {
            tv_chooseall.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }
        
        // Must run after the adapters, lists and contentPanel exist, because onPostExecute uses
        // them all.
        loadData(type, parentItem, childItem);
        return root;
    }
    
    /**
     * Embedded in the two-list layout, the fragment has no dialog, getDialog is null, and this
     * does nothing.
     */
    public void dismissOrRemove() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dismiss();
        }
    }

    /**
     * Used as is only when the fragment was created without arguments.
     */
    private int type = TYPE_HOWETOWN;
    /**
     * Raw lists that back mParentAdapter and mChildAdapter; they hold TreeNode objects.
     */
    private ArrayList mParenItems = new ArrayList();
    private ArrayList mChildItems = new ArrayList();
    private ListView mParentList;
    private ListView mChildList;
    private ChooseItemAdapter mParentAdapter;
    private ChooseItemAdapter mChildAdapter;
    /**
     * Static caches shared by every instance for the life of the process, filled lazily in
     * doInBackground; in this class only onCreate clears one of them, mIndustryArray.
     */
    static TreeNode[] mIndustryArray;
    static TreeNode[] mQxbIndustryArray;
    /**
     * Holds the region provinces used for TYPE_HOWETOWN, TYPE_CITY and any type value not matched
     * in doInBackground.
     */
    static TreeNode[] mHowntownArray;
    public static final int TYPE_HOWETOWN = 0;
    public static final int TYPE_INDUSTRY = 1;
    public static final int TYPE_CITY = 2;
    public static final int TYPE_QXB_INDUSTRY = 3;
    public static final int TYPE_QXB_REGION = 4;
    /**
     * True when mIndustryArray was built with the extra "all" rows of STYLE_CHOOSE_ALL_LEFT;
     * onCreate compares it with the new style.
     */
    static boolean industry_with_all;
    /**
     * Hidden while a load runs, and kept hidden if the load yields no data.
     */
    private View contentPanel;
    static TreeNode[] mQxbRegionArray;


    /**
     * Reads the bundled province/city list, in traditional Chinese for tw, hk and sg.
     * @param context used to open the asset
     * @return the parsed list, or null if it could not be read
     */
    public static JSONArray getProviceJson(Context context) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            String lang = CardUtils.getLang();
            String filename = "locations.json";
            if ("zh-tw".equalsIgnoreCase(lang)
                    || "zh-hk".equalsIgnoreCase(lang)
                    || "zh-sg".equalsIgnoreCase(lang)) {
                filename = "locations-cht.json";
            }

            AssetManager am = context.getAssets();
            is = am.open(filename);

            // Copies the whole asset into memory in 1 KB chunks until read returns -1.
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int hasRead = 0;

            while ((hasRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, hasRead);
            }

            // toString decodes with the platform default charset, which is UTF-8 on Android.
            String res = baos.toString();

            JSONArray addressJsonArr = new JSONArray(res);
            return addressJsonArr;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes both streams, even after a successful return.
            CardUtils.safeClose(baos);
            CardUtils.safeClose(is);
        }
        return null;
    }

    /**
     * ArrayAdapter shows each node's toString in the given text view.
     */
    class ChooseItemAdapter extends ArrayAdapter {
        public ChooseItemAdapter(Context context, int resource,
                int textViewResourceId, List<TreeNode> objects) {
            super(context, resource, textViewResourceId, objects);
        }
        
        /**
         * Passing the array to the varargs addAll adds each node as its own item; a null array
         * leaves the adapter unchanged.
         */
        public void addAllIfNotNull(TreeNode[] items) {
            if (items != null) {
                super.addAll(items);
            }
        }
    }
    
    /**
     * Loads the tree for type, then preselects rows: by child value, by parent value, by both, or
     * else a default row chosen by chooseStyle.
     */
    private void loadData(final int type, final String parent, final String child) {
        CardUtils.error("ChooseDoubleItemDialogFragment", "loadData parent=" + parent + "  child=" + child);
        new AsyncTask<Void, Void, TreeNode[]>() {
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The lists stay hidden until data arrives.
                contentPanel.setVisibility(View.GONE);
            }
            
            @Override
            protected TreeNode[] doInBackground(Void... params) {
                // The first load of each kind fills its static cache. A null result is stored as
                // null, so the next opening tries to load again.
                if (type == TYPE_INDUSTRY) {
                    if (mIndustryArray == null) {
                        mIndustryArray = loadIndustry();
                    }
                    return mIndustryArray;
                } else if (type == TYPE_QXB_INDUSTRY) {
                    if (mQxbIndustryArray == null) {
                        mQxbIndustryArray = loadQxbIndustry();
                    }
                    return mQxbIndustryArray;
                } else if (type == TYPE_QXB_REGION) {
                    if (mQxbRegionArray == null) {
                        mQxbRegionArray = loadQxbRegion();
                    }
                    return mQxbRegionArray;
                } else {
                    if (mHowntownArray == null) {
                        mHowntownArray = RegionLoader.getInstance(getActivity()).getProvince();
                    }
                    return mHowntownArray;
                }
            }
            
            @Override
            protected void onPostExecute(TreeNode[] resultArray) {
                // The user may have left the picker while the list loaded.
                if (!isAdded()) {
                    return;
                }
                // With no data the panel stays hidden and both lists stay empty.
                if (resultArray == null) {
                    CardUtils.debug("ChooseDoubleItemDialogFragment",
                            "onPostExecute empty data mIndustryArray "
                                    + mIndustryArray + " mHowntownArray"
                                    + mHowntownArray);
                    return;
                }
                
                contentPanel.setVisibility(View.VISIBLE);
                mParentAdapter.clear();
                mParentAdapter.addAllIfNotNull(resultArray);
                mParentAdapter.notifyDataSetChanged();
                
                // A non-empty child selects by child, using parent as well when it is given; a
                // parent alone selects only the parent; if nothing matches, control falls through
                // to the default selection below.
                if (!TextUtils.isEmpty(child)) {
                    
                    int pos = -1;
                    
                    for (TreeNode parentItem : resultArray) {
                        ++pos;
                        
                        if (TextUtils.isEmpty(parent)) {//locate by the child value
                            boolean childMatched = false;
                            int cpos = -1;
                            // Scans this parent's children in order; cpos ends at the index of the
                            // first child that matches.
                            for (TreeNode childItem : parentItem.getChildren()) {
                                ++cpos;
                                if (isItemMatch(childItem, child, type)) {
                                    childMatched = true;
                                    break;
                                }
                            }
                            
                            if (childMatched) {
                                // performItemClick checks the row and runs onItemClick, which
                                // fills the child list and clears its choices, so the child list
                                // is refilled and the match is checked only after this call.
                                mParentList.performItemClick(null, pos, pos);
                                mParentList.setSelection(pos);
                                mChildAdapter.clear();
                                mChildAdapter.addAllIfNotNull(parentItem.getChildren());
                                mChildAdapter.notifyDataSetChanged();
                                mChildList.setItemChecked(cpos, true);
                                mChildList.setSelection(cpos);
                                // Black marks a specific item, not "all", as the current choice;
                                // blue marks "all".
                                tv_chooseall.setTextColor(getResources().getColor(
                                        R.color.color_black));
                                super.onPostExecute(resultArray);
                                return;
                            }
                        } else {//locate by the parent value
                            // The first parent in list order whose code is a prefix of parent
                            // wins, and the method returns even when none of its children matches
                            // child.
                            if (isValueMatch(parentItem, parent, type)) {
                                mParentList.performItemClick(null, pos, pos);
                                mParentList.setSelection(pos);
                                mChildAdapter.clear();
                                mChildAdapter.addAllIfNotNull(parentItem.getChildren());
                                mChildAdapter.notifyDataSetChanged();
                                // find the child which matched
                                int cpos = -1;
                                for (TreeNode childItem : parentItem.getChildren()) {
                                    ++cpos;
                                    if (isItemMatch(childItem, child, type)) {
                                        mChildList.setItemChecked(cpos, true);
                                        mChildList.setSelection(cpos);
                                        tv_chooseall.setTextColor(getResources().getColor(
                                                R.color.color_black));
                                        break;
                                    }
                                }
                                super.onPostExecute(resultArray);
                                return;
                            }
                        }
                    }
                } else if (!TextUtils.isEmpty(parent)) {
                    int pos = -1;
                    for (TreeNode provinceItem : resultArray) {
                        ++pos;
                        if (isValueMatch(provinceItem, parent, type)) {
                            mParentList.performItemClick(null, pos, pos);
                            mParentList.setSelection(pos);
                            mChildAdapter.clear();
                            mChildAdapter.addAllIfNotNull(provinceItem.getChildren());
                            mChildAdapter.notifyDataSetChanged();
                            super.onPostExecute(resultArray);
                            return;
                        }
                    }
                }

                // No preselection matched: a default row is chosen according to the style.
                if (mParentAdapter.getCount() > 0) {
                    if (chooseStyle == STYLE_CHOOSE_ALL_LEFT) {
                        // Checks the "all" row without clicking it, because a click on row 0 in
                        // this style reports select-all and dismisses.
                        mParentList.setItemChecked(0, true);
                    } else if (chooseStyle == STYLE_CHOOSE_ALL_TOP) {
                        mParentList.setItemChecked(0, true);
                        // Opens the first parent's children; blue on the bar shows that "all" is
                        // the current choice.
                        mParentList.performItemClick(null, 0, 0);
                        tv_chooseall.setTextColor(getResources().getColor(R.color.color_blue));
                    } else {
                        // Opens the first parent so that the child list is not empty.
                        mParentList.performItemClick(null, 0, 0);
                    }
                }
                super.onPostExecute(resultArray);
            }
            
            // Exact match of a child against the stored value: type 1 is TYPE_INDUSTRY and
            // compares industry codes, the qxb types compare getCode with a null-tolerant equals,
            // and any other type compares toString.
            boolean isItemMatch(TreeNode item, String str, int type) {
                if (type == 1) {
                    return str.equals(((IndustryList.IndustryInfo) item).getIndustryCode());
                }
                
                if (type == TYPE_QXB_REGION || type == TYPE_QXB_INDUSTRY) {
                    return TextUtils.equals(str, item.getCode());
                }
                
                return str.equals("" + item);
            }
            
            // Prefix match of a parent: for example, a value "1203" matches a node whose code is
            // "12". An empty code is a prefix of every value.
            boolean isValueMatch(TreeNode item, String fullValueStr, int type) {
                CardUtils.error("ChooseDoubleItemDialogFragment", "value=" + fullValueStr +
                        "  item.getCode()=" + item.getCode() + " " + item);
                if (type == 1) {
                    return fullValueStr.startsWith(((IndustryList.IndustryInfo) item).getIndustryCode());
                }
                
                if (type == TYPE_QXB_REGION) {
                    // && binds tighter than ||, so the result is either (both non-empty and
                    // prefix) or (both empty).
                    return !TextUtils.isEmpty(fullValueStr) && !TextUtils.isEmpty(item.getCode()) && 
                            fullValueStr.startsWith(item.getCode()) 
                            || TextUtils.isEmpty(fullValueStr) && TextUtils.isEmpty(item.getCode());
                } else if (type == TYPE_QXB_INDUSTRY) {
                    return !TextUtils.isEmpty(fullValueStr) && !TextUtils.isEmpty(item.getCode()) && 
                            fullValueStr.startsWith(item.getCode()) 
                            || TextUtils.isEmpty(fullValueStr) && TextUtils.isEmpty(item.getCode());
                }
                
                // Regions compare by the node's toString, so the stored value must begin with the
                // parent's displayed text.
                return fullValueStr.startsWith("" + item);
            }
            
        }.execute();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (parent.getId() == R.id.lv_province) {
            // The choose-all row reports select-all and dismisses, and the code below still
            // refills the child list.
            if (chooseStyle == STYLE_CHOOSE_ALL_LEFT && position == 0) {
                FragmentActivity activity = getActivity();
                if (activity instanceof ChooseItemListener) {
                    ((ChooseItemListener) activity).onBackSelectedAll(type);
                }
                dismissOrRemove();
            }
            // A new parent replaces the child rows and clears any checked child.
            mChildAdapter.clear();
            CardUtils.info("ChooseDoubleItemDialogFragment", "onItemClick mParentAdapter.getItem(pos)=" + mParentAdapter.getItem(position));
            mChildAdapter.addAllIfNotNull(((TreeNode) mParentAdapter.getItem(position)).getChildren());
            mChildAdapter.notifyDataSetChanged();
            mChildList.clearChoices();
        } else {
            // The parent is whichever row is checked. getItemAtPosition returns null for a
            // negative position, so the listener gets a null parent when no row is checked.
            TreeNode parentItem = (TreeNode) mParentList
                    .getItemAtPosition(mParentList.getCheckedItemPosition());
            TreeNode childItem = (TreeNode) mChildList.getItemAtPosition(position);
            // Resets the choose-all bar colour, because a specific child is now the choice.
            tv_chooseall.setTextColor(getResources().getColor(R.color.color_black));
            FragmentActivity activity = getActivity();
            if (activity instanceof ChooseItemListener) {
                ((ChooseItemListener) activity).onItemSelected(type, parentItem,
                        childItem);
            }
            dismissOrRemove();
        }
    }
    
    /**
     * Returns the industry tree, with "all" rows added in STYLE_CHOOSE_ALL_LEFT, or null when
     * neither source gives a list.
     */
    private TreeNode[] loadIndustry() {
        IndustryList list;
        try {
            list = CCEUtils.getIndustryListJson(getActivity());
            CardUtils.debug("ChooseDoubleItemDialogFragment", "loadIndustry list = " + list);
            // The list from CCEUtils is used only when it is present, its code is 0 and it has
            // an industry list; otherwise, or on any exception, the local copy is loaded.
            if (list == null || list.code != 0 || list.getIndustryList() == null) {
                list = IndustryLoader.loadIndustryFromLocal(getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = IndustryLoader.loadIndustryFromLocal(getActivity());
        }

        // A null list returns null, so mIndustryArray stays null and the next opening retries.
        if (list != null) {
            TreeNode[] nodes = list.getIndustryList();

            // Records which form is being cached, so that onCreate can drop it when the style
            // changes.
            if (chooseStyle != STYLE_CHOOSE_ALL_LEFT) {
                industry_with_all = false;
                return nodes;
            } else {
                // prepend an "all" entry to the list and to every group
                industry_with_all = true;
                // Example: groups A (code "10", 3 children) and B (2 children) give 3 top rows:
                // all, A' with 4 children and B' with 3 children.
                List<TreeNode> nodesList = new ArrayList<TreeNode>();
                IndustryList.IndustryName allName = IndustryLoader.loadIndustryNameFromLocal(getActivity());
                IndustryList.IndustryInfo allNode = new IndustryList.IndustryInfo(null);
                allNode.display_name = allName;
                // A fresh ShortUuid code for the top "all" row; this row is never opened, because
                // clicking row 0 reports select-all.
                allNode.industry_code = ShortUuid.gen();
                nodesList.add(allNode);
                for (TreeNode node : nodes) {
                    IndustryList.IndustryInfo ii = (IndustryList.IndustryInfo) node;
                    List<IndustryList.IndustryInfo> subnodesList = new ArrayList<IndustryList.IndustryInfo>();
                    // The group's own "all" child carries the group's code, so choosing it reports
                    // the whole group.
                    IndustryList.IndustryInfo node1 = new IndustryList.IndustryInfo(null);
                    node1.display_name = allName;
                    node1.industry_code = ii.industry_code;
                    subnodesList.add(node1);
                    for (IndustryList.IndustryInfo node2 : ii.children) {
                        subnodesList.add(node2);
                    }
                    int onode_len = subnodesList.size();
                    IndustryList.IndustryInfo new_node = new IndustryList.IndustryInfo(null);
                    new_node.display_name = ii.display_name;
                    new_node.industry_code = ii.industry_code;
                    // Builds a new group node, leaving the nodes from the loaded list unchanged.
                    new_node.children = subnodesList
                            .toArray(new IndustryList.IndustryInfo[onode_len]);
                    nodesList.add(new_node);
                }

                return nodesList.toArray(new IndustryList.IndustryInfo[nodesList
                        .size()]);
            }
        }
        return null;
    }
    
    /**
     * Parses the bundled qxb_industry.json asset; the result is cached in mQxbIndustryArray.
     */
    private TreeNode[] loadQxbIndustry() {
        return IndustryItem.parse(CardUtils.loadAssetData(getActivity(), "qxb_industry.json"));
    }
    
    /**
     * Parses the bundled qxb_region.json asset; the result is cached in mQxbRegionArray.
     */
    private TreeNode[] loadQxbRegion() {
        return RegionItem.parse(CardUtils.loadAssetData(getActivity(), "qxb_region.json"));
    }
    
    /**
     * The choose-all bar; onCreateView hides it unless the style is STYLE_CHOOSE_ALL_TOP.
     */
    private TextView tv_chooseall;
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_chooseall) {
            FragmentActivity activity = getActivity();
            // Checks row 0 and shows its children before the listener is told that everything was
            // chosen.
            mParentList.performItemClick(null, 0, 0);
            mParentList.setSelection(0);
            // Blue marks "all" as the chosen state, the counterpart of the black set on a child
            // click.
            tv_chooseall.setTextColor(getResources().getColor(R.color.color_blue));
            if (activity instanceof ChooseItemListener) {
                ((ChooseItemListener) activity).onBackSelectedAll(type);
            }
            dismissOrRemove();
        }
    }
}
