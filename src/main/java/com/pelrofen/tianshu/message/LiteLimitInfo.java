package com.pelrofen.tianshu.message;

/** A use limit of the lite product: its size and what is left of it. */
public class LiteLimitInfo {
    public int limit;
    public int remain;
}
