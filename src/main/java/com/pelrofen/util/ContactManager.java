/*
 * Copies a business-card contact into the Android contacts provider, once per chosen account, and
 * reads raw contacts back into VCardEntry objects. Public entry points turn AccountData selections
 * into ContactAccount records. saveContacts2SysDb then finds the raw contact written earlier for
 * each account, loads it, and either merges or replaces. saveContacts2SysDbAccount builds one
 * ContentProviderOperation batch per account, applies it and returns the raw contact id. An id
 * string of the form "name_type:rawId:groupId...;" is both the input and the output of a save, so
 * each result must be stored and passed to the next save to reach the same raw contacts.
 */
package com.pelrofen.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.vcard.VCardEntry.BaseData;
import com.pelrofen.vcard.VCardEntry.EmailData;
import com.pelrofen.vcard.VCardEntry.EventData;
import com.pelrofen.vcard.VCardEntry.ImData;
import com.pelrofen.vcard.VCardEntry.OrganizationData;
import com.pelrofen.vcard.VCardEntry.PhoneData;
import com.pelrofen.vcard.VCardEntry.PhotoData;
import com.pelrofen.vcard.VCardEntry.PostalData;
import com.pelrofen.vcard.VCardEntry.SnsData;
import com.pelrofen.vcard.VCardEntry.WebSiteData;
import com.pelrofen.view.AccountSelectedDialog;

