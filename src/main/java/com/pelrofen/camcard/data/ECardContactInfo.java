package com.pelrofen.camcard.data;

import com.pelrofen.jcard.EmailData;
import com.pelrofen.jcard.IMData;
import com.pelrofen.jcard.PhoneData;
import com.pelrofen.jcard.PostalData;
import com.pelrofen.jcard.SnsData;
import com.pelrofen.jcard.WebSiteData;
import com.pelrofen.tianshu.base.ApiContent;

import org.json.JSONObject;

/**
 * The contact part of an e-card (ECardInfo.contact_info): phones, emails, addresses, web sites,
 * IM and SNS accounts, under the names the card JSON uses.
 */
public class ECardContactInfo extends ApiContent {

    public PhoneData telephone[];
    public EmailData email[];
    public PostalData address[];
    public WebSiteData weburl[];
    public IMData im[];
    public SnsData sns[];

    public ECardContactInfo( JSONObject jObject ) {
        super( jObject );
    }
}
