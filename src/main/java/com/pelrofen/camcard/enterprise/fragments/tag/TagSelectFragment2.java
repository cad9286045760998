/*
 * Lets the user choose tags for a card, editing them in two linked views and saving the result to
 * the server or returning it to the caller. A LoadTagsTask loads the tag list from a cache file
 * and then from the server, turns each tag into a GroupData whose checked flag marks tags already
 * on the card, and redraws both views from groupDatas. Taps in either TagInputView are mirrored
 * into the other and flip the matching GroupData. The save menu item starts SaveCardTagsTask when
 * changes must be applied to the card, or SaveNewCardTagsTask when only the chosen tags are handed
 * back. The nested Activity hosts the fragment and receives the result.
 */
package com.pelrofen.camcard.enterprise.fragments.tag;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.sync.TagSyncObject;
import com.pelrofen.camcard.enterprise.util.CardOtherInfo;
import com.pelrofen.camcard.ai.audio.view.FlowLayout;
import com.pelrofen.camcard.enterprise.views.KeyboardListenerLayout;
import com.pelrofen.camcard.enterprise.views.MaxHeightLimitScrollView;
import com.pelrofen.camcard.enterprise.views.TagInputView;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.CardTagInfo;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import app.sync.JsonCache;
import app.sync.TagSyncStore;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import eventlog.EventLogger;

/**
 * All tag state lives in groupDatas, which is replaced on every tag load; the two TagInputView
 * instances are redrawn from it and must stay in the same order as it.
 */
public class TagSelectFragment2 extends Fragment {
    /**
     * Editable view holding only the checked tag names, with the text box used to type new tags
     * and the auto-complete list.
     */
    private TagInputView tagLibView;
    /**
     * View that lists every loaded tag in groupDatas order, styling the checked ones; its
     * positions are used as indexes into groupDatas.
     */
    private TagInputView selectedTagView;
    /**
     * GroupData entries for every tag in the library, checked or not; filled only by LoadTagsTask
     * and copied before each save.
     */
    private ArrayList groupDatas = new ArrayList();
    private FlowLayout tagContainer;
    private View allTagsLayout;
    /**
     * Minimum per-event vertical scroll distance, in pixels, before a swipe over the all-tags list
     * hides the soft keyboard.
     */
    private static float scrollThreshold = 10;
    private KeyboardListenerLayout keyboardLayout;
    private ListView autoCompleteList;
    /**
     * TagInfo entries already applied to the card; the save task compares against them to work out
     * which tag IDs to add or remove.
     */
    private ArrayList originalTags = new ArrayList();
    private ArrayList cardIds = new ArrayList();
    /**
     * Chooses the save path: true applies the changes to the card through the server, false only
     * returns the chosen tags to the caller.
     */
    private boolean needSave = true;
    private long cardId = -1;
    private String vcfId = null;
    private CCSAPI ccsApi = null;

    /**
     * Rebuilds both tag views from groupDatas: checked names go into tagLibView, and every name
     * with its checked flag goes into selectedTagView in list order, which is what lets
     * toggleGroupChecked use a selectedTagView position as a groupDatas index. showAutoComplete
     * sets whether the auto-complete text view is shown, and canAddNewTag sets whether typed names
     * outside the list may be added.
     */
    private void refreshTagViews(boolean showAutoComplete, boolean canAddNewTag) {
        List<String> selectedGroups = new ArrayList<>();
        List<String> allGroups = new ArrayList<>();
        List<Boolean> allGroupSelects = new ArrayList<>();
        for (GroupData groupData : (ArrayList<GroupData>) groupDatas) {
            if (groupData.isChecked())
                selectedGroups.add(groupData.getName());

            allGroups.add(groupData.getName());
            allGroupSelects.add(groupData.isChecked());
        }

        // Both views are re-initialised before tags are added, because this method runs again for
        // each tag list LoadTagsTask publishes.
        tagLibView.initAllView();
        selectedTagView.initAllView();

        // add selected tags
        tagLibView.addTag(selectedGroups);
        // add all tags in auto complete list
        tagLibView.insertTagAutoCompleteDatas(allGroups, autoCompleteList);
        //add all tags to other container view
        selectedTagView.addTag(allGroups, allGroupSelects);

        //控制自动提示
        tagLibView.setmTagAutoComleteTextViewVisible(showAutoComplete);
        // The cursor stays hidden here and is turned on again only by the keyboard state listener.
        tagLibView.setAutoCompleteTextViewCursorVisible(false);
        //如果没有权限 不能创建标签
        tagLibView.setmIsCanAddNewTag(canAddNewTag);
    }

