/*
 * Follows one incoming call from ringing to hang-up and shows caller details over the call screen.
 * onStartCommand goes foreground, records the number in the incoming-call database, starts a
 * one-second poll of the call state and starts a background lookup that replaces currentCall and
 * sets needShowOverlay. The poll shows or refreshes the overlay while the phone rings or is off
 * hook. The poll and the telephony listener both end through stopCallMonitoring, which hides the
 * overlay, queues a query worker and stops the service. If no call appears within maxIdleTicks
 * idle polls, the service stops as well.
 */
package com.pelrofen.camcard.enterprise.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.data.InComingCallBean;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.views.IncomingCallOverlay;
import com.pelrofen.camcard.enterprise.worker.IncomingCallQueryWorker;
import com.pelrofen.database.InComingCallDatabase;
import com.pelrofen.database.entity.InComingCall;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;

import executor.AppExecutors;

import java.util.concurrent.TimeUnit;

import app.util.CorpSettings;

public class CallStateForegroundService extends Service {

    private TelephonyManager telephonyManager = null;
    /**
     * Marks that a call has been seen, so that a later idle state counts as a hang-up and not as
     * waiting.
     */
    private boolean isCallConnected = false;
    private IncomingCallOverlay overlayView;
    /**
     * Written by the lookup on a network thread and read by the poll on the main thread, hence
     * volatile; it stays null until a database row or lookup result exists.
     */
    private volatile InComingCall currentCall = null;
    private PhoneStateListener phoneStateListener;
    private TelephonyCallback telephonyCallback;
    private String phoneNumber;
    /**
     * Lets each new piece of data be shown once: the poll clears the flag when it shows the
     * overlay, and a lookup result sets it again so the overlay is refreshed.
     */
    private volatile boolean needShowOverlay = true;

    /**
     * With one poll per second, 30 idle polls give a call about 30 seconds to start ringing before
     * the service gives up.
     */
    private int maxIdleTicks = 30;
    private int idleTicks = 0;
    /**
     * Bound to the main looper, so the poll and all overlay work run on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
            }
            int callState = telephonyManager.getCallState();
            System.out.println("====轮询=====" + isCallConnected + "//" + callState);
            // Unlike handleCallState, ringing counts as connected here, so a call that rings and
            // is then rejected still reaches stopCallMonitoring through the idle branch.
            if (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING) {
                isCallConnected = true;
                // For example, when the lookup finishes during ringing, it sets needShowOverlay,
                // and the next tick, at most a second later, shows or updates the overlay.
                if (needShowOverlay && currentCall != null) {
                    needShowOverlay = false;
                    showOverlay(phoneNumber, currentCall);
                }
            } else if (callState == TelephonyManager.CALL_STATE_IDLE && isCallConnected) {
                System.out.println("====轮询-挂断====");
                stopCallMonitoring();
            } else if (callState == TelephonyManager.CALL_STATE_IDLE) {
                idleTicks++;
                if (idleTicks >= maxIdleTicks) {
                    System.out.println("====轮询-超时挂断====");
                    stopCallMonitoring();
                }
            }
            // The loop reschedules itself unconditionally. Only removeCallbacks in onDestroy ends
            // it, which also drops the post made after stopSelf; onStartCommand removes it before
            // posting it again, so a second start keeps a single loop.
            handler.postDelayed(this, 1000L);
        }
    };


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        registerCallStateListener();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        handler.removeCallbacks(pollRunnable);
        // Unregisters whichever listener registerCallStateListener chose for this API level.
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (telephonyCallback != null) {
                    telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                }
            } else {
                if (phoneStateListener != null) {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            phoneNumber = intent.getStringExtra("phone");
        }
        // Runs before the early stop below, because a service started through
        // startForegroundService has to call startForeground even when it stops at once.
        startForegroundNotification();
        if (intent == null && phoneNumber == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each start resets the idle count and restarts the poll, so a new number gets its own
        // full timeout.
        idleTicks = 0;
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
        // The listener is normally registered in onCreate; this only runs if the manager was never
        // obtained.
        if (telephonyManager == null) {
            registerCallStateListener();
        }
        InComingCallDatabase database = InComingCallDatabase.getInstance(CallStateForegroundService.this);
        // A valid stored row lets the overlay show on the first tick and has its state set to 2;
        // otherwise an empty row with state 0 is stored for the number.
        currentCall = database.getInComingCallDao().getValidInComingCall(phoneNumber);
        if (currentCall != null) {
            database.getInComingCallDao().updateState(phoneNumber, 2);
        } else {
            InComingCall call = new InComingCall(phoneNumber, "", "", "", "", 0);
            database.getInComingCallDao().insertOrUpdate(call);
        }
        // The lookup result reaches the screen only through currentCall and needShowOverlay on a
        // later poll tick.
        queryCallerInfo(phoneNumber);
        // START_STICKY lets the system restart the service with a null intent; with no number
        // kept from an earlier start, that restart stops at once (above).
        return START_STICKY;
    }

    /**
     * Low importance with sound, vibration and badge turned off keeps the required foreground
     * notification quiet; creating an existing channel id again only updates its name and
     * description.
     */
    private void createNotificationChannel() {
        CharSequence name = this.getString(R.string.ccb_141_incoming_call_text);
        String description = this.getString(R.string.ccb_141_incoming_call_tip);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("ccb_call_state_service_channel", name, importance);
        channel.setDescription(description);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Used on Android 12 and later in place of PhoneStateListener, and forwards to the same
     * handleCallState.
     */
    private class TelephonyStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        public void onCallStateChanged(int state) {
            handleCallState(state);
        }
    }

