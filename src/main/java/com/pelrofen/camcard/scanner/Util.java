/*
 * Static helpers for the scanner flow. Logging calls go to one shared Log4A logger. A connectivity
 * check reports whether a usable network is active. checkScanner accepts a scanned URL only when
 * its host segment is followed by a supported version segment: it then calls the jump listener,
 * and otherwise it can show a dialog that reports its dismissal.
 */
package com.pelrofen.camcard.scanner;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import app.res.DialogHelper;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

public class Util {
	private static final String TAG = "Util";
	 static Logger logger = Log4A.getLogger(TAG);
    
	 public static void debug(String tag, String msg) {
		 logger.debug(tag, msg);
	 }
	 
	 public static void debug(String tag, String msg, Throwable t) {
		 logger.debug(tag, msg, t);
	 }
	 
	 public static void info(String tag, String msg) {
		 logger.info(tag, msg);
	 }
	 
	 public static void error(String tag, String msg) {
		 logger.error(tag, msg);
	 }
	 
	 public static void error(String tag, String msg, Throwable t) {
		 logger.error(tag, msg, t);
	 }
	 
   /**
    * Returns true only when an active network exists, is connected and is not Bluetooth. A missing
    * network or any exception, such as a null context, yields false.
    */
   public static boolean isConnectOk(Context context)
	 {
       boolean bRet = false;
       try{
    	   
           ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
           NetworkInfo info = connectivityManager.getActiveNetworkInfo();
           if (info != null && ((info.isConnected() && info.getType()!=ConnectivityManager.TYPE_BLUETOOTH) ))
           {
               bRet = true;
           }
       }
       catch(Exception e)
	 		 {
    	   e.printStackTrace();
    	   error(TAG, "e="+e.getMessage());
	 		 }
       return bRet;
	 }
   
   public interface JumpListener{
   	public void jump();
   }
   
   public interface DismissListener{
   	public void onDismiss();
   }
   
   /**
    * The do/while(false) block lets each failed check break out to the shared failure path below.
    * jumpListener is called on success, and dismissListener is called only when the dialog is
    * shown, so each must be non-null on its path.
    */
   public static boolean checkScanner(String url, boolean isShowDialogIfFailed, Context fromContext, final Util.JumpListener jumpListener,
    		final DismissListener dismissListener)
    {
        boolean bRet = false;
        String supportversion = null;
        String partOfUrl = "www.cardapp.example";
        do {
            if(!URLUtil.isValidUrl(url) || !url.contains(partOfUrl))
            {
                break;
            }
            
            String[] strs = url.split("/");
            
            int i = 0;
            int length = strs.length;
            for (; i < length; i++) {
				if(strs[i].equals(partOfUrl)){
					break;
				}
			}
            
            // the path segment right after the host names the supported scanner version
            if (i!=0 && strs.length>(i+1))
            {
            	supportversion = strs[i + 1];
            }
            
			if (supportversion!=null && 
					(supportversion.equals("sc2") || supportversion.equals("tsb")))
			{
				jumpListener.jump();
				return true;
			}
        } while(false);
        
		// On every failure path bRet is still false, so the method returns false whether or not
		// the dialog is shown.
		if(isShowDialogIfFailed)
		{
			DialogHelper adialog = new DialogHelper.Builder(fromContext).setMessage(R.string.c_please_scan_qrcode_on_scanner)
					.setPositiveButton(R.string.mycard_first_time_iknow,
							null).create();
            adialog.show();
            
            adialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dismissListener.onDismiss();
				}
			});
		}
        
        return bRet;
    }

}
