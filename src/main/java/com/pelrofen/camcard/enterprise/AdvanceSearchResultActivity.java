/*
 * Shows the results of an advanced search in a people list and lets the user save that search as a
 * named custom filter or remove the one just saved. The search key from the intent is kept so it
 * can be stored with a new filter. Menu items switch between add and remove as filters are saved
 * or dropped, and a flag records whether a filter is still saved when the screen closes, so the
 * main screen's header is marked for reload.
 */
package com.pelrofen.camcard.enterprise;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.enterprise.fragments.PeoPleListFragment;
import com.pelrofen.camcard.enterprise.util.FilterInfo;

import java.util.List;

import app.res.DialogHelper;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.FilterManager;
import eventlog.EventLogger;

/**
 *  高级搜索结果页面
 */
public class AdvanceSearchResultActivity extends ActionBarActivity {
	private PeoPleListFragment fragment = null;
	private String searchKey = null;
	/**
	 * True only while a filter added here is still in place; removing it sets this back to false.
	 */
	private boolean filterChanged = false;
	private MenuItem zdyFilterMenuItem;
	private MenuItem cancelZdyFilterMenuItem;
	/**
	 * Name of the filter saved here; removal matches on it.
	 */
	private String currentFilterName = null;
	
	@Override
	protected boolean useNewToolBar() {
		return true;
	}

	@Override
	protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
		return EdgeToEdgeManager.BarStyle.WHITE;
	}

	@Override
	protected EdgeToEdgeManager.BarStyle getNavigationBarStyle() {
		return EdgeToEdgeManager.BarStyle.WHITE;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.empty_content );
		fragment = new PeoPleListFragment();
		Intent intent = getIntent();
		// Reuses the incoming extras, or a fresh bundle when there are none, then adds the list
		// type and flags before passing it to the fragment.
		Bundle b = null;
		if (intent != null) {
			b = intent.getExtras();
			searchKey = intent.getStringExtra("EXTRA_SEARCH_KEY");
		}
		if (b == null) {
			b = new Bundle();
		}
		b.putInt("EXTRA_TYPE", CacheLoader.TYPE_ADVANCE_SEARCH);
		b.putBoolean("EXTRA_IS_SELECT_CARD", true);
		b.putBoolean("EXTRA_IS_SHOW_CARD_COUNT", true);
		fragment.setArguments( b );
		getSupportFragmentManager().beginTransaction().replace( R.id.content_fragment, fragment ).commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.advanced_search_result_menu, menu);
		// Both items are cached here and toggled after add and remove, so those actions need the
		// menu to have been created first.
		zdyFilterMenuItem = menu.findItem(R.id.menu_set_zdy_filter);
		cancelZdyFilterMenuItem = menu.findItem(R.id.menu_cancel_zdy_filter);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// If a filter was added and then removed, the flag is false and no reload is asked for.
		if (filterChanged) {
			MainFrameActivity.mNeedReloadHeaderView = true;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.menu_set_zdy_filter) {
			SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
			// The hint dialog shows only on the first save; the flag is written before the dialog
			// appears, so it never shows again even if the dialog is left undone.
			boolean isFirst = shp.getBoolean("IS_FIRST_SET_ZDY_FILTER", true);
			if (isFirst) {
				shp.edit().putBoolean("IS_FIRST_SET_ZDY_FILTER", false).commit();
				new DialogHelper.AlertDialogBuilder(this)
				.setMessage("\n" + getString(R.string.ccb1_6_24))
				.setCancelable(false)
				.setPositiveButton(R.string.mycard_first_time_iknow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showFilterNameDialog();
					}
				
				
				}).create().show();
			} else {
				showFilterNameDialog();
			}
		} else if (itemId == R.id.menu_cancel_zdy_filter) {
			removeZdyFilter();
		}
		// Always passes on to the base class, including after the actions handled here.
		return super.onOptionsItemSelected(item);
	}
	
	private void showFilterNameDialog() {
		final EditText editText = new EditText(this);
		editText.setSingleLine();
		editText.setBackgroundResource(R.drawable.global_edittext_bg_corp);
		editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		DialogHelper dialog = new DialogHelper.AlertDialogBuilder(this).setTitle(R.string.ccb1_6_25).setView(editText)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String filterName = editText.getText().toString().trim();
					boolean succ = addZdyFilter(filterName);
					if (succ) {
						dialog.dismiss();
					}
				}
			}).setNegativeButton(R.string.button_cancel, null).create();
		// Keeps the dialog open on OK so an empty or rejected name can be retyped; it closes only
		// when the add succeeds.
		dialog.setButtonDismiss(DialogInterface.BUTTON_POSITIVE, false);
		dialog.show();
		// Focus and keyboard are requested 200 ms later, after the dialog has had time to appear.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();
				CCEUtils.showSoftKeyBoard(AdvanceSearchResultActivity.this, editText);
			}
		}, 200);
	}
	
	//添加自定义筛选条件
	private boolean addZdyFilter(String filterName) {
		// Saves the name together with the search key read from the intent.
		boolean success = CCEUtils.addNewZDYFilter(AdvanceSearchResultActivity.this, filterName, searchKey);
		if (success) {
			// The filter count logged here and after removal is the list size minus three, taken
			// after the change.
			int filterCount = FilterManager.getInstance(this).getFilterInfo().size() - 3;
			EventLogger.printValue(100019, filterCount);
			zdyFilterMenuItem.setVisible(false);
			cancelZdyFilterMenuItem.setVisible(true);
			currentFilterName = filterName;
			filterChanged = true;
		}
		return success;
	}
	
	//移除自定义筛选条件
	private void removeZdyFilter() {
		FilterManager filterManager = FilterManager.getInstance( this );
		List<FilterInfo> filterList = filterManager.getFilterInfo();
		// Removes only the first filter whose name matches the saved one; if none matches, nothing
		// is removed but the commit and toast still run.
		for (FilterInfo filter : filterList) {
			if (filter.name != null && filter.name.equals(currentFilterName)) {
				filterManager.remove(filter);
				break;
			}
		}
		filterManager.commit();
		Toast.makeText(this, R.string.ccb1_6_29, Toast.LENGTH_LONG).show();
		zdyFilterMenuItem.setVisible(true);
		cancelZdyFilterMenuItem.setVisible(false);
		int filterCount = FilterManager.getInstance(this).getFilterInfo().size() - 3;
		EventLogger.printValue(100019, filterCount);
		filterChanged = false;
	}
}
