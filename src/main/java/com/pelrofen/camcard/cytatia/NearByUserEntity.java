package com.pelrofen.camcard.cytatia;

/** The peer of an NFC card exchange: its user id, and the vcf id its card was saved under (null until saved). */
public class NearByUserEntity {
	public String userId;
	public String vcfId;
}
