/*
 * Manages sponsor links in Data and reads them back. sponsorship creates a pending link only after
 * checking that the caller's direction matches their side, that no open link exists either way and
 * that the sponsee has no sponsor yet; later actions accept, cancel or end it and record the time.
 * sponsees, countsSponsee, purchases, wall, countries and profile return links, record counts,
 * accounts and purchases as JSON. gift uses one unused purchase to move the sponsee's
 * sponsee_orders time three or twelve months past the later of now and its current value. A push
 * goes out on a request, an acceptance and a gift.
 */
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in for the app's PHP backend: sponsorship. sponsorship.php, get_sponsees.php,
 * getcounts_sponsee.php, getsponseepurchases.php, giftsubscription.php, the sponsor wall and
 * country totals of getlist.php (types 50, 51) and the profile of getrecorddetail.php type 51.
 * Link status: 0 pending, 1 accepted, 2 cancelled or declined, 3 ended. Direction: 1 sent by the
 * sponsor side, 2 sent by the sponsee side.
 */
final class Sponsors {
    private final Data d;

    Sponsors(Data d) {
        this.d = d;
    }

    /** Action 0 requests a link, 1 accepts it (receiving side only), 2 cancels or declines it, 3 ends an accepted one. */
    String sponsorship(Map<String, String> p) {
        int me = Data.num(p.get("accountid"));
        String tstamp = p.getOrDefault("tstamp", "").isEmpty() ? Data.now() : p.get("tstamp");
        String action = p.getOrDefault("action", "");
        if (action.equals("0")) {
            Data.Account sponsor = d.account(p.get("sponsorid")), sponsee = d.account(p.get("sponseeid"));
            if (sponsor == null || sponsee == null) return "Account not found, please check the user code";
            if (sponsor == sponsee) return "You cannot add yourself";
            int direction = Data.num(p.get("relationship_direction"));
            if (direction != (me == sponsor.id ? 1 : me == sponsee.id ? 2 : 0)) return "Request not allowed";
            if (d.open(sponsor.id, sponsee.id) != null || d.open(sponsee.id, sponsor.id) != null)
                return "There is already a request or link between you";
            if (d.sponsorLink(sponsee.id) != null)
                return direction == 2 ? "You already have a sponsor" : sponsee.name() + " already has a sponsor";
            Data.Link l = d.newLink();
            l.sponsorid = sponsor.id;
            l.sponseeid = sponsee.id;
            l.direction = direction;
            l.requested = tstamp;
            Data.Account from = direction == 1 ? sponsor : sponsee, to = direction == 1 ? sponsee : sponsor;
            d.push(to, from, "Sponsorship request", from.name() + " would like you as " + (direction == 1 ? "sponsee" : "sponsor"), Data.LINK);
            return "success";
        }
        Data.Link l = d.link(p.get("id"));
        int by = Data.num(p.get("byid"));
        if (l == null || by != l.sponsorid && by != l.sponseeid) return "error: link not found";
        Data.Account byAccount = d.accounts.get(by), other = d.accounts.get(l.other(by));
        switch (action) {
            case "1":
                if (l.status != 0 || by != (l.direction == 1 ? l.sponseeid : l.sponsorid)) return "error: not allowed";
                if (d.sponsorLink(l.sponseeid) != null) return "error: already has a sponsor";
                l.status = 1;
                l.accepted = tstamp;
                d.push(other, byAccount, "Request accepted", byAccount.name() + " accepted your sponsorship request", Data.LINK);
                return "success";
            case "2":
                if (l.status > 1) return "error: not allowed";
                break;
            case "3":
                if (l.status != 1) return "error: not allowed";
                break;
            default:
                return "error: unknown action";
        }
        l.status = Data.num(action);
        l.ended = tstamp;
        return "success";
    }

