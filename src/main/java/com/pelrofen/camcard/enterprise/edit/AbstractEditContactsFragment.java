/*
 * Base fragment for editing a recognized business card: it lays out grouped contact fields under
 * an image of the card and keeps one shared list of ContactEntry objects that getSavedData later
 * packs into SavedData. A subclass fills that list in initEntities, usually through setNameEntity,
 * setContactEntity, setOrgEntity, setAddressEntity and setImagePath, each of which builds an entry
 * and attaches it to its field group; onActivityCreated runs after onCreateView, so those views
 * already exist. Entries report delete, focus and text events back through entityListener, which
 * hides emptied sections, redraws the highlight rectangles on the card and forwards the action to
 * onEntityAction. Keyboard show and hide events pass through uiHandler to swap the fixed card
 * image for a scrollable one that pans to the focused field. The back side can be shot and
 * processed through chained activity results.
 */
package com.pelrofen.camcard.enterprise.edit;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.ImageProcessFragment;
import com.pelrofen.camcard.MaxLengthTextWatcher;
import com.pelrofen.camcard.SwitchCardImage;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.view.KeyBoardLayout;
import com.pelrofen.view.ScrollableImageViewTouch;

import app.res.DialogHelper;

import app.files.FileUriHelper;
import app.files.PermissionUtils;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.address.AddressEntry;
import app.address.ContactEntry;
import app.address.DateEntry;
import app.address.NameEntry;
import app.address.OrgEntry;
import app.address.SingleEntry;

/**
 * Subclasses supply hasCardImage, onEntityAction, onAddItemClick, onOtherClick and initEntities;
 * clicks on the card-side buttons and the add-item button are handled in onClick here, and any
 * other clicked id falls through to onOtherClick.
 */
public abstract class AbstractEditContactsFragment extends Fragment implements View.OnClickListener {

    /**
     * Action codes handed to onEntityAction so a subclass can tell deletion, focus, text edits and
     * label changes apart; the four values only need to stay distinct.
     */
    public static final int ENTRY_ACTION_DELETE = 0;
    public static final int ENTRY_ACTION_FOCUS = 1;
    public static final int ENTRY_ACTION_CHANGE = 2;
    public static final int ENTRY_ACTION_SUBTYPE_CHANGE = 3;

    /**
     * Optional observer set through setOnScreenTouchListener; every use is null-checked, so
     * leaving it unset is allowed.
     */
    private ScreenTouchListener screenTouchListener = null;

    /**
     * Both views show the same card bitmap: cardImage is the fixed view used while the keyboard is
     * hidden, and scrollCardImage replaces it while the keyboard is up so the part of the card
     * under the focused field can be panned into view.
     */
    private ScrollableImageViewTouch scrollCardImage = null;
    private ScrollableImageViewTouch cardImage = null;
    private View cardImageOpContainer = null;
    private TextView recaptureText = null;
    private TextView showBacksideText = null;
    private TextView showFrontsideText = null;
    private EditText note2Edit = null;
    private View nameField = null;
    private View nameFieldAsia = null;
    private ViewGroup mobileField = null;
    private ViewGroup phoneField = null;
    private ViewGroup faxField = null;
    private ViewGroup emailField = null;
    private ViewGroup addressField = null;
    private ViewGroup orgField = null;
    private ViewGroup imField = null;
    private ViewGroup webField = null;
    private ViewGroup snsField = null;
    private ViewGroup eventdayField = null;
    private ViewGroup nickField = null;
    private TextView nicknameBox = null;
    /**
     * The add-more view and its dialog are built on first use and then reused by every later call
     * to showAddOtherItemDialog.
     */
    private View addMoreInfoView = null;
    private DialogHelper addOtherItemDialog = null;

    private View contactField = null;
    private View orgRelationField = null;
    private View moreField = null;
    private KeyBoardLayout keyBoardLayout = null;
    //联系人来源
    private int contactSource = 2;
    /**
     * Raw list holding every ContactEntry created by the set*Entity methods or the add-item
     * dialog, cast back on read; it is passed by reference to SavedData and to
     * EditContactActivity2.changeAddressItemNextFocusDown.
     */
    private List entities = new ArrayList<>();
    /**
     * currentImagePath is the file on screen now; for each side the trimmed path is preferred and
     * the original path is used when the trimmed one is null.
     */
    private String currentImagePath = null;
    private String frontImagePath = null;
    private String frontTrimPath = null;
    private String backImagePath = null;
    private String backTrimPath = null;
    protected String noteData = null;
    /**
     * Rectangles (int arrays) rebuilt by refreshCardImage from the entries' trim bounds and drawn
     * over the front image only.
     */
    protected List trimBounds = null;
    /**
     * Rectangle of a field focused while the keyboard was hidden; message 100 replays it once the
     * keyboard appears.
     */
    private int[] lastFocusRect = null;
    protected boolean turnChineseToKorean = false;
    /**
     * Becomes true once a birthday date entry (type 11, subtype 3) exists; the other date entries
     * then use event labels, and the birthday option is removed from the add dialog and the label
     * picker.
     */
    private boolean useEventLabels = false;

    private Matrix displayMatrix = null;

