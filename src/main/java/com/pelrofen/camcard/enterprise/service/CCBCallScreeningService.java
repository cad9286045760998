/*
 * Screens calls on Android 10 and later without ever blocking them: every path answers with a
 * default response. For an incoming call whose number could be read, it starts the caller lookup
 * service, but only if the company allows call recognition and the user's switch is on. The number
 * is first formatted for the device's default country.
 */
package com.pelrofen.camcard.enterprise.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.Locale;

import app.util.CorpSettings;

public class CCBCallScreeningService extends CallScreeningService {


    /**
     * Uses startForegroundService, so the started service must call startForeground promptly,
     * which its onStartCommand does first.
     */
    private void startCallStateService(String phone) {
        Intent intent = new Intent(this, CallStateForegroundService.class);
        intent.putExtra("phone", phone);
        startForegroundService(intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void onScreenCall(@NonNull Call.Details details) {
        String phoneNumber = "";
        Uri handle = details.getHandle();
        if (handle != null) {
            // A null or empty formatting result is caught by the isEmpty check below, just like a
            // missing handle.
            phoneNumber = PhoneNumberUtils.formatNumber(handle.getSchemeSpecificPart(), Locale.getDefault().getCountry());
        }
        // Only incoming calls are looked up; outgoing calls are let through as they are.
        if (details.getCallDirection() != Call.Details.DIRECTION_INCOMING) {
            respondToCall(details, new CallResponse.Builder().build());
            return;
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            respondToCall(details, new CallResponse.Builder().build());
            return;
        }
        int allowedRecognition = CorpSettings.getAllowedCallNotification(this);
        boolean isCallSwitchChecked = CorpSettings.getIncomingCallSwitchChecked(this);
        // Both settings must agree: the company value must be 1 and the user's switch must be on.
        if (allowedRecognition == 1 && isCallSwitchChecked) {
            startCallStateService(phoneNumber);
        }
        // Every call is answered and let through, once the lookup above has been started.
        respondToCall(details, new CallResponse.Builder().build());
    }


}
