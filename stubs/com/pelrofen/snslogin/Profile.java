/*
 * Stand-in for the sign-in library's user profile (com.pelrofen.snslogin), which isn't in the
 * tree: who signed in, as the network shows them.
 */
package com.pelrofen.snslogin;

public class Profile {
    private String userId;
    private String link;
    private String picture;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
