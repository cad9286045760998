/*
 * Exposes the card database through a ContentProvider: a static UriMatcher turns each incoming URI
 * into a code, and query, insert, update, delete and getType switch on that code to pick one of
 * four SQLite tables, or a join of cards with their content rows. The nested DatabaseHelper builds
 * the schema and migrates older versions, recording upgrade facts in the default shared
 * preferences. All methods share the static mOpenHelper, which onCreate must set before any other
 * call, and which closeDataBase can close from outside. Projection maps limit the columns queries
 * may name. Successful inserts, and every update and delete, notify the content resolver so that
 * cursors returned by query refresh.
 */
package com.pelrofen.camcard.cardholder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.pelrofen.camcard.Const;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class CardHolderProvider extends ContentProvider {

    private static final String TAG = "CardHolderProvider";
    /**
     * Static so the nested DatabaseHelper can log with it as well.
     */
    static Logger logger = Log4A.getLogger(TAG);
    private static final String DATABASE_NAME = "card_holder.db";
    /**
     * Raising this makes every existing database go through onUpgrade, whose branches compare
     * against this value, so the two must change together.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * The old schema versions 2, 3 and 4 that onUpgrade brings up to DATABASE_VERSION; any other
     * old version falls to its last branch, which alters no table.
     */
    private static final int DATABASE_OLD_VERSION_1 = 2;
    private static final int DATABASE_OLD_VERSION_2 = 3;
    private static final int DATABASE_OLD_VERSION_3 = 4;
    private static final String CARDS_TABLE_NAME = "intsigcards";
    private static final String CARDS_CONTENT_TABLE_NAME = "intsigcardcontent";
    private static final String CARDS_CATEGORY_TABLE_NAME = "intsigcardcategories";
    private static final String CARDS_RELATION_TABLE_NAME = "intsigcardrelations";
    /**
     * LEFT OUTER JOIN keeps cards that have no content rows, with nulls in the content columns,
     * and repeats a card once for each of its content rows.
     */
    private static final String CARDS_QUERY_TABLE_NAME =   "intsigcards LEFT OUTER JOIN intsigcardcontent ON (intsigcards._id = intsigcardcontent.card_org_id)" ;

    /**
     * Shared by every provider instance and by closeDataBase; it is null until onCreate runs, so
     * any call before that fails on the dereference.
     */
    public static DatabaseHelper mOpenHelper;
    private static final UriMatcher sUriMatcher;

    /**
     * Codes returned by sUriMatcher: each odd code names a whole table and the next even code one
     * row of it, while CARD_QUERY has no single-row form.
     */
    private static final int CARDS = 1;
    private static final int CARD_ID = 2;
    private static final int CARD_CATEGORY = 3;
    private static final int CARD_CATEGORY_ID = 4;
    private static final int CARD_RELATIONSHIP = 5;
    private static final int CARD_RELATIONSHIP_ID = 6;
    private static final int CARD_CONTENT = 7;
    private static final int CARD_CONTENT_ID = 8;
    private static final int CARD_QUERY = 9;
    

    /**
     * Keys are the column names a caller may request and values the SQL that is emitted; here they
     * are identical. A requested column missing from the map is rejected by SQLiteQueryBuilder,
     * and a null projection selects every value in the map.
     */
    private static HashMap<String, String> sCardsProjectionMap;
    private static HashMap<String, String> sCardCategoryProjectionMap;
    private static HashMap<String, String> sCardRelationshipProjectionMap;
    private static HashMap<String, String> sCardContentProjectionMap;
    private static HashMap<String, String> sCardQueryProjectionMap;

    static {
        // Unmatched URIs yield NO_MATCH, which falls to the default branch of each switch and
        // throws.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        logger.debug("", "autho" + CardItem.AUTHORITY);

        sUriMatcher.addURI(CardItem.AUTHORITY, "cards", CARDS);
        // The # wildcard matches only a numeric segment, so cards/42 gives CARD_ID and
        // getLastPathSegment returns "42", while cards/abc matches nothing.
        sUriMatcher.addURI(CardItem.AUTHORITY, "cards/#", CARD_ID);

        sUriMatcher.addURI(CardItem.AUTHORITY, "cardcategory", CARD_CATEGORY);
        sUriMatcher.addURI(CardItem.AUTHORITY, "cardcategory/#", CARD_CATEGORY_ID);

        sUriMatcher.addURI(CardItem.AUTHORITY, "cardinformation", CARD_CONTENT);
        sUriMatcher.addURI(CardItem.AUTHORITY, "cardinformation/#", CARD_CONTENT_ID);

        sUriMatcher.addURI(CardItem.AUTHORITY, "cardrelationship", CARD_RELATIONSHIP);
        sUriMatcher.addURI(CardItem.AUTHORITY, "cardrelationship/#", CARD_RELATIONSHIP_ID);
        // The join URI has no per-row form, and insert, update and delete reject it through their
        // default branches.
        sUriMatcher.addURI(CardItem.AUTHORITY, "cardquery", CARD_QUERY);


        sCardsProjectionMap = new HashMap<String, String>();

        sCardsProjectionMap.put("_id", "_id");
        sCardsProjectionMap.put("contact_id", "contact_id");
        sCardsProjectionMap.put("card_org_img", "card_org_img");
        sCardsProjectionMap.put("card_title", "card_title");
        sCardsProjectionMap.put("created_date", "created_date");
        sCardsProjectionMap.put("card_thumb_img", "card_thumb_img");
        sCardsProjectionMap.put("text_rectlist", "text_rectlist");
        sCardsProjectionMap.put("text_section_bitmap_path", "text_section_bitmap_path");
        sCardsProjectionMap.put("alarm", "alarm");
        sCardsProjectionMap.put("company", "company");
        sCardsProjectionMap.put("contact_title_name_pinyin", "contact_title_name_pinyin");
        sCardsProjectionMap.put("contact_company_pinyin", "contact_company_pinyin");
        sCardsProjectionMap.put("card_contact_category_ids", "card_contact_category_ids");
        sCardsProjectionMap.put("same_to_card_type_note", "same_to_card_type_note");
        sCardsProjectionMap.put("card_backside_img", "card_backside_img");
        sCardsProjectionMap.put("patch_mode_not_recognize", "patch_mode_not_recognize");

        sCardCategoryProjectionMap = new HashMap<String, String>();

        sCardCategoryProjectionMap.put("_id", "_id");
        sCardCategoryProjectionMap.put("cate_thumbnail", "cate_thumbnail");
        sCardCategoryProjectionMap.put("card_cate_name", "card_cate_name");
        sCardCategoryProjectionMap.put("card_cate_desc", "card_cate_desc");
        sCardCategoryProjectionMap.put("card_cate_pw", "card_cate_pw");

        sCardRelationshipProjectionMap = new HashMap<String, String>();

        sCardRelationshipProjectionMap.put("_id", "_id");
        sCardRelationshipProjectionMap.put("card_cate_id", "card_cate_id");
        sCardRelationshipProjectionMap.put("card_contact_id", "card_contact_id");

        sCardContentProjectionMap = new HashMap<String, String>();

        sCardContentProjectionMap.put("_id", "_id");
        sCardContentProjectionMap.put("card_org_id", "card_org_id");
        sCardContentProjectionMap.put("card_content_type", "card_content_type");
        sCardContentProjectionMap.put("card_content_subtype", "card_content_subtype");
        sCardContentProjectionMap.put("card_real_content", "card_real_content");
        sCardContentProjectionMap.put("card_content_type_index", "card_content_type_index");
        
        //card_query
        sCardQueryProjectionMap = new HashMap<String, String>();
        // Both joined tables have an _id column, so the keys are qualified to avoid an ambiguous
        // name; a caller asking for a bare "_id" on cardquery is refused because that key is
        // absent.
        sCardQueryProjectionMap.put("intsigcards._id", "intsigcards._id");
        sCardQueryProjectionMap.put("contact_id", "contact_id");
        sCardQueryProjectionMap.put("card_org_img", "card_org_img");
        sCardQueryProjectionMap.put("card_title", "card_title");
        sCardQueryProjectionMap.put("created_date", "created_date");
        sCardQueryProjectionMap.put("card_thumb_img", "card_thumb_img");
        sCardQueryProjectionMap.put("text_rectlist", "text_rectlist");
        sCardQueryProjectionMap.put("text_section_bitmap_path", "text_section_bitmap_path");
        sCardQueryProjectionMap.put("alarm", "alarm");
        sCardQueryProjectionMap.put("company", "company");
        sCardQueryProjectionMap.put("contact_title_name_pinyin", "contact_title_name_pinyin");
        sCardQueryProjectionMap.put("contact_company_pinyin", "contact_company_pinyin");
        sCardQueryProjectionMap.put("card_contact_category_ids", "card_contact_category_ids");
        sCardQueryProjectionMap.put("same_to_card_type_note", "same_to_card_type_note");
        sCardQueryProjectionMap.put("card_backside_img", "card_backside_img");
        sCardQueryProjectionMap.put("patch_mode_not_recognize", "patch_mode_not_recognize");
        sCardQueryProjectionMap.put("intsigcardcontent._id", "intsigcardcontent._id");
        // card_org_id is the column the join matches against intsigcards._id.
        sCardQueryProjectionMap.put("card_org_id", "card_org_id");
        sCardQueryProjectionMap.put("card_content_type", "card_content_type");
        sCardQueryProjectionMap.put("card_content_subtype", "card_content_subtype");
        sCardQueryProjectionMap.put("card_real_content", "card_real_content");
        sCardQueryProjectionMap.put("card_content_type_index", "card_content_type_index");
    }

    /**
     * Opens card_holder.db at DATABASE_VERSION; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Kept so that onUpgrade can reach the default shared preferences.
         */
        Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The column names here must match the keys of sCardsProjectionMap and
            // sCardQueryProjectionMap, otherwise queries either cannot request a column or fail on
            // one that does not exist; alarm defaults to 0 when an insert omits it.
            db.execSQL("CREATE TABLE " + CARDS_TABLE_NAME + " (" + "_id"
                    + " INTEGER PRIMARY KEY," + "contact_id"
                    + " INTEGER," + "card_org_img" + " TEXT,"
                    + "card_thumb_img" + " TEXT," + "card_title" + " TEXT,"
                    + "created_date" + " INTEGER,"
                    + "text_rectlist" + " BLOB,"
                    + "text_section_bitmap_path" + " TEXT,"
                    + "alarm" + " INTEGER DEFAULT 0,"
                    + "company" + " TEXT,"
                    + "contact_title_name_pinyin" + " TEXT,"
                    + "contact_company_pinyin" + " TEXT,"
                    + "card_contact_category_ids" + " TEXT,"
                    + "same_to_card_type_note" + " TEXT,"
                    + "card_backside_img" + " TEXT,"
                    + "patch_mode_not_recognize" + " INTEGER"
                    + ");");

            // Category rows; insert only accepts a new one when card_cate_name is supplied.
            db.execSQL("CREATE TABLE " + CARDS_CATEGORY_TABLE_NAME + " ("
                    + "_id" + " INTEGER PRIMARY KEY,"
                    + "card_cate_name" + " TEXT,"
                    + "card_cate_desc" + " TEXT,"
                    + "cate_thumbnail" + " TEXT,"
                    + "card_cate_pw" + " TEXT"
                    + ");");

            // Links a category _id to a card through card_contact_id; no foreign keys are
            // declared, so deleting a card or category leaves its rows here untouched.
            db.execSQL("CREATE TABLE " + CARDS_RELATION_TABLE_NAME + " ("
                    + "_id" + " INTEGER PRIMARY KEY,"
                    + "card_cate_id" + " INTEGER,"
                    + "card_contact_id" + " INTEGER"
                    + ");");

            // One row per recognised field of a card, tied to intsigcards._id through card_org_id.
            db.execSQL("CREATE TABLE " + CARDS_CONTENT_TABLE_NAME + " ("
                    + "_id" + " INTEGER PRIMARY KEY,"
                    + "card_org_id" + " INTEGER,"
                    + "card_content_type" + " TEXT,"
                    + "card_content_subtype" + " TEXT,"
                    + "card_real_content" + " TEXT,"
                    + "card_content_type_index" + " INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.info("Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // A version 2 file lacks the six newest cards columns, so they are added here to match
            // onCreate; ALTER TABLE ADD leaves existing rows with null in each new column.
            if(oldVersion == DATABASE_OLD_VERSION_1 && newVersion == DATABASE_VERSION){
                db.execSQL("ALTER TABLE " + CARDS_TABLE_NAME + " ADD " + "contact_title_name_pinyin" + " TEXT");
                db.execSQL("ALTER TABLE " + CARDS_TABLE_NAME + " ADD " + "contact_company_pinyin" + " TEXT");
                db.execSQL("ALTER TABLE " + CARDS_TABLE_NAME + " ADD " + "card_contact_category_ids" + " TEXT");
                db.execSQL("ALTER TABLE " + CARDS_TABLE_NAME + " ADD " + "same_to_card_type_note" + " TEXT");
                db.execSQL("ALTER TABLE " + CARDS_TABLE_NAME + " ADD " + "card_backside_img" + " TEXT");
                db.execSQL("ALTER TABLE " + CARDS_TABLE_NAME + " ADD " + "patch_mode_not_recognize" + " INTEGER");
                // Three separate commits record that an upgrade ran, from which version and to
                // which; each commit writes synchronously before returning.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("should_update_database", true).commit();
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("database_old_version", oldVersion).commit();
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("database_version", DATABASE_VERSION).commit();

                logger.debug("2-4 THE OLDEST ALTER TABLE ");
            }
            else if(oldVersion == DATABASE_OLD_VERSION_2 && newVersion == DATABASE_VERSION){
                // A version 3 file already has the pinyin and category-id columns, so only the
                // last three are added.
                db.execSQL("ALTER TABLE " + CARDS_TABLE_NAME + " ADD " + "same_to_card_type_note" + " TEXT");
                db.execSQL("ALTER TABLE " + CARDS_TABLE_NAME + " ADD " + "card_backside_img" + " TEXT");
                db.execSQL("ALTER TABLE " + CARDS_TABLE_NAME + " ADD " + "patch_mode_not_recognize" + " INTEGER");

                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("should_update_database", true).commit();
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("database_old_version", oldVersion).commit();
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("database_version", DATABASE_VERSION).commit();
                logger.debug("3-4 THE OLDEST ALTER TABLE ");
            }
            else if(oldVersion == DATABASE_OLD_VERSION_3 && newVersion == DATABASE_VERSION){
                // From version 4 no column is added, and only the flag is set, leaving
                // database_old_version and database_version as they were.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("should_update_database", true).commit();
            } else {
                // Any other pair, for example 1 to 5, clears the flag and leaves every table as it
                // stands.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("should_update_database", false).commit();
            }
        }

		/**
		 * The empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so a
		 * file with a higher version opens with its tables unchanged and its version set to
		 * DATABASE_VERSION.
		 */
		@Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {

		}
    }

    /**
     * Only cards/# is accepted, and it opens the card's original image; every other URI throws
     * IllegalArgumentException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = sUriMatcher.match(uri);
        if (match == CARD_ID) {
            // openFileHelper gets _data for this row through query and opens that path in the
            // given mode, throwing FileNotFoundException when no row matches or the file cannot be
            // opened.
            return openFileHelper(uri, mode);
        }
        throw new IllegalArgumentException("openFile not supported for directories");
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database file is opened on the first
        // getWritableDatabase call, and returning true reports the provider as loaded.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Static, so callable without a provider instance; a later getWritableDatabase call on the
     * same helper opens the database again.
     */
    public static void closeDataBase() {
        if (mOpenHelper != null) {
            mOpenHelper.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A fresh builder per call, since tables, projection map and where clause differ for each
        // URI.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case CARDS:
                qb.setTables(CARDS_TABLE_NAME);
                qb.setProjectionMap(sCardsProjectionMap);
                break;

            case CARD_QUERY:
                logger.debug("card query");
                qb.setTables(CARDS_QUERY_TABLE_NAME);
                qb.setProjectionMap(sCardQueryProjectionMap);
                break;
            case CARD_ID:
                qb.setTables(CARDS_TABLE_NAME);
                // openFile reads _data, the full path of the card's original image: card_org_img
                // holds only its name in the image folder, which is set at run time.
                HashMap<String, String> cardMap = new HashMap<String, String>(sCardsProjectionMap);
                // The map is a copy, so _data never leaks into the shared map used for cards. If
                // the folder were /d/ and card_org_img were a.jpg, _data would read /d/a.jpg;
                // sqlEscapeString quotes the folder so that it enters the SQL as a string literal.
                cardMap.put("_data", DatabaseUtils.sqlEscapeString(Const.BCR_IMG_STORAGE_DIR) + " || card_org_img AS _data");
                qb.setProjectionMap(cardMap);
                // The matcher accepts only digits in this segment, so the id is written into the
                // clause as a bare number, for example _id=42.
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;
            case CARD_CATEGORY:
                qb.setTables(CARDS_CATEGORY_TABLE_NAME);
                qb.setProjectionMap(sCardCategoryProjectionMap);
                break;


            case CARD_CATEGORY_ID:
                qb.setTables(CARDS_CATEGORY_TABLE_NAME);
                qb.setProjectionMap(sCardCategoryProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;

            case CARD_RELATIONSHIP:
                qb.setTables(CARDS_RELATION_TABLE_NAME);
                qb.setProjectionMap(sCardRelationshipProjectionMap);
                break;

            case CARD_RELATIONSHIP_ID:
                qb.setTables(CARDS_RELATION_TABLE_NAME);
                qb.setProjectionMap(sCardRelationshipProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;

            case CARD_CONTENT:
                qb.setTables(CARDS_CONTENT_TABLE_NAME);
                qb.setProjectionMap(sCardContentProjectionMap);
                break;

            case CARD_CONTENT_ID:
                qb.setTables(CARDS_CONTENT_TABLE_NAME);
                qb.setProjectionMap(sCardContentProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The caller's selection is ANDed with any clause added by appendWhere; grouping and
        // having are never used.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the requested URI, so a notifyChange on it, or on a URI under it,
        // tells the cursor's observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Only the cards collection and a single card have a type; every other URI throws here,
        // although query accepts them.
        switch (sUriMatcher.match(uri)) {
            case CARDS:
                return "vnd.android.cursor.dir/vnd.card_holder.label";
            case CARD_ID:
                return "vnd.android.cursor.item/vnd.card_holder.label";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        long rowId;
        Uri uriResult = null;
        Long now;

        switch (sUriMatcher.match(uri)) {
            case CARDS:
            case CARD_ID:
                if (initialValues != null) {
                    // Copies the caller's values so that adding created_date does not change the
                    // caller's object.
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }

                now = System.currentTimeMillis();

                // A caller-supplied created_date wins; otherwise the insert time in epoch
                // milliseconds is stored.
                if (!values.containsKey("created_date")) {
                    values.put("created_date", now);
                }

                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // contact_id is named as the null-column hack, so even empty values insert a row,
                // with contact_id null.
                rowId = db.insert(CARDS_TABLE_NAME, "contact_id", values);
                if (rowId > 0) {
                    // The notification goes to the new row's URI under
                    // CardItem.CardItems.CONTENT_URI, not to the URI the caller passed.
                    uriResult = ContentUris.withAppendedId(CardItem.CardItems.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(uriResult, null);
                    // Writes the same values to the new row a second time, and rowId now holds the
                    // number of rows updated; if that is zero, null is returned even though the
                    // row was already inserted and announced.
                    rowId = db.update(CARDS_TABLE_NAME, values, "_id" + "=?", new String[]{"" + rowId});
                    if (rowId <= 0) {
                        uriResult = null;
                    }
                }

                return uriResult;

            case CARD_CATEGORY:
            case CARD_CATEGORY_ID:

                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }

                // Without card_cate_name nothing is written and the method returns null.
                if (values.containsKey("card_cate_name")) {
                    SQLiteDatabase dbCardCategory = mOpenHelper.getWritableDatabase();
                    rowId = dbCardCategory.insert(CARDS_CATEGORY_TABLE_NAME, "card_cate_name", values);

                    if (rowId > 0) {
                        uriResult = ContentUris.withAppendedId(CardItem.CardItems.CONTENT_CARD_CATEGORY_URI, rowId);
                        getContext().getContentResolver().notifyChange(uriResult, null);
                    }
                }


                return uriResult;

            case CARD_RELATIONSHIP:
            case CARD_RELATIONSHIP_ID:


                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }


                SQLiteDatabase dbCardCategory = mOpenHelper.getWritableDatabase();
                // No null-column hack is given, so empty values make SQLiteDatabase.insert fail
                // and return -1, and the method then returns null.
                rowId = dbCardCategory.insert(CARDS_RELATION_TABLE_NAME, null, values);

                if (rowId > 0) {
                    uriResult = ContentUris.withAppendedId(CardItem.CardItems.CONTENT_CARD_RELATIONSHIP_URI, rowId);
                    getContext().getContentResolver().notifyChange(uriResult, null);
                }


                return uriResult;

            case CARD_CONTENT:
            case CARD_CONTENT_ID:
                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }


                SQLiteDatabase dbCardContent = mOpenHelper.getWritableDatabase();
                // Same rule as relationships: empty values produce no row and a null result.
                rowId = dbCardContent.insert(CARDS_CONTENT_TABLE_NAME, null, values);

                if (rowId > 0) {
                    uriResult = ContentUris.withAppendedId(CardItem.CardItems.CONTENT_CARD_INFORMATION_URI, rowId);
                    getContext().getContentResolver().notifyChange(uriResult, null);
                }


                return uriResult;


            default:
                // An unknown URI throws SQLException here, whereas query, getType, update and
                // delete throw IllegalArgumentException.
                throw new SQLException("Failed to insert row into " + uri);
        }

    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        // Except for cards/#, which is limited to its id, item URIs behave exactly like their
        // collection URIs: the caller's where alone picks the rows, and a null where deletes every
        // row of the table.
        switch (sUriMatcher.match(uri)) {
            case CARDS:
                count = db.delete(CARDS_TABLE_NAME, where, whereArgs);
                break;
            case CARD_ID:
                // For cards/7 with where "alarm=?" and args ["1"], the clause becomes "(alarm=?)
                // AND (_id=?)" with args ["1","7"]; with a null where it is just "_id=?" with
                // ["7"].
                count = db.delete(CARDS_TABLE_NAME, DatabaseUtils.concatenateWhere(where, "_id" + "=?"),
                        DatabaseUtils.appendSelectionArgs(whereArgs, new String[]{uri.getLastPathSegment()}));
                break;

            case CARD_CATEGORY:
            case CARD_CATEGORY_ID:
                count = db.delete(CARDS_CATEGORY_TABLE_NAME, where, whereArgs);
                break;
            case CARD_RELATIONSHIP:
            case CARD_RELATIONSHIP_ID:
                count = db.delete(CARDS_RELATION_TABLE_NAME, where, whereArgs);
                break;
            case CARD_CONTENT:
            case CARD_CONTENT_ID:
                count = db.delete(CARDS_CONTENT_TABLE_NAME, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the URI as passed, even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        // Same routing as delete: apart from cards/#, with an item URI, where alone selects the
        // rows to update.
        switch (sUriMatcher.match(uri)) {
            case CARDS:
                count = db.update(CARDS_TABLE_NAME, values, where, whereArgs);
                break;
            case CARD_ID:
                // Combines the caller's where with the row id exactly as delete does for cards/#.
                count = db.update(CARDS_TABLE_NAME, values, DatabaseUtils.concatenateWhere(where, "_id" + "=?"),
                        DatabaseUtils.appendSelectionArgs(whereArgs, new String[]{uri.getLastPathSegment()}));
                break;

            case CARD_CATEGORY:
            case CARD_CATEGORY_ID:
                count = db.update(CARDS_CATEGORY_TABLE_NAME, values, where, whereArgs);
                break;

            case CARD_RELATIONSHIP:
            case CARD_RELATIONSHIP_ID:
                count = db.update(CARDS_RELATION_TABLE_NAME, values, where, whereArgs);
                break;
            case CARD_CONTENT:
            case CARD_CONTENT_ID:
                count = db.update(CARDS_CONTENT_TABLE_NAME, values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As in delete, observers of the given URI are notified whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
