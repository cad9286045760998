/*
 * Turns a sorted cursor of cards into list rows and supplies sections for the list's fast
 * scroller. Each row shows a name, company, job title, a thumbnail or avatar, and an optional
 * section header. swapCursor builds an AlphabetIndexer over a sorted pinyin column when the list
 * is sorted by name or company, and the three SectionIndexer methods delegate to it. bindView
 * decides whether to show a header by comparing the row's index key with the key of the previous
 * row. In normal mode the row text arrives asynchronously through ViewHolderLoader; in search mode
 * it comes from a query for each card plus a highlighted match snippet. The sort fields and the
 * search mode and text must be set before a cursor is swapped in or rows are bound, because they
 * decide which indexer is built and which columns are read.
 */
package com.pelrofen.camcard.main.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.main.ImageLocalLoader;
import com.pelrofen.camcard.main.ViewHolderLoader;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.util.KoPyUtil;
import com.pelrofen.view.RoundRectImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * A cursor adapter that is also a SectionIndexer. Its section data is valid only for the cursor
 * last passed to swapCursor.
 */
public class IndexAdapter extends SimpleCursorAdapter implements SectionIndexer{

    /**
     * Chooses between queryData_search and queryData in initCardData, and selects the search
     * branch in fillData.
     */
    private boolean mIsSearchMode = false;
    private static final String TAG = "IndexAdapter";
    /**
     * Rebuilt on every swapCursor call. It is null when the cursor is null or the sort type is not
     * name or company; the section methods then return an empty array or -1.
     */
    private AlphabetIndexer mAlphabetIndexer; 
    private IndexMode mMode = IndexMode.Normal;
    /**
     * Starts as 1, which equals TYPE_CREATE_DATE. An mSortOrder of 0 means ascending comparison in
     * MyAlphabetIndexer; any other value reverses it.
     */
    int mSortType = 1;
    int mSortOrder = 0;
    
    private static final int CARD_ID_INDEX = 0;
    public static final int TYPE_TITLE_NAME = 0;
    public static final int TYPE_CREATE_DATE = 1;
    public static final int TYPE_COMPANY_NAME = 2;
    /**
     * Cursor column that holds the creation time. bindView reads it for date headers and queryData
     * reads it into the data array.
     */
    private static final int CREATE_INDEX = 1;
    private static final int HEAD_INDEX = 9;
    /**
     * Positions within the five-column projection of getCardInfoCursor; TYPE_INDEX_SEARCH (4) is
     * the content_mimetype column.
     */
    private static final int HEAD_INDEX_SEARCH = 0;
    private static final int DISPLAY_NAME_INDEX_SEARCH = 0;
    private static final int JOBTITLE_INDEX_SEARCH = 1;
    private static final int COMPANY_INDEX_SEARCH = 2;
    private static final int THUMB_INDEX_SEARCH = 3;
    private static final int TYPE_INDEX_SEARCH = 4;
    
    /**
     * Slots of the seven-element String array built by queryData or queryData_search and consumed
     * by fillData.
     */
    private final int CARD_DATA_INDEX_HEAD = 0;
    private final int CARD_DATA_INDEX_THUMB = 1;
    private final int CARD_DATA_INDEX_NAME = 2;
    private final int CARD_DATA_INDEX_JOBTITLE = 3;
    private final int CARD_DATA_INDEX_COMPANY = 4;
    private final int CARD_DATA_INDEX_CREATETIME = 5;
    private final int CARD_DATA_INDEX_LAST_MIDIFIED_TIME = 6;
    /**
     * Column positions in the list cursor. COMMON_CONTENT_INDEX, CONTENT_TYPE_INDEX and
     * CONTENT_SUBTYPE_INDEX are read by setSearchHilight.
     */
    public static final int POSTCODE_INDEX = 11;
    public static final int COMPANY_TYPE_INDEX = 4;
    private static final int THUMB_INDEX = 8;
    public static final int DEPARTMENT_INDEX = 9;
    public static final int COMMON_CONTENT_INDEX = 6;
    public static final int TITLE_INDEX = 7;
    private static final int LAST_MODIFIED_TIME = 11;
    public static final int CONTENT_TYPE_INDEX = 10;
    public static final int CONTENT_SUBTYPE_INDEX = 12;
    /**
     * Maps content type codes 1 to 11 to the label resources that setSearchHilight puts before a
     * matched value; SUBTYPE_HASH_MAP does the same for phone subtypes 1 to 4.
     */
    public static final HashMap <Integer, Integer>TYPE_HASH_MAP = new HashMap <Integer, Integer>();
    public static final HashMap <Integer, Integer>SUBTYPE_HASH_MAP = new HashMap <Integer, Integer>();

