/* Stand-in for the app's REST server: the in-memory store and every endpoint the app calls. */
package com.mivelix.anbao.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Seeded from seed.json; everything the app saves stays in memory and is what later reads
 * return. Every answer is the envelope {"code","message","data"}; lists are data.count and
 * data.rows, paged by pageIndex and pageSize. The caller is the session of the token cookie, else
 * the last login from the same address and User-Agent (the app sends no token).
 */
final class Api {
    private static final String MQTT_PREFIX = "/mqtt/zhihuianbao";
    private static final String DONE = "处理完成";
    /** The GROUP_CATEGORY of talk groups. */
    private static final String PTT = "19032ec7-6914-4886-ae1d-04c8f6fa95bb";
    private static final String[] CASE_FIELDS = {"CaseName", "Category", "Subcategory", "Level", "OrgId",
            "PhoneNumber", "Description", "Address", "BaiduLat", "BaiduLng", "Status"};

    /**
     * An uploaded file, served back at its path.
     */
    static final class StoredFile {
        final String type;
        final byte[] data;

        StoredFile(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private static final class Session {
        final String token = UUID.randomUUID().toString();
        final String userId;
        final String device;

        Session(String userId, String device) {
            this.userId = userId;
            this.device = device;
        }
    }

    private final Push push;
    private final List<JsonObject> orgs, users, codes, news, plans, domains, catalog, groups, cases;
    private JsonObject appInfo;
    private final List<JsonObject> messages = new ArrayList<>(), photos = new ArrayList<>(),
            notices = new ArrayList<>(), gps = new ArrayList<>(), checks = new ArrayList<>(), logs = new ArrayList<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, String> clients = new HashMap<>();
    /** ChatGroupId → UserId holding the talk right. */
    private final Map<String, String> speakers = new HashMap<>();
    /** ChatGroupId → UserIds that called in. */
    private final Map<String, Set<String>> joined = new HashMap<>();
    /** UserId + "/" + ChatGroupId → how many messages there were when the user last read the group's. */
    private final Map<String, Integer> readUpTo = new HashMap<>();
    /**
     * Talk groups are numbered 800xx (the app knows a talk-group call by "800" after "sip:" and takes the five digits
     * there as the group's number), other groups 700x.
     */
    private int nextNumber = 80001, nextOther = 7001;
    private final Map<String, Function<AnbaoServer.Request, JsonObject>> routes = new HashMap<>();

    Api(JsonObject seed, Push push) {
        this.push = push;
        orgs = list(seed, "Orgs");
        users = list(seed, "Users");
        codes = list(seed, "Codes");
        news = list(seed, "News");
        plans = list(seed, "CheckPlans");
        domains = list(seed, "Domains");
        catalog = list(seed, "Catalog");
        groups = list(seed, "Groups");
        appInfo = seed.has("AppInfo") ? seed.getAsJsonObject("AppInfo") : null;
        List<JsonObject> seedCases = list(seed, "Cases");
        for (JsonObject g : groups) {
            if (PTT.equals(s(g, "GroupCategory"))) {
                nextNumber = Math.max(nextNumber, num(s(g, "GroupNumber"), 0) + 1);
            } else {
                nextOther = Math.max(nextOther, num(s(g, "GroupNumber"), 0) + 1);
            }
            if (!g.has("CreatedTime")) {
                g.addProperty("CreatedTime", now());
            }
        }
        cases = new ArrayList<>();
        for (JsonObject c : seedCases) {
            List<String> members = new ArrayList<>();
            c.remove("Users").getAsJsonArray().forEach(e -> members.add(e.getAsString()));
            if (!c.has("SendTime")) {
                c.addProperty("SendTime", now());
            }
            caseGroup(c, members);
            cases.add(c);
        }
        route();
    }

    StoredFile file(String path) {
        return files.get(path);
    }

    synchronized JsonObject handle(String path, AnbaoServer.Request r) {
        Function<AnbaoServer.Request, JsonObject> route = routes.get(path);
        return route == null ? fail(404, "接口不存在: " + path) : route.apply(r);
    }

    private void route() {
        routes.put("/api/login", this::login);
        routes.put("/api/logout", this::logout);
        routes.put("/api/user/read", r -> readUsers(r.q));
        routes.put("/api/user/readByOrg", r -> readUsers(r.q));
        routes.put("/api/org/read", r -> readOrgs(r.q));
        routes.put("/api/user/save", this::saveUser);
        routes.put("/api/uploadFile", r -> part(r) == null ? fail(400, "没有上传文件") : ok(new JsonPrimitive(store(part(r)))));
        routes.put("/api/case/save", this::saveCase);
        routes.put("/api/case/read", r -> readGroups(r, true));
        routes.put("/api/case/alarm", this::alarm);
        routes.put("/api/case/pf", r -> rate(r.q));
        routes.put("/api/message/read", this::readMessages);
        routes.put("/api/message/save", this::saveMessage);
        routes.put("/api/PhotoTran/save", this::savePhoto);
        routes.put("/api/PhotoTran/read", r -> readInOrg(r, photos));
        routes.put("/api/Notice/read", r -> readInOrg(r, notices));
        routes.put("/api/gps/save", this::saveGps);
        routes.put("/api/gps/read", r -> readGps(r.q));
        routes.put("/api/group/save", this::saveGroup);
        routes.put("/api/group/read", r -> readGroups(r, false));
        routes.put("/api/group/readMembers", r -> readMembers(r.q));
        routes.put("/api/group/joinMember", r -> changeMembers(r.q, true));
        routes.put("/api/group/levelMember", r -> changeMembers(r.q, false));
        routes.put("/api/group/requestSpeak", r -> speak(r, true));
        routes.put("/api/group/releaseSpeak", r -> speak(r, false));
        routes.put("/api/group/readGroupsLen", r -> readOnline(r.q));
        routes.put("/api/Free/callIn", this::callIn);
        routes.put("/api/news/read", r -> readNews(r.q));
        routes.put("/api/code/read", r -> page(filter(codes, "MasterCode", r.q.get("MasterCode")), r.q));
        routes.put("/api/catalog/readDoMain", r -> readDomains(r.q));
        routes.put("/api/catalog/readCataLog", r -> readCatalog(r.q));
        routes.put("/api/AppLog/save", this::saveLog);
        routes.put("/api/AppLog/read", r -> page(logs, r.q));
        routes.put("/api/Intercom/sendRtmp", this::sendRtmp);
        routes.put("/api/appinfo/getLastVersion", r -> appInfo == null ? fail(404, "暂无版本信息") : ok(appInfo.deepCopy()));
        routes.put("/api/appinfo/save", this::publishVersion);
        routes.put("/api/frequency/toDay", r -> today(r.q));
        routes.put("/api/frequency/check", r -> check(r.q));
    }

    // ---- login and users ----

    private JsonObject login(AnbaoServer.Request r) {
        String device = r.q.get("DeviceUID");
        JsonObject u = find(users, "UserName", r.q.get("userName"));
        String hash = r.q.get("password");
        if (u == null || hash == null || !hash.equalsIgnoreCase(s(u, "Password"))) {
            return fail(401, "用户名或密码错误");
        }
        String userId = s(u, "UserId");
        boolean elsewhere = false;
        for (Session old : new ArrayList<>(sessions.values())) {
            if (old.userId.equals(userId)) {
                elsewhere |= !Objects.equals(old.device, device);
                endSession(old);
            }
        }
        if (elsewhere) {
            JsonObject kick = new JsonObject();
            kick.addProperty("UserId", userId);
            kick.addProperty("DeviceUID", device);
            push.publish(MQTT_PREFIX + "/Login/Kick/" + userId, kick.toString());
        }
        Session session = new Session(userId, device);
        sessions.put(session.token, session);
        clients.put(r.client, session.token);
        r.newToken = session.token;
        if (device != null) {
            u.addProperty("DeviceUID", device);
        }
        JsonObject view = userView(u);
        view.addProperty("token", session.token);
        return ok(view);
    }

    private JsonObject logout(AnbaoServer.Request r) {
        Session session = session(r);
        if (session != null) {
            endSession(session);
        }
        return ok(null);
    }

    private void endSession(Session session) {
        sessions.remove(session.token);
        clients.values().removeIf(session.token::equals);
        joined.values().forEach(set -> set.remove(session.userId));
        for (Map.Entry<String, String> e : new ArrayList<>(speakers.entrySet())) {
            if (e.getValue().equals(session.userId)) {
                speakers.remove(e.getKey());
                publishSpeaker(find(groups, "ChatGroupId", e.getKey()), null);
            }
        }
    }

    private Session session(AnbaoServer.Request r) {
        String token = r.cookieToken != null && sessions.containsKey(r.cookieToken) ? r.cookieToken : clients.get(r.client);
        return token == null ? null : sessions.get(token);
    }

    private JsonObject me(AnbaoServer.Request r) {
        Session session = session(r);
        return session == null ? null : find(users, "UserId", session.userId);
    }

    private boolean online(String userId) {
        return sessions.values().stream().anyMatch(s -> s.userId.equals(userId));
    }

    /**
     * A user as the app reads it: no password, with the organisation's name, code and tree, the
     * data organisation (own one unless seeded) and whether the user is logged in.
     */
    private JsonObject userView(JsonObject u) {
        JsonObject v = u.deepCopy();
        v.remove("Password");
        JsonObject org = find(orgs, "OrgId", s(u, "OrgId"));
        if (org != null) {
            for (String k : new String[]{"OrgName", "OrgCode", "OrgTree"}) {
                v.add(k, org.get(k));
                if (!u.has("DataOrgId")) {
                    v.add("Data" + k, org.get(k));
                }
            }
            if (!u.has("DataOrgId")) {
                v.add("DataOrgId", org.get("OrgId"));
            }
        }
        v.addProperty("IsAlive", online(s(u, "UserId")));
        return v;
    }

    private JsonObject readUsers(Map<String, String> q) {
        double[] center = point(q.get("centerLat"), q.get("centerLon"));
        double distance = dbl(q.get("distance"), Double.MAX_VALUE);
        String types = q.get("AccountType");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject u : users) {
            JsonObject v = userView(u);
            if (!matches(v, "OrgId", q.get("OrgId")) || (q.get("OrgTree") != null && !str(v, "OrgTree").startsWith(q.get("OrgTree")))
                    || (types != null && !Arrays.asList(types.split(",")).contains(s(v, "AccountType")))) {
                continue;
            }
            boolean found = true;
            for (String k : new String[]{"UserName", "PhoneNumber", "DisplayName"}) {
                found &= q.get(k) == null || str(v, k).contains(q.get(k));
            }
            double[] at = point(s(v, "BaiduLat"), s(v, "BaiduLng"));
            if (found && (center == null || (at != null && meters(center, at) <= distance))) {
                rows.add(v);
            }
        }
        if ("true".equals(q.get("sortByCheck"))) {
            rows.sort(Comparator.comparing(v -> !v.get("IsAlive").getAsBoolean()));
        }
        return page(rows, q);
    }

