/*
 * ListView that starts a support ActionMode when switched to multiple-choice mode, usually by a
 * long press once setMultiChoiceModeListener has been called. While in that mode, item clicks go
 * to the multi-choice listener as check-state changes. Otherwise they go to the ordinary click
 * listener. The action mode starts only when the view's context is an AppCompatActivity.
 */
package com.pelrofen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

/**
 * ListView enables ActionMode<br/>
 * 在相应Activity中setMultiChoiceModeListener，处理onCreateActionMode/onActionItemClicked等回调
 * setChoiceMode默认设置为NONE，需长按手动设置为Multi
 *
 */
public class ActionModeListView extends ListView {

	public ActionModeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ActionModeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionModeListView(Context context) {
		super(context);
	}

	/**
	 * The action mode started by setChoiceMode. It is passed to onItemCheckedStateChanged and
	 * finished by clearActionMode.
	 */
	ActionMode actionMode;

	public void clearActionMode(int choiceMode) {
		// Changing the mode first clears the choices and the visible row checks, then the action
		// mode is finished.
		setChoiceMode(choiceMode);
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	@Override
	public void setChoiceMode(int choiceMode) {
		super.setChoiceMode(choiceMode);
		if (choiceMode == CHOICE_MODE_MULTIPLE) {
			Context cxt = getContext();
			// Without an AppCompatActivity context or a listener, the list enters multiple choice
			// with no action mode.
			if (cxt instanceof AppCompatActivity && multiChoiceListener != null) {
				actionMode = ((AppCompatActivity) cxt).startSupportActionMode(multiChoiceListener);
			}
		} else {
			// Clears the stored choices and unchecks every visible Checkable row, because
			// on-screen rows can keep their checked look.
			clearChoices();
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if (child instanceof Checkable) {
					((Checkable) child).setChecked(false);
				}
			}
		}
	}

	ActionModeListView.MultiChoiceModeListener multiChoiceListener;

	public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
		multiChoiceListener = listener;
		// Replaces any long-click listener set earlier.
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (getChoiceMode() != CHOICE_MODE_MULTIPLE) {
					setChoiceMode(CHOICE_MODE_MULTIPLE);
					// Clicking the pressed item right after the switch makes it the first checked
					// item.
					ActionModeListView.this.performItemClick(view, position, id);
				}
				return true;
			}
		});
	}

	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(new ItemClickWrapper(listener));
	}

	class ItemClickWrapper implements AdapterView.OnItemClickListener {
		AdapterView.OnItemClickListener wrapped;

		public ItemClickWrapper(AdapterView.OnItemClickListener wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ListView updates the check state before dispatching the click, so isItemChecked
			// already holds the new value.
			if (getChoiceMode() == CHOICE_MODE_MULTIPLE) {
                ActionModeListView.MultiChoiceModeListener l = ActionModeListView.this.multiChoiceListener;
                if (l != null) {
                    l.onItemCheckedStateChanged(actionMode, position, id,
							ActionModeListView.this.isItemChecked(position));
                }
			} else if (wrapped != null) {
				wrapped.onItemClick(parent, view, position, id);
			}
		}
	}

	/**
	 * This listener receives calls when ActionMode events occur.<br/>
	 * <li>{@link #onCreateActionMode(androidx.appcompat.view.ActionMode, android.view.Menu)}将在长按Item时回调<br/>
	 * 通过已checked的ListView指针和ActionMode指针可以完成UI更新、选择数据修改、ActionMode销毁
	 */
	public interface MultiChoiceModeListener extends ActionMode.Callback {

		void onItemCheckedStateChanged(ActionMode action, int position, long id, boolean checked);

	}
}
