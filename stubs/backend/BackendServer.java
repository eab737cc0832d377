package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's PHP backend (the /11/&lt;name&gt;.php endpoints) with the JDK's HTTP
 * server and in-memory state. Every endpoint takes a form-encoded POST, as Volley's StringRequest
 * sends getParams(), and answers HTTP 200 with the body its callers parse. Mail and pushes the
 * real server would send are recorded in {@link #outbox()}.
 * Run: java backend.BackendServer [port] (default 8080); the app's baseUrl is the printed URL.
 */
public final class BackendServer {
    private final HttpServer http;
    private final Data data = new Data();
    private final Accounts accounts = new Accounts(data);
    private final Records records = new Records(data);
    private final Sponsors sponsors = new Sponsors(data);

    private BackendServer(HttpServer http) {
        this.http = http;
        http.createContext("/11/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 and the given port (0 picks a free one). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Mail and pushes sent so far, oldest first: kind (mail/push), to, title, body, deepLink, and code (mail) or fcm and icon (push). */
    public List<Map<String, String>> outbox() {
        synchronized (data) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> m : data.outbox) copy.add(new LinkedHashMap<>(m));
            return copy;
        }
    }

    /** The account's fields as the stand-in holds them (a copy), or null for an unknown id. */
    public Map<String, String> account(int id) {
        synchronized (data) {
            Data.Account a = data.account(String.valueOf(id));
            return a == null ? null : new HashMap<>(a.f);
        }
    }

    /** Records a sponsee-upgrade purchase (sku contains "quarterly" or "annual"), as the store would report it. */
    public void addPurchase(int accountid, String sku, int quantity) {
        synchronized (data) {
            Data.Purchase x = new Data.Purchase();
            x.accountid = accountid;
            x.sku = sku;
            x.quantity = quantity;
            data.purchases.add(x);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/11/".length());
        Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String body;
        int status = 200;
        try {
            synchronized (data) {
                body = route(name, p);
            }
            if (body == null) {
                status = 404;
                body = "Not found";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = "Server error";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String route(String name, Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        switch (name) {
            case "login.php": return accounts.login(p);
            case "accountexists.php": return accounts.accountExists(p);
            case "forgotpassword.php": return accounts.forgotPassword(p);
            case "deleteaccount.php": return accounts.deleteAccount(p);
            case "updatefield.php": return accounts.updateField(p);
            case "updatedetails.php": return accounts.updateDetails(p);
            case "writedate.php": return accounts.writeDate(p);
            case "getcounts.php": return accounts.counts(p);
            case "newsletter_subscribe.php": return accounts.newsletter(p);
            case "writerecord.php": return records.write(p);
            case "getrecorddetail.php":
                return type.equals("5") ? accounts.lookup(p) : type.equals("51") ? sponsors.profile(p) : records.detail(p);
            case "getlist.php":
                return type.equals("50") ? sponsors.wall(p) : type.equals("51") ? sponsors.countries() : records.list(p);
            case "deleterecord.php": return records.delete(p);
            case "reviewed.php": return records.reviewed(p);
            case "comment.php": return records.comment(p);
            case "notify.php": return records.notify(p);
            case "sponsorship.php": return sponsors.sponsorship(p);
            case "get_sponsees.php": return sponsors.sponsees(p);
            case "getcounts_sponsee.php": return sponsors.countsSponsee(p);
            case "getsponseepurchases.php": return sponsors.purchases(p);
            case "giftsubscription.php": return sponsors.gift(p);
            default: return null;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return p;
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + server.port() + "/11/");
    }
}
