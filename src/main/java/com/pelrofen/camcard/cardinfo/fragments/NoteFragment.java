/*
 * Shows one contact's notes (text, image and sound) as a list filled by a CursorLoader over
 * NoteTable.CONTENT_URI, with two footer rows below it: the card's creation time and an optional
 * old note. Each loaded cursor goes first to setListViewHeight, which sizes the list to hold every
 * row, then to the adapter, whose bindView lays out each row by its type column. A click acts on
 * the row's type: it opens the text editor or the slideshow, or toggles sound through the shared
 * MyMediaPlayer. A long click offers deletion. Image notes go through a camera or gallery chooser,
 * and onActivityResult then passes the chosen path to AddImageNoteActivity. The contact id comes
 * from the arguments set in newInstance, and refreshData switches to another contact by restarting
 * the loader.
 */
package com.pelrofen.camcard.cardinfo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.files.FileUriHelper;
import app.res.DialogHelper;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardinfo.MyMediaPlayer;
import com.pelrofen.camcard.cardinfo.NoteResLoader;
import com.pelrofen.camcard.cardinfo.activities.AddImageNoteActivity;
import com.pelrofen.camcard.cardinfo.activities.AddSoundNoteActivity;
import com.pelrofen.camcard.cardinfo.activities.AddTextNoteActivity;
import com.pelrofen.camcard.cardinfo.activities.NoteSlideShowActivity;
import com.pelrofen.camcard.cardinfo.data.NoteTable;
import com.pelrofen.log.Logger;
import com.pelrofen.util.CardInfoUtil;
import com.pelrofen.util.FileFormatUtil;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.NoteUtil;

import java.io.File;

