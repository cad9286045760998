/*
 * Stand-in for WeChat's old Android SDK (com.tencent.mm.sdk), which can't be had here: a web page
 * link in a shared message.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    /** A link needs a URL of at most 10240 characters. */
    @Override
    public boolean checkArgs() {
        return webpageUrl != null && !webpageUrl.isEmpty() && webpageUrl.length() <= 10240;
    }
}
