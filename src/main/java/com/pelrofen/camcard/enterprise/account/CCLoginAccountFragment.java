/*
 * Extends the shared login fragment with enterprise behaviour. Forgotten password and registration
 * open pages in ShowWebDataActivity. Tapping the device ID view shows a DeviceIdInfoFragment
 * dialog. Login failures get a device-permission dialog and a not-in-company dialog, and the
 * latter offers to create a company account with the same credentials. queryBasePermission fetches
 * the base permission JSON from the API, saves it to a file, and stores the parsed Permission on
 * MainApplication.
 */
package com.pelrofen.camcard.enterprise.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.view.View;

import app.res.DialogHelper;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.enterprise.fragments.DeviceIdInfoFragment;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.fragment.LoginAccountFragment;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CCLoginAccountFragment extends LoginAccountFragment {
    private static final String TAG = "CCLoginAccountFragment";
    /**
     * Fallback used by queryBasePermission when getActivity() returns null. It is null when the
     * no-argument constructor was used.
     */
    private Activity mActivity;

    public CCLoginAccountFragment(Activity activity) {
        mActivity = activity;
    }

    /**
     * With this constructor mActivity stays null, so queryBasePermission depends entirely on the
     * fragment being attached.
     */
    public CCLoginAccountFragment() {
    }

    public void onResume() {
        super.onResume();
        // The listener is attached on every resume, and the fragment itself handles the click in
        // onClick. The view must exist in the inherited layout, or this throws.
        View view = getView().findViewById(R.id.tv_device_id);
        view.setOnClickListener(this);
    }

    @Override
    protected void go2FinePwd() {
        Intent itEditCard = new Intent(getActivity(), ShowWebDataActivity.class);
        // The EXTRA_TYPE value selects which page ShowWebDataActivity shows: the password page
        // here, registration in go2Register.
        itEditCard.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_PWD);
        startActivity(itEditCard);
    }

    @Override
    protected void go2Register() {
        Intent itEditCard = new Intent(getActivity(), ShowWebDataActivity.class);
        itEditCard.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_REGISTER);
        startActivity(itEditCard);
    }

    /**
     * Returns true only when both the fetch and the parse succeed, and false on a BaseException
     * from the API or a JSONException. The raw JSON is written to the permission file before
     * parsing, so an unparsable reply still replaces the saved file.
     */
    protected boolean queryBasePermission() {
        boolean res = true;
        String perFile = Const.DIR_PERMISSION + Const.FILE_BASE_PERMISSION;
        try {

            Activity activity = getActivity();
            if (activity == null) {
                activity = mActivity;
            }
            MainApplication application = (MainApplication) activity
                    .getApplicationContext();
            String json = MainApplication.getCCSApi().queryBasePermission();
            CardUtils.debug(TAG, "queryBasePermission : " + json);
            FileUtil.saveFile(json, perFile, false);
            try {
                JSONObject ob = new JSONObject(json);
                Permission mPermission = new Permission(ob);
                MainApplication app = (MainApplication) activity
                        .getApplicationContext();
                // Reached only after a successful parse, so a failed parse keeps whatever base
                // permission the application already held.
                app.setBasePermission(mPermission);
            } catch (JSONException e) {
                e.printStackTrace();
                res = false;
            }

        } catch (BaseException e) {
            e.printStackTrace();
            res = false;
        }

        return res;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_device_id:
                DeviceIdInfoFragment deviceIdInfoFragment = new DeviceIdInfoFragment();
                // Shown without arguments through the child fragment manager, unlike the
                // login-failure version in showDevicePermission.
                deviceIdInfoFragment.show(getChildFragmentManager(), "Device_Id_Show");
                break;
            default:
                break;
        }

        // The parent's onClick runs for every click, including the device ID tap handled above.
        super.onClick(v);
    }

    @Override
    public void showDevicePermission(Context context) {
        Bundle args = new Bundle();
        args.putString("EXTRA_TITLE", context.getString(R.string.login_fail));
        // The ID comes from default SharedPreferences and is null if never stored; whatever it
        // holds is formatted into the message.
        final String id = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ID", null);
        args.putString("EXTRA_MESSAGE", context.getString(R.string.device_id_info_login_msg, id));
        DeviceIdInfoFragment deviceIdInfoFragment = new DeviceIdInfoFragment();
        deviceIdInfoFragment.setArguments(args);
        // The given context must be a FragmentActivity, or this cast throws ClassCastException.
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        FragmentManager m = fragmentActivity.getSupportFragmentManager();
        deviceIdInfoFragment.show(m, "DeviceInfo");
    }

    @Override
    public void showNotJoinCropDialog(final Context context,
                                      final String mAccount, final String mPassword) {
        // The positive button starts a company login with the account and password from the failed
        // attempt. The negative button only dismisses the dialog.
        new DialogHelper.Builder(context)
                .setTitle(R.string.login_fail)
                .setMessage(R.string.msg_account_not_join_crop)
                .setPositiveButton(R.string.c_create_corp_account,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The activity is created only to reach its inner CorpLoginTask. The
                                // task runs with the dialog's context and the credentials from the
                                // failed login.
                                CreateCorpAccountWithCamcardActivity enterpriseLoginTool = new CreateCorpAccountWithCamcardActivity();
                                CreateCorpAccountWithCamcardActivity.CorpLoginTask loginTask = enterpriseLoginTool.new CorpLoginTask(
                                        context);
                                loginTask.execute(new String[]{mAccount, mPassword});
                            }
                        }).setNegativeButton(R.string.cancle_button, null)
                .create().show();
    }
}