    private JsonObject readOrgs(Map<String, String> q) {
        String jurisdiction = q.get("Jurisdiction");
        String scope = jurisdiction == null ? null : tree(jurisdiction);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : orgs) {
            if (matches(o, "OrgId", q.get("OrgId")) && matches(o, "ParentOrgCode", q.get("ParentOrgCode"))
                    && (jurisdiction == null || (!scope.isEmpty() && str(o, "OrgTree").startsWith(scope)))) {
                rows.add(o.deepCopy());
            }
        }
        rows.sort(Comparator.comparing(o -> str(o, "OrgTree")));
        return page(rows, q);
    }

    private JsonObject saveUser(AnbaoServer.Request r) {
        JsonObject u = find(users, "UserId", r.q.get("UserId"));
        if (u == null) {
            return fail(404, "用户不存在");
        }
        if (r.q.get("Password") != null) {
            u.addProperty("Password", r.q.get("Password").toLowerCase());
        }
        AnbaoServer.Part part = part(r);
        if (part != null) {
            u.addProperty("Icon", store(part));
        }
        return ok(userView(u));
    }

    // ---- groups, cases, talk right ----

    /**
     * group/read (all groups) and case/read (case groups only). For group/read Isuse=true keeps the
     * caller's groups inside the scope (OrgTree, or the tree of the Jurisdiction org); otherwise, and
     * for case/read, the caller's groups and those in the scope (the caller's alone without a scope,
     * as 我的任务 asks). Status 未处置 means not yet 处理完成.
     */
    private JsonObject readGroups(AnbaoServer.Request r, boolean casesOnly) {
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        Map<String, String> q = r.q;
        String scope = q.get("OrgTree") != null ? q.get("OrgTree") : q.get("Jurisdiction") != null ? tree(q.get("Jurisdiction")) : null;
        boolean isuse = "true".equals(q.get("Isuse"));
        String status = q.get("Status");
        List<JsonObject> rows = new ArrayList<>();
        for (int i = groups.size() - 1; i >= 0; i--) {
            JsonObject g = groups.get(i);
            JsonObject c = find(cases, "ChatGroupId", s(g, "ChatGroupId"));
            boolean member = members(g).contains(s(me, "UserId"));
            boolean inScope = scope == null || tree(s(g, "OrgId")).startsWith(scope);
            if ((casesOnly && c == null) || (isuse && !casesOnly ? !(member && inScope) : !(member || (scope != null && inScope)))
                    || !matches(g, "GroupCategory", q.get("GroupCategory"))) {
                continue;
            }
            if (c != null && status != null && !("未处置".equals(status) ? !DONE.equals(s(c, "Status")) : status.equals(s(c, "Status")))) {
                continue;
            }
            JsonObject row = groupRow(g);
            row.addProperty("unRedMessageCount", unread(s(me, "UserId"), s(g, "ChatGroupId")));
            rows.add(row);
        }
        return page(rows, q);
    }

