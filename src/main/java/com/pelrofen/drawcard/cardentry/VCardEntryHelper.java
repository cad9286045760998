/*
 * Reads contact values out of one VCardEntry at a time, addressed either by an item key from
 * VMapContstant.VMapEntry or by a mapping path. getInstance hands every caller the same shared
 * instance and re-points it at the given entry, resetting per-category records of which list
 * indices have been handed out. The typed lookups pick an entry by a type constant resolved
 * reflectively from Contacts, often fall back to a primary entry, read a public field by name and
 * record the chosen index. getDefaultValueByType then returns the first entry whose index is not
 * yet recorded, so a default read after a typed read skips what the typed read took.
 */
package com.pelrofen.drawcard.cardentry;

import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 从VCardEntry对象中读取各项值的一个公用的帮助类
 */
public class VCardEntryHelper {

    /**
     * Single shared instance; because getInstance re-initialises it, any holder sees whichever
     * entry the latest getInstance call supplied.
     */
    private static VCardEntryHelper mVCardEntryHelper;

    /**
     * Codes the two switch statements below branch on, keyed by the first segment of a mapping
     * path. Codes 1, 5 and 7 have no case in either switch, so those class names yield null.
     */
    private static HashMap<String, Integer> cardInfos = new HashMap<String, Integer>();

    /**
     * Entry currently being read; set by init and used only by the two-segment getter path in
     * getBasicValueByPropertyMapValue.
     */
    private VCardEntry mVCardEntry = null;

    /**
     * Each category keeps the list taken from the entry plus the indices into it already handed
     * out; init resets each pair together.
     */
    private List<VCardEntry.EmailData> listEmails = null;
    /**
     * Typed lookups add indices without checking for an earlier copy, so duplicates can occur; the
     * contains checks in getDefaultValueByType are unaffected by them.
     */
    private List<Integer> listEmailsForUsed = null;

    private List<VCardEntry.ImData> listIms = null;
    private List<Integer> listImsForUsed = null;

    private List<VCardEntry.PhoneData> listPhones = null;
    private List<Integer> listPhonesForUsed = null;

    private List<VCardEntry.SnsData> listSns = null;
    private List<Integer> listSnsForUsed = null;

    /**
     * Organization and postal indices are recorded by the typed lookups, but getDefaultValueByType
     * ignores these records and always reads element 0.
     */
    private List<VCardEntry.OrganizationData> listOrganizations = null;
    private List<Integer> listOrganizationsForUsed = null;

    /**
     * Photo lists are read only by the byte and format-name lookups; no default lookup touches
     * them.
     */
    private List<VCardEntry.PhotoData> listPhotos = null;
    private List<Integer> listPhotosForUsed = null;

    private List<VCardEntry.PostalData> listPostals = null;
    private List<Integer> listPostalsForUsed = null;

    private List<VCardEntry.WebSiteData> listWebsites = null;
    private List<Integer> listWebsitesForUsed = null;

    /**
     * Keys must match the first segment of VMapEntry paths exactly, and getTypeValue also uses the
     * same segment as the nested class name under Contacts.
     */
    static
    {
        cardInfos.put("Email", 0);
        cardInfos.put("Event", 1);
        cardInfos.put("Im", 2);
        cardInfos.put("Organization", 3);
        cardInfos.put("Phone", 4);
        cardInfos.put("Relation", 5);
        cardInfos.put("Sns", 6);
        cardInfos.put("StructuredName", 7);
        cardInfos.put("StructuredPostal", 8);
        cardInfos.put("Website", 9);
    }

    /**
     * Private so instances come only from getInstance.
     */
    private VCardEntryHelper(){}

    /**
     * Creates the instance on first use, then reloads it from vCardEntry on every call.
     * Synchronisation covers only this call; the lookups that follow read and change the shared
     * lists without locking.
     */
    public static synchronized VCardEntryHelper getInstance(VCardEntry vCardEntry)
    {
        if (mVCardEntryHelper == null)
        {
            mVCardEntryHelper = new VCardEntryHelper();
        }

        mVCardEntryHelper.init(vCardEntry);

        return mVCardEntryHelper;
    }

