/*
 * Answers the account endpoints from the shared in-memory Data. It covers password sign-up and
 * log-in (comparing SHA-256 hashes), log-in by a mailed four-digit code or a sign-up code, social
 * sign-in, password reset, profile and step-date updates, and a counts object whose step tallies
 * are derived from the account's records. Replies are plain status strings or a one-element JSON
 * array. An unknown account id gives an error string, except in counts, which builds default
 * fields. Codes and new passwords are recorded through Data.mail.
 */
package backend;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Part of the stand-in for the app's PHP backend: accounts. login.php, accountexists.php,
 * forgotpassword.php, deleteaccount.php, updatefield.php, updatedetails.php, writedate.php,
 * getcounts.php, newsletter_subscribe.php and the account lookup of getrecorddetail.php type 5.
 */
final class Accounts {
    private final Data d;
    private final SecureRandom random = new SecureRandom();

    Accounts(Data d) {
        this.d = d;
    }

    /**
     * SignInFragment sends a password (mode 1 sign-up, 2 log-in). OB3LoginActivity sends none
     * (mode 1 mails a code, 2 checks it, 3 loads the account by id, 4 by the Google email).
     */
    String login(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        String mode = p.getOrDefault("mode", "");
        Data.Account a = d.byEmail(email);
        if (p.containsKey("password")) {
            String password = Data.hash(p.get("password"));
            if (mode.equals("1")) {
                if (a != null) return "account error: email already registered";
                a = d.newAccount(email);
                a.f.put("password", password);
                a.f.put("devicetype", p.getOrDefault("devicetype", ""));
                a.f.put("verificationcode", p.getOrDefault("verificationcode", ""));
                d.mail(email, "Please verify your email", "Open the link in the app to verify your email.",
                        Data.LINK + "#verificationcode=" + a.get("verificationcode"), a.get("verificationcode"));
                return accountArray(a);
            }
            if (mode.equals("2") && a != null && password.equals(a.get("password"))) return accountArray(a);
            return "account error: wrong email or password";
        }
        String fcm = p.getOrDefault("fcm", "");
        switch (mode) {
            case "1":
                if (!email.matches("[^@\\s]+@[^@\\s]+")) return "CodeSendError";
                String code = String.format("%04d", random.nextInt(10000));
                d.loginCodes.put(email.toLowerCase(), code);
                d.mail(email, "Your verification code", "Your verification code is " + code,
                        Data.LINK + "#verificationcode=" + code, code);
                return "CodeSent";
            case "2":
                a = codeOwner(email, p.getOrDefault("verificationcode", "").trim());
                if (a == null) return "CodeMisMatched";
                if (!fcm.isEmpty()) a.f.put("fcm", fcm);
                return "CodeMatched" + a.id;
            case "3":
                a = d.account(p.get("account_id"));
                if (a == null) return "Account not found";
                if (!fcm.isEmpty()) a.f.put("fcm", fcm);
                return accountArray(a);
            case "4":
                if (email.isEmpty()) return "Account not found";
                if (a == null) a = d.newAccount(email);
                if (!fcm.isEmpty()) a.f.put("fcm", fcm);
                return accountArray(a);
        }
        return "Unknown login request";
    }

    /** The account a mailed code (4 digits) or sign-up link code belongs to; creates it for a new email. */
    private Data.Account codeOwner(String email, String code) {
        if (code.isEmpty()) return null;
        for (Data.Account a : d.accounts.values())
            if (code.equals(a.get("verificationcode")) && (email.isEmpty() || a.get("email").equalsIgnoreCase(email))) {
                a.f.put("verificationcode", "");
                return a;
            }
        for (Map.Entry<String, String> e : d.loginCodes.entrySet()) {
            if (!e.getValue().equals(code) || !(email.isEmpty() || e.getKey().equalsIgnoreCase(email))) continue;
            d.loginCodes.remove(e.getKey());
            Data.Account a = d.byEmail(e.getKey());
            return a != null ? a : d.newAccount(e.getKey());
        }
        return null;
    }

