/*
 * Serves every request through handle, which parses the query, picks billing, service or
 * visitHandler by path while holding the stub's lock, and replies as plain text. An unknown path,
 * action, func or function gets 404, and a RuntimeException gets 500 with its text. All state
 * lives in the lists and maps below, which Reset clears and rebuilds from the data file; the
 * constructor calls it. A data line with an unknown first field makes Reset throw IOException.
 */
package connexus.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velmetia.media.SourceType;
import com.velmetia.media.transcoders.NetMediaDescription;
import com.velmetia.media.transcoders.NetMediaSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the servers the app talks to, which can't be had here: the visit service
 * (cxservice.php, called through CXService), the pass and billing service (ltservice.php, called by
 * CXClient), each facility's visit handler (visithandler.php) and the visit booth at the far end of
 * a call. One process on 127.0.0.1 serves every path, from stubs/stub-data.txt, and keeps what it
 * is told in memory. Billing answers unpaid; only test code sets Paid.
 *
 * Run: java -cp target/classes:target/test-classes connexus.stubs.ServiceStub PORT [DATA FILE]
 */
public class ServiceStub {

    /** Billing switch: false (unpaid, every card purchase is declined). Only test code sets it. */
    public static volatile boolean Paid = false;

    private final HttpServer Server;
    private final Path DataFile;
    private final String Base;

    private final List<Map<String, String>> Facilities = new ArrayList<>();
    private final List<Map<String, String>> Inmates = new ArrayList<>();
    private final List<Map<String, String>> Visitors = new ArrayList<>();
    private final List<Map<String, String>> Visits = new ArrayList<>();
    private final List<Map<String, String>> Calls = new ArrayList<>();
    private final List<Map<String, String>> Recorders = new ArrayList<>();
    private final List<Map<String, String>> Packages = new ArrayList<>();
    private final List<Map<String, String>> Downloads = new ArrayList<>();
    private final Map<String, String> Config = new LinkedHashMap<>();
    private final Map<String, Double> Passes = new HashMap<>();
    private final Map<String, List<String>> Times = new HashMap<>();
    private final Map<String, List<String>> Taken = new HashMap<>();
    private final Map<String, NetMediaSource[]> Booths = new HashMap<>();
    public final List<String> Log = new ArrayList<>();
    private int NextId = 100;

    public ServiceStub(int port, Path dataFile) throws IOException {
        DataFile = dataFile;
        Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        Base = "http://127.0.0.1:" + Server.getAddress().getPort();
        Server.createContext("/", this::handle);
        Server.setExecutor(Executors.newCachedThreadPool());
        Reset();
    }

    public static void main(String[] args) throws IOException {
        ServiceStub stub = new ServiceStub(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/stub-data.txt"));
        stub.Start();
        System.out.println("Service stand-in listening on " + stub.Base);
    }

    public void Start() { Server.start(); }

    public void Stop() {
        Server.stop(0);
        synchronized (this) { for (String id : new ArrayList<>(Booths.keySet())) closeBooth(id); }
    }

    /** The server's address, e.g. http://127.0.0.1:8086: the value of connexus.server. */
    public String Address() { return Base; }

    /** Forgets what it was told and reads the data file again. */
    public synchronized void Reset() throws IOException {
        for (List<Map<String, String>> l : List.of(Facilities, Inmates, Visitors, Visits, Calls, Recorders, Packages, Downloads)) l.clear();
        Config.clear(); Passes.clear(); Times.clear(); Taken.clear(); Log.clear();
        for (String id : new ArrayList<>(Booths.keySet())) closeBooth(id);
        for (String line : Files.readAllLines(DataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "facility": Facilities.add(row("facility_code", f[1], "name", f[2], "state", f[3], "visit_rate", f[4], "visit_length", f[5],
                        "scheduled", f[6], "allowpass", f[7], "timezone", f[8], "phone_number", f[9], "address", f[10], "city", f[11], "zip", f[12],
                        "country", "US", "url", Base + "/facility/" + f[1] + "/", "serverurl", Base + "/facility/" + f[1] + "/")); break;
                case "inmate": Inmates.add(row("facility", f[1], "inmate_id", f[2], "last_name", f[3], "first_name", f[4], "middle_name", f[5],
                        "dob", f[6], "cell_id", f[7], "visitable", f[8], "weekly", f[9], "permission_id", f[8], "restrict_until", "")); break;
                case "times": Times.put(f[1], List.of(f).subList(2, f.length)); break;
                case "taken": Taken.put(f[1], List.of(f).subList(2, f.length)); break;
                case "visitor": addVisitor(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11]); break;
                case "pass": Passes.put(f[1], Double.parseDouble(f[2])); break;
                case "visit": Visits.add(row("visit_id", "" + NextId++, "inmate_id", f[1], "client_id", f[2], "event_time", f[3], "kiosk_id", f[4],
                        "status", f[5], "visit_length", f[6], "notes", f[7], "nvr_ip", "127.0.0.1", "area_id", "1", "visit_type", "1")); break;
                case "config": Config.put(f[1], f[2]); break;
                case "package": Packages.add(row("package_name", f[1], "version", f[2], "download_url", f[3])); break;
                case "recorder": Recorders.add(row("recorder_id", f[1], "ip_address", f[2], "viewing_url", f[3], "external_ip", f[4],
                        "external_port", f[5], "total_storage", f[6])); break;
                case "download": Downloads.add(row("download_id", f[1], "start_date", f[2], "file_name", f[3], "stage", f[4], "user_id", f[5],
                        "call_id", f[6], "nvr", f[7])); break;
                default: throw new IOException("Unknown record: " + line);
            }
        }
    }

