/*
 * Mutable record of a contact: user id, relationship, card and location. The two- and
 * three-argument constructors chain down to the four-argument one and fill each missing value with
 * null. The one-argument constructor sets only userID.
 */
package com.pelrofen.tianshu;

/**
 * The fields are package-private, so code in com.pelrofen.tianshu can read and write them without
 * the accessors.
 */
public class UserContact {

    String userID;

    String relationship;

    String card;

    UserInfo.Location2 location;

    /**
     * Sets only userID; relationship, card and location stay null.
     */
    public UserContact(String email) {
        userID = email;
    }

    public UserContact(String email, String relationship) {
        this(email, relationship, null);
    }

    public UserContact(String email, String relationship, UserInfo.Location2 loc) {
        this(email, relationship, loc, null);
    }

    /**
     * The email argument is stored as userID. No argument is checked, so any of them may be null.
     */
    public UserContact(String email, String relationShip, UserInfo.Location2 location, String card) {
        this.userID = email;
        this.relationship = relationShip;
        this.location = location;
        this.card = card;
    }

    public String getCard() {
        return card;
    }

    public UserInfo.Location2 getLocation() {
        return location;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getUserID() {
        return userID;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public void setLocation(UserInfo.Location2 location) {
        this.location = location;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