    /**
     * The group's messages from others since the user last read the group's messages.
     */
    private int unread(String userId, String gid) {
        int count = 0;
        for (int i = readUpTo.getOrDefault(userId + "/" + gid, 0); i < messages.size(); i++) {
            JsonObject m = messages.get(i);
            count += gid.equals(s(m, "TopicId")) && "G".equals(s(m, "MsgType")) && !userId.equals(s(m, "SenderId")) ? 1 : 0;
        }
        return count;
    }

    /**
     * A group as ChatInfo; a case group also carries its case.
     */
    private JsonObject groupRow(JsonObject g) {
        JsonObject row = new JsonObject();
        for (String k : new String[]{"ChatGroupId", "GroupName", "GroupNumber", "GroupType", "GroupCategory", "CreatedTime"}) {
            copy(g, row, k);
        }
        row.addProperty("OrgName", str(find(orgs, "OrgId", s(g, "OrgId")), "OrgName"));
        row.addProperty("CaseName", "");
        JsonObject c = find(cases, "ChatGroupId", s(g, "ChatGroupId"));
        if (c != null) {
            for (String k : new String[]{"CaseId", "CaseName", "Status", "Address", "BaiduLat", "BaiduLng", "PhoneNumber",
                    "Description", "SendTime", "SendName", "PF", "BZ"}) {
                copy(c, row, k);
            }
            row.addProperty("OrgName", str(find(orgs, "OrgId", s(c, "OrgId")), "OrgName"));
            String category = codeText(s(c, "Category"));
            String sub = codeText(s(c, "Subcategory"));
            row.addProperty("CategoryName", sub.isEmpty() ? category : category + "-" + sub);
            row.addProperty("LevelName", codeText(s(c, "Level")));
        }
        return row;
    }

    private JsonObject caseGroup(JsonObject c, List<String> members) {
        JsonObject g = new JsonObject();
        g.addProperty("ChatGroupId", c.has("ChatGroupId") ? s(c, "ChatGroupId") : id());
        g.addProperty("GroupName", s(c, "CaseName"));
        g.addProperty("GroupNumber", String.valueOf(nextOther++));
        g.addProperty("GroupType", "D");
        g.addProperty("OrgId", s(c, "OrgId"));
        g.addProperty("CreatedTime", s(c, "SendTime"));
        JsonArray m = new JsonArray();
        new HashSet<>(members).forEach(m::add);
        g.add("Members", m);
        c.addProperty("ChatGroupId", s(g, "ChatGroupId"));
        groups.add(g);
        return g;
    }

    private JsonObject saveCase(AnbaoServer.Request r) {
        Map<String, String> q = r.q;
        if (q.get("CaseId") != null) {
            JsonObject c = find(cases, "CaseId", q.get("CaseId"));
            if (c == null) {
                return fail(404, "任务不存在");
            }
            for (String k : CASE_FIELDS) {
                if (q.get(k) != null) {
                    c.addProperty(k, q.get(k));
                }
            }
            return ok(groupRow(find(groups, "ChatGroupId", s(c, "ChatGroupId"))));
        }
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        List<String> members = new ArrayList<>();
        members.add(s(me, "UserId"));
        try {
            if (q.get("Users") != null) {
                for (JsonElement e : JsonParser.parseString(q.get("Users")).getAsJsonArray()) {
                    if (find(users, "UserId", s(e.getAsJsonObject(), "UserId")) != null) {
                        members.add(s(e.getAsJsonObject(), "UserId"));
                    }
                }
            }
        } catch (RuntimeException e) {
            return fail(400, "Users格式错误");
        }
        JsonObject c = new JsonObject();
        c.addProperty("CaseId", id());
        c.addProperty("CaseName", "");
        c.addProperty("Status", "下发");
        c.addProperty("OrgId", s(me, "OrgId"));
        for (String k : CASE_FIELDS) {
            if (q.get(k) != null) {
                c.addProperty(k, q.get(k));
            }
        }
        c.addProperty("SendTime", now());
        c.addProperty("SendName", s(me, "DisplayName"));
        c.addProperty("CreatedBy", s(me, "UserId"));
        JsonObject g = caseGroup(c, members);
        cases.add(c);
        for (JsonElement m : g.getAsJsonArray("Members")) {
            if (!m.getAsString().equals(s(me, "UserId"))) {
                publishCaseJoin(c, m.getAsString());
            }
        }
        return ok(groupRow(g));
    }

