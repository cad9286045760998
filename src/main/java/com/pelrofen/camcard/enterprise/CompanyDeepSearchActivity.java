/*
 * Runs an online company search for a keyword passed in the intent, limited to one region that is
 * either guessed from the keyword or picked in a chooser fragment. When the user taps search, it
 * either replays the state stored for that region code or starts a worker thread that submits the
 * search and polls its job. Meanwhile a Timer counts down 30 seconds. The worker and the timer
 * both report back only through handler messages, and these update the list, the empty-state text,
 * toasts or dialogs on the main thread. The fields searching, jobId and searchCache are shared by
 * the main, worker and timer threads.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import listener.OnItemSelectedListener;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.fragments.SingleChooseDialogFragment;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.tianshu.enterpriseinfo.CheckSearchResult;
import com.pelrofen.tianshu.enterpriseinfo.OnlineSearchResult;
import com.pelrofen.tianshu.enterpriseinfo.RegionItem;

import app.res.DialogHelper;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import connection.api.TreeNode;
import enterprise.search.EnterpriseSearchApi;
import eventlog.EventLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CompanyDeepSearchActivity extends ActionBarActivity implements
		OnItemSelectedListener, View.OnClickListener {

    /**
     * Shows the chosen region's name; tapping it toggles the region chooser.
     */
    private TextView provinceView;

    /**
     * Taken from the region's code, or from its area_code when code is empty. It is null until
     * detectRegion or the chooser sets it, and search refuses to start while it is empty. It is
     * also the key into searchCache.
     */
    private String regionCode = null;

    /**
     * Fragment currently shown in the chooser panel, or null while the panel is hidden;
     * hideChooser returns and clears it.
     */
    private Fragment currentFragment = null;

    /**
     * Created on the first tap and afterwards only shown or hidden, so the same instance is
     * reused.
     */
    private Fragment chooserFragment = null;

    /**
     * Container for the chooser; made visible when the chooser is shown and set GONE by
     * hideChooser.
     */
    private View chooserPanel;

    /**
     * Required intent extra; onCreate finishes immediately when it is empty. It is sent with the
     * search and scanned for region names.
     */
    private String keyword;

    private TextView keywordView;

    /**
     * Shared empty-state text, switched between the "searching" and "no result yet" messages by
     * the handler and onClick.
     */
    private TextView noResultView;

    private ListView resultList;

    /**
     * Backing list of the adapter; both the handler and cached replays clear it, refill it, then
     * notify the adapter.
     */
    private List<CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo> results = new ArrayList<>();

    private CompanyAdapter adapter;

    /**
     * Last known search state per region code. It is written by the worker and timer threads and
     * read on the main thread, always inside synchronized(searchCache). Nothing here removes
     * entries, so once a region has a state, search for that region only replays it.
     */
    private HashMap<String, CachedSearchState> searchCache = new HashMap<String, CachedSearchState>();

    /**
     * Builds the company URL from the item id, the profile key and the keyword, tagged
     * "onlineSearch", and hands it to CCEUtils to open.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo item = (CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo)parent.getItemAtPosition(position);
            String companyUrl = EnterpriseSearchApi.getInstance().getCompanyUrl(item.id, CardUtils.getProfileKey(CompanyDeepSearchActivity.this), "onlineSearch", keyword);
            CCEUtils.go2ViewCompany(CompanyDeepSearchActivity.this, companyUrl);
        }
    };

    /**
     * Modal countdown dialog, rebuilt for each search by showProgressDialog and dismissed by
     * cancelSearch.
     */
    private DialogHelper progressDialog;

    /**
     * Lives inside the current progress dialog and is reassigned each time the dialog is built.
     */
    private TextView countDownView;

    /**
     * Set to 30000 at start and reduced by 1000 on each timer tick; for example, 27000 displays as
     * "27s".
     */
    private long countDownMillis = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs it. The activity
     * is constructed on the main thread, so every case below runs on the UI thread and may touch
     * views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Every case except the tick 257 first calls cancelSearch, so the countdown and the
            // poll loop stop before the UI changes.
            switch (msg.what){
                // online search failed
                case 258:
                    cancelSearch();
                    Toast.makeText(CompanyDeepSearchActivity.this, R.string.cc_661_deep_search_server_error, Toast.LENGTH_SHORT).show();
                    break;
                // check search found nothing
                case 263:
                    cancelSearch();
                    Toast.makeText(CompanyDeepSearchActivity.this, R.string.cc_661_deep_search_no_result, Toast.LENGTH_SHORT).show();
                    resultList.setVisibility(View.GONE);
                    noResultView.setVisibility(View.GONE);
                    break;
                // companies found
                case 261:
                    // Set before anything else so that a later finishWithResult returns RESULT_OK.
                    hasResult = true;
                    cancelSearch();
                    // msg.obj is the items array posted by SearchTask. When it is null the
                    // previous list is kept, but the list is still made visible.
                    CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo[] companies = (CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo[]) msg.obj;
                    if (companies != null) {
                        results.clear();
                        for (CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo company : companies) {
                            results.add(company);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    resultList.setVisibility(View.VISIBLE);
                    noResultView.setVisibility(View.GONE);
                    break;
                // a search is already in progress on the server
                case 259:
                    cancelSearch();
                    // The boxed situation from the in-progress response. 200 shows the no-result
                    // toast; 201 marks a result and closes the activity with RESULT_OK; any other
                    // value shows the "searching" text.
                    int situation = (int) msg.obj;
                    if (situation == 200) {
                        Toast.makeText(CompanyDeepSearchActivity.this, R.string.cc_661_deep_search_no_result, Toast.LENGTH_SHORT).show();
                        resultList.setVisibility(View.GONE);
                        noResultView.setVisibility(View.GONE);
                    } else if (situation == 201) {
                        hasResult = true;
                        finishWithResult();
                    } else {
                        resultList.setVisibility(View.GONE);
                        noResultView.setText(R.string.cc_661_deep_search_ing);
                        noResultView.setVisibility(View.VISIBLE);
                    }
                    break;
                // count down ran out
                case 264:
                    cancelSearch();
                    resultList.setVisibility(View.GONE);
                    noResultView.setText(R.string.cc_661_deep_search_no_result_temp);
                    noResultView.setVisibility(View.VISIBLE);
                    break;
                // daily limit reached
                case 260:
                    cancelSearch();
                    showLimitDialog();
                    break;
                // count down tick
                case 257:
                    // Integer division gives whole seconds.
                    countDownView.setText(countDownMillis / 1000 + "s");
                    break;
                // check search reported an error
                case 262:
                    cancelSearch();
                    Toast.makeText(CompanyDeepSearchActivity.this, R.string.cc_661_deep_search_server_error, Toast.LENGTH_SHORT).show();
                    resultList.setVisibility(View.GONE);
                    noResultView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Clearing searching makes the SearchTask loop return at its next one-second check. The null
     * checks let this run before any search has started, which onDestroy relies on. Calling it
     * twice is harmless.
     */
    private void cancelSearch(){
        searching = false;
        jobId = null;
        if (timer != null){
            timer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    };

    /**
     * A new Timer is created per search; it is cancelled by cancelSearch or by its own task when
     * the count reaches zero.
     */
    private Timer timer;

    /**
     * Set when companies arrive or the server reports situation 201; finishWithResult reads it.
     */
    private boolean hasResult = false;

    /**
     * The keyword check comes before setContentView, so an empty extra closes the screen without
     * inflating it. Region detection starts last because its onPostExecute writes to provinceView,
     * which must already be bound.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        keyword = intent.getStringExtra("EXTRA_KEYWORD_SEARCH");
        if (TextUtils.isEmpty(keyword)){
            finish();
            return;
        }
        setContentView(R.layout.company_deep_search_layout);
        provinceView = (TextView) findViewById(R.id.tv_province);
        keywordView = (TextView) findViewById(R.id.tv_keyword);
        noResultView = (TextView) findViewById(R.id.tv_no_search_result);
        resultList = (ListView) findViewById(R.id.lv_search_result);
        chooserPanel = findViewById(R.id.fl_chooser_panel);
        keywordView.setText(keyword);
        adapter = new CompanyAdapter(this, 0, results);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(itemClickListener);
        provinceView.setOnClickListener(this);
        findViewById(R.id.tv_search).setOnClickListener(this);
        detectRegion();
    }

    @Override
    protected void onDestroy (){
        // Stops the poll loop and the timer, then drops pending messages so no late result touches
        // views after destroy.
        cancelSearch();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns the fragment that was current, or null, so onClick can tell that a tap only closed
     * an open chooser.
     */
    private Fragment hideChooser() {
		Fragment result = currentFragment;
    	if (currentFragment != null && currentFragment.isVisible()) {
    		getSupportFragmentManager().beginTransaction().hide(currentFragment)
    		.commit();
    	}
    	if (chooserPanel.getVisibility() == View.VISIBLE) {
    		chooserPanel.setVisibility(View.GONE);
    	}
    	currentFragment = null;
		return result;
    }

    /**
     * The home button goes through finishWithResult so the result flag is honoured.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Id 1 is the id the region chooser was created with. Its code falls back to area_code the
	 * same way detectRegion does. The chooser is hidden for any id.
	 */
	@Override
	public void onItemSelected(int id, TreeNode chosenItem) {
		if (id == 1) {
			RegionItem regionItem = (RegionItem) chosenItem;
			String code = regionItem.code;
			regionCode = TextUtils.isEmpty(code) ? regionItem.area_code : code;
			provinceView.setText(regionItem.name);
		}
		hideChooser();
	}

	/**
	 * Tapping the region toggles the chooser. Tapping search validates the region and then replays
	 * cached state or starts a search.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.tv_province) {
			Fragment tempFragment = hideChooser();
            // If the chooser was current, hideChooser has just closed it and nothing more happens.
            // Otherwise it is added once with the current regionCode and id 1, or shown again.
            if (chooserFragment == null || tempFragment != chooserFragment) {
                if (chooserFragment == null) {
                    chooserFragment = SingleChooseDialogFragment.getInstance(regionCode, 1);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fl_chooser_panel, chooserFragment,
                                    "CompanyDeepSearchActivity_chooseRegion")
                            .commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .show(chooserFragment).commit();
                }
                chooserPanel.setVisibility(View.VISIBLE);
                currentFragment = chooserFragment;
            }
		} else if (id == R.id.tv_search) {
            if (TextUtils.isEmpty(regionCode)){
                Toast.makeText(CompanyDeepSearchActivity.this, R.string.cc_661_please_select_region_first, Toast.LENGTH_SHORT).show();
                return;
            }
            // Outcome of a cached state: situation 200 or searchStatus 2 gives the no-result
            // toast; stored companies are replayed into the list; otherwise finished, which only
            // the countdown timeout sets, chooses between "no result yet" and "searching".
            CachedSearchState cachedState;
            synchronized (searchCache) { cachedState = searchCache.get(regionCode); }
            if (cachedState != null) {
                boolean searchFinish = cachedState.situation == 200
                        || cachedState.searchStatus == 2;
                if (searchFinish) {
                    Toast.makeText(CompanyDeepSearchActivity.this, R.string.cc_661_deep_search_no_result, Toast.LENGTH_SHORT).show();
                    resultList.setVisibility(View.GONE);
                    noResultView.setVisibility(View.GONE);
                }else if (cachedState.companies != null){
                    if (cachedState.companies != null) {
                        results.clear();
                        for (CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo company : cachedState.companies) {
                            results.add(company);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    resultList.setVisibility(View.VISIBLE);
                    noResultView.setVisibility(View.GONE);
                } else {
                    if (cachedState.finished) {
                        resultList.setVisibility(View.GONE);
                        noResultView.setText(R.string.cc_661_deep_search_no_result_temp);
                        noResultView.setVisibility(View.VISIBLE);
                    } else {
                        resultList.setVisibility(View.GONE);
                        noResultView.setText(R.string.cc_661_deep_search_ing);
                        noResultView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (CardUtils.isConnectOk(this)) {
                startSearch();
            } else {
                Toast.makeText(CompanyDeepSearchActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }

		}
	}

    /**
     * Required by OnItemSelectedListener; nothing happens here.
     */
    @Override
    public void onBackSelectedAll(int level) {

    }

    /**
     * Per-region snapshot. status comes from the submit response, searchStatus from the poll
     * response (-1 before any poll), situation is -1 unless the submit was in progress, and
     * finished is true only when written by the countdown timeout.
     */
    private final class CachedSearchState implements Serializable {
        int status;
        int searchStatus;
        String jobId;
        int situation;
        CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo[] companies;
        boolean finished;
        public CachedSearchState(int status, int searchStatus, String jobId, int situation, CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo[] companies, boolean finished) {
            this.status = status;
            this.searchStatus = searchStatus;
            this.jobId = jobId;
            this.situation = situation;
            this.companies = companies;
            this.finished = finished;
        }
    }

    /**
     * The resource id passed in is 0 and goes unused, because getView inflates its own row layout.
     */
    private class CompanyAdapter extends ArrayAdapter<CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo> {

        public CompanyAdapter(Context context, int resource, List<CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(CompanyDeepSearchActivity.this, R.layout.item_search_result, null);
                holder = new ViewHolder();
                holder.operNameTextView = (TextView) convertView.findViewById(R.id.tv_oper_name);
                holder.comanyTextView = (TextView) convertView.findViewById(R.id.tv_company);
                holder.registerDateTextView = (TextView) convertView.findViewById(R.id.tv_registe_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row background follows the row's place in a grouped card. With three rows, row 0
            // gets the top style, row 1 the center style and row 2 the bottom style. A single row
            // gets the full style.
            if (getCount() == 1) {
                CardUtils.setBackgroundResource(convertView, R.drawable.list_selector_white);
            } else if (position == 0) {
                CardUtils.setBackgroundResource(convertView, R.drawable.list_selector_white_top);
            } else if (position == getCount() - 1) {
                CardUtils.setBackgroundResource(convertView, R.drawable.list_selector_white_bottom);
            } else {
                CardUtils.setBackgroundResource(convertView, R.drawable.list_selector_white_center);
            }
            // A missing operator name or start date is shown as "***" instead of an empty value.
            CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo item = getItem(position);
            String operName = item.oper_name;
            if (TextUtils.isEmpty(operName)){
                operName = "***";
            }
            holder.comanyTextView.setText(item.name);
            holder.operNameTextView.setText(getString(R.string.cc650_text_oper_name, operName));

            String startDate = item.start_date;
            if (TextUtils.isEmpty(startDate)){
                startDate = "***";
            }
            holder.registerDateTextView.setText(getString(R.string.cc650_text_register_date, startDate));
            return convertView;
        }

        /**
         * Kept as the row's tag so a recycled row skips the findViewById calls.
         */
        private class ViewHolder {
            public TextView operNameTextView;
            public TextView comanyTextView;
            public TextView registerDateTextView;
        }
    }

    /**
     * Loads the region list off the main thread and guesses the region from the keyword. Only when
     * the guess is non-null does it set regionCode and the label; otherwise the user has to choose
     * a region.
     */
    private void detectRegion(){
        new AsyncTask<Void, Void, RegionItem>(){

            @Override
            protected RegionItem doInBackground (Void...params){
                RegionItem[] regionItems = CardUtils.loadQXBRegion(CompanyDeepSearchActivity.this);
                RegionItem provinceItem = null;
                int indexOfProvince = -1;
                for ( RegionItem item : regionItems ){
                    String regionName = item.name;
                    if ( keyword.contains(regionName) ){
                        indexOfProvince = keyword.indexOf(regionName);
                        provinceItem = item;
                        break;
                    }
                }
                RegionItem cityItem = null;
                int indexOfCity = -1;
                // The city scan records the parent province of a matching city, not the city
                // itself. Because break leaves only the inner loop, the last province with a
                // matching city wins.
                for ( RegionItem item : regionItems ){
                    RegionItem[] cityItems = item.city;
                    if ( cityItems != null ){
                        for ( RegionItem subItem : cityItems ){
                            String regionName = subItem.name;
                            if ( keyword.contains(regionName)){
                                indexOfCity = keyword.indexOf(regionName);
                                cityItem = item;
                                break;
                            }
                        }
                    }
                }
                RegionItem result = null;
                if ( provinceItem != null && cityItem == null ){
                    result = provinceItem;
                } else if ( provinceItem == null && cityItem != null ){
                    result = cityItem;
                } else if ( provinceItem != null && cityItem != null ){
                    // The name that appears earlier in the keyword wins. For example, a province
                    // at index 0 beats a city at index 2, and an equal index goes to the city
                    // branch.
                    if ( indexOfProvince < indexOfCity ){
                        result = provinceItem;
                    } else{
                        result = cityItem;
                    }
                }
                return result;
            }

            // Runs on the main thread and applies the same code/area_code fallback as
            // onItemSelected.
            protected void onPostExecute(RegionItem regionItem){
                super.onPostExecute(regionItem);
                if ( regionItem != null) {
                    String code = regionItem.code;
                    code = TextUtils.isEmpty(code) ? regionItem.area_code : code;
                    regionCode = code;
                    provinceView.setText(regionItem.name);
                }
            }
        }.execute();
    }

    /**
     * Set by the worker from the submit response, read by the timer when it records a timeout, and
     * cleared by cancelSearch.
     */
    private String jobId;

    /**
     * Loop flag for SearchTask; startSearch sets it and cancelSearch clears it.
     */
    private boolean searching = true;

    /**
     * showProgressDialog must run before the countdown text is set, because it creates
     * countDownView.
     */
    private void startSearch() {
        resultList.setVisibility(View.GONE);
        noResultView.setVisibility(View.GONE);
        hideChooser();
        showProgressDialog();
        jobId = null;
        countDownMillis = 30 * 1000;
        countDownView.setText(countDownMillis / 1000 + "s");
        searching = true;
        new Thread(new SearchTask()).start();
        timer = new Timer();
        // The first tick comes after one second and then one every second. On tick 30 the count
        // reaches 0, so the task stops the timer, caches a finished state for the region and posts
        // 264.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                countDownMillis -= 1000;
                handler.sendEmptyMessage(257);
                if (countDownMillis <= 0){
                    timer.cancel();
                    synchronized (searchCache) { searchCache.put(regionCode, new CachedSearchState(1, 1, jobId, -1, null, true)); }
                    handler.sendEmptyMessage(264);
                }
            }
        }, 1000, 1000);
    }

    /**
     * The dialog is not cancelable, so the key listener below is the only way out. Releasing back
     * logs the elapsed whole seconds and closes the activity. The window is 138 dp square with a
     * transparent background.
     */
    private void showProgressDialog() {
        View progressLayout = LayoutInflater.from(this).inflate(R.layout.deep_search_progress_dialog_layout, null);
        countDownView = (TextView) progressLayout.findViewById(R.id.tv_count_down);
        progressDialog = new DialogHelper.AlertDialogBuilder(this).setView(progressLayout).setCancelable(false).create();
        Window window = progressDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        int dimensionPixelOffset =  CCEUtils.transformDpToPixel(138, this);
        window.setLayout(dimensionPixelOffset, dimensionPixelOffset);
        final long startTime = System.currentTimeMillis();
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                    EventLogger.printValue(100902, (int) ((System.currentTimeMillis() - startTime) / 1000));
                    finishWithResult();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Without hasResult, the result stays at the Activity default, RESULT_CANCELED.
     */
    private void finishWithResult(){
        if (hasResult){
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Runs on its own thread and reads regionCode and keyword at run time. It reports only through
     * handler messages, because views may be touched only on the main thread.
     */
    private class SearchTask implements Runnable{

        @Override
        public void run() {
            OnlineSearchResult searchResult = EnterpriseSearchApi.getInstance().onlineSearch(regionCode, keyword);
            if (searchResult.isOk()){
                jobId = searchResult.data.jobid;
                // Caches the submitted state before polling, so a repeated tap on search shows
                // "searching" rather than submitting again.
                synchronized (searchCache) { searchCache.put(regionCode, new CachedSearchState(searchResult.status, -1, jobId, -1, null, false)); }
                if (TextUtils.isEmpty(jobId)){
                    handler.sendEmptyMessage(258);
                    return;
                }
                // poll the job every three seconds until it finishes or the search is cancelled
                while (searching){
                    // Sleeps in one-second steps and checks searching after each, so a cancel is
                    // noticed within about a second. An interrupt skips the rest of the wait and
                    // polls early.
                    for (int i = 0; i < 3; i++) {
                        try {
                            Thread.sleep(1000);
                            if (!searching) {
                                return;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    if (!searching) {
                        return;
                    }
                    CheckSearchResult result = EnterpriseSearchApi.getInstance().checkSearch(jobId);
                    // Result 1 posts the items and caches them, and result 2 posts the error; any
                    // other value, or a failed check that is not "no result", keeps polling.
                    if (result.isOk()){
                        if (result.data != null){
                            int status = result.data.result;
                            if (status == 1){
                                CheckSearchResult.Data.InnerData.CheckSearchCompanyInfo[] companies = result.data.data.items;
                                handler.sendMessage(handler.obtainMessage(261, companies));
                                synchronized (searchCache) { searchCache.put(regionCode, new CachedSearchState(searchResult.status, result.status, jobId, -1, companies, false)); }
                                return;
                            } else if (status == 2){
                                handler.sendEmptyMessage(262);
                                return;
                            }
                        }
                    } else if (result.isFindNoResult()){
                        handler.sendEmptyMessage(263);
                        synchronized (searchCache) { searchCache.put(regionCode, new CachedSearchState(searchResult.status, result.status, jobId, -1, null, false)); }
                        return;
                    }
                }
            } else if ( searchResult.isInProgress() ){
                handler.sendMessage(handler.obtainMessage(259, searchResult.situation));
                synchronized (searchCache) { searchCache.put(regionCode, new CachedSearchState(searchResult.status, -1, null, searchResult.situation, null, false)); }
            } else if ( searchResult.isDeepSearchLimited() ){
                handler.sendEmptyMessage(260);
            } else {
                handler.sendEmptyMessage(258);
            }
        }
    }

    /**
     * finishWithResult sets the result and calls finish before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * Not cancelable; its only button closes the activity through finishWithResult.
     */
    private void showLimitDialog(){
        new DialogHelper.AlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.remind_title)
                .setMessage(R.string.cc_661_deep_search_every_day_limit)
                .setPositiveButton(R.string.cc656_request_limit_ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult();
                    }
                }).create().show();
    }
}
