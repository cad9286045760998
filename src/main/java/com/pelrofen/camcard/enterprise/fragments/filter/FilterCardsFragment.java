/*
 * Builds the card filter screen: five fixed personal tags with counts, custom filters from
 * FilterManager, and rows that open advanced search, a subordinate staff list or company tag
 * management. Tapping a tag stores the choice in the CardholderSelector singleton, posts a
 * FilterInfoHolder on the default EventBus and finishes the host activity. Counts are first shown
 * from the CorpSettings cache and then refreshed by an AsyncTask, which is started at most once
 * per 30 seconds per instance. onCreateView builds the tags first, then loads counts and marks the
 * stored selection, because both of those steps look the tag views up.
 */
package com.pelrofen.camcard.enterprise.fragments.filter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.AdvancedSearchActivity;
import com.pelrofen.camcard.enterprise.FilterManagementActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.StaffListFragment;
import com.pelrofen.camcard.enterprise.fragments.tag.CompanyTagManageFragment;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.enterprise.views.FilterTagView;
import com.pelrofen.camcard.sales.api.ClientListNum;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.logagent.LogAgent;

import app.cardholder.CardholderSelector;
import app.cardholder.FilterInfoHolder;

import java.util.ArrayList;

import eventlog.EventLogger;

import org.greenrobot.eventbus.EventBus;

import app.util.CorpSettings;
import app.util.FilterManager;

/**
 * 商务卡片筛选页面
 **/
public class FilterCardsFragment extends Fragment {
    /**
     * Receives the five default tags in the order addDefaultTags creates them, so
     * updateCheckedState finds each one by child index 0 to 4.
     */
    private LinearLayout personalTagContainer;
    private LinearLayout advancedTagContainer;
    private View advancedFilterView;
    private View subordinateView;
    private View companyTagView;
    private TextView subordinateTextView;
    private TextView companyTagTextView;
    /**
     * Start time of the last count request; it throttles network loads, and the initial 0 lets the
     * first call through.
     */
    private long lastLoadTime = 0L;
    /**
     * Every tag view built by rebuildTags, defaults first and then custom filters; elements are
     * FilterTagView and are cast when read.
     */
    ArrayList tagViews = new ArrayList<>();

    private ClientListNumTask loadTask = null;

    /**
     * Marks the selection stored in the CardholderSelector singleton, using its type, subtype and
     * index. Each branch null-checks the container and child, so a missing view is skipped rather
     * than failing.
     */
    private void updateCheckedState() {
        int selectView = CardholderSelector.getSingleton().getType();
        int selectItem = CardholderSelector.getSingleton().getSubType();
        int index = CardholderSelector.getSingleton().getIndex();

        // Any type other than TYPE_CARDHOLDER shows the first default tag as checked.
        if (selectView != CardholderSelector.TYPE_CARDHOLDER) {
            if (personalTagContainer != null && personalTagContainer.getChildAt(0) != null) {
                ((FilterTagView)personalTagContainer.getChildAt(0)).setChecked(true);
            }
        } else if (CardholderSelector.CARDHOLDER_SUBTYPE_ALL_CARDS == selectItem && personalTagContainer != null && personalTagContainer.getChildAt(0) != null) {
            ((FilterTagView)personalTagContainer.getChildAt(0)).setChecked(true);
        } else if (CardholderSelector.CARDHOLDER_SUBTYPE_ME_CREATE == selectItem && personalTagContainer != null && personalTagContainer.getChildAt(1) != null) {
            ((FilterTagView)personalTagContainer.getChildAt(1)).setChecked(true);
        } else if (CardholderSelector.CARDHOLDER_SUBTYPE_SHARE_TO_ME == selectItem && personalTagContainer != null && personalTagContainer.getChildAt(2) != null) {
            ((FilterTagView)personalTagContainer.getChildAt(2)).setChecked(true);
        } else if (CardholderSelector.CARDHOLDER_SUBTYPE_I_SHARE == selectItem && personalTagContainer != null && personalTagContainer.getChildAt(3) != null) {
            ((FilterTagView)personalTagContainer.getChildAt(3)).setChecked(true);
        } else if (CardholderSelector.CARDHOLDER_SUBTYPE_ADD_FROM_SHARE == selectItem && personalTagContainer != null && personalTagContainer.getChildAt(4) != null) {
            ((FilterTagView)personalTagContainer.getChildAt(4)).setChecked(true);
        } else if (CardholderSelector.CARDHOLDER_SUBTYPE_ADVANCED == selectItem && advancedTagContainer != null && advancedTagContainer.getChildAt(index) != null) {
            ((FilterTagView)advancedTagContainer.getChildAt(index)).setChecked(true);
        } else if (CardholderSelector.CARDHOLDER_SUBTYPE_SUBORDINATE == selectItem && subordinateTextView != null) {
            // Subordinate and company-tag selections have no tag view, so the matching row's text
            // is colored instead.
            subordinateTextView.setTextColor(getResources().getColor(R.color.color_1d7ff0));
        } else if (CardholderSelector.CARDHOLDER_SUBTYPE_COMPANY_TAG == selectItem && companyTagTextView != null) {
            companyTagTextView.setTextColor(getResources().getColor(R.color.color_1d7ff0));
        }
    }

