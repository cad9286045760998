/*
 * Shows a stored card's image and, when the card row carries a hyper-card id, an embedded
 * MultimediaViewFragment below it. onActivityCreated reads the arguments written by newInstance
 * and, for a positive card id, starts two cursor loaders: one reads the card's content rows and
 * feeds loadCardInfo with an image path and rotation, the other reads hypercard_id and
 * hypercard_updated and decides whether to hide, create or refresh the child fragment. When the
 * hyper-card data file is not on disk, QueryNeedShow checks or queries it off the main thread and
 * a callback then shows the child. freshData re-points both loaders at another card, and a tap on
 * the image opens CardSlideShowActivity with the stored position, search and category values.
 */
package com.pelrofen.camcard.cardinfo.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardholder.CardSlideShowActivity;
import com.pelrofen.camcard.mycard.view.MultimediaViewFragment;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.util.CardInfoUtil;
import com.pelrofen.util.GAUtil;

import java.io.File;

public class CardInfoImageFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "CardInfoImageFragment";

    /**
     * Loader ids on this fragment's LoaderManager. They must differ so that initLoader,
     * restartLoader and destroyLoader each address one query.
     */
    private static final int LOADER_CARD_IMAGE = 0;
    private static final int LOADER_CARD_STATE = 1;
    private ImageView mCardImageView = null;
    /**
     * Owned by this fragment: it is recycled before a new decode in loadCardInfo and again in
     * onDestroy, so no other holder may keep drawing it.
     */
    private Bitmap mImageViewBitmap = null;
    LinearLayout arLayout;
    private MultimediaViewFragment mMultimediaViewFragment = null;

    /**
     * -1 marks "no card"; loaders are started or restarted only when the id is greater than zero.
     */
    private long mCardId = -1l;
    private int mPos = -1;
    private String mSearch = null;
    private String mOrder = null;

    private long mGid = -1l;

    /**
     * Used when the argument is absent; it is only forwarded to the slideshow as EXTRA_LABEL_FROM.
     */
    private int mLableFrom = 11;
    /**
     * Compared with the loaded hypercard_id: a matching id skips the hyper-card setup unless
     * hypercard_updated is 2.
     */
    private String mPreHyerId = "prehyper";

    /**
     * Both callback objects are kept so freshData can hand the same instances to restartLoader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCardImageLoaderCallbacks = null;
    private LoaderManager.LoaderCallbacks<Cursor> mCardStateCallBackers = null;


    /**
     * Loaders start here rather than in onCreate because their CursorLoaders are built with
     * getActivity(). The keys read must match those written by newInstance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            mCardId = data.getLong("contact_id", -1);
            mPos = data.getInt("viewcard.cardPosition", -1);
            mSearch = data.getString("viewcard.search.expression");
            mOrder = data.getString("viewcard.categoryIdOrderType");
            mGid = data.getLong("viewcard.categoryId", -1l);

            mLableFrom = data.getInt("EXTRA_LABEL_FROM", 11);

            if (mCardId > 0) {
                initCardDetailLoader();
                initCardStateLoader();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_cardinfo_image, null);
        mCardImageView = (ImageView) view.findViewById(R.id.img_cardinfo_image);
        arLayout = (LinearLayout) view.findViewById(R.id.card_info_ar_layout);
        mCardImageView.setOnClickListener(this);

        // Tablets give the hyper-card area a fixed width from card_image_width. Phones size it
        // later, when the state loader delivers a row.
        if (CardUtils.isTabletDevice(getActivity())) {

            int w = getResources().getDimensionPixelSize(
                    R.dimen.card_image_width);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    w, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = getResources().getDimensionPixelSize(
                    R.dimen.window_padding);
            arLayout.setLayoutParams(params);

        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is enabled only on non-tablet devices.
        super.onCreate(savedInstanceState);
        if (!CardUtils.isTabletDevice(getActivity())) {
            setHasOptionsMenu(true);

        }
    }

    @Override
    public void onDestroy() {
        // Destroying both loaders stops further cursor deliveries into views of a fragment that is
        // going away; the bitmap is then recycled and released.
        super.onDestroy();
        getLoaderManager().destroyLoader(LOADER_CARD_IMAGE);
        getLoaderManager().destroyLoader(LOADER_CARD_STATE);
        if (mImageViewBitmap != null) {
            mImageViewBitmap.recycle();
            mImageViewBitmap = null;
        }
    }

    /**
     * 设置搜索参数
     * 
     * @param pos
     * @param search
     * @param order
     * @param gid
     */
    public void setSerachData(int pos, String search, String order, long gid) {
        // Only updates the values handed to the slideshow on click. Nothing is reloaded, unlike
        // freshData.
        mPos = pos;
        mSearch = search;
        mOrder = order;
        mGid = gid;
    }


    /**
     * Packs every value into the arguments Bundle so it survives re-creation. onActivityCreated
     * and onClick use the same key strings.
     */
    public static CardInfoImageFragment newInstance(long cardid, int pos, String search,
            String order, long gid, int from) {
        CardInfoImageFragment fragment = new CardInfoImageFragment();
        Bundle args = new Bundle();
        args.putLong("contact_id", cardid);
        args.putInt("viewcard.cardPosition", pos);
        args.putString("viewcard.search.expression", search);
        args.putString("viewcard.categoryIdOrderType", order);
        args.putLong("viewcard.categoryId", gid);
        args.putInt("EXTRA_LABEL_FROM", from);
        fragment.setArguments(args);
        return fragment;
    }

    private void initCardStateLoader() {
        mCardStateCallBackers = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
                final Uri uri = CardContacts.CardTable.CONTENT_URI;
                final String[] projects = new String[] {
                        "_id", "hypercard_id", "hypercard_updated"
                };
                // The numeric id is concatenated straight into the selection, so no selection
                // arguments are needed.
                String selection = "_id" + "=" + mCardId;
                CursorLoader loader = new CursorLoader(getActivity(), uri, projects, selection,
                        null, null);
                // With a 500 ms throttle, rapid changes to the card table are merged into at most
                // one delivery per interval.
                loader.setUpdateThrottle(500l);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Only the first row counts. An empty or null cursor leaves the hyper-card area as
                // it was.
                if (cursor != null && cursor.moveToFirst()) {
                    String hyerId = cursor.getString(1);
                    int update = cursor.getInt(2);

                    CardUtils.debug(TAG, "hyerId:" + hyerId);

                    // && binds tighter than ||, so update == 2 enters the block even for a null id
                    // or one equal to mPreHyerId. Example: id "prehyper" with update 0 is skipped;
                    // a null id with update 2 is handled.
                    if (hyerId != null && !mPreHyerId.equals(hyerId)
                            || update == 2) {
                        boolean isShowMycard = false;
                        // This special id switches to my-card mode and passes a null id to the
                        // child fragment.
                        if ("mycard_5d_id".equals(hyerId)) {
                            isShowMycard = true;
                            hyerId = null;
                        }

                        // On phones the area spans the screen minus padding on both sides. For
                        // example, 1080 px with a 32 px padding gives 1016 px.
                        if (!CardUtils.isTabletDevice(getActivity())) {
                            DisplayMetrics dm = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int screenWidth = dm.widthPixels;
                            int windowPadding = getResources().getDimensionPixelOffset(
                                    R.dimen.window_padding);
                            int w = screenWidth - 2 * windowPadding;
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            params.topMargin = getResources().getDimensionPixelSize(
                                    R.dimen.window_padding);
                            params.leftMargin = getResources().getDimensionPixelSize(
                                    R.dimen.window_padding);
                            params.rightMargin = getResources().getDimensionPixelSize(
                                    R.dimen.window_padding);
                            arLayout.setLayoutParams(params);
                        }

                        arLayout.setVisibility(View.VISIBLE);
                        // A final copy is needed so the anonymous listener below can capture the
                        // id.
                        final String hyperId = hyerId;
                        // A missing local data file outside my-card mode hides the area until the
                        // background check succeeds. If it fails, the area stays hidden.
                        if (!new File(Const.DIR_HYPER_CARDS + hyperId + ".dat").exists() && !isShowMycard) {
                            arLayout.setVisibility(View.GONE);
                            new QueryNeedShow(new OnQueryHyperListener() {

                                @Override
                                public void onLoaded() {
                                    // The user may have left the card while the query ran.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    arLayout.setVisibility(View.VISIBLE);
                                    // The first success creates the child and puts it in
                                    // card_info_ar_layout; later ones refresh the existing child
                                    // in place. commitAllowingStateLoss lets the commit go through
                                    // even after state has been saved.
                                    if (mMultimediaViewFragment == null) {
                                        mMultimediaViewFragment = MultimediaViewFragment
                                                .newInstance(
                                                        1,
                                                        null, hyperId, mCardId, true);
                                        getChildFragmentManager().beginTransaction()
                                                .replace(R.id.card_info_ar_layout,
                                                        mMultimediaViewFragment)
                                                .commitAllowingStateLoss();
                                    } else {
                                        mMultimediaViewFragment.refreshData(
                                                1,
                                                null, hyperId, mCardId, true);
                                    }

                                }
                            }).execute(hyperId);
                        } else if (mMultimediaViewFragment == null) {
                            // Reached when the data file exists or in my-card mode, and no child
                            // exists yet.
                            CardUtils.debug(TAG, "hyerIdd:" + hyperId);
                            mMultimediaViewFragment = MultimediaViewFragment.newInstance(
                                    1, null, hyperId,
                                    mCardId, true);
                            getChildFragmentManager().beginTransaction()
                                    .replace(R.id.card_info_ar_layout, mMultimediaViewFragment)
                                    .commitAllowingStateLoss();
                        } else {
                            // The child already exists, so it is refreshed with the new id rather
                            // than replaced.
                            mMultimediaViewFragment.refreshData(
                                    1, null, hyperId,
                                    mCardId, true);
                        }
                    } else if (hyerId == null) {// 没有hyerId
                        // A null id with update other than 2 means there is nothing to show.
                        arLayout.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        };
        // initLoader reuses a loader already registered under this id instead of creating a second
        // one.
        getLoaderManager().initLoader(LOADER_CARD_STATE, null, mCardStateCallBackers);
    }

    private void initCardDetailLoader() {
        mCardImageLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                final String[] projection = new String[] {
                        "content_mimetype", "data1",
                        "data4", "data6",
                        "is_primary",
                };

                // Restricts the query to this card's content rows whose content_mimetype is 12.
                // data1 holds the image path and data4 the rotation used by loadCardInfo.
                String selection = "contact_id" + "=" + mCardId + " AND "
                        + "content_mimetype" + "="
                        + 12;
                CursorLoader loader = new CursorLoader(getActivity(),
                        CardContacts.CardContent.CONTENT_URI, projection, selection, null, null);
                // Coalesces change notifications the same way as the state loader.
                loader.setUpdateThrottle(500l);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                loadCardInfo(cursor);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        };
        getLoaderManager().initLoader(LOADER_CARD_IMAGE, null, mCardImageLoaderCallbacks);
    }

    /**
     * Decodes the image path from the first row with its rotation and sizes the ImageView to keep
     * the bitmap's aspect within a width limit. When there is no path or the decode fails, it
     * shows a waiting placeholder and asks CardInfoUtil to produce the image.
     */
    private void loadCardInfo(Cursor cursor) {
        int idxMineType;
        int idxData1;
        if (cursor != null) {
            idxMineType = cursor.getColumnIndex("content_mimetype");
            idxData1 = cursor.getColumnIndex("data1");
            // Only the first matching row is used.
            if (cursor.moveToFirst()) {
                String data1 = cursor.getString(idxData1);
                // The previous bitmap is released before decoding, so a failed decode leaves the
                // field null and the placeholder path below runs.
                if (mImageViewBitmap != null) {
                    mImageViewBitmap.recycle();
                    mImageViewBitmap = null;
                }
                // An empty or null path skips decoding and goes straight to the placeholder.
                if (!TextUtils.isEmpty(data1)) {
                    int rotate = cursor.getInt(cursor
                            .getColumnIndex("data4"));
                    try {
                        String path = data1;
                        int maxWidth;
                        // Tablets take their limit from card_image_width; phones use the screen
                        // width minus padding.
                        if (CardUtils.isTabletDevice(getActivity())) {
                            int maxRatio = getResources()
                                    .getDimensionPixelSize(R.dimen.card_image_width);
                            mImageViewBitmap = CardUtils
                                    .loadBitmap(path, new BitmapFactory.Options(), rotate);
                            maxWidth = maxRatio;

                            BitmapFactory.Options opt = new BitmapFactory.Options();

                            mImageViewBitmap = CardUtils.loadBitmap(path,opt, rotate);
                            int h = mImageViewBitmap.getHeight();
                            int w = mImageViewBitmap.getWidth();
                            LinearLayout.LayoutParams params = null;
                            // Wider-than-tall images get the full limit as width and a
                            // proportional height. Example: limit 600 and a 1000x600 bitmap give
                            // 600x360.
                            if (w > h) {
                                float ww = ((float) (maxRatio * h)) / ((float) w);
                                int hh = (int) ww;
                                params = new LinearLayout.LayoutParams(maxWidth, hh);
                            } else {
                                // Otherwise the width is limit*w/h and the height parameter is the
                                // limit. Example: limit 600 and a 600x1000 bitmap give 360 wide
                                // and 600 tall.
                                float hh = (float) (maxRatio * w) / h;
                                int www = (int) hh;
                                params = new LinearLayout.LayoutParams(www, maxWidth);
                            }
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            params.topMargin = getResources().getDimensionPixelSize(
                                    R.dimen.window_padding);
                            params.bottomMargin = getResources().getDimensionPixelSize(
                                    R.dimen.window_padding);
                            mCardImageView.setLayoutParams(params);
                        } else {
                            DisplayMetrics dm = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int screenWidth = dm.widthPixels;
                            int windowPadding = getResources().getDimensionPixelOffset(
                                    R.dimen.window_padding);
                            // The same phone limit as the hyper-card area, e.g. 1080 - 2*32 = 1016
                            // px.
                            maxWidth = screenWidth - 2 * windowPadding;
                            
                            BitmapFactory.Options opt = new BitmapFactory.Options();

                            mImageViewBitmap = CardUtils.loadBitmap(path, opt, rotate);
                            
                            int h = mImageViewBitmap.getHeight();
                            int w = mImageViewBitmap.getWidth();
                            LinearLayout.LayoutParams params = null;
                            if (w > h) {
                                // The float result is truncated toward zero. Example:
                                // 1016*600/1000 = 609.6 gives a height of 609.
                                float ww = ((float) (maxWidth * h)) / ((float) w);
                                int hh = (int) ww;
                                params = new LinearLayout.LayoutParams(maxWidth, hh);
                            } else {
                                float hh = (float) (maxWidth * w) / h;
                                int www = (int) hh;
                                params = new LinearLayout.LayoutParams(www, maxWidth);
                            }
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            params.topMargin = getResources().getDimensionPixelSize(
                                    R.dimen.window_padding);
                            params.bottomMargin = getResources().getDimensionPixelSize(
                                    R.dimen.window_padding);

                            params.leftMargin = getResources().getDimensionPixelSize(
                                    R.dimen.window_padding);
                            params.rightMargin = getResources().getDimensionPixelSize(
                                    R.dimen.window_padding);

                            mCardImageView.setLayoutParams(params);
                            CardUtils.info(TAG, "mImageViewBitmap=" + mImageViewBitmap);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CardUtils.debug(TAG, "LoadImage" + " Exception " + e);
                    }
                }
                // The placeholder is shown until CardInfoUtil is asked to generate or download the
                // file named in data1. A later content change reaches this method again through
                // the loader.
                if (mImageViewBitmap == null) {

                    mImageViewBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.hint_waiting_large);

                    String fileName = CardUtils.parseFileName(data1);
                    CardInfoUtil.requestGenerateImageOrDownloadImage(getActivity(), fileName,
                            mCardId, false);
                }
                mCardImageView.setImageBitmap(mImageViewBitmap);
            }
        }
    }

    /**
     * Replaces the card and navigation values. For a positive id it restarts both loaders so their
     * queries are rebuilt with the new mCardId; mLableFrom is kept.
     */
    public void freshData(long cardid, int pos, String search, String order, long gid) {
        mCardId = cardid;
        mPos = pos;
        mSearch = search;
        mOrder = order;
        mGid = gid;

        if (mCardId > 0) {
            getLoaderManager().restartLoader(LOADER_CARD_IMAGE, null, mCardImageLoaderCallbacks);
            getLoaderManager().restartLoader(LOADER_CARD_STATE, null, mCardStateCallBackers);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The image is the only view registered with this listener, but the id is checked anyway.
        if (id == R.id.img_cardinfo_image) {
            GAUtil.trackEvent(getActivity(), TAG, "view_card_image", "", 0);
            Logger.print(5019);
            Intent slideIntent = new Intent(getActivity(), CardSlideShowActivity.class);
            CardUtils.debug(TAG, "mPos=" + mPos);
            slideIntent.putExtra("viewcard.categoryId", mGid);
            slideIntent.putExtra("viewcard.cardPosition", mPos);
            slideIntent.putExtra("contact_id", mCardId);
            slideIntent.putExtra("viewcard.categoryIdOrderType", mOrder);
            slideIntent.putExtra("viewcard.search.expression", mSearch);
            slideIntent.putExtra("EXTRA_LABEL_FROM", mLableFrom);
            // Started through the host activity with request code 10, so the result goes to the
            // activity's onActivityResult, not to this fragment.
            getActivity().startActivityForResult(slideIntent, 10);
        }
    }

    /**
     * Callback run on the main thread once QueryNeedShow finds the hyper-card available.
     */
    public interface OnQueryHyperListener {
        void onLoaded();
    }

    /**
     * Inner class, so it holds a reference to the fragment. It reports true when the local data
     * file exists or when queryHyperCard returns 0.
     */
    class QueryNeedShow extends AsyncTask<String, Integer, Boolean> {
        String mHyperId = null;
        OnQueryHyperListener mOnQueryHyperListener = null;

        public QueryNeedShow(OnQueryHyperListener onQueryHyperListener) {
            mOnQueryHyperListener = onQueryHyperListener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String hyperId = params[0];
            mHyperId = hyperId;
            // Builds the same path as the check in the state loader; the file may have appeared
            // since that check.
            File hyperFile = new File(Const.DIR_HYPER_CARDS + hyperId + ".dat");
            if(hyperFile.exists()){
                return true;
            }else {
                try {
                    // Passes the current time in whole seconds and the flag 0x1. A
                    // TianShuException is logged and ends in false.
                    int re = TianShuAPI.queryHyperCard(hyperId, System.currentTimeMillis() / 1000, null, 0x1);
                    if (re == 0) {
                        return true;
                    }
                } catch (TianShuException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            CardUtils.info(TAG, "result===" + result);
            // Runs on the main thread. On false the listener is not called, so the hyper-card area
            // stays hidden.
            if (result) {
                if (mOnQueryHyperListener != null) {
                    mOnQueryHyperListener.onLoaded();
                }
            }
            super.onPostExecute(result);
        }
    }
}
