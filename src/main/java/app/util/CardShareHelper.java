/*
 * Packages the user's own card for sharing, either as plain text or as files. The card's vCard
 * text is copied to a uniquely named file and zipped with any front and back images. The zip is
 * then rewritten through an AES/CBC cipher, behind an 8-byte length header and zero padding, as a
 * .tar file in the card folder. loadMyCardStream drives that path, also makes temporary copies of
 * the card images, and returns content Uris for all of them. getSharedCardContent instead renders
 * a parsed VCardEntry as labelled text lines, ending with the static share URL held by
 * ShareUrlLoader when one is set.
 */
package app.util;

import com.pelrofen.camcard.enterprise.util.FileUtil;

import com.pelrofen.camcard.enterprise.util.Const;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;

import app.files.FileUriHelper;
import app.files.ShareUrlLoader;
import app.net.ShortUuid;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CardShareHelper {

    /**
     * Opens dest for writing as a zip and returns null if the file cannot be created;
     * zipCardContent then skips all archiving and returns null itself.
     */
    private static ZipOutputStream openZipOutput(String dest) {
        ZipOutputStream out = null;
        try {
            FileOutputStream fos = new FileOutputStream(dest);
            out = new ZipOutputStream(fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Returns a three-slot array. Slot 0 is a fresh copy of the vCard text in CARD_FOLDER. Slots 1
     * and 2 are the absolute paths of the front and back images, left null when a path is empty or
     * its file does not exist. The copy lets zipCardContent add the vCard to the zip and then
     * delete it without touching the source file.
     */
    private static String[] prepareCardFiles(String vcfPath, String frontImage, String backImage) {
        String[] result = new String[3];
        // ShortUuid.gen gives each copy its own name, so repeated shares do not overwrite one
        // another's temporary vCard.
        String newFileName = Const.CARD_FOLDER + ShortUuid.gen() + ".vcf";
        String info = FileUtil.readFileString(vcfPath);
        FileWriter fw;
        try {
            fw = new FileWriter(newFileName);
            fw.write(info, 0, info.length());
            fw.close();
            result[0] = newFileName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (!TextUtils.isEmpty(frontImage)) {
            File frontFile = new File(frontImage);
            if (frontFile.exists()) {
                result[1] = frontFile.getAbsolutePath();
            }
        }
        if (!TextUtils.isEmpty(backImage)) {
            File backFile = new File(backImage);
            if (backFile.exists()) {
                result[2] = backFile.getAbsolutePath();
            }
        }
        return result;
    }

    /**
     * Adds one file as a zip entry named by its base name only, with no directory part. A null
     * path, a null stream or a file that does not exist adds nothing, so empty image slots are
     * skipped quietly.
     */
    private static void addFileToZip(String file, ZipOutputStream out) {
        if (file == null || out == null) {
            return;
        }
        InputStream fi = null;
        InputStream origin = null;
        try {
            File f = new File(file);
            if (f.exists()) {
                String filename = f.getName();
                ZipEntry entry = new ZipEntry(filename);
                // Content is read through the stream from FileCryptUtil.getCorrectInputStream
                // rather than a plain FileInputStream, so the zip holds whatever that stream
                // yields for this file.
                fi = FileCryptUtil.getCorrectInputStream(f);
                origin = new BufferedInputStream(fi, 2048);
                byte[] data = new byte[2048];
                int count;
                out.putNextEntry(entry);
                while ((count = origin.read(data)) != -1) {
                    out.write(data, 0, count);
                }
                CardUtils.safeClose(origin);
                out.flush();
                out.closeEntry();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Read and write failures are rethrown unchecked; the catch of Exception in
            // zipCardContent picks them up and abandons the archive.
            throw new IllegalStateException(e);
        }
    }


    /**
     * Writes value little-endian, with byte 0 the lowest 8 bits and byte 7 the highest. For 300,
     * bytes[0] = 300 % 256 = 44 and bytes[1] = 300 / 256 = 1, and the rest stay 0. Zero and
     * negative values leave all eight bytes zero.
     */
    public static byte[] convertLongTo8Bytes(long value) {
        byte[] bytes = new byte[8];
        if (value > 0) {
            bytes[7] = (byte) (value / 0x100000000000000L);
            bytes[6] = (byte) ((value % 0x100000000000000L) / 0x1000000000000L);
            bytes[5] = (byte) ((value % 0x1000000000000L) / 0x10000000000L);
            bytes[4] = (byte) ((value % 0x10000000000L) / 0x100000000L);
            bytes[3] = (byte) ((value % 0x100000000L) / 0x1000000L);
            bytes[2] = (byte) ((value % 0x1000000L) / 0x10000L);
            bytes[1] = (byte) ((value % 0x10000L) / 0x100L);
            bytes[0] = (byte) (value % 0x100L);
        }
        return bytes;
    }

    public static String[] getMyCardContent() {
        return prepareCardFiles(Const.DIR_PRIVATE + "mycard.vcf",
                Const.DIR_PRIVATE + "mycard_front.jpg",
                Const.DIR_PRIVATE + "mycard_back.jpg");
    }


    /**
     * Builds one line per non-empty field in a fixed order: display name, phones, emails,
     * websites, IM, then title, department and company for each organization. Address and postcode
     * for each postal entry follow, then nicknames, SNS, anniversaries and the share URL. Each
     * line is a label, ": " and the value. Empty fields produce no line, so an entry with nothing
     * set gives an empty string.
     */
    public static String getSharedCardContent(Context context, VCardEntry entry) {

        StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(entry.getDisplayName())) {
            builder.append(entry.getDisplayName());
            builder.append("\n");
        }

        if (entry.getPhoneList() != null) {
            for (VCardEntry.PhoneData data : entry.getPhoneList()) {
                if (!TextUtils.isEmpty(data.data)) {
                    // Phone labels come from CardUtils.getLabel, which is given the entry's type
                    // and its own label text.
                    builder.append(CardUtils.getLabel(
                            context.getResources(),
                            2,
                            data.type,
                            data.label));
                    builder.append(": ");
                    builder.append(data.data);
                    builder.append("\n");
                }
            }
        }

        if (entry.getEmailList() != null) {
            for (VCardEntry.EmailData data : entry.getEmailList()) {
                if (!TextUtils.isEmpty(data.data)) {
                    builder.append(context.getString(R.string.email));
                    builder.append(": ");
                    builder.append(data.data);
                    builder.append("\n");
                }
            }
        }

        if (entry.getWebsiteList() != null) {
            for (VCardEntry.WebSiteData data : entry.getWebsiteList()) {
                if (!TextUtils.isEmpty(data.data)) {
                    builder.append(context.getString(R.string.label_web));
                    builder.append(": ");
                    builder.append(data.data);
                    builder.append("\n");
                }
            }
        }

        if (entry.getImList() != null) {
            for (VCardEntry.ImData data : entry.getImList()) {
                if (!TextUtils.isEmpty(data.data)) {
                    String protocol;
                    // For type 0 the entry's customProtocol text is shown as the protocol; any
                    // other type is turned into a label by CardUtils.getLabel.
                    if (data.type == 0) {
                        protocol = data.customProtocol;
                    } else {
                        protocol = CardUtils.getLabel(
                                context.getResources(),
                                6, data.type);
                    }
                    builder.append(context.getString(R.string.label_im));
                    builder.append(" ");
                    builder.append(protocol);
                    builder.append(": ");
                    builder.append(data.data);
                    builder.append("\n");
                }
            }
        }

        if (entry.getOrganizationList() != null) {
            for (VCardEntry.OrganizationData data : entry.getOrganizationList()) {
                if (!TextUtils.isEmpty(data.titleName)) {
                    builder.append(context.getString(R.string.jobtitle));
                    builder.append(": ");
                    builder.append(data.titleName);
                    builder.append("\n");
                }

                if (!TextUtils.isEmpty(data.departmentName)) {
                    builder.append(context.getString(R.string.department));
                    builder.append(": ");
                    builder.append(data.departmentName);
                    builder.append("\n");
                }

                if (!TextUtils.isEmpty(data.companyName)) {
                    builder.append(context.getString(R.string.company));
                    builder.append(": ");
                    builder.append(data.companyName);
                    builder.append("\n");
                }
            }
        }

        if (entry.getPostalList() != null) {
            for (VCardEntry.PostalData data : entry.getPostalList()) {

                // Each postal entry is formatted as one address string with the default vCard
                // type, and its postcode gets a separate line after it.
                String address = data.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT);
                if (!TextUtils.isEmpty(address)) {
                    builder.append(context.getString(R.string.address));
                    builder.append(": ");
                    builder.append(address);
                    builder.append("\n");
                }

                if (!TextUtils.isEmpty(data.postalCode)) {
                    builder.append(context.getString(R.string.postcode));
                    builder.append(": ");
                    builder.append(data.postalCode);
                    builder.append("\n");
                }
            }
        }

        if (entry.getNickNameList() != null) {
            for (String nick : entry.getNickNameList()) {
                if (!TextUtils.isEmpty(nick)) {
                    builder.append(context.getString(R.string.label_nick));
                    builder.append(": ");
                    builder.append(nick);
                    builder.append("\n");
                }
            }
        }

        if (entry.getSnsList() != null) {
            for (VCardEntry.SnsData data : entry.getSnsList()) {
                if (!TextUtils.isEmpty(data.data)) {
                    // As with IM, type 0 shows the entry's own label text, while other types are
                    // looked up through CardUtils.getLabel; anniversaries below follow the same
                    // rule.
                    String label = data.type == 0
                            ? data.label : CardUtils.getLabel(context.getResources(), 10, data.type);
                    builder.append(label);
                    builder.append(": ");
                    builder.append(data.data);
                    builder.append("\n");
                }
            }
        }

        if (entry.getAnniversaryList() != null) {
            for (VCardEntry.EventData data : entry.getAnniversaryList()) {
                if (!TextUtils.isEmpty(data.data)) {
                    String label = data.type == 0 ?
                            data.label :
                            CardUtils.getLabel(context.getResources(), 11, data.type);
                    builder.append(label);
                    builder.append(": ");
                    builder.append(data.data);
                    builder.append("\n");
                }
            }
        }


        // ShareUrlLoader.share_url is shared static state, so this line appears only if it already
        // holds a non-empty value when this method runs.
        if (!TextUtils.isEmpty(ShareUrlLoader.share_url)) {
            builder.append(context.getString(R.string.ccb117_personal_e_card));
            builder.append(": ");
            builder.append(ShareUrlLoader.share_url);
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Parses the private mycard.vcf and renders it. When CardEntryLoader yields no entry, this
     * returns null rather than an empty string.
     */
    public static String getSharedMyCardContent(Context context) {
        VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE + "mycard.vcf");
        if (entry == null) {
            return null;
        }
        return getSharedCardContent(context, entry);
    }

    /**
     * Returns Uris for whichever of the front and back images exist, in that order. The encrypted
     * card archive follows when shareVcf is true and the archive was created.
     */
    public static ArrayList<Uri> loadMyCardStream(Activity context, boolean shareVcf) {
        ArrayList<Uri> list = new ArrayList<Uri>();
        File mycardFrontImage = new File(Const.DIR_PRIVATE + "mycard_front.jpg");
        File mycardBackImage = new File(Const.DIR_PRIVATE + "mycard_back.jpg");
        if (mycardFrontImage.exists()) {
            File front = new File(Const.CARD_TMP_FOLDER + mycardFrontImage.getName());
            // Deleting first means an earlier temporary copy in CARD_TMP_FOLDER does not linger in
            // place of the new one.
            front.delete();
            CardUtils.DecryptFileToFile(mycardFrontImage.getAbsolutePath(), front.getAbsolutePath());
            list.add(FileUriHelper.getSafeUri(context, front));
        }
        if (mycardBackImage.exists()) {
            File back = new File(Const.CARD_TMP_FOLDER + mycardBackImage.getName());
            back.delete();
            CardUtils.DecryptFileToFile(mycardBackImage.getAbsolutePath(), back.getAbsolutePath());
            list.add(FileUriHelper.getSafeUri(context, back));
        }

        if (shareVcf) {
            String[] myCards = CardShareHelper.getMyCardContent();
            // zipCardContent returns null when preparing or archiving fails, and then no archive
            // Uri is added, so the list may hold only images or nothing at all.
            String zipFileName = CardShareHelper.zipCardContent(context, myCards);
            if (zipFileName != null) {
                list.add(FileUriHelper.getSafeUri(context, new File(zipFileName)));
            }
        }
        return list;
    }

    /**
     * Expects the three-slot array from prepareCardFiles. Zips its files to INTRO_CARDS_ZIP_FILE,
     * then encrypts that zip into a dated .tar in CARD_FOLDER. Returns the .tar path, or null on a
     * null array or any failure.
     */
    public static String zipCardContent(Context context, String[] file) {

        if (file == null) {
            return null;
        }

        ZipOutputStream out = openZipOutput(Const.INTRO_CARDS_ZIP_FILE);
        if (out != null) {
            try {
                String f = file[0];
                addFileToZip(f, out);
                // The vCard in slot 0 is a temporary copy, so it is removed once it is in the zip.
                File ff = new File(f);
                if (ff.exists()) {
                    ff.delete();
                }
                addFileToZip(file[1], out);
                addFileToZip(file[2], out);
                // The zip must be finished and closed before it is read back below. Otherwise its
                // central directory would be missing from the encrypted copy.
                out.finish();
                out.close();
                // The cipher uses the fixed key and IV from Const. PKCS7Padding adds its own 1 to
                // 16 bytes at the end, separate from the zero padding written below.
                SecretKeySpec skeySpec = new SecretKeySpec(Const.INTRO_KEY, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(Const.INTRO_VECTOR));
                String tarFileName = Const.CARD_FOLDER + "Shared_Cards_" + CardUtils.getDateAsName() + ".tar";
                CipherOutputStream cout = new CipherOutputStream(new FileOutputStream(tarFileName), cipher);

                InputStream in = FileCryptUtil.getCorrectInputStream(Const.INTRO_CARDS_ZIP_FILE);
                // 8-byte length header, then the zip data, zero-padded to a 16-byte boundary
                int available = in.available();
                // For a 100-byte zip, (100 + 8) % 16 = 12, so diff = 4, and header, data and
                // padding total 112 bytes, a multiple of 16. When the sum is already a multiple of
                // 16, diff is 16 and the check below writes no padding.
                int diff = 16 - (available + 8) % 16;
                // The header records the unpadded zip length. That length is what separates the
                // data from the zero padding that follows it.
                byte[] diffBytes = convertLongTo8Bytes(available);
                cout.write(diffBytes);

                int length;
                byte b[] = new byte[1024];
                while ((length = in.read(b)) != -1) {
                    cout.write(b, 0, length);
                }
                if (diff > 0 && diff < 16) {
                    byte[] bb = new byte[diff];
                    for (int i = 0; i < diff; i++) {
                        bb[i] = 0;
                    }
                    cout.write(bb);
                }

                // Closing the CipherOutputStream runs the cipher's final step, which writes the
                // last block with its PKCS7 padding.
                cout.flush();
                cout.close();
                in.close();
                return tarFileName;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the zip stream is closed and the temporary vCard copy in slot 0 is
                // removed before null is returned.
                CardUtils.safeClose(out);
                new File(file[0]).delete();
            }
        }
        return null;
    }
}