    static{
        TYPE_HASH_MAP.put(1, R.string.name);
        TYPE_HASH_MAP.put(9, R.string.othername);
        TYPE_HASH_MAP.put(2, R.string.hometel);
        TYPE_HASH_MAP.put(10, R.string.label_sns);
        TYPE_HASH_MAP.put(11, R.string.label_event_day);
        TYPE_HASH_MAP.put(5, R.string.email);
        TYPE_HASH_MAP.put(8, R.string.note);
        TYPE_HASH_MAP.put(6, R.string.im);
        TYPE_HASH_MAP.put(7, R.string.web);
        TYPE_HASH_MAP .put(3, R.string.address);
        TYPE_HASH_MAP .put(4, R.string.company);

        SUBTYPE_HASH_MAP.put(1, R.string.hometel);
        SUBTYPE_HASH_MAP.put(2, R.string.mobile);
        SUBTYPE_HASH_MAP .put(3, R.string.worktel);
        SUBTYPE_HASH_MAP .put(4, R.string.fax);
    }

    private Context mContext;
    private String mSearchText;
    ImageLocalLoader mImageLocalLoader; 
    /**
     * Loads the name, company and title for non-search rows and hands the ViewHolder back to the
     * callback.
     */
    ViewHolderLoader viewHolderLoader;
    /**
     * When set, its alphabet replaces getDefaultAlphabet in swapCursor.
     */
    private AlphabetListener mAlphabetListener;
    
    /**
     * Attached as the click listener of the avatar or thumbnail view in fillData; the view's tag
     * holds the card id.
     */
    ItemImageListener imageListener;
    /**
     * Both loaders are obtained through getInstance with the given handler.
     * FLAG_REGISTER_CONTENT_OBSERVER makes the adapter react to content changes on its cursor.
     */
    public IndexAdapter(
            Context context, 
            int layout, 
            Cursor c,
            String[] from,
            int[] to, 
            Handler handler, 
            IndexMode mode,
            AlphabetListener listener){
        super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        mContext = context;
        mImageLocalLoader = ImageLocalLoader.getInstance(handler);
        viewHolderLoader = ViewHolderLoader.getInstance(context.getApplicationContext(), handler);
        mMode = mode;
        mAlphabetListener = listener;
    }
    
    public void setImageListerner(ItemImageListener listener){
        imageListener = listener;
    }
    
    public static interface ItemImageListener extends View.OnClickListener{
        void onClick(View view);
    }
    
    /**
     * Must be called before swapCursor, because swapCursor reads both values to choose the indexer
     * column and alphabet. MyAlphabetIndexer.compare reads mSortOrder each time it runs.
     */
    public void setSortTypeAndOrder(int type, int squ){
        mSortType = type;
        mSortOrder = squ;
    }
    
    /**
     * Reduces a string to a one-character index key. Empty or null input gives "#", and so does
     * any first character below 'A', such as digits, punctuation or a space: "3M" gives "#".
     * Characters that KoPyUtil.isKoChar accepts go through KoPyUtil.getPY. Anything else is
     * upper-cased, so "apple" gives "A".
     */
    public static String getPinyin(String source) {

        if (TextUtils.isEmpty(source)) {
            return "#";
        }
        String py = "";

        char c = source.charAt(0);
        if (c < 'A') { // not English
            py = "#";
        } else if (KoPyUtil.isKoChar(c)) {
            py = KoPyUtil.getPY(c) + "";
        } else {
            py = "" + Character.toUpperCase(c);
        }
        return py;
    }