    private static String accountArray(Data.Account a) {
        return Json.one(new Json().put("id", a.id).put("free_upgrade", a.num("free_upgrade"))
                .put("nickname", a.get("nickname")).put("hp", a.num("hp")).put("email", a.get("email"))
                .put("icon", a.num("icon")));
    }

    /** Facebook/Google sign-in: finds the account by social id or email, or creates it. */
    String accountExists(Map<String, String> p) {
        String social = p.getOrDefault("sociallogin", ""), userid = p.getOrDefault("userid", "");
        String email = p.getOrDefault("email", "").trim();
        Data.Account found = null;
        for (Data.Account a : d.accounts.values())
            if (!userid.isEmpty() && social.equals(a.get("sociallogin")) && userid.equals(a.get("social_userid"))) found = a;
        if (found == null) found = d.byEmail(email);
        if (found == null) {
            found = d.newAccount(email);
            found.f.put("password", Data.hash(p.getOrDefault("password", "")));
            found.f.put("devicetype", p.getOrDefault("devicetype", ""));
        }
        found.f.put("sociallogin", social);
        found.f.put("social_userid", userid);
        return accountArray(found);
    }

    /** Sets a new random password and mails it. The reply is the same whether the email is known or not. */
    String forgotPassword(Map<String, String> p) {
        Data.Account a = d.byEmail(p.getOrDefault("email", "").trim());
        if (a != null) {
            StringBuilder password = new StringBuilder();
            while (password.length() < 8) password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
            a.f.put("password", Data.hash(password.toString()));
            d.mail(a.get("email"), "Your new password", "Your new password is " + password, "", password.toString());
        }
        return "Password sent if the email is registered";
    }

    String deleteAccount(Map<String, String> p) {
        Data.Account a = d.account(p.get("accountid"));
        if (a == null) return "error: account not found";
        d.deleteAccount(a);
        return "deleted";
    }

    String updateField(Map<String, String> p) {
        String field = p.getOrDefault("field", ""), value = p.getOrDefault("field_value", "");
        Data.Account a = d.account(p.get("accountid"));
        if (!field.matches("nickname|email|sobrietydate")) return "error: unknown field";
        if (a == null) return "error: account not found";
        if (field.equals("email")) {
            Data.Account other = d.byEmail(value.trim());
            if (other != null && other != a) return "error: email already in use";
            value = value.trim();
        }
        a.f.put(field, value);
        return "success";
    }

    /** Profile options; check=1 only asks whether a phone number is already in use. */
    String updateDetails(Map<String, String> p) {
        String name = p.getOrDefault("option_name", ""), value = p.getOrDefault("option_value", "");
        if ("1".equals(p.get("check"))) {
            for (Data.Account a : d.accounts.values())
                if (!value.isEmpty() && value.equals(a.get("phonenumber"))) return "error: number in use";
            return "number available";
        }
        Data.Account a = d.account(p.get("accountid"));
        if (a == null) return "error: account not found";
        switch (name) {
            case "about":
            case "accept_new_sponsees":
            case "gender":
            case "age":
            case "profession":
            case "fcm":
            case "devicetype":
            case "ipaddress":
                a.f.put(name, value);
                break;
            case "lastseen":
                a.f.put(name, String.valueOf(Data.num(value)));
                break;
            case "phonenumber":
                a.f.put(name, value);
                a.f.put("countrycode", p.getOrDefault("countrycode", ""));
                a.f.put("country", p.getOrDefault("country", ""));
                break;
            default:
                return "error: unknown option";
        }
        return "success";
    }

