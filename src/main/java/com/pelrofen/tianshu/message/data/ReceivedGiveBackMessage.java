/*
 * Returned-card record holding name, receive time, position, company and file name, all as
 * strings. It has a getter and setter for each, including the inherited Type. Unlike most messages
 * here, its fields can be changed after construction from JSON.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

public class ReceivedGiveBackMessage extends BaseMessage {
    public String Name; // 人在卡包里的名字
    /**
     * Held as a String, not a long like the time fields in the other messages.
     */
    public String ReceiveTime; // 接收时间
    public String Position; // 职位
    public String Company; // 公司名字
    public String FileName; // 接收到的名片文件

    public String getCompany () {
        return Company;
    }

    public String getFileName () {
        return FileName;
    }

    public String getName () {
        return Name;
    }

    public String getPosition () {
        return Position;
    }

    public String getReceiveTime () {
        return ReceiveTime;
    }

    /**
     * Overrides the inherited getType to read Type directly; setType below writes the same field.
     */
    @Override
    public int getType () {
        return Type;
    }

    public void setCompany (String Company) {
        this.Company = Company;
    }

    public void setFileName (String FileName) {
        this.FileName = FileName;
    }

    public void setName (String Name) {
        this.Name = Name;
    }

    public void setPosition (String Position) {
        this.Position = Position;
    }

    public void setReceiveTime (String ReceiveTime) {
        this.ReceiveTime = ReceiveTime;
    }

    public void setType (int Type) {
        this.Type = Type;
    }

    public ReceivedGiveBackMessage (JSONObject json) {
        super (json);
    }

}
