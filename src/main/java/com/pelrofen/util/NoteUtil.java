/*
 * Reads and writes a card's notes through the NoteTable provider, one row per note keyed by
 * contact_id: type 0 is text, 1 an image path, 2 a sound path, and any other type is raw JSON in
 * extra_data. save, UpdateText and deleteNoteById each mark the card's sync record and start
 * SyncService; deleteNote and saveCardNoteById touch only rows and files. The JSON export and
 * import use seconds while the table holds milliseconds. Reminder alarms use the note row id as
 * PendingIntent request code, so scheduling and cancelling must pass the same id.
 */
package com.pelrofen.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.res.DialogHelper;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardinfo.AlarmBroadCastReceiver;
import com.pelrofen.camcard.cardinfo.data.NoteTable;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.tsapp.sync.SyncUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteUtil {
    private static final String TAG = "NoteUtil";
    
    /**
     * JSON keys shared by getNoteJsonStringById and saveCardNoteById: Notes names the top-level
     * array, and the others are fields of each note object.
     */
    public  static final String KEY_NOTES
                                    = "Notes";
    public  static final String KEY_TYPE
                                    = "Type";
    public  static final String KEY_TIME
                                    = "Time";
	public static final String KEY_ALARM 
									= "Alarm";
	public  static final String KEY_CONTENT
                                    = "Content";
    public  static final String KEY_RESID
                                    = "ResID";
    public  static final String KEY_VOICELEN
                                    = "VoiceLen";
	
	/**
	 * Extras read by AlarmBroadCastReceiver; addNoteAlarm puts rowId and note_alarm in a Bundle
	 * next to a contact_id entry.
	 */
	public static final String EXTRA_ALARMTIME 
										= 		"alarm_time";
	
	public static final String EXTRA_NOTIFICATION_CONTENT 
										= 		"notification_content";
	
	public static final String EXTRA_ROWID 
										= 		"rowId";;
	
	public static final String EXTRA_NOTE_ALARM 
										= 		"note_alarm";
	
	
	/**
	 * Image and sound resources share one directory; saveCardNoteById prepends these to bare file
	 * names to rebuild the data1 paths.
	 */
	public static final String 			SOUNDFOLDER
			         							= Const.DIR_NOTE_RES;
	
	public static final String 			SOUNDFOLDER_TEMP
												= Const.CARD_TMP_FOLDER;
	
	public static final String IMAGEFOLDER 	= Const.DIR_NOTE_RES;
	
	public static final String THUMBFOLDER = Const.BCR_IMG_THUMBNAIL_FOLDER;


    /**
     * Returns data1 of the first card-content row with mimetype 8 for this card, or null when
     * there is no such row or no cursor; it reads CardContent, not NoteTable.
     */
    public static String getOldNote(Context context, long cardId){
  	  
  	   String selection = "content_mimetype = 8 and contact_id = "
  	           +cardId;
      	Cursor cursor = context.getContentResolver().query(
    			CardContacts.CardContent.CONTENT_URI,new String[]{"data1"},
    			selection,null,null);
      	String result = null;
      	if(cursor!=null){
      		if(cursor.moveToFirst()){
      			result = cursor.getString(0);
      		}
      		cursor.close();
      	}
  		return result;
    }
  
	/**
	 * Schedules one alarm at alarmTime (epoch ms) that broadcasts to AlarmBroadCastReceiver with
	 * the card id, row id and notification text. removeNoteAlarm cancels it by building a
	 * PendingIntent with the same receiver and request code.
	 */
	public static void addNoteAlarm(Context mContext,long mCardId,long alarmTime,long rowId,String NotificationContent){
		Intent intent = new Intent(mContext.getApplicationContext(),AlarmBroadCastReceiver.class);
		intent.putExtra(EXTRA_ALARMTIME, alarmTime);
		intent.putExtra(EXTRA_NOTIFICATION_CONTENT,NotificationContent);
		
		Bundle data = new Bundle();
		data.putLong("contact_id", mCardId);
		data.putLong(EXTRA_ROWID, rowId);
		data.putBoolean(EXTRA_NOTE_ALARM, true);
		intent.putExtras(data);
		
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending alarm for the same note.
		// The cast keeps only the low 32 bits of rowId. From Android 12 it must name its mutability.
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(mContext,(int)rowId,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// set() lets the system batch delivery on API 19 and later, so the broadcast can arrive
		// somewhat after alarmTime.
		AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime,mPendingIntent);
		
	}
	
	/**
	 * PendingIntent matching ignores extras, so an intent with only the receiver plus the same
	 * request code finds the one made by addNoteAlarm. If none exists, cancelling the newly
	 * created one has no effect.
	 */
	public static void removeNoteAlarm(Context mContext,long rowId){
		Intent intent = new Intent(mContext.getApplicationContext(),AlarmBroadCastReceiver.class);
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(mContext,(int)rowId,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		mAlarmManager.cancel(mPendingIntent);
	}
    
	/**
	 * Returns the card's created_date, or -1 when the card row is absent.
	 */
	public static long getCardCreateTimeById(Context context,long cardId){
		Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, cardId);
		Cursor cursor = context.getContentResolver().query(uri, new String[]{"created_date"}, null, null, null);
		long create_time = -1;
		if(cursor!=null){
			if(cursor.moveToFirst()){
				create_time = cursor.getLong(0);
			}
			cursor.close();
		}
		return create_time;
	}
	
	/**
	 * alarmTime holds the stored alarm_time in epoch milliseconds; the save overloads without an
	 * alarm write 0.
	 */
	public static class TextNoteEntity{
		public String text = null;
		public long alarmTime = 0;
		public TextNoteEntity(String text,long alarmTime){
			this.text=text;
			this.alarmTime=alarmTime;
		}
	}
	
	/**
	 * Returns null when the row is missing; the row's type is not checked.
	 */
	public static TextNoteEntity getTextById(Context context,long rowId){
		Uri uri = ContentUris.withAppendedId(NoteTable.CONTENT_URI, rowId);
		Cursor cursor = context.getContentResolver().query(uri, new String[]{"data1","alarm_time"}, null, null, null);
		TextNoteEntity textNote = null;
    	if(cursor!=null){
    		if(cursor.moveToFirst()){
    			textNote = new TextNoteEntity(cursor.getString(0),cursor.getLong(1));
    		}
    		cursor.close();
    	}
    	
	    return textNote;
	}
	
	/**
	 * Decodes the stored path at full resolution with no sampling, so memory grows with the image
	 * size.
	 */
	public static Bitmap getImageById(Context context,long rowId){
		Uri uri = ContentUris.withAppendedId(NoteTable.CONTENT_URI, rowId);
		Cursor cursor = context.getContentResolver().query(uri, new String[]{"data1"}, null, null, null);
		String path = null;
    	if(cursor!=null){
    		if(cursor.moveToFirst()){
    			path = cursor.getString(0);
    		}
    		cursor.close();
    	}
    	Bitmap image = BitmapFactory.decodeFile(path);
	    return image;
	}
    
    
	public static int scaleImage1600(String src,String dst)
	{	
		// Stays 0 when EXIF reading fails, so such images are treated as upright.
		int orientation = 0;
		ExifInterface exif;
		try{
			exif = new ExifInterface(src);
			int o1 = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
			ExifInterface. ORIENTATION_NORMAL);

			switch (o1){
				case ExifInterface.ORIENTATION_ROTATE_90: orientation = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: orientation = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: orientation = 270; break;
				default: break;
			}
		}catch (IOException e1){
			e1.printStackTrace();
		}
		
		BitmapFactory.Options op=new BitmapFactory.Options();
		op.inJustDecodeBounds=true;
		op.inPreferredConfig=Bitmap.Config.RGB_565;
		
		// Bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(src,op);
		// Factor that brings the longer side to 1600: a 3200x2400 image gives 0.5, and 1200x800
		// gives about 1.33.
		float f=1600f/Math.max(op.outWidth, op.outHeight);
		int result=-1;
		// Native scaling runs when the image must shrink or turn. An upright image that fits is
		// copied byte for byte and reports 1.
		if(f<1||orientation!=0)
		{
			// Rotated images that already fit keep factor 1, so 1200x800 at 90 degrees is only
			// rotated.
			if(f>1)f=1;
			try{
				
				result = ScannerEngine.scaleImage(src, dst, f,orientation, 80);
			}catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}else{
		    CardUtils.copyFile(src, dst);
			result = 1;
		}
		
		return result;
	}
    
	public static int scaleThumbImage(String src,String dst,int thumbHeight){
		BitmapFactory.Options op=new BitmapFactory.Options();
		op.inJustDecodeBounds=true;
		op.inPreferredConfig=Bitmap.Config.RGB_565;
		BitmapFactory.decodeFile(src,op);
		// Only height counts: thumbHeight 200 over a height of 800 gives 0.25, and images no
		// taller than thumbHeight are copied. EXIF rotation is not applied here.
		float f=(float) thumbHeight/op.outHeight;
		
		int result = -1;
		if(f<1)
			try{
				result=ScannerEngine.scaleImage(src, dst, f, 0, 80);
			}catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		else {
			CardUtils.copyFile(src, dst);
			result = 1;
		}
		return  result;
	}
	
	
	public static String getImageFilenameFromURI(Context context,Uri mImageCaptureUri)
	{
		// Returns whatever CardUtils.getPathFromUri yields, null included.
		String path = CardUtils.getPathFromUri(context, mImageCaptureUri);
       
		if(path!=null) {
       		return path;
		}
		else{
			return null;
		}
	}
    
	/**
	 * Returns the stored sound path, or null when the row is missing.
	 */
	public static String getSoundById(Context context,long rowId){
		Uri uri = ContentUris.withAppendedId(NoteTable.CONTENT_URI, rowId);
		Cursor cursor = context.getContentResolver().query(uri, new String[]{"data1"}, null, null, null);
		String path = null;
    	if(cursor!=null){
    		if(cursor.moveToFirst()){
    			path = cursor.getString(0);
    		}
    		cursor.close();
    	}
	    return path;
	}
    
    /**
     * 保存？退出
     * @param context
     * @param quitNoticeCallback
     */
    public static void quitNotice(Context context,final QuitNoticeCallback quitNoticeCallback){
    	// The positive button calls onSave and the negative button calls onQuit, each from its
    	// click listener.
    	DialogHelper.Builder builder = new DialogHelper.Builder(context);
  	  	builder.setTitle(R.string.c_text_tips)
  	  	.setMessage(R.string.c_note_dialog_saveornot_message)
  	  	.setPositiveButton(context.getString(R.string.hc_edit_dialog_back_press_save_btn_ok),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				quitNoticeCallback.onSave();
				
			}
		}).setNegativeButton(context.getString(R.string.capture_find_same_card_dialog_ok),new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					quitNoticeCallback.onQuit();
					
				}
			});
  	  	
  	  	DialogHelper alertDialog = builder.create();
  	  	alertDialog.show();
    }
    
    /**
     * Both methods run from dialog click listeners, so they run on the UI thread.
     */
    public interface QuitNoticeCallback{
    	public void onSave();
    	public void onQuit();
    }
    
    /**
     * A missing file is skipped, and the result of delete is not returned.
     */
    public static void deleteFile(String filePath){
    	File file = new File(filePath);
    	if(file.exists()){
    		file.delete();
    	}
    }

	/**
	 * Does nothing when src is missing; the result of renameTo is not returned.
	 */
	public static void moveFile(String src, String dst){
		File srcFile = new File(src);
		File dstFile = new File(dst);
		if(srcFile.exists()){
			srcFile.renameTo(dstFile);
		}
	}

	/**
	 * The overloads fix the type code: 0 text with empty data2, 1 image with alterString in data2,
	 * 2 sound with the voice length as text in data2.
	 */
	public static void saveImage(Context context,long cardId,String imgName,String alterString,long time){
		save(context,cardId,1,imgName,alterString,time,0);
	}

	public static void saveText(Context context,long cardId,String content,long time){
		save(context,cardId,0,content,"",time,0);
	}

	/**
	 * Returns the new row id, which addNoteAlarm takes as rowId.
	 */
	public static long saveText(Context context,long cardId,String content,long time,long alarmTime){
		return save(context,cardId,0,content,"",time,alarmTime);
	}
    
    // dataPath:sound data path
	public static void saveSound(Context context,long cardId,String dataPath,int voiceLen,long time){
		save(context,cardId,2,dataPath,String.valueOf(voiceLen),time,0);
    }

	// dataPath:sound data path
	public static long saveSound(Context context,long cardId,String dataPath,int voiceLen,long time,long alarmTime){
		return save(context,cardId,2,dataPath,String.valueOf(voiceLen),time,alarmTime);
	}
	
	/**
	 * Inserts the row, marks the card's <sync cid>.json record with state 3, also records image
	 * and sound files by name, then starts SyncService. insert must return a row URI; a null
	 * result throws here.
	 */
	private static long save(Context context,long cardId,int type,String data1,String data2,long time,long alarmTime){
    	ContentValues values = new ContentValues();
		values.put("contact_id", cardId);
		values.put("type", type);
		values.put("data1", data1);
		values.put("data2", data2);
		values.put("time", time);
		values.put("alarm_time",alarmTime);
    	Uri retUri = context.getContentResolver().insert(NoteTable.CONTENT_URI, values);
    	String retId = retUri.getLastPathSegment();
	    
		SyncUtil.CamCardNoteSyncOperation noteSync = new SyncUtil.CamCardNoteSyncOperation(context);
		String cid = getCardSyncIdByCardId(context,cardId);
		noteSync.saveSyncStateToDB(cid+".json", 3);
	    
		// Resources are tracked by bare file name, the same name getNoteJsonStringById writes as
		// ResID.
		if(type==1||type==2){
			String name = CardUtils.parseFileName(data1);
			SyncUtil.CamCardNoteResSyncOperation noteResSync = new SyncUtil.CamCardNoteResSyncOperation(context);
			noteResSync.saveSyncToLocal(name, 3, System.currentTimeMillis(), 0);
		}
		Intent sync = new Intent(context,SyncService.class);
		sync.setAction("com.pelrofen.camcard_SYNC_AUTO");
		context.startService(sync);
	    
	    
		// Parses the last segment of the returned URI; a non-numeric segment throws
		// NumberFormatException.
		return Long.valueOf(retId);
    	
    }

	/**
	 * Exact match on data1 within the card, first row only, -1 if none. String.valueOf turns a
	 * null content into the text "null".
	 */
	public static long queryNoteIdByText(Context context,long cardId,String content){
		long noteId = -1;
		Cursor cursor = context.getContentResolver().query(NoteTable.CONTENT_URI,new String[]{"_id"},
				"contact_id="+cardId+" AND data1=?",new String[]{String.valueOf(content)},null);
		if(cursor!=null){
			if(cursor.moveToFirst()){
				noteId = cursor.getLong(0);
			}
			cursor.close();
		}
		return noteId;
	}
    
    // should only has text
    public static void UpdateText(Context context,long cardId,long noteId,String content,long alarmTime,long createTime){
    	ContentValues values = new ContentValues();
		values.put("data1", content);
		if(createTime>0){
			values.put("time", createTime);
		}
		values.put("alarm_time",alarmTime);
    	Uri uri = ContentUris.withAppendedId(NoteTable.CONTENT_URI, noteId);
    	context.getContentResolver().update(uri, values,null,null);
	    
		SyncUtil.CamCardNoteSyncOperation noteSync = new SyncUtil.CamCardNoteSyncOperation(context);
		String cid = getCardSyncIdByCardId(context,cardId);
		noteSync.saveSyncStateToDB(cid+".json", 3);
		Intent sync = new Intent(context,SyncService.class);
		sync.setAction("com.pelrofen.camcard_SYNC_AUTO");
		context.startService(sync);
    }
    
    public static String dateFormat(long time){
    	// A new formatter per call, since SimpleDateFormat is not thread-safe; it uses the default
    	// locale and time zone.
    	SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date resultdate = new Date(time);
		String date = format.format(resultdate);
		return date;
    }
    
    public static String secondFormat(int totalTime){
    	// 125 gives second 5 and minute 2, so the result is "02:05". Minutes are not capped, so
    	// 6000 gives "100:00".
    	int second = totalTime%60;
    	int minute = (totalTime-second)/60;
    	String sec = convertToTwoDigit(second);
    	String min = convertToTwoDigit(minute);
    	return min+":"+sec;
    }
    
	private static String convertToTwoDigit(int i) {
		String result;
		result = String.valueOf(i);
		// Only single-digit values are padded; 7 becomes "07" and 123 stays "123".
		if (result.length() == 1) {
			result = "0" + result;
		}
		return result;
	}

    public static long getCardIdByCardSyncId(Context context,String cardSyncId){
    	Uri uri = CardContacts.CardTable.CONTENT_URI;
    	// Returns -1 when no card has this sync id; a null id is searched as the text "null".
    	Cursor cursor = context.getContentResolver().query(uri,new String[]{"_id"}, "sync_cid=?",new String[]{String.valueOf(cardSyncId)},null);
    	long cardId = -1;
    	if(cursor!=null){
    		if(cursor.moveToFirst()){
    			cardId = cursor.getLong(0);
    		}
    		cursor.close();
    	}
    	return cardId;
    }
    
    public static String getCardSyncIdByCardId(Context context, long cardId){
    	Uri uri = CardContacts.CardTable.CONTENT_URI;
    	// Returns null when the card row is absent.
    	Cursor cursor = context.getContentResolver().query(uri, new String[]{"sync_cid"}, "_id="+cardId, null, null);
    	String cardSyncId = null;
    	if(cursor!=null){
    		if(cursor.moveToFirst()){
    			cardSyncId = cursor.getString(0);
    		}
    		cursor.close();
    	}
    	return cardSyncId;
    }

    public static String getNoteJsonStringByCid(Context context,String cid){
    	long cardId = getCardIdByCardSyncId(context,cid);
    	// Returns null rather than an empty document when the sync id matches no card.
    	if(cardId<0){
    		return null;
    	}
    	return getNoteJsonStringById(context,cardId);
    }

    /**
     * Builds {"Notes":[...]} in ascending time order. If there is no cursor, the array is empty.
     */
    public static String getNoteJsonStringById(Context context,long cardId){
    	Uri uri = NoteTable.CONTENT_URI;
    	Cursor cursor = context.getContentResolver().query(
    			uri,
	    		new String[]{"type","data1","data2","time","alarm_time","extra_data"},
	    		"contact_id="+cardId,
	    		null,
	    		"time ASC");

    	JSONObject notesJson = new JSONObject();
    	JSONArray jsonArray = new JSONArray();
    	if(cursor!=null){
    		while(cursor.moveToNext()){
    			int type = cursor.getInt(0);
    			// Milliseconds become whole seconds: 1234567 ms becomes 1234, and saveCardNoteById
    			// restores it as 1234000, losing the 567 ms.
    			long time = cursor.getLong(3)/1000;
				long alarm = cursor.getLong(4)/1000;
				
				JSONObject jsonObject = new JSONObject();
				// A JSONException drops only the current row, and the loop goes on with the next
				// one.
				try{
					if (type == 0) {

	    				String content = cursor.getString(1);
	    				jsonObject.put(KEY_TYPE, 0);
	    				jsonObject.put(KEY_TIME, time);
						jsonObject.put(KEY_ALARM,alarm);
	    				jsonObject.put(KEY_CONTENT, content);
						jsonArray.put(jsonObject);
					} 
					else if (type == 1) {
						String path = cursor.getString(1);
						// Image and sound rows with an empty path are left out of the export.
						if(!TextUtils.isEmpty(path)){
	    				String name = CardUtils.parseFileName(path);
	    				jsonObject.put(KEY_TYPE, 1);
	    				jsonObject.put(KEY_TIME, time);
							jsonObject.put(KEY_ALARM,alarm);
	    				jsonObject.put(KEY_CONTENT, "");
	    				jsonObject.put(KEY_RESID, name);
							jsonArray.put(jsonObject);
	    			}
	    		} 
	    		else if (type == 2) {

	    			String path = cursor.getString(1);
	    			// data2 holds the voice length that saveSound stored as text; getInt reads it
	    			// as a number.
	    			int len = cursor.getInt(2);
	    			if(!TextUtils.isEmpty(path)){
	    				String name = CardUtils.parseFileName(path);
	    				jsonObject.put(KEY_TYPE, 2);
	    				jsonObject.put(KEY_TIME, time);
							jsonObject.put(KEY_ALARM,alarm);
	    				jsonObject.put(KEY_CONTENT, "");
	    				jsonObject.put(KEY_RESID, name);
	    				jsonObject.put(KEY_VOICELEN, len);
							jsonArray.put(jsonObject);
	    			}
	    		}
	    		else {
					// Other types are exported as their stored extra_data JSON with Time and Alarm
					// refreshed. A null or unparsable value drops the row.
					String extra_json = cursor.getString(5);
					if(extra_json!=null){
						try {
							JSONObject ej = new JSONObject(extra_json);
							ej.put(KEY_TIME, time);
							ej.put(KEY_ALARM,alarm);
							jsonArray.put(ej);
						} catch (JSONException e) {
							e.printStackTrace();
							CardUtils.debug(TAG, "new jsonobject failed!  extra_data="+extra_json);
						}
					}
	    		}
				}catch (JSONException e) {
					e.printStackTrace();
				}

    		}
    		cursor.close();
    	}
    	
    	try{
			notesJson.put(KEY_NOTES, jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		CardUtils.info(TAG, "notesJson.toString()=" + notesJson.toString());
		return notesJson.toString();
    }
    
    public static boolean saveCardNote(Context context,String noteJsonStr,String cardSyncId){
    	// Returns false when the sync id matches no card.
    	long cardId = getCardIdByCardSyncId(context,cardSyncId);
    	if(cardId<0){
    		return false;
    	}
    	return saveCardNoteById(context,noteJsonStr,cardId);
    }
    
    /**
     * Replaces all of the card's notes: one delete for contact_id, then one insert per array
     * element, run as a single applyBatch. Any exception, including a missing Notes array or a
     * note without Type or Time, returns false. Because the list is built before applyBatch, a
     * parse error leaves the table unchanged. Alarms and resource files are not touched.
     */
    public static boolean saveCardNoteById(Context context,String notesJsonString,long cardId){
    	try {
			JSONObject jsonNotes = new JSONObject(notesJsonString);
			JSONArray jsonArray = jsonNotes.optJSONArray(KEY_NOTES);
			
	        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

	        Uri uri = NoteTable.CONTENT_URI;
	        ContentProviderOperation.Builder builer = ContentProviderOperation.newDelete(uri).withSelection("contact_id="+cardId, null);
            operationList.add(builer.build());
	        
	        for(int i=0;i<jsonArray.length();i++){
	        	JSONObject noteJson = jsonArray.getJSONObject(i);
	        	int type = noteJson.getInt(KEY_TYPE);
	        	// Seconds become milliseconds, and a missing Alarm gives 0.
	        	long time = noteJson.getLong(KEY_TIME)*1000;
				long alarm = noteJson.optLong(KEY_ALARM,0)*1000;
	        	
	        	ContentValues values = new ContentValues();
	        	
	        	if(type==0){
	        		builer = ContentProviderOperation.newInsert(uri);
	        		values.put("data1", noteJson.optString(KEY_CONTENT));
	        	}
	        	else if(type==1){
	        		builer = ContentProviderOperation.newInsert(uri);
					// Images are prefixed with IMAGEFOLDER, and sounds with SOUNDFOLDER.
					values.put("data1", NoteUtil.IMAGEFOLDER+getResFileName(noteJson));
	        	}
	        	else if(type==2){
	        		builer = ContentProviderOperation.newInsert(uri);
	        		values.put("data1", NoteUtil.SOUNDFOLDER+getResFileName(noteJson));
					// optString turns a numeric VoiceLen into text, matching what saveSound stores
					// in data2.
					values.put("data2", noteJson.optString(KEY_VOICELEN));
	        	}
				else{
					builer = ContentProviderOperation.newInsert(uri);
					// The whole note JSON is kept, so getNoteJsonStringById can return unknown
					// types as they came in.
					values.put("extra_data", noteJson.toString());
				}
	        	
	        	if(builer!=null){
					values.put("type", type);
					values.put("contact_id", cardId);
	        		values.put("time", time);
					values.put("alarm_time",alarm);

					builer.withValues(values);
	        		operationList.add(builer.build());
	        	}
	        }
	        
	        context.getContentResolver().applyBatch(CardContacts.AUTHORITY, operationList);
	        
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    	
    	return true;
    }
    
    /**
     * Keeps only the last path segment of ResID, so "a/b/c.jpg" becomes "c.jpg". "." and ".."
     * become "", so the stored path stays directly inside the folder. A missing ResID leaves data1
     * as the bare folder path.
     */
    private static String getResFileName(JSONObject noteJson){
    	String name = new File(noteJson.optString(NoteUtil.KEY_RESID)).getName();
    	if(".".equals(name) || "..".equals(name)){
    		return "";
    	}
    	return name;
    }
    
    /**
     * Reads the row first to find its card and alarm before deleting it. The card id is then used
     * to mark the card's sync record and start SyncService.
     */
    public static void deleteNoteById(Context context,long rowId){
    	Uri uri = ContentUris.withAppendedId(NoteTable.CONTENT_URI, rowId);
    	Cursor cursor = context.getContentResolver().query(uri, new String[]{"type","data1","alarm_time","contact_id"}, 
    			null, 
    			null, null);
    	long cardId = -1;
    	if(cursor!=null){
    		if(cursor.moveToFirst()){
    			int type = cursor.getInt(0);
    			String filePath = cursor.getString(1);
    			cardId = cursor.getLong(3);
				long alarmTime = cursor.getLong(2);
				// Only alarms still ahead are cancelled; a stored 0 or a time already passed is
				// skipped.
				if(alarmTime>System.currentTimeMillis()){
					removeNoteAlarm(context,rowId);
				}
    		}
    		cursor.close();
    	}
		context.getContentResolver().delete(uri, null, null);
	    
		SyncUtil.CamCardNoteSyncOperation noteSync = new SyncUtil.CamCardNoteSyncOperation(context);
		String cid = getCardSyncIdByCardId(context,cardId);
		noteSync.saveSyncStateToDB(cid+".json", 3);
	    
		Intent sync = new Intent(context,SyncService.class);
		sync.setAction("com.pelrofen.camcard_SYNC_AUTO");
		context.startService(sync);
    }
    
    /**
     * Deletes the image and sound files of the card's notes, cancels their pending alarms, then
     * removes all of the card's rows. Unlike deleteNoteById, it starts no sync.
     */
    public static void deleteNote(Context context,long cardId){
    	Uri uri = NoteTable.CONTENT_URI;
    	Cursor cursor = context.getContentResolver().query(uri, 
    			new String[]{"type","data1","alarm_time","_id"}, 
    			"contact_id="+cardId, 
    			null, null);
    	if(cursor!=null){
    		while(cursor.moveToNext()){
    			int type = cursor.getInt(0);
    			if(type==1||type==2){
    				String path = cursor.getString(1);
    				if(path!=null){
    					File file = new File(path);
    					if(file.exists())
    						file.delete();
    				}
    			}
				long alarmTime = cursor.getLong(2);
				long rowId = cursor.getLong(3);
				if(alarmTime>System.currentTimeMillis()){
					removeNoteAlarm(context,rowId);
				}
    		}
    		cursor.close();
    	}
		context.getContentResolver().delete(uri, "contact_id="+cardId, null);
    }

    public static void deleteNoteByCid(Context context,String cardSyncId){
    	// An unknown sync id yields -1, which is passed to deleteNote unchanged.
    	long cardId = getCardIdByCardSyncId(context,cardSyncId);
    	deleteNote(context,cardId);
    }

    public static void requestSyncNote(Context context){
    	
    }

}
