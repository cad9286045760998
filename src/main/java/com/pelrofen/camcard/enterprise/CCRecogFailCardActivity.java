/*
 * Shows a team card whose recognition failed, reading it from the local VCF named by the intent's
 * EXTRA_VCF_ID. The front image comes from the trimmed-image folder, or through ImageLoader when
 * the file is absent. Delete and manual input reuse CCEditContactActivity's delete task and
 * editor, passing the same permission. A retaken photo replaces the front image and saves the
 * entry again for sync. The state methods return early while cardEntry is still null.
 */
package com.pelrofen.camcard.enterprise;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.RecogFailCardActivity;
import com.pelrofen.camcard.sales.api.CardPermission;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.util.ArrayList;

import app.res.DialogHelper;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import util.ImageLoader;
import app.sync.ContactSaver;
import app.sync.VcfSyncManager;
import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.scanner.ImageLoader.ImageLoadListener;
import eventlog.EventLogger;

public class CCRecogFailCardActivity extends RecogFailCardActivity {
    private String vcfId = null;
    private VCardEntry cardEntry = null;

    private ImageLoader imageLoader = null;
    /**
     * The intent extra in onCreate can replace this with null, which isDeleteAvailable treats as
     * no permission.
     */
    private CardPermission permission = new CardPermission();

    private void showDeleteConfirm() {
        new DialogHelper.Builder(this)
        .setTitle(R.string.confirm_delete_title)
        .setMessage(R.string.confirm_delete_message)
        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs the editor's shared delete task, which finishes this screen when the delete
                // succeeds.
                new CCEditContactActivity.DeleteCardTask(CCRecogFailCardActivity.this, vcfId).execute();
            }
        })
        .setNegativeButton(R.string.alert_dialog_no, null)
        .create()
        .show();
    }

    @Override
    protected void onDeleteClicked() {
        EventLogger.print(5223);
        showDeleteConfirm();
    }

    @Override
    protected boolean isDeleteAvailable() {
        if (permission == null) {
            return false;
        }
        return permission.getCardPermission("delete_contact");
    }

    @Override
    protected void updateButtonsVisibility() {
        
        if (cardEntry == null) {
            return;
        }
        long timeCreate = cardEntry.getTimeCreate();
        // Cloud state times ten plus card state, with a missing card state counting as "4"; for
        // example cloud state 204 with card state "4" gives 2044, and 2044 / 1000 = 2 sets
        // noImage, while cloud state 300 gives 3004 and does not.
        int cardState = 10 * cardEntry.getCloudState()
                + Integer.valueOf(cardEntry.getCardState() == null ? "4"
                        : cardEntry.getCardState());
        boolean noImage = cardState / 1000 == 2;

        showRecognitionResult(cardState, String.valueOf(timeCreate), noImage, 0);
    }

    @Override
    protected void loadCardInfo() {
        // Without an id the screen closes at once.
        if (TextUtils.isEmpty(vcfId)) {
            finish();
        } else {
            String vCardData = FileUtil.readFileString(Const.DIR_VCF + vcfId);
            CardUtils.debug("CCRecogFailCardActivity", "VCF Data : " + vCardData);
            if (!TextUtils.isEmpty(vCardData)) {
                // Only the first entry is kept; an empty or unparsable file leaves cardEntry as it
                // was.
                ArrayList<VCardEntry> tempVCardEntries = VCard.parse(vCardData);
                if (tempVCardEntries.size() > 0) {
                    cardEntry = tempVCardEntries.get(0);
                }
            }
        }
    }

    @Override
    protected void updateCardState() {
        if (cardEntry == null) {
            return;
        }
        String imagePath = Const.DIR_IMG_TRIM + CCEUtils.getVcfId(vcfId) + "_front.jpg";
        // A trimmed image on disk is shown directly at the stored angle; otherwise the loader is
        // asked for the same path, and only a non-null bitmap replaces the image view's content.
        if (new File(imagePath).exists()) {
            showCapturedImage(imagePath, cardEntry.getAngle());
        } else {
            imageLoader.load(imagePath, failCardImage, true, 0, 
                    cardEntry.getAngle(), new ImageLoadListener() {
                @Override
                public void onLoad(Bitmap arg0, View arg1, int arg2) {
                    if (arg0 != null) {
                        failCardImage.setImageBitmap(arg0);
                    }
                }
            });
        }
    }

    @Override
    protected void onManualInputClicked() {
        EventLogger.print(5224);
        // Opens the editor for the same VCF id and permission, with "edit_contact_from" set to 10.
        Intent manualintent = new Intent(this, CCEditContactActivity.class);
        manualintent.putExtra("edit_contact_from", 10);
        manualintent.putExtra("EXTRA_VCF_ID", vcfId);
        manualintent.putExtra("EXTRA_PERMISSION", permission);
        startActivityForResult(manualintent, 103);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        imageLoader = ImageLoader.getInstance(new Handler());

        Intent intent = getIntent();
        if (intent != null) {
            vcfId = intent.getStringExtra("EXTRA_VCF_ID");
            permission = (CardPermission) intent.getSerializableExtra("EXTRA_PERMISSION");
        }
        // A camera result can arrive before onResume after recreation; handleCapturedPath needs
        // the card entry.
        if (savedInstanceState != null) {
            loadCardInfo();
        }
    }

    /**
     * The retaken image replaces the card's front image, and the card is queued again so the
     * team sync uploads the new image for recognition.
     */
    @Override
    protected void handleCapturedPath(long cardId, String imagePath) {
        if (cardEntry == null) {
            return;
        }
        // The entry's cid is set to getVcfId(vcfId) so the deleted image path and the sync key
        // match the names used for trimmed images.
        cardEntry.setCid(CCEUtils.getVcfId(vcfId));
        new File(Const.DIR_IMG_TRIM + cardEntry.getCid() + "_front.jpg").delete();
        // Any queued sync for this cid and creation time is removed before ContactSaver saves the
        // entry with the new image path.
        VcfSyncManager.getInstance().remove(new SyncVcfInfo(cardEntry.getCid(), cardEntry.getTimeCreate()));
        ContactSaver.saveContactInfo(cardEntry, null, imagePath, null, null, null);
    }

    @Override
    protected void onPause() {
        // Releases the front image the loader may hold for this card; imageLoader is always set in
        // onCreate.
        imageLoader.recycle(Const.DIR_IMG_TRIM + CCEUtils.getVcfId(vcfId) + "_front.jpg");
        super.onPause();
    }
}
