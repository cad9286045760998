package com.pelrofen.camcard.entity;

/**
 * One person found by the nearby exchange. status: 1 found, 2 my exchange request sent (waiting),
 * 3 cards exchanged, 4 they asked me to exchange. loading is set while a request for the row runs.
 */
public class NearUser {
    public static final int STATUS_NORMAL = 1;
    public static final int STATUS_REQUESTED = 2;
    public static final int STATUS_EXCHANGED = 3;
    public static final int STATUS_RECEIVED = 4;

    private String userId;
    private String profileKey;
    private String name;
    private String title;
    private String company;
    /** The local avatar or thumbnail picture, or null. */
    private String avatarPath;
    private String exchangeToken;
    private int status = STATUS_NORMAL;
    private boolean loading;

    public NearUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getProfileKey() {
        return profileKey;
    }

    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getExchangeToken() {
        return exchangeToken;
    }

    public void setExchangeToken(String exchangeToken) {
        this.exchangeToken = exchangeToken;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
