/*
 * Response built from a JSONObject through the ZmCreditErrorCode constructor, adding a score
 * string and a score_valid flag with plain accessors.
 */
package com.pelrofen.tianshu.zmxy.beans;

import org.json.JSONObject;

public class ZmCreditBindDone extends ZmCreditErrorCode
{
    private static final long serialVersionUID = -4130382273910649492L;
    public String score;
    public boolean score_valid;

    public ZmCreditBindDone(JSONObject jobj)
    {
        super(jobj);
    }

    public String getScore()
    {
        return score;
    }

    /**
     * True only when getRet() is 0; any other return code counts as failure.
     */
    public boolean isReturnOK()
    {
        return getRet() == 0;
    }

    public boolean isScore_valid()
    {
        return score_valid;
    }

    public void setScore(String score)
    {
        this.score = score;
    }

    public void setScore_valid(boolean score_valid)
    {
        this.score_valid = score_valid;
    }

}
