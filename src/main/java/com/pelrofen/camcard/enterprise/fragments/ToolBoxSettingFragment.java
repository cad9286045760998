/*
 * Shows a toolbox screen whose entries each open a page. Most open ShowWebDataActivity with an
 * EXTRA_TYPE, for private cards, CRM export, Google or Outlook contact export and more functions;
 * the tag entry opens the company tag manager. Each onResume re-reads the base permission to show
 * or hide the tag-management row. It also reads CorpSettings to show a guide dot on the
 * more-functions row until startMoreFunctions marks the guide read. The nested Activity hosts the
 * fragment.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.enterprise.fragments.tag.CompanyTagManageFragment;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.logagent.LogAgent;

import app.util.CorpSettings;
import eventlog.EventLogger;

public class ToolBoxSettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Row views cached in onCreateView for use in onResume; they stay null until the view is
     * created.
     */
    private View privateCardsView = null;
    private View guideImage = null;
    private View tagManageView = null;

    /**
     * The fragment is added only on first creation. After recreation the fragment manager restores
     * the existing fragment, so adding another would stack a second copy.
     */
    public static class Activity extends ActionBarActivity {

        public static void startActivity(android.app.Activity activity) {
            Intent intent = new Intent(activity, Activity.class);
            activity.startActivity(intent);
        }

        @Override
        protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
            return EdgeToEdgeManager.BarStyle.WHITE;
        }

        @Override
        protected boolean useNewToolBar() {
            return true;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);
            if (savedInstanceState == null) {
                ToolBoxSettingFragment fragment = new ToolBoxSettingFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, fragment).commit();
            }
        }
    }

    /**
     * Does nothing while the base permission is null, leaving both rows as laid out. Otherwise it
     * always hides the private-cards row, and shows the tag row if either manage_tag_admin or
     * manage_tag_user is granted.
     */
    private void updateTagManageVisibility() {
        MainApplication mainApp = (MainApplication) getActivity().getApplicationContext();
        Permission basePermission = mainApp.getBasePermission();
        if (basePermission == null) {
            return;
        }
        privateCardsView.setVisibility(View.GONE);
        if(basePermission.getPermission("manage_tag_admin") || basePermission.getPermission("manage_tag_user")){
            if(tagManageView.getVisibility() == View.GONE){
                tagManageView.setVisibility(View.VISIBLE);
            }
        }else{
            if(tagManageView.getVisibility() == View.VISIBLE){
                tagManageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogAgent.pageView("CCB_ToolBox");
        View rootView = inflater.inflate(R.layout.tool_box_setting_layout, null);
        // Each row gets this fragment as its listener, and onClick tells the rows apart by view
        // id.
        rootView.findViewById(R.id.private_cards_layout).setOnClickListener(this); // 私有卡片
        rootView.findViewById(R.id.group_box_export_crm).setOnClickListener(this); // 导出到CRM
        rootView.findViewById(R.id.corp_tag_management).setOnClickListener(this);
        rootView.findViewById(R.id.more_other_function).setOnClickListener(this); // 更多功能
        rootView.findViewById(R.id.group_box_export_google_contacts).setOnClickListener(this);
        rootView.findViewById(R.id.group_box_export_outlook_contacts).setOnClickListener(this);
        privateCardsView = rootView.findViewById(R.id.private_cards_layout);
        guideImage = rootView.findViewById(R.id.more_other_funtion_guide_img);
        tagManageView = rootView.findViewById(R.id.corp_tag_management);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTagManageVisibility();
        // The dot stays visible until startMoreFunctions stores the read flag, and this check
        // hides it on the next resume.
        boolean isRead = CorpSettings.getMoreOtherFunctionReadEver(getActivity());
        if (isRead) {
            guideImage.setVisibility(View.GONE);
        } else {//没有阅读过,显示小圆点
            guideImage.setVisibility(View.VISIBLE);
        }
    }

    private void startPrivateCards() {
        Intent intent = new Intent(getActivity(), ShowWebDataActivity.class);
        intent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_PRIVATE_CARDHOLDER);
        startActivity(intent);
    }

    private void startExportToCrm() {
        Intent intent = new Intent(getActivity(), ShowWebDataActivity.class);
        intent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_EXPORT_CRM);
        startActivity(intent);
    }

    private void startExportToGoogleContacts() {
        Intent intent = new Intent(getActivity(), ShowWebDataActivity.class);
        intent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_EXPORT_GOOGLE_CONTACTS);
        startActivity(intent);
    }

    private void startExportToOutlookContacts() {
        Intent intent = new Intent(getActivity(), ShowWebDataActivity.class);
        intent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_EXPORT_OUTLOOK_CONTACTS);
        startActivity(intent);
    }

    private void startTagManage() {
        Intent it = new Intent(getActivity(), CompanyTagManageFragment.Activity.class);
        startActivity(it);
    }

    private void startMoreFunctions() {
        Intent intent = new Intent(getActivity(), ShowWebDataActivity.class);
        intent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_MORE_OTHER_FUNCTIONS);
        startActivity(intent);
        // The guide is marked read right after the page is launched, so the dot is gone when this
        // screen resumes.
        CorpSettings.setMoreOtherFunctionGuideRead(getActivity());
    }

    /**
     * Every entry except private cards logs a LogAgent action under CCB_ToolBox before opening its
     * page, and the CRM export also writes an EventLogger entry.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.private_cards_layout) {
            startPrivateCards();
        } else if (id == R.id.group_box_export_crm) {
            EventLogger.print(5248);
            LogAgent.action("CCB_ToolBox", "click_export_to_crm", null);
            startExportToCrm();
        } else if (id == R.id.more_other_function) {
            LogAgent.action("CCB_ToolBox", "click_more_functions", null);
            startMoreFunctions();
        } else if (id == R.id.corp_tag_management) {
            LogAgent.action("CCB_ToolBox", "click_tag_management", null);
            startTagManage();
        } else if (id == R.id.group_box_export_google_contacts) {
            LogAgent.action("CCB_ToolBox", "click_export_to_google_contacts", null);
            startExportToGoogleContacts();
        } else if (id == R.id.group_box_export_outlook_contacts) {
            LogAgent.action("CCB_ToolBox", "click_export_to_outlook_contacts", null);
            startExportToOutlookContacts();
        }

    }

}
