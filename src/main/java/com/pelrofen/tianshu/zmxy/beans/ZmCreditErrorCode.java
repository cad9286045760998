package com.pelrofen.tianshu.zmxy.beans;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;

import org.json.JSONObject;

/**
 * Base of the credit-score replies: the server's ret code, 0 on success.
 */
public class ZmCreditErrorCode extends BaseJsonObj
{
    private static final long serialVersionUID = 1L;

    public int ret;

    public ZmCreditErrorCode(JSONObject jobj)
    {
        super(jobj);
    }

    public int getRet()
    {
        return ret;
    }
}