    /**
     * Returns false when the fragment is detached or the application has no base permission, so in
     * those cases new tags can't be created from the input view.
     */
    private boolean hasTagManagePermission() {
        if (getActivity() == null) {
            return false;
        }
        MainApplication mainApplication = ((MainApplication) getActivity().getApplicationContext());
        Permission mPermission = mainApplication.getBasePermission();
        if (mPermission == null) {
            return false;
        }

        return CCEUtils.isHaveCompanyTagManagementPermission(mPermission);
    }

    /**
     * Passes a tap on empty space to the input view so it can react to focus leaving the tags.
     */
    private void onOtherSpaceClicked() {
        if (tagLibView != null) {
            tagLibView.onClickOtherSpace();
        }
    }

    /**
     * Flips rather than sets the checked flag, so each caller must call it exactly once per real
     * change. The position from selectedTagView is used directly as the groupDatas index; for
     * example, a tag drawn third in selectedTagView flips groupDatas.get(2).
     */
    private void toggleGroupChecked(String tagText) {
        int index = selectedTagView.currentTagPostion(tagText);
        GroupData groupData = (GroupData) groupDatas.get(index);
        groupData.setChecked(!groupData.isChecked());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in onCreate so that onCreateView has already created the
        // tag views and the auto-complete list that refreshTagViews writes into.
        new LoadTagsTask().execute(vcfId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        ccsApi = MainApplication.getCCSApi();

        // When there are no arguments, cardId stays -1, vcfId stays null and originalTags keeps
        // its empty list, so LoadTagsTask will not fetch the card's tags from the server.
        Bundle extras = getArguments();
        if (extras != null) {
            cardId = extras.getLong("EXTRA_CARD_ID", -1);
            vcfId = extras.getString("EXTRA_VCF_ID");
            needSave = extras.getBoolean("EXTRA_TAG_NEED_SAVE", true);

            // May set originalTags to null when the extra is absent; LoadTagsTask then fetches the
            // card's current tags from the server instead.
            originalTags = (ArrayList) extras.getSerializable("EXTRA_TAGS");
            cardIds.add(cardId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.set_tag, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen and wires the two tag views to each other, plus the keyboard listener,
        // the scroll gesture and the taps on empty space.
        View view = inflater.inflate(R.layout.tag_setting, null);
        FlowLayout parentTagLibView = (FlowLayout) view.findViewById(R.id.fl_edit_container);
        tagLibView = new TagInputView(getActivity(), parentTagLibView, true);
        // Events from the editable view: adding or removing a tag there updates the style of the
        // same tag in the full list and flips its GroupData.
        tagLibView.setOnTagClickEventCallback(new TagInputView.OnTagChangeListener() {
            @Override
            public void onTagAdd(View v, String tagTitle) {
                // A typed name that is not in the loaded list has no GroupData yet; it only lives
                // in tagLibView until the save task creates it on the server.
                if (selectedTagView.currentTagPostion(tagTitle) != -1) {
                    selectedTagView.setTagStyle(tagTitle, true);
                    toggleGroupChecked(tagTitle);
                }
            }

            @Override
            public void onTagRemove(View v, String tagTitle) {
                if (selectedTagView.currentTagPostion(tagTitle) != -1) {
                    selectedTagView.setTagStyle(tagTitle, false);
                    toggleGroupChecked(tagTitle);
                }
            }

            @Override
            public void onTagEdit(CharSequence text) {
                // The full tag list is hidden while text is being typed, so the auto-complete
                // suggestions have room, and shown again once the text box is empty.
                if (TextUtils.isEmpty(text)) {
                    if (allTagsLayout.getVisibility() != View.VISIBLE) {
                        allTagsLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (allTagsLayout.getVisibility() != View.GONE) {
                        allTagsLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onTagAddNeedNetwork() {
                EventLogger.print(100050);
                Toast.makeText(getActivity(), R.string.ccb1_7_47, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTagAddDisable() {
                //没有创建标签的时候提示
                Toast toast = Toast.makeText(getActivity(), R.string.c_contact_admin_to_add_tag, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        final MaxHeightLimitScrollView scrollView = (MaxHeightLimitScrollView) view.findViewById(R.id.cs_tag_scrollview);
        // Posted so the scroll happens after layout, when the scroll view knows its content height
        // and can show the input line at the bottom.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        // Scroll gestures over the all-tags list are fed to this detector only while
        // gestureEnabled is true; it hides the keyboard on an upward swipe.
        final GestureDetector detecotor = new GestureDetector(getActivity(), new TagScrollGestureListener());
        allTagsLayout = view.findViewById(R.id.ll_all_tags_layout);
        //全部标签的滑动事件
        view.findViewById(R.id.ll_all_tags_scrollview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureEnabled) {
                    detecotor.onTouchEvent(event);
                }
                // Returning false leaves the touch unconsumed, so the list still scrolls normally
                // while the detector watches the same events.
                return false;
            }
        });
        tagContainer = (FlowLayout) view.findViewById(R.id.fl_tag_container);
        tagContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击空白处
                onOtherSpaceClicked();
            }
        });

        // Events from the full list: selecting a tag there adds it to the editable view, and
        // deselecting it removes it from there.
        selectedTagView = new TagInputView(getActivity(), tagContainer, false);
        selectedTagView.setOnTagClickEventCallback(new TagInputView.OnTagChangeListener() {
            @Override
            public void onTagAdd(View v, String tagTitle) {
                // A name already in the editable view is not added or flipped a second time, which
                // keeps the checked flag in step with what the editable view shows.
                if (tagLibView.currentTagPostion(tagTitle) == -1) {
                    tagLibView.addTag(tagTitle);
                    toggleGroupChecked(tagTitle);
                } else {
                    CardUtils.debug("TagSelectFragment2", "Add a tag from tag libs. ignore");
                }
                tagLibView.resetAllTag();
            }

            @Override
            public void onTagRemove(View v, String tagTitle) {
                CardUtils.debug("TagSelectFragment2", "remove a tag from tag libs.");
                if (tagLibView.currentTagPostion(tagTitle) != -1) {
                    tagLibView.removeTag(tagTitle);
                    toggleGroupChecked(tagTitle);
                }
                tagLibView.resetAllTag();
            }

            @Override
            public void onTagEdit(CharSequence text) {
            }

            @Override
            public void onTagAddNeedNetwork() {
            }

            @Override
            public void onTagAddDisable() {
            }
        });

        keyboardLayout = (KeyboardListenerLayout) view.findViewById(R.id.kl_root_layout);
        keyboardLayout.setOnkbdStateListener(new KeyboardListenerLayout.KeyboardStateListener() {
            @Override
            public void onKeyBoardStateChange(int state) {
                CardUtils.debug("TagSelectFragment2", "onKeyBoardStateChange state=" + state);
                // Only the states -3 and -2 change anything: -3 turns the swipe gesture and the
                // text cursor on, -2 turns both off, and any other value is only logged.
                if (state == -3) {
                    gestureEnabled = true;
                    tagLibView.setAutoCompleteTextViewCursorVisible(true);
                } else if (state == -2) {
                    gestureEnabled = false;
                    tagLibView.setAutoCompleteTextViewCursorVisible(false);
                }
            }
        });
        keyboardLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOtherSpaceClicked();
            }
        });

        autoCompleteList = (ListView) view.findViewById(R.id.list_tag_auto_complete);
        return view;
    }

    /**
     * Saves the selection to the card: creates typed names that are new to the library, works out
     * which tag IDs to add and remove compared with originalTags, and sends them with setCardTag.
     * The result codes it returns are -101 for success, -1 for no network before creating tags, 1
     * for no network before setCardTag, or the code of a BaseException.
     */
    private class SaveCardTagsTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialogCompat progressDialog = null;
        private ArrayList selectedGroups = null;
        private ArrayList resultTags = new ArrayList();
        private String resultTagString = null;
        private Context context = null;
        private String[] addedTagIds = null;
        private String[] deletedTagIds = null;

        public SaveCardTagsTask(ArrayList<GroupData> selectedGroups) {
            this.selectedGroups = selectedGroups;
            context = getActivity();
        }

        /**
         * Returns the distinct strings found in both arrays, in HashMap order; a null array counts
         * as empty. For example, {a, b, b} and {b, c} give {b}.
         */
        private String[] intersect(String[] used, String[] needToRemoved) {
            Map<String, Boolean> map = new HashMap<String, Boolean>();
            List<String> resultList = new ArrayList<String>();

            if (used != null) {
                for (String str : used) {
                    if (!map.containsKey(str)) {
                        map.put(str, false);
                    }
                }
            }

            if (needToRemoved != null) {
                for (String str : needToRemoved) {
                    if (map.containsKey(str)) {
                        map.put(str, true);
                    }
                }
            }

            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                if (entry.getValue().equals(true)) {
                    resultList.add(entry.getKey());
                }
            }

            return resultList.toArray(new String[0]);
        }

        /**
         * Despite the parameter order, returns the distinct entries of originalItems that do not
         * appear in items, in HashMap order. For example, items {b} and originalItems {b, c} give
         * {c}; a null array counts as empty.
         */
        private String[] newItemsFrom(String[] items, String[] originalItems) {
            Map<String, Boolean> map = new HashMap<String, Boolean>();
            List<String> resultList = new ArrayList<String>();

            if (items != null) {
                for (String str : items) {
                    if (!map.containsKey(str)) {
                        map.put(str, false);
                    }
                }
            }

            if (originalItems != null) {
                for (String str : originalItems) {
                    if (!map.containsKey(str)) {
                        map.put(str, true);
                    }
                }
            }

            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                if (entry.getValue().equals(true)) {
                    resultList.add(entry.getKey());
                }
            }

            return resultList.toArray(new String[0]);
        }

        /**
         * Returns the distinct strings of both arrays in HashSet order; a null array counts as
         * empty.
         */
        private String[] union(String[] arr1, String[] arr2) {
            Set<String> set = new HashSet<String>();

            if (arr1 != null) {
                for (String str : arr1) {
                    set.add(str);
                }
            }

            if (arr2 != null) {
                for (String str : arr2) {
                    set.add(str);
                }
            }

            return set.toArray(new String[0]);
        }

        /**
         * Runs on a worker thread and reads selectedGroups, which is the copy handed over in
         * onOptionsItemSelected, together with the current names in tagLibView.
         */
        @Override
        protected Integer doInBackground(String... params) {
            int resultCode = -101;
            List<String> listTagText = new ArrayList<String>();

            // Get all tag names in company tag library
            for (GroupData item : (ArrayList<GroupData>) selectedGroups) {
                listTagText.add(item.getName());
            }

            // Get new tags which is not in company tag library
            ArrayList<String> newTagNames = new ArrayList<String>();
            // selectedGroups holds every loaded tag, checked or not, so a name found nowhere in it
            // is new to the library and has to be created first.
            for (String tagName : tagLibView.getTagNames()) {
                if (!listTagText.contains(tagName)) {
                    newTagNames.add(tagName);
                }
            }

            ArrayList<TagInfo> newTagResult = null;
            if (newTagNames.size() > 0) {
                try {
                    // Returns -1 before any server call when offline, so no tag is created and
                    // onSaveResult shows the network toast.
                    if (!CardUtils.isConnectOk(getActivity())) {
                        return -1;
                    }

                    newTagResult = ccsApi.createTag(newTagNames);
                    // Marks the company tag list as changed so the main screen reloads it after
                    // new tags are created.
                    MainFrameActivity.mNeedReloadCompanyTags = true;
                } catch (BaseException ex) {
                    ex.printStackTrace();
                    return ex.code;
                }
            }

            // 记录设置后的所有标签
            StringBuilder builder = new StringBuilder();
            // 标签ID，
            ArrayList<String> listTagId = new ArrayList<String>();
            // 找出被选中的标签
            for (GroupData item : (ArrayList<GroupData>) selectedGroups) {
                // Unchecked tags are skipped; each checked tag adds its name to the summary text,
                // its ID to listTagId and a TagInfo to resultTags.
                if (item.isChecked()) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(item.getName());
                    listTagId.add(item.getCorpTagId());

                    TagInfo mTmpTagInfo = new TagInfo(item.getName(), -1, item.getCorpTagId());
                    resultTags.add(mTmpTagInfo);
                }
            }

            // 新添加的标签
            if (newTagResult != null) {
                for (TagInfo tag : newTagResult) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(tag.tag_name);
                    listTagId.add(tag.tag_id);

                    resultTags.add(tag);
                }
            }

            // Compares the wanted IDs with the card's original tags. An original ID that is not
            // wanted goes to insTagListId for deletion; one that is still wanted is removed from
            // listTagId, so what remains there is only new IDs. For example, original {t1, t2} and
            // wanted {t2, t3} give deleted {t1} and added {t3}.
            ArrayList<String> insTagListId = new ArrayList<String>();
            // 选中的标签和之前已经应用的标签比较，看看哪些，如果有可以取消应用
            for (TagInfo tag : (ArrayList<TagInfo>) originalTags) {
                if (!listTagId.contains(tag.tag_id)) {
                    insTagListId.add(tag.tag_id);
                } else {
                    listTagId.remove(tag.tag_id);
                }
            }

            // 删除的Tag列表
            int removedTagCount = insTagListId.size();
            // Each array stays null when its list is empty, and setCardTag receives it that way.
            if (removedTagCount > 0) {
                deletedTagIds = new String[removedTagCount];
                for (int i = 0; i < removedTagCount; i++) {
                    deletedTagIds[i] = insTagListId.get(i);
                }
            }

            // 需要新添加的Tag
            int newAddTagCount = listTagId.size();
            if (newAddTagCount > 0) {
                addedTagIds = new String[newAddTagCount];
                for (int i = 0; i < newAddTagCount; i++) {
                    addedTagIds[i] = listTagId.get(i);
                }
            }
            try {
                // Going offline between creating tags and applying them returns 1, which queues
                // the change in TagSyncStore instead of failing.
                if (!CardUtils.isConnectOk(getActivity())) {
                    return 1;
                }
                ccsApi.setCardTag(vcfId, addedTagIds, deletedTagIds);
                resultTagString = builder.toString();
            } catch (BaseException ex) {
                ex.printStackTrace();
                return ex.code;
            }

            // resultCode still holds its starting value -101 here, which onSaveResult treats as
            // success.
            return resultCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(context);
                progressDialog.setMessage(getString(R.string.save_patch_result));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The result is dropped when the fragment is no longer attached, since every branch
            // needs the activity.
            if (getActivity() != null && isAdded()) {
                onSaveResult(result);
            }
        }

