package com.pelrofen.camcard;

import android.content.Context;
import android.os.Environment;

import com.pelrofen.nativelib.BCREngine;

import java.io.File;

/**
 * The app's storage folders and shared keys. Every folder ends in "/", so a file name is appended
 * directly. Until initCCDir runs the folders sit under shared storage; initCCDir moves them under
 * the app's own files folder.
 */
public class Const {

    public static String CARD_FOLDER;
    public static String CARD_TMP_FOLDER;
    public static String BCR_IMG_STORAGE_DIR;
    public static String BCR_IMG_THUMBNAIL_FOLDER;
    public static String BCR_IMG_SYNC_DIR;
    public static String BCR_CATEGORY_THUMBNAIL_FOLDER;
    public static String PATH_CARM_IMG;
    public static String DIR_HYPER_CARDS;
    public static String DIR_NOTE_RES;
    public static String DIR_QUICKNOTE;
    public static String DIR_TEMPLATE;
    public static String DIR_TEMPLATE_TMP;
    public static String DIR_IM_IMAGES_DOWNLOAD;
    public static String SDCARD_DB_PATH;
    public static String INTRO_CARDS_ZIP_FILE;

    static {
        setRoot(Environment.getExternalStorageDirectory().getAbsolutePath() + "/bcr/");
    }

    /** AES key and IV of the shared-cards file (written by the share, read by the unzip screen). */
    public static final byte[] INTRO_KEY = "bcr.intro.cards!".getBytes();
    public static final byte[] INTRO_VECTOR = "0123456789abcdef".getBytes();

    public static final String[] MIMETYPE_VCARD = {"text/x-vcard", "text/vcard", "text/directory"};

    public static final String KEY_SHOW_AR_VIDEO_GUIDE = "KEY_SHOW_AR_VIDEO_GUIDE";
    public static final String INTENT_TO_REGISTER = "INTENT_TO_REGISTER";

    /** Preference keys of the recognition languages; LANG_IDS holds the engine id at the same index. */
    public static final String[] SETTING_REG_LANGS = {"KEY_REG_LANG_ENGLISH", "KEY_REG_LANG_CHS",
            "KEY_REG_LANG_CHT", "KEY_REG_LANG_JAPANESE", "KEY_REG_LANG_KOREAN", "KEY_REG_LANG_FRENCH",
            "KEY_REG_LANG_SPANISH", "KEY_REG_LANG_PORTUGUESE", "KEY_REG_LANG_GERMAN", "KEY_REG_LANG_ITALIAN",
            "KEY_REG_LANG_DUTCH", "KEY_REG_LANG_MALAY", "KEY_REG_LANG_INDONESIAN", "KEY_REG_LANG_RUSSIAN",
            "KEY_REG_LANG_SWEDISH", "KEY_REG_LANG_FINNISH", "KEY_REG_LANG_DANISH", "KEY_REG_LANG_NORWEGIAN",
            "KEY_REG_LANG_GREEK", "KEY_REG_LANG_HUNGARIAN", "KEY_REG_LANG_TURKISH"};
    public static final int[] LANG_IDS = {BCREngine.LANGUAGE_English, BCREngine.LANGUAGE_ChsSimp,
            BCREngine.LANGUAGE_ChsTrad, BCREngine.LANGUAGE_Japan, BCREngine.LANGUAGE_Korean,
            BCREngine.LANGUAGE_France, BCREngine.LANGUAGE_Spain, BCREngine.LANGUAGE_Portuguese,
            BCREngine.LANGUAGE_German, BCREngine.LANGUAGE_Italy, BCREngine.LANGUAGE_Dutch,
            BCREngine.LANGUAGE_Malay, BCREngine.LANGUAGE_Indonesia, BCREngine.LANGUAGE_Russia,
            BCREngine.LANGUAGE_Swedish, BCREngine.LANGUAGE_Finnish, BCREngine.LANGUAGE_Danish,
            BCREngine.LANGUAGE_Norwegian, BCREngine.LANGUAGE_Greek, BCREngine.LANGUAGE_Hungarian,
            BCREngine.LANGUAGE_Turkish};

    /** Puts the folders under the app's external files folder (its private files folder without one). */
    public static void initCCDir(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        setRoot(base.getAbsolutePath() + "/bcr/");
    }

    private static void setRoot(String root) {
        CARD_FOLDER = root;
        CARD_TMP_FOLDER = root + ".tmp/";
        BCR_IMG_STORAGE_DIR = root + "imgs/";
        BCR_IMG_THUMBNAIL_FOLDER = root + "imgs/thumbnail/";
        BCR_IMG_SYNC_DIR = root + ".sync/";
        BCR_CATEGORY_THUMBNAIL_FOLDER = root + "card_cate_thumb/";
        PATH_CARM_IMG = BCR_IMG_STORAGE_DIR;
        DIR_HYPER_CARDS = root + ".hypercards/";
        DIR_NOTE_RES = root + ".notes/";
        DIR_QUICKNOTE = root + ".quicknote/";
        DIR_TEMPLATE = root + ".template/";
        DIR_TEMPLATE_TMP = root + ".template/tmp/";
        DIR_IM_IMAGES_DOWNLOAD = root + "download/";
        SDCARD_DB_PATH = root + "backup/";
        INTRO_CARDS_ZIP_FILE = CARD_TMP_FOLDER + "intro_cards.zip";
    }
}
