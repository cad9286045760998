/*
 * Wraps the device NFC adapter to push one text record describing a connection, and parses such a
 * record back. open returns null instead of throwing when the device has no adapter. register
 * builds the payload "time;bluetooth|wifi;data" and sets it as the activity's NDEF push message;
 * parse splits a received payload into connection type and data.
 */
package com.pelrofen.camcard.cytatia.activitys;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;

public class NfcHandler {

    Activity mActivity;
    private NfcAdapter mAdapter;

    /**
     * Throws when the device has no NFC adapter, so every method can use mAdapter without a null
     * check.
     */
    public NfcHandler(Activity a) throws Exception {
        this.mActivity = a;
        mAdapter = NfcAdapter.getDefaultAdapter(a);
        if(mAdapter == null)
        {
            throw new Exception();
        }
    }
    
    public static NfcHandler open(Activity a )
    {
        NfcHandler handler = null;
        try{
            handler = new NfcHandler(a);
        }catch( Exception e)
        {
            e.printStackTrace();
        }
        return handler;
    }
    boolean isenable()
    {
        return mAdapter.isEnabled();
    }

    /**
     * If NFC is off this only opens the NFC settings screen; it still sets the push message and
     * returns true without waiting.
     */
    public boolean register(String data , boolean bt) {
        if(!mAdapter.isEnabled())
        {
            enableDevice();
        }
        long time = System.currentTimeMillis();
        // MIME record of type "text/plain" with an empty id, e.g. payload "123;wifi;abc".
        NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                "text/plain".getBytes(),
                new byte[0],
                (time+";"+(bt? "bluetooth":"wifi")+";"+data).getBytes());
        NdefMessage msg = new NdefMessage(new NdefRecord[] {
                record
        });
        mAdapter.setNdefPushMessage(msg, mActivity);
        return true;
    }

    public void enableDevice()
    {
        mActivity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }
    public void close()
    {
        
    }
    
    /**
     * Expects at least two ';'. The timestamp must parse as a long but is not returned, and data
     * keeps any later ';': "123;bluetooth;a;b" gives {"bluetooth", "a;b"}.
     */
    public static String[] parse(byte[] raw)
    {
        String rawData = new String(raw);
        int offset = 0;
        int linkoffset = rawData.indexOf(';');
        String tmp = rawData.substring(offset, linkoffset);
        long tsp = Long.parseLong(tmp);
        offset = linkoffset+1;
        linkoffset = rawData.indexOf(';',offset);
        String conType = rawData.substring(offset, linkoffset);
        String data = rawData.substring(linkoffset+1);
        return new String[]{conType, data};
    }
}
