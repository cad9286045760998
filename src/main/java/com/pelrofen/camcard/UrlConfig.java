/*
 * Builds server endpoint URLs from BcrApplication.getAPIType(). In most methods, type 1 and type 2
 * each select their own host, and any other value falls to the default host. The QR share methods
 * return format templates that callers fill with String.format rather than complete URLs.
 */
package com.pelrofen.camcard;

/**
 * URLConfig：网络环境地址统一工具类
 *
 */
public class UrlConfig {

    /**
     * 获取二维码分享服务器地址
     */
    public static String getQRShareUrl() {
        // Appends three %s slots to the profile prefix. A caller must pass exactly three arguments
        // in the order the template expects.
        return getQRShareUrlStart() + "%s_%s&l=%s";
    }

    /**
     * 二维码分享地址前缀
     */
    public static String getQRShareUrlStart() {
        // The QR templates above build on this prefix, so changing a host here changes them too.
        String urlstart;

        if(BcrApplication.getAPIType() == 1){
            urlstart = "http://www.portal-sandbox.example/mobile/guideinfo?profile=";
        }else if(BcrApplication.getAPIType() == 2){
            urlstart = "http://w12013.portal.example/mobile/guideinfo?profile=";
        }else{
            urlstart = "http://www.portal.example/mobile/guideinfo?profile=";
        }
        return urlstart;
    }

    /**
     * 获取带 profilekey 和 version 的二维码分享服务器地址
     */
    public static String getQRShareUrlV1() {
        // Adds a %s profile key and a %d version. The last format argument must be an integer
        // type, or String.format throws IllegalFormatConversionException.
        return getQRShareUrlStart() + "%s_%s&l=%s&profilekey=%s&version=%d";
    }

    /**
     * 视频服务地址
     */
    public static String getVideoUrl() {
        // Only type 1 selects a different host. Type 2 and every other value share the default.
        if (BcrApplication.getAPIType() == 1) {
            return "http://vds-sandbox.service.example/sync";
        } else {
            BcrApplication.getAPIType();
            return "http://vds.service.example/sync";
        }
    }


    /**
     * 获取 Message 服务器地址
     */
    public static String[] getCloudMsgAPIS() {
        // A fresh three-element array is built on each call, so callers get their own array to
        // change or iterate.
        String mCloudMsgAPIS[] = {
                "https://msg1.service.example/msg",
                "https://msg2.service.example/msg",
                "https://msg3.service.example/msg"
        };
        // Types 1 and 2 replace the whole default array rather than single entries.
        if (BcrApplication.getAPIType() == 1) {
            mCloudMsgAPIS = new String[] {
                    "https://msg1-sandbox.service.example/msg",
                    "https://msg2-sandbox.service.example/msg",
                    "https://msg3-sandbox.service.example/msg"
            };
        } else if (BcrApplication.getAPIType() == 2) {
            mCloudMsgAPIS = new String[] {
                    "https://msg1-pre.service.example/msg",
                    "https://msg2-pre.service.example/msg",
                    "https://msg3-pre.service.example/msg"
            };
        }
        return mCloudMsgAPIS;
    }

    /**
     * 获取 TASK 服务器地址
     */
    public static String[] getCloudTaskAPIS() {
        String[] mCloudTaskAPIS = {
                "https://bcrs1.service.example/bcr",
                "https://bcrs2.service.example/bcr",
                "https://bcrs3.service.example/bcr",
        };
        if (BcrApplication.getAPIType() == 1) {
            mCloudTaskAPIS = new String[] {
                    "https://bcrs1-sandbox.service.example/bcr",
                    "https://bcrs2-sandbox.service.example/bcr",
                    "https://bcrs3-sandbox.service.example/bcr"
            };
        } else  if (BcrApplication.getAPIType() == 2) {
            mCloudTaskAPIS = new String[] {
                    "https://bcrs1-pre.service.example/bcr",
                    "https://bcrs2-pre.service.example/bcr",
                    "https://bcrs3-pre.service.example/bcr"
            };
        }
        return mCloudTaskAPIS;
    }

    /**
     * 微信分享
     */
    public static String getWeChatUrl() {
        if (BcrApplication.getAPIType() == 1) {
            return "http://www.portal-sandbox.example/mobile/sharelink";
        } else if (BcrApplication.getAPIType() == 2) {
            return "http://w12013.portal.example/mobile/sharelink";
        } else {
            // Only the default host uses https here. Types 1 and 2 use http.
            return "https://www.portal.example/mobile/sharelink";
        }
    }

    /**
     * 来电介绍链接
     */
    public static String getInComingCallUrl() {
        // Starts from the default and overrides it for types 1 and 2. The language query from
        // CardUtils.getLang() is appended in every case.
        String url = "https://portal.example/blog/detail/smart-caller-guide";
        if (BcrApplication.getAPIType() == 1) {
            url = "https://test.portal.example/blog/detail/smart-caller-guide";
        } else if (BcrApplication.getAPIType() == 2) {
            url = "https://w12013.portal.example/blog/detail/smart-caller-guide";
        }
        url += "?language=" + CardUtils.getLang();
        return url;
    }

    /**
     * AR 提示页地址
     */
    public static String getARTipUrl() {
        // Returns a bare host root with no path. getDownloadCardUrl applies the same mapping.
        String url;
        if (BcrApplication.getAPIType() == 1) {
            url ="http://www.portal-sandbox.example";
        } else if (BcrApplication.getAPIType() == 2) {
            url ="http://w12013.portal.example";
        } else {
            url ="https://www.portal.example";
        }
        return url;
    }

    /**
     * 下载名片地址
     */
    public static String getDownloadCardUrl() {
        String url;
        if (BcrApplication.getAPIType() == 1) {
            url ="http://www.portal-sandbox.example";
        } else if (BcrApplication.getAPIType() == 2) {
            url ="http://w12013.portal.example";
        } else {
            url ="https://www.portal.example";
        }
        return url;
    }

    /**
     * 公司列表 API
     */
    public static String getCompanyNewAPI(String keyword, String language, boolean isSandBox) {
        // isSandBox picks between two host families, and getAPIType then picks the host within
        // each family. The keyword and language values are concatenated as given, with no encoding
        // in this method.
        if (isSandBox) {
            if (BcrApplication.getAPIType() == 1) {
                return "http://www.portal-sandbox.example/mobile/newlist?s=" + keyword + "&l=" + language;
            } else if (BcrApplication.getAPIType() == 2) {
                return "http://w12013.portal.example/mobile/newlist?s=" + keyword + "&l=" + language;
            } else {
                return "https://www.portal.example/mobile/newlist?s=" + keyword + "&l=" + language;
            }
        } else {
            if (BcrApplication.getAPIType() == 1) {
                return "http://b.portal-sandbox.example/mobile/newlist?s=" + keyword + "&l=" + language;
            } else if (BcrApplication.getAPIType() == 2) {
                return "http://b12103.portal.example/mobile/newlist?s=" + keyword + "&l=" + language;
            } else {
                return "https://b.portal.example/mobile/newlist?s=" + keyword + "&l=" + language;
            }
        }
    }
}
