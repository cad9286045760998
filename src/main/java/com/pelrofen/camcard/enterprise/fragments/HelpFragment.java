/*
 * Help screen listing feedback, user manual, admin manual, FAQ and a support phone entry, plus
 * HelpFragment.Activity, a small ActionBarActivity that hosts it. onCreateView wires every entry
 * to onClick. It hides the phone entry when CardUtils.isInChina() is false, and hides the admin
 * manual unless the application's base permission grants "show_manage". onClick logs feedback taps
 * through EventLogger before opening the report screen. It opens ShowWebDataActivity with a
 * different EXTRA_TYPE for each of the three documents and hands a dial intent to CCEUtils.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ReportLogActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.sales.api.Permission;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

import eventlog.EventLogger;

public class HelpFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.help_fragment_layout, null);

        int[] clickViews = new int[] {
                R.id.group_box_feedback,
                R.id.group_box_view_user_manual,
                R.id.group_box_view_admin_manual,
                R.id.group_box_view_common_question,
                R.id.group_support_tel,
        };
        // Listeners are set on all five ids, including the ones hidden just below, since a hidden
        // view cannot be tapped anyway.
        for (int id : clickViews) {
            view.findViewById(id).setOnClickListener(this);
        }

        if (!CardUtils.isInChina()) {
            view.findViewById(R.id.group_support_tel).setVisibility(View.GONE);
        }

        Permission permission = ((MainApplication) getActivity().getApplicationContext()).getBasePermission();
        // A missing permission object hides the admin manual, the same as a denied permission.
        if (permission != null && permission.getPermission("show_manage")) {
            view.findViewById(R.id.group_box_view_admin_manual).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.group_box_view_admin_manual).setVisibility(View.GONE);
        }

        return view;
    }

    private void openReportLog() {
        // =============== 打开反馈界面 ===============
        Intent reportLogIntent = new Intent(getActivity(), ReportLogActivity.class);
        reportLogIntent.putExtra("EXTRA_ASUPPORT", true);
        startActivity(reportLogIntent);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.group_box_feedback) {
            EventLogger.print(5250);
            openReportLog();
        } else if (id == R.id.group_box_view_user_manual) {
            Intent i = new Intent(getActivity(), ShowWebDataActivity.class);
            i.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_MANUAL);
            startActivity(i);
        } else if (id == R.id.group_box_view_admin_manual) {
            Intent i = new Intent(getActivity(), ShowWebDataActivity.class);
            i.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_ADMIN_MANUAL);
            startActivity(i);
        } else if (id == R.id.group_box_view_common_question) {
            Intent i = new Intent(getActivity(), ShowWebDataActivity.class);
            i.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_FAQ);
            startActivity(i);
        } else if (id == R.id.group_support_tel) {
            // ACTION_DIAL only fills in the number in the dialer; the user still has to place the
            // call.
            CCEUtils.startActivityIntent(this, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100")));
        }
    }

    public static class Activity extends ActionBarActivity {
        /**
         * Static helper so callers can open the help screen from any Activity.
         */
        public static void startActivity(android.app.Activity activity) {
            activity.startActivity(new Intent(activity, Activity.class));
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
            // The fragment is added only on a fresh start; after recreation the fragment manager
            // restores it, and adding it again would stack a second copy.
            if (savedInstanceState == null) {
                Fragment fragmentPlaceHolder = new HelpFragment();

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_fragment, fragmentPlaceHolder)
                        .commit();
            }
        }
    }
}