    /**
     * Logs the click to both LogAgent and EventLogger before opening FilterManagementActivity;
     * reached from the options menu through handleSettingClick.
     */
    private void openSettings() {
        LogAgent.action("CCB_FilterCard", "click_setting", null);
        EventLogger.print(100016);
        Intent intent = new Intent(getActivity(), FilterManagementActivity.class);
        startActivity(intent);
    }

    /**
     * Appends one custom-filter tag per FilterInfo from FilterManager to tagLayout, adding each to
     * tagViews as well.
     */
    private void addFilterInfoTags(LinearLayout tagLayout) {
        ArrayList<FilterInfo> filterInfos = FilterManager.getInstance(getActivity()).getFilterInfo();
        ArrayList<FilterInfo> normalFilterInfo = new ArrayList<>();
        for (FilterInfo filterInfo : filterInfos) {
            // Example: ids "0", "2", "3", "5" produce tags only for "2" and "5".
            if (!filterInfo.id.equals("0") && !filterInfo.id.equals("1") && !filterInfo.id.equals("3")) { // 不显示 id 为 0、1、3 的筛选
                normalFilterInfo.add(filterInfo);
            }
        }
        for (FilterInfo filterInfo : normalFilterInfo) {
            FilterTagView tag = createFilterInfoView(tagLayout, filterInfo);
            tagViews.add(tag);
        }
    }

    /**
     * Refills tagViews from scratch and adds views to the containers without removing existing
     * children, so it expects the freshly inflated, empty containers.
     */
    private void rebuildTags(LinearLayout personalTags, LinearLayout advancedTags) {
        tagViews.clear();
        addDefaultTags(personalTags);

        // At this point tagViews holds only the five defaults, so index 0 is the all-cards tag,
        // which loses its divider.
        if (tagViews != null && tagViews.size() > 0) {
            FilterTagView filterTagView = (FilterTagView)tagViews.get(0);
            filterTagView.setDivider(false);
        }

        addFilterInfoTags(advancedTags);
    }

    private void addDefaultTags(LinearLayout tagLayout) {
        // Each default tag stores its negative id as the view tag under type_filt_all, which
        // updateCounts uses to choose a count. The last argument is the position later handed to
        // the selector.
        tagViews.add(createTagView(tagLayout, new TagInfo(getString(R.string.label_client_of_all), -1L), 0));
        tagViews.add(createTagView(tagLayout, new TagInfo(getString(R.string.label_client_of_mine), -2L), 1));
        tagViews.add(createTagView(tagLayout, new TagInfo(getString(R.string.label_client_of_share), -3L), 2));
        tagViews.add(createTagView(tagLayout, new TagInfo(getString(R.string.label_client_of_my_share), -7L), 3));
        tagViews.add(createTagView(tagLayout, new TagInfo(getString(R.string.ccb117_label_client_save_from_share), -8L), 4));
    }

