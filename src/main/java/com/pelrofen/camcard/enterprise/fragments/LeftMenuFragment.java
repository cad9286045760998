/*
 * Left drawer menu that highlights the selected entry, shows badges for unread notifications,
 * tasks and a toolbox tip, and shows or hides entries by permission. onCreateView wires a fixed
 * set of entry ids to onClick and hides the company search entry. onResume refreshes the
 * notification badge and the permission-driven entries each time the fragment resumes. The host
 * pushes task counts and app-update state through setTodayTaskInfo and setHasAppUpdate. selectItem
 * or a click moves the highlight, and selectedMenuId remembers which entry carries it. onClick
 * records analytics before acting, and only two entries open activities instead of moving the
 * highlight.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.SearchCompanyActivity;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.TodayTaskInfo;
import com.pelrofen.logagent.LogAgent;

import app.files.MessageUtil;

import app.util.CorpSettings;

import app.res.DialogHelper;

import eventlog.EventLogger;

public class LeftMenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Id of the highlighted entry; it starts on the company cardholder entry, and
     * highlightMenuItem uses it to reset the old background before painting the new one.
     */
    private int selectedMenuId = R.id.menu_company_cardholder;

    private View personalCenterLayout;
    private View notificationLayout;
    private View companyCardholderLayout;
    private View taskLayout;
    private View customerLayout;
    private View businessActivityLayout;
    private View colleagueLayout;
    private View corpSearchLayout;

    private TextView notificationUnreadView;
    private TextView taskUnreadView = null;
    /**
     * Red-point tip on the toolbox entry, driven both by setHasAppUpdate and by the persisted flag
     * from CorpSettings.
     */
    private View toolboxTipsView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_left_drawer, null);
        int[] clickViewIds = new int[]{
                R.id.menu_company_cardholder,
                R.id.menu_searchlist,
                R.id.menu_customerlist,
                R.id.menu_task,
                R.id.menu_business_activity,
                R.id.menu_colleague,
                R.id.menu_settings,
                R.id.menu_personal_center,
                R.id.menu_notification,
                R.id.menu_help,
                R.id.tv_purchase_info,
                R.id.menu_corp_search,
                };

        notificationUnreadView = (TextView) view.findViewById(R.id.notification_center_unreadMessageNum);
        taskUnreadView = (TextView) view.findViewById(R.id.task_unreadNum);
        toolboxTipsView = view.findViewById(R.id.img_toolbox_tips);
        for (int id : clickViewIds) {
            // Every id in the array must exist in the layout, since the result of findViewById is
            // dereferenced directly.
            view.findViewById(id).setOnClickListener(this);
        }

        personalCenterLayout = view.findViewById(R.id.personal_center_layout);
        notificationLayout = view.findViewById(R.id.notification_layout);
        companyCardholderLayout = view.findViewById(R.id.company_cardholder_layout);
        taskLayout = view.findViewById(R.id.task_layout);
        customerLayout = view.findViewById(R.id.customer_layout);
        businessActivityLayout = view.findViewById(R.id.business_activity_layout);
        colleagueLayout = view.findViewById(R.id.colleague_layout);
        corpSearchLayout = view.findViewById(R.id.corp_search_layout);
        // 屏蔽企业搜索
        corpSearchLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUnreadMessageNum();
        // Permissions are read again on each resume, so the entries follow the application's
        // current base permission.
        updatePermissionViews();
    }

    private void updatePermissionViews() {
        MainApplication application = (MainApplication) getActivity().getApplicationContext();
        Permission permission = application.getBasePermission();
        // With no permission object, every entry keeps its current visibility; each check below
        // switches only between GONE and VISIBLE, so an entry set to INVISIBLE is left alone.
        if (permission != null) {
            if (permission.getPermission("show_company_cardholder")) {
                if (companyCardholderLayout.getVisibility() == View.GONE) {
                    companyCardholderLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (companyCardholderLayout.getVisibility() == View.VISIBLE) {
                    companyCardholderLayout.setVisibility(View.GONE);
                }
            }
            if (permission.getPermission("notification")) {
                if (notificationLayout.getVisibility() == View.GONE) {
                    notificationLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (notificationLayout.getVisibility() == View.VISIBLE) {
                    notificationLayout.setVisibility(View.GONE);
                }
            }
            if (permission.getPermission("user_profile")) {
                if (personalCenterLayout.getVisibility() == View.GONE) {
                    personalCenterLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (personalCenterLayout.getVisibility() == View.VISIBLE) {
                    personalCenterLayout.setVisibility(View.GONE);
                }
            }
            if (permission.getPermission("enable_tasks")) {
                if (taskLayout.getVisibility() == View.GONE) {
                    taskLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (taskLayout.getVisibility() == View.VISIBLE) {
                    taskLayout.setVisibility(View.GONE);
                }
            }
            if (permission.getPermission("enable_biz_activity")) {
                if (businessActivityLayout.getVisibility() == View.GONE) {
                    businessActivityLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (businessActivityLayout.getVisibility() == View.VISIBLE) {
                    businessActivityLayout.setVisibility(View.GONE);
                }
            }
            if (permission.getPermission("view_colleague_list")) {
                if (colleagueLayout.getVisibility() == View.GONE) {
                    colleagueLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (colleagueLayout.getVisibility() == View.VISIBLE) {
                    colleagueLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    public void selectItem(int id) {
        // Moves the highlight the same way a click on that entry does, but without logging
        // anything.
        highlightMenuItem(selectedMenuId, id);
        selectedMenuId = id;
    }

    public void setHasAppUpdate(boolean flag){
        if (flag){
            if (toolboxTipsView.getVisibility()!=View.VISIBLE)
                toolboxTipsView.setVisibility(View.VISIBLE);
        }else{
            if (toolboxTipsView.getVisibility()!=View.GONE)
                toolboxTipsView.setVisibility(View.GONE);
        }
        // Runs after the flag is applied, so a persisted red-point setting can show the tip again
        // even when flag is false.
        updateToolboxRedPoint();
    }

    public void setTodayTaskInfo(TodayTaskInfo info){
        if (info!=null){
            if (info.unfinished_task > 0){
                // For example, 3 unfinished tasks show "3", while 0 clears the text instead of
                // showing "0".
                taskUnreadView.setText(info.unfinished_task+"");
            }else{
                taskUnreadView.setText("");
            }
            if (info.today_task > 0){
                // A positive today_task count adds a drawable to the right of the text,
                // independent of the unfinished count.
                taskUnreadView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.holder_unconfirmed, 0);
            }else{
                taskUnreadView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }else{
            // Null info clears both the count and the drawable.
            taskUnreadView.setText("");
            taskUnreadView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public void setUnreadMessageNum() {
        // The count comes from MessageUtil, so the badge is only as current as the last call;
        // onResume refreshes it.
        final int unreadNum = MessageUtil.getNotifyNum(getActivity());
        if (unreadNum > 0) {
            // For example, 5 unread shows "5"; zero or a negative count hides the badge.
            notificationUnreadView.setText("" + unreadNum);
            notificationUnreadView.setVisibility(View.VISIBLE);
        } else {
            notificationUnreadView.setVisibility(View.GONE);
        }
    }

    public void showNoPersonDataDialog() {
        // Shows a one-button alert built from string resources; nothing here reacts to its button.
        new DialogHelper.AlertDialogBuilder(getActivity())
                .setTitle(R.string.s_no_mycard_title)
                .setMessage(R.string.s_no_mycard)
                .setPositiveButton(R.string.capture_dialog_not_support_5d_cancel, null)
                .create().show();
    }

    private void updateToolboxRedPoint() {
        // This only turns the tip on; hiding it is left to setHasAppUpdate and the toolbox click.
        boolean show = CorpSettings.getLeftToolRedPoint(getActivity());
        if (show) {
            toolboxTipsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Entries with no assigned log id, such as tasks or help, still reach EventLogger.print,
        // with 0.
        int logId = 0;
        final int id = v.getId();
        if (id == R.id.menu_searchlist) {
            LogAgent.action("CCB_HomeTab", "click_search_browse_mark", null);
            logId = 5191;
        } else if (id == R.id.menu_company_cardholder) {
            LogAgent.action("CCB_HomeTab", "click_ent_cardholder", null);
            logId = 5193;
        } else if (id == R.id.menu_task) {
            LogAgent.action("CCB_HomeTab", "click_my_tasks", null);
        } else if (id == R.id.menu_business_activity) {
            LogAgent.action("CCB_HomeTab", "click_negotiation_record", null);
        } else if (id == R.id.menu_notification) {
            LogAgent.action("CCB_HomeTab", "click_message_center", null);
            logId = 5195;
        } else if (id == R.id.menu_colleague) {
            LogAgent.action("CCB_HomeTab", "click_my_colleagues", null);
        } else if (id == R.id.menu_personal_center) {
            LogAgent.action("CCB_HomeTab", "click_personal_center", null);
            logId = 5196;
        } else if (id == R.id.menu_settings) {
            LogAgent.action("CCB_HomeTab", "click_tool_box", null);
            logId = 5197;
            // Clears the persisted red-point flag as well as the tip, so updateToolboxRedPoint
            // will not show it again.
            CorpSettings.setLeftToolRedPoint(getActivity(), false);
            toolboxTipsView.setVisibility(View.GONE);
        } else if (id == R.id.menu_help) {
            LogAgent.action("CCB_HomeTab", "click_assist", null);
        }
        EventLogger.print(logId);
        // Purchase info and company search open their activities and keep the current highlight;
        // every other id, including the toolbox and help entries, moves the highlight to the
        // tapped view.
        if (id == R.id.tv_purchase_info) {
            Intent iPush = new Intent(getActivity(), ShowWebDataActivity.class);
            iPush.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_PRICE);
            startActivity(iPush);
        } else if (id == R.id.menu_corp_search) {
            Intent iPush = new Intent(getActivity(), SearchCompanyActivity.class);
            startActivity(iPush);
        } else {
            highlightMenuItem(selectedMenuId, id);
            selectedMenuId = id;
        }
    }

    private void highlightMenuItem(int oldId, int newId) {
        // Relies on getView() being non-null, so it must run after onCreateView and before the
        // view is destroyed; both ids must be views inside this layout.
        View root = getView();
        (root.findViewById(oldId)).setBackgroundResource(R.drawable.left_menu_button_background_selector);
        (root.findViewById(newId)).setBackgroundResource(R.color.color_blue_175399);
    }
}
