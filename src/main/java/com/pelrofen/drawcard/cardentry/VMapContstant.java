/*
 * Maps the item keys callers ask for to paths that VCardEntryHelper resolves against a contact
 * entry. A three-segment path names a cardInfos class, a constant on the matching Contacts nested
 * class, and a public field of that class's data object; a two-segment path names a getter suffix.
 */
package com.pelrofen.drawcard.cardentry;

import java.util.HashMap;

public class VMapContstant
{
	/**
	 * [格式：ClassName.TypeState.Property 或 ClassName.MethodSuffix]
	 * 类名 [Email|Organization|Phone|StructuredPostal|Website|StructuredName] .类型 [TYPE_WORK|TYPE_FAX_WORK|TYPE_MOBILE] .属性 [data|street|companyName...]
	 * 通过类名、类型、以及属性得到需要获取的基本属性值。
	 */
	public static final HashMap<String, String> VMapEntry = new HashMap<String, String>();

	static
	{
		VMapEntry.put("Telephone", "Phone.TYPE_WORK.data");
		VMapEntry.put("Fax",       "Phone.TYPE_FAX_WORK.data");
		VMapEntry.put("iPhone",    "Phone.TYPE_MOBILE.data");
		VMapEntry.put("Email",     "Email.TYPE_WORK.data");
		VMapEntry.put("Web",       "Website.TYPE_WORK.data");
		VMapEntry.put("Company",   "Organization.TYPE_WORK.companyName");
		VMapEntry.put("Street",    "StructuredPostal.TYPE_WORK.street");
		VMapEntry.put("ExtendStreet", "StructuredPostal.TYPE_WORK.extendedAddress");
		VMapEntry.put("City", "StructuredPostal.TYPE_WORK.localty");
		VMapEntry.put("Province", "StructuredPostal.TYPE_WORK.region");
		VMapEntry.put("Country", "StructuredPostal.TYPE_WORK.country");
		VMapEntry.put("Postcode",    "StructuredPostal.TYPE_WORK.postalCode");
		// Two segments: "FormatName" becomes a call to getFormatName() on the entry, and the first
		// segment is not used.
		VMapEntry.put("Name",      "StructuredName.FormatName");
		VMapEntry.put("NickName","StructuredName.NickNameList");
		VMapEntry.put("JobTitle",  "Organization.TYPE_WORK.titleName");
		VMapEntry.put("Department", "Organization.TYPE_WORK.departmentName");
	}
}
