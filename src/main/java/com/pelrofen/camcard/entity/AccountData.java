/*
 * Represents one contacts account (name, display name, type, label, icon) together with its
 * contact groups and which of them are checked. The checked group ids are saved in default
 * SharedPreferences as a comma-joined string. The key is "local" for local accounts and name + "_"
 * + type otherwise, and the CardHolder type is never saved. The constructor loads groups from
 * ContactsContract.Groups and then marks the checked ones from preferences. The class also queues
 * ContactEntry items and turns them into Data insert builders. contentTypeMap hands each phone,
 * e-mail or address the next unused subtype, and entries left without a subtype are written as
 * text into a caller's StringBuilder.
 */
package com.pelrofen.camcard.entity;

import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.CardUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.address.AddressEntry;
import app.address.ContactEntry;

public class AccountData implements Serializable {
	private static final long serialVersionUID = 6338195046718502150L;
    /**
     * Not part of the custom serialized form, so it is null after deserialization.
     */
    private AuthenticatorDescription mDescription;
    private String mName;//account name
    private String mDisplayName;//Account show Name
    /**
     * Transient and also skipped by writeObject, so a deserialized copy has no icon.
     */
    private transient Drawable mIcon;
	private String mType;
    private CharSequence mTypeLabel;
    private List<GroupData> groups;
    private Context mContext;
    /**
     * Entries queued by add2EntityList and turned into insert builders by getProviderBuilders;
     * clearContentTypeMap empties it.
     */
    private ArrayList<ContactEntry> entityList = new ArrayList<ContactEntry>();
	/**
	 * Keys are MIME type + subtype, values the subtype; an entry here means that subtype is
	 * already given to an earlier entry of the same kind.
	 */
	private HashMap<String, Integer> contentTypeMap = new HashMap<String, Integer>();
    private boolean isAccountCheck;
	
	/**
	 * Uses the account name as the display name as well.
	 */
	public AccountData(Context context,String name, AuthenticatorDescription description){
		this(context, name, name, description);
		this.mDescription = description;
        this.mContext = context;
	}

    /**
     * The type label and icon are read from the authenticator's package resources through
     * PackageManager.
     */
    public AccountData(Context context, String name, String displayName,
                           AuthenticatorDescription description) {
        mContext = context;
        mName = name;
        mDisplayName = displayName;
        mDescription = description;
        if (description != null) {
            mType = description.type;

            // The type string is stored in a resource, so we need to convert it
            // into something
            // human readable.
            final String packageName = description.packageName;
            PackageManager pm = context.getPackageManager();
            // A labelId of 0 means no label resource, so an empty label is used.
            if (description.labelId != 0) {
                mTypeLabel = pm.getText(packageName, description.labelId, null);
            } else {
                mTypeLabel = "";
            }

            // With no icon resource the system default app icon is shown.
            if (description.iconId != 0) {
                mIcon = pm.getDrawable(packageName, description.iconId, null);
            } else {
                mIcon = context.getResources().getDrawable(
                        android.R.drawable.sym_def_app_icon);
            }
        }

        // The CardHolder type gets an empty group list instead of a provider query.
        if ("com.pelrofen.camcard.CardHolder".equals(mType)) {
            groups = getCardholderGroups(context);
        } else {
            groups = getGroupInfo(context);
        }
        // Groups must be loaded first, because getPreferenceGroupIds falls back to the id of the
        // first loaded group.
        initSelectGroupIds(context, name,mType, groups);
    }

    /**
     * Copies the groups into new GroupData objects with id, name, count and checked state, so
     * checking groups on the copy leaves the source untouched. The other fields are shared by
     * reference, and the entity list and type map start empty.
     */
    public AccountData( AccountData accountData) {
        mContext = accountData.getContext();
        mName = accountData.getName();
        mDisplayName = accountData.getDisplayName();
        mIcon = accountData.getIcon();
        mType = accountData.getType();
        mTypeLabel = accountData.getTypeLabel();
        groups = new ArrayList<GroupData>();
        isAccountCheck = accountData.isAccountCheck;
        mDescription = accountData.mDescription;
        for (GroupData en : accountData.getGroups()) {
            GroupData groupData = new GroupData(en.getId(), en.getName(),
                    en.getCount());
            groupData.setChecked(en.isChecked());
            groups.add(groupData);
        }
    }

