/*
 * Shows one contact's text and image notes in a list and lets the user add, view, edit and delete
 * them. For a local card, a CursorLoader queries the note table. updateListView then refills the
 * shared mNotes list from the cursor and appends any legacy note kept outside that table, and
 * ProgressAdapter renders that same list object. Adding a note passes through a chain of screens:
 * a menu dialog, then camera or gallery, then onActivityResult hands the image path to the
 * add-image screen. Deletes go to local note helpers, or for server notes to a background task
 * that removes the row from mNotes on success.
 */
package com.pelrofen.camcard.enterprise.fragments.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardinfo.NoteResLoader;
import com.pelrofen.camcard.cardinfo.data.NoteTable;
import com.pelrofen.camcard.enterprise.CCAddImageNoteActivity;
import com.pelrofen.camcard.enterprise.CCAddTextNoteActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowNoteTextActivity;
import com.pelrofen.camcard.enterprise.ViewOriginalImageActivity;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.ImageDownLoader;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.scanner.AbstractImageLoader;
import com.pelrofen.log.Logger;
import com.pelrofen.util.CardInfoUtil;
import com.pelrofen.util.FileFormatUtil;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.NoteUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment is its own refresh, item-click and item-long-click listener, so the list wiring in
 * onCreateView only passes this.
 */
public class ClientProgressInfoFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener{
	private static final String TAG = "ClientProgressInfoFragment";

	/**
	 * Host screen for the fragment; the launching intent must carry extras, because getExtras() is
	 * dereferenced without a null check.
	 */
	public static class Activity extends ActionBarActivity {

		private ClientProgressInfoFragment mFragment = null;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.empty_content);

			//设置ACTION BAR
			getSupportActionBar().setTitle(getString(R.string.s_all_notes));

			// When recreated, the restored fragment stays, so it keeps its capture path and gets
			// the camera's result.
			if (savedInstanceState == null) {
				mFragment = new ClientProgressInfoFragment();
				// The intent extras become the fragment arguments that onCreate reads.
				mFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
			}
			
