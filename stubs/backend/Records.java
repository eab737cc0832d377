/*
 * Handles record requests against the in-memory Data store, each method taking the request
 * parameters as a string map and returning either JSON text or a status string such as "success"
 * or an "error: ..." message. write creates (mode 1), edits (mode 2) or marks as shared (type 1,
 * mode 3) a record, or changes the account icon or nickname, with fields mapping each request's
 * names onto the stored ones. detail and list read records back through row, which shapes chosen
 * text fields with Json.w or Json.i. A create that matches an existing record of the same type and
 * account on every field, tstamp included, adds nothing. list counts, per record, the comments not
 * written by the viewer that are neither seen nor deleted, while comment stores and loads threads,
 * using fold to set the step.
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the app's PHP backend: records and what hangs on them.
 * writerecord.php, getrecorddetail.php (record types), getlist.php (record types),
 * deleterecord.php, reviewed.php, comment.php and notify.php.
 * Record types: 1 step 4/10 inventory, 2 night-time, 3 journal, 4 gratitude, 5 amends,
 * 15 on-awakening; getrecorddetail.php asks for amends as type 7.
 */
final class Records {
    private static final String INVENTORY = "invtype invtitle invdescription myfault affectsmyint affectsmy apologyowed apologydone apologydate step";
    private static final String AMENDS = "amendstitle amendsfor amendsnotes amendsdone amendsdate";
    private static final Pattern RECORDS = Pattern.compile("\\((id = \\d{1,9}(?: or id = \\d{1,9})*)\\) and accountid = (\\d{1,9})");
    private final Data d;

    Records(Data d) {
        this.d = d;
    }

    /** Types 98 (avatar) and 99 (nickname) write the account; the others create (mode 1) or edit (mode 2) a record. */
    String write(Map<String, String> p) {
        int type = Data.num(p.get("type"));
        String mode = p.getOrDefault("mode", "");
        if (type == 1 && mode.equals("3")) { // the sponsee's "shared with sponsor" tick
            Data.Record r = d.records.get(Data.num(p.get("id")));
            if (r == null || r.type != 1) return "error: record not found";
            r.f.put("shared", p.getOrDefault("shared", "0"));
            r.f.put("shareddate", p.getOrDefault("shareddate", ""));
            return "success";
        }
        Data.Account a = d.account(p.get("accountid"));
        if (a == null) return "error: account not found";
        if (type == 98 || type == 99) {
            if (type == 98) a.f.put("icon", String.valueOf(Data.num(p.get("icon"))));
            else a.f.put("nickname", p.getOrDefault("nickname", ""));
            return "success";
        }
        Map<String, String> f = fields(type, p);
        if (f == null) return "error: unknown record type";
        if (mode.equals("2")) {
            Data.Record r = d.records.get(Data.num(p.get("id")));
            if (r == null || r.type != type || r.accountid != a.id) return "error: record not found";
            f.remove("tstamp");
            f.remove("timestamp");
            r.f.putAll(f);
            return "success";
        }
        if (!mode.equals("1")) return "error: unknown mode";
        for (Data.Record r : d.records.values()) // a retried POST repeats tstamp and every field
            if (r.type == type && r.accountid == a.id && r.f.entrySet().containsAll(f.entrySet())) return "success";
        Data.Record r = d.newRecord(type, a.id);
        r.f.put("reviewed", "0");
        if (type == 1) {
            r.f.put("shared", "0");
            r.f.put("shareddate", "");
        }
        r.f.putAll(f);
        return "success";
    }

    /** The stored fields of a write, under the names the readers use. */
    private static Map<String, String> fields(int type, Map<String, String> p) {
        Map<String, String> f = new HashMap<>();
        switch (type) {
            case 1:
                for (String k : INVENTORY.split(" ")) f.put(k, p.getOrDefault(k, ""));
                if (f.get("step").equals("5")) f.put("step", "4"); // the step-5 list shows step-4 inventories
                break;
            case 2:
                for (int i = 1; i <= 12; i++) {
                    f.put("sw" + i, p.getOrDefault("sw" + i, ""));
                    f.put("desc" + i, p.getOrDefault("ans" + i, ""));
                }
                f.put("thedate", p.getOrDefault("thedate", ""));
                f.put("step", "11");
                break;
            case 3:
            case 4:
                f.put("description", p.getOrDefault("description", ""));
                f.put("step", type == 3 ? "14" : "13");
                break;
            case 5:
                for (String k : AMENDS.split(" ")) f.put(k, p.getOrDefault(k, ""));
                break;
            case 15:
                for (int i = 2; i <= 5; i++) f.put("q" + i, p.getOrDefault("sw" + i, "0"));
                f.put("icons", p.getOrDefault("q1_icons", ""));
                f.put("q6_notes", p.getOrDefault("q6_notes", ""));
                f.put("step", "15");
                break;
            default:
                return null;
        }
        String t = p.getOrDefault("tstamp", "").trim();
        if (t.isEmpty()) t = Data.now();
        f.put("tstamp", t);
        f.put("timestamp", Data.display(t));
        return f;
    }

