/*
 * Shows one personnel-change record for a client card and lets the user apply it to the card or
 * mark it as not belonging to that person. onCreate starts two paths at once: loadVcfData shows
 * the card image from the local vcf, or first checks the card on the server with CheckVcfTask;
 * loadCardOtherInfo sets canEdit from cached data, then LoadPermissionTask refreshes it and starts
 * LoadDetailTask, whose result showChangeInfo renders. Applying a change runs UpdateStatusTask,
 * then UploadVcfTask, which rewrites and uploads the vcf, or queues it for background sync when
 * the upload does not succeed. Every task reference is replaced only when it is null or FINISHED,
 * so each kind of task has at most one run pending.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ServiceStarter;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.enterprise.sync.VcfSyncOptionObject;
import com.pelrofen.camcard.enterprise.sync.VcfSyncOptionService;
import com.pelrofen.camcard.enterprise.util.CardOtherInfo;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.CardInfo;
import com.pelrofen.camcard.sales.api.CardPermission;
import com.pelrofen.camcard.sales.api.ChangeIdDetailInfo;
import com.pelrofen.camcard.sales.api.NodeInputStream;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import app.sync.VcfOptionStore;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import util.ImageLoader;
import app.util.CardEntryLoader;
import eventlog.EventLogger;

/**
 * Acts as the click listener for all five clickable views registered in bindViews, so onClick
 * dispatches on the view id.
 */