    /** Minutes left on a pass (0 when unknown). */
    public synchronized double Minutes(String pass) { return Passes.getOrDefault(pass, 0.0); }

    /** Sets the minutes of a pass, creating it when unknown. */
    public synchronized void SetMinutes(String pass, double minutes) { Passes.put(pass, minutes); }

    /** The stored call, or null. */
    public synchronized Map<String, String> Call(String callId) { return find(Calls, "call_id", callId); }

    /** The booth's media sources of a call ({video, audio}), or null. */
    public synchronized NetMediaSource[] Booth(String callId) { return Booths.get(callId); }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        String reply;
        int code = 200;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.endsWith("/ltservice.php")) reply = billing(q);
                else if (path.endsWith("/cxservice.php")) reply = service(q.getOrDefault("function", ""), q);
                else if (path.startsWith("/facility/") && path.endsWith("/visithandler.php"))
                    reply = visitHandler(path.split("/")[2], q);
                else reply = null;
            }
            if (reply == null) { code = 404; reply = "Not found"; }
        } catch (RuntimeException e) {
            code = 500;
            reply = "Failed: " + e;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    // ---- ltservice.php: facilities, pass balances, call authorization, card purchases ----
    private String billing(Map<String, String> q) {
        switch (q.getOrDefault("action", "")) {
            case "5": {
                StringBuilder sb = new StringBuilder("[");
                for (Map<String, String> f : Facilities)
                    sb.append(json(f, "facility_code", "name", "state", "visit_rate:n", "visit_length:n", "url", "scheduled:n", "allowpass:n", "timezone:n")).append(',');
                return sb.append("{\"count\":").append(Facilities.size()).append("}]").toString();
            }
            case "7": return number(Minutes(q.getOrDefault("pass", "")));
            case "3": {
                String pass = q.getOrDefault("cardnumber", "");
                double amount = Double.parseDouble(q.getOrDefault("amount", "0"));
                if (!Passes.containsKey(pass)) return "Failed: unknown ConnexPass.";
                if (Passes.get(pass) < amount) return "Failed: not enough minutes on the ConnexPass.";
                Passes.put(pass, Passes.get(pass) - amount);
                return "Approved: " + number(amount) + " minutes for call " + q.get("callid") + ".";
            }
            case "6": {
                if (!Paid) return "Failed: The card was declined.";
                Map<String, String> fac = find(Facilities, "facility_code", q.getOrDefault("faccode", ""));
                int option = Integer.parseInt(q.getOrDefault("option", "0"));
                if (fac == null || option < 1 || option > 3) return "Failed: unknown facility or plan.";
                String pass = q.get("pass");
                if (pass == null || pass.isEmpty()) {
                    Random r = new Random();
                    pass = "" + (1 + r.nextInt(9));
                    while (pass.length() < 16) pass += r.nextInt(10);
                }
                int minutes = Integer.parseInt(fac.get("visit_length")) * new int[] {3, 5, 10}[option - 1];
                Passes.put(pass, Passes.getOrDefault(pass, 0.0) + minutes);
                return "Success: ConnexPass " + pass + ".";
            }
            default: return null;
        }
    }

    // ---- <facility url>visithandler.php ----
    private String visitHandler(String facility, Map<String, String> q) {
        Map<String, String> inmate = find(Inmates, "inmate_id", q.getOrDefault("inmateid", ""));
        if (inmate != null && !inmate.get("facility").equals(facility)) inmate = null;
        switch (q.getOrDefault("func", "")) {
            case "0": {
                for (Map<String, String> v : Visitors)
                    if (v.get("facility").equals(facility) && v.get("last_name").equalsIgnoreCase(q.getOrDefault("lastname", ""))
                            && v.get("first_name").equalsIgnoreCase(q.getOrDefault("firstname", "")) && v.get("dob").equals(q.get("dob")))
                        return visitorJson(v);
                return "{}";
            }
            case "1": return visitorJson(addVisitor(facility, q.get("lastname"), q.get("firstname"), q.get("dob"), q.get("phone"), q.get("email"),
                    q.get("address"), q.get("city"), q.get("state"), q.get("zip"), q.get("country")));
            case "2": {
                StringBuilder sb = new StringBuilder("[");
                int n = 0;
                for (Map<String, String> i : Inmates)
                    if (i.get("facility").equals(facility)) {
                        sb.append("{\"lastname\":").append(quote(i.get("last_name"))).append(",\"firstname\":").append(quote(i.get("first_name")))
                                .append(",\"dob\":").append(quote(i.get("dob"))).append(",\"inmateid\":").append(quote(i.get("inmate_id"))).append("},");
                        n++;
                    }
                return sb.append("{\"count\":").append(n).append("}]").toString();
            }
            case "3": return inmate != null && find(Visitors, "visitor_id", q.getOrDefault("visitorid", "")) != null
                    && inmate.get("visitable").equals("1") ? "{\"relationship\":\"friend\"}" : "{}";
            case "4": case "5": Log.add("visithandler " + facility + " noted " + q); return "{}";
            case "6": {
                List<String> dates = new ArrayList<>();
                if (inmate != null)
                    for (int d = 1; d <= 5; d++) dates.add(quote(LocalDate.now().plusDays(d).toString()));
                return "[" + String.join(",", dates) + "]";
            }
            case "7": {
                List<String> times = new ArrayList<>();
                if (inmate != null)
                    for (String t : Times.getOrDefault(facility, List.of())) times.add(quote(t));
                return "[" + String.join(",", times) + "]";
            }
            case "8": return "[" + book(facility, inmate, q) + "]";
            default: return null;
        }
    }

    private int book(String facility, Map<String, String> inmate, Map<String, String> q) {
        if (inmate == null) return 4;
        String date = q.getOrDefault("date", ""), time = q.getOrDefault("time", "");
        String when = date + " " + time;
        if (Taken.getOrDefault(facility, List.of()).contains(time)) return 5;
        for (Map<String, String> v : Visits)
            if (facility.equals(v.get("facility")) && when.equals(v.get("slot"))) return 5;
        Map<String, String> visitor = find(Visitors, "visitor_id", q.getOrDefault("visitorid", ""));
        if (visitor == null || !inmate.get("visitable").equals("1")) return 6;
        LocalDate day = LocalDate.parse(date);
        WeekFields week = WeekFields.ISO;
        int thisWeek = 0;
        for (Map<String, String> v : Visits)
            if (v.get("inmate_id").equals(inmate.get("inmate_id"))) {
                LocalDate other = LocalDate.parse(v.get("event_time").substring(0, 10));
                if (other.get(week.weekOfWeekBasedYear()) == day.get(week.weekOfWeekBasedYear()) && other.getYear() == day.getYear()) thisWeek++;
            }
        if (thisWeek >= Integer.parseInt(inmate.get("weekly"))) return 7;
        java.time.LocalTime at = java.time.LocalTime.parse(time, java.time.format.DateTimeFormatter.ofPattern("hh:mm a", java.util.Locale.US));
        Map<String, String> visit = row("visit_id", "" + NextId++, "inmate_id", inmate.get("inmate_id"), "client_id", visitor.get("phone_number"),
                "event_time", date + " " + at + ":00", "kiosk_id", "1", "status", "0", "visit_length", find(Facilities, "facility_code", facility).get("visit_length"),
                "notes", "", "nvr_ip", "127.0.0.1", "area_id", "1", "visit_type", "1");
        visit.put("facility", facility);
        visit.put("slot", when);
        Visits.add(visit);
        return 0;
    }

    // ---- cxservice.php ----
    private static final String[] CALL = {"call_id", "host_id", "host_name", "client_id", "inmate_id", "start_time", "end_time", "facility_code",
            "status", "time_limit", "video_port", "audio_port", "nvr", "inmate_name", "visitor_name"};
    private static final String[] VISIT = {"visit_id", "inmate_id", "client_id", "event_time", "kiosk_id", "notes", "nvr_ip", "status",
            "visit_length", "area_id", "visit_type"};
    private static final String[] VISITOR = {"visitor_id", "first_name", "last_name", "phone_number", "address", "email", "city", "state", "zip",
            "country", "dob", "privileged"};
    private static final String[] FACILITY = {"facility_code", "name", "serverurl", "phone_number", "address", "city", "state", "zip", "country"};

    private String service(String function, Map<String, String> q) {
        switch (function) {
            case "makecall": {
                Map<String, String> call = row("call_id", "" + NextId++, "host_id", q.get("hostid"), "host_name", q.get("hostname"),
                        "client_id", q.get("clientid"), "inmate_id", q.get("userid"), "start_time", now(), "end_time", "",
                        "facility_code", q.get("faccode"), "status", "0", "time_limit", q.get("limit"), "video_port", q.get("vport"),
                        "audio_port", q.get("aport"), "nvr", "127.0.0.1", "inmate_name", q.get("hostname"), "visitor_name", "");
                Calls.add(call);
                openBooth(call);
                return xml("call_log", List.of(call), CALL);
            }
            case "checkcallforclient": {
                for (Map<String, String> c : Calls)
                    if (c.get("client_id").equals(q.get("clientid")) && open(c)) {
                        if (c.get("status").equals("0")) c.put("status", "1");
                        return xml("call_log", List.of(c), CALL);
                    }
                return xml("call_log", List.of(), CALL);
            }
            case "checkcallforhost": {
                for (Map<String, String> c : Calls)
                    if (c.get("host_id").equals(q.get("host")) && open(c)) return xml("call_log", List.of(c), CALL);
                return xml("call_log", List.of(), CALL);
            }
            case "getcall": {
                Map<String, String> c = find(Calls, "call_id", q.getOrDefault("callid", ""));
                return xml("call_log", c == null ? List.of() : List.of(c), CALL);
            }
            case "checkcallstatus": {
                Map<String, String> c = find(Calls, "call_id", q.getOrDefault("callid", ""));
                return "<return>" + (c == null ? "null" : c.get("status")) + "</return>";
            }
            case "answercall": {
                Map<String, String> c = find(Calls, "call_id", q.getOrDefault("callid", ""));
                if (c == null || !open(c)) return "<return>false</return>";
                c.put("status", "2");
                c.put("visitor_name", q.getOrDefault("visitorname", ""));
                return "<return>true</return>";
            }
            case "terminatecall": {
                Map<String, String> c = find(Calls, "call_id", q.getOrDefault("callid", ""));
                if (c == null) return "<return>false</return>";
                c.put("status", "-1");
                c.put("end_time", now());
                closeBooth(c.get("call_id"));
                return "<return>true</return>";
            }
            case "getactivecalls": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> c : Calls) if (open(c)) rows.add(c);
                return xml("call_log", rows, CALL);
            }
            case "getfacilities": return xml("facilities", Facilities, FACILITY);
            case "getfacilityforvisitor": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> v : Visitors)
                    if (v.get("phone_number").equals(q.get("clientid")) && !v.get("facility").isEmpty()) rows.add(find(Facilities, "facility_code", v.get("facility")));
                return xml("facilities", rows, FACILITY);
            }
            case "getinmates": return xml("inmates", Inmates, "inmate_id", "first_name", "middle_name", "last_name", "permission_id", "dob", "cell_id", "restrict_until");
            case "getvisitorbyphone": return xml("visitors", registered("phone_number", q.getOrDefault("phone", ""), null), VISITOR);
            case "getvisitorbyname": {
                String dob = dobOf(q);
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> v : registered("last_name", q.getOrDefault("last", ""), dob))
                    if (v.get("first_name").equalsIgnoreCase(q.getOrDefault("first", ""))) rows.add(v);
                return xml("visitors", rows, VISITOR);
            }
            case "addvisitor": {
                String dob = dobOf(q);
                for (Map<String, String> v : registered("phone_number", q.getOrDefault("clientid", ""), null)) {
                    if (!v.get("last_name").equalsIgnoreCase(q.get("lastname")) || !v.get("first_name").equalsIgnoreCase(q.get("firstname")))
                        return "<return>false</return>";
                    Visitors.remove(v);
                }
                addVisitor("", q.get("lastname"), q.get("firstname"), dob, q.get("clientid"), q.get("email"), q.get("address"),
                        q.get("city"), q.get("state"), q.get("zip"), q.get("country"));
                return "<return>true</return>";
            }
            case "getinmatehistory": return xml("visit_queue", visits("inmate_id", q.get("inmateid"), "0".equals(q.get("includeactive")) ? "1" : null, 0, Long.MAX_VALUE), VISIT);
            case "getvisitorhistory": return xml("visit_queue", visits("client_id", q.get("clientid"), "0".equals(q.get("includeactive")) ? "1" : null, 0, Long.MAX_VALUE), VISIT);
            case "getschedule": return xml("visit_queue", visits(null, null, "1".equals(q.get("activeonly")) ? "0" : null,
                    Long.parseLong(q.getOrDefault("start", "0")) * 1000, Long.parseLong(q.getOrDefault("end", "0")) * 1000), VISIT);
            case "getconfig": {
                StringBuilder sb = new StringBuilder("<return>");
                Config.put("currenttime", now());
                for (Map.Entry<String, String> e : Config.entrySet()) sb.append(element(e.getKey(), e.getValue()));
                return sb.append("</return>").toString();
            }
            case "getpackage": {
                Map<String, String> p = find(Packages, "package_name", q.getOrDefault("packagename", ""));
                return xml("cxpackages", p == null ? List.of() : List.of(p), "package_name", "version", "download_url");
            }
            case "getallrecorders": return xml("recorders", Recorders, "recorder_id", "ip_address", "viewing_url", "external_ip", "external_port", "total_storage");
            case "getrecorder": {
                Map<String, String> r = find(Recorders, "ip_address", q.getOrDefault("ip", ""));
                return xml("recorders", r == null ? List.of() : List.of(r), "recorder_id", "ip_address", "viewing_url", "external_ip", "external_port", "total_storage");
            }
            case "getwaitingdownloads": return xml("downloads", Downloads, "download_id", "start_date", "file_name", "stage", "user_id", "call_id", "nvr");
            case "log": {
                Log.add(q.get("userinfo") + " [" + q.get("errorcode") + "] " + q.get("loginfo"));
                return "<return>true</return>";
            }
            default: return null;
        }
    }

    private static boolean open(Map<String, String> call) {
        String s = call.get("status");
        return s.equals("0") || s.equals("1") || s.equals("2");
    }

    private List<Map<String, String>> registered(String field, String value, String dob) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> v : Visitors)
            if (v.get("facility").isEmpty() && v.get(field).equalsIgnoreCase(value) && (dob == null || dob.equals(v.get("dob")))) rows.add(v);
        return rows;
    }

    /** Visits whose field has the value (any with a null field), of the given status (any when null), between from and to (ms). */
    private List<Map<String, String>> visits(String field, String value, String status, long from, long to) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> v : Visits) {
            long at = Timestamp.valueOf(v.get("event_time")).getTime();
            if ((field == null || v.get(field).equals(value)) && (status == null || v.get("status").equals(status)) && at >= from && at <= to) rows.add(v);
        }
        return rows;
    }

    private Map<String, String> addVisitor(String facility, String last, String first, String dob, String phone, String email,
                                           String address, String city, String state, String zip, String country) {
        Map<String, String> v = row("visitor_id", "" + NextId++, "facility", facility, "last_name", last, "first_name", first, "dob", dob,
                "phone_number", phone, "email", email, "address", address, "city", city, "state", state, "zip", zip, "country", country, "privileged", "0");
        Visitors.add(v);
        return v;
    }

    // ---- the visit booth: echoes every media packet of a call back to the app ----
    private void openBooth(Map<String, String> call) {
        int vport = Integer.parseInt(call.get("video_port")), aport = Integer.parseInt(call.get("audio_port"));
        if (!"127.0.0.1".equals(call.get("host_id")) || vport <= 0 || aport <= 0) return;
        NetMediaSource video = echo("boothvideo", vport, NetMediaDescription.CODEC_H263P, NetMediaDescription.RESOLUTION_320x240, NetMediaDescription.BITRATE_256);
        NetMediaSource audio = echo("boothaudio", aport, NetMediaDescription.CODEC_G7231, 0, 0);
        Booths.put(call.get("call_id"), new NetMediaSource[] {video, audio});
    }

    private static NetMediaSource echo(String name, int port, int codec, int resolution, int bitrate) {
        NetMediaDescription desc = new NetMediaDescription(name, SourceType.Stream, NetMediaDescription.STREAM_SERVER, "127.0.0.1", port, 0);
        desc.SetCodecValues(codec, resolution, bitrate);
        final NetMediaSource source = new NetMediaSource(desc);
        source.AddEventListener((result, input) -> source.Process(result, null));
        source.Open();
        return source;
    }

    private void closeBooth(String callId) {
        NetMediaSource[] booth = Booths.remove(callId);
        if (booth != null) for (NetMediaSource s : booth) s.Stop();
    }

    // ---- formatting ----
    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String field, String value) {
        for (Map<String, String> r : rows) if (value.equals(r.get(field))) return r;
        return null;
    }

    /** The dob parameter, seconds since the epoch as CXService sends it, as the local date yyyy-mm-dd. */
    private static String dobOf(Map<String, String> q) {
        return Instant.ofEpochSecond(Long.parseLong(q.getOrDefault("dob", "0"))).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    private static String now() { return new Timestamp(System.currentTimeMillis()).toString().substring(0, 19); }

    private static String number(double d) { return d == Math.rint(d) ? "" + (long) d : "" + d; }

    private static String element(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    /** Rows as the service lays them out: {@code <return><TABLE><column>value</column>...</TABLE>...</return>}, or {@code <return>null</return>}. */
    private static String xml(String table, List<Map<String, String>> rows, String... columns) {
        if (rows.isEmpty()) return "<return>null</return>";
        StringBuilder sb = new StringBuilder("<return>");
        for (Map<String, String> r : rows) {
            sb.append('<').append(table).append('>');
            for (String c : columns) sb.append(element(c, r.getOrDefault(c, "")));
            sb.append("</").append(table).append('>');
        }
        return sb.append("</return>").toString();
    }

    private static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    private static String json(Map<String, String> r, String... fields) {
        StringBuilder sb = new StringBuilder("{");
        for (String f : fields) {
            boolean numeric = f.endsWith(":n");
            String name = numeric ? f.substring(0, f.length() - 2) : f;
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(name)).append(':').append(numeric ? r.get(name) : quote(r.get(name)));
        }
        return sb.append('}').toString();
    }

    private static String visitorJson(Map<String, String> v) {
        Map<String, String> out = row("visitorid", v.get("visitor_id"), "lastname", v.get("last_name"), "firstname", v.get("first_name"),
                "dob", v.get("dob"), "phone", v.get("phone_number"), "email", v.get("email"), "address", v.get("address"), "city", v.get("city"),
                "state", v.get("state"), "zip", v.get("zip"));
        return json(out, "visitorid:n", "lastname", "firstname", "dob", "phone", "email", "address", "city", "state", "zip");
    }
}
