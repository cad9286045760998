/*
 * Runs a two-step flow, first capturing an image and then processing it in
 * ImageProcessFragment.Activity, and passes the processing result back to its own caller.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CaptureBackSideImage extends Activity {

	final int CAPTURE_IMAGE = 100;
	final int DEAL_IMAGE = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The capture starts only on first creation, so a recreated activity does not launch a
		// second camera.
		if (savedInstanceState == null) {
			CameraUtil.captureImage(CaptureBackSideImage.this, CAPTURE_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel at either step cancels the whole flow.
		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			switch (requestCode) {
			case CAPTURE_IMAGE:
				if (data == null) {
					// This closes without setResult, so the caller sees RESULT_CANCELED.
					finish();
				} else {

					Uri uri = data.getData();
					go2DealImage(uri);
				}
				break;
			case DEAL_IMAGE:
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}
	}

	void go2DealImage(Uri imgUri) {
		Intent intent = new Intent(CaptureBackSideImage.this, ImageProcessFragment.Activity.class);
		intent.setData(imgUri);
		intent.putExtra("what_is_it", true);
		// Copying the launch extras last lets them override what_is_it.
		intent.putExtras(getIntent());

		startActivityForResult(intent, DEAL_IMAGE);
	}
}
