/*
 * Runs the receiving side of a card exchange started by an NFC tag this activity advertises,
 * choosing between Bluetooth and a server path from the EXTRA_NET intent flag. In Bluetooth mode,
 * init only opens the Bluetooth service, and onStateChange registers the adapter address on the
 * NFC tag once the radio is on. In server mode, init registers the account uid on the tag at once.
 * Peers reach this activity through createMessage, which supplies the reply, and onReceiveMsg,
 * which shows what the peer sent. Server requests reach it through handleMessage, which downloads
 * and saves the requester's card in the background and then shows it.
 */
package com.pelrofen.camcard.cytatia.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import app.cytatia.CytaTiaUtil;
import com.pelrofen.camcard.cytatia.NearByUserEntity;
import com.pelrofen.camcard.cytatia.fragments.NearbyExchangeFragment;
import com.pelrofen.tianshu.message.data.BaseMessage;
import com.pelrofen.tianshu.message.data.RequestExchangeMessage;
import app.message.MessageHandler;
import com.pelrofen.util.VCFUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class SendTagActivity extends ActionBarActivity implements
		BluetoothService.BluetoothCallback, MessageHandler {

	private static final String TAG = "NFCEX";
	/**
	 * Stays null in server mode or when NFC is unavailable, so onDestroy checks it before closing.
	 */
	BluetoothService btService;
	NfcHandler mNfcHandler;
	TextView mTextView;
	ImageView mImageView;
	/**
	 * True selects the server path, where the tag carries the account uid. False selects
	 * Bluetooth, where the tag carries the adapter address; the flag is passed negated to
	 * register.
	 */
	boolean internet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendtag);
		mTextView = (TextView) findViewById(R.id.result_text);
		mImageView = (ImageView) findViewById(R.id.result_card);
		internet = getIntent().getBooleanExtra("EXTRA_NET", false);
		init();

	}

	void init() {
		mNfcHandler = NfcHandler.open(this);
		log("NFC " + mNfcHandler);
		if (mNfcHandler == null) {
			// Without NFC nothing can be advertised, so the dialog's only button finishes the
			// activity.
			new AlertDialog.Builder(this).setTitle("Error")
					.setMessage("No NFC support")
					.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}

					}).create().show();
		} else {
			if (!internet) {
				// The tag is not registered here; onStateChange does that with the adapter address
				// after the service reports the radio is on.
				btService = BluetoothService.open(this, this, "/sdcard/", true);
			} else {
				String uid = ((BcrApplication) getApplication())
						.getCurrentAccount().getUid();
				mNfcHandler.register(uid, !internet);
				mTextView.append("BT start & broad NFC tag " + uid + "\n");
			}

		}
	}

	void log(String n) {
		Log.e(TAG, n);
	}

	/**
	 * Accepts only ids usable as one path segment, because the download task builds a folder and a
	 * file name from the id. For example, "abc" passes while "a/b" and ".." fail. A null id
	 * passes.
	 */
	private static boolean isSingleNameSegment(String userId) {
		return userId == null
				|| (userId.indexOf('/') < 0
						&& userId.indexOf(File.separatorChar) < 0
						&& !"..".equals(userId));
	}

	@Override
	public void onStateChange(boolean on) {
		log("Bluetooth State change " + on + " " + btService);
		if (on) {
			final String adr = btService.getAddress();
			mNfcHandler.register(adr, !internet);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mTextView.append("BT start & broad NFC tag " + adr + "\n");
				}
			});
		}
	}

	@Override
	public void onReceiveMsg(final Message msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ArrayList<Message.Block> blocks = msg.getBlocks();
				for (Message.Block b : blocks) {
					if (b.getType() == Message.Block.TYPE_FILE) {
						Bitmap bm = CardUtils.loadBitmap(((Message.FileBlock) b).getPath());
						mImageView.setImageBitmap(bm);
					} else if (b.getType() == Message.Block.TYPE_STRING) {
						mTextView.setText(((Message.StringBlock) b).getContent());
					}
				}
			}
		});
	}

	@Override
	public Message createMessage() {
		long id = CardUtils.getDefaultMyCardId(getApplicationContext());
		String vcard = VCFUtil.getVCardContent(this, id, false);
		String imagePath = VCFUtil.getShareContactImage(this, id);
		Message msg = new Message();
		msg.addBlock(new Message.CMDBlock("Exchange"));
		msg.addBlock(new Message.StringBlock(vcard));
		if (imagePath != null && new File(imagePath).exists()) {
			msg.addBlock(new Message.FileBlock(imagePath));
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTextView.append("send Message back\n");

			}
		});
		return msg;
	}

	@Override
	public void onError(final int sendState) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTextView.append("onError :" + sendState + " \n");

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (btService != null) {
			btService.close();
		}
		if (mNfcHandler != null) {
			mNfcHandler.close();
		}
	}

	@Override
	public boolean handleMessage(BaseMessage baseMsg, final String msgId) {
		final RequestExchangeMessage msg = (RequestExchangeMessage) baseMsg;
		final String userId = msg.From_userid;
		final String exchangeToken = msg.getExchangeToken();
		if (!isSingleNameSegment(userId)) {
			return true;
		}
		// Download and save run off the main thread. The params are the requester's id and the
		// exchange token, and the token is used only to acknowledge once the card is saved.
		new AsyncTask<String, Integer, Boolean>() {
			String userId;
			long cid;

			@Override
			protected Boolean doInBackground(final String... params) {
				userId = params[0];
				String toUserId = CytaTiaUtil.dowloadCardByUserId(
						getApplicationContext(), userId);
				boolean success = false;
				if (toUserId != null) {
					NearByUserEntity nByUserEntity = new NearByUserEntity();
					CytaTiaUtil.saveExchageCard(nByUserEntity, userId,
							SendTagActivity.this,
							new NearbyExchangeFragment.AfterSaveCard() {
								@Override
								public void onFailed() {
								}

								@Override
								public void onAfter(String vcfId, long cardId) {
									CytaTiaUtil.ackExchangeCard(
											params[1], vcfId, 1);
									// onPostExecute uses cid to find the saved card's image.
									cid = cardId;
								}
							});
					// Success depends only on the download returning an id, not on whether onAfter
					// or onFailed was called.
					success = true;
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					String folderPath = CytaTiaUtil.CYTATIA_TEMPF_FOLDER
							+ userId;
					// For user id "abc" the file is <CYTATIA_TEMPF_FOLDER>abc/abc.vcf.
					File file = new File(folderPath + "/" + userId + ".vcf");
					FileInputStream fis;
					try {
						fis = new FileInputStream(file);
						// Reads the whole vCard into one buffer sized to the file length and
						// decodes it with the platform default charset. An I/O error only appends
						// a note, and the image step below still runs.
						byte b[] = new byte[(int) file.length()];
						fis.read(b);
						fis.close();
						mTextView.setText(new String(b));
					} catch (Exception e1) {
						e1.printStackTrace();
						mTextView.append("load card failed\n");
					}

					String path = VCFUtil.getShareContactImage(
							SendTagActivity.this, cid);
					Bitmap bm = CardUtils.loadBitmap(path);
					System.out.println("size "
							+ new File(folderPath + "/" + "frontImage.jpg")
									.exists() + " " + bm);
					mImageView.setImageBitmap(bm);
				}

			}

		}.execute(userId, exchangeToken);

		return true;
	}

}
