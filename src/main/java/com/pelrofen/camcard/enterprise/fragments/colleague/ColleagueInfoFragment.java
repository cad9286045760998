/*
 * Shows one colleague's profile page: name, title, department, superior, subordinate count and the
 * counts of cards, notes and tasks they own, with taps that open those lists. Profile data is read
 * first from a cached extra file and then refreshed from the server by ColleagueInfoLoadTask,
 * which rewrites that file. The cached vCard fills an embedded ContactBaseInfoFragment. When the
 * card file is missing, or the server copy is newer than the cached profile, ColleagueCheckTask
 * asks the server whether the colleague's card still exists and, if not, deletes the local files
 * and closes the page with a dialog.
 */
package com.pelrofen.camcard.enterprise.fragments.colleague;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.enterprise.fragments.PeoPleListFragment;
import com.pelrofen.camcard.enterprise.fragments.client.ContactBaseInfoFragment;
import com.pelrofen.camcard.enterprise.fragments.record.RecordListFragment;
import com.pelrofen.camcard.enterprise.fragments.task.TaskListFragment;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.ColleagueInfo;
import com.pelrofen.camcard.sales.api.ColleagueListInfo;
import com.pelrofen.camcard.sales.api.NodeInputStream.Node;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.view.RoundRectImageView;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import app.util.CardEntryLoader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The enabled flags are recomputed by every updateViews call and gate the matching taps in
 * onClick; colleagueInfo holds the profile on screen, while fetchedInfo is written by the load
 * task's background thread and read in its onPostExecute.
 */
public class ColleagueInfoFragment extends Fragment implements View.OnClickListener, ContactBaseInfoFragment.OnInfoCallback {
    private ContactBaseInfoFragment contactInfoFragment = null;
    private TextView cardCountView = null;
    private TextView noteCountView = null;
    private TextView taskCountView = null;
    private TextView superiorView = null;
    private TextView subordinatesView = null;
    private RoundRectImageView avatarView = null;
    private TextView nameView = null;
    private TextView titleView = null;
    private TextView departView = null;
    private String vcfId = null;
    private String colleagueId = null;
    private String memberName = null;
    private ColleagueInfo colleagueInfo = null;
    private ColleagueInfo fetchedInfo = null;
    private VCardEntry vcardEntry = null;
    private ColleagueCheckTask checkTask = null;
    private boolean cardEnabled = false;
    private boolean noteEnabled = false;
    private boolean taskEnabled = false;
    private CCSAPI ccsApi = null;
    /**
     * Set once by startCheckTask and never cleared, so at most one ColleagueCheckTask runs per
     * fragment instance, even across repeated onResume calls.
     */
    private boolean checkStarted = false;

    /**
     * Stand-alone host activity: the fragment receives the launching intent's extras as its
     * arguments, so callers pass EXTRA_VCF_ID and EXTRA_COLLEAGUE_ID on the intent.
     */
    public static class Activity extends ActionBarActivity {
        private ColleagueInfoFragment fragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.empty_content);

