/*
 * Extends the base notification list with handling for four item codes: "6" opens the shared
 * corporate card list, "7" the task cooperation list, "8" an invite verification web page when the
 * network is reachable, and "9" the personnel change list after logging whether unread messages of
 * that type exist. Any other code goes to NotificationFragment's own handling. The nested Activity
 * hosts the fragment in a toolbar screen with a white status bar.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.enterprise.CorpCardShareListActivity;
import com.pelrofen.camcard.enterprise.PersonChangeListActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.enterprise.TaskCooperationListActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.logagent.LogAgent;

import app.files.MessageUtil;
import eventlog.EventLogger;

public class CCNotificationFragment extends NotificationFragment {

    /**
     * Screen that hosts this fragment; startNotificationActivity opens it from any activity.
     */
    public static class Activity extends ActionBarActivity {

        public static void startNotificationActivity(android.app.Activity from) {
            Intent intent = new Intent(from, Activity.class);
            from.startActivity(intent);
        }

        @Override
        protected boolean useNewToolBar() {
            return true;
        }

        @Override
        protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
            return EdgeToEdgeManager.BarStyle.WHITE;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);
            // Adds the fragment only on first creation; after re-creation the fragment manager
            // restores the existing one, and adding again would stack a second copy.
            if (savedInstanceState == null) {
                CCNotificationFragment fragment = new CCNotificationFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.content_fragment, fragment)
                        .commit();
            }
        }
    }

    /**
     * Opens ShowWebDataActivity with the given type in EXTRA_TYPE when CardUtils reports a
     * connection; otherwise shows the network-error toast and opens nothing.
     */
    private void openWebData(int type) {
        if (CardUtils.isConnectOk(getActivity())) {
            Intent wIntent = new Intent(getActivity(),
                    ShowWebDataActivity.class);
            wIntent.putExtra("EXTRA_TYPE", type);
            startActivity(wIntent);
        } else {
            Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List items are string type codes, compared with TextUtils.equals, so a null item falls
        // through to the superclass.
        String item = (String) parent.getItemAtPosition(position);
        //分享
        if (TextUtils.equals(item, "6")){
            EventLogger.print(5239);
            Intent intent = new Intent(getActivity(), CorpCardShareListActivity.class);
            startActivity(intent);
        } else if (TextUtils.equals(item, "7")){ //任务协作
            LogAgent.action("CCB_MessageCenter", "click_task_cooperate", null);
            Intent intent = new Intent(getActivity(), TaskCooperationListActivity.class);
            startActivity(intent);
        } else if (TextUtils.equals(item, "8")){
            openWebData(ShowWebDataActivity.TYPE_INVITE_VERIFY);
        } else if (TextUtils.equals(item, "9")) { //人员变动
            // The unread count is checked before the list opens, so the logged event reflects the
            // state at tap time.
            if (MessageUtil.getUnreadMessageNumByType(getActivity(), "9") > 0) {
                EventLogger.print(100078);
            } else {
                EventLogger.print(100079);
            }
            Intent intent = new Intent(getActivity(), PersonChangeListActivity.class);
            startActivity(intent);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }
}
