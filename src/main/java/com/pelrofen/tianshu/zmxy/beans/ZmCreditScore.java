/*
 * Credit score response built from JSON through the ZmCreditErrorCode constructor, adding a score
 * string with accessors and a success check.
 */
package com.pelrofen.tianshu.zmxy.beans;

import org.json.JSONObject;

public class ZmCreditScore extends ZmCreditErrorCode
{
    private static final long serialVersionUID = -4130382273910649492L;

    public String score;

    public ZmCreditScore(JSONObject jobj)
    {
        super(jobj);
    }

    public static long getSerialVersionUID()
    {
        return -4130382273910649492L;
    }

    public String getScore()
    {
        return score;
    }

    /**
     * Returns true only when getRet() equals 0.
     */
    public boolean isReturnOK()
    {
        return getRet() == 0;
    }

    public void setScore(String score)
    {
        this.score = score;
    }

}
