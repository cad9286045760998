/*
 * Stand-in for the sign-in library's LinkedIn client (com.pelrofen.snslogin.linkedin), which isn't
 * in the tree: people search and connection invitations through LinkedIn's REST API (v1), signed
 * with the OAuth 2 token of an AccessInfo.
 */
package com.pelrofen.snslogin.linkedin;

import com.pelrofen.snslogin.AccessInfo;
import com.pelrofen.snslogin.linkedin.entity.LinkedInPerson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Linkedin {
    private static final String API = "https://api.linkedin.com/v1";
    private static final int TIMEOUT = 20000;

    /**
     * Searches members by the given fields; empty ones are left out. Returns at most count people
     * from offset start, or null when the request fails.
     */
    public List<LinkedInPerson> searchPeople(AccessInfo info, String firstName, String lastName,
            String companyName, String title, String countryCode, String postalCode, int start, int count) {
        StringBuilder url = new StringBuilder(API)
                .append("/people-search:(people:(id,first-name,last-name,headline))?format=json");
        appendParam(url, "first-name", firstName);
        appendParam(url, "last-name", lastName);
        appendParam(url, "company-name", companyName);
        appendParam(url, "title", title);
        appendParam(url, "country-code", countryCode);
        appendParam(url, "postal-code", postalCode);
        url.append("&start=").append(start).append("&count=").append(count);
        try {
            HttpURLConnection conn = open(url.toString(), info);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            String body = read(conn.getInputStream());
            conn.disconnect();
            List<LinkedInPerson> people = new ArrayList<LinkedInPerson>();
            JSONObject result = new JSONObject(body).optJSONObject("people");
            JSONArray values = result == null ? null : result.optJSONArray("values");
            if (values != null) {
                for (int i = 0; i < values.length(); i++) {
                    JSONObject o = values.getJSONObject(i);
                    LinkedInPerson p = new LinkedInPerson();
                    p.id = o.optString("id");
                    p.firstName = o.optString("firstName");
                    p.lastName = o.optString("lastName");
                    p.headline = o.optString("headline");
                    people.add(p);
                }
            }
            return people;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Sends the member with this id an invitation to connect. True when LinkedIn accepts it. */
    public boolean sendInvationById(AccessInfo info, String id, String subject, String content) {
        try {
            JSONObject person = new JSONObject().put("_path", "/people/id=" + id);
            JSONObject recipients = new JSONObject().put("values",
                    new JSONArray().put(new JSONObject().put("person", person)));
            JSONObject message = new JSONObject()
                    .put("recipients", recipients)
                    .put("subject", subject)
                    .put("body", content)
                    .put("item-content", new JSONObject().put("invitation-request",
                            new JSONObject().put("connect-type", "friend")));
            HttpURLConnection conn = open(API + "/people/~/mailbox", info);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(message.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            conn.disconnect();
            return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void appendParam(StringBuilder url, String name, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        try {
            url.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private static HttpURLConnection open(String url, AccessInfo info) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("x-li-format", "json");
        if (info != null && info.getAccessToken() != null) {
            conn.setRequestProperty("Authorization", "Bearer " + info.getAccessToken());
        }
        return conn;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