    private ArrayList<GroupData> getCardholderGroups(Context context) {
        ArrayList<GroupData> groupInfos = new ArrayList<GroupData>();
        return groupInfos;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Used for local accounts to find the account type of the device's own contacts; returns null
     * when no visible group belongs to an account without "@" in its name.
     */
    private String getDeviceAccountType(Context context) {
        String group_account_type = null;
        Cursor groupCursor = context.getContentResolver().query(
                ContactsContract.Groups.CONTENT_URI,
                new String[] { Groups._ID, Groups.ACCOUNT_NAME,
                        Groups.ACCOUNT_TYPE },
                Groups.DELETED + " = 0" + " AND " + Groups.GROUP_VISIBLE + " = 1", null, null);
        if (groupCursor != null) {
            while (groupCursor.moveToNext()) {
                String group_account_name = groupCursor.getString(1);
                String account_type = groupCursor.getString(2);
                // the last account whose name is not an e-mail address wins
                if (group_account_name != null
                        && !group_account_name.contains("@")) {
                    group_account_type = account_type;
                }
            }
            groupCursor.close();
        }

        return group_account_type;
    }

    /**
     * Local accounts match visible groups of type 'DeviceOnly' or the device account type. Other
     * accounts match by exact name and type and include invisible groups too.
     */
    private ArrayList<GroupData> getGroupInfo(Context context) {
        ArrayList<GroupData> groupInfos = new ArrayList<GroupData>();
        Cursor groupCursor = null;
        String[] projection = new String[] { Groups._ID, Groups.TITLE,
                Groups.SYSTEM_ID, Groups.ACCOUNT_TYPE };
        if (getType().equals("local")) {
            groupCursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                            projection,
                            Groups.DELETED + " = 0"
                                    + " AND " + Groups.GROUP_VISIBLE + " = 1"
                                    + " AND "
                                    + Groups.ACCOUNT_TYPE + " IN ("
                                    + "'DeviceOnly', ?)",
                            new String[] { String.valueOf(getDeviceAccountType(context)) }, null);
        } else {
            groupCursor = context.getContentResolver().query(
                    ContactsContract.Groups.CONTENT_URI,
                    projection,
                    Groups.DELETED + " = 0"
                            + " AND " + Groups.ACCOUNT_NAME + " = ?"
                            + " AND " + Groups.ACCOUNT_TYPE + " = ?",
                    new String[] { String.valueOf(getName()), String.valueOf(getType()) }, null);
        }

        CardUtils.debug("AccountData", "this.mName=" + mName + " " + getDisplayName());
        if (groupCursor != null) {
            while (groupCursor.moveToNext()) {
                // Column indexes follow the projection: 0 is the id, 1 the title and 2 the system
                // id.
                String group_name = groupCursor.getString(1);
                String systemId = groupCursor.getString(2);
                CardUtils.debug("AccountData", "title=" + group_name);
                if (group_name != null) {
                    // "Frequent Contacts" is left out entirely, and known system titles are
                    // replaced with localized labels.
                    if (group_name.equals("Frequent Contacts")) {
                        continue;
                    } else if (group_name
                            .equals("System Group: Family")) {
                        group_name = context
                                .getString(R.string.group_family);
                    } else if (group_name
                            .equals("System Group: Friends")) {
                        group_name = context
                                .getString(R.string.friends_category);
                    } else if (group_name.equals("System Group: Coworkers")) {
                        group_name = context
                                .getString(R.string.group_coworkers);
                    } else if (group_name.contains("Favorite_")) {
                        group_name = context.getString(R.string.group_favorites);
                    }
                }
                // Group counts are not queried here, so each group starts with a count of 0.
                GroupData groupData = new GroupData(groupCursor.getLong(0),
                        group_name, 0);
                // A non-empty system id marks a provider system group.
                if (!TextUtils.isEmpty(systemId)) {
                    groupData.setGoogleDefaultGroup(true);
                }
                groupInfos.add(groupData);
            }
            groupCursor.close();
        }

        // When nothing matches, a pseudo-group with id -1 labelled "all contacts" is added, so the
        // returned list is never empty.
        if (groupInfos.size() < 1) {
            groupInfos.add(new GroupData(-1L, context.getResources().getString(
                    R.string.display_all_contacts), 0));
        }

        return groupInfos;
    }

