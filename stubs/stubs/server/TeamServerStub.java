/*
 * Stand-in for the company's team server that CCSAPI calls (company registration, permission,
 * purchase and limit, cards, client lists, tags, notes and their files, tasks, colleagues (with
 * the superiors and departments their accounts carry), the invite link (admins only),
 * personnel changes, give-back cards, address lookup, notes' audio and its files). It keeps what it is given in
 * memory and answers from it. Tokens are the account stand-in's (AccountServer); a dead token gets
 * 105. The company is unpaid: trial level with no recognition, audio or accurate-check quota (AI audio
 * seconds only where a test's own call gives them), and a trial card limit; only a test's
 * setScannerPaid gives it the scanner service. Paths are served bare and under /corp, as the
 * account stand-in's are.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TeamServerStub {
    /** Cards a trial company may hold. */
    public static final int TRIAL_CARD_LIMIT = 100;
    static final int MAX_FILE_SIZE = 5 * 1024 * 1024;
    static final long TRIAL_DAYS = 14;
    static final long DAY = 24 * 3600 * 1000L;

    static class Card {
        final String id;
        byte[] vcf, front, back;
        long creator, createTime, uploadTime;
        final Map<String, Long> tags = new LinkedHashMap<>();
        String contributeFrom;

        Card(String id) {
            this.id = id;
        }
    }

    static class Corp {
        final int id;
        final String name;
        final long created = System.currentTimeMillis();
        final Map<String, Card> cards = new LinkedHashMap<>();
        final Map<String, JSONObject> tags = new LinkedHashMap<>();
        final Map<Long, JSONObject> notes = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<Long, JSONObject> tasks = new LinkedHashMap<>();
        final List<JSONObject> changes = new ArrayList<>();
        final List<JSONObject> giveBack = new ArrayList<>();
        /** Seconds of AI audio left: none, unless a test's own call gives some. */
        int aiAudioQuota;
        /** The scanner service: unpaid, unless a test's own call pays it. */
        boolean scannerPaid;

        Corp(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static TeamServerStub instance;
    private final Random random = new Random();
    /** The company of the request being answered. */
    private Corp co;
    private final Map<Integer, AccountServer.Account> members = new LinkedHashMap<>();
    final Map<Integer, Corp> corps = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> proofs = new HashMap<>();
    /** Ids a server hands out; the app keeps task id 1 for its list's load-more row. */
    private long nextId = 10001;
    private int nextCorp = 501;

    public static synchronized TeamServerStub get() {
        if (instance == null) {
            instance = new TeamServerStub();
            AccountServer.get();
            for (String prefix : new String[]{"", "/corp"}) {
                for (String path : new String[]{"/permission", "/purchase", "/limit", "/device", "/company", "/card",
                        "/file", "/client", "/giveback", "/personal_change", "/tag", "/note", "/audio", "/address",
                        "/task", "/colleague", "/department"}) {
                    StubServer.get().route(prefix + path + "/", instance::handle);
                }
            }
        }
        return instance;
    }

    /** Marks a company's scanner service (use_scanner) paid; only a test calls this. */
    public synchronized void setScannerPaid(int corpId) {
        corps.get(corpId).scannerPaid = true;
    }

    /** The last verification code sent to a mobile number or account. */
    public synchronized String lastCode(String to) {
        return codes.get(to);
    }

    /** A test's own call: the company has bought seconds of AI audio (the stand-in never sells any). */
    public synchronized void setAiAudioQuota(int corpId, int seconds) {
        corps.get(corpId).aiAudioQuota = seconds;
    }

    /** A card that a leaving colleague gives back to the company (shown in the give-back list). */
    public synchronized void giveBack(int corpId, String vcfId) throws JSONException {
        co = corps.get(corpId);
        Card card = co.cards.get(vcfId);
        co.giveBack.add(new JSONObject().put("clientvcf", vcfId + ".vcf").put("clientjpg", vcfId + "_front.jpg")
                .put("name", field(card, "FN")).put("company", field(card, "ORG")).put("position", field(card, "TITLE"))
                .put("receivetime", String.valueOf(System.currentTimeMillis())));
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/corp/")) {
            path = path.substring(5);
        }
        Map<String, String> q = StubServer.query(ex);
        byte[] body = StubServer.body(ex);
        try {
            if (path.startsWith("/company/send_vcode")) {
                sendVCode(ex, q);
                return;
            } else if (path.startsWith("/company/verify_vcode")) {
                String to = first(q.get("mobile"), q.get("account"));
                if (to == null || !q.containsKey("vcode") || !q.get("vcode").equals(codes.get(to))) {
                    StubServer.error(ex, 107, "verification code not accepted");
                    return;
                }
                String token = Long.toHexString(random.nextLong());
                proofs.put(token, to);
                StubServer.json(ex, new JSONObject().put("token", token).toString());
                return;
            } else if (path.startsWith("/company/reg_open")) {
                String mobile = proofs.remove(q.get("token"));
                if (mobile == null) {
                    StubServer.error(ex, 111, "verified token not accepted");
                    return;
                }
                register(ex, "mobile", mobile, q);
                return;
            } else if (path.startsWith("/company/send_activate_email")) {
                register(ex, "email", q.get("email"), q);
                return;
            }
            AccountServer.Account me = AccountServer.get().accountOf(q.get("token"));
            if (me == null) {
                StubServer.error(ex, 105, "token not acceptable");
                return;
            }
            members.put(me.uid, me);
            co = corpOf(me);
            if (path.startsWith("/company/open")) {
                if (me.corpId != 0) {
                    StubServer.error(ex, 263, "already a company account");
                    return;
                }
                openCorp(me, q.get("corp_name"), q.get("name"));
                StubServer.json(ex, "{}");
                return;
            }
            Object result = answer(ex, path, q, body, me);
            if (result instanceof byte[]) {
                StubServer.reply(ex, 200, "application/octet-stream", (byte[]) result);
            } else if (result instanceof Integer) {
                StubServer.error(ex, (Integer) result, "");
            } else if (result != null) {
                StubServer.json(ex, result.toString());
            }
        } catch (JSONException | NumberFormatException e) {
            StubServer.error(ex, 101, String.valueOf(e));
        }
    }

    /** A JSON answer, raw bytes, or an Integer: the error code to send. */
    private Object answer(HttpExchange ex, String path, Map<String, String> q, byte[] body, AccountServer.Account me)
            throws IOException, JSONException {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/permission/base":
                return permission(me);
            case "/purchase/query":
                return new JSONObject().put("package_level", 1).put("base_package", "free")
                        .put("expircy", (corpOf(me).created + TRIAL_DAYS * DAY) / 1000).put("cr_fast_left", 0)
                        .put("cr_fast_all", 0).put("cr_100_left", 0).put("cr_common_left", 0).put("corp_cr_fast_left", 0)
                        .put("need_check_dps", 1).put("ai_audio_quota_left", corpOf(me).aiAudioQuota).put("id_left", 0).put("id_all", 0);
            case "/limit/query":
                int count = companyCards().size();
                return new JSONObject().put("data", new JSONObject().put("limit_num", TRIAL_CARD_LIMIT)
                        .put("current_num", count).put("is_limit", 1).put("allowed_upload", count < TRIAL_CARD_LIMIT ? 1 : 0));
            case "/device/register":
                devices.put(me.uid + "", q.get("device_id"));
                return "{}";
            case "/company/invite_link":
                if (me.role != 1) {
                    return 109;
                }
                Corp corp = corpOf(me);
                return new JSONObject().put("url", StubServer.get().url() + "/corp/invite?corp_id=" + corp.id)
                        .put("corp_name", corp.name);
            case "/card/add": {
                if (companyCards().size() >= TRIAL_CARD_LIMIT) {
                    return 508;
                }
                Object added = putNodes(body, null, me, now);
                Card card = co.cards.get(id(q.get("vcf_id")));
                if (card != null && card.creator == me.uid) {
                    card.createTime = Long.parseLong(first(q.get("create_time"), "" + now));
                }
                return added;
            }
            case "/card/update":
                return putNodes(body, "1".equals(q.get("mycard")) ? own(me) : q.get("vcf_id"), me, now);
            case "/file/upload":
                return putNodes(body, null, me, now);
            case "/card/download":
                return download(q);
            case "/card/thumb": {
                Card card = co.cards.get(id(q.get("name")));
                return card == null || card.front == null ? (Object) 304 : card.front;
            }
            case "/card/info":
                return cardInfo(me, q);
            case "/card/swap_image": {
                Card card = co.cards.get(id(q.get("file_name")));
                if (card == null) {
                    return 304;
                }
                byte[] front = card.front;
                card.front = card.back;
                card.back = front;
                card.uploadTime = now;
                return "{}";
            }
            case "/card/contribute": {
                JSONArray names = new JSONArray();
                for (String name : split(q.get("file_name"))) {
                    Card from = co.cards.get(id(name));
                    if (from == null) {
                        return 304;
                    }
                    Card copy = card("c" + (nextId++), me, now);
                    copy.vcf = from.vcf;
                    copy.front = from.front;
                    copy.back = from.back;
                    copy.contributeFrom = from.id + ".vcf";
                    names.put(copy.id + ".vcf");
                }
                return new JSONObject().put("file_name", names);
            }
            case "/card/accurate_identify":
                return 513;
            case "/card/own": {
                Card card = co.cards.get(own(me));
                JSONObject json = new JSONObject().put("updateflag", 0);
                if (card != null && card.uploadTime > Long.parseLong(q.get("upload_time"))) {
                    json.put("updateflag", 1).put("vcfdata", text(card.vcf)).put("file_name", card.id + ".vcf")
                            .put("upload_time", card.uploadTime);
                }
                return json;
            }
            case "/client/count":
                return new JSONObject().put("icansee", companyCards().size())
                        .put("icreate", clients("icreate", 0, me).size()).put("shared", 0);
            case "/client/list":
                return page(filter(clients(q.get("type"), Long.parseLong(q.get("user")), me), q.get("tag_id"), null), q);
            case "/client/search":
                return page(filter(clients(first(q.get("type"), "icansee"), Long.parseLong(q.get("user")), me),
                        null, q.get("key")), q);
            case "/client/advanced_search":
                return page(advanced(new JSONObject(text(body))), q);
            case "/giveback/list": {
                JSONArray array = new JSONArray();
                int offset = Integer.parseInt(q.get("offset"));
                for (int i = offset; i < co.giveBack.size() && i < offset + Integer.parseInt(q.get("limit")); i++) {
                    array.put(co.giveBack.get(i));
                }
                return array;
            }
            case "/giveback/operate":
                for (JSONObject item : co.giveBack) {
                    if (item.optString("clientvcf").equals(q.get("file_name"))) {
                        co.giveBack.remove(item);
                        Card card = co.cards.get(id(q.get("file_name")));
                        if ("accept".equals(q.get("op")) && card != null) {
                            card.creator = me.uid;
                        }
                        return "{}";
                    }
                }
                return 304;
            case "/personal_change/history": {
                JSONArray array = new JSONArray();
                for (JSONObject change : co.changes) {
                    if (change.optString("file_name").equals(q.get("file_name"))) {
                        JSONObject item = new JSONObject(change.toString());
                        item.remove("file_name");
                        item.remove("corp_id");
                        array.put(item);
                    }
                }
                return array;
            }
            case "/personal_change/detail": {
                JSONObject change = change(q.get("change_id"));
                if (change == null) {
                    return 304;
                }
                JSONObject detail = new JSONObject(change.toString());
                detail.remove("change_id");
                return detail;
            }
            case "/personal_change/set_status": {
                JSONObject change = change(q.get("change_id"));
                if (change == null) {
                    return 304;
                }
                JSONObject latest = null;
                for (JSONObject c : co.changes) {
                    if (c.optString("file_name").equals(change.optString("file_name"))) {
                        latest = c;
                    }
                }
                if ("update".equals(q.get("flag")) && latest != change) {
                    return new JSONObject().put("change_id", latest.optString("change_id"));
                }
                change.put("update".equals(q.get("flag")) ? "status" : "notmy", 1);
                return new JSONObject().put("change_id", "");
            }
            case "/tag/list":
                return new JSONArray(co.tags.values());
            case "/tag/create": {
                JSONArray names = new JSONArray(text(body));
                JSONArray created = new JSONArray();
                for (int i = 0; i < names.length(); i++) {
                    for (JSONObject tag : co.tags.values()) {
                        if (tag.optString("tag_name").equals(names.optString(i))) {
                            return 103;
                        }
                    }
                    JSONObject tag = new JSONObject().put("tag_id", "t" + (nextId++)).put("tag_name", names.optString(i))
                            .put("create_time", now);
                    co.tags.put(tag.getString("tag_id"), tag);
                    created.put(tag);
                }
                return created;
            }
            case "/tag/update": {
                JSONObject tag = co.tags.get(q.get("tag_id"));
                if (tag == null) {
                    return 102;
                }
                tag.put("tag_name", q.get("tag_name"));
                return "{}";
            }
            case "/tag/remove":
                for (String tagId : split(q.get("tag_id"))) {
                    co.tags.remove(tagId);
                    for (Card card : co.cards.values()) {
                        card.tags.remove(tagId);
                    }
                }
                return "{}";
            case "/tag/card_list": {
                Card card = co.cards.get(id(q.get("vcf_id")));
                if (card == null) {
                    return 304;
                }
                JSONArray array = new JSONArray();
                for (Map.Entry<String, Long> entry : card.tags.entrySet()) {
                    array.put(new JSONObject().put("tag_id", entry.getKey())
                            .put("tag_name", co.tags.get(entry.getKey()).optString("tag_name"))
                            .put("patch_time", entry.getValue()).put("user_id", card.creator));
                }
                return array;
            }
            case "/tag/card_set": {
                Card card = co.cards.get(id(q.get("vcf_id")));
                if (card == null) {
                    return 304;
                }
                for (String tagId : split(q.get("add"))) {
                    if (!co.tags.containsKey(tagId)) {
                        return 102;
                    }
                }
                for (String tagId : split(q.get("add"))) {
                    card.tags.put(tagId, now);
                }
                for (String tagId : split(q.get("del"))) {
                    card.tags.remove(tagId);
                }
                return "{}";
            }
            case "/note/res": {
                JSONArray names = new JSONArray();
                for (Object[] node : nodes(body)) {
                    names.put(file((String) node[0], (byte[]) node[2]));
                }
                return names;
            }
            case "/note/create": {
                JSONObject note = new JSONObject(text(body));
                return new JSONObject().put("note_id", addNote(note, me, now));
            }
            case "/note/upload": {
                JSONObject note = q.containsKey("note_id") ? co.notes.get(Long.parseLong(q.get("note_id")))
                        : new JSONObject().put("file_name", id(q.get("vcf_id")) + ".vcf").put("type", "other");
                if (note == null) {
                    return 304;
                }
                JSONArray urls = note.optJSONArray("url") != null ? note.getJSONArray("url") : new JSONArray();
                for (Object[] node : nodes(body)) {
                    if ("TEXT".equals(node[0])) {
                        note.put("info", new JSONObject().put("text", text((byte[]) node[2])));
                    } else {
                        urls.put(file((String) node[0], (byte[]) node[2]));
                    }
                }
                note.put("url", urls);
                if (!note.has("note_id")) {
                    addNote(note, me, now);
                }
                return "{}";
            }
            case "/note/update": {
                JSONObject note = co.notes.get(Long.parseLong(q.get("note_id")));
                if (note == null) {
                    return 304;
                }
                JSONObject diff = new JSONObject(text(body));
                for (java.util.Iterator<String> keys = diff.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    note.put(key, diff.get(key));
                }
                return "{}";
            }
            case "/note/delete":
                return co.notes.remove(Long.parseLong(q.get("note_id"))) == null ? (Object) 304 : "{}";
            case "/note/list":
                return noteList(q, me);
            case "/note/image": {
                byte[] data = co.files.get(q.get("name"));
                return data == null ? (Object) 304 : data;
            }
            case "/audio/bind": {
                JSONObject note = co.notes.get(Long.parseLong(q.get("note_id")));
                if (note == null) {
                    return new JSONObject().put("code", 304);
                }
                JSONArray audio = note.optJSONArray("audio") != null ? note.getJSONArray("audio") : new JSONArray();
                JSONArray bound = new JSONArray(q.get("audio"));
                for (int i = 0; i < bound.length(); i++) {
                    audio.put(bound.getJSONObject(i).put("uploader", me.uid).put("upload_time", now).put("file_url", ""));
                }
                note.put("audio", audio);
                return new JSONObject().put("code", 0);
            }
            case "/audio/task":
                // The bound audio's uploaded file (URL, size), its title, or its removal.
                for (JSONObject note : co.notes.values()) {
                    JSONArray audio = note.optJSONArray("audio");
                    for (int i = 0; audio != null && i < audio.length(); i++) {
                        JSONObject bean = audio.getJSONObject(i);
                        if (bean.optString("audio_id").equals(q.get("audio_id"))) {
                            if ("1".equals(q.get("delete"))) {
                                audio.remove(i);
                            } else {
                                for (String key : new String[]{"file_url", "size", "title"}) {
                                    // A rename sends no file (an empty URL, size 0).
                                    if (q.get(key) != null && !q.get(key).isEmpty() && !"0".equals(q.get(key))) {
                                        bean.put(key, q.get(key));
                                    }
                                }
                            }
                            return new JSONObject().put("code", 0);
                        }
                    }
                }
                return new JSONObject().put("code", 304);
            case "/address/pois":
            case "/address/component":
                return address(path, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")));
            case "/task/create": {
                JSONObject task = new JSONObject(text(body));
                long taskId = nextId++;
                co.tasks.put(taskId, task.put("task_id", taskId).put("creator", me.uid).put("upload_time", now)
                        .put("revision_time", now).put("revisor", me.uid));
                return "{}";
            }
            case "/task/update": {
                JSONObject task = co.tasks.get(Long.parseLong(q.get("task_id")));
                if (task == null) {
                    return 113;
                }
                JSONObject change = new JSONObject(text(body));
                for (java.util.Iterator<String> keys = change.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    task.put(key, change.get(key));
                }
                task.put("upload_time", now).put("revision_time", Long.parseLong(q.get("time"))).put("revisor", me.uid);
                return "{}";
            }
            case "/task/delete":
                return co.tasks.remove(Long.parseLong(q.get("task_id"))) == null ? (Object) 113 : "{}";
            case "/task/unfinished":
                return unfinished(q, me, now);
            case "/task/completed": {
                List<JSONObject> list = taskList(q, me, 1);
                list.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("upload_time")).reversed());
                long cursor = Long.parseLong(q.get("upload_time"));
                JSONArray array = new JSONArray();
                for (JSONObject task : list) {
                    if ((cursor <= 0 || task.optLong("upload_time") < cursor) && array.length() < Integer.parseInt(q.get("limit"))) {
                        array.put(header(task));
                    }
                }
                return array;
            }
            case "/task/detail": {
                JSONObject task = co.tasks.get(Long.parseLong(q.get("task_id")));
                if (task == null) {
                    return 113;
                }
                JSONObject detail = header(task);
                detail.remove("task_id");
                detail.remove("upload_time");
                return detail.put("note", task.optString("note"))
                        .put("create_time", task.optLong("create_time")).put("creator", task.optLong("creator"))
                        .put("creator_name", name(task.optLong("creator"))).put("revisor", task.optLong("revisor"))
                        .put("revisor_name", name(task.optLong("revisor"))).put("revision_time", task.optLong("revision_time"));
            }
            case "/task/today": {
                int today = 0, unfinished = 0;
                for (JSONObject task : co.tasks.values()) {
                    boolean mine = q.containsKey("vcf_id") ? id(q.get("vcf_id")).equals(id(task.optString("related_card")))
                            : task.optLong("charger") == me.uid;
                    if (mine && task.optInt("state") == 0) {
                        unfinished++;
                        today += "today".equals(range(task.optLong("expire_time"), now)) ? 1 : 0;
                    }
                }
                return new JSONObject().put("today_task", today).put("unfinished_task", unfinished);
            }
            case "/colleague/list": {
                JSONArray array = new JSONArray();
                for (AccountServer.Account a : colleagues(me)) {
                    boolean inDepartment = !q.containsKey("department") || "0".equals(q.get("department"))
                            || q.get("department").equals(String.valueOf(departments(me).indexOf(a.department) + 1));
                    if ((!q.containsKey("superior") || q.get("superior").equals(String.valueOf(a.superior))) && inDepartment) {
                        Card card = co.cards.get("u" + a.uid);
                        array.put(new JSONObject().put("user_id", String.valueOf(a.uid)).put("name", name(a.uid))
                                .put("title", field(card, "TITLE")).put("file_name", "u" + a.uid + ".vcf")
                                .put("upload_time", card == null ? 0 : card.uploadTime));
                    }
                }
                return array;
            }
            case "/colleague/info": {
                long user = Long.parseLong(q.get("user_id"));
                if (!members.containsKey((int) user)) {
                    return 304;
                }
                int cardNum = 0, noteNum = 0, taskNum = 0;
                for (Card card : companyCards()) {
                    cardNum += card.creator == user ? 1 : 0;
                }
                for (JSONObject note : co.notes.values()) {
                    noteNum += note.optLong("user_id") == user ? 1 : 0;
                }
                for (JSONObject task : co.tasks.values()) {
                    taskNum += task.optLong("charger") == user && task.optInt("state") == 0 ? 1 : 0;
                }
                Card card = co.cards.get("u" + user);
                AccountServer.Account colleague = members.get((int) user);
                int subordinates = 0;
                for (AccountServer.Account a : colleagues(me)) {
                    subordinates += a.superior == user ? 1 : 0;
                }
                return new JSONObject().put("name", name(user)).put("title", field(card, "TITLE"))
                        .put("upload_time", card == null ? 0 : card.uploadTime).put("card_num", cardNum)
                        .put("note_num", noteNum).put("task_num", taskNum).put("subordinates_num", subordinates)
                        .put("superior_name", colleague.superior == 0 ? "" : name(colleague.superior))
                        .put("department_info", new JSONArray().put(colleague.department == null
                                ? new JSONObject().put("id", 0).put("name", corpOf(me).name)
                                : new JSONObject().put("id", departments(me).indexOf(colleague.department) + 1).put("name", colleague.department)));
            }
            case "/colleague/staff": {
                JSONArray array = new JSONArray();
                for (AccountServer.Account a : colleagues(me)) {
                    if ("1".equals(q.get("type")) || ("6".equals(q.get("type")) && a.role != 1)
                            || ("5".equals(q.get("type")) && a.superior == me.uid)) {
                        array.put(new JSONObject().put("user_id", a.uid).put("name", name(a.uid))
                                .put("title", field(co.cards.get("u" + a.uid), "TITLE")));
                    }
                }
                return array;
            }
            case "/colleague/superior": {
                AccountServer.Account superior = members.get(me.superior);
                return new JSONObject().put("superior", me.superior)
                        .put("superior_email", superior == null || superior.email == null ? "" : superior.email);
            }
            case "/colleague/grade": {
                int subordinates = 0;
                for (AccountServer.Account a : colleagues(me)) {
                    subordinates += a.superior == me.uid ? 1 : 0;
                }
                return new JSONObject().put("subordinates_num", subordinates)
                        .put("superior_name", me.superior == 0 ? "" : name(me.superior));
            }
            case "/department/list": {
                JSONArray array = "1".equals(q.get("ignore_default")) ? new JSONArray()
                        : new JSONArray().put(new JSONObject().put("id", 0).put("name", corpOf(me).name));
                List<String> names = departments(me);
                for (int i = 0; i < names.size(); i++) {
                    array.put(new JSONObject().put("id", i + 1).put("name", names.get(i)));
                }
                return array;
            }
            default:
                StubServer.reply(ex, 404, "text/plain", new byte[0]);
                return null;
        }
    }

    // ---------------------------------------------------------------- company

    private void sendVCode(HttpExchange ex, Map<String, String> q) throws IOException {
        String to = first(q.get("mobile"), q.get("account"));
        if (to == null) {
            StubServer.error(ex, 101, "no mobile number");
        } else if (AccountServer.get().account("mobile", to) != null) {
            StubServer.error(ex, 202, "already registered");
        } else {
            codes.put(to, String.format("%06d", random.nextInt(1000000)));
            StubServer.json(ex, "{}");
        }
    }

    private void register(HttpExchange ex, String type, String name, Map<String, String> q) throws IOException, JSONException {
        if (name == null || q.get("password") == null) {
            StubServer.error(ex, 101, "missing account or password");
            return;
        }
        if (AccountServer.get().account(type, name) != null) {
            StubServer.error(ex, 263, "already a company account");
            return;
        }
        AccountServer.get().addAccount(type, name, q.get("password"));
        AccountServer.Account admin = AccountServer.get().account(type, name);
        Corp corp = openCorp(admin, q.get("corp_name"), q.get("name"));
        StubServer.json(ex, new JSONObject().put("corp_id", String.valueOf(corp.id)).toString());
    }

    private Corp openCorp(AccountServer.Account admin, String corpName, String userName) {
        Corp corp = new Corp(nextCorp++, corpName == null ? "" : corpName);
        corps.put(corp.id, corp);
        admin.corpId = corp.id;
        admin.role = 1;
        if (userName != null) {
            admin.firstName = userName;
        }
        members.put(admin.uid, admin);
        return corp;
    }

    private Corp corpOf(AccountServer.Account a) {
        Corp corp = corps.get(a.corpId);
        if (corp == null) {
            corp = new Corp(a.corpId, "");
            corps.put(a.corpId, corp);
        }
        return corp;
    }

    private List<AccountServer.Account> colleagues(AccountServer.Account me) {
        List<AccountServer.Account> list = new ArrayList<>();
        for (AccountServer.Account a : members.values()) {
            if (a.corpId == me.corpId) {
                list.add(a);
            }
        }
        return list;
    }

    /** The company's departments, in the order its members name them first; a department's id is its place + 1. */
    private List<String> departments(AccountServer.Account me) {
        List<String> names = new ArrayList<>();
        for (AccountServer.Account a : colleagues(me)) {
            if (a.department != null && !names.contains(a.department)) {
                names.add(a.department);
            }
        }
        return names;
    }

    private String name(long uid) {
        AccountServer.Account a = members.get((int) uid);
        Card own = co.cards.get("u" + uid);
        if (own != null && !field(own, "FN").isEmpty()) {
            return field(own, "FN");
        }
        if (a == null) {
            return "";
        }
        String name = (a.firstName + " " + a.lastName).trim();
        return !name.isEmpty() ? name : a.email != null ? a.email : String.valueOf(a.mobile);
    }

    private JSONObject permission(AccountServer.Account me) throws JSONException {
        String[] paid = {"export_address_book", "import_excel", "export_excel", "export_excel_corp", "use_outlook_corp",
                "export_address_book_corp", "use_scanner", "export_crm", "export_crm_corp", "data_api", "data_api_corp",
                "enable_EDM", "export_google_contacts", "use_outlook", "personnel_remind_service", "config_crm",
                "config_security_IP", "config_security_IP_corp", "show_manage_scanner", "success_contacts"};
        String[] admin = {"invite_user", "manage_user", "manage_company_tags", "manage_tag_admin", "config_department",
                "config_department_corp", "modify_user_permission", "modify_admin_permission", "show_manage",
                "manage_sharing_rule", "manage_recycle_bin", "pay_bill", "enable_accounts_corp", "enable_tasks_corp"};
        String[] basic = {"notification", "user_profile", "add_contacts", "exchange_contacts", "merge_contacts",
                "view_all_contacts", "search_company_contacts", "search_private_contacts", "search_all_contacts",
                "be_subordinate", "be_superior", "be_shared_contacts", "batch_upload_cards", "multi_shot",
                "login_mobile", "enable_accounts", "enable_tasks", "enable_biz_activity", "can_copy_to_company",
                "manage_tag_user", "view_colleague_list", "view_colleague_info", "show_private_cardholder",
                "show_company_cardholder", "sync_card"};
        JSONObject json = new JSONObject();
        for (String key : paid) {
            json.put(key, "n");
        }
        json.put("use_scanner", corpOf(me).scannerPaid ? "y" : "n");
        for (String key : admin) {
            json.put(key, me.role == 1 ? "y" : "n");
        }
        for (String key : basic) {
            json.put(key, "y");
        }
        return json;
    }

    // ---------------------------------------------------------------- cards

    private Card card(String id, AccountServer.Account me, long now) {
        Card card = co.cards.get(id);
        if (card == null) {
            card = new Card(id);
            card.creator = me.uid;
            card.createTime = now;
            co.cards.put(id, card);
        }
        return card;
    }

    /** Stores the nodes of an upload; a node named by suffix (".vcf") belongs to the card prefix. */
    private Object putNodes(byte[] body, String prefix, AccountServer.Account me, long now) throws JSONException {
        List<Object[]> nodes = nodes(body);
        for (Object[] node : nodes) {
            if (node[2] != null && ((byte[]) node[2]).length > MAX_FILE_SIZE) {
                return 312;
            }
        }
        for (Object[] node : nodes) {
            String name = (prefix != null ? id(prefix) : "") + node[0];
            byte[] data = (byte[]) node[2];
            String id = name.replaceAll("(_front\\.jpg|_back\\.jpg|\\.vcf|\\.jpg)$", "");
            Card card = co.cards.get(id);
            if (card == null && data == null) {
                continue;
            }
            card = card(id, me, now);
            if (name.endsWith("_back.jpg")) {
                card.back = data;
            } else if (name.endsWith(".jpg")) {
                card.front = data;
            } else if (data == null) {
                co.cards.remove(id);
            } else {
                String oldTitle = field(card, "TITLE");
                boolean known = card.vcf != null;
                card.vcf = data;
                if (known && !oldTitle.equals(field(card, "TITLE"))) {
                    co.changes.add(new JSONObject().put("change_id", "p" + (nextId++)).put("file_name", id + ".vcf")
                            .put("corp_id", String.valueOf(me.corpId)).put("name", field(card, "FN"))
                            .put("company", field(card, "ORG")).put("oldposition", oldTitle)
                            .put("newposition", field(card, "TITLE")).put("status", 0).put("notmy", 0)
                            .put("effect_time", now).put("publish_time", now));
                }
            }
            card.uploadTime = now;
        }
        return "{}";
    }

    private byte[] download(Map<String, String> q) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean fromGiveBack = q.containsKey("giveback");
        for (String name : split(q.get("names"))) {
            Card card = co.cards.get(id(name));
            if (fromGiveBack && card != null) {
                boolean listed = false;
                for (JSONObject item : co.giveBack) {
                    listed |= item.optString("clientvcf").equals(card.id + ".vcf");
                }
                card = listed ? card : null;
            }
            byte[] data = card == null ? null : name.endsWith("_back.jpg") ? card.back
                    : name.endsWith(".jpg") ? card.front : card.vcf;
            out.write(("time=" + (card == null ? 0 : card.uploadTime) + "\r\nname=" + name + "\r\nsize="
                    + (data == null ? -1 : data.length) + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (data != null) {
                out.write(data);
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private Object cardInfo(AccountServer.Account me, Map<String, String> q) throws JSONException {
        Card card = co.cards.get(id(first(q.get("vcf_id"), q.get("file_name"))));
        if (card == null) {
            return 304;
        }
        String own = card.creator == me.uid || me.role == 1 ? "y" : "n";
        JSONObject json = new JSONObject().put("upload_time", card.uploadTime);
        if ("1".equals(q.get("creator"))) {
            json.put("creator", new JSONObject().put("name", name(card.creator)).put("user_id", card.creator));
        }
        if ("1".equals(q.get("permission"))) {
            json.put("permission", new JSONObject().put("privilege", "y".equals(own) ? 1 : 0).put("view_contact", "y")
                    .put("edit_contact", own).put("share_contact", own).put("delete_contact", own).put("add_tag", "y")
                    .put("delete_tag", own).put("add_note", "y"));
        }
        if ("1".equals(q.get("contribution")) && card.contributeFrom != null) {
            json.put("contribution", new JSONObject().put("file_name", card.id + ".vcf")
                    .put("contribute_from", card.contributeFrom));
        }
        if ("1".equals(q.get("cloudinfo"))) {
            json.put("cloudinfo", new JSONObject().put("remaining", 0).put("cloudcheck", 0).put("cardstate", 0));
        }
        return json;
    }

    /** The company's client cards: every card but the colleagues' own ("u" + user id). */
    private List<Card> companyCards() {
        List<Card> list = new ArrayList<>();
        for (Card card : co.cards.values()) {
            if (!card.id.equals("u" + card.creator) && card.vcf != null) {
                list.add(card);
            }
        }
        return list;
    }

    private List<Card> clients(String type, long user, AccountServer.Account me) {
        List<Card> list = new ArrayList<>();
        for (Card card : companyCards()) {
            if ("icansee".equals(type) || ("icreate".equals(type) && card.creator == (user > 0 ? user : me.uid))) {
                list.add(card);
            }
        }
        // subordinates, shared2me, shared, ccbshared: no superiors and no sharing are kept, so empty
        return list;
    }

    private List<Card> filter(List<Card> list, String tagId, String key) {
        List<Card> result = new ArrayList<>();
        for (Card card : list) {
            if ((tagId == null || tagId.isEmpty() || card.tags.containsKey(tagId))
                    && (key == null || text(card.vcf).toLowerCase().contains(key.toLowerCase()))) {
                result.add(card);
            }
        }
        return result;
    }

    private List<Card> advanced(JSONObject search) throws JSONException {
        List<Card> result = new ArrayList<>();
        JSONObject xs = search.optJSONObject("xs_query");
        JSONObject sql = search.optJSONObject("sql_query");
        JSONObject time = sql == null ? null : sql.optJSONObject("time");
        JSONArray creators = sql == null ? null : sql.optJSONArray("creator");
        JSONObject tagQuery = sql == null ? null : sql.optJSONObject("tags");
        JSONArray tagIds = tagQuery == null ? null : tagQuery.optJSONArray("tag_id");
        for (Card card : companyCards()) {
            boolean match = true;
            String vcf = text(card.vcf).toLowerCase();
            for (java.util.Iterator<String> keys = xs == null ? new ArrayList<String>().iterator() : xs.keys(); keys.hasNext(); ) {
                String value = xs.optString(keys.next());
                match &= value.isEmpty() || vcf.contains(value.toLowerCase());
            }
            if (time != null && time.optLong("end_time") > 0) {
                match &= card.createTime >= time.optLong("start_time") && card.createTime <= time.optLong("end_time");
            }
            if (creators != null && creators.length() > 0) {
                match &= creators.toString().matches(".*\\b" + card.creator + "\\b.*");
            }
            if (tagIds != null && tagIds.length() > 0) {
                boolean tagged = false;
                for (int i = 0; i < tagIds.length(); i++) {
                    tagged |= card.tags.containsKey(tagIds.optString(i));
                }
                match &= tagged;
            }
            if (match) {
                result.add(card);
            }
        }
        return result;
    }

    /** {list: PeopleInfo array, total}; create_time pages by a cursor, the name sorts by offset. */
    private JSONObject page(List<Card> list, Map<String, String> q) throws JSONException {
        String sort = first(q.get("sort"), "create_time");
        Comparator<Card> order = "create_time".equals(sort) ? Comparator.comparingLong((Card c) -> -c.createTime)
                : Comparator.comparing((Card c) -> field(c, "corppy".equals(sort) ? "ORG" : "FN").toLowerCase());
        list.sort(order);
        long start = Long.parseLong(first(q.get("start"), "0"));
        int limit = Integer.parseInt(first(q.get("limit"), "20"));
        JSONArray array = new JSONArray();
        int index = 0;
        for (Card card : list) {
            boolean after = "create_time".equals(sort) ? start <= 0 || card.createTime < start : index >= start;
            index++;
            if (after && array.length() < limit) {
                array.put(new JSONObject().put("file_name", card.id + ".vcf").put("name", field(card, "FN"))
                        .put("company", field(card, "ORG")).put("title", field(card, "TITLE"))
                        .put("upload_time", card.uploadTime).put("create_time", card.createTime)
                        .put("user_id", String.valueOf(card.creator)).put("creator", name(card.creator))
                        .put("creator_filename", "u" + card.creator + ".vcf")
                        .put("front_img", card.front != null ? card.id + "_front.jpg" : ""));
            }
        }
        return new JSONObject().put("list", array).put("total", String.valueOf(list.size()));
    }

    private JSONObject change(String changeId) {
        for (JSONObject change : co.changes) {
            if (change.optString("change_id").equals(changeId)) {
                return change;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- notes

    private long addNote(JSONObject note, AccountServer.Account me, long now) throws JSONException {
        long noteId = nextId++;
        Card card = co.cards.get(id(note.optString("file_name")));
        note.put("note_id", noteId).put("user_id", me.uid).put("user_name", name(me.uid))
                .put("name", field(card, "FN")).put("company", field(card, "ORG")).put("title", field(card, "TITLE"))
                .put("permission", "yyy");
        if (note.optLong("create_time") == 0) {
            note.put("create_time", now);
        }
        co.notes.put(noteId, note);
        return noteId;
    }

    private String file(String type, byte[] data) {
        String name = "r" + (nextId++) + "." + type.toLowerCase();
        co.files.put(name, data);
        return name;
    }

    private JSONArray noteList(Map<String, String> q, AccountServer.Account me) {
        List<JSONObject> list = new ArrayList<>();
        String type = q.get("type");
        for (JSONObject note : co.notes.values()) {
            boolean match;
            if (q.containsKey("vcf_id")) {
                match = id(q.get("vcf_id")).equals(id(note.optString("file_name")));
            } else if ("icreate".equals(type)) {
                match = note.optLong("user_id") == me.uid;
            } else if ("subordinate".equals(type)) {
                match = String.valueOf(note.optLong("user_id")).equals(q.get("user"));
            } else if ("subordinates".equals(type)) {
                AccountServer.Account author = members.get((int) note.optLong("user_id"));
                match = author != null && author.superior == me.uid;
            } else {
                // icansee and department (every colleague is in the one department)
                match = "icansee".equals(type) || "department".equals(type);
            }
            if (match) {
                list.add(note);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("create_time")).reversed());
        long cursor = Long.parseLong(first(q.get("cursor"), "-1"));
        JSONArray array = new JSONArray();
        for (JSONObject note : list) {
            if ((cursor <= 0 || note.optLong("create_time") < cursor) && array.length() < Integer.parseInt(q.get("limit"))) {
                array.put(note);
            }
        }
        return array;
    }

    /** Places are the positions the notes were written at; the nearest come first. */
    private Object address(String path, double lat, double lng) throws JSONException {
        List<JSONObject> places = new ArrayList<>();
        for (JSONObject note : co.notes.values()) {
            String[] lnglat = note.optString("lnglat").split(",");
            if (lnglat.length == 2 && !note.optString("position").isEmpty()) {
                double d = Math.hypot(Double.parseDouble(lnglat[0]) - lng, Double.parseDouble(lnglat[1]) - lat);
                places.add(new JSONObject().put("name", note.optString("position")).put("address", note.optString("position"))
                        .put("location", new JSONObject().put("lng", lnglat[0]).put("lat", lnglat[1])).put("d", d));
            }
        }
        places.sort(Comparator.comparingDouble((JSONObject p) -> p.optDouble("d")));
        for (JSONObject place : places) {
            place.remove("d");
        }
        if (path.endsWith("pois")) {
            return new JSONObject().put("result", new JSONArray(places));
        }
        if (places.isEmpty()) {
            return 304;
        }
        return new JSONObject().put("addressComponent", new JSONObject().put("street", places.get(0).optString("name")));
    }

    // ---------------------------------------------------------------- tasks

    private List<JSONObject> taskList(Map<String, String> q, AccountServer.Account me, int state) {
        List<JSONObject> list = new ArrayList<>();
        String user = q.get("user");
        for (JSONObject task : co.tasks.values()) {
            boolean match;
            if (q.containsKey("vcf_id")) {
                match = id(q.get("vcf_id")).equals(id(task.optString("related_card")));
            } else if ("assignee".equals(q.get("type"))) {
                match = String.valueOf(task.optLong("creator")).equals(user);
            } else {
                match = user == null || String.valueOf(task.optLong("charger")).equals(user);
            }
            if (match && task.optInt("state") == state) {
                list.add(task);
            }
        }
        return list;
    }

    private static String range(long expire, long now) {
        long dayStart = now - Math.floorMod(now + java.util.TimeZone.getDefault().getOffset(now), DAY);
        return expire >= dayStart && expire < dayStart + DAY ? "today" : expire < now ? "expired" : "upcoming";
    }

    private JSONObject unfinished(Map<String, String> q, AccountServer.Account me, long now) throws JSONException {
        List<JSONObject> list = taskList(q, me, 0);
        list.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("expire_time")));
        long cursor = Long.parseLong(q.get("expire_time"));
        int count = Integer.parseInt(q.get("count"));
        JSONObject json = new JSONObject();
        for (String group : new String[]{"today", "expired", "upcoming"}) {
            JSONArray array = new JSONArray();
            if (q.get("range") == null || group.equals(q.get("range"))) {
                for (JSONObject task : list) {
                    if (group.equals(range(task.optLong("expire_time"), now)) && (cursor == -1 || task.optLong("expire_time") > cursor)
                            && array.length() < count) {
                        array.put(header(task));
                    }
                }
            }
            json.put(group, array);
        }
        return json;
    }

    private JSONObject header(JSONObject task) throws JSONException {
        Card card = co.cards.get(id(task.optString("related_card")));
        return new JSONObject().put("task_id", task.optLong("task_id")).put("title", task.optString("title"))
                .put("charger", task.optLong("charger")).put("charger_name", name(task.optLong("charger")))
                .put("related_card", task.optString("related_card")).put("related_card_name", field(card, "FN"))
                .put("related_card_company", field(card, "ORG")).put("state", task.optInt("state"))
                .put("expire_time", task.optLong("expire_time")).put("upload_time", task.optLong("upload_time"));
    }

    // ---------------------------------------------------------------- helpers

    /** The upload stream's nodes: {name, time, bytes or null (size -1)}. */
    static List<Object[]> nodes(byte[] body) {
        List<Object[]> nodes = new ArrayList<>();
        int pos = 0;
        while (pos < body.length) {
            String[] head = new String[3];
            for (int i = 0; i < 3; i++) {
                int end = indexOf(body, pos);
                head[i] = new String(body, pos, end - pos, StandardCharsets.UTF_8);
                head[i] = head[i].substring(head[i].indexOf('=') + 1);
                pos = end + 2;
            }
            int size = Integer.parseInt(head[2]);
            byte[] data = size < 0 ? null : Arrays.copyOfRange(body, pos, pos + size);
            pos += Math.max(size, 0) + 2;
            nodes.add(new Object[]{head[1], Long.parseLong(head[0]), data});
        }
        return nodes;
    }

    private static int indexOf(byte[] body, int from) {
        for (int i = from; i + 1 < body.length; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n') {
                return i;
            }
        }
        throw new NumberFormatException("broken node stream");
    }

    /** A vCard property's value (the first component for ORG), or "". */
    static String field(Card card, String name) {
        if (card == null || card.vcf == null) {
            return "";
        }
        for (String line : text(card.vcf).split("\r?\n")) {
            String key = line.indexOf(':') > 0 ? line.substring(0, line.indexOf(':')) : "";
            if (key.equalsIgnoreCase(name) || key.toUpperCase().startsWith(name + ";")) {
                String value = line.substring(line.indexOf(':') + 1);
                return "ORG".equals(name) ? value.split(";")[0] : value;
            }
        }
        return "";
    }

    /** A card id from a file or vcf name ("abc.vcf", "abc_front.jpg" -> "abc"). */
    static String id(String name) {
        return name == null ? "" : name.replaceAll("(_front\\.jpg|_back\\.jpg|\\.vcf|\\.jpg)$", "");
    }

    private static String own(AccountServer.Account me) {
        return "u" + me.uid;
    }

    static String text(byte[] data) {
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    static String first(String a, String b) {
        return a != null && !a.isEmpty() ? a : b;
    }
}
