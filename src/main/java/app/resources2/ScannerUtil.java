/*
 * Checks scanned text against an expected host and path segment, calls the JumpListener on a
 * match, and otherwise can show a dialog whose dismissal is reported through the DismissListener.
 * It also reports whether the active network is connected and not Bluetooth, and routes log calls
 * to one shared logger.
 */
package app.resources2;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import app.res.DialogHelper;
import com.pelrofen.log4a.Logger;
import com.pelrofen.log4a.Log4A;

public class ScannerUtil{

	static Logger logger = Log4A.getLogger("Util");

	public static void debug(String tag, String msg) {
		logger.debug(tag, msg);
	}
	
	public static void error(String tag, String msg) {
		logger.error(tag, msg);
	}
	
	public static void debug(String tag, String msg,Throwable ex) {
		logger.debug(tag, msg, ex);
	}
	
	public static void error(String tag, String msg,Throwable ex) {
		logger.error(tag, msg, ex);
	}
	/**
	 * @param bar_code 扫码的结果数据
	 * @param only_6_7_4_5_3_2_1 为 true 时，无法跳转则弹出提示框
	 * @return 是否可以跳转 true 是，false：否
	 */
	public static boolean checkScanner(String bar_code, boolean only_6_7_4_5_3_2_1, Context context, final JumpListener jl,final
	DismissListener dl){
		// Rejects early if the text isn't a valid URL or lacks the host as a substring; the loop
		// below needs the host as a whole path segment.
		if(!URLUtil.isValidUrl(bar_code)||!bar_code.contains("www.scanhost.example")){
			if(only_6_7_4_5_3_2_1){
				DialogHelper dialog = new DialogHelper.AlertDialogBuilder(context)
						.setMessage(StringIds.c_please_scan_qrcode_on_scanner)
						.setPositiveButton(StringIds.mycard_first_time_iknow,null)
						.create();
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dl.onDismiss();
					}
				});
			}
			return false;
		}

		String[] ss = bar_code.split("/");
		String url;
		int index_url = 0;
		for(String tmp:ss){
			if(tmp.equals("www.scanhost.example")){
				break;
			}
			index_url++;
		}
		// With no matching segment, index_url ends at ss.length and the length test fails; index 0
		// also counts as no match, leaving url null.
		if(index_url!=0 &&ss.length>(index_url+1)){
			url = ss[index_url+1];
		}else{
			url = null;
		}
		// Only sc2 or tsb right after the host leads to the jump and a true result.
		if(url!=null&&(url.equals("sc2")||url.equals("tsb"))){
			jl.jump();
		}else {
			if(only_6_7_4_5_3_2_1){
				DialogHelper dialog = new DialogHelper.AlertDialogBuilder(context)
						.setMessage(StringIds.c_please_scan_qrcode_on_scanner)
						.setPositiveButton(StringIds.mycard_first_time_iknow,null)
						.create();
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dl.onDismiss();
					}
				});
			}
			return false;
		}

		return true;
	}

	public static void info(String tag, String msg) {
		logger.info(tag, msg);
	}

	public interface JumpListener {
		public void jump();
	}
	public interface DismissListener{
		public void onDismiss();
	}

	public static boolean isConnectOk(Context context){
		// Any exception, including one from a null ConnectivityManager, is caught below and yields
		// false.
		try {
			ConnectivityManager cm = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
				// 蓝牙网络不算可用连接
				if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {

					return false;
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();

			ScannerUtil.error("Util","e="+e.getMessage());
		}
		return false;
	}
}
