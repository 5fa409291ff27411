// Stands in for the app's own API server: the data it holds (seeded from seed.json) and its routes.
// Every answer is computed from that data and the request; README.md lists the routes' shapes.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
class Api {
    static final String HASH = "d3bb0f0d5c996d3f27a53dddc90be2db";

    /** An answer: the HTTP status (also the body's "status") and the body's "result". */
    static final class Reply {
        final int status;
        final Object result;
        Reply(int status, Object result) { this.status = status; this.result = result; }
    }

    private final StubServer server;
    private final JSONObject seed;
    private final JSONObject statuses;
    private final List<JSONObject> users, tours, shipments, addresses, messages;
    private final List<JSONObject> devices = new ArrayList<>(), locations = new ArrayList<>(), logs = new ArrayList<>(),
            images = new ArrayList<>(), shipping = new ArrayList<>(), statusPayloads = new ArrayList<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();

    Api(StubServer server, JSONObject seed) {
        this.server = server;
        this.seed = seed;
        statuses = (JSONObject) seed.get("statuses");
        users = list("users");
        tours = list("tours");
        shipments = list("shipments");
        addresses = list("addresses");
        messages = list("messages");
    }

    @SuppressWarnings("unchecked")
    private List<JSONObject> list(String key) { return new ArrayList<>((JSONArray) seed.get(key)); }

    /** The member id of a Socket.IO authenticate payload ({"token": ...} as object or text), or null. */
    synchronized Long memberForToken(Object payload) {
        Object parsed = JSONValue.parse(String.valueOf(payload));
        Object token = parsed instanceof JSONObject ? ((JSONObject) parsed).get("token") : payload;
        JSONObject user = tokens.get(String.valueOf(token));
        return user == null ? null : num(user.get("id"));
    }

    synchronized Reply handle(String method, List<String> path, Map<String, Object> p, String authorization) {
        if (path.size() == 2 && path.get(0).equals(HASH) && path.get(1).equals("PING")) return ok("PONG");
        if (path.size() == 2 && path.get(0).equals(HASH) && path.get(1).equals("AUTH")) return auth(authorization);
        if (path.size() < 3 || !path.get(0).equals("TOKEN")) return new Reply(404, "unknown route " + path);
        JSONObject user = tokens.get(path.get(1));
        if (user == null) return new Reply(401, "unknown token");
        List<String> r = path.subList(2, path.size());
        String route = String.join("/", r);
        switch (r.get(0)) {
            case "DEVICE": return method.equals("GET") ? device(user) : stored(devices, user, p);
            case "CLIENTDB": return ok(obj("db", seed.get("clientdb")));
            case "JOBS": return r.size() == 1 ? jobs(user) : job(r.get(1), user, p);
            case "ADDRESSES": return ok(obj("addresses", arr(addresses)));
            case "ADDRESS": return customer(r);
            case "LOGOUT": tokens.remove(path.get(1)); return ok(obj("logout", true));
            case "LOCATION": return stored(locations, user, p);
            case "LOG": return stored(logs, user, p);
            case "SOCKET": return ok(obj("member_id", user.get("id")));
            case "SHIPMENTS": return shipmentsRoute(r, user);
            case "SHIPMENT": return shipment(route, user, p);
            case "AISHIPMENT": case "AIPROGRESS": case "AIPIECES": case "AISHIPMENTERROR": return status(user, p);
            case "TOUR": return tour(method, route, user, p);
            case "COWORKERS": return coworkers(user);
            case "DIALOG": return dialog(user, num(r.get(1)));
            case "MESSAGES": return read(user, num(p.get("from_member_id")));
            case "MESSAGE": return message(user, p);
            case "TRACK": return track(r.size() > 1 ? r.get(1) : "");
            case "GRID": return grid(user, p);
            case "SHIPPING": return shipping(user, p);
            default: return new Reply(404, "unknown route " + route);
        }
    }

    // log-in, device config, jobs

