/*
 * Holds every table as in-memory maps and lists. Each table has its own counter, so ids start at 1
 * and are not reused after a deletion. Ids arrive as text and are parsed with num, which turns
 * unparsable text into 0, and 0 matches no account or record. Deleting an account also removes its
 * records, its comments, its links and its purchases, while deleting a record removes only the
 * comments on it. BackendServer calls into this object only while holding its lock.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's PHP backend: its tables, kept in memory. Accounts, records
 * (inventories, notes, journals; one id sequence for all types), comments, sponsorship links,
 * sponsee purchases, and an outbox for the mail and pushes the server would send.
 */
final class Data {
    /** Base of the links in mail and push messages. */
    static final String LINK = "https://app.example/app";

    static final class Account {
        final int id;
        final Map<String, String> f = new HashMap<>();

        Account(int id) {
            this.id = id;
            for (String k : "nickname email sobrietydate sobrietytime step2 step3 step6 about phonenumber countrycode country sponsee_orders fcm password".split(" "))
                f.put(k, "");
            for (String k : "icon hp free_upgrade lastseen newsletter_subscribed subscribed profeatures".split(" "))
                f.put(k, "0");
            for (String k : "gender age profession".split(" ")) f.put(k, "-1");
            f.put("accept_new_sponsees", "false");
        }

        String get(String key) {
            return f.getOrDefault(key, "");
        }

        int num(String key) {
            return Data.num(get(key));
        }

        String name() {
            return get("nickname").trim().isEmpty() ? "A member" : get("nickname");
        }
    }

    static final class Record {
        final int id, type, accountid;
        final Map<String, String> f = new HashMap<>();

        Record(int id, int type, int accountid) {
            this.id = id;
            this.type = type;
            this.accountid = accountid;
        }

        String get(String key) {
            return f.getOrDefault(key, "");
        }
    }

    static final class Comment {
        int id, sponseeid, sponsorid, byid, step, recordid, deleted, seen;
        String text, tstamp;
    }

    static final class Link {
        int id, sponsorid, sponseeid, direction, status;
        String requested = "", accepted = "", ended = "";

        int other(int me) {
            return me == sponsorid ? sponseeid : sponsorid;
        }
    }

    static final class Purchase {
        int accountid, quantity, used;
        String sku;
    }

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Record> records = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Link> links = new ArrayList<>();
    final List<Purchase> purchases = new ArrayList<>();
    /** Login codes mailed by login.php mode 1, by lower-case email. */
    final Map<String, String> loginCodes = new HashMap<>();
    final List<Map<String, String>> outbox = new ArrayList<>();
    private int accountSeq, recordSeq, commentSeq, linkSeq;

    Account newAccount(String email) {
        Account a = new Account(++accountSeq);
        a.f.put("email", email);
        a.f.put("lastseen", now());
        accounts.put(a.id, a);
        return a;
    }

    Record newRecord(int type, int accountid) {
        Record r = new Record(++recordSeq, type, accountid);
        records.put(r.id, r);
        return r;
    }

    Comment newComment() {
        Comment c = new Comment();
        c.id = ++commentSeq;
        comments.add(c);
        return c;
    }

    Link newLink() {
        Link l = new Link();
        l.id = ++linkSeq;
        links.add(l);
        return l;
    }

    Account account(String id) {
        return accounts.get(num(id));
    }

    Account byEmail(String email) {
        for (Account a : accounts.values())
            if (!email.isEmpty() && a.get("email").equalsIgnoreCase(email)) return a;
        return null;
    }

    Link link(String id) {
        for (Link l : links) if (l.id == num(id)) return l;
        return null;
    }

    /** The newest open (pending or accepted) link with these roles, or null. */
    Link open(int sponsorid, int sponseeid) {
        Link found = null;
        for (Link l : links)
            if (l.sponsorid == sponsorid && l.sponseeid == sponseeid && l.status <= 1) found = l;
        return found;
    }

    boolean linked(int sponsorid, int sponseeid) {
        Link l = open(sponsorid, sponseeid);
        return l != null && l.status == 1;
    }

    /** The accepted link of this sponsee to a sponsor, or null. */
    Link sponsorLink(int sponseeid) {
        for (Link l : links) if (l.sponseeid == sponseeid && l.status == 1) return l;
        return null;
    }

    /** Comments of the pair written by byid that are neither seen nor deleted, for step (0 = all). */
    int unseen(int sponseeid, int sponsorid, int byid, int step) {
        int n = 0;
        for (Comment c : comments)
            if (c.sponseeid == sponseeid && c.sponsorid == sponsorid && c.byid == byid && c.seen == 0
                    && c.deleted == 0 && (step == 0 || c.step == step)) n++;
        return n;
    }

    void deleteRecord(Record r) {
        records.remove(r.id);
        comments.removeIf(c -> c.recordid == r.id);
    }

    void deleteAccount(Account a) {
        accounts.remove(a.id);
        records.values().removeIf(r -> r.accountid == a.id);
        comments.removeIf(c -> c.sponseeid == a.id || c.sponsorid == a.id || c.byid == a.id);
        links.removeIf(l -> l.sponsorid == a.id || l.sponseeid == a.id);
        purchases.removeIf(p -> p.accountid == a.id);
    }

    /** Records a push to the account's device (FCM data payload: title, body, icon, deepLink). */
    boolean push(Account to, Account from, String title, String body, String deepLink) {
        if (to == null) return false;
        Map<String, String> m = message("push", String.valueOf(to.id), title, body, deepLink);
        m.put("fcm", to.get("fcm"));
        m.put("icon", from == null ? "1" : from.get("icon"));
        return true;
    }

    /** Records a mail; code is the value it delivers (login code or new password). */
    void mail(String to, String title, String body, String deepLink, String code) {
        message("mail", to, title, body, deepLink).put("code", code);
    }

    private Map<String, String> message(String kind, String to, String title, String body, String deepLink) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("to", to);
        m.put("title", title);
        m.put("body", body);
        m.put("deepLink", deepLink);
        outbox.add(m);
        return m;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** Display form of an epoch-seconds tstamp, e.g. "March 5, 2024 09:12 PM Tuesday". */
    static String display(String tstamp) {
        long secs;
        try {
            secs = Long.parseLong(tstamp.trim());
        } catch (NumberFormatException e) {
            secs = System.currentTimeMillis() / 1000;
        }
        return new SimpleDateFormat("MMMM d, yyyy hh:mm aa EEEE", Locale.ENGLISH).format(new Date(secs * 1000));
    }

    static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