    /**
     * Copies the entry's lists and empties or creates the used-index lists, so a new entry starts
     * with nothing handed out. With a null entry only mVCardEntry is replaced: lists and records
     * from the previous entry stay in place, and on a first call they stay null.
     */
    private void init(VCardEntry vCardEntry)
    {
        mVCardEntry = vCardEntry;
        if (mVCardEntry != null)
        {
            listEmails = mVCardEntry.getEmailList();
            listIms = mVCardEntry.getImList();
            listPhones = mVCardEntry.getPhoneList();
            listSns = mVCardEntry.getSnsList();
            listOrganizations = mVCardEntry.getOrganizationList();
            listPhotos = mVCardEntry.getPhotoList();
            listPostals = mVCardEntry.getPostalList();
            listWebsites = mVCardEntry.getWebsiteList();

            // An existing record list is reused; clearing it drops the indices recorded for the
            // previous entry.
            if (listEmailsForUsed == null)
            {
                listEmailsForUsed = new ArrayList<Integer>();
            }
            else
            {
                listEmailsForUsed.clear();
            }

            if (listImsForUsed == null)
            {
                listImsForUsed = new ArrayList<Integer>();
            }
            else
            {
                listImsForUsed.clear();
            }

            if (listPhonesForUsed == null)
            {
                listPhonesForUsed = new ArrayList<Integer>();
            }
            else
            {
                listPhonesForUsed.clear();
            }

            if (listSnsForUsed == null)
            {
                listSnsForUsed = new ArrayList<Integer>();
            }
            else
            {
                listSnsForUsed.clear();
            }

            if (listOrganizationsForUsed == null)
            {
                listOrganizationsForUsed = new ArrayList<Integer>();
            }
            else
            {
                listOrganizationsForUsed.clear();
            }

            if (listPhotosForUsed == null)
            {
                listPhotosForUsed = new ArrayList<Integer>();
            }
            else
            {
                listPhotosForUsed.clear();
            }

            if (listPostalsForUsed == null)
            {
                listPostalsForUsed = new ArrayList<Integer>();
            }
            else
            {
                listPostalsForUsed.clear();
            }

            if (listWebsitesForUsed == null)
            {
                listWebsitesForUsed = new ArrayList<Integer>();
            }
            else
            {
                listWebsitesForUsed.clear();
            }
        }
    }

    /**
     * 返回经常用、只有一个、类型默认为 TYPE_WORK的值，比如 name, home, street等的值
     * @param item 数据Item关键字，如：Name,Home,NickName
     */
    public String getBasicValueByItemType(String item)
    {
        String result = null;
        // An unknown key maps to null and the method returns null without touching any used-index
        // record. Example: "Company" becomes "Organization.TYPE_WORK.companyName".
        String sProperty = VMapContstant.VMapEntry.get(item);
        if (sProperty != null)
        {
            result = getBasicValueByPropertyMapValue(sProperty);
        }

        return result;
    }