    /**
     * Tells a user of a case group that the user is now in it.
     */
    private void publishCaseJoin(JsonObject c, String userId) {
        JsonObject data = new JsonObject();
        copy(c, data, "ChatGroupId");
        copy(c, data, "CaseId");
        copy(c, data, "CaseName");
        JsonObject payload = new JsonObject();
        payload.addProperty("type", "case_join");
        payload.add("data", data);
        push.publish(MQTT_PREFIX + "/for/one/" + userId, payload.toString());
    }

    private JsonObject rate(Map<String, String> q) {
        JsonObject c = find(cases, "ChatGroupId", q.get("ChatGroupId"));
        if (c == null) {
            return fail(404, "任务不存在");
        }
        if (q.get("PF") == null) {
            return fail(400, "缺少评分");
        }
        c.addProperty("PF", q.get("PF"));
        if (q.get("BZ") != null) {
            c.addProperty("BZ", q.get("BZ"));
        }
        return ok(null);
    }

    private JsonObject saveGroup(AnbaoServer.Request r) {
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        if (r.q.get("GroupName") == null || r.q.get("GroupName").trim().isEmpty()) {
            return fail(400, "请输入组名称");
        }
        JsonObject g = new JsonObject();
        g.addProperty("ChatGroupId", id());
        g.addProperty("GroupName", r.q.get("GroupName"));
        g.addProperty("GroupNumber", String.valueOf(PTT.equals(r.q.get("GroupCategory")) ? nextNumber++ : nextOther++));
        g.addProperty("GroupType", r.q.getOrDefault("GroupType", "L"));
        if (r.q.get("GroupCategory") != null) {
            g.addProperty("GroupCategory", r.q.get("GroupCategory"));
        }
        g.addProperty("OrgId", r.q.getOrDefault("OrgId", s(me, "OrgId")));
        g.addProperty("CreatedTime", now());
        JsonArray m = new JsonArray();
        m.add(s(me, "UserId"));
        g.add("Members", m);
        groups.add(g);
        return ok(groupRow(g));
    }

