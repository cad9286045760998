/*
 * Keeps a row of tag chips inside a FlowLayout in step with a list of tag names. In delete mode it
 * also adds an input box and a filtered suggestion list that turn typed text into new chips.
 * tagNames and tagViews are parallel lists: createTagView appends to both, promotion moves the
 * same index to the end of both, and name lookups use an index from one list to reach the other.
 * Selection is stored in each view's tag value (1 selected, 0 not), which the styling methods read
 * or write. The constructor runs init, and the input, suggestion and key handling exist only after
 * insertTagAutoCompleteDatas has run. Adds, removals, selection and typing are reported to an
 * optional OnTagChangeListener.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.CardUtils;

import java.util.ArrayList;
import java.util.List;

import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.ai.audio.view.FlowLayout;

public class TagInputView implements View.OnClickListener {
	private static final String TAG = "l";
	private Context context;
	/**
	 * TagView的容器
	 */
	private FlowLayout flowLayout;

	/**
	 * 自动补全编辑TagView,添加在TagView容器的最后
	 */
	private AutoCompleteTextView editTagView;

	/**
	 * false不能添加新的Tag
	 */
	private boolean canAddNewTag = false;

	/**
	 * 初始默认匹配标签
	 */
	private List allTagNames;

	/**
	 * 当前已有标签
	 */
	private List tagNames;

	/**
	 * 当前标签视图列表
	 */
	private List tagViews;

	/**
	 * 词目扩展列表
	 */
	private ListView autoCompleteList;

	/**
	 * 词目扩展列表ListView的内容适配器
	 */
	private SuggestionAdapter suggestionAdapter;
	/**
	 * 默认标签的文字颜色
	 */
	private int defaultTextColor;
	/**
	 * 选中的标签的文字颜色
	 */
	private int selectedTextColor;
	/**
	 * 默认标签的背景
	 */
	private int defaultBackground;
	/**
	 * 选中的标签或者删除的时候的标签的背景
	 */
	private int selectedBackground;
	/**
	 * TagView之间的间隔
	 */
	private int tagMargin;
	/**
	 * 是否在删除模式
	 */
	private boolean deleteMode;
	/**
	 * 输入框是否显示光标
	 */
	private boolean cursorVisible = false;

	/**
	 * Icon drawn at the right of a selected chip in delete mode. init gives it bounds because
	 * setCompoundDrawables draws a drawable with its own bounds.
	 */
	private Drawable deleteDrawable;

	/**
	 * Optional receiver of tag events. Every call site checks it for null, so leaving it unset
	 * only silences the events.
	 */
	private OnTagChangeListener tagListener;

	public void setOnTagClickEventCallback(OnTagChangeListener listener) {
		// Replaces any earlier listener; passing null turns all callbacks off.
		this.tagListener = listener;
	}

	public TagInputView(Context context, FlowLayout mFlowLayout,
			boolean deleteMode) {
		this.flowLayout = mFlowLayout;
		this.context = context;
		// The flag is fixed for the object's life. It chooses the colour scheme in init, how a
		// chip click behaves, and whether the input box can be built later.
		this.deleteMode = deleteMode;
		// Runs before any chip exists, so colours, margins and tagNames are ready for
		// createTagView.
		init();
	}

	/**
	 * Returned by the position lookups when a name is absent or the backing list was never
	 * created, matching the -1 from List.indexOf.
	 */
	public static final int NOT_FOUND = -1;

	/**
	 * @方法名称 :onClickOtherSpace() @功能 :点击mFlowLayout空白处需要响应的方法
	 * @返回类型 :void
	 */
	public void onClickOtherSpace() {
		// Behaves as a click on empty container space: it commits whatever is typed in the input
		// box.
		addTag(true);
	}

	/**
	 * Commits the typed text. It clears any selection, trims the text, and adds nothing for blank
	 * input. A new name becomes a chip only if new tags are allowed and the network check passes,
	 * or if the name is in allTagNames. An existing name is moved to the end. For example, with
	 * tags [a, b] and input " a ", "a" is promoted, giving [b, a].
	 */
	public void addTag(boolean clickSpace) {
		if (this.editTagView == null) {
			return;
		}
		resetAllTag();

		// Trimming removes outer whitespace; the replaceAll below also rejects input made only of
		// whitespace.
		String tagName = editTagView.getText().toString().trim();
		if (TextUtils.isEmpty(tagName.replaceAll("\\s", ""))) {
			if (clickSpace && !TextUtils.isEmpty(tagName)) {
				Toast.makeText(context, R.string.category_is_null,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			int tagPosition = currentTagPostion(tagName);
			CardUtils.debug(TAG, "tagPosition:" + tagPosition + " name:"
					+ tagName);
			if (tagPosition == NOT_FOUND) {
				if (canAddNewTag) {
					// New names need a connection; without one only onTagAddNeedNetwork is
					// reported and no chip is made.
					if (CardUtils.isConnectOk(context)) {
						View view = createTagView(tagName, false);
						if (tagListener != null) {
							tagListener.onTagAdd(view, tagName);
						}
					} else {
						if (tagListener != null) {
							tagListener.onTagAddNeedNetwork();
						}
					}
				} else {
					// When new tags are barred, only names from the suggestion source are
					// accepted; any other name reports onTagAddDisable.
					if (allTagPostion(tagName) == -1) {
						if (tagListener != null) {
							tagListener.onTagAddDisable();
						}
					} else {
						View view = createTagView(tagName, false);
						if (tagListener != null) {
							tagListener.onTagAdd(view, tagName);
						}
					}
				}
			} else {
				// Existing name: promoteTagName moves it to the end of tagNames, and
				// reorderTagView moves the view at the same old index. If it is already last, only
				// the input is cleared.
				boolean isPromote = promoteTagName(tagName);
				if (isPromote) {
					reorderTagView(tagPosition);
				} else {
					editTagView.setText("");
				}
			}
		}
		// Runs on every path, so the box is emptied even when nothing was added or the input was
		// rejected.
		resetAutoCompleteTextView();
	}

	/**
	 * @方法名称 :createTagView() @功能 :构建View,并且添加新创建的View进容器 @返回类型 :View @参数
	 *       :(String tagName,boolean isAdd)
	 */
	private View createTagView(String tagName, boolean isAdd) {
		// The name is appended before the view, so both lists grow together and index i of
		// tagNames names the view at index i of tagViews.
		tagNames.add(tagName);
		View tagView = inflateTagView(tagName, isAdd);
		// Every chip sends its clicks to onClick, which selects, toggles or deletes depending on
		// deleteMode.
		tagView.setOnClickListener(this);
		addTagViewWithMargins(tagView, tagMargin, tagMargin, tagMargin, tagMargin);
		return tagView;
	}

	/**
	 * @功能 :根据名字设置标签的样式
	 * @参数 :(String name,boolean isSelectedStyle)
	 * @返回类型 :void
	 */
	public void setTagStyle(String name, boolean isSelectedStyle) {
		// Styles the first chip with that text. When no chip matches, null fails the instanceof
		// check in the overload and nothing changes.
		setTagStyle(findTagViewByName(name), isSelectedStyle);
	}

	/**
	 * @方法名称 :setTagStyle(View) @功能 :设置View的样式 @返回类型 :void @参数 :(View tagView,boolean
	 *       isSelectedStyle)
	 */
	public void setTagStyle(View tagView, boolean isSelectedStyle) {
		if (tagView instanceof TextView) {
			TextView textView = (TextView) tagView;
			// Every chip with the same text gets the same style, so duplicate names are selected
			// and deselected together.
			List allTags = findTagViewsByName(textView.getText().toString());
			for (int i = 0; i < allTags.size(); i++) {
				textView = (TextView) allTags.get(i);
				if (isSelectedStyle) {
					applyTagStyle(textView, selectedTextColor, selectedBackground);
					// Marker read by isSelect and resetAllTag; 1 means selected.
					textView.setTag(1);
					if (deleteMode) {
						textView.setCompoundDrawables(null,null,deleteDrawable,null);
						// The right padding becomes widget_gap_padding, leaving room for the
						// delete icon at the right edge.
						textView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_horizontal),
								context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical),
								context.getResources().getDimensionPixelSize(R.dimen.widget_gap_padding),
								context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical));
					}
				} else {
					applyTagStyle(textView, defaultTextColor, defaultBackground);
					textView.setTag(0);
					if (deleteMode) {
						// Drops the icon; applyTagStyle has already restored the normal padding.
						textView.setCompoundDrawables(null,null,null,null);
					}
				}
			}
		}
	}

	/**
	 * @功能 :设置标签的文字颜色、背景和内边距
	 * @参数 :(TextView tagView,int textColor,int background)
	 * @返回类型 :void
	 */
	private void applyTagStyle(TextView tagView, int textColor, int background) {
		tagView.setBackgroundResource(background);
		tagView.setTextColor(textColor);
		// Padding is set after the background because setBackgroundResource can replace the
		// padding with the drawable's own.
		tagView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_horizontal),
				context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical),
				context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_horizontal),
				context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical));
	}

	/**
	 * @方法名称 :findTagViewsByName() @功能 :根据名字查找所有同名的标签视图
	 * @返回类型 :List @参数 :(String name)
	 */
	private List findTagViewsByName(String name) {
		// Relies on tagNames and tagViews sharing indices. Returns an empty list when nothing
		// matches.
		List tvList = new ArrayList();
		int tagSize = tagNames.size();
		for (int i = 0; i < tagSize; i++) {
			if (name.equals(tagNames.get(i))) {
				tvList.add((TextView)tagViews.get(i));
			}
		}
		return tvList;
	}

	/**
	 * @方法名称 :findTagViewByName() @功能 :根据名字查找视图,查找到第一个就直接返回
	 * @返回类型 :View @参数 :(String name)
	 */
	private View findTagViewByName(String name) {
		// Children are cast to TextView; a failed cast is logged and reported as not found by
		// returning null.
		try {
			if (tagViews != null && tagViews.size() > 0) {
				for (View view : (List<View>) tagViews) {
					TextView tagView = (TextView) view;
					if (tagView.getText().toString().equals(name)) {
						return view;
					}
				}
			}
		} catch (Exception e) {
			CardUtils.debug(TAG, "removeTag(String name) error");
		}
		return null;
	}

	/**
	 * @方法名称 :addTagViewWithMargins() @功能 :增加间隔 @返回类型 :void @参数
	 *       :(View view,int left,int top,int right,int bottom)
	 */
	private void addTagViewWithMargins(View view, int left, int top, int right,
			int bottom) {
		ViewGroup.MarginLayoutParams params = null;
		// Each chip gets its own params object with equal margins on all four sides.
		params = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(left, top, right, bottom);
		view.setLayoutParams(params);
		addViewTag(view);
	}

	/**
	 * @方法名称 :inflateTagView() @功能 :新建视图填充文字和选中类型 @返回类型 :View @参数 :(String
	 *       tagName,boolean isSelected)
	 */
	private View inflateTagView(String tagName, boolean isSelected) {
		// Inflated without a parent; its layout params come later from addTagViewWithMargins.
		TextView tagView  = (TextView) LayoutInflater.from(context).inflate(R.layout.c_tag_textview, null);
		tagView.setText(tagName);
		// 默认是0
		if (isSelected) {
			tagView.setTag(1);
			tagView.setTextColor(selectedTextColor);
			tagView.setBackgroundResource(selectedBackground);
		} else {
			tagView.setTag(0);
			tagView.setTextColor(defaultTextColor);
			tagView.setBackgroundResource(defaultBackground);
		}
		tagView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_horizontal),
				context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical),
				context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_horizontal),
				context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical));
		return tagView;
	}

	/**
	 * 将已有的标签名移到列表最后,已经在最后则返回false
	 */
	private boolean promoteTagName(String tagName) {
		// Callers only pass a name already in tagNames, having checked currentTagPostion first.
		// Example: [a, b, c] with "a" becomes [b, c, a] and returns true; "c" is already last and
		// returns false.
		if (tagNames != null) {
			int tagSize = tagNames.size();
			if (tagSize > 1) {
				int position = tagNames.indexOf(tagName);
				if (position == tagSize - 1) {
					return false;
				}
				// remove(Object) drops only the first occurrence of the name.
				tagNames.remove(tagName);
				tagNames.add(tagName);
				return true;
			}
		}
		return false;
	}

	/**
	 * @方法名称 :reorderTagView() @功能 :点击过的view,放到最后
	 * @返回类型 :void @参数 :(int position)
	 */
	private void reorderTagView(int position) {
		// With a single chip there is nothing to reorder.
		if (tagViews != null && tagViews.size() > 1) {
			int tagViewSize = tagViews.size();
			// Must receive the same index that promoteTagName moved, so both lists stay paired.
			// The list is reordered first, then the old index is passed to the layout's
			// changeBetweenViews.
			moveTagViewToEnd(position);
			flowLayout.changeBetweenViews(position);
		}
	}

	/**
	 * @方法名称 :moveTagViewToEnd() @功能 :将指定的View移动到数据列表最后 @返回类型 :void @参数 :(int
	 *       position)
	 */
	private void moveTagViewToEnd(int position) {
		// Indexes outside the list are ignored.
		if (tagViews != null && tagViews.size() > 0 && position > -1
				&& position < tagViews.size()) {
			View tv = (View)tagViews.get(position);
			tagViews.remove(position);
			tagViews.add(tv);
		}
	}

	/**
	 * @方法名称 :removeTagView() @功能 :移除指定tagView
	 * @返回类型 :void @参数 :(View view)
	 */
	private void removeTagView(View view) {
		if (tagViews != null && tagViews.size() > 0) {
			try {
				String tagName = ((TextView)view).getText().toString();
				if (tagName != null && tagName.length() > 0) {
					// Only the first occurrence of the name is removed from tagNames.
					tagNames.remove(tagName);
				}
				if (tagListener != null) {
					// The listener runs before the view leaves the list and the layout, so it
					// still receives the attached view.
					tagListener.onTagRemove(view, tagName);
				}
				tagViews.remove(view);
				flowLayout.removeView(view);
			} catch (Exception e) {
				CardUtils.debug(TAG, "removeTag(View view) error");
			}
		}
	}

	/**
	 * @方法名称 :handleDeleteSelection() @功能 :选中删除标签方法时 @返回类型 :boolean @参数 :(View
	 *       view)
	 * @case 已经选中的Tag直接删除,未选中的Tag先选中. boolean true
	 *       选中,false已删除
	 */
	private boolean handleDeleteSelection(View view) {
		// Deletion takes two steps: the first press on a chip marks it and returns true, and a
		// press on an already marked chip deletes it and returns false.
		if (isSelect(view)) {
			removeTagView(view);
			return false;
		} else {
			CardUtils.debug(TAG, "prepareDelTag");
			// Clears other selections first, so at most one chip is marked for deletion.
			resetAllTag();
			setTagStyle(view, true);// 选中
			return true;
		}
	}

	/**
	 * @功能 :标签是否选中
	 * @参数 :(View view)标签视图控件
	 * @返回类型 :(boolean) true 选中,false取消
	 */
	public boolean isSelect(View view) {
		boolean bln = false;
		// A view whose tag is not an Integer counts as unselected.
		if (view.getTag() instanceof Integer) {
			int selected = (Integer) view.getTag();
			bln = (1 == selected);
		}
		return bln;
	}

	@Override
	public void onClick(View view) {
		// 点击标签控件
		if (deleteMode) {
			// In delete mode a click marks the chip, and a second click removes it.
			handleDeleteSelection(view);
		} else {
			if (view instanceof TextView) {
				TextView tagView = (TextView) view;
				// Toggles selection. Here onTagAdd and onTagRemove report selecting and
				// deselecting an existing chip; the name lists do not change.
				boolean select = !isSelect(view);
				setTagStyle(tagView, select);

				if (tagListener != null) {
					String name = tagView.getText().toString();
					if (select) {
						tagListener.onTagAdd(view, name);
					} else {
						tagListener.onTagRemove(view, name);
					}
				}
				CardUtils.debug(TAG, "onClick isAdd = " + select);
			}
		}
	}

	/**
	 * Callbacks for chip and input events: added or toggled on, removed or toggled off, a new name
	 * refused, a new name needing a connection, and each edit of the input text.
	 */
	public interface OnTagChangeListener {
		void onTagAdd(View view, String name);

		void onTagRemove(View view, String name);
		
		void onTagAddDisable();
		
		void onTagAddNeedNetwork();

		void onTagEdit(CharSequence s);
	}

	/**
	 * @功能 :设置选中标签样式
	 * @参数 :(int selectedTextColor, int selectedBackground)
	 * @返回类型 :void
	 */
	public void setSelectTagStyle(int selectedTextColor, int selectedBackground) {
		// Affects only chips styled afterwards; chips already shown keep their look until
		// restyled.
		this.selectedTextColor = selectedTextColor;
		this.selectedBackground = selectedBackground;
	}

	/**
	 * @功能 :设置默认标签样式
	 * @参数 :(int defaultTextColor, int defaultBackground)
	 * @返回类型 :void
	 */
	public void setDefaultTagStyle(int defaultTextColor, int defaultBackground) {
		this.defaultTextColor = defaultTextColor;
		this.defaultBackground = defaultBackground;
	}

	/**
	 * @功能 :移除一个标签
	 * @参数 :(String name) 标签名字
	 * @返回类型 :void
	 */
	public void removeTag(String name) {
		// The loop repeats until remove returns false, so every occurrence of the name is dropped.
		while (tagNames.remove(name)) {
		}
		if (tagViews != null && tagViews.size() > 0) {
			try {
				View removeView = null;
				// Iterates over a copy so removing from tagViews inside the loop does not throw
				// ConcurrentModificationException. Unlike removeTagView, no listener is called.
				for (View view : new ArrayList<View>((List<View>) tagViews)) {
					TextView tagView = (TextView) view;
					if (tagView.getText().toString().equals(name)) {
						removeView = view;
						tagViews.remove(removeView);
						flowLayout.removeView(removeView);
					}
				}
			} catch (Exception e) {
				CardUtils.debug(TAG, "removeTag(String name) error");
			}
		}
	}

	/**
	 * @功能 :将所有的视图设置为非选中类型
	 * @参数 :无
	 * @返回类型 :void
	 */
	public void resetAllTag() {
		if (tagViews != null && tagViews.size() > 0) {
			for (View view : (List<View>) tagViews) {
				// Only selected chips are restyled; unselected ones are left alone.
				if (isSelect(view)) {
					view.setTag(0);
					view.setBackgroundResource(defaultBackground);
					if (view instanceof TextView) {
						((TextView)view).setTextColor(defaultTextColor);
						((TextView)view).setCompoundDrawables(null,null,null,null);
					}
					view.setPadding(context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_horizontal),
							context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical),
							context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_horizontal),
							context.getResources().getDimensionPixelSize(R.dimen.tag_view_padding_vertical));
				}
			}
		}
		if (editTagView != null) {
			// Restores the remembered cursor visibility, which the delete key handling can hide.
			editTagView.setCursorVisible(cursorVisible);
		}
	}

	/**
	 * @功能 :重置自动补全View
	 * @参数 :无
	 * @返回类型 :void
	 */
	public void resetAutoCompleteTextView() {
		if (editTagView != null) {
			// Clearing the text fires the text watcher, which hides the suggestion list because
			// the text is empty.
			editTagView.setText("");
			editTagView.requestFocus();
			editTagView.setCursorVisible(cursorVisible);
		}
	}

	/**
	 * @功能 :设置自动补全View的是否有光标
	 * @参数 :false无光标
	 * @返回类型 :void
	 */
	public void setAutoCompleteTextViewCursorVisible(boolean cursorVisible) {
		if (editTagView != null) {
			editTagView.setCursorVisible(cursorVisible);
		}
		// Stored so that later resets restore the same visibility.
		this.cursorVisible = cursorVisible;
	}

	/**
	 * @方法名称 :setmIsCanAddNewTag() @功能 :设置是否可以添加新的标签 @返回类型 :void @参数
	 *       :(boolean isCanAddNew) true可以添加新的,false不能添加
	 */
	public void setmIsCanAddNewTag(boolean isCanAddNew) {
		this.canAddNewTag = isCanAddNew;
	}

	/**
	 * @方法名称 :setmTagAutoComleteTextViewVisible() @功能
	 *       :设置输入框的visible属性 @返回类型 :void @参数 :(boolean status) true可以显示,false隐藏
	 */
	public void setmTagAutoComleteTextViewVisible(boolean status) {
		// Needs editTagView, which only insertTagAutoCompleteDatas builds and only in delete mode.
		editTagView.setVisibility(status ? View.VISIBLE : View.GONE);
	}

	/**
	 * @功能 :获取当前标签名列表,可添加新标签时包含输入框中未添加的内容
	 * @返回类型 :List
	 */
	public List<String> getTagNames() {
		// Pending input is added to a copy of tagNames, which is the list returned. tagNames
		// itself stays paired with tagViews.
		List<String> names = new ArrayList<String>(tagNames);
		if (this.canAddNewTag) {
			// editTagView must exist whenever canAddNewTag is true. Example: tags [a] with input "
			// b " returns [a, b]; input "a" or "  " returns [a].
			String tagName = editTagView.getText().toString().trim();
			if (!TextUtils.isEmpty(tagName.replaceAll("\\s", "")) && currentTagPostion(tagName)==-1) {
			    names.add(tagName);
			}
		}
		return names;
	}
	
	public AutoCompleteTextView getEditTagView() {
		return editTagView;
	}

	/**
	 * @方法名称 :init() @功能 :初始化删除图标、标签样式和间隔
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		// Called from the constructor before any chip is created.
		deleteDrawable = context.getResources().getDrawable(
				R.drawable.tag_del);
		deleteDrawable.setBounds(0, 0,
				deleteDrawable.getMinimumWidth(), deleteDrawable.getMinimumHeight());
		// In delete mode, resting chips use the selected-style background, and a chip marked for
		// deletion uses tag_bg_del.
		if (deleteMode) {
			defaultTextColor = context.getResources().getColor(R.color.color_white);
			selectedTextColor = context.getResources().getColor(R.color.color_red);
			defaultBackground = R.drawable.tag_bg_selected;
			selectedBackground = R.drawable.tag_bg_del;
		} else {
			defaultTextColor = context.getResources().getColor(R.color.color_blue_ccs);
			defaultBackground = R.drawable.tag_bg_unselected;
			selectedTextColor = context.getResources().getColor(R.color.color_white);
			selectedBackground = R.drawable.tag_bg_selected;
		}
		// tagNames is created here. tagViews is created lazily in addViewTag, and allTagNames in
		// insertTagAutoCompleteDatas.
		tagNames = new ArrayList();
		tagMargin = context.getResources().getDimensionPixelSize(R.dimen.tag_view_margin);
	}

	/**
	 * @方法名称 :initAllView() @功能 :清空布局和标签数据 @返回类型 :void
	 */
	public void initAllView() {
		if (flowLayout != null) {
			// removeAllViews also takes the input box out of the container; the editTagView field
			// still refers to it.
			flowLayout.removeAllViews();
		}
		if (tagViews != null) {
			tagViews.clear();
		}
		if (tagNames != null) {
			tagNames.clear();
		}
		if (allTagNames != null) {
			// With the suggestion source empty, no suggestions appear and, when new tags are
			// barred, no typed name is accepted until the source is refilled.
			allTagNames.clear();
		}
	}

	/**
	 * @方法名称 :addTag() @功能 :添加标签列表 @返回类型 :void @参数 :(List tagNames)
	 */
	public void addTag(List<String> tagNames) {
		CardUtils.debug(TAG, "addTag List<String>");
		// Duplicate names are not filtered: each gets its own chip, and no listener is called.
		if (tagNames != null && tagNames.size() > 0) {
			for (String tagName : tagNames) {
				createTagView(tagName, false);
			}
		} else {
			CardUtils.debug(
					TAG,
					"addTag,List<String>,  tagNames=null or tagNames.size = 0;");
		}
	}

	/**
	 * @功能 :添加标签列表
	 * @参数 : (String[] tagNames)
	 * @返回类型 :void
	 */
	public void addTag(String[] tagNames) {
		CardUtils.debug(TAG, "addTag String[]");
		if (tagNames != null && tagNames.length > 0) {
			for (int i = 0; i < tagNames.length; i++) {
				createTagView(tagNames[i], false);
			}
		} else {
			CardUtils.debug(
					TAG,
					"addTag, String[],  tagNames=null or tagNames.size = 0;");
		}
	}

	/**
	 * @功能 :添加标签列表
	 * @参数 : (List tagNames,List isSelect) true 选中状态，false 未选中
	 * @返回类型 :void @参数 :tagNames 和 isSelect 是一一对应的
	 */
	public void addTag(List<String> tagNames, List<Boolean> isSelect) {
		CardUtils.debug(TAG, "addTag String[]");
		// Both lists must be non-empty and equal in length; otherwise nothing is added.
		if (tagNames != null && tagNames.size() > 0 && isSelect != null
				&& isSelect.size() > 0 && tagNames.size() == isSelect.size()) {
			for (int i = 0; i < tagNames.size(); i++) {
				createTagView(tagNames.get(i), isSelect.get(i));
			}
		}
	}

	/**
	 * @功能 :添加标签
	 * @参数 : (String tagName)
	 * @返回类型 :View 新建的标签视图,名字为空时返回null
	 */
	public View addTag(String tagName) {
		// Unlike addTag(boolean), there is no duplicate or permission check and no listener call;
		// the suggestion click handler reports the add itself.
		if (tagName != null && tagName.length() > 0) {
			View tagView = createTagView(tagName, false);
			if(editTagView != null)
			    resetAutoCompleteTextView();
			resetAllTag();
			return tagView;
		}
		return null;
	}

	/**
	 * @功能 :添加view标签
	 * @参数 : (View view)
	 * @返回类型 :void
	 */
	public void addViewTag(View view) {
		CardUtils.debug(TAG, "addTag view ");
		// Created on the first chip.
		if (tagViews == null) {
			tagViews = new ArrayList();
		}
		// Chips are appended after the existing children, including the input box once it has been
		// added.
		flowLayout.addView(view);
		tagViews.add(view);
	}

	/**
	 * @功能 :根据标签名字获取在标签列表的位置
	 * @参数 : (String tagName)
	 * @返回类型 :int
	 */
	public int currentTagPostion(String tagName) {
		if (tagNames != null) {
			// The first matching index, which is also the chip's index in tagViews.
			return tagNames.indexOf(tagName);
		}
		return NOT_FOUND;
	}

	/**
	 * @功能 :根据标签名字获取在所有匹配标签列表的位置
	 * @参数 : (String tagName)
	 * @返回类型 : -1 不存在，其他值为索引位置
	 */
	public int allTagPostion(String tagName) {
		if (allTagNames != null) {
			// Used to accept names when new tags are barred.
			return allTagNames.indexOf(tagName);
		}
		return NOT_FOUND;
	}

	/**
	 * Adapter for the suggestion list. It shows highlighted matches from the filter and, when new
	 * tags are allowed, a final row offering to create the typed name.
	 */
	private class SuggestionAdapter extends BaseAdapter implements Filterable {
		private List allItems;

		private List items; // 词目扩展列表

		private TextView itemView; // 词目扩展列表Item项

		/**
		 * Guards the read of allItems in the empty-constraint branch of the filter.
		 */
		private Object filterLock = new Object();

		/** 用于指定匹配输入词条的项目的显示效果部分的文本颜色属性 */
		private ForegroundColorSpan matchColor = null;

		/** 用于指定一般没有匹配输入词条的项目的显示效果部分的文本颜色属性 */
		private ForegroundColorSpan normalColor = null;

		/** 表示当前提示信息中是否有与当前输入内容相匹配的情况 */
		private boolean hasMatch = false;

		/** 查询字符串匹配器 */
		private Filter filter;

		/**
		 * Copies written on the UI thread and read on the filter's worker thread. They are
		 * volatile so the worker sees the latest references.
		 */
		private volatile List filterAllTagNames;

		private volatile List filterTagNames;

		/**
		 * Must run before each filter() call; the text watcher calls it just before filtering.
		 */
		private void snapshotTagNames() {
			filterAllTagNames = allTagNames != null ? new ArrayList(allTagNames) : null;
			filterTagNames = tagNames != null ? new ArrayList(tagNames) : null;
		}

		/**
		 * @功能 : 作为词目扩展列表ListView的内容适配器构造方法
		 * @参数 :无
		 * @返回类型 :
		 */
		public SuggestionAdapter() {
			this.items = new ArrayList();
			this.allItems = new ArrayList();
			normalColor = new ForegroundColorSpan(context.getResources().getColor(R.color.color_black));
			matchColor = new ForegroundColorSpan(context.getResources().getColor(R.color.color_blue));

		}

		/**
		 * @功能 :判断字符串是否包含输入内容
		 * @参数 :(String item, String str) 传入的需要判断是否符合的字符串
		 *       返回类型 :boolean
		 */
		private boolean matches(String item, String str) {
			// Case-sensitive substring test. A match sets hasMatch, and nothing shown clears it
			// afterwards.
			if (!TextUtils.isEmpty(item) && !TextUtils.isEmpty(str)
					&& item.contains(str)) {
				hasMatch = true;
				return true;
			}
			return false;
		}

		@Override
		public int getCount() {
			return items != null ? this.items.size() : 0;
		}

		@Override
		public Filter getFilter() {
			if (filter == null) {
				// performFiltering runs on the Filter's worker thread and publishResults on the UI
				// thread. performFiltering reads copies of allTagNames and tagNames taken on the UI thread.
				filter = new Filter() {
					@SuppressWarnings("unchecked")
					@Override
					protected FilterResults performFiltering(
							CharSequence constraint) {
						FilterResults results = new FilterResults();
						// The text watcher never filters empty text; if it did, the
						// empty-constraint branch would return allItems.
						if (!TextUtils.isEmpty(constraint)) {
							List newValues = null;
							List allNames = filterAllTagNames;
							List currentNames = filterTagNames;
							if (allNames != null && allNames.size() > 0) {
								newValues = new ArrayList();
								String str = constraint.toString();
								// Current tags are excluded only when there are some.
								boolean compareTags = currentNames!=null && currentNames.size() > 0;
								for (String item2 : (List<String>)allNames) {
									// Example: source [sales, wholesale, hr], tags [sales], input
									// "sale" leaves only "wholesale", with the highlight from 5 to
									// 9.
									if (matches(item2, str) && (!compareTags || !currentNames.contains(item2))) {
										
										int start = item2.indexOf(str);
										int end = start + str.length();
										SpannableStringBuilder ssb = new SpannableStringBuilder(item2);
										// 所有的项目显示效果部分的文本颜色设定为统一的普通文本颜色
										ssb.setSpan(normalColor, 0, item2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										
										// matches() has just set hasMatch, so the highlight is
										// applied to every listed row.
										if (hasMatch) {

											// 实际有与当前输入内容相匹配的情况，将输入的文本匹配的部分使用另一颜色表示
											ssb.setSpan(matchColor, start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										}
										// 将自定义的富文本添加到输出结果列表中
										newValues.add(ssb);
									}
								}
							}
							// With no matches, values stays null and count stays 0.
							if (newValues!=null && newValues.size() > 0) {
								results.values = newValues;
								results.count = newValues.size();
							}
						} else {
							synchronized (filterLock) {
								results.values = allItems;
								results.count = allItems.size();
							}
						}
						return results;
					}

					@SuppressWarnings("unchecked")
					@Override
					protected void publishResults(CharSequence constraint,
							FilterResults results) {
						items.clear();
						if (items == null) {
							items = new ArrayList();
						}
						// Values are the SpannableStringBuilder rows from performFiltering, each
						// wrapped in a TagItem.
						List newItems = (List) results.values;
						if (newItems != null) {
							for (SpannableStringBuilder object2 : (List<SpannableStringBuilder>)newItems) {
								items.add(new TagItem(object2));
							}
						}
						// When new tags are barred, no create row is added, and an empty result
						// invalidates the list.
						if (canAddNewTag == false) {
							// 不能添加新标签，没有匹配结果就不显示下拉列表
							if (results.count > 0) {
								notifyDataSetChanged();
							} else {
								notifyDataSetInvalidated();
							}
							return;
						}
						// 能添加，没有就添加"创建xxx项目"
						boolean flag = false;
						// An exact match among the rows means no create row is needed.
						for (TagItem object : (List<TagItem>) items) {
							SpannableStringBuilder ssb = object.getSsb();
							if (ssb.toString().equals(constraint)) {
								flag = true;
								break;
							}
						}
						if (!flag && !TextUtils.isEmpty(constraint)) {
							// Reads the live tagNames, which is safe here because publishResults
							// runs on the UI thread.
							if (tagNames==null || !tagNames.contains(constraint)) {
								SpannableStringBuilder ssb = new SpannableStringBuilder(context.getResources().getString(R.string.c_create_names_label, constraint));
								// The highlight starts where the placeholder sits in the
								// unformatted label and spans the length of the typed text.
								int start = context.getResources().getString(R.string.c_create_names_label).indexOf("%s");
								int end = start + constraint.length();
								ssb.setSpan(normalColor, 0, constraint.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								ssb.setSpan(matchColor, start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								// The create row keeps the typed text as its plain text and is
								// flagged. It is appended last, so the item click handler finds it
								// at the final position.
								items.add(new TagItem(ssb, constraint.toString(), true));
							}
						}
						if (items.size() > 0) {
							notifyDataSetChanged();
						} else {
							notifyDataSetInvalidated();
						}
					}
				};
			}
			return filter;
		}

		@Override
		public Object getItem(int position) {
			return items != null ? this.items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses a recycled row view when one is given.
				convertView = LayoutInflater.from(context).inflate(
						R.layout.simple_list_item, parent, false);
			}
			itemView = (TextView) convertView;

			if (items != null && items.size() > 0) {
				// Shows the styled text, with its colour spans.
				itemView.setText(((TagItem) items.get(position)).getSsb());
			}
			return convertView;
		}
	}

	/**
	 * @功能 : 自动补全列表的每一个item封装的对象
	 * @返回类型 :
	 */
	private class TagItem {
		private SpannableStringBuilder ssb = null;

		private String plainText = null;

		/** 标识“创建xxx项目”的提示条，用于在用户点击下拉列表中点击后添加新的项目 */
		private boolean addTagFlag = false;

		public TagItem() {
			super();
		}

		public TagItem(SpannableStringBuilder ssb) {
			this.ssb = ssb;
			// For filtered rows the plain text is the row's own string.
			plainText = (ssb != null ? ssb.toString() : null);
		}

		public TagItem(SpannableStringBuilder ssb, String plainText,
				boolean addTagFlag) {
			super();
			this.ssb = ssb;
			this.plainText = plainText;
			this.addTagFlag = addTagFlag;
		}

		public SpannableStringBuilder getSsb() {
			return ssb;
		}

		public boolean isAddTag() {
			return addTagFlag;
		}

		public void setAddTag(boolean addTagFlag) {
			this.addTagFlag = addTagFlag;
		}

		public void setSsb(SpannableStringBuilder ssb) {
			this.ssb = ssb;
		}

		@Override
		public String toString() {
			// Returns the plain text: the tag name for a match, or the typed input for the create
			// row.
			return plainText;
		}
	}

	/**
	 * @功能 :初始化输入框和词目扩展列表,仅在删除模式下生效
	 * @参数 :下拉列表展示的所有词目数据, 词目扩展列表
	 * @返回类型 :void
	 */
	public void insertTagAutoCompleteDatas(List<String> items, ListView list) {
		// 无论是否允许添加新的项目，下拉信息总是要弹出显示的
		if (deleteMode == false) {
			// The input box and suggestions exist only in delete mode; otherwise this returns with
			// nothing built.
			return;
		}
		if (items == null) {
			return;
		}
		if (allTagNames == null) {
			allTagNames = new ArrayList();
		}
		// Names are appended, so repeated calls accumulate entries, including duplicates.
		for (int i = 0; i < items.size(); i++) {
			allTagNames.add(items.get(i));
		}

		// A click on the container focuses the box and shows the keyboard when the cursor is
		// hidden, then commits the typed text through addTag(true).
		flowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CardUtils.debug(TAG,
						"mFlowLayout setOnClickListener");
				// 点击布局触发,点击最下边空白也触发,
				if (editTagView != null) {
					if (!cursorVisible) {
						editTagView.requestFocus();
						CCEUtils.showSoftKeyBoard(context, editTagView);
					}
				}
				addTag(true);
			}
		});

		// 输入框view
		editTagView = (AutoCompleteTextView) LayoutInflater.from(context).inflate(R.layout.c_tag_edittext, null, true);
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(tagMargin, tagMargin, tagMargin, tagMargin);
		editTagView.setLayoutParams(params);
		// Handles Delete and Enter; see DeleteKeyListener.
		editTagView.setOnKeyListener(new DeleteKeyListener()); 
		editTagView.setOnClickListener(new View.OnClickListener() {// 点击输入框后，取消所有已选中view

					@Override
					public void onClick(View v) {
						CardUtils.debug(TAG,
								"AutoComleteTextView setOnClickListener onClick");
						resetAllTag();
					}
				});

		editTagView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				String toastStr = s.toString().trim();
				// Warns once the trimmed text reaches 80 characters, but the text is kept.
				if (!TextUtils.isEmpty(toastStr) && toastStr.length() >= 80) {
					Toast.makeText(context,
							R.string.c_msg_group_name_too_long,
							Toast.LENGTH_SHORT).show();
				}

				if (tagListener != null) {
					// The listener receives the trimmed text on every change.
					tagListener.onTagEdit(toastStr);
				}
				// 输入框有变动，所有标签恢复为非选中类型
				resetAllTag();

				// 每次输入就更新词目匹配列表，实时更新。内容为空，匹配列表就不可见了
				if (TextUtils.isEmpty(toastStr)) {
					autoCompleteList.setVisibility(View.GONE);
				} else {
					// Snapshot before filtering so the worker reads the current names. The results
					// arrive later, on the UI thread.
					suggestionAdapter.snapshotTagNames();
					suggestionAdapter.getFilter().filter(toastStr);

					autoCompleteList.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		this.autoCompleteList = list;
		suggestionAdapter = new SuggestionAdapter();
		autoCompleteList.setAdapter(suggestionAdapter);
		autoCompleteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CardUtils.debug(TAG,
						"mTagAutoComleteTextView setOnItemClickListener");
				// The create row goes through the container click, which runs addTag(true) on the
				// typed text with its permission and network checks.
				TagItem item = (TagItem) suggestionAdapter.getItem(position);
				// 点击"创建xxx项目"时按点击容器处理
				if (canAddNewTag
						&& position == suggestionAdapter.getCount() - 1
						&& item.isAddTag()) {
					flowLayout.performClick();
					return;
				}
				// The chosen name is the row's displayed text without its spans.
				String tagName = item.getSsb().toString();
				int tagPosition = currentTagPostion(tagName);
				// 点击的词目，原先如果没有就添加进去
				if (tagPosition == NOT_FOUND) {
					// addTag(String) does not notify the listener, so the add is reported here.
					View tagView = addTag(tagName);
					if (tagListener != null && tagView != null) {
						tagListener.onTagAdd(tagView, tagName);
					}
				} else {
					// 已有的标签移到最后
					boolean isPromote = promoteTagName(tagName);
					// An existing name is moved to the end, just as when it is typed and
					// committed.
					if (isPromote) {
						reorderTagView(tagPosition);
					}
					resetAutoCompleteTextView();
				}
			}
		});
		// 输入框添加进容器
		flowLayout.addView(editTagView);
	}

	/**
	 * 事件监听，删除标签tag、空回车确定
	 */
	private class DeleteKeyListener implements View.OnKeyListener {
		/**
		 * Time of the latest Delete press on an empty box.
		 */
		private long lastPressTime;
		/**
		 * Time of the last Delete press that was acted on. Only accepted presses update it.
		 */
		private long lastAcceptedTime;

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			CardUtils.debug(TAG,
				"DelectKeyListener onKey action= " + event.getAction());
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Delete with text in the box only clears the selection. It returns false so the
				// box still deletes a character.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					// 只有在输入框为空的时候，按删除键才会进入删除标签模式
					if (editTagView.getText().length() >= 1) {
						resetAllTag();
						return false;
					} else {
						// 编辑框内无文字实现删除,150毫秒内的重复按键忽略
						long currentTime = System.currentTimeMillis();
						lastPressTime = currentTime;
						// Example: an accepted press at 1000 ms makes a press at 1100 ms (gap 100)
						// ignored, while one at 1200 ms (gap 200) is accepted.
						if (lastPressTime - lastAcceptedTime <= 150) {
							return false;
						}
						lastAcceptedTime = currentTime;
						View handleTagView = null;
						if (tagViews != null && tagViews.size() > 0) {
							handleTagView = (View)tagViews
									.get(tagViews.size() - 1);
							// Acts on the last chip. The first accepted press selects it and hides
							// the cursor; the next deletes it and shows the cursor again.
							boolean isHandle = handleDeleteSelection(handleTagView);
							if (isHandle) {
								editTagView.setCursorVisible(false);
							} else {
								editTagView.setCursorVisible(true);
							}
						}
					}
				} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Enter commits the typed text and consumes the event.
					addTag(true);
					return true;
				}
			}
			// Other keys and key-up events are left to the input box.
			return false;
		}
	}
}
