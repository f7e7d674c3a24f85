/*
 * Stand-in for the association list server and the associations' web servers (PHP pages that are not
 * part of this project and can't be had here). A small working replacement: it answers every page the
 * app calls, with the parameters the app sends and the replies the app parses, and keeps volunteers,
 * sessions, options and shifts in memory. It starts from the data file stubs/server/associations.txt.
 * It listens on 127.0.0.1 only; the app reaches it through the JVM's http.proxyHost / http.proxyPort,
 * so it sees the original path and query of every address, and takes the form fields of a POST's body
 * (the passwords) as query parameters too.
 */
package gian.volontariato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AssociationServer {
    public static final String DATA_FILE = "stubs/server/associations.txt";
    static final String OK = "nessun errore<br>";

    static class Volunteer {
        int id;
        String nickname, nome = "", cognome = "", via = "", citta = "", email = "", password;
        int eta, cap, livello;
        long telefono;
        int mail = 0, notification = 1, alarm = 1, minutes = 60;
        String token = "", appVersion = "", appDate = "";
    }

    static class Shift {
        int id;
        LocalDate date;
        LocalTime start, end;
        String place = "", notes = "", vehicle = "", creator = "";
        int minimo = 1, massimo = 10;
        int[] volunteers = new int[10];   // volunteer ids, 0 = free slot
        long[] eventIds = new long[10];   // device calendar event of each slot

        int count() {
            int n = 0;
            for (int v : volunteers) if (v != 0) n++;
            return n;
        }

        boolean has(int volunteerId) {
            for (int v : volunteers) if (v == volunteerId) return true;
            return false;
        }
    }

    static class Association {
        final String name;
        final List<Volunteer> volunteers = new ArrayList<>();
        final Map<Long, Integer> sessions = new HashMap<>();
        final List<Shift> shifts = new ArrayList<>();
        int nextVolunteerId = 1, nextShiftId = 1;

        Association(String name) {
            this.name = name;
        }

        Volunteer byNickname(String nickname) {
            for (Volunteer v : volunteers) if (v.nickname.equals(nickname)) return v;
            return null;
        }

        Volunteer byId(int id) {
            for (Volunteer v : volunteers) if (v.id == id) return v;
            return null;
        }

        Shift shift(String id) {
            for (Shift s : shifts) if (Integer.toString(s.id).equals(id)) return s;
            return null;
        }
    }

    /** Reply that is not "nessun errore": the app shows its text. */
    static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    /**
     * Everything the app changes lives in these objects only for the life of this server: nothing
     * is written back to the data file, so each new server starts again from that file alone.
     */
    private final Map<String, Association> associations = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Path and query of every request, in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /**
     * Data file lines: "association=name|path" (path: the folder of its server address) and
     * "administrator=path|nickname|password|nome|cognome". Lines starting with # are comments.
     */
    public AssociationServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] kv = line.split("=", 2);
            String[] f = kv[1].split("\\|", -1);
            if (kv[0].equals("association")) {
                associations.put(f[1], new Association(f[0]));
            } else if (kv[0].equals("administrator")) {
                Association a = associations.get(f[0]);
                Volunteer v = new Volunteer();
                v.id = a.nextVolunteerId++;
                v.nickname = f[1];
                v.password = f[2];
                v.nome = f[3];
                v.cognome = f[4];
                v.livello = 40;
                a.volunteers.add(v);
            }
        }
    }

    public AssociationServer() throws IOException {
        this(Paths.get(DATA_FILE));
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points this JVM's HttpURLConnection at the stand-in. */
    public static void useAsProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new AssociationServer().start(port);
        System.out.println("association server stand-in on 127.0.0.1:" + port
                + " (set http.proxyHost=127.0.0.1 http.proxyPort=" + port + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        String reply;
        int status = 200;
        try {
            Map<String, String> p = parameters(uri.getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.isEmpty()) p.putAll(parameters(body)); // a POST's form fields (passwords)
            reply = answer(uri.getRawPath(), p);
        } catch (Refusal r) {
            reply = r.getMessage() + "<br>";
        } catch (NoSuchPage e) {
            reply = "pagina non trovata";
            status = 404;
        } catch (RuntimeException e) {
            reply = "richiesta non valida: " + e + "<br>";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static class NoSuchPage extends Exception {
    }

    static Map<String, String> parameters(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    synchronized String answer(String path, Map<String, String> p) throws Refusal, NoSuchPage {
        String[] parts = path.replaceAll("^/+", "").split("/");
        if (parts.length != 2) throw new NoSuchPage();
        if (parts[0].equals("VolontariaMente") && parts[1].equals("get_association.php")) {
            StringBuilder out = new StringBuilder(OK);
            List<Association> list = new ArrayList<>(associations.values());
            for (int i = 0; i < 10; i++) out.append(i < list.size() ? list.get(i).name : "").append("<br>");
            return out.toString();
        }
        Association a = associations.get(parts[0]);
        if (a == null) throw new NoSuchPage();
        String page = parts[1];
        switch (page) {
            case "login.php": {
                Volunteer v = a.byNickname(p.getOrDefault("nickname", ""));
                if (v == null || !v.password.equals(p.get("password"))) throw new Refusal("nickname o password errati");
                long session;
                do {
                    session = 1 + (random.nextLong() & 0x3fffffffffffffL);
                } while (a.sessions.containsKey(session));
                a.sessions.put(session, v.id);
                return OK + session + "<br>" + v.livello + "<br>";
            }
            case "list_names.php": {
                StringBuilder out = new StringBuilder(OK);
                for (Volunteer v : a.volunteers) out.append(v.nickname).append("<br>");
                return out.toString();
            }
            case "add_eventID_to_shift.php": {
                Shift s = a.shift(p.get("shiftID"));
                if (s == null) throw new Refusal("turno inesistente");
                s.eventIds[Integer.parseInt(p.get("eventIndex"))] = Long.parseLong(p.get("eventID"));
                return OK;
            }
            default:
                break;
        }
        Volunteer me = user(a, p);
        switch (page) {
            case "logout.php":
                a.sessions.remove(Long.parseLong(p.get("user")));
                return OK;
            case "update_app_ver.php":
                me.appVersion = p.getOrDefault("app_ver", "");
                me.appDate = p.getOrDefault("date", "");
                return OK;
            case "register_FCM_token.php":
                me.token = p.getOrDefault("FCMtoken", "");
                return OK;
            case "who_am_i.php":
                return OK + me.id + "<br>" + me.nickname + "<br>";
            case "get_options.php":
                return OK + me.mail + "<br>" + me.notification + "<br>" + me.alarm + "<br>" + me.minutes + "<br>";
            case "save_options.php":
                me.mail = Integer.parseInt(p.get("email_notification"));
                me.notification = Integer.parseInt(p.get("notification"));
                me.alarm = Integer.parseInt(p.get("alarm"));
                me.minutes = Integer.parseInt(p.get("alarm_advance"));
                return OK;
            case "list_shifts_in_month.php": {
                int month = Integer.parseInt(p.get("month")), year = Integer.parseInt(p.get("year"));
                StringBuilder out = new StringBuilder(OK);
                for (Shift s : sorted(a)) {
                    if (s.date.getMonthValue() != month || s.date.getYear() != year) continue;
                    int status = s.has(me.id) ? 2 : s.count() > 0 ? 1 : 0;
                    out.append(s.date).append("<br>").append(status).append("<br>")
                            .append(s.count() >= s.massimo ? 1 : 0).append("<br>");
                }
                return out.toString();
            }
            case "list_shifts_in_day.php": {
                LocalDate day = LocalDate.of(Integer.parseInt(p.get("year")), Integer.parseInt(p.get("month")),
                        Integer.parseInt(p.get("day")));
                StringBuilder out = new StringBuilder(OK);
                for (Shift s : sorted(a)) {
                    if (!s.date.equals(day)) continue;
                    out.append(s.id).append("<br>").append(s.date).append("<br>").append(s.place).append("<br>")
                            .append(s.notes).append("<br>").append(s.start).append(":00<br>").append(s.end)
                            .append(":00<br>").append(s.vehicle).append("<br>").append(s.minimo).append("<br>")
                            .append(s.massimo).append("<br>");
                    for (int id : s.volunteers) {
                        Volunteer v = a.byId(id);
                        out.append(v == null ? "" : v.nickname).append("<br>");
                    }
                }
                return out.toString();
            }
            case "list_future_shifts.php": {
                StringBuilder out = new StringBuilder(OK);
                LocalDate today = LocalDate.now();
                for (Shift s : sorted(a)) {
                    if (s.date.isBefore(today)) continue;
                    out.append(s.id).append("<br>").append(s.place).append("<br>").append(s.notes).append("<br>")
                            .append(s.creator).append("<br>").append(s.date).append("<br>").append(s.start)
                            .append(":00<br>").append(s.end).append(":00<br>").append(s.vehicle).append("<br>")
                            .append(s.massimo).append("<br>");
                    for (int id : s.volunteers) out.append(id == 0 ? "" : Integer.toString(id)).append("<br>");
                }
                return out.toString();
            }
            case "create_shift.php":
            case "update_shift.php": {
                if (me.livello < 30) throw new Refusal("permesso negato");
                Shift s;
                if (page.equals("create_shift.php")) {
                    s = new Shift();
                    s.creator = me.nickname;
                } else {
                    s = a.shift(p.get("turno_id"));
                    if (s == null) throw new Refusal("turno inesistente");
                }
                int[] ids = new int[10];
                for (int i = 0; i < 10; i++) {
                    String nickname = p.getOrDefault("volontario" + (i + 1), "");
                    if (nickname.isEmpty()) continue;
                    Volunteer v = a.byNickname(nickname);
                    if (v == null) throw new Refusal("volontario sconosciuto: " + nickname);
                    ids[i] = v.id;
                }
                s.place = p.getOrDefault("place", "");
                s.notes = p.getOrDefault("notes", "");
                s.vehicle = p.getOrDefault("vehicle", "");
                s.date = LocalDate.parse(p.get("data"));
                s.start = LocalTime.parse(p.get("inizio")).withSecond(0);
                s.end = LocalTime.parse(p.get("fine")).withSecond(0);
                s.minimo = Integer.parseInt(p.get("minimo"));
                s.massimo = Integer.parseInt(p.get("massimo"));
                for (int i = 0; i < 10; i++) {
                    if (s.volunteers[i] != ids[i]) s.eventIds[i] = 0;
                    s.volunteers[i] = ids[i];
                }
                if (page.equals("create_shift.php")) {
                    s.id = a.nextShiftId++;
                    a.shifts.add(s);
                }
                return OK + s.id + "<br>";
            }
            case "add_volunteer_to_shift.php":
            case "remove_volunteer_from_shift.php": {
                Shift s = a.shift(p.get("shiftID"));
                if (s == null) throw new Refusal("turno inesistente");
                Volunteer v = a.byNickname(p.getOrDefault("nickname", ""));
                if (v == null) throw new Refusal("volontario sconosciuto");
                if (v != me && me.livello < 30) throw new Refusal("permesso negato");
                if (page.startsWith("add")) {
                    if (s.has(v.id)) throw new Refusal("sei già nel turno");
                    if (s.count() >= s.massimo) throw new Refusal("il turno è completo");
                    for (int i = 0; i < 10; i++) {
                        if (s.volunteers[i] == 0) {
                            s.volunteers[i] = v.id;
                            s.eventIds[i] = 0;
                            break;
                        }
                    }
                } else {
                    if (!s.has(v.id)) throw new Refusal("non sei nel turno");
                    for (int i = 0; i < 10; i++) if (s.volunteers[i] == v.id) s.volunteers[i] = 0;
                }
                return OK;
            }
            case "delete_shift.php": {
                if (me.livello < 40) throw new Refusal("permesso negato");
                Shift s = a.shift(p.get("shiftID"));
                if (s == null) throw new Refusal("turno inesistente");
                a.shifts.remove(s);
                return OK;
            }
            case "get_volunteer.php": {
                Volunteer v = a.byNickname(p.getOrDefault("nickname", ""));
                if (v == null) throw new Refusal("volontario sconosciuto");
                return OK + v.nome + "<br>" + v.cognome + "<br>" + v.eta + "<br>" + v.via + "<br>" + v.citta + "<br>"
                        + v.cap + "<br>" + v.telefono + "<br>" + v.email + "<br>" + v.password + "<br>" + v.livello + "<br>";
            }
            case "create_volunteer.php":
            case "update_volunteer.php": {
                Volunteer v;
                String nickname = p.getOrDefault("nickname", "");
                if (nickname.isEmpty()) throw new Refusal("soprannome mancante");
                if (page.equals("create_volunteer.php")) {
                    if (me.livello < 40) throw new Refusal("permesso negato");
                    if (a.byNickname(nickname) != null) throw new Refusal("soprannome già in uso");
                    v = new Volunteer();
                } else {
                    v = a.byNickname(p.getOrDefault("oldnickname", ""));
                    if (v == null) throw new Refusal("volontario sconosciuto");
                    if (v != me && me.livello < 40) throw new Refusal("permesso negato");
                    Volunteer other = a.byNickname(nickname);
                    if (other != null && other != v) throw new Refusal("soprannome già in uso");
                }
                v.nickname = nickname;
                v.nome = p.getOrDefault("nome", "");
                v.cognome = p.getOrDefault("cognome", "");
                v.eta = Integer.parseInt(p.getOrDefault("eta", "0"));
                v.via = p.getOrDefault("via", "");
                v.citta = p.getOrDefault("citta", "");
                v.cap = Integer.parseInt(p.getOrDefault("cap", "0"));
                v.telefono = Long.parseLong(p.getOrDefault("telefono", "0"));
                v.email = p.getOrDefault("email", "");
                v.password = p.getOrDefault("password", "");
                if (me.livello >= 40) v.livello = Integer.parseInt(p.getOrDefault("livello", "20"));
                if (v.id == 0) {
                    v.id = a.nextVolunteerId++;
                    a.volunteers.add(v);
                }
                return OK;
            }
            case "delete_volunteer.php": {
                if (me.livello < 40) throw new Refusal("permesso negato");
                Volunteer v = a.byNickname(p.getOrDefault("nickname", ""));
                if (v == null) throw new Refusal("volontario sconosciuto");
                if (v == me) throw new Refusal("non puoi cancellare te stesso");
                a.volunteers.remove(v);
                a.sessions.values().removeIf(id -> id == v.id);
                for (Shift s : a.shifts)
                    for (int i = 0; i < 10; i++) if (s.volunteers[i] == v.id) s.volunteers[i] = 0;
                return OK;
            }
            case "list_hours_in_month.php": {
                int month = Integer.parseInt(p.get("month")), year = Integer.parseInt(p.get("year"));
                StringBuilder out = new StringBuilder(OK);
                for (Volunteer v : a.volunteers) {
                    long minutes = 0;
                    for (Shift s : a.shifts)
                        if (s.date.getYear() == year && s.date.getMonthValue() == month && s.has(v.id))
                            minutes += Duration.between(s.start, s.end).toMinutes();
                    out.append(v.nickname).append("<br>")
                            .append(String.format(Locale.ROOT, "%.2f", minutes / 60.0)).append("<br>");
                }
                return out.toString();
            }
            default:
                throw new NoSuchPage();
        }
    }

    private Volunteer user(Association a, Map<String, String> p) throws Refusal {
        Integer id = null;
        try {
            id = a.sessions.get(Long.parseLong(p.getOrDefault("user", "")));
        } catch (NumberFormatException e) {
            // not a session number
        }
        Volunteer v = id == null ? null : a.byId(id);
        if (v == null) throw new Refusal("sessione scaduta, accedi di nuovo");
        return v;
    }

    private static List<Shift> sorted(Association a) {
        List<Shift> list = new ArrayList<>(a.shifts);
        list.sort(Comparator.comparing((Shift s) -> s.date).thenComparing(s -> s.start).thenComparingInt(s -> s.id));
        return list;
    }
}
