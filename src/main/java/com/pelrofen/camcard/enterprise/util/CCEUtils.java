/*
 * Static helpers for the enterprise card app. The date helpers turn a time stamp into a relative
 * or day-based label, measuring days from the local midnight that getTodayMinTime computes. The
 * cache helpers rewrite the JSON PeopleInfo list files after a contact changes or is removed. The
 * shared-card helpers check a shared vcf name, load and parse it, store its avatar and insert a
 * share message. The remaining helpers launch map, SMS and other screens while catching missing
 * handlers, pick permission dialog text, and keep the industry list and company search history in
 * preferences or files; every method is static and reads the clock again on each call.
 */
package com.pelrofen.camcard.enterprise.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import androidx.fragment.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import app.files.PermissionUtils;
import app.util.FilterManager;
import app.resource.StringResources;
import com.pelrofen.camcard.enterprise.SearchCompanyActivity;
import com.pelrofen.tianshu.connection.IndustryList;
import com.pelrofen.tianshu.enterpriseinfo.FuzzySearchResult;
import com.pelrofen.webview.WebViewActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.CorpCardShareEntity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.scanner.ScannerEngine;
import app.net.UrlEncoder;
import com.pelrofen.tianshu.message.MsgChannelMsg;
import com.pelrofen.tianshu.message.data.CorpCardShareMessage;
import com.pelrofen.util.MessageUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCEUtils {
    private static final String TAG = "CCEUtils";

    /**
     * Day arithmetic adds or subtracts this fixed length, so a day with a clock shift is still
     * taken as exactly 24 hours.
     */
    public static long TIME_DAY = 24 * 3600 * 1000;

    /**
     * 修改时间和当前时间比较
     */
    public static String getComparedDate(Resources res, long updatetime) {
        // The full pattern stays for a time stamped today that the seconds buckets below don't
        // cover, such as one later than now, which gives negative seconds.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String date = "";
        // Times from local midnight onward get a relative label, times from yesterday's midnight
        // get the yesterday word with the time, and older ones get a date.
        if (updatetime >= CCEUtils.getTodayMinTime()) {
            // 与当前时间相差的秒数
            int time = (int) ((System.currentTimeMillis() - updatetime) / 1000);
            // Buckets by elapsed seconds: under 60 gives just now; under an hour gives whole
            // minutes, e.g. 125 s gives 2; under a day gives whole hours, e.g. 7300 s gives 2. The
            // same count goes to plural selection and to the format argument.
            if (time >= 0 && time < 60) {
                date = res.getString(R.string.s_date_compare_just_now);
            } else if (time >= 60 && time < 3600) {
                date = res.getQuantityString(R.plurals.s_date_compare_minute, time / 60,
                        time / 60);
            } else if (time >= 3600 && time < 24 * 3600) {
                date = res.getQuantityString(R.plurals.s_date_compare_hour, time / 3600,
                        time / 3600);
            } else {
                date = sDateFormat.format(new Date(updatetime));
            }
        } else if (updatetime >= CCEUtils.getYesterdayMinTime()) {
            // A time from yesterday shows the localized yesterday word plus hour and minute only.
            sDateFormat = new SimpleDateFormat("HH:mm");
            date = res.getString(R.string.s_date_compare_yesterday) + " "
                    + sDateFormat.format(new Date(updatetime));
        } else {
            // Older times drop the year when it matches the current one; getYear compares the
            // years of both dates in the default zone.
            Date modifyDate = new Date(updatetime);
            Date currentDate = new Date(System.currentTimeMillis());
            // 跨年
            if (modifyDate.getYear() == currentDate.getYear()) {
                sDateFormat = new SimpleDateFormat("MM-dd HH:mm");
            } else {
                sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            }
            date = sDateFormat.format(modifyDate);
        }
        return date;
    }

    /**
     * 创建时间转换
     */
    public static String getFormatTime(long updatetime) {
        // Default pattern is year/month/day separated by slashes.
        return getFormatTime(updatetime, "yyyy/MM/dd");
    }

    /**
     * Formats in the default time zone and locale; a pattern that SimpleDateFormat rejects throws
     * IllegalArgumentException to the caller.
     */
    public static String getFormatTime(long updatetime, String format) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat(format);
        Date currentDate = new Date(updatetime);
        String date = sDateFormat.format(currentDate);
        return date;
    }

    /**
     * Labels a task time by calendar day: tomorrow, today, yesterday, or a date that shows the
     * year only when it differs from the current one. All comparisons use whole seconds after
     * integer division.
     */
    public static String getTaskFormatTime(Resources res, long timeMillis) {

        String date = null;

        // Tests for at or after tomorrow's midnight: today's midnight plus a day, minus one
        // second, so a value exactly at that midnight counts as tomorrow. With today's midnight at
        // T seconds, any time from T+86400 on enters here.
        if (timeMillis / 1000 > ((getTodayMinTime() + TIME_DAY) / 1000 - 1)) {

            // Anything below the day-after-tomorrow midnight is tomorrow; anything later shows as
            // MM-dd or yyyy-MM-dd.
            if (timeMillis / 1000 < getTomorrowMaxTime() / 1000) {
                date = res.getString(R.string.c_time_tomorrow);
            } else {
                SimpleDateFormat sDateFormat;
                if (isInCurrentYear(timeMillis)) {
                    sDateFormat = new SimpleDateFormat("MM-dd");
                } else {
                    sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                }
                date = sDateFormat.format(new Date(timeMillis));
            }

        } else {
            // Before today's midnight, times from yesterday's midnight on read as yesterday and
            // earlier ones as a date; everything else falls inside today.
            if (timeMillis / 1000 < getTodayMinTime() / 1000) {
                if (timeMillis / 1000 > (getYesterdayMinTime() / 1000 - 1)) {
                    date = res.getString(R.string.c_time_yesterday);
                } else {
                    SimpleDateFormat sDateFormat;
                    if (isInCurrentYear(timeMillis)) {
                        sDateFormat = new SimpleDateFormat("MM-dd");
                    } else {
                        sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    }
                    date = sDateFormat.format(new Date(timeMillis));
                }
            } else {
                date = res.getString(R.string.c_time_today);
            }

        }

        return date;

    }

    /**
     * 状态：0 今天，1 明天及以后，2 昨天及以前
     */
    public static TimeObject getTaskFormatTimeObject(Resources res, long timeMillis) {
        // Uses the same day buckets as getTaskFormatTime but wraps the label in a TimeObject with
        // the status code; every branch assigns object, so the result is not null.
        TimeObject object = null;
        String date = null;

        if (timeMillis / 1000 > ((getTodayMinTime() + TIME_DAY) / 1000 - 1)) {

            if (timeMillis / 1000 < getTomorrowMaxTime() / 1000) {
                date = res.getString(R.string.c_time_tomorrow);
                object = new TimeObject(1, date);
            } else {
                SimpleDateFormat sDateFormat;
                if (isInCurrentYear(timeMillis)) {
                    sDateFormat = new SimpleDateFormat("MM-dd");
                } else {
                    sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                }
                date = sDateFormat.format(new Date(timeMillis));
                // Any day after tomorrow shares status 1 with tomorrow; only the label differs.
                object = new TimeObject(1, date);
            }

        } else {
            if (timeMillis / 1000 < getTodayMinTime() / 1000) {
                if (timeMillis / 1000 > (getYesterdayMinTime() / 1000 - 1)) {
                    date = res.getString(R.string.c_time_yesterday);
                    object = new TimeObject(2, date);
                } else {
                    SimpleDateFormat sDateFormat;
                    if (isInCurrentYear(timeMillis)) {
                        sDateFormat = new SimpleDateFormat("MM-dd");
                    } else {
                        sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    }
                    date = sDateFormat.format(new Date(timeMillis));
                    // Likewise any day before yesterday shares status 2 with yesterday.
                    object = new TimeObject(2, date);
                }
            } else {
                date = res.getString(R.string.c_time_today);
                object = new TimeObject(0, date);
            }

        }


        return object;
    }

    /**
     * Reuses one Calendar in the default zone, reading first the year of now and then the year of
     * timeMillis.
     */
    public static boolean isInCurrentYear(long timeMillis) {
        long millis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        long timeInMillis = millis;
        calendar.setTimeInMillis(timeInMillis);
        int currentyear = calendar.get(Calendar.YEAR);

        timeInMillis = timeMillis;
        calendar.setTimeInMillis(timeInMillis);
        int year = calendar.get(Calendar.YEAR);
        return currentyear == year;
    }

    /**
     * Truncates now to whole seconds, then sets hour, minute and second to zero in the default
     * zone. The millisecond field is already 0 after the truncation, so the result is exact local
     * midnight.
     */
    public static long getTodayMinTime() {
        long timeNow = System.currentTimeMillis();
        timeNow /= 1000;
        timeNow *= 1000;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeNow);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DAY_OF_MONTH);
        c.set(year, month, date, 0, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * A fixed 24-hour offset from today's midnight rather than calendar arithmetic.
     */
    public static long getYesterdayMinTime() {
        return getTodayMinTime() - TIME_DAY;
    }

    /**
     * Two days past today's midnight, the start of the day after tomorrow; the task helpers use it
     * as the exclusive upper bound of tomorrow.
     */
    public static long getTomorrowMaxTime() {
        return getTodayMinTime() + TIME_DAY * 2;
    }

    /**
     * 通过vcf名字获得公司联系人的id
     */
    public static String getVcfId(String cid) {
        // Strips the last extension: abc.vcf gives abc. A name without a dot, or whose only dot is
        // the first character (end 0), is returned whole; null or empty input gives null.
        String vcfId = null;
        if (!TextUtils.isEmpty(cid)) {
            vcfId = cid;
            int end = -1;
            end = vcfId.lastIndexOf(".");
            if (end > 0) {
                vcfId = vcfId.substring(0, end);
            }
        }
        return vcfId;
    }

    /**
     * 递归删除文件
     */
    public static void deleteFiles(File file) {
        // Directories are walked, not deleted themselves: each child is passed back here, and only
        // non-directory entries reach delete(). When listFiles returns null, for example on an I/O
        // error, that directory is skipped.
        if (file.isDirectory()) {
            File[] file_child = file.listFiles();
            if (file_child != null) {
                int size = file_child.length;
                for (int i = 0; i < size; i++) {
                    deleteFiles(file_child[i]);
                }
            }
        } else if (file.isFile()) {
            file.delete();
        } else {
            file.delete();
        }
    }

    /**
     * 消息操作后修改联系人列表本地化
     */
    public static void updateLocalListCacheFile(PeopleInfo peopleInfo, int msgType) {

        // Applies the same edit to six list cache files under Const.DIR_LIST, one after another.
        // Each call reads, changes and rewrites its own file, so an empty or absent file is
        // skipped without affecting the others.
        String myAll = Const.DIR_LIST + Const.FILE_LIST_MY_ALL;
        modifyListCacheFile(myAll, peopleInfo, msgType);
        String shareToMe = Const.DIR_LIST + Const.FILE_LIST_MY_SHARED;
        modifyListCacheFile(shareToMe, peopleInfo, msgType);
        String headCompany = Const.DIR_LIST + Const.FILE_LIST_SUB;
        modifyListCacheFile(headCompany, peopleInfo, msgType);
        String shareCompany = Const.DIR_LIST + Const.FILE_LIST_SHARE;
        modifyListCacheFile(shareCompany, peopleInfo, msgType);
        String myShareCompany = Const.DIR_LIST + "mysharedclientlist.dat";
        modifyListCacheFile(myShareCompany, peopleInfo, msgType);
        String recent = Const.DIR_LIST + Const.FILE_LIST_RECENT;
        modifyListCacheFile(recent, peopleInfo, msgType);
    }

    /**
     * 本地化操作处理：0 修改联系人信息，1 删除联系人
     */
    public static void modifyListCacheFile(String fileName, PeopleInfo peopleInfo, int msgType) {
        // Nothing is written when the file has no text or does not parse into a list.
        String message = FileUtil.readFileString(fileName);
        if (TextUtils.isEmpty(message)) {
            return;
        }
        ArrayList<PeopleInfo> oldList = PeopleInfo.parse(message);
        if (oldList == null) {
            return;
        }
        if (msgType == 0) {
            // Matching relies on PeopleInfo.equals through indexOf and remove, and only the first
            // match is updated or removed. Type 0 copies name, company, title and islocal onto the
            // cached entry and keeps its other fields.
            int index = oldList.indexOf(peopleInfo);
            if (index >= 0) {
                oldList.get(index).name = peopleInfo.name;
                oldList.get(index).company = peopleInfo.company;
                oldList.get(index).title = peopleInfo.title;
                oldList.get(index).islocal = peopleInfo.islocal;
            }
        } else if (msgType == 1) {
            oldList.remove(peopleInfo);
        }
        // The list is serialized again in full. An entry whose toJSONObject throws is left out of
        // the file rather than stopping the rewrite, and any other msgType rewrites the list
        // unchanged.
        JSONArray array = new JSONArray();
        for (PeopleInfo d : oldList) {
            try {
                JSONObject object = d.toJSONObject();
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FileUtil.saveFile(array.toString(), fileName, false);
    }

    /**
     * 最近联系人变为字符串
     */
    public static String getRecentContactsString(List<PeopleInfo> peoples) {
        /* 取出前100个存入列表持久化 */
        JSONArray array = new JSONArray();
        // index counts only entries that serialized, so up to 100 successful entries are kept and
        // a failing one doesn't use a slot. With 105 people and one failure among the first 100,
        // the result holds entries from the first 101.
        int index = 0;
        for (PeopleInfo d : peoples) {
            if (index < 100) {
                try {
                    JSONObject object = d.toJSONObject();
                    array.put(object);
                    index++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        return array.toString();
    }

    /**
     * 公司电子名片生成模板名片
     */
    public static void generateTemlatePhoto(Context context, VCardEntry info, String fileName) {

        List<CardTemplate> templates = new ArrayList<CardTemplate>();
        // When CardDraw reports no templates, it is initialized from the card.zip asset; any
        // exception here is only printed.
        try {
            templates = CardDraw.getCardTemplates();
            if (templates == null || templates.size() < 1) {
                InputStream is = context.getAssets().open("card.zip");
                CardDraw.init(null, is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The card is drawn with the id of the first entry in the templates list read above.
        String templateId = templates.get(0).getId();
        Bitmap bm = CardDraw.drawCard(info, templateId);
        String imgTrim = Const.DIR_IMG_TRIM + fileName;

        // The drawn card is written as JPEG at quality 90 through ISEncryptFile's stream, into
        // Const.DIR_IMG_TRIM under the given file name.
        if (bm != null) {
            try {
                ISEncryptFile.FileOutputStream fos = new ISEncryptFile.FileOutputStream(imgTrim);
                bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A thumbnail is made from the same bitmap and stored under Const.DIR_IMG_THUMB. Both
        // bitmaps are recycled afterwards, so neither may be used past this point.
        if (bm != null) {
            Bitmap thumb = CardUtils.getCardThumbFromBitmap(context, bm);
            CardUtils.storeBitmap(Const.DIR_IMG_THUMB + fileName, thumb);
            bm.recycle();
            thumb.recycle();
        }
    }

    /**
     * 公司电子名片生成名片
     */
    public static void downLoadCompanyVcf(Context context, CorpCardShareMessage message, MsgChannelMsg msg) {
        // The shared file name must resolve inside the vcf directory, and its extension-stripped
        // id inside the avatar directory, before anything is loaded. A name such as ../x.vcf fails
        // the check, and the message is dropped with a log line.
        if (!isInsideDir(Const.DIR_VCF, message.FileName)
                || !isInsideDir(Const.DIR_AVATAR, getVcfId(message.FileName))) {
            CardUtils.info(TAG, "invalid shared file name");
            return;
        }
        // The vcf is read from Const.DIR_VCF right after loadPeople returns, so the parse below
        // depends on what that call left on disk.
        String cid[] = {
            message.FileName
        };
        try {
            MainApplication mainApplication = (MainApplication) context.getApplicationContext();
            mainApplication.getCCSApi().loadPeople(cid, "clientvcf");

            String cidCompany = Const.DIR_VCF + message.FileName;
            VCardEntry info = null;
            String vcfContent = FileUtil.readFileString(cidCompany);
            // Only the first parsed entry is used. An empty file leaves info null, and the share
            // entity is then still built with a null title and template and angle 0.
            if (!TextUtils.isEmpty(vcfContent)) {
                ArrayList<VCardEntry> vcfArray = VCard.parse(vcfContent);
                if (vcfArray.size() > 0) {
                    info = vcfArray.get(0);
                }
            }
            String title = null;
            String cardtemplate = null;
            int angle = 0;
            if (info != null) {
                // The first photo, when present, is decoded and stored as the avatar under the vcf
                // id. An exception there is printed and does not stop the message insert.
                List<VCardEntry.PhotoData> photoList = info.getPhotoList();
                if (photoList != null && photoList.size() > 0) {
                    VCardEntry.PhotoData photo = photoList.get(0);
                    byte[] photoBytes = photo.photoBytes;
                    if (photoBytes != null) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0,
                                    photoBytes.length);
                            CardUtils.storeBitmap(Const.DIR_AVATAR + getVcfId(message.FileName), bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                cardtemplate = info.getCardTemplate();
                angle = info.getAngle();
                title = info.getDisplayName();
            }
            // angle is passed as text, so 90 becomes "90".
            CorpCardShareEntity shareEntity = new CorpCardShareEntity(
                    message.getSharedFromName(), message.FileName, msg.msgid,
                    title, angle + "", cardtemplate);

            // The flag passed to insertCorpCardShareMessage is true exactly when user_read_time is
            // positive.
            if (msg.user_read_time > 0) {
                MessageUtil.insertCorpCardShareMessage(context, shareEntity, msg, true);
            } else {
                MessageUtil.insertCorpCardShareMessage(context, shareEntity, msg, false);
            }
        } catch (BaseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. A separator is appended to the base so a sibling such as vcf2/a doesn't pass for vcf.
     * The directory itself (empty name) also fails, since its path lacks the trailing separator,
     * and any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 得到一个负的时间，作为临时id
     */
    public static final long getTempTaskId() {
        // The id is negative, so it can't equal any non-negative id; two calls within the same
        // millisecond return the same value.
        long id = -System.currentTimeMillis();
        return id;
    }

    /**
     * 获取当前登录用户的uid
     */
    public static String getCurrentAccount(Activity context) {
        // The application object must be a MainApplication, or the cast throws.
        MainApplication mMainApplication = (MainApplication) context.getApplicationContext();
        return mMainApplication.getCurrentAccount().getUid();

    }

    /**
     * 获取当前登录用户的姓名
     */
    public static String getCurrentAccountName(Context context) {
        String name = null;
        ContentResolver resolver = context.getContentResolver();
        // Looks up the current account row by its id and reads def_mycard as the contact id of the
        // user's own card. A value of 0 or less, no row, or a null cursor gives null.
        Cursor cursorAccounts = resolver.query(CardContacts.Accounts.CONTENT_URI, new String[]{
                "_id", "def_mycard"
        }, "_id=" + ((BcrApplication) context.getApplicationContext())
                .getCurrentAccountId(), null, null);

        if (cursorAccounts != null) {
            if (cursorAccounts.moveToNext()) {
                long contactId = cursorAccounts.getInt(1);

                if (contactId > 0) {
                    name = getName(context, (int) contactId);
                }

            }

            cursorAccounts.close();
        }
        return name;

    }

    /**
     * 获取名片的姓名
     */
    public static String getName(Context context, int contactId) {
        String contactName = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        // Reads data1 of the first card content row whose contact_id matches and whose
        // content_mimetype is 1; contactId is an int, so the selection string only ever receives a
        // number.
        cursor = resolver.query(CardContacts.CardContent.CONTENT_URI, new String[]{
                "content_mimetype", "data1"
        }, "contact_id=" + contactId + " AND content_mimetype=1",
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(1);
            }

            cursor.close();
        }
        return contactName;
    }

    /**
     * 获取userid
     */
    public static long getMyUserId(Context context) {
        // A uid that is not a number gives -1; a null uid also makes parseLong throw
        // NumberFormatException, so it gives -1 too.
        long id = -1l;
        try {
            id = Long.parseLong(((MainApplication) context.getApplicationContext()).getCurrentAccount().getUid());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;

    }

    /**
     * 隐藏软键盘
     *
     * @param token   一般为editview
     */
    public static void hideSoftKeyBoard(Context context, View token) {
        // A null context does nothing. token must be non-null because its window token is read,
        // and the keyboard of the window holding it is hidden.
        if (null != context) {
            InputMethodManager im = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (null != im) {
                im.hideSoftInputFromWindow(token.getWindowToken(), 0);
            }
        }
    }

    /**
     * 将 String 转化为 Long
     *
     * @return id 如果转换不正常则返回-1
     */
    public static long String2Long(String data) {
        // "42" gives 42, while "4x" or null gives -1, so a failure can't be told apart from an
        // input of "-1".
        long id = -1;
        try {
            id = Long.parseLong(data);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 显示软键盘
     */
    public static void showSoftKeyBoard(Context context, View token) {
        // Uses the same null guard as hideSoftKeyBoard and sends a SHOW_IMPLICIT request for the
        // given view.
        if (null != context) {
            InputMethodManager im = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != im) {
                im.showSoftInput(token, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }


    /**
     * 屏幕像素转化
     */
    public static int transformDpToPixel(int dp, Context mContext) {
        // 获取屏幕像素密度
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources()
                .getDisplayMetrics());
        // Rounds to the nearest pixel: at density 1.5, 10 dp gives 15, and 3 dp gives 4.5, which
        // rounds to 5.
        return Math.round(px);
    }

    public static void scaleBitmap(String in, String out, float newSmallSide) {
        if (in != null) {
            // The EXIF rotation is read first and handed to the native scaler together with the
            // ratio.
            int rotation = getAngle(in);
            float ratio = 1;
            final android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
            // Only the bounds are decoded here, which gives width and height without allocating
            // pixels.
            opt.inJustDecodeBounds = true;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeFile(in, opt);
            // The ratio is newSmallSide over the longer side, capped at 1 so images are never
            // enlarged. A 4000x3000 image with 1600 gives 0.4, and an 800x600 one gives 1 and is
            // copied as is.
            int smallSide = Math.max(opt.outHeight, opt.outWidth);
            ratio = newSmallSide / smallSide;
            if (ratio > 1) ratio = 1;
            // A ratio other than 1 goes to ScannerEngine at quality 80; if the native library
            // isn't linked, the file is copied unscaled instead.
            if (ratio != 1) {
                try {
                    ScannerEngine.scaleImage(in, out, ratio, rotation, 80);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    CardUtils.copyFile(in, out);
                }
            } else {
                CardUtils.copyFile(in, out);
            }
        }
    }

    /**
     * Maps EXIF orientation to degrees: ROTATE_90, 180 and 270 give 90, 180 and 270. Normal,
     * mirrored or missing orientation and any read error all give 0.
     */
    public static final int getAngle(String srcPath) {
        int result = 0;
        try {
            ExifInterface exif = new ExifInterface(srcPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Swaps the two comma-separated parts, so 31.2,121.5 gives 121.5,31.2. Text that doesn't split
     * into exactly two parts, and empty or null input, comes back unchanged.
     */
    public static final String getLatLng(String address) {
        String out = address;
        if (!TextUtils.isEmpty(address)) {
            String[] latlng = address.split(",");
            if (latlng != null && latlng.length == 2) {
                out = latlng[1] + "," + latlng[0];
            }
        }
        return out;
    }

    /**
     * 地址跳转到地图查看
     */
    public static final void showAddressView(Context context, String search, String latlon, String name) {
        // The country check chooses between two paths. In China an app intent URI is built from
        // latlon and name, or from the search text when latlon is empty; elsewhere a geo: URI is
        // used.
        boolean isInChina = getCountryLocale(context);
        if (isInChina) {
            try {
                Intent i;
                if (!TextUtils.isEmpty(latlon)) {
                    // When parsing or starting this intent URI throws, the catch opens the
                    // matching web map page through a chooser.
                    i = Intent.getIntent("intent://map/marker?locatio=" + UrlEncoder.encodeUTF8(latlon) + "&title="
                            + UrlEncoder.encodeUTF8(name) + "&src=" + context.getPackageName() + "" +
                            "Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                } else {
                    i = Intent.getIntent("intent://map/geocoder?address=" + UrlEncoder.encodeUTF8(search) + "&src="
                            + context.getPackageName() + "Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                }
                context.startActivity(i);
            } catch (Exception unused) {
                Intent i;
                if (!TextUtils.isEmpty(latlon)) {
                    i = new Intent("android.intent.action.VIEW", Uri.parse("http://api.map.baidu.com/marker?location=" +
                            UrlEncoder.encodeUTF8(latlon) + "&title=" + UrlEncoder.encodeUTF8(name) + "&output=html"));
                } else {
                    i = new Intent("android.intent.action.VIEW", Uri.parse("http://api.map.baidu.com/geocoder?address="
                            + UrlEncoder.encodeUTF8(search) + "&output=html"));
                }
                context.startActivity(Intent.createChooser(i, context.getString(R.string.whichApplication)));
            }
        } else {
            // geo:latlon?q=search centers on the coordinates, and geo:0,0?q= lets the map app
            // search the text. Only a missing handler falls back to a web map query in a chooser;
            // other exceptions propagate.
            try {
                Intent i;
                if (!TextUtils.isEmpty(latlon)) {
                    Uri u = Uri.parse("geo:" + latlon + "?q=" + UrlEncoder.encodeUTF8(search));
                    i = new Intent("android.intent.action.VIEW", u);
                } else {
                    Uri u = Uri.parse("geo:0,0?q=" + UrlEncoder.encodeUTF8(search));
                    i = new Intent("android.intent.action.VIEW", u);
                }
                context.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Intent i;
                if (!TextUtils.isEmpty(latlon)) {
                    i = new Intent("android.intent.action.VIEW",
                            Uri.parse("http://maps.google.com/maps?q=" + UrlEncoder.encodeUTF8(latlon)));
                } else {
                    i = new Intent("android.intent.action.VIEW",
                            Uri.parse("http://maps.google.com/maps?q=" + UrlEncoder.encodeUTF8(search)));
                }
                context.startActivity(Intent.createChooser(i, context.getString(R.string.whichApplication)));
            }
        }
    }

    /**
     * Takes the first non-empty country among SIM, network and default locale and reports whether
     * it equals cn, ignoring case; if all are empty the answer is false.
     */
    public static final boolean getCountryLocale(Context context) {
        boolean isInChina = false;
        TelephonyManager tl = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String netCountryLocale = tl.getSimCountryIso();
        if (TextUtils.isEmpty(netCountryLocale))
            netCountryLocale = tl.getNetworkCountryIso();
        if (TextUtils.isEmpty(netCountryLocale))
            netCountryLocale = Locale.getDefault().getCountry();
        if (!TextUtils.isEmpty(netCountryLocale)) {
            CardUtils.info("CCEUtils", "" + netCountryLocale.equalsIgnoreCase("cn"));
            isInChina = netCountryLocale.equalsIgnoreCase("cn");
        }
        return isInChina;
    }

    /**
     * Reads the whole file into a buffer sized from its length, looping because read may return
     * fewer bytes than asked. It stops at end of stream or when the buffer is full, and a missing
     * file, null path or any exception gives null.
     */
    public static String readCache(String filePath) {
        String json = null;
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    int size = (int) file.length();
                    byte[] buffer = new byte[size];
                    int pos = 0;
                    int l = size;
                    while (true) {
                        int n = fis.read(buffer, pos, l);
                        if (n == -1) break;
                        l -= n;
                        pos += n;
                        if (l <= 0) break;
                    }
                    fis.close();
                    // Decoded with the platform default charset, the same one that saveCache's
                    // getBytes uses.
                    json = new String(buffer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return json;
    }

    /**
     * A null json writes nothing; otherwise the text's default-charset bytes are written through
     * ISEncryptFile's stream, and a failure is only printed.
     */
    public static void saveCache(String json, String filePath) {
        if (json != null) {
            try {
                ISEncryptFile.FileOutputStream fos = new ISEncryptFile.FileOutputStream(filePath);
                fos.write(json.getBytes());
                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Accepts a support Fragment, an Activity or a platform Fragment and uses its activity. Any
     * other object, or a fragment whose getActivity returns null, sends nothing.
     */
    public static void smsContact(Object object, String phone, String smsContent) {
        Activity mActivity = null;
        if (object instanceof Fragment) {
            mActivity = ((Fragment) object).getActivity();
        } else if (object instanceof Activity) {
            mActivity = ((Activity) object);
        } else if (object instanceof android.app.Fragment) {
            mActivity = ((android.app.Fragment) object).getActivity();
        }
        if (mActivity != null) {
            // An smsto: URI with the number opens a compose screen, and the sms_body extra fills
            // in the text.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null));
            if (smsContent != null)
                sendIntent.putExtra("sms_body", smsContent);
            // From KitKat on, the intent is aimed at the default SMS app's component when one is
            // found, and it still goes through a chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ComponentName appName = getSmsComponent(mActivity);
                if (appName != null) {
                    sendIntent.setComponent(appName);
                }
            }
            mActivity.startActivity(Intent.createChooser(sendIntent, mActivity.getString(R.string.card_category_sendsms_padding_str)));
        }
    }

    public static ComponentName getSmsComponent(Context context) {
        ComponentName componentName = null;
        // Finds the activity of the default SMS package that handles SENDTO with smsto:, or null
        // when there is no default package or none of its activities matches. The Telephony call
        // needs API 19, which smsContact checks before calling here.
        String defaultSMS = Telephony.Sms.getDefaultSmsPackage(context);
        if (defaultSMS != null) {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "", null));
            List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo info : apps) {
                if (defaultSMS.equals(info.activityInfo.packageName)) {
                    componentName = new ComponentName(defaultSMS, info.activityInfo.name);
                    break;
                }
            }
        }
        return componentName;
    }

    public static boolean isHaveCompanyTagManagementPermission(Permission permission) {
        return permission.getPermission("manage_company_tags");
    }

    /**
     * Reads the same manage_company_tags key as isHaveCompanyTagManagementPermission.
     */
    public static boolean isHaveAllCompanyTagManagementPermission(Permission permission) {
        return permission.getPermission("manage_company_tags");
    }

    /** Starts the intent; with a chooser title, through a chooser. A missing handler is logged. */
    public static void startActivityIntent(Context context, Intent intent) {
        startActivityIntent(context, intent, null);
    }

    /**
     * A null title starts the intent directly; any other title wraps it in a chooser with that
     * title.
     */
    public static void startActivityIntent(Context context, Intent intent, String chooserTitle) {
        try {
            context.startActivity(chooserTitle == null ? intent : Intent.createChooser(intent, chooserTitle));
        } catch (ActivityNotFoundException e) {
            CardUtils.error(TAG, "no activity for " + intent);
        }
    }

    public static void startActivityIntent(Fragment fragment, Intent intent) {
        startActivityIntent(fragment, intent, null);
    }

    /**
     * Starts the intent through the fragment, with the same chooser and logging rules as the
     * Context variant.
     */
    public static void startActivityIntent(Fragment fragment, Intent intent, String chooserTitle) {
        try {
            fragment.startActivity(chooserTitle == null ? intent : Intent.createChooser(intent, chooserTitle));
        } catch (ActivityNotFoundException e) {
            CardUtils.error(TAG, "no activity for " + intent);
        }
    }

    /**
     * Result launches never use a chooser, so the result comes back for requestCode; a missing
     * handler only logs, and no result follows.
     */
    public static void startActivityIntentForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            CardUtils.error(TAG, "no activity for " + intent);
        }
    }

    /**
     * Starting through the fragment sends the result to the fragment's onActivityResult.
     */
    public static void startActivityIntentForResult(Fragment fragment, Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            CardUtils.error(TAG, "no activity for " + intent);
        }
    }

    /** The "turn it on in settings" dialog for a permission the user refused for good. */
    public static void showPermissionDeniedNeverAskAgainDialog(Activity activity, String permission) {
        // Storage text is the default. Camera, microphone, contacts (read or write), location
        // (fine or coarse) and phone (state or call) each pick their own warning, and any other
        // permission keeps the storage one.
        int tips = StringResources.cc659_open_storage_permission_warning;
        if (android.Manifest.permission.CAMERA.equals(permission)) {
            tips = StringResources.cc659_open_camera_permission_warning;
        } else if (android.Manifest.permission.RECORD_AUDIO.equals(permission)) {
            tips = StringResources.cc659_open_microphone_permission_warning;
        } else if (android.Manifest.permission.READ_CONTACTS.equals(permission)
                || android.Manifest.permission.WRITE_CONTACTS.equals(permission)) {
            tips = StringResources.cc659_open_contacts_permission_warning;
        } else if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                || android.Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            tips = StringResources.cc659_open_location_permission_warning;
        } else if (android.Manifest.permission.READ_PHONE_STATE.equals(permission)
                || android.Manifest.permission.CALL_PHONE.equals(permission)) {
            tips = StringResources.cc659_open_phone_permission_warning;
        }
        PermissionUtils.showDialogWhenChooseNeverRemind(activity, activity.getString(tips), false);
    }

    /** A status position "＃X＃" reads "(X)"; any other position as it is, null as "". */
    public static String getCorrectPosition(String position) {
        if (position == null) {
            return "";
        }
        // Matches full-width number signs, and the length check above 2 means ＃＃ stays as it is.
        // For example ＃Left＃ gives (Left).
        if (position.length() > 2 && position.startsWith("＃") && position.endsWith("＃")) {
            return "(" + position.substring(1, position.length() - 1) + ")";
        }
        return position;
    }

    /** Saves a custom filter for the search; false for an empty name or one already used. */
    public static boolean addNewZDYFilter(Context context, String name, String searchKey) {
        // Checks the name against every saved filter with an exact, case-sensitive match. The new
        // filter's second field is the current time in milliseconds as text, and commit follows
        // add.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        FilterManager manager = FilterManager.getInstance(context);
        for (FilterInfo info : manager.getFilterInfo()) {
            if (name.equals(info.name)) {
                return false;
            }
        }
        manager.add(new FilterInfo(null, String.valueOf(System.currentTimeMillis()), name, searchKey));
        manager.commit();
        return true;
    }

    public static boolean islogin(Context context) {
        return !CardUtils.isAccountLogOut(context);
    }

    /** True when version latest is newer than current, comparing dot-separated numbers. */
    public static boolean isNeedUpdateApp(String latest, String current) {
        if (TextUtils.isEmpty(latest) || TextUtils.isEmpty(current)) {
            return false;
        }
        // Splits on dots and compares part by part, padding the shorter version with zeros. 1.10
        // vs 1.9 gives true since 10 > 9, 1.2 vs 1.2.0 gives false, and 2.0 vs 1.9.9 gives true.
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? String2Int(a[i]) : 0;
            int y = i < b.length ? String2Int(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int String2Int(String s) {
        try {
            // Drops every non-digit, so 3b gives 3. A part with no digits becomes an empty string
            // that fails to parse and counts as 0, and a part beyond int range also gives 0.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Opens a company's information page. */
    public static void go2ViewCompany(Activity activity, String url) {
        WebViewActivity.startActivity(activity, url);
    }

    /** Opens the company search for the company a card names. */
    public static void goToOneCompany(Context context, String company) {
        Intent intent = new Intent(context, SearchCompanyActivity.class);
        // Any reader of this extra has to use this exact key string.
        intent.putExtra("EXTAR_JUMP_FROM_CV_PARAMS", company);
        context.startActivity(intent);
    }

    /**
     * Preference key shared by saveIndustryJson and getCacheIndustryList.
     */
    private static final String KEY_INDUSTRY_LIST = "KEY_INDUSTRY_LIST_JSON";

    public static void saveIndustryJson(Context context, String json) {
        // commit writes synchronously and returns only after the preferences are saved.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_INDUSTRY_LIST, json).commit();
    }

    /** The industry list last downloaded, or null when none was saved or it doesn't parse. */
    public static IndustryList getCacheIndustryList(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_INDUSTRY_LIST, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new IndustryList(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same as getCacheIndustryList: it returns only the cached list and fetches nothing.
     */
    public static IndustryList getIndustryListJson(Context context) {
        return getCacheIndustryList(context);
    }

    private static final String FILE_COMPANY_SEARCH_HISTORY = "companysearchhistory.dat";

    /** The saved company search history, or null when there is none. */
    public static FuzzySearchResult.Data getSearchHistory() {
        // Stored under Const.DIR_LIST beside the contact list caches; an empty file or bad JSON
        // gives null.
        String json = FileUtil.readFileString(Const.DIR_LIST + FILE_COMPANY_SEARCH_HISTORY);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new FuzzySearchResult.Data(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Saves the history; an empty text clears it. */
    public static void saveSearchHistory(String json) {
        // An empty text deletes the file instead of writing, so getSearchHistory then returns
        // null.
        if (TextUtils.isEmpty(json)) {
            new File(Const.DIR_LIST + FILE_COMPANY_SEARCH_HISTORY).delete();
        } else {
            FileUtil.saveFile(json, Const.DIR_LIST + FILE_COMPANY_SEARCH_HISTORY, false);
        }
    }

    /**
     * A serialization failure is printed, and the stored history is left as it was.
     */
    public static void saveSearchHistory(FuzzySearchResult.Data data) {
        try {
            saveSearchHistory(data.toJSONObject().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isFocused(View view) {
        return view != null && view.isFocused();
    }

    /** Fills the input's drop-down with the given words. */
    public static void initAutoCompleteAdapterList(Context context, AutoCompleteTextView input, String[] items) {
        input.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, items));
    }

    /**
     * Copies each history item's title in order; an empty list gives an empty drop-down.
     */
    public static void initAutoCompleteAdapterList(Context context, AutoCompleteTextView input, List<TaskTitleHistoryInfo> items) {
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).title;
        }
        initAutoCompleteAdapterList(context, input, titles);
    }

    /** The text of the update note page, or null when it can't be fetched. */
    public static String getUpdateNote(String url) {
        // The bytes from FileUtil.httpGet are decoded as UTF-8, whatever charset the page
        // declares.
        byte[] data = FileUtil.httpGet(url);
        return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The file name of a path: what follows the last "/". */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // a/b/c.jpg gives c.jpg. With no slash, lastIndexOf is -1 and the whole path comes back,
        // and a trailing slash gives an empty string.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Whether the back camera lets the app turn its shutter sound off. */
    public static boolean checkDisableCameraShutterSound() {
        // Reads camera id 0; any RuntimeException, for example when no camera has that id, gives
        // false.
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            return info.canDisableShutterSound;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The number in the local way of writing it; as given when it can't be formatted. */
    public static String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        // Formats for the default locale's country, and an empty or null result falls back to the
        // input.
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return TextUtils.isEmpty(formatted) ? number : formatted;
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or 0 when the theme doesn't define
     * it.
     */
    public static int getActionBarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Concrete create-time window for a relative time filter of the advanced search, in
     * milliseconds, ending now: 1 today (from midnight), 2 the last 7 days, 3 the last 30 days.
     * Any other type leaves both times 0, which means no time limit.
     */
    public static com.pelrofen.camcard.sales.api.CreateTimeInfo getCreateTimeInfoWithType(int type) {
        com.pelrofen.camcard.sales.api.CreateTimeInfo info = new com.pelrofen.camcard.sales.api.CreateTimeInfo();
        info.extra_time_type = type;
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // now is captured before the fields are zeroed, so end_time is the moment of the call
        // while calendar becomes local midnight.
        long now = calendar.getTimeInMillis();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        if (type == 1) {
            info.start_time = calendar.getTimeInMillis();
        } else if (type == 2) {
            // Today counts as one of the days, so the window starts at midnight six days back: on
            // the 10th, type 2 starts at midnight on the 4th. Type 3 likewise goes back 29 days
            // for a 30-day window.
            calendar.add(java.util.Calendar.DAY_OF_MONTH, -6);
            info.start_time = calendar.getTimeInMillis();
        } else if (type == 3) {
            calendar.add(java.util.Calendar.DAY_OF_MONTH, -29);
            info.start_time = calendar.getTimeInMillis();
        } else {
            // extra_time_type is set before this return, so it still records the unknown type.
            return info;
        }
        info.end_time = now;
        return info;
    }

}
