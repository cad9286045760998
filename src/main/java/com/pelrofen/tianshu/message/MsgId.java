package com.pelrofen.tianshu.message;

/** A message id, as the read-message requests send it. */
public class MsgId extends BaseJsonMsg {
    private static final long serialVersionUID = 1L;

    public String msgid;

    public MsgId(String msgid) {
        this.msgid = msgid;
    }
}
