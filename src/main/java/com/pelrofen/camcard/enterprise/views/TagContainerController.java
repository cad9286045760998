/*
 * Manages a row of tag chips inside a FlowLayout, with an optional AutoCompleteTextView for typing
 * names and a ListView of suggestions. Chip names live in mCurrentDocTagNames and chip views in
 * mTags, and addTextViewTag appends to both together. In modify mode a first click or backspace
 * marks a chip for deletion and a second removes it. In read mode a click toggles selection and
 * reports it through TagEventCallback. Typing runs a background Filter over snapshots of both name
 * lists, and picking a suggestion either adds a chip or moves an existing one to the end.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ai.audio.view.FlowLayout;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the click listener of every chip it creates, so onClick below only receives chip
 * views.
 */
public class TagContainerController implements OnClickListener{
	private static final String TAG = TagContainerController.class.getSimpleName();
	private Context mContext;
	private FlowLayout mFlowLayout = null;
	/**
	 * Fixed in the constructor. It picks the colour scheme in init and decides whether chip clicks
	 * mean select-for-delete or toggle selection.
	 */
	private boolean mEnableModify = false;
	// 1 means select ,0 means not select
	private static final int FLAG_SELECT = 1;
	/**
	 * Stored as each chip's view tag. isSelect reads it back, and a tag that is not an Integer
	 * counts as not selected.
	 */
	private static final int FLAG_NORMAL = 0;
	// in the case of the select ,the color of text
	private int mSelectedTagTextColor;
	private int mDefaultTagTextColor;
	// in the case of the select,the background of the tag
	private int mSelectedTagBackgroundRes;
	private int mDefalutTagBackgroundRes;
	// the view of the tag in the context
	private List<View> mTags;
	/**
	 * Its bounds are set once in init to its minimum size, because setCompoundDrawables draws with
	 * the bounds already on the drawable.
	 */
	private Drawable mDeleteDrawable;
	// all tag names
	private List<String> mAllTagNames;
	/**
	 * Reaching this length only shows a toast in onTextChanged; the text is not cut here.
	 */
	private static final int TAG_MAX_LENGTH = 80;
	private TagAutoCompleteListAdapter mAdapter;
	private ListView mTagAutoCompleteList;
	private AutoCompleteTextView mTagAutoComleteTextView;
	/**
	 * Chip names in display order. addTextViewTag appends here and to mTags in the same call, and
	 * getSameNameView reads both lists by a shared index.
	 */
	private List<String> mCurrentDocTagNames;
	/**
	 * Holds the last value passed to setAutoCompleteTextViewCursorVisible. It restores the cursor
	 * after resets and skips re-showing the keyboard on layout clicks.
	 */
	private boolean mIsKeyBoardShow = false;
	/**
	 * When false, a typed name is accepted only if it appears in mAllTagNames. When true, any name
	 * can become a chip and the suggestion list gets a trailing create row.
	 */
	private boolean mIsCanAddNewTag = false;
	private boolean mIsPrivateCardTag = false;
	private int mMargin;
	private TagEventCallback mTagEventCallback;
	public void setmIsCanAddNewTag(boolean mIsCanAddNewTag) {
		this.mIsCanAddNewTag = mIsCanAddNewTag;
	}
	