    private JsonObject readMembers(Map<String, String> q) {
        JsonObject g = find(groups, "ChatGroupId", q.get("ChatGroupId"));
        if (g == null) {
            return fail(404, "群组不存在");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (String id : members(g)) {
            JsonObject u = find(users, "UserId", id);
            if (u != null) {
                rows.add(userView(u));
            }
        }
        return page(rows, q);
    }

    private JsonObject changeMembers(Map<String, String> q, boolean join) {
        JsonObject g = find(groups, "ChatGroupId", q.get("ChatGroupId"));
        if (g == null || q.get("Users") == null) {
            return fail(404, "群组不存在");
        }
        List<String> ids = members(g);
        JsonObject c = find(cases, "ChatGroupId", s(g, "ChatGroupId"));
        for (String id : q.get("Users").split(",")) {
            if (join && !ids.contains(id) && find(users, "UserId", id) != null) {
                ids.add(id);
                if (c != null) {
                    publishCaseJoin(c, id);
                }
            } else if (!join) {
                ids.remove(id);
            }
        }
        JsonArray m = new JsonArray();
        ids.forEach(m::add);
        g.add("Members", m);
        return ok(null);
    }

    /**
     * requestSpeak gives the talk right when it is free and answers its holder; releaseSpeak frees
     * it when the caller holds it. A change is published to the group's PTT topic.
     */
    private JsonObject speak(AnbaoServer.Request r, boolean take) {
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        JsonObject g = pttGroup(r.q.get("PttNumber"));
        if (g == null) {
            return fail(404, "对讲组不存在");
        }
        String gid = s(g, "ChatGroupId");
        String myId = s(me, "UserId");
        if (!take) {
            if (myId.equals(speakers.get(gid))) {
                speakers.remove(gid);
                publishSpeaker(g, null);
            }
            return ok(null);
        }
        if (!speakers.containsKey(gid)) {
            speakers.put(gid, myId);
            publishSpeaker(g, me);
        }
        JsonObject data = new JsonObject();
        data.add("Speaker", userView(find(users, "UserId", speakers.get(gid))));
        return ok(data);
    }

    private void publishSpeaker(JsonObject g, JsonObject speaker) {
        if (g == null) {
            return;
        }
        JsonObject inner = new JsonObject();
        inner.add("Speaker", speaker == null ? JsonNull.INSTANCE : userView(speaker));
        JsonObject payload = new JsonObject();
        payload.add("speaker", inner);
        push.publish(MQTT_PREFIX + "/Inercom/Speak/PttNumber/" + s(g, "GroupNumber"), payload.toString());
    }

    private JsonObject pttGroup(String number) {
        JsonObject g = find(groups, "GroupNumber", number);
        return g != null ? g : find(groups, "ChatGroupId", number);
    }

    /**
     * Per group number, the phone numbers of the members who called in and are still logged in.
     */
    private JsonObject readOnline(Map<String, String> q) {
        if (q.get("Numbers") == null) {
            return fail(400, "缺少Numbers");
        }
        JsonArray data = new JsonArray();
        for (String n : q.get("Numbers").split(",")) {
            JsonObject g = pttGroup(n);
            JsonArray phones = new JsonArray();
            if (g != null) {
                for (String id : joined.getOrDefault(s(g, "ChatGroupId"), new HashSet<>())) {
                    if (online(id)) {
                        phones.add(s(find(users, "UserId", id), "PhoneNumber"));
                    }
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("GroupNumber", n);
            entry.add("number", phones);
            data.add(entry);
        }
        return ok(data);
    }

    private JsonObject callIn(AnbaoServer.Request r) {
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        JsonObject g = find(groups, "ChatGroupId", r.q.get("ChatGroupId"));
        if (g == null) {
            return fail(404, "群组不存在");
        }
        joined.computeIfAbsent(s(g, "ChatGroupId"), k -> new HashSet<>()).add(s(me, "UserId"));
        return ok(null);
    }

    // ---- messages and live streams ----

    private JsonObject message(JsonObject me, String msgType, String topic, String contentType) {
        JsonObject v = userView(me);
        JsonObject m = new JsonObject();
        put(m, "MessageId", id());
        put(m, "MsgType", msgType);
        put(m, "ContentType", contentType);
        put(m, "TopicId", topic);
        put(m, "CreatedTime", now());
        put(m, "SenderId", s(v, "UserId"));
        put(m, "SenderName", s(v, "DisplayName"));
        put(m, "RealName", s(v, "DisplayName"));
        put(m, "SenderPhone", s(v, "PhoneNumber"));
        put(m, "SenderTitle", s(v, "Title"));
        put(m, "SenderOrg", s(v, "OrgName"));
        put(m, "SenderIcon", s(v, "Icon"));
        for (String k : new String[]{"AccountType", "OrgId", "OrgName", "OrgCode", "OrgTree"}) {
            copy(v, m, k);
        }
        return m;
    }

    /**
     * The content type comes from the file part's name, else from a location, else from the text.
     */
    private JsonObject saveMessage(AnbaoServer.Request r) {
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        Map<String, String> q = r.q;
        String topic = q.get("TopicId");
        boolean personal = "U".equals(q.get("MsgType"));
        if (topic == null || (personal ? find(users, "UserId", topic) : find(groups, "ChatGroupId", topic)) == null) {
            return fail(404, personal ? "用户不存在" : "群组不存在");
        }
        JsonObject m = message(me, personal ? "U" : "G", topic, null);
        AnbaoServer.Part part = part(r);
        if (q.get("MsgContent") != null) {
            m.addProperty("MsgContent", q.get("MsgContent"));
        }
        if (part != null) {
            String path = store(part);
            String type = contentType(part.filename);
            m.addProperty("ContentType", type);
            m.addProperty("OriginFileName", part.filename);
            m.addProperty("EncodedFileName", path.substring(path.lastIndexOf('/') + 1));
            m.addProperty("FileUrl", path);
            m.addProperty("ExtensionName", ext(part.filename));
            m.addProperty("FileSize", String.valueOf(part.data.length));
            if ("PIC".equals(type)) {
                m.addProperty("ThumbnailUrl", path);
            } else if ("AUDIO".equals(type) || "VIDEO".equals(type)) {
                m.addProperty("Duartion", duration(part.data));
            }
        } else if (q.get("BaiduLat") != null || q.get("SenderAddress") != null) {
            m.addProperty("ContentType", "GPS");
            m.addProperty("SenderAddress", q.getOrDefault("SenderAddress", ""));
            m.addProperty("BaiduLat", q.getOrDefault("BaiduLat", ""));
            m.addProperty("BaiduLng", q.getOrDefault("BaiduLng", ""));
        } else if (q.get("MsgContent") != null) {
            m.addProperty("ContentType", "TEXT");
        } else {
            return fail(400, "消息内容为空");
        }
        messages.add(m);
        JsonObject payload = m.deepCopy();
        payload.addProperty("CreatedBy", s(me, "UserName"));
        put(payload, "Title", s(me, "Title"));
        if (personal) {
            JsonArray list = new JsonArray();
            list.add(payload);
            JsonObject wrap = new JsonObject();
            wrap.addProperty("type", "message");
            wrap.addProperty("data", list.toString());
            push.publish(MQTT_PREFIX + "/for/one/" + topic, wrap.toString());
        } else {
            push.publish(MQTT_PREFIX + "/for/any/mes/" + topic, payload.toString());
        }
        JsonArray data = new JsonArray();
        data.add(m);
        return ok(data);
    }

    /**
     * Newest first. MsgType U: the conversation between the caller and TopicId; G: the group
     * TopicId; anything else: every message on TopicId. Without TopicId (e.g. ContentType=LIVE):
     * the caller's personal messages and those of the caller's groups.
     */
    private JsonObject readMessages(AnbaoServer.Request r) {
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        Map<String, String> q = r.q;
        String myId = s(me, "UserId");
        String topic = q.get("TopicId");
        String type = q.get("MsgType");
        if (topic != null) {
            readUpTo.put(myId + "/" + topic, messages.size());
        }
        List<JsonObject> rows = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject m = messages.get(i);
            boolean personal = "U".equals(s(m, "MsgType"));
            String other = myId.equals(s(m, "SenderId")) ? s(m, "TopicId") : s(m, "SenderId");
            boolean pass = personal ? myId.equals(s(m, "SenderId")) || myId.equals(s(m, "TopicId"))
                    : topic != null || s(m, "TopicId") == null || members(find(groups, "ChatGroupId", s(m, "TopicId"))).contains(myId);
            pass &= matches(m, "ContentType", q.get("ContentType"));
            pass &= !("U".equals(type) || "G".equals(type)) || type.equals(s(m, "MsgType"));
            pass &= topic == null || topic.equals(personal ? other : s(m, "TopicId"));
            if (pass) {
                rows.add(m.deepCopy());
            }
        }
        return page(rows, q);
    }

    /**
     * Records a live stream of the caller as a LIVE message of the chosen group and announces it to
     * the group. The stream itself is not served here.
     */
    private JsonObject sendRtmp(AnbaoServer.Request r) {
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        String gid = r.q.get("groupId");
        JsonObject g = find(groups, "ChatGroupId", gid);
        JsonObject c = find(cases, "ChatGroupId", gid);
        JsonObject m = message(me, "G", g == null ? null : gid, "LIVE");
        m.addProperty("Name", c != null ? s(c, "CaseName") : g != null ? s(g, "GroupName") : s(me, "DisplayName") + "的直播");
        m.addProperty("MsgContent", "发布了新的视频直播");
        m.addProperty("HlsUrl", "/zhihuianbao/" + s(me, "UserName") + ".m3u8");
        messages.add(m);
        if (g != null) {
            JsonObject payload = new JsonObject();
            payload.addProperty("CreatedBy", s(me, "UserName"));
            payload.addProperty("UserName", s(me, "UserName"));
            for (String k : new String[]{"CreatedTime", "TopicId", "SenderName", "SenderPhone", "SenderIcon", "SenderOrg"}) {
                copy(m, payload, k);
            }
            payload.addProperty("FileUrl", s(m, "HlsUrl"));
            push.publish(MQTT_PREFIX + "/for/any/newlive/forGroup/" + gid, payload.toString());
        }
        return ok(m.deepCopy());
    }

    // ---- reports: photos, alarms, GPS, check-ins, logs ----

    private JsonObject savePhoto(AnbaoServer.Request r) {
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        if (r.parts.isEmpty()) {
            return fail(400, "请添加语音或图片或视频");
        }
        JsonArray attachments = new JsonArray();
        for (AnbaoServer.Part part : r.parts) {
            String path = store(part);
            String type = contentType(part.filename);
            JsonObject a = new JsonObject();
            a.addProperty("FileType", type.equals("PIC") || type.equals("AUDIO") || type.equals("VIDEO") ? type : "FILE");
            a.addProperty("OriginFileName", part.filename);
            a.addProperty("EncodedFileName", path.substring(path.lastIndexOf('/') + 1));
            a.addProperty("FileUrl", path);
            a.addProperty("ThumbnailUrl", type.equals("PIC") ? path : "");
            a.addProperty("FileSize", String.valueOf(part.data.length));
            attachments.add(a);
        }
        JsonObject p = report(me, "TranId", r.q);
        put(p, "Remark", r.q.get("Remark"));
        p.addProperty("Attachments", attachments.toString());
        photos.add(p);
        String tree = str(p, "OrgTree").replaceAll("(.{8})", "$1/");
        push.publish(MQTT_PREFIX + "/PhotoTran/" + tree.substring(0, Math.max(0, tree.length() - 1)), p.toString());
        return ok(new JsonPrimitive(s(p, "TranId")));
    }

    /**
     * One-key alarm: a notice from the caller, published to the caller's organisation and every
     * organisation above it.
     */
    private JsonObject alarm(AnbaoServer.Request r) {
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        JsonObject n = report(me, "NoticeId", r.q);
        n.addProperty("Type", "一键报警");
        n.addProperty("Content", s(me, "DisplayName") + "发起一键报警");
        n.addProperty("IsAll", "0");
        n.addProperty("Attachments", "[]");
        notices.add(n);
        for (JsonObject o : orgs) {
            if (str(n, "OrgTree").startsWith(str(o, "OrgTree"))) {
                push.publish(MQTT_PREFIX + "/for/any/notice/" + s(o, "OrgId"), n.toString());
            }
        }
        return ok(n.deepCopy());
    }

    private JsonObject report(JsonObject me, String idKey, Map<String, String> q) {
        JsonObject v = userView(me);
        JsonObject p = new JsonObject();
        put(p, idKey, id());
        put(p, "SenderId", s(v, "UserId"));
        put(p, "RecordState", "1");
        put(p, "CreatedBy", s(v, "UserName"));
        put(p, "UpdatedBy", s(v, "UserName"));
        put(p, "CreatedTime", now());
        put(p, "UpdatedTime", s(p, "CreatedTime"));
        put(p, "Address", q.get("Address"));
        put(p, "BaiduLat", q.get("BaiduLat"));
        put(p, "BaiduLng", q.get("BaiduLng"));
        put(p, "Gis_X", q.get("BaiduLng"));
        put(p, "Gis_Y", q.get("BaiduLat"));
        for (String k : new String[]{"DisplayName", "OrgName", "OrgTree"}) {
            copy(v, p, k);
        }
        return p;
    }

    /**
     * Photo reports or notices from the caller's organisation and those below it, newest first.
     */
    private JsonObject readInOrg(AnbaoServer.Request r, List<JsonObject> list) {
        JsonObject me = me(r);
        if (me == null) {
            return notLoggedIn();
        }
        String tree = tree(s(me, "OrgId"));
        List<JsonObject> rows = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (str(list.get(i), "OrgTree").startsWith(tree)) {
                rows.add(list.get(i).deepCopy());
            }
        }
        return page(rows, r.q);
    }

    /**
     * Stores the points for the user who last logged in with the sending device (else the caller)
     * and keeps the last one as the user's position.
     */
    private JsonObject saveGps(AnbaoServer.Request r) {
        JsonObject body;
        try {
            body = JsonParser.parseString(r.json).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail(400, "数据格式错误");
        }
        JsonObject u = find(users, "DeviceUID", s(body, "DeviceUID"));
        if (u == null) {
            u = me(r);
        }
        if (u == null) {
            return fail(404, "设备未登记");
        }
        JsonArray points = body.has("data") ? body.getAsJsonArray("data") : new JsonArray();
        for (JsonElement e : points) {
            JsonObject p = e.getAsJsonObject();
            if (s(p, "lat") == null || s(p, "lon") == null) {
                continue;
            }
            JsonObject point = new JsonObject();
            point.addProperty("UserId", s(u, "UserId"));
            point.addProperty("DeviceUID", s(body, "DeviceUID"));
            point.addProperty("EventTime", s(p, "EventTime") == null ? now() : s(p, "EventTime"));
            point.addProperty("lat", s(p, "lat"));
            point.addProperty("lon", s(p, "lon"));
            gps.add(point);
            u.addProperty("BaiduLat", s(p, "lat"));
            u.addProperty("BaiduLng", s(p, "lon"));
        }
        return ok(new JsonPrimitive(points.size()));
    }

    private JsonObject readGps(Map<String, String> q) {
        String start = q.get("StartTime");
        String end = q.get("EndTime");
        if (start == null || end == null) {
            return fail(400, "缺少StartTime或EndTime");
        }
        JsonObject g = q.get("ChatGroupId") == null ? null : find(groups, "ChatGroupId", q.get("ChatGroupId"));
        JsonArray msg = new JsonArray();
        for (JsonObject p : gps) {
            String time = str(p, "EventTime");
            JsonObject u = find(users, "UserId", s(p, "UserId"));
            double[] at = point(s(p, "lat"), s(p, "lon"));
            if (time.compareTo(start) < 0 || time.compareTo(end) > 0 || !matches(p, "DeviceUID", q.get("DeviceUID"))
                    || (q.get("ChatGroupId") != null && !members(g).contains(s(p, "UserId"))) || u == null || at == null) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("BaiduLat", at[0]);
            row.addProperty("BaiduLng", at[1]);
            row.addProperty("EventTime", time);
            for (String k : new String[]{"UserName", "DisplayName", "AccountType"}) {
                copy(u, row, k);
            }
            msg.add(row);
        }
        JsonObject answer = ok(null);
        answer.add("msg", msg);
        return answer;
    }

    /**
     * The user's check points of the day, made from the user's seeded plan the first time the
     * day is asked for.
     */
    private JsonObject today(Map<String, String> q) {
        String userId = q.get("UserId");
        if (find(users, "UserId", userId) == null) {
            return fail(404, "用户不存在");
        }
        String day = q.getOrDefault("Day", now().substring(0, 10));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : checks) {
            if (userId.equals(s(c, "UserId")) && day.equals(s(c, "Day"))) {
                rows.add(c.deepCopy());
            }
        }
        if (rows.isEmpty()) {
            for (JsonObject plan : filter(plans, "UserId", userId)) {
                JsonObject c = new JsonObject();
                c.addProperty("CheckId", id());
                c.addProperty("UserId", userId);
                c.addProperty("Day", day);
                c.addProperty("Type", plan.has("Type") ? s(plan, "Type") : "D");
                c.addProperty("Status", "W");
                c.addProperty("FCheckTime", day + " " + s(plan, "Time"));
                for (String k : new String[]{"CheckType", "FBaiduLat", "FBaiduLng", "FRadius"}) {
                    copy(plan, c, k);
                }
                checks.add(c);
                rows.add(c.deepCopy());
            }
        }
        rows.sort(Comparator.comparing(c -> str(c, "FCheckTime")));
        return page(rows, q);
    }

