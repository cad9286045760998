package com.pelrofen.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One looked-up incoming call: the caller's card (name, company, title, image) by phone number.
 * status: 0 not looked up yet, 1 found, 2 found and called again (looked up again), 3 no card found.
 */
@Entity(tableName = "incomingCall", indices = {@Index(value = "incoming_phone", unique = true)})
public class InComingCall {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private int id;

    @ColumnInfo(name = "incoming_phone")
    private String inComingPhone;

    private String name;
    private String company;
    private String title;
    private String img;
    private int status;

    public InComingCall(String inComingPhone, String name, String company, String title, String img, int status) {
        this.inComingPhone = inComingPhone;
        this.name = name;
        this.company = company;
        this.title = title;
        this.img = img;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInComingPhone() {
        return inComingPhone;
    }

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    public String getTitle() {
        return title;
    }

    public String getImg() {
        return img;
    }

    public int getStatus() {
        return status;
    }
}
