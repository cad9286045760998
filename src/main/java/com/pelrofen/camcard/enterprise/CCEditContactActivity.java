/*
 * Edits a team card kept as a local VCF file and mirrored on the server through the CCS API.
 * onCreate takes the VCF id, name and permission from the intent before the base editor starts. It
 * then wires the tag row and decides whether a back side exists, and onResume refreshes the tag
 * label from the server or the cached extra-info file each time. Saving uploads a vCard rebuilt
 * from the stored file plus the edited fields, then rewrites the local VCF and the list cache.
 * Deleting removes the card on the server and then its local files, in a task the
 * recognition-failure screen also runs.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.enterprise.fragments.tag.TagSelectFragment2;
import com.pelrofen.camcard.enterprise.util.CardOtherInfo;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.CardPermission;
import com.pelrofen.camcard.sales.api.CardTagInfo;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardBuilder;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import util.ImageLoader;
import com.pelrofen.camcard.scanner.ImageLoader.ImageLoadListener;
import app.util.CardEntryLoader;

public class CCEditContactActivity extends EditContactActivity2 {
    /**
     * Starts as an empty CardPermission, but onCreate replaces it with the intent's serializable
     * extra, which can be null; both permission checks below treat null as having no permission.
     */
    private CardPermission permission = new CardPermission();
    /**
     * Only assigned when onCreate finds no trimmed back image on disk and has to ask the loader
     * for it.
     */
    private ImageLoader imageLoader = null;

    /**
     * Tag summary label; looked up in onCreate after super.onCreate has run, and written by
     * refreshTagDisplay and LoadTagsTask.
     */
    private TextView tagDetailView = null;

    // result codes of SaveContactTask
    private final int ACTION_SAVE_DONE = 0;
    /**
     * Returned when buildVcfContent or the upload yields no text, including when the server raises
     * a BaseException.
     */
    private final int ACTION_SAVE_FAIL = -1;
    /**
     * Checked before any network access; onSaveResult shows no toast for it, so the dialog closes
     * and the editor stays open.
     */
    private final int ACTION_SAVE_NO_NAME = 1;
    /**
     * Despite the name, this is returned when the device is offline, not when the server answers
     * with an error.
     */
    private final int ACTION_SERVERERROR = 2;

    /**
     * Needs the "add_tag" permission; without it, the toast tells apart a connected device (no
     * permission) from an offline one (network error), whatever the permission says.
     */
    private void openTagSelector() {
        if (permission != null && permission.getCardPermission("add_tag")) {
            Intent intent = new Intent(this, TagSelectFragment2.Activity.class);
            intent.putExtra("EXTRA_CARD_ID", contactId);
            intent.putExtra("EXTRA_VCF_ID", cardId);
            intent.putExtra("EXTRA_TAGS", tagList);

            // Not started for a result: the selector's changes show up because onResume calls
            // refreshTagDisplay when this screen comes back.
            startActivity(intent);
        } else {
            if (CardUtils.isConnectOk(CCEditContactActivity.this)) {
                Toast.makeText(CCEditContactActivity.this, R.string.s_no_permission, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CCEditContactActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The user's own card hides the tag row entirely. Online, tags load asynchronously; offline,
     * the cached extra-info file at DIR_VCF_EXTRA + cardId is read directly on the calling thread.
     */
    private void refreshTagDisplay() {
        if (isMyCard) {
            containerTagView.setVisibility(View.GONE);
        } else {
            containerTagView.setVisibility(View.VISIBLE);

            if (CardUtils.isConnectOk(CCEditContactActivity.this)) {
                new LoadTagsTask().execute();
            } else {
                // parse may return null, so both uses below check for it; a null tags array leaves
                // tagList as it was.
                CardOtherInfo otherInfo = CardOtherInfo.parse(FileUtil.readFileString(Const.DIR_VCF_EXTRA + cardId));
                if (otherInfo != null) {
                    tagDetailView.setText(otherInfo.getTagDisplay());
                }
                if (otherInfo != null && otherInfo.tags != null) {
                    // tagList is replaced rather than merged, so it mirrors the cache exactly.
                    tagList.clear();
                    for (TagInfo t : otherInfo.tags) {
                        tagList.add(t);
                    }
                }
            }
        }
    }

    /**
     * Reads the cached extra info, fetches the card's tags from the server and writes them back
     * into that cache in the background; onPostExecute then copies the tags into tagList and
     * updates the label on the main thread.
     */
    private class LoadTagsTask extends AsyncTask<String, Void, Integer> {
        private CardOtherInfo cardOtherInfo = null;
        private ArrayList<TagInfo> loadedTags = null;

        @Override
        protected Integer doInBackground(String... params) {
            final String EXTRA_FILE_PATH = Const.DIR_VCF_EXTRA + cardId;

            // Read before the request so the fetched tags can be stored inside it; if no cached
            // file parses, the tags still reach tagList but nothing is saved and the label keeps
            // its text.
            cardOtherInfo = CardOtherInfo.parse(FileUtil.readFileString(EXTRA_FILE_PATH));

            int code = 0;
            // Connectivity is checked again here; if offline at this point, loadedTags stays null
            // and the result is 0, so onPostExecute leaves tagList alone and shows the cached
            // label.
            if (CardUtils.isConnectOk(CCEditContactActivity.this)) {
                // Started empty before the request, so if listCardTags throws, tagList ends up
                // empty and the label keeps its previous text.
                loadedTags = new ArrayList<TagInfo>();
                try {
                    ArrayList<CardTagInfo> list = MainApplication.getCCSApi().listCardTags(cardId);
                    if (list != null) {
                        for(CardTagInfo ci : list){
                            // Each server entry is reduced to its tag name and tag id, with -1L
                            // passed as the middle constructor argument.
                            TagInfo ti = new TagInfo(ci.tag_name, -1L, ci.tag_id);
                            loadedTags.add(ti);
                        }
                    }

                    try {
                        // The cached tag array is replaced as a whole. Three loaded tags give
                        // an array of length 3 in the same order, and an empty server list writes
                        // an empty array.
                        if (cardOtherInfo != null) {
                            cardOtherInfo.tags = new TagInfo[loadedTags.size()];
                            for (int i=0; i<cardOtherInfo.tags.length; i++) {
                                cardOtherInfo.tags[i] = loadedTags.get(i);
                            }
                            FileUtil.saveFile(cardOtherInfo.toJSONObject().toString(), EXTRA_FILE_PATH, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (BaseException e) {
                    e.printStackTrace();
                    // The exception's code becomes the result, and unless that code is 0 the label
                    // is left unchanged.
                    code = e.code;
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Null only when the device was offline in doInBackground; an empty list clears
            // tagList.
            if (loadedTags != null) {
                tagList.clear();
                tagList.addAll(loadedTags);
            }
            if (result == 0 && cardOtherInfo != null) {
                tagDetailView.setText(cardOtherInfo.getTagDisplay());
            }
        }
    }

    @Override
    protected void doDeleteCard(Intent intent) {
        new DeleteCardTask(this, cardId).execute();
    }

    @Override
    protected boolean canDeleteCard() {
        if (permission == null) {
            return false;
        }
        return permission.getCardPermission("delete_contact");
    }

    @Override
    protected void loadFromDraft() {
        if (!TextUtils.isEmpty(cardId)) {
            String vcardData = FileUtil.readFileString(Const.DIR_VCF + cardId);
            CardUtils.debug("CCEditContactActivity", "vcfData:" + vcardData);
            if (!TextUtils.isEmpty(vcardData)) {
                loadMyCardVcf(vcardData, Const.DIR_IMG_TRIM + CCEUtils.getVcfId(cardId) + "_front.jpg", Const.DIR_IMG_TRIM + CCEUtils.getVcfId(cardId) + "_back.jpg");
            }
        }
    }

    /**
     * onPreExecute shows a blocking progress dialog, saveContact runs off the main thread, and
     * onSaveResult reports the result code on the main thread.
     */
    class SaveContactTask extends AsyncTask<Void, Void, Integer> {
        ProgressDialogCompat progressDialog;

        @Override
        protected Integer doInBackground(Void... voids) {
            return saveContact();
        }

        protected Integer saveContact() {
            int resultCode = ACTION_SAVE_DONE;
            // The name check comes first, so a card without a name never reaches the network.
            if (isNameEmpty()) {
                resultCode = ACTION_SAVE_NO_NAME;
            } else if (CardUtils.isConnectOk(CCEditContactActivity.this)) {
                String dataString = uploadVcfContent();
                if (!TextUtils.isEmpty(dataString)) {
                    resultCode = ACTION_SAVE_DONE;
                    // The local VCF is overwritten only after a successful upload, and with
                    // exactly the text that was uploaded.
                    FileUtil.saveFile(dataString, Const.DIR_VCF + cardId, false);
                    // peopleInfo was filled by buildVcfContent during uploadVcfContent; saving
                    // passes 0 here, while DeleteCardTask passes 1.
                    CCEUtils.updateLocalListCacheFile(peopleInfo, 0);
                } else {
                    resultCode = ACTION_SAVE_FAIL;
                }
            } else {
                resultCode = ACTION_SERVERERROR;
            }

            return resultCode;
        }

        protected void onSaveResult(Integer result) {
            // Any exception from dismissing the dialog or showing a toast is only printed.
            try {
                progressDialog.dismiss();
                if (result == ACTION_SAVE_DONE) {
                    Toast.makeText(getBaseContext(), R.string.contactSavedToast, Toast.LENGTH_SHORT).show();
                    // Only a successful save returns RESULT_OK and closes the editor; every
                    // failure keeps the edits on screen.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (result == ACTION_SAVE_FAIL) {
                    Toast.makeText(getBaseContext(), R.string.c_msg_save_failed, Toast.LENGTH_LONG)
                            .show();
                } else if (result == ACTION_SERVERERROR) {
                    Toast.makeText(getBaseContext(), R.string.c_web_page_error, Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialogCompat(CCEditContactActivity.this);
            progressDialog.setTitle(R.string.save_patch_result);
            // Touching outside the dialog does not dismiss it while the save is in progress.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog
                    .setMessage(getString(R.string.save_patch_result));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onSaveResult(result);
        }
    }

    /**
     * One instance is reused across saves; buildVcfContent overwrites its fields on each call.
     */
    private PeopleInfo peopleInfo = new PeopleInfo();
    /**
     * Shared by refreshTagDisplay, LoadTagsTask.onPostExecute and openTagSelector, and changed
     * only on the main thread.
     */
    private ArrayList tagList = new ArrayList<TagInfo>();

    /**
     * Starts from the first entry of the stored VCF to carry over fields the editor does not show
     * (ids, states, source, photo, template, card images). It then appends the edited fields and
     * note, fills peopleInfo, and writes a temporary copy. It returns null only when writing that
     * copy throws.
     */
    private String buildVcfContent() {
        String retFileData = null;
        String templateId = null;
        int rotate = 0;
        String cardVcf = Const.DIR_VCF + cardId;

        VCardBuilder defaultVCardBuilder = new VCardBuilder("IS_Andr_CCE");
        String fileData = FileUtil.readFileString(cardVcf);
        if (!TextUtils.isEmpty(fileData)) {
            ArrayList<VCardEntry> cardEntries = VCard.parse(fileData);
            // Only the first entry is used; any further entries in the stored file are dropped
            // from the rebuilt card.
            if (cardEntries.size() > 0) {
                VCardEntry entry = cardEntries.get(0);
                defaultVCardBuilder.appendCid(entry.getCid());
                int cloudState = entry.getCloudState();
                // Any cloud state of 100 or more except 204 becomes 300, and all others become 0;
                // for example 150 gives 300, while 204 and 50 both give 0.
                if (cloudState >= 100 && cloudState != 204) {
                    cloudState = 300;
                } else {
                    cloudState = 0;
                }
                defaultVCardBuilder.appendCloudState(cloudState);
                // Always written as "4", the same value the recognition-failure screen assumes
                // when an entry has no card state.
                defaultVCardBuilder.appendCardState("4");
                defaultVCardBuilder.appendCloudCheckOwner(BcrApplication.IMEI);
                defaultVCardBuilder.appendCardTime(entry.getTimeCreate());
                defaultVCardBuilder.appendCardSource(entry.getCardSource());
                defaultVCardBuilder.appendCardSourceID(entry.getCardSourceCid());
                defaultVCardBuilder.appendHyperCardID(entry.getHyperCardId());

                defaultVCardBuilder.appendTakeAddr(entry.getTakeAddrData());
                defaultVCardBuilder.appendPid(entry.getPid());
                if (!TextUtils.isEmpty(entry.getUnknownData())) {
                    defaultVCardBuilder.appendUnknownData(entry.getUnknownData());
                }
                if (!TextUtils.isEmpty(entry.getUid())) {
                    defaultVCardBuilder.appendUID(entry.getUid());
                }
                // Only the first photo of the stored entry is kept.
                if (entry.getPhotoList() != null && entry.getPhotoList().size() > 0) {
                    VCardEntry.PhotoData photoData = entry.getPhotoList().get(0);
                    defaultVCardBuilder.appendPhoto(photoData.photoBytes);
                }

                if (!TextUtils.isEmpty(entry.getCardTemplate())) {
                    templateId = entry.getCardTemplate();
                    defaultVCardBuilder.appendCardTemplate(entry.getCardTemplate());
                }

                if (!TextUtils.isEmpty(entry.getCardPhoto())) {
                    // rotate stays 0 unless the stored entry has a front card photo; it and
                    // templateId are copied into peopleInfo below.
                    rotate = entry.getAngle();
                    defaultVCardBuilder.appendFrongCardPhoto(entry.getCardPhoto());
                    defaultVCardBuilder.appendAngle(entry.getAngle());
                }
                if (!TextUtils.isEmpty(entry.getBackPhoto())) {
                    defaultVCardBuilder.appendBackCardPhoto(entry.getBackPhoto());
                    defaultVCardBuilder.appendBackAngle(entry.getBackAngle());
                }
            }
        }

        StringBuilder nameBuilder = new StringBuilder();
        StringBuilder titleBuilder = new StringBuilder();
        StringBuilder companyBuilder = new StringBuilder();
        // The three builders are filled from the edited cardEntities and become peopleInfo's name,
        // title and company; the returned builder is kept in place of the old one.
        defaultVCardBuilder = CardEntryLoader.generateVCardBuilder(cardEntities, defaultVCardBuilder, nameBuilder, titleBuilder, companyBuilder);

        String note = note2Edit.getText().toString();
        // An empty note is not written at all.
        if (!TextUtils.isEmpty(note)) {
            defaultVCardBuilder.appendNote2(note);
        }

        peopleInfo.name = nameBuilder.toString();
        peopleInfo.company = companyBuilder.toString();
        peopleInfo.title = titleBuilder.toString();
        peopleInfo.file_name = cardId;
        peopleInfo.islocal = false;
        peopleInfo.templateid = templateId;
        peopleInfo.rotate = rotate;

        String vcfContent = defaultVCardBuilder.toString();
        CardUtils.debug("CCEditContactActivity", "vcfContent : " + vcfContent +" mExtraVcfId : " + cardId);
        // This temporary copy is deleted by uploadVcfContent only after a successful upload, so it
        // remains after a failed one.
        String tempFileName = Const.DIR_TMP + cardId;
        try {
            FileUtil.saveFile(vcfContent, tempFileName, false);
            retFileData = vcfContent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retFileData;
    }

    /**
     * Returns the uploaded VCF text on success, and null if building failed, the device is offline
     * or the server raised a BaseException.
     */
    private String uploadVcfContent() {
        String retFileData = null;
        String vcfFileData = buildVcfContent();
        if ((!TextUtils.isEmpty(vcfFileData)) && CardUtils.isConnectOk(this)) {
            try {
                CCSAPI.UPLOAD_FILE_OPERATION  avatarOp = null;
                // Only the VCF text is sent, with OPERATION_MODIFY; all image operation slots are
                // passed as null.
                MainApplication.getCCSApi().uploadFileV1(
                        false,  CCEUtils.getVcfId(cardId),
                        vcfFileData,  CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY, 
                        null, avatarOp, null, null);
                    
                // The uploaded text is parsed again, and when it names a card template, a front
                // image named after the VCF id is generated from that template.
                ArrayList<VCardEntry> cardEntries = VCard.parse(vcfFileData);
                if (cardEntries.size() > 0) {
                    String templateId = cardEntries.get(0).getCardTemplate();
                    if (!TextUtils.isEmpty(templateId)) {
                        CCEUtils.generateTemlatePhoto(this, cardEntries.get(0), CCEUtils.getVcfId(cardId) + "_front.jpg");
                    }
                }
                CCEUtils.deleteFiles(new File(Const.DIR_TMP + cardId));
                retFileData = vcfFileData;
            } catch (BaseException e) {
                e.printStackTrace();
            }
        }
        return retFileData;
    }

    /**
     * Static and given the Activity, so any screen can run it; on success it finishes that
     * activity with EXTRA_EDIT_DELETE set to true.
     */
    public static class DeleteCardTask extends AsyncTask<Void, Void, Integer> {
        private Activity context;
        private String vcfId;

        private final int SUCCESS_CODE = 0;
        private final int FAILURE_CODE = -1;

        private ProgressDialogCompat progressDialog = null;

        public DeleteCardTask(Activity context, String vcfId) {
            this.context = context;
            this.vcfId = vcfId;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return deleteInBackground();
        }

        protected Integer deleteInBackground() {
            int resultCode = FAILURE_CODE;
            // An empty id fails at once, without any network call.
            if (!TextUtils.isEmpty(vcfId)) {
                try {
                    String pendingVcfId = CCEUtils.getVcfId(vcfId);
                    // The stored entry is read only to find which card images exist; if it cannot
                    // be loaded, no image removals are requested.
                    VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_VCF + vcfId);

                    CCSAPI.UPLOAD_FILE_OPERATION frontOp = null;
                    CCSAPI.UPLOAD_FILE_OPERATION backOp = null;
                    if (entry != null) {
                        if (!TextUtils.isEmpty(entry.getCardPhoto())) {
                            frontOp = CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_REMOVE;
                        }
                        if (!TextUtils.isEmpty(entry.getBackPhoto())) {
                            backOp = CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_REMOVE;
                        }
                    }

                    MainApplication.getCCSApi()
                            .uploadFileV1(false,  pendingVcfId, null,  CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_REMOVE, null, frontOp, null, backOp);
                    // The VCF, extra-info and note files are keyed by the full vcfId, while the
                    // image files below use getVcfId(vcfId).
                    CCEUtils.deleteFiles(new File(Const.DIR_VCF + vcfId));
                    CCEUtils.deleteFiles(new File(Const.DIR_VCF_EXTRA + vcfId));
                    CCEUtils.deleteFiles(new File(Const.DIR_NOTE + vcfId));
                    CCEUtils.deleteFiles(new File(Const.DIR_IMG_TRIM + pendingVcfId + "_front.jpg"));
                    CCEUtils.deleteFiles(new File(Const.DIR_IMG_TRIM + pendingVcfId + "_back.jpg"));
                    CCEUtils.deleteFiles(new File(Const.DIR_IMG_THUMB + pendingVcfId + "_front.jpg"));
                    CCEUtils.deleteFiles(new File(Const.DIR_IMG_THUMB_SCANNER + pendingVcfId + "_front.jpg"));

                    // Only file_name and islocal are set, which is all the list cache update is
                    // given for this card.
                    PeopleInfo info = new PeopleInfo();
                    info.file_name = vcfId;
                    info.islocal = false;
                    CCEUtils.updateLocalListCacheFile(info, 1);

                    resultCode = SUCCESS_CODE;
                } catch (BaseException e) {
                    e.printStackTrace();
                }
            }
            return resultCode;
        }

        protected void onDeleteResult(Integer result) {
            try {
                progressDialog.dismiss();
                // Any result other than the two codes shows no toast and leaves the screen open.
                if (result.intValue() == SUCCESS_CODE) {
                    Toast.makeText(context, R.string.c_delete_corp_card_success, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_EDIT_DELETE", true);
                    context.setResult(Activity.RESULT_OK, intent);
                    context.finish();
                } else if (result.intValue() == FAILURE_CODE) {
                    Toast.makeText(context, R.string.c_delete_corp_card_failed, Toast.LENGTH_LONG).show();
                } 
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shown on the launching activity and not dismissable by touching outside it.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialogCompat(context);
            progressDialog.setTitle(R.string.confirm_delete_title);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(context.getResources().getString(R.string.confirm_delete_title));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDeleteResult(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1L when the extra is missing.
            pendingId = intent.getLongExtra("EXTRA_CARD_ID", -1L);
            cardId = intent.getStringExtra("EXTRA_VCF_ID");
            cardName = intent.getStringExtra("EXTRA_NAME");
            // Replaces the default permission and can be null when the extra is absent.
            permission = (CardPermission) intent.getSerializableExtra("EXTRA_PERMISSION");
            CardUtils.debug("CCEditContactActivity", " mExtraCardId:" + pendingId + " mExtraVcfId:" + cardId + " mPermission:" + permission);
        }
        super.onCreate(savedInstanceState);

        tagDetailView = (TextView) findViewById(R.id.tv_client_info_tag_detail);
        findViewById(R.id.container_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTagSelector();
            }
        });

        // The user's own card skips back-side detection entirely.
        if (!isMyCard) {
            // 检测正反是否是一面，然后进行显示
            if (!new File(Const.DIR_IMG_TRIM + CCEUtils.getVcfId(cardId) + "_back.jpg")
                    .exists()) {
                imageLoader = ImageLoader.getInstance(new Handler());
                // A fresh ImageView that is never added to the layout serves only as the load
                // target.
                imageLoader.load(Const.DIR_IMG_TRIM + CCEUtils.getVcfId(cardId) + "_back.jpg", new ImageView(this), true, 0, 0, false, new ImageLoadListener() {
                    @Override
                    public void onLoad(Bitmap arg0, View arg1, int arg2) {
                        hasBackSide = arg0 != null;
                        switchSideText
                                .setVisibility(hasBackSide ? View.VISIBLE
                                        : View.GONE);
                    }
                });
            } else {
                hasBackSide = true;
                switchSideText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();// 不管当前是否在编辑模式，每次返回都刷新一下tag选择
        refreshTagDisplay();
    }

    @Override
    protected void saveEdits() {
        // Edit mode 5 and the user's own card use the base class save; every other case uploads
        // through SaveContactTask.
        if (editMode != 5 && isMyCard == false) {
            new SaveContactTask().execute();
        } else {
            super.saveEdits();
        }
    }
}