    /** One record by id, as [obj]; text fields shaped for the decode of each detail screen. */
    String detail(Map<String, String> p) {
        int type = Data.num(p.get("type"));
        Data.Record r = d.records.get(Data.num(p.get("id")));
        if (r == null || r.type != (type == 7 ? 5 : type)) return "[]";
        StringBuilder night = new StringBuilder(), w = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            night.append(" sw").append(i).append(" desc").append(i);
            w.append(" desc").append(i);
        }
        switch (type) {
            case 1:
                return Json.one(row(r, INVENTORY + " shared shareddate reviewed", "invtitle invdescription affectsmy myfault", ""));
            case 2:
                return Json.one(row(r, "thedate reviewed" + night, w.toString(), ""));
            case 3:
            case 4:
                return Json.one(row(r, "description", "description", ""));
            case 7:
                return Json.one(row(r, "amendstitle amendsfor amendsnotes amendsdone amendsdate reviewed", "amendstitle amendsfor amendsnotes", ""));
            default:
                return Json.one(row(r, "q2 q3 q4 q5 q6_notes icons", "", "q6_notes"));
        }
    }

    /** A user's records of one type (type 1 also by step), newest first; a sponsor sees only a linked sponsee's. */
    String list(Map<String, String> p) {
        int type = Data.num(p.get("type")), owner = Data.num(p.get("accountid"));
        boolean sponsor = "1".equals(p.get("issponsor"));
        int viewer = sponsor ? Data.num(p.get("sponsorid")) : owner;
        if (sponsor && !d.linked(viewer, owner)) return "[]";
        List<Json> rows = new ArrayList<>();
        for (Data.Record r : d.records.values()) {
            if (r.type != type || r.accountid != owner || type == 1 && !r.get("step").equals(p.get("step"))) continue;
            Json o;
            switch (type) {
                case 1:
                    o = row(r, "invtype invtitle shared step", "", "");
                    break;
                case 5:
                    o = row(r, "amendsdone amendstitle", "", "");
                    break;
                case 2:
                    o = row(r, "thedate", "", "");
                    break;
                case 4:
                    o = row(r, "description", "", "description");
                    break;
                case 3:
                    o = row(r, "description", "", "");
                    break;
                default:
                    o = row(r, "icons", "", "");
            }
            int unseen = 0;
            for (Data.Comment c : d.comments)
                if (c.recordid == r.id && c.byid != viewer && c.seen == 0 && c.deleted == 0) unseen++;
            rows.add(o.put("notifications", unseen));
        }
        Collections.reverse(rows);
        return Json.array(rows);
    }

    private static Json row(Data.Record r, String keys, String w, String i) {
        List<String> wKeys = Arrays.asList(w.split(" ")), iKeys = Arrays.asList(i.split(" "));
        Json o = new Json().put("id", r.id);
        for (String k : (keys + " tstamp timestamp").split(" ")) {
            String v = r.get(k);
            o.put(k, wKeys.contains(k) ? Json.w(v) : iKeys.contains(k) ? Json.i(v) : v);
        }
        return o;
    }

    /** One record by id and type, or (mode 1) the ids listed in a condition "(id = 5 or id = 7) and accountid = 12", which is parsed, not run. */
    String delete(Map<String, String> p) {
        int type = Data.num(p.get("type"));
        if ("1".equals(p.get("mode"))) {
            Matcher m = RECORDS.matcher(p.getOrDefault("records", "").trim());
            if (!m.matches()) return "error: records not understood";
            int owner = Integer.parseInt(m.group(2)), deleted = 0;
            for (String part : m.group(1).split(" or ")) {
                Data.Record r = d.records.get(Integer.parseInt(part.substring("id = ".length())));
                if (r != null && r.type == type && r.accountid == owner) {
                    d.deleteRecord(r);
                    deleted++;
                }
            }
            return deleted > 0 ? "success" : "error: nothing deleted";
        }
        Data.Record r = d.records.get(Data.num(p.get("id")));
        if (r == null || r.type != type) return "error: record not found";
        d.deleteRecord(r);
        return "success";
    }

    /** The sponsor ticks a sponsee's record as reviewed; notify=1 also tells the sponsee. */
    String reviewed(Map<String, String> p) {
        Data.Account sponsor = d.account(p.get("accountid")), sponsee = d.account(p.get("userid"));
        String step = p.getOrDefault("step", "");
        int type = step.equals("11") ? 2 : step.equals("89") ? 5 : 1;
        Data.Record r = d.records.get(Data.num(p.get("id")));
        if (sponsor == null || sponsee == null || r == null || r.type != type || r.accountid != sponsee.id
                || !d.linked(sponsor.id, sponsee.id)) return "error: record not found";
        boolean reviewed = "1".equals(p.get("reviewed"));
        r.f.put("reviewed", reviewed ? "1" : "0");
        if (reviewed && "1".equals(p.get("notify"))
                && d.push(sponsee, sponsor, sponsor.name() + " reviewed your inventory", "Step " + (step.equals("89") ? "8" : step), Data.LINK))
            return "sqlsuccess fcmsuccess";
        return "sqlsuccess";
    }

    /**
     * A comment thread between a sponsee (accountid) and a sponsor: action 0 loads it, 1 adds, 2
     * deletes (soft) one's own comment. A thread is a record (recordid &gt; 0) or a step screen.
     */
    String comment(Map<String, String> p) {
        int sponsee = Data.num(p.get("accountid")), sponsor = Data.num(p.get("sponsorid")), by = Data.num(p.get("byid"));
        int recordid = Data.num(p.get("recordid")), step = fold(Data.num(p.get("step")));
        String rawStep = String.valueOf(Data.num(p.get("step")));
        Data.Account other = d.accounts.get(by == sponsor ? sponsee : sponsor), me = d.accounts.get(by);
        switch (p.getOrDefault("action", "")) {
            case "0":
                List<Json> rows = new ArrayList<>();
                List<Data.Comment> read = new ArrayList<>();
                if (by != sponsee && by != sponsor) return "[]";
                for (Data.Comment c : d.comments) {
                    if (c.sponseeid != sponsee || c.sponsorid != sponsor || c.recordid != recordid || recordid == 0 && c.step != step) continue;
                    rows.add(new Json().put("id", c.id).put("comment", Json.w(c.text)).put("deleted", c.deleted)
                            .put("seen", c.seen).put("tstamp", c.tstamp).put("byid", c.byid));
                    if (c.byid != by) read.add(c);
                }
                for (Data.Comment c : read) c.seen = 1;
                return Json.array(rows);
            case "1":
                String text = p.getOrDefault("comment", "");
                if (me == null || other == null || text.isEmpty() || !d.linked(sponsor, sponsee)) return "error: not allowed";
                Data.Comment c = d.newComment();
                c.sponseeid = sponsee;
                c.sponsorid = sponsor;
                c.byid = by;
                c.step = step;
                c.recordid = recordid;
                c.text = text;
                c.tstamp = p.getOrDefault("tstamp", "").isEmpty() ? Data.now() : p.get("tstamp");
                d.push(other, me, me.name() + " commented", text, commentLink(rawStep, recordid, 0));
                return "sqlsuccess";
            case "2":
                for (Data.Comment old : d.comments)
                    if (old.id == Data.num(p.get("id")) && old.byid == by && old.deleted == 0) {
                        old.deleted = 1;
                        d.push(other, me, "", "", commentLink(rawStep, recordid, 1));
                        return "sqlsuccess";
                    }
                return "error: comment not found";
        }
        return "error: unknown action";
    }

    private static String commentLink(String step, int recordid, int silent) {
        return Data.LINK + "?action=comment&step=" + step + "&recordid=" + recordid + "&silent=" + silent;
    }

    /** The step a comment counts under: the step-5 list shows step 4, amends (89) count as 8, 67 is steps 6 & 7. */
    static int fold(int step) {
        return step == 5 ? 4 : step == 89 ? 8 : step == 67 ? 6 : step;
    }

    /** Wave (action 1) or nudge (action 2) from one account to a linked one: a push, nothing stored. */
    String notify(Map<String, String> p) {
        Data.Account from = d.account(p.get("accountid")), to = d.account(p.get("userid"));
        if (from == null || to == null || !d.linked(from.id, to.id) && !d.linked(to.id, from.id)) return "error: not connected";
        switch (p.getOrDefault("action", "")) {
            case "1":
                d.push(to, from, from.name() + " waved at you", "Wave back from the app", Data.LINK);
                return "fcmsuccess";
            case "2":
                d.push(to, from, from.name() + " nudged you", "Time to work on " + p.getOrDefault("textSteps", ""), Data.LINK);
                return "fcmsuccess";
        }
        return "error: unknown action";
    }
}