	/**
	 * The text view is created in insertTagAutoCompleteDatas, so that must run before this call.
	 */
	public void setmTagAutoComleteTextViewVisible(boolean isVisible) {
		mTagAutoComleteTextView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public static final int NOT_FOUND = -1;
	/**
	 * Calls init immediately, so colours and backgrounds follow isModify and isPrivate.
	 * setDefaultTagStyle and setSelectTagStyle can override them only for styling done afterwards.
	 */
	public TagContainerController(Context mContext, FlowLayout mFlowLayout,
			boolean isModify,boolean isPrivate) {
		super();
		this.mFlowLayout = mFlowLayout;
		this.mContext = mContext;
		this.mEnableModify = isModify;
		mIsPrivateCardTag = isPrivate;
		init();
	}

	/**
	 * In modify mode, plain chips use the selected background, and selecting a chip marks it for
	 * deletion with red text on tag_bg_del. In read mode, plain chips use the unselected
	 * background, and selecting a chip switches it to the selected one.
	 */
	public void init() {
		mDeleteDrawable = mContext.getResources().getDrawable(
				R.drawable.tag_del);
		mDeleteDrawable.setBounds(0, 0,
				mDeleteDrawable.getMinimumWidth(),
				mDeleteDrawable.getMinimumHeight());
		if (mEnableModify) {
			mDefaultTagTextColor = mContext.getResources().getColor(
					R.color.color_white);
			mSelectedTagTextColor = mContext.getResources().getColor(
					R.color.color_red);
			mDefalutTagBackgroundRes = mIsPrivateCardTag ? R.drawable.tag_bg_selected_private : R.drawable.tag_bg_selected;
			mSelectedTagBackgroundRes = R.drawable.tag_bg_del;
		} else {
			mDefaultTagTextColor = mIsPrivateCardTag ? mContext.getResources().getColor(
					R.color.color_blue) : mContext.getResources().getColor(
							R.color.color_blue_ccs);
			mDefalutTagBackgroundRes = mIsPrivateCardTag ? R.drawable.tag_bg_unselected_private : R.drawable.tag_bg_unselected;
			mSelectedTagTextColor = mContext.getResources().getColor(
					R.color.color_white);
			mSelectedTagBackgroundRes = mIsPrivateCardTag ? R.drawable.tag_bg_selected_private : R.drawable.tag_bg_selected;
		}
		this.mCurrentDocTagNames = new ArrayList<String>();
		// The same margin goes on all four sides of every chip and of the input view.
		this.mMargin = mContext.getResources().getDimensionPixelSize(R.dimen.tag_view_margin);
	}

	/**
	 * Does nothing outside modify mode or when allTags is null. Otherwise it appends allTags to
	 * mAllTagNames, keeping duplicates, wires the layout click, builds the input view and the
	 * suggestion adapter, and adds the input after any chips already shown. Each call inflates and
	 * adds a new input view.
	 */
	public void insertTagAutoCompleteDatas(List<String> allTags,
			ListView tagNames) {
		if (!mEnableModify || allTags == null) {
			return;
		}
		if(mAllTagNames == null){
			mAllTagNames = new ArrayList<String>();
		}
		for (int i = 0; i < allTags.size(); i++) {
			mAllTagNames.add(allTags.get(i));
		}
		// A tap on empty layout space focuses the input, shows the keyboard unless it is already
		// marked as shown, then commits whatever text was typed.
		mFlowLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CardUtils.debug(TAG, "mFlowLayout setOnClickListener");
				if (mTagAutoComleteTextView != null && !mIsKeyBoardShow) {
					mTagAutoComleteTextView.requestFocus();
					CCEUtils.showSoftKeyBoard(mContext, mTagAutoComleteTextView);
				}
				addTag(true);
			}
		});
		// Inflated with a null parent, so explicit MarginLayoutParams are set before the view is
		// added to the FlowLayout.
		mTagAutoComleteTextView = (AutoCompleteTextView) LayoutInflater.from(
				mContext).inflate(R.layout.c_tag_edittext, null, true);
		MarginLayoutParams params = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT,
				MarginLayoutParams.WRAP_CONTENT);
		params.setMargins(mMargin, mMargin, mMargin, mMargin);
		mTagAutoComleteTextView.setLayoutParams(params);
		mTagAutoComleteTextView.setOnKeyListener(new KeyBoardListener());
		// Tapping the input clears any chip that is marked for deletion.
		mTagAutoComleteTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				 CardUtils.debug(TAG, "AutoComleteTextView setOnClickListener onClick");
				 resetAllTag();
			}
		});
		mTagAutoComleteTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Runs on every edit: warns at the length limit, reports the trimmed text, clears
				// the deletion mark, then either hides the suggestions or filters them again.
				String text = s.toString().trim();
				if (TextUtils.isEmpty(text)) {
				} else {
					if (text.length() >= TAG_MAX_LENGTH) {
						Toast.makeText(mContext,
								R.string.c_msg_group_name_too_long,
								Toast.LENGTH_SHORT).show();
					}
				}
				if(mTagEventCallback != null){
					mTagEventCallback.onTagEdit(text);
				}
				resetAllTag();
				if (TextUtils.isEmpty(text)) {
					mTagAutoCompleteList.setVisibility(View.GONE);
				} else {
					// The filter runs on a worker thread, so it gets fresh copies instead of the
					// live lists the UI thread changes. Example: with tags a, ab and b and current
					// chips [ab], typing a leaves only the suggestion a.
					mAdapter.mAllTagNamesSnapshot = new ArrayList<String>(mAllTagNames);
					mAdapter.mCurrentTagNamesSnapshot = new ArrayList<String>(mCurrentDocTagNames);
					mAdapter.getFilter().filter(text);
					mTagAutoCompleteList.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		// Assigned after the text watcher is registered. The watcher reads it only on later edits,
		// so this order is harmless.
		this.mTagAutoCompleteList = tagNames;
		mAdapter = new TagAutoCompleteListAdapter();
		mTagAutoCompleteList.setAdapter(mAdapter);
		mTagAutoCompleteList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				CardUtils.debug(TAG,
						"mTagAutoComleteTextView setOnItemClickListener");
				// The row is either a matching existing name or, when new tags are allowed, the
				// trailing create row flagged isAddTag.
				MyFilterResults mfr = (MyFilterResults) mAdapter
						.getItem(position);
				// The create row is handled by simulating a layout click. That runs addTag(true)
				// on the typed text rather than on the row's label, which contains the create
				// wording.
				if (mIsCanAddNewTag
						&& position == mAdapter.getCount() - 1
						&& mfr.isAddTag) {
					mFlowLayout.performClick();
				} else {
					final String tagName = mfr.getSsb().toString();
					// A name not yet shown becomes a new chip and is reported. A name already
					// shown is moved to the end of both lists, and the input is cleared.
					int tagPosition = currentTagPostion(tagName);
					if (tagPosition == NOT_FOUND) {
						final View addTag = addTag(tagName);
						if(mTagEventCallback != null && addTag != null){
							mTagEventCallback.onTagAdd(addTag, tagName);
						}
					} else {
						if (adjustCurrentTagNameList(tagName)) {
							adjustTagView(tagPosition);
						}
						resetAutoCompleteTextView();
					}
				}
			}
		});
		mFlowLayout.addView(mTagAutoComleteTextView);
	}
	
	/**
	 * Lets the host commit the typed text when the user taps outside the tag area.
	 */
	public void onClickOtherSpace(){
		addTag(true);
	}
	
	public void setAutoCompleteTextViewCursorVisible(boolean isShow){
		if(mTagAutoComleteTextView != null){
			mTagAutoComleteTextView.setCursorVisible(isShow);
		}
		this.mIsKeyBoardShow = isShow;
	}
	
	/**
	 * setText fires onTextChanged with empty text, which hides the suggestion list and clears the
	 * deletion mark.
	 */
	public void resetAutoCompleteTextView(){
		if(mTagAutoComleteTextView != null){
			mTagAutoComleteTextView.setText("");
			mTagAutoComleteTextView.requestFocus();
			mTagAutoComleteTextView.setCursorVisible(mIsKeyBoardShow);
		}
	}
	
	public AutoCompleteTextView getEditTagView(){
		return mTagAutoComleteTextView;
	}
	
	
	/**
	 * Moves the chip at index i to the end of mTags and then calls the layout's changeBetweenViews
	 * with the same index. Skipped when there are fewer than two chips.
	 */
	private void adjustTagView(int i) {
		if (mTags != null && mTags.size()>1) {
			int addViewPosition = mTags.size()-1;
			adjustCurrentTagViewList(i);
			mFlowLayout.changeBetweenViews(i);
		}
	}

	/**
	 * Moves tagName to the end of the name list and returns true, so callers also reorder the
	 * view. Example: [x, y, z] with y becomes [x, z, y] and returns true. With z, or with a list
	 * of fewer than two names, it returns false and nothing moves.
	 */
	private boolean adjustCurrentTagNameList(String tagName) {
		boolean success = false;
		if(mCurrentDocTagNames != null){
			int lastPosition = mCurrentDocTagNames.size()-1;
			if(lastPosition > 0){
				int preposition = mCurrentDocTagNames.indexOf(tagName);
				if(preposition != lastPosition){
					mCurrentDocTagNames.remove(tagName);
					mCurrentDocTagNames.add(tagName);
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Bounds-checked, so an out-of-range index leaves mTags unchanged.
	 */
	private void adjustCurrentTagViewList(int position) {
		if(mTags != null && mTags.size()>0 && position >-1 && position < mTags.size()){
			final View needAdjustView = mTags.get(position);
			mTags.remove(position);
			mTags.add(needAdjustView);
		}
	}
	// if you add some tag manually ,but  you don't click the button 
	// ,you should call this method
	public List<String> getTagNames() {
		// Pending text counts only when new tags are allowed. It is appended to the name list
		// without a chip view unless it is whitespace-only or already present. The returned list
		// is the live internal one, so changes by callers change the controller's state.
		if (mIsCanAddNewTag) {
			String tagName = mTagAutoComleteTextView.getText()
					.toString().trim();
			// Whitespace is stripped only to test for emptiness; the stored name keeps its inner
			// spaces, so a b is stored as a b.
			String name = tagName.replaceAll("\\s", "");
			if(!TextUtils.isEmpty(name) && currentTagPostion(tagName) == NOT_FOUND){
				mCurrentDocTagNames.add(tagName);
			}
		}
		return mCurrentDocTagNames;
	}
	


	
	/**
	 * Changes only the values used for later styling; chips already drawn keep their look until
	 * they are restyled.
	 */
	public void setDefaultTagStyle(int color,int background) {
		mDefaultTagTextColor = color;
		mDefalutTagBackgroundRes = background;
	}
	
	public void setSelectTagStyle(int color,int background) {
		mSelectedTagTextColor = color;
		mSelectedTagBackgroundRes = background;
	}
	
	public void setOnTagClickEventCallback(TagEventCallback callBack){
		mTagEventCallback = callBack;
	}
	
	// get the position of the tag name in current doc
	public int currentTagPostion(String tagName) {
		// Uses an exact, case-sensitive indexOf and returns NOT_FOUND when the list is null.
		int position = NOT_FOUND;
		if (mCurrentDocTagNames != null) {
			position = mCurrentDocTagNames.indexOf(tagName);
		}
		return position;
	}
	
	// get the position of the tag name in all tag
	public int allTagPostion(String tagName) {
		// Searches the names loaded by insertTagAutoCompleteDatas and returns NOT_FOUND before
		// that method has run.
		int position = NOT_FOUND;
		if (mAllTagNames != null) {
			position = mAllTagNames.indexOf(tagName);
		}
		return position;
	}

	/**
	 * A null tag or any non-Integer tag counts as not selected.
	 */
	public boolean isSelect(View tag) {
		boolean select = false;
		Object i = tag.getTag();
		if (i instanceof Integer) {
			int first = (Integer) tag.getTag();
			if (FLAG_SELECT == first) {
				select = true;
			} else {
				select = false;
			}
		}
		return select;
	}

	/**
	 * Returns every selected chip to the default look, removing the delete icon and restoring
	 * symmetric padding. Unselected chips are left alone. It then sets the input cursor to match
	 * the keyboard state.
	 */
	public void resetAllTag() {
		if (mTags != null && mTags.size()>0) {
			for (View iTag : mTags) {
				if (isSelect(iTag)) {
					iTag.setTag(FLAG_NORMAL);
					iTag.setBackgroundResource(mDefalutTagBackgroundRes);
					if (iTag instanceof TextView ) {
						((TextView) iTag).setTextColor(mDefaultTagTextColor);
						((TextView) iTag).setCompoundDrawables(
								null,null, null, null);
					} 
					iTag.setPadding(mContext.getResources().getDimensionPixelSize(
							R.dimen.tag_view_padding_horizontal),
							mContext.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical),
							mContext.getResources().getDimensionPixelSize(
									R.dimen.tag_view_padding_horizontal),
							mContext.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical));
				}
			}
		}
		if (mTagAutoComleteTextView != null) {
			mTagAutoComleteTextView.setCursorVisible(mIsKeyBoardShow);
		}
	}

	/**
	 * Two-step delete. A chip already selected is removed and false is returned. Otherwise every
	 * other chip is cleared, this one is selected, and true is returned. The key listener hides
	 * the cursor on true, so the next backspace removes the highlighted chip.
	 */
	private boolean prepareDelTag(View tag) {
		boolean success = false;
		if (isSelect(tag)) {
			removeTag(tag);
		} else {
			CardUtils.debug(TAG, "prepareDelTag");
			resetAllTag();
			setTagStyle(tag, true);
			success = true;
		}
		return success;
	}

	/**
	 * Commits the typed text. A name already present moves to the end, or the input is just
	 * emptied if it is already last. A new name becomes a chip when new tags are allowed or when
	 * it exists in mAllTagNames; otherwise onTagAddDisable is reported. The input is reset at the
	 * end in every case.
	 */
	public void addTag(boolean isClickEnter) {
		if (mTagAutoComleteTextView != null) {
			resetAllTag();
			String tagName = mTagAutoComleteTextView.getText()
					.toString().trim();
			String name = tagName.replaceAll("\\s", "");
			if (!TextUtils.isEmpty(name)) {
				int tagPosition = currentTagPostion(tagName);
				CardUtils.debug(TAG, "tagPosition:" + tagPosition+" name:"
						+ tagName);
				if (tagPosition == -1) {
					if (mIsCanAddNewTag) {
						final View addTag = addTextViewTag(tagName,false);
						if (mTagEventCallback != null) {
							mTagEventCallback.onTagAdd(addTag,tagName);
						}
					} else {
						if (allTagPostion(tagName) == -1) {
							if(mTagEventCallback != null){
								mTagEventCallback.onTagAddDisable();
							}
						} else {
							final View addTag = addTextViewTag(tagName,false);
							if (mTagEventCallback != null) {
								mTagEventCallback.onTagAdd(addTag,tagName);
							}
						}
					}
				} else {
					if (adjustCurrentTagNameList(tagName)) {
						adjustTagView(tagPosition);
					} else {
						mTagAutoComleteTextView.setText("");
					}
				}
			} else if(isClickEnter && !TextUtils.isEmpty(tagName)){
				Toast.makeText(mContext, R.string.category_is_null,
						Toast.LENGTH_SHORT).show();
			}
			resetAutoCompleteTextView();
		}
	}
	

	/**
	 * Bulk-loads plain chips without touching the input or firing callbacks, and does not filter
	 * out duplicates.
	 */
	public void addTag(List<String> tagNames) {
		CardUtils.debug(TAG, "addTag List<String>");
		if (tagNames != null && tagNames.size()>0) {
			for (String s : tagNames) {
				addTextViewTag(s,false);
			}
		}else{
			CardUtils.debug(TAG, "addTag,List<String>,  tagNames=null or tagNames.size = 0;");
		}
	}
	
	/**
	 * Same as the list version: plain chips, no callbacks, and no duplicate check.
	 */
	public void addTag(String[] tagNames) {
		CardUtils.debug(TAG, "addTag String[]");
		if (tagNames != null && tagNames.length>0) {
			for (String s : tagNames) {
				addTextViewTag(s,false);
			}
		}else{
			CardUtils.debug(TAG, "addTag, String[],  tagNames=null or tagNames.size = 0;");
		}
	}
	
	/**
	 * Creates each chip either pre-selected or plain, according to the matching flag. Nothing is
	 * added when either list is empty or when their sizes differ.
	 */
	public void addTag(List<String> tagNames,List<Boolean> checkeds) {
		CardUtils.debug(TAG, "addTag String[]");
		if (tagNames != null && tagNames.size()>0 && checkeds != null && checkeds.size()>0 && tagNames.size() == checkeds.size()) {
			for (int i = 0; i < tagNames.size(); i++) {
				addTextViewTag(tagNames.get(i),checkeds.get(i));
			}
		}
	}

	/**
	 * Adds one chip, clears the input and any deletion mark, and returns null for null or empty
	 * text. Unlike addTag(boolean), it does not check for duplicates.
	 */
	public View addTag(String text) {
		View addTag = null;
		if (text != null && text.length()>0) {
			addTag = addTextViewTag(text,false);
			if (mTagAutoComleteTextView != null) {
				resetAutoCompleteTextView();
			}
			resetAllTag();
		}
		return addTag;
	}

	/**
	 * Every addTag path ends here. It records the name, inflates and styles the view, makes this
	 * controller its click listener, and appends it to the layout and to mTags.
	 */
	private View addTextViewTag(String text,boolean isSelected) {
		mCurrentDocTagNames.add(text);
		TextView tag = (TextView) this.initTextView(text,isSelected);
		tag.setOnClickListener(this);
		addViewTag(tag, mMargin, mMargin, mMargin, mMargin);
		return tag;
	}


	private void addViewTag(View ll, int left, int top, int right, int bottom) {
		MarginLayoutParams params = new MarginLayoutParams(
				MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
		params.setMargins(left, top, right, bottom);
		ll.setLayoutParams(params);
		addViewTag(ll);
	}

	/**
	 * Appends after the layout's existing children, so chips added after
	 * insertTagAutoCompleteDatas appear after the input view. A view added directly here gets no
	 * entry in mCurrentDocTagNames.
	 */
	public void addViewTag(View tag) {
		CardUtils.debug(TAG, "addTag view ");
		if (mTags == null) {
			mTags = new ArrayList<View>();
		}
		mFlowLayout.addView(tag);
		mTags.add(tag);
	}

	/**
	 * Clears the layout, including the input view, plus the chip list and both name lists. Only
	 * insertTagAutoCompleteDatas adds the input view back.
	 */
	public void initAllView() {
		if(mFlowLayout != null){
			mFlowLayout.removeAllViews();
		}
		if(mTags != null){
			mTags.clear();
		}
		if(mCurrentDocTagNames != null){
			mCurrentDocTagNames.clear();
		}
		if(mAllTagNames != null){
			mAllTagNames.clear();
		}
	}


	/**
	 * Inflated with a null parent. The view tag carries the selection flag that isSelect and
	 * resetAllTag rely on.
	 */
	private View initTextView(String s,boolean isSelected) {
		TextView tag = (TextView) LayoutInflater.from(
				mContext).inflate(R.layout.c_tag_textview, null);
		tag.setText(s);
		if (isSelected) {
			tag.setTag(FLAG_SELECT);
			tag.setTextColor(mSelectedTagTextColor);
			tag.setBackgroundResource(mSelectedTagBackgroundRes);
		} else {
			tag.setTag(FLAG_NORMAL);
			tag.setTextColor(mDefaultTagTextColor);
			tag.setBackgroundResource(mDefalutTagBackgroundRes);
		}
		tag.setPadding(mContext.getResources().getDimensionPixelSize(
				R.dimen.tag_view_padding_horizontal),
				mContext.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical),
				mContext.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_horizontal),
				mContext.getResources().getDimensionPixelSize(
						R.dimen.tag_view_padding_vertical));
		return tag;
	}
	
	

	/**
	 * Removes the first matching name and notifies the callback while the view is still in the
	 * layout, then drops the view from mTags and the layout. Exceptions, such as a non-TextView
	 * caller, are logged and swallowed.
	 */
	private void removeTag(View caller) {
		if (mTags != null && mTags.size()>0) {
			try {
				String name = ((TextView)caller).getText().toString();
				if(name != null && name.length()>0){
					this.mCurrentDocTagNames.remove(name);
				}
				if(mTagEventCallback != null){
					mTagEventCallback.onTagRemove(caller,name);
				}
				mTags.remove(caller);
				mFlowLayout.removeView(caller);
			} catch (Exception e) {
				CardUtils.debug(TAG,
						"removeTag(View view) error");
			}
		}
	}

	/**
	 * Returns the first chip whose text equals name, or null.
	 */
	private View getTag(String name) {
		View caller = null;
		if (mTags != null && mTags.size()>0) {
			try {
				for (View view : mTags) {
					TextView tv = (TextView) view;
					if (tv.getText().toString().equals(name)) {
						caller = view;
						break;
					}
				}
			} catch (Exception e) {
				CardUtils.debug(TAG,
						"removeTag(String name) error");
			}
		}
		return caller;
	}

	/**
	 * Removes every occurrence of the name and every chip showing it. It iterates over a copy of
	 * mTags so that removing inside the loop is allowed. No callback fires here.
	 */
	public void removeTag(String name) {
		while (this.mCurrentDocTagNames.remove(name)) {
		}
		if (mTags != null && mTags.size()>0) {
			try {
				for (View view : new ArrayList<View>(mTags)) {
					TextView tv = (TextView) view;
					if (tv.getText().toString().equals(name)) {
						mTags.remove(view);
						mFlowLayout.removeView(view);
					}
				}
			} catch (Exception e) {
				CardUtils.debug(TAG,
						"removeTag(String name) error");
			}
		}
	}
	
	/**
	 * When no chip matches, getTag returns null and the view overload does nothing.
	 */
	public void setTagStyle(String name,boolean isAdd) {
		setTagStyle(getTag(name), isAdd);
	}
	/**
	 * Styles every chip with the same text, not only the one passed in. Selecting in modify mode
	 * adds the delete icon on the right and sets the right padding to widget_gap_padding.
	 */
	public void setTagStyle(View tagView,boolean isAdd) {
		if(tagView instanceof TextView){
			TextView tv = (TextView) tagView;
			String selectTagName = tv.getText().toString();
			List<TextView> needSetTagViews = getSameNameView(selectTagName);
			for (TextView view : needSetTagViews) {
				if (isAdd) {
					setTagStyle(view,mSelectedTagTextColor,mSelectedTagBackgroundRes);
					view.setTag(FLAG_SELECT);
					if (mEnableModify) {
						view.setCompoundDrawables( null, null,
								mDeleteDrawable, null);
						view.setPadding(mContext.getResources().getDimensionPixelSize(
								R.dimen.tag_view_padding_horizontal),
								mContext.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical),
								mContext.getResources().getDimensionPixelSize(
										R.dimen.widget_gap_padding),
								mContext.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical));
					}
				} else {
					setTagStyle(view,mDefaultTagTextColor,mDefalutTagBackgroundRes);
					view.setTag(FLAG_NORMAL);
					if (mEnableModify) {
						view.setCompoundDrawables( null,
								null, null, null);
					}
				}
			}
		}
	}

	/**
	 * Finds a chip by its index in mCurrentDocTagNames and reads the view at the same index in
	 * mTags.
	 */
	private List<TextView> getSameNameView(String selectTagName) {
		List<TextView> tags = new ArrayList<TextView>();
		final int size = this.mCurrentDocTagNames.size();
		for (int i = 0; i < size; i++) {
			if(selectTagName.equals(this.mCurrentDocTagNames.get(i))){
				tags.add((TextView) mTags.get(i));
			}
		}
		return tags;
	}
	
	/**
	 * Also restores symmetric padding, so the caller applies the narrower right padding after this
	 * call when a delete icon is shown.
	 */
	private void setTagStyle(TextView tv,int textColor,int backgroundRes) {
		tv.setBackgroundResource(backgroundRes);
		tv.setTextColor(textColor);
		tv.setPadding(mContext.getResources().getDimensionPixelSize(
						R.dimen.tag_view_padding_horizontal),
						mContext.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical),
						mContext.getResources().getDimensionPixelSize(
								R.dimen.tag_view_padding_horizontal),
						mContext.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical));
	}

	/**
	 * Backs the suggestion ListView. getFilter builds the rows on a worker thread, and
	 * publishResults moves them into mCompleteTexts on the UI thread.
	 */
	private class TagAutoCompleteListAdapter extends BaseAdapter implements
			Filterable {
		
		private TextView mTextView;
		private List<MyFilterResults> mCompleteTexts;
		private List<SpannableStringBuilder> mOriginalValues;
		private Filter mFilter;
		private final Object mLock = new Object();
		private ForegroundColorSpan textHeightLight = null;
		private ForegroundColorSpan textDefaultColor = null;
		private boolean isSameText = false;
		/**
		 * Written by onTextChanged just before each filter call and read by performFiltering.
		 * Volatile so the worker thread sees the latest copies.
		 */
		private volatile List<String> mAllTagNamesSnapshot;
		private volatile List<String> mCurrentTagNamesSnapshot;

		public TagAutoCompleteListAdapter() {
			mCompleteTexts = new ArrayList<MyFilterResults>();
			mOriginalValues = new ArrayList<SpannableStringBuilder>();
			textDefaultColor = new ForegroundColorSpan(
					mContext.getResources().getColor(R.color.color_black));
			textHeightLight = new ForegroundColorSpan(
					mContext.getResources().getColor(R.color.color_blue));
		}

		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new Filter() {
					@Override
					protected FilterResults performFiltering(
							CharSequence constraint) {
						FilterResults results = new FilterResults();
						// Keeps names that contain the typed text as a case-sensitive substring
						// and are not already chips. The whole name is coloured black and the
						// first match blue. When nothing matches, count stays 0 and values stays
						// null.
						if (!TextUtils.isEmpty(constraint)
								 ) {
							List<SpannableStringBuilder> newValue = null;
							// search all tag names
							List<String> allTagNames = mAllTagNamesSnapshot;
							List<String> currentTagNames = mCurrentTagNamesSnapshot;
							if (allTagNames != null && allTagNames.size()>0) {
								newValue = new ArrayList<SpannableStringBuilder>();
								
								String searchResult = constraint.toString();
								boolean hasCurrentTag = false;
								if(currentTagNames != null && currentTagNames.size()>0){
									hasCurrentTag = true;
								}
								for (String string : allTagNames) {
									if (contains(string, searchResult)
											&& (!hasCurrentTag || !currentTagNames.contains(string))) {
										final int indexOf = string
												.indexOf(searchResult);
										final int end = indexOf
												+ searchResult.length();
										SpannableStringBuilder ssb = new SpannableStringBuilder(
												string);
										ssb.setSpan(
												textDefaultColor,
												0,
												string.length(),
												Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										if (isSameText) {
											ssb.setSpan(
													textHeightLight,
													indexOf,
													end,
													Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										}
										newValue.add(ssb);
									}
								}
							}
							if (newValue != null && newValue.size() > 0) {
								results.values = newValue;
								results.count = newValue.size();
							}

						} else {
							// Add all the items
							synchronized (mLock) {
								results.values = mOriginalValues;
								results.count = mOriginalValues.size();
							}
						}
						return results;
					}

					private boolean contains(String s1, String s2) {
						boolean contains = false;
						if (!TextUtils.isEmpty(s1) && !TextUtils.isEmpty(s2)) {
							if (s1.contains(s2)) {
								contains = true;
								isSameText = true;
								return contains;
							}
						}
						return contains;
					}

					// Rebuilds mCompleteTexts from the filter output. When new tags are allowed,
					// it appends a create row unless a suggestion equals the typed text exactly or
					// the text is already a chip. This row is always last, which onItemClick
					// relies on through getCount() - 1.
					@Override
					protected void publishResults(CharSequence constraint,
							FilterResults results) {
						mCompleteTexts.clear();
						if (mCompleteTexts == null) {
							mCompleteTexts = new ArrayList<MyFilterResults>();
						}
												
						@SuppressWarnings("unchecked")
						List<SpannableStringBuilder> values = (List<SpannableStringBuilder>) results.values;
						if (values != null) {
							for (SpannableStringBuilder ssb : values) {	
								mCompleteTexts.add(new MyFilterResults(ssb));
							}
						}
						
						if (mIsCanAddNewTag) {
							boolean isCompleteSame = false;
							for (MyFilterResults mfr : mCompleteTexts) {
								String str = mfr.getSsb().toString();
								if (str.equals(constraint)) {
									isCompleteSame = true;
									break;
								}	
							}
							if(!isCompleteSame && !TextUtils.isEmpty(constraint)
									&&(mCurrentDocTagNames == null || !mCurrentDocTagNames.contains(constraint))){
								SpannableStringBuilder ssb = new SpannableStringBuilder(
										mContext.getResources().getString(R.string.c_create_names_label,
												constraint));
								// start is the placeholder's offset in the unformatted label, used
								// as the offset of the typed text in the formatted one. The blue
								// highlight then covers constraint.length() characters from there.
								int start = mContext
										.getResources()
										.getString(
												R.string.c_create_names_label)
										.indexOf("%s");
								int end = start + constraint.length();
								ssb.setSpan(textDefaultColor, 0,
										constraint.length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								ssb.setSpan(textHeightLight, start, end,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								mCompleteTexts
										.add(new MyFilterResults(ssb,constraint
												.toString(), true));
							}
							if (mCompleteTexts.size() > 0) {
								TagAutoCompleteListAdapter.this
								.notifyDataSetChanged();
							} else {
								TagAutoCompleteListAdapter.this
								.notifyDataSetInvalidated();
							}
							return;
						} 
						// Don't notify the UI when invalid
						if (results.count > 0) {
							TagAutoCompleteListAdapter.this
							.notifyDataSetChanged();
						} else {
							TagAutoCompleteListAdapter.this
							.notifyDataSetInvalidated();
						}
					}

				};
			}
			return mFilter;
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			if (mCompleteTexts != null) {
				item = mCompleteTexts.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (mCompleteTexts != null) {
				count = mCompleteTexts.size();
			}
			return count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.simple_list_item, parent, false);
			}
			mTextView = (TextView) convertView;
			if (mCompleteTexts != null && mCompleteTexts.size()>0) {
				mTextView.setText(mCompleteTexts.get(position).getSsb());
			}
			return convertView;
		}
	}

	/**
	 * One suggestion row: the styled label, its plain content returned by toString, and whether it
	 * is the create row.
	 */
	private class MyFilterResults {
		private String content;
		private SpannableStringBuilder ssb = null;
		private boolean isAddTag = false;

		public MyFilterResults() {

		}

		public MyFilterResults(SpannableStringBuilder ssb) {
			super();
			this.ssb = ssb;
			this.content = ssb != null ? ssb.toString() : null;
			this.isAddTag = false;
		}

		public MyFilterResults(SpannableStringBuilder ss,String content, boolean isAddTag) {
			super();
			this.ssb = ss;
			this.content = content;
			this.isAddTag = isAddTag;
		}

		public SpannableStringBuilder getSsb() {
			return ssb;
		}

		public void setSsb(SpannableStringBuilder ssb) {
			this.ssb = ssb;
		}

		public boolean isAddTag() {
			return isAddTag;
		}

		public void setAddTag(boolean isAddTag) {
			this.isAddTag = isAddTag;
		}

		@Override
		public String toString() {
			return this.content;
		}
	}

	/**
	 * Backspace on an empty input reaches into the chips: the first press selects the last chip
	 * and the second removes it. Presses within 150 ms of the last handled one are ignored, so
	 * held-key repeats are throttled. Backspace with text present only clears the deletion mark.
	 * Enter commits the text and is consumed; backspace is never consumed, so the field still
	 * handles it.
	 */
	private class KeyBoardListener implements OnKeyListener{
		
		private long mStartTime;
		private long mNextTime;
		private static final int TIME_LIMIT = 150;

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean consumed = false;
			CardUtils.debug(TAG, "DelectKeyListener onKey action= " + event.getAction());
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					int length = mTagAutoComleteTextView.getText().length();
					if (length < 1) {
						mNextTime = System.currentTimeMillis();
						if (mNextTime - mStartTime > TIME_LIMIT) {
							mStartTime = mNextTime;
							if (mTags != null && mTags.size()>0) {
								final View view = mTags.get(mTags.size() - 1);
								if (prepareDelTag(view)) {
									mTagAutoComleteTextView
											.setCursorVisible(false);
								} else {
									mTagAutoComleteTextView.setCursorVisible(true);
								}
							}
						}
					} else {
						resetAllTag();
					}
				}else if(keyCode == KeyEvent.KEYCODE_ENTER){
					addTag(true);
					consumed = true;
				}
			}	
			return consumed;
		}
		
	}

	/**
	 * In modify mode a chip click runs the two-step delete. Otherwise the chip's selection flips,
	 * and the callback gets onTagAdd for a select or onTagRemove for a deselect, with no change to
	 * the name lists.
	 */
	@Override
	public void onClick(View v) {
		if (mEnableModify) {
			prepareDelTag(v);
		} else {
			if (v instanceof TextView) {
				TextView tag = (TextView) v;
				boolean isAdd = false;
				if (isSelect(v)) {
					isAdd = false;
				} else {
					isAdd = true;
				}
				setTagStyle(tag,isAdd);
				if (mTagEventCallback != null) {
					String tagName = tag.getText().toString();
					if (isAdd) {
						mTagEventCallback.onTagAdd(v,tagName);
					} else {
						mTagEventCallback.onTagRemove(v,tagName);
					}
				}
				CardUtils.debug(TAG, "onClick isAdd = " + isAdd);
				
			}
		}
	}
	
	/**
	 * Events for the host. onTagEdit receives the trimmed text on every edit. onTagAdd covers new
	 * chips and selections. onTagAddDisable fires when an unknown name is refused. onTagRemove
	 * covers deletions and deselections.
	 */
	public static interface TagEventCallback{
		public void onTagEdit(CharSequence tagName);
		public void onTagAdd(View addTag,String tagName);
		public void onTagAddDisable();
		public void onTagRemove(View removeTag,String tagName);
	}
}
