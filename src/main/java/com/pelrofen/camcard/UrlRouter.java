/*
 * Routes URLs for the UrlLauncher interface. http and https open in WebViewActivity, and
 * camcardweb links with authority camcard go to handleLocalJump. That method handles a few paths
 * directly and otherwise looks up the first path segment in a case-insensitive route table. A
 * match becomes a "jump" CallAppData whose JSON holds the view name and the route's query
 * parameters, read as strings, arrays or objects. jsApiActionIml acts only on save_image,
 * downloading the image through ImageSaver.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.resources.ImageSaver;
import app.resources.JsApiCallback;
import app.resources.UrlLauncher;

import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.jsjson.ActionSaveImageData;
import com.pelrofen.tianshu.base.BaseJsonObj;
import com.pelrofen.webview.CallAppData;
import com.pelrofen.webview.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlRouter implements UrlLauncher {

    BcrApplication app;

    public UrlRouter(BcrApplication app) {
        this.app = app;
    }

    @Override
    public void startUrl(Fragment fragment, String url) {
        startUrl(fragment.getActivity(), url);
    }

    @Override
    public void startUrl(Activity activity, String url) {

        // Any exception from parsing or launching is printed and swallowed, so callers get no
        // failure signal.
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            // The scheme is compared exactly as parsed, so "HTTP" in upper case does not match
            // either branch.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                WebViewActivity.startActivity(activity, url);
            } else if ("camcardweb".equals(scheme)) {

                String authority = uri.getAuthority();
                // Only the camcard authority leads anywhere. business, openglink, any other
                // authority and any other scheme end without action or error.
                if (TextUtils.equals(authority, "camcard")) {
                    handleLocalJump(activity, uri);
                } else if (TextUtils.equals(authority, "business")) {
                    // business links are not opened here
                } else if (TextUtils.equals(authority, "openglink")) {
                    // openglink links are not opened here
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean handleLocalJump(Activity activity, Uri uri) {

        // The two message-list paths are rewritten to their route names. For example, /sendmsglist
        // becomes /privatemsglistsend, whose segment "privatemsglistsend" matches
        // PrivateMsgListSend ignoring case.
        String path = uri.getPath();
        if (TextUtils.equals(path, "/sendmsglist")) {
            uri = Uri.parse("camcardweb://camcard/privatemsglistsend");
        } else if (TextUtils.equals(path, "/receivemsglist")) {
            uri = Uri.parse("camcardweb://camcard/privatemsglistreceive");
        } else if (TextUtils.equals(path, "/camcardusernewui")) {
            // The return in finally overrides the catch, so this branch returns true even if
            // starting MainFrameActivity throws.
            try {
                Intent intent = new Intent(activity, MainFrameActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_VIEW);
                activity.startActivity(intent);
                return true;
            } catch (Exception e) { CardUtils.error("ActivityAgentIml", e.toString());
            } finally { return true; }
        } else if (TextUtils.equals(path, "/cardmomentlist")) {
            try {
                // true is returned only while the activity is alive. A destroyed activity or an
                // exception falls through to the route lookup, which has no cardmomentlist or
                // mycardview route, so the result is false.
                if (!CardUtils.isActivityDestroyed(activity)) return true;
            } catch (Exception e) { CardUtils.error("ActivityAgentIml", e.toString()); }
        } else if (TextUtils.equals(path, "/mycardview")) {
            try {
                if (!CardUtils.isActivityDestroyed(activity)) return true;
            } catch (Exception e) { CardUtils.error("ActivityAgentIml", e.toString()); }
        } else if (TextUtils.equals(path, "/myqrcode")) {
            // falls through to the route table
        }

        // The result only reports whether a route matched, and startUrl does not use it.
        CallAppData data = buildCallAppData(uri);
        return data != null;
    }

    /**
     * With type 1 the value is parsed as a JSON object and with 2 as a JSON array. Any other
     * number, like the one-argument constructor, keeps it a plain string.
     */
    static class RouteParam {
        String key;
        boolean isObject;
        boolean isArray;

        public RouteParam(String key) {
            this.key = key;
            isObject = false;
            isArray = false;
        }

        public RouteParam(String key, int type) {
            this.key = key;
            isObject = (1 == type);
            isArray = (2 == type);
        }
    }

    /**
     * A route name with zero to three string query keys. Only the int constructor sets a typed
     * key, and it takes a single one. params stays null for routes that have only a name.
     */
    static class JumpRoute {
        String name;
        RouteParam[] params;

        public JumpRoute(String name) {
            this.name = name;
        }

        public JumpRoute(String name, String key) {
            this.name = name;
            params = new RouteParam[1];
            params[0] = new RouteParam(key);
        }

        public JumpRoute(String name, String key1, String key2) {
            this.name = name;
            params = new RouteParam[2];
            params[0] = new RouteParam(key1);
            params[1] = new RouteParam(key2);
        }

        public JumpRoute(String name, String key1, String key2, String key3) {
            this.name = name;
            params = new RouteParam[3];
            params[0] = new RouteParam(key1);
            params[1] = new RouteParam(key2);
            params[2] = new RouteParam(key3);
        }

        public JumpRoute(String name, String key1, int type) {
            this.name = name;
            params = new RouteParam[1];
            params[0] = new RouteParam(key1, type);
        }

        /**
         * Whole-string comparison ignoring case: "cardview" matches CardView, but "card" or
         * "cardview2" do not.
         */
        public boolean match(String path) {
            return name.equalsIgnoreCase(path);
        }
    }

    /**
     * buildCallAppData stops at the first matching entry. In SFCardDetailView, "object" is a
     * second query key read as a string, not a type marker; typed keys use the int constructor,
     * here always with 2 for arrays.
     */
    JumpRoute[] routes = new JumpRoute[]{
            new JumpRoute("CardHolder"),
            new JumpRoute("CardList"),
            new JumpRoute("CardListNew", "vcf_id_list", 2),
            new JumpRoute("CardView", "vcf_id"),
            new JumpRoute("CardViewNew", "vcf_id", "user_id"),
            new JumpRoute("GroupInfo", "group_id"),
            new JumpRoute("ShortCard", "profile_key", "from_type"),
            new JumpRoute("FindActivity"),
            new JumpRoute("MyCard"),
            new JumpRoute("EditMyCard"),
            new JumpRoute("Account"),
            new JumpRoute("SendCard", "mobile", "email"),
            new JumpRoute("Message"),
            new JumpRoute("Capture", "from", "showDemo"),
            new JumpRoute("FullProfile"),
            new JumpRoute("SearchCompany", "key", "from"),
            new JumpRoute("SendPrivateMsg", "company_id", "position", "department"),
            new JumpRoute("BatchSendPrivateMsg", "list", 2),
            new JumpRoute("NewCards"),
            new JumpRoute("InfoFlowTab", "channel_id"),
            new JumpRoute("InfoFlowDetail", "info_id"),
            new JumpRoute("CreateInfoFlow"),
            new JumpRoute("MessageTab"),
            new JumpRoute("Chat", "user_id", "group_id"),
            new JumpRoute("Setting"),
            new JumpRoute("MyAuthList"),
            new JumpRoute("PrivateMsgListSend"),
            new JumpRoute("PrivateMsgListReceive"),
            new JumpRoute("RelevantUsers", "user_id_list", 2),
            new JumpRoute("OpenNewWebView", "url", "full_screen"),
            new JumpRoute("subscribe_infoflow"),
            new JumpRoute("privacysetting"),
            new JumpRoute("CorpCardList", "corp_name", "corp_id"),
            new JumpRoute("MapCardHolder"),
            new JumpRoute("Secretary"),
            new JumpRoute("exchangeStatusHistory"),
            new JumpRoute("goToWechat"),
            new JumpRoute("createwxgroup"),
            new JumpRoute("executivedetail", "pid"),
            new JumpRoute("searchcompanybyname", "key"),
            new JumpRoute("searchcompanybyscope", "key"),
            new JumpRoute("groupcards", "id", "name"),
            new JumpRoute("relatedcontacts", "key"),
            new JumpRoute("nearbyextensions"),
            new JumpRoute("contactextensions"),
            new JumpRoute("ecardupdatelist"),
            new JumpRoute("unexportcardlist"),
            new JumpRoute("nearbycompanytab"),
            new JumpRoute("companytab"),
            new JumpRoute("mycompanyinfo"),
            new JumpRoute("launchwxminiprogram", "user_name", "path", "type"),
            new JumpRoute("businesstab"),

            new JumpRoute("ExportToExcel"),
            new JumpRoute("SFListView"),
            new JumpRoute("SFCardDetailView", "vcf_id", "object"),
            new JumpRoute("SFExportView"),
            new JumpRoute("faqActionView"),
            new JumpRoute("collectedcompanys"),
            new JumpRoute("searchbyexecutive"),
            new JumpRoute("searchbyphone"),
            new JumpRoute("searchbyscope"),
    };

    private CallAppData buildCallAppData(Uri uri) {
        try {
            CallAppData data = new CallAppData(null);
            data.action = "jump";

            String path = uri.getPath();
            // Only the first segment names the route, so "/CardView/extra" resolves to "CardView".
            // A path of "/" has no element 1 and throws, which the catch turns into null.
            String name = path.split("/")[1];
            for (JumpRoute route : routes) {
                if (route.match(name)) {
                    JSONObject obj = new JSONObject();
                    obj.put("view", route.name);
                    if (route.params != null) {
                        for (RouteParam param : route.params) {
                            // Missing or empty values are left out of the JSON. For example,
                            // vcf_id_list=[1,2] becomes a JSONArray, but text that is not valid
                            // JSON throws and the whole call returns null.
                            String val = uri.getQueryParameter(param.key);
                            if (!TextUtils.isEmpty(val)) {
                                if (param.isArray) {
                                    obj.put(param.key, new JSONArray(val));
                                } else if (param.isObject) {
                                    obj.put(param.key, new JSONObject(val));
                                } else {
                                    obj.put(param.key, val);
                                }
                            }
                        }
                    }
                    data.data = new BaseJsonObj(obj);
                    break;
                }
            }
            // data.data is still null when no route matched, so null is returned.
            if (data.data != null) {
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    boolean checkAction(CallAppData call) {
        String action = call != null ? call.action : null;
        return false;
    }

    public void jsApiAction(Activity activity,
                            Fragment frag,
                            CallAppData call,
                            String action,
                            JsApiCallback cb) {

        this.checkAction(call);

        this.jsApiActionIml(activity, frag, call, action, cb);
    }

    public void jsApiActionIml(Activity activity,
                               Fragment frag,
                               CallAppData call,
                               String action,
                               JsApiCallback cb) {

        // A null call is ignored, and any action other than save_image does nothing.
        if (call == null) {
            return;
        }

        if ("save_image".equals(action)) {
            try {
                // image_data from the call's JSON is passed to ImageSaver as the download URL. A
                // missing data object or a failed parse is caught and printed.
                ActionSaveImageData data = new ActionSaveImageData(call.data.getObj());
                String url = data.image_data;
                ImageSaver saver = new ImageSaver(activity);
                saver.executeDownloadImage(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
