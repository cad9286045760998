/*
 * Holds a title and an optional body; the one-argument constructor leaves body null.
 */
package com.pelrofen.camcard.entity;

public class LoginMessageEntity {
	public String title = null;
	public String body = null;
	
	public LoginMessageEntity(String title) {
		this.title = title;
	}
	
	public LoginMessageEntity(String title, String body) {
		this.title = title;
		this.body = body;
	}
	
}
