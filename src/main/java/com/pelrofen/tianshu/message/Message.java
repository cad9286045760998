package com.pelrofen.tianshu.message;

/**
 * A message of the old text message channel: its version, id and channel, the type its subclass
 * sets, sender and receiver ids, and the text format() gives to send it.
 */
public abstract class Message {
    public int type;
    public long from;
    public long to;
    protected int version;
    protected long msgid;
    protected String channel;

    public Message(int version, long msgid, String channel) {
        this.version = version;
        this.msgid = msgid;
        this.channel = channel;
    }

    public Message(int version, long msgid, String channel, long from, long to) {
        this(version, msgid, channel);
        this.from = from;
        this.to = to;
    }

    public String getChannel() {
        return channel;
    }

    public abstract String format();
}
