/*
 * Hosts one filter-settings fragment chosen by an integer type from the launch intent, and closes
 * itself when a SelectionDoneEvent is posted on the default EventBus. onCreate registers for
 * events before choosing the fragment and onDestroy unregisters, so the subscription lasts as long
 * as the activity.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.os.Bundle;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.fragments.filter.FilterBusinessRecordFragment;
import com.pelrofen.camcard.enterprise.fragments.filter.FilterCardsFragment;
import com.pelrofen.camcard.enterprise.fragments.filter.FilterDepartmentFragment;
import com.pelrofen.camcard.enterprise.fragments.filter.FilterTasksFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.cardholder.SelectionDoneEvent;

public class BaseFilterSettingActivity extends ActionBarActivity {
    
    public static final String EXTRA_CURRENT_FILTER_TYPE = "EXTRA_CURRENT_FILTER_TYPE";

	/**
	 * Runs on the main thread, so finish() is called from the UI thread; the destroyed check skips
	 * a page that is already torn down.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onClosePageEvent(SelectionDoneEvent event){
		if(event != null && !CardUtils.isActivityDestroyed(this)){
			finish();
		}
	}

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
        
        setContentView(R.layout.ac_base_filter_setting);
        
        Intent intent = getIntent();
        // Stays -1 only when there is no intent, which matches no branch and leaves the container
        // empty; an intent without the extra yields 1, the cards filter.
        int filterType = -1;
        if (intent != null) {
        	filterType = intent.getIntExtra(EXTRA_CURRENT_FILTER_TYPE, 1);
        }
        
        if (getSupportFragmentManager() != null) {
        	if (filterType == 1) {
        		getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.base_filter_setting_container, new FilterCardsFragment())
                .commit();
        	} else if (filterType == 7) {
        		getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.base_filter_setting_container, new FilterTasksFragment())
                .commit();
        	} else if (filterType == 8) {
	            getSupportFragmentManager()
	                .beginTransaction()
	                .replace(R.id.base_filter_setting_container, new FilterBusinessRecordFragment())
	                .commit();
        	} else if (filterType == 9) {
				// Only type 9 passes arguments: the department list is told not to preselect its
				// first item and is given TYPE_FROM_COLLEAGUE, and the title is set to match.
				Bundle arg = new Bundle();
				FilterDepartmentFragment fragment = new FilterDepartmentFragment();
				arg.putBoolean("EXTRA_SELECT_FIRST_ITEM", false);
				arg.putInt("EXTRA_TYPE", FilterDepartmentFragment.TYPE_FROM_COLLEAGUE);
				fragment.setArguments(arg);
	            setTitle(R.string.c_filter_by_department);
	            getSupportFragmentManager()
	                .beginTransaction()
	                .replace(R.id.base_filter_setting_container, fragment)
	                .commit();
	        }
        }

    }

	@Override
	protected void onDestroy() {
		// Pairs with the register call in onCreate; without it the bus would keep a reference to
		// this finished activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
