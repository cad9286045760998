/*
 * Reads a card's phone numbers or email addresses from the card content provider as labelled items
 * and turns a chosen one into a call, SMS or email intent. getContactItems builds the item array.
 * The array form of doContact acts at once on a single item or shows a pick list for several, then
 * calls the string form. The string form chooses the action by comparing contactType with three
 * button ids. Each action is tracked through GAUtil and logged through Logger before its intent
 * starts.
 */
package com.pelrofen.camcard.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import app.res.DialogHelper;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;

public class QuickContactUtil {

    /**
     * Implements CharSequence so an array can go straight into DialogHelper.setItems. The list
     * shows label, while value keeps the raw number or address for the action.
     */
    public static class QuickContactItem implements CharSequence{
        String label;
        String value;
        
        public QuickContactItem(String label, String value) {
            super();
            this.label = label;
            this.value = value;
        }
        
        /**
         * Lets the array form of doContact rewrite the displayed text in place; the value used for
         * the action is untouched.
         */
        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public char charAt(int arg0) {
            return label.charAt(arg0);
        }

        @Override
        public int length() {
            return label.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return label.subSequence(start, end);
        }

        @Override
        public String toString() {
            return label;
        }
        
        public String getValue(){
            return value;
        }
        
    }
    
    /**
     * contactType is compared with three view ids; any other value does nothing.
     */
    public static void doContact(final Context context, String requestData, int contactType) {
        if (contactType == R.id.popupCallImageButton) {
            GAUtil.trackEvent(context, "QuickContactUtil", "Click_on_card_image", "call", 0L);
            Logger.print(5041);
            Intent call = new Intent(Intent.ACTION_CALL, Uri
                    .parse("tel:" + requestData));
            // Placing a call needs the call permission; if starting ACTION_CALL throws, the same
            // tel: data is opened with ACTION_DIAL, which only fills the dialer. A second failure
            // is printed and swallowed.
            try {
                context.startActivity(call);
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    context.startActivity(new Intent(Intent.ACTION_DIAL, call.getData()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (contactType == R.id.popupSmsImageButton) {
            GAUtil.trackEvent(context, "QuickContactUtil", "Click_on_card_image", "sms", 0L);
            Logger.print(5042);
            // fromParts puts the number in the scheme-specific part of an smsto URI, and the
            // chooser lets the user pick the messaging app.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("smsto", requestData, null));

            context.startActivity(Intent.createChooser(sendIntent,
                    context.getString(R.string.card_category_sendsms_padding_str)));
        } else if (contactType == R.id.popupEmailImageButton) {
            GAUtil.trackEvent(context, "QuickContactUtil", "Click_on_card_image", "email", 0L);
            Logger.print(5043);
            // The address is appended to mailto: as given and offered through a chooser of mail
            // apps.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + requestData));

            context.startActivity(Intent.createChooser(sendIntent,
                    context.getString(R.string.card_category_sendmail_padding_str)));
        }
    }
    
    /**
     * An empty array does nothing, one item acts immediately, and two or more open a selection
     * list.
     */
    public static void doContact(final Context context, final QuickContactItem[] requestData, final int contactType) {
        if (requestData.length == 1) {
            String requestData1 = requestData[0].getValue();
            doContact(context, requestData1, contactType);
        } else if (requestData.length > 1) {
            // The phone-number title is the default, which also applies when contactType matches
            // none of the three buttons.
            int title = R.string.select_a_phone_number;
            
            if (contactType == R.id.popupCallImageButton || contactType == R.id.popupSmsImageButton) {
                title = R.string.select_a_phone_number;
                // For call and SMS each displayed label is rewritten through
                // CardUtils.extNumToEXT; this changes the caller's items, so the array shows the
                // rewritten text afterwards.
                for (int i=0; i<requestData.length; i++) {
                    requestData[i].setLabel(CardUtils.extNumToEXT(requestData[i].toString()));
                }
            } else if (contactType == R.id.popupEmailImageButton) {
                title = R.string.select_an_email;
            }
            
            // The items go straight into setItems because QuickContactItem is a CharSequence whose
            // text is its label.
            new DialogHelper.Builder(context)
                    .setTitle(title)
                    .setItems(requestData,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // which indexes the same array given to setItems, so it maps
                                    // back to the tapped item's value.
                                    String requestData1 = requestData[which].getValue();
                                    doContact(context, requestData1, contactType);
                                }

                            }).create().show();
        }
    }

	/**
	 * Same lookup with fax-type rows kept.
	 */
	public static QuickContactItem[] getContactItems(long id, Context context, int contentType) {
		return getContactItems(id, context, contentType, false);
	}
	
    /**
     * Returns null for a negative id, a null cursor or no matching rows; otherwise one item per
     * row, in cursor order.
     */
    public static QuickContactItem[] getContactItems(long id, Context context, int contentType, boolean excludeFax) {
        QuickContactItem[] contactNumbers = null;
        if (id < 0) {
            return null;
        }
        Uri queryUri = ContentUris.withAppendedId(
                CardContacts.CardContent.CONTENT_URI_PERSON, id);
        // Projection order fixes the column indexes read below: 0 is the subtype, 1 the number or
        // address, 2 the custom label text.
        Cursor c = context.getContentResolver()
                .query(queryUri, new String[] {
                        "data2",
                        "data1",
                        "data3" },
                        "content_mimetype = "
                                + contentType + (excludeFax ? " AND data2 not in (5,4,13)":""),
                        null, null);
        if (c != null) {
            int count = c.getCount();
            if (count < 1) {
                c.close();
                return null;
            }
            // Sized from getCount, and the loop visits every row, so each slot is filled.
            contactNumbers = new QuickContactItem[count];
            int idx = 0;
            Resources res = context.getResources();
            String phoneLabel;
            while (c.moveToNext()) {
                String phone = c.getString(1);
                
                String labelText = c.getString(2);
                int type = c.getInt(0);

                // subtype 0 means a custom label
                if (type == 0) {
                    phoneLabel = labelText;
                } else {
                    // Non-custom subtypes get their label from resources by content type and
                    // subtype.
                    phoneLabel = CardUtils.getLabel(res,
                            contentType, type);
                }
                // The shown text joins label and value while the value stays raw; for example
                // label "Work" and number "5550100" show "Work: 5550100" but dial "5550100".
                QuickContactItem item = new QuickContactItem(phoneLabel
                        + ": " + phone, phone);
                contactNumbers[idx++] = item;
            }
            c.close();
        }
        return contactNumbers;
    }
}
