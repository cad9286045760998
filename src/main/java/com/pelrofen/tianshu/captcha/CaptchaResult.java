package com.pelrofen.tianshu.captcha;

/** A captcha the server hands out: its token and image (Base64). */
public class CaptchaResult {
    public String captcha_token;
    public String image;
}
