/*
 * Checks, requests and tracks Android runtime permissions for activities and fragments, and shows
 * a dialog that sends the user to the app's settings page. The single-permission checks expand a
 * permission into its group through PermissionGroups. They then either ask the system for the
 * whole group or, when all of it is granted, call the result callback directly, so
 * onRequestPermissionsResult handles both outcomes. Whether a permission was ever requested is
 * kept in default SharedPreferences, with the two contacts permissions sharing one flag, and
 * canRequestPermission combines that flag with the platform rationale check.
 */
package app.files;

import com.pelrofen.camcard.enterprise.R;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.pelrofen.log4a.Logger;
import app.resource.StringResources;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 授权工具类
 */
public class PermissionUtils {
    /**
     * Request codes passed through to the system and echoed back in onRequestPermissionsResult;
     * each caller picks one to tell its requests apart.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    public static final int REQUEST_PERMISSION = 1323;
    public static final int REQUEST_READ_STORAGE_CODE = 1324;
    public static final int REQUEST_WRITE_STORAGE_CODE = 1325;
    public static final int REQUEST_CAMERA = 1326;
    /**
     * Delegates with no dialog and empty tips text, through the overload that fills in the
     * remaining flags.
     */
    public static void checkPermission(Activity activity, String permission, int requestCode) {
        checkPermission(activity,permission,requestCode,false,"");
    }