    /**
     * Binds the containers and rows, builds the tags, then wires three navigation rows that only
     * open other screens; they neither post an event nor finish.
     */
    private void initView(View view) {
        personalTagContainer = view.findViewById(R.id.personal_filter_tag_container);
        advancedTagContainer = view.findViewById(R.id.advanced_search_customer_filter_tag_container);
        advancedFilterView = view.findViewById(R.id.rl_advanced_filter);
        subordinateView = view.findViewById(R.id.rl_subordinate);
        companyTagView = view.findViewById(R.id.rl_company_tag);
        subordinateTextView = view.findViewById(R.id.tv_subordinate);
        companyTagTextView = view.findViewById(R.id.tv_company_tag);
        rebuildTags(personalTagContainer, advancedTagContainer);

        advancedFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogAgent.action("CCB_FilterCard", "click_senior_filter", null);
                Intent intent = new Intent(getActivity(), AdvancedSearchActivity.class);
                startActivity(intent);
            }
        });

        subordinateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogAgent.action("CCB_FilterCard", "click_subordinate_card", null);
                Intent intent = new Intent(getActivity(), StaffListFragment.Activity.class);
                // Opens the staff list in card-selection mode; the resulting choice is reported
                // from that screen, not this one.
                intent.putExtra("EXTRA_TYPE", StaffListFragment.TYPE_SUBORDINATE);
                intent.putExtra("EXTRA_SELECT_TYPE", StaffListFragment.SELECT_TYPE_CARD);
                startActivity(intent);
            }
        });

        companyTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogAgent.action("CCB_FilterCard", "click_ent_tag", null);
                Intent intent = new Intent(getActivity(), CompanyTagManageFragment.Activity.class);
                // Opens company tag management with EXTRA_MODE 1 and
                // EXTRA_ONLY_NEED_COMPANY_TAG_MANAGER false.
                intent.putExtra("EXTRA_ONLY_NEED_COMPANY_TAG_MANAGER", false);
                intent.putExtra("EXTRA_MODE", 1);
                startActivity(intent);
            }
        });
    }

    private void handleSettingClick() {
        openSettings();
    }

    /**
     * Logs the tap according to the tag's kind and id, then posts it and closes the screen.
     * Objects that are neither TagInfo nor FilterInfo are ignored.
     */
    private void onTagClicked(Object tag) {
        if (tag instanceof TagInfo) {
            TagInfo tagInfo = (TagInfo) tag;
            long id = tagInfo.getId();
            // Ids -5 and -4 only log and return: nothing is posted and the screen stays open. None
            // of the tags built in this file carry those ids.
            if (id == -5) {
                EventLogger.print(100014);
                return;
            }
            if (id == -4) {
                EventLogger.print(100012);
                return;
            }
            // Here -1 and -2 log to both loggers, -3 only to EventLogger, and -7 and -8 only to
            // LogAgent. An eventId of -1 skips EventLogger, and any other id is posted without
            // logging.
            int eventId;
            if (id == -1) {
                // 全部名片
                LogAgent.action("CCB_FilterCard", "click_crad_all", null);
                eventId = 100009;
            } else if (id == -2) {
                // 我创建的名片
                LogAgent.action("CCB_FilterCard", "click_my_created", null);
                eventId = 100010;
            } else if (id == -3) {
                // 分享给我的名片
                eventId = 100011;
            } else if (id == -7) {
                LogAgent.action("CCB_FilterCard", "click_my_sharing", null);
                eventId = -1;
            } else if (id == -8) {
                LogAgent.action("CCB_FilterCard", "click_shared_add", null);
                eventId = -1;
            } else {
                eventId = -1;
            }
            if (eventId >= 0) {
                EventLogger.print(eventId);
            }
            // The same tag object is wrapped, so subscribers receive the TagInfo with its id.
            EventBus.getDefault().post(new FilterInfoHolder(tag));
            finishIfAlive();
        } else if (tag instanceof FilterInfo) { //自定义标签
            // Every custom filter logs the same EventLogger event and is posted unchanged.
            EventLogger.print(100013);
            EventBus.getDefault().post(new FilterInfoHolder(tag));
            finishIfAlive();
        }
    }

    /**
     * Finishes the host only when CardUtils does not report it destroyed, since getActivity may
     * refer to an activity already torn down.
     */
    private void finishIfAlive() {
        if (!CardUtils.isActivityDestroyed(getActivity())) {
            getActivity().finish();
        }
    }

    /**
     * Fetches the card counts off the main thread. clientListNum is written in doInBackground and
     * read in onPostExecute, and AsyncTask orders those two steps.
     */
    private class ClientListNumTask extends AsyncTask<Void, Void, Integer> {

        private ClientListNum clientListNum;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return fetchClientListNum();
        }

        /**
         * Returns 0 on success or the BaseException code on failure. A null response still returns
         * 0, is not cached and is ignored by updateCounts.
         */
        private int fetchClientListNum() {
            int code = 0;
            // 获取名片夹标签计数
            try {
                clientListNum = MainApplication.getCCSApi().getClientListNum();
                if (clientListNum != null) {
                    CorpSettings.saveClientListNum(clientListNum);
                }
            } catch (BaseException e) {
                e.printStackTrace();
                code = e.code;
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer code) {
            showResult(code);
        }

        private void showResult(Integer code) {
            // Counts update only on a zero code; on failure the cached values shown by
            // loadClientListNum remain.
            if (code == 0) {
                updateCounts(clientListNum);
            }
        }
    }

    /**
     * Matches each tag view's stored id to a count field: -1 icansee, -2 icreate, -3 shared2me, -7
     * shared, -8 ccbshared2me. Custom-filter views carry no type_filt_all tag and are skipped.
     */
    private void updateCounts(ClientListNum countNum) {
        if (countNum != null && tagViews != null) {
            for (Object tagView : tagViews) {
                FilterTagView tagView1 = (FilterTagView) tagView;
                Object tag = tagView1.getTag(R.id.type_filt_all);
                if (tag == null)
                    continue;
                long id = (Long) tag;
                if (id == -1) {
                    setCountOnView(tagView1, countNum.icansee);
                } else if (id == -2) {
                    setCountOnView(tagView1, countNum.icreate);
                } else if (id == -3) {
                    setCountOnView(tagView1, countNum.shared2me);
                } else if (id == -7) {
                    setCountOnView(tagView1, countNum.shared);
                } else if (id == -8) {
                    setCountOnView(tagView1, countNum.ccbshared2me);
                }
            }
        }
    }

    /**
     * Clamps non-positive counts to 0, so -3 shows as 0 and 12 shows as 12.
     */
    private void setCountOnView(FilterTagView tagView1, int count) {
        if (count > 0) {
            tagView1.setFilterCount(count);
        } else {
            tagView1.setFilterCount(0);
        }
    }

    /**
     * 新建筛选设置到界面中
     */
    FilterTagView createFilterInfoView(LinearLayout parent, final FilterInfo tagInfo) {
        // Creates a custom-filter tag in parent with a divider and a count of 0. Clicking it
        // stores the advanced subtype and position in the selector before onTagClicked posts the
        // choice.
        FilterTagView tagView = new FilterTagView(getActivity(), tagInfo.name, 0, false);
        tagView.setDivider(true);
        parent.addView(tagView);

        // Read after addView, so position is this view's index among the container's children,
        // which updateCheckedState reads back through getChildAt(index).
        final int position = parent.indexOfChild(tagView);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, CardholderSelector.CARDHOLDER_SUBTYPE_ADVANCED, position, -1L);

                onTagClicked(tagInfo);
            }
        });
        return tagView;
    }

    /**
     * Creates a default tag in parent and stores tagInfo's id on the view for updateCounts. The
     * click listener reports the tag and then records position in the selector.
     */
    FilterTagView createTagView(LinearLayout parent, final TagInfo tagInfo, final int position) {
        FilterTagView tagView = new FilterTagView(getActivity(), tagInfo.tag_name, 0, false);
        tagView.setTag(R.id.type_filt_all, Long.valueOf(tagInfo.getId()));
        parent.addView(tagView);

        tagView.setDivider(true);

        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTagClicked(tagInfo);

                // Runs after onTagClicked; finish only schedules the activity's teardown, so this
                // line still executes. position is passed as the subtype argument.
                CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, position, -1, -1L);
            }
        });
        return tagView;
    }

    /**
     * Shows cached counts first when CorpSettings has them, then starts a refresh task if the
     * network is up and the throttle allows it.
     */
    public void loadClientListNum() {
        ClientListNum numL = CorpSettings.getClientListNum();
        if (numL != null) {
            updateCounts(numL);
        }
        // Example: after a load started at t=0 s, a call at t=10 s skips the network and one at
        // t=31 s runs it. lastLoadTime is set when the task starts, not when it finishes.
        if (CardUtils.isConnectOk(getActivity())
                && System.currentTimeMillis() - lastLoadTime > 30 * 1000L) {
            loadTask = new ClientListNumTask();
            loadTask.execute();
            lastLoadTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be invoked and the settings item would
        // not appear.
        setHasOptionsMenu(true);
        LogAgent.pageView("CCB_FilterCard");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_filter_cards, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must build the tags before loadClientListNum and updateCheckedState, because
        // both look them up.
        View view = inflater.inflate(R.layout.fragment_filter_cards, container, false);
        initView(view);
        loadClientListNum();
        updateCheckedState();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The settings item is consumed here; any other item falls through to the default
        // handling.
        if (itemId == R.id.item_setting) {
            handleSettingClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
