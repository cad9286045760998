/*
 * Helpers for note records: copying note photos with thumbnails into the note image folders,
 * building a plain-text email body for a note, and mapping a record-type key to a label or an
 * icon. copyImage calls createThumb for each pair of source path and photo name. createThumb reads
 * only the image bounds, then either copies the file unchanged or scales it through a temp file,
 * decrypting it first when the source is encrypted. getFormatEmailText falls back to getRecordType
 * when a note has no text of its own. getRecordType and getTypeResource check the same five keys
 * and both default to the visit_to entry.
 */
package app.util;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

import com.pelrofen.camcard.enterprise.util.Const;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.net.UrlEncoder;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.encryptfile.BF;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.scanner.ScannerEngine;

import java.io.File;
import java.util.ArrayList;

public class NoteShareUtils {

    /**
     * Pairs filePaths[i] with photoUrls[i]; each photo name becomes the file name in both the
     * full-image and thumbnail folders. Returns the names joined by ";", for example
     * "a.jpg;b.jpg", or "" when either list is empty.
     */
    public static String copyImage(ArrayList<String> filePaths,
                                   ArrayList<String> photoUrls) {
        StringBuilder photos = new StringBuilder();
        boolean isFirst = true;
        // Only as many pairs as the shorter list holds are processed; extra entries in the longer
        // list are ignored.
        int count = filePaths.size() > photoUrls.size() ? photoUrls.size()
                : filePaths.size();
        for (int i = 0; i < count; i++) {
            if (isFirst) {
                isFirst = false;
            } else {
                photos.append(";");
            }
            String url = photoUrls.get(i);
            photos.append(url);
            String path = Const.DIR_NOTE_IMAGE + url;
            String threbPath = Const.DIR_NOTE_IMAGE_THUMB + url;
            CardUtils.copyFile(filePaths.get(i), path);
            createThumb(filePaths.get(i), threbPath);
        }

        return photos.toString();
    }

    /**
     * The scale factor is 320 divided by the longer side: 1280x960 gives 0.25 and is scaled down,
     * while 200x100 gives 1.6 and is copied as is. Only the bounds are decoded, so no pixel data
     * is loaded for this check.
     */
    public static void createThumb(String fullImagePath, String thrumbImagePath) {
        final int MAX_SIZE = 320;
        float imgSize = 0;
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BF.decodeFile(fullImagePath, op);
        imgSize = 1.0f * MAX_SIZE
                / Math.max(op.outWidth, op.outHeight);
        if (imgSize >= 1.0f) {
            CardUtils.copyFile(fullImagePath, thrumbImagePath);
        } else {
            String decryptedPath = null;
            try {
                // An encrypted source is first decrypted to a temp file so the scaler reads plain
                // image data. The finally block deletes that copy whether or not scaling
                // succeeded.
                if (FileCryptUtil.isFileEncrypted(fullImagePath)) {
                    String fullImagePath_decrypted = Const.DIR_TMP + "temp";
                    decryptedPath = fullImagePath_decrypted;
                    ISEncryptFile.DecryptFileToFile(fullImagePath, fullImagePath_decrypted);
                    fullImagePath = fullImagePath_decrypted;
                }
                String tempFileName = Const.DIR_TMP + ".tmp";
                // The scaler writes to a temp file, which is then copied to the thumbnail path and
                // deleted.
                ScannerEngine.scaleImage(fullImagePath,
                        tempFileName, imgSize, 0, 80);
                CardUtils.copyFile(tempFileName,
                        thrumbImagePath);
                File tempFile = new File(tempFileName);
                tempFile.delete();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                CardUtils.copyFile(fullImagePath, thrumbImagePath);
            } finally {
                if (decryptedPath != null) {
                    new File(decryptedPath).delete();
                }
            }
        }
    }

    /**
     * Builds the body line by line: the creation time formatted to seconds; a client line made of
     * the name, the title in parentheses and the company, each left out when empty; an address
     * line with a map link only when a position is set; the note text, or the record-type label
     * when the text is empty; and a closing suffix string.
     */
    public static String getFormatEmailText(NoteInfo mInfo, Context mContext) {
        StringBuilder description = new StringBuilder();
        Resources resources = mContext.getResources();
        description.append(resources
                .getString(R.string.c_report_sup_format_email_time)
                + CCEUtils.getFormatTime(mInfo.create_time,
                "yyyy-MM-dd HH:mm:ss"));
        description.append("\n");
        String client = resources
                .getString(R.string.c_report_sup_format_email_client)
                + (TextUtils.isEmpty(mInfo.name) ? "" : mInfo.name)
                + (TextUtils.isEmpty(mInfo.title) ? "" : " (" + mInfo.title
                + ")")
                + (TextUtils.isEmpty(mInfo.company) ? "" : " "
                + mInfo.company);
        description.append(client);
        description.append("\n");
        if (!TextUtils.isEmpty(mInfo.position)) {
            String address = resources
                    .getString(R.string.c_report_sup_format_email_address)
                    + mInfo.position;
            description.append(address);
            // The map query is built from the note's coordinates and URL-encoded as UTF-8.
            String viewMap = "http://maps.google.com/maps?q="
                    + UrlEncoder.encodeUTF8(CCEUtils
                    .getLatLng(mInfo.lnglat));
            description.append("  " + viewMap);
            description.append("\n");
        }
        description.append("\n");
        if (TextUtils.isEmpty(mInfo.getInfo())) {
            description.append(getRecordType(resources, mInfo.type));
        } else {
            description.append(mInfo.getInfo());
        }
        description.append("\n\n");
        String followup = null;
        if (!TextUtils.isEmpty(followup)) {
            description.append(followup);
            description.append("\n");
        }

        String meetPerson = null;
        if (!TextUtils.isEmpty(meetPerson)) {
            description.append(meetPerson);
            description.append("\n");
        }
        String otherAttenders = null;
        if (!TextUtils.isEmpty(otherAttenders)) {
            description.append(otherAttenders);
            description.append("\n");
        }
        description.append("\n\n"
                + resources
                .getString(R.string.c_report_sup_format_email_suffix));
        return description.toString();
    }

    /**
     * A null or unknown type keeps the initial id, so it gets the same label as "visit_to".
     */
    public static String getRecordType(Resources resources, String string) {
        int id = R.string.c_record_type_visit_other;
        if (TextUtils.equals(string, "visit_to")) {
            id = R.string.c_record_type_visit_other;
        } else if (TextUtils.equals(string, "to_visit")) {
            id = R.string.c_record_type_visit_me;
        } else if (TextUtils.equals(string, "conference_call")) {
            id = R.string.c_record_type_phone;
        } else if (TextUtils.equals(string, "email")) {
            id = R.string.c_record_type_email;
        } else if (TextUtils.equals(string, "other")) {
            id = R.string.c_record_type_other;
        }
        return resources.getString(id);
    }

    /**
     * Uses the same keys as getRecordType; an unknown or null type gets the visit-out icon.
     */
    public static int getTypeResource(String type) {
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

}