    /**
     * Treats the string as epoch milliseconds. An unparsable or null string is logged and falls
     * back to 0, so the epoch itself is formatted in the default time zone. With needTime set,
     * minutes are kept ("yyyy-MM-dd HH:mm"); otherwise only the day is kept.
     */
    String getDate(String time, boolean needTime) {
        long time_l = 0;
        try {
            time_l = Long.parseLong(time);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        SimpleDateFormat dateFormat;
        if (needTime) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        return dateFormat.format(new Date(time_l));
    }
    
    /**
     * Name and company sorts group rows by their first-letter key. Any other type groups them by
     * calendar day, so two cards created on the same day share one header.
     */
    String getIndex(String content, int type){
        String index = null;
        if (type == TYPE_TITLE_NAME || type == TYPE_COMPANY_NAME) {
            index = getPinyin(content);
        } else {
            index = getDate(content, false);
        }
        return index;
    }

    
    /**
     * Reuses a cached ViewHolder, fills the row's content, then works out the section header from
     * the previous row. It briefly moves the cursor, so the order of steps matters.
     */
    @Override
    public void bindView(View view, Context context, Cursor c){
        long id = c.getLong(CARD_ID_INDEX);
        // The status columns are found by name, so their position in the projection does not
        // matter.
        int stats = c.getInt(c.getColumnIndex("recognize_state"));
        c.getInt(c.getColumnIndex("hypercard_updated"));
        int clourdTaskDisplay = c.getInt(c.getColumnIndex("cloud_task_display"));

        // Views are recycled, so the background is reset on every bind.
        view.setBackgroundColor(mContext.getResources().getColor(R.color.color_transparent));
        // The holder is stored under the R.id.people_list_row key, so findViewById runs only once
        // for each recycled view; the root view's plain tag is used separately in initCardData.
        ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.people_list_row);
        if(viewHolder == null){
            viewHolder = new ViewHolder();
            viewHolder.root = view;
            viewHolder.header = (TextView) view.findViewById(R.id.header);
            viewHolder.nameText = (TextView) view.findViewById(R.id.nameText);
            viewHolder.tagContentTextView = (TextView) view.findViewById(R.id.tagContentTextView);
            viewHolder.jobTextview = (TextView) view.findViewById(R.id.createdTimeText);
            viewHolder.tagSearchTextView = (TextView) view.findViewById(R.id.searchTagTextView);
            viewHolder.thumbView = (ImageView) view.findViewById(R.id.cardImageView);
            viewHolder.avatarView = (RoundRectImageView) view.findViewById(R.id.cardImageView_avatar);
            viewHolder.headerLayout = view.findViewById(R.id.header_layout);
            view.setTag(R.id.people_list_row, viewHolder);
        } 
        initCardData(id, stats, viewHolder, c);

        initRegStats(id, stats, clourdTaskDisplay, viewHolder);
        // Cursor column used for the header key: 2 for name sort, 4 for company sort, 1 for date
        // sort.
        int index = CARD_DATA_INDEX_NAME;
        if(mSortType == TYPE_TITLE_NAME){
            index = CARD_DATA_INDEX_NAME;
        }else if(mSortType == TYPE_COMPANY_NAME){
            index = CARD_DATA_INDEX_COMPANY;
        }else if(mSortType == TYPE_CREATE_DATE){
            index = CREATE_INDEX;
        }
        if(mSortType == TYPE_TITLE_NAME || mSortType == TYPE_COMPANY_NAME || mSortType == TYPE_CREATE_DATE){
            int position = c.getPosition();
            String content = c.getString(index);
            String curIndex = getIndex(content, mSortType);
            String preIndex = null;
            final boolean diff;
            // show the section header only when the index differs from the previous row
            if (position > 0) {
                // Steps back to read the previous row's key, then moveToNext restores the row
                // being bound. Without the restore, later reads in this bind and the adapter's own
                // position tracking would point at the wrong row. Example: with consecutive rows
                // "Alice" and "Andy", both keys are "A", so Andy's header is hidden.
                c.moveToPrevious();
                String preString = c.getString(index);
                preIndex = getIndex(preString, mSortType);
                if (!preIndex.equals(curIndex)) {
                    diff = true;
                } else {
                    diff = false;
                }
                c.moveToNext();
            } else {
                // The first row always starts a new section.
                diff = true;
            }

            TextView headerView = viewHolder.header;
            if (diff ) {
                if (curIndex != null) {
                    viewHolder.headerLayout.setVisibility(View.VISIBLE);
                    headerView.setText(curIndex);
                }

            } else {
                // Hiding has to be explicit, because a recycled view may still have its header
                // shown from an earlier row.
                viewHolder.headerLayout.setVisibility(View.GONE);
            }
        } else {
            viewHolder.headerLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds the data array from a per-card query in search mode, or from the list cursor
     * otherwise, and then fills the views.
     */
    private void initCardData(long id, int stats, ViewHolder viewHolder, Cursor c) {
        String[] data = null;
        if (mIsSearchMode) {
            data = queryData_search(id, stats);
        } else {
            data = queryData(c, stats);
        }
        // The root view's plain tag becomes true only for status 3004 or 4, and false for every
        // other status.
        Boolean isCorrect = stats == 3004 || stats == 4;
        viewHolder.root.setTag(isCorrect);
        fillData(id, stats, viewHolder, c, data);
    }
    
    /**
     * Sets the row text according to mMode. After that, every mode chooses between avatar and
     * thumbnail: a non-blank head path selects the avatar, otherwise the card thumbnail is used.
     */
    private void fillData(long id, int stats, ViewHolder viewHolder, Cursor c, String[] data) {
        switch (mMode) {
        case Normal:
        case AddMember:
            if (mIsSearchMode) {
                // Writes the fallback label into the data array in place before it is displayed.
                if (TextUtils.isEmpty(data[CARD_DATA_INDEX_NAME])){
                    data[CARD_DATA_INDEX_NAME] = mContext.getString(R.string.no_name_label);
                }
                viewHolder.nameText.setText(data[CARD_DATA_INDEX_NAME]);
                viewHolder.tagContentTextView.setText(data[CARD_DATA_INDEX_COMPANY]);
                viewHolder.tagSearchTextView.setVisibility(View.VISIBLE);
                setSearchHilight(c, viewHolder.tagSearchTextView, viewHolder.jobTextview);
            } else {
                // The load key joins the id and the last-modified time; id 42 with time 1234 gives
                // "42_1234". The key changes whenever the card's modified time changes.
                viewHolderLoader.load(id, viewHolder, id + "_" + data[CARD_DATA_INDEX_LAST_MIDIFIED_TIME], new ViewHolderLoader.ViewHolderLoadCallback() {

                    @Override
                    public void onLoad(ViewHolderLoader.BaseViewHolder baseViewHolder,
                            CardUtils.SimpleCardInfoEntity cardInfo) {
                        // The callback receives the same holder that was passed to load, so the
                        // cast back to ViewHolder holds.
                        ViewHolder viewHolder = (ViewHolder)baseViewHolder;
                        if (mMode == IndexMode.Normal) {
                            //5D
                            int userId = 0;
                            try {
                                String user = cardInfo.multimedia_userId;
                                int multimediaExist = cardInfo.multimedia_exist;
                                int multimediaUpdated = cardInfo.multimedia_update;
                                if (!TextUtils.isEmpty(user)) {
                                    if (multimediaExist == 1) {
                                        userId = 1;
                                        if (multimediaUpdated == 1) {
                                            userId = 2;
                                        }
                                    } else if (multimediaExist == 0) { //删除
                                        userId = 1;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            init5DStats(id, userId, viewHolder);
                        }
                        if (TextUtils.isEmpty(cardInfo.name)) {
                            cardInfo.name = mContext.getString(R.string.no_name_label);
                        }
                        viewHolder.nameText.setText(cardInfo.name);
                        viewHolder.tagContentTextView.setText(cardInfo.company);
                        // The search tag is used only in search mode, so it is hidden here for
                        // recycled views.
                        viewHolder.tagSearchTextView.setVisibility(View.GONE);
                        viewHolder.jobTextview.setText(cardInfo.title);
                    }
                });
            }
            
            break;
        case Fail:
            // Fail mode replaces the name with a fixed failure title and shows the creation time
            // with minutes in the company line.
            int clourdTaskDisplay = c.getInt(c.getColumnIndex("cloud_task_display"));
            viewHolder.nameText.setText(R.string.c_title_fail_card);
            viewHolder.jobTextview.setText("");
            if(clourdTaskDisplay == 1){
                viewHolder.jobTextview.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.jobTextview.setVisibility(View.VISIBLE);
            }
                
            // Slot 5 is CARD_DATA_INDEX_CREATETIME, which queryData fills from the list cursor.
            viewHolder.tagContentTextView.setText(getDate(data[5], true));
            // -1 means no specific message. Only the four listed status codes replace the empty
            // job text.
            int errorStringId = -1;
            switch (stats) {
            case 2012:{
                errorStringId = R.string.c_cardview_message_2012;
                break;
            }
            case 2022:{
                errorStringId = R.string.c_cardview_message_2022;
                break;
            }
            case 2032:{
                errorStringId = R.string.c_cardview_message_2032;
                break;
            }
            case 2033:{
                errorStringId = R.string.c_cardview_message_2033;
                break;
            }
            default:
                break;
            }
            if (errorStringId != -1) {
                String errorString = mContext.getString(errorStringId);
                viewHolder.jobTextview.setText(errorString);
            }
            break;
        default:
            break;
        }
        ImageView thumbView = viewHolder.thumbView;
        ImageView avatarView = viewHolder.avatarView;
        
        if(data[CARD_DATA_INDEX_HEAD] != null && data[CARD_DATA_INDEX_HEAD].trim().length() > 0){
            thumbView.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
            avatarView.setTag(id);
            avatarView.setOnClickListener(imageListener);
            // A placeholder is set before the asynchronous load, so a recycled view does not keep
            // showing the previous card's image.
            avatarView.setImageResource(R.drawable.hints_waiting_small);
            mImageLocalLoader.load(data[CARD_DATA_INDEX_HEAD], avatarView, new ImageLocalLoader.LoadCallback() {
                
                @Override
                public void onLoad(Bitmap bitmap, ImageView imageView) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        // When no bitmap loads, the avatar falls back to a default drawable and
                        // the thumbnail to a no-card drawable.
                        imageView.setImageResource(R.drawable.avatar);
                    }
                }
            });
        }else {
            thumbView.setImageResource(R.drawable.hints_waiting_small);
            thumbView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            thumbView.setTag(id);
            thumbView.setOnClickListener(imageListener);
            mImageLocalLoader.load(data[CARD_DATA_INDEX_THUMB], thumbView, new ImageLocalLoader.LoadCallback() {
                
                @Override
                public void onLoad(Bitmap bitmap, ImageView imageView) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.qr_nocard);
                    }
                }
            });
        }
    }

