/*
 * Builds server URLs, choosing each from BcrApplication.getAPIType(): type 1 gives the first host
 * set, type 2 the second, and any other value the third. Every method reads the type again on each
 * call, so a change of type takes effect on the next call.
 */
package com.pelrofen.camcard.main;

import com.pelrofen.camcard.BcrApplication;

public class WebURLManager {
	/**
	 * search and type are concatenated without encoding, so callers must pass URL-safe text.
	 * isShare picks the www host family; otherwise the b host family is used.
	 */
	public static String getCompanyNewAPI(String search, String type, boolean isShare){
		if(isShare){
			return BcrApplication.getAPIType()==1?"http://www.cardapp-test.example/mobile/newlist?s="+search+"&l="+type:BcrApplication.getAPIType()==2?"http://w12013.cardapp.example/mobile/newlist?s="+search+"&l="+type:"https://www.cardapp.example/mobile/newlist?s="+search+"&l="+type;
		}else{
			return BcrApplication.getAPIType()==1?"http://b.cardapp-test.example/mobile/newlist?s="+search+"&l="+type:BcrApplication.getAPIType()==2?"http://b.cardapp.example/mobile/newlist?s="+search+"&l="+type:"https://b.cardapp.example/mobile/newlist?s="+search+"&l="+type;
		}
	}
	
	public static String getVideoUrl(){
		// Type 2 and any other value return the same URL here.
		return BcrApplication.getAPIType()==1?"http://vds-sandbox.vendor.example/sync":BcrApplication.getAPIType()==2?"http://vds.vendor.example/sync":"http://vds.vendor.example/sync";
	}
	
	public static String getWeChatUrl(){
		return BcrApplication.getAPIType()==1?"http://www.cardapp-test.example/mobile/sharelink":BcrApplication.getAPIType()==2?"http://w12013.cardapp.example/mobile/sharelink":"https://www.cardapp.example/mobile/sharelink";
	}
	
	public static String getDownloadCardUrl(){
		
		return BcrApplication.getAPIType()==1?"http://www.cardapp-test.example":BcrApplication.getAPIType()==2?"http://w12013.cardapp.example":"https://www.cardapp.example";
	}
	public static String getARTipUrl(){
		return BcrApplication.getAPIType()==1?"http://www.cardapp-test.example":BcrApplication.getAPIType()==2?"http://w12013.cardapp.example":"https://www.cardapp.example";
	}

	/**
	 * Returns a new three-element array on each call, so a caller can change it without affecting
	 * later calls.
	 */
	public static String[] getCloudMsgAPIS(){
		return BcrApplication.getAPIType()==1?new String[]{"https://msg1-sandbox.vendor.example/msg","https://msg2-sandbox.vendor.example/msg","https://msg3-sandbox.vendor.example/msg"}:
			BcrApplication.getAPIType()==2?new String[]{"https://msg1-pre.vendor.example/msg","https://msg2-pre.vendor.example/msg","https://msg3-pre.vendor.example/msg"}:
		new String[]{"https://msg1.vendor.example/msg", "https://msg2.vendor.example/msg", "https://msg3.vendor.example/msg"};
	}

	public static String[] getCloudTaskAPIS(){
		return BcrApplication.getAPIType()==1?new String[]{"https://bcrs1-sandbox.vendor.example/bcr","https://bcrs2-sandbox.vendor.example/bcr","https://bcrs3-sandbox.vendor.example/bcr"}:
			BcrApplication.getAPIType()==2?new String[]{"https://bcrs1-pre.vendor.example/bcr","https://bcrs2-pre.vendor.example/bcr","https://bcrs3-pre.vendor.example/bcr"}:
		new String[]{"https://bcrs1.vendor.example/bcr", "https://bcrs2.vendor.example/bcr", "https://bcrs3.vendor.example/bcr"};
	}
	
	/**
	 * Template with two %s slots for String.format; e.g. format(getQRShareUrl(), "a", "b") ends
	 * the profile parameter with a_b.
	 */
	public static String getQRShareUrl(){
		return getQRShareUrlStart()+"%s_%s";
	}

    public static String getQRShareUrlStart(){
        return BcrApplication.getAPIType()==1?"http://www.cardapp-test.example/mobile/guideinfo?profile=":BcrApplication.getAPIType()==2?"http://w12013.cardapp.example/mobile/guideinfo?profile=":"http://www.cardapp.example/mobile/guideinfo?profile=";
	}

}