    /** My open links, with the other party's name and icon and their unseen comment counts. */
    String sponsees(Map<String, String> p) {
        int me = Data.num(p.get("accountid"));
        List<Json> rows = new ArrayList<>();
        for (Data.Link l : d.links) {
            if (l.status > 1 || me != l.sponsorid && me != l.sponseeid) continue;
            Data.Account other = d.accounts.get(l.other(me));
            rows.add(new Json().put("id", l.id).put("sponsorid", l.sponsorid).put("sponseeid", l.sponseeid)
                    .put("status", l.status).put("relationship_direction", l.direction)
                    .put("nickname", other.get("nickname")).put("icon", other.get("icon"))
                    .put("requested_tstamp", l.requested).put("accepted_tstamp", l.accepted)
                    .put("sponsee_comments", d.unseen(l.sponseeid, l.sponsorid, l.sponseeid, 0))
                    .put("sponsor_comments", d.unseen(l.sponseeid, l.sponsorid, l.sponsorid, 0)));
        }
        return Json.array(rows);
    }

    /** The other party (accountid) of link transactionid, as the user detail screen shows them. */
    String countsSponsee(Map<String, String> p) {
        Data.Account u = d.account(p.get("accountid"));
        Data.Link l = d.link(p.get("transactionid"));
        if (u == null || l == null || l.sponsorid != u.id && l.sponseeid != u.id) return "[]";
        int[] n = new int[12], notReviewed = new int[12];
        for (Data.Record r : d.records.values()) {
            if (r.accountid != u.id) continue;
            int step = r.type == 1 ? Data.num(r.get("step")) : r.type == 2 ? 11 : r.type == 5 ? 8 : 0;
            if (step == 0 || step > 11) continue;
            n[step]++;
            if (r.type == 5 && !r.get("amendsdone").equals("1")) n[9]++;
            if (!r.get("reviewed").equals("1")) notReviewed[step]++;
        }
        Json o = new Json().put("nickname", u.get("nickname")).put("accepted_tstamp", l.accepted).put("icon", u.num("icon"));
        for (String k : "sobrietydate step2 step3 step6 sponsee_orders".split(" ")) o.put(k, u.get(k));
        for (int s : new int[]{4, 8, 9, 10, 11}) o.put("step" + s, String.valueOf(n[s]));
        o.put("step4notreviewed", String.valueOf(notReviewed[4])).put("step89notreviewed", String.valueOf(notReviewed[8]))
                .put("step10notreviewed", String.valueOf(notReviewed[10])).put("step11notreviewed", String.valueOf(notReviewed[11]));
        for (int s : new int[]{1, 2, 3, 4, 6, 8, 10, 11})
            o.put("step" + s + "_comments", String.valueOf(d.unseen(l.sponseeid, l.sponsorid, u.id, s)));
        return Json.one(o.put("subscribed", u.num("subscribed")).put("profeatures", u.num("profeatures")));
    }

    String purchases(Map<String, String> p) {
        int me = Data.num(p.get("accountid"));
        List<Json> rows = new ArrayList<>();
        for (Data.Purchase x : d.purchases)
            if (x.accountid == me) rows.add(new Json().put("sku", x.sku).put("quantity", x.quantity).put("used", x.used));
        return Json.array(rows);
    }

    /** Uses one of my pre-purchased sponsee upgrades (type quarterly/annual) on my sponsee userid. */
    String gift(Map<String, String> p) {
        int me = Data.num(p.get("accountid"));
        Data.Account sponsee = d.account(p.get("userid"));
        String type = p.getOrDefault("type", "");
        if (sponsee == null || !d.linked(me, sponsee.id) || !type.matches("quarterly|annual")) return "error: not allowed";
        for (Data.Purchase x : d.purchases) {
            if (x.accountid != me || !x.sku.contains(type) || x.used >= x.quantity) continue;
            x.used++;
            Calendar until = Calendar.getInstance();
            long current = Data.num(sponsee.get("sponsee_orders")) * 1000L;
            if (current > until.getTimeInMillis()) until.setTimeInMillis(current);
            until.add(Calendar.MONTH, type.equals("annual") ? 12 : 3);
            sponsee.f.put("sponsee_orders", String.valueOf(until.getTimeInMillis() / 1000));
            d.push(sponsee, d.accounts.get(me), "You received a gift", "Your sponsor upgraded your account", Data.LINK);
            return "sqlsuccess";
        }
        return "error: no " + type + " upgrade left";
    }

