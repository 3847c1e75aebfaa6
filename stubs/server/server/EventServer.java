/*
 * Event server stand-in (test source, not part of the app): a small JDK HttpServer on 127.0.0.1 and a free
 * port that answers the calls the app makes at start and sync, computed from the JSON files in its data
 * folder (default stubs/server/data, or the system property quavovel.server.data) and from what the app posts.
 *
 *   EventServer s = EventServer.start();  System.setProperty("quavovel.server", s.url());  ...  s.stop();
 *
 * URL mapping assumed (R = url() = "http://127.0.0.1:PORT/", the value of quavovel.server):
 *   BASE_URL         = R                -> R + "Export.ashx?...", R + "api/EvtUtenti.ashx?...", R + "public/..."
 *                                          push library (PushParams apiHost = BASE_URL): R + "GetMessages.ashx?..."
 *   QUAVOVEL_API_URL = R without the "/" -> QUAVOVEL_API_URL + "/public/917/..." = R + "public/917/..."
 *   WEB_API_URL      = R + "webapi/"    -> Retrofit "{path}": R + "webapi/Logging/logException" (as ApplicationData_V2
 *                                          derives it; other non-.ashx paths under R + "api/" are answered the same way)
 *   ServiceFactory (QuavovelService) on BASE_URL: "Auth.ashx" -> R + "Auth.ashx"; "/login.ashx", "/api/..." -> host root.
 *
 * Data files: each *.json holds {"Tipo": [records]}; Export.ashx?Tipo=X answers the X records that match the
 * query (a parameter filters a record that has a field of that name; Gruppo keeps records whose _Gruppi meets
 * the user's groups) as <root><X><Field type="...">value</Field>...</X></root>, the XML that BaseContentHandler
 * and XmlParseUtil read. Keys starting with "_" are not sent, "~/" at the start of a text becomes R, and a field
 * given as {"value": v, "type": t, attr: ...} sets the XML type and display attributes.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class EventServer {
    private static final DateTimeFormatter DF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d");
    private static final Set<String> NOT_FILTERS = new HashSet<>(Arrays.asList(
            "typedevice", "releaseparserengine", "lingua", "tipo", "devicewidth", "deviceheight"));
    /** The app's CacheControl.Sezione names. */
    private static final List<String> SECTIONS = Arrays.asList("SplashScreen", "Sfondo", "Tasti", "Header", "Banner",
            "Contenuti", "Repository", "Agenda", "Messaggi", "LogoCredits", "Font", "SessioniCheckin", "Utenti",
            "EvtUserChat", "EvtUserParticipant", "Parametri", "Beacon", "ParamEvtUser", "MyAgendaView",
            "MyContactList", "Gallery", "EvtUserProfile");

    private HttpServer http;
    private final Path dataDir;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, List<JsonObject>> data = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> sections = new LinkedHashMap<>();
    private final List<JsonObject> agenda = new ArrayList<>(), chats = new ArrayList<>(), exceptions = new ArrayList<>();
    private final List<JsonElement> statistics = new ArrayList<>(), ratings = new ArrayList<>();
    private final Map<String, Map<String, String>> pushRead = new HashMap<>();
    private final Map<String, Set<String>> pushDeleted = new HashMap<>();
    private final List<JsonObject> leadExports = new ArrayList<>();
    private long nextId = 900000;
    /** How long a password changed through EvtUtenti.ashx passwordChange stays valid. */
    private static final int PASSWORD_DAYS = 365;

    private EventServer(Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        long modified = 0;
        try (Stream<Path> files = Files.list(this.dataDir)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
                modified = Math.max(modified, Files.getLastModifiedTime(f).toMillis());
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
                        if (e.getValue().isJsonArray())
                            for (JsonElement rec : e.getValue().getAsJsonArray())
                                data.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(rec.getAsJsonObject());
                }
            }
        }
        List<JsonObject> chatsSent = data.remove("EvtUserChat");   // chat messages already sent, as SendMessage.ashx keeps them
        if (chatsSent != null) chats.addAll(chatsSent);
        String loaded = DF.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC));
        for (String s : SECTIONS) sections.put(s, loaded);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    public static EventServer start() throws IOException {
        return start(Paths.get(System.getProperty("quavovel.server.data", "stubs/server/data")));
    }

    public static EventServer start(Path dataDir) throws IOException {
        EventServer s = new EventServer(dataDir);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Starts again on the same port, with what it held (a test stops it to see the app's error path). */
    public void restart() throws IOException {
        InetSocketAddress address = http.getAddress();
        http = HttpServer.create(address, 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // What the app posted, for tests.
    public synchronized List<JsonElement> statistics() { return new ArrayList<>(statistics); }
    public synchronized List<JsonElement> ratings() { return new ArrayList<>(ratings); }
    public synchronized List<JsonObject> agenda() { return new ArrayList<>(agenda); }
    public synchronized List<JsonObject> chats() { return new ArrayList<>(chats); }
    /** The business cards a user has read (ScambioBiglietti, Leads/Handle.ashx Add and Delete). */
    public synchronized List<JsonObject> contacts(long idEvtUser) {
        return records("ScambioBiglietti").stream().filter(s -> num(str(s, "IdEvtUser")) == idEvtUser).collect(Collectors.toList());
    }
    /** The lead exports asked for (Leads/Handle.ashx Export): user, e-mail addresses and the contacts sent. */
    public synchronized List<JsonObject> leadExports() { return new ArrayList<>(leadExports); }
    /** The ids of the push messages a user (or a device UDID) has read (SetMessageRead.ashx). */
    public synchronized Set<String> pushesRead(String owner) { return new HashSet<>(pushRead.getOrDefault(owner, Collections.emptyMap()).keySet()); }
    /** A chat message from one user to another, as SendMessage.ashx stores it; returns its id. */
    public synchronized String chatMessage(long idSender, long idRecipient, String text) {
        return str((JsonObject) sendChat(obj("IdSender", idSender, "IdRecipient", idRecipient, "text", text).toString()), "Id");
    }
    public synchronized JsonObject user(String userName) { return find("EvtUser", "User", userName); }

    /** Publishes an app build for the event (Export.ashx Tipo=EventoVersioneApp): replaces the event's record. */
    public synchronized void appVersion(long idEvento, long build, boolean required) {
        records("EventoVersioneApp").removeIf(r -> String.valueOf(idEvento).equals(str(r, "IdEvento")));
        records("EventoVersioneApp").add(obj("IdEvento", idEvento, "Build", build, "Required", required));
    }
    /** A record of the data by one of its fields, for a test to change what the server serves. */
    public synchronized JsonObject record(String tipo, String field, String value) { return find(tipo, field, value); }

    /** Sends a push message (idUtente null: to every device of the event); returns its id. */
    public synchronized long sendPush(long idEvento, Long idUtente, String lingua, String subject, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("Id", ++nextId);
        m.addProperty("IdEvento", idEvento);
        if (idUtente != null) m.addProperty("IdUtente", idUtente);
        m.addProperty("CreatedAt", now());
        m.add("Subject", obj(lingua, subject));
        m.add("Text", obj(lingua, text));
        records("PushMessage").add(m);
        touch("Messaggi");
        return nextId;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), p = path.toLowerCase(Locale.ROOT);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (p.startsWith("/public/")) {
                Path f = dataDir.resolve(path.substring(1)).normalize();
                if (f.startsWith(dataDir.resolve("public")) && Files.isRegularFile(f))
                    send(ex, 200, Files.probeContentType(f), Files.readAllBytes(f));
                else
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonElement out;
            switch (p) {
                case "/export.ashx":
                    send(ex, 200, "text/xml; charset=utf-8", export(q).getBytes(StandardCharsets.UTF_8));
                    return;
                case "/login.ashx": out = login(ex, q); break;
                case "/auth.ashx": out = auth(q); break;
                case "/api/evtutenti.ashx": out = evtUtenti(q, body); break;
                case "/api/evtusermyagenda.ashx": out = myAgenda(q, body); break;
                case "/exportjson.ashx": out = exportJson(q, body); break;
                case "/api/setstatistiche.ashx": out = store(statistics, body); break;
                case "/api/setratings.ashx": out = store(ratings, body); break;
                case "/getmessages.ashx": out = getMessages(q); break;
                case "/gettotalnumberofunreadmessagesforuser.ashx": out = unreadTotals(q); break;
                case "/setmessageread.ashx":   // true when the id is a push message of this event for all or for this user
                    boolean pushFound = records("PushMessage").stream().anyMatch(m -> str(m, "Id").equals(q.get("IdMessaggio"))
                            && str(m, "IdEvento").equals(q.get("IdEvento")) && (str(m, "IdUtente") == null || str(m, "IdUtente").equals(q.get("IdUtente"))));
                    if (pushFound) pushRead.computeIfAbsent(owner(q), k -> new HashMap<>()).putIfAbsent(q.get("IdMessaggio"), now());
                    out = new JsonPrimitive(pushFound); break;
                case "/setmessagedeleted.ashx":
                    out = new JsonPrimitive(pushDeleted.computeIfAbsent(owner(q), k -> new HashSet<>()).add(q.get("ID_P"))); break;
                case "/sendmessage.ashx": out = sendChat(body); break;
                case "/getmessagesbetweenusers.ashx": out = chatsBetween(q); break;
                case "/getnumberofunreadmessagesforuser.ashx":
                    out = new JsonPrimitive(unreadChats(num(q.get("ID_RECIPIENT")), num(q.get("ID_SENDER")))); break;
                case "/setmessageasread.ashx":
                    JsonObject chat = chats.stream().filter(c -> str(c, "Id").equals(q.get("IdMessaggio"))).findFirst().orElse(null);
                    if (chat != null && !chat.has("ReadAt")) chat.addProperty("ReadAt", now());
                    out = new JsonPrimitive(chat != null); break;
                case "/getrecentchats.ashx": out = recentChats(num(q.get("ID_USER"))); break;
                case "/setchatstatus.ashx": out = chatStatus(q); break;
                case "/api/checkin/checkin.ashx":
                    // the app looks for the text "status": "ok" (with the space), so this answer is pretty-printed
                    send(ex, 200, "application/json; charset=utf-8", new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                            .create().toJson(checkinAshx(q)).getBytes(StandardCharsets.UTF_8));
                    return;
                case "/leads/handle.ashx": out = leads(q, body); break;
                default:
                    if (p.startsWith("/webapi/") || p.startsWith("/api/")) {
                        out = webApi(ex, path.substring(path.indexOf('/', 1) + 1), body);
                        break;
                    }
                    send(ex, 404, "text/plain", ("no such endpoint " + path).getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- Export.ashx

    private String export(Map<String, String> q) {
        String tipo = q.getOrDefault("Tipo", "");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n");
        for (JsonObject r : exportRecords(tipo, q)) {
            if (!matches(tipo, r, q)) continue;
            sb.append("  <").append(tipo).append(">\n");
            for (Map.Entry<String, JsonElement> f : r.entrySet()) {
                String k = f.getKey();
                JsonElement v = f.getValue();
                JsonObject attrs = new JsonObject();
                if (k.startsWith("_") || (k.equalsIgnoreCase("Pass") && tipo.equalsIgnoreCase("EvtUser"))) continue;
                if (v.isJsonObject() && v.getAsJsonObject().has("value")) {
                    attrs = v.getAsJsonObject().deepCopy();
                    v = attrs.remove("value");
                }
                if (!v.isJsonPrimitive() || v.getAsString().isEmpty()) continue;
                JsonElement type = attrs.remove("type");
                sb.append("    <").append(k).append(" type=\"").append(type != null ? type.getAsString() : typeOf(v.getAsJsonPrimitive())).append('"');
                for (Map.Entry<String, JsonElement> a : attrs.entrySet())
                    sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue().getAsString())).append('"');
                sb.append('>').append(esc(resolve(v.getAsString()))).append("</").append(k).append(">\n");
            }
            sb.append("  </").append(tipo).append(">\n");
        }
        return sb.append("</root>\n").toString();
    }

    /** The records of a Tipo; CacheControl, MyAgendaView, EvtUserExtra and the repository links are computed. */
    private List<JsonObject> exportRecords(String tipo, Map<String, String> q) {
        List<JsonObject> res = new ArrayList<>();
        switch (tipo.toLowerCase(Locale.ROOT)) {
            case "cachecontrol":
                for (Map.Entry<String, String> s : sections.entrySet())
                    res.add(obj("Sezione", s.getKey(), "UltimoAggiornamento", s.getValue()));
                return res;
            case "myagendaview":
                return myAgendaView();
            case "evtuserminimal":
                return participants();
            case "evtuserextra":
                for (JsonObject u : records("EvtUser"))
                    if (u.has("ExtraDati") && u.get("ExtraDati").isJsonArray())
                        for (JsonElement e : u.getAsJsonArray("ExtraDati"))
                            if (e.isJsonObject()) {
                                JsonObject x = e.getAsJsonObject().deepCopy();
                                x.add("IdEvtUser", u.get("Id"));
                                x.add("_IdEvento", u.get("IdEvento"));
                                res.add(x);
                            }
                return res;
            case "repository":
                for (JsonObject r : records(tipo)) {
                    JsonObject c = r.deepCopy();
                    if (!"3".equals(str(c, "IdTipo")) && str(c, "PathFisico") != null && !c.has("PathCompleto"))
                        c.addProperty("PathCompleto", "~/public/FileRepository" + str(c, "PathFisico"));
                    res.add(c);
                }
                return res;
            default:
                return records(tipo);
        }
    }

    /**
     * The users' agendas: the data's MyAgendaView records and the saved entries, each dated by what it points to (an
     * agenda session, type 1, or a check-in session, type 2, whose UTC times become the event's local time like the
     * others). _IdEvtUser names the user for ExportJson's id_evt_user.
     */
    private List<JsonObject> myAgendaView() {
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject r : records("MyAgendaView")) {
            JsonObject v = r.deepCopy();
            v.addProperty("_IdEvtUser", num(str(r, "IdUtente")));
            res.add(v);
        }
        for (JsonObject a : agenda) {
            long type = num(str(a, "IdTipoMyAgenda"));
            JsonObject s = type == 1 ? find("Incontro", "Id", str(a, "IdAgenda"))
                    : type == 2 ? find("CheckInSessione", "Id", str(a, "IdAgenda")) : null;
            JsonObject v = obj("Id", num(str(a, "Id")), "IdUtente", num(str(a, "IdEvtUser")), "_IdEvtUser", num(str(a, "IdEvtUser")),
                    "IdObject", num(str(a, "IdAgenda")), "TypeMyAgenda", type);
            if (s != null) {
                v.add("IdEvento", s.get("IdEvento"));
                if (type == 1) {
                    v.add("StartDate", s.get("DataOra"));
                    v.add("EndDate", s.get("DataOraFine"));
                } else {
                    JsonObject e = find("Evento", "Id", str(s, "IdEvento"));
                    java.time.ZoneId zone = java.time.ZoneId.of(e != null && str(e, "TimeZoneIANA") != null ? str(e, "TimeZoneIANA") : "UTC");
                    for (String[] f : new String[][]{{"StartDate", "Sessione_ValidoDal", "ValidoDal"}, {"EndDate", "Sessione_ValidoAl", "ValidoAl"}}) {
                        String utc = str(s, f[1]) != null ? str(s, f[1]) : str(s, f[2]);
                        if (utc != null)
                            v.addProperty(f[0], DF.format(LocalDateTime.parse(utc, DF).atZone(ZoneOffset.UTC).withZoneSameInstant(zone)));
                    }
                }
            }
            res.add(v);
        }
        return res;
    }

    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*select\\s+(count\\(\\*\\)(?:\\s+as\\s+(\\w+))?|\\*)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*");
    private static final Pattern EQUALS = Pattern.compile("(?s)\\s*(\\w+)\\s*=\\s*'?(.*?)'?\\s*");

    /**
     * ExportJson.ashx: the app's QuavovelQuery {"query": "select count(*) [as a] | * from T [where c = v and ...]"}
     * run on the users' agendas (my_agenda_view) within the event. Columns are matched without underscores
     * (id_evt_user = IdEvtUser); other queries and tables are refused.
     */
    private JsonElement exportJson(Map<String, String> q, String body) {
        String sql = str(JsonParser.parseString(body).getAsJsonObject(), "query");
        java.util.regex.Matcher m = SELECT.matcher(sql == null ? "" : sql);
        if (!m.matches()) return result("ko", JsonNull.INSTANCE, "UNSUPPORTED QUERY");
        if (!m.group(3).equalsIgnoreCase("my_agenda_view")) return result("ko", JsonNull.INSTANCE, "UNKNOWN TABLE " + m.group(3));
        JsonArray rows = new JsonArray();
        for (JsonObject r : myAgendaView()) {
            boolean ok = str(r, "IdEvento") == null || str(r, "IdEvento").equals(q.get("IdEvento"));
            for (String cond : m.group(4) == null ? new String[0] : m.group(4).split("(?i)\\s+and\\s+")) {
                java.util.regex.Matcher c = EQUALS.matcher(cond);
                if (!c.matches()) return result("ko", JsonNull.INSTANCE, "UNSUPPORTED CONDITION " + cond.trim());
                String v = str(r, c.group(1).replace("_", ""));
                ok &= v != null && (v.equalsIgnoreCase(c.group(2)) || num(v) != 0 && num(v) == num(c.group(2)));
            }
            if (ok) rows.add(plain(r));
        }
        if (m.group(1).equals("*")) return result("ok", rows, null);
        JsonArray count = new JsonArray();
        count.add(obj(m.group(2) == null ? "count" : m.group(2), rows.size()));
        return result("ok", count, null);
    }

    private boolean matches(String tipo, JsonObject r, Map<String, String> q) {
        for (Map.Entry<String, String> p : q.entrySet()) {
            String k = p.getKey();
            if (NOT_FILTERS.contains(k.toLowerCase(Locale.ROOT))) continue;
            if (k.equalsIgnoreCase("Gruppo")) {
                String only = str(r, "Gruppi");
                if (only != null && !only.trim().isEmpty() && Collections.disjoint(split(only), split(p.getValue())))
                    return false;
                continue;
            }
            if (k.equalsIgnoreCase("IdEvento") && tipo.equalsIgnoreCase("Evento")) k = "Id";
            String f = str(r, k);
            if (f != null && !f.equalsIgnoreCase(p.getValue())) return false;
        }
        return true;
    }

    private static String typeOf(JsonPrimitive v) {
        if (v.isBoolean()) return "boolean";
        if (v.isNumber()) return v.getAsString().matches("-?\\d+") ? "Int64" : "NUMERICO";
        return DATE.matcher(v.getAsString()).matches() ? "DateTime" : "String";
    }

    // ---------------------------------------------------------------- users and agenda (ServiceFactory calls)

    private JsonElement login(HttpExchange ex, Map<String, String> q) {
        JsonObject acc = find("Account", "User", q.get("User"));
        if (acc == null || !Objects.equals(str(acc, "Pass"), q.get("Pass"))) return result("ko", JsonNull.INSTANCE, "LOGIN FAILED");
        String token = UUID.randomUUID().toString();
        ex.getResponseHeaders().add("Set-Cookie", "QUAVOVEL_AUTH=" + token + "; path=/");
        return result("ok", new JsonPrimitive(token), null);
    }

    private JsonElement auth(Map<String, String> q) {
        JsonObject u = null;
        for (JsonObject r : records("EvtUser"))
            if (String.valueOf(q.get("IDEvento")).equals(str(r, "IdEvento")) && String.valueOf(q.get("user")).equalsIgnoreCase(str(r, "User")))
                u = r;
        if (u == null) return result("ko", JsonNull.INSTANCE, "USER NOT FOUND");
        if (!Objects.equals(str(u, "Pass"), q.get("password"))) return result("ko", JsonNull.INSTANCE, "WRONG PASSWORD");
        if ("false".equals(str(u, "Attivo"))) return result("ko", JsonNull.INSTANCE, "USER NOT ACTIVE");
        u.addProperty("UDID", q.get("UDID"));
        if (!u.has("DateFirstLogin")) u.addProperty("DateFirstLogin", now());
        if (!u.has("UserKey")) u.addProperty("UserKey", UUID.randomUUID().toString());
        u.addProperty("DateLastLogin", now());
        return result("ok", plain(u), null);
    }

    private JsonElement evtUtenti(Map<String, String> q, String body) {
        String m = q.getOrDefault("m", "");
        if (m.equalsIgnoreCase("get")) {
            JsonObject u = find("EvtUser", q.getOrDefault("ID_U", "").matches("\\d+") ? "Id" : "User", q.get("ID_U"));
            return u == null ? result("ko", JsonNull.INSTANCE, "USER NOT FOUND") : result("ok", plain(u), null);
        }
        if (m.equalsIgnoreCase("passwordChange")) {
            // the user is looked up by id and old password; a new password runs for PASSWORD_DAYS days
            JsonObject u = find("EvtUser", "Id", q.get("ID_U"));
            if (u == null || !Objects.equals(str(u, "Pass"), q.get("OP"))) return obj("status", "ko", "error", "USER NOT FOUND");
            if (q.getOrDefault("NP", "").length() < 6) return obj("status", "ko", "error", "INSECURE PASSWORD;minl=6");
            u.addProperty("Pass", q.get("NP"));
            u.addProperty("DataScadenzaPassword", DF.format(LocalDateTime.now(ZoneOffset.UTC).plusDays(PASSWORD_DAYS).truncatedTo(ChronoUnit.SECONDS)));
            return result("ok", plain(u), null);
        }
        JsonObject b = JsonParser.parseString(body).getAsJsonObject();
        JsonObject u = num(str(b, "Id")) > 0 ? find("EvtUser", "Id", str(b, "Id")) : null;
        if (m.equalsIgnoreCase("saveExtraParameters")) {
            if (u == null || !Objects.equals(str(u, "Pass"), str(b, "Pass"))) return result("ko", JsonNull.INSTANCE, "USER NOT FOUND");
            mergeExtras(u, b.get("ExtraDati"));
        } else if (m.equalsIgnoreCase("save")) {
            if (u == null && find("EvtUser", "User", str(b, "User")) != null) return result("ko", JsonNull.INSTANCE, "USER ALREADY EXISTS");
            if (u == null) {
                if (str(b, "Pass") == null || str(b, "Pass").length() < 6) return result("ko", JsonNull.INSTANCE, "INSECURE PASSWORD;minl=6");
                u = obj("Id", ++nextId, "Attivo", true, "CreatoInApp", true, "Pass", str(b, "Pass"));
                records("EvtUser").add(u);
            }
            // the server sets Attivo and CreatoInApp, the password (changed only through passwordChange) and its expiry;
            // the extra values sent replace those of the same parameter
            for (Map.Entry<String, JsonElement> e : b.entrySet())
                if (!Arrays.asList("Id", "Pass", "DataScadenzaPassword", "Attivo", "CreatoInApp", "ExtraDati").contains(e.getKey()) && !e.getValue().isJsonNull())
                    u.add(e.getKey(), e.getValue());
            mergeExtras(u, b.get("ExtraDati"));
        } else {
            return result("ko", JsonNull.INSTANCE, "UNKNOWN METHOD " + m);
        }
        touch("Utenti");
        return result("ok", plain(u), null);
    }

    /** Stores the extra values sent (ExtraDati) on the user: one value a parameter, an empty value removes it. */
    private static void mergeExtras(JsonObject u, JsonElement sent) {
        if (sent == null || !sent.isJsonArray()) return;
        JsonArray extras = u.has("ExtraDati") && u.get("ExtraDati").isJsonArray() ? u.getAsJsonArray("ExtraDati") : new JsonArray();
        for (JsonElement e : sent.getAsJsonArray()) {
            String parametro = e.isJsonObject() ? str(e.getAsJsonObject(), "IdParametro") : null;
            if (parametro == null || num(parametro) == 0) continue;
            for (int i = extras.size() - 1; i >= 0; i--)
                if (num(str(extras.get(i).getAsJsonObject(), "IdParametro")) == num(parametro)) extras.remove(i);
            String value = str(e.getAsJsonObject(), "Value");
            if (value != null && !value.isEmpty()) extras.add(obj("IdParametro", num(parametro), "Value", value));
        }
        u.add("ExtraDati", extras);
    }

    private JsonElement myAgenda(Map<String, String> q, String body) {
        if ("delete".equalsIgnoreCase(q.get("m"))) {
            boolean removed = agenda.removeIf(a -> str(a, "IdAgenda").equals(q.get("IdAgenda")) && str(a, "IdEvtUser").equals(q.get("IdEvtUser")));
            touch("MyAgendaView");
            return result("ok", new JsonPrimitive(removed), null);
        }
        JsonObject b = JsonParser.parseString(body).getAsJsonObject();
        JsonObject a = obj("Id", ++nextId, "IdAgenda", num(str(b, "IdAgenda")), "IdEvtUser", num(str(b, "IdEvtUser")),
                "IdTipoMyAgenda", str(b, "IdTipoMyAgenda") == null ? 1 : num(str(b, "IdTipoMyAgenda")),
                "Note", str(b, "Note") == null ? "" : str(b, "Note"));
        agenda.removeIf(x -> str(x, "IdAgenda").equals(str(a, "IdAgenda")) && str(x, "IdEvtUser").equals(str(a, "IdEvtUser")));
        agenda.add(a);
        touch("MyAgendaView");
        return a;
    }

    private JsonElement store(List<JsonElement> into, String body) {
        JsonElement b = JsonParser.parseString(body);
        if (b.isJsonArray()) b.getAsJsonArray().forEach(into::add); else into.add(b);
        return result("ok", new JsonPrimitive(into.size()), null);
    }

    /** Web API (WEB_API_URL): {"Exception": {Code, Message} or null, "Data": ...}; Basic auth = event app key : client key. */
    private JsonElement webApi(HttpExchange ex, String endpoint, String body) {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        JsonObject event = null;
        try {
            String[] kc = new String(Base64.getDecoder().decode(auth.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8).split(":", 2);
            for (JsonObject e : records("Evento"))
                if (kc.length == 2 && kc[0].equals(str(e, "QuavovelAppKey")) && kc[1].equals(str(e, "QuavovelClientKey"))) event = e;
        } catch (IllegalArgumentException ignored) {
        }
        if (event == null) return obj("Exception", obj("Code", 401, "Message", "Unauthorized"), "Data", JsonNull.INSTANCE);
        if (endpoint.equalsIgnoreCase("Logging/logException")) {
            exceptions.add(obj("IdEvento", event.get("Id"), "IdEvtUser", ex.getRequestHeaders().getFirst("X-IDEVTUSER"),
                    "UUID", ex.getRequestHeaders().getFirst("X-UUID"), "Device", ex.getRequestHeaders().getFirst("X-DEVICE"),
                    "App", ex.getRequestHeaders().getFirst("X-APP"), "Data", JsonParser.parseString(body)));
            return obj("Exception", JsonNull.INSTANCE, "Data", true);
        }
        if (endpoint.equalsIgnoreCase("CheckIn/setMovement")) {
            JsonObject b = JsonParser.parseString(body).getAsJsonObject();
            JsonElement r = setMovement(num(str(event, "Id")), num(str(b, "IdEvtUser")), num(str(b, "IdSession")),
                    Boolean.parseBoolean(str(b, "bCheckIn")), (int) num(str(b, "MovementType")), str(b, "Data"));
            return r.isJsonPrimitive() ? obj("Exception", obj("Code", 400, "Message", r.getAsString()), "Data", JsonNull.INSTANCE)
                    : obj("Exception", JsonNull.INSTANCE, "Data", r);
        }
        if (endpoint.equalsIgnoreCase("CheckIn/getLastMovement")) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JsonObject m = movements.get(num(q.get("IdEvtUser")) + "/" + num(q.get("IdSession")));
            return obj("Exception", JsonNull.INSTANCE, "Data", m == null ? JsonNull.INSTANCE : m.deepCopy());
        }
        return obj("Exception", obj("Code", 404, "Message", "Unknown endpoint " + endpoint), "Data", JsonNull.INSTANCE);
    }

    // ---------------------------------------------------------------- networking: participants and leads

    private static final List<String> MINIMAL = Arrays.asList("Id", "IdEvento", "Nome", "Cognome", "User", "Azienda", "Ruolo",
            "Chat", "Email", "Tag", "PictureUrl", "Twitter", "Facebook", "Linkedin", "Instagram", "Youtube", "Url",
            "IdInsertType", "GooglePlus", "groups", "DateFirstLogin", "QrCode");

    /**
     * The participants (Tipo=EvtUserMinimal): the data's EvtUserMinimal records and the event users (EvtUser) that are
     * not marked Partecipante false, with the fields of EvtUserSuper and the full names built.
     */
    private List<JsonObject> participants() {
        List<JsonObject> res = new ArrayList<>();
        List<JsonObject> all = new ArrayList<>(records("EvtUserMinimal"));
        for (JsonObject u : records("EvtUser"))
            if (!"false".equals(str(u, "Partecipante")) && find("EvtUserMinimal", "Id", str(u, "Id")) == null) all.add(u);
        for (JsonObject u : all) {
            JsonObject m = new JsonObject();
            for (String k : MINIMAL)
                if (u.has(k)) m.add(k, u.get(k));
            String nome = Objects.toString(str(u, "Nome"), ""), cognome = Objects.toString(str(u, "Cognome"), "");
            m.addProperty("FullName", (nome + " " + cognome).trim());
            m.addProperty("ReversedFullName", (cognome + " " + nome).trim());
            res.add(m);
        }
        return res;
    }

    /**
     * Leads/Handle.ashx: m=Add stores that ID_UR read the card of ID_UO (one ScambioBiglietti a pair, kept per reader)
     * and answers it with the participant read; m=Delete removes it; m=Export (UserKey, Emails) sends the user's
     * contacts by mail, here kept in leadExports.
     */
    private JsonElement leads(Map<String, String> q, String body) {
        String m = q.getOrDefault("m", "");
        if (m.equalsIgnoreCase("Export")) {
            JsonObject u = q.getOrDefault("UserKey", "").isEmpty() ? null : find("EvtUser", "UserKey", q.get("UserKey"));
            if (u == null) return result("ko", new JsonPrimitive(false), "USER NOT FOUND");
            if (q.getOrDefault("Emails", "").trim().isEmpty()) return result("ko", new JsonPrimitive(false), "NO RECIPIENTS");
            JsonArray read = new JsonArray();
            contacts(num(str(u, "Id"))).forEach(s -> read.add(s.get("IdUtenteLetto")));
            leadExports.add(obj("IdEvtUser", u.get("Id"), "Emails", q.get("Emails"), "Lingua", q.get("Lingua"), "Contacts", read));
            return result("ok", new JsonPrimitive(true), null);
        }
        JsonObject b = JsonParser.parseString(body).getAsJsonObject();
        long reader = num(str(b, "ID_UR")), other = num(str(b, "ID_UO"));
        JsonObject card = null;
        for (JsonObject s : contacts(reader))
            if (num(str(s, "IdUtenteLetto")) == other) card = s;
        if (m.equalsIgnoreCase("Delete")) {
            boolean removed = card != null && records("ScambioBiglietti").remove(card);
            touch("MyContactList");
            return result("ok", new JsonPrimitive(removed), null);
        }
        if (!m.equalsIgnoreCase("Add")) return result("ko", JsonNull.INSTANCE, "UNKNOWN METHOD " + m);
        JsonObject user = null;
        for (JsonObject p : participants())
            if (num(str(p, "Id")) == other) user = p;
        if (user == null || reader <= 0) return result("ko", JsonNull.INSTANCE, "USER NOT FOUND");
        if (card == null) {
            card = obj("Id", ++nextId, "_IdEvtUser", reader, "IdEvento", num(str(b, "ID_E")), "IdUtenteLetto", other,
                    "Nota", Objects.toString(str(b, "NOTE"), ""));
            records("ScambioBiglietti").add(card);
            touch("MyContactList");
        } else if (str(b, "NOTE") != null) {
            // the card already read: Add with a NOTE is how ViewProfileActivity saves the note on the contact
            card.addProperty("Nota", str(b, "NOTE"));
            touch("MyContactList");
        }
        return result("ok", obj("Scambio", plain(card), "UtenteLetto", user), null);
    }

    // ---------------------------------------------------------------- check-in movements (Web API CheckIn/..., checkin.ashx)

    private static final String NO_DATE = "0001-01-01T00:00:00";
    /** Each user's last movement in each check-in session, by "IdEvtUser/IdSessione", as the app's CarriedOutCheckIn. */
    private final Map<String, JsonObject> movements = new HashMap<>();

    /** The last movement of a user in a session (null: none), for tests. */
    public synchronized JsonObject movement(long idEvtUser, long idSessione) {
        JsonObject m = movements.get(idEvtUser + "/" + idSessione);
        return m == null ? null : m.deepCopy();
    }

    /** A check-in (in) or check-out made at the given time: {"Movement", "Session"}, or the error text. */
    private JsonElement setMovement(long idEvento, long idEvtUser, long idSessione, boolean in, int type, String at) {
        JsonObject u = find("EvtUser", "Id", String.valueOf(idEvtUser)), s = find("CheckInSessione", "Id", String.valueOf(idSessione));
        if (u == null || num(str(u, "IdEvento")) != idEvento) return new JsonPrimitive("user not found");
        if (s == null || num(str(s, "IdEvento")) != idEvento || "false".equals(str(s, "Stato"))) return new JsonPrimitive("session not found");
        JsonObject m = movements.get(idEvtUser + "/" + idSessione);
        boolean inside = m != null && NO_DATE.equals(str(m, "DataOut"));
        if (in == inside) return new JsonPrimitive(in ? "movement already registered" : "movement not found");
        if (m == null)
            movements.put(idEvtUser + "/" + idSessione, m = obj("Id", ++nextId, "IdSessione", idSessione, "IdEvtUser", idEvtUser, "IdTipoSessioneOut", 0));
        m.addProperty(in ? "DataIn" : "DataOut", at == null ? now() : at);
        m.addProperty(in ? "IdTipoSessioneIn" : "IdTipoSessioneOut", type);
        if (in) m.addProperty("DataOut", NO_DATE);
        return obj("Movement", m.deepCopy(), "Session", plain(s));
    }

    /** checkin.ashx?m=setMovimentoBeacon: a beacon check-in given in the query; {status, result: the session} or {status, error}. */
    private JsonElement checkinAshx(Map<String, String> q) {
        if (!"setMovimentoBeacon".equalsIgnoreCase(q.get("m"))) return obj("status", "ko", "error", "unknown method " + q.get("m"));
        JsonElement r = setMovement(num(q.get("IdEvento")), num(q.get("idUser")), num(q.get("idSessione")), true, 2, null);
        return r.isJsonPrimitive() ? obj("status", "ko", "error", r.getAsString()) : obj("status", "ok", "result", r.getAsJsonObject().get("Session"));
    }

    // ---------------------------------------------------------------- push messages and chats (push library)

    /** The push owner: the user id when one is sent, the device UDID otherwise. */
    private static String owner(Map<String, String> q) {
        String id = q.get("IdUtente");
        return id != null && !id.equals("0") ? id : q.getOrDefault("UDID", "");
    }

    private List<JsonObject> pushFor(Map<String, String> q) {
        String owner = owner(q);
        Set<String> channels = split(q.getOrDefault("Canali", q.getOrDefault("CANALI", "")));
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject m : records("PushMessage")) {
            String to = str(m, "IdUtente");
            JsonArray only = m.has("Canali") ? m.getAsJsonArray("Canali") : new JsonArray();
            Set<String> onlyChannels = new HashSet<>();
            only.forEach(c -> onlyChannels.add(c.getAsString().toLowerCase(Locale.ROOT)));
            if (str(m, "IdEvento").equals(q.get("IdEvento")) && (to == null || to.equals(q.get("IdUtente")))
                    && (onlyChannels.isEmpty() || !Collections.disjoint(onlyChannels, channels))
                    && !pushDeleted.getOrDefault(owner, Collections.emptySet()).contains(str(m, "Id")))
                res.add(m);
        }
        res.sort((a, b) -> str(b, "CreatedAt").compareTo(str(a, "CreatedAt")));
        return res;
    }

    private JsonObject pushJson(JsonObject m, String owner) {
        JsonObject j = obj("objectId", str(m, "Id"), "subject", m.get("Subject"), "text", m.get("Text"),
                "createdAt", obj("iso", str(m, "CreatedAt")));
        String read = pushRead.getOrDefault(owner, Collections.emptyMap()).get(str(m, "Id"));
        if (read != null) j.add("readDate", obj("iso", read));
        return j;
    }

    private JsonElement getMessages(Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (JsonObject m : pushFor(q)) {
            if (q.containsKey("ID_P") && str(m, "Id").equals(q.get("ID_P"))) return pushJson(m, owner(q));
            list.add(pushJson(m, owner(q)));
        }
        return q.containsKey("ID_P") ? JsonNull.INSTANCE : list;
    }

    private JsonElement unreadTotals(Map<String, String> q) {
        String owner = owner(q), suffix = "_" + q.get("IdEvento") + "_" + owner;
        long push = pushFor(q).stream().filter(m -> !pushRead.getOrDefault(owner, Collections.emptyMap()).containsKey(str(m, "Id"))).count();
        long me = num(q.get("IdUtente")), chat = me > 0 ? unreadChats(me, 0) : 0;
        JsonObject detail = new JsonObject();
        for (JsonObject c : chats)
            if (me > 0 && num(str(c, "IdRecipient")) == me && !c.has("ReadAt"))
                detail.addProperty(str(c, "IdSender"), unreadChats(me, num(str(c, "IdSender"))));
        return obj("PUSH" + suffix, push, "CHAT" + suffix, chat, "TOTAL" + suffix, push + chat, "DETAIL" + suffix, detail);
    }

    private JsonElement sendChat(String body) {
        JsonObject b = JsonParser.parseString(body).getAsJsonObject();
        long at = Instant.now().toEpochMilli();
        JsonObject c = obj("Id", String.valueOf(++nextId), "IdSender", num(str(b, "IdSender")), "IdRecipient", num(str(b, "IdRecipient")),
                "text", str(b, "text"), "CreatedAt", DF.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneOffset.UTC)));
        chats.add(c);
        touch("EvtUserChat");
        return obj("Id", str(c, "Id"), "ID_SENDER", c.get("IdSender"), "ID_RECEIVER", c.get("IdRecipient"),
                "TEXT", c.get("text"), "TmstIns", "/Date(" + at + ")/");
    }

    private JsonElement chatsBetween(Map<String, String> q) {
        Set<Long> pair = new HashSet<>(Arrays.asList(num(q.get("ID_USER1")), num(q.get("ID_USER2"))));
        JsonArray res = new JsonArray();
        for (JsonObject c : chats)
            if (pair.equals(new HashSet<>(Arrays.asList(num(str(c, "IdSender")), num(str(c, "IdRecipient")))))) {
                JsonObject j = obj("objectId", str(c, "Id"), "IdSender", c.get("IdSender"), "IdRecipient", c.get("IdRecipient"),
                        "text", c.get("text"), "createdAt", obj("iso", str(c, "CreatedAt")));
                if (c.has("ReadAt")) j.add("readDate", obj("iso", str(c, "ReadAt")));
                res.add(j);
            }
        return obj("results", res);
    }

    /** Unread chats sent to recipient (by sender, or by anyone when sender is 0). */
    private long unreadChats(long recipient, long sender) {
        return chats.stream().filter(c -> num(str(c, "IdRecipient")) == recipient && !c.has("ReadAt")
                && (sender == 0 || num(str(c, "IdSender")) == sender)).count();
    }

    private JsonElement recentChats(long me) {
        Set<Long> others = new LinkedHashSet<>();
        for (int i = chats.size() - 1; i >= 0; i--) {
            long s = num(str(chats.get(i), "IdSender")), r = num(str(chats.get(i), "IdRecipient"));
            if (s == me) others.add(r); else if (r == me) others.add(s);
        }
        JsonArray res = new JsonArray();
        for (long o : others) res.add(obj("nIdUser", o));
        return res;
    }

    private JsonElement chatStatus(Map<String, String> q) {
        JsonObject u = find("EvtUser", "Id", q.get("IdUtente"));
        if (u == null) return new JsonPrimitive(0);
        u.addProperty("Chat", Boolean.parseBoolean(q.get("ENABLE")));
        touch("Utenti");
        return new JsonPrimitive(1);
    }

    // ---------------------------------------------------------------- helpers

    private List<JsonObject> records(String tipo) {
        return data.computeIfAbsent(tipo, k -> new ArrayList<>());
    }

    private JsonObject find(String tipo, String field, String value) {
        for (JsonObject r : records(tipo))
            if (value != null && value.equalsIgnoreCase(str(r, field))) return r;
        return null;
    }

    /** A field as text, looked up ignoring case (or as _field), unwrapping {"value": ...}; null when absent. */
    private static String str(JsonObject r, String key) {
        for (Map.Entry<String, JsonElement> e : r.entrySet()) {
            if (!e.getKey().equalsIgnoreCase(key) && !e.getKey().equalsIgnoreCase("_" + key)) continue;
            JsonElement v = e.getValue();
            if (v.isJsonObject() && v.getAsJsonObject().has("value")) v = v.getAsJsonObject().get("value");
            return v.isJsonPrimitive() ? v.getAsString() : null;
        }
        return null;
    }

    private static long num(String s) {
        try {
            return s == null ? 0 : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** The app's ServiceResponse: status, result, error. */
    private static JsonObject result(String status, JsonElement result, String error) {
        return obj("status", status, "result", result, "error", error);
    }

    /** A record without its server-only (_) fields. */
    private static JsonObject plain(JsonObject r) {
        JsonObject o = new JsonObject();
        r.entrySet().stream().filter(e -> !e.getKey().startsWith("_")).forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private void touch(String section) {
        sections.put(section, now());
    }

    private static String now() {
        return DF.format(LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS));
    }

    private String resolve(String text) {
        return text.startsWith("~/") ? url() + text.substring(2) : text;
    }

    private static Set<String> split(String list) {
        Set<String> s = new HashSet<>();
        for (String x : list.split("[,;|]")) if (!x.trim().isEmpty()) s.add(x.trim().toLowerCase(Locale.ROOT));
        return s;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty())
                    q.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
