/*
 * Stand-in for the sign-in library's base class (com.pelrofen.snslogin), which isn't in the tree:
 * what each social network's sign-in (such as SinaWeibo) does.
 */
package com.pelrofen.snslogin;

import android.app.Activity;

public abstract class SnsLogin {

    public interface LoginCallback {
        void onComplete(AccessInfo accessInfo);

        /** The network's error code. */
        void onError(int errorCode);
    }

    public abstract void authorize(Activity activity, String[] scope, int activityCode, LoginCallback listener);

    public abstract boolean postStatus(String content);

    public abstract boolean postStatus(String imagePath, String content);

    public abstract Profile getProfile(AccessInfo accessInfo);

    public abstract boolean follow(String uid);
}
