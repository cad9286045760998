/*
 * Background WorkManager job that retries the lookup of stored incoming calls which the DAO
 * returns as invalid, asking a remote service for card details by phone number. It first reads
 * corp id, user id and the sync string from CorpSettings, and fails the whole run if any of them
 * is unset. For each call, a reply with errno 0 and data replaces the row with name, company,
 * title and photo URL at state 1, and errno 2100 moves the row to state 3. Any other reply, a null
 * reply or an exception leaves the row as it was.
 */
package com.pelrofen.camcard.enterprise.worker;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelrofen.camcard.data.InComingCallBean;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.database.InComingCallDatabase;
import com.pelrofen.database.entity.InComingCall;
import com.pelrofen.tianshu.TianShuAPI;

import java.util.List;

import app.util.CorpSettings;

public class IncomingCallQueryWorker extends Worker {
    public IncomingCallQueryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        int corpId = CorpSettings.getCorpId(getApplicationContext());
        int uid = CorpSettings.getUserId(getApplicationContext());
        final String sp_api_sync = CorpSettings.getSpApiSync(getApplicationContext());
        // -1 and an empty sync string mean the value is unset; failure() ends this run without a
        // retry.
        if (corpId == -1 || uid == -1 || TextUtils.isEmpty(sp_api_sync))
            return Result.failure();
        List<InComingCall> invalidCallList = InComingCallDatabase.getInstance(getApplicationContext()).getInComingCallDao().getInvalidCallList();
        invalidCallList.forEach(call -> {
            try {
                // Lookups run one after another on the worker's thread, so the run takes longer
                // the more invalid calls are stored.
                InComingCallBean cardInfoByPhone = TianShuAPI.getCardInfoByPhone(sp_api_sync, String.valueOf(corpId), String.valueOf(uid), call.getInComingPhone(), CardUtils.getLang());
                if (cardInfoByPhone != null) {
                    if (cardInfoByPhone.errno == 0 && cardInfoByPhone.data != null) {
                        // The row is rebuilt from the reply instead of editing call, and 1 is the
                        // state it is saved with.
                        InComingCall inComingCall = new InComingCall(call.getInComingPhone(), cardInfoByPhone.data.name, cardInfoByPhone.data.company, cardInfoByPhone.data.title, cardInfoByPhone.data.photo_url, 1);
                        InComingCallDatabase.getInstance(getApplicationContext()).getInComingCallDao().insertOrUpdate(inComingCall);
                    } else if (cardInfoByPhone.errno == 2100) {
                        // update state to 3
                        InComingCallDatabase.getInstance(getApplicationContext()).getInComingCallDao().updateState(call.getInComingPhone(), 3);
                    }
                }
            } catch (Exception e) {
                // Catching inside the lambda means one failed lookup does not stop the remaining
                // calls.
                e.printStackTrace();
            }
        });
        // Success is returned even when every lookup failed, because per-call errors are only
        // logged.
        return Result.success();
    }
}
