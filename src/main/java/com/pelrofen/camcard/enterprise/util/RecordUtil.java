/*
 * Helpers for follow-up records: copying note images together with thumbnails, mapping a record
 * type string to a label and an icon, and composing a plain-text email from a NoteInfo. copyImage
 * calls createThumb for each pair it copies, and getFormatEmailText falls back to getRecordType
 * when the note has no body text. The email's signature is read from the user's default card
 * through the card content provider. No state is kept between calls.
 */
package com.pelrofen.camcard.enterprise.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.scanner.ScannerEngine;
import app.net.UrlEncoder;

import java.io.File;
import java.util.ArrayList;

public class RecordUtil {
    
    /**
     * 
     * @param imgs_old
     * @param imgs_new
     * @return 带分号的字符串
     */
    public static String copyImage(final ArrayList<String> imgs_old, final ArrayList<String> imgs_new){
        
        // Only the first min(old, new) pairs are handled: with 3 old paths and 2 new names the
        // third old file is ignored and the result is "x.jpg;y.jpg"; empty lists give an empty
        // result.
        int len;
        if(imgs_old.size() > imgs_new.size()){
            len = imgs_new.size();
        }else{
            len = imgs_old.size();
        }
        StringBuilder srcBuilder = new StringBuilder();
        boolean isFirst = true;
        String imgName;
        String bigImagePath;
        String imageThumbPath;
        for (int i = 0; i < len; i++) {
            if(isFirst){
                isFirst = false;
            }else{
                srcBuilder.append(";");
            }
            imgName = imgs_new.get(i);
            srcBuilder.append(imgName);
            
            // The new name is used as the file name in both the image and thumbnail directories;
            // the old path serves only as the copy source.
            bigImagePath = Const.DIR_NOTE_IMAGE + imgName;
            imageThumbPath = Const.DIR_NOTE_IMAGE_THUMB + imgName;
            CardUtils.copyFile(imgs_old.get(i), bigImagePath);
            
            createThumb(imgs_old.get(i), imageThumbPath);
        }
        return srcBuilder.toString();
    }
    
    //create thumb file for image
    public static void createThumb(String imageFilePath, String imageThumbPath) {
        
        // inJustDecodeBounds fills only outWidth and outHeight without loading pixels, so the
        // scale is cheap to compute.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imageFilePath, opt);
        // Calculate the scale.
        float scale = 320.0F / (float) Math.max(opt.outWidth, opt.outHeight);

        // The scale fits the longer side to 320 pixels: 1280x960 gives 0.25 and is scaled down,
        // while 300x200 gives 1.6 and is copied as is, so thumbnails are never enlarged.
        if (scale < 1) {
            try {
                // The scaled image goes to a temporary file, is copied to the thumbnail path, and
                // the temporary file is then deleted.
                String tmp = Const.DIR_TMP + ".tmp";
                ScannerEngine.scaleImage(imageFilePath, tmp, scale, 0, 80);
                CardUtils.copyFile(tmp, imageThumbPath);
                File thumbFile = new File(tmp);
                thumbFile.delete();
            } catch (UnsatisfiedLinkError e) {
                // If the native scaler cannot be linked, the full image is copied instead so the
                // thumbnail file still exists.
                e.printStackTrace();
                CardUtils.copyFile(imageFilePath, imageThumbPath);
            }
        } else {
            CardUtils.copyFile(imageFilePath, imageThumbPath);
        }
    }

    
    /**
     * 得到跟进记录类型名称
     * @param res
     * @param type
     * @return
     */
    public static String getRecordType(Resources res, String type) {
        // A null or unknown type falls back to the "visit_to" label; keep these keys in step with
        // getTypeResource.
        int resId = R.string.c_record_type_visit_other;
        if (TextUtils.equals(type, "visit_to")) {
            resId = R.string.c_record_type_visit_other;
        } else if (TextUtils.equals(type, "to_visit")) {
            resId = R.string.c_record_type_visit_me;
        } else if (TextUtils.equals(type, "conference_call")) {
            resId = R.string.c_record_type_phone;
        } else if (TextUtils.equals(type, "email")) {
            resId = R.string.c_record_type_email;
        } else if (TextUtils.equals(type, "other")) {
            resId = R.string.c_record_type_other;
        }
        return res.getString(resId);
    }
    
    /**
     * 得到跟进记录类型图标
     * @param type
     * @return
     */
    public static int getTypeResource(final String type) {
        // A null or unknown type falls back to the "visit_to" icon.
        int resId = R.drawable.ic_type_visit_out;
        if (TextUtils.equals(type, "visit_to")) {
            resId = R.drawable.ic_type_visit_out;
        } else if (TextUtils.equals(type, "to_visit")) {
            resId = R.drawable.ic_type_visit_in;
        } else if (TextUtils.equals(type, "conference_call")) {
            resId = R.drawable.ic_type_call;
        } else if (TextUtils.equals(type, "email")) {
            resId = R.drawable.ic_type_email;
        } else if (TextUtils.equals(type, "other")) {
            resId = R.drawable.ic_type_more;
        }
        return resId;
    }
    
