/*
 * Decides how a captured card is recognised: through a feature upload to the server, or through a
 * cloud-check request. postImage checks the active network and the batch flag, then either calls
 * postFeature or falls back to updating the cloud state and requesting a cloud check. postFeature
 * attaches a callback to a FeatureTaskCallback before handing it to BcrApplication.postFeature. On
 * a vCard result the callback copies the card's .dat file, saves the contact and may copy it into
 * checked accounts. Otherwise it takes the same cloud-check fallback as postImage.
 */
package com.pelrofen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.FeatureUploadThread;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.camcard.mycard.MyCardUtil;
import com.pelrofen.cloudcard.CloudService;
import com.pelrofen.log.Logger;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.view.AccountSelectedDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PostBatchImageUtil {

    private static final String TAG = "PostFeatureUtil";

    /**
     * The callback is set on taskLock before taskLock goes to BcrApplication.postFeature, so it is
     * in place whatever that call does. When the card has no feature it is run here directly
     * instead. In both cases it reads its outcome only from taskLock.result.
     */
    public static void postFeature(final Context context,
            final BCREngine.ResultCard resultCard, final String filename, final long card_id) {
        FeatureUploadThread.FeatureTaskCallback taskLock = new FeatureUploadThread.FeatureTaskCallback();
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                // Success needs both a result and vCard text. A result without a vCard goes down
                // the same cloud-check branch as no result at all.
                if (taskLock.result != null && taskLock.result.getVcf() != null) {
                    String crd_id = taskLock.result.getHcUserId();

                    CardUtils.debug(TAG, "ddebug wait setCallback  5d " + crd_id);
                    // 获取更新时间
                    long time = taskLock.result.getTimestamp();

                    // 拷贝到对应的文件夹即可
                    String sorc_path = Const.CARD_TMP_FOLDER + crd_id + ".dat";
                    // The temporary file is named after the returned id, e.g. id "abc" gives
                    // CARD_TMP_FOLDER + "abc.dat", copied to DIR_HYPER_CARDS + "abc.dat". A failed
                    // copy is only printed, so the contact is still saved.
                    File sf = new File(sorc_path);
                    if (sf.exists()) {
                        try {
                            CardUtils.copyFile(sf, new File(Const.DIR_HYPER_CARDS
                                    + crd_id + ".dat"));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    CardUtils.info(TAG, "dps ar=" + taskLock.result.getVcf());
                    // The parsed entry is tagged with the returned id before it is saved against
                    // the local card_id, which links the two ids in the saved contact.
                    VCardEntry entity = VCard.parseOneCard(taskLock.result.getVcf().getBytes());
                    entity.setHyperCardId(crd_id);
                    long cid = SyncUtil.saveContact(entity, card_id, context.getContentResolver(),
                            context, CardUtils.RecognizieType.DPS, null, true, false);
                    // A positive id from saveContact is required before anything is copied to
                    // accounts.
                    if(cid > 0)
                    {
                        // The setting defaults to true. Only when the user has turned off choosing
                        // an account before saving are accounts picked automatically from their
                        // checked state.
                        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_choose_account_before_save", true))
                        {
                            ArrayList<AccountData> list = AccountSelectedDialog.getAccountsInfo(context,true,false);
                            if(list!=null && list.size()>0)
                            {
                                ArrayList<AccountData> rlist = new ArrayList<AccountData>();
                                for(AccountData ad : list){
                                    if(ad.isAccountChecked()){
                                        // For each checked account with no checked group, its
                                        // first group is marked checked, so every account added to
                                        // rlist has at least one checked group.
                                        boolean hasChecked = false;
                                        for (GroupData gd : ad.getGroups()) {
                                            if(gd.isChecked()){
                                                hasChecked = true;
                                                break;
                                            }
                                        }
                                        if(!hasChecked){
                                            ad.getGroups().get(0).setChecked(true);
                                        }
                                        rlist.add(ad);
                                    }
                                }
                                if(rlist.size()>0)
                                {
                                    // Both calls use the same saved contact id, and only run when
                                    // at least one account was checked.
                                    ContactManager manager = new ContactManager(context);
                                    manager.replaceCamCardContact2SystemContact(cid, rlist);
                                    manager.savePid2CardHolder(cid);
                                }
                            }
                        }
                    }
                    GAUtil.trackEvent(context,
                            "batch_pick_post_image",
                            "batch_pick_feature", "", 0L);
                    Logger.print(5181);
                } else {
                    // Fallback: if cloud check is available it is only tracked. Otherwise a
                    // logged-in account returns here without any cloud request, while a logged-out
                    // one gets cloud state (0, 4) first. Both paths that don't return end in
                    // requestCloudCheck(card_id).
                    if (((BcrApplication)context.getApplicationContext()).isCloudCheckAvailable()) {
                        GAUtil.trackEvent(context,
                                "batch_pick_post_image",
                                "batch_capture_commit_cloud",
                                "", 0L);
                        Logger.print(5168);
                    } else {
                        if (!CardUtils.isAccountLogOut(context)) {
                            return ;
                        }
                        CloudService.updateCloudState(context.getApplicationContext(),
                                card_id, 0, 4, null);
                        GAUtil.trackEvent(context,
                                "batch_pick_post_image",
                                "pick_just_post_image",
                                "", 0L);
                        Logger.print(5182);
                    }

                    CloudService.getInstance().requestCloudCheck(card_id);
                }
            }
        };
        taskLock.setCallback(callback);

        try {
            // The feature is posted only when compareToMyCard scores below 2. A score of 2 or more
            // takes the else branch and posts nothing.
            String[] info = MyCardUtil.loadMyCardData((BcrApplication)(context.getApplicationContext()));
            CardUtils.debug(TAG, "compare to MyCard " + Arrays.toString(info));
            if (MyCardUtil.compareToMyCard(info, resultCard) < 2) {
                byte[] feature = resultCard.getFeature();
                if (feature != null) {
                    BcrApplication.AccountState as = ((BcrApplication)(context.getApplicationContext())).getCurrentAccount();
                    // The upload is anonymous when logged out, when there is no uid or when the
                    // uid is the default placeholder. Only a real uid is sent together with the
                    // filename.
                    if (CardUtils.isAccountLogOut(context)
                            || (as.getUid() == null)
                            || "noaccount@default".equals(as.getUid())) {
                        BcrApplication.postFeature(feature, taskLock);
                    } else {
                        BcrApplication.postFeature(feature, as.getUid(), filename, taskLock);
                    }
                } else {
                    // With no feature the callback runs at once on this thread and takes the
                    // cloud-check branch whenever taskLock.result has no vCard.
                    callback.run();
                }
            } else {
                long mycardId = CardUtils.getDefaultMyCardId(context);
                SyncUtil.vCardStream(mycardId, context.getContentResolver(), null);
                String name = info[1];
                String company = info[0];
                long time = Long.valueOf(info[2]).longValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isbatch only matters on a slow mobile link and in the fallback. A single capture always gets
     * cloud state (0, 4) when it falls back, while a batch capture may skip that or return early.
     */
    public static void postImage(final Context context,
            final BCREngine.ResultCard resultCard, final String filename,
            final long id, boolean isbatch) {
        CardUtils.info(TAG, "postImage");
        boolean issdd = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // issdd set to true means the feature upload is skipped. It is set when there is no active
        // network at all.
        if (networkInfo == null) {
            issdd = true;
        } else {
            int type = networkInfo.getType();
            int sub = networkInfo.getSubtype();
            CardUtils.info(TAG, "type =" + type + " subType=" + sub);
            // Only the EDGE, GPRS and CDMA subtypes block the upload, and only in batch mode. A
            // single capture on EDGE still posts its feature.
            if (type == ConnectivityManager.TYPE_MOBILE) {
                if (sub == TelephonyManager.NETWORK_TYPE_EDGE
                        || sub == TelephonyManager.NETWORK_TYPE_GPRS
                        || sub == TelephonyManager.NETWORK_TYPE_CDMA) {
                    if (isbatch) {
                        CardUtils.info(TAG, "don't cloud recognize!");
                        issdd = true;
                    }
                }
            }
        }
        // The upload also needs CardUtils.isConnectOk and a non-null resultCard. Failing any of
        // the three takes the fallback below.
        if (CardUtils.isConnectOk(context) && resultCard != null && !issdd) {
            postFeature(context, resultCard, filename, id);
        } else
        {
            // Example: a batch capture on GPRS with cloud check available skips the state update
            // and goes straight to requestCloudCheck(id). With cloud check unavailable and a
            // logged-in account it returns without any request.
            if (isbatch) {
                CardUtils.info(TAG, "((BcrApplication)context.getApplicationContext()).isCloudCheckAvailable()="+((BcrApplication)context.getApplicationContext()).isCloudCheckAvailable());
                if (((BcrApplication)context.getApplicationContext()).isCloudCheckAvailable()) {

                } else {
                    if (!CardUtils.isAccountLogOut(context)) {
                        return ;
                    }
                    CloudService.updateCloudState(context.getApplicationContext(), id, 0, 4, null);
                }
            } else {
                CloudService.updateCloudState(context.getApplicationContext(), id, 0, 4, null);
            }

            CloudService.getInstance().requestCloudCheck(id);
        }
    }



}