public class NoteFragment extends ListFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "NoteFragment";

	/**
	 * Serves as the argument key read in onActivityCreated and as the intent extra passed to every
	 * add or edit activity.
	 */
	private static final String CONTACT_ID = "contact_id";
	/**
	 * View tags that let refreshData find the footers again with findViewWithTag; onItemLongClick
	 * compares a row's tag with FOOTVIEWNOTE to spot the old-note footer.
	 */
	private static final String FOOTVIEW = "footView";
	private static final String FOOTVIEWNOTE = "footView_Note";
	private static final String CAPTURE_IMAGE_PATH = "capture_image_path";

	private static final int NOTELOADERCALLBACK = 1;
	private NoteLoaderCallback noteLoaderCallback;

	/**
	 * onActivityResult treats every RESULT_OK that does not carry REQ_OLDNOTE as an image result,
	 * so each new request code must be handled there.
	 */
	private static final int REQUESTCODE_CAMERA = 1;
	private static final int REQUESTCODE_GALLERY = 2;
	private static final int REQ_OLDNOTE = 3;

	/**
	 * These indices must match the order of the projection in onCreateLoader; the computed
	 * sort_time column comes after them and is used only for sorting.
	 */
	private static final int COLUMNINDEX_ID = 0;
	private static final int COLUMNINDEX_TYPE = 1;
	private static final int COLUMNINDEX_TIME = 2;
	private static final int COLUMNINDEX_ALARMTIME = 3;
	private static final int COLUMNINDEX_DATA1 = 4;
	private static final int COLUMNINDEX_DATA2 = 5;

	private long contactId;
	private MyCursorAdapter myCursorAdapter;
	/**
	 * The row whose sound was last started; onItemClick uses it to tell a click on the playing row
	 * from a click on another row.
	 */
	private View prePlayView = null;
	private NoteResLoader noteResLoader = null;
	/**
	 * Set by initFootView, and read by setListViewHeight to count the extra footer row and by
	 * onItemClick to allow clicks on footers.
	 */
	private boolean hasOldNote = false;
	/**
	 * Kept in the saved state so that onActivityResult can still find the capture file if the
	 * fragment was recreated while the camera app was open.
	 */
	private String captureImagePath = null;

	
    /**
     * Needs onStart to have run first, because noteLoaderCallback is only created there. The
     * footers are rebuilt in place for the new contact before the query restarts.
     */
    public void refreshData(long id) {
        this.contactId = id;
        View footView = getListView().findViewWithTag(FOOTVIEW);
        View footNoteView = getListView().findViewWithTag(FOOTVIEWNOTE);
        initFootView(footView, footNoteView);
        // The callback keeps its own copy of the contact id; without this update, restartLoader
        // would query the previous contact.
        noteLoaderCallback.contactId = id;
        getLoaderManager().restartLoader(NOTELOADERCALLBACK, null, noteLoaderCallback);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_note, container, false);
		// The adapter uses this loader to fetch missing images and sounds; it is released in
		// onDestroyView.
		noteResLoader = new NoteResLoader(getActivity(), null);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		noteResLoader.destroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(CAPTURE_IMAGE_PATH, captureImagePath);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		/*
		 * 设置页面相关数据
		 */
		contactId = getArguments().getLong(CONTACT_ID);
		// Restores the camera output path after recreation; on a first start it stays null until
		// the user chooses to capture.
		if (savedInstanceState != null) {
			captureImagePath = savedInstanceState.getString(CAPTURE_IMAGE_PATH);
		}

		// 初始化FootView
		View footView = LayoutInflater.from(getActivity()).inflate(R.layout.item_listview_note_foot_createtime, null);
		View footNoteView = LayoutInflater.from(getActivity()).inflate(R.layout.item_listview_note_foot_oldnote, null);
		// Reads contactId, so it must run after the id has been taken from the arguments.
		initFootView(footView, footNoteView);
		footView.setTag(FOOTVIEW);
		footNoteView.setTag(FOOTVIEWNOTE);
		// The old-note footer is added first so that it sits above the creation-time row. The
		// creation-time row is added as not selectable, so it gets no click events.
		getListView().addFooterView(footNoteView);
		getListView().addFooterView(footView, null, false);

		// 初始化adapter
		myCursorAdapter = new MyCursorAdapter(getActivity(), R.layout.item_listview_note, null, new String[] {}, new int[] {});
		getListView().setAdapter(myCursorAdapter);
		getListView().setOnItemLongClickListener(this);
		getListView().setOnItemClickListener(this);
		
		// 设置Listview的高度
		setListViewHeight(null);
	}

	/**
	 * Fills the creation-time footer (tagged type 5) and the old-note footer (tagged type 6, with
	 * its text under note_old), and sets hasOldNote. The old note has no time of its own, so it
	 * shows the card's creation time.
	 */
	private void initFootView(View footView, View oldNotelayout) {
		// 设置名片创建时间
		RelativeLayout createView = (RelativeLayout) footView.findViewById(R.id.listview_note_create);
		ImageView lin = (ImageView) createView.findViewById(R.id.note_item_line);
		TextView text = (TextView) createView.findViewById(R.id.note_item_text);
		TextView time = (TextView) createView.findViewById(R.id.note_item_time);

		lin.setBackgroundResource(R.drawable.ic_note_add);
		text.setText(getString(R.string.c_note_card_create));
		long createTime = NoteUtil.getCardCreateTimeById(getActivity(), contactId);
		time.setText(NoteUtil.dateFormat(createTime));
		footView.setTag(R.id.note_type, 5);

		// 初始化oldNote内容
		RelativeLayout oldLayout = (RelativeLayout) oldNotelayout.findViewById(R.id.listview_note_oldNote);
		String oldNote = NoteUtil.getOldNote(getActivity(), contactId);
		// Reset to VISIBLE first because refreshData reuses the same footer; a contact with an old
		// note must show it again after a contact without one hid it.
		oldLayout.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(oldNote)) {
			hasOldNote = false;
			oldLayout.setVisibility(View.GONE);
		} else {
			hasOldNote = true;
			ImageView line = (ImageView) oldLayout.findViewById(R.id.note_item_line);
			TextView textView = (TextView) oldLayout.findViewById(R.id.note_item_text);
			TextView t = (TextView) oldLayout.findViewById(R.id.note_item_time);
			line.setBackgroundResource(R.drawable.ic_note_edit);
			textView.setText(oldNote);

			oldNotelayout.setTag(R.id.note_type, 6);
			oldNotelayout.setTag(R.id.note_old, oldNote);
			t.setText(NoteUtil.dateFormat(createTime));

		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// 加载数据
		noteLoaderCallback = new NoteLoaderCallback(contactId);
		// A new callback with the current id is made on each start; initLoader reuses the loader
		// if one with this id still exists.
		getLoaderManager().initLoader(NOTELOADERCALLBACK, null, noteLoaderCallback);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Because the loader is destroyed here, every onStart runs the query again, and sound
		// never keeps playing while the fragment is stopped.
		getLoaderManager().destroyLoader(NOTELOADERCALLBACK);

		// 释放audio资源
		if (MyMediaPlayer.getInstance().isPlaying()) {
			MyMediaPlayer.getInstance().stopSound();
		}
	}

	
	/**
	 * Sums fixed row heights so that the list can sit at full height inside another layout. For
	 * example, with a menu of 48, an item of 60, an image row of 120, an old note present and rows
	 * of type 0, 1 and 2, the height is 48+120+60+120+60=408. Rows are read with moveToNext from
	 * the cursor's current position, which for a fresh cursor is before the first row.
	 */
	private void setListViewHeight(Cursor cursor) {
		Resources resources = getResources();
		int item_height = resources.getDimensionPixelSize(R.dimen.note_item_height);
		int item_height_image = resources.getDimensionPixelSize(R.dimen.note_item_height_image);
		int action_menu_layout_height = resources.getDimensionPixelSize(R.dimen.action_menu_layout_height);
		int height = action_menu_layout_height + (hasOldNote ? (item_height * 2) : item_height);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int type = cursor.getInt(COLUMNINDEX_TYPE);
				if (type == 1)
					height += item_height_image;
				else
					height += item_height;
			}
		}
		ViewGroup.LayoutParams layoutParams = getListView().getLayoutParams();
		layoutParams.height = height;
		getListView().setLayoutParams(layoutParams);
	}

	/**
	 * description: 将音频时长显示为 mm:ss
	 */
	void setTimeLength(TextView timeView, int time) {
		int minute = time / 60;
		int second = time % 60;
		timeView.setText(String.format("%02d:%02d", minute, second));
	}

	/**
	 * description: 跳转添加图片note
	 */
	public void addImageNote() {
		GAUtil.trackEvent(getActivity(), TAG, "add_new_note", "add_image_note", 0L);
		Logger.print(5022);
		showAddImageNoteDialog();
	}

	/**
	 * description: 跳转添加音频note
	 */
	public void addSoundNote() {
		GAUtil.trackEvent(getActivity(), TAG, "add_new_note", "add_voice_note", 0L);
		Logger.print(5021);
		Intent intent = new Intent(getActivity(), AddSoundNoteActivity.class);
		intent.putExtra(CONTACT_ID, contactId);
		startActivity(intent);
	}

	/**
	 * description: 跳转添加文本note
	 */
	public void addTextNote() {
		GAUtil.trackEvent(getActivity(), TAG, "add_new_note", "add_text_note", 0L);
		Logger.print(5020);
		Intent intent = new Intent(getActivity(), AddTextNoteActivity.class);
		intent.putExtra(CONTACT_ID, contactId);
		startActivity(intent);
	}

	/**
	 * Builds each row by hand from the cursor by column index; the row heights it sets must match
	 * those summed in setListViewHeight, or the list will be cut off or leave a gap.
	 */
	class MyCursorAdapter extends SimpleCursorAdapter {
		private int image_height = 0;
		private int item_image_height = 0;
		private int item_other_height = 0;
		private Resources resources = null;
		private int color_black = 0;
		private int color_grey2 = 0;

		public MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			resources = getResources();
			item_image_height = resources.getDimensionPixelSize(R.dimen.note_item_height_image);
			item_other_height = resources.getDimensionPixelSize(R.dimen.note_item_height);
			image_height = resources.getDimensionPixelSize(R.dimen.note_item_image_height);

			color_black = resources.getColor(R.color.color_black);
			color_grey2 = resources.getColor(R.color.color_gray2);
		}

		/**
		 * Returns the note's _id, or -1 when the cursor has no such position; onItemClick and
		 * onItemLongClick pass this id on to the note helpers.
		 */
		@Override
		public long getItemId(int position) {
			Cursor cursor = getCursor();
			if (cursor.moveToPosition(position)) {
				return cursor.getLong(COLUMNINDEX_ID);
			}

			return -1;
		}

		/**
		 * Returns the note type as an Integer instead of the cursor row; onItemClick casts the
		 * result to Integer and acts on it.
		 */
		@Override
		public Object getItem(int position) {
			Cursor cursor = getCursor();
			if (cursor.moveToPosition(position)) {
				return cursor.getInt(COLUMNINDEX_TYPE);
			}
			return -1;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ImageView lin = (ImageView) view.findViewById(R.id.note_item_line);
			TextView text = (TextView) view.findViewById(R.id.note_item_text);
			TextView time = (TextView) view.findViewById(R.id.note_item_time);
			ImageView image = (ImageView) view.findViewById(R.id.note_item_image);
			ImageView alarmclock = (ImageView) view.findViewById(R.id.note_item_alarmClock);
			ImageView play = (ImageView) view.findViewById(R.id.note_item_play);

			// 根据类型设置内容
			int type = cursor.getInt(COLUMNINDEX_TYPE);

			// Image rows (type 1) are taller; every other type uses the standard height.
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			if (type == 1)
				layoutParams.height = item_image_height;
			else
				layoutParams.height = item_other_height;
			view.setLayoutParams(layoutParams);

			switch (type) {
			// Type 0 is a text note whose text is in data1.
			case 0:
				lin.setBackgroundResource(R.drawable.ic_note_edit);
				String content = cursor.getString(COLUMNINDEX_DATA1);
				text.setText(content);
				text.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
				play.setVisibility(View.GONE);
				break;
			// Type 1 is an image: data1 is the full image path and data2 the thumbnail path.
			case 1:
				lin.setBackgroundResource(R.drawable.ic_note_img);
				final String imagePath = cursor.getString(COLUMNINDEX_DATA1);
				final String thumbPath = cursor.getString(COLUMNINDEX_DATA2);

				// 获取thumb
				Bitmap bitmap = CardUtils.loadBitmap(thumbPath);
				// If the thumbnail cannot be loaded, a placeholder is shown while noteResLoader
				// fetches imagePath at image_height. The callback shows either the bitmap or a
				// failure drawable.
				if (bitmap == null) {
					image.setImageResource(R.drawable.note_image_downloading);
					noteResLoader.load(imagePath, image, image_height, new NoteResLoader.ImageLoadCallback() {
						@Override
						public void onLoad(Bitmap bitmap, ImageView image) {
							if (bitmap != null) {
								image.setImageBitmap(bitmap);
							} else {
								image.setImageResource(R.drawable.note_image_download_failed);
							}
						}
					});
				} else {
					image.setImageBitmap(bitmap);
				}
				image.setVisibility(View.VISIBLE);
				text.setVisibility(View.GONE);
				play.setVisibility(View.GONE);
				break;
			// Type 2 is a sound: data1 is the file path and data2 its length in seconds.
			case 2:
				lin.setBackgroundResource(R.drawable.ic_note_audio);
				final String soundPath = cursor.getString(COLUMNINDEX_DATA1);
				final int soundLength = cursor.getInt(COLUMNINDEX_DATA2);

				// Stored on the row so that onItemClick can show the length again after playback
				// ends.
				view.setTag(R.id.note_soundLength, soundLength);
				if (new File(soundPath).exists()) {
					setTimeLength(text, soundLength);
				} else {
					text.setText(R.string.c_note_sound_downloading);
					// The callback checks the file again, because it only reports that loading
					// ended, not whether it worked.
					noteResLoader.load(soundPath, text, new NoteResLoader.SoundLoadCallback() {
						@Override
						public void onLoad(TextView t) {
							File file = new File(soundPath);
							if (file.exists())
								setTimeLength(t, soundLength);
							else
								t.setText(R.string.c_note_sound_download_failed);
						}
					});
				}
				text.setVisibility(View.VISIBLE);
				play.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
				break;
			// Any other type value gets an unknown-type row without an image or play button.
			default:
				lin.setBackgroundResource(R.drawable.note_line_unknow);
				text.setText(R.string.c_note_type_unknow);
				text.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
				play.setVisibility(View.GONE);
				break;
			}

			// 设置时间的内容和颜色
			long created = cursor.getLong(COLUMNINDEX_TIME);
			long alarmTime = cursor.getLong(COLUMNINDEX_ALARMTIME);
			long curTime = System.currentTimeMillis();
			// A future alarm shows a reminder line in black with the clock icon. A past alarm
			// shows its own time in grey, and with no alarm (0 or less) the creation time is
			// shown. For example, alarmTime 0 falls through to created.
			if (alarmTime > curTime) {
				alarmclock.setVisibility(View.VISIBLE);
				time.setText(getString(R.string.c_note_alarmclock_remind, NoteUtil.dateFormat(alarmTime)));
				time.setTextColor(color_black);
			} else {
				alarmclock.setVisibility(View.GONE);
				if (alarmTime > 0)
					time.setText(NoteUtil.dateFormat(alarmTime));
				else
					time.setText(NoteUtil.dateFormat(created));
				time.setTextColor(color_grey2);
			}
		}
	}

	/**
	 * Holds its own contact id so that refreshData can point the query at another contact before
	 * restarting it.
	 */
	class NoteLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		private long contactId;

		public NoteLoaderCallback(long id) {
			this.contactId = id;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// sort_time is the alarm time when one is set and the creation time otherwise, so the
			// newest rows sort first by the same time that bindView displays.
			String[] proj = { "_id", "type", "time", "alarm_time", "data1", "data2",
					"CASE WHEN alarm_time>0 THEN alarm_time ELSE time END AS sort_time" };
			String selection = "contact_id=?";
			String[] selectionArgs = { String.valueOf(contactId) };
			String sortOrder = "sort_time DESC";
			return new CursorLoader(getActivity(), NoteTable.CONTENT_URI, proj, selection, selectionArgs, sortOrder);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// The height is computed before the swap, so the list is resized for the new rows
			// before they are drawn.
			setListViewHeight(data);
			myCursorAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Dropping the cursor here stops the adapter from holding a cursor the loader is about
			// to close.
			myCursorAdapter.swapCursor(null);
		}
	}

	// 显示新建图片的dialog，获取照片信息
	private void showAddImageNoteDialog() {
		// The item order must match the which values handled in the listener: 0 opens the camera
		// and 1 the gallery.
		final String[] items = new String[2];
		items[0] = getString(R.string.label_capture_photo);
		items[1] = getString(R.string.label_pick_photo);
		DialogHelper.Builder builder = new DialogHelper.Builder(getActivity()).setTitle(R.string.c_note_title_add_image);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					GAUtil.trackEvent(getActivity(), TAG, "add_new_image_note", "add_image_note_via_capture", 0L);
					Logger.print(5024);
					// The timestamp makes each capture file name unique; the path is stored in the
					// field because the camera result carries no path.
					captureImagePath = Const.CARD_TMP_FOLDER + String.valueOf(System.currentTimeMillis()) + ".jpg";
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getSafeUri(getActivity(), new File(captureImagePath)));
					startActivityForResult(cameraIntent, REQUESTCODE_CAMERA);

					break;
				case 1:
					GAUtil.trackEvent(getActivity(), TAG, "add_new_image_note", "add_image_note_via_gallery", 0L);
					Logger.print(5137);
					Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
					i.setType("image/*");
					startActivityForResult(i, REQUESTCODE_GALLERY);
					break;
				default:
					break;
				}
			}
		};
		builder.setItems(items, listener);
		builder.create().show();
	}

	// 处理拍照、选图及编辑旧备注的返回结果
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A confirmed old-note edit reloads the footers and the list. Any other OK result is an
		// image: type 1 for the camera, type 2 for the gallery. An unknown request code leaves
		// path null and shows the error toast.
		if (requestCode == REQ_OLDNOTE && resultCode == Activity.RESULT_OK) {
			refreshData(contactId);
		} else if (resultCode == Activity.RESULT_OK) {
			// 跳转添加图片note
			Intent intent = new Intent(getActivity(), AddImageNoteActivity.class);
			intent.putExtra(CONTACT_ID, contactId);
			String path = null;
			int type = 0;
			if (requestCode == REQUESTCODE_CAMERA) {
				path = captureImagePath;
				type = 1;
			} else if (requestCode == REQUESTCODE_GALLERY) {
				type = 2;
				// The gallery returns a content URI, which NoteUtil turns into a file path; that
				// path can be null, which is caught below.
				path = NoteUtil.getImageFilenameFromURI(getActivity(), data.getData());
			}
			if (path == null || !FileFormatUtil.isSupportedFile(path)) {
				Toast.makeText(getActivity(), getString(R.string.c_msg_file_load_error), Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("image_type", type);
				intent.putExtra("image_path", path);
				startActivity(intent);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * long click listener
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Footer rows have id -1; the old-note footer is told apart by its string tag, while note
		// rows have no plain tag.
		final long noteId = parent.getItemIdAtPosition(position);
		final String tag = (String) view.getTag();

		// Playback is stopped before the dialog appears, whichever row was long-clicked.
		if (MyMediaPlayer.getInstance().isPlaying()) {
			MyMediaPlayer.getInstance().stopSound();
		}

		// Footers other than the old note cannot be deleted, but the event is still consumed.
		if (noteId == -1 && !FOOTVIEWNOTE.equals(tag)) {
			return true;
		}

		// 显示对话框
		DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
		builder.setTitle(R.string.c_note_delete_title).setMessage(R.string.c_note_delete)
				.setPositiveButton(R.string.c_card_holder_menu_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GAUtil.trackEvent(getActivity(), TAG, "delete_note", "delete_one_note", 0L);
						Logger.print(5023);

						// The old note lives on the card, not in the note table, so the footer is
						// rebuilt with refreshData after deleting it.
						if (FOOTVIEWNOTE.equals(tag)) {
							CardInfoUtil.deleteOldNoteById(getActivity(), contactId);
							refreshData(contactId);
						} else {
							NoteUtil.deleteNoteById(getActivity(), noteId);
						}
					}
				}).setNegativeButton(R.string.cancle_button, null).create().show();
		return true;
	}

	/*
	 * item click listener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final long noteId = parent.getItemIdAtPosition(position);
		int type = -1;
		// Footer rows have a null item. The old-note footer gets type 6 from its tag, and with no
		// old note the type stays -1 and the click does nothing.
		if (parent.getItemAtPosition(position) == null) {
			if (hasOldNote)
				type = (Integer) view.getTag(R.id.note_type);
		} else {
			type = (Integer) parent.getItemAtPosition(position);
		}

		if (type == 0) {
			GAUtil.trackEvent(getActivity(), TAG, "view_note", "view_text_note", 0L);
			Logger.print(5025);

			// An existing text note opens the same editor as a new one, with type 0 and the note
			// id.
			Intent i = new Intent(getActivity(), AddTextNoteActivity.class);
			i.putExtra("type", 0);
			i.putExtra("noteId", noteId);
			i.putExtra(CONTACT_ID, contactId);
			startActivity(i);
		} else if (type == 6) {
			GAUtil.trackEvent(getActivity(), TAG, "view_note", "view_text_note", 0L);
			Logger.print(5025);

			Intent i = new Intent(getActivity(), AddTextNoteActivity.class);
			i.putExtra("type", 6);
			i.putExtra("oldNote", (String) view.getTag(R.id.note_old));
			i.putExtra(CONTACT_ID, contactId);
			// Started for a result so that a saved edit to the old note reloads the footer in
			// onActivityResult.
			startActivityForResult(i, REQ_OLDNOTE);
		} else if (type == 1) {
			GAUtil.trackEvent(getActivity(), TAG, "view_note", "view_image_note", 0L);
			Logger.print(5026);

			Intent i = new Intent(getActivity(), NoteSlideShowActivity.class);
			i.putExtra("noteId", noteId);
			startActivity(i);
		} else if (type == 2) {
			// A click on another row while a sound plays stops that sound. Since nothing is
			// playing then, the new row starts below. For example, with A playing, a click on B
			// stops A and plays B, and a second click on B stops it.
			if (!view.equals(prePlayView) && MyMediaPlayer.getInstance().isPlaying()) {
				GAUtil.trackEvent(getActivity(), TAG, "view_note", "stop_voice_note", 0L);
				Logger.print(5027);
				MyMediaPlayer.getInstance().stopSound();
			}

			prePlayView = view;
			if (MyMediaPlayer.getInstance().isPlaying()) {
				GAUtil.trackEvent(getActivity(), TAG, "view_note", "stop_voice_note", 0L);
				Logger.print(5027);
				MyMediaPlayer.getInstance().stopSound();
			} else {
				GAUtil.trackEvent(getActivity(), TAG, "view_note", "play_voice_note", 0L);
				Logger.print(5028);
				String playPath = NoteUtil.getSoundById(getActivity(), noteId);
				final ImageView playImage = (ImageView) view.findViewById(R.id.note_item_play);
				final TextView text = (TextView) view.findViewById(R.id.note_item_text);
				// Set in bindView for sound rows; after playback the text shows the length again
				// instead of the playing label.
				final int soundLength = (Integer) view.getTag(R.id.note_soundLength);

				// 播放音频
				MyMediaPlayer.getInstance().playSound(getActivity(), playPath, new MyMediaPlayer.PlaySoundCallback() {
					@Override
					public void onPlay() {
						playImage.setImageResource(R.drawable.ic_stop);
						text.setText(R.string.c_note_sound_playing);
					}

					@Override
					public void onOver() {
						playImage.setImageResource(R.drawable.ic_play);
						setTimeLength(text, soundLength);
					}
				});
			}
		}
	}

	// 创建实例方法
	public static NoteFragment newInstance(long contactId) {
		NoteFragment fragment = new NoteFragment();

		Bundle args = new Bundle();
		args.putLong(CONTACT_ID, contactId);
		fragment.setArguments(args);
		return fragment;
	}
}
