/*
 * Runs the side that reads an NFC tag and starts a card exchange. resolveIntent accepts only an
 * NDEF intent whose first record is text/plain, then splits the payload into a connection type and
 * a target. For "bluetooth" it opens the Bluetooth service, and onStateChange sends the default
 * card to the target address once the radio is up; onReceiveMsg shows the peer's reply. For any
 * other type the target is treated as a user id: a background task downloads and saves that card,
 * requests the exchange and then shows the saved vCard and image.
 */
package com.pelrofen.camcard.cytatia.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import app.cytatia.CytaTiaUtil;
import com.pelrofen.camcard.cytatia.NearByUserEntity;
import com.pelrofen.camcard.cytatia.fragments.NearbyExchangeFragment;
import com.pelrofen.util.VCFUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class TagLoadActivity extends ActionBarActivity implements
		BluetoothService.BluetoothCallback {

	private static final String TAG = "TagLoad";
	TextView mTextView;
	ImageView mImageView;

	BluetoothService mBtService;
	/**
	 * Second payload field: the Bluetooth address to send to, or the user id in the server path.
	 */
	String targetAdr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tagload);
		mTextView = (TextView) findViewById(R.id.result_text);
		mImageView = (ImageView) findViewById(R.id.result_card);
		resolveIntent(getIntent());

	}

	@Override
	protected void onDestroy() {
		// The service exists only when the tag selected Bluetooth.
		if (mBtService != null) {
			mBtService.close();
		}
		super.onDestroy();
	}

	/**
	 * Finishes unless the intent is NDEF_DISCOVERED and its first record is a MIME record of type
	 * text/plain, with case ignored. Later messages and records are not read.
	 */
	private void resolveIntent(Intent intent) {

		String action = intent.getAction();

		if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			finish();
			return;
		}
		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		NdefRecord[] records = msg.getRecords();
		if (records == null || records.length == 0) {
			finish();
			return;
		}
		NdefRecord record = records[0];
		String rcdType = new String(record.getType());
		short tnf = record.getTnf();
		if (tnf != NdefRecord.TNF_MIME_MEDIA
				|| !"text/plain".equalsIgnoreCase(rcdType)) {
			finish();
			return;
		}
		// payload holds the connection type and the target (BT address or user id)
		String[] tmp = NfcHandler.parse(record.getPayload());
		String conType = tmp[0];
		targetAdr = tmp[1];
		mTextView.setText("receve Nfc data: " + tmp[0] + ";" + tmp[1] + "\n");
		// Any type other than exactly "bluetooth" takes the server path.
		if (conType.equals("bluetooth")) {
			startBluetooth();
		} else {
			final String uid = tmp[1];
			// The id becomes a folder and file name below, so an id containing a separator, or
			// equal to "..", closes the activity.
			if (!isSingleNameSegment(uid)) {
				finish();
				return;
			}
			new AsyncTask<String, Void, String>() {
				String useId;
				long cid;

				@Override
				protected String doInBackground(String... params) {
					useId = params[0];
					String toUserId = CytaTiaUtil.dowloadCardByUserId(
							getApplicationContext(), useId);
					if (toUserId != null) {
						NearByUserEntity nByUserEntity = new NearByUserEntity();
						CytaTiaUtil.saveExchageCard(nByUserEntity, useId,
								TagLoadActivity.this,
								new NearbyExchangeFragment.AfterSaveCard() {
									@Override
									public void onFailed() {
									}

									@Override
									public void onAfter(String vcfId, long cardId) {
										// SendTagActivity acknowledges a request with its token,
										// whereas this side starts the exchange by requesting it
										// for the id read from the tag.
										CytaTiaUtil.requestExchangeCard(
												useId,
												vcfId,
												1);
										cid = cardId;
									}
								});

					} else {
						toUserId = null;
					}
					// Null tells onPostExecute the download failed, so nothing is shown.
					return toUserId;
				}

				@Override
				protected void onPostExecute(String toUserId) {
					if (toUserId != null) {
						String folderPath = CytaTiaUtil.CYTATIA_TEMPF_FOLDER
								+ useId;
						// For id "abc" this reads <CYTATIA_TEMPF_FOLDER>abc/abc.vcf.
						File file = new File(folderPath + "/" + useId + ".vcf");
						FileInputStream fis;
						try {
							fis = new FileInputStream(file);
							// Single read into a buffer sized to the file length. On failure a
							// note is appended, and the image still loads using cid from onAfter.
							byte b[] = new byte[(int) file.length()];
							fis.read(b);
							fis.close();
							mTextView.setText(new String(b));
						} catch (Exception e1) {
							e1.printStackTrace();
							mTextView.append("load card failed\n");
						}

						String path = VCFUtil
								.getShareContactImage(TagLoadActivity.this, cid);
						Bitmap bm = CardUtils.loadBitmap(path);
						mImageView.setImageBitmap(bm);
					}
				};

			}.execute(uid);

		}

	}

	/**
	 * Same check as in SendTagActivity: "abc" passes, "a/b" and ".." fail, and null passes.
	 */
	private static boolean isSingleNameSegment(String userId) {
		return userId == null
				|| (userId.indexOf('/') < 0
						&& userId.indexOf(File.separatorChar) < 0
						&& !"..".equals(userId));
	}

	void startBluetooth() {
		// Opening only starts the service; sending waits for onStateChange.
		mBtService = BluetoothService.open(this, this, "/sdcard/", true);
	}

	@Override
	public void onStateChange(boolean on) {
		NFCExUtil.log("on BT open " + on);
		if (on) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mTextView.append("Send Message by BT\n");
				}
			});
			long id = CardUtils.getDefaultMyCardId(getApplicationContext());
			String vcard = VCFUtil.getVCardContent(this, id, false);
			String imagePath = VCFUtil.getShareContactImage(this, id);
			Message msg = new Message();
			msg.addBlock(new Message.CMDBlock("Exchange"));
			msg.addBlock(new Message.StringBlock(vcard));
			if (imagePath != null && new File(imagePath).exists()) {
				msg.addBlock(new Message.FileBlock(imagePath));
			}

			mBtService.sendMessage(msg, targetAdr);
		}
	}

	@Override
	public void onReceiveMsg(final Message msg) {
		NFCExUtil.log("onReceiveMessage" + msg);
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
		return null;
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

}
