package com.pelrofen.camcard.enterprise;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
