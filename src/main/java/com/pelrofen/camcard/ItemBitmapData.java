package com.pelrofen.camcard;

/**
 * The bitmap of one recognized text item of an old card: its position in the item list, its
 * width and height, and its bytes (buffer, length bytes long, filled by the caller).
 */
public class ItemBitmapData {
    public int index;
    public int width;
    public int height;
    public int length;
    public byte[] buffer;

    public ItemBitmapData(int index, int width, int height, int length) {
        this.index = index;
        this.width = width;
        this.height = height;
        this.length = length;
        this.buffer = new byte[length];
    }
}