    /**
     * Returns the saved checked group ids, or null when nothing usable is saved. If the account's
     * own key is missing and "setting_default_account" names this account (or the local-account
     * label for local), "setting_default_group" is used instead. Example: a stored "3,7" yields
     * {3, 7}.
     */
    private long[] getPreferenceGroupIds(Context context, String name, String type) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String suggestedDefault = null;
        if ("com.pelrofen.camcard.CardHolder".equals(type)) {
            return null;
        } else if ("local".endsWith(type)) {
            suggestedDefault = pref.getString("local", null);
            if (suggestedDefault == null
                    && pref.getString("setting_default_account", "")
                            .equals(context.getString(R.string.local_account))) {
                suggestedDefault = pref.getString("setting_default_group", "");
            }
        } else {
            suggestedDefault = pref.getString(name + "_"
                    + type, null);
            if (suggestedDefault == null
                    && pref.getString(
                            "setting_default_account", "").equals(name)) {
                suggestedDefault = pref.getString("setting_default_group", "");
            }
        }

        if (suggestedDefault != null) {
            String[] ids = null;
            boolean exists = isContainsAccountSetting(context, name, type);
            // If the account has never been saved and the default group is empty, the first loaded
            // group's id (or -1) is used.
            if ((!exists) && suggestedDefault.equals("")) {
                if (groups != null && groups.size() > 0) {
                    suggestedDefault = groups.get(0).groupId + "";
                } else {
                    suggestedDefault = "-1";
                }
            }

            // An empty stored value means no group was checked, and the method returns null.
            if (suggestedDefault.length() > 0) {
                ids = suggestedDefault.split(",");
            }
            if (ids != null) {
                long[] suggestedGroupIds = new long[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    // A non-numeric piece throws NumberFormatException, which propagates out of
                    // the constructor.
                    suggestedGroupIds[i] = Long.parseLong(ids[i]);
                }
                return suggestedGroupIds;
            }
        }
        return null;
    }

    /**
     * Checks each group whose id is in the saved list, and marks the account checked when ids
     * exist and the list is non-empty. With no saved ids, the account is checked only if its
     * preference key exists. Example: after saving "" the ids are null but the key exists, so the
     * account is checked with no group checked.
     */
    private void initSelectGroupIds(Context context, String name, String type,
                List<GroupData> list) {
 
        long[] ids = getPreferenceGroupIds(context, name, type);
        if (ids != null) {
            if (list != null && list.size() > 0) {
                for (GroupData groupData : list) {
                    for (long id : ids) {
                        if (id == groupData.getId()) {
                            groupData.setChecked(true);
                            break;
                        }
                    }
                }
                setAccountCheck(true);
            }
        } else {
            setAccountCheck(isContainsAccountSetting(context, name, type));
        }
    }

    /**
     * Uses the same key rule as saveAccountSetting and clearAccountSetting; the CardHolder type
     * never counts as saved.
     */
    private boolean isContainsAccountSetting(Context context, String name, String type) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = name + "_" + type;
        if ("com.pelrofen.camcard.CardHolder".equals(type)) {
            return false;
        } else if ("local".endsWith(type)) {
            key = "local";
        }
        return pref.contains(key);
    }

    /**
     * Reads the same five objects in the same order that writeObject writes them, so the two must
     * change together. Fields not read here, including the context, description, entity list and
     * type map, keep their default values.
     */
    private void readObject(ObjectInputStream in) throws IOException,
    ClassNotFoundException {
        mName = (String) in.readObject();
        mDisplayName = (String) in.readObject();
        mType = (String) in.readObject();
        mTypeLabel = (CharSequence) in.readObject();
        groups = (List<GroupData>) in.readObject();
    }

    /**
     * Builds a Data insert for one address. Unless onlyDataOperation is set, the raw contact id is
     * back-referenced from operation 0, so the raw contact insert must come first in the batch.
     */
    private ContentProviderOperation.Builder saveAddress(
            AddressEntry addressEntry, int ref, StringBuilder appendSave,
            boolean onlyDataOperation) {
         ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
         if (!onlyDataOperation) {
             builder.withValueBackReference(
                     ContactsContract.Data.RAW_CONTACT_ID, 0);
         }
         // 0 works as the "no subtype chosen" marker because the postal type constants used here
         // are non-zero.
         int INVALID_ID = 0;      
         int[] types = new int[] { StructuredPostal.TYPE_HOME,
                 StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_OTHER };
         int typeSelect = INVALID_ID;
         builder.withValue(
                Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
         // take the first address type not used yet
         for (int i = 0; i < types.length; i++)
             if (!isDupContentSubtype(
                     ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                     i, types[i])) {
                 typeSelect = types[i];
                 break;
             }

         // Only parts with non-blank text are written to the row.
         if (typeSelect != INVALID_ID) {
             if (addressEntry.street != null
                     && addressEntry.street.trim().length() > 0) {
                builder.withValue(StructuredPostal.STREET, addressEntry.street);
             }

             if (addressEntry.country !=null&&addressEntry.country.trim().length() > 0) {
                builder.withValue(
                        StructuredPostal.COUNTRY, addressEntry.country);
             }

             if (addressEntry.postcode != null&&addressEntry.postcode.trim().length() > 0) {
                 builder.withValue(
                         StructuredPostal.POSTCODE, addressEntry.postcode);
             }

             if (addressEntry.city != null&&addressEntry.city.trim().length() > 0) {
                 builder.withValue(
                         CommonDataKinds.StructuredPostal.CITY, addressEntry.city);
             }

             if (addressEntry.region != null&&addressEntry.region.trim().length() > 0) {
                 builder.withValue(
                         ContactsContract.CommonDataKinds.StructuredPostal.REGION, addressEntry.region);
             }

             // DATA2 is the type column for postal, e-mail and phone rows.
             builder.withValue(Data.DATA2, typeSelect);
             return builder;
         } else {
             // When no subtype is free the address is kept as one text line; null parts appear as
             // "null".
             appendSave.append(addressEntry.street + " " + addressEntry.city+ " " +
                     addressEntry.region + " " + addressEntry.country+ " " + addressEntry.postcode);
             appendSave.append("\n"); 
         }
         return null;
    }

    /**
     * Follows the same scheme as saveAddress with four e-mail types, so a fifth e-mail is written
     * as "label: data" text.
     */
    private ContentProviderOperation.Builder saveEmail(ContactEntry entry,
                  int ref, StringBuilder appendSave, boolean onlyDataOperation) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        if (!onlyDataOperation) {
            builder.withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID, 0);
        }
        int INVALID_ID = 0;
         int[] types = new int[] { Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER, Email.TYPE_MOBILE };
        int typeSelect = INVALID_ID;
        builder.withValue(Data.MIMETYPE,
                CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        // take the first e-mail type not used yet
        for (int i = 0; i < types.length; i++) {
            if (!isDupContentSubtype(
                    CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    i, types[i])) {
                typeSelect = types[i];
                break;
            }
        }

        if (typeSelect != INVALID_ID) {
            builder.withValue(Email.DATA, entry.data);
            builder.withValue(Data.DATA2, typeSelect);
            return builder;
        } else { 
            appendSave.append(entry.label + ": " + entry.data);
            appendSave.append("\n"); 
        }
        return null;
    }

    /**
     * Follows the same scheme with eleven phone types, so a twelfth number is appended to
     * appendSave as "label: data".
     */
    private ContentProviderOperation.Builder savePhone(ContactEntry entry,
                 int ref, StringBuilder appendSave, boolean onlyDataOperation) {
         ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
         if (!onlyDataOperation) {
             builder.withValueBackReference(
                     ContactsContract.Data.RAW_CONTACT_ID, 0);
         }
         int INVALID_ID = 0;
         int[] types = new int[] { Phone.TYPE_HOME, Phone.TYPE_MOBILE,
                 Phone.TYPE_WORK, Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME,
                 Phone.TYPE_PAGER, Phone.TYPE_CAR, Phone.TYPE_COMPANY_MAIN,
                 Phone.TYPE_MMS, Phone.TYPE_RADIO, Phone.TYPE_ASSISTANT };
         int typeSelect = INVALID_ID;
         builder.withValue(Data.MIMETYPE,
                 CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
         // take the first phone type not used yet
         for (int i = 0; i < types.length; i++) {
             if (!isDupContentSubtype(
                     CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                     i, types[i])) {
                 typeSelect = types[i];
                 break;
             }
         }

         if (typeSelect != INVALID_ID) {
              builder.withValue(Phone.NUMBER,
                            entry.data);
            builder.withValue(Data.DATA2, typeSelect);
            return builder;
         } else { 
             appendSave.append(entry.label + ": " + entry.data);
             appendSave.append("\n"); 
         }
         return null;
    }

	@Deprecated
	public static String toJSONString(List<AccountData> accounts) {
		JSONArray array = new JSONArray();
		for (AccountData account : accounts) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("N", account.getName());
				obj.put("T", account.getType());
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			JSONArray groupIds = new JSONArray();
			for (GroupData gd : account.getGroups()) {
				if (gd.isChecked()) {
					groupIds.put(gd.getId());
				}
			}
			array.put(obj);
		}
		return array.toString();
	}

	/**
	 * The serialized form is just these five values in this order, matching readObject.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(mName);
		out.writeObject(mDisplayName);
		out.writeObject(mType);
		out.writeObject(mTypeLabel);
		out.writeObject(groups);
	}

	
	/**
	 * A non-zero subtype replaces the entry's label with the one CardUtils builds from type and
	 * subtype; subtype 0 keeps the entry's own label.
	 */
	public void add2EntityList(ContactEntry entry,Resources res){
		if(entry.subtype!=0){
			entry.label = CardUtils
					.getLabel(res, entry.type, entry.subtype);
		}
		entityList.add(entry);
	}

	
	
	/**
	 * Removes the same key saveAccountSetting writes; commit() writes it synchronously.
	 */
	public void clearAccountSetting(Context context){
		String name = getName();
		String type = getType();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String key = name + "_" + type;
		if ("com.pelrofen.camcard.CardHolder".equals(type)) {
			return;
		} else if ("local".endsWith(type)) {
			key = "local";
		}
		
		pref.edit().remove(key).commit();
	}
	
	/**
	 * Resets both the queued entries and the subtype claims, so the next contact starts again from
	 * each kind's first type.
	 */
	public void clearContentTypeMap(){
		contentTypeMap.clear();
		entityList.clear();
		
	}
	
	public AuthenticatorDescription getDescription() {
		return mDescription;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

    public ArrayList<ContactEntry> getEntityList() {
        return entityList;
    }

	/**
	 * Returns the first group whose name equals name, or null when there are no groups or none
	 * matches.
	 */
	public GroupData getGroup(String name) {
		if (this.groups == null) {
			return null;
		}

		Iterator<GroupData> iterator = this.groups.iterator();
		while (iterator.hasNext()) {
			GroupData ad = iterator.next();
			if (ad.groupName != null && ad.groupName.equals(name)) {
				return ad;
			}
		}
		return null;
	}

	public List<GroupData> getGroups() {
		return this.groups;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Builds "name_type:bindId:groupId...;" over all groups with non-negative ids, checked or not.
	 * Name and type are left blank for local accounts. Example: name "a", type "t", bindId 5 and
	 * groups 3 and -1 give "a_t:5:3;".
	 */
	public String getSystemSaveString(long bindId) {
		StringBuilder sb = new StringBuilder();
		sb.append(
				"local".equals(this.mType) ? ""
						: this.mName).append("_")
				.append("local".equals(this.mType) ? ""
						: this.mType).append(
						":" + bindId);

		for (GroupData gd : this.groups) {
			if (gd.getId() >= 0L) {
				sb.append(":" + gd.getId());
			}
		}
		sb.append(";");

		return sb.toString();
	}

    public String getType() {
        return mType;
    }

    public CharSequence getTypeLabel() {
        return mTypeLabel;
    }
    
	
	public boolean isAccountChecked() {
		return this.isAccountCheck;
	}
	
	
	
	public boolean isContainKey(String key){
		return contentTypeMap.containsKey(key);
	}
	
	/**
	 * Check-and-claim: the first call for a prefix and subtype records it and returns false, and
	 * later calls return true. Only keyPrefix and subtype form the key.
	 */
	public boolean isDupContentSubtype(String keyPrefix, int key,int subtype){
		if (contentTypeMap.containsKey(keyPrefix + subtype)){
			return true;
		}else{
			contentTypeMap.put(keyPrefix + subtype,subtype);
			return false;
		}
	}
	
	public boolean isExchangeAccount() {
		return mType != null
				&& ("com.android.exchange".equals(mType) || "com.htc.android.mail.eas"
						.equals(mType));
	}
	
	/**
	 * Unlike isHaveGroupChecked, finding a checked group also sets the account as checked; it
	 * never clears that flag.
	 */
	public boolean isGroupsChecked() {
        Iterator<GroupData> it = getGroups().iterator();
        while (it.hasNext()) {
            GroupData group = it.next();
            if (group.isChecked()) {
                setAccountCheck(true);
                return true;
            }
        }
        return false;
    }

	public boolean isHaveGroupChecked() {
        List<GroupData> gs = getGroups();
        boolean haveGroupChecked = false;
        for (GroupData g : gs) {
            if (g.isChecked()) {
                haveGroupChecked = true;
                break;
            }
        }
        return haveGroupChecked;
    }
	
	/**
	 * Accounts with a null name or type never match.
	 */
	public boolean sameAs(AccountData other) {
		return other != null && this.mName != null && this.mName.equals(other.getName())
				&& this.mType != null
				&& this.mType.equals(other.getType());
	}
	
	/**
	 * Saves the checked ids comma-joined without the trailing comma. Example: with 3 and 7 checked
	 * it saves "3,7", and with none checked it saves "", which getPreferenceGroupIds later reads
	 * as no selection. An empty group list saves nothing.
	 */
	public void saveAccountSetting(Context context)  {

		String name = getName();
		String type = getType();
		List<GroupData> list = getGroups();

		if (list != null && list.size() > 0) {
			StringBuilder value = new StringBuilder();
			Iterator<GroupData> itr = list.iterator();
			while (itr.hasNext()) {
				GroupData gd = itr.next();
				if (gd.isChecked()) {
					value.append(gd.getId());
					value.append(",");
				}
			}
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String key = name + "_" + type;
			if ("com.pelrofen.camcard.CardHolder".equals(type)) {
				return;
			} else if ("local".endsWith(type)) {
				key = "local";
			}
			String currentValue = "";
			if (value.length() > 0) {
				currentValue = value.toString().substring(0, value.length() - 1);
			}
			pref.edit().putString(key, currentValue).commit();
		}
	}
	
	public void setAccountCheck(boolean isAccountCheck) {
		this.isAccountCheck = isAccountCheck;

	}
	@Override
	public String toString() {
		return mDisplayName;
	}

    /**
     * Uses the raw-contact back reference, so the builders belong in a batch whose first operation
     * creates the raw contact.
     */
    public ArrayList<ContentProviderOperation.Builder> getProviderBuilders(
            StringBuilder appendSave) {
        return getProviderBuilders(appendSave,false);
    }

    
    /**
     * Returns null when no entries are queued. Entry types 3, 2 and 5 go to the address, phone and
     * e-mail builders, and other types are ignored. The subtype claims are not reset here, so a
     * second call without clearContentTypeMap continues from types already used.
     */
    public ArrayList<ContentProviderOperation.Builder> getProviderBuilders(
            StringBuilder appendSave, boolean onlyDataOperation) {
        if (entityList.size() > 0) {
            ArrayList<ContentProviderOperation.Builder> list = new ArrayList<ContentProviderOperation.Builder>();
            ContentProviderOperation.Builder contentProviderOperationBuilder = null;
            int i = 0;
            for (ContactEntry entry : entityList) {
                i++;
                switch (entry.type) {
                case 3: {
                    AddressEntry adr = (AddressEntry) entry;
                    contentProviderOperationBuilder = saveAddress(adr,
                            i, appendSave, onlyDataOperation);
                    if (null != contentProviderOperationBuilder) {
                        list.add(contentProviderOperationBuilder);
                    }
                }
                    break;
                case 2: {
                    contentProviderOperationBuilder = savePhone(entry,
                            i, appendSave, onlyDataOperation);
                    if (null != contentProviderOperationBuilder) {
                        list.add(contentProviderOperationBuilder);
                    }
                    break;
                }

                case 5: {
                    contentProviderOperationBuilder = saveEmail(entry,
                            i, appendSave, onlyDataOperation);
                    if (null != contentProviderOperationBuilder) {
                        list.add(contentProviderOperationBuilder);
                    }
                    break;
                }
                }
            }

            return list;
        }
        return null;
    }
}