        protected void onSaveResult(Integer result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On success the caller receives the joined tag names and the TagInfo list, and the
            // activity closes.
            if (result == -101) {
                Intent intent = new Intent();
                intent.putExtra("EXTRA_TAG_STRING", resultTagString);
                intent.putExtra("EXTRA_TAGS", resultTags);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else if (result == 109) {
                new DialogHelper.AlertDialogBuilder(getActivity())
                        .setTitle(R.string.dlg_title)
                        .setCancelable(false)
                        .setMessage(R.string.s_no_permission)
                        .setPositiveButton(R.string.mycard_first_time_iknow, null).create()
                        .show();
            } else if (result == 1) {
                EventLogger.print(100051);
                // 把这个名片号码记下来
                JsonCache tagStore = TagSyncStore.getInstance();
                // Pending tag changes are kept per vcfId so they can be sent later; a change
                // already waiting for this card is merged with the new one.
                TagSyncObject history = (TagSyncObject) tagStore.get(vcfId);

                if (history != null) {
                    // 对同一个名片反复操作造成的冲突进行合并
                    String[] hAddedTagIds = history.add_tag;
                    String[] hDeletedTagIds = history.del_tag;
                    String[] uAddedTagIds = union(hAddedTagIds, addedTagIds);
                    String[] uDeletedTagIds = union(hDeletedTagIds, deletedTagIds);
                    // An ID that is both added and deleted across the two changes cancels out. For
                    // example, history add {a}, delete {b} plus new add {b}, delete {c} gives
                    // union add {a, b}, union delete {b, c}, common {b}, so add {a} and delete {c}
                    // are stored.
                    String[] itTagIds = intersect(uAddedTagIds, uDeletedTagIds);
                    addedTagIds = newItemsFrom(itTagIds, uAddedTagIds);
                    deletedTagIds = newItemsFrom(itTagIds, uDeletedTagIds);
                }

                // After merging, the arrays may be empty rather than null; when both are empty the
                // pending entry for this card is removed instead of being stored.
                if ((addedTagIds != null && addedTagIds.length > 0) ||
                        (deletedTagIds != null && deletedTagIds.length > 0)) {
                    tagStore.put(new TagSyncObject(vcfId, addedTagIds, deletedTagIds));
                    tagStore.commit();
                } else {
                    tagStore.remove(vcfId);
                    tagStore.commit();
                }
                // 更新本地名片附加信息里的标签
                try {
                    // The card's local extra-info file is rewritten with the new tag list so the
                    // card shows the chosen tags while offline; nothing is written when the file
                    // is empty or missing, and a JSON error only skips the update.
                    String fileName = Const.DIR_VCF_EXTRA + vcfId;
                    String cardInfoContent = FileUtil.readFileString(fileName);
                    if (!TextUtils.isEmpty(cardInfoContent)) {
                        CardOtherInfo otherInfo = CardOtherInfo.parse(cardInfoContent);
                        otherInfo.tags = new TagInfo[resultTags.size()];
                        for (int i = 0; i < otherInfo.tags.length; i++) {
                            otherInfo.tags[i] = (TagInfo) resultTags.get(i);
                        }
                        JSONObject obj = otherInfo.toJSONObject();
                        String dataString = obj.toString();
                        CardUtils.debug("TagSelectFragment2", "CardOtherInfo data-->" + dataString);
                        FileUtil.saveFile(dataString, fileName, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The offline path closes the screen without setting a result, so the caller
                // receives no tag data.
                getActivity().finish();
            } else if (result == -1) {
                EventLogger.print(100050);
                Toast.makeText(getActivity(), R.string.ccb1_7_47, Toast.LENGTH_SHORT).show();
            } else {
                //保存后重新获取标签
                new LoadTagsTask().execute(vcfId);
                // Any other code reloads the tag list so the views match the server again, then
                // shows the save-failed toast.
                Toast.makeText(getActivity(), R.string.c_msg_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used when the card is not saved here: creates any typed names that are new to the library,
     * then hands the checked and new tags back to the caller without calling setCardTag.
     */
    private class SaveNewCardTagsTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialogCompat progressDialog = null;
        private ArrayList selectedGroups = null;
        private ArrayList resultTags = new ArrayList();
        private Context context = null;

        public SaveNewCardTagsTask(ArrayList<GroupData> selectedGroups) {
            this.selectedGroups = selectedGroups;
            context = getActivity();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            List<String> listTagText = new ArrayList<String>();

            // Get all tag names in company tag library
            for (GroupData item : (ArrayList<GroupData>) selectedGroups) {
                listTagText.add(item.getName());
            }

            // Get new tags which is not in company tag library
            ArrayList<String> newTagNames = new ArrayList<String>();
            for (String tagName : tagLibView.getTagNames()) {
                if (!listTagText.contains(tagName)) {
                    newTagNames.add(tagName);
                }
            }

            ArrayList<TagInfo> newTagResult = null;
            // Unlike SaveCardTagsTask there is no connectivity check, so an offline failure is
            // reported only through the code of the BaseException.
            if (newTagNames.size() > 0) {
                try {
                    newTagResult = ccsApi.createTag(newTagNames);
                    MainFrameActivity.mNeedReloadCompanyTags = true;
                } catch (BaseException ex) {
                    ex.printStackTrace();
                    return ex.code;
                }
            }

            // 找出被选中的标签
            for (GroupData item : (ArrayList<GroupData>) selectedGroups) {
                if (item.isChecked()) {
                    TagInfo mTmpTagInfo = new TagInfo(item.getName(), -1, item.getCorpTagId());
                    resultTags.add(mTmpTagInfo);
                }
            }

            // 新添加的标签
            if (newTagResult != null) {
                for (TagInfo tag : newTagResult) {
                    resultTags.add(tag);
                }
            }
            // The task returns -101 unless createTag throws; no tag IDs are compared with
            // originalTags on this path.
            return -101;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(context);
                progressDialog.setMessage(getString(R.string.save_patch_result));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (getActivity() != null && isAdded()) {
                onSaveResult(result);
            }
        }

        protected void onSaveResult(Integer result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only EXTRA_TAGS is returned here, with no joined tag string.
            if (result == -101) {
                Intent intent = new Intent();
                intent.putExtra("EXTRA_TAGS", resultTags);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else if (result == 109) {
                new DialogHelper.AlertDialogBuilder(getActivity())
                        .setTitle(R.string.dlg_title)
                        .setCancelable(false)
                        .setMessage(R.string.s_no_permission)
                        .setPositiveButton(R.string.mycard_first_time_iknow, null).create()
                        .show();
            } else {
                //保存后重新获取标签
                new LoadTagsTask().execute(vcfId);
                Toast.makeText(getActivity(), R.string.c_msg_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Switched on and off by the keyboard state listener; it gates the swipe detector over the
     * all-tags list.
     */
    private boolean gestureEnabled = false;

    private class TagScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 根据手指滑动距离关闭列表键盘
            if (Math.abs(distanceX) < Math.abs(distanceY) && distanceY > scrollThreshold) {
                // Fires only when the move is mostly vertical and distanceY, which is the previous
                // minus the current finger position since the last scroll event, exceeds
                // scrollThreshold. For example, dx 3 and dy 12 hide the keyboard, while dy -12
                // from a downward swipe does not.
                CCEUtils.hideSoftKeyBoard(getActivity(), tagLibView.getEditTagView());
            }
            CardUtils.debug("TagSelectFragment2", "TagScrollGestureListener onScroll distanceY=" + distanceY);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Loads the tag library in two steps: the cached file is published first so the views fill at
     * once, then the server list is saved to the cache and published again. Each publish rebuilds
     * groupDatas and both views in onProgressUpdate.
     */
    private class LoadTagsTask extends AsyncTask<String, ArrayList<?>, Integer> {
        ArrayList tagList = new ArrayList<>();

        /**
         * Serialises the tags for the cache file; a tag whose toJSONObject throws is left out, and
         * the others are still written.
         */
        private String toJson(ArrayList tagList) {
            JSONArray array = new JSONArray();
            for (Iterator<?> i = tagList.iterator(); i.hasNext(); ) {
                TagInfo tag = (TagInfo) i.next();
                try {
                    array.put(tag.toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return array.toString();
        }

        String vcfId = null;

        @Override
        protected Integer doInBackground(String... params) {
            // The card's vcf ID passed to execute; this field shadows the fragment's vcfId inside
            // the task.
            vcfId = params[0];
            String cachedFile = Const.DIR_LIST + "taglist.dat";
            String json = FileUtil.readFileString(cachedFile);
            // Nothing is published from the cache when the file can't be read, so on a first run
            // the views stay empty until the server answers.
            if (json != null) {
                publishProgress(TagInfo.parse(json));
            }

            try {
                // When the server call throws, the cached list stays on screen and the cache file
                // is left unchanged.
                ArrayList<TagInfo> result = ccsApi.listAllTags();
                FileUtil.saveFile(toJson(result), cachedFile, false);
                publishProgress(result);
                return -101;
            } catch (BaseException ex) {
                ex.printStackTrace();
                return ex.code;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(ArrayList<?>[] result) {
            super.onProgressUpdate(result);
            // tagList is cleared first, so each publish builds a fresh set of GroupData entries
            // that then replaces groupDatas as a whole.
            ArrayList<TagInfo> tags = (ArrayList<TagInfo>) result[0];
            tagList.clear();
            if (tags != null) {
                for (TagInfo tag : tags) {
                    GroupData groupData = new GroupData(tag.tag_id, tag.tag_name);
                    tagList.add(groupData);
                }
            }
            //设置已经选中的标签
            if (originalTags != null) {
                // Checked state is matched by tag ID, not name; an original tag that is missing
                // from the loaded list simply checks nothing.
                for (TagInfo t : (ArrayList<TagInfo>) originalTags) {
                    for (GroupData group : (ArrayList<GroupData>) tagList) {
                        if (TextUtils.equals(t.tag_id, group.getCorpTagId())) {
                            group.setChecked(true);
                            break;
                        }
                    }
                }
            } else {
                // Runs only when originalTags is null; it fills originalTags from the card's tags
                // on the server, so a later publish in the same load takes the branch above. A
                // BaseException leaves originalTags empty and every tag unchecked.
                if (!TextUtils.isEmpty(vcfId)) {
                    originalTags = new ArrayList();
                    try {
                        ArrayList<CardTagInfo> cardTags = ccsApi.listCardTags(vcfId);
                        if (cardTags != null) {
                            for (CardTagInfo cardTag : cardTags) {
                                TagInfo ti = new TagInfo(cardTag.tag_name, -1, cardTag.tag_id);
                                originalTags.add(ti);
                                for (GroupData group : (ArrayList<GroupData>) tagList) {
                                    if (TextUtils.equals(ti.tag_id, group.getCorpTagId())) {
                                        group.setChecked(true);
                                    }
                                }
                            }
                        }
                    } catch (BaseException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // groupDatas is refilled in place rather than replaced, so the save tasks' copies and
            // this fragment keep working with the same list object.
            groupDatas.clear();
            groupDatas.addAll(tagList);
            //有权限才能添加
            refreshTagViews(true, hasTagManagePermission());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each save task receives a snapshot of groupDatas, and its result decides whether the
        // activity finishes.
        if (id == R.id.menu_save) {
            if (needSave) {
                // The task holds a copy of groupDatas and reads it on a background thread.
                new SaveCardTagsTask(new ArrayList<GroupData>(groupDatas)).execute();
            } else {
                new SaveNewCardTagsTask(new ArrayList<GroupData>(groupDatas)).execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Hosts the fragment, passing the launching intent's extras on as its arguments and returning
     * the tag result to whoever started it.
     */
    public static class Activity extends ActionBarActivity {
        private TagSelectFragment2 fragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);

            // On a fresh start a new fragment gets the intent extras; after recreation the saved
            // instance is taken from the bundle stored in onSaveInstanceState.
            if (savedInstanceState == null) {
                fragment = new TagSelectFragment2();
                fragment.setArguments(getIntent().getExtras());
            } else {
                fragment = (TagSelectFragment2) getSupportFragmentManager().getFragment(savedInstanceState,
                        TagSelectFragment2.class.getName());
            }
            // The fragment is placed with replace on every create, so the container only ever
            // holds this one instance.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_fragment, fragment).commit();

            setTitle(R.string.s_tag_company_title);
            // The default company tag title is shown unless the intent supplies a non-empty
            // EXTRA_ACTIVITY_TITLE.
            String actionBarTitle = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
            if (!TextUtils.isEmpty(actionBarTitle)) {
                setTitle(actionBarTitle);
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores the fragment under its class name, which is the key onCreate uses to restore
            // it.
            getSupportFragmentManager().putFragment(outState, TagSelectFragment2.class.getName(), fragment);
        }
    }
}
