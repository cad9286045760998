/*
 * Fetches the vCard result of a DPS task on its own thread, saves it into the contact with the
 * given id, then syncs the my-card state. An empty result, a card that doesn't parse or a
 * TianShuException leaves the contact unchanged.
 */
package com.pelrofen.camcard.mycard;

import android.content.Context;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.snslogin.Util;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

public class DpsReturnVCFThread extends Thread {

    private static final String TAG = "DpsReturnVCFThread";
    private long id;
    private String task_id;
    Context context;

    public DpsReturnVCFThread(long id,String task_id, Context context){
        super();
        this.id = id;
        this.task_id = task_id;
        this.context = context;
    }

    @Override
    public void run(){
        try {
            // Each call builds a new key from the current second.
            String vcf = TianShuAPI.getDpsTaskVCF(BcrApplication.TS_CLIENT_ID,getAccount(),getKey(),task_id);
            Util.debug(TAG,"DpsReturnVCFThread vcf= "+vcf);
            if (!TextUtils.isEmpty(vcf)) {
                // Only the first card in the text is parsed.
                VCardEntry card = VCard.parseOneCard(vcf.getBytes());
                if (card != null) {
                    SyncUtil.saveContact(card, id, context.getContentResolver(), context, com.pelrofen.camcard.CardUtils.RecognizieType.LOCAL, null, true, true);
                    BindUtil.syncMycardState(context, true);
                }
            }
        } catch (TianShuException e) {
            e.printStackTrace();
        }
    }

    public String getAccount(){
        return "demo_account";
    }

    // Key format: "<seconds>-<md5 of '<seconds>-<secret>'>"
    public String getKey(){
        // E.g. at second 1000 the key is "1000-" followed by the hash of "1000-" joined with the
        // secret.
        long time = System.currentTimeMillis()/1000;
        return time + "-" + md5(time + "-" + "YOUR_DPS_SECRET");
    }

    /**
     * Hashing is delegated to TianShuAPI.toMD516.
     */
    public String md5(String str){
        return TianShuAPI.toMD516(str);
    }


}
