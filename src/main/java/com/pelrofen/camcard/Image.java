/*
 * Holds one picture's id, file path, source type (camera or gallery), size and album name, and can
 * be serialized. Identity rests on the id alone: equals compares ids, and hashCode folds the id's
 * two 32-bit halves together. Two images with different paths but the same id therefore count as
 * equal and hash alike.
 */
package com.pelrofen.camcard;

import java.io.Serializable;

/**
 * 封装图片基本信息
 */
public class Image implements Serializable {

    private static final long serialVersionUID = -6789041377905123132L;

    /**
     * Id set by the path-only constructor, so every image built that way is equal to every other.
     */
    public static final long DEFAULT_NUll_ID = -1L;

    private long mId;

    public static final int TYPE_CAMERA = 1;

    public static final int TYPE_GALLERY = 2;

    private String mPath;

    /**
     * Starts as 2, the value of TYPE_GALLERY.
     */
    private int mImageFromType = 2;

    @Deprecated
    private int mWidth;

    @Deprecated
    private int mHeight;

    private long mSize;

    private String mAlbumName;

    public Image (long id, String path) {
        super();
        this.mId = id;
        this.mPath = path;
    }

    public Image (String path) {
        this (DEFAULT_NUll_ID, path);
    }

    @Deprecated
    public Image(long id, int width, int height, long size, String albumName, String path) {
        super();
        this.mId = id;
        this.mWidth = width;
        this.mHeight = height;
        this.mSize = size;
        this.mAlbumName = albumName;
        this.mPath = path;
    }

    public Image(long id, long size, String albumName, String path) {
        super();
        this.mId = id;
        this.mSize = size;
        this.mAlbumName = albumName;
        this.mPath = path;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public void setImageFromType(int type) {
        mImageFromType = type;
    }

    public int getImageFromType() {
        return mImageFromType;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        this.mAlbumName = albumName;
    }

    @Override
    public boolean equals(Object o) {
        // Any object that is not an Image, including null, is unequal.
        if (o instanceof Image) {
            return mId == ((Image) o).getId();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Same formula as Long.hashCode, so equal ids give equal hashes. For id -1, XOR with (-1
        // >>> 32) leaves only the high 32 bits set, and the int cast drops them, giving 0.
        return (int) (mId ^ (mId >>> 32));
    }
}
