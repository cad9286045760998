/*
 * Stand-in for the sign-in library's access token (com.pelrofen.snslogin), which isn't in the
 * tree: the token a sign-in gives, the user it is for and when it expires (ms since the epoch).
 */
package com.pelrofen.snslogin;

public class AccessInfo {
    private String accessToken;
    private String uid;
    private long expiresTime;

    public AccessInfo() {
    }

    public AccessInfo(String accessToken, String uid, long expiresTime) {
        this.accessToken = accessToken;
        this.uid = uid;
        this.expiresTime = expiresTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    /** A token that is there and not expired. */
    public boolean isValid() {
        return accessToken != null && !accessToken.isEmpty() && System.currentTimeMillis() < expiresTime;
    }
}
