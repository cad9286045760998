/*
 * Lets the user edit a scanned card's contact fields while the card image is shown above them.
 * Subclasses fill the form in loadData by calling setNameEntity, setContactEntity,
 * setAddressEntity, setOrgEntity and setImagePath. Each of these builds an entity, attaches it to
 * a field group and appends it to mContactData, the shared list that getSavedData returns. Edits
 * come back through the OnEntityClick and OnLabelSelect callbacks, which clear the cloud-check
 * upload flag on the first change and redraw the field outlines on the front image. Keyboard show
 * and hide events are posted to a Handler, which swaps the whole-card image for a scrollable zoom
 * on the focused field. A back-side image comes either from the system camera followed by trimming
 * or from a dedicated capture screen, and the result arrives in onActivityResult.
 */
package com.pelrofen.camcard.enterprise.fragments;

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
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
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

import app.files.FileUriHelper;
import app.res.DialogHelper;
import com.pelrofen.camcard.CaptureBackSideImage;
import com.pelrofen.camcard.CustomLabelTextWatcher;
import com.pelrofen.camcard.ImageProcessFragment;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.entity.AddressEntity;
import com.pelrofen.camcard.entity.ContactEntity;
import com.pelrofen.camcard.entity.EventDayEntity;
import com.pelrofen.camcard.entity.NameEntity;
import com.pelrofen.camcard.entity.OrganizationEntity;
import com.pelrofen.camcard.entity.SNSContactEntity;
import com.pelrofen.view.KeyBoardLayout;
import com.pelrofen.view.ScrollableImageViewTouch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * loadData is the only abstract member. onActivityCreated calls it after onCreateView has looked
 * up every field group, so the populate calls made from it can attach views.
 */