    /**
     * Records the last keyboard state applied, so repeated shown or hidden messages swap the image
     * views only on a real transition.
     */
    private boolean keyboardShown = false;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment; it receives the KeyBoardLayout callbacks as messages 100 and 101 and the
     * delayed sizing message 102 sent from onCreateView.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 100: { // soft keyboard shown
                    if (screenTouchListener != null) {
                        screenTouchListener.onKeyBoardState(false);
                    }
                    // Only the first shown message after a hidden state switches views; without a
                    // card image just the flag is updated.
                    if (!keyboardShown) {
                        if (hasCardImage()) {
                            scrollCardImage.setVisibility(View.VISIBLE);
                            cardImage.setVisibility(View.GONE);
                            setViewVisibility(cardImageOpContainer, View.GONE);
                            keyboardShown = true;
                            // Replays the rectangle that onFocus stored while the keyboard was
                            // down, so the field that raised the keyboard is visible; rectangles
                            // map onto the front image only, so the back side skips this.
                            if (frontSideShown && lastFocusRect != null) {
                                scrollCardImage.displayPart(lastFocusRect, displayMatrix);
                            }
                        } else {
                            keyboardShown = true;
                        }
                    }
                    break;
                }
                case 102: { // size the card image to the screen width
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cardImage.getLayoutParams();
                    // Keeps the card at a 9:5 width-to-height ratio, e.g. a 1080 px wide screen
                    // gives 1080 * 5 / 9 = 600 px of height.
                    lp.height = dm.widthPixels * 5 / 9;
                    cardImage.setLayoutParams(lp);
                    break;
                }
                case 101: { // soft keyboard hidden
                    if (screenTouchListener != null) {
                        screenTouchListener.onKeyBoardState(true);
                    }

                    // Restores the fixed image and its buttons only when the shown state was
                    // recorded before, mirroring message 100.
                    if (keyboardShown) {
                        keyboardShown = false;
                        if (hasCardImage()) {
                            scrollCardImage.setVisibility(View.GONE);
                            cardImage.setVisibility(View.VISIBLE);
                            setViewVisibility(cardImageOpContainer, View.VISIBLE);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Which card side is on screen; set only by switchCardSide and consulted by focus handling,
     * refreshCardImage and setImagePath.
     */
    private boolean frontSideShown = true;

    /**
     * File the system camera writes to; takePhoto sets it and onActivityResult hands it to
     * openImageProcess when request 201 returns.
     */
    private File tempImageFile = null;
    /**
     * When false, no sizing message is sent, the image views are never swapped and delete handling
     * skips the rectangle redraw.
     */
    protected abstract boolean hasCardImage();

    /**
     * Shared listener given to every entry; it keeps the sections, the card highlights and the
     * event labels in step with entry changes.
     */
    private ContactEntry.EntryListener entityListener = new ContactEntry.EntryListener() {
        @Override
        public void OnDelete(ContactEntry entry) {
            onEntityAction(ENTRY_ACTION_DELETE);
            // An entry that reports itself deleted stays in the list with its flag set
            // (refreshCardImage skips it); otherwise it is removed outright.
            if (!entry.isDeleted()) {
                entities.remove(entry);
            }
            // The last row gone from a section hides the whole section: types 2 and 5 share the
            // contact section, types 4, 7 and 3 the org section, and types 6, 10, 11 and 9 the
            // more section, where the nickname group counts by visibility since it is one box, not
            // a list of rows.
            if (entry.getType() == 2 || entry.getType() == 5) {
                if (mobileField.getChildCount() == 0 && phoneField.getChildCount() == 0 &&
                        faxField.getChildCount() == 0 && emailField.getChildCount() == 0) {
                    setViewVisibility(contactField, View.GONE);
                }
            } else if (entry.getType() == 4 || entry.getType() == 7 || entry.getType() == 3) {
                if (orgField.getChildCount() == 0 &&
                        webField.getChildCount() == 0 && addressField.getChildCount() == 0)
                    setViewVisibility(orgRelationField, View.GONE);
            } else if (entry.getType() == 6 || entry.getType() == 10 || entry.getType() == 11 || entry.getType() == 9) {
                if (imField.getChildCount() == 0 && snsField.getChildCount() == 0 && eventdayField.getChildCount() == 0 && nickField.getVisibility() == View.GONE) {
                    setViewVisibility(moreField, View.GONE);
                }
            }
            // Redraws so the deleted entry's rectangle disappears from the card.
            if (hasCardImage()) {
                refreshCardImage();
            }
            int type = entry.type;
            int subtype = entry.subtype;
            // Deleting the birthday makes the birthday option available again and switches the
            // remaining date entries back to normal labels.
            if (type == 11 && subtype == 3) {
                useEventLabels = false;
                refreshEventLabels();
            }
            // Address rows take part in a custom focus chain, which is rebuilt after one is
            // removed.
            if (type == 3) {
                EditContactActivity2.changeAddressItemNextFocusDown(entities);
            }
        }

        @Override
        public void onFocus(ContactEntry entry, View v, int[] rect) {
            // With the keyboard up the scroll view pans at once; otherwise the rectangle waits in
            // lastFocusRect until message 100 replays it. Nothing is stored on the back side
            // because rectangles belong to the front image.
            onEntityAction(ENTRY_ACTION_FOCUS);
            if (frontSideShown) {
                if (keyboardShown) {
                    scrollCardImage.displayPart(rect, displayMatrix);
                } else {
                    lastFocusRect = rect;
                }
            }
        }

        @Override
        public void onTextChange(ContactEntry entry) {
            onEntityAction(ENTRY_ACTION_CHANGE);
        }
    };

    /**
     * Called when the user picks a label from an entry's label list; it maps the picked position
     * to a label id and either applies it or opens the custom label dialog.
     */
    private ContactEntry.ItemSelectListener itemSelectListener = new ContactEntry.ItemSelectListener() {
        @Override
        public void onItemSelect(final ContactEntry entry, final int positon, boolean defaultLabel) {
            CardUtils.LabelSet labelSet = getLabels(entry.type);
            String[] label = labelSet.label;
            int[] type = labelSet.ids;
            // One slot shorter, used only when the birthday label is filtered out below.
            String[] newLabel = new String[label.length - 1];
            int[] newType = new int[type.length - 1];
            if (entry instanceof DateEntry) {
                DateEntry dateEntry = (DateEntry) entry;
                // With a birthday already present and this date entry not being it, the label with
                // id 3 is dropped so a second birthday cannot be picked; e.g. ids {1, 3, 2, 0}
                // become {1, 2, 0}.
                if (useEventLabels && dateEntry.subtype != 3) {
                    int j = 0;
                    for (int i = 0; i < type.length; i++) {
                        int t = type[i];
                        if (t != 3) {
                            // remove "Birthday" when birthday has set
                            newLabel[j] = label[i];
                            newType[j] = t;
                            j = j + 1;
                        }
                    }
                    label = newLabel;
                    type = newType;
                }
            }

            onEntityAction(ENTRY_ACTION_SUBTYPE_CHANGE);
            // Without a default label the position indexes the arrays directly; with one, position
            // 0 is the default and changes nothing, so position p maps to index p - 1, e.g.
            // position 2 picks type[1].
            if (!defaultLabel) {
                int entityType = entry.type;
                int subType = entry.subtype;
                int targetType = type[positon];
                CardUtils.debug("AbstractEditContactsFragment", "change Label position " + positon + "\t" + label.length + "\ttype" + targetType);
                // Label id 0 stands for a custom label, whose text is asked for in a dialog
                // instead of being taken from the list.
                if (targetType == 0) {
                    showCustomLabelDialog(entry);
                } else {
                    entry.changeLable(targetType, label[positon]);
                }
                CardUtils.debug("AbstractEditContactsFragment", "entityType=" + entityType + "  subType=" + subType + "  type=" + targetType);
                // Moving an event entry onto or off the birthday label flips useEventLabels and
                // relabels the other date entries to match.
                if (entityType == 11 && subType == 3 && targetType != 3) {
                    //change birthday to Anniversary/Others/custom;
                    useEventLabels = false;
                    refreshEventLabels();
                } else if (entityType == 11 && subType != 3 && targetType == 3) {
                    //change Anniversary/Others/custom to birthday;
                    useEventLabels = true;
                    refreshEventLabels();
                }
            } else if (positon > 0) {
                int entityType = entry.type;
                int subType = entry.subtype;
                int targetType = type[positon - 1];
                CardUtils.debug("AbstractEditContactsFragment", "change Label position " + positon + "\t" + label.length + "\ttype" + targetType);
                if (targetType == 0) {
                    showCustomLabelDialog(entry);
                } else {
                    entry.changeLable(targetType, label[positon - 1]);
                }
                CardUtils.debug("AbstractEditContactsFragment", "entityType=" + entityType + "  subType=" + subType + "  type=" + targetType);
                if (entityType == 11 && subType == 3 && targetType != 3) {
                    //change birthday to Anniversary/Others/custom;
                    useEventLabels = false;
                    refreshEventLabels();
                } else if (entityType == 11 && subType != 3 && targetType == 3) {
                    //change Anniversary/Others/custom to birthday;
                    useEventLabels = true;
                    refreshEventLabels();
                }
            }
        }
    };

    /**
     * Receives one of the ENTRY_ACTION_* codes from entry callbacks, label changes and note edits.
     */
    protected abstract void onEntityAction(int action);

    /**
     * The view and dialog are reused, but the offered options are checked on each call: the
     * birthday row only while no birthday exists and the nickname row only while the nickname box
     * is hidden.
     */
    private void showAddOtherItemDialog() {
        if (addMoreInfoView == null) {
            addMoreInfoView = View.inflate(getActivity(), R.layout.edit_add_more_info_layout, null);
        }

        if (!useEventLabels) {
            addMoreInfoView.findViewById(R.id.birthday_layout).setVisibility(View.VISIBLE);
        } else {
            addMoreInfoView.findViewById(R.id.birthday_layout).setVisibility(View.GONE);
        }
        if (nickField.getVisibility() == View.GONE) {
            addMoreInfoView.findViewById(R.id.nick_layout).setVisibility(View.VISIBLE);
        } else {
            addMoreInfoView.findViewById(R.id.nick_layout).setVisibility(View.GONE);
        }
        if (addOtherItemDialog == null) {
            addOtherItemDialog = new DialogHelper.AlertDialogBuilder(getActivity())
                    .setTitle(R.string.c_add_other_item_title).setView(addMoreInfoView).create();
        }
        addOtherItemDialog.show();
        // A new listener is built and set on every option each time the dialog opens, replacing
        // the previous one.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The subclass hears about the click first, and the dialog is dismissed before the
                // new row is created.
                onAddItemClick(v);
                addOtherItemDialog.dismiss();
                int vId = v.getId();
                if (vId == R.id.mobile_text) {
                    // Each new row starts empty with its default label, is attached with
                    // requestFocus so the keyboard opens on it, is added to entities and makes its
                    // section visible.
                    ContactEntry field = new ContactEntry(2, 2, getLabelText(2, 2), null);
                    field.attach(getActivity(), mobileField, true, entityListener, null, true).requestFocus();
                    entities.add(field);
                    setViewVisibility(contactField, View.VISIBLE);
                } else if (vId == R.id.phone_text) {
                    ContactEntry field = new ContactEntry(2, 3, getLabelText(2, 3), null);
                    field.attach(getActivity(), phoneField, true, entityListener, null, true).requestFocus();
                    entities.add(field);
                    setViewVisibility(contactField, View.VISIBLE);
                } else if (vId == R.id.fax_text) {
                    ContactEntry field = new ContactEntry(2, 4, getLabelText(2, 4), null);
                    field.attach(getActivity(), faxField, true, entityListener, null, true).requestFocus();
                    entities.add(field);
                    setViewVisibility(contactField, View.VISIBLE);
                } else if (vId == R.id.email_text) {
                    ContactEntry field = new ContactEntry(5, 2, getLabelText(5, 2), null);
                    field.attach(getActivity(), emailField, true, entityListener, null, true).requestFocus();
                    entities.add(field);
                    setViewVisibility(contactField, View.VISIBLE);
                } else if (vId == R.id.company_text) {
                    ContactEntry field = new OrgEntry(1, getLabelText(4, 1), null, null, null);
                    field.attach(getActivity(), orgField, true, entityListener, null, true).requestFocus();
                    entities.add(field);
                    setViewVisibility(orgRelationField, View.VISIBLE);
                } else if (vId == R.id.web_text) {
                    ContactEntry field = new ContactEntry(7, 5, getLabelText(7, 5), null, null);
                    field.attach(getActivity(), webField, true, entityListener, null, true).requestFocus();
                    entities.add(field);
                    setViewVisibility(orgRelationField, View.VISIBLE);
                } else if (vId == R.id.address_text) {
                    AddressEntry field = new AddressEntry(2, getLabelText(3, 2), null, null, null, null, null, null);
                    field.attach(getActivity(), addressField, true, entityListener, null, true, CardUtils.isAsiaLocale()).requestFocus();
                    entities.add(field);
                    setViewVisibility(orgRelationField, View.VISIBLE);
                    // A new address row joins the custom focus chain, which is rebuilt here.
                    EditContactActivity2.changeAddressItemNextFocusDown(entities);
                } else if (vId == R.id.im_text) {
                    ContactEntry field = new ContactEntry(6, 6, getLabelText(6, 6), null, null);
                    // Only IM and SNS rows get itemSelectListener; the other rows are attached
                    // without a label listener.
                    field.attach(getActivity(), imField, true, entityListener, itemSelectListener, true).requestFocus();
                    entities.add(field);
                    setViewVisibility(moreField, View.VISIBLE);
                } else if (vId == R.id.sns_text) {
                    ContactEntry field = new SingleEntry(10, 14, getLabelText(10, 14), null);
                    field.attach(getActivity(), snsField, true, entityListener, itemSelectListener, true).requestFocus();
                    entities.add(field);
                    setViewVisibility(moreField, View.VISIBLE);
                } else if (vId == R.id.birthday_text) {
                    // The birthday row is built with the current flag, and the flag is then set so
                    // the birthday option is hidden the next time the dialog opens.
                    ContactEntry field = new DateEntry(3, getLabelText(11, 3), null, useEventLabels);
                    field.attach(getActivity(), eventdayField, true, entityListener, null, true).requestFocus();
                    entities.add(field);
                    useEventLabels = true;
                    setViewVisibility(moreField, View.VISIBLE);
                } else if (vId == R.id.anniversary_text) {
                    ContactEntry field = new DateEntry(1, getLabelText(11, 1), null, useEventLabels);
                    field.attach(getActivity(), eventdayField, true, entityListener, null, true).requestFocus();
                    entities.add(field);
                    setViewVisibility(moreField, View.VISIBLE);
                } else if (vId == R.id.nick_text) {
                    // The nickname is not a new entry; the existing box is only shown and focused.
                    nickField.setVisibility(View.VISIBLE);
                    nickField.requestFocus();
                    setViewVisibility(moreField, View.VISIBLE);
                }
            }
        };
        addMoreInfoView.findViewById(R.id.mobile_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.phone_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.fax_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.email_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.company_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.web_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.address_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.im_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.sns_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.birthday_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.anniversary_text).setOnClickListener(listener);
        addMoreInfoView.findViewById(R.id.nick_text).setOnClickListener(listener);
    }

    protected abstract void onAddItemClick(View v);

    protected abstract void onOtherClick(View v);

    /**
     * Applies the current flag to every date entry except the birthday (subtype 3), including
     * entries still in the list with their deleted flag set.
     */
    private void refreshEventLabels() {
        for (Object entity : entities) {
            ContactEntry entry = (ContactEntry) entity;
            if (entry instanceof DateEntry && entry.subtype != 3) {
                entry.changeEventLable(useEventLabels);
            }
        }
    }

    /**
     * True while the custom label dialog is open and no button has handled it; the dismiss
     * listener then restores the old label, which covers back presses and taps outside.
     */
    private boolean labelDialogPending = true;

    private void showCustomLabelDialog(final ContactEntry entry) {
        final EditText newLabelText = new EditText(getActivity());
        labelDialogPending = true;
        newLabelText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Input is capped at 80 characters through MaxLengthTextWatcher.
        newLabelText.addTextChangedListener(new MaxLengthTextWatcher(80));
        DialogHelper alertDialog = new DialogHelper.AlertDialogBuilder(getActivity())
                .setTitle(R.string.custom_lable_dialg_title).setView(newLabelText)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        labelDialogPending = false;
                        CCEUtils.hideSoftKeyBoard(getActivity(), newLabelText);
                        dialog.dismiss();
                        // Re-applying the entry's own subtype and label puts the picker back on
                        // the label shown before.
                        entry.changeLable(entry.subtype, entry.label);
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        labelDialogPending = false;
                        CCEUtils.hideSoftKeyBoard(getActivity(), newLabelText);
                        // Trims, then strips newlines, tabs, colons and semicolons, e.g. " Work: A
                        // " becomes "Work A"; text that ends up empty restores the old label
                        // instead.
                        String newlabel = newLabelText.getText().toString().trim().replaceAll("\n|\t|:|;", "");
                        if (!TextUtils.isEmpty(newlabel)) {
                            // Subtype 0 together with the typed text stores a custom label.
                            entry.changeLable(0, newlabel);
                        } else {
                            entry.changeLable(entry.subtype, entry.label);
                        }
                    }
                }).create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (labelDialogPending) {
                    entry.changeLable(entry.subtype, entry.label);
                }
            }
        });
        alertDialog.show();
        newLabelText.requestFocus();
        // The soft keyboard is toggled 100 ms after the dialog shows, so the field has focus
        // first. The task runs on the Timer's own thread; a fragment detached by then is skipped.
        final Timer timer = new Timer();
        TimerTask showInput = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer inside its own task lets its thread end after the single
                // run.
                timer.cancel();
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }

        };
        timer.schedule(showInput, 100);
    }

    /**
     * Sends the file's URI to ImageProcessFragment.Activity; the result comes back through
     * onActivityResult under the given request code (202 from the shown caller). A missing file
     * shows a toast instead.
     */
    private void openImageProcess(File pathToImage, int requestCode) {
        if (pathToImage != null && pathToImage.exists()) {
            Intent intent = new Intent(getActivity(), ImageProcessFragment.Activity.class);
            intent.setData(Uri.fromFile(pathToImage));
            intent.putExtra("what_is_it", true);
            startActivityForResult(intent, requestCode);
        } else {
            Toast.makeText(getActivity(), R.string.alert_dialog_title_no_file, Toast.LENGTH_SHORT).show();
        }
    }

    // maps the screen the editor was opened from to the saved card source
    private int getSourceCode() {
        // Any contactSource not listed keeps the default 3; e.g. 7 gives 2, 9 gives 12, and 2 also
        // gives 3.
        int source = 3;
        switch (contactSource) {
            case 2:
                source = 3;
                break;
            case 3:
                source = 5;
                break;
            case 4:
                source = 4;
                break;
            case 5:
                source = 1;
                break;
            case 7:
                source = 2;
                break;
            case 9:
                source = 12;
                break;
        }
        return source;
    }

    /**
     * Label text comes from CardUtils for a type and subtype pair, used as the default label of
     * new rows.
     */
    protected String getLabelText(int type, int subType) {
        return CardUtils.getLabel(getResources(), type, subType);
    }

    /**
     * Always true, so every entry built by setContactEntity is attached with its label shown.
     */
    private boolean shouldShowLabel() {
        return true;
    }

    protected CardUtils.LabelSet getLabels(int type) {
        return CardUtils.getLabels(getResources(), type);
    }

    /**
     * With shouldParseRects both views draw trimBounds over the bitmap and the scroll view
     * highlights them; otherwise the plain bitmap is shown. Afterwards the fixed view is visible
     * and the scroll view gone, while a null bitmap hides the image and its buttons.
     */
    private void showCardBitmap(Bitmap bitmap, boolean shouldParseRects) {
        if (bitmap != null) {
            if (shouldParseRects) {
                cardImage.setBitmapWithDrawRects(bitmap, trimBounds, displayMatrix);
                scrollCardImage.setShowHightLight(true);
                scrollCardImage.setBitmapWithDrawRects(bitmap, trimBounds, displayMatrix);
            } else {
                cardImage.setImageBitmap(bitmap);
                scrollCardImage.setShowHightLight(false);
                scrollCardImage.setImageBitmap(bitmap);
            }
            // On tablets the scroll view's zoom is reset to 1 each time a bitmap is set.
            if (CardUtils.isTabletDevice(getActivity())) {
                scrollCardImage.zoomTo(1.0f);
            }
            scrollCardImage.setVisibility(View.GONE);
            cardImage.setVisibility(View.VISIBLE);
        } else {
            cardImage.setVisibility(View.GONE);
            cardImageOpContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the chosen side from disk on each call; only the front side is drawn with rectangles.
     */
    private void showCardImage(boolean front) {
        if (front) {
            if (frontTrimPath != null) {
                currentImagePath = frontTrimPath;
            } else {
                currentImagePath = frontImagePath;
            }
            Bitmap bitmap = CardUtils.loadBitmap(currentImagePath);
            showCardBitmap(bitmap, true);
        } else {
            if (backTrimPath != null) {
                currentImagePath = backTrimPath;
            } else {
                currentImagePath = backImagePath;
            }
            Bitmap bitmap = CardUtils.loadBitmap(currentImagePath);
            showCardBitmap(bitmap, false);
        }
    }


    /**
     * The front side offers the show-back button; the back side offers show-front plus recapture.
     */
    private void switchCardSide(boolean front) {
        frontSideShown = front;
        if (front) {
            showBacksideText.setVisibility(View.VISIBLE);
            showFrontsideText.setVisibility(View.GONE);
            recaptureText.setVisibility(View.GONE);
        } else {
            showBacksideText.setVisibility(View.GONE);
            showFrontsideText.setVisibility(View.VISIBLE);
            recaptureText.setVisibility(View.VISIBLE);
        }
        showCardImage(front);
    }

    /**
     * An empty entity list leaves the image as it is. Otherwise trimBounds is rebuilt from all
     * non-deleted entries and the current image is reloaded from disk and redrawn.
     */
    protected void refreshCardImage() {
        if (entities.isEmpty()) {
            return;
        }
        if (trimBounds == null) {
            trimBounds = new ArrayList();
        } else
            trimBounds.clear();

        for (int k = 0; k < entities.size(); k++) {
            ContactEntry entry = (ContactEntry) (entities.get(k));
            if (!entry.isDeleted()) {
                // A single bound is added only if no equal array is already listed, so two entries
                // carrying the same bound add one rectangle.
                int[] trimBound = entry.getTrimBound();
                if (trimBound != null) {
                    boolean b = true;
                    for (Object listedBound : trimBounds) {
                        int[] trims = (int[]) listedBound;
                        if (CardUtils.isEqualArray(trims, trimBound)) {
                            b = false;
                            break;
                        }
                    }
                    if (b)
                        trimBounds.add(trimBound);
                } else {
                    // Entries without a single bound may carry several: an address has two parts
                    // and an organization up to three.
                    final int i = entry.type;
                    if (i == 3) {
                        // The second address rectangle is added only when it differs from the
                        // first; null parts are skipped.
                        int[][] trims = ((AddressEntry) entry).getAddTrimBound();
                        if (trims != null) {
                            if (trims[0] != null) {
                                trimBounds.add(trims[0]);
                            }
                            if (!CardUtils.isEqualArray(trims[0], trims[1])) {
                                if (trims[1] != null) {
                                    trimBounds.add(trims[1]);
                                }
                            }
                        }
                    } else if (i == 4) {
                        final OrgEntry orgEntry = (OrgEntry) entry;
                        final int[][] trims = orgEntry.getOrgTrimBound();
                        if (trims != null) {
                            // Organization rectangles at indexes 0 to 2 are added without a
                            // duplicate check; null ones are skipped.
                            for (int i2 = 0; i2 < 3; i2++) {
                                if (trims[i2] != null) {
                                    trimBounds.add(trims[i2]);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Redraws whatever image is current, with the rects only while the front side is shown.
        showCardBitmap(CardUtils.loadBitmap(currentImagePath), frontSideShown);
    }

    /**
     * The output file is named by CardUtils.getDateAsName inside Const.DIR_TMP and passed to the
     * camera app as EXTRA_OUTPUT through FileUriHelper.getSafeUri; when no camera app exists a
     * toast is shown instead.
     */
    void takePhoto(int requestCode) {
        try {
            tempImageFile = new File(Const.DIR_TMP, CardUtils.getDateAsName() + ".jpg");
            Intent takeImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            takeImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getSafeUri(getActivity(), tempImageFile));
            startActivityForResult(takeImageIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Free space is checked first. With the system camera setting on, the camera permission is
     * requested under code 123 and takePhoto(201) starts from onRequestPermissionsResult;
     * otherwise SwitchCardImage is opened and returns under 202, the same code as a processed
     * image.
     */
    private void startCameraCapture() {
        if (CardUtils.hasEnoughSpace()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean sysCameraKey = sharedPref.getBoolean("setting_use_system_camera", false);
            if (sysCameraKey) {
                PermissionUtils.checkPermission(this, Manifest.permission.CAMERA, 123, true,
                        getString(R.string.cc659_open_camera_permission_warning));
            } else {
                Intent cameraIntent = new Intent(getActivity(), SwitchCardImage.class);
                cameraIntent.putExtra("EXTRA_IS_TAKE_PHOTO", true);
                startActivityForResult(cameraIntent, 202);
            }
        } else {
            Toast.makeText(getActivity(), R.string.sdcard_not_enough, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs onCreateView to have run, since the second note is read from note2Edit; entities goes
     * into SavedData as the same list object.
     */
    public SavedData getSavedData() {
        int source = getSourceCode();

        return new SavedData(frontImagePath, frontTrimPath, backImagePath, backTrimPath, noteData, note2Edit.getText().toString(), entities,
                source);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        turnChineseToKorean = sharedPref.getBoolean("setting_turn_chinese_to_korean", false);
        scrollCardImage.setIsTablet(CardUtils.isTabletDevice(getActivity()));
        initEntities();

        EditContactActivity2.changeAddressItemNextFocusDown(entities);
        if (hasCardImage()) {
            refreshCardImage();
        }
        // The back button's text depends on whether any back image path is set: cc153_2 when none
        // is, cc153_3 otherwise.
        if (TextUtils.isEmpty(backImagePath) && TextUtils.isEmpty(backTrimPath)) {
            showBacksideText.setText(R.string.cc153_2);
        } else {
            showBacksideText.setText(R.string.cc153_3);
        }
        switchCardSide(true);
    }

    protected abstract void initEntities();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent requestData) {
        if (resultCode == Activity.RESULT_OK) {
            // 201: system camera shot, 202: processed back side image
            if (requestCode == 201) {
                openImageProcess(tempImageFile, 202);
            } else if (requestCode == 202 && requestData != null) {
                backImagePath = requestData.getStringExtra("image_path");
                backTrimPath = requestData.getStringExtra("trimed_image_path");
                if (TextUtils.isEmpty(backImagePath) && TextUtils.isEmpty(backTrimPath)) {
                    showBacksideText.setText(R.string.cc153_2);
                } else {
                    showBacksideText.setText(R.string.cc153_3);
                }
                switchCardSide(false);
            }
        } else {
            // A cancelled or failed result redisplays the side that was showing.
            switchCardSide(frontSideShown);
        }
        super.onActivityResult(requestCode, resultCode, requestData);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_add_other_item) {
            LogAgent.action("CCB_RecogResultEdit", "click_add_more_info", null);
            showAddOtherItemDialog();
        } else if (id == R.id.tv_show_backside) {
            if (TextUtils.isEmpty(backImagePath) && TextUtils.isEmpty(backTrimPath)) {
                LogAgent.action("CCB_RecogResultEdit", "click_shoot_back_side", null);
                startCameraCapture();
            } else {
                switchCardSide(false);
            }
        } else if (id == R.id.tv_recapture) {
            startCameraCapture();
        } else if (id == R.id.tv_show_frontside) {
            switchCardSide(true);
        } else {
            onOtherClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            contactSource = bundle.getInt("edit_contact_from", 2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_editcontact, null);
        scrollCardImage = (ScrollableImageViewTouch) view.findViewById(R.id.iv_card_scroll);
        cardImage = (ScrollableImageViewTouch) view.findViewById(R.id.iv_card);
        if (hasCardImage()) {
            uiHandler.sendEmptyMessageDelayed(102, 100);
        }
        cardImageOpContainer = view.findViewById(R.id.container_cardimage_op);
        cardImageOpContainer.setVisibility(View.VISIBLE);
        recaptureText = (TextView) view.findViewById(R.id.tv_recapture);
        recaptureText.setOnClickListener(this);
        showBacksideText = (TextView) view.findViewById(R.id.tv_show_backside);
        showBacksideText.setOnClickListener(this);
        showFrontsideText = (TextView) view.findViewById(R.id.tv_show_frontside);
        showFrontsideText.setOnClickListener(this);
        note2Edit = (EditText) view.findViewById(R.id.edt_note2);
        note2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // Any edit of the second note reports ENTRY_ACTION_CHANGE, like entry text edits.
                onEntityAction(ENTRY_ACTION_CHANGE);
            }

        });

        mobileField = (ViewGroup) view.findViewById(R.id.mobile_field);
        phoneField = (ViewGroup) view.findViewById(R.id.phone_field);
        faxField = (ViewGroup) view.findViewById(R.id.fax_field);
        emailField = (ViewGroup) view.findViewById(R.id.email_field);
        addressField = (ViewGroup) view.findViewById(R.id.address_field);
        orgField = (ViewGroup) view.findViewById(R.id.org_field);
        imField = (ViewGroup) view.findViewById(R.id.im_field);
        webField = (ViewGroup) view.findViewById(R.id.web_field);
        snsField = (ViewGroup) view.findViewById(R.id.sns_field);
        nickField = (ViewGroup) view.findViewById(R.id.nick_field);
        eventdayField = (ViewGroup) view.findViewById(R.id.eventday_field);
        nameField = view.findViewById(R.id.name_field);
        nameFieldAsia = view.findViewById(R.id.name_field_asia);
        nicknameBox = (EditText) view.findViewById(R.id.et_box_nickname);
        contactField = view.findViewById(R.id.contact_field);
        orgRelationField = view.findViewById(R.id.org_relation_field);
        moreField = view.findViewById(R.id.more_field);
        keyBoardLayout = (KeyBoardLayout) view
                .findViewById(R.id.layout_edit_root);
        // Keyboard callbacks are posted as messages 100 and 101, so the image swap runs on
        // uiHandler instead of inside the callback.
        keyBoardLayout.setOnSoftKeyboardListener(new KeyBoardLayout.OnSoftKeyboardListener() {
            @Override
            public void onShown() {
                uiHandler.sendEmptyMessage(100);
            }

            @Override
            public void onHidden() {
                uiHandler.sendEmptyMessage(101);
            }
        });
        view.findViewById(R.id.scrollview).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Returning false leaves the touch to the scroll view, so scrolling still
                        // works while the listener observes it.
                        if (screenTouchListener != null) {
                            screenTouchListener.onTouch(event);
                        }
                        return false;
                    }
                });
        view.findViewById(R.id.btn_add_other_item).setOnClickListener(
                AbstractEditContactsFragment.this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Only request 123 is handled, and it checks the current camera permission state rather than
     * reading grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        if (requestCode == 123) {
            if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) ==
                    PermissionChecker.PERMISSION_GRANTED) {
                takePhoto(201);
            }
        }
    }


    /**
     * The address layout is chosen from the address text via CardUtils.isAsiaAddress, whereas the
     * add dialog chooses it from the locale; entries from here are marked setIsFromLib(true).
     */
    public void setAddressEntity(int subType, String country, String state, String city, String postalCode,
                                 String street, String isoCountry, int[][] trimBounds) {
        setViewVisibility(addressField, View.VISIBLE);
        String s = getLabelText(3, subType);
        boolean isEastLang = CardUtils.isAsiaAddress(street, postalCode, city, country, state);
        AddressEntry addressEntry = new AddressEntry(subType, s, country, state, city, postalCode, street, isoCountry, trimBounds);
        addressEntry.attach(getActivity(), addressField, true, entityListener, null, true, isEastLang);
        addressEntry.setIsFromLib(true);
        entities.add(addressEntry);
    }

    /**
     * Routes the entry by type: 5 to email, 2 to mobile, fax or phone, 6 to IM, 7 to web, 10 to
     * SNS, 11 to event dates and 9 to the nickname box.
     */
    public void setContactEntity(final int contactType, final int subType, String data, int[] trimBound) {
        String label = getLabelText(contactType, subType);
        final ContactEntry entry;

        boolean addLabel = shouldShowLabel();
        switch (contactType) {
            case 5:
                entry = new ContactEntry(contactType, subType, label, data, trimBound);
                entry.attach(getActivity(), emailField, true, entityListener, null, addLabel);
                break;
            case 2:
                entry = new ContactEntry(contactType, subType, label, data, trimBound);
                // Mobile takes subtypes 2 and 17, and subtype 0 only when its label is "IPHONE" in
                // any case; fax takes 4, 5 and 13. Both remaining branches go to phone, so e.g.
                // subtype 0 labelled "Work" ends up there.
                if (subType == 2 || subType == 17 || (subType == 0 && "IPHONE".equalsIgnoreCase(label))) {
                    entry.attach(getActivity(), mobileField, true, entityListener, null, addLabel);
                } else if (subType == 4 || subType == 5 || subType == 13) {
                    entry.attach(getActivity(), faxField, true, entityListener, null, addLabel);
                } else if (subType == 1 || subType == 3 || subType == 6 || subType == 7
                        || subType == 8 || subType == 9 || subType == 10 || subType == 11
                        || subType == 12 || subType == 14 || subType == 15 || subType == 16
                        || subType == 18 || subType == 19 || subType == 20 || subType == 0) {
                    entry.attach(getActivity(), phoneField, true, entityListener, null, addLabel);
                } else {
                    entry.attach(getActivity(), phoneField, true, entityListener, null, addLabel);
                }
                break;
            case 6:
                entry = new ContactEntry(contactType, subType, label, data, trimBound);
                entry.attach(getActivity(), imField, true, entityListener, itemSelectListener, addLabel);
                break;
            case 7:
                entry = new ContactEntry(contactType, subType, label, data, trimBound);
                entry.attach(getActivity(), webField, true, entityListener, null, addLabel);
                break;
            case 10:
                entry = new ContactEntry(contactType, subType, label, data, trimBound);
                entry.attach(getActivity(), snsField, true, entityListener, itemSelectListener, addLabel);
                break;
            case 11:
                // A birthday sets useEventLabels before the DateEntry is built, so it and later
                // date entries see the flag; subtype 4 passes false as the attach show flag. The
                // trim bound is not passed to DateEntry.
                boolean fouceShow = true;
                if (subType == 3) {
                    useEventLabels = true;
                } else if (subType == 4) {
                    fouceShow = false;
                }
                entry = new DateEntry(subType, label, data, useEventLabels);
                entry.attach(getActivity(), eventdayField, fouceShow, entityListener, null, addLabel);
                break;
            case 9:
                entry = new ContactEntry(contactType, subType, label, data, trimBound);
                // The nickname binds to the existing nickname box instead of attaching a new row.
                entry.bind(nicknameBox, entityListener);
                break;
            default:
                // An unknown contact type adds nothing to entities.
                entry = null;
                break;
        }
        if (entry != null) {
            entities.add(entry);
        }
    }

    /**
     * Changes visibility only when it differs from the current value; v must be non-null.
     */
    protected void setViewVisibility(View v, int visibility) {
        if (v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }


    /**
     * flag controls the more section, isOrgRel the org section and isContact the contact section.
     */
    public void setContainersetVisibility(boolean flag, boolean isOrgRel, boolean isContact) {
        setViewVisibility(moreField, flag ? View.VISIBLE : View.GONE);
        setViewVisibility(this.orgRelationField, isOrgRel ? View.VISIBLE : View.GONE);
        setViewVisibility(contactField, isContact ? View.VISIBLE : View.GONE);
    }

    /**
     * currentImagePath changes only for the side on screen, and only when that side has a path;
     * otherwise it keeps its old value. With entities still empty, refreshCardImage returns early
     * and nothing is drawn yet.
     */
    public void setImagePath(String frontOriPath, String frontTrimPath, String backOriPath, String backTrimPath) {
        this.frontTrimPath = frontTrimPath;
        this.frontImagePath = frontOriPath;
        this.backImagePath = backOriPath;
        this.backTrimPath = backTrimPath;
        if (frontSideShown) {
            if (frontTrimPath != null || frontOriPath != null) {
                if (frontTrimPath != null) {
                    currentImagePath = frontTrimPath;
                } else {
                    currentImagePath = frontOriPath;
                }
            }
        } else {
            if (backTrimPath != null || backOriPath != null) {
                if (backTrimPath != null) {
                    currentImagePath = backTrimPath;
                } else {
                    currentImagePath = backOriPath;
                }
            }
        }
        refreshCardImage();
    }

    /**
     * The layout starts from the locale; once either name part is non-empty it becomes Asian if
     * either part is not western text, e.g. "John" and "Lee" give the western layout. The name
     * entry binds to whichever name view is shown.
     */
    public void setNameEntity(String nameString, String firstName, String middleName, String lastName, String honorific, int[] trimBound) {

        boolean isEastLang = CardUtils.isAsiaLocale();
        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
            isEastLang = !com.pelrofen.camcard.CardUtils.isWestChars(firstName) || !com.pelrofen.camcard.CardUtils.isWestChars(lastName);
        }
        if (isEastLang) {
            setViewVisibility(nameFieldAsia, View.VISIBLE);
            setViewVisibility(nameField, View.GONE);
        } else {
            setViewVisibility(nameFieldAsia, View.GONE);
            setViewVisibility(nameField, View.VISIBLE);
        }
        ContactEntry entry = new NameEntry(nameString, firstName, middleName, lastName, honorific, trimBound);
        entry.setIsFromLib(false);
        entry.bind(isEastLang ? nameFieldAsia : nameField, entityListener, true);
        entities.add(entry);
    }

    public void setOnScreenTouchListener(ScreenTouchListener listener) {
        screenTouchListener = listener;
    }

    /**
     * Organization entries are marked setIsFromLib(true) and attached to the org group with their
     * label.
     */
    public void setOrgEntity(int subType, String company, String position, String department, int[][] trimBound) {
        String label = getLabelText(4, subType);
        ContactEntry entry = new OrgEntry(subType, label, company, position, department, trimBound);
        entry.setIsFromLib(true);
        entry.attach(getActivity(), orgField, true, entityListener, null, true);
        entities.add(entry);
    }


    /**
     * onTouch sees every touch on the scroll view; onKeyBoardState gets false from message 100 and
     * true from message 101.
     */
    public interface ScreenTouchListener {
        void onTouch(MotionEvent event);

        /**
         * @param hide false(keyboard show), true-(keyboard hide)
         */
        void onKeyBoardState(boolean hide);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the fragment that built it; it
     * only holds the values passed to its constructor.
     */
    public class SavedData {
        public String OriPath;
        public String TrimPath;
        public String OriBackPath;
        public String TrimBackPath;
        public String NoteData;
        public String Note2;
        public List<ContactEntry> mContactData;
        public int source;

        public SavedData(String originPath, String trimPath, String oriBackPath, String trimBackPath, String noteData, String note2, List<ContactEntry> contactData,
                         int source) {
            this.OriPath = originPath;
            this.TrimPath = trimPath;
            this.OriBackPath = oriBackPath;
            this.TrimBackPath = trimBackPath;
            this.NoteData = noteData;
            this.mContactData = contactData;
            this.Note2 = note2;
            this.source = source;
        }
    }

}