    /**
     * 返回经常用、只有一个、类型默认为 TYPE_WORK的值，比如 name, home, street等的值
     * @param sPropertyMapValue 格式为 ClassName.Type.Property 或 ClassName.MethodSuffix 的映射值
     */
    public String getBasicValueByPropertyMapValue(String sPropertyMapValue)
    {
        String result = null;

        try
        {
            // Three segments select a typed lookup, two segments name a getter on the entry, and
            // any other count leaves result null. A null argument throws here and is caught below,
            // also giving null.
            String[] strs = sPropertyMapValue.trim().split("\\.");
            if (strs.length == 3)
            {
                String sContainClassName = strs[0].trim();

                String sCheckTypeName = strs[1];
                String sPropertyName = strs[2];

                // Resolves e.g. "Phone" and "TYPE_WORK" to the static int
                // Contacts$Phone.TYPE_WORK. On failure it is -1, so selection falls to entries
                // whose type field is -1 or to the primary fallback where the lookup has one.
                int type = getTypeValue(sContainClassName, sCheckTypeName);

                // A class name absent from cardInfos makes the unboxing throw
                // NullPointerException, caught below so result stays null.
                int n = cardInfos.get(sContainClassName);
                switch (n)
                {
                    case 0:
                        result = getEmailByType(type, sPropertyName);
                        break;
                    case 2:
                        result = getImByType(type, sPropertyName);
                        break;
                    case 3:
                        result = getOrganizationByType(type, sPropertyName);
                        break;
                    case 4:
                        result = getPhoneByType(type, sPropertyName);
                        break;
                    case 6:
                        result = getSnsByType(type, sPropertyName);
                        break;
                    case 8:
                        result = getStructuredPostalByType(type, sPropertyName);
                        break;
                    case 9:
                        result = getWebsiteByType(type, sPropertyName);
                        break;
                }
            }
            else if (strs.length == 2)
            {
                // strs[0] is not consulted here: "StructuredName.NickNameList" calls
                // getNickNameList() on the entry whatever the first segment says.
                String sMethodType = strs[1];
                String sMethodName = "get" + sMethodType;
                // A null parameter-type array counts as no parameters, so only a public
                // zero-argument getter is found; otherwise NoSuchMethodException is caught below.
                Method method = mVCardEntry.getClass().getMethod(sMethodName, (Class<?>[]) null);

                Object returnObject = method.invoke(mVCardEntry, (Object[]) null);
                if (returnObject == null)
                {
                    result = null;
                }
                else
                {
                    result = returnObject.toString();
                    // 列表的toString形如"[...]"，去掉首尾的方括号
                    if (result != null && returnObject instanceof List && result.startsWith("[") && result.endsWith("]"))
                    {
                        // Only a list's string form loses its surrounding brackets. A list printed
                        // as "[a, b]" becomes "a, b", and "[null]" becomes null.
                        result = result.substring(1, result.length() - 1);
                        if ("null".equals(result))
                        {
                            result = null;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Every reflection or lookup failure is only printed, so the caller gets null for a
            // failure exactly as for a missing value.
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * 返回该类型中下一个尚未使用的值（Organization和StructuredPostal取第一个元素的属性值）
     * @param item 只有类型，如：Phone,Email
     */
    public String getDefaultValueByType(String item)
    {
        String result = null;

        // Only the class segment and property segment of the mapped path are used; the type
        // segment is ignored, so "Telephone" and "Fax" both take the next unused phone.
        String sPropertyMapValue = VMapContstant.VMapEntry.get(item);
        if (sPropertyMapValue != null)
        {
            String[] strs = sPropertyMapValue.trim().split("\\.");
            if (strs.length == 3)
            {
                String sContainClassName = strs[0].trim();

                String sPropertyName = strs[2];

                // No try surrounds this, so a class name missing from cardInfos throws
                // NullPointerException out to the caller.
                int n = cardInfos.get(sContainClassName);

                switch (n)
                {
                    case 0: //Email
                        if (listEmails != null)
                        {
                            // Linear scan for the first index not yet recorded. The data field is
                            // read directly, so the property segment does not matter here.
                            // Example: emails [a, b] with index 0 taken by getEmailByType gives b
                            // and records 1; a further call finds none and gives null.
                            for (int i=0; i<listEmails.size(); i++)
                            {
                                if (! listEmailsForUsed.contains(i))
                                {
                                    result = listEmails.get(i).data;
                                    listEmailsForUsed.add(i);
                                    break;
                                }
                            }
                        }
                        break;

                    case 2: //Im
                        if (listIms != null)
                        {
                            for (int i=0; i<listIms.size(); i++)
                            {
                                if (! listImsForUsed.contains(i))
                                {
                                    result = listIms.get(i).data;
                                    listImsForUsed.add(i);
                                    break;
                                }
                            }
                        }
                        break;

                    case 3: //Organization
                        // Always element 0 and nothing is recorded, so repeated calls return the
                        // same organization; the property segment picks the field, e.g.
                        // companyName or titleName.
                        if (listOrganizations != null && listOrganizations.size() > 0)
                        {
                            VCardEntry.OrganizationData organizationData = listOrganizations.get(0);
                            try
                            {
                                Field field = VCardEntry.OrganizationData.class.getField(sPropertyName);
                                field.setAccessible(true);

                                // A null field value makes toString throw; the catch leaves result
                                // null.
                                result = field.get(organizationData).toString();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case 4: //Phone
                        if (listPhones != null)
                        {
                            for(int i=0; i<listPhones.size(); i++)
                            {
                                if (! listPhonesForUsed.contains(i))
                                {
                                    result = listPhones.get(i).data;
                                    listPhonesForUsed.add(i);
                                    break;
                                }
                            }

                            // Only a non-blank phone gets the "Phone:" prefix; a blank one is
                            // returned unchanged and null stays null. Example: "123" becomes
                            // "Phone:123".
                            if (result != null && result.trim().length() > 0)
                            {
                                if (result != null)
                                {
                                    result = "Phone:" + result;
                                }
                            }
                        }
                    break;
                    case 6: //Sns
                        if (listSns != null)
                        {
                            for (int i=0; i<listSns.size(); i++)
                            {
                                if (! listSnsForUsed.contains(i))
                                {
                                    result = listSns.get(i).data;
                                    listSnsForUsed.add(i);
                                    break;
                                }
                            }
                        }
                    break;
                    case 8: //StructuredPostal
                        // Same rule as Organization: element 0 only, no record, and the property
                        // segment names the field, such as street or postalCode.
                        if (listPostals != null && listPostals.size() > 0)
                        {
                            VCardEntry.PostalData postal = listPostals.get(0);
                            try
                            {
                                Field field = VCardEntry.PostalData.class.getField(sPropertyName);
                                field.setAccessible(true);
                                result = field.get(postal).toString();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    break;
                    case 9: //Website
                        if (listWebsites != null)
                        {
                            for (int i=0; i<listWebsites.size(); i++)
                            {
                                if (! listWebsitesForUsed.contains(i))
                                {
                                    result = listWebsites.get(i).data;
                                    listWebsitesForUsed.add(i);
                                    break;
                                }
                            }
                        }
                    break;
                }

            }
        }

        return result;
    }

    /**
     * Builds the binary name of a nested class of Contacts, e.g. "Phone" gives Contacts$Phone, and
     * reads the named public static field through getInt(null). A missing class or field, or a
     * field not readable as int, is printed and gives -1.
     */
    private int getTypeValue(String sTypeClassName, String sTypeName)
    {
        int result = -1;
        try
        {
            String cls = Contacts.class.getName() + "$" + sTypeClassName;
            Class<?> myCls = Class.forName(cls);
            Field field = myCls.getField(sTypeName);
            result = field.getInt(null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the named field of the first phone whose type equals type, recording its index; with
     * no match it falls back to the last phone flagged primary. Example: phones [A mobile primary,
     * B work]: type work gives B and records 1, type fax gives A and records 0. Null when neither
     * exists or listPhones is null.
     */
    public String getPhoneByType(int type, String sPropertyName)
    {
        String result = null;
        if (listPhones != null)
        {
            VCardEntry.PhoneData primaryPhoneData = null;

            try
            {
                Field field = VCardEntry.PhoneData.class.getField(sPropertyName);
                for (int i=0; i<listPhones.size(); i++)
                {
                    VCardEntry.PhoneData pd = listPhones.get(i);

                    if (pd.isPrimary)
                    {
                        primaryPhoneData = pd;
                    }

                    if (type == pd.type)
                    {
                        // The index is recorded before the field is read, so it stays marked even
                        // if the read throws.
                        listPhonesForUsed.add(i);

                        result = field.get(pd).toString();

                        return result;
                    }
                }

                if (primaryPhoneData != null)
                {
                    // indexOf recovers the primary entry's position, since the loop does not keep
                    // it.
                    listPhonesForUsed.add(listPhones.indexOf(primaryPhoneData));

                    result = field.get(primaryPhoneData).toString();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same selection as getPhoneByType on the email list: first type match wins, else the last
     * primary entry, with the chosen index recorded in listEmailsForUsed.
     */
    public String getEmailByType(int type, String sPropertyName)
    {
        String result = null;
        if (listEmails != null)
        {
            VCardEntry.EmailData primaryEmailData = null;

            try
            {
                Field field = VCardEntry.EmailData.class.getField(sPropertyName);
                for (int i=0; i<listEmails.size(); i++)
                {
                    VCardEntry.EmailData emailData = listEmails.get(i);
                    if (emailData.isPrimary)
                    {
                        primaryEmailData = emailData;
                    }

                    if (type == emailData.type)
                    {
                        listEmailsForUsed.add(i);

                        result = field.get(emailData).toString();
                        return result;
                    }
                }

                if (primaryEmailData != null)
                {
                    listEmailsForUsed.add(listEmails.indexOf(primaryEmailData));
                    result = field.get(primaryEmailData).toString();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Compares the argument with each entry's protocol field rather than a type field, so a
     * protocol constant is expected; otherwise it follows getPhoneByType, including the primary
     * fallback.
     */
    public String getImByType(int type, String sPropertyName)
    {
        String result = null;
        if (listIms != null)
        {
            VCardEntry.ImData primaryImData = null;
            VCardEntry.ImData imData;

            try
            {
                Field field = VCardEntry.ImData.class.getField(sPropertyName);

                for (int i=0; i<listIms.size(); i++)
                {
                    imData = listIms.get(i);

                    if (imData.isPrimary)
                    {
                        primaryImData = imData;
                    }

                    if (type == imData.protocol)
                    {
                        listImsForUsed.add(i);

                        result = field.get(imData).toString();
                        return result;
                    }
                }

                if (primaryImData != null)
                {
                    listImsForUsed.add(listIms.indexOf(primaryImData));

                    result = field.get(primaryImData).toString();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same first-type-match, else last-primary rule as getPhoneByType, recording into
     * listSnsForUsed.
     */
    public String getSnsByType(int type, String sPropertyName)
    {
        String result = null;

        if (listSns != null)
        {
            try
            {
                VCardEntry.SnsData primarySnsData = null;
                Field field = VCardEntry.SnsData.class.getField(sPropertyName);

                for (int i=0; i<listSns.size(); i++)
                {
                    VCardEntry.SnsData snsData = listSns.get(i);
                    if (snsData.isPrimary)
                    {
                        primarySnsData = snsData;
                    }

                    if (type == snsData.type)
                    {
                        listSnsForUsed.add(i);

                        result = field.get(snsData).toString();
                        return result;
                    }
                }

                if (primarySnsData != null)
                {
                    listSnsForUsed.add(listSns.indexOf(primarySnsData));

                    result = field.get(primarySnsData).toString();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }


        return result;
    }

    /**
     * Unlike the other typed lookups, a primary entry outranks a type match: the loop stops at the
     * first primary, and a type match is only held as a candidate. Example: [X work, Y primary]
     * with type work gives Y and records 1; [X work, Y home] gives X.
     */
    public String getOrganizationByType(int type, String sPropertyName)
    {
        String result = null;

        if (listOrganizations != null)
        {
            VCardEntry.OrganizationData primaryOrgData = null;
            try
            {
                Field field = VCardEntry.OrganizationData.class.getField(sPropertyName);
                for (int i=0; i<listOrganizations.size(); i++)
                {
                    VCardEntry.OrganizationData orgData = listOrganizations.get(i);
                    if (orgData.isPrimary)
                    {
                        // 当前是Primary的
                        primaryOrgData = orgData;
                        break;
                    }

                    // The null check keeps the first type match rather than the last.
                    if (type == orgData.type && primaryOrgData == null)
                    {
                        primaryOrgData = orgData;
                    }
                }

                if (primaryOrgData != null)
                {
                    listOrganizationsForUsed.add(listOrganizations.indexOf(primaryOrgData));

                    result = field.get(primaryOrgData).toString();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Uses only the first two segments to resolve the type constant; later segments are ignored
     * and fewer than three give null. A null argument throws NullPointerException at trim, outside
     * the try.
     */
    public String getPhoteFormatNameByType(String sPropertyMapValue)
    {
        String result = null;
        String[] strs = sPropertyMapValue.trim().split("\\.");
        if (strs.length >= 3)
        {
            try
            {
                result = getPhoteFormatNameByType(getTypeValue(strs[0], strs[1]));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Photo counterpart of getPhoneByType returning formatName: first type match, else last
     * primary, with the index recorded. The field is read directly, so a null formatName comes
     * back as null rather than failing.
     */
    public String getPhoteFormatNameByType(int type)
    {
        String result = null;
        if (listPhotos != null)
        {
            VCardEntry.PhotoData primaryPhotoData = null;
            VCardEntry.PhotoData photoData = null;

            try
            {
                for (int i=0; i<listPhotos.size(); i++)
                {
                    photoData = listPhotos.get(i);
                    if (photoData.isPrimary)
                    {
                        primaryPhotoData = photoData;
                    }

                    if (type == photoData.type)
                    {
                        listPhotosForUsed.add(i);
                        result = photoData.formatName;
                        return result;
                    }
                }

                if (primaryPhotoData != null)
                {
                    listPhotosForUsed.add(listPhotos.indexOf(primaryPhotoData));

                    result = primaryPhotoData.formatName;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same segment handling as the String form of getPhoteFormatNameByType, including the uncaught
     * NullPointerException for a null argument.
     */
    public byte[] getPhotoByteByType(String sPropertyMapValue)
    {
        byte[] result = null;
        String[] strs = sPropertyMapValue.trim().split("\\.");
        if (strs.length >= 3)
        {
            try
            {
                result = getPhotoByteByType(getTypeValue(strs[0], strs[1]));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same selection as getPhoteFormatNameByType but returns the photoBytes array the entry holds,
     * without copying; calling both methods for one photo records its index twice.
     */
    public byte[] getPhotoByteByType(int type)
    {
        byte[] result = null;
        if (listPhotos != null)
        {
            VCardEntry.PhotoData primaryPhotoData = null;
            VCardEntry.PhotoData photoData = null;

            try
            {
                for (int i=0; i<listPhotos.size(); i++)
                {
                    photoData = listPhotos.get(i);
                    if (photoData.isPrimary)
                    {
                        primaryPhotoData = photoData;
                    }

                    if (type == photoData.type)
                    {
                        listPhotosForUsed.add(i);
                        result = photoData.photoBytes;
                        return result;
                    }
                }

                if (primaryPhotoData != null)
                {
                    listPhotosForUsed.add(listPhotos.indexOf(primaryPhotoData));

                    result = primaryPhotoData.photoBytes;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * First postal whose type matches, else the last primary one; the property segment picks the
     * field. Each call records an index, so reading Street, City and Postcode for one type records
     * the same index three times.
     */
    public String getStructuredPostalByType(int type, String sPropertyName)
    {
        String result = null;

        if (listPostals != null)
        {
            VCardEntry.PostalData primaryPostalData = null;
            try
            {
                Field field = VCardEntry.PostalData.class.getField(sPropertyName);
                for (int i=0; i<listPostals.size(); i++)
                {
                    VCardEntry.PostalData postalData = listPostals.get(i);
                    if (postalData.isPrimary)
                    {
                        primaryPostalData = postalData;
                    }
                    if (type == postalData.type)
                    {
                        listPostalsForUsed.add(i);
                        result = field.get(postalData).toString();
                        return result;
                    }
                }

                if (primaryPostalData != null)
                {
                    listPostalsForUsed.add(listPostals.indexOf(primaryPostalData));

                    result = field.get(primaryPostalData).toString();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Only an exact type match is accepted; websites have no primary fallback, so a type with no
     * matching entry returns null.
     */
    public String getWebsiteByType(int type, String sPropertyName)
    {
        String result = null;

        if (listWebsites != null)
        {
            try
            {
                Field field = VCardEntry.WebSiteData.class.getField(sPropertyName);
                for (int i=0; i<listWebsites.size(); i++)
                {
                    VCardEntry.WebSiteData websiteData = listWebsites.get(i);
                    if (type == websiteData.type)
                    {
                        listWebsitesForUsed.add(i);
                        result = field.get(websiteData).toString();
                        return result;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }
}
