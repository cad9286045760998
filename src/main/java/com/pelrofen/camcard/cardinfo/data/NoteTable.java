package com.pelrofen.camcard.cardinfo.data;

import android.net.Uri;
import android.provider.BaseColumns;

import com.pelrofen.camcard.provider.CardContacts;

/**
 * Column names and constants for the notes table of the card provider. The class adds no methods
 * to BaseColumns.
 */
public class NoteTable implements BaseColumns{
    public static String AUTHORITY = CardContacts.AUTHORITY;
    public static final String NAME =  "notes";
    public static final String TABLE_PATH = "notes";
    /**
     * The "#" segment is the UriMatcher wildcard for a numeric row id, so this pattern matches
     * "notes/<id>" under the same authority.
     */
    public static final String TABLE_PATH_WITH_PARAM = "notes/#";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_PATH);
    
    /**
     * <P>
     * Type: long(reference to contacts table in android)
     * </P>
     */
    public static final String CONTACT_ID = "contact_id";

    /**
     * <P>
     * Type: int
     * </P>
     */
    public static final String TYPE = "type";

    /**
     * <P>
     * Type: String, can be null.
     * </P>
     */
    public static final String TITLE = "title";
    
    /**
     * <P>
     * Type: long
     * </P>
     */
    public static final String TIME = "time";

    /**
     * <P> 可以保存简短的字符串。string type</P>
     * <P>图片类型：存储的是图片的uri。 imageUri type </P>
     * <P>录音类型：存储的是录音的uri。 soundUri type </P>
     * <P>call类型：存储的是电话号码。 string type </p>
     * <P>Sms类型：存储的是电话号码。 string type </P>
     * <P>
     * Type: String, can be null
     * </P>
     */
    public static final String DATA1 = "data1";

    /**
     * <P>存储时长.(单位：s) int type </P>
     * <p>图片类型：存储的是拍照获得的图片uri。 imageUri type </p>
     * <P>
     * Type: String, can be null
     * </P>
     */
    public static final String DATA2 = "data2";

    /**
     * <P>图片类型：存储的是图片缩略图的uri。 imageUri type </P>
     * <P>
     * Type: String, can be null
     * </P>
     */
    public static final String DATA3 = "data3";

    /**
     * <P>
     * Type: String, can be null
     * </P>
     */
    public static final String DATA4 = "data4";
    
    /**
     * <P> 不常用的数据</P>
     * <P>
     * alarm_time :如果需要闹钟提醒。alarmTime type </P>
     *  
     * <P>
     * Type: String, can be null
     * </P>
     */
    public static final String EXTRA_DATA = "extra_data";
    
    /**
     * <P>
     * Type: long 
     * </P>
     */
    public static final String ALARM_TIME = "alarm_time";
    
    /**
     * These values are stored in the TYPE column. They decide how DATA1 to DATA3 are read for a
     * row.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_SOUND = 2;
    public static final int TYPE_CALL = 3;
    public static final int TYPE_SMS = 4;
    public static final int TYPE_CREATE = 5;
    public static final int TYPE_OLDNOTE = 6;//旧版本中直接在通讯录中存的笔记。
    
    //旧版本中直接在通讯录中添加的note。该note保存在通讯录表中。
    //所有该类型数据id=-101，type=TYPE_OLDNOTE，cantactid=原来的通讯录id。
    public static final long OLD_NOTE_ID = -101;
}