    /** Step dates: type 1 sobriety date and time, 2/3/6 (67 from the sponsee path) step dates; hp alone sets the higher power. */
    String writeDate(Map<String, String> p) {
        Data.Account a = d.account(p.get("accountid"));
        if (a == null) return "error: account not found";
        if (p.containsKey("hp")) {
            a.f.put("hp", String.valueOf(Data.num(p.get("hp"))));
            return "success";
        }
        String date = p.getOrDefault("mydate", "");
        switch (p.getOrDefault("type", "")) {
            case "1":
                a.f.put("sobrietydate", date);
                if (p.containsKey("mytime")) a.f.put("sobrietytime", p.get("mytime"));
                break;
            case "2":
            case "3":
                a.f.put("step" + p.get("type"), date);
                break;
            case "6":
            case "67":
                a.f.put("step6", date);
                break;
            default:
                return "error: unknown step";
        }
        return "success";
    }

    /** Everything First.java stores locally about the account, in one object (defaults for an unknown id). */
    String counts(Map<String, String> p) {
        Data.Account a = d.account(p.get("accountid"));
        if (a == null) a = new Data.Account(Data.num(p.get("accountid")));
        Json o = new Json().put("id", a.id);
        for (String k : "nickname email hp sobrietydate sobrietytime step2 step3 step6 about gender age profession phonenumber countrycode accept_new_sponsees".split(" "))
            o.put(k, a.get(k));
        o.put("icon", a.num("icon"));
        Data.Link sponsor = d.sponsorLink(a.id);
        o.put("sponsorid", sponsor == null ? 0 : sponsor.sponsorid);
        int online = 0;
        for (Data.Account s : d.accounts.values())
            if (s != a && "true".equals(s.get("accept_new_sponsees"))) online++;
        o.put("online_sponsors_count", String.valueOf(online));
        // Plan prices as plain config values; SubscribeFragment shows <sku>price as stored from here.
        o.put("quarterlyprice", "$9.99").put("annualprice", "$29.99")
                .put("sponsee_1_quarterlyprice", "$9.99").put("sponsee_1_annualprice", "$29.99");
        int[] n = new int[16], steps = new int[12];
        for (Data.Record r : d.records.values()) {
            if (r.accountid != a.id) continue;
            n[r.type]++;
            // the home's step counts, named as in getcounts_sponsee.php (5: inventories shared, 9: amends pending)
            int step = r.type == 1 ? Data.num(r.get("step")) : r.type == 2 ? 11 : r.type == 5 ? 8 : 0;
            if (step > 0 && step < 12) steps[step]++;
            if (r.type == 1 && r.get("shared").equals("1")) steps[5]++;
            if (r.type == 5 && !r.get("amendsdone").equals("1")) steps[9]++;
        }
        for (int s : new int[]{4, 5, 8, 9, 10, 11}) o.put("step" + s, String.valueOf(steps[s]));
        if (sponsor != null) // comments from the sponsor not yet seen, by step
            for (int s : new int[]{1, 2, 3, 4, 6, 8, 10, 11})
                o.put("step" + s + "_comments", String.valueOf(d.unseen(a.id, sponsor.sponsorid, sponsor.sponsorid, s)));
        return Json.one(o.put("gratitudes", String.valueOf(n[4])).put("journals", String.valueOf(n[3]))
                .put("mornings", String.valueOf(n[15])));
    }

    String newsletter(Map<String, String> p) {
        Data.Account a = d.account(p.get("accountid"));
        if (a == null || !p.getOrDefault("email", "").contains("@")) return "Error: no account or email";
        if (a.num("newsletter_subscribed") == 1) return "You're already subscribed!";
        a.f.put("newsletter_subscribed", "1");
        a.f.put("newsletter_email", p.get("email"));
        return "You're subscribed!";
    }

    /** getrecorddetail.php type 5: an account by id (user code lookup, home screen). */
    String lookup(Map<String, String> p) {
        Data.Account a = d.account(p.get("id"));
        if (a == null) return "[]";
        return Json.one(new Json().put("id", a.id).put("nickname", a.get("nickname")).put("icon", a.get("icon"))
                .put("sobrietydate", a.get("sobrietydate")).put("newsletter_subscribed", a.get("newsletter_subscribed")));
    }
}
