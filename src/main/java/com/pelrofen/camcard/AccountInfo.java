package com.pelrofen.camcard;

/**
 * The current account as the exchange screens need it: its user id ("noaccount@default" while
 * nobody is logged in) and its account name.
 */
public class AccountInfo {
    private final String userId;
    private final String userName;

    public AccountInfo(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