            fragment = new ColleagueInfoFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace
                    (R.id.content_fragment, fragment).commit();
            // Clears this static flag on MainFrameActivity every time the host activity is
            // created.
            MainFrameActivity.mNeedSeletAll = false;
        }
    }

    /**
     * Returns false when the application has no base permission object yet, so notes and tasks
     * stay disabled until permissions are loaded.
     */
    private boolean isBizActivityEnabled() {
        Permission permission = ((MainApplication) (getActivity().getApplicationContext())).
                getBasePermission();
        if (permission == null)
            return false;
        return permission.getPermission
                ("enable_biz_activity");
    }

    /**
     * Called from every onResume; a readable card fills the contact section, while a missing or
     * unparsable card starts the existence check with a blocking progress dialog.
     */
    private void loadVCard(String path) {
        VCardEntry card = CardEntryLoader.loadCardEntry(path);
        if (card != null) {
            vcardEntry = card;
            fillContactInfo(vcardEntry);
        } else {
            startCheckTask(false);
        }
    }

    /**
     * True when the server copy is newer than the one on screen, e.g. cached upload_time 100 and
     * fetched 150 gives true and starts a silent existence check.
     */
    private boolean isOutdated(long time) {
        return colleagueInfo.upload_time < time;
    }

    private void fillContactInfo(VCardEntry card) {
        if (contactInfoFragment != null) {
            contactInfoFragment.loadDataFromVCardEntry(card, vcfId, false, false);
        }
    }

    /**
     * Rewrites the cached colleague list without this colleague: the file is parsed, the first
     * entry equal to a probe object carrying only file_name = vcfId is removed, and the rest is
     * saved back. An empty or unparsable file is left untouched.
     */
    private void removeFromColleagueList() {
        String fileName = Const.DIR_LIST + "colleague_list.dat";
        String data = FileUtil.readFileString(fileName);
        ColleagueListInfo removeObj = new ColleagueListInfo();
        removeObj.file_name = vcfId;
        if (!TextUtils.isEmpty(data)) {
            ArrayList<ColleagueListInfo> dataList = ColleagueListInfo.parse(data);
            if (dataList != null) {
                dataList.remove(removeObj);
                JSONArray array = new JSONArray();
                for (ColleagueListInfo info : dataList) {
                    // An entry that fails to serialise is dropped from the saved list rather than
                    // aborting the whole rewrite.
                    try {
                        array.put(info.toJSONObject());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                FileUtil.saveFile(array.toString(), fileName, false);
            }
        }
    }

    private void showDepartureDialog() {
        showMessageDialog(R.string.dlg_title, R.string.c_colleague_departure, true);
    }

    private void showNoPermissionDialog() {
        showMessageDialog(R.string.dlg_title, R.string.c_no_permission_for_colleague, true);
    }

    /**
     * Builds a non-cancelable alert whose only button dismisses it; when finish is true the button
     * also closes the host activity, which is how the departure and no-permission dialogs end the
     * page.
     */
    private void showMessageDialog(int titleId, int messageId, boolean finish) {
        new DialogHelper.AlertDialogBuilder(getActivity()).setTitle(titleId).
                setCancelable(false).setMessage(messageId).setPositiveButton
                (R.string.mycard_first_time_iknow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finish) {
                            getActivity().finish();
                        }
                    }
                }).create().show();
    }

    /**
     * synchronized with checkStarted makes the check a one-shot. Callers pass false when the card
     * file is missing (a loading dialog blocks the screen and a network failure ends in a closing
     * dialog) and true when the profile is merely outdated (no dialog, and a network failure is
     * only a toast).
     */
    private synchronized void startCheckTask(boolean showProgress) {
        if (!checkStarted) {
            checkStarted = true;
            checkTask = new ColleagueCheckTask(getActivity(), showProgress);
            checkTask.execute();
        }
    }

    private void updateViews() {
        int blackColor = Color.parseColor("#000000");
        int grayColor = Color.parseColor("#aaaaaa");

        // A negative count marks data the server will not show; the count becomes a gray dash and
        // the tap shows a no-permission dialog instead of opening the list.
        if (colleagueInfo.card_num < 0) {
            cardCountView.setText("-");
            cardCountView.setTextColor(grayColor);
            cardEnabled = false;
        } else {
            cardCountView.setText(colleagueInfo.card_num + "");
            cardCountView.setTextColor(blackColor);
            cardEnabled = true;
        }

        // The assignment is intended: noteEnabled first takes the permission result, then the
        // count check may clear it again. For example, permission granted with note_num = -1
        // leaves the field false and shows "-".
        if (noteEnabled = isBizActivityEnabled()) {
            if (colleagueInfo.note_num < 0) {
                noteCountView.setText("-");
                noteCountView.setTextColor(grayColor);
                noteEnabled = false;
            } else {
                noteCountView.setText(colleagueInfo.note_num + "");
                noteCountView.setTextColor(blackColor);
                noteEnabled = true;
            }
        } else {
            noteCountView.setText("-");
            noteCountView.setTextColor(grayColor);
        }

        // Same pattern as notes: tasks need both the business-activity permission and a
        // non-negative task_num.
        if (taskEnabled = isBizActivityEnabled()) {
            if (colleagueInfo.task_num < 0) {
                taskCountView.setText("-");
                taskCountView.setTextColor(grayColor);
                taskEnabled = false;
            } else {
                taskCountView.setText(colleagueInfo.task_num + "");
                taskCountView.setTextColor(blackColor);
                taskEnabled = true;
            }
        } else {
            taskCountView.setText("-");
            taskCountView.setTextColor(grayColor);
        }

        if (!TextUtils.isEmpty(colleagueInfo.superior_name)) {
            superiorView.setText(colleagueInfo.superior_name);
        } else {
            superiorView.setText(R.string.c_no_sup);
        }
        subordinatesView.setText(colleagueInfo.subordinates_num + "");
        // memberName is reused by onClick for the list titles and the task charge name, so it must
        // be refreshed here with each new profile.
        memberName = colleagueInfo.name;
        if (TextUtils.isEmpty(memberName)) {
            nameView.setText(R.string.no_name_label);
        } else {
            nameView.setText(colleagueInfo.name);
        }
        titleView.setText(colleagueInfo.title);
        departView.setText(colleagueInfo.getDepartMent());

        // The window title uses the raw name, so it may be empty even when nameView shows the
        // placeholder label.
        getActivity().setTitle(colleagueInfo.name);
    }

    /**
     * Called only after the server confirmed the card exists; if the local file still cannot be
     * loaded, the colleague is treated as having left.
     */
    private void loadCachedVCard() {
        VCardEntry card = CardEntryLoader.loadCardEntry(Const.DIR_VCF + vcfId);
        if (card != null) {
            vcardEntry = card;
            fillContactInfo(vcardEntry);
        } else {
            showDepartureDialog();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both ids are required; without either one the host activity is closed before any view is
        // filled.
        ccsApi = MainApplication.getCCSApi();
        Bundle args = getArguments();
        if (args != null) {
            vcfId = args.getString("EXTRA_VCF_ID");
            colleagueId = args.getString("EXTRA_COLLEAGUE_ID");
        }

        if (TextUtils.isEmpty(vcfId) || TextUtils.isEmpty(colleagueId)) {
            getActivity().finish();
            return;
        }

        // Shows the last profile saved by ColleagueInfoLoadTask straight away, before the network
        // refresh started in onResume completes.
        String extra = FileUtil.readFileString(Const.DIR_VCF_EXTRA + vcfId);
        colleagueInfo = ColleagueInfo.parse(extra);
        updateViews();
    }

    /**
     * Each list tap checks, in order, its enabled flag, then connectivity, and only then starts
     * the list activity with the colleague id converted to a long.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.container_card) {
            if (cardEnabled) {
                if (CardUtils.isConnectOk(getActivity())) {
                    Intent intent = new Intent(getActivity(), PeoPleListFragment.Activity.class);
                    intent.putExtra("EXTRA_TYPE", CacheLoader.TYPE_COLLEAGUE);
                    intent.putExtra("EXTRA_IS_SELECT_CARD", true);
                    intent.putExtra("EXTRA_COLLEAGUE_ID",
                            CCEUtils.String2Long(colleagueId));
                    intent.putExtra("EXTRA_ACTIVITY_TITLE",
                            getString(R.string.c_whos_card, memberName));
                    this.startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                showMessageDialog(R.string.c_no_permission_view_info,
                        R.string.c_no_permission_view_colleague_c, false);
            }
        } else if (id == R.id.container_record) {
            if (noteEnabled) {
                if (CardUtils.isConnectOk(getActivity())) {
                    Intent intent = new Intent(getActivity(), RecordListFragment.Activity.class);
                    intent.putExtra("EXTRA_QUERY_TYPE", 7);
                    intent.putExtra("EXTRA_COLLEAGUE_ID", CCEUtils.String2Long(colleagueId));
                    intent.putExtra("EXTRA_ACTIVITY_TITLE", getString(R.string.c_whos_business_activity, memberName));
                    this.startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                showMessageDialog(R.string.c_no_permission_view_info,
                        R.string.c_no_permission_view_colleague_b, false);
            }
        } else if (id == R.id.container_task) {
            if (taskEnabled) {
                if (CardUtils.isConnectOk(getActivity())) {
                    Intent intent = new Intent(getActivity(), TaskListFragment.Activity.class);
                    intent.putExtra("EXTRA_TASK_TYPE", 7);
                    intent.putExtra("EXTRA_VCF_ID", vcfId);
                    intent.putExtra("EXTRA_COLLEAGUE_ID", CCEUtils.String2Long(colleagueId));
                    intent.putExtra("EXTRA_CHARGE_NAME", memberName);
                    intent.putExtra("EXTRA_ACTIVITY_TITLE", getString(R.string.c_whos_task, memberName));
                    this.startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                showMessageDialog(R.string.c_no_permission_view_info,
                        R.string.c_no_permission_view_colleague_t, false);
            }
        } else if (id == R.id.container_colleague_info_sub) {
            // Subordinates have no permission flag: connectivity is checked first, then a zero
            // count shows a toast instead of an empty list.
            if (CardUtils.isConnectOk(getActivity())) {
                if (colleagueInfo.subordinates_num > 0) {
                    Intent intent = new Intent(getActivity(), ColleagueListFragment.Activity.class);
                    intent.putExtra("EXTRA_QUERY_TYPE", 7);
                    intent.putExtra("EXTRA_VCF_ID", vcfId);
                    intent.putExtra("EXTRA_COLLEAGUE_ID", CCEUtils.String2Long(colleagueId));
                    intent.putExtra("EXTRA_ACTIVITY_TITLE", getString(R.string.c_whos_subordinate, memberName));
                    intent.putExtra("IS_NEED_SHOW_INVITE_COLLEAGUE_VIEW", false);
                    this.startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.c_colleague_no_sub, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's own root layout parameters are not applied
        // from a parent.
        View view = inflater.inflate(R.layout.colleague_info_fragment, (ViewGroup) null);

        avatarView = (RoundRectImageView) view.findViewById(R.id.img_colleague_info_avatar);
        nameView = (TextView) view.findViewById(R.id.tv_colleague_info_name);
        titleView = (TextView) view.findViewById(R.id.tv_colleague_info_title);
        departView = (TextView) view.findViewById(R.id.tv_colleague_info_depart);
        cardCountView = (TextView) view.findViewById(R.id.tv_colleague_info_card);
        noteCountView = (TextView) view.findViewById(R.id.tv_colleague_info_note);
        taskCountView = (TextView) view.findViewById(R.id.tv_colleague_info_task);
        view.findViewById(R.id.container_card).setOnClickListener(this);
        view.findViewById(R.id.container_record).setOnClickListener(this);
        view.findViewById(R.id.container_task).setOnClickListener(this);
        superiorView = (TextView) view.findViewById(R.id.tv_colleague_info_sup);
        subordinatesView = (TextView) view.findViewById(R.id.tv_colleague_info_sub);
        view.findViewById(R.id.container_colleague_info_sub).setOnClickListener(this);

        // The contact section is a child fragment; commit is asynchronous, so the callback is set
        // on the instance before its transaction runs.
        contactInfoFragment = new ContactBaseInfoFragment();
        getChildFragmentManager().beginTransaction().add(R.id.colleague_contact_base_info,
                contactInfoFragment).commit();
        contactInfoFragment.setOnInfoCallback(this);

        return view;
    }

    /**
     * The progress dialog is dismissed and dropped before cancelling so it cannot outlive the
     * activity; cancel(true) only applies while the task is still RUNNING, and onPostExecute is
     * then skipped by AsyncTask.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (checkTask != null && checkTask.progressDialog != null) {
            checkTask.progressDialog.dismiss();
            checkTask.progressDialog = null;
        }
        if (checkTask != null && checkTask.getStatus() == AsyncTask.Status.RUNNING) {
            checkTask.cancel(true);
        }
    }

    /**
     * Each resume starts a fresh profile refresh and reloads the card file, so edits made in the
     * list screens show up when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        ColleagueInfoLoadTask loadTask = new ColleagueInfoLoadTask(getActivity());
        loadTask.execute();

        loadVCard(Const.DIR_VCF + vcfId);
    }

    @Override
    public void setAvatar(Bitmap bmp) {
        if (bmp != null) {
            avatarView.setImageBitmap(bmp);
        } else {
            avatarView.setImageResource(R.drawable.avatar);
        }
        avatarView.postInvalidate();
    }

    @Override
    public void setBaseInfo(String name, String title, String department, String company) {
        if (getActivity() == null || !isAdded())
            return;
    }

    @Override
    public void setCompanyList(ArrayList<String> companyList) {
    }

    @Override
    public void setAddPosition(VCardEntry.TakeAddrData data) {
    }

    /**
     * Confirms with the server that the colleague's card still exists. Result codes: 0 exists, 304
     * absent, 109 no permission (from the server exception), 1 no network; any other exception
     * code is returned but produces no reaction in onPostExecute.
     */
    private class ColleagueCheckTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialogCompat progressDialog = null;
        private boolean showProgress;
        private Context context = null;

        public ColleagueCheckTask(Context context, boolean showProgress) {
            this.showProgress = showProgress;
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... params) {
            if (CardUtils.isConnectOk(context)) {
                try {
                    // Asks for exactly this one vcf id; a response without a matching node, or
                    // with a node that does not exist, falls through to the removal below.
                    String[] names = new String[]{vcfId};
                    ArrayList<Node> response = ccsApi.loadPeople(names, "colleaguevcf");
                    if (response != null) {
                        for (Node node : response) {
                            if (TextUtils.equals(node.name, vcfId)) {
                                if (node.isExist()) {
                                    return 0;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    // Runs on the background thread, so the colleague-list file is rewritten off
                    // the UI thread here.
                    removeFromColleagueList();
                    return 304;
                } catch (BaseException e) {
                    e.printStackTrace();
                    // Code 109 also removes the colleague from the cached list, and onPostExecute
                    // then deletes the card file before showing the no-permission dialog.
                    if (e.code == 109) {
                        removeFromColleagueList();
                    }
                    return e.code;
                }
            } else {
                return 1;
            }
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog appears only when showProgress is false, i.e. for the call from
            // loadVCard.
            if (!showProgress) {
                progressDialog = new ProgressDialogCompat(context);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The fragment may have been detached while the request ran; the dialogs and toasts
            // below all need an activity.
            if (getActivity() == null)
                return;

            if (result == 0) {
                loadCachedVCard();
            } else if (result == 304) {
                // For 304 and 109 the cached card file is deleted so a later visit does not show
                // stale contact data.
                File file = new File(Const.DIR_VCF + vcfId);
                if (file.exists()) {
                    file.delete();
                }
                showDepartureDialog();
            } else if (result == 109) {
                File file = new File(Const.DIR_VCF + vcfId);
                if (file.exists()) {
                    file.delete();
                }
                showNoPermissionDialog();
            } else if (result == 1) {
                if (!showProgress) {
                    showMessageDialog(R.string.dlg_title, R.string.c_global_toast_network_error, true);
                } else {
                    Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Fetches the latest profile and saves it as the extra file that onActivityCreated reads.
     * Returns 0 on success, 1 without network, -100 when serialising fails and otherwise the
     * server exception code; only 0 and 221 change the screen.
     */
    private class ColleagueInfoLoadTask extends AsyncTask<String, Void, Integer> {
        private Context context;

        public ColleagueInfoLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... params) {
            if (CardUtils.isConnectOk(context)) {
                try {
                    fetchedInfo = ccsApi.getColleagueInfo(colleagueId);
                    if (fetchedInfo != null) {
                        // A null response still returns 0, so fetchedInfo may be null when
                        // onPostExecute runs.
                        FileUtil.saveFile(fetchedInfo.toJSONObject().toString(), Const.DIR_VCF_EXTRA + vcfId, false);
                    }
                    return 0;
                } catch (BaseException e) {
                    e.printStackTrace();
                    return e.code;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -100;
                }
            } else {
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (getActivity() == null)
                return;

            if (result == 0) {
                // The outdated test compares against the profile still on screen, so it must run
                // before colleagueInfo is replaced on the next line.
                if (isOutdated(fetchedInfo.upload_time)) {
                    startCheckTask(true);
                }
                colleagueInfo = fetchedInfo;
                updateViews();
            } else if (result == 221) {
                removeFromColleagueList();
                showDepartureDialog();
            }
        }
    }
}
