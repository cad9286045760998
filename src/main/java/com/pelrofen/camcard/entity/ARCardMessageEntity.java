/*
 * Holds a result code, which defaults to Activity.RESULT_CANCELED, with an optional title and
 * body. Only the three-argument constructor clears isNative; otherwise it stays true.
 */
package com.pelrofen.camcard.entity;

import android.app.Activity;

public class ARCardMessageEntity {
	public int result=Activity.RESULT_CANCELED;
	public String title=null;
	public String body=null;
	public boolean isNative=true;
	
	public ARCardMessageEntity(int result){
		this.result=result;
	}
	
	public ARCardMessageEntity(int result,String title){
		this.result=result;
		this.title=title;
	}
	
	
	public ARCardMessageEntity(int result,String title,String body){
		this.result=result;
		this.title=title;
		this.body=body;
		this.isNative=false;
	}
}
