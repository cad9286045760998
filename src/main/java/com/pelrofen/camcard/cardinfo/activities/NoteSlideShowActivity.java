/*
 * Pages through a card's image notes, opening at the requested one. onCreate looks up which card
 * the note belongs to, lists that card's notes of type 1 in display order into mNoteIds, and hands
 * the list to a ViewPager. ImagePagerAdapter builds one image view per id on demand and drops it
 * when the pager lets it go.
 */
package com.pelrofen.camcard.cardinfo.activities;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardinfo.data.NoteTable;
import com.pelrofen.util.NoteUtil;
import com.pelrofen.view.CustomImageView;

import java.util.ArrayList;

/**
 * Shows the image notes of a card full screen, one page each, starting at the note "noteId". The
 * pages follow the note list's order (alarm time, else creation time, newest first).
 */
public class NoteSlideShowActivity extends ActionBarActivity {

    private final ArrayList<Long> mNoteIds = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tablets the window is shown as a dialog.
        if (CardUtils.isTabletDevice(NoteSlideShowActivity.this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.activity_note_slideshow);
        getSupportActionBar().setTitle(getString(R.string.c_note_slideshow_title));

        long noteId = getIntent().getLongExtra("noteId", -1);
        long contactId = -1;
        // With no row for the id, contactId stays -1 and the next query lists nothing.
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(NoteTable.CONTENT_URI, noteId),
                new String[] { "contact_id" }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                contactId = c.getLong(0);
            }
            c.close();
        }
        // A note with alarm_time 0 and time 500 sorts at 500; one with alarm_time 800 sorts at 800
        // and comes before it.
        c = getContentResolver().query(NoteTable.CONTENT_URI,
                new String[] { "_id", "CASE WHEN alarm_time>0 THEN alarm_time ELSE time END AS sort_time" },
                "contact_id=? AND type=1", new String[] { String.valueOf(contactId) }, "sort_time DESC");
        if (c != null) {
            while (c.moveToNext()) {
                mNoteIds.add(c.getLong(0));
            }
            c.close();
        }
        // The note itself is shown even when the card's notes could not be listed.
        if (!mNoteIds.contains(noteId)) {
            // Put first, so for a missing id the pager opens on page 0.
            mNoteIds.add(0, noteId);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.note_slideshow_pager);
        pager.setAdapter(new ImagePagerAdapter());
        // indexOf always finds noteId here because it was added above if absent.
        pager.setCurrentItem(mNoteIds.indexOf(noteId));
    }

    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mNoteIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CustomImageView image = new CustomImageView(NoteSlideShowActivity.this);
            // The bitmap is loaded when the page is built, not in advance.
            Bitmap bitmap = NoteUtil.getImageById(NoteSlideShowActivity.this, mNoteIds.get(position));
            if (bitmap != null) {
                image.setBitmap(bitmap);
            } else {
                image.setImageResource(R.drawable.note_image_download_failed);
                Toast.makeText(NoteSlideShowActivity.this, R.string.c_note_image_toast_loadfailed,
                        Toast.LENGTH_SHORT).show();
            }
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added.
            container.removeView((View) object);
        }
    }
}
