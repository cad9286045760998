/*
 * Finds the card templates stored under the template directory, one subdirectory per template, and
 * keeps each one's id, XML path, thumbnail path, display name and edit time. loadTemplates builds
 * each entity from its directory and, before adding it to the list, calls loadTemplateName, which
 * reads the localized name from that directory's XML. getThumb and hasThumb derive
 * language-specific thumbnail file names from thumbPath. init reads the name and edit time from
 * the template root element of the same XML file. Both parsers read from path, so path must be set
 * before either runs.
 */
package com.pelrofen.camcard.mycard;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Xml;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CardUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Ordering is by id alone, so sorted lists come out in lexicographic directory-name order.
 */
public class ARTemplateEntity implements Comparable<ARTemplateEntity> {
    private String id;
    private String name;
    private String path;
    String thumbPath;
    /**
     * Stays 0 unless a digit-only editTime attribute is parsed or setTimestamp is called.
     */
    private int editTime = 0;

    /**
     * Tag and attribute names matched while pulling through the template XML; tag names are
     * compared ignoring case.
     */
    private final String TEMPLATE = "template5d";
    private final String NAME = "name";
    private final String VERSION = "version";
    private final String TIMESTAMP = "editTime";
    private final String STRINGTABLE = "stringtable";
    private final String LANGUAGE = "language";
    private final String ENTRY = "entry";
    private final String TEMPLATE_NAME = "template_name";

    public ARTemplateEntity() {
    }

