/*
 * Registers card images with the gallery on one background HandlerThread, one request at a time.
 * Each start command becomes a MSG_REGISTER_CARD message carrying the intent extras and the start
 * id. The handler passes the image path, itself, the finish code and that id to the application's
 * registerImageToGallery. The MSG_REGISTER_CARD_OVER case stops the service with the id in arg1.
 * The looper is created in onCreate and quit in onDestroy.
 */
package com.pelrofen.camcard;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

public class ImageRegisterService extends Service {
	private static final String TAG = "ImageRegisterService";
	private static final int MSG_REGISTER_CARD = 11;
	private static final int MSG_REGISTER_CARD_OVER = 12;

	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	
	Logger logger = Log4A.getLogger(TAG);

	private volatile boolean isStop = false;
	public static final String CARD_FILE_PATH = "ImageRegisterService.fileName";


	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

    @Override
	public void onCreate() {
		logger.debug("onCreate");
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("onStartCommand startId=" + startId);
		try {
			// For each start request, send a message to start a job and deliver
			// the
			// start ID so we know which request we're stopping when we finish
			Message msg = mServiceHandler.obtainMessage();
			msg.what = MSG_REGISTER_CARD;
			msg.arg1 = startId;
			// After a START_STICKY restart the intent can be null, so this line throws and the
			// catch stops the service.
			msg.obj = intent.getExtras();
			mServiceHandler.sendMessage(msg);
		} catch (NullPointerException e) {
			
			e.printStackTrace();
			this.stopSelf();
		}catch (RuntimeException e) {
			e.printStackTrace();
			this.stopSelf();
		}
		return START_STICKY;
	}
	
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_REGISTER_CARD:
				synchronized (this) { 
					Bundle bundle = (Bundle) msg.obj;
					try {
						// Drops any finish message still queued, so no stop left over from an
						// earlier request runs after this one begins. A null bundle throws below
						// and is only logged.
						mServiceHandler.removeMessages(MSG_REGISTER_CARD_OVER);
						String imagePath = bundle.getString(ImageRegisterService.CARD_FILE_PATH);
						if(imagePath != null){
							
						    ((BcrApplication)getApplication()).registerImageToGallery(imagePath, "", ImageRegisterService.this, mServiceHandler, MSG_REGISTER_CARD_OVER, msg.arg1);
						}
					} catch (NullPointerException e) {
						
						e.printStackTrace();
					}
				}
					
				break;
			case MSG_REGISTER_CARD_OVER:
				// stopSelf(int) stops the service only when this id is the most recent start id,
				// so a newer request keeps it running.
				stopSelf(msg.arg1);
				break;
			default:
				break;
			}

		}
	}
}
