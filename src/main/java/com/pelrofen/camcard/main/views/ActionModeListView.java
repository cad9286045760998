/*
 * Wraps a pull-to-refresh list so it can enter a multi-select mode, which the inner list's own
 * choice mode cannot be combined with. A long press switches the inner list to multiple choice,
 * turns pull-to-refresh off, starts a support action mode with the registered listener and checks
 * the pressed row. After that, taps reach that listener as check changes instead of going to the
 * normal click listener. Switching back to another choice mode restores pull-from-start refreshing
 * and clears the checks, and the remaining public methods forward to the inner list.
 */
package com.pelrofen.camcard.main.views;

import android.content.Context;
import androidx.appcompat.view.ActionMode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Checkable;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.actionbar.ActionBarActivity;

/** 这里实现的原因:Pulltolist下拉刷新ListView跟ListView的setChoiceMode()不能同时使用
 *          MultiChoiceModeListener()的 OnItemCheckedStateChanged()会记录下一次选中的位置 */
public class ActionModeListView extends PullToRefreshListView {

    /**
     * Set by setMultiChoiceModeListener. It both drives the action mode and receives check
     * changes, and while it is null no action mode is started.
     */
    MultiChoiceModeListener mMultiChoiceModeListener;
    /**
     * Last action mode started by setChoiceMode. It stays null when the context is not an
     * ActionBarActivity or no listener was set.
     */
    ActionMode mActionMode;
    
    public ActionModeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }
    
    public ActionModeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }    
    
    public ActionModeListView(Context context) {
        super(context);
    }    
    
    public void setChoiceMode(int choiceMode) {
        getRefreshableView().setChoiceMode(choiceMode);
        if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
            setMode(Mode.DISABLED);
            Context context = getContext();
            // Starting the action mode needs the support action bar host, so with any other
            // context the list enters multiple choice without an action mode.
            if (context instanceof ActionBarActivity && mMultiChoiceModeListener != null) {
                mActionMode = ((ActionBarActivity)context).startSupportActionMode(mMultiChoiceModeListener);
            }
        } else {
            setMode(Mode.PULL_FROM_START);
            // clearChoices resets only the list's stored checks, so the loop below also unchecks
            // the row views that are attached now. Rows scrolled off screen are not touched here.
            getRefreshableView().clearChoices();
            
            int count = getRefreshableView().getChildCount();
            for (int i=0; i < count; i++) {
                View child = getRefreshableView().getChildAt(i);
                if (child instanceof Checkable) {
                    ((Checkable)child).setChecked(false);
                }
            }
        }
    }
    
    /**
     * Used to leave selection: pass a non-multiple mode to restore refreshing and clear the
     * checks, and then the running action mode, if any, is finished.
     */
    public void clearActionMode(int choiceMode) {
        setChoiceMode(choiceMode);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }
    
    public void setMultiChoiceModeListener(final MultiChoiceModeListener listener) {
        this.mMultiChoiceModeListener = listener;
        getRefreshableView().setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first long press enters selection. Once in multiple mode, the press is
                // still consumed by returning true, so no click follows it.
                if (getRefreshableView().getChoiceMode() != AbsListView.CHOICE_MODE_MULTIPLE) {
                    
                    setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    setMode(Mode.DISABLED);
                    
                    // In multiple choice mode performItemClick toggles this row's check and then
                    // calls the item click listener. The pressed row so becomes the first selected
                    // one, and the listener hears of it through InnerClickListener.
                    getRefreshableView().performItemClick(view, position, id);
                }
                return true;
            }
        });
    }
    
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(new InnerClickListener(listener));
    }
    
    public int getCount() {
        return getRefreshableView().getCount();
    }
    
    public void setSelection(int position) {
        getRefreshableView().setSelection(position);
    }
    
    public void setItemChecked(int position, boolean value) {
        getRefreshableView().setItemChecked(position, value);
    }
    
    public int getCheckedItemPosition() {
        return getRefreshableView().getCheckedItemPosition();
    }
    
    public int getChoiceMode() {
        return getRefreshableView().getChoiceMode();
    }
    
    public long[] getCheckedItemIds () {
        return getRefreshableView().getCheckedItemIds();
    }
    
    public int getFirstVisiblePosition () {
        return getRefreshableView().getFirstVisiblePosition();
    }
    
    public int getLastVisiblePosition () {
        return getRefreshableView().getLastVisiblePosition();
    }
    
    public long getItemIdAtPosition(int position) {
        return getRefreshableView().getItemIdAtPosition(position);
    }
    
    public void setFastScrollEnabled(boolean enabled) {
        getRefreshableView().setFastScrollEnabled(enabled);
    }
    
    public void setFastScrollAlwaysVisible(boolean enabled) {
        getRefreshableView().setFastScrollAlwaysVisible(enabled);
    }

    public void setScrollingCacheEnabled(boolean enabled) {
        getRefreshableView().setScrollingCacheEnabled(enabled);
    }
    
    /**
     * Routes taps by the current choice mode: outside multiple choice they go to the caller's
     * listener, and inside it they are reported with the check state the list has already set for
     * that position.
     */
    class InnerClickListener implements OnItemClickListener {
        OnItemClickListener listener;
        
        public InnerClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (getRefreshableView().getChoiceMode() != AbsListView.CHOICE_MODE_MULTIPLE) {
                listener.onItemClick(parent, view, position, id);
            } else if (mMultiChoiceModeListener != null) {
                mMultiChoiceModeListener.onItemCheckedStateChanged(mActionMode, position, id, getRefreshableView().isItemChecked(position));
            }
        }
        
    }
    
    public interface MultiChoiceModeListener extends ActionMode.Callback{
        /**
         * Called when an item is checked or unchecked during selection mode.
         *
         * @param mode The {@link ActionMode} providing the selection mode
         * @param position Adapter position of the item that was checked or unchecked
         * @param id Adapter ID of the item that was checked or unchecked
         * @param checked <code>true</code> if the item is now checked, <code>false</code>
         *                if the item is now unchecked.
         */
        public void onItemCheckedStateChanged(ActionMode mode,
               int position, long id, boolean checked);
    }
}
