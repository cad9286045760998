/*
 * Builds and drives a right-hand drawer menu whose contents switch by mode between a client-filter
 * list, a task panel, a business-activity panel, and nested subordinate or department pickers. The
 * filter list is a ListView whose fixed rows are all header views: a title header, built-in
 * filters with negative ids, saved custom filters, two more built-ins and a separator. Loaded tags
 * fill the adapter beneath them. setMenuMode is the entry point: it cancels running loads, shows
 * the panel for the mode and, for mode 1, starts the tag and client-count loads and checks the
 * current filter. Row and item clicks either report a choice to the TagSelectListener passed to
 * setMenuMode or open a picker, and backOrClosePanel and restorePanel return from a picker to the
 * panel for the stored mode. Header views are kept in headerViews so counts can be written into
 * them and they can be removed when the list is rebuilt.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.AdvancedSearchActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.CardBitmapUtil;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.ClientNumStore;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import app.util.FilterManager;
import com.pelrofen.camcard.sales.api.ClientListNum;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.TagInfo;
import eventlog.EventLogger;
import com.pelrofen.view.ProgressWheel;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class RightMenuFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Five panels that the mode code switches between; every branch that changes them shows
     * exactly one and hides the other four.
     */
    private View tagFilterPanel;
    private View businessActivityPanel;
    private View taskPanel;
    private View subordinatePanel;
    private View departmentPanel;
    /**
     * Task-panel items (three) and business-panel items (four); onClick and setMenuMode keep at
     * most one of each group checked.
     */
    CheckedTextView myTaskItem;
    CheckedTextView myDistributionItem;
    CheckedTextView mySubordinateTaskItem;
    CheckedTextView allBusinessItem;
    CheckedTextView myBusinessItem;
    CheckedTextView mySubordinateBusinessItem;
    CheckedTextView departmentBusinessItem;
    
    
    private ListView tagList;

    /**
     * Backing list for tagAdapter; loadTagList empties it before each new load.
     */
    ArrayList tagItems = new ArrayList();
    ArrayAdapter tagAdapter;
    

    ProgressWheel progressWheel;
    /**
     * Progress view found inside the separator header; stays null until addTagHeaders has run.
     */
    View loadingView = null;
    private FilterManager filterManager = null;

    TagSelectListener selectListener;
    /**
     * Load tasks are kept so setMenuMode can cancel one that is still running.
     */
    private TagListLoadTask tagLoadTask = null;
    private ClientNumLoadTask clientNumLoadTask = null;
    
    /**
     * Every view added as a list header, in the same order as it was added to tagList, so index i
     * here is list position i for header rows (0 is the title header).
     */
    private ArrayList headerViews = new ArrayList();
    
    /**
     * Last mode passed to setMenuMode, -1 before the first call; backOrClosePanel and restorePanel
     * read it to pick the panel to return to.
     */
    private int menuMode = -1;
    private long selectedTagId = -1;

    /**
     * Start time in epoch milliseconds of the last client-count load; 0 means the first call to
     * loadClientNums always starts one.
     */
    private long lastClientNumLoadTime = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addTagHeaders reads filters from this manager, so it must be set before onCreateView
        // runs, which the fragment lifecycle ensures.
        filterManager = FilterManager.getInstance(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View content = inflater.inflate(R.layout.fragment_main_right_drawer, null);
        
        myTaskItem = (CheckedTextView) content.findViewById(R.id.my_task_item);
        myTaskItem.setOnClickListener(this);
        
        myDistributionItem = (CheckedTextView) content.findViewById(R.id.my_distribution_item);
        myDistributionItem.setOnClickListener(this);
        
        mySubordinateTaskItem = (CheckedTextView) content.findViewById(R.id.my_subordinate_task_item);
        mySubordinateTaskItem.setOnClickListener(this);
        
       allBusinessItem = (CheckedTextView) content.findViewById(R.id.all_business_item);
       allBusinessItem.setOnClickListener(this);
        
       myBusinessItem = (CheckedTextView) content.findViewById(R.id.my_business_item);
       myBusinessItem.setOnClickListener(this);
       
       mySubordinateBusinessItem = (CheckedTextView) content.findViewById(R.id.my_subordinate_business_item);
       mySubordinateBusinessItem.setOnClickListener(this);
       
       departmentBusinessItem = (CheckedTextView) content.findViewById(R.id.department_business_item);
       departmentBusinessItem.setOnClickListener(this);
       
        businessActivityPanel = content.findViewById(R.id.business_activity_panel_layout);
        taskPanel = content.findViewById(R.id.task_panel_layout);
        tagFilterPanel = content.findViewById(R.id.panel_tags_filt);
        subordinatePanel = content.findViewById(R.id.panel_choose_subordinate);
        departmentPanel = content.findViewById(R.id.panel_choose_department);
    	
        tagList = (ListView) content.findViewById(R.id.tag_list);
        // Single choice lets checkFilterById highlight exactly one row with setItemChecked.
        tagList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        tagList.setOnItemClickListener(this);
        
        tagAdapter = new TagListAdapter(this, getActivity(), R.layout.tag_list_item, R.id.textView1, tagItems);
        
        // Headers go in before the adapter is set; resetTagList keeps this order by detaching the
        // adapter, re-adding headers and reattaching it.
        addTagHeaders(tagList);

        tagList.setAdapter(tagAdapter);

        return content;
    }
    

    
	private void addTagHeaders(ListView listView) {
		// Cleared so a rebuild through resetTagList does not keep views that were already removed
		// from the list.
		headerViews.clear();

        View header = View.inflate(getActivity(), R.layout.company_right_header, null);
        progressWheel = (ProgressWheel) header.findViewById(R.id.progress_load_client_num);
        progressWheel.setVisibility(View.GONE);
        
		View managerView = header.findViewById(R.id.tv_filter_manage);
		managerView.setOnClickListener(new FilterManageClickListener(this));
		// Not selectable and with no data, so clicks on the title row are ignored and
		// getItemAtPosition(0) yields null.
		listView.addHeaderView(header, null, false);
		headerViews.add(header);
        
        ArrayList filters = filterManager.getFilters();
        
        // Filters "0", "1" and "3" are shown as built-in entries, not as custom filters
        ArrayList customFilters = new ArrayList();
        for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
            FilterInfo filterInfo = (FilterInfo) iterator.next();
            // For example, filters with ids "0", "2", "3" and "5" leave only "2" and "5" as custom
            // rows.
            if (!filterInfo.id.equals("0") && !filterInfo.id.equals("1") && !filterInfo.id.equals("3")) {
                customFilters.add(filterInfo);
            }
        }
        
        // Built-in entries use negative ids: -1 all, -2 mine, -3 shared, -4 subordinates, -5 advanced search
        TagInfo allFilter = new TagInfo(getString(R.string.label_client_of_all), -1);
        View allFilterView = createTagView(listView, allFilter);
        headerViews.add(allFilterView);
        TagInfo myFilter = new TagInfo(getString(R.string.label_client_of_mine), -2);
        headerViews.add(createTagView(listView, myFilter));
        TagInfo otherFilter = new TagInfo(getString(R.string.label_client_of_share), -3);
        headerViews.add(createTagView(listView, otherFilter));

        // Custom filters sit right after the shared row at position 3, so the first one is at
        // position 4, which checkFilterById relies on.
        for (Iterator iterator = customFilters.iterator(); iterator.hasNext();) {
        	FilterInfo info = (FilterInfo) iterator.next();
            headerViews.add(createFilterView(listView, info));
        }
        
        TagInfo subordiante = new TagInfo(getString(R.string.label_client_of_subordiante), -4);
        headerViews.add(createTagView(listView, subordiante));
        TagInfo advSearch = new TagInfo(getString(R.string.label_advance_search), -5);
        headerViews.add(createTagView(listView, advSearch));
        
        View tagSeparator = View.inflate(getActivity(), R.layout.tag_list_separator, null);
        TextView manageTagText = (TextView) tagSeparator.findViewById(R.id.tv_tag_manage);
        
        loadingView = tagSeparator.findViewById(R.id.pb_loading);
        
        
        
        getActivity().getApplicationContext();
        boolean canEditTags = false;
        // With no permission object canEditTags stays false and the tag-manage link is hidden.
        Permission permission = MainApplication.getPermission();
        if(permission != null) {
        	canEditTags = CardBitmapUtil.canManageTags(permission);
        }
        
        if(canEditTags) {
        	manageTagText.setVisibility(View.VISIBLE);
        	manageTagText.setOnClickListener(new TagManageClickListener(this));
        } else {
        	manageTagText.setVisibility(View.GONE);
        }
        
        // The separator is the last header and is not selectable; loaded tags from the adapter
        // follow it.
        listView.addHeaderView(tagSeparator, null, false);
        headerViews.add(tagSeparator);
        
	}
	
	
	/**
	 * Adds a selectable header whose data object is the FilterInfo, so onItemClick gets it back
	 * from getItemAtPosition and routes it to onFilterSelected.
	 */
	private View createFilterView(ListView listView, FilterInfo info) {
		View tagView = View.inflate(getActivity(), R.layout.tag_list_item, null);
		TextView textView = ((TextView) tagView.findViewById(R.id.textView1));
		textView.setText(info.name);
		
		listView.addHeaderView(tagView, info, true);
		return tagView;
	}




	private View createTagView(ListView listView, TagInfo info) {
		// Ids -1, -2 and -3 use the layout that carries a client-count view; every other id uses
		// the plain item layout.
		int layoutId = R.layout.tag_list_item;
		if(info.getId() == -1 || info.getId() == -2 || info.getId() == -3) {
			layoutId = R.layout.tag_list_num_item;
		}
		
		View tagView = View.inflate(getActivity(), layoutId, null);
		
		// Storing the id under this key is how updateClientNums later finds the three counted rows
		// among all headers.
		tagView.setTag(R.id.type_filt_all, Long.valueOf(info.getId()));
		
		TextView textView = ((TextView) tagView.findViewById(R.id.textView1));
		textView.setText(info.toString());
		
		 // Ids -4 and -5 open another screen or panel, so they get a trailing arrow; the counted
		 // rows start with their count hidden until updateClientNums has numbers.
		 if(info.getId() == -4 || info.getId() == -5) {
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow, 0);
		} else if(info.getId() == -1 || info.getId() == -2 || info.getId() == -3) {
			TextView tv = (TextView) (tagView.findViewById(R.id.tv_client_list_num));
			tv.setVisibility(View.GONE);
		}
		
		// The TagInfo is the row's data object, which onItemClick reads back to decide what the
		// click does.
		listView.addHeaderView(tagView, info, true);
		return tagView;
	}
	
	
	

	public final void checkFilterById(String queryTag) {
		// Rows 1-3 hold the built-in filters, custom filters start at row 4
		int row;
		// Examples: "0" checks row 1 and "3" checks row 3; for "7" with custom filters "2" and "7"
		// at rows 4 and 5, the loop checks row 5 and returns.
		if(queryTag.equals("0")) {
			row = 1;
		} else if(queryTag.equals("1")) {
			row = 2;
		} else if(!queryTag.equals("3")) {
			// The bound also covers the subordinate, advanced-search and separator rows, but none
			// of them holds a FilterInfo, so they never match.
			for (row = 4; row < headerViews.size(); row++) {
				Object item = tagList.getItemAtPosition(row);
				if(item instanceof FilterInfo && ((FilterInfo) item).id.equals(queryTag)) {
					tagList.setItemChecked(row, true);
					tagList.getItemAtPosition(row);
					return;
				}
			}
			// An id that matches no custom filter falls back to row 1, the first built-in filter.
			row = 1;
		} else {
			row = 3;
		}
		
		
		tagList.setItemChecked(row, true);
		tagList.getItemAtPosition(row);
	}

	public final void handleBack(DrawerLayout drawerLayout) {
		// Back handling has no steps of its own; it uses the same logic as backOrClosePanel.
		backOrClosePanel(drawerLayout);
		
	}
	
	public final void backOrClosePanel(DrawerLayout drawerLayout) {
		// Only an open subordinate or department picker is backed out of, returning to the panel
		// for menuMode 1, 7 or 8; in any other state, including mode 9 or before setMenuMode,
		// drawerLayout.a() is called instead.
		if(subordinatePanel.getVisibility() == View.VISIBLE || departmentPanel.getVisibility() == View.VISIBLE) {
			if(menuMode == 1) {
				businessActivityPanel.setVisibility(View.GONE);
				taskPanel.setVisibility(View.GONE);
				subordinatePanel.setVisibility(View.GONE);
				departmentPanel.setVisibility(View.GONE);
				tagFilterPanel.setVisibility(View.VISIBLE);
			} else if(menuMode == 7) {
				taskPanel.setVisibility(View.VISIBLE);
				
				subordinatePanel.setVisibility(View.GONE);
				departmentPanel.setVisibility(View.GONE);
				tagFilterPanel.setVisibility(View.GONE);
				businessActivityPanel.setVisibility(View.GONE);
			} else if(menuMode == 8) {
				businessActivityPanel.setVisibility(View.VISIBLE);
				
				subordinatePanel.setVisibility(View.GONE);
				departmentPanel.setVisibility(View.GONE);
				tagFilterPanel.setVisibility(View.GONE);
				taskPanel.setVisibility(View.GONE);
			} else {
				drawerLayout.a();
			}
			
 
		} else {
			drawerLayout.a();
		}
		
	}
	
	public final void restorePanel() {
		// Same return-from-picker logic as backOrClosePanel but never touches the drawer; for mode
		// 9 or -1 the picker stays visible.
		if(subordinatePanel.getVisibility() == View.VISIBLE || departmentPanel.getVisibility() == View.VISIBLE) {
			if(menuMode == 1) {
				businessActivityPanel.setVisibility(View.GONE);
				taskPanel.setVisibility(View.GONE);
				subordinatePanel.setVisibility(View.GONE);
				departmentPanel.setVisibility(View.GONE);
				tagFilterPanel.setVisibility(View.VISIBLE);
			} else if(menuMode == 7) {
				taskPanel.setVisibility(View.VISIBLE);
				
				subordinatePanel.setVisibility(View.GONE);
				departmentPanel.setVisibility(View.GONE);
				tagFilterPanel.setVisibility(View.GONE);
				businessActivityPanel.setVisibility(View.GONE);
			} else if(menuMode == 8) {
				businessActivityPanel.setVisibility(View.VISIBLE);
				
				subordinatePanel.setVisibility(View.GONE);
				departmentPanel.setVisibility(View.GONE);
				tagFilterPanel.setVisibility(View.GONE);
				taskPanel.setVisibility(View.GONE);
			}  
		}
		
	}
	
	
	// Modes: 1 client list filters, 7 tasks, 8 business activities, 9 department list
	public final void setMenuMode(TagSelectListener selectListener, int mode) {
        // Only tasks in the RUNNING state are cancelled; a cancelled AsyncTask skips
        // onPostExecute, so a load begun for an earlier mode does not finish into this one.
        if (this.tagLoadTask != null && AsyncTask.Status.RUNNING == this.tagLoadTask.getStatus()) {
            this.tagLoadTask.cancel(true);
        }
        
        if (this.clientNumLoadTask != null && AsyncTask.Status.RUNNING == this.clientNumLoadTask.getStatus()) {
            this.clientNumLoadTask.cancel(true);
        }
        // Replaced on every call; onItemClick returns early while it is null, but onClick calls it
        // directly, so setMenuMode must run before the panel items are clicked.
        this.selectListener = selectListener;
		if(mode == 1) {
			businessActivityPanel.setVisibility(View.GONE);
			taskPanel.setVisibility(View.GONE);
			subordinatePanel.setVisibility(View.GONE);
			departmentPanel.setVisibility(View.GONE);
			tagFilterPanel.setVisibility(View.VISIBLE);
			// Mode 1 clears and reloads the tags, shows cached counts and maybe refreshes them,
			// then checks the row for the stored current filter id.
			loadTagList();
			loadClientNums();
			checkFilterById(CardBitmapUtil.getCurrentFilterId(getActivity()));
		} else if(mode == 7) {
			taskPanel.setVisibility(View.VISIBLE);
			subordinatePanel.setVisibility(View.GONE);
			departmentPanel.setVisibility(View.GONE);
			tagFilterPanel.setVisibility(View.GONE);
			businessActivityPanel.setVisibility(View.GONE);
			// Entering task mode always resets the selection to the first item.
			myTaskItem.setChecked(true);
			myDistributionItem.setChecked(false);
			mySubordinateTaskItem.setChecked(false);
		} else if(mode == 8) {
			businessActivityPanel.setVisibility(View.VISIBLE);
			subordinatePanel.setVisibility(View.GONE);
			departmentPanel.setVisibility(View.GONE);
			tagFilterPanel.setVisibility(View.GONE);
			taskPanel.setVisibility(View.GONE);
			
			// Entering business mode always resets the selection to the first item, the -1 record
			// filter in onClick.
			allBusinessItem.setChecked(true);
			myBusinessItem.setChecked(false);
			mySubordinateBusinessItem.setChecked(false);
			departmentBusinessItem.setChecked(false);
		} else if(mode == 9) {
			tagFilterPanel.setVisibility(View.GONE);
			subordinatePanel.setVisibility(View.GONE);
			taskPanel.setVisibility(View.GONE);
			businessActivityPanel.setVisibility(View.GONE);
			departmentPanel.setVisibility(View.VISIBLE);
			
			// Mode 9 shows only the department picker, asking it to select its first item; the
			// picked department goes to DepartmentSelectCallback.
			DepartmentSelectFragment fragment = new DepartmentSelectFragment();
			fragment.setDepartmentSelectListener(new DepartmentSelectCallback(this));
			Bundle args = new Bundle();
			args.putBoolean("EXTRA_SELECT_FIRST_ITEM", true);
			fragment.setArguments(args);
			
			m().a().b(R.id.department_content, fragment).b();
		}
		// Stored last and for any value; an unrecognised mode still cancels loads and replaces the
		// listener but changes no panel.
		this.menuMode = mode;
	}
	
	public final void loadTagList() {
		// Emptying the adapter first makes old tags vanish while the new list loads from
		// Const.DIR_LIST + "taglist.dat".
		tagItems.clear();
		tagAdapter.notifyDataSetChanged();
        this.tagLoadTask = new TagListLoadTask();
        this.tagLoadTask.execute(new String[]{Const.DIR_LIST + "taglist.dat"});
    }
	
	
	public final void resetTagList() {
		// Removes exactly the views that addTagHeaders recorded; addTagHeaders then clears
		// headerViews and fills it again in list order.
		for (Iterator iterator = headerViews.iterator(); iterator.hasNext();) {
			View headerView = (View) iterator.next();
			tagList.removeHeaderView(headerView);
		}
		tagList.setAdapter(null);
		addTagHeaders(tagList);
		tagList.setAdapter(tagAdapter);
	}



	@Override
	public void onItemClick(AdapterView parent, View view, int index, long id) {
		 // Only the tag list is handled; the index counts header rows, so it matches the positions
		 // used when headers were added.
		 if(parent.getId() == R.id.tag_list) {
			
			if(selectListener == null) {
				return;
			}
		
			// Header rows return the data object given to addHeaderView: TagInfo for built-ins,
			// FilterInfo for custom filters; null rows such as the title fall through both checks.
			Object item = tagList.getItemAtPosition(index);
			if(item instanceof TagInfo) {
				TagInfo info = (TagInfo) item;
				selectedTagId = info.getId();

				// -5 opens advanced search and -4 opens the subordinate picker in place; neither
				// calls the select listener here.
				if (selectedTagId == -5) {
					EventLogger.print(100014);
					final Intent intent = new Intent(getActivity(), AdvancedSearchActivity.class);
					startActivity(intent);
				} else if(selectedTagId == -4) {
					EventLogger.print(100012);
					
					businessActivityPanel.setVisibility(View.GONE);
					taskPanel.setVisibility(View.GONE);
					tagFilterPanel.setVisibility(View.GONE);
					departmentPanel.setVisibility(View.GONE);
					subordinatePanel.setVisibility(View.VISIBLE);
					StaffListFragment fragment = new StaffListFragment();
					Bundle args = new Bundle();
					args.putInt("EXTRA_TYPE", 1);
					fragment.setArguments(args);
					
					m().a().b(R.id.sub_content, fragment).b();
					
					fragment.setStaffSelectListener(new SubordinateListCallback(this));
					
				} else {
					// Event ids: 100010 for -2, 100011 for -3, and 100009 for -1 and for any other
					// id, such as adapter rows.
					int statId = 100009;
					if(info.getId() == -1) {
						statId = 100009;
					} else if(info.getId() == -2) {
						statId = 100010;
					} else if(info.getId() == -3) {
						statId = 100011;
					}
						
					EventLogger.print(statId);
					selectListener.onTagSelected(info);
				}
			} else if(item instanceof FilterInfo) {
				EventLogger.print(100013);
				
				FilterInfo filterInfo = (FilterInfo) item;
				CardUtils.log("RightMenuFragment", "info name-->" + filterInfo.name);
				selectListener.onFilterSelected(filterInfo);
			}
		}
	}
	 
    /**
     * Builds a JSON array string from the TagInfo list; a tag whose toJSONObject throws is left
     * out while the rest are still written, and an empty list gives "[]".
     */
    private static String tagInfosToJson(ArrayList tagInfos) {
    	JSONArray jsonArray = new JSONArray();
		
		for (Iterator iterator = tagInfos.iterator(); iterator.hasNext();) {
			TagInfo tagInfo = (TagInfo) iterator.next();
			try {
				jsonArray.put(tagInfo.toJSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return jsonArray.toString();
	}


	@Override
	public void onClick(View v) {
		// Direct filter items pass a TagInfo with a fixed id (-2 my task, -6 my distribution, -1
		// all records, -2 my records) and move the check mark; picker items only open a picker and
		// change no check marks here.
		int id = v.getId();
		if(id == R.id.my_task_item) {
			TagInfo myFilter = new TagInfo(getString(R.string.c_my_task), -2);
			selectListener.onTagSelected(myFilter);
			
			myTaskItem.setChecked(true);
			myDistributionItem.setChecked(false);
			mySubordinateTaskItem.setChecked(false);
		} else if(id == R.id.my_distribution_item) {
			TagInfo myFilter = new TagInfo(getString(R.string.c_my_distribution_task), -6);
			selectListener.onTagSelected(myFilter);
			
			myTaskItem.setChecked(false);
			myDistributionItem.setChecked(true);
			mySubordinateTaskItem.setChecked(false);
		} else if(id == R.id.my_subordinate_task_item) {
			businessActivityPanel.setVisibility(View.GONE);
			taskPanel.setVisibility(View.GONE);
			tagFilterPanel.setVisibility(View.GONE);
			departmentPanel.setVisibility(View.GONE);
			subordinatePanel.setVisibility(View.VISIBLE);
			StaffListFragment fragment = new StaffListFragment();
			Bundle args = new Bundle();
			args.putInt("EXTRA_TYPE", 1);
			// Select type 2 is used for subordinate tasks and 3 for subordinate business records;
			// each has its own callback.
			args.putInt("EXTRA_SELECT_TYPE", 2);
			fragment.setArguments(args);
			
			m().a().b(R.id.sub_content, fragment).b();
			
			fragment.setStaffSelectListener(new SubordinateTaskCallback(this));
		} else if(id == R.id.all_business_item) {
			TagInfo filter = new TagInfo(getString(R.string.c_all_record), -1);
			selectListener.onTagSelected(filter);
			
			allBusinessItem.setChecked(true);
			myBusinessItem.setChecked(false);
			mySubordinateBusinessItem.setChecked(false);
			departmentBusinessItem.setChecked(false);
		} else if(id == R.id.my_business_item) {
			TagInfo filter = new TagInfo(getString(R.string.c_my_record), -2);
			selectListener.onTagSelected(filter);
			
			allBusinessItem.setChecked(false);
			myBusinessItem.setChecked(true);
			mySubordinateBusinessItem.setChecked(false);
			departmentBusinessItem.setChecked(false);
		} else if(id == R.id.my_subordinate_business_item) {
			businessActivityPanel.setVisibility(View.GONE);
			taskPanel.setVisibility(View.GONE);
			tagFilterPanel.setVisibility(View.GONE);
			departmentPanel.setVisibility(View.GONE);
			subordinatePanel.setVisibility(View.VISIBLE);
			StaffListFragment fragment = new StaffListFragment();
			Bundle args = new Bundle();
			args.putInt("EXTRA_TYPE", 1);
			args.putInt("EXTRA_SELECT_TYPE", 3);
			fragment.setArguments(args);
			
			m().a().b(R.id.sub_content, fragment).b();
			
			fragment.setStaffSelectListener(new SubordinateBusinessCallback(this));
		} else if(id == R.id.department_business_item) {
			businessActivityPanel.setVisibility(View.GONE);
			taskPanel.setVisibility(View.GONE);
			tagFilterPanel.setVisibility(View.GONE);
			subordinatePanel.setVisibility(View.GONE);
			departmentPanel.setVisibility(View.VISIBLE);
			DepartmentSelectFragment fragment = new DepartmentSelectFragment();
			fragment.setDepartmentSelectListener(new DepartmentBusinessCallback(this));
			Bundle args = new Bundle();
			// Unlike mode 9, this department picker does not auto-select its first item and passes
			// EXTRA_IGNORE_DEFAULT.
			args.putBoolean("EXTRA_IGNORE_DEFAULT", true);
			args.putBoolean("EXTRA_SELECT_FIRST_ITEM", false);
			fragment.setArguments(args);
			
			m().a().b(R.id.department_content, fragment).b();
		}
	}
	 

	public final void loadClientNums() {
		// Cached counts are shown at once; a network refresh, when allowed, follows.
		ClientListNum  clientListNum = ClientNumStore.getClientListNum();
		
		if(clientListNum != null) {
			updateClientNums(clientListNum);
		} 
		if(!CardUtils.isNetworkAvailable(getActivity())) {
			return;
		}
		
		// Refresh the counts from the server at most every 30 seconds
		if((System.currentTimeMillis() - lastClientNumLoadTime) > 30 * 1000) {
			clientNumLoadTask = new ClientNumLoadTask();
			clientNumLoadTask.execute();
			lastClientNumLoadTime = System.currentTimeMillis();
		}
	}

	private void updateClientNums(ClientListNum clientListNum) {
		if (clientListNum != null && headerViews != null) {
			for (Iterator iterator = headerViews.iterator(); iterator.hasNext();) {
				View headerView = (View) iterator.next();
				Object obj = headerView.getTag(R.id.type_filt_all);
				if(obj != null) {
					long tag =  (Long) obj;
					if(tag == -1) {
						RightMenuFragment.setNumText(headerView, clientListNum.icansee);
					} else if(tag == -2) {
						RightMenuFragment.setNumText(headerView, clientListNum.icreate);
					} else if(tag == -3) {
						RightMenuFragment.setNumText(headerView, clientListNum.shared2me);
					}
				}
			}
		}
		
		
    }
	
	/**
	 * Zero or negative counts hide the badge; for example 12 shows the text "12".
	 */
	private static void setNumText(View headerView, int num) {
		if(num > 0) {
			TextView tv = (TextView) (headerView.findViewById(R.id.tv_client_list_num));
			tv.setVisibility(View.VISIBLE);
			tv.setText(""+num);
		} else {
			headerView.findViewById(R.id.tv_client_list_num).setVisibility(View.GONE);
		}
	}

}
