/*
 * STAND-IN for SOP Lite's PHP backend (every "<name>.php" the app calls through
 * CommonStrings.SIGNUPURL, served at /soplite/<name>.php) and for GCM's send endpoint (/gcm/send),
 * for tests and for trying the app by hand. It is not the real backend, which is not available.
 *
 * JDK only (com.sun.net.httpserver), data in memory, seeded at start from stubs/server/seed.txt
 * (relative to the working directory, the repo root). Every answer is computed from the stored
 * data and the request. Requests are form POSTs (or a GET query string); answers are JSON arrays
 * or plain text, UTF-8. Dates are "yyyy-MM-dd HH:mm:ss" in the JVM's default time zone; minutes
 * are whole numbers.
 *
 * In tests:  SopServer s = SopServer.start(0);  ...  "http://127.0.0.1:" + s.port() + "/soplite/"
 *            s.gcmSent();  s.stop();
 * By hand:   java stubs/server/SopServer.java 8080     (from the repo root)
 *
 * The directory does not match the package; javac accepts that, and Maven compiles this file as
 * a test source.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SopServer {

    static final String SEED_FILE = "stubs/server/seed.txt";
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The app's "no scheduled time" (ASAP) action date. */
    static final String NO_DATE = "0000-00-00 00:00:00";
    /** lastloc.php event codes: MapViewClass draws 4001 green and 4002 red. */
    static final String EVENT_MOVING = "4001", EVENT_STOPPED = "4002";
    /** A vehicle type MapViewClass draws with its own shape. */
    static final String DEVICE_TYPE = "Pickup";

    // ---- stored data ---------------------------------------------------------------------

    static class Company { String id, name, calllength; }

    static class User { String companyid, username, password, role, manager, managermail, key; }

    /** One timesheet row; end is null while it runs. */
    static class Sheet {
        String companyid, username, status, lati, longi;
        LocalDateTime start, end;
    }

    /** A device's last location report. */
    static class Fix {
        String companyid, username, imei, deviceid, lati, longi, speed, altitude, heading, accuracy;
        LocalDateTime time;
    }

    static class Call {
        int id;
        String companyid;
        LocalDateTime created, lastupdated;
        /** Text fields under their JSON names; null = unset. */
        final Map<String, String> f = new LinkedHashMap<>();
    }

    /** Form field -> call JSON key, as DispatchUpdate (updateCallE.php / addCall.php) sends them. */
    static final String[][] CALL_FIELDS = {
        {"name", "name"}, {"address", "address"}, {"city", "city"}, {"state", "state"},
        {"zip", "zip"}, {"phone", "phone"}, {"priroty", "priority"}, {"priority", "priority"},
        {"tech", "tech"}, {"status", "status"}, {"device", "imei"}, {"user", "User"},
        {"CallReason", "comment"}, {"amount", "Amount"}, {"payment", "payment"},
        {"pcomment", "pcomment"}, {"invoice", "invoice"}, {"hrs", "hrs"}, {"etime", "etime"},
        {"actiondate", "actiondate"}, {"lati", "lati"}, {"longi", "longi"}};
    /** Call fields where a blank value means unset (JSON null). */
    static final List<String> OPTIONAL = List.of(
        "imei", "User", "comment", "Amount", "payment", "pcomment", "invoice", "hrs", "etime");

    private final List<Company> companies = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final List<Sheet> sheets = new ArrayList<>();
    private final Map<String, Fix> fixes = new LinkedHashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<Map<String, String>> gcm = new ArrayList<>();
    private int nextCallId = 1, nextDeviceId = 1;
    private LocalDateTime clock;

    private HttpServer http;
    private ExecutorService pool;

    // ---- public API ----------------------------------------------------------------------

    /** Seeds from stubs/server/seed.txt and serves on port (0 = any free port). */
    public static SopServer start(int port) throws IOException {
        SopServer s = new SopServer();
        s.seed(Paths.get(SEED_FILE));
        s.http = HttpServer.create(new InetSocketAddress(port), 0);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sop-stub");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** Fixes the stand-in's clock at t (null = the real clock), e.g. to keep rows on other days. */
    public synchronized void setClock(LocalDateTime t) { clock = t; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Every GCM message accepted, in order: registration_id and the data.* fields. */
    public synchronized List<Map<String, String>> gcmSent() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> m : gcm) copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
        return Collections.unmodifiableList(copy);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SopServer s = start(port);
        System.out.println("SOP Lite backend stand-in: http://127.0.0.1:" + s.port() + "/soplite/");
        System.out.println("GCM send stand-in:         http://127.0.0.1:" + s.port() + "/gcm/send");
    }

    // ---- seed ----------------------------------------------------------------------------

    void seed(Path file) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] a = line.split("\\|", -1);
            if (a[0].equals("company") && a.length == 4) {
                Company c = new Company();
                c.id = a[1]; c.name = a[2]; c.calllength = a[3];
                companies.add(c);
            } else if (a[0].equals("user") && a.length == 7) {
                User u = new User();
                u.companyid = a[1]; u.username = a[2]; u.password = blankToNull(a[3]);
                u.role = a[4]; u.manager = blankToNull(a[5]); u.managermail = blankToNull(a[6]);
                users.add(u);
            } else {
                throw new IOException(file + ":" + n + ": bad seed record: " + line);
            }
        }
    }

    // ---- HTTP ----------------------------------------------------------------------------

    record Reply(int code, String type, String body) {
        static Reply json(Object o) { return new Reply(200, "application/json; charset=UTF-8", Json.write(o)); }
        static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=UTF-8", s); }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.equals("/gcm/send")) {
                r = gcmSend(ex, p);
            } else if (path.startsWith("/soplite/") && path.endsWith(".php")) {
                String name = path.substring("/soplite/".length(), path.length() - ".php".length());
                synchronized (this) {
                    r = endpoint(name, new Req(p));
                }
                if (r == null) r = Reply.text(404, "no such endpoint: " + name + ".php");
            } else {
                r = Reply.text(404, "not found: " + path);
            }
        } catch (Exception e) {
            r = Reply.text(500, "stand-in error: " + e);
        }
        byte[] body = r.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query string and form body (x-www-form-urlencoded, UTF-8); the body wins on a clash. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            decodeForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Request parameters with small helpers. */
    static class Req {
        final Map<String, String> p;
        Req(Map<String, String> p) { this.p = p; }
        String get(String k) { return p.get(k); }
        /** The value trimmed, "" when absent. */
        String str(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        boolean has(String k) { return p.containsKey(k); }
    }

    private Reply gcmSend(HttpExchange ex, Map<String, String> p) {
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) return Reply.text(405, "POST only");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-blank text after "key=" passes. The real GCM service checks the API key and
        // answers 401 to one it does not accept.
        if (auth == null || !auth.trim().startsWith("key=") || auth.trim().substring(4).trim().isEmpty())
            return Reply.text(401, "Unauthorized: header Authorization: key=<api key> required");
        String reg = p.get("registration_id");
        // Any non-blank registration_id is accepted. The real service answers
        // Error=InvalidRegistration or Error=NotRegistered for ids it cannot use.
        if (reg == null || reg.trim().isEmpty()) return Reply.text(400, "Error=MissingRegistration");
        Map<String, String> m = new LinkedHashMap<>();
        m.put("registration_id", reg);
        // Only data.* fields are kept and nothing reaches a device. Options the real service
        // honours, such as collapse_key and time_to_live, are dropped.
        for (Map.Entry<String, String> e : p.entrySet())
            if (e.getKey().startsWith("data.")) m.put(e.getKey(), e.getValue());
        int n;
        synchronized (this) {
            gcm.add(m);
            n = gcm.size();
        }
        // The id is only the message's 1-based position in the list, whereas the real service
        // returns its own message id.
        return Reply.text(200, "id=" + n);
    }

    // ---- endpoints -----------------------------------------------------------------------

    /** Answers one backend request; null = no such endpoint. Runs under the server's lock. */
    Reply endpoint(String name, Req q) {
        LocalDateTime now = clock != null ? clock : now();
        String cid = q.str("companyid");
        switch (name) {
            case "login": return login(q);
            case "allteches": return Reply.text(200, allTeches(cid));
            case "alltechesnew": return Reply.json(techList(cid));
            case "addtech": return addTech(q, cid);
            case "deletetech": {
                String tech = q.str("tech");
                users.removeIf(u -> inCompany(u.companyid, cid) && u.username.equalsIgnoreCase(tech)
                        && !isPseudo(u));
                return Reply.json(techList(cid));
            }
            case "viewtimesheet": return Reply.json(timesheet(cid, false, now));
            case "lastloc2": return Reply.json(timesheet(cid, true, now));
            case "addtimesheet": return addTimesheet(q, cid, now);
            case "viewallTimesheet": return viewAllTimesheet(q, cid, now);
            case "viewnotiid": {
                List<Object> out = new ArrayList<>();
                for (User u : users)
                    if (u.key != null && inCompany(u.companyid, cid))
                        out.add(row("username", u.username, "key", u.key));
                return Reply.json(out);
            }
            case "viewCallTech": {
                String tech = q.str("tech");
                List<Object> out = new ArrayList<>();
                for (Call c : calls)
                    if (inCompany(c.companyid, cid) && tech.equalsIgnoreCase(c.f.get("tech")))
                        out.add(callJson(c, now));
                return Reply.json(out);
            }
            case "viewCallCalender": return viewCallCalender(q, cid, false, now);
            case "viewCallCalendercomplete": return viewCallCalender(q, cid, true, now);
            case "callDates": return callDates(cid, false);
            case "callDatesc": return callDates(cid, true);
            case "updateCallstatus": return updateStatus(q, cid, false, now);
            case "updateCallstatusTime": return updateStatus(q, cid, true, now);
            case "updateCallE": {
                Call c = findCall(q.str("id"), cid);
                if (c == null) return Reply.json(List.of());
                applyCallFields(c, q);
                c.lastupdated = now;
                return Reply.json(List.of(callJson(c, now)));
            }
            case "addCall": return addCall(q, cid, now);
            case "CallLength": {
                Company c = company(cid);
                int hours;
                try { hours = Integer.parseInt(q.str("clength")); } catch (NumberFormatException e) { hours = -1; }
                if (c == null || hours < 1) return Reply.text(200, "refused: call length must be a whole number of hours >= 1 for a known companyid");
                c.calllength = String.valueOf(hours);
                return Reply.text(200, "Call length updated to " + hours + " hours");
            }
            case "addlocation": return addLocation(q, cid, now);
            case "lastloc": {
                List<Object> out = new ArrayList<>();
                for (Fix f : fixes.values())
                    if (inCompany(f.companyid, cid)) out.add(fixJson(f, now));
                return Reply.json(out);
            }
            default: return null;
        }
    }

    private Reply login(Req q) {
        Company c = null;
        for (Company k : companies) if (k.name.equalsIgnoreCase(q.str("company"))) c = k;
        User u = c == null ? null : user(c.id, q.str("username"));
        String pw = q.get("password");
        if (u == null || u.password == null || pw == null || !u.password.equals(pw)) return Reply.json(List.of());
        String key = q.str("key");
        if (!key.isEmpty()) {
            // A registration id belongs to one phone: whoever signs in on it last gets its pushes.
            for (User o : users) if (key.equals(o.key)) o.key = null;
            u.key = key;
        }
        return Reply.json(List.of(row("username", u.username, "role", u.role, "companyid", c.id,
                "company", c.name, "calllength", c.calllength)));
    }

    /** "Unassigned:tom:ann": the pseudo-user (capitalised), then the techs, in stored order. */
    private String allTeches(String cid) {
        List<String> names = new ArrayList<>();
        for (User u : users)
            if (inCompany(u.companyid, cid) && isPseudo(u))
                names.add(Character.toUpperCase(u.username.charAt(0)) + u.username.substring(1));
        for (User u : users)
            if (inCompany(u.companyid, cid) && "tech".equals(u.role)) names.add(u.username);
        return String.join(":", names);
    }

    private List<Object> techList(String cid) {
        List<Object> out = new ArrayList<>();
        for (User u : users)
            if (inCompany(u.companyid, cid))
                out.add(row("techname", u.username, "manager", u.manager, "managermail", u.managermail,
                        "password", u.password, "role", u.role));
        return out;
    }

    /** id -1 adds a user (refused when the name is taken); any other id updates the named one. */
    private Reply addTech(Req q, String cid) {
        String name = q.str("tech"), pw = q.str("password"), role = q.str("role").toLowerCase();
        User u = user(cid, name);
        if (q.str("id").equals("-1")) {
            if (u == null && !name.isEmpty() && !pw.isEmpty() && !cid.isEmpty()) {
                u = new User();
                u.companyid = cid;
                u.username = name;
                users.add(u);
            } else {
                return Reply.json(techList(cid));
            }
        } else if (u == null || isPseudo(u) || pw.isEmpty()) {
            return Reply.json(techList(cid));
        }
        u.password = pw;
        u.role = role.isEmpty() ? "tech" : role;
        u.manager = blankToNull(q.str("manager"));
        u.managermail = blankToNull(q.str("email"));
        return Reply.json(techList(cid));
    }

    /** Each user's latest timesheet row; with location = lastloc2.php (adds the last reported place). */
    private List<Object> timesheet(String cid, boolean location, LocalDateTime now) {
        Map<String, Sheet> latest = new LinkedHashMap<>();
        for (Sheet s : sheets)
            if (inCompany(s.companyid, cid)) {
                Sheet old = latest.get(s.username);
                if (old == null || !s.start.isBefore(old.start)) latest.put(s.username, s);
            }
        List<Object> out = new ArrayList<>();
        for (Sheet s : latest.values()) {
            Map<String, Object> r = row("username", s.username, "status", s.status,
                    "starttime", TS.format(s.start), "timediff", minutes(s.start, s.end != null ? s.end : now));
            if (location) {
                Fix last = null;
                for (Fix f : fixes.values())
                    if (inCompany(f.companyid, cid) && f.username.equalsIgnoreCase(s.username)
                            && (last == null || !f.time.isBefore(last.time))) last = f;
                r.put("lati", last == null ? "0" : last.lati);
                r.put("longi", last == null ? "0" : last.longi);
            }
            out.add(r);
        }
        return out;
    }

    /** Closes the user's running row (end = now) and opens a new one with the given status. */
    private Reply addTimesheet(Req q, String cid, LocalDateTime now) {
        String name = q.str("username"), status = q.str("status");
        if (name.isEmpty() || status.isEmpty()) return Reply.json(timesheet(cid, false, now));
        User u = user(cid, name);
        String company = !cid.isEmpty() ? cid : u != null ? u.companyid : null;
        for (Sheet s : sheets)
            if (s.end == null && s.username.equalsIgnoreCase(name) && inCompany(s.companyid, company))
                s.end = now;
        Sheet s = new Sheet();
        s.companyid = company;
        s.username = u != null ? u.username : name;
        s.status = status;
        s.start = now;
        s.lati = coord(q.get("lati"));
        s.longi = coord(q.get("longi"));
        sheets.add(s);
        return Reply.json(timesheet(cid, false, now));
    }

    private Reply viewAllTimesheet(Req q, String cid, LocalDateTime now) {
        LocalDateTime from = parseTime(q.str("sdate"), false), to = parseTime(q.str("edate"), true);
        String name = q.str("username");
        List<Sheet> rows = new ArrayList<>();
        for (Sheet s : sheets)
            if (inCompany(s.companyid, cid) && s.username.equalsIgnoreCase(name)
                    && (from == null || !s.start.isBefore(from)) && (to == null || !s.start.isAfter(to)))
                rows.add(s);
        rows.sort((a, b) -> a.start.compareTo(b.start));
        List<Object> out = new ArrayList<>();
        for (Sheet s : rows)
            out.add(row("status", s.status, "starttime", TS.format(s.start),
                    "endtime", s.end == null ? null : TS.format(s.end),
                    "timediff", minutes(s.start, s.end != null ? s.end : now), "lati", s.lati, "longi", s.longi));
        return Reply.json(out);
    }

    /**
     * viewCallCalender.php: calls whose actiondate falls on date, plus the unscheduled ones when
     * today=true. viewCallCalendercomplete.php: Completed calls whose lastupdated falls on date.
     * tech=All (or absent) = every tech.
     */
    private Reply viewCallCalender(Req q, String cid, boolean completed, LocalDateTime now) {
        String day = q.str("date"), tech = q.str("tech");
        boolean today = q.str("today").equalsIgnoreCase("true");
        List<Object> out = new ArrayList<>();
        for (Call c : calls) {
            if (!inCompany(c.companyid, cid)) continue;
            if (!tech.isEmpty() && !tech.equalsIgnoreCase("All") && !tech.equalsIgnoreCase(c.f.get("tech"))) continue;
            boolean match;
            if (completed) {
                match = "Completed".equalsIgnoreCase(c.f.get("status")) && TS.format(c.lastupdated).startsWith(day + " ");
            } else {
                String ad = c.f.get("actiondate");
                match = NO_DATE.equals(ad) ? today : ad.startsWith(day + " ");
            }
            if (match) out.add(callJson(c, now));
        }
        return Reply.json(out);
    }

    /** callDates.php: per day, the scheduled calls not Completed; callDatesc.php: per day of completion. */
    private Reply callDates(String cid, boolean completed) {
        TreeMap<String, Integer> days = new TreeMap<>();
        for (Call c : calls) {
            if (!inCompany(c.companyid, cid)) continue;
            boolean done = "Completed".equalsIgnoreCase(c.f.get("status"));
            String day = null;
            if (completed && done) day = TS.format(c.lastupdated).substring(0, 10);
            if (!completed && !done && !NO_DATE.equals(c.f.get("actiondate"))) day = c.f.get("actiondate").substring(0, 10);
            if (day != null) days.merge(day, 1, Integer::sum);
        }
        String countKey = completed ? "count(lastupdated)" : "count(actiondate)";
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : days.entrySet()) out.add(row("dates", e.getKey(), countKey, e.getValue()));
        return Reply.json(out);
    }

    /**
     * id, status, [username], companyid (+ etime). The username is who made the change: it is kept
     * as the call's "User" and does not move the call to another tech (the board sends the
     * dispatcher's own name with updateCallstatusTime.php).
     */
    private Reply updateStatus(Req q, String cid, boolean withTime, LocalDateTime now) {
        Call c = findCall(q.str("id"), cid);
        if (c == null) return Reply.json(List.of());
        if (!q.str("status").isEmpty()) c.f.put("status", q.str("status"));
        if (!q.str("username").isEmpty()) c.f.put("User", q.str("username"));
        if (withTime) c.f.put("etime", blankToNull(q.str("etime")));
        c.lastupdated = now;
        return Reply.json(List.of(callJson(c, now)));
    }

    private Reply addCall(Req q, String cid, LocalDateTime now) {
        Call c = new Call();
        c.id = nextCallId++;
        c.companyid = cid.isEmpty() ? null : cid;
        c.created = c.lastupdated = now;
        for (String[] m : CALL_FIELDS) c.f.put(m[1], null);
        c.f.put("priority", "0");
        c.f.put("tech", "Unassigned");
        c.f.put("actiondate", NO_DATE);
        c.f.put("lati", "0");
        c.f.put("longi", "0");
        applyCallFields(c, q);
        if (c.f.get("status") == null)
            c.f.put("status", "Unassigned".equalsIgnoreCase(c.f.get("tech")) ? "Unassigned" : "Assigned");
        calls.add(c);
        return Reply.json(List.of(callJson(c, now)));
    }

    /** Copies every call field the request carries (DispatchUpdate's names) onto the call. */
    private static void applyCallFields(Call c, Req q) {
        for (String[] m : CALL_FIELDS) {
            if (!q.has(m[0])) continue;
            String key = m[1], v = q.get(m[0]).trim();
            switch (key) {
                case "actiondate": v = actionDate(v); break;
                case "lati": case "longi": v = coord(v); break;
                case "priority": {
                    int pr;
                    try { pr = Integer.parseInt(v); } catch (NumberFormatException e) { pr = 0; }
                    v = String.valueOf(Math.max(0, Math.min(3, pr)));
                    break;
                }
                case "tech": if (v.isEmpty()) v = "Unassigned"; break;
                default: if (v.isEmpty() && (OPTIONAL.contains(key) || key.equals("status"))) v = null;
            }
            c.f.put(key, v);
        }
    }

    private Map<String, Object> callJson(Call c, LocalDateTime now) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", c.id);
        for (String k : List.of("name", "address", "city", "state", "zip", "phone", "priority", "tech", "status", "imei", "User"))
            r.put(k, c.f.get(k));
        r.put("timedifffirst", minutes(c.created, now));
        r.put("timediff", minutes(c.lastupdated, now));
        r.put("lastupdated", TS.format(c.lastupdated));
        for (String k : List.of("actiondate", "comment", "Amount", "payment", "pcomment", "invoice", "hrs", "etime", "lati", "longi"))
            r.put(k, c.f.get(k));
        return r;
    }

    /** Keeps the device's (imei, or the user when no imei) last report and its time. */
    private Reply addLocation(Req q, String cid, LocalDateTime now) {
        String name = q.str("username");
        Double lat = number(q.get("lati")), lon = number(q.get("longi"));
        if (name.isEmpty() || lat == null || lon == null)
            return Reply.text(400, "username, lati and longi (numbers) are required");
        User u = user(cid, name);
        String company = !cid.isEmpty() ? cid : u != null ? u.companyid : null;
        String imei = q.str("imei");
        String devKey = company + "|" + (imei.isEmpty() ? "user:" + name.toLowerCase() : imei);
        Fix f = fixes.get(devKey);
        if (f == null) {
            f = new Fix();
            f.deviceid = String.valueOf(nextDeviceId++);
            fixes.put(devKey, f);
        }
        f.companyid = company;
        f.username = u != null ? u.username : name;
        f.imei = imei.isEmpty() ? f.deviceid : imei;
        f.lati = coord(q.get("lati"));
        f.longi = coord(q.get("longi"));
        f.speed = numText(q.get("speed"));
        f.altitude = numText(q.get("altitude"));
        f.heading = numText(q.get("heading"));
        f.accuracy = numText(q.get("accuracy"));
        f.time = now;
        return Reply.json(List.of(fixJson(f, now)));
    }

    /** A lastloc.php row from a device's last report; what a phone cannot report gets a fixed value. */
    private static Map<String, Object> fixJson(Fix f, LocalDateTime now) {
        boolean moving = Double.parseDouble(f.speed) > 0;
        return row("deviceid", f.deviceid, "username", f.username,
                "description", moving ? "Moving" : "Stopped",
                "color", moving ? "0,160,0" : "200,0,0",
                "DeviceType", DEVICE_TYPE, "DeviceImei", f.imei, "miles_driven", "0",
                "heading", f.heading, "declaration", "0", "gps_status", "1", "accelaration", "0",
                "speed", Double.parseDouble(f.speed), "altitude", Double.parseDouble(f.altitude),
                "lati", Double.parseDouble(f.lati), "longi", Double.parseDouble(f.longi),
                "timediff", minutes(f.time, now), "eventcode", moving ? EVENT_MOVING : EVENT_STOPPED,
                "satellitesfix", "0", "timestamp", TS.format(f.time), "gps_acuuracy", f.accuracy);
    }

    // ---- helpers -------------------------------------------------------------------------

    static LocalDateTime now() { return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS); }

    static long minutes(LocalDateTime from, LocalDateTime to) {
        return Math.max(0, Duration.between(from, to).toMinutes());
    }

    /** A companyid given in the request restricts to that company; an absent one matches all. */
    static boolean inCompany(String stored, String given) {
        return given == null || given.isEmpty() || given.equals(stored);
    }

    /** The "unassigned" pseudo-user that calls without a tech belong to. */
    static boolean isPseudo(User u) { return "unassigned".equalsIgnoreCase(u.role); }

    User user(String cid, String name) {
        for (User u : users) if (inCompany(u.companyid, cid) && u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    Company company(String cid) {
        for (Company c : companies) if (c.id.equals(cid)) return c;
        return null;
    }

    Call findCall(String id, String cid) {
        for (Call c : calls) if (String.valueOf(c.id).equals(id) && inCompany(c.companyid, cid)) return c;
        return null;
    }

    static String blankToNull(String s) { return s == null || s.trim().isEmpty() ? null : s.trim(); }

    static Double number(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A number as sent, or "0" when missing, not a number, or zero (the app's "no location"). */
    static String numText(String s) {
        Double d = number(s);
        return d == null || d == 0 ? "0" : s.trim();
    }

    static String coord(String s) { return numText(s); }

    /** "yyyy-MM-dd HH:mm:ss" (also accepts HH:mm or a bare date); blank, ASAP or "0000-00..." = NO_DATE. */
    static String actionDate(String v) {
        if (v.isEmpty() || v.contains("0000-00") || v.equalsIgnoreCase("ASAP")) return NO_DATE;
        LocalDateTime t = parseTime(v, false);
        return t == null ? NO_DATE : TS.format(t);
    }

    static LocalDateTime parseTime(String v, boolean endOfDay) {
        try {
            if (v.length() == 10) return LocalDate.parse(v).atTime(endOfDay ? LocalTime.of(23, 59, 59) : LocalTime.MIDNIGHT);
            if (v.length() == 16) return LocalDateTime.parse(v.replace(' ', 'T'));
            return LocalDateTime.parse(v, TS);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A tiny JSON writer: null, String, Number, Boolean, Map, List. */
    static final class Json {
        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        private static void write(Object o, StringBuilder sb) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof String) {
                string((String) o, sb);
            } else if (o instanceof Number || o instanceof Boolean) {
                sb.append(o);
            } else if (o instanceof Map) {
                sb.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    string(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    if (it.hasNext()) sb.append(',');
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                List<?> l = (List<?>) o;
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) sb.append(',');
                    write(l.get(i), sb);
                }
                sb.append(']');
            } else {
                string(o.toString(), sb);
            }
        }

        private static void string(String s, StringBuilder sb) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
