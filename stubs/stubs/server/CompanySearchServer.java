/*
 * Stand-in for the company registry search that EnterpriseSearchApi calls (its search host,
 * path /CCAppService/enterprise): /advanceSearch (keyword, domain, province, cityCode, capiFrom,
 * capiTo, yearFrom, yearTo, start; ten a page) and /getAutoComplete (keyword; names for the
 * suggestion list), searched over the companies registered here with add(). Answers
 * {"status":1,"is_bind":0,"data":{"total","num","items":[...]}}; a request without a keyword or
 * filter gets status 0.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CompanySearchServer {
    static final String PATH = "/CCAppService/enterprise";
    static final int PAGE = 10;
    private static CompanySearchServer instance;
    private final List<JSONObject> companies = new ArrayList<>();

    public static synchronized CompanySearchServer get() {
        if (instance == null) {
            instance = new CompanySearchServer();
            StubServer.get().route(PATH + "/", instance::handle);
        }
        return instance;
    }

    /** Registers a company: reg_capi in ten thousands, start_date as yyyy-MM-dd. */
    public synchronized void add(String id, String name, String operName, String startDate, String province,
                                 String domain, int regCapi) throws JSONException {
        companies.add(new JSONObject().put("id", id).put("name", name).put("oper_name", operName)
                .put("start_date", startDate).put("province", province).put("domain", domain)
                .put("reg_capi", String.valueOf(regCapi)).put("status", "open"));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> q = StubServer.query(ex);
        String keyword = q.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        try {
            List<JSONObject> found = new ArrayList<>();
            if (path.equals("/getAutoComplete")) {
                for (JSONObject c : companies) {
                    if (!keyword.isEmpty() && c.getString("name").toLowerCase(Locale.ROOT).contains(keyword)) {
                        found.add(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")));
                    }
                }
                StubServer.json(ex, page(found, 0).toString());
            } else if (path.equals("/advanceSearch")) {
                String domain = q.getOrDefault("domain", "");
                if (keyword.isEmpty() && domain.isEmpty()) {
                    StubServer.json(ex, new JSONObject().put("status", 0).put("message", "no keyword").toString());
                    return;
                }
                for (JSONObject c : companies) {
                    if (matches(c, keyword, domain, q)) {
                        found.add(c);
                    }
                }
                StubServer.json(ex, page(found, Integer.parseInt(q.getOrDefault("start", "0"))).put("is_bind", 0).toString());
            } else {
                StubServer.reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException | NumberFormatException e) {
            StubServer.error(ex, 101, String.valueOf(e));
        }
    }

    private static boolean matches(JSONObject c, String keyword, String domain, Map<String, String> q) throws JSONException {
        String name = c.getString("name").toLowerCase(Locale.ROOT);
        if (!keyword.isEmpty() && !name.contains(keyword) && !c.getString("oper_name").toLowerCase(Locale.ROOT).contains(keyword)) {
            return false;
        }
        if (!domain.isEmpty() && !domain.equals(c.getString("domain"))) {
            return false;
        }
        String place = q.containsKey("cityCode") ? q.get("cityCode") : q.get("province");
        if (place != null && !place.equals(c.getString("province"))) {
            return false;
        }
        int capi = Integer.parseInt(c.getString("reg_capi"));
        int year = Integer.parseInt(c.getString("start_date").substring(0, 4));
        return capi >= Integer.parseInt(q.getOrDefault("capiFrom", "0"))
                // an upper bound of 0 is the filter's "no limit"
                && (Integer.parseInt(q.getOrDefault("capiTo", "0")) == 0 || capi <= Integer.parseInt(q.get("capiTo")))
                && year >= Integer.parseInt(q.getOrDefault("yearFrom", "0"))
                && year <= Integer.parseInt(q.getOrDefault("yearTo", "9999"));
    }

    /** One page of the found companies from start: total is all found, num the page's count. */
    private static JSONObject page(List<JSONObject> found, int start) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = Math.max(start, 0); i < found.size() && items.length() < PAGE; i++) {
            JSONObject item = new JSONObject(found.get(i).toString());
            item.remove("province");
            items.put(item);
        }
        return new JSONObject().put("status", 1).put("data", new JSONObject().put("total", found.size())
                .put("num", items.length()).put("items", items));
    }
}