    public ARTemplateEntity(String id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(int time){
        editTime = time;
    }

    public int getTimestamp(){
        return editTime;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String path) {
        this.thumbPath = path;
    }

    /**
     * Tries a language-specific thumbnail first, then one fallback file; returns null if neither
     * bitmap loads.
     */
    public Bitmap getThumb(Context context) {
        Locale locale = Locale.getDefault();
        String lang = CardUtils.getLang();
        // Replaces the extension with the current language, e.g. ".../abc.jpg" with lang "zh-cn"
        // becomes ".../abc_zh-cn.jpg".
        String zh_thumb = thumbPath.subSequence(0, thumbPath.lastIndexOf('.')) + "_" + lang + ".jpg";
        com.pelrofen.snslogin.Util.debug("TemplateParser", "path=" + zh_thumb);
        Bitmap thumb = CardUtils.loadBitmap(zh_thumb);
        if (thumb == null) {
            String old_thumb = "";
            // Paths containing "v1-" fall back to the plain ".jpg" file; all others fall back to
            // the "_en-us.jpg" variant, e.g. ".../abc_en-us.jpg".
            if (thumbPath.contains("v1-")) {
                old_thumb = thumbPath.subSequence(0, thumbPath.lastIndexOf('.')) + ".jpg";
            } else {
                old_thumb = thumbPath.subSequence(0, thumbPath.lastIndexOf('.')) + "_en-us.jpg";
            }
            thumb = CardUtils.loadBitmap(old_thumb);
        }
        return thumb;
    }

    /**
     * Builds the same language-suffixed name as getThumb but only checks that the file exists on
     * disk, without decoding it.
     */
    public boolean hasThumb(String lang) {
        String thumb = thumbPath.subSequence(0,
                thumbPath.lastIndexOf('.')) + "_" + lang + ".jpg";
        File thumbFile = new File(thumb);
        return thumbFile.exists();
    }

    @Override
    public int compareTo(ARTemplateEntity another) {
        return id.compareTo(another.id);
    }

    /**
     * includes is matched as a substring, so with includes "t1,t2" the directories "t1", "t2" and
     * also "t" pass; null admits every non-hidden entry.
     */
    public static List<ARTemplateEntity> loadTemplates(String includes) {
        List<ARTemplateEntity> templates = new ArrayList<ARTemplateEntity>();
        File root = new File(Const.DIR_TEMPLATE);
        File[] files = root.listFiles();
        // An unreadable or empty root returns the empty list at once, skipping the sort.
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.isHidden()) {
                    if (includes != null) {
                        if (!includes.contains(file.getName())) {
                            continue;
                        }
                    }
                    if (file.isDirectory()) {
                        // A directory counts as a template only if it holds an XML file named
                        // after itself, e.g. "t1/t1.xml"; the thumbnail is assumed to be
                        // "t1/t1.jpg" without checking.
                        File cardIni = new File(file.getAbsolutePath() + File.separator
                                + file.getName() + ".xml");
                        if (cardIni.exists()) {
                            ARTemplateEntity entity = new ARTemplateEntity();
                            String id = file.getName();
                            entity.setId(id);
                            entity.setPath(file.getAbsolutePath() + File.separator + id + ".xml");
                            entity.setThumbPath(file.getAbsolutePath() + File.separator
                                    + id + ".jpg");
                            // Needs path set just above, since the name is read from that XML
                            // file.
                            entity.loadTemplateName();
                            templates.add(entity);
                        }
                    }
                }
            }
        } else {
            return templates;
        }
        Collections.sort(templates);
        return templates;
    }

    /**
     * Passes null includes, so the result is every template directory.
     */
    public static List<ARTemplateEntity> loadTemplates(boolean all) {
        List<ARTemplateEntity> templates = null;
        templates = ARTemplateEntity.loadTemplates(null);
        return templates;
    }

    /**
     * Reads the template_name entry for the current language; if none is found, the English entry
     * is used, which may leave name null.
     */
    private void loadTemplateName() {
        File xml = new File(path);
        if (xml.exists()) {
            Locale locale = Locale.getDefault();
            String lang = CardUtils.getLang();
            InputStream inputStream = null;
            XmlPullParser xmlPullParser = Xml.newPullParser();
            String engName = null;
            try {
                inputStream = new FileInputStream(xml);
                xmlPullParser.setInput(inputStream, "utf-8");

                int eventType = xmlPullParser.getEventType();
                //读取英语
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // For non-English languages, the first en-us language tag triggers a forward
                    // scan for the template_name entry, whose text is kept as the fallback in
                    // engName.
                    if (eventType == XmlPullParser.START_TAG
                            && (xmlPullParser.getName() != null && xmlPullParser
                            .getName().equalsIgnoreCase(LANGUAGE))
                            && !lang.equals("en-us")) {
                        boolean isEng = "en-us".equals(xmlPullParser.getAttributeValue(null, "value"));
                        if (isEng) {
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG
                                        && (xmlPullParser.getName() != null && xmlPullParser
                                        .getName().equalsIgnoreCase(ENTRY))
                                        && TEMPLATE_NAME.equals(xmlPullParser.getAttributeValue(null, "id"))) {
                                    // Only a text event directly after the entry's start tag is
                                    // taken as the name; an empty entry is passed over and the
                                    // scan goes on.
                                    if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                        engName = xmlPullParser.getText();
                                        break;
                                    }
                                }
                                eventType = xmlPullParser.next();
                            }
                        }
                    }
                    //读取当前语言
                    if (eventType == XmlPullParser.START_TAG
                            && (xmlPullParser.getName() != null && xmlPullParser
                            .getName().equalsIgnoreCase(LANGUAGE))
                            && lang.equals(xmlPullParser.getAttributeValue(null, "value"))) {
                        // On the language tag matching lang, scans forward to the first
                        // template_name entry (id compared ignoring case), sets it as name and
                        // returns; the finally block still closes the stream.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG
                                    && (xmlPullParser.getName() != null && xmlPullParser
                                    .getName().equalsIgnoreCase(ENTRY))
                                    && TEMPLATE_NAME.equalsIgnoreCase(xmlPullParser.getAttributeValue(null, "id"))) {
                                if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                    this.setName(xmlPullParser.getText());
                                    return;
                                }
                            }
                            eventType = xmlPullParser.next();
                        }
                    }
                    // For example, with lang "zh-cn" and both language sections present, engName
                    // is filled first, then the zh-cn entry sets name and returns; if that entry
                    // is missing, the scan reaches the end and name becomes engName.
                    eventType = xmlPullParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when no current-language entry was found, including after a parse
            // exception.
            this.setName(engName);

        }
    }

    /**
     * Stops at the first template root tag, taking its name attribute and, if present, its
     * editTime attribute.
     */
    private void init() {
        File xml = new File(path);
        com.pelrofen.snslogin.Util.debug("Entity", "init path=" + path);
        if (xml.exists()) {
            InputStream inputStream = null;
            XmlPullParser xmlPullParser = Xml.newPullParser();
            try {
                inputStream = new FileInputStream(xml);
                xmlPullParser.setInput(inputStream, "utf-8");
                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    com.pelrofen.snslogin.Util.debug("Entity", "event=" + eventType
                            + " tag=" + xmlPullParser.getName());
                    if (eventType == XmlPullParser.START_TAG
                            && (xmlPullParser.getName() != null && xmlPullParser.getName().equalsIgnoreCase(
                            TEMPLATE))) {

                        com.pelrofen.snslogin.Util.debug("Entity", "xmlParser.getAttributeValue(null, NAME)="
                                + xmlPullParser.getAttributeValue(null, NAME)
                                + " xmlParser.getAttributeValue(null, VERSION)="
                                + xmlPullParser.getAttributeValue(null, VERSION));
                        String name = xmlPullParser.getAttributeValue(null, NAME);
                        this.setName(name);
                        String editTime = xmlPullParser.getAttributeValue(null, TIMESTAMP);
                        // Accepts only non-empty all-digit strings; a value too big for int makes
                        // Integer.valueOf throw, which the catch below absorbs, leaving name set
                        // but editTime unchanged.
                        if (!TextUtils.isEmpty(editTime) && TextUtils.isDigitsOnly(editTime)) {
                            this.setTimestamp(Integer.valueOf(editTime));
                        }

                        break;
                    }
                    eventType = xmlPullParser.next();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
