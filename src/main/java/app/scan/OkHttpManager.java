/*
 * Static helpers that create OkHttp clients, run requests synchronously and print each request
 * with a short description of the calling code. Each request method either builds a new client
 * through getOkHttpClient, which sets HostVerifier.INSTANCE as the hostname verifier, or builds
 * one from a caller-supplied Builder. It then calls execute on the calling thread. getCallMethod
 * picks a stack frame, and formatCallMessage with getClassName turns it into text such as "
 * [(Foo.java:42)#load()] ".
 */
package app.scan;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.ssl.HostVerifier;

/**
 * 在需要使用okHttpClient的地方使用此OkHttpManager替代
 * 每次都是new Builder出来一个，减少代码冗余量
 *
 */

public class OkHttpManager {

    /**
     * Keeps the text after the last dot and appends ".java", so "a.b.Foo" gives "Foo.java"; for a
     * nested name the part before "$" wins, so "a.b.Foo$1" gives "Foo" without the suffix.
     */
    private static String getClassName(String string){
        String[] strings = string.split("\\.");
        if(strings.length > 0){
            string=strings[strings.length-1]+".java";
        }
         if(string.contains("$")){
            string=string.split("\\$")[0];
        }
        return string;
    }
    private static String formatCallMessage(StackTraceElement callStack) {
        String callClassName = getClassName(callStack.getClassName());// 调用的类
        String callMethodName = callStack.getMethodName();// 调用的方法
        int callLineNumber = callStack.getLineNumber();// 调用的行号
        // Negative line numbers, used when none is known, are printed as 0.
        callLineNumber = callLineNumber < 0 ? 0 : callLineNumber;
        String callInfo = " [(" + callClassName + ":" + callLineNumber + ")#"
                + callMethodName+ "()] ";
        return callInfo;
    }
    /**
     * Sends a GET and blocks until the reply arrives; the caller owns the returned Response and
     * must close it.
     */
    public static Response doDefault(String url) throws IOException {
        OkHttpClient client = getOkHttpClient();
        Request request = new Request.Builder().url(url).build();

        System.out.println("OKHttpManager "+getCallMethod(1)+"#doDefault方法执行："+request.toString());
        Response response =client.newCall(request).execute();
        System.out.println("OKHttpManager "+getCallMethod(1)+"请求返回结果:"+response.toString());
        return response;
    }

    public static Response doDefaultPost(Request request) throws IOException {
        OkHttpClient client = getOkHttpClient();

        System.out.println("OKHttpManager "+getCallMethod(1)+" doDefaultPost方法执行："+request.toString());
        Response response =client.newCall(request).execute();
        return response;
    }

    public static Response doDefaultPostWithBuilder(OkHttpClient.Builder builder,Request request) throws IOException {
        System.out.println("OKHttpManager "+getCallMethod(1)+" doDefaultPostWithBuilder方法执行："+request.toString());
        return builder.build().newCall(request).execute();
    }

    @Deprecated
    public static Response doDefaultWithBuilder(String url,OkHttpClient.Builder builder) throws IOException {
        Request request = new Request.Builder().url(url).build();
        System.out.println("OKHttpManager "+getCallMethod(1)+"doDefaultWithConfig方法执行："+request.toString());
        return builder.build().newCall(request).execute();
    }

    /**
     * Builds a new client on every call, so no connection pool is shared between requests.
     */
    public static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .hostnameVerifier(HostVerifier.INSTANCE)
                .build();   //如有特殊需求自行在此方法内添加
    }



    public static Response execute(OkHttpClient okHttpClient, Request request) throws IOException {
        System.out.println("OKHttpManager "+getCallMethod(1)+"#execute："+request.toString());
        Response response = okHttpClient.newCall(request).execute();
        return response;
    }




    public static String getCallMethod(int depth){
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        // Index 3 + depth skips the stack-walk frames and the helper itself; a stack shorter than
        // that falls back to its last frame.
        int stackIndex = 2 + 1+depth;
        String caller = formatCallMessage((stackIndex < traceElements.length) ? traceElements[stackIndex] : traceElements[traceElements.length - 1]);
        return caller;
    }
}