    /** getlist.php type 50: accounts that accept new sponsees, filtered by country (name or code), gender and age. */
    String wall(Map<String, String> p) {
        int viewer = Data.num(p.get("accountid"));
        List<Data.Account> found = new ArrayList<>();
        for (Data.Account a : d.accounts.values()) if (listed(a) && matches(a, p)) found.add(a);
        found.sort((x, y) -> y.num("lastseen") - x.num("lastseen"));
        List<Json> rows = new ArrayList<>();
        for (Data.Account a : found)
            rows.add(relation(new Json().put("accountid", a.id).put("nickname", Json.w(a.get("nickname")))
                    .put("sobrietydate", a.get("sobrietydate")).put("countrycode", a.get("countrycode"))
                    .put("country", a.get("country")).put("lastseen", a.num("lastseen")).put("icon", a.num("icon")), a.id, viewer));
        return Json.array(rows);
    }

    private static boolean listed(Data.Account a) {
        return "true".equals(a.get("accept_new_sponsees"));
    }

    private static boolean matches(Data.Account a, Map<String, String> p) {
        String country = p.getOrDefault("country", "");
        return (country.isEmpty() || country.equalsIgnoreCase(a.get("country")) || country.equalsIgnoreCase(a.get("countrycode")))
                && (p.getOrDefault("gender", "").isEmpty() || p.get("gender").equals(a.get("gender")))
                && (p.getOrDefault("age", "").isEmpty() || p.get("age").equals(a.get("age")));
    }

    /** Adds the viewer's open links with user: user as sponsor (sponsorxid) and as sponsee (sponseexid), -1 for none. */
    private Json relation(Json o, int user, int viewer) {
        Data.Link sponsor = d.open(user, viewer), sponsee = d.open(viewer, user);
        return o.put("sponsorxid", sponsor == null ? -1 : sponsor.id).put("sponsorstatus", sponsor == null ? -1 : sponsor.status)
                .put("sponseexid", sponsee == null ? -1 : sponsee.id).put("sponseestatus", sponsee == null ? -1 : sponsee.status);
    }

    /** getlist.php type 51: how many listed accounts each country has. */
    String countries() {
        Map<String, String[]> totals = new TreeMap<>();
        for (Data.Account a : d.accounts.values()) {
            if (!listed(a) || a.get("country").isEmpty()) continue;
            String[] t = totals.computeIfAbsent(a.get("country"), k -> new String[]{a.get("countrycode"), "0"});
            t[1] = String.valueOf(Data.num(t[1]) + 1);
        }
        List<Json> rows = new ArrayList<>();
        totals.forEach((country, t) -> rows.add(new Json().put("country", country).put("total", t[1]).put("countrycode", t[0])));
        return Json.array(rows);
    }

    /** getrecorddetail.php type 51: a profile (id) as the viewer (accountid) sees it. */
    String profile(Map<String, String> p) {
        Data.Account u = d.account(p.get("id"));
        int viewer = Data.num(p.get("accountid"));
        if (u == null) return "[]";
        Json o = new Json().put("id", u.id).put("icon", u.num("icon")).put("nickname", Json.w(u.get("nickname")));
        for (String k : "sobrietydate age gender profession country about countrycode".split(" ")) o.put(k, u.get(k));
        int pending = 1; // 0: the viewer already asked someone else to be their sponsor
        for (Data.Link l : d.links)
            if (l.status == 0 && l.direction == 2 && l.sponseeid == viewer && l.sponsorid != u.id) pending = 0;
        return Json.one(relation(o, u.id, viewer).put("pendingrequest", pending));
    }
}
