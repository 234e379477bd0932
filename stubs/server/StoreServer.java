/*
 * Stand-in for the app's store and content hosts (v6.api-primary.example, v6.api-secondary.example,
 * staging-api.example, find.content-host.example, analytics.example, www.digital-newsstand.example):
 * one loopback server answering the store API, text search, analytics and print-subscription activation,
 * and serving the issue files (pages, custom builds, EPUBs, media), all computed from stubs/data. What
 * the app sends (accounts, links, claims, opt-ins, receipts, analytics) is kept in memory and listed by
 * GET /stub/records[?type=...]. Page images are drawn at start with ImageIO.
 * Run from the project root: java stubs/server/StoreServer.java <port|0> [data dir, default stubs/data]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Loads catalog.json, titles.json (with an optional issues/<Id>.json detail map per issue) and
 * users.json into static lists and maps, then draws the page images of each issue into the images
 * map. It starts the server on the given port, and handle receives each request with the path
 * lower-cased. /content and /media paths go to the file builders, /request.aspx and the activation
 * page have their own branches, and every other path goes to textMode or api, where a null result
 * becomes a 404 with {"success":false}. The user, title and subscription maps are changed in place
 * by the account, claim, gift-code and activation branches, and rec appends each such action to
 * records. issueOut and magOut build the issue and title JSON, so their PricingTier and
 * SubsRemaining change with what the requesting user owns or subscribes to.
 */
public class StoreServer {

    static final long DAY = 86400000L;
    static final long NOW = System.currentTimeMillis();
    static final Pattern PAGE = Pattern.compile("/content/([^/]+)/(\\d+)/(low|mid|high|custom|custom/retina)/(\\d{4,5})\\.bin");
    static final Pattern ISSUE_FILE = Pattern.compile("/content/([^/]+)/(\\d+)/(custom/magazine\\.bin|epub/live/[^/]+\\.epub)");