    private Reply auth(String authorization) {
        String[] cred = {"", ""};
        if (authorization != null && authorization.startsWith("Basic ")) {
            cred = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        }
        for (JSONObject u : users) {
            if (u.get("email").equals(cred[0]) && cred.length == 2 && u.get("password").equals(cred[1])) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u);
                JSONObject user = new JSONObject();
                for (String k : new String[]{"id", "tc_logisticcompany_id", "companyColor", "firstname", "lastname", "companyname"}) user.put(k, u.get(k));
                return ok(obj("token", token, "datetime", now(), "user", user, "tour", toursOf(u)));
            }
        }
        return new Reply(401, "wrong email or password");
    }

    private Reply device(JSONObject user) {
        JSONArray mine = toursOf(user);
        return ok(obj("language", seed.get("language"), "settings", seed.get("settings"), "menu", seed.get("menu"),
                "shipmentvars", seed.get("shipmentvars"), "chargingtypes", seed.get("chargingtypes"),
                "tour", mine.isEmpty() ? null : mine.get(0), "phonebook", seed.get("phonebook"), "datetime", now()));
    }

    private Reply jobs(JSONObject user) {
        JSONArray rows = new JSONArray(), barcodes = new JSONArray();
        for (JSONObject s : shipments) {
            if (num(s.get("responsible_member_id")) != num(user.get("id"))) continue;
            rows.add(row(s));
            barcodes.addAll(barcodeRows(s));
        }
        return ok(obj("shipments", rows, "barcodes", barcodes));
    }

    /** JOBS/ASSIGN, JOBS/READ, JOBS/REJECT with {"shipment": {...}, "client_datetime": ...}. */
    private Reply job(String action, JSONObject user, Map<String, Object> p) {
        Object sent = p.get("shipment") instanceof String ? JSONValue.parse((String) p.get("shipment")) : p.get("shipment");
        JSONObject s = sent instanceof JSONObject ? byId(((JSONObject) sent).get("id") != null ? ((JSONObject) sent).get("id") : ((JSONObject) sent).get("shipment_id")) : null;
        if (s == null) return new Reply(404, "unknown shipment");
        switch (action) {
            case "ASSIGN":
                s.put("accepted", 1L);
                s.put("responsible_member_id", user.get("id"));
                if (num(s.get("status_id")) == 22) setStatus(s, 1, user, null);
                break;
            case "READ": s.put("read_datetime", now()); break;
            case "REJECT":
                s.put("accepted", -1L);
                s.put("responsible_member_id", 0L);
                break;
            default: return new Reply(404, "unknown route JOBS/" + action);
        }
        return ok(obj("shipment", row(s)));
    }

    private JSONArray toursOf(JSONObject user) {
        JSONArray mine = new JSONArray();
        for (JSONObject t : tours) if (num(t.get("member_id")) == num(user.get("id"))) mine.add(obj("id", t.get("id"), "label", t.get("label")));
        return mine;
    }

    private Reply tour(String method, String route, JSONObject user, Map<String, Object> p) {
        if (route.equals("TOUR/CURRENT")) {
            JSONArray all = new JSONArray();
            for (JSONObject t : tours) {
                JSONObject driver = userById(num(t.get("member_id")));
                all.add(obj("id", t.get("id"), "label", t.get("label"), "member_id", t.get("member_id"), "update_datetime", t.get("update_datetime"),
                        "firstname", driver == null ? "" : driver.get("firstname"), "lastname", driver == null ? "" : driver.get("lastname")));
            }
            return ok(obj("tour", all));
        }
        if (!route.equals("TOUR/REL")) return new Reply(404, "unknown route " + route);
        if (method.equals("PUT")) {
            JSONObject chosen = null;
            for (JSONObject t : tours) if (String.valueOf(t.get("id")).equals(String.valueOf(p.get("id")))) chosen = t;
            if (chosen == null) return new Reply(404, "unknown tour " + p.get("id"));
            // a driver drives one tour: the tours held so far are released
            for (JSONObject t : tours) if (num(t.get("member_id")) == num(user.get("id"))) t.put("member_id", 0L);
            chosen.put("member_id", user.get("id"));
            chosen.put("update_datetime", now());
        }
        return ok(obj("tour", toursOf(user)));
    }

    // shipments

    /** A shipment as the app's shipments table holds it: every CLIENTDB column, plus annotations. */
    private JSONObject row(JSONObject s) {
        JSONObject row = new JSONObject();
        for (Object c : (JSONArray) ((JSONObject) seed.get("clientdb")).get("shipment")) {
            String field = (String) ((JSONObject) c).get("Field"), type = (String) ((JSONObject) c).get("Type");
            Object v = s.get(field);
            row.put(field, v != null ? v : type.startsWith("datetime") ? "0000-00-00 00:00:00" : type.startsWith("date") ? "0000-00-00"
                    : type.matches("(tiny|big)?int.*|decimal.*") ? 0L : "");
        }
        JSONArray barcodes = (JSONArray) s.get("barcodes");
        row.put("shipment_id", s.get("id"));
        row.put("barcode_label", barcodes.isEmpty() ? "" : barcodes.get(0));
        row.put("needed", barcodes.toJSONString());
        row.put("shipment_count", (long) barcodes.size());
        // the app reads "" as no annotations (an empty array is malformed to Shipment)
        row.put("annotations", s.get("annotations") == null || ((JSONArray) s.get("annotations")).isEmpty() ? "" : JSONValue.toJSONString(s.get("annotations")));
        return row;
    }

    private JSONArray barcodeRows(JSONObject s) {
        JSONArray rows = new JSONArray();
        JSONArray barcodes = (JSONArray) s.get("barcodes");
        for (int i = 0; i < barcodes.size(); i++) {
            rows.add(obj("id", num(s.get("id")) * 100 + i + 1, "shipment_id", s.get("id"), "barcode_label", barcodes.get(i), "trackcode", s.get("trackcode"),
                    "status_id", s.get("status_id"), "current_status_id", s.get("current_status_id"), "group_reference", s.get("group_reference")));
        }
        return rows;
    }

    private JSONObject byId(Object id) {
        for (JSONObject s : shipments) if (id != null && num(s.get("id")) == num(id)) return s;
        return null;
    }

    /** Shipments one of whose barcodes or whose track code is the code. */
    private List<JSONObject> byCode(String code) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject s : shipments) {
            if (((JSONArray) s.get("barcodes")).contains(code) || code.equals(s.get("trackcode"))) found.add(s);
        }
        return found;
    }

    /** SHIPMENTS/BARCODES|TRACKCODES/<codes>[/PROGRESS/<status>] and the statistics routes. */
    private Reply shipmentsRoute(List<String> r, JSONObject user) {
        String kind = r.size() > 1 ? r.get(1) : "";
        if (kind.equals("BARCODES") || kind.equals("TRACKCODES")) {
            Set<JSONObject> found = new LinkedHashSet<>();
            for (String code : (r.size() > 2 ? r.get(2) : "").split(",")) found.addAll(byCode(code.trim()));
            JSONArray rows = new JSONArray();
            for (JSONObject s : found) rows.add(row(s));
            return ok(obj("shipments", rows));
        }
        // COUNTSTATUS/FROM/<from>/TILL/<till> and TRACEDETAILS/WITHUSERSTATUS/<status>/FROM/<from>/TILL/<till>
        int f = r.indexOf("FROM"), t = r.indexOf("TILL");
        String from = f > 0 && f + 1 < r.size() ? r.get(f + 1) : "", till = t > 0 && t + 1 < r.size() ? r.get(t + 1) : "9999";
        boolean details = kind.equals("TRACEDETAILS") && r.size() > 3;
        if (!details && !kind.equals("COUNTSTATUS")) return new Reply(404, "unknown route " + String.join("/", r));
        long wanted = details ? num(r.get(3)) : -1;
        Map<Long, Long> counts = new TreeMap<>();
        JSONArray rows = new JSONArray();
        for (JSONObject s : shipments) {
            boolean hit = false;
            for (Object o : (JSONArray) s.get("progress")) {
                JSONObject e = (JSONObject) o;
                String at = (String) e.get("datetime");
                if (num(e.get("member_id")) != num(user.get("id")) || at.compareTo(from) < 0 || at.compareTo(till) > 0) continue;
                counts.merge(num(e.get("status_id")), 1L, Long::sum);
                hit |= num(e.get("status_id")) == wanted;
            }
            if (hit) rows.add(row(s));
        }
        if (details) return ok(obj("shipments", rows));
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, Long> c : counts.entrySet()) list.add(obj("status_id", c.getKey(), "translation", label(c.getKey()), "counter", c.getValue()));
        return ok(obj("shipments", list));
    }

    /** PUT SHIPMENT (form fields of a shipment, found by id) and POST SHIPMENT/UNKNOWN (a new shipment). */
    private Reply shipment(String route, JSONObject user, Map<String, Object> p) {
        JSONObject s;
        if (route.equals("SHIPMENT/UNKNOWN")) {
            long id = 5001;
            for (JSONObject o : shipments) id = Math.max(id, num(o.get("id")) + 1);
            s = obj("id", id, "trackcode", String.format("TCS%012d", 100000 + id), "group_reference", "G-" + id, "status_id", 0L,
                    "current_status_id", 0L, "accepted", 1L, "responsible_member_id", user.get("id"), "logisticcompany_id",
                    user.get("tc_logisticcompany_id"), "isPickedUp", "0", "isDirect", "0", "barcodes", new JSONArray(), "progress", new JSONArray());
            shipments.add(s);
        } else if (route.equals("SHIPMENT")) {
            s = byId(p.get("id") != null && !"".equals(p.get("id")) ? p.get("id") : p.get("shipment_id"));
            if (s == null) return new Reply(404, "unknown shipment");
        } else {
            return new Reply(404, "unknown route " + route);
        }
        for (Map.Entry<String, Object> e : p.entrySet()) {
            String k = e.getKey();
            if (k.equals("barcode_label")) {
                JSONArray barcodes = (JSONArray) s.get("barcodes");
                if (!String.valueOf(e.getValue()).isEmpty() && !barcodes.contains(e.getValue())) barcodes.add(e.getValue());
            } else if (!k.matches("id|shipment_id|needed|annotations|status_id|current_status_id|barcodes|progress")) {
                s.put(k, e.getValue());
            }
        }
        s.put("update_datetime", now());
        return ok(obj("shipment", row(s)));
    }

    /** ADDRESS/EXTCUSTOMERID/<id>: the customer's addresses, or an empty result. */
    private Reply customer(List<String> r) {
        JSONArray found = new JSONArray();
        for (JSONObject a : addresses) if (r.size() > 2 && r.get(1).equals("EXTCUSTOMERID") && r.get(2).equals(a.get("ext_customer_id"))) found.add(a);
        return ok(found.isEmpty() ? new JSONObject() : obj("address", found));
    }

    /**
     * AISHIPMENT, AIPROGRESS, AIPIECES and AISHIPMENTERROR: the payload's status goes to the shipments
     * it names (entries of "shipment" by shipment_id, "barcodes", "trackcodes", and for AIPIECES the
     * pieces of "customerScanlist").
     */
    private Reply status(JSONObject user, Map<String, Object> p) {
        statusPayloads.add(new JSONObject(p));
        Set<JSONObject> hit = new LinkedHashSet<>();
        JSONArray unknown = new JSONArray();
        long status = num(p.get("status_id"));
        for (Object o : jsonArray(p.get("shipment"))) {
            JSONObject entry = (JSONObject) o, s = byId(entry.get("shipment_id"));
            if (s == null) unknown.add(entry.get("shipment_id")); else hit.add(s);
            if (status == 0) status = num(entry.get("status_id"));
        }
        for (String key : new String[]{"barcodes", "trackcodes"}) {
            for (Object code : jsonArray(p.get(key))) {
                List<JSONObject> found = byCode(String.valueOf(code));
                if (found.isEmpty()) unknown.add(code);
                hit.addAll(found);
            }
        }
        // AIPIECES: "barcodes" names the customers, their pieces stand in the customer relation list
        if (p.get("customerScanlist") instanceof JSONObject) {
            for (Object pieces : ((JSONObject) p.get("customerScanlist")).values()) {
                for (Object code : jsonArray(pieces)) hit.addAll(byCode(String.valueOf(code)));
            }
        }
        if (status == 0) return new Reply(400, "status_id missing");
        JSONArray ids = new JSONArray();
        for (JSONObject s : hit) {
            setStatus(s, status, user, p);
            ids.add(s.get("id"));
        }
        return ok(obj("status_id", status, "shipments", ids, "unknown", unknown));
    }

    /** Sets the status and adds it to the shipment's progress, with what the payload carried as media. */
    private void setStatus(JSONObject s, long status, JSONObject user, Map<String, Object> p) {
        s.put("status_id", status);
        s.put("current_status_id", status);
        s.put("update_datetime", now());
        if (status == 4 || status == 5 || status == 33) s.put("isPickedUp", "1");
        JSONArray media = new JSONArray();
        JSONObject m = p == null || !(p.get("media") instanceof JSONObject) ? new JSONObject() : (JSONObject) p.get("media");
        for (String k : new String[]{"packing_unit_counter", "data_correction"}) if (m.get(k) instanceof JSONObject) media.add(obj("data", m.get(k)));
        if (m.get("signature_name") != null) media.add(obj("data", "Unterschrift: " + m.get("signature_name")));
        if (m.get("imagenode") instanceof JSONObject) media.add(obj("data", jsonArray(((JSONObject) m.get("imagenode")).get("images")).size() + " Foto(s)"));
        if (p != null && !jsonArray(p.get("variation")).isEmpty()) media.add(obj("data", String.join(", ", jsonArray(p.get("variation")))));
        if (p != null && p.get("customerScanlist") instanceof JSONObject) media.add(obj("data", p.get("customerScanlist")));
        String city = (String) (status == 4 || status == 33 ? s.get("sender_address_city")
                : status == 6 || status == 7 || status == 34 ? s.get("recipient_address_city") : user.get("city"));
        ((JSONArray) s.get("progress")).add(obj("status_id", status, "datetime", now(), "address_city", city == null ? "" : city,
                "name", user.get("firstname") + " " + user.get("lastname"), "member_id", user.get("id"), "media", media));
    }

    /** TRACK/<track code or barcode>: the tracking entry of the one shipment found, a list of them for several, null for none. */
    private Reply track(String code) {
        JSONArray tracking = new JSONArray();
        for (JSONObject s : byCode(code)) {
            JSONArray progress = new JSONArray();
            for (Object o : (JSONArray) s.get("progress")) {
                JSONObject e = new JSONObject((JSONObject) o);
                e.put("translation", label(num(e.get("status_id"))));
                progress.add(e);
            }
            tracking.add(obj("trackcode", s.get("trackcode"), "barcode_label", ((JSONArray) s.get("barcodes")).get(0),
                    "status_id", s.get("status_id"), "translation", label(num(s.get("status_id"))), "progress", progress));
        }
        return ok(obj("tracking", tracking.size() == 1 ? tracking.get(0) : tracking.isEmpty() ? null : tracking));
    }

    // coworkers and chat

    private Reply coworkers(JSONObject user) {
        JSONArray list = new JSONArray();
        long me = num(user.get("id"));
        for (JSONObject u : users) {
            long other = num(u.get("id"));
            if (other == me || num(u.get("tc_logisticcompany_id")) != num(user.get("tc_logisticcompany_id"))) continue;
            JSONObject last = null;
            long unread = 0;
            for (JSONObject m : between(me, other)) {
                last = m;
                if (num(m.get("to_member_id")) == me && num(m.get("read")) == 0) unread++;
            }
            list.add(obj("member_id", other, "firstname", u.get("firstname"), "lastname", u.get("lastname"), "message_count", unread,
                    "last_message", last == null ? "" : last.get("text"), "last_message_datetime", last == null ? "" : last.get("send_datetime")));
        }
        return ok(obj("coworkers", list));
    }

    private List<JSONObject> between(long a, long b) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : messages) {
            long from = num(m.get("from_member_id")), to = num(m.get("to_member_id"));
            if (from == a && to == b || from == b && to == a) found.add(m);
        }
        return found;
    }

    private Reply dialog(JSONObject user, long other) {
        JSONArray list = new JSONArray();
        list.addAll(between(num(user.get("id")), other));
        return ok(obj("messages", list));
    }

    private Reply read(JSONObject user, long from) {
        long n = 0;
        for (JSONObject m : between(num(user.get("id")), from)) {
            if (num(m.get("to_member_id")) == num(user.get("id")) && num(m.get("read")) == 0) {
                m.put("read", 1L);
                n++;
            }
        }
        return ok(obj("read", n));
    }

    /** MESSAGE: stored, and sent as chatmessage_create to the sockets of the member it goes to. */
    private Reply message(JSONObject user, Map<String, Object> p) {
        JSONObject to = userById(num(p.get("to_member_id")));
        String text = p.get("text") == null ? "" : p.get("text").toString();
        if (to == null || text.isEmpty()) return new Reply(400, "to_member_id and text needed");
        JSONObject m = obj("id", (long) messages.size() + 1, "from_member_id", user.get("id"), "to_member_id", to.get("id"), "text", text,
                "send_datetime", now(), "read", 0L);
        messages.add(m);
        JSONArray content = new JSONArray();
        content.add(m);
        server.emitTo(num(to.get("id")), "chatmessage_create", obj("from", obj("member_id", user.get("id"), "firstname", user.get("firstname"),
                "lastname", user.get("lastname")), "content", content).toJSONString());
        return ok(obj("message", m));
    }

    // uploads and logs

    /** GRID: multipart with the parts image (the JPEG), uuid, barcodes and description. */
    private Reply grid(JSONObject user, Map<String, Object> p) {
        if (!(p.get("image") instanceof byte[]) || p.get("uuid") == null) return new Reply(400, "image and uuid needed");
        images.add(obj("uuid", p.get("uuid"), "barcodes", p.get("barcodes"), "description", p.get("description"),
                "size", (long) ((byte[]) p.get("image")).length, "member_id", user.get("id")));
        return ok(obj("uuid", p.get("uuid"), "size", (long) ((byte[]) p.get("image")).length));
    }

    /** SHIPPING (outgoing goods): a JSON array of {itemNumber, quantity, datetime, isElectroNumeric}. */
    private Reply shipping(JSONObject user, Map<String, Object> p) {
        JSONArray items = jsonArray(p.get("items"));
        long total = 0;
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            if (!(item.get("itemNumber") instanceof Long) || !(item.get("quantity") instanceof Long) || !(item.get("isElectroNumeric") instanceof Boolean)) {
                return new Reply(400, "itemNumber, quantity and isElectroNumeric needed");
            }
            total += (Long) item.get("quantity");
        }
        if (items.isEmpty()) return new Reply(400, "no items");
        for (Object o : items) shipping.add(obj("member_id", user.get("id"), "item", o));
        return ok(obj("count", (long) items.size(), "quantity", total));
    }

    private Reply stored(List<JSONObject> into, JSONObject user, Map<String, Object> p) {
        JSONObject entry = new JSONObject(p);
        entry.put("member_id", user.get("id"));
        entry.put("datetime", now());
        into.add(entry);
        return ok(obj("id", (long) into.size()));
    }

    // helpers

    private JSONObject userById(long id) {
        for (JSONObject u : users) if (num(u.get("id")) == id) return u;
        return null;
    }

    private String label(long status) {
        Object text = statuses.get(String.valueOf(status));
        return text != null ? text.toString() : "Status " + status;
    }

    private static Reply ok(Object result) { return new Reply(200, result); }

    @SuppressWarnings("unchecked")
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray arr(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        a.addAll(list);
        return a;
    }

    /** A JSON array given as array or as its text; anything else gives an empty one. */
    private static JSONArray jsonArray(Object o) {
        Object v = o instanceof String ? JSONValue.parse((String) o) : o;
        return v instanceof JSONArray ? (JSONArray) v : new JSONArray();
    }

    static long num(Object o) {
        try {
            return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
}