public class PersonalChangeDetailActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Joins the lines of the change summary that showChangeInfo builds.
     */
    private final String lineSeparator = "\r\n";

    /**
     * When true, the "view card detail" menu item is hidden. It is passed on unchanged when the
     * latest change is opened.
     */
    private boolean isFromCardView;
    /**
     * Id of the change on screen; it is sent with every status call and with the detail query.
     */
    private String changeId;
    /**
     * Names the local vcf under Const.DIR_VCF and the extra-info file under Const.DIR_VCF_EXTRA.
     * CCEUtils.getVcfId derives the upload id and the template image name from it.
     */
    private String vcfFileName;
    /**
     * Compared with changeId to decide whether the change may be applied. UpdateStatusTask
     * replaces it when the server reports a newer change, and it is kept across recreation through
     * onSaveInstanceState.
     */
    private String latestChangeId;

    /**
     * Starts true. loadCardOtherInfo may set it from cached permissions, and LoadPermissionTask
     * may then overwrite it on a background thread before it starts LoadDetailTask, so
     * showChangeInfo sees the server value when one came back. When false, showChangeInfo hides
     * every action view.
     */
    private boolean canEdit = true;

    /**
     * Written by LoadDetailTask only when the query succeeds. Read by showChangeInfo and by
     * buildUpdatedVcf; the action buttons only appear after showChangeInfo has rendered it.
     */
    private ChangeIdDetailInfo changeInfo;

    /**
     * Each task reference is kept so a second copy is not started while one is pending, and so
     * onDestroy can cancel the detail, check and permission tasks.
     */
    private LoadDetailTask loadDetailTask;
    private CheckVcfTask checkVcfTask;
    private UploadVcfTask uploadVcfTask;
    private UpdateStatusTask updateStatusTask;
    private NotMyTask notMyTask;
    private LoadPermissionTask loadPermissionTask;

    private ImageView imgCard;
    /**
     * Created on the first showCardImage call, which runs on the main thread, so its Handler is
     * bound to that thread.
     */
    private ImageLoader imageLoader = null;

    private View loadingContainer;
    private View personalChangeLayout;

    private TextView topInfoText;
    private TextView changeContentText;
    private Button viewLatestButton;

    private View markStatusLayout;
    private TextView markStatusHintText;
    private Button markStatusButton;

    private View replaceOrAddLayout;
    private Button replaceButton;
    private Button addButton;

    private TextView notBelongText;

    /**
     * Must run after setContentView, because every lookup depends on the inflated layout.
     */
    private void bindViews() {
        this.imgCard = (ImageView) this.findViewById(R.id.img_card);
        this.loadingContainer = this.findViewById(R.id.container_loading);
        this.personalChangeLayout = this.findViewById(R.id.ll_personal_change_info);
        this.topInfoText = (TextView) this.findViewById(R.id.tv_top_info);
        this.changeContentText = (TextView) this.findViewById(R.id.tv_change_content);
        this.viewLatestButton = (Button) this.findViewById(R.id.btn_view_latest_personal_change);
        this.markStatusLayout = this.findViewById(R.id.ll_mark_status);
        this.markStatusHintText = (TextView) this.findViewById(R.id.tv_mark_status_hint_message);
        this.markStatusButton = (Button) this.findViewById(R.id.btn_mark_status);
        this.replaceOrAddLayout = this.findViewById(R.id.ll_replace_or_add);
        this.replaceButton = (Button) this.findViewById(R.id.btn_replace);
        this.addButton = (Button) this.findViewById(R.id.btn_add);
        this.notBelongText = (TextView) this.findViewById(R.id.tv_is_not_belong_or_not);

        this.viewLatestButton.setOnClickListener(this);
        this.markStatusButton.setOnClickListener(this);
        this.replaceButton.setOnClickListener(this);
        this.addButton.setOnClickListener(this);
        this.notBelongText.setOnClickListener(this);
    }

    private void showClientNotExist() {
        this.showErrorDialog(R.string.dlg_title, R.string.s_client_contact_no_exist);
    }

    private void showNoPermission() {
        this.showErrorDialog(R.string.dlg_title, R.string.s_no_permission);
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity, so every error
     * routed here ends the screen.
     */
    private void showErrorDialog(int title, int message) {
        DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this);
        builder.setTitle(title).setCancelable(false).setMessage(message);
        builder.setPositiveButton(R.string.mycard_first_time_iknow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PersonalChangeDetailActivity.this.finish();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A non-empty local vcf is drawn at once. Otherwise CheckVcfTask asks the server, and on
     * success it reads the same path again.
     */
    private void loadVcfData() {
        String filePath = Const.DIR_VCF + this.vcfFileName;
        String vcfContent = FileUtil.readFileString(filePath);
        CardUtils.debug("PersonalChangeDetailActivity", "VCF Data : " + vcfContent);

        if (!TextUtils.isEmpty(vcfContent)) {
            this.showCardImage(vcfContent);
        } else {
            if (this.checkVcfTask == null ||
                    this.checkVcfTask.getStatus() == AsyncTask.Status.FINISHED) {
                this.checkVcfTask = new CheckVcfTask();
                this.checkVcfTask.execute();
            }
        }
    }

    /**
     * The image path is "<vcfId>_front.jpg" under Const.DIR_IMG_TRIM. When the first parsed entry
     * has a card template and that image is missing, the image is generated first. The rotation
     * comes from that entry, or stays 0 if parsing yields no entries, and the load is attempted
     * either way.
     */
    private void showCardImage(String vcfContent) {
        String vcfId = CCEUtils.getVcfId(this.vcfFileName);
        String templatePath = vcfId + "_front.jpg";
        String templatePathFull = Const.DIR_IMG_TRIM + templatePath;

        ArrayList<VCardEntry> list = VCard.parse(vcfContent);
        int size = list.size();
        int angle = 0;
        if (size > 0) {
            VCardEntry entry = list.get(0);
            angle = entry.getAngle();

            if (!TextUtils.isEmpty(entry.getCardTemplate())) {
                File file = new File(templatePathFull);
                // Generates the template image only when none exists; UploadVcfTask regenerates it
                // after a change.
                if (!file.exists()) {
                    CCEUtils.generateTemlatePhoto(this, entry, templatePath);
                }
            }
        }

        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(new Handler());
        }
        imageLoader.load(templatePathFull, imgCard, true, 0, angle, false, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoad(Bitmap bitmap, View v, int callNum) {
                // A null bitmap leaves the image view as it was; a loaded one is reshaped by
                // CardUtils.getCardViewBitmap before display.
                if (bitmap != null) {
                    Bitmap bitmapCard = CardUtils.getCardViewBitmap(bitmap);
                    ImageView imageView = (ImageView) v;
                    imageView.setImageBitmap(bitmapCard);
                }
            }
        });

    }

    /**
     * Builds the text summary, then picks the visible panels. If the change was already updated,
     * only a message and the not-belong link show. If it was marked not-mine, only the disabled
     * marked text shows. If it is the latest change, either the mark-status panel or the
     * replace/add panel shows. Otherwise the not-latest message and the view-latest button show. A
     * null info leaves the screen as it was.
     */
    private void showChangeInfo(ChangeIdDetailInfo info) {
        if (info == null) {
            return;
        }

        String name = info.name;
        String company = info.company;
        long effectTime = info.effect_time;
        String newPosition = info.newposition;
        String oldPosition = info.oldposition;
        boolean isUpdated = info.isUpdated();
        boolean isNotMy = info.isNotMy();

        StringBuilder builder = new StringBuilder();
        builder.append(this.getString(R.string.ccb1_10_name_with_colon, name));
        builder.append(lineSeparator);
        builder.append(this.getString(R.string.ccb1_10_company_with_colon, company));
        builder.append(lineSeparator);
        // The effective time is shown as a date in the pattern yyyy/MM/dd.
        builder.append(this.getString(R.string.ccb1_10_personal_change_time, CCEUtils.getFormatTime(effectTime, "yyyy/MM/dd")));
        builder.append(lineSeparator);
        builder.append(this.getString(R.string.ccb1_10_cur_position_with_colon, CCEUtils.getCorrectPosition(newPosition)));

        // The original-position line is added only when an old position exists.
        if (!TextUtils.isEmpty(oldPosition)) {
            builder.append(lineSeparator);
            builder.append(this.getString(R.string.ccb1_10_ori_position_with_colon, CCEUtils.getCorrectPosition(oldPosition)));
        }

        this.changeContentText.setText(builder);
        this.changeContentText.setVisibility(View.VISIBLE);


        // An updated change offers no actions. The not-belong link stays visible but is disabled
        // once the change is marked not-mine.
        if (isUpdated) {
            this.topInfoText.setText(R.string.ccb1_10_this_personal_change_has_been_updated);
            this.topInfoText.setVisibility(View.VISIBLE);
            this.viewLatestButton.setVisibility(View.GONE);
            this.markStatusLayout.setVisibility(View.GONE);
            this.replaceOrAddLayout.setVisibility(View.GONE);
            if (isNotMy) {
                this.notBelongText.setText(R.string.ccb1_10_has_marked_not_belong_to_this_people);
                this.notBelongText.setEnabled(false);
            } else {
                this.notBelongText.setText(R.string.ccb1_10_this_personal_change_not_belong_to_this_people);
                this.notBelongText.setEnabled(true);
            }
            this.notBelongText.setVisibility(View.VISIBLE);
        } else {

            // A change marked not-mine shows only the disabled marked text, with every action
            // panel hidden.
            if (isNotMy) {
                this.notBelongText.setText(R.string.ccb1_10_has_marked_not_belong_to_this_people);
                this.notBelongText.setEnabled(false);
                this.notBelongText.setVisibility(View.VISIBLE);

                this.topInfoText.setVisibility(View.GONE);
                this.viewLatestButton.setVisibility(View.GONE);
                this.markStatusLayout.setVisibility(View.GONE);
                this.replaceOrAddLayout.setVisibility(View.GONE);
            } else {
                this.notBelongText.setText(R.string.ccb1_10_this_personal_change_not_belong_to_this_people);
                this.notBelongText.setEnabled(true);
                this.notBelongText.setVisibility(View.VISIBLE);

                // Actions are offered only when this is the latest change for the card; an older
                // change instead points to the latest one.
                if (TextUtils.equals(this.changeId, this.latestChangeId)) {
                    this.topInfoText.setVisibility(View.GONE);
                    this.viewLatestButton.setVisibility(View.GONE);

                    {//判断是标记人的状态还是补全面板
                        // matches() needs the whole position to start and end with the full-width
                        // number sign and to have at least one character between them. For
                        // example, "＃X＃" matches, and "X" is then offered as a status to mark.
                        Pattern pattern = Pattern.compile("＃[\\s\\S]+＃");
                        Matcher matcher = pattern.matcher(newPosition);
                        if (matcher.matches()) {
                            // A null entry, for example when the local vcf is missing, leaves
                            // hasTitle false, which hides the mark panel.
                            VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_VCF + this.vcfFileName);
                            boolean hasTitle = false;
                            {//判断vcf是否有职务

                                if (entry != null) {
                                    List<VCardEntry.OrganizationData> orgList = entry.getOrganizationList();
                                    if (orgList != null) {
                                        // One organization with a non-empty title is enough; the
                                        // loop stops at the first.
                                        for (VCardEntry.OrganizationData org : orgList) {
                                            if (!TextUtils.isEmpty(org.titleName)) {
                                                hasTitle = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            this.replaceOrAddLayout.setVisibility(View.GONE);
                            if (hasTitle) {
                                // Drops the first and last character, the two markers, so "＃X＃"
                                // becomes "X" for the hint text.
                                String status = newPosition.substring(1, newPosition.length() - 1);
                                this.markStatusHintText.setText(this.getString(R.string.ccb1_10_mark_hint_message, status));
                                this.markStatusLayout.setVisibility(View.VISIBLE);
                            } else {
                                this.markStatusLayout.setVisibility(View.GONE);
                            }
                        } else {
                            this.markStatusLayout.setVisibility(View.GONE);
                            this.replaceOrAddLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // A newer change exists, so the only way forward is the view-latest button.
                    this.topInfoText.setText(R.string.ccb1_10_this_personal_change_is_not_latest);
                    this.topInfoText.setVisibility(View.VISIBLE);
                    this.markStatusLayout.setVisibility(View.GONE);
                    this.replaceOrAddLayout.setVisibility(View.GONE);

                    this.viewLatestButton.setVisibility(View.VISIBLE);

                }
            }
        }

        // Runs after every branch above, so missing edit permission always hides the actions and
        // the not-belong link.
        if (!this.canEdit) {
            this.markStatusLayout.setVisibility(View.GONE);
            this.replaceOrAddLayout.setVisibility(View.GONE);
            this.notBelongText.setVisibility(View.GONE);
        }
    }

    /**
     * Result codes: 1 means no network, 0 means the card exists, 304 means it is missing, and any
     * other value is the server error code. The progress dialog is kept on the task so onDestroy
     * can dismiss it.
     */
    private class CheckVcfTask extends AsyncTask<Void, Integer, Integer> {

        private ProgressDialogCompat progressDialog = null;

        @Override
        protected Integer doInBackground(Void... params) {
            if (!CardUtils.isConnectOk(PersonalChangeDetailActivity.this)) {
                return 1;
            }

            // 304: the card does not exist on the server
            int result = 304;

            try {
                // Queries a single name with the "clientvcf" kind. A null list keeps 304, and so
                // does a list with no node of that name.
                ArrayList<NodeInputStream.Node> nodes = MainApplication.getCCSApi()
                        .loadPeople(new String[]{PersonalChangeDetailActivity.this.vcfFileName},
                                "clientvcf");
                if (nodes != null) {
                    boolean exist = false;
                    if (nodes.size() > 0) {
                        for (NodeInputStream.Node node : nodes) {
                            if (TextUtils.equals(node.name, PersonalChangeDetailActivity.this.vcfFileName)) {
                                // The node whose name matches decides the result: 0 when it
                                // reports that it exists, 304 when it does not.
                                if (node.isExist()) {
                                    result = 0;
                                } else {
                                    result = 304;
                                }
                                exist = true;
                                break;
                            }
                        }
                    }
                    if (!exist) {
                        result = 304;
                    }
                }

            } catch (BaseException e) {
                e.printStackTrace();
                // The server error code becomes the result. Codes other than 0, 1, 304 and 109
                // only dismiss the progress dialog in onPostExecute.
                result = e.code;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // No network: the error dialog finishes the activity.
            if (result == 1) {
                PersonalChangeDetailActivity.this.showErrorDialog(R.string.dlg_title, R.string.c_global_toast_network_error);
            } else if (result == 0) {
                String filePath = Const.DIR_VCF + PersonalChangeDetailActivity.this.vcfFileName;
                String vcfContent = FileUtil.readFileString(filePath);
                CardUtils.debug("PersonalChangeDetailActivity", "VCF Data : " + vcfContent);
                PersonalChangeDetailActivity.this.showCardImage(vcfContent);
            } else if (result.intValue() == 304) {
                File file = new File(Const.DIR_VCF + PersonalChangeDetailActivity.this.vcfFileName);
                if (file.exists()) {
                    file.delete();
                }
                PersonalChangeDetailActivity.this.showClientNotExist();
            } else if (result == 109) {
                File file = new File(Const.DIR_VCF + PersonalChangeDetailActivity.this.vcfFileName);
                if (file.exists()) {
                    file.delete();
                }
                PersonalChangeDetailActivity.this.showNoPermission();
            }

        }

        @Override
        protected void onPreExecute() {
            // The dialog is built once per task instance; each task instance runs only once.
            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(PersonalChangeDetailActivity.this);
                progressDialog.setMessage(PersonalChangeDetailActivity.this.getString(R.string.loading));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
    }


    /**
     * Cached extra info gives canEdit at once, without waiting for the network. The server
     * permission query that follows is the only path that starts LoadDetailTask when the screen
     * opens.
     */
    private void loadCardOtherInfo() {
        String cardOtherInfoFileName = Const.DIR_VCF_EXTRA + this.vcfFileName;
        String cardOtherInfo = FileUtil.readFileString(cardOtherInfoFileName);
        CardUtils.debug("PersonalChangeDetailActivity", "card other info-->" + cardOtherInfo);

        CardOtherInfo otherInfo = CardOtherInfo.parse(cardOtherInfo);
        if (otherInfo != null) {
            CardPermission permission = otherInfo.cardPermission;
            if (permission != null) {
                // The "edit_contact" permission controls whether the action views may appear.
                this.canEdit = permission.getCardPermission("edit_contact");
            }
        }

        if (this.loadPermissionTask == null
                || this.loadPermissionTask.getStatus() == AsyncTask.Status.FINISHED) {
            this.loadPermissionTask = new LoadPermissionTask();
            this.loadPermissionTask.execute();
        }
    }

    /**
     * Runs without a network check. Errors leave canEdit at its cached or default value, and
     * onPostExecute starts LoadDetailTask whatever the result, so details still load when the
     * permission query fails.
     */
    private class LoadPermissionTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0;

            try {
                // Looks the card up by its vcf file name in the current language, with the flags
                // as shown.
                CardInfo info = MainApplication.getCCSApi().queryCardInfo(null,
                        PersonalChangeDetailActivity.this.vcfFileName,
                        true, false, true, false, CardUtils.getLang());
                if (info != null) {
                    CardPermission permission = info.getPermission();
                    if (permission != null) {
                        // Written off the main thread; showChangeInfo reads it only after
                        // LoadDetailTask finishes, which this task starts from onPostExecute.
                        PersonalChangeDetailActivity.this.canEdit
                                = permission.getCardPermission("edit_contact");
                    }
                }
            } catch (BaseException e) {
                e.printStackTrace();
                result = e.code;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (PersonalChangeDetailActivity.this.loadDetailTask == null ||
                    PersonalChangeDetailActivity.this.loadDetailTask.getStatus() == AsyncTask.Status.FINISHED) {
                PersonalChangeDetailActivity.this.loadDetailTask = new LoadDetailTask();
                PersonalChangeDetailActivity.this.loadDetailTask.execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Result codes: 1 means no network, 0 means success, and any other value is the server error
     * code. While it runs, the loading view replaces the content and the not-belong link is
     * hidden.
     */
    private class LoadDetailTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            if (!CardUtils.isConnectOk(PersonalChangeDetailActivity.this)) {
                return 1;
            }

            int result = 0;

            try {
                ChangeIdDetailInfo changeInfo = MainApplication.getCCSApi().getChangeIdDetailInfo(PersonalChangeDetailActivity.this.changeId);
                // Assigned only when the call returns; an exception keeps the previous changeInfo.
                PersonalChangeDetailActivity.this.changeInfo = changeInfo;
            } catch (BaseException e) {
                e.printStackTrace();
                result = e.code;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Render first, then swap the loading view for the content, so the panels are already
            // set when the content becomes visible.
            if (result == 0) {
                PersonalChangeDetailActivity.this.showChangeInfo(PersonalChangeDetailActivity.this.changeInfo);
                PersonalChangeDetailActivity.this.loadingContainer.setVisibility(View.GONE);
                PersonalChangeDetailActivity.this.personalChangeLayout.setVisibility(View.VISIBLE);
            } else if (result == 1) {
                // The network error dialog finishes the activity.
                PersonalChangeDetailActivity.this.showErrorDialog(R.string.dlg_title, R.string.c_global_toast_network_error);
            } else {
                // For other codes only a toast appears, and the loading view stays on screen.
                Toast.makeText(PersonalChangeDetailActivity.this, R.string.cc_661_deep_search_server_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PersonalChangeDetailActivity.this.loadingContainer.setVisibility(View.VISIBLE);
            PersonalChangeDetailActivity.this.personalChangeLayout.setVisibility(View.GONE);
            PersonalChangeDetailActivity.this.notBelongText.setVisibility(View.GONE);
        }
    }


    /**
     * First step of applying a change: the server is told to UPDATE it. A returned newer id stops
     * the flow and reloads the details. Success hands the same type on to UploadVcfTask. The type
     * picks how buildUpdatedVcf edits the card.
     */
    private class UpdateStatusTask extends AsyncTask<Void, Integer, Integer> {

        public static final int TYPE_MARK_STATUS = 0;
        public static final int TYPE_REPLACE = 1;
        public static final int TYPE_ADD = 2;

        private int type;
        private String newChangeId;

        private ProgressDialogCompat progressDialog;

        public UpdateStatusTask(int type) {
            // Only the three TYPE_ constants are accepted; any other value throws at construction.
            if (type < 0 || type > 2) {
                throw new RuntimeException("type must be 0 or 1 or 2");
            }
            this.type = type;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (!CardUtils.isConnectOk(PersonalChangeDetailActivity.this)) {
                return 1;
            }
            int result = 0;
            try {
                this.newChangeId = MainApplication.getCCSApi()
                        .setPersonnalStatus(PersonalChangeDetailActivity.this.vcfFileName,
                                PersonalChangeDetailActivity.this.changeId,
                                CCSAPI.SET_PERSONNEL_STATUS_UPFLAG.UPDATE);
                // a returned id means a newer change exists
                if (!TextUtils.isEmpty(this.newChangeId)) {
                    // Returns at once, skipping the upload, so the card is not edited from an
                    // outdated change.
                    return 511;
                }
            } catch (BaseException e) {
                e.printStackTrace();
                result = e.code;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            if (result == 1) {
                Toast.makeText(PersonalChangeDetailActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            } else if (result == 511) {
                // latestChangeId is set before the reload. changeId still holds the old id, so
                // showChangeInfo takes the not-latest branch and shows the view-latest button.
                PersonalChangeDetailActivity.this.latestChangeId = this.newChangeId;
                if (PersonalChangeDetailActivity.this.loadDetailTask == null ||
                        PersonalChangeDetailActivity.this.loadDetailTask.getStatus() == AsyncTask.Status.FINISHED) {
                    PersonalChangeDetailActivity.this.loadDetailTask = new LoadDetailTask();
                    PersonalChangeDetailActivity.this.loadDetailTask.execute();
                }
            } else if (result == 0) {
                // Status accepted: the card is rebuilt and uploaded with the same action type.
                PersonalChangeDetailActivity.this.startUploadTask(this.type);
            } else {
                Toast.makeText(PersonalChangeDetailActivity.this, R.string.cc_661_deep_search_server_error, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialogCompat(PersonalChangeDetailActivity.this);
                this.progressDialog.setCancelable(false);
            }
            this.progressDialog.show();
        }
    }

    /**
     * Marks the change as not belonging to this person. On success the details are reloaded, so
     * showChangeInfo shows the disabled marked text.
     */
    private class NotMyTask extends AsyncTask<Void, Integer, Integer> {

        private ProgressDialogCompat progressDialog;

        @Override
        protected Integer doInBackground(Void... params) {
            if (!CardUtils.isConnectOk(PersonalChangeDetailActivity.this)) {
                return 1;
            }

            int result = 0;

            try {
                MainApplication.getCCSApi()
                        .setPersonnalStatus(PersonalChangeDetailActivity.this.vcfFileName,
                                PersonalChangeDetailActivity.this.changeId,
                                CCSAPI.SET_PERSONNEL_STATUS_UPFLAG.NOTMY);
            } catch (BaseException e) {
                e.printStackTrace();
                result = e.code;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            if (result == 1) {
                Toast.makeText(PersonalChangeDetailActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            } else if (result == 0) {
                if (PersonalChangeDetailActivity.this.loadDetailTask == null ||
                        PersonalChangeDetailActivity.this.loadDetailTask.getStatus() == AsyncTask.Status.FINISHED) {
                    PersonalChangeDetailActivity.this.loadDetailTask = new LoadDetailTask();
                    PersonalChangeDetailActivity.this.loadDetailTask.execute();
                }
            } else {
                Toast.makeText(PersonalChangeDetailActivity.this, R.string.cc_661_deep_search_server_error, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialogCompat(PersonalChangeDetailActivity.this);
                this.progressDialog.setCancelable(false);
            }
            this.progressDialog.show();
        }
    }

    /**
     * Does nothing while an earlier upload is still pending.
     */
    private void startUploadTask(int type) {
        if (PersonalChangeDetailActivity.this.uploadVcfTask == null ||
                PersonalChangeDetailActivity.this.uploadVcfTask.getStatus() == AsyncTask.Status.FINISHED) {
            PersonalChangeDetailActivity.this.uploadVcfTask = new UploadVcfTask(type);
            PersonalChangeDetailActivity.this.uploadVcfTask.execute();
        }
    }

    /**
     * Rebuilds the card text for one action from the local vcf. It returns null when the file is
     * empty, the content does not parse, or the type is unknown. It is called from
     * UploadVcfTask.doInBackground, so the file read and the edits run off the main thread.
     */
    private String buildUpdatedVcf(int type) {
        String filePath = Const.DIR_VCF + this.vcfFileName;
        String vcfContent = FileUtil.readFileString(filePath);
        if (TextUtils.isEmpty(vcfContent)) {
            return null;
        }

        VCardEntry entry = CardEntryLoader.loadCardEntryFromVcfContent(vcfContent);
        if (entry == null) {
            return null;
        }

        // Mark status: "＃X＃" loses its markers and becomes the suffix "(X)" on the card's title.
        if (type == UpdateStatusTask.TYPE_MARK_STATUS) {
            String position = this.changeInfo.newposition;
            String status = position.substring(1, position.length() - 1);
            status = "(" + status + ")";

            return CardEntryLoader.addTitleSuffixToVCard(entry, status);
        } else if (type == UpdateStatusTask.TYPE_REPLACE) {
            String position = this.changeInfo.newposition;
            String company = this.changeInfo.company;

            return CardEntryLoader.replacePositionToVCard(this, entry,
                    CCEUtils.getCorrectPosition(position), company);
        } else if (type == UpdateStatusTask.TYPE_ADD) {
            String position = this.changeInfo.newposition;
            String company = this.changeInfo.company;

            return CardEntryLoader.addNewPositionAndCompanyToVcard(this, entry,
                    CCEUtils.getCorrectPosition(position), company);
        }
        return null;
    }

    /**
     * Builds the new vcf before the network check, so vcfContent is ready even when offline.
     * Results: 1 means no network, null means nothing to upload, 0 means uploaded, and any other
     * value is the server error code.
     */
    private class UploadVcfTask extends AsyncTask<Integer, Integer, Integer> {

        private int type;
        private String vcfContent;

        private ProgressDialogCompat progressDialog;

        public UploadVcfTask(int type) {
            this.type = type;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            this.vcfContent = PersonalChangeDetailActivity.this.buildUpdatedVcf(this.type);
            if (!CardUtils.isConnectOk(PersonalChangeDetailActivity.this)) {
                return 1;
            }

            if (TextUtils.isEmpty(this.vcfContent)) {
                // A null result skips both the upload and the sync queue; onPostExecute still
                // reloads the details.
                return null;
            }

            int result = 0;

            try {
                // Uploads the full text as a modify operation under the card's vcf id.
                MainApplication.getCCSApi().uploadFileV1(false, CCEUtils.getVcfId(PersonalChangeDetailActivity.this.vcfFileName),
                        vcfContent, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY,
                        null, null, null, null);

                String filePath = Const.DIR_VCF + PersonalChangeDetailActivity.this.vcfFileName;
                // The local file is overwritten only after the upload returns without an
                // exception, so a failed upload leaves the old local vcf in place.
                FileUtil.saveFile(this.vcfContent, filePath, false);

                ArrayList<VCardEntry> list = VCard.parse(this.vcfContent);
                int size = list.size();
                if (size > 0) {
                    VCardEntry entry = list.get(0);
                    if (!TextUtils.isEmpty(entry.getCardTemplate())) {
                        // Regenerated every time, unlike in showCardImage, so the template image
                        // matches the new content.
                        CCEUtils.generateTemlatePhoto(PersonalChangeDetailActivity.this, entry,
                                CCEUtils.getVcfId(PersonalChangeDetailActivity.this.vcfFileName) + "_front.jpg");
                    }
                }
            } catch (BaseException e) {
                e.printStackTrace();
                result = e.code;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            // The details are reloaded after every attempt, whatever the result.
            if (PersonalChangeDetailActivity.this.loadDetailTask == null ||
                    PersonalChangeDetailActivity.this.loadDetailTask.getStatus() == AsyncTask.Status.FINISHED) {
                PersonalChangeDetailActivity.this.loadDetailTask = new LoadDetailTask();
                PersonalChangeDetailActivity.this.loadDetailTask.execute();
            }

            // upload failed: queue the new vcf for background sync
            if (result != null && result != 0) {
                if (!TextUtils.isEmpty(this.vcfContent)) {
                    // The queued item holds the vcf id, the current time and the new text. It is
                    // stored and committed before the sync service starts, so the service can read
                    // it. An offline attempt, with result 1, is queued this way too.
                    VcfSyncOptionObject object = new VcfSyncOptionObject(CCEUtils.getVcfId(PersonalChangeDetailActivity.this.vcfFileName),
                            System.currentTimeMillis(), this.vcfContent);
                    VcfOptionStore optionStore = VcfOptionStore.getInstance();
                    optionStore.put(object);
                    optionStore.commit();
                    Intent intent = new Intent(PersonalChangeDetailActivity.this, VcfSyncOptionService.class);
                    ServiceStarter.safeStartService(PersonalChangeDetailActivity.this, intent);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialogCompat(PersonalChangeDetailActivity.this);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(PersonalChangeDetailActivity.this.getString(R.string.save_patch_result));
            }
            this.progressDialog.show();
        }
    }

    /**
     * Null-safe, and skips finished tasks; unfinished ones are cancelled with interruption
     * allowed.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }

    }

    /**
     * Reads the three ids and the source flag from the intent. The screen finishes before
     * inflating the layout if any id is empty. The vcf load and the permission and detail chain
     * then start side by side.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        this.changeId = intent.getStringExtra("EXTRA_CHANGE_ID");
        this.vcfFileName = intent.getStringExtra("vcf_file_name");
        this.latestChangeId = intent.getStringExtra("EXTRA_LATEST_CHANGE_ID");
        this.isFromCardView = intent.getBooleanExtra("EXTRA_IS_FROM_CARD_VIEW", false);

        if (savedInstanceState != null) {
            // The restored value wins over the intent extra, because UpdateStatusTask may have
            // replaced latestChangeId after the screen opened.
            this.latestChangeId = savedInstanceState.getString("mLatestChangeId");
        }

        if (TextUtils.isEmpty(this.changeId)
                || TextUtils.isEmpty(this.vcfFileName)
                || TextUtils.isEmpty(this.latestChangeId)) {
            this.finish();
            return;
        }

        this.setContentView(R.layout.activity_personal_change_detail);

        this.bindViews();

        this.loadVcfData();
        this.loadCardOtherInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_personal_change_detail, menu);
        // Opening the card detail is offered only when this screen was not reached from the card
        // view.
        menu.findItem(R.id.action_view_card_detail).setVisible(!this.isFromCardView);
        return true;
    }

    /**
     * CheckVcfTask's dialog is dismissed first: a cancelled AsyncTask does not call onPostExecute,
     * so its own dismiss would never run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.cancelTask(this.loadDetailTask);
        if (this.checkVcfTask != null && this.checkVcfTask.progressDialog != null
                && this.checkVcfTask.progressDialog.isShowing()) {
            this.checkVcfTask.progressDialog.dismiss();
        }
        this.cancelTask(this.checkVcfTask);
        this.cancelTask(this.loadPermissionTask);
    }

    /**
     * Mark, replace and add share the updateStatusTask field, so only one of these actions can be
     * pending at a time. Each one logs an event before starting.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_view_latest_personal_change) {
            // Opens the latest change as both the shown and the latest id, then finishes this
            // screen so it is replaced rather than stacked.
            Intent intent = new Intent(this, PersonalChangeDetailActivity.class);
            intent.putExtra("EXTRA_CHANGE_ID", this.latestChangeId);
            intent.putExtra("vcf_file_name", this.vcfFileName);
            intent.putExtra("EXTRA_LATEST_CHANGE_ID", this.latestChangeId);
            intent.putExtra("EXTRA_IS_FROM_CARD_VIEW", this.isFromCardView);
            this.startActivity(intent);
            this.finish();
        } else if (id == R.id.btn_mark_status) {
            if (this.updateStatusTask == null
                    || this.updateStatusTask.getStatus() == AsyncTask.Status.FINISHED) {
                EventLogger.print(100089);
                this.updateStatusTask = new UpdateStatusTask(UpdateStatusTask.TYPE_MARK_STATUS);
                this.updateStatusTask.execute();
            }
        } else if (id == R.id.btn_replace) {
            if (this.updateStatusTask == null
                    || this.updateStatusTask.getStatus() == AsyncTask.Status.FINISHED) {
                EventLogger.print(100088);
                this.updateStatusTask = new UpdateStatusTask(UpdateStatusTask.TYPE_REPLACE);
                this.updateStatusTask.execute();
            }
        } else if (id == R.id.btn_add) {
            if (this.updateStatusTask == null
                    || this.updateStatusTask.getStatus() == AsyncTask.Status.FINISHED) {
                EventLogger.print(100087);
                this.updateStatusTask = new UpdateStatusTask(UpdateStatusTask.TYPE_ADD);
                this.updateStatusTask.execute();
            }
        } else if (id == R.id.tv_is_not_belong_or_not) {
            // Asks for confirmation first. Only the positive button starts NotMyTask, and cancel
            // just closes the dialog.
            DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this);
            builder.setTitle(R.string.ccb1_10_not_belong_dlg_title)
                    .setMessage(R.string.ccb1_10_not_belong_dlg_message);
            builder.setPositiveButton(R.string.ccb1_10_not_belong, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (PersonalChangeDetailActivity.this.notMyTask == null
                            || PersonalChangeDetailActivity.this.notMyTask.getStatus() == AsyncTask.Status.FINISHED) {
                        EventLogger.print(100090);
                        PersonalChangeDetailActivity.this.notMyTask = new NotMyTask();
                        PersonalChangeDetailActivity.this.notMyTask.execute();
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_view_card_detail) {
            // Passes the vcf file name as EXTRA_VCF_ID; the item is still handed on to the
            // superclass.
            Intent intent = new Intent(this, ClientInfoFragment.Activity.class);
            intent.putExtra("EXTRA_VCF_ID", this.vcfFileName);
            this.startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores latestChangeId under the key that onCreate reads back on recreation.
        outState.putString("mLatestChangeId", this.latestChangeId);
    }

}