    public static void checkPermission(Fragment fragment, String permission, int requestCode) {
        checkPermission(fragment,permission,requestCode,false,"");
    }
    public static void checkPermission(Activity activity, String permission, int requestCode,boolean showRequestAuthorizationDialog,String requestAuthorizationTips) {
        checkPermissions(activity,permission,requestCode,showRequestAuthorizationDialog,requestAuthorizationTips,true,false);

    }
    public static void checkPermissions(Activity activity, String permission, int requestCode, boolean showRequestAuthorizationDialog, String requestAuthorizationTips, boolean pShowAlways, boolean isRequest) {
        // READ_CONTACTS expands to its three-member contacts group; a permission outside every
        // group, such as CAMERA, yields null and is handled alone below.
        String[] permissionList = PermissionGroups.queryPermissionGroupArray(permission);
        boolean permissionState = true;
        if(permissionList != null && permissionList.length > 0) {
            for (String singlePermission : permissionList) {
                // PermissionChecker also reports app-op denials as not granted, so one such member
                // marks the whole group as missing.
                if (PermissionChecker.checkSelfPermission(activity, singlePermission) != PackageManager.PERMISSION_GRANTED) {
                    permissionState = false;
                    break;
                }
            }
        } else {
            // The list is replaced with the single permission so that the request and the faked
            // result below cover exactly it.
            permissionList = new String[] {permission};
            if (PermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionState = false;
            }
        }

        Logger.LOGE("PermissionUtil","xxx checkPermission permission="+permission+"permissionState="+permissionState);
        if (!permissionState) {
            int count = 0;
            for (String singlePermission : permissionList) {
                // The asked-before flag is written before the system prompt appears, so it turns
                // true whatever the user answers.
                if (!getPermissionHasRequest(singlePermission, activity)) {
                    count++;
                    setPermissionHasRequest(singlePermission, activity);
                }
            }

            // Either way the full list is requested, including members already granted; the count
            // affects only where the method returns.
            if (count > 0) {
                ActivityCompat.requestPermissions(activity, permissionList, requestCode);
                return;
            }

            ActivityCompat.requestPermissions(activity, permissionList, requestCode);

        } else {
            // With everything granted, no prompt is shown and the result callback is called at
            // once with all entries GRANTED; an activity that does not implement the callback
            // receives nothing.
            if (activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
                int[] grantResultsnew = new int[permissionList.length];
                for (int i = 0; i < grantResultsnew.length; i++) {
                    grantResultsnew[i] = PackageManager.PERMISSION_GRANTED;
                }

                ((ActivityCompat.OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(
                        requestCode, permissionList, grantResultsnew);
            }
        }
    }
    public static void checkPermission(Fragment fragment,String permission, int requestCode,boolean showRequestAuthorizationDialog,String requestAuthorizationTips) {
        checkPermission(fragment,permission,requestCode,showRequestAuthorizationDialog,requestAuthorizationTips,true);

    }
    /**
     * Same flow as the Activity version, but checks and flags go through fragment.getActivity(),
     * so the fragment must be attached; the granted case always calls the fragment's own
     * onRequestPermissionsResult.
     */
    public static void checkPermission(Fragment fragment,String permission, int requestCode, boolean showRequestAuthorizationDialog, String requestAuthorizationTips, boolean pShowAlways) {
        String[] permissionList = PermissionGroups.queryPermissionGroupArray(permission);
        boolean permissionState = true;
        if(permissionList != null && permissionList.length > 0) {
            for (String singlePermission : permissionList) {
                if (PermissionChecker.checkSelfPermission(fragment.getActivity(), singlePermission) != PackageManager.PERMISSION_GRANTED) {
                    permissionState = false;
                    break;
                }
            }
        } else {
            permissionList = new String[] {permission};
            if (PermissionChecker.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionState = false;
            }
        }

        Logger.LOGE("PermissionUtil","xxx checkPermission permission="+permission+"permissionState="+permissionState);
        if (!permissionState) {
            int count = 0;
            for (String singlePermission : permissionList) {
                if (!getPermissionHasRequest(singlePermission, fragment.getActivity())) {
                    count++;
                    setPermissionHasRequest(singlePermission, fragment.getActivity());
                }
            }

            if (count > 0) {
                // The fragment's requestPermissions routes the answer to this fragment's
                // onRequestPermissionsResult instead of its activity's.
                fragment.requestPermissions(permissionList, requestCode);
                return;
            }

            fragment.requestPermissions(permissionList, requestCode);

        } else {
            int[] grantResultsnew = new int[permissionList.length];
            for (int i = 0; i < grantResultsnew.length; i++) {
                grantResultsnew[i] = PackageManager.PERMISSION_GRANTED;
            }

            fragment.onRequestPermissionsResult(
                    requestCode, permissionList, grantResultsnew);
        }
    }
    /**
     * Splits the permissions into granted and denied, asks the system only for the denied ones,
     * and reports the granted ones at once through activity.onRequestPermissionsResult. Both can
     * happen in one call, so the callback may run twice with the same requestCode. For example,
     * with [CAMERA, WRITE_EXTERNAL_STORAGE] on Android Q and CAMERA denied, WRITE_EXTERNAL_STORAGE
     * is reported right away and CAMERA later. An empty array triggers neither.
     */
    public static void checkPermission(Activity activity, String[] permissions, int requestCode) {
        List<String> grantedList = new ArrayList<>();
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            // From Android Q on, WRITE_EXTERNAL_STORAGE is counted as granted without asking the
            // system.
            if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)
                    && AndroidVersion.isGteAndroidQ()) {
                grantedList.add(permission);
                continue;
            }

            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                grantedList.add(permission);
            } else {
                deniedList.add(permission);
            }
        }
        if (deniedList.size() > 0) {
            activity.requestPermissions(deniedList.toArray(new String[deniedList.size()]), requestCode); //系统弹出权限申请窗口
        }
        if (grantedList.size() > 0) {
            int[] grantResults = new int[grantedList.size()];
            for (int i = 0; i < grantResults.length; i++) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
            // This synchronous call comes before the system's answer for any denied permissions.
            activity.onRequestPermissionsResult(requestCode, grantedList.toArray(new String[grantedList.size()]), grantResults);
        }
    }
    public static void checkPermission(Fragment fragment, String[] permissions, int requestCode) {
        List<String> grantedList = new ArrayList<>();
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)
                    && AndroidVersion.isGteAndroidQ()) {
                grantedList.add(permission);
                continue;
            }
            // getActivity() must be non-null here, so call this only while the fragment is
            // attached.
            if (fragment.getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                grantedList.add(permission);
            } else {
                deniedList.add(permission);
            }
        }
        if (deniedList.size() > 0) {
            fragment.requestPermissions(deniedList.toArray(new String[deniedList.size()]), requestCode); //系统弹出权限申请窗口
        }
        if (grantedList.size() > 0) {
            int[] grantResults = new int[grantedList.size()];
            for (int i = 0; i < grantResults.length; i++) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
            fragment.onRequestPermissionsResult(requestCode, grantedList.toArray(new String[grantedList.size()]), grantResults);
        }
    }
    /**
     * A permission never asked before gives true; after an earlier request, the answer is the
     * platform rationale check, which is false, for instance, once the user has blocked further
     * prompts.
     */
    public static boolean canRequestPermission(Activity activity, String permission){
        boolean had = getPermissionHasRequest(permission, activity);
        if (had){
            //曾经申请过
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        //曾经没有申请过，可以申请
        return true;
    }
    /**
     * Only READ_CONTACTS and WRITE_CONTACTS match; GET_ACCOUNTS, though in the contacts group,
     * keeps its own flag.
     */
    public static boolean contactsPermission(String permission) {
        String[] permissionContacts = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        for(int i = 0; i < permissionContacts.length; i++) {
            if(TextUtils.equals(permissionContacts[i], permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The preference key is the permission name itself, or one shared contacts key; a key never
     * written reads as false.
     */
    public static boolean getPermissionHasRequest(String permission, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if(contactsPermission(permission)) {
            return pref.getBoolean("PERMISSIONUTIL_PERMISSION_CONTACTS", false);
        } else {
            return pref.getBoolean(permission, false);
        }
    }

    public static void setPermissionHasRequest(String permission, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if(contactsPermission(permission)) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after sees true.
            pref.edit().putBoolean("PERMISSIONUTIL_PERMISSION_CONTACTS", true).apply();
        } else {
            pref.edit().putBoolean(permission, true).apply();
        }
    }

    /**
     * Marks all given permissions in one editor with a single apply, using the same keys as
     * setPermissionHasRequest.
     */
    public static void setPermissionsHasRequest(String[] permissions, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = pref.edit();
        for (String permission : permissions) {
            prefEditor.putBoolean(contactsPermission(permission) ? "PERMISSIONUTIL_PERMISSION_CONTACTS" : permission, true);
        }
        prefEditor.apply();
    }

    /**
     * Defaults down the chain: the dialog is cancelable by an outside touch, has no callback, and
     * isFinished is false.
     */
    public static void showDialogWhenChooseNeverRemind(final Activity activity, String tips, final boolean finishActivity) {
        showDialogWhenChooseNeverRemind(activity, tips, finishActivity, true);
    }
    public static void showDialogWhenChooseNeverRemind(final Activity activity, String tips, final boolean finishActivity, boolean cancel) {
        showDialogWhenChooseNeverRemind(activity, tips, finishActivity, cancel, null);
    }
    public static void showDialogWhenChooseNeverRemind(final Activity activity, String tips, final boolean finishActivity, boolean cancel, PermissionCallback callback) {
        showDialogWhenChooseNeverRemind(activity,tips, finishActivity, cancel, callback,false);
    }

    public interface PermissionCallback {
    }

    /**
     * Builds an alert with a custom layout whose button opens this app's system details settings;
     * the dialog's title and message are filled from the tips text.
     */
    public static void showDialogWhenChooseNeverRemind(final Activity activity, String tips, final boolean finishActivity, boolean cancel, PermissionCallback callback,boolean isFinished) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling, by the back key or by an outside touch when allowed,
                        // finishes the activity if either flag is set and the activity is not
                        // already finishing.
                        if (finishActivity || isFinished) {
                            if (activity != null && !activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    }
                }).create();
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_permission_reject_tips, null);
        Button btn = view.findViewById(R.id.btn_dialog_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before leaving for settings, and the activity finishes
                // afterwards only when finishActivity is set; isFinished plays no part here.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Settings expects a package: Uri naming this app, e.g. package:<application id>.
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                activity.isFinishing();
                if (finishActivity) {
                    activity.finish();
                }

            }
        });
        btn.setText(activity.getString(StringResources.cc710_dialog_permission_reject_btn_text_tips));
        // The storage warning text gets its own message with no placeholder; any other tips string
        // is formatted into both the title and the message.
        if ( TextUtils.equals(tips, activity.getString(StringResources.cc659_open_storage_permission_warning) )) {
            dialog.setTitle(activity.getString(StringResources.cc710_dialog_permission_reject_title_tips, tips));
            dialog.setMessage(activity.getString(StringResources.cc710_dialog_permission_reject_storage_message_tips));
        } else {
            dialog.setTitle(activity.getString(StringResources.cc710_dialog_permission_reject_title_tips, tips));
            dialog.setMessage(activity.getString(StringResources.cc710_dialog_permission_reject_message_tips, tips));
        }
        dialog.setView(view);
        // This governs outside touches only; the back key still cancels and reaches the cancel
        // listener.
        dialog.setCanceledOnTouchOutside(cancel);
        // show can fail, for example when the activity window is already gone, and the dialog is
        // then skipped.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same value as AndroidVersion.getReadStoragePermission, fixed for every SDK level.
     */
    public static String getReadStoragePermission() {
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }
    public static boolean isAppHasPermission(Context context,String permission){
        // Only PERMISSION_GRANTED counts, so app-op denials read as missing.
        return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the target SDK from this package's ApplicationInfo and falls back to 0 if the lookup
     * throws.
     */
    public static int getTargetSdkVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int version = 0;

        if (applicationInfo != null) {
            version = applicationInfo.targetSdkVersion;
        }
        return version;
    }

    public static boolean isGteAndroidUPSIDEDOWNCAKE() {
        // True from API 34 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
