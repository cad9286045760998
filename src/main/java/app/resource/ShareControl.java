/*
 * Builds a share-target picker for an Intent and either shows it as a dialog, launches the only
 * target directly, or tells the user no target exists. Every showSquareShareDialog overload
 * funnels into the full one, which calls queryShareApps to resolve matching activities, drop this
 * app's own entries, prepend extra entries, and split the result into up to six recently used
 * targets and the rest, with recommended entries promoted. A chosen target goes through
 * launchShareApp, which hands the intent to ShareListener callbacks. The single instance keeps
 * recentApps, otherApps, shareType, dialog and reportStats between calls, so each new call
 * replaces the previous call's lists and dialog reference.
 */
package app.resource;

import app.resource.StringResources;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.res.DialogHelper;
import app.wechat.WeChatApi;
import eventlog.EventLogger;
import com.pelrofen.log4a.Logger;
import milalia.MilaLia;

/**
 * 分享控制器
 */
public class ShareControl {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ShareControl instance = null;

    /**
     * Set on each dialog call; it selects the share history rows in queryShareApps and is the key
     * under which a clicked choice is recorded.
     */
    private int shareType;
    /**
     * The most recently created dialog, which the item click listener dismisses after launching a
     * target.
     */
    private DialogHelper dialog;
    /**
     * Raw lists of ResolveInfo, replaced at the start of every full showSquareShareDialog call;
     * the recent list holds at most six entries.
     */
    private ArrayList recentApps;
    private ArrayList otherApps;

    // Report share item statistics
    private boolean reportStats = false;

    /**
     * Uses the default share-to title, no email mode and no extra entries.
     */
    public void showSquareShareDialog(final Context context, final Intent intent, final int shareType, final ShareListener listener) {
        showSquareShareDialog(context, context.getString(StringResources.util_a_title_dlg_share_to), intent, shareType, listener);
    }

    public void showSquareShareDialog(final Context context, final String title, final Intent intent, final int shareType, final ShareListener listener) {
        showSquareShareDialog(context, title, intent, listener, false, shareType, null);
    }

    public void showSquareShareDialog(final Context context, final Intent intent, final ShareListener listener, final boolean sendEmail, final int shareType, final ArrayList<ResolveInfo> extraApps) {
        showSquareShareDialog(context, context.getString(StringResources.util_a_title_dlg_share_to), intent, listener, sendEmail, shareType, extraApps);
    }

    /**
     * @param reportStats Report share item statistics
     */
    public void showSquareShareDialog(final Context context, final Intent intent, final ShareListener listener, final boolean sendEmail, final int shareType, final ArrayList<ResolveInfo> extraApps, boolean reportStats) {
        // Only this overload sets the flag, and it applies to this call only.
        this.reportStats = reportStats;
        showSquareShareDialog(context, context.getString(StringResources.util_a_title_dlg_share_to), intent, listener, sendEmail, shareType, extraApps);
    }

    /**
     * @param extraApps 附加在搜索应用最前面的应用，格式为ResolveInfo
     */
    public void showSquareShareDialog(final Context context, final String title, final Intent intent, final ShareListener listener, final boolean sendEmail, final int shareType, final ArrayList<ResolveInfo> extraApps) {

        // Fresh lists are created because the adapters of an earlier dialog still hold references
        // to the old ones.
        recentApps = new ArrayList();
        otherApps = new ArrayList();
        this.shareType = shareType;
        // The count covers recent and other targets together; it is taken before the split.
        // Example: 3 resolved, 1 of them from this app removed, 1 extra added gives 3.
        int resultCount = queryShareApps(context, intent, sendEmail, recentApps, otherApps, extraApps, listener);
        boolean hasRecentApp = false;
        if (recentApps != null) {
            hasRecentApp = (recentApps.size() > 0);
        }

        // With more than one target a dialog is shown. With exactly one it launches straight away
        // without asking. With none it logs and shows a toast.
        if (resultCount > 1) {
            DialogHelper.AlertDialogBuilder dialogBuilder = new DialogHelper.AlertDialogBuilder(context);
            dialogBuilder.setTitle(title);
            View view = createShareView(context, listener, intent);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            try {
                // Any exception from show is logged rather than passed to the caller.
                dialog.show();
            } catch (Exception e) {
                Logger.LOGE("ShareControl", e);
            }
        } else if (resultCount == 1) {
            ActivityInfo info;
            // With a total of one, the single entry sits in the recent list if it matched the
            // history, and otherwise in the other list.
            if (hasRecentApp) {
                info = ((ResolveInfo) recentApps.get(0)).activityInfo;
            } else {
                info = ((ResolveInfo) otherApps.get(0)).activityInfo;
            }
            // This direct path does not record a last share time; only the dialog's click listener
            // does.
            launchShareApp(info, intent, listener);
        } else {
            EventLogger.print(300016);
            Logger.LOGE("ShareControl", "no share app");
            Toast.makeText(context, StringResources.util_a_msg_no_third_share_app, Toast.LENGTH_SHORT).show();
        }
        // Resetting the flag here means a later call through any other overload does not report
        // statistics.
        reportStats = false;
    }