    private void startForegroundNotification() {
        try {
            // The channel id must match the one created in createNotificationChannel, and the
            // number is shown as the text.
            Notification notification = new NotificationCompat.Builder(this, "ccb_call_state_service_channel")
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(getString(R.string.ccb_141_notification_content_title))
                    .setContentText(phoneNumber)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .build();
            // Id 1001 is reused on every start, so repeated starts replace a single notification;
            // a failure here is printed and ignored.
            startForeground(1001, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only off hook marks the call as connected here, so the listener ends monitoring only for
     * answered calls, while the poll also covers unanswered ones.
     */
    private void handleCallState(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                System.out.println("====空闲====");
                if (isCallConnected) {
                    System.out.println("====挂断====");
                    stopCallMonitoring();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                System.out.println("====接听====");
                isCallConnected = true;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                System.out.println("====来电====");
                break;
        }
    }

    /**
     * Clears the connected flag first so a later idle state does not end monitoring again;
     * stopSelf then leads to onDestroy, which ends the poll.
     */
    private void stopCallMonitoring() {
        isCallConnected = false;
        dismissOverlay();
        enqueueQueryWorker(phoneNumber);
        stopSelf();
    }

    /**
     * Clearing the field makes the next showOverlay build a new overlay.
     */
    private void dismissOverlay() {
        if (overlayView != null) {
            overlayView.dismiss();
            overlayView = null;
        }
    }

    /**
     * Also stores the manager used by the poll and by onDestroy; Android 12 and later get
     * callbacks on the main executor, and earlier versions use listen.
     */
    private void registerCallStateListener() {
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback = new TelephonyStateCallback();
            telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
        } else {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    handleCallState(state);
                }
            };
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Queries only when CorpSettings holds a corp id, a user id and a sync API, where -1 or an
     * empty value means unset. Only a reply with errno 0 and data replaces currentCall, with state
     * 1, and stores it. Exceptions such as network failures are printed and logged.
     */
    private void queryCallerInfo(String mobile) {
        AppExecutors.get().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int corp_id = CorpSettings.getCorpId(CallStateForegroundService.this.getApplicationContext());
                    int user_id = CorpSettings.getUserId(CallStateForegroundService.this.getApplicationContext());
                    String spApiSync = CorpSettings.getSpApiSync(CallStateForegroundService.this.getApplicationContext());
                    if (corp_id != -1 && user_id != -1 && !TextUtils.isEmpty(spApiSync)) {
                        InComingCallBean inComingCallBean = TianShuAPI.getCardInfoByPhone(spApiSync,
                                String.valueOf(corp_id),
                                String.valueOf(user_id), mobile, CardUtils.getLang());
                        if (inComingCallBean != null && inComingCallBean.errno == 0) {
                            InComingCallBean.CardInfo data = inComingCallBean.data;
                            if (data != null) {
                                currentCall = new InComingCall(mobile, data.name,
                                        data.company,
                                        data.title,
                                        data.photo_url,
                                        1);
                                InComingCallDatabase database = InComingCallDatabase.getInstance(CallStateForegroundService.this.getApplicationContext());
                                database.getInComingCallDao().insertOrUpdate(currentCall);
                                // Set after the row is stored, so the next poll tick shows or
                                // refreshes the overlay with these details.
                                needShowOverlay = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogAgent.trace("CCB_NoPage", "query_no_network", null);
                }
            }
        });
    }

    /**
     * Reuses one overlay: it is updated in place while showing and shown otherwise.
     */
    private void showOverlay(String phone, InComingCall call) {
        if (overlayView == null) {
            overlayView = new IncomingCallOverlay(this);
        }
        if (overlayView.isShowing()) {
            System.out.println("====showOverlayView-update====");
            overlayView.update(phone, call);
        } else {
            System.out.println("====showOverlayView-show====");
            overlayView.show(phone, call);
        }
    }

    /**
     * Runs IncomingCallQueryWorker once, at least 2 seconds later, and only when a network
     * connection is available and the battery is not low.
     */
    private void enqueueQueryWorker(String mobile) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(IncomingCallQueryWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(2, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(this).enqueue(workRequest);
    }
}
