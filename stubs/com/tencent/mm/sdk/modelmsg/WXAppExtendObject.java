/*
 * Stand-in for WeChat's old Android SDK (com.tencent.mm.sdk), which can't be had here: a file an
 * app shares through WeChat, as bytes or as a path.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public byte[] fileData;
    public String filePath;

    @Override
    public boolean checkArgs() {
        return fileData != null || (filePath != null && !filePath.isEmpty());
    }
}