    static Path data;
    static String base;
    static Map<String, Object> catalog;
    static List<Map<String, Object>> titles = new ArrayList<>();
    static List<Map<String, Object>> users = new ArrayList<>();
    static Map<Long, Map<String, Object>> issues = new LinkedHashMap<>();
    static Map<Long, Map<String, Object>> details = new HashMap<>();
    static Map<String, byte[]> images = new HashMap<>();
    static List<Map<String, Object>> records = new ArrayList<>();
    static Set<String> usedGiftCodes = new HashSet<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = Paths.get(args.length > 1 ? args[1] : "stubs/data").toAbsolutePath();
        catalog = map(Json.parse(read(data.resolve("catalog.json"))));
        for (Object t : list(Json.parse(read(data.resolve("titles.json"))))) {
            titles.add(map(t));
            for (Object i : list(map(t).get("Issues"))) {
                Map<String, Object> issue = map(i);
                issue.put("_title", t);
                issues.put(n(issue.get("Id")), issue);
                Path d = data.resolve("issues/" + issue.get("Id") + ".json");
                details.put(n(issue.get("Id")), Files.exists(d) ? map(Json.parse(read(d))) : new HashMap<>());
            }
        }
        for (Object u : list(Json.parse(read(data.resolve("users.json"))))) users.add(map(u));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        drawPages();
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("StoreServer listening on " + base + " (data " + data + ")");
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").toLowerCase();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/content/") || path.startsWith("/media/")) {
            byte[] file = path.startsWith("/media/") ? media(path.substring(7)) : content(path);
            send(ex, file == null ? 404 : 200, type(path), file == null ? new byte[0] : file);
        } else if (path.equals("/request.aspx")) {
            rec("analytics", path, q);
            send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/apple/activatesubscription.aspx")) {
            send(ex, 200, "text/html; charset=utf-8", activate(path, q).getBytes(StandardCharsets.UTF_8));
        } else {
            Map<String, Object> r = path.startsWith("/textmode/index/") ? textMode(issue(path.substring(16))) : api(path, q, body);
            send(ex, r == null ? 404 : 200, "application/json; charset=utf-8",
                    Json.write(r == null ? fail() : r).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, Object> api(String path, Map<String, String> q, String body) {
        Map<String, Object> u = user(q.getOrDefault("userguid", q.get("amazonid")));
        Map<String, Object> t = title(q.get("titleguid"));
        Map<String, Object> i = issue(q.get("issueid"));
        boolean amazon = path.startsWith("/amazon");
        String device = q.get(amazon ? "amazonid" : "androidid");
        switch (path) {
            case "/checkserver/checkserver":
                return m("success", !titles.isEmpty());
            case "/android/androididsignin":
            case "/amazon/amazonidsignin":
                return login(byDevice(device, amazon));
            case "/android/registeranonandroiduser":
            case "/amazon/registeranonamazonuser": {
                if (device == null || device.isEmpty()) return fail();
                Map<String, Object> found = byDevice(device, amazon);
                if (found == null) {
                    found = anon(device, amazon);
                    rec("anon-registration", path, q, "UserId", found.get("UserId"));
                }
                return login(found);
            }
            case "/android/androidregister":
            case "/amazon/amazonregister": {
                String email = q.getOrDefault("email", ""), password = q.getOrDefault("password", "");
                boolean ok = !email.isEmpty() && !password.isEmpty() && registered(email) == null && device != null && !device.isEmpty();
                Map<String, Object> owner = ok ? byDevice(device, amazon) : null;
                if (ok) {
                    if (owner == null) owner = anon(device, amazon);
                    owner.remove("Anonymous");
                    owner.putAll(m("Email", email, "Password", password, "FirstName", q.get("firstname"), "LastName", q.get("lastname"),
                            "OptIn", b(q.get("optin")), "PartnerOptIn", b(q.get("partneroptin"))));
                }
                rec("email-registration", path, q, "Registered", ok, "UserId", owner == null ? null : owner.get("UserId"));
                return ok ? m("success", true) : fail();
            }
            case "/android/androidlinkaccounts":
            case "/amazon/amazonlinkaccounts": {
                Map<String, Object> target = registered(q.get("email"));
                if (target == null || device == null || device.isEmpty()) {
                    rec("device-link", path, q, "Linked", false);
                    return fail();
                }
                Map<String, Object> old = byDevice(device, amazon);
                if (old != null && old != target && b(old.get("Anonymous"))) {
                    for (Object id : list(old.get("OwnedIssueIds"))) if (!owned(target).contains(id)) owned(target).add(id);
                    for (Object s : list(old.get("Subscriptions"))) {
                        Map<String, Object> mine = sub(target, s(map(s).get("TitleGuid")), true);
                        mine.put("SubsRemaining", n(mine.get("SubsRemaining")) + n(map(s).get("SubsRemaining")));
                        if (active(map(s))) mine.putAll(m("Active", true, "ExpiryEpochMs", map(s).get("ExpiryEpochMs"), "Auto", map(s).get("Auto")));
                    }
                }
                if (old != null && old != target) devices(old, amazon).remove(device);
                if (!devices(target, amazon).contains(device)) devices(target, amazon).add(device);
                rec("device-link", path, q, "Linked", true, "UserId", target.get("UserId"), "MergedFrom", old == null ? null : old.get("UserId"));
                return m("success", true);
            }
            case "/login/loginpmandroid":
            case "/login/loginproofingapp": {
                Map<String, Object> found = registered(q.get("email"));
                boolean ok = found != null && Objects.equals(found.get("Password"), q.get("password"));
                rec("login", path, q, "Success", ok);
                return ok ? login(found) : fail();
            }
            case "/android/unlinkaccount": {
                Map<String, Object> old = byDevice(device, false);
                if (old != null) devices(old, false).remove(device);
                Map<String, Object> fresh = anon(device, false);
                rec("device-unlink", path, q, "FromUserId", old == null ? null : old.get("UserId"), "UserId", fresh.get("UserId"));
                return login(fresh);
            }
            case "/login/isanuser":
                return registered(q.get("email")) != null ? m("success", true) : fail();
            case "/login/passwordrecovery":
                rec("password-recovery", path, q, "Known", registered(q.get("email")) != null);
                return registered(q.get("email")) != null ? m("success", true) : fail();
            case "/useroptin/useroptinandroid":
                if (u == null) return fail();
                u.putAll(m("OptIn", b(q.get("optin")), "PartnerOptIn", b(q.get("partneroptin")), "RegistrationId", q.get("registrationid")));
                rec("opt-in", path, q, "UserId", u.get("UserId"));
                return m("success", true);
            case "/useroptin/setuserissuenotification":
                if (u == null || t == null) return fail();
                map(u.computeIfAbsent("Notifications", k -> new LinkedHashMap<>())).put(s(t.get("Guid")), b(q.get("notification")));
                rec("issue-notification", path, q, "UserId", u.get("UserId"), "TitleGuid", t.get("Guid"), "On", b(q.get("notification")));
                return m("success", true, "subscription", notification(u, t));
            case "/useroptin/getuserissuenotification":
                return u == null || t == null ? fail() : m("success", true, "subscription", notification(u, t));
            case "/useroptin/getalluserissuenotifications": {
                if (u == null) return fail();
                Set<String> keys = map(u.getOrDefault("Notifications", new HashMap<>())).keySet();
                return m("success", true, "subscriptions", titles.stream().filter(x -> keys.contains(s(x.get("Guid"))) || userTitles(u).contains(x))
                        .map(x -> notification(u, x)).collect(Collectors.toList()));
            }
            case "/purchase/createfreeappleuserpurchase": {
                if (u == null || i == null) return fail();
                boolean gift = list(catalog.get("ComplimentaryIssueIds")).contains(i.get("Id")) && !b(u.get("FreeIssueReceived"));
                boolean ok = b(i.get("Free")) || gift || owns(u, i);
                if (ok && !owns(u, i)) {
                    owned(u).add(i.get("Id"));
                    if (gift && !b(i.get("Free"))) u.put("FreeIssueReceived", true);
                }
                rec("free-claim", path, q, "UserId", u.get("UserId"), "IssueId", i.get("Id"), "Granted", ok);
                return ok ? m("success", true, "value", issueOut(i, u)) : fail();
            }
            case "/subscriptioncreditpurchase/subscriptioncreditpurchase": {
                if (u == null || i == null) return fail();
                Map<String, Object> s = sub(u, titleGuid(i), false);
                boolean ok = owns(u, i) || s != null && n(s.get("SubsRemaining")) > 0;
                if (ok && !owns(u, i)) {
                    s.put("SubsRemaining", n(s.get("SubsRemaining")) - 1);
                    owned(u).add(i.get("Id"));
                }
                rec("credit-redemption", path, q, "UserId", u.get("UserId"), "IssueId", i.get("Id"), "Granted", ok,
                        "SubsRemaining", s == null ? 0 : s.get("SubsRemaining"));
                return ok ? m("success", true, "value", issueOut(i, u)) : fail();
            }
            case "/androidpurchase/issuepurchase":
            case "/createsubscription/createandroidautorenewablesubscription2":
            case "/androidpurchase/createandroidcreditbasesubscription":
            case "/amazonpurchase/issuepurchase":
            case "/amazonpurchase/issuepurchasepm":
            case "/amazonpurchase/createsubscription":
            case "/amazonpurchase/createsubscriptionpm": {
                Object receipt = null;
                try {
                    receipt = q.containsKey("jsondata") ? Json.parse(q.get("jsondata")) : null;
                } catch (RuntimeException e) {
                    receipt = q.get("jsondata");
                }
                boolean sent = receipt != null || !q.getOrDefault("purchasetoken", "").isEmpty() || !q.getOrDefault("transactionid", "").isEmpty();
                rec("store-purchase", path, q, "UserId", u == null ? null : u.get("UserId"), "Receipt", receipt, "ReceiptSent", sent,
                        "Granted", false, "Reason", sent ? "store signature cannot be verified here" : "no receipt");
                return fail();
            }
            case "/amazon/missinginapp":
                rec("missing-in-app", path, q);
                return m("success", true);
            case "/gifts/usegiftcode":
            case "/gifts/usegiftcodepm": {
                String code = q.getOrDefault("giftcode", "").trim().toUpperCase();
                Map<String, Object> gift = list(catalog.get("GiftCodes")).stream().map(StoreServer::map)
                        .filter(g -> s(g.get("Code")).equalsIgnoreCase(code) && t != null && s(g.get("TitleGuid")).equals(t.get("Guid")))
                        .findFirst().orElse(null);
                boolean ok = u != null && gift != null && usedGiftCodes.add(code);
                if (ok) {
                    Map<String, Object> s = sub(u, s(t.get("Guid")), true);
                    s.put("SubsRemaining", n(s.get("SubsRemaining")) + n(gift.get("Issues")));
                }
                rec("gift-code", path, q, "UserId", u == null ? null : u.get("UserId"), "Granted", ok);
                return ok ? m("success", true) : fail();
            }
            case "/getsubscriptioninfo/getsubscriptioninfo":
                return t == null ? fail() : ok(subscriptions(t, u));
            case "/getsubscriptioninfo/getprintsubscriptioninfo": {
                if (t == null) return fail();
                Map<String, Object> print = new LinkedHashMap<>(map(t.get("PrintSubs")));
                print.remove("Subscribers");
                return ok(print);
            }
            case "/getpublisherinfo/getpublishertitlesinfo":
                return t == null ? fail() : ok(m("PublisherTitlesInfo", mags(titles.stream()
                        .filter(x -> Objects.equals(x.get("ClientGuid"), t.get("ClientGuid"))), u)));
            case "/getcrosspromotions/getrandomtitlesfromtitlesubcategory":
                return t == null ? fail() : ok(page(mags(titles.stream().filter(x -> x != t && inStore(x, q)
                        && !Collections.disjoint(list(x.get("SubCategoryIds")), list(t.get("SubCategoryIds")))), u), q));
            case "/gettitlesforstoreid/gettitlesforstoreid":
                return ok(mags(titles.stream().filter(x -> inStore(x, q)), u));
            case "/getcategories/getcategories":
                return ok(m("Categories", catalog.get("Categories")));
            case "/gettitlesforsubcategory/gettitlesforsubcategory":
                return ok(page(mags(titles.stream().filter(x -> inStore(x, q)
                        && list(x.get("SubCategoryIds")).contains(n(q.get("subcategoryid"), -1))), u), q));
            case "/getcategories/gettopcategoryissuespaged":
                return ok(page(issuesOut(titles.stream().filter(x -> inStore(x, q) && inCategory(x, q))
                        .sorted(Comparator.comparingLong(x -> n(x.get("Rank")))).map(StoreServer::latest).filter(Objects::nonNull), u), q));
            case "/getcategories/getlatestcategoryissuespaged":
                return ok(page(issuesOut(allIssues(q).filter(x -> inCategory(title(x), q)), u), q));
            case "/gettopsubscriptions/gettopsubscriptions":
                return ok(page(mags(list(catalog.get("TopSubscriptionTitleGuids")).stream().map(g -> title(s(g)))
                        .filter(x -> x != null && inStore(x, q)), u), q));
            case "/getissues/getfeaturedissues":
                return ok(issuesOut(list(catalog.get("FeaturedIssueIds")).stream().map(id -> issues.get(n(id)))
                        .filter(x -> x != null && inStore(title(x), q)), u));
            case "/getpmpromotions/getpmpromotions":
                return ok(m("Promotions", list(catalog.get("Promotions")).stream().map(StoreServer::map).map(p -> m(
                        "Heading", p.get("Heading"), "SubHeading", p.get("SubHeading"), "IsIssues", b(p.get("IsIssues")),
                        "Issues", issuesOut(list(p.get("IssueIds")).stream().map(id -> issues.get(n(id))).filter(Objects::nonNull), u),
                        "Titles", mags(list(p.get("TitleGuids")).stream().map(g -> title(s(g))).filter(Objects::nonNull), u)))
                        .collect(Collectors.toList())));
            case "/getissues/getlatestepubissues":
                return ok(page(issuesOut(allIssues(q).filter(x -> b(x.get("HasEPub"))), u), q));
            case "/getissues/getlatestcustomissues":
                return ok(page(issuesOut(allIssues(q).filter(x -> b(x.get("Custom"))), u), q));
            case "/getlatestissues/getuserlatestissues": {
                List<Map<String, Object>> mine = userTitles(u);
                return ok(page(issuesOut(allIssues(q).filter(x -> mine.contains(title(x)) && x == latest(title(x))), u), q));
            }
            case "/getissues/getrecommendedusertitles":
                return ok(page(recommended(u, q), q));
            case "/getallusertitles/getallusertitles":
                return ok(mags(userTitles(u).stream().filter(x -> inStore(x, q)), u));
            case "/search/searchv2":
            case "/search/suggestions": {
                String text = q.getOrDefault("searchtext", "").trim().toLowerCase();
                return ok(text.isEmpty() ? List.of() : mags(titles.stream().filter(x -> inStore(x, q)
                        && (s(x.get("Name")) + "\n" + s(x.get("TitleSynopsis")) + "\n" + s(x.get("ClientName"))).toLowerCase().contains(text)), u));
            }
            case "/points/getuserpointbalance":
            case "/points/getuserpendingpoints":
                return u == null ? fail() : ok(list(u.get(path.endsWith("pendingpoints") ? "PendingPoints" : "Points")));
            case "/getcomplimentaryissues/getregistrationcomplimentaryissues":
                return ok(u == null || b(u.get("FreeIssueReceived")) ? List.of() : issuesOut(list(catalog.get("ComplimentaryIssueIds")).stream()
                        .map(id -> issues.get(n(id))).filter(x -> x != null && inStore(title(x), q) && !owns(u, x)), u));
            case "/android/sendreferrallink":
                rec("referral", path, q, "Body", body.isEmpty() ? null : Json.parse(body));
                return m("success", true);
            case "/getissues/getissues":
                return t == null ? fail() : ok(m("TitleName", t.get("Name"), "TitleAllowSearch", b(t.get("AllowSearch")),
                        "ListIssueAppData", inStore(t, q) ? issuesOut(issuesOf(t).stream(), u) : List.of(), "IsAppleAppPaid", false));
            case "/getissuecontents/getissuecontents":
                return i == null ? fail() : ok(contents(i));
            case "/getissuehyperlinks/getissuehyperlinks":
                return i == null ? fail() : ok(pickers(i, b(q.get("custombuild"))));
            case "/textsearch_issue.ashx":
                return issue(q.get("issue")) == null ? fail() : m("success", true, "payload", search(issue(q.get("issue")), q.get("chars")));
            case "/textsearch_title.ashx": {
                Map<String, Object> found = title(q.get("title"));
                if (found == null) return fail();
                List<Object> hits = issuesOf(found).stream().map(x -> search(x, q.get("chars"))).filter(Objects::nonNull).collect(Collectors.toList());
                return m("success", true, "payload", hits.isEmpty() ? null : m("Issues", hits));
            }
            case "/checkappversion/checkappversion":
                return ok(catalog.get("AppVersion"));
            case "/stub/appversion":
                catalog.put("AppVersion", m("Android", q.get("android"), "Amazon", q.get("amazon")));
                return m("success", true);
            case "/home/getlayout":
                return t == null ? fail() : ok(t.get("HomeLayout"));
            case "/issuefirstread/issuefirstread":
                rec("first-read", path, q, "UserId", u == null ? null : u.get("UserId"));
                return i == null ? fail() : m("success", true);
            case "/stub/records":
                return m("success", true, "records", records.stream().filter(r -> !q.containsKey("type") || q.get("type").equals(r.get("Type")))
                        .collect(Collectors.toList()));
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    static Map<String, Object> user(String id) {
        if (id == null || id.isEmpty()) return null;
        return users.stream().filter(x -> id.equalsIgnoreCase(s(x.get("UserId"))) || id.equalsIgnoreCase(s(x.get("UserGuid"))))
                .findFirst().orElse(null);
    }

    static Map<String, Object> registered(String email) {
        return email == null || email.isEmpty() ? null : users.stream()
                .filter(x -> !b(x.get("Anonymous")) && email.equalsIgnoreCase(s(x.get("Email")))).findFirst().orElse(null);
    }

    /** Amazon builds send the user guid as their device id, so that matches too. */
    static Map<String, Object> byDevice(String device, boolean amazon) {
        if (device == null || device.isEmpty()) return null;
        return users.stream().filter(x -> devices(x, amazon).contains(device)).findFirst()
                .orElse(amazon ? users.stream().filter(x -> device.equals(x.get("UserGuid"))).findFirst().orElse(null) : null);
    }

    static List<Object> devices(Map<String, Object> u, boolean amazon) {
        return listIn(u, amazon ? "AmazonIds" : "AndroidIds");
    }

    static Map<String, Object> anon(String device, boolean amazon) {
        Map<String, Object> u = m("UserId", UUID.randomUUID().toString(), "UserGuid", UUID.randomUUID().toString(), "Email", device,
                "Anonymous", true, "FreeIssueReceived", false);
        devices(u, amazon).add(device);
        users.add(u);
        return u;
    }

    static Map<String, Object> login(Map<String, Object> u) {
        return u == null ? fail() : ok(m("UserId", u.get("UserId"), "UserGuid", u.get("UserGuid"), "Email", u.get("Email"),
                "FreeIssueReceived", b(u.get("FreeIssueReceived"))));
    }

    static Map<String, Object> notification(Map<String, Object> u, Map<String, Object> t) {
        boolean on = b(map(u.getOrDefault("Notifications", new HashMap<>())).get(s(t.get("Guid"))));
        return m("productId", t.get("Guid"), "enabled", on, "token", t.get("Name"), "active", on);
    }

    // ---------------------------------------------------------------- ownership and subscriptions

    static List<Object> owned(Map<String, Object> u) {
        return listIn(u, "OwnedIssueIds");
    }

    static Map<String, Object> sub(Map<String, Object> u, String titleGuid, boolean create) {
        if (u == null) return null;
        for (Object s : listIn(u, "Subscriptions")) if (titleGuid.equalsIgnoreCase(s(map(s).get("TitleGuid")))) return map(s);
        if (!create) return null;
        Map<String, Object> s = m("TitleGuid", titleGuid, "SubsRemaining", 0L);
        listIn(u, "Subscriptions").add(s);
        return s;
    }

    static boolean active(Map<String, Object> s) {
        return s != null && b(s.get("Active")) && (n(s.get("ExpiryEpochMs")) == 0 || n(s.get("ExpiryEpochMs")) > System.currentTimeMillis());
    }

    static boolean owns(Map<String, Object> u, Map<String, Object> i) {
        return u != null && (owned(u).contains(i.get("Id")) || active(sub(u, titleGuid(i), false)));
    }

    static Map<String, Object> subscriptions(Map<String, Object> t, Map<String, Object> u) {
        Map<String, Object> s = sub(u, s(t.get("Guid")), false);
        return m("SubsRemaining", s == null ? 0 : n(s.get("SubsRemaining")), "AppleAutoRenewableExpiryDate", null,
                "HasActiveSubscription", active(s),
                "AndroidAutorenewableExpiryTime", active(s) && b(s.get("Auto")) ? String.valueOf(n(s.get("ExpiryEpochMs"))) : null,
                "Frequency", t.get("Frequency"), "WindowsExpiryDate", null,
                "ListSubsInfoAppData", list(t.get("Subscriptions")).stream().filter(x -> b(map(x).get("Enabled"))).collect(Collectors.toList()));
    }

    static List<Map<String, Object>> userTitles(Map<String, Object> u) {
        if (u == null) return List.of();
        return titles.stream().filter(t -> sub(u, s(t.get("Guid")), false) != null
                || issuesOf(t).stream().anyMatch(i -> owned(u).contains(i.get("Id")))).collect(Collectors.toList());
    }

    static List<Object> recommended(Map<String, Object> u, Map<String, String> q) {
        List<Map<String, Object>> mine = userTitles(u);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : byRank(titles.stream().filter(x -> !mine.contains(x) && inStore(x, q)))) {
            Map<String, Object> ref = mine.stream().filter(x -> !Collections.disjoint(list(x.get("SubCategoryIds")),
                    list(t.get("SubCategoryIds")))).findFirst().orElse(null);
            if (ref != null) out.add(with(magOut(t, u), "ReferredName", ref.get("Name")));
        }
        if (out.isEmpty()) {
            for (Map<String, Object> t : byRank(titles.stream().filter(x -> !mine.contains(x) && inStore(x, q)))) {
                out.add(with(magOut(t, u), "ReferredName", null));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- catalogue

    static Map<String, Object> title(String key) {
        if (key == null || key.isEmpty()) return null;
        return titles.stream().filter(t -> key.equalsIgnoreCase(s(t.get("Guid"))) || key.equals(s(t.get("TitleId")))
                || key.equalsIgnoreCase(s(t.get("Name")))).findFirst().orElse(null);
    }

    static Map<String, Object> title(Map<String, Object> issue) {
        return map(issue.get("_title"));
    }

    static String titleGuid(Map<String, Object> issue) {
        return s(title(issue).get("Guid"));
    }

    static Map<String, Object> issue(String id) {
        return issues.get(n(id, -1));
    }

    static List<Map<String, Object>> issuesOf(Map<String, Object> t) {
        return issues.values().stream().filter(i -> title(i) == t)
                .sorted(Comparator.comparingLong(i -> n(i.get("OnSaleDaysAgo")))).collect(Collectors.toList());
    }

    static Map<String, Object> latest(Map<String, Object> t) {
        List<Map<String, Object>> all = issuesOf(t);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Issues of titles in the requested store, on sale within "days" (when sent), newest first. */
    static java.util.stream.Stream<Map<String, Object>> allIssues(Map<String, String> q) {
        long days = n(q.get("days"), Long.MAX_VALUE);
        return issues.values().stream().filter(i -> inStore(title(i), q) && n(i.get("OnSaleDaysAgo")) <= days)
                .sorted(Comparator.comparingLong(i -> n(i.get("OnSaleDaysAgo"))));
    }

    static boolean inStore(Map<String, Object> t, Map<String, String> q) {
        long store = n(q.get("storeid"), -1);
        return store < 0 || list(t.get("StoreIds")).contains(store);
    }

    /** categoryid may name a category (all its subcategories) or one subcategory. */
    static boolean inCategory(Map<String, Object> t, Map<String, String> q) {
        long id = n(q.get("categoryid"), -1);
        Set<Object> subs = new HashSet<>(List.of(id));
        for (Object c : list(catalog.get("Categories"))) {
            if (n(map(c).get("Id")) == id) for (Object sc : list(map(c).get("SubCategories"))) subs.add(map(sc).get("Id"));
        }
        return !Collections.disjoint(subs, list(t.get("SubCategoryIds")));
    }

    static List<Map<String, Object>> byRank(java.util.stream.Stream<Map<String, Object>> ts) {
        return ts.sorted(Comparator.comparingLong(t -> n(t.get("Rank")))).collect(Collectors.toList());
    }

    /** page 0 or 1 is the first page, page n >= 2 starts at (n-1)*amount. */
    static List<Object> page(List<Object> all, Map<String, String> q) {
        long amount = n(q.get("amount"), all.size()), page = n(q.get("page"), 0);
        int from = (int) Math.min(all.size(), Math.max(0, page - 1) * amount);
        return all.subList(from, (int) Math.min(all.size(), from + amount));
    }

    static String url(Map<String, Object> i) {
        return base + "/content/" + titleGuid(i).toLowerCase() + "/" + i.get("Id") + "/";
    }

    static List<String> pageTexts(Map<String, Object> i) {
        return list(details.get(n(i.get("Id"))).get("Pages")).stream().map(StoreServer::s).collect(Collectors.toList());
    }

    static Map<String, Object> issueOut(Map<String, Object> i, Map<String, Object> u) {
        Map<String, Object> t = title(i);
        Map<String, Object> o = m("TitleGuid", t.get("Guid"), "TitleName", t.get("Name"), "TitleSynopsis", t.get("TitleSynopsis"),
                "TitleId", t.get("TitleId"), "ClientGuid", t.get("ClientGuid"), "ClientName", t.get("ClientName"),
                "CountryCode", t.get("CountryCode"), "LanguageCode", t.get("LanguageCode"), "ContentSubCategoryName", "Issues",
                "ContentSubCategoryOrder", 0, "MediaType", "Magazine", "MediaTypeId", 1, "AllowSearch", b(t.get("AllowSearch")),
                "PreviewPages", List.of(0));
        i.forEach((k, v) -> { if (!k.startsWith("_") && !k.equals("OnSaleDaysAgo")) o.put(k, v); });
        o.putAll(m("Url", url(i), "ThumbnailUrl", url(i), "NumberOfPages", pageTexts(i).size(),
                "OnSaleEpochDate", NOW - n(i.get("OnSaleDaysAgo")) * DAY,
                "PricingTier", owns(u, i) ? 0 : b(i.get("Free")) ? -1 : n(i.get("PricingTier"))));
        return o;
    }

    static List<Object> issuesOut(java.util.stream.Stream<Map<String, Object>> is, Map<String, Object> u) {
        return is.map(i -> issueOut(i, u)).collect(Collectors.toList());
    }

    static Map<String, Object> magOut(Map<String, Object> t, Map<String, Object> u) {
        Map<String, Object> o = m("Guid", t.get("Guid"), "TitleGuid", t.get("Guid"), "Name", t.get("Name"), "TitleName", t.get("Name"));
        for (String k : List.of("TitleSynopsis", "TitleId", "ClientGuid", "ClientName", "CountryCode", "LanguageCode",
                "BasicSubInAppString", "AndroidLink", "AmazonLink")) o.put(k, t.get(k));
        List<Map<String, Object>> is = issuesOf(t);
        if (!is.isEmpty()) o.putAll(m("Url", url(is.get(0)), "ThumbnailUrl", url(is.get(0)), "issueGuid", is.get(0).get("Guid")));
        for (int k = 1; k < Math.min(3, is.size()); k++) o.put("ThumbnailUrl" + (k + 1), url(is.get(k)));
        Map<String, Object> s = sub(u, s(t.get("Guid")), false);
        o.put("SubsRemaining", s == null ? 0 : n(s.get("SubsRemaining")));
        if (s != null) o.put("listActiveSubscriptionInfoAppData", List.of(subscriptions(t, u)));
        return o;
    }

    static List<Object> mags(java.util.stream.Stream<Map<String, Object>> ts, Map<String, Object> u) {
        return ts.map(t -> magOut(t, u)).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- reader content

    static String headline(String text) {
        int dot = text.indexOf(". ");
        return dot < 0 ? text : text.substring(0, dot);
    }

    static List<Object> contents(Map<String, Object> i) {
        Object given = details.get(n(i.get("Id"))).get("Contents");
        if (given != null) return list(given);
        List<String> pages = pageTexts(i);
        List<Object> out = new ArrayList<>();
        for (int p = 0; p < pages.size(); p++) {
            String head = headline(pages.get(p));
            out.add(m("PageNumber", p, "Title", head, "Description", pages.get(p).substring(Math.min(pages.get(p).length(), head.length() + 1)).trim()));
        }
        return out;
    }

    static Map<String, Object> textMode(Map<String, Object> i) {
        if (i == null) return fail();
        Object given = details.get(n(i.get("Id"))).get("Articles");
        List<Object> articles = given == null ? new ArrayList<>() : list(given);
        List<String> pages = pageTexts(i);
        for (int p = 0; given == null && p < pages.size(); p++) {
            articles.add(m("Id", p + 1, "Title", headline(pages.get(p)), "Body", "<p>" + esc(pages.get(p)) + "</p>", "PageFrom", p + 1, "PageTo", p + 1));
        }
        return m("success", true, "payload", m("articles", articles));
    }

    static List<Object> pickers(Map<String, Object> i, boolean custom) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(details.get(n(i.get("Id"))).get(custom ? "CustomHyperlinks" : "Hyperlinks"))) {
            Map<String, Object> p = m("IssueId", i.get("Id"), "Enabled", true, "ListIssueGalleryImageAppData", List.of(),
                    "ListOverlayItems", List.of(), "HTML", "");
            p.putAll(map(o));
            out.add(p);
        }
        return out;
    }

    static Map<String, Object> search(Map<String, Object> i, String chars) {
        String term = chars == null ? "" : chars.trim();
        List<Object> hits = new ArrayList<>();
        List<String> pages = pageTexts(i);
        for (int p = 0; !term.isEmpty() && p < pages.size(); p++) {
            String text = pages.get(p);
            int at = text.toLowerCase().indexOf(term.toLowerCase());
            if (at < 0) continue;
            int from = Math.max(0, at - 40), to = Math.min(text.length(), at + term.length() + 40);
            String snippet = esc(text.substring(from, to)).replaceAll("(?i)(" + Pattern.quote(esc(term)) + ")", "<b>$1</b>");
            hits.add(m("PageNumber", p, "Description", (from > 0 ? "..." : "") + snippet + (to < text.length() ? "..." : "")));
        }
        return hits.isEmpty() ? null : m("Id", i.get("Id"), "Name", i.get("Name"), "SearchResults", hits);
    }

    static String activate(String path, Map<String, String> q) {
        Map<String, Object> u = user(q.get("userguid")), t = title(q.get("titleguid"));
        if (u == null || t == null) return html("Unknown reader or title.");
        String name = esc(s(t.get("Name"))), message = "";
        if (q.containsKey("number")) {
            boolean ok = list(map(t.get("PrintSubs")).get("Subscribers")).stream().map(StoreServer::map)
                    .anyMatch(x -> s(x.get("Number")).equalsIgnoreCase(q.get("number").trim())
                            && s(x.get("Postcode")).replace(" ", "").equalsIgnoreCase(q.getOrDefault("postcode", "").replace(" ", "")));
            rec("print-activation", path, q, "UserId", u.get("UserId"), "Granted", ok);
            if (ok) {
                sub(u, s(t.get("Guid")), true).putAll(m("Active", true, "Print", true, "ExpiryEpochMs", System.currentTimeMillis() + 365 * DAY));
                return html("Your print subscription to " + name + " is now active in the app.");
            }
            message = "<p>No print subscription matches that number and postcode.</p>";
        }
        return html("<h1>Activate your " + name + " print subscription</h1>" + message
                + "<form method=\"get\" action=\"/apple/ActivateSubscription.aspx\">"
                + "<input type=\"hidden\" name=\"userguid\" value=\"" + esc(q.get("userguid")) + "\">"
                + "<input type=\"hidden\" name=\"titleguid\" value=\"" + esc(q.get("titleguid")) + "\">"
                + "<p>Subscriber number <input name=\"number\"></p><p>Postcode <input name=\"postcode\"></p>"
                + "<p><button type=\"submit\">Activate</button></p></form>");
    }

    static String html(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Activate subscription</title></head><body>" + body + "</body></html>";
    }

    // ---------------------------------------------------------------- files

    static byte[] content(String path) throws IOException {
        Matcher pm = PAGE.matcher(path), fm = ISSUE_FILE.matcher(path);
        Matcher mm = pm.matches() ? pm : fm.matches() ? fm : null;
        Map<String, Object> i = mm == null ? null : issue(mm.group(2));
        if (i == null || !titleGuid(i).equalsIgnoreCase(mm.group(1))) return null;
        if (mm == pm) return images.get(i.get("Id") + "/" + pm.group(3) + "/" + Integer.parseInt(pm.group(4)));
        if (path.endsWith("magazine.bin")) {
            if (!b(i.get("Custom"))) return null;
            StringBuilder bin = new StringBuilder("Portrait Format\r\n");
            for (Object line : list(details.get(n(i.get("Id"))).get("CustomLayout"))) {
                bin.append("pages").append(list(line).stream().map(x -> ";x;" + x).collect(Collectors.joining())).append("\r\n");
            }
            return bin.toString().getBytes(StandardCharsets.UTF_8);
        }
        Path tree = data.resolve("epub/" + i.get("Id"));
        return b(i.get("HasEPub")) && path.endsWith(s(i.get("Guid")).toLowerCase() + ".epub") && Files.isDirectory(tree) ? zip(tree) : null;
    }

    static byte[] media(String name) throws IOException {
        Path file = data.resolve("media").resolve(name).normalize();
        if (!file.startsWith(data.resolve("media"))) return null;
        if (Files.isRegularFile(file)) return Files.readAllBytes(file);
        Path dir = Paths.get(file.toString().replaceAll("\\.zip$", ""));
        if (name.endsWith(".zip") && Files.isDirectory(dir)) return zip(dir);
        if (name.endsWith(".wav")) return tone(220 + Math.abs(name.hashCode() % 440));
        if (name.endsWith(".avi")) return video(name);
        if (!name.matches("[\\w.-]+\\.(jpg|png)")) return null;
        return images.computeIfAbsent("media/" + name, k -> picture(300, 400, name, "media", "" + Math.abs(name.hashCode() % 100),
                "", new Color(0x37474F), name.endsWith(".png") ? "png" : "jpg"));
    }

    /** Zips a tree; an EPUB's mimetype goes first, stored, and images its XHTML names but the tree lacks are drawn. */
    static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<Path> files = Files.walk(dir).filter(Files::isRegularFile).sorted(Comparator.comparing((Path f) -> !f.endsWith("mimetype")).thenComparing(Path::toString))
                    .collect(Collectors.toList());
            Set<String> names = new LinkedHashSet<>();
            for (Path f : files) {
                byte[] b = Files.readAllBytes(f);
                String name = dir.relativize(f).toString().replace('\\', '/');
                names.add(name);
                ZipEntry e = new ZipEntry(name);
                if (name.equals("mimetype")) {
                    CRC32 crc = new CRC32();
                    crc.update(b);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(b.length);
                    e.setCrc(crc.getValue());
                }
                zip.putNextEntry(e);
                zip.write(b);
                Matcher img = Pattern.compile("src=\"(images/[^\"]+\\.jpg)\"").matcher(name.endsWith(".xhtml") ? new String(b, StandardCharsets.UTF_8) : "");
                while (img.find()) {
                    String ref = (name.contains("/") ? name.substring(0, name.lastIndexOf('/') + 1) : "") + img.group(1);
                    if (names.add(ref) && !Files.exists(dir.resolve(ref))) {
                        zip.putNextEntry(new ZipEntry(ref));
                        zip.write(picture(300, 200, img.group(1).substring(7), "EPUB image", "" + names.size(), "", new Color(0x5D4037), "jpg"));
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    static String type(String path) {
        return path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav"
                : path.endsWith(".avi") ? "video/x-msvideo"
                : path.endsWith(".zip") ? "application/zip" : path.endsWith(".epub") ? "application/epub+zip"
                : path.endsWith(".html") || path.endsWith(".htm") ? "text/html; charset=utf-8" : "application/octet-stream";
    }

    // ---------------------------------------------------------------- drawing

    /** Pages as the app stores them: JPEG whose first two bytes are blanked (the reader restores them). */
    static void drawPages() {
        for (Map<String, Object> i : issues.values()) {
            Map<String, Object> t = title(i);
            Color band = Color.decode(s(map(t.get("HomeLayout")).get("TitleColour")));
            List<String> pages = pageTexts(i);
            for (int p = 0; p < pages.size(); p++) {
                BufferedImage high = draw(300, 400, s(t.get("Name")), s(i.get("Name")), "" + (p + 1), pages.get(p), band);
                images.put(i.get("Id") + "/high/" + p, masked(high));
                images.put(i.get("Id") + "/mid/" + p, masked(scale(high, 150, 200)));
                images.put(i.get("Id") + "/low/" + p, masked(scale(high, 75, 100)));
            }
            List<Object> custom = b(i.get("Custom")) ? list(details.get(n(i.get("Id"))).get("CustomPages")) : List.of();
            for (int p = 0; p < custom.size(); p++) {
                BufferedImage retina = draw(768, 1004, s(t.get("Name")), s(i.get("Name")), "" + (p + 1), s(custom.get(p)), band);
                images.put(i.get("Id") + "/custom/retina/" + p, masked(retina));
                images.put(i.get("Id") + "/custom/" + p, masked(scale(retina, 384, 502)));
            }
        }
    }

    static BufferedImage draw(int w, int h, String head, String sub, String number, String text, Color band) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(band);
        g.fillRect(0, 0, w, h / 8);
        g.setColor(Color.DARK_GRAY);
        digits(g, number, w / 2, h / 2, h / 5);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 20));
            g.setColor(Color.WHITE);
            g.drawString(head, w / 20, h / 12);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, h / 30));
            g.setColor(Color.BLACK);
            g.drawString(sub, w / 20, h / 8 + h / 20);
            StringBuilder line = new StringBuilder();
            int y = h * 3 / 4;
            for (String word : text.split(" ")) {
                if (g.getFontMetrics().stringWidth(line + word) > w * 9 / 10) {
                    g.drawString(line.toString(), w / 20, y);
                    y += h / 25;
                    line.setLength(0);
                }
                line.append(word).append(' ');
            }
            g.drawString(line.toString(), w / 20, y);
        } catch (Throwable noFonts) {
            // the page number is drawn without fonts, so a host without any still gets readable pages
        }
        g.dispose();
        return im;
    }

    /** Seven-segment digits centred on (cx, cy), size = digit height. */
    static void digits(Graphics2D g, String number, int cx, int cy, int size) {
        int[] masks = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] segs = {{0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2}, {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 1, 1, 1}};
        int dw = size / 2, gap = size / 4, x0 = cx - (number.length() * (dw + gap) - gap) / 2, y0 = cy - size / 2;
        g.setStroke(new BasicStroke(Math.max(2, size / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (char c : number.toCharArray()) {
            for (int s = 0; s < 7; s++) {
                if ((masks[c - '0'] >> s & 1) == 1) {
                    g.drawLine(x0 + segs[s][0] * dw, y0 + segs[s][1] * size / 2, x0 + segs[s][2] * dw, y0 + segs[s][3] * size / 2);
                }
            }
            x0 += dw + gap;
        }
    }

    static BufferedImage scale(BufferedImage src, int w, int h) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return im;
    }

    static byte[] encode(BufferedImage im, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] masked(BufferedImage im) {
        byte[] b = encode(im, "jpg");
        b[0] = 0;
        b[1] = 0;
        return b;
    }

    static byte[] picture(int w, int h, String head, String sub, String number, String text, Color band, String format) {
        return encode(draw(w, h, head, sub, number, text, band), format);
    }

    static byte[] tone(double hz) throws IOException {
        byte[] pcm = new byte[8000];
        for (int k = 0; k < pcm.length; k++) pcm[k] = (byte) (Math.sin(2 * Math.PI * hz * k / 8000) * 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false), pcm.length),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** A Motion-JPEG AVI (a video container the JDK can write): ten numbered 160x120 JPEG frames at 5 fps. */
    static byte[] video(String name) {
        int w = 160, h = 120, n = 10, at = 4, max = 0;
        List<byte[]> movi = new ArrayList<>(List.of(le("movi"))), idx = new ArrayList<>();
        for (int f = 0; f < n; f++) {
            byte[] jpg = picture(w, h, name, "video", "" + (f + 1), "", new Color(0x1B5E20), "jpg");
            idx.add(le("00dc", 0x10, at, jpg.length));
            movi.add(chunk("00dc", jpg));
            at += movi.get(f + 1).length;
            max = Math.max(max, jpg.length);
        }
        byte[] strl = chunk("LIST", le("strl"), chunk("strh", le("vids", "MJPG", 0, 0, 0, 1, 5, 0, n, max, -1, 0, 0, w | h << 16)),
                chunk("strf", le(40, w, h, 1 | 24 << 16, "MJPG", w * h * 3, 0, 0, 0, 0)));
        byte[] hdrl = chunk("LIST", le("hdrl"), chunk("avih", le(200000, max * 5, 0, 0x10, n, 0, 1, max, w, h, 0, 0, 0, 0)), strl);
        return chunk("RIFF", le("AVI "), hdrl, chunk("LIST", movi.toArray(new byte[0][])), chunk("idx1", idx.toArray(new byte[0][])));
    }

    /** A RIFF chunk: id, little-endian length, the parts, a pad byte to an even length. */
    static byte[] chunk(String id, byte[]... parts) {
        int len = Arrays.stream(parts).mapToInt(p -> p.length).sum();
        ByteBuffer b = ByteBuffer.allocate(8 + len + (len & 1)).order(ByteOrder.LITTLE_ENDIAN).put(le(id)).putInt(len);
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    /** Little-endian 32-bit values: ints, or four-character codes. */
    static byte[] le(Object... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (Object x : v) {
            if (x instanceof String) b.put(((String) x).getBytes(StandardCharsets.US_ASCII));
            else b.putInt((Integer) x);
        }
        return b.array();
    }

    // ---------------------------------------------------------------- plumbing

    static void rec(String type, String path, Map<String, String> q, Object... extra) {
        Map<String, String> params = new LinkedHashMap<>(q);
        params.remove("password");
        Map<String, Object> r = m("Type", type, "Time", System.currentTimeMillis(), "Path", path, "Params", params);
        r.putAll(m(extra));
        records.add(r);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (!part.isEmpty()) q.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)).toLowerCase(), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return q;
    }

    /** The app never form-encodes, so a raw "+" (analytics dates, receipts) is kept as it is. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String read(Path p) throws IOException {
        return Files.readString(p, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, Object> ok(Object value) {
        return m("success", true, "value", value);
    }

    static Map<String, Object> fail() {
        return m("success", false);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static Map<String, Object> with(Map<String, Object> m, String k, Object v) {
        m.put(k, v);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    static List<Object> listIn(Map<String, Object> m, String key) {
        return list(m.computeIfAbsent(key, k -> new ArrayList<>()));
    }

    static String s(Object o) {
        return o == null ? "" : o.toString();
    }

    static long n(Object o) {
        return n(o, 0);
    }

    static long n(Object o, long fallback) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(s(o).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean b(Object o) {
        return Boolean.TRUE.equals(o) || "true".equalsIgnoreCase(s(o)) || "1".equals(s(o));
    }

    /** Minimal JSON reader/writer: objects become LinkedHashMaps, arrays ArrayLists, integers Longs. */
    static class Json {
        final String src;
        int at;

        Json(String src) {
            this.src = src;
        }

        static Object parse(String s) {
            return new Json(s).value();
        }

        void space() {
            while (at < src.length() && Character.isWhitespace(src.charAt(at))) at++;
        }

        Object value() {
            space();
            char c = src.charAt(at);
            if (c == '{' || c == '[') {
                at++;
                Map<String, Object> obj = new LinkedHashMap<>();
                List<Object> arr = new ArrayList<>();
                space();
                if (src.charAt(at) == (c == '{' ? '}' : ']')) {
                    at++;
                } else {
                    do {
                        if (c == '{') {
                            String k = (String) value();
                            space();
                            at++;
                            obj.put(k, value());
                        } else {
                            arr.add(value());
                        }
                        space();
                    } while (src.charAt(at++) == ',');
                }
                return c == '{' ? obj : arr;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (at++; src.charAt(at) != '"'; at++) {
                    char ch = src.charAt(at);
                    if (ch == '\\') {
                        ch = src.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(src.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            ch = "\"\\/bfnrt".indexOf(ch) < 0 ? ch : "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(ch));
                        }
                    }
                    b.append(ch);
                }
                at++;
                return b.toString();
            }
            int start = at;
            while (at < src.length() && ",]} \t\r\n".indexOf(src.charAt(at)) < 0) at++;
            String word = src.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        /** Strings holding "{base}" get this server's address. */
        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        static void write(StringBuilder b, Object o) {
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object e : (Collection<?>) o) {
                    b.append(sep);
                    write(b, e);
                    sep = ",";
                }
                b.append(']');
            } else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).replace("{base}", base).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(o);
            }
        }
    }
}