    /**
     * Check-in: Y when the position is inside the point's radius, N otherwise.
     */
    private JsonObject check(Map<String, String> q) {
        JsonObject c = find(checks, "CheckId", q.get("CheckId"));
        if (c == null) {
            return fail(404, "打卡点不存在");
        }
        if (!"W".equals(s(c, "Status"))) {
            return fail(400, "该打卡点已打卡");
        }
        c.addProperty("CheckTime", now());
        for (String k : new String[]{"BaiduLat", "BaiduLng", "Address", "FileUrl"}) {
            put(c, k, q.get(k));
        }
        double[] at = point(q.get("BaiduLat"), q.get("BaiduLng"));
        double[] target = point(s(c, "FBaiduLat"), s(c, "FBaiduLng"));
        c.addProperty("Status", at != null && target != null && meters(at, target) <= dbl(s(c, "FRadius"), 0) ? "Y" : "N");
        push.publish(MQTT_PREFIX + "/Frequency/" + s(c, "UserId"), c.toString());
        return ok(c.deepCopy());
    }

    private JsonObject saveLog(AnbaoServer.Request r) {
        JsonObject log = new JsonObject();
        r.q.forEach(log::addProperty);
        log.addProperty("ReceivedTime", now());
        logs.add(log);
        System.out.println("AppLog " + log);
        return ok(null);
    }

