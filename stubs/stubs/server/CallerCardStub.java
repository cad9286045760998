/*
 * Stand-in for the account server's caller lookup (TianShuAPI.getCardInfoByPhone, path
 * /get_card_info_by_phone): finds the company card whose TEL is the calling number (the same
 * national number, as libphonenumber matches numbers) among the cards the team server stand-in
 * (TeamServerStub) holds for the caller's company. Answers
 * {"errno":0,"data":{name,company,department,title,photo_url}}, or errno 2100 when no card has the
 * number; a dead token gets 105.
 */
package stubs.server;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CallerCardStub {
    private static CallerCardStub instance;

    public static synchronized CallerCardStub get() {
        if (instance == null) {
            instance = new CallerCardStub();
            TeamServerStub.get();
            StubServer.get().route("/get_card_info_by_phone", instance::handle);
        }
        return instance;
    }

    /** A card the company holds, as a colleague's upload to the team server leaves it. */
    public void addCard(int corpId, String id, String vcf) {
        TeamServerStub team = TeamServerStub.get();
        synchronized (team) {
            TeamServerStub.Corp corp = team.corps.computeIfAbsent(corpId, c -> new TeamServerStub.Corp(c, ""));
            TeamServerStub.Card card = new TeamServerStub.Card(id);
            card.vcf = vcf.getBytes(StandardCharsets.UTF_8);
            corp.cards.put(id, card);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        AccountServer.Account me = AccountServer.get().accountOf(q.get("token"));
        if (me == null || !String.valueOf(me.corpId).equals(q.get("corp_id"))) {
            StubServer.error(ex, 105, "token not acceptable");
            return;
        }
        String wanted = digits(q.get("phone"));
        TeamServerStub team = TeamServerStub.get();
        try {
            synchronized (team) {
                TeamServerStub.Corp corp = team.corps.get(me.corpId);
                if (corp != null && !wanted.isEmpty()) {
                    for (TeamServerStub.Card card : corp.cards.values()) {
                        if (card.vcf != null && hasPhone(card, q.get("phone"))) {
                            StubServer.json(ex, new JSONObject().put("errno", 0).put("data", new JSONObject()
                                    .put("name", TeamServerStub.field(card, "FN"))
                                    .put("company", TeamServerStub.field(card, "ORG"))
                                    .put("department", "")
                                    .put("title", TeamServerStub.field(card, "TITLE"))
                                    .put("photo_url", card.front == null ? "" : StubServer.get().url() + "/file/"
                                            + card.id + "_front.jpg")).toString());
                            return;
                        }
                    }
                }
            }
            StubServer.json(ex, new JSONObject().put("errno", 2100).toString());
        } catch (JSONException e) {
            StubServer.error(ex, 101, String.valueOf(e));
        }
    }

    private static boolean hasPhone(TeamServerStub.Card card, String wanted) {
        for (String line : new String(card.vcf, StandardCharsets.UTF_8).split("\r?\n")) {
            String upper = line.toUpperCase();
            // the same number as phone numbers compare: its national number, with or without the
            // country code, trunk prefix or formatting
            if ((upper.startsWith("TEL:") || upper.startsWith("TEL;")) && line.indexOf(':') > 0
                    && PhoneNumberUtil.getInstance().isNumberMatch(line.substring(line.indexOf(':') + 1), wanted)
                    .compareTo(PhoneNumberUtil.MatchType.SHORT_NSN_MATCH) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }
}
