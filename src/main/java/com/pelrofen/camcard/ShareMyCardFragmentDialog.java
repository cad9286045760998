/*
 * Builds a dialog that lists the ways a user can send their own card, then carries out the chosen
 * one through an intent or a background upload. onCreateDialog fills two parallel lists, labels
 * and action ids, and the click listener turns a clicked position into an action id through
 * itemsId. SMS, MMS and email hand text or image URIs to other apps. The two link rows use
 * ShareUrlLoader.share_url and are blocked by checkProfileComplete while
 * ShareUrlLoader.needComplete is set. SendCardTask loads the card, posts its zipped content to a
 * server, and then sends the returned link to WeChat or Kakao through wxApi, which onCreateDialog
 * registers.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.card2.CardTemplate;
import app.files.ShareUrlLoader;
import app.kakao.KakaoApi;
import com.pelrofen.log4a.Logger;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import app.template.CardRenderer;
import com.pelrofen.camcard.enterprise.util.Const;
import app.util.CardShareHelper;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CardEntryLoader;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.qrexchange.QRExchangeActivity;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.vcard.VCardEntry;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import eventlog.EventLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShareMyCardFragmentDialog extends DialogFragment {

	/**
	 * Created and registered in onCreateDialog and read by SendCardTask.onPostExecute, so a WeChat
	 * task depends on the dialog having been created first.
	 */
	private IWXAPI wxApi = null;
	/**
	 * Computed once each time the dialog is created. The weixin flag only feeds the debug log,
	 * while the kakao flag decides whether the Kakao row is added.
	 */
	private boolean weixinAvailable = false;
	private boolean kakaoAvailable = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The row checks below read share_url right after this call, so whether the link rows
		// appear depends on its value at that moment.
		if (TextUtils.isEmpty(ShareUrlLoader.share_url) && getActivity() != null) {
			ShareUrlLoader.loadShareUrl();
		}
		LogAgent.pageView("CCB_ShareCard");
        BcrApplication bcrApplication = (BcrApplication) getActivity().getApplication();
        String WEIXINAppID = bcrApplication.getWeiXinAPPID();
        wxApi = WXAPIFactory.createWXAPI(getActivity().getApplicationContext(),WEIXINAppID, false);
        boolean r = wxApi.registerApp(WEIXINAppID);
        // Both the installed check and the supported-API check must pass for WeChat to count as
        // available.
        weixinAvailable = wxApi.isWXAppInstalled()&&wxApi.isWXAppSupportAPI();
		kakaoAvailable = KakaoApi.isKakaoInstalled(getActivity());
		CardUtils.debug("ShareCardFragmentDialog", "onCreateDialog weixinapi register "
				+ r + " appid " + WEIXINAppID + " mIsWeixinAvailable " + weixinAvailable +
		" mIsKakaoAvailable " + kakaoAvailable);
		DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(getActivity());
		builder.setTitle(R.string.c_title_send_mycard);
		// These two lists stay the same length and order, because a clicked position indexes
		// itemsId. For example, with a share URL, outside South Korea and with Kakao installed,
		// the rows are copy(7), SMS(0), email(2), more(6), Kakao(5), so tapping position 3 runs
		// action 6.
		final ArrayList<String> itemsName = new ArrayList<>();
		final ArrayList<Integer> itemsId = new ArrayList<>();
		// The link rows are also shown when needComplete is set without a URL; the click then
		// shows the profile-completion notice instead of sharing.
		if (!TextUtils.isEmpty(ShareUrlLoader.share_url) || ShareUrlLoader.needComplete) {
			//复制到剪贴板
			itemsName.add(getString(R.string.ccb117_share_copy_link));
			itemsId.add(7);
		}

		//短信
		itemsName.add(getString(R.string.c_btn_send_by_sms));
		itemsId.add(0);

		if (CardUtils.isSouthKore(getActivity())){
			//彩信
			itemsName.add(getString(R.string.c_btn_send_by_mms));
			itemsId.add(1);
		}

		//Email
		itemsName.add(getString(R.string.c_btn_send_by_email));
		itemsId.add(2);

		//更多
		if (!TextUtils.isEmpty(ShareUrlLoader.share_url) || ShareUrlLoader.needComplete) {
			itemsName.add(getString(R.string.ccb117_more));
			itemsId.add(6);
		}

		if (CardUtils.isInSouthKorea()) {
			//韩国，显示 kakao
			if (kakaoAvailable) {
				itemsName.add(getString(R.string.c_btn_send_by_Kakao));
				itemsId.add(5);
			}
		} else {
			//非韩国，显示 Kakao
			if (kakaoAvailable) {
				itemsName.add(getString(R.string.c_btn_send_by_Kakao));
				itemsId.add(5);
			}
		}

		builder.setItems(itemsName.toArray(new String[itemsName.size()]), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Translates the clicked label position into the action id that was added
				// alongside it.
				int actionIndex = itemsId.get(which);
                if (actionIndex == 0) {
                    LogAgent.action("CCB_ShareCard", "share_way",
                            LogAgent.json().add("way", "msg").get());
                	//sms
                	shareCardBySMS(getActivity());
    	    	    EventLogger.print(1017);
                } else if (actionIndex == 1) {
                    LogAgent.action("CCB_ShareCard", "share_way",
                            LogAgent.json().add("way", "mms").get());
                	//mms
                	shareCardByMMS(getActivity());
                } else if (actionIndex == 2) {
                    LogAgent.action("CCB_ShareCard", "share_way",
                            LogAgent.json().add("way", "email").get());
    	            //email send mycard
    	        	EventLogger.print(5098);
                	shareCardByEmail(getActivity(), false);
    	    	    EventLogger.print(1016);
                } else if (actionIndex == 3) {
                    LogAgent.action("CCB_ShareCard", "share_way",
                            LogAgent.json().add("way", "qr").get());
                    openQrExchange(getActivity());
				} else if (actionIndex == 4) {
                    LogAgent.action("CCB_ShareCard", "share_way",
                            LogAgent.json().add("way", "wechat").get());
                	//WeChat
		            EventLogger.print(5100);
					// Re-checks WeChat at click time rather than trusting the weixinAvailable flag
					// cached when the dialog was built.
					if (wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI()) {
						CardUtils.debug("ShareCardFragmentDialog", "weixin installed and AppSupportAPI");
						// Type 0 routes the task's result to WeChat; the dialog's activity is
						// passed as the task context.
						new SendCardTask(getActivity(), 0).execute();
					} else {
						CardUtils.debug("ShareCardFragmentDialog", "weixin not installed");
					}
				} else if (actionIndex == 5) {
                    LogAgent.action("CCB_ShareCard", "share_way",
                            LogAgent.json().add("way", "kakao").get());
					//Kakao
					EventLogger.print(100091);
					// Type 1 makes the task create a KakaoApi and send to Kakao after the upload.
					new SendCardTask(getActivity(), 1).execute();
				} else if (actionIndex == 6) {
                    LogAgent.action("CCB_ShareCard", "share_way",
                            LogAgent.json().add("way", "more").get());
					//更多
					if (checkProfileComplete()) {
						shareCardByChooser(getActivity());
					}
				} else if (actionIndex == 7) {
                    LogAgent.action("CCB_ShareCard", "share_way",
                            LogAgent.json().add("way", "copy").get());
					//复制到剪贴板
					if (checkProfileComplete()) {
						copyLinkToClipboard(getActivity());
					}
				} else {
					// Any other id falls back to the BCR-style email: plain text with no image
					// attachments.
					shareCardByEmail(getActivity(), true);
				}
            }
        });
		return builder.create();
	}

	/**
	 * 检查个人信息是否完全提交
	 */
	private boolean checkProfileComplete() {
		// When needComplete is set, shows a one-button notice and returns false so the caller
		// skips sharing. Otherwise it returns true without showing anything.
		if (ShareUrlLoader.needComplete) {
			DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(getActivity());
			builder.setTitle(getString(R.string.mp_a_title_notification));
			builder.setMessage(getString(R.string.ccb117_need_complete_profile));
			builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			return false;
		}
		return true;
	}

	/**
	 * 复制链接
	 */
	private void copyLinkToClipboard(Activity context) {
		// Any failure is only logged, so the user sees no toast when copying fails.
		try {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Url", ShareUrlLoader.share_url);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(context, context.getString(R.string.ccb117_share_copy_to_clipboard), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Logger.LOGE("ShareCardFragmentDialog", e.toString());
		}
	}

	/**
	 * Attaches image URIs with ACTION_SEND_MULTIPLE when any exist and this is not a BCR share;
	 * otherwise it sends plain text with ACTION_SEND. Both paths share the subject and body built
	 * below.
	 */
	private void shareCardByEmail(Activity dialog, boolean isBCRShare) {
	    EventLogger.print(5102);
		ArrayList<Uri> uris = CardShareHelper.loadMyCardStream(dialog, false);
		Intent intent;
		if (uris.size() > 0 && !isBCRShare) {
			intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/*");
			// Lets the receiving app read the card image URIs it is handed.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/*");
		}
		String content = CardShareHelper
				.getSharedMyCardContent(dialog
						.getApplicationContext());
		// The BCR body ends after the link line; the normal body adds a blank line and an extra
		// paragraph.
		if (isBCRShare) {
			content = content + "\n" + dialog.getString(R.string.c_send_card_text)
					+ "\n" + dialog.getString(R.string.c_send_card_from_url) + "\n";
		} else {
			content = content + "\n" + dialog.getString(R.string.c_send_card_text)
					+ "\n" + dialog.getString(R.string.c_send_card_from_url) + "\n\n"
	        		+ dialog.getString(R.string.c_intro_preview_email_body2);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT,
				dialog.getString(R.string.label_mycard));
		intent.putExtra(Intent.EXTRA_TEXT, content);
		// The same text is also put under sms_body for receivers that read that key instead of
		// EXTRA_TEXT.
		intent.putExtra("sms_body", content);
		CCEUtils.startActivityIntent(dialog, intent);
	}

	/**
	 * Opens the QR exchange screen as a plain activity, with no extras.
	 */
	private void openQrExchange(FragmentActivity activity) {
		Intent intent = new Intent(activity, QRExchangeActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * 使用分享
	 */
	private void shareCardByChooser(Activity activity) {
		// The text is formatted from the card's formatted name and the share URL. Any exception,
		// such as a card load failure, is logged and no chooser is shown.
		try {
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.ccb117_share_my_card_hint, CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE + "mycard.vcf").getFormatName(), ShareUrlLoader.share_url));
			share.setType("text/plain");
			activity.startActivity(Intent.createChooser(share, activity.getString(R.string.ccb117_share_to)));
		} catch (Exception e) {
			Logger.LOGE("ShareCardFragmentDialog", e.toString());
		}
	}


	/**
	 * Runs in three steps. onPreExecute shows a progress dialog. doInBackground fills the
	 * thumbnail and text fields, uploads the zipped card, and returns the server body or null.
	 * onPostExecute sends by shareType using those fields, and AsyncTask ordering ensures they are
	 * set before it reads them.
	 */
	private class SendCardTask extends AsyncTask<Long, Void, String> {
		public static final int TYPE_WECHAT = 0;
		public static final int TYPE_KAKAO = 1;
		private Bitmap thumbnail = null;
		/**
		 * 0:wechat 1:kakao
		 */
		private int shareType = 0;
		private Context context;

		private ProgressDialogCompat progressDialog;
		private String phone;
		private String displayName;
		private String title;
		private String companyName;
		private KakaoApi kakaoApi;

		public SendCardTask(Context context, int shareType) {
			super();
		    CardUtils.debug("ShareCardFragmentDialog", "ddebug Send_Wechat_Task init context " + context);
			this.context = context;
			this.shareType = shareType;
			if (shareType == TYPE_KAKAO) {
				kakaoApi = new KakaoApi(context);
			}
		}

		@Override
		protected String doInBackground(Long... params) {
			// The thumbnail is tried in order: the card's first embedded photo, then the saved
			// front image file, then a template rendering, and finally the bundled no-card
			// drawable.
			VCardEntry mCard = CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE
					+ "mycard.vcf");
			if (mCard.getPhotoList() != null
					&& mCard.getPhotoList().size() > 0) {
				thumbnail = BitmapFactory.decodeByteArray(
						mCard.getPhotoList().get(0).photoBytes, 0, mCard
						.getPhotoList().get(0).photoBytes.length);
			}
			if (thumbnail == null) {
				File file = new File(Const.DIR_PRIVATE
						+ "mycard_front.jpg");
				if (file.exists()) {
					thumbnail = loadThumbnail(file.getAbsolutePath());
				}
				else {
					thumbnail = createCardThumbnail(context, mCard);
				}
			}
			if (thumbnail == null) {
				thumbnail = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.qr_nocard);
			}
			// phone is the first mobile-type number only. Title and company come from the first
			// organization entry only, because of the break.
			displayName = mCard.getDisplayName();
			if (mCard.getPhoneList() != null) {
				for (VCardEntry.PhoneData mPhone : mCard.getPhoneList()) {
					if (mPhone.type == Phone.TYPE_MOBILE) {
						phone = mPhone.data;
						break;
					}
				}
			}
			if (mCard.getOrganizationList() != null) {
				for (VCardEntry.OrganizationData mOrgnization : mCard
						.getOrganizationList()) {
					title = mOrgnization.titleName;
					companyName = mOrgnization.companyName;
					break;
				}
			}

			// An empty path means there is nothing to upload, and the task returns null.
			String fileString = CardShareHelper.zipCardContent(context,
					CardShareHelper.getMyCardContent());
			if (TextUtils.isEmpty(fileString)) {
				return null;
			}
		    CardUtils.debug("ShareCardFragmentDialog", "ddebug Send_Wechat_Task fileString " + fileString);
			HttpURLConnection conn = null;
			OutputStream output = null;
			InputStream mInputStream = null;
			try {
				// Posts the raw bytes of the zipped card file as the request body.
				URL realUrl = new URL(UrlConfig.getWeChatUrl());
				conn = (HttpURLConnection) realUrl
						.openConnection();
				conn.setRequestMethod("POST");
				// 首先禁用缓存
				conn.setUseCaches(false);
				// 设置发送数据和从服务器获取数据
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// 跟随跳转
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setRequestProperty("Connection", "close");
				conn.connect();
				// post数据
				output = conn.getOutputStream();
				// 文件数据
				mInputStream = FileCryptUtil.getCorrectInputStream(fileString);
				// Copies the file in 1024-byte chunks. wholeLength totals the bytes sent and is
				// used only for logging.
				byte[] bufferOut = new byte[1024];
				int bytes = 0;
				int wholeLength = 0;
				while ((bytes = mInputStream.read(bufferOut)) != -1) {
					wholeLength += bytes;
					output.write(bufferOut, 0, bytes);
				}
				mInputStream.close();
				output.flush();
			    CardUtils.debug("ShareCardFragmentDialog", "ddebug write bytes over wholeLength " + wholeLength);
				// The response code is read after the body is flushed, and only HTTP 200 produces
				// a result string.
				int code = conn.getResponseCode();
				logHeaders(conn);
				CardUtils.debug("ShareCardFragmentDialog", "code-->" + code);
				String urlString;
				if (code == HttpURLConnection.HTTP_OK) {
					StringBuffer stringBuffer = new StringBuffer();
					InputStream inputStream = conn.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream));
					// Each response line is appended with a trailing '\r', so the result always
					// ends with '\r'; onPostExecute trims it off.
					while ((urlString = reader.readLine()) != null) {
						stringBuffer.append(urlString);
						stringBuffer.append('\r');
					}
					inputStream.close();
					reader.close();
					conn.disconnect();
					CardUtils.debug("ShareCardFragmentDialog",
							"share result-->" + stringBuffer.toString());
					return stringBuffer.toString();
				} else {
					conn.disconnect();
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early returns, so streams are closed and the
				// connection is released.
				CardUtils.safeClose(mInputStream);
				CardUtils.safeClose(output);
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Reached only when an exception was caught, so any failure yields a null result.
			return null;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String url) {
			// Runs on the UI thread, and the progress dialog is closed before either share path.
			if (context != null) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (shareType == TYPE_KAKAO) {
					// The text is the name, followed by phone, title and company, each on a new
					// line when non-empty. For example, name "A", no phone and title "B" gives
					// "A\nB". A null URL is passed as an empty string.
					kakaoApi.send(
							" ",
							displayName
									+ (TextUtils.isEmpty(phone) ? "" : "\n"
											+ phone)
									+
									(TextUtils.isEmpty(title) ? "" : "\n"
											+ title)
									+
									(TextUtils.isEmpty(companyName) ? "" : "\n"
											+ companyName),
							"https://static.cardshare.example/others/cc/20160704/ba99505924865.png",
							110,
							110, (url == null ? "" : url.trim()));
					return;
				}

				WXWebpageObject webpage = new WXWebpageObject();
				// Trimming removes the trailing '\r' added while reading the response.
				webpage.webpageUrl = url.trim();
			    CardUtils.debug("ShareCardFragmentDialog", "ddebug appdata check " + webpage.checkArgs());
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.setThumbImage(thumbnail);
				msg.title = context
						.getString(R.string.c_send_by_wechat_title);
				msg.description = displayName
						+ (TextUtils.isEmpty(phone) ? "" : "\n" + phone)
						+
						(TextUtils.isEmpty(title) ? "" : "\n" + title)
						+
						(TextUtils.isEmpty(companyName) ? "" : "\n" + companyName);
				// thumbData is filled by setThumbImage. Above 32 KB, scale = sqrt(32768 / length),
				// because byte size grows with area; the ratio is then scale minus 0.1 above 0.2,
				// otherwise scale times 3/4. For example, 65536 bytes gives a scale of about 0.707
				// and a ratio of about 0.607, while 2,000,000 bytes gives a scale of about 0.128
				// and a ratio of about 0.096.
				byte[] picData = msg.thumbData;
				if (picData.length > 32 * 1024) {
					double scale = 1;
					if (picData.length > 0)
						scale = Math.sqrt(32 * 1024 * 1.0
								/ picData.length);
					if (scale < 1) {
						float ratio = 1;
						if (scale > 0.2) {
							ratio = (float) scale - (float) 0.1;
						} else {
							ratio = (float) scale * (float) 3 / (float) 4;
						}
						Matrix matrix = new Matrix();
						matrix.postScale(ratio, ratio); // 长和宽放大缩小的比例
						Bitmap mBitmap = thumbnail;
						Bitmap resizeBmp = Bitmap.createBitmap(mBitmap, 0,
								0, mBitmap.getWidth(),
								mBitmap.getHeight(), matrix, true);
						msg.setThumbImage(resizeBmp);
						resizeBmp.recycle();
						mBitmap.recycle();
					}
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds serves as the transaction id. WXSceneSession
				// sends the message into a chat conversation.
				req.transaction = String
						.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				boolean r = wxApi.sendReq(req);
				CardUtils.debug("ShareCardFragmentDialog", "share via wechat success 3" + r);
			}
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// The progress dialog is created once and reused. It is non-cancelable, so it stays up
			// until onPostExecute dismisses it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialogCompat(context);
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.setCancelable(false);
			}
			progressDialog.show();
		}

		/**
		 * Walks header indices from 0 until getHeaderField returns null; with HttpURLConnection,
		 * index 0 is usually the status line with a null key. A repeated key keeps its first
		 * position in the LinkedHashMap but takes the last value.
		 */
		private Map getHeaders(HttpURLConnection conn) {
			Map<String, String> headers = new LinkedHashMap<>();
			int i = 0;
			while (true) {
				String mine = conn.getHeaderField(i);
				if (mine == null)
					break;
				headers.put(conn.getHeaderFieldKey(i), mine);
				i++;
			}
			return headers;
		}

		/**
		 * Entries with a null key, such as the status line, are logged without a "key:" prefix.
		 */
		private void logHeaders(HttpURLConnection conn) {
			Iterator it = getHeaders(conn).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> e = (Map.Entry<String, String>) it.next();
				CardUtils.debug("ShareCardFragmentDialog", "header-->" + (e.getKey() != null ? e.getKey() + ":" : "")
						+ " " + e.getValue());
			}
		}

		/**
		 * Decodes the full image, derives a thumbnail and recycles the full bitmap. It returns
		 * null when decoding fails.
		 */
		private Bitmap loadThumbnail(String file) {
			Bitmap card = CardUtils.loadBitmap(file);
			Bitmap thumb;
			if (card != null) {
				thumb = CardUtils.getCardThumbFromBitmap(context, card);
				card.recycle();
				return thumb;
			}
			return null;
		}

		/**
		 * Uses templates that are already loaded. If there are none, it initializes the renderer
		 * from the bundled card.zip asset and retries. Exceptions are swallowed, and the method
		 * returns null when no template is available; otherwise it draws with the first template.
		 */
		private Bitmap createCardThumbnail(Context context, VCardEntry mCard) {
			List<CardTemplate> cardTemplates = new ArrayList<>();
			try {
				cardTemplates = CardRenderer.getCardTemplates();

				if (cardTemplates == null || cardTemplates.size() < 1) {
						InputStream sd2 = context.getAssets().open("card.zip");

						CardRenderer.init(null, sd2);
						cardTemplates = CardRenderer.getCardTemplates();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cardTemplates == null || cardTemplates.size() < 1) {
				return null;
			}
			Bitmap card = CardRenderer.drawCard(mCard, cardTemplates.get(0).getId());
			Bitmap cardThumb = null;
			if (card != null) {
				cardThumb = CardUtils.getCardThumbFromBitmap(context,
						card);
			}
			return cardThumb;
		}
	}

	/**
	 * Sends the card images plus the text. It targets the default SMS app when one is reported and
	 * otherwise lets the system resolve the intent, passing a padding string to CCEUtils.
	 */
	public void shareCardByMMS(Activity view) {
		String content = CardShareHelper.getSharedMyCardContent(view.getApplicationContext());
		ArrayList<Uri> uris = CardShareHelper.loadMyCardStream(view, false);

		String smsAppPackage = Telephony.Sms.getDefaultSmsPackage(getActivity()); // SMSAPP

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.putExtra(Intent.EXTRA_TEXT, content);

		if(smsAppPackage != null) {
			intent.setPackage(smsAppPackage);
		}

		CCEUtils.startActivityIntent(view, intent, view.getString(R.string.card_category_sendsms_padding_str));
	}


	/**
	 * Sends the card text only, with no attachments, targeted at the default SMS app when one is
	 * known.
	 */
	public void shareCardBySMS(Activity view) {
		String content = CardShareHelper.getSharedMyCardContent(view.getApplicationContext());

		String smsAppPackage = Telephony.Sms.getDefaultSmsPackage(getActivity()); // SMSAPP
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);

		if(smsAppPackage != null) {
			intent.setPackage(smsAppPackage);
		}
		CCEUtils.startActivityIntent(view, intent, view.getString(R.string.card_category_sendsms_padding_str));
	}

}