import app.address.AddressEntry;
import app.address.ContactEntry;
import app.resource.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactManager {
	
	public static final String TAG = "ContactManager";
	
	/**
	 * Used for the content resolver, string resources and the device account list; every provider
	 * call in this class goes through it.
	 */
	private Context context;
	
	public ContactManager(Context context) {
		this.context = context;
	}
	
/** -------------------------  merge CamCard contact to system db ----------------*/
	static class ContactAccount {
		public List<Long> groups = new ArrayList<Long>();
		public String name;
		public String type;
	}
	/**
	 * Passing null accounts makes the save reuse the accounts recorded in the card's stored id
	 * string.
	 */
	public void  mergeCamCardContact2SystemContact(long cardId){
		mergeCamCardContact2SystemContact(cardId, null);
	}
	public void mergeCamCardContact2SystemContact(long cardId, List<AccountData> accounts ){
		saveContacts2SysDb(cardId, toAccountEntries(accounts),
				SaveType.MERGE);
	}
	
	
	public void replaceCamCardContact2SystemContact(long cardId){
		replaceCamCardContact2SystemContact(cardId, null);
	}
	public String replaceCamCardContact2SystemContact(long cardId, List<AccountData> accounts){
		return saveContacts2SysDb(cardId, toAccountEntries(accounts), SaveType.REPLACE);
	}
	public String replaceCamCardContact2SystemContact(VCardEntry vCard, String currentVIds,
			List<AccountData> accounts){
		return saveContacts2SysDb(vCard, currentVIds, toAccountEntries(accounts),
				SaveType.REPLACE);
	}
	/**
	 * Order matters here. The stored ids must be read before the save because the save returns a
	 * new id string. That string replaces the stored one, so the next call finds the raw contacts
	 * written this time.
	 */
	public String saveContacts2SysDb(long cId, List<ContactAccount> accounts,
			SaveType type ){
		String vCardId = getSystemContactIds(cId);
		VCardEntry vCard = camcardContact2VCardEntry(context, cId);
		String newCids = saveContacts2SysDb(vCard, vCardId, accounts, type);
		saveSystemContactIds(cId, newCids);
		return newCids;
	}
	/**
	 * Builds the returned id string one account at a time. For account name "acct", type "t", new
	 * raw id 42 and groups 3 and 7 it appends "acct_t:42:3:7;". A local account gives the key "_",
	 * as in "_:42;". If applyBatch fails, the id recorded for that account is 0.
	 */
	public String saveContacts2SysDb(VCardEntry vCardEntry, String currentVIds,
			List<ContactAccount> accounts, SaveType type){
		StringBuilder  builder = new StringBuilder();
		Map<String, Long> contactIdMap = parseContactIdMap(currentVIds);
		// With no accounts given, the accounts and groups are rebuilt from the previous id string.
		// A re-save then goes back to the same raw contacts.
		if (accounts == null || accounts.isEmpty()) {
			accounts = parseAccountEntries(currentVIds);
		}
		for (ContactAccount a : accounts) {
			// ignore CH_ACCOUNT
			if ("com.pelrofen.camcard.CardHolder".equals(a.type))
				continue;
			
			// Null parts become empty strings so the key matches what parseContactIdMap reads back
			// from earlier output.
			String key = new StringBuilder().append(a.name != null ? a.name : "")
					.append("_").append(a.type != null ? a.type : "").toString();
			long id = -1;
			if (contactIdMap.containsKey(key)) {
				id = contactIdMap.get(key);
			}
			// For id -1, or for a raw contact with no data rows left, this returns null. The save
			// is then treated as a new insert.
			VCardEntry vCard = systemContact2VCardEntry(id);	
			if (vCard != null) {
				if (type == SaveType.MERGE) {
					// MERGE keeps only the card items that have no similar item in the existing
					// contact, so a re-merge does not duplicate phones, emails and the like.
					// REPLACE writes the whole card.
					VCardEntry tempSubVEntry = vCardEntrySub(vCardEntry, vCard);
					vCard = tempSubVEntry;
				} else {
					vCard = vCardEntry;
				}
			}else {
				vCard = vCardEntry;
				id = -1;
			}
			long newId = saveContacts2SysDbAccount(vCard, id, a, type);
			StringBuilder b = new StringBuilder();
			for (Long g : a.groups) {
				b.append(":" + g);
			}
			builder .append(key + ":"+ newId + b +";");
			
		}
		return builder.toString();
	}
	
	/**
	 * Maps each "key:rawId" record to its raw id. For "acct_t:42:3:7" the map gets acct_t to 42.
	 * Records with fewer than two fields are skipped, and a repeated key keeps its last value.
	 */
	private Map parseContactIdMap (String currentVIds){
		Map map = new HashMap();
		if (!TextUtils.isEmpty(currentVIds)) {
			String[] cids = currentVIds.split(";");
			for (String element : cids) {
				String[] parts = element.split(":");
				if (parts.length >= 2) {
					map.put(parts[0], NumberUtils.parseLong(parts[1]));
				}
			}
		}
		return map;
	}
	/**
	 * The "local" account type becomes a null name and type, which later writes a raw contact with
	 * no account. Only checked groups contribute ids.
	 */
	private List toAccountEntries (List accounts){
		List newAccounts =new ArrayList();
		if (accounts != null) {
			for (AccountData accountData : (List<AccountData>)accounts) {
				ContactAccount contactAccount = new ContactAccount();
                contactAccount.type = accountData.getType();
                contactAccount.name = accountData.getName();
                
                if ("local".equals(contactAccount.type)) {
                    contactAccount.type = null;
                    contactAccount.name = null;
                }
                boolean googleType = "com.google".equals(contactAccount.type);
                for (GroupData g : accountData.getGroups()) {
                    // For the "com.google" account type, the default "My Contacts" group is marked
                    // checked on the passed GroupData itself. Its id is therefore always added,
                    // and the caller's object is changed.
                    if (googleType && g.isGoogleDefaultGroup() && g.getName().equals("My Contacts")) {
                        g.setChecked(true);
                    }
                    if (g.isChecked()) {
                        contactAccount.groups.add(Long.valueOf(g.getId()));
                    }
					
				}
                newAccounts.add(contactAccount);
				
			}
		}
		return newAccounts;
	}
	
	/**
	 * Reverses the key format that saveContacts2SysDb writes, so "my_acct_t:42:3" gives name
	 * "my_acct", type "t" and groups [3].
	 */
	private List parseAccountEntries(final String contactIds){
		List list = new ArrayList();
		if (!TextUtils.isEmpty(contactIds)) {
			String[] key = contactIds.split(";");
			for (String s : key) {
				String[] parts = s.split(":");
				if (parts.length >= 2) {
					// The key is split at its last underscore. In the key "_" of a local account
					// nothing follows it, so name and type stay null. Every field after the second
					// colon is a group id.
					int sep = parts[0].lastIndexOf('_');
					ContactAccount groupData = new ContactAccount();
					groupData.name = null;
					groupData.type = null;
					if (sep >= 0 && sep < parts[0].length() - 1) {
						groupData.name = parts[0].substring(0, sep);
						groupData.type = parts[0].substring(sep + 1);
					}
					for (int i = 2; i < parts.length; i++) {
						groupData.groups.add(NumberUtils.parseLong(parts[i]));
					}
					list.add(groupData);
				}
				
			}
		}
		return list;
		
	}
	/**
	 * Writes one VCardEntry into one account. cId below 0 means insert a new raw contact;
	 * otherwise that raw contact is updated. All operations go into one batch, applied at the end.
	 * The method returns the new or existing raw contact id, or 0 if the batch throws.
	 */
	public long saveContacts2SysDbAccount (VCardEntry vCard
			, long cId, ContactAccount account,SaveType saveType ){
		final boolean isNewContact = cId<0;
		ContentResolver resolver = context.getContentResolver();
		ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
		// The device account list is searched for the target account by name and type. A local
		// target has a null name, which never equals a real name, so account1 stays null and no
		// account-specific handling applies.
		List<AccountData> accountDatas = AccountSelectedDialog.getAccountsInfo(context, true, false);
		AccountData account1 = null;
		for (AccountData accountData : accountDatas) {
			 if (accountData.getName().equals(account.name) && accountData.getDescription().type.equals(account.type)) {
				account1 = accountData;
				break;
			}
		}
		// When isExchangeAccount is true, limits apply below. Only some phone subtypes and the
		// first few emails, addresses, organizations, IM handles and websites become rows.
		// Overflow goes into the note text or to account1's entity list.
		boolean isExchangeAccount = account1 == null?false:account1.isExchangeAccount();
		// Gathers text lines for items that get no row of their own. It is written as a single
		// Note row near the end.
		StringBuilder isNotExt = new StringBuilder();
		// A name row is written only for a new contact or a REPLACE. A MERGE into an existing
		// contact leaves its name alone.
		if (isNewContact || saveType == SaveType.REPLACE) {
			ContentProviderOperation.Builder cpo = null;
            if (isNewContact) {//create new
                // The RawContacts insert must be operation 0. Every later Data insert for a new
                // contact uses a back reference to result 0 for its RAW_CONTACT_ID, and the return
                // value is parsed from result[0].
                cpo = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
                cpo.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
                cpo.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
                opList.add(cpo.build());
                
                cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                cpo.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            } else { // replace 
                Uri uri = ContactsContract.Data.CONTENT_URI;
                
                // REPLACE first deletes every data row of the raw contact. The delete comes first
                // in the batch, so it removes only the old rows and not the ones inserted after
                // it.
                cpo = ContentProviderOperation.newDelete(uri);
                cpo.withSelection(ContactsContract.Data.RAW_CONTACT_ID+ "=" + cId, null);
                opList.add(cpo.build());
                
                cpo = ContentProviderOperation.newInsert(uri);
                cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
                
            }
			cpo.withValue(ContactsContract.Data.MIMETYPE, 
	                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
	        cpo.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
	              	vCard.getFamilyName());
	        cpo.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
	                vCard.getMiddleName());
	        cpo.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
	                vCard.getGivenName());
	        cpo.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
	                vCard.getSuffix());
	        cpo.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX,
	        		vCard.getPrefix()); 
	        opList.add(cpo.build());
		}
		
		// Group ids of -1 or lower are skipped, and on MERGE so are groups the existing contact
		// already belongs to.
		for (Long id : account.groups) {
			if (!(id > -1) || (!isNewContact && saveType == SaveType.MERGE
					&& hasGroupMembership(resolver, cId, id))) {
				continue;
			}
			 ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(
	                    ContactsContract.Data.CONTENT_URI);
			 if (isNewContact) {
				 cpo.withValueBackReference(
	                        ContactsContract.Data.RAW_CONTACT_ID, 0);
			}else {
				cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
			}
			 cpo.withValue(ContactsContract.Data.MIMETYPE, 
				        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
			 
			 cpo.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, id);
			 opList.add(cpo.build());
		}
		// Each phone becomes a Phone row unless the account limits redirect it. On other accounts
		// a custom label is stored only when the entry's subtype is 0.
		List<PhoneData> phoneList = vCard.getPhoneList();
		if (phoneList != null) {
			for (PhoneData phone : phoneList) {
				
				ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(
						ContactsContract.Data.CONTENT_URI);
				ContactEntry d = new  ContactEntry(2, phone.type, phone.label, phone.data);
				if (isNewContact) {
					cpo.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0);
				} else {
					cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
				}
				cpo.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				cpo.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.data);
				cpo.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.type);
				if (isExchangeAccount) {
					boolean t = account1.isDupContentSubtype("vnd.android.cursor.item/phone_v2", d.type, d.subtype);
					// phone types that get a field of their own in an Exchange account
					int[] types = new int[]{
							ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
							ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
							ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
							ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
							ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
							ContactsContract.CommonDataKinds.Phone.TYPE_CAR,
							ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
							ContactsContract.CommonDataKinds.Phone.TYPE_MMS,
							ContactsContract.CommonDataKinds.Phone.TYPE_RADIO,
							ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT,
					};
					boolean contains  = false;
					for (int i = 0; i < types.length; i++) {
						if (types[i] == d.subtype) {
							contains = true;
							break;
						}
						
					}
					// A phone whose subtype is already taken in the account, or is not in the list
					// above, is handed to account1 instead of being added as a row.
					if (t || !contains) {
						account1.add2EntityList(d, context.getResources());
						continue;
					}
					
				} else {
					if (d.subtype == 0) {
                        cpo.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, d.label);
                    }
				}
				opList.add(cpo.build());
			}
		}
		List<EmailData> emailList = vCard.getEmailList();
		if (emailList != null) {
			// i counts emails only when isExchangeAccount is true. With five emails, the fourth
			// and fifth become note lines, and the first three are checked for duplicate or custom
			// subtypes.
			int i = 0;
			for (EmailData email : emailList) {
				ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				ContactEntry d = new ContactEntry(5, email.type, email.label, email.data);
				if (isNewContact) {
					cpo.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
				}else {
					cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
				}
				cpo.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				cpo.withValue(ContactsContract.Data.DATA1, email.data);
				cpo.withValue(ContactsContract.Data.DATA2, email.type);
				if (isExchangeAccount) {
					if (++i>3) {
						isNotExt.append(context.getString(R.string.label_email)
								+" "+CardUtils.getLabel(context.getResources(), 5, email.type)
								+": "+ (email.label!= null?email.label:"")
								+" "+email.data);
						isNotExt.append("\n");
						continue;
					}
					if (account1.isDupContentSubtype("vnd.android.cursor.item/email_v2",
							d.type, d.subtype) || d.subtype == 0){
						account1.add2EntityList(d, context.getResources());
						continue;
					}
					
				}else {
					if (d.subtype == 0) {
						cpo.withValue(ContactsContract.CommonDataKinds.Email.LABEL, d.label);
					}
				}				
				opList.add(cpo.build());
			}
		}
		List<PostalData> postalList = vCard.getPostalList();
		if (postalList!= null) {
			// For addresses the limit is two. The third address onward is written into the note as
			// its fields joined by spaces, with a null field appearing as "null".
			int i = 0;
			for (PostalData postal : postalList) {
				ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(
				              ContactsContract.Data.CONTENT_URI);
				
				ContactEntry d = new AddressEntry(postal.type, postal.label, postal.street, postal.pobox, postal.localty, postal.region, postal.country, postal.postalCode);
				
				if (isNewContact) {
					 cpo.withValueBackReference(
			                        ContactsContract.Data.RAW_CONTACT_ID, 0);
				}else {
					cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
				}
				cpo.withValue(ContactsContract.Data.MIMETYPE,
			                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				 // Blank or null address parts are left out of the row rather than written as
				 // empty values. DATA2 always carries the address type.
				 if (postal.street != null && postal.street.trim().length() > 0) {
					 cpo.withValue(
						        ContactsContract.CommonDataKinds.StructuredPostal.STREET, 
						        postal.street);
				 }
				  if (postal.country != null
				                            && postal.country.trim().length() > 0) {
					  cpo.withValue(
							    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, 
							    postal.country);
				                    }
				  if (postal.postalCode != null
				                            && postal.postalCode.trim().length() > 0) {
					  cpo.withValue(
							    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, 
							    postal.postalCode);
				                    }
				  if (postal.localty != null 
				                            && postal.localty.trim().length() > 0) {
					  cpo.withValue(
							    ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							    postal.localty);
				                    }
				  if (postal.region != null
				                            && postal.region.trim().length() > 0) {
					  cpo.withValue(
							    ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							    postal.region);
				                    }
				  cpo.withValue(ContactsContract.Data.DATA2, postal.type);
				  if (isExchangeAccount) {
					if (++i>2) {
						isNotExt.append(postal.street+" "+postal.localty+" "+postal.region+" "+
				                postal.country+" "+postal.postalCode);
						isNotExt.append("\n");
						continue;
					}
					if (account1.isDupContentSubtype("vnd.android.cursor.item/postal-address_v2",
							d.type, d.subtype) || postal.type == 0) {
						account1.add2EntityList(d, context.getResources());
						continue;
					}
				  }else {
					  if (postal.type == 0) {
						cpo.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, postal.label);
					}
				}	
				opList.add(cpo.build());
			}
		}
		 // Org
		List<OrganizationData> orgList = vCard.getOrganizationList();
        String sort = vCard.getCorpSort();
        // Set after the first organization whose company equals the sort name is marked
        // IS_PRIMARY, so at most one organization row is primary.
        boolean primary = false;
        if (orgList != null) {
            int i = 0;
            for (OrganizationData org : orgList) {
                // When isExchangeAccount is true, only the first organization becomes a row and
                // later ones become note lines. Otherwise every organization gets a row.
                if ((i != 0 && isExchangeAccount)) {
                    isNotExt.append(context.getString(R.string.label_org) + " "
                            + CardUtils.getLabel(context.getResources(), 4, org.type)
                            + ": "
                            + org.companyName
                            + " "
                            + org.departmentName
                            + " "
                            + (org.titleName != null ? org.titleName : ""));
                    isNotExt.append("\n");
                } else {
                	ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                	 if (isNewContact) {
                         cpo.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0); 
                     } else {
                         cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
                     }
                     cpo.withValue(ContactsContract.Data.MIMETYPE,
                             ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                     cpo.withValue(ContactsContract.Data.DATA1,
                             org.companyName);
                     // The department and title share the title column. Department "Sales" and
                     // title "Manager" give "Sales Manager". With a blank department only the
                     // title is stored.
                     if (org.departmentName!=null&&org.departmentName.trim().length() > 0) {
                         cpo.withValue(ContactsContract.Data.DATA4,
                        		 org.departmentName + (org.titleName != null ? " " + org.titleName : ""));
                     }else{
                    	 cpo.withValue(ContactsContract.Data.DATA4,
                    			 org.titleName); 
                     }
                     cpo.withValue(ContactsContract.Data.DATA2, org.type);
                     cpo.withValue(ContactsContract.Data.DATA3, org.label); 
                     if (sort != null && sort.equals(org.companyName) && primary == false) {
                         cpo.withValue(ContactsContract.Data.IS_PRIMARY, 1);
                         primary = true;
                     }
                     opList.add(cpo.build());
                }
                i++;
            }
        }
        
        List<ImData> imList = vCard.getImList();
        if (imList != null) {
            int i = 0;
            for (ImData protucolData : imList) {
                ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                if (isNewContact) {
                    cpo.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                }else {
					cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
				}
                cpo.withValue(ContactsContract.Data.MIMETYPE,  ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                cpo.withValue(ContactsContract.CommonDataKinds.Im.DATA,  protucolData.data);
                // The card's IM protocol is mapped to the provider protocol. When the mapping
                // gives -1, the custom protocol text is stored as well. The IM type is always
                // work.
                int  p = CardUtils.protocolToSystem(protucolData.type);
                cpo.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,p);
                cpo.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
                        ContactsContract.CommonDataKinds.Im.TYPE_WORK);
                if ((i != 0 && isExchangeAccount)) {
                    isNotExt.append(CardUtils.getLabel(
                            context.getResources(),
                            6, protucolData.type) + " " +
                    		(protucolData.customProtocol != null ? protucolData.customProtocol : "")
                    		+ ": " + protucolData.data);
                    isNotExt.append("\n");
                } else {
                    if (p == -1) {
                        cpo.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
                        		protucolData.customProtocol); 
                    }
                    opList.add(cpo.build());
                    // i becomes 1 only after a row is added. With isExchangeAccount true, every IM
                    // after the first is therefore written as note text.
                    i = 1;
                }
            }
        }
        List<WebSiteData> webList = vCard.getWebsiteList();
        if (webList != null) {
            int i = 0;
            for (WebSiteData webSiteData : webList) {
                // For websites the limit is one row when isExchangeAccount is true. Each website
                // row stores type and label as given.
                if ((i != 0 && isExchangeAccount)) {
                    isNotExt.append(context.getString(R.string.label_web) + " "
                            + CardUtils.getLabel(context.getResources(),
                                    7, webSiteData.type) + ": "
                            + webSiteData.data);
                    isNotExt.append("\n");
                } else {
                    ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    if (isNewContact) {
                        cpo.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                    }else {
						cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
					}
                    cpo.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    cpo.withValue(ContactsContract.CommonDataKinds.Website.DATA,
                    		webSiteData.data);
                    cpo.withValue(ContactsContract.CommonDataKinds.Website.TYPE, webSiteData.type);
                    cpo.withValue(ContactsContract.CommonDataKinds.Website.LABEL, webSiteData.label);
                    opList.add(cpo.build());
                }
                i++;
            }
        }
        List anniversaryList = vCard.getAnniversaryList();
        CardUtils.info(TAG, "anniversary=" + anniversaryList);
        if (anniversaryList != null) {
            for (EventData e : (List<EventData>)anniversaryList) {
                CardUtils.info(TAG, "event d.data= " + e.data);
                ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(
                        ContactsContract.Data.CONTENT_URI);
                if (isNewContact) {
                    cpo.withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 0);
                }else {
					cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
				}
                cpo.withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                cpo.withValue(ContactsContract.CommonDataKinds.Event.DATA,
                        e.data);
                cpo.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                        e.type);
                CardUtils.info(TAG, "isExchangeAccount=" + isExchangeAccount);
                // When isExchangeAccount is true, no event becomes a row; each one is only written
                // into the note text. Otherwise a custom-type event also keeps its label.
                if (isExchangeAccount) {
                    isNotExt.append(
                    		context.getString(R.string.label_event_day) + " "
                            + CardUtils.getLabel(context.getResources(),
                                    11, e.type)
                            + ": " + e.data);
                    
                    isNotExt.append("\n");
                } else {
                    if (e.type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) 
                    {
                        cpo.withValue(ContactsContract.CommonDataKinds.Event.LABEL, e.label);
                    }
                    opList.add(cpo.build());
                }
            }
        }
        List nickNames = vCard.getNickNameList();
        if (nickNames != null) {
            // only the first nickname is saved
            for (String nickName : (List<String>)nickNames) {
                ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(
                        ContactsContract.Data.CONTENT_URI);
                if (isNewContact) {
                    cpo.withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 0);
                }else {
					cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
				}
                cpo.withValue(ContactsContract.Data.MIMETYPE, 
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                cpo.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
                        nickName);
                cpo.withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, 
                        ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
                opList.add(cpo.build());
                break;
            }
        }
        // Card notes never get rows of their own; they are joined with the overflow lines into the
        // one Note row.
        List notes = vCard.getNotes();
        if (notes != null) {
            for (String note : (List<String>)notes) {
                isNotExt.append(note);
                isNotExt.append("\n");
            }
        }
        // SNS entries likewise become note lines only, each with its label and data.
        List snsList = vCard.getSnsList();
        CardUtils.info(TAG, "snsList=" + snsList);
        if (snsList != null) {
			for (SnsData snsData : (List<SnsData>) snsList) {
				CardUtils.info(TAG, "sns.data=" + snsData.data);
				isNotExt.append(context.getString(R.string.label_sns)
						+ " "
						+ CardUtils.getLabel(context.getResources(), 10,
								snsData.type)
						+ " "
						+ (snsData.label != null ? snsData.label : "")
						+ ": " + snsData.data);
				isNotExt.append("\n");
			}
		}
        
        // account1 supplies the rows for items it collected through add2EntityList. They get the
        // same raw contact id as the other inserts. The second argument tells it whether the
        // contact already exists.
        if (account1 != null) {
            ArrayList<ContentProviderOperation.Builder> tmpCpoList = account1.getProviderBuilders(isNotExt, !isNewContact);
            if (tmpCpoList != null) {
                for (ContentProviderOperation.Builder cpo : tmpCpoList) {
                    
                    if (isNewContact) {
                        cpo.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0); 
                    }else {
    					cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
    				}
                    opList.add(cpo.build());
                }
            }
        }
        
        // The note row is written only when some text was gathered, so a contact with no overflow,
        // notes or SNS gets no Note row.
        String notesStr = isNotExt.toString();
        if (!TextUtils.isEmpty(notesStr)) {
            ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI);
            if (isNewContact) {
                cpo.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            }else {
				cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
			}
            cpo.withValue(ContactsContract.Data.MIMETYPE, 
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            cpo.withValue(ContactsContract.CommonDataKinds.Note.NOTE, notesStr);
            opList.add(cpo.build());
        }
        // The first photo in the entry wins. If there is none, the card image at getCardPhoto is
        // loaded to fit 512 by 512, rotated by getAngle, and compressed to JPEG at quality 85.
        byte[] photo = null;
        if (vCard.getPhotoList() != null && vCard.getPhotoList().size() > 0) {
            photo = vCard.getPhotoList().get(0).photoBytes;
        }
        
        if (photo == null) {
            String path = vCard.getCardPhoto();
            if (!TextUtils.isEmpty(path)) {
            		int deg = vCard.getAngle();
            		Bitmap bitmap = CardUtils.loadBitmap3(path, 512,512, deg);
            		if (bitmap != null) {
						
            			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
            			photo = bytes.toByteArray();
            			// The bitmap is recycled once its bytes are copied out, since only the
            			// byte array is kept.
            			bitmap.recycle();
					}
				}
        }
        if (photo != null) {
            ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI);
            if (isNewContact) {
                cpo.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            }else {
				cpo.withValue(ContactsContract.Data.RAW_CONTACT_ID, cId);
			}
            cpo.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            cpo.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            opList.add(cpo.build());
        }
        try {
			// The whole batch is applied in one call on the contacts authority. Any exception is
			// printed and the method falls through to return 0.
			ContentProviderResult[] result = resolver.applyBatch("com.android.contacts", opList);
			if (isNewContact) {
				return ContentUris.parseId(result[0].uri);
			}else {
				return cId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Reports whether the raw contact already has a GroupMembership row for this group. MERGE uses
	 * it to avoid a second membership row. A null cursor counts as no membership, and the cursor
	 * is always closed.
	 */
	private boolean hasGroupMembership(ContentResolver resolver, long rawContactId, long groupId) {
		Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.Data._ID},
				ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId + " AND "
						+ ContactsContract.Data.MIMETYPE + "=? AND "
						+ ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId,
				new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
		if (c == null) {
			return false;
		}
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Parses the card's stored id string and only logs each record. For "acct_t:42:3:7" it logs
	 * name "acct", sysId "42" and groups "3,7". The name is the text before the first underscore,
	 * and for the local key "_" the name is null.
	 */
	public void savePid2CardHolder(long cardId) {
		String savedSysId = getSystemContactIds(cardId);
		CardUtils.debug(TAG, "savedSysId=" + savedSysId);
		String[] cids = savedSysId.split(";");
		for (String element : cids) {
			String[] parts = element.split(":");
			if (parts.length >= 2) {
				String[] keyparts = element.split(":")[0].split("_");
				String name;
				if (keyparts.length >= 2) {
					name = keyparts[0];
				} else {
					name = null;
				}
				String sysId = parts[1];
				StringBuffer groups = new StringBuffer();
				boolean first = true;
				for (int i = 2; i < parts.length; i++) {
					if (first) {
						first = false;
					} else {
						groups.append(",");
					}
					groups.append(NumberUtils.parseLong(parts[i]));
				}
				CardUtils.debug(TAG, "name=" + name + " sysId=" + sysId + " groups=" + groups.toString());
			}
		}
	}
	
	/**
	 * Reads every data row of one raw contact into a new VCardEntry. It returns null when the
	 * query throws, returns no cursor or finds no rows, and closes the cursor in both paths.
	 */
	public VCardEntry systemContact2VCardEntry(long rawContactId) {
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
					ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
		if (cursor != null && cursor.getCount() != 0) {
			int mimeTypeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
			int data1Index = cursor.getColumnIndex(ContactsContract.Data.DATA1);
			int data2Index = cursor.getColumnIndex(ContactsContract.Data.DATA2);
			int data3Index = cursor.getColumnIndex(ContactsContract.Data.DATA3);
			VCardEntry entry = new VCardEntry();
			while (cursor.moveToNext()) {
				String mimeType = cursor.getString(mimeTypeIndex);
				int type = cursor.getInt(data2Index);
				String label = cursor.getString(data3Index);
				// Line breaks, tabs, colons and semicolons are stripped from labels.
				if (!TextUtils.isEmpty(label)) {
					label = label.trim().replaceAll("\n|\t|:|;", "");
				}
				String companyName = "";
				String data = cursor.getString(data1Index);
				// A type of 0 with no label becomes type 1, so an unlabeled custom item is not
				// left without any label.
				if (type == 0 && TextUtils.isEmpty(label)) {
					type = 1;
				}
				if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
					// Phone types from CardUtils.isSpecialPhoneType are stored as custom type 0. A
					// resource string is used as the label when the row has none.
					if (CardUtils.isSpecialPhoneType(type)) {
						if (TextUtils.isEmpty(label)) {
							label = context.getString(CardUtils.getSpecialPhoneTypeStringId(type));
						}
						type = 0;
					}
					entry.addPhone(type, data, label, false);
				} else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
					// Email type 4, the provider's mobile email type, is stored as custom type 0
					// with a mobile label from resources.
					if (type == 4) {
						label = context.getString(R.string.email_type_mobile);
						type = 0;
					}
					entry.addEmail(type, data, label, false);
				} else if (mimeType.equals("vnd.android.cursor.item/im")) {
					entry.addIm(CardUtils.protocolToLocal(cursor.getInt(cursor.getColumnIndex("data5"))), label, 0,
							data, false);
				} else if (mimeType.equals("vnd.android.cursor.item/note")) {
					entry.addNote(data);
				} else if (mimeType.equals("vnd.android.cursor.item/nickname")) {
					entry.addNickName(data);
				} else if (mimeType.equals("vnd.android.cursor.item/website")) {
					entry.addWebSite(type, label, data);
				} else if (mimeType.equals("vnd.android.cursor.item/contact_event")) {
					// Event dates are parsed and reformatted as yyyy-MM-dd, so "2020-1-5" becomes
					// "2020-01-05". A date that fails to parse drops that event and the loop goes
					// on.
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					try {
						entry.addEvent(type, format.format(format.parse(data)), label, false);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else if (mimeType.equals("vnd.android.cursor.item/organization")) {
					String company = cursor.getString(cursor.getColumnIndex("data1"));
					String department = cursor.getString(cursor.getColumnIndex("data5"));
					String title = cursor.getString(cursor.getColumnIndex("data4"));
					if (company != null) {
						companyName = company;
					}
					if (department != null) {
						new StringBuilder().append(companyName).append(" ").append(department);
					}
					// The organization type is always 4, whatever DATA2 held. Company, department
					// and title come from data1, data5 and data4.
					entry.addNewOrganization(4, label, company, department, title, "", false);
				} else if (mimeType.equals("vnd.android.cursor.item/postal-address_v2")) {
					String street = cursor.getString(cursor.getColumnIndex("data4"));
					String neighborhood = cursor.getString(cursor.getColumnIndex("data6"));
					String city = cursor.getString(cursor.getColumnIndex("data7"));
					String region = cursor.getString(cursor.getColumnIndex("data8"));
					String postCode = cursor.getString(cursor.getColumnIndex("data9"));
					// Country is read from data10 and passed between region and postal code.
					entry.addPostal(type, street, neighborhood, city, region,
							cursor.getString(cursor.getColumnIndex("data10")), postCode, label, false);
				} else if (mimeType.equals("vnd.android.cursor.item/name")) {
					// prefix, given, middle, family, suffix, display name
					String[] names = {cursor.getString(cursor.getColumnIndex("data4")),
							cursor.getString(cursor.getColumnIndex("data2")),
							cursor.getString(cursor.getColumnIndex("data5")),
							cursor.getString(cursor.getColumnIndex("data3")),
							cursor.getString(cursor.getColumnIndex("data6")),
							cursor.getString(cursor.getColumnIndex("data1"))};
					// addNames takes family, given, middle, suffix and prefix, in that order, from
					// the array above.
					entry.addNames(names[3], names[1], names[2], names[4], names[0]);
				}
			}
			cursor.close();
			return entry;
		}
		if (cursor != null) {
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns a new VCardEntry with no data added to it. saveContacts2SysDb(long, ...) passes this
	 * entry on as the card.
	 */
	public static VCardEntry camcardContact2VCardEntry(Context context, long contactId) {
		VCardEntry entry = new VCardEntry();
		
		return entry;
	}
	// returns the items of origine that have no similar item in exclusion
    private static List excludeSimilar(List origine, List exclusion) {
        ArrayList<BaseData> rl = new ArrayList<BaseData>();
        // A null origine gives an empty list, and a null exclusion gives a copy of origine. The
        // check compares every pair with isSimilarTo.
        if (origine == null) return rl;
        if (exclusion == null) return new ArrayList<BaseData>(origine);
        for (BaseData bf : (List<BaseData>)origine) {
            boolean similar = false;
            for (BaseData rbf : (List<BaseData>)exclusion) {
                if (bf.isSimilarTo(rbf)) {
                    similar = true;
                    break;
                }
            }
            if (!similar)  rl.add(bf);
        }
        return rl;
    }
    
    /**
     * Copies into a new entry the items of l that have no similar item in r, for events, emails,
     * IMs, organizations, addresses, phones and websites. Names, nicknames, notes and SNS entries
     * are not copied, so a merged entry carries none of them.
     */
    public static VCardEntry vCardEntrySub (VCardEntry l, VCardEntry r){
        VCardEntry re = new VCardEntry();
        
        List<EventData> anniversaryList = excludeSimilar(l.getAnniversaryList(), r.getAnniversaryList());
        re.setAnniversaryList(anniversaryList);
        
        List<EmailData> emailList = excludeSimilar(l.getEmailList(), r.getEmailList());
        re.setEmailList(emailList);
        
        List<ImData> imList = excludeSimilar(l.getImList(), r.getImList());
        re.setImList(imList);
        
        List<OrganizationData> organizationList = excludeSimilar(l.getOrganizationList(), r.getOrganizationList());
        re.setOrganizationList(organizationList);
        
        // photos are taken over without filtering
        List<PhotoData> photoList = l.getPhotoList();
        re.setPhotoList(photoList);
        
        List<PostalData> postalList = excludeSimilar(l.getPostalList(), r.getPostalList());
        re.setPostalList(postalList);
        
        List<PhoneData> phoneList = excludeSimilar(l.getPhoneList(), r.getPhoneList());
        re.setPhoneList(phoneList);
        
        List<WebSiteData> websiteList = excludeSimilar(l.getWebsiteList(), r.getWebsiteList());
        re.setWebsiteList(websiteList);
        
        return re;
    }
    

	/** -----------------------system contact id---------------------------*/
	public String getSystemContactIds(long cardId){
		String ids = "";
		return ids;
	}
	
	/**
	 * MERGE adds only the new items to an existing raw contact and keeps its name and data.
	 * REPLACE deletes the raw contact's data rows and writes the whole card again.
	 */
	public enum SaveType{
		MERGE, REPLACE
	}
	public void saveSystemContactIds(long cardId, String idString){
	}
}
