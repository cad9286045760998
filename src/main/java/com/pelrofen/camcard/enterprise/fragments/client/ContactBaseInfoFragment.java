/*
 * Shows one business card's details as rows in three sections (contact, company, other) and hands
 * header data back to the host. The host sets an OnInfoCallback and calls loadDataFromVCardEntry
 * once the view exists. Each load clears the old rows, builds new ones through addInfoItem, hides
 * empty sections and passes the avatar, company list, position and merged title, department and
 * company strings to the callback. Each row keeps its raw text, or its company name, as a view
 * tag, and the shared click listeners read that tag to dial, text, pick an email mode, open a map,
 * open a website or open a company. The template email path runs SendEmailTask, which fetches the
 * newest note and its images before it starts a mail app.
 */
package com.pelrofen.camcard.enterprise.fragments.client;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import app.util.NoteShareUtils;

import eventlog.EventLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactBaseInfoFragment extends Fragment{

    /**
     * In each of the three section containers, the first two children are fixed. clearItems keeps
     * them, and a section counts as empty when it has no children beyond them.
     */
    private LinearLayout containerContact = null;
    private LinearLayout containerCompany = null;
    private LinearLayout containerOther = null;
    private View loadingView = null;

    /**
     * Holds the company name of every ORG row, in the order the rows were added. It is cleared at
     * the start of each load's organization pass. companyClickListener uses its size to choose
     * between opening a company directly and showing a chooser.
     */
    private List orgValues = new ArrayList();
    /**
     * Counts the rows added to each section since clearItems ran. A count of zero marks the next
     * row as the section's first, so it gets no divider.
     */
    private int contactItemCount = 0;
    private int companyItemCount = 0;
    private int otherItemCount = 0;
    private LayoutInflater inflater = null;
    /**
     * Both values are kept from the last load so that SendEmailTask and fillTemplate can use the
     * card's names and id later.
     */
    private VCardEntry vCardEntry = null;
    private String currentVcfId = null;

    /**
     * Only the four-argument overload changes this flag. The three-argument call reuses the last
     * value, which starts as true.
     */
    private boolean showExchangeInfo = true;
    /**
     * This is set in onActivityCreated and is only used by SendEmailTask.
     */
    private CCSAPI ccsApi = null;

    private ContactBaseInfoFragment.OnInfoCallback infoCallback = null;

    /**
     * setAvatar is called early in a load, with null when the card has no photo. The other three
     * methods are called together at the end.
     */
    public interface OnInfoCallback{
        void setAvatar(Bitmap avatar);
        void setCompanyList(ArrayList<String> companyList);
        void setBaseInfo(String display_name, String title, String department, String company);
        void setAddPosition(VCardEntry.TakeAddrData takeAddrData);
    }

    public void loadDataFromVCardEntry(VCardEntry vCardEntry, String vcf_id, boolean isMyCard, boolean showExchangeInfo){
        this.showExchangeInfo = showExchangeInfo;
        loadDataFromVCardEntry(vCardEntry, vcf_id, isMyCard);
    }

    /**
     * inflater and the three containers must already exist, so onCreate and onCreateView must have
     * run first. vCardEntry must not be null.
     */
    public void loadDataFromVCardEntry(VCardEntry vCardEntry, String vcf_id, boolean isMyCard){
        // Clearing first stops a reload from stacking rows on the old ones and restarts the
        // per-section counters at zero.
        clearItems();

        String company_str = "";
        String title_str = "";
        String department_str = "";
        ArrayList<String> companyList = new ArrayList<String>();

        currentVcfId = vcf_id;
        this.vCardEntry = vCardEntry;
        int pos = 0;

        String display_name = vCardEntry.getDisplayName();
        Bitmap avatarBitmap = null;
        List<VCardEntry.PhotoData> photoList = vCardEntry.getPhotoList();
        // Only the first photo is decoded. It is also stored under the avatar folder, named by
        // CCEUtils.getVcfId(vcf_id).
        if(photoList != null && photoList.size() > 0){
            avatarBitmap = BitmapFactory.decodeByteArray(photoList.get(0).photoBytes, 0, photoList.get(0).photoBytes.length);
            CardUtils.storeBitmap(Const.DIR_AVATAR+ CCEUtils.getVcfId(vcf_id), avatarBitmap);
        }

        if(infoCallback != null){
            infoCallback.setAvatar(avatarBitmap);
        }

        List<VCardEntry.PhoneData> phonList = vCardEntry.getPhoneList();

        List<VCardEntry.PhoneData> phones = new ArrayList<VCardEntry.PhoneData>();
        List<VCardEntry.PhoneData> faxs = new ArrayList<VCardEntry.PhoneData>();
        List<VCardEntry.PhoneData> mobiles = new ArrayList<VCardEntry.PhoneData>();

        // Empty numbers are skipped. Mobile types, and custom-typed numbers labelled "IPHONE" in
        // any case, go to mobiles. The three fax types go to faxs, and everything else goes to
        // phones.
        if (phonList != null) {
            for (VCardEntry.PhoneData phoneData : phonList) {
                if (!TextUtils.isEmpty(phoneData.data)) {
                    if (phoneData.type == Phone.TYPE_MOBILE || phoneData.type == Phone.TYPE_WORK_MOBILE
                            || ((phoneData.type == Phone.TYPE_CUSTOM) && "IPHONE"
                                    .equalsIgnoreCase(phoneData.label))) {
                        mobiles.add(phoneData);
                    } else if (phoneData.type == Phone.TYPE_FAX_HOME
                            || phoneData.type == Phone.TYPE_FAX_WORK
                            || phoneData.type == Phone.TYPE_OTHER_FAX) {
                        faxs.add(phoneData);
                    } else {
                        phones.add(phoneData);
                    }

                }
            }
            // Rows are added as all mobiles, then all other phones, then all faxes, whatever the
            // card's own order. Only mobile rows get the SMS action.
            for (VCardEntry.PhoneData phoneData : mobiles) {
                // Every row here uses ItemType.Mobile, so its text is shown through extNumToEXT.
                // The divider is drawn for every row but the section's first; for example, two
                // mobiles and one email give dividers false, true, true.
                addInfoItem(containerContact, R.drawable.ic_cv_mobile, phoneData.data, null, ItemType.Mobile,
                        phoneClickListener, smsClickListener, contactItemCount != 0);
                contactItemCount++;
            }
            for (VCardEntry.PhoneData phoneData : phones) {
                addInfoItem(containerContact, R.drawable.ic_cv_tel, phoneData.data, null, ItemType.Mobile,
                        phoneClickListener, null, contactItemCount != 0);
                contactItemCount++;
            }
            for (VCardEntry.PhoneData phoneData : faxs) {
                addInfoItem(containerContact, R.drawable.ic_cv_fax, phoneData.data, null, ItemType.Mobile,
                        phoneClickListener, null, contactItemCount != 0);
                contactItemCount++;
            }
        }

        // Email rows go to the same contact section, after the phone rows, and continue its
        // divider count.
        List<VCardEntry.EmailData> emailList = vCardEntry.getEmailList();
        if(emailList != null){
            for (VCardEntry.EmailData emailData : emailList) {
                if (!TextUtils.isEmpty(emailData.data)) {
                    addInfoItem(containerContact, R.drawable.ic_cv_email, emailData.data, null, ItemType.Email,
                            emailClickListener, null, contactItemCount != 0);
                    contactItemCount++;
                }
            }
        }

        List<VCardEntry.OrganizationData> orgList = vCardEntry.getOrganizationList();
        orgValues.clear();
        if (orgList != null) {
            // Each organization entry feeds two things: a company-section row, and the merged
            // title, company and department strings sent to the callback.
            for (VCardEntry.OrganizationData organizationData : orgList) {
                if(!TextUtils.isEmpty(organizationData.companyName)){
                    companyList.add(organizationData.companyName);
                }
                // The row's text joins company, department and title with newlines, skipping empty
                // parts. For example, company "C", no department and title "T" give "C\nT".
                if (!TextUtils.isEmpty(organizationData.toString())) {
                    StringBuffer buffer = new StringBuffer();
                    if (!TextUtils.isEmpty(organizationData.companyName)) {
                        buffer.append(organizationData.companyName);
                    }
                    if (!TextUtils.isEmpty(organizationData.departmentName)) {
                        if(buffer.length() > 0){
                            buffer.append("\n");
                        }
                        buffer.append(organizationData.departmentName);
                    }
                    if (!TextUtils.isEmpty(organizationData.titleName)) {
                        if (buffer.length() > 0) {
                            buffer.append("\n");
                        }
                        buffer.append(organizationData.titleName);
                    }
                    // Only the first ORG row shows the company icon. Later ones pass -1, which
                    // hides the icon. Both the row and its action icon use companyClickListener,
                    // and ORG rows never get a divider.
                    addInfoItem(containerCompany, companyItemCount == 0 ? R.drawable.ic_cv_company
                            : -1, buffer.toString(), organizationData.companyName, ItemType.ORG, companyClickListener, companyClickListener, false);
                    companyItemCount++;
                }

                boolean is_primary = organizationData.isPrimary;
                String title_org = organizationData.titleName;
                String company_org = organizationData.companyName;
                String department_org = organizationData.departmentName;

                // A primary entry's value goes in front of what has been gathered, and any other
                // entry's value goes after it. For example, non-primary title "A", then primary
                // "B", then non-primary "C" give "A", then "B,A", then "B,A,C". The same rule
                // applies to company and department.
                if(!TextUtils.isEmpty(title_org)){
                    if(!TextUtils.isEmpty(title_str)){
                        if(is_primary){
                            title_org = title_org + "," + title_str;
                        }else{
                            title_org = title_str + "," + title_org;
                        }
                    }
                    title_str = title_org;
                }
                if(!TextUtils.isEmpty(company_org)){
                    if(!TextUtils.isEmpty(company_str)){
                        if(is_primary){
                            company_org = company_org + "," + company_str;
                        }else{
                            company_org = company_str + "," + company_org;
                        }
                    }
                    company_str = company_org;
                }
                if(!TextUtils.isEmpty(department_org)){
                    if(!TextUtils.isEmpty(department_str)){
                        if(is_primary){
                            department_org = department_org + "," + department_str;
                        }else{
                            department_org = department_str + "," + department_org;
                        }
                    }
                    department_str = department_org;
                }

            }
        }

        List websiteList =vCardEntry.getWebsiteList();
        if(websiteList != null)
        {
            // Website rows follow the ORG rows in the company section. Because ORG rows raise
            // companyItemCount, the first website after any organization still gets a divider.
            for(pos=0; pos<websiteList.size(); pos++)
            {
                VCardEntry.WebSiteData webSiteAdd =(VCardEntry.WebSiteData)websiteList.get(pos) ; 
                if(!TextUtils.isEmpty(webSiteAdd.data))
                {
                    String webSiteStr = webSiteAdd.data;
                    addInfoItem(containerCompany, R.drawable.ic_cv_website, webSiteStr, null, ItemType.Web, websiteClickListener, null, companyItemCount != 0);
                    companyItemCount++;
                }
            }
        }

        List<VCardEntry.PostalData> uriList = vCardEntry.getPostalList();
        if (uriList != null) {
            String text = "";
            for (VCardEntry.PostalData uriData : uriList) {
                // Asian field order is used when CardUtils.isAsiaAddress says so, and Western
                // order otherwise. Every postal entry gets a row, with no emptiness check on the
                // trimmed text.
                if (CardUtils.isAsiaAddress(uriData.country, uriData.region, uriData.localty, uriData.street, uriData.extendedAddress)) {
                    text = uriData.getFormattedAddressAsianOrder(VCardConfig.VCARD_TYPE_DEFAULT);
                } else {
                    text = uriData.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT);
                }
                text = text.trim();
                addInfoItem(containerCompany, R.drawable.ic_cv_location, text, null, ItemType.Map, addressClickListener, null, companyItemCount != 0);
                companyItemCount++;
            }
        }
        List<VCardEntry.SnsData> snsList = vCardEntry.getSnsList();
        if(snsList != null){
            for (VCardEntry.SnsData snsData : snsList) {
                if(!TextUtils.isEmpty(snsData.data)){
                    // The SNS label falls back to a type label when the card has none, and the row
                    // reads "data(label)", for example "abc(label)". These rows have no click
                    // listeners and only offer copy on long press.
                    String lable = snsData.label;
                    if(TextUtils.isEmpty(lable)){
                        lable = getTypeLabel(10, snsData.type);
                    }
                    lable = snsData.data+"("+lable+")";
                    addInfoItem(containerOther, R.drawable.ic_cv_sns, lable, null, ItemType.Null, null, null, otherItemCount != 0);
                    otherItemCount++;
                }
            }
        }

        List<VCardEntry.ImData> imList = vCardEntry.getImList();
        if(imList != null){
            for (VCardEntry.ImData imData : imList) {
                if(!TextUtils.isEmpty(imData.data)){
                    // For IM rows, the custom protocol name is the label when present, and
                    // otherwise a label derived from the protocol code. The text has the same
                    // "data(label)" form.
                    String lable = imData.customProtocol;
                    if(TextUtils.isEmpty(lable)){
                        lable = getTypeLabel(6, imData.protocol);
                    }
                    lable = imData.data+"("+lable+")";
                    addInfoItem(containerOther, R.drawable.ic_cv_im, lable, null, ItemType.Null, null, null, otherItemCount != 0);
                    otherItemCount++;
                }
            }
        }
        List<VCardEntry.EventData> anniversaryList = vCardEntry.getAnniversaryList();
        if(anniversaryList != null){
            for (VCardEntry.EventData anniData : anniversaryList) {
				if(!TextUtils.isEmpty(anniData.data)){
				    // Birthday rows show the bare date with their own icon. Other events use the
				    // "data(label)" form, with a type label when the card gives none.
				    if(anniData.type == 3){//birthday
                        addInfoItem(containerOther, R.drawable.ic_cv_birthday, anniData.data, null, ItemType.Null, null, null, otherItemCount != 0);
                        otherItemCount++;
                    }else{
                        String lable = anniData.label;
                        if(TextUtils.isEmpty(lable)){
                            lable = getTypeLabel(11, anniData.type);
                        }
                        lable = anniData.data+"("+lable+")";
                        addInfoItem(containerOther, R.drawable.ic_cv_event, lable, null, ItemType.Null, null, null, otherItemCount != 0);
                        otherItemCount++;
                    }
				}
            }
        }
		List<VCardEntry.NickNameData> nickList = vCardEntry.getNickNames();
        if(nickList != null){
            for (VCardEntry.NickNameData nickNameData : nickList) {
                if (!TextUtils.isEmpty(nickNameData.nickName)) {
                    addInfoItem(containerOther, R.drawable.ic_cv_nickname, nickNameData.nickName, null, ItemType.Null, null, null, otherItemCount != 0);
                    otherItemCount++;
                }
            }
        }
        if(showExchangeInfo){
            // The exchange date falls back to the card's creation time, formatted as yyyy-MM-dd,
            // and is suffixed with a localized label. The note row follows it and is only added
            // when the note is not empty.
            String etimeStr = vCardEntry.getExchangeDate();
            if (TextUtils.isEmpty(etimeStr)) {
                long etime = vCardEntry.getTimeCreate();
                etimeStr = CCEUtils.getFormatTime(etime, "yyyy-MM-dd");
            }
            etimeStr = etimeStr + "(" + getString(R.string.c_exchange_time) + ")";
            addInfoItem(containerOther, R.drawable.ic_exchange_time, etimeStr, null, ItemType.Null, null, null, otherItemCount != 0);
            otherItemCount++;
            if (!TextUtils.isEmpty(vCardEntry.getNote2())) {
                String noteStr = vCardEntry.getNote2();
                addInfoItem(containerOther, R.drawable.ic_cv_memo, noteStr, null
                        , ItemType.Null, null, null
                        , otherItemCount != 0);
                otherItemCount++;
            }
        }

        // A section is shown only when at least one row was added after its two fixed children.
        if (containerContact.getChildCount() > 2) {
            containerContact.setVisibility(View.VISIBLE);
        } else {
            containerContact.setVisibility(View.GONE);
        }

        if (containerCompany.getChildCount() > 2) {
            containerCompany.setVisibility(View.VISIBLE);
        } else {
            containerCompany.setVisibility(View.GONE);
        }

        if (containerOther.getChildCount() > 2) {
            containerOther.setVisibility(View.VISIBLE);
        } else {
            containerOther.setVisibility(View.GONE);
        }

        VCardEntry.TakeAddrData taketAddrData = vCardEntry.getTakeAddrData();
        // All three callbacks run after every row is built, so the host receives the fully merged
        // strings.
        if(infoCallback != null){
            infoCallback.setAddPosition(taketAddrData);
            infoCallback.setCompanyList(companyList);
            infoCallback.setBaseInfo(display_name, title_str, department_str, company_str);
        }

        // The loading view is hidden at the end of a load and is not shown again anywhere here.
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Mobile rows get number formatting and the SMS icon on their action, and ORG rows get their
     * own layout and are tagged with the company name. Every other type is tagged with its text.
     */
    private enum ItemType{
        Null, SMS, Email, Map, ORG, Web, Mobile
    }

    /**
     * Inflates one row and adds it to the container. A negative resId hides the icon. line shows
     * the divider above the row. onClickListener handles a tap on the row, and actionClickListener a
     * tap on the action icon, if given.
     */
    private void addInfoItem(LinearLayout container, int resId, final String text, final String company, ItemType type,
                             View.OnClickListener onClickListener, View.OnClickListener actionClickListener, boolean line) {

        View item = inflater.inflate(type==ItemType.ORG ? R.layout.client_info_item_org : R.layout.client_info_item, null);
        TextView tv = (TextView) item.findViewById(R.id.tv_client_info_data);
        if(type == ItemType.Mobile){
            // Only the shown text is formatted. The tag below keeps the raw text, so dialing and
            // SMS get the original string.
            tv.setText(CardUtils.extNumToEXT(text));
        }else{
            tv.setText(text);
        }
        ImageView imageView = null;
        if (resId < 0) {
            imageView = (ImageView) item.findViewById(R.id.img_title);
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView = (ImageView) item.findViewById(R.id.img_title);
            imageView.setImageResource(resId);
        }
        tv.setTag(text);
        // A row without a listener is neither clickable nor highlighted when pressed, because its
        // background is transparent.
        item.setClickable(onClickListener == null ? false : true);
        View containerView = item.findViewById(R.id.client_info_item_container);
        containerView.setBackgroundResource(onClickListener == null
                ? R.color.color_transparent : R.drawable.press_gray_selector);
        // ORG rows are tagged with the company name, which may be null when the entry has none.
        // This is the only place orgValues grows.
        if(type == ItemType.ORG){
            item.setTag(company);
            orgValues.add(company);
        }else{
            item.setTag(text);
        }

        if (onClickListener != null) {
            item.setOnClickListener(onClickListener);
        }

        // Every row, clickable or not, offers a copy of its full display text on long press. For
        // ORG rows that is the joined text, not just the company.
        item.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(getActivity());
                builder.setTitle(text);
                String[] arrayStr = {getActivity().getString(R.string.c_copy)};
                builder.setItems(arrayStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // This is the older android.text.ClipboardManager, whose setText
                            // copies plain text. The success toast appears only when the service
                            // was found.
                            ClipboardManager clipboard =
                                    (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            if(clipboard != null){
                                clipboard.setText(text);
                                Toast.makeText(getActivity(),
                                        R.string.c_msg_copy_sucess, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                });
                builder.create().show();
                return true;
            }
        });

        if(line){
            item.findViewById(R.id.single_line).setVisibility(View.VISIBLE);
        }else{
            item.findViewById(R.id.single_line).setVisibility(View.GONE);
        }

        // The action icon's visibility is only changed when a listener is given; otherwise it
        // stays as the layout sets it.
        ImageView img = (ImageView) item.findViewById(R.id.actionTextView);
        if(actionClickListener != null){
            img.setClickable(true);
            img.setOnClickListener(actionClickListener);
            img.setVisibility(View.VISIBLE);

            View v = item.findViewById(R.id.vertical_line);
            if(v != null)
                v.setVisibility(View.VISIBLE);
            if(type == ItemType.SMS || type == ItemType.Mobile){
                img.setTag(text);
                img.setImageResource(R.drawable.ic_sms_blue_corp);
            }else if(type == ItemType.ORG){
                // An ORG action icon gets the info drawable and the company tag only when the
                // company name contains Chinese characters. Otherwise its drawable is cleared,
                // though the listener stays attached.
                if(CardUtils.hasChineseCharacter(company)){
                    img.setTag(company);
                    img.setImageResource(R.drawable.ic_info);
                }else{
                    img.setImageDrawable(null);
                }
            }else{
                img.setTag(text);
            }
        }

        container.addView(item);
    }

    private View.OnClickListener phoneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The listeners below all read the raw string that addInfoItem stored as the tag on
            // the tapped view.
            String phonenum = (String) v.getTag();
            dialNumber(phonenum);
        }
    };

    private View.OnClickListener smsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String sms = (String) v.getTag();
            sendSms(sms);
        }
    };

    private View.OnClickListener emailClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            String email = (String)v.getTag();
            showEmailChoice(email);
        }
    };

    private View.OnClickListener companyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            LogAgent.action("CCB_ViewCardDetail", "click_company_info", null);
            CardUtils.debug("ContactBaseInfoFragment", "v.getTag()=" + v.getTag());

            // With zero or one ORG row, the tapped view's tag is opened. With two or more, a
            // chooser lists every company from orgValues, whichever row was tapped.
            final String[] companyStrs = (String[]) orgValues.toArray(new String[0]);
            if(companyStrs == null || companyStrs.length <= 1){
                openCompany((String) v.getTag());
            }else{
                DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(getActivity());
                builder.setItems(companyStrs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openCompany(companyStrs[which]);
                    }
                }).show();
            }
        }
    };

    private View.OnClickListener websiteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String weburl = (String) view.getTag();
            openWebsite(weburl);
            CardUtils.debug("ContactBaseInfoFragment", "website_item v.getTag " + weburl);
        }
    };

    private View.OnClickListener addressClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String address = (String) view.getTag();
            openAddress(address);
        }
    };

    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
     */
    private void dialNumber(String phone)
    {
        JSONObject obj = LogAgent.json().add("type", "mobile").get();
        LogAgent.action("CCB_ViewCardDetail", "click_contact_info", obj);
        EventLogger.print(5030);
        Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
        CCEUtils.startActivityIntent(ContactBaseInfoFragment.this, phoneIntent);
    }
    
    private void showEmailChoice(String email) {
        JSONObject obj = LogAgent.json().add("type", "email").get();
        LogAgent.action("CCB_ViewCardDetail", "click_contact_info", obj);
        // EmailChoiceListener relies on this order: index 0 starts the template email and index 1
        // a plain email.
        String[] items = new String[] {
                getString(R.string.c_template_email),
                getString(R.string.c_normal_email)
        };
        DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(getActivity());
        builder.setItems(items, new EmailChoiceListener(this, email))
               .create().show();
    }

    /**
     * As an inner class, this task uses the fragment's ccsApi, currentVcfId, vCardEntry and
     * activity. loadNoteText runs on a worker thread and sets imgs; sendEmail then runs on the
     * main thread, dismisses the progress dialog and builds the mail intent. Build it on the main
     * thread while the fragment is attached, since the constructor creates a dialog from
     * getActivity().
     */
    class SendEmailTask extends AsyncTask {

        private ProgressDialogCompat progressDialog = null;
        private String email = "";
        private String[] imgs = null;

        public SendEmailTask(String email){
            progressDialog = new ProgressDialogCompat(getActivity());
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadNoteText((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            sendEmail((String) result);
        }

        /**
         * Returns the newest note's text, or its record type label when the text is empty. It
         * returns "" when the template lacks [Note], when there is no note, or when the API throws
         * BaseException.
         */
        protected String loadNoteText(String... params){
            String msg = FileUtil.readFileString(Const.DIR_EMAIL_TEMPLATE + "emailtemplate.dat");
            if(TextUtils.isEmpty(msg)){
                msg = getString(R.string.c_note_template);
            }

            if(msg.indexOf("[Note]") != -1){
                try {
                    List<NoteInfo> noteList = ccsApi.queryNoteListV1(currentVcfId, -1, 1);
                    if(noteList.size() > 0){
                        NoteInfo note = noteList.get(0);
                        if(TextUtils.isEmpty(note.getInfo())){
                            msg = NoteShareUtils.getRecordType(getResources(), note.type);
                        }else{
                            msg = note.getInfo();
                        }
                        String[] url = note.url;
                        if(url != null){
                            List<String> names = new ArrayList<String>();
                            // Both target paths must resolve inside their folders, or the name is
                            // skipped; a name such as "../x" is dropped. A missing local copy is
                            // downloaded into the note folder, and a failed download deletes the
                            // partial file. An existing copy is then decrypted into the temp
                            // folder that the email attaches from.
                            for(String pictureName50 : url){
                                File destFile = new File(Const.DIR_NOTE_IMAGE + pictureName50);
                                File imgFile = new File(Const.CARD_TMP_FOLDER + pictureName50);
                                if (!isInFolder(Const.DIR_NOTE_IMAGE, destFile)
                                        || !isInFolder(Const.CARD_TMP_FOLDER, imgFile)) {
                                    continue;
                                }
                                names.add(pictureName50);
                                if (!destFile.exists()) {
                                    try {
                                        ISEncryptFile.FileOutputStream out = new ISEncryptFile.FileOutputStream(destFile);
                                        ccsApi.downloadNoteImage(pictureName50, out, "ori");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        destFile.delete();
                                    }
                                }

                                if (destFile.exists()) {
                                    CardUtils.DecryptFileToFile(destFile.getAbsolutePath(), imgFile.getAbsolutePath());
                                }
                            }
                            imgs = names.toArray(new String[0]);
                        }
                        return msg;
                    }else{
                        return "";
                    }
                } catch (BaseException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        protected void sendEmail(String msg){
            if(progressDialog != null)
                progressDialog.dismiss();
            // noteText must be set before fillTemplate runs, because it fills the [Note]
            // placeholder.
            noteText = msg;
            String template = FileUtil.readFileString(Const.DIR_EMAIL_TEMPLATE + "emailtemplate.dat");
            if(TextUtils.isEmpty(template)){
                template = getString(R.string.c_note_template);
            }

            String subject = "";
            String content = "";
            // The template is JSON with "subject" and "content" keys. A parse failure leaves both
            // empty, so the mail still opens with only the signature.
            try {
                JSONObject jObj = new JSONObject(template);
                subject = jObj.optString("subject", "");
                content = jObj.optString("content", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String sign = getString(R.string.c_template_email_suffix);

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // With images, the intent becomes ACTION_SEND_MULTIPLE with image streams and the
            // recipient in EXTRA_EMAIL. Without them, it is ACTION_SENDTO with a mailto: URI.
            if(imgs != null){
                ArrayList<Uri> imgUris = new ArrayList<Uri>();
                for(String img : imgs){
                    imgUris.add(Uri.fromFile(new File(Const.CARD_TMP_FOLDER + img)));
                }
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imgUris);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            }else{
                intent.setData(Uri.parse("mailto:" + email));
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, fillTemplate(subject));
            intent.putExtra(Intent.EXTRA_TEXT, fillTemplate(content) + "\n\n" + sign);

            CCEUtils.startActivityIntent(ContactBaseInfoFragment.this,
                    intent,
                    getString(R.string.card_category_sendmail_padding_str));
        }

    }

    private String getTypeLabel(int kind, int type){
        return CardUtils.getLabel(getResources(),kind, type);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops base "/a/b"
     * from matching "/a/bc/x". For example, "/a/b/../x.jpg" becomes "/a/x.jpg", which does not
     * start with "/a/b/", so the result is false. An empty base means the current directory, and
     * an IOException gives false.
     */
    private static boolean isInFolder(String base, File file) {
        try {
            String basePath = new File(TextUtils.isEmpty(base) ? "." : base).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private String noteText = "";
    /**
     * Every occurrence of [Last Name], [First Name], [Name] and [Note] is replaced, with missing
     * values becoming "". quoteReplacement keeps any "$" or "\" in a value literal. For example,
     * "Dear [First Name]" with given name "Sam" gives "Dear Sam".
     */
    private String fillTemplate(String template){
        String name = TextUtils.isEmpty(vCardEntry.getFamilyName()) ? "" : vCardEntry.getFamilyName();
        template = template.replaceAll("\\[Last Name\\]", Matcher.quoteReplacement(name));

        name = TextUtils.isEmpty(vCardEntry.getGivenName()) ? "" : vCardEntry.getGivenName();
        template = template.replaceAll("\\[First Name\\]", Matcher.quoteReplacement(name));

        name = TextUtils.isEmpty(vCardEntry.getDisplayName()) ? "" : vCardEntry.getDisplayName();
        template = template.replaceAll("\\[Name\\]", Matcher.quoteReplacement(name));
        name = TextUtils.isEmpty(noteText) ? "" : noteText;
        template = template.replaceAll("\\[Note\\]", Matcher.quoteReplacement(name));
        return template;
    }

    private void openAddress(String address) {
        LogAgent.action("CCB_ViewCardDetail", "click_company_address", null);
        EventLogger.print(5034);
        CCEUtils.showAddressView(getActivity(), address, null, null);
    }

    private void clearItems() {
        // Only rows after the two fixed children are removed. orgValues is not touched here; it is
        // cleared later in the load.
        if (containerContact.getChildCount() > 2) {
            containerContact.removeViews(2, containerContact.getChildCount() - 2);
        }

        if (containerCompany.getChildCount() > 2) {
            containerCompany.removeViews(2, containerCompany.getChildCount() - 2);
        }

        if (containerOther.getChildCount() > 2) {
            containerOther.removeViews(2, containerOther.getChildCount() - 2);
        }

        contactItemCount = 0;
        companyItemCount = 0;
        otherItemCount = 0;
    }

    private void openCompany(final String company) {
        // Null or empty names, such as ORG rows without a company, are ignored.
        if (!TextUtils.isEmpty(company)) {
            CCEUtils.goToOneCompany(getActivity(), company);
        }
    }

    private void sendSms(final String phone) {
        EventLogger.print(5031);
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
        Log.d("CCEUtils", "defaultSmsPackageName=" + defaultSmsPackageName);
        // The smsto URI opens a message to the number. When a default SMS package is reported, the
        // intent is limited to that app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null));
        if (defaultSmsPackageName != null) {
            intent.setPackage(defaultSmsPackageName);
        }
        CCEUtils.startActivityIntent(ContactBaseInfoFragment.this,
                intent,
                getString(R.string.card_category_sendsms_padding_str));
    }

    private void openWebsite(String website) {
        EventLogger.print(5033);
        if (TextUtils.isEmpty(website))
            return;
        if (website.length() > 2) {
            while (website.startsWith("/")) {
                website = website.substring(1, website.length());
            }
        }
        if (!website.contains("http://") && !website.contains("https://")) {
            website = "http://" + website;
        }
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
        CCEUtils.startActivityIntent(ContactBaseInfoFragment.this, webIntent);
    }

    /** *************** LIFECYCLE BEGIN ******************** */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // SendEmailTask depends on this API object, so the template email can only run after this
        // point.
        ccsApi = MainApplication.getCCSApi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addInfoItem inflates rows with this inflater, not the one passed to onCreateView.
        inflater = LayoutInflater.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.contact_baseinfo_fragment,
                null);
        // The load method uses these containers, so it must not be called before this has run.
        containerContact = (LinearLayout) layout.findViewById(R.id.container_contact);
        containerCompany = (LinearLayout) layout.findViewById(R.id.container_company);
        containerOther = (LinearLayout) layout.findViewById(R.id.container_other);
        loadingView = layout.findViewById(R.id.container_loading);
        return layout;
    }

    public void setOnInfoCallback(ContactBaseInfoFragment.OnInfoCallback onInfoCallback){
        // A load made before this is set skips every callback.
        this.infoCallback = onInfoCallback;
    }

}
