/*
 * Shows the background images packed in the assets folder template_bg in a two-column grid and
 * lets the user pick one. The picked asset is copied through ISEncryptFile.FileOutputStream to a
 * target file, and CropImageActivity is then started on that file with the requested output size.
 * When the crop returns OK, its result intent is passed back to this activity's caller and the
 * activity finishes. The launching intent supplies the target path and size; if no path is given,
 * a timestamped .jpg under Const.DIR_TEMPLATE_TMP is used.
 */
package com.pelrofen.camcard.mycard;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CropImageActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageGalleryActivity extends ActionBarActivity implements AdapterView.OnItemClickListener
{
	/**
	 * These are the intent extra keys read in onCreate: TARGET_FILE is where the copy is written,
	 * and the two size keys are also passed on to the crop screen.
	 */
	public static final String TARGET_FILE = "GalleryFragment.target_file";
	public static final String EXTRA_OUTPUT_WIDTH = "outputW";
	public static final String EXTRA_OUTPUT_HEIGHT = "outputH";
    
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(CardUtils.isTabletDevice(this)){
			wrapDialog(getWindow());
		}
		GridView view = new GridView(this);
		setContentView(view);
		ImageAdapter adapter = new ImageAdapter(this);
		view.setAdapter(adapter);
		view.setNumColumns(2);
		view.setOnItemClickListener(this);
		Intent i = getIntent();
		outPath = i.getStringExtra(TARGET_FILE);
		// When the size extras are absent, -1 is stored and is passed on unchanged to
		// CropImageActivity.
		width = i.getIntExtra(EXTRA_OUTPUT_WIDTH, -1);
		height = i.getIntExtra(EXTRA_OUTPUT_HEIGHT, -1);
		Logger.print(4700);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // The generated path is stored in the field, so later taps reuse the same file and
	    // overwrite it.
	    if(outPath == null){
	    	outPath = new StringBuilder(Const.DIR_TEMPLATE_TMP).append(System.currentTimeMillis()).append(".jpg").toString();
	    }
		// The crop screen is opened only after copy returns true; if it fails, the user stays on
		// the grid.
		if(!copy(parent.getItemAtPosition(position).toString(), outPath)){
			return;
		}
		
		Intent intent = new Intent(this, CropImageActivity.class);
		Uri uri = Uri.fromFile(new File(outPath));
		intent.setData(uri);
		// The same file URI is passed both as the input data and as the MediaStore.EXTRA_OUTPUT
		// target.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra(EXTRA_OUTPUT_WIDTH, width);
		intent.putExtra(EXTRA_OUTPUT_HEIGHT, height);
		startActivityForResult(intent, CROP);
	}
	
	/**
	 * onActivityResult does not check this request code, so any OK result finishes the activity.
	 */
	int CROP = 100;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		CardUtils.error("", resultCode+" resultCode,"+data);
		if(resultCode == RESULT_OK){
			// The crop screen's result intent is passed back as is to whoever started this
			// activity.
			setResult(RESULT_OK, data);
			finish();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
			
	}
	
	String outPath;
	int width;
	int height;
	/**
	 * Copies assets/template_bg/name to outPath in chunks of 1024 bytes. It returns false on any
	 * exception, for example a missing asset or a path that cannot be written. After a successful
	 * run both streams are closed and set to null, so the finally block closes only streams left
	 * open by a failure, and it ignores errors while closing them.
	 */
	boolean copy(String name, String outPath)
	{
		InputStream is = null;
		ISEncryptFile.FileOutputStream os = null;
		try
		{
			AssetManager am = getAssets();
			is = am.open("template_bg/"+name);
			
			os = new ISEncryptFile.FileOutputStream(outPath);
			byte buff[] = new byte[1024];
			int len;
			while((len=is.read(buff))!=-1)
			{
				os.write(buff, 0, len);
			}
			is.close();
			is = null;
			os.close();
			os = null;
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try { if(is != null) is.close(); } catch(Exception e) { }
			try { if(os != null) os.close(); } catch(Exception e) { }
		}
	}
	
	/**
	 * Decodes the asset with inSampleSize 4, which gives a quarter of its width and height, so a
	 * 400x400 image becomes 100x100. It returns null if opening or decoding fails.
	 */
	Bitmap load(String name)
	{
		try
		{
			AssetManager am = getAssets();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 4;
			// This file URL is used only for the debug log; the asset is read through the
			// AssetManager.
			String path = "file:///android_asset/template_bg/"+name;
			CardUtils.debug("ImageGalley", "bg path="+path);
			InputStream is = am.open("template_bg/"+name);
			try
			{
				return BitmapFactory.decodeStream(is, null, opts);
			}
			finally
			{
				is.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	class ImageAdapter extends BaseAdapter
	{
		Context context;
		/**
		 * These two default names are replaced by the listing of the asset folder. If listing
		 * throws, the defaults stay and are what the grid shows.
		 */
		String IMAGES[] = new String[]{"image1.png", "image2.png",};

		public ImageAdapter(Context context) {
			super();
			this.context = context;
			
			AssetManager am = getAssets();
			try
			{
				// list returns bare file names; getItem hands them on, and copy and load add the
				// template_bg/ prefix themselves.
				IMAGES=am.list("template_bg");
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				CardUtils.debug("ImageGalley", "list template_bg failed!");
			}
		}

		@Override
		public int getCount() {
			return  IMAGES.length;
		}

		@Override
		public Object getItem(int position) {
			return IMAGES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
			{
				ImageView iv = new ImageView(context);
				iv.setBackgroundResource(R.drawable.ic_bg_avatar_frame);
				convertView = iv;
			}
			((ImageView)convertView).setImageBitmap(load(IMAGES[position]));
			return convertView;
		}
	}
}