    /**
     * A release as the server's console publishes it: the version code, its notes and the APK, which
     * getLastVersion then offers at FileUri.
     */
    private JsonObject publishVersion(AnbaoServer.Request r) {
        if (part(r) == null || num(r.q.get("AppVersion"), -1) < 0) {
            return fail(400, "缺少版本号或安装包");
        }
        appInfo = new JsonObject();
        appInfo.addProperty("AppVersion", r.q.get("AppVersion"));
        appInfo.addProperty("ReleaseNotes", r.q.getOrDefault("ReleaseNotes", ""));
        appInfo.addProperty("FileUri", store(part(r)));
        return ok(appInfo.deepCopy());
    }

    // ---- news, codes, cameras ----

    private JsonObject readNews(Map<String, String> q) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject n : news) {
            String gw = s(n, "GW");
            if (matches(n, "NewsId", q.get("NewsId")) && matches(n, "Type", q.get("Type"))
                    && (q.get("GW") == null || gw == null || gw.equals(q.get("GW")))) {
                JsonObject row = n.deepCopy();
                row.addProperty("TypeName", codeText(s(n, "Type")));
                row.addProperty("OrgName", str(find(orgs, "OrgId", s(n, "OrgId")), "OrgName"));
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing((JsonObject n) -> str(n, "Time")).reversed());
        return page(rows, q);
    }

    private JsonObject readDomains(Map<String, String> q) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject d : domains) {
            if (q.get("name") == null || str(d, "Name").contains(q.get("name"))) {
                rows.add(d.deepCopy());
            }
        }
        return msgStyle(page(rows, q));
    }

    /**
     * Children of parent_unifield_code, or the cameras within distance metres of a centre.
     */
    private JsonObject readCatalog(Map<String, String> q) {
        double[] center = point(q.get("centerLat"), q.get("centerLon"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : catalog) {
            double[] at = point(s(c, "Latitude"), s(c, "Longitude"));
            if (center != null ? !"0".equals(s(c, "Type")) && at != null && meters(center, at) <= dbl(q.get("distance"), Double.MAX_VALUE)
                    : Objects.equals(q.get("parent_unifield_code"), s(c, "Parent"))) {
                rows.add(c.deepCopy());
            }
        }
        return msgStyle(page(rows, q));
    }

    // ---- files ----

    private static AnbaoServer.Part part(AnbaoServer.Request r) {
        for (AnbaoServer.Part p : r.parts) {
            if ("common".equals(p.name)) {
                return p;
            }
        }
        return r.parts.isEmpty() ? null : r.parts.get(0);
    }

    private String store(AnbaoServer.Part part) {
        String ext = ext(part.filename);
        String path = "/upload/" + id() + (ext.isEmpty() ? "" : "." + ext);
        String type = java.net.URLConnection.guessContentTypeFromName(path);
        if ("amr".equals(ext)) {
            type = "audio/amr";
        }
        files.put(path, new StoredFile(type == null ? "application/octet-stream" : type, part.data));
        return path;
    }

    private static String ext(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private static String contentType(String filename) {
        switch (ext(filename)) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return "PIC";
            case "amr": case "mp3": case "wav": case "aac": case "m4a": case "ogg":
                return "AUDIO";
            case "mp4": case "3gp": case "mov": case "avi": case "mkv":
                return "VIDEO";
            case "doc": case "docx":
                return "WORD";
            case "ppt": case "pptx":
                return "PPT";
            case "xls": case "xlsx":
                return "EXCEL";
            case "txt":
                return "TXT";
            case "pdf":
                return "PDF";
            case "zip": case "rar": case "7z":
                return "ZIP";
            default:
                return "FILE";
        }
    }

    /**
     * "HH:mm:ss" of an AMR-NB recording (20 ms frames) or of an MP4/3GP file (its mvhd box);
     * "00:00:00" for anything else.
     */
    private static String duration(byte[] b) {
        long ms = 0;
        byte[] amr = "#!AMR\n".getBytes();
        if (b.length >= amr.length && Arrays.equals(Arrays.copyOf(b, amr.length), amr)) {
            int[] size = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};
            for (int i = amr.length; i < b.length; i += 1 + size[(b[i] >> 3) & 0x0F]) {
                ms += 20;
            }
        } else {
            int i = AnbaoServer.Request.indexOf(b, "mvhd".getBytes(), 0);
            int v = i < 0 || i + 4 >= b.length ? 0 : b[i + 4];
            int o = i + 8 + (v == 1 ? 16 : 8);
            if (i >= 0 && o + (v == 1 ? 12 : 8) <= b.length) {
                long scale = uint(b, o, 4);
                long length = uint(b, o + 4, v == 1 ? 8 : 4);
                ms = scale > 0 ? length * 1000 / scale : 0;
            }
        }
        long s = (ms + 500) / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static long uint(byte[] b, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[at + i] & 0xFF);
        }
        return v;
    }

    // ---- small helpers ----

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (seed.has(key)) {
            seed.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject().deepCopy()));
        }
        return out;
    }

    private static List<JsonObject> filter(List<JsonObject> list, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (matches(o, key, value)) {
                out.add(o.deepCopy());
            }
        }
        return out;
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (value != null && value.equals(s(o, key))) {
                return o;
            }
        }
        return null;
    }

    /** True when value is null (no filter) or equals the field. */
    private static boolean matches(JsonObject o, String key, String value) {
        return value == null || value.equals(s(o, key));
    }

    private static List<String> members(JsonObject g) {
        List<String> ids = new ArrayList<>();
        if (g != null && g.has("Members")) {
            g.getAsJsonArray("Members").forEach(e -> ids.add(e.getAsString()));
        }
        return ids;
    }

    private String tree(String orgId) {
        return str(find(orgs, "OrgId", orgId), "OrgTree");
    }

    private String codeText(String codeId) {
        return str(find(codes, "CodeId", codeId), "ItemText");
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Like s, but "" for a missing value. */
    private static String str(JsonObject o, String key) {
        String v = s(o, key);
        return v == null ? "" : v;
    }

    private static void put(JsonObject o, String key, String value) {
        if (value != null) {
            o.addProperty(key, value);
        }
    }

    private static void copy(JsonObject from, JsonObject to, String key) {
        if (from.has(key) && !from.get(key).isJsonNull()) {
            to.add(key, from.get(key));
        }
    }

    private static int num(String v, int fallback) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double dbl(String v, double fallback) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double[] point(String lat, String lng) {
        double a = dbl(lat, Double.NaN);
        double b = dbl(lng, Double.NaN);
        return Double.isNaN(a) || Double.isNaN(b) ? null : new double[]{a, b};
    }

    private static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("message", "成功");
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private static JsonObject fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject notLoggedIn() {
        return fail(401, "未登录或登录已失效");
    }

    /** The catalog calls carry their text in "msg". */
    private static JsonObject msgStyle(JsonObject o) {
        o.add("msg", o.remove("message"));
        return o;
    }

    private static JsonObject page(List<JsonObject> rows, Map<String, String> q) {
        int size = num(q.get("pageSize"), 0);
        int from = size > 0 ? (Math.max(num(q.get("pageIndex"), 1), 1) - 1) * size : 0;
        JsonArray out = new JsonArray();
        for (int i = from; i < rows.size() && (size <= 0 || i < from + size); i++) {
            out.add(rows.get(i));
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", rows.size());
        data.add("rows", out);
        return ok(data);
    }
}