    /**
     * Picks the text that matched the search and its type label, then highlights the first match.
     * setSearchText must have been given non-null text before search rows are bound.
     */
    private void setSearchHilight(Cursor c, TextView searchTag, TextView infoTextView) {
        // Both stay 0 when either column read throws, and a 0 type leaves the label unchanged.
        int type = 0, type2 = 0;
        try {
            type = c.getInt(CONTENT_TYPE_INDEX);
            type2 = c.getInt(CONTENT_SUBTYPE_INDEX);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String matchContent = c.getString(COMMON_CONTENT_INDEX);
        
        // The match test ignores case. When the common content does not contain the search text,
        // the note column is shown instead, under the label for type 8.
        if (!matchContent.toLowerCase().contains(mSearchText.toLowerCase())) {
            matchContent = c.getString(c.getColumnIndex("note"));
            searchTag.setText(mContext.getString(TYPE_HASH_MAP.get(8)) + ": " );               
        } else {
            // A type outside 1 to 11 sets no label, so the search tag keeps whatever text it had.
            // Type 2 values go through CardUtils.extNumToEXT before display. They are labelled by
            // subtype 1 to 4, or with a generic phone label otherwise.
            if (type != 2) {
                CardUtils.debug(TAG, type + "");
                if (type >= 1 && type <= 11) {
                    searchTag.setText(mContext.getString(TYPE_HASH_MAP.get(type)) + ": ");
                }
            } else {
                String phoneNum = CardUtils.extNumToEXT(matchContent);
                matchContent = phoneNum;
                if (type2 <= 4 && type2 > 0) {
                    searchTag.setText(mContext.getString(SUBTYPE_HASH_MAP.get(type2)) + ": ");
                } else {
                    searchTag.setText(mContext.getString(R.string.label_phone) + ": ");
                }
            }
        }
        
        CardUtils.debug(TAG, "ddebug setSearchHilight matchContent " + matchContent + " mSearchText " + mSearchText);
        if (matchContent != null) {
            SpannableStringBuilder style = new SpannableStringBuilder(matchContent);
            // The highlight covers mSearchText.length() characters from the index
            // CardUtils.getStringFirstMatchIndex returns. If it finds no match, the text is shown
            // without a span. A null matchContent leaves infoTextView unchanged.
            int searchStringIndex = CardUtils.getStringFirstMatchIndex(matchContent, mSearchText);
            if (searchStringIndex >= 0) {
                style.setSpan(new BackgroundColorSpan(mContext.getResources().getColor(R.color.search_highlight_bg)), searchStringIndex, 
                        searchStringIndex + mSearchText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
                infoTextView.setText(style);
            } else {
                infoTextView.setText(matchContent);
            }
        }
    }
    
    /**
     * Reads only head, thumbnail, creation time and last-modified time. The name, job title and
     * company slots stay null, because non-search rows get them from ViewHolderLoader.
     */
    private String[] queryData(Cursor tmpCursor, int stats) {
        String [] data = new String[7];
        if (tmpCursor != null) {
            data[CARD_DATA_INDEX_HEAD] = tmpCursor.getString(HEAD_INDEX);
            data[CARD_DATA_INDEX_THUMB] = tmpCursor.getString(THUMB_INDEX);     
            data[CARD_DATA_INDEX_CREATETIME] = tmpCursor.getString(CREATE_INDEX);
            data[CARD_DATA_INDEX_LAST_MIDIFIED_TIME] = tmpCursor.getString(LAST_MODIFIED_TIME);
            
        }
        return data;
    }
    
    /**
     * Runs one query per card. Type 1 rows set the name, so a later one overwrites an earlier one.
     * Type 4 sets job title and company, type 12 sets the thumbnail and type 15 sets the head
     * image. The cursor is closed before returning.
     */
    private String[] queryData_search(long cardId, int stats) {

        Cursor tmpCursor = getCardInfoCursor(cardId);
        String [] data = new String[7];
        if (tmpCursor != null) {
            
            boolean getCompany = false;
            
            // Rows arrive ordered by content_mimetype and then is_primary descending, so the first
            // type 4 row is the primary company entry.
            while (tmpCursor.moveToNext()) {
                int type = tmpCursor.getInt(TYPE_INDEX_SEARCH);
                switch (type) {
                    case 1:
                        data[CARD_DATA_INDEX_NAME] = tmpCursor.getString(0);
                        break;
                    case 4:
                        // only the first company row is used
                        if (!getCompany) {
                            data[CARD_DATA_INDEX_JOBTITLE] = tmpCursor.getString(1);
                            data[CARD_DATA_INDEX_COMPANY] = tmpCursor.getString(2);
                            getCompany = true;
                        }
                        break;
                    case 12:
                        data[CARD_DATA_INDEX_THUMB] = tmpCursor.getString(3);
                        break;
                    case 15:
                        data[CARD_DATA_INDEX_HEAD] = tmpCursor.getString(0);
                        break;
                }
            }
            tmpCursor.close();
        }
        return data;
    }

    private void initRegStats(long id, int stats, int clourdTaskDisplay, ViewHolder viewHolder) {
    }
    
    private void init5DStats(long id, int hypercardUpdated, ViewHolder viewHolder) {
    }
    
    /**
     * Appends the card id to the person URI and asks for only content types 15, 1, 4 and 12.
     * ContentResolver.query can return null, and the caller checks for that.
     */
    private Cursor getCardInfoCursor(long cardId) {
        Cursor c;
        Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
        // Column order fixes the search-index constants: data1 at 0, data4 at 1, data6 at 2, data5
        // at 3, content_mimetype at 4.
        String[] projection = { "data1", "data4", "data6", "data5", "content_mimetype" };
        c = mContext.getContentResolver().query(
                uri,
                projection,
                "content_mimetype IN (15,1,4,12) ", null, "content_mimetype ASC, is_primary DESC");
        return c;
    }

    /**
     * Affects only rows bound after the call; rows already on screen keep their content until they
     * are rebound.
     */
    public void setSearchMode(boolean isSearchMode) {
        mIsSearchMode = isSearchMode;
    }
    
    public void setSearchText(String key){
    	mSearchText = key;
    }
    
    /**
     * Normal and AddMember share the row text path, but only Normal derives the userId. Fail shows
     * a failure title and an error message for the status.
     */
    public static enum IndexMode{
        Normal,Fail,AddMember
    }
    
    /**
     * Extends BaseViewHolder so that ViewHolderLoader can return it to the load callback.
     */
    public static class ViewHolder extends ViewHolderLoader.BaseViewHolder{
        TextView header;
        TextView nameText;
        TextView tagContentTextView;//公司
        TextView jobTextview;//职位
        TextView tagSearchTextView;
        ImageView thumbView;
        ImageView avatarView;
        View headerLayout;
    }
    
    /**
     * Returns the full section alphabet for name or company sorting, and null for any other sort
     * type. With sort 0 it starts with a space and '#', then A to Z, then further characters; the
     * company alphabet has an extra run of characters. Any other sort value gives the same
     * alphabet reversed.
     */
    public static CharSequence getDefaultAlphabet(int sortType, int sort){
        String alphabet = null;
        if (sortType == TYPE_TITLE_NAME) {
            if (sort == 0) {
                alphabet = " #ABCDEFGHIJKLMNOPQRSTUVWXYZ\u3042\u3044\u3046\u3048\u304a\u304b\u304c\u304d\u304e\u304f\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f\u3060\u3061\u3062\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3092\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143\u3145\u3146\u3147\u3148\u3149\u314a\u314b\u314c\u314d\u314e\u314f";
            } else {
                alphabet = "\u314f\u314e\u314d\u314c\u314b\u314a\u3149\u3148\u3147\u3146\u3145\u3143\u3142\u3141\u3139\u3138\u3137\u3134\u3132\u3131\u3092\u308f\u308d\u308c\u308b\u308a\u3089\u3088\u3086\u3084\u3082\u3081\u3080\u307f\u307e\u307d\u307c\u307b\u307a\u3079\u3078\u3077\u3076\u3075\u3074\u3073\u3072\u3071\u3070\u306f\u306e\u306d\u306c\u306b\u306a\u3069\u3068\u3067\u3066\u3065\u3064\u3062\u3061\u3060\u305f\u305e\u305d\u305c\u305b\u305a\u3059\u3058\u3057\u3056\u3055\u3054\u3053\u3052\u3051\u3050\u304f\u304e\u304d\u304c\u304b\u304a\u3048\u3046\u3044\u3042ZYXWVUTSRQPONMLKJIHGFEDCBA# ";
            }           
        } else if (sortType == TYPE_COMPANY_NAME){
            if (sort == 0) {
                alphabet = " #ABCDEFGHIJKLMNOPQRSTUVWXYZ\u3042\u3044\u3046\u3048\u304a\u304b\u304c\u304d\u304e\u304f\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f\u3060\u3061\u3062\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3092\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ac\u30ad\u30ae\u30af\u30b0\u30b1\u30b2\u30b3\u30b4\u30b5\u30b6\u30b7\u30b8\u30b9\u30ba\u30bb\u30bc\u30bd\u30be\u30bf\u30c0\u30c1\u30c2\u30c4\u30c5\u30c6\u30c7\u30c8\u30c9\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d0\u30d1\u30d2\u30d3\u30d4\u30d5\u30d6\u30d7\u30d8\u30d9\u30da\u30db\u30dc\u30dd\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f2\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143\u3145\u3146\u3147\u3148\u3149\u314a\u314b\u314c\u314d\u314e\u314f";
            } else {
                alphabet = "\u314f\u314e\u314d\u314c\u314b\u314a\u3149\u3148\u3147\u3146\u3145\u3143\u3142\u3141\u3139\u3138\u3137\u3134\u3132\u3131\u30f2\u30ef\u30ed\u30ec\u30eb\u30ea\u30e9\u30e8\u30e6\u30e4\u30e2\u30e1\u30e0\u30df\u30de\u30dd\u30dc\u30db\u30da\u30d9\u30d8\u30d7\u30d6\u30d5\u30d4\u30d3\u30d2\u30d1\u30d0\u30cf\u30ce\u30cd\u30cc\u30cb\u30ca\u30c9\u30c8\u30c7\u30c6\u30c5\u30c4\u30c2\u30c1\u30c0\u30bf\u30be\u30bd\u30bc\u30bb\u30ba\u30b9\u30b8\u30b7\u30b6\u30b5\u30b4\u30b3\u30b2\u30b1\u30b0\u30af\u30ae\u30ad\u30ac\u30ab\u30aa\u30a8\u30a6\u30a4\u30a2\u3092\u308f\u308d\u308c\u308b\u308a\u3089\u3088\u3086\u3084\u3082\u3081\u3080\u307f\u307e\u307d\u307c\u307b\u307a\u3079\u3078\u3077\u3076\u3075\u3074\u3073\u3072\u3071\u3070\u306f\u306e\u306d\u306c\u306b\u306a\u3069\u3068\u3067\u3066\u3065\u3064\u3062\u3061\u3060\u305f\u305e\u305d\u305c\u305b\u305a\u3059\u3058\u3057\u3056\u3055\u3054\u3053\u3052\u3051\u3050\u304f\u304e\u304d\u304c\u304b\u304a\u3048\u3046\u3044\u3042ZYXWVUTSRQPONMLKJIHGFEDCBA# ";
            }
        }
        return alphabet;
    }
    
    
   /**
    * Keeps only the alphabet characters that some row's key actually uses, in alphabet order.
    * Index i only moves forward, because the cursor is sorted the same way as the alphabet.
    * Example: alphabet " #ABC" and keys "#","A","A","C" yield "#AC". A key missing from the rest
    * of the alphabet moves i to the end, so no later row matches. The cursor must start before its
    * first row and is left after its last row.
    */
   private static CharSequence filterAlphabet(Cursor cursor, int columnIndex,
           CharSequence alphabet) {
       long time = System.currentTimeMillis();
       StringBuilder target = new StringBuilder();
       if (cursor != null && !TextUtils.isEmpty(alphabet)) {
           int i = 0;
           char matchChar = alphabet.charAt(i);
           char lastMatchChar = 0;
           // the alphabet position carries over between rows, as the cursor is sorted
           while (cursor.moveToNext()) {
               String py = cursor.getString(columnIndex);
               py = getPinyin(py);
               int alphabetLength = alphabet.length();
               while (i < alphabetLength) {
                   // lastMatchChar stops a run of equal keys from appending the same character
                   // twice.
                   if (py.charAt(0) == matchChar) {
                       if (lastMatchChar != matchChar) {
                           target.append(matchChar);
                           lastMatchChar = matchChar;
                       }
                       break;
                   } else {
                       i++;
                       if (i < alphabet.length()) {
                           matchChar = alphabet.charAt(i);
                       }
                   }
               }
           }
           time = System.currentTimeMillis() - time;
           CardUtils.info(TAG, "filterAlphabet consume " + time + " count " + cursor.getCount());
       }
       CardUtils.info(TAG, "filterAlphabet " + target);
       return target;
   }
   
   /**
    * Returns null for date sorting. For name or company it needs a non-null cursor, because
    * getColumnIndex is called on it before any null check.
    */
   public static CharSequence getFilterAlphabet(Cursor cursor, int sortType, int sortSqu){
       CharSequence alphabet = null;
       if (sortType == TYPE_TITLE_NAME || sortType == TYPE_COMPANY_NAME) {
           int columnIndex;
           if (sortType == TYPE_TITLE_NAME) {
               columnIndex = cursor.getColumnIndex("sort_name_pinyin");
           } else {
               columnIndex = cursor.getColumnIndex("sort_comapny_pinyin");
           }
           alphabet = getDefaultAlphabet(sortType, sortSqu);
           alphabet = filterAlphabet(cursor, columnIndex, alphabet);
       }
       return alphabet;
   }
    
    @Override
    public Cursor swapCursor(Cursor cursor) {
        CardUtils.debug(TAG, "ddebug sorttype swapCursor " + mSortType);
        if (cursor != null && (mSortType == TYPE_TITLE_NAME || mSortType == TYPE_COMPANY_NAME)) {
            int columnIndex;
                CharSequence alphabet = null;
                if (mAlphabetListener == null) {
                    alphabet = getDefaultAlphabet(mSortType, mSortOrder); 
                } else {
                    alphabet = mAlphabetListener.getAlphabet();
                }
                if (mSortOrder == 0) {
                    if ((mSortType) == TYPE_TITLE_NAME) {
                        columnIndex = cursor.getColumnIndex("sort_name_pinyin");
                        mAlphabetIndexer = new MyAlphabetIndexer(
                                cursor, columnIndex, alphabet);
                    } else {
                        columnIndex = cursor.getColumnIndex("sort_comapny_pinyin");
                        mAlphabetIndexer = new MyAlphabetIndexer(cursor,
                                columnIndex, alphabet);
                    }
    
                } else {
                    if ((mSortType) == TYPE_TITLE_NAME) {
                        columnIndex = cursor.getColumnIndex("sort_name_pinyin");              
                        mAlphabetIndexer = new MyAlphabetIndexer(
                                cursor, columnIndex, alphabet);
                    } else {
                        columnIndex = cursor.getColumnIndex("sort_comapny_pinyin");
                        mAlphabetIndexer = new MyAlphabetIndexer(cursor,
                                columnIndex, alphabet);
                    }
                }
        } else {
            mAlphabetIndexer = null;
        }
        return super.swapCursor(cursor);
    }

    @Override
    public Object[] getSections() {
        Object [] result = null;
        if (mAlphabetIndexer != null) {
            result = mAlphabetIndexer.getSections();
            if (result != null && result.length > 0) {
                if (result[0].equals("ㅏ")) {
                    result[0] = " ";
                }
                if (result[result.length-1].equals("ㅏ")) {
                    result[result.length-1] = " ";
                }
            } else {
                result = new String[0];
            }
        } else {
            result = new String[0];
        }
        return result;
    }

    @Override
    public int getPositionForSection(int section) {
        int result = -1;
        if (mAlphabetIndexer != null) {
            result =  mAlphabetIndexer.getPositionForSection(section);
        }
        return result;
    }

    @Override
    public int getSectionForPosition(int position) {
        int result = -1;
        if (mAlphabetIndexer != null) {
            int correctPosition = position;
            if (this.getCursor() != null) {
                if (position >= this.getCursor().getCount()) {
                    correctPosition = this.getCursor().getCount() - 1;
                }
            }
            result = mAlphabetIndexer.getSectionForPosition(correctPosition);
        }
        return result;
    }

    /**
     * AlphabetIndexer finds section boundaries with compare. This subclass reduces each word to
     * its getPinyin key before comparing first characters.
     */
    private class MyAlphabetIndexer extends AlphabetIndexer{
        public MyAlphabetIndexer(Cursor cursor, int sortedColumnIndex,
                CharSequence alphabet) {
            super(cursor, sortedColumnIndex, alphabet);
        }

        @Override
        protected int compare(String word, String letter) {
            String py = getPinyin(word);
            if (mSortOrder == 0) {
                return py.charAt(0) - letter.charAt(0);
            } else {
                return letter.charAt(0) - py.charAt(0);   
            }
        }     
    }

    
    /**
     * Supplies the alphabet that swapCursor hands to MyAlphabetIndexer in place of
     * getDefaultAlphabet.
     */
    public static interface AlphabetListener{
        CharSequence getAlphabet();
    }

}
