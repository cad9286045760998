package app.kakao;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Shares a link card to KakaoTalk (package com.kakao.talk) when it is installed: title,
 * description, image and link go to it in one send intent.
 */
public class KakaoApi {
    private static final String KAKAO_PACKAGE = "com.kakao.talk";
    private final Context context;

    public KakaoApi(Context context) {
        this.context = context;
    }

    public static boolean isKakaoInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(KAKAO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** False when KakaoTalk isn't installed; imageWidth and imageHeight are the image's size in pixels. */
    public boolean send(String title, String description, String imageUrl, int imageWidth, int imageHeight, String url) {
        if (!isKakaoInstalled(context)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(KAKAO_PACKAGE).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, description + "\n" + url)
                .putExtra("image_url", imageUrl)
                .putExtra("image_width", imageWidth)
                .putExtra("image_height", imageHeight)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