public abstract class AbstractEditContactsFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = "AbstractEditContactsFragment";
    
    /**
     * A system-camera result is passed on to the trim screen under REQUEST_CODE_TRIM_IMAGE, so
     * both capture routes end in the same result branch.
     */
    private static final int REQUEST_CODE_SYS_CAMERA = 201;
    private static final int REQUEST_CODE_TRIM_IMAGE = 202;
    
    /**
     * These message codes are handled only by mHandler below.
     */
    private static final int MSG_KEYBOARD_SHOW = 100;
    private static final int MSG_KEYBOARD_HIDDEN = 101;
    private static final int MSG_INIT_TOP_IMAGE_RATIO = 102;
    
    
    /**
     * Optional. It receives the raw touch events of the scroll view, and onKeyBoardState receives
     * true when the keyboard hides and false when it shows.
     */
    private onScreenTouchListener mTouchListener = null;
    public void setOnScreenTouchListener(onScreenTouchListener l){mTouchListener = l;}
    
    /**
     * Only one of the two image views is visible at a time. The scrollable one is visible while
     * the keyboard is up and zooms to the focused field's region; the plain one shows the whole
     * card otherwise.
     */
    private ScrollableImageViewTouch mTopScrollImage = null;
    private ScrollableImageViewTouch mTopImage = null;
    
    
    private View mContainerCardImageOp = null;
    private TextView mTvRecaptureBack = null;
    private TextView mTvViewBack = null;
    private TextView mTvViewFront = null;
    
    private TextView mTvCloudCheckTips = null;
    private View mNameField = null;
    private View mNameAsiaField = null;  //中文、韩文、日文的姓名字段
    private ViewGroup mMobileField = null;
    private ViewGroup mPhoneField = null;
    private ViewGroup mFaxField = null;
    private ViewGroup mEmailField = null;

    private ViewGroup mAddrField = null;
    
    private ViewGroup mOrgField = null;
    private ViewGroup mImField = null;
    private ViewGroup mWebField = null;
    private ViewGroup mSNSField = null;
    private ViewGroup mEventDayField = null;
    private ViewGroup mNicknameField = null;
    
    
    /**
     * The single nickname box. Type 9 entities are bound to it directly instead of adding a new
     * row.
     */
    private TextView mEtNickName = null; 
    
    
    private View mAddMoreInfo = null;
    private DialogHelper mAddMoreInfoDialog = null;
    
    private View mContactContainer = null;
    private View mOrgContainer = null;
    private View mMoreContainer = null;
    
    /**
     * SavedData keeps the same list object as mContactData, not a copy, so edits made after this
     * call are seen through the snapshot.
     */
    public SavedData getSavedData()
    {
        return new SavedData(mOrgCardImg, mTrimedCardImg, mBackOrgCardImg, mBackTrimCardImg, mNoteExtra,mContactData);
    }
    
    private KeyBoardLayout mRootLayout = null;
    
    /**
     * Replaced in onCreate by the "edit_contact_from" argument when arguments exist; otherwise it
     * stays 2.
     */
    private int mEditMode = 2;
    /**
     * Every entity created by this class is appended here. Entries already flagged deleted are
     * left in the list and skipped by updateCompareItems.
     */
    private List<ContactEntity> mContactData = new ArrayList<ContactEntity>();
    
    /**
     * The path currently drawn on top. The trimmed path of the shown side is preferred, and the
     * original is used when the trimmed one is null.
     */
    private String mDisplayImg = null;
    private String mOrgCardImg = null;
    private String mTrimedCardImg = null;
    private String mBackOrgCardImg = null;
    private String mBackTrimCardImg = null;
    
    protected String mNoteExtra = null;
    /**
     * Rectangles of all live fields for the outline overlay. It is rebuilt by updateCompareItems,
     * and subclasses may read it.
     */
    protected List<int[]> mItemsBound = null;
    /**
     * Region of the field focused while the keyboard was hidden. MSG_KEYBOARD_SHOW zooms to it
     * once the keyboard appears.
     */
    private int [] mTrimedBound = null;
    
    /**
     * Loaded from the "setting_turn_chinese_to_korean" preference in onActivityCreated, for
     * subclasses to use.
     */
    protected boolean needToChangeZh = false;
    /**
     * Set on the first edit so the upload flag is cleared only once. Tapping the tips view to
     * re-enable the upload resets it, so the next edit clears the flag again.
     */
    private boolean isToastContentChange = false;
    /** 默认上传名片参加过云端校对 */
    private boolean isUploadForCloudCheck = true;
    /**
     * True while a type 11 entry with subtype 3 exists. It hides the birthday option in the
     * add-more dialog and removes that label from the other event entries' choices.
     */
    private boolean mHasBirthday = false;
    
    /**
     * Chooses which set of tip strings the tips view shows. It must be set through
     * setCloudCheckLeft before onCreateView to affect the initial text.
     */
    private boolean mIsCloudCheckLeft = false;
    
    private Matrix mMatrix = null;
    
    private boolean isKeyBoardShow = false;
    /**
     * Keyboard callbacks post messages here instead of changing views directly. isKeyBoardShow
     * makes repeated show or hide messages no-ops after the first one.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case MSG_KEYBOARD_SHOW:
                    
                    // Reports false, meaning not hidden, because the keyboard has just appeared.
                    if(mTouchListener!=null)
                        mTouchListener.onKeyBoardState(false);
                    
                    if(!isKeyBoardShow)
                    {
                        mTopScrollImage.setVisibility(View.VISIBLE);
                        mTopImage.setVisibility(View.GONE);
                        setVisibility(mContainerCardImageOp, View.GONE);
                        
                        isKeyBoardShow = true;
                        // Zooming applies only to the front side, because the field rectangles are
                        // positions on the front image.
                        if(isFront)
                        {
                            if(mTrimedBound!=null)
                            {
                                mTopScrollImage.displayPart(mTrimedBound,mMatrix);
                            }
                        }
                    }
                    
                    break;
                case MSG_KEYBOARD_HIDDEN:
                    
                    if(mTouchListener!=null)
                        mTouchListener.onKeyBoardState(true);
                    
                    if(isKeyBoardShow)
                    {
                        isKeyBoardShow = false;
                        mTopScrollImage.setVisibility(View.GONE);
                        mTopImage.setVisibility(View.VISIBLE);
                        setVisibility(mContainerCardImageOp, View.VISIBLE);
                    }
                    
                    break;
                case MSG_INIT_TOP_IMAGE_RATIO:
                    // Sets the top image height to five ninths of the screen width, for example
                    // 1080 px wide gives 600 px high. onCreateView posts this message with a 100
                    // ms delay.
                    DisplayMetrics metrics = getResources().getDisplayMetrics();  
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTopImage.getLayoutParams();
                    
                    int hCorrected = metrics.widthPixels*5/9;
                    
                    params.height = hCorrected;
                    mTopImage.setLayoutParams(params);
                // After setting the height, control continues into default, which does nothing.
                default:
                    break;
            }
            
            super.handleMessage(msg);
        }
    };
    
    
    private boolean isFront = true;
    private File mCurrentFile = null;
    
    
    /**
     * Shared by every attached entity. It handles deletion, focus and text changes for all field
     * rows.
     */
    private ContactEntity.OnEntityClick mOnEntityClick = new ContactEntity.OnEntityClick() {

        @Override
        public void OnDelete(ContactEntity entity) {
            // Only entities not yet flagged deleted are taken out of the list. Flagged ones stay
            // and are skipped later.
            if(!entity.isDeleted())
            {
                mContactData.remove(entity);
            }
            // After a delete, a section container is hidden once all of its field groups are
            // empty. Types 2 and 5 belong to the contact section, types 4, 7 and 3 to the
            // organisation section, and types 6, 10, 11 and 9 to the "more" section. The "more"
            // section also requires the nickname field to be gone.
            if(entity.getType() == 2 || entity.getType() == 5)
            {
                if(mMobileField.getChildCount() == 0 && mPhoneField.getChildCount() == 0 &&
                        mFaxField.getChildCount() == 0 && mEmailField.getChildCount() == 0)
                {
                    setVisibility(mContactContainer, View.GONE);
                }
            }
            else if(entity.getType() == 4 
                    || entity.getType() == 7 
                    || entity.getType() == 3
                )
            {
                if(mOrgField.getChildCount() == 0 && mWebField.getChildCount() == 0 &&
                        mAddrField.getChildCount() == 0)
                {
                    setVisibility(mOrgContainer, View.GONE);
                }
            }
            else if(entity.getType() == 6 
                    || entity.getType() == 10 
                    || entity.getType() == 11
                    || entity.getType() == 9
                )
            {
                if(mImField.getChildCount() == 0 && mSNSField.getChildCount() == 0 &&
                        mEventDayField.getChildCount() == 0 && mNicknameField.getVisibility()==View.GONE)
                {
                    setVisibility(mMoreContainer, View.GONE);
                }
            }
            // The first change of any kind turns off the cloud-check upload; later changes only
            // keep the flag set.
            if(!isToastContentChange)
                setUploadForCloudCheck(false);
            isToastContentChange = true;
            // Recomputes the outlines so that the deleted field's rectangle no longer appears.
            updateCompareItems();
            
            //删除生日后更新其他纪念日的标签
            int type = entity.type;
            int subType = entity.subtype;
            // Removing the birthday frees that label, so the other event entries are relabelled.
            if(type == 11 && subType == 3)
            {
                mHasBirthday = false;
                changeEventLabel();
            }
        }

        @Override
        public void onFocus(ContactEntity enity, View v, int[] trimedBound) 
        {
            // When the keyboard is already up, the zoom moves at once. Otherwise the region is
            // stored and MSG_KEYBOARD_SHOW uses it.
            if(isFront)
            {
                if(isKeyBoardShow)
                {
                    mTopScrollImage.displayPart(trimedBound,mMatrix);
                }
                else
                {
                    mTrimedBound = trimedBound;
                }
            }
        }
        public void onTextChange(ContactEntity entity)
        {
            if(!isToastContentChange)
                setUploadForCloudCheck(false);
            isToastContentChange = true;
        };
        
    };
    
    /**
     * Builds the label list for a row's picker and applies the chosen label. While a birthday
     * exists, a non-birthday event entry is offered every id except 3, so a second birthday cannot
     * be chosen.
     */
    private ContactEntity.OnLabelSelect mOnSelect = new ContactEntity.OnLabelSelect() 
            {
                @Override
                public void onItemSelect(ContactEntity entity, int which , boolean hasCustom) 
                {
                    CardUtils.LabelSet tl = getLabels(entity.type);
                    
                    final String[] tempTypes = tl.label;
                    final int[] tempIds = tl.ids;
                    
                    final String[] types ;
                    final int[] ids ;
                    
                    boolean dealEventLabel = false;
                    
                    // The filtered arrays are one shorter than the full set, which matches the
                    // removal of exactly one id 3 entry.
                    String [] typeList = new String[tempTypes.length-1];
                    int [] idsList = new int[tempIds.length-1];
                    
                    if(entity instanceof EventDayEntity)
                    {
                        EventDayEntity eventDayEntity = (EventDayEntity)entity;
                        if(mHasBirthday && eventDayEntity.subtype != 3)
                        {
                            //已有生日，候选标签中去掉生日
                            dealEventLabel = true;
                            
        
                            int k = 0;
                            for(int i=0; i<tempIds.length;i++)
                            {
                                int id = tempIds[i];
                                if(id != 3)
                                {
                                    typeList[k] = tempTypes[i];
                                    idsList[k] = tempIds[i];
                                    k++;
                                }
                            }
                        }
                    }
                    
                    if(dealEventLabel)
                    {
                        types = typeList;
                        ids = idsList;
                    }else
                    {
                        types = tempTypes;
                        ids = tempIds;
                    }
                    
                    
                   if(!isToastContentChange)
                       setUploadForCloudCheck(false);
                   isToastContentChange = true;
                    // Without a custom entry, which indexes ids directly. With one, position 0 is
                    // that entry, so which 2 maps to ids[1], and which 0 changes nothing here.
                    if(!hasCustom)
                    {
                        int entityType = entity.type;
                        int subType = entity.subtype;
                        int type = ids[which];
                        
                        CardUtils.debug(TAG, "change Label position " + which + "\t" + types.length + "\t" + "type"+type);
                        // Id 0 opens the free-text label dialog instead of applying a preset.
                        if(type == 0)
                        {
                            doCustomLabelDialog(entity);
                        }else
                        {
                            entity.changeLable(type,types[which]);
                        }
                        CardUtils.debug(TAG, "entityType="+entityType+"  subType="+subType+"  type="+type);

                        //检查选中的label是否是生日
                        if(entityType == 11 && subType == 3 && type != 3)
                        {
                            mHasBirthday = false;
                            changeEventLabel();
                        }
                        else if(entityType == 11 && subType != 3 && type == 3)
                        {
                            mHasBirthday = true;
                            changeEventLabel();
                        }
                    }else
                    {
                        if(which > 0)
                        {
                            int entityType = entity.type;
                            int subType = entity.subtype;
                            
                            int type = ids[which-1];
                            CardUtils.debug(TAG, "change Label position " + which + "\t" + types.length + "\t" + "type"+type);
                            if(type == 0)
                            {
                                doCustomLabelDialog(entity);
                            }else
                            {
                            
                                entity.changeLable(type, types[which-1]);
                            }
                            
                            CardUtils.debug(TAG, "entityType="+entityType+"  subType="+subType+"  type="+type);
                            
                            if(entityType == 11 && subType == 3 && type != 3)
                            {
                                mHasBirthday = false;
                                changeEventLabel();
                            }
                            else if(entityType == 11 && subType != 3 && type == 3)
                            {
                                mHasBirthday = true;
                                changeEventLabel();
                            }                       
                        }
                    }
                    
                }
            };
    
    /**
     * Read by the host when saving. It starts true and turns false after the first edit unless the
     * user re-enables it.
     */
    public boolean isNeedCloudCheck()
    {
        return isUploadForCloudCheck;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle!=null)
        {
            // When the argument is absent, getInt falls back to 2, the same value the field starts
            // with.
            mEditMode = bundle.getInt("edit_contact_from", 2);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment container adds the returned view.
        View parent = inflater.inflate(R.layout.fg_editcontact, null);
        
        mTopScrollImage =  (ScrollableImageViewTouch)parent.findViewById(R.id.iv_card_scroll);
        mTopImage = (ScrollableImageViewTouch)parent.findViewById(R.id.iv_card);
        
        // The top image height is set later through MSG_INIT_TOP_IMAGE_RATIO rather than inline
        // here.
        mHandler.sendEmptyMessageDelayed(MSG_INIT_TOP_IMAGE_RATIO, 100);
        
        mContainerCardImageOp = parent.findViewById(R.id.container_cardimage_op);
        mContainerCardImageOp.setVisibility(View.VISIBLE);
        mTvRecaptureBack = (TextView)parent.findViewById(R.id.tv_recapture);
        mTvRecaptureBack.setOnClickListener(this);
        mTvViewBack = (TextView)parent.findViewById(R.id.tv_show_backside);
        mTvViewBack.setOnClickListener(this);
        mTvViewFront = (TextView)parent.findViewById(R.id.tv_show_frontside);
        mTvViewFront.setOnClickListener(this);
        
        mTvCloudCheckTips = (TextView)parent.findViewById(R.id.tv_cloud_check_tips);
        mTvCloudCheckTips.setOnClickListener(this);
        // Initial tip text. setUploadForCloudCheck changes it later only in left mode.
        if(mIsCloudCheckLeft)
        {
            mTvCloudCheckTips.setText(R.string.cc153_1);
        }
        else
        {
            mTvCloudCheckTips.setText(R.string.cc153_11);
        }
        
        
        // 联系方式
        mMobileField = (ViewGroup) parent.findViewById(R.id.mobile_field);
        mPhoneField = (ViewGroup) parent.findViewById(R.id.phone_field);
        mFaxField = (ViewGroup) parent.findViewById(R.id.fax_field);
        mEmailField = (ViewGroup) parent.findViewById(R.id.email_field);
        
        mAddrField = (ViewGroup) parent.findViewById(R.id.address_field);
        
        // 组织关系
        mOrgField = (ViewGroup) parent.findViewById(R.id.org_field);
        mImField = (ViewGroup) parent.findViewById(R.id.im_field);
        mWebField = (ViewGroup) parent.findViewById(R.id.web_field);
        mSNSField = (ViewGroup) parent.findViewById(R.id.sns_field);
        mNicknameField = (ViewGroup) parent.findViewById(R.id.nick_field);
        mEventDayField = (ViewGroup) parent.findViewById(R.id.eventday_field);

        mNameField = parent.findViewById(R.id.name_field);
        mNameAsiaField = parent.findViewById(R.id.name_field_asia);

        mEtNickName = (EditText) parent.findViewById(R.id.et_box_nickname);
                

        mContactContainer = parent.findViewById(R.id.contact_field);
        mOrgContainer = parent.findViewById(R.id.org_relation_field);
        mMoreContainer = parent.findViewById(R.id.more_field);
        
        mRootLayout = (KeyBoardLayout)parent.findViewById(R.id.layout_edit_root);
        // The root layout detects the soft keyboard and forwards each change to mHandler.
        mRootLayout.setOnSoftKeyboardListener(new KeyBoardLayout.OnSoftKeyboardListener() {
            
            @Override
            public void onShown() {
                mHandler.sendEmptyMessage(MSG_KEYBOARD_SHOW);
            }
            
            @Override
            public void onHidden() {
                mHandler.sendEmptyMessage(MSG_KEYBOARD_HIDDEN);
            }
        });
        
        // Returning false leaves the event to the scroll view, so scrolling still works while the
        // listener observes touches.
        parent.findViewById(R.id.scrollview).setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mTouchListener!=null)
                    mTouchListener.onTouch(event);
                
                return false;
            }
        });
        
        parent.findViewById(R.id.btn_add_other_item).setOnClickListener(this);

        return parent;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Order matters here. The preference and tablet flag are set first, loadData fills
        // mContactData, updateCompareItems computes the outlines, and then the front image is
        // drawn.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        needToChangeZh = sp.getBoolean("setting_turn_chinese_to_korean", false);
        mTopScrollImage.setIsTablet(CardUtils.isTabletDevice(getActivity()));
        loadData();
        updateCompareItems();
        // With no back image, the button offers to capture one; otherwise it offers to view it.
        if(TextUtils.isEmpty(mBackOrgCardImg)&&TextUtils.isEmpty(mBackTrimCardImg)){
            mTvViewBack.setText(R.string.cc153_2);
        }else{
            mTvViewBack.setText(R.string.cc153_3);
        }
        switchCardImageOp(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected abstract void loadData();
    
    
    /**
     * Creates one entity of the given type, attaches it to the matching field group, and appends
     * it. A type outside the cases below creates nothing and adds nothing.
     */
    public void setContactEntity(int type, int subtype, String data, int[]trimbound)
    {
        String label = getLabel(type, subtype);
       
        ContactEntity entity = null;
        switch(type)
        {
        case 2:
        {
            entity = new ContactEntity(type, subtype, label, data,trimbound);
            
            // Type 2 rows are split by subtype. Subtype 2, 17, or 0 with label "IPHONE" (any case)
            // go to mobile; the listed subtypes go to phone; 4, 5 and 13 go to fax; anything else
            // goes to phone. For example, subtype 0 labelled "iPhone" goes to mobile, and subtype
            // 0 labelled "Work" goes to phone.
            if(subtype == 2 ||
                    subtype == 17 ||
                    (subtype == 0 && "IPHONE".equalsIgnoreCase(label))

                    )
            {
                entity.attach(getActivity(), mMobileField, true, mOnEntityClick, null, isCompanyTheme());
                
            }
            
            else if(subtype == 1 ||
                     subtype == 3 || 
                     subtype == 6 || 
                     subtype == 7 ||
                     subtype == 8 ||
                     subtype == 9 ||
                     subtype == 10 ||
                     subtype == 11 ||
                     subtype == 12 ||
                     subtype == 14 ||
                     subtype == 15 ||
                     subtype == 16 ||
                     subtype == 18 ||
                     subtype == 19 ||
                     subtype == 20 ||
                     subtype == 0)
            {
                entity.attach(getActivity(), mPhoneField, true, mOnEntityClick, null, isCompanyTheme());
            }
            else if(subtype == 4 ||
                    subtype == 5 ||
                    subtype == 13)
            {
                entity.attach(getActivity(), mFaxField, true, mOnEntityClick, null, isCompanyTheme());
            }
            else
            {
                entity.attach(getActivity(), mPhoneField, true, mOnEntityClick, null, isCompanyTheme());
            }
        }
            break;
        case 5:
        {
            entity = new ContactEntity(type, subtype, label, data,trimbound);
            entity.attach(getActivity(), mEmailField, true, mOnEntityClick, null, isCompanyTheme());
        }
            break;
        case 6:
        {
            entity = new ContactEntity(type, subtype, label, data,trimbound);
            // IM and SNS rows receive mOnSelect, so their labels can be changed from a picker; the
            // other rows pass null.
            entity.attach(getActivity(), mImField, true, mOnEntityClick, mOnSelect, isCompanyTheme());
        }
            break;
        case 7:
        {
            entity = new ContactEntity(type, subtype, label, data,trimbound);
            entity.attach(getActivity(), mWebField, true, mOnEntityClick, null, isCompanyTheme());
        }
            break;
        
        case 9:
        {
            entity = new ContactEntity(type, subtype, label, data,trimbound);
            // isCompanyTheme always returns true, so the corporate background is used.
            mEtNickName.setBackgroundResource(isCompanyTheme()?R.drawable.global_edittext_bg_corp:R.drawable.global_edittext_bg);
            entity.bind(mEtNickName, mOnEntityClick);
        }
            break;
        
        
        case 10:
        {
            entity = new ContactEntity(type, subtype, label, data,trimbound);
            entity.attach(getActivity(), mSNSField, true, mOnEntityClick, mOnSelect, isCompanyTheme());
        }
            break;
        
        case 11:
            // The flag is set before construction, so a birthday entry, and every event entry
            // created after it, receives true.
            if( subtype == 3)
            {
                mHasBirthday = true;
            }

            entity = new EventDayEntity(subtype, label, data,mHasBirthday);
            
            entity.attach(getActivity(), mEventDayField, true, mOnEntityClick, null,isCompanyTheme());
            break;
        
            
        }
        
        if(entity != null)
            mContactData.add(entity);
    }
    
    
    /**
     * Chooses the western or Asian name layout and binds the name entity to whichever one is made
     * visible.
     */
    public void setNameEntity(String prefix, String fn, String mn,String ln,String suffix, int[]trimbound)
    {
        ContactEntity entity = null;
        
        boolean onlyWestChar = true;
        // Both the first and last name must consist of western characters; otherwise the Asian
        // layout is used.
        if(com.pelrofen.camcard.CardUtils.isWestChars(fn) && com.pelrofen.camcard.CardUtils.isWestChars(ln))
        {
            onlyWestChar = true;
            
            setVisibility(mNameAsiaField, View.GONE);
            setVisibility(mNameField, View.VISIBLE);
            
        }else
        {
            onlyWestChar = false;
            
            setVisibility(mNameAsiaField, View.VISIBLE);
            setVisibility(mNameField, View.GONE);
        }
        
        entity = new NameEntity(prefix, fn,mn, ln, suffix,trimbound);
        
        // Name entities are marked as not from the library, while address and organisation
        // entities are marked as from it.
        if(entity != null)
            entity.setIsFromLib(false);
        
        entity.bind(onlyWestChar ? mNameField : mNameAsiaField, mOnEntityClick, true);
        mContactData.add(entity);
    }
    
    public void setAddressEntity(int subtype, String street, String pobox,
            String city, String region, String country, String postcode, int[][]trimbound)
    {
        {
            setVisibility(mAddrField, View.VISIBLE);
            String label = getLabel(3, subtype);
            // The Asian address layout is chosen from the address parts themselves. Rows added
            // from the dialog use the locale instead.
            boolean isAsianAddress = CardUtils.isAsiaAddress(country, region, city,street,pobox);
            AddressEntity entity = new AddressEntity(subtype, label, 
                    street, pobox, city, region, country,postcode,trimbound);
            
            
            entity.attach(getActivity(), mAddrField, true, mOnEntityClick, null, true,isAsianAddress);
            if(entity != null)
                entity.setIsFromLib(true);
            mContactData.add(entity);
        }
    }
    
    /**
     * Attaches one organisation row. Its three trim bounds feed updateCompareItems.
     */
    public void setOrgEntity( int subtype, String company, String department, String title, int[][] trimbound)
    {
        String label = getLabel(4, subtype);
        ContactEntity entity = new OrganizationEntity(subtype, label, company, department,title, trimbound);
        if(entity != null)
            entity.setIsFromLib(true);
        entity.attach(getActivity(), mOrgField, true, mOnEntityClick, null,true);
        mContactData.add(entity);
    }
    
    /**
     * Each flag maps to VISIBLE or GONE for its section container.
     */
    public void setContainersetVisibility(boolean morecontainer, boolean orgcontainer, boolean contactcontainer){
        setVisibility(mMoreContainer, morecontainer?View.VISIBLE:View.GONE);
        setVisibility(mOrgContainer, orgcontainer?View.VISIBLE:View.GONE);
        setVisibility(mContactContainer, contactcontainer?View.VISIBLE:View.GONE);
    }
    
    
    /**
     * Stores all four paths and picks the display path for the side currently shown. If both paths
     * for that side are null, mDisplayImg keeps its previous value.
     */
    public void setImagePath(String front_ori, String front_trim,String back_ori,String back_trim)
    {
        mTrimedCardImg = front_trim;
        mOrgCardImg = front_ori;
        
        mBackOrgCardImg = back_ori;
        mBackTrimCardImg = back_trim;
        if(isFront)
        {
            if(mTrimedCardImg != null || mOrgCardImg != null)
            {   
                if(mTrimedCardImg != null)
                    mDisplayImg = mTrimedCardImg;
                else
                    mDisplayImg = mOrgCardImg;
            }
        }else
        {
            if(mBackTrimCardImg != null || mBackOrgCardImg != null)
            {
                if(mBackTrimCardImg != null)
                    mDisplayImg = mBackTrimCardImg;
                else
                    mDisplayImg = mBackOrgCardImg;
            }
        }
        
        // Redraws the top image with the new path. If mContactData is still empty,
        // updateCompareItems returns early and nothing is redrawn.
        updateCompareItems();
    }
    
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if(vId == R.id.btn_add_other_item) 
        {
            addCardOtherItem();
        }
        else if(vId == R.id.tv_show_backside) 
        {
            // With any back path present, the back is shown; with none, capture starts.
            if(!(TextUtils.isEmpty(mBackOrgCardImg)&&TextUtils.isEmpty(mBackTrimCardImg))){
                switchCardImageOp(false);
            }else
            {
                go2CaptureBackImage();
            }
        }
        else if(vId == R.id.tv_recapture) 
        {
            go2CaptureBackImage();
        }
        else if(vId == R.id.tv_show_frontside) 
        {
            switchCardImageOp(true);
        }
        else if(vId == R.id.tv_cloud_check_tips) 
        {
            
            // The tips view can only re-enable the upload. Resetting isToastContentChange lets the
            // next edit disable it again.
            if(!isUploadForCloudCheck)
            {
                isToastContentChange = false;
                setUploadForCloudCheck(true);
                Toast.makeText(getActivity(), R.string.cc153_7, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * The front shows "view back", and the back shows "view front" and "recapture". isFront is
     * then used by the keyboard zoom and the outline drawing.
     */
    private void switchCardImageOp(boolean isfront)
    {
        isFront = isfront;
        if(isFront)
        {
            mTvViewBack.setVisibility(View.VISIBLE);
            mTvViewFront.setVisibility(View.GONE);
            mTvRecaptureBack.setVisibility(View.GONE);
        }else
        {
            mTvViewBack.setVisibility(View.GONE);
            mTvViewFront.setVisibility(View.VISIBLE);
            mTvRecaptureBack.setVisibility(View.VISIBLE);
        }
        switchCardImage(isfront);
    }
    public void setCloudCheckLeft(boolean isleft)
    {
        mIsCloudCheckLeft = isleft;
    }

    
    /**
     * Outlines are drawn only for the front, because the second argument of setTopImageBitmap is
     * isfront.
     */
    private void switchCardImage(boolean isfront)
    {
        
        if(isfront)
        {
            if(mTrimedCardImg != null )
                mDisplayImg = mTrimedCardImg;
            else
                mDisplayImg = mOrgCardImg;
            setTopImageBitmap(CardUtils.loadBitmap(mDisplayImg),isfront);
        }else
        {
            if(mBackTrimCardImg != null)
                mDisplayImg = mBackTrimCardImg;
            else
                mDisplayImg = mBackOrgCardImg;
            setTopImageBitmap(CardUtils.loadBitmap(mDisplayImg), isfront);
        }
    }
    
    /**
     * Starts capture only when CardUtils reports enough space. The "setting_use_system_camera"
     * preference chooses the system camera over the built-in capture screen.
     */
    private void go2CaptureBackImage() {
        //开始拍照
        if(CardUtils.hasEnoughSpace())
        {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if(sp.getBoolean("setting_use_system_camera", false))
                doTakePhoto(REQUEST_CODE_SYS_CAMERA);
            else
            {
                Intent intent = new Intent(getActivity(), CaptureBackSideImage.class);
                intent.putExtra("EXTRA_IS_LOCAL", false);
                startActivityForResult(intent, REQUEST_CODE_TRIM_IMAGE);
            }
        }else
        {
            Toast.makeText(getActivity(), R.string.sdcard_not_enough, Toast.LENGTH_LONG).show();
            return ;
        }
    }
    
    /**
     * 进入系统相机界面拍照
     */
    private void doTakePhoto(int Flag) {
        try {
            // launch camera to take photo
            mCurrentFile = new File(Const.DIR_TMP,CardUtils.getDateAsName() + ".jpg");
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getSafeUri(getActivity(), mCurrentFile));
            startActivityForResult(intent, Flag);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.photoPickerNotFoundText, Toast.LENGTH_LONG)
                    .show();
        }
    }
    
    private void doTrimPhoto(File file, int requestCode) {
        // A missing or null capture file, for example after the camera wrote nothing, ends with a
        // toast and no trim screen.
        if (file == null || !file.exists()) {
            Toast.makeText(getActivity(), R.string.alert_dialog_title_no_file, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Intent intent = new Intent(getActivity(), ImageProcessFragment.Activity.class);
            intent.putExtra("EXTRA_IS_LOCAL", false);
            intent.setData(Uri.fromFile(file));
            intent.putExtra("what_is_it", true);
            startActivityForResult(intent, requestCode);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result leads on to the trim screen. A trim result supplies "image_path" and
        // "trimed_image_path", updates the back button text and shows the back. Any other result
        // code redraws the side already shown.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SYS_CAMERA) {
                doTrimPhoto(mCurrentFile, REQUEST_CODE_TRIM_IMAGE);
            } else if (requestCode == REQUEST_CODE_TRIM_IMAGE) {
                // A null intent on success leaves the stored back paths unchanged.
                if (data != null) {
                    mBackOrgCardImg = data.getStringExtra("image_path");
                    mBackTrimCardImg = data.getStringExtra("trimed_image_path");
                    if(TextUtils.isEmpty(mBackOrgCardImg)&&TextUtils.isEmpty(mBackTrimCardImg)){
                        mTvViewBack.setText(R.string.cc153_2);
                    }else{
                        mTvViewBack.setText(R.string.cc153_3);
                    }
                    switchCardImageOp(false);
                }
            }
        }else
        {
            switchCardImageOp(isFront);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    
    
    /**
     * Shows a dialog for adding one new field. The content view and dialog are created once and
     * reused, but the click listeners are set again on every call.
     */
    private void addCardOtherItem()
    {
        if(mAddMoreInfo == null)
            mAddMoreInfo = View.inflate(getActivity(), R.layout.edit_add_more_info_layout, null);
        
        // The birthday option is offered only when no birthday exists, and the nickname option
        // only while the nickname field is hidden.
        if(!mHasBirthday)
            mAddMoreInfo.findViewById(R.id.birthday_layout).setVisibility(View.VISIBLE);
        else
            mAddMoreInfo.findViewById(R.id.birthday_layout).setVisibility(View.GONE);
        
        if(mNicknameField.getVisibility() == View.GONE)
            mAddMoreInfo.findViewById(R.id.nick_layout).setVisibility(View.VISIBLE);
        else
            mAddMoreInfo.findViewById(R.id.nick_layout).setVisibility(View.GONE);
        
        
        if(mAddMoreInfoDialog == null)
            mAddMoreInfoDialog = new DialogHelper.Builder(getActivity())
            .setTitle(R.string.c_add_other_item_title)
            .setView(mAddMoreInfo)
            .create();
        mAddMoreInfoDialog.show();
        
        
        int [] viewIds = new int[]{R.id.mobile_text,R.id.phone_text,R.id.fax_text,R.id.email_text,R.id.company_text,
                R.id.web_text,R.id.address_text,R.id.im_text,R.id.sns_text,R.id.birthday_text,R.id.anniversary_text,R.id.nick_text};
    
        for(int i:viewIds)
        {
            mAddMoreInfo.findViewById(i).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Each option counts as an edit for the cloud-check flag. It then creates an
                    // empty row in the matching group, focuses it, records it and shows its
                    // section.
                    mAddMoreInfoDialog.dismiss();
                    int vId = v.getId();
                    if(!isToastContentChange)
                        setUploadForCloudCheck(false);
                    isToastContentChange = true;
                    ContactEntity entity =null;
                    if(vId == R.id.mobile_text)
                    {
                        
                        
                         entity = new ContactEntity(2, 2
                                , getLabel(2, 2), null);
                         
                        entity.attach(getActivity(), mMobileField, true, mOnEntityClick,null,true).requestFocus();
                  
                        mContactData.add(entity);
                        setVisibility(mContactContainer, View.VISIBLE);
                    }
                    else if(vId == R.id.phone_text)
                    {
                         entity = new ContactEntity(2, 1
                                , getLabel(2, 1), null);
                        entity.attach(getActivity(), mPhoneField, true, mOnEntityClick,null,true).requestFocus();

                        mContactData.add(entity);
                        setVisibility(mContactContainer, View.VISIBLE);
                    }
                    else if(vId == R.id.fax_text)
                    {
                         entity = new ContactEntity(2, 4
                                , getLabel(2, 4), null);
                        entity.attach(getActivity(), mFaxField, true, mOnEntityClick,null,true).requestFocus();
                        mContactData.add(entity);
                        setVisibility(mContactContainer, View.VISIBLE);
                    }
                    else if(vId == R.id.email_text)
                    {
                        entity = new ContactEntity(5, 2
                                , getLabel(5, 2), null);
                        entity.attach(getActivity(), mEmailField, true, mOnEntityClick,null,true).requestFocus();
                        mContactData.add(entity);
                        setVisibility(mContactContainer, View.VISIBLE);
                    }
                    else if(vId == R.id.company_text)
                    {
                        entity = new OrganizationEntity(1, getLabel(4, 1),
                                null,null,null);
                        entity.attach(getActivity(), mOrgField, true, mOnEntityClick, null,true).requestFocus();
                        mContactData.add(entity);
                        setVisibility(mOrgContainer, View.VISIBLE);
                    }
                    else if(vId == R.id.web_text)
                    {
                        entity = new ContactEntity(7, 5
                                , getLabel(7, 5), null,null);
                        entity.attach(getActivity(), mWebField, true, mOnEntityClick, null,true).requestFocus();
                        mContactData.add(entity);
                        setVisibility(mOrgContainer, View.VISIBLE);
                    }
                    else if(vId == R.id.address_text)
                    {
                        entity = new AddressEntity(2, getLabel(3, 2),
                                null,null,null,null,null,null);
                        ((AddressEntity) entity).attach(getActivity(), mAddrField, true, mOnEntityClick, null,true,CardUtils.isAsiaLocale()).requestFocus();
                        mContactData.add(entity);
                        setVisibility(mOrgContainer, View.VISIBLE);
                    }
                    else if(vId == R.id.im_text)
                    {
                        entity = new ContactEntity(6, 6
                                , getLabel(6, 6), null,null);
                        entity.attach(getActivity(), mImField, true, mOnEntityClick, mOnSelect,true).requestFocus();
                        mContactData.add(entity);
                        setVisibility(mMoreContainer, View.VISIBLE);
                    }
                    else if(vId == R.id.sns_text)
                    {
                        entity = new SNSContactEntity(10, 14
                                , getLabel(10, 14), null);
                        
                        entity.attach(getActivity(), mSNSField, true, mOnEntityClick, mOnSelect,true).requestFocus();
                        mContactData.add(entity);
                        setVisibility(mMoreContainer, View.VISIBLE);
                    }
                    else if(vId == R.id.birthday_text)
                    {
                        // The new birthday entry is built with the old flag value, and the flag is
                        // set to true afterwards.
                        entity = new EventDayEntity(3
                                , getLabel(11, 3), null,mHasBirthday);
                        entity.attach(getActivity(), mEventDayField, true, mOnEntityClick, null,true).requestFocus();
                        mContactData.add(entity);
                        mHasBirthday = true;
                        setVisibility(mMoreContainer, View.VISIBLE);
                    }
                    else if(vId == R.id.anniversary_text)
                    {
                        entity = new EventDayEntity(1
                                , getLabel(11, 1), null,mHasBirthday);
                        entity.attach(getActivity(), mEventDayField, true, mOnEntityClick, null,true).requestFocus();
                        mContactData.add(entity);
                        
                        setVisibility(mMoreContainer, View.VISIBLE);
                    }
                    
                    else if(vId == R.id.nick_text)
                    {
                        
                        // The nickname is only revealed here. Its entity exists only when a type 9
                        // entry was loaded through setContactEntity.
                        mNicknameField.setVisibility(View.VISIBLE);
                        mNicknameField.requestFocus();
                        setVisibility(mMoreContainer, View.VISIBLE);
                    }
                }
            });
        }
    }
    
    /**
     * Only left mode reflects the flag in the tips text. Turning the flag off there also shows the
     * formatted hint and a toast. In the other mode the text stays fixed.
     */
    private void setUploadForCloudCheck(boolean cloudCheck){
        isUploadForCloudCheck = cloudCheck;
        if(mIsCloudCheckLeft)
        {
            
            if(isUploadForCloudCheck){
                mTvCloudCheckTips.setText(R.string.cc153_1);
            }else{
                mTvCloudCheckTips.setText(Html.fromHtml(getString(R.string.cc153_6)));
                Toast.makeText(getActivity(), R.string.cc153_8, Toast.LENGTH_SHORT).show();
            }
        }else
        {
            mTvCloudCheckTips.setText(R.string.cc153_11);
        }
    }
    
    /**
     * Rebuilds mItemsBound from every live entity and redraws the top image. An empty contact list
     * returns at once and leaves the old outlines in place.
     */
    protected void updateCompareItems()
    {
        if(mContactData.isEmpty()) return;
        if(mItemsBound == null ){
            mItemsBound = new ArrayList<int[]>();
        }else{
            mItemsBound.clear();
        }
        
        int [] bd;
        for(int i=0; i<mContactData.size();i++)
        {
            ContactEntity entity = mContactData.get(i);
            if(entity.isDeleted()) continue;
            // A single-bound entity adds its rectangle only if no equal rectangle is already
            // listed. Address and organisation entities without one use their own bound arrays.
            if((bd = entity.getTrimBound())!= null)
            {
                boolean add = true;
                for(int[] _bd : mItemsBound)
                {
                    if(CardUtils.isEqualArray(_bd, bd))
                    {
                        add=false;
                        break;
                    }
                }
                if(add)
                    mItemsBound.add(bd);
            }else
            {
                    if(entity.type == 3)
                    {
                        AddressEntity ae = (AddressEntity)entity;
                        
                        int[][] addTrimBount = ae.getAddTrimBound();
                        if(addTrimBount != null)
                        {
                            // Addresses contribute up to two rectangles. The second is added only
                            // when it differs from the first, so bounds [a, a] add a once.
                            bd = addTrimBount[0];
                            if(bd != null)
                                mItemsBound.add(bd);
                            
                            //如果调整过的链接与原始一样，就不需要再添加一个
                            if(!CardUtils.isEqualArray(addTrimBount[0], addTrimBount[1]) && addTrimBount[1] != null)
                                mItemsBound.add(addTrimBount[1]);
                        }
                        
                    }else if(entity.type == 4)
                    {
                        OrganizationEntity oe = (OrganizationEntity)entity;
                        
                        int[][] orgTrimBound = oe.getOrgTrimBound();
                        if(orgTrimBound != null)
                        {
                            // Organisation rows add each non-null rectangle of their three,
                            // without the duplicate check.
                            for(int j=0; j< 3; j++)
                            {
                                bd = orgTrimBound[j];
                                if(bd != null)
                                    mItemsBound.add(bd);
                            }
                        }
                    }
            }
        }
        
        // Outlines are drawn only while the front side is displayed.
        setTopImageBitmap(CardUtils.loadBitmap(mDisplayImg),isFront);
    }
    
    /**
     * Draws the bitmap on both image views, with outlines only when drawrects is true, and then
     * shows the whole-card view. A null bitmap, for example from a null path, hides the image and
     * the front/back buttons.
     */
    private void setTopImageBitmap(Bitmap bmp, boolean drawrects)
    {
        if(bmp!=null)
        {
            if(drawrects)
            {
                mTopImage.setBitmapWithDrawRects(bmp,mItemsBound,mMatrix);
                mTopScrollImage.setShowHightLight(true);
                mTopScrollImage.setBitmapWithDrawRects(bmp,mItemsBound,mMatrix);
                
            }else{
                mTopImage.setImageBitmap(bmp);
                mTopScrollImage.setShowHightLight(false);
                mTopScrollImage.setImageBitmap(bmp);
            }
            
            // On tablets the scrollable view is reset to a scale of 1.0 after each new bitmap.
            if(CardUtils.isTabletDevice(getActivity()))
               mTopScrollImage.zoomTo(1.0f);
            mTopScrollImage.setVisibility(View.GONE);
            mTopImage.setVisibility(View.VISIBLE);
            
        }
        else
        {
            mTopImage.setVisibility(View.GONE);
            mContainerCardImageOp.setVisibility(View.GONE);
        }
    }
    
    /**
     * Pushes the current birthday state to every event entry other than the birthday itself, so
     * their label options match.
     */
    private void changeEventLabel(){
        int size = mContactData.size();
        for(int i=0;i<size;i++){
            ContactEntity entity = mContactData.get(i);
            if(entity instanceof EventDayEntity && entity.subtype != 3)
             {
                 entity.changeEventLable(mHasBirthday);
             }
        }
    }
    
    /**
     * Stays true unless a dialog button is pressed. A dismissal by other means, such as back,
     * therefore restores the old label in onDismiss.
     */
    private boolean isBackDismiss = true;
    
    /**
     * Asks for a free-text label. Cancel, an empty entry or any other dismissal restores the
     * entity's previous subtype and label.
     */
    private void doCustomLabelDialog(final ContactEntity entity)
    {
        
        final EditText box = new EditText(getActivity());
        
        box.setBackgroundResource(R.drawable.global_edittext_bg);
        
        isBackDismiss = true;
        box.setInputType(InputType.TYPE_CLASS_TEXT);
        box.addTextChangedListener(new CustomLabelTextWatcher(80));
        final DialogHelper dialog = new DialogHelper.Builder(getActivity())
        .setTitle(R.string.custom_lable_dialg_title)   
        .setView(box)
      .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {  
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isBackDismiss = false;
                CCEUtils.hideSoftKeyBoard(getActivity(),box);
                dialog.dismiss();
                entity.changeLable(entity.subtype, entity.label);
            }
        }) 
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isBackDismiss = false;
                CCEUtils.hideSoftKeyBoard(getActivity(),box);
                // Trims the text, then strips newlines, tabs, colons and semicolons. For example,
                // " VIP:A " becomes "VIPA".
                String label = box.getText().toString().trim().replaceAll("\n|\t|:|;", "");
                if(!TextUtils.isEmpty(label))
                {
                    // A custom label is stored with type 0, the id that also triggers this dialog
                    // from the picker.
                    entity.changeLable(0, label);
                }
                else
                {
                    entity.changeLable(entity.subtype, entity.label);
                }
            }
        })
        .create();
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(isBackDismiss)
                    entity.changeLable(entity.subtype, entity.label);
            }
        });
        
        dialog.show();
        box.requestFocus();
        // Raises the keyboard 100 ms after the dialog shows. The one-shot timer cancels itself and
        // does nothing if the fragment is no longer attached.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {  
            @Override  
            public void run() {  
                timer.cancel();
                Activity activity = getActivity();
                if(activity == null) return;
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(  
                        Context.INPUT_METHOD_SERVICE);  
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }  
        }, 100);
        
    }
    
    /**
     * Calls setVisibility only when the value actually changes.
     */
    protected void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
    
    /**
     * Label text comes from CardUtils using this fragment's resources, so the fragment must be
     * attached.
     */
    protected String getLabel(int type, int subtype) {
        return CardUtils.getLabel(getResources(), type, subtype);
    }

    protected CardUtils.LabelSet getLabels(int entityType) {
        return CardUtils.getLabels(getResources(), entityType);
    }
    
    private boolean isCompanyTheme()
    {
        return true;
    }
    
    /**
     * The host implements this to follow touches on the form and keyboard visibility, where true
     * means hidden.
     */
    public interface onScreenTouchListener
    {
        public void onTouch(MotionEvent motionEvent);
        public void onKeyBoardState(boolean isHide);
    }
    
    /**
     * A plain holder for the image paths, note text and contact list returned by getSavedData.
     */
    public class SavedData
    {
        public String OriPath = null;
        public String TrimPath= null;
        public String OriBackPath;
        public String TrimBackPath;
        public String NoteData = null;
        public List<ContactEntity> mContactData = null;
        
        public SavedData(String ori,String trim,String ori_back,String trim_back,String note,List<ContactEntity> contactData)
        {
            OriPath = ori;
            TrimPath = trim;
            OriBackPath = ori_back;
            TrimBackPath = trim_back;
            NoteData = note;
            mContactData=  contactData;
        }
    }
    
}