    /**
     * 获得跟进的格式化邮件文字
     * @param info
     * @param context
     * @return
     */
    public static String getFormatEmailText(final NoteInfo info, final Context context){
        
        StringBuilder builder = new StringBuilder();
        Resources res = context.getResources();
        /** 邮件时间 ：yyyy-MM-dd HH:mm:ss */
        builder.append(res.getString(R.string.c_report_sup_format_email_time)
                + CCEUtils.getFormatTime(info.create_time, "yyyy-MM-dd HH:mm:ss"));
        builder.append("\n");
        /** 客户信息 */
        builder.append(res.getString(R.string.c_report_sup_format_email_client) 
                + (TextUtils.isEmpty(info.name) ? "" : info.name)                
                + (TextUtils.isEmpty(info.title) ? "" : " (" + info.title + ")")
                + (TextUtils.isEmpty(info.company) ? "" : " " + info.company)
                );
        // The client line above skips empty parts: name A, empty title and company B give "A B"; a
        // non-empty title adds " (title)" after the name.
        builder.append("\n");
        
        if (!TextUtils.isEmpty(info.position)) {
            /** 拜访地址 ：  */
            builder.append(res.getString(R.string.c_report_sup_format_email_address) + info.position);
            // 拼一个地图链接
            String url = "";
            // The locale check picks which of two map services the link points to; the coordinates
            // and, for the first service, the position text are URL-encoded as UTF-8.
            if (CCEUtils.getCountryLocale(context)) {
                url = "http://api.map.baidu.com/marker?location=" + UrlEncoder.encodeUTF8(CCEUtils.getLatLng(info.lnglat)) 
                        + "&title=" + UrlEncoder.encodeUTF8(info.position) + "&output=html";
            } else {
                url = "http://maps.google.com/maps?q=" + UrlEncoder.encodeUTF8(CCEUtils.getLatLng(info.lnglat));
            }
            builder.append("  " + url);
            builder.append("\n");
        }
        /** 跟进内容 */
        builder.append("\n");
        // When the note has no body text, its record type's label is used instead.
        builder.append(TextUtils.isEmpty(info.getInfo()) ? getRecordType(res, info.type) : info.getInfo());
        builder.append("\n\n");
        
        /** 获取我的名片信息 */
        String name = null,email = null,company = null;
        boolean has_email = false,has_org = false, isPrimary;
        int type;
        String data;
        // The signature comes from the default card's rows, found by appending its id to the
        // person content URI and filtering to the three mimetypes listed below.
        long id = CardUtils.getDefaultMyCardId(context);
        Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id);
        // 1: 姓名, 5: 邮箱, 4: 公司
        String selection = "content_mimetype IN (1,5,4)";
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            // Company text is read from column data6, while name and email come from data1.
            int index_type = cursor.getColumnIndex("content_mimetype");
            int index_is_primary = cursor.getColumnIndex("is_primary");
            int index_data1 = cursor.getColumnIndex("data1");
            while (cursor.moveToNext()) {
                type = cursor.getInt(index_type);
                data = cursor.getString(index_data1);
                isPrimary = (cursor.getInt(index_is_primary) == 1) ? true : false;
                switch (type) {
                case 1:
                    // For names the last row returned wins.
                    name = data;
                    break;
                case 4:
                    String c = cursor.getString(cursor.getColumnIndex("data6"));
                    // A primary company replaces any earlier value; a non-primary one is taken
                    // only while none is set. Rows non-primary X, primary Y, non-primary Z give Y;
                    // with no primary row the first is kept.
                    if (isPrimary) {
                        company = c;
                        has_org = true;
                    } else {
                        if (!has_org) {
                            company = c;
                            has_org = true;
                        }
                    }
                    break;
                case 5:
                    // Email follows the same rule: a primary row replaces any earlier value,
                    // otherwise the first email row is kept.
                    if (isPrimary) {
                        email = data;
                        has_email = true;
                    } else {
                        if (!has_email) {
                            email = data;
                            has_email = true;
                        }
                    }
                    break;

                }
            }
            cursor.close();
        }
        builder.append(name);
        builder.append("\n");
        builder.append(company);
        builder.append("\n");
        builder.append(email);
        builder.append("\n\n\n");
        /** 邮件后置文字 */
        builder.append(res.getString(R.string.c_report_sup_format_email_suffix));
        return builder.toString();
        
    }
}
