/*
 * Callback for an OkHttp call, receiving either an IOException or a Response.
 */
package net.brimeza;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public interface CallCallback {

    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response);

}