			// A missing flag counts as false here, so the company background is applied; the
			// fragment's own default for the same key in onCreate is true.
			if (!getIntent().getExtras().getBoolean("EXTRA_IS_LOCAL",false)
					) {
				Drawable newBG = this.getResources().getDrawable(R.drawable.actionbar_background_company);
				this.getSupportActionBar().setBackgroundDrawable(newBG);			
			}
		}
	}
	
	/**
	 * Extra key under which the card id is sent to the text viewer.
	 */
	private static final String EXTRA_CARD_ID = "contact_id";
	private static final int NUMBER_NOTE = 20;
	/**
	 * onActivityResult dispatches on these codes: camera and gallery lead on to the add-image
	 * screen, while update and edit results only trigger a refresh for server notes.
	 */
	private static final int REQUESTCODE_CAMERA = 1;
	private static final int REQUESTCODE_GALLERY = 2;
	private static final int REQUESTCODE_UPDATE = 101;
	private static final int REQUESTCODE_DELETE_NOTE = 102;
	private static final int REQUESTCODE_EDIT = 103;
	
	private PullToRefreshListView mListView = null;
	private ProgressAdapter mAdapter = null;
	private ImageDownLoader mImageDownLoader = null;
	private NoteResLoader noteResLoader = null;
	/**
	 * The adapter holds this same list object, so updateListView and the delete paths change it in
	 * place and then call notifyDataSetChanged.
	 */
	private ArrayList<NoteInfo> mNotes = new ArrayList<NoteInfo>();
	/**
	 * -1 means no card; the loader and the legacy note are used only when the id is above zero.
	 */
	private long mCardId = -1;
	/**
	 * True for notes stored in the local database; false for server notes, where adding and
	 * deleting need a network connection.
	 */
	private boolean isLocal = true;
	private String mVcf_Id = null;

	/** 用来拍摄照片生成唯一的文件名*/
	private String captureImagePath = null;
	/**
	 * Set to one more than the current count after a server note is added.
	 */
	private int mNote_Count = 20;
	private long mRefreshTime = -1;
	
	/**
	 * Loader id, used both to start the loader and to destroy it in onDestroy.
	 */
	private static final int NOTELOADERCALLBACK = 1;
	
	private NoteLoaderCallback noteLoaderCallback;
	private class NoteLoaderCallback implements
			LoaderManager.LoaderCallbacks<Cursor> {
		/**
		 * Card id fixed at construction and used in the loader's selection.
		 */
		private long id;

		public NoteLoaderCallback(long cardid) {
			super();
			this.id = cardid;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			String[] PROJECTIONS = {
					"_id",
					"type", 
					"time",
					"data1"
			};
			// Only note types 0 and 1 are selected, matching the two cases updateListView maps;
			// the id is a long, so it is appended as a plain number.
			String where = "type IN (0,1) AND contact_id=" + String.valueOf(this.id);
			
			// The columns are read by index in updateListView, so their order here must stay _id,
			// type, time, data1; "time DESC" puts the newest note first.
			return new CursorLoader(getActivity(), NoteTable.CONTENT_URI, PROJECTIONS,
					where, null, "time DESC");

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// A CursorLoader re-queries when its content URI reports a change, so local adds,
			// edits and deletes reach the list through this callback without a manual reload.
			updateListView(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}

	}


	private static final int MSG_NO_NETWORK = 110;
	
	/**
	 * Runs on the main thread. MSG_NO_NETWORK stops the refresh animation and shows a centred
	 * network-error toast; SERVER_SUCCESS does nothing.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_NO_NETWORK:
				mListView.onRefreshComplete();
				Toast toast=Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT);    
			    toast.setGravity(Gravity.CENTER, 0, 0);    
			    toast.show();
				break;
			case SERVER_SUCCESS:
				break;
			}
		}
	};

	/**
	 * Value DeleteNoteTask returns on success; failures return the exception's code instead.
	 */
	private static final int SERVER_SUCCESS = -10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if(args!=null){
			// Defaults when an argument is missing: local notes and card id -1.
			isLocal = args.getBoolean("EXTRA_IS_LOCAL",true);
			mCardId = args.getLong("EXTRA_CARD_ID", -1);
			mVcf_Id = args.getString("EXTRA_VCF_ID");
		}
		if(savedInstanceState!=null){
			// Restores the camera output path so that a capture result arriving after recreation
			// can still find its file.
			captureImagePath = savedInstanceState.getString("captureImagePath");
		}

		setHasOptionsMenu(true);
		
		// Created in onCreate on the main thread, so this Handler is bound to the main looper.
		mImageDownLoader = ImageDownLoader.getInstance(new Handler());
		// Loader for local images, built with the thumbnail directory; it is released in
		// onDestroy.
		noteResLoader = new NoteResLoader(getActivity(), Const.DIR_NOTE_IMAGE_THUMB);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("captureImagePath", captureImagePath);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.client_progress_info_fragment, null);
		mListView = (PullToRefreshListView) mView.findViewById(R.id.listview_client_progress);
		View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.note_empty_view, null);
		// The empty view is shown whenever the adapter reports zero notes.
		mListView.setEmptyView(emptyView);
		mListView.setOnRefreshListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
		// Pull gestures are turned off; both refresh callbacks are empty.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		mAdapter = new ProgressAdapter(mNotes);
		mListView.setAdapter(mAdapter);
		return mView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The database loader is started only for a local card with a valid id; server notes never
		// start it.
		if (isLocal && mCardId > 0) {
			noteLoaderCallback = new NoteLoaderCallback(mCardId);
			getLoaderManager().initLoader(NOTELOADERCALLBACK, null, noteLoaderCallback);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.note_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The add item opens a two-choice dialog: index 0 adds a text note, index 1 opens the
		// image-source dialog.
		if(item.getItemId() == R.id.note_add){
			GAUtil.trackEvent(getActivity(), TAG, "click_to_add_note", "", 0L);
			Logger.print(5220);
			String[] menus = {getString(R.string.c_note_title_add_text),getString(R.string.c_note_title_add_image)};
			DialogHelper alertDialog = new DialogHelper.Builder(getActivity())
			.setTitle(R.string.s_note_title)
			.setItems(menus, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which ==0){// add text;
						// The network check applies only to server notes; local notes can be added
						// offline.
						if(!CardUtils.isConnectOk(getActivity())&&!isLocal){
							Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
						}else{
							GAUtil.trackEvent(getActivity(), TAG, "click_to_add_note", "add_text_note", 0L);
							Logger.print(5020);
							Intent intent =  new Intent(getActivity(), CCAddTextNoteActivity.class);
							intent.putExtra("contact_id", mCardId);
							intent.putExtra("EXTRA_VCF_ID", mVcf_Id);
							intent.putExtra("EXTRA_IS_LOCAL", isLocal);
							// Started with REQUESTCODE_UPDATE so that a successful result
							// refreshes server notes.
							startActivityForResult(intent, REQUESTCODE_UPDATE);
						}
					}else if(which == 1){//add image;
						if(!CardUtils.isConnectOk(getActivity())&&!isLocal){
							Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
						}else{
							GAUtil.trackEvent(getActivity(), TAG, "click_to_add_note", "add_image_note", 0L);
							Logger.print(5022);
							showAddImageNoteDialog();
						}
					}
				}
			}).create();
			alertDialog.show();
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void showAddImageNoteDialog(){
		String[] menus = {getString(R.string.label_capture_photo),getString(R.string.label_pick_photo)};
		DialogHelper.Builder builder = new DialogHelper.Builder(getActivity())
		.setTitle(R.string.c_note_title_add_image);
		DialogInterface.OnClickListener onListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0://拍照;
					GAUtil.trackEvent(getActivity(), TAG, "click_to_add_note", "add_image_note", 1L);
					Logger.print(5024);
					// A file name built from the current millis in the note image folder, for
					// example <millis>.jpg. It is stored in the field before the camera starts so
					// that onActivityResult and onSaveInstanceState can both use it.
					captureImagePath = Const.DIR_NOTE_IMAGE+System.currentTimeMillis()+".jpg"; 
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT the camera writes the image to that file, which is why the
					// camera branch of onActivityResult reads captureImagePath rather than the
					// result intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(captureImagePath)));
					startActivityForResult(intent, REQUESTCODE_CAMERA);
					break;
				case 1://从相册;
					GAUtil.trackEvent(getActivity(), TAG, "click_to_add_note", "add_image_note", 2L);
					Logger.print(5230);
					// Picks one image from the internal media store; onActivityResult turns the
					// returned URI into a file path.
					Intent picIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
					picIntent.setType("image/*");
					startActivityForResult(picIntent, REQUESTCODE_GALLERY);
					break;
				}
			}
		};
		builder.setItems(menus,onListener).create().show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; cancelled results go straight to super.
		if(Activity.RESULT_OK==resultCode){
			if(requestCode==REQUESTCODE_UPDATE){
				if(!isLocal){
					mNote_Count = mNotes.size()+1;
					// The false argument starts a refresh without scrolling the list to show the
					// header.
					mListView.setRefreshing(false);
				}
				return;
			}
			
			if(requestCode == REQUESTCODE_EDIT){
				if(!isLocal){
					mListView.setRefreshing(false);
				}
				return;
			}
			
			// The remaining codes are camera and gallery. Any other request code reaches the check
			// below with a null path and shows the load-error toast.
			Intent intent = new Intent(getActivity(), CCAddImageNoteActivity.class);
			intent.putExtra("contact_id", mCardId);
			intent.putExtra("EXTRA_VCF_ID", mVcf_Id);
			intent.putExtra("EXTRA_IS_LOCAL", isLocal);

			int type = 0;
			String path = null;
			if(requestCode==REQUESTCODE_CAMERA){// camera;
				type = 1;
				path = captureImagePath;
			}else if(requestCode == REQUESTCODE_GALLERY){// picture;
				type = 2;
				// The gallery returns a content URI in the result intent, which NoteUtil resolves
				// to a file path.
				path = NoteUtil.getImageFilenameFromURI(getActivity(), data.getData());
			}
			// The path must be non-null and of a supported file format; otherwise the add-image
			// screen is not started.
			if(path!= null && FileFormatUtil.isSupportedFile(path)){
				// image_type is 1 for a camera capture and 2 for a gallery pick.
				intent.putExtra("image_type", type);
				intent.putExtra("image_path", path);
				startActivityForResult(intent, REQUESTCODE_UPDATE);
			}else{
				Toast.makeText(getActivity(), getString(R.string.c_msg_file_load_error), Toast.LENGTH_SHORT).show();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	

	@Override
	public void onDestroy() {
		// Drops pending handler messages so that none runs against a destroyed fragment.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		getLoaderManager().destroyLoader(NOTELOADERCALLBACK);
		noteResLoader.destroy();
	}
	
	/**
	 * Rebuilds mNotes from the cursor, with columns in projection order. Type 0 puts data1 into
	 * the text and type 1 uses it as the image file name, which is later appended to the image
	 * folders. A null cursor leaves only the legacy note, if there is one.
	 */
	private void updateListView(Cursor cursor){
		mNotes.clear();
		if(cursor!=null){
			while(cursor.moveToNext()){
				NoteInfo note = new NoteInfo();
				long _id = cursor.getLong(0);
				int type = cursor.getInt(1);
				long time = cursor.getLong(2);
				String data1 = cursor.getString(3);
				note.note_id = _id;
				note.setLocalType(type);
				note.create_time = time;
				switch (type) {
				case 0:
					note.setText(data1);
					break;
				case 1:
					note.setImage(data1);
					break;
				default:
					break;
				}
				mNotes.add(note);
			}
		}
		// The legacy note is kept outside the note table. It is always appended last with the id
		// -101 and the card's creation time, and the edit and delete paths rely on both the id and
		// its last position.
		if(mCardId > 0){//老数据不存数据库;
			String oldNote = NoteUtil.getOldNote(getActivity(), mCardId);
		    if(!TextUtils.isEmpty(oldNote)){
		    	NoteInfo note = new NoteInfo();
		    	note.setText(oldNote);
		    	note.note_id = -101L;
		    	note.setLocalType(0);
		    	note.create_time = NoteUtil.getCardCreateTimeById(getActivity(), mCardId);
		    	mNotes.add(note);
		    }
		}
	    mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	}
		
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		GAUtil.trackEvent(getActivity(), TAG, "long_click_to_delete_note", "", 0L);
		Logger.print(5229);
		// List positions include header rows; for example, with one header, position 3 is mNotes
		// index 2. A header press is consumed without opening a menu.
		position -= mListView.getHeaderViewsCount();
		if(position<0)return true;
		NoteInfo info = mNotes.get(position);
		// The menu is shown only for local notes or server notes the user can edit; types 0 and 6
		// get edit and delete, other types get delete only. The method always returns true, which
		// consumes the press so no item click follows.
		if(isLocal  || info.canEdit()){
			if(info.getLocalType() == 0 || info.getLocalType() == 6){
				showNoteMenu(position,true);//edit and delete;
			}else{
				showNoteMenu(position,false);//only delete;
			}
		}
		return true;
	}

	/**
	 * Menu indexes depend on showedit: with edit, 0 is edit and 1 is delete; without edit, 0 is
	 * delete.
	 */
	private void showNoteMenu(final int position,final boolean showedit) {
		String[] menus = new String[]{getString(R.string.card_edit),getString(R.string.card_delete)};
		
		if(!showedit){
				menus = new String[]{getString(R.string.card_delete)};
		}
		
		DialogHelper dialog = new DialogHelper.Builder(getActivity())
		.setTitle(R.string.c_note_title)
		.setItems(menus, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					if(!showedit){//only delete
						showDeleteDialog(position);
					}else{//text
						Intent intent = new Intent(getActivity(), CCAddTextNoteActivity.class);

						intent.putExtra("EXTRA_IS_LOCAL", isLocal);
						
						long note_id = mNotes.get(position).note_id;
						String note_data = mNotes.get(position).getInfo();
						// Local edits start without a result, because the loader refreshes the
						// list. The legacy note (-101) goes as type 6 with its text, and other
						// local notes go by id. Server notes also pass their text and use
						// REQUESTCODE_UPDATE to trigger a refresh.
						if(isLocal){
							if(note_id == -101L){
								intent.putExtra("type", 6);
								intent.putExtra("oldNote", note_data);
								intent.putExtra("contact_id", mCardId);
								startActivity(intent);
							}else{
								intent.putExtra("type", 0);
								intent.putExtra("noteId", note_id);
								intent.putExtra("contact_id", mCardId);
								startActivity(intent);
							}
							
						}else{
							intent.putExtra("type", 0);
							intent.putExtra("noteId", note_id);
							intent.putExtra("EXTRA_NOTE_DATA", note_data);
							intent.putExtra("contact_id", mCardId);
							startActivityForResult(intent, REQUESTCODE_UPDATE);
						}
					}
					break;
				case 1:
					showDeleteDialog(position);
					break;
				}
			}
		}).create();
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are mapped to mNotes indexes in the same way as in onItemLongClick.
		position -= mListView.getHeaderViewsCount();
		if(position<0){return;}
		NoteInfo info = mNotes.get(position);
		// Text notes open the viewer with the edit permission and request a result; image notes
		// open the full image from the note image folder.
		if(info.getLocalType() == 0){
			GAUtil.trackEvent(getActivity(), TAG, "click_to_view_note_text", "", 0L);
			Logger.print(5228);
			Intent intent = new Intent(getActivity(), ShowNoteTextActivity.class);
			intent.putExtra("EXTRA_DATA", info.getInfo());
			intent.putExtra("noteId", info.note_id);
			intent.putExtra("EXTRA_IS_LOCAL", isLocal);
			intent.putExtra(EXTRA_CARD_ID, mCardId);
			intent.putExtra("EXTRA_PERMISSION", info.canEdit());
			
			startActivityForResult(intent, REQUESTCODE_EDIT);
		}else if(info.getLocalType() == 1){
			GAUtil.trackEvent(getActivity(), TAG, "click_to_view_note_image", "", 0L);
			Logger.print(5227);
			Intent intent = new Intent(getActivity(), ViewOriginalImageActivity.class);
			intent.putExtra("EXTRA_PATH", Const.DIR_NOTE_IMAGE+info.getImage());
			intent.putExtra("EXTRA_IS_LOCAL", isLocal);
			startActivity(intent);
		}
	}
	
	private void showDeleteDialog(final int position) {
		// The note id is read when the dialog is built and used later when OK is pressed.
		final long note_id = mNotes.get(position).note_id;
		DialogHelper dialog = new DialogHelper.Builder(getActivity())
			.setTitle(R.string.c_note_delete_title)
			.setMessage(R.string.c_note_delete)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(isLocal){
						// The legacy note is deleted only if the last item in the list is the -101
						// note, matching where updateListView appends it. Because it is outside
						// the loader's table, it is also removed from the list by hand.
						if(note_id == -101L){
							int count = mNotes.size();
							if(count>0){
								int last_position = mNotes.size()-1;
								long last_id = mNotes.get(last_position).note_id;
								if(last_id == -101L){
									CardInfoUtil.deleteOldNoteById(getActivity(),mCardId);
									mNotes.remove(last_position);
									mAdapter.notifyDataSetChanged();
								}
							}
						}else
							NoteUtil.deleteNoteById(getActivity(), note_id);
					}else{
						if(CardUtils.isConnectOk(getActivity())){
							// Server deletes run in the background with the list position, so that
							// the row can be removed when the call succeeds.
							new DeleteNoteTask(position).execute(note_id);
						}else{
							Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
						}
					}
				}
			})
			.setNegativeButton(R.string.cancle_button, null)
			.create();
		dialog.show();
	}

	/**
	 * Shows a non-cancelable progress dialog, calls the server delete off the main thread, and
	 * turns the outcome into a code that onPostExecute maps to a toast.
	 */
	private class DeleteNoteTask extends AsyncTask<Long, Integer, Integer>{
		
		ProgressDialogCompat dialog = null;
		int position = -1;

		public DeleteNoteTask(int position) {
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			if(dialog == null){
				dialog = new ProgressDialogCompat(getActivity());
				dialog.setCancelable(false);
				dialog.setMessage(getString(R.string.remove_ing));
			}
			dialog.show();
		}
		
		@Override
		protected Integer doInBackground(Long... params) {
			int respCode = 0;
			try {
				MainApplication.getCCSApi().deleteNote(params[0], null);
				respCode = SERVER_SUCCESS;
			} catch (BaseException e) {
				e.printStackTrace();
				// The exception's code is passed through unchanged; onPostExecute gives code 109
				// its own message and treats every other failure the same way.
				respCode = e.code;
			}
			return respCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// If the fragment has been detached, the result is dropped without touching the views.
			if(getActivity() == null || !isAdded()){
				return;
			}
			if(dialog != null){
				dialog.dismiss();
			}
			if(result == SERVER_SUCCESS){//success;
				if(position >= 0){
					// Removes the row at the position captured when the delete was requested.
					mNotes.remove(position);
					mAdapter.notifyDataSetChanged();
				}
				Toast.makeText(getActivity(), R.string.msg_note_delete, Toast.LENGTH_SHORT).show();
			}else if(result == 109){// no permission;
				Toast.makeText(getActivity(), R.string.s_no_permission, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getActivity(), R.string.s_note_delete_failed, Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	/**
	 * Renders the list object passed in by the fragment; the empty list created at the field is
	 * replaced in the constructor.
	 */
	private class ProgressAdapter extends BaseAdapter{
		
		private ArrayList<NoteInfo> mNotes = new ArrayList<NoteInfo>();
		
		public ProgressAdapter(ArrayList<NoteInfo> notes){
			mNotes = notes;
		}

		@Override
		public int getCount() {
			return mNotes.size();
		}

		@Override
		public Object getItem(int position) {
			return mNotes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the row id, so ids do not stay with a note after the list
			// changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated and its views cached in a ViewHolder. The name line's
			// visibility is set only here, because isLocal does not change during the fragment's
			// life.
			if(convertView==null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.client_progress_info_item, null);
				holder = new ViewHolder();
				holder.container = (LinearLayout) convertView.findViewById(R.id.progress_layout);
				holder.data = (TextView) convertView.findViewById(R.id.tv_client_progress_info_data);
				holder.photo = (ImageView) convertView.findViewById(R.id.img_client_progress_info_photo);
				holder.time = (TextView) convertView.findViewById(R.id.tv_client_progress_info_time);
				holder.name  = (TextView) convertView.findViewById(R.id.tv_client_progress_info_name);
				if(isLocal){
					holder.name.setVisibility(View.GONE);
				}else{
					holder.name.setVisibility(View.VISIBLE);
				}
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
			// The first row has no top margin; every other row gets an 8 dp top gap.
			if(position == 0){
				layoutParams.setMargins(0, 0, 0, 0);
				holder.container.setLayoutParams(layoutParams);
			}else{
				layoutParams.setMargins(0, CCEUtils.transformDpToPixel(8, getActivity()), 0, 0);
				holder.container.setLayoutParams(layoutParams);
			}
			final NoteInfo info = mNotes.get(position);
			// For server notes the type is derived again on every bind: an empty image name means
			// text (0), anything else means image (1).
			if(!isLocal){//server note
				if(TextUtils.isEmpty(info.getImage())){
					info.setLocalType(0);
				}else{
					info.setLocalType(1);
				}
			}
			if(info.getLocalType() == 0){
				holder.data.setText(info.getInfo());
				holder.data.setVisibility(View.VISIBLE);
				holder.data.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ShowNoteTextActivity.class);
						intent.putExtra("EXTRA_DATA", info.getInfo());
						intent.putExtra("noteId", info.note_id);
						intent.putExtra("EXTRA_IS_LOCAL", isLocal);
						intent.putExtra(EXTRA_CARD_ID, mCardId);
						intent.putExtra("EXTRA_PERMISSION", info.canEdit());
						
						startActivityForResult(intent, REQUESTCODE_EDIT);
					}
	        		
	        	});
				// The text and photo views have their own click listeners, so they would swallow a
				// long press. The press is forwarded to the list's item long-click handler.
				holder.data.setOnLongClickListener(onItemLongClickListener);
				holder.photo.setVisibility(View.GONE);
			}else if(info.getLocalType() == 1){
				holder.data.setVisibility(View.GONE);
				holder.photo.setVisibility(View.VISIBLE);
				holder.photo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ViewOriginalImageActivity.class);
						intent.putExtra("EXTRA_PATH", Const.DIR_NOTE_IMAGE+info.getImage());
						intent.putExtra("EXTRA_IS_LOCAL", isLocal);
						startActivity(intent);
					}
				});
				holder.photo.setOnLongClickListener(onItemLongClickListener);

				// If a local note has no thumbnail file, NoteResLoader loads from the full-size
				// image; otherwise ImageDownLoader loads the thumbnail path. Both show the
				// download-failed drawable when no bitmap comes back.
				File smallImageFile = new File(Const.DIR_NOTE_IMAGE_THUMB + info.getImage());
				if(!smallImageFile.exists() && isLocal){
					noteResLoader.load(Const.DIR_NOTE_IMAGE+info.getImage(), holder.photo, 320, new NoteResLoader.ImageLoadCallback() {
						
						@Override
						public void onLoad(Bitmap bitmap, ImageView imageView) {
							if(bitmap != null)
								imageView.setImageBitmap(bitmap);
							else imageView.setImageResource(R.drawable.note_image_download_failed);
						}
					});
				}else{
					mImageDownLoader.load(Const.DIR_NOTE_IMAGE_THUMB+info.getImage(), holder.photo, false, 1, 0,new AbstractImageLoader.LoadCallback() {
			            @Override
			            public void onLoad(Bitmap bmp, View iv,int errorCode) {
			            	if(bmp != null ){
			            		((ImageView)iv).setImageBitmap(bmp);
			            	}else{
			            		((ImageView)iv).setImageResource(R.drawable.note_image_download_failed);
			            	}
			            }
					});
				}
			}

			// The creation time is shown relative to now; the author name is shown only for server
			// notes.
			holder.time.setText(CCEUtils.getComparedDate(getResources(), info.create_time));
			if(!isLocal){
				holder.name.setText(info.user_name);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Turns a long press on a row's child view into an item long click. The ListView position
	 * includes headers, and onItemLongClick subtracts them; an invalid position returns false so
	 * the press is not consumed.
	 */
	private View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			ListView refreshable = mListView.getRefreshableView();
			int pos = refreshable.getPositionForView(v);
			if(pos != AdapterView.INVALID_POSITION){
				return onItemLongClick(refreshable, v, pos, pos);
			}
			return false;
		}
	};
	

	/**
	 * Cached child views of a row, stored as the row's tag.
	 */
	private class ViewHolder{
		private LinearLayout container;
		private TextView data;
		private ImageView photo;
		private TextView time;
		private TextView name;
		
	}

	/**
	 * Empty because pull gestures are disabled in onCreateView.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}
}