    private ShareControl() {
    }

    /**
     * Inflates the dialog body. It hides the separator unless both groups have entries and
     * attaches one click listener to each grid that is not empty.
     */
    private View createShareView(final Context context, final ShareListener listener, final Intent intent) {

        View view = LayoutInflater.from(context).inflate(R.layout.util_dlg_share, null);
        if (otherApps.size() == 0 || recentApps.size() == 0) {
            View separator = view.findViewById(R.id.sep_recent_other);
            separator.setVisibility(View.GONE);
        }

        // The flag is copied here because reportStats is reset when showSquareShareDialog returns,
        // before the user clicks anything.
        final boolean report = reportStats;
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from whichever grid's adapter was clicked, so one listener serves
                // both grids.
                ResolveInfo resolveInfo = (ResolveInfo) parent.getItemAtPosition(position);
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                Logger.LOGD("ShareControl", "share item to " +activityInfo.packageName + ", " + activityInfo.name);
                if (report) {
                    EventLogger.printValue(100829, activityInfo.packageName +"," + activityInfo.name);
                }
                Context c = view.getContext();
                // Records the choice under the current shareType so that the next query lists it
                // among the recent targets.
                MilaLia.updateSharedLastTime(c, shareType, activityInfo.packageName, activityInfo.name);
                launchShareApp(activityInfo, intent, listener);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Logger.LOGE("ShareControl", e);
                }
            }
        };

        GridView gridView = (GridView) view.findViewById(R.id.grid_dlgshares_recent);
        if (recentApps.size() > 0) {
            gridView.setAdapter(new ShareAppAdapter(context, recentApps));
            gridView.setOnItemClickListener(clickListener);
        } else {
            gridView.setVisibility(View.GONE);
        }

        gridView = (GridView) view.findViewById(R.id.grid_dlgshares_other);
        if (otherApps.size() > 0) {
            gridView.setAdapter(new ShareAppAdapter(context, otherApps));
            gridView.setOnItemClickListener(clickListener);
        } else {
            gridView.setVisibility(View.GONE);
        }
        
        return view;
    }

    /**
     * Routes a chosen target. When the listener opts into SDK sharing and the package is
     * com.tencent.mm, the intent goes to onWeChatShare, with the timeline flag true only for the
     * ShareToTimeLineUI class. Otherwise onSpecialItemShare gets the first chance, and if it
     * declines, the intent is pinned to the chosen component and passed to go2Share.
     */
    private static void launchShareApp(final ActivityInfo info, final Intent intent, final ShareListener listener) {
        String packageName = info.packageName;
        String className = info.name;
        Logger.LOGD("ShareControl", "choose share app = " + packageName + ", " + className);
        if (listener.isUseWeChatSdkShare() && "com.tencent.mm".equals(packageName)) {
            if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(className)) {
                listener.onWeChatShare(intent, true);
            } else {
                listener.onWeChatShare(intent, false);
            }
        } else {
            if (listener.onSpecialItemShare(intent, packageName, className)) {
                return;
            } else {
                // This changes the caller's intent object itself, making it explicit for the
                // chosen activity.
                intent.setClassName(packageName, className);
                listener.go2Share(intent);
            }
        }
    }

    /**
     * Fills a grid of targets, showing an icon and a label for each ResolveInfo in the list it was
     * given.
     */
    private class ShareAppAdapter extends BaseAdapter {

        private Context context;
        private PackageManager pm;
        private List items;

        public ShareAppAdapter(final Context context, final List<ResolveInfo> items) {
            this.context = context;
            pm = context.getPackageManager();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An existing row view is reused and only its contents are rebound.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.util_item_squared_share, null);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.iv_squared_icon);
            TextView label = (TextView) convertView.findViewById(R.id.tv_squared_label);

            ResolveInfo info = (ResolveInfo) items.get(position);
            // When this helper returns true, the row is returned as it stands and the package
            // manager label and icon are not loaded.
            if (WeChatApi.loadWeChatTimelineShareRes(info, label, icon)) {
                return convertView;
            }

            try {
                label.setText(info.loadLabel(pm));
                icon.setImageDrawable(info.loadIcon(pm));
            } catch (NullPointerException e) { // fall back to the raw label and icon resources
                label.setText(info.activityInfo.labelRes);
                icon.setImageResource(info.activityInfo.icon);
            }

            return convertView;
        }
    }

    /**
     * Fills recentApps and otherApps from the resolved activities and returns the total count. It
     * returns 0 for a null intent, leaving both lists empty and skipping promotion.
     */
    private int queryShareApps(final Context context, final Intent intent, final boolean sendEmail,
                               ArrayList recentApps, ArrayList otherApps, ArrayList extraApps, ShareListener listener) {
        if (intent == null) {
            return 0;
        }
        Intent emailIntent = null;
        List<ResolveInfo> resInfos = null;
        // In email mode the query uses a separate mailto SENDTO intent, so the list holds
        // mail-capable activities, while the caller's intent is still the one launched later.
        if (sendEmail) {
            emailIntent = new Intent(Intent.ACTION_SENDTO);
            Uri data = Uri.parse("mailto:");
            emailIntent.setData(data);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "123");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "456");

            resInfos = context.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        } else {
            resInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (listener != null && listener.isUseWeChatSdkShare()) {
                // Extra entries are inserted only in the non-email branch.
                WeChatApi.insertWeChatTimelineResolveInfo(context, resInfos);
            }
        }

        int ret = 0;
        if (resInfos != null) {
            // Entries are collected first and removed afterwards, so the list is not changed while
            // it is being iterated.
            ArrayList<ResolveInfo> delList = new ArrayList<ResolveInfo>();
            for (ResolveInfo resInfo : resInfos) {
                if (resInfo.activityInfo != null && context.getPackageName().equals(resInfo.activityInfo.packageName)) {
                    delList.add(resInfo);
                }
            }
            resInfos.removeAll(delList);

            if (extraApps != null && extraApps.size() > 0) {
                for (ResolveInfo resInfo : (ArrayList<ResolveInfo>) extraApps) {
                    // Inserting each extra at index 0 reverses their order: extras [A, B] end up
                    // as B, A, followed by the resolved entries.
                    resInfos.add(0, resInfo);
                }
            }

            ret = resInfos.size();

            // The cursor gives package and class names of past shares for this shareType, newest
            // first.
            Cursor c = MilaLia.queryMilaLia(context, new String[]{"package_name", "class_name"}, "share_type=?", new String[]{"" + shareType}, "last_share_time DESC");

            if (c != null) {
                // 最近最多6个分享
                while (c.moveToNext() && recentApps.size() < 6) {
                    // Each history row moves at most one matching entry into the recent list; rows
                    // with no match add nothing.
                    for (ResolveInfo resInfo : resInfos) {
                        ActivityInfo info = resInfo.activityInfo;
                        if (info != null && info.packageName.equals(c.getString(0)) && resInfo.activityInfo.name.equals(c.getString(1))) {
                            recentApps.add(resInfo);
                            resInfos.remove(resInfo);
                            // Breaking right after the removal keeps the for-each loop from
                            // continuing over a list it has just modified.
                            break;
                        }
                    }
                }
                c.close();
            }

            // The remaining entries keep their order, with extras first and then the query's
            // order.
            otherApps.addAll(resInfos);
        }

        // Only the non-recent group is reordered by the recommendations.
        promoteRecommended(context, otherApps);
        return ret;
    }

    /**
     * Callbacks through which the caller performs the actual share for the chosen target.
     */
    public interface ShareListener {

        public boolean isUseWeChatSdkShare();
        public void onWeChatShare(final Intent intent, final boolean shareToTimeline);
        public void go2Share(final Intent intent);

        // Returns true when the item has been handled and the default share should be skipped
        public boolean onSpecialItemShare(final Intent intent, String packageName, String className);
    }

    public static ShareControl getInstance() {
        if (instance == null) {
            instance = new ShareControl();
        }

        return instance;
    }

    /**
     * 将R.array.util_array_share_recommend中列表推广至列表最前面
     * 格式为，包名+类名，类名可缺省
     */
    private static void promoteRecommended(Context context, final List items) {
        // Recommendations are processed from last to first, and each moves its first matching
        // entry to index 0, so the first recommendation ends up at the front. Example: ["a",
        // "b,X"] moves b/X to the front first, then a, giving a, b/X, and the rest.
        String[] recommendations = context.getResources().getStringArray(ResourceIds.util_array_share_recommend);

        if (recommendations != null && recommendations.length > 0
                && items != null && items.size() > 0) {

            for (int i = recommendations.length - 1; i >= 0; i--) {
                String r = recommendations[i];

                String pkg = null, cls = null;
                // An entry is a package, optionally followed by a comma and a class name.
                String[] r2 = r.split(",");
                if (r2.length > 0) {
                    pkg = r2[0];
                }

                if (r2.length > 1) {
                    cls = r2[1];
                }

                if (!TextUtils.isEmpty(pkg)) {
                    for (Object obj : items) {
                        ResolveInfo info = (ResolveInfo)obj;
                        if (info.activityInfo.packageName.equals(pkg)) {
                            // With a class given, other activities of the same package are
                            // skipped; without one, the first activity of that package is moved.
                            if (cls != null) {
                                if (info.activityInfo.name.equals(cls)) {
                                    // Breaking right after the move means the iteration does not
                                    // go on over the changed list.
                                    items.remove(info);
                                    items.add(0, info);
                                    break;
                                } else {
                                    continue;
                                }
                            }

                            items.remove(info);
                            items.add(0, info);
                            break;
                        }
                    }
                }
            }
        }
    }
}
