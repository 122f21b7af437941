/*
 * Stand-in for the bank's server: the host behind the app's CBuildConfig.SVC_URL and
 * CCBuildConfig.SVC_URL, which can't be had. Built from what the app sends and reads. JDK only
 * (com.sun.net.httpserver), listens on loopback only.
 *
 * Start: java stubs/server/bankserver/BankServer.java [port] [data dir]
 * (defaults 8089 and stubs/server/data, run from the project root). Tests start one per JVM on a
 * free port with BankServer.shared(), which sets the system property ksrcb.svc.url to it.
 *
 * It serves, from the files in the data dir:
 * - vmobile/at/common/versionsQuery/Query.json: the APK release in apk.properties;
 * - vmobile/resource/mobile-upgrade/version.json and H5<module>-<version>.zip: the H5 bundles in
 *   bundles.properties, zipped from bundles/<module>/ with cc_digest.txt (MD5 of each file) and
 *   cc_signature.txt (SHA1withRSA, hex, signed with this server's own key made at start: the
 *   app, which checks with the bank's key, refuses them);
 * - vmobile/at/common/getStartupAd/Query.json: the ad in ad.properties;
 * - vmobile/at/bankNotice/queryMessageResp/Query.json: notices.tsv, StateTotal 1 while one is unread;
 * - vmobile/at/common/reportCrash/Process.json: keeps the reports (crashReports) and logs them;
 * - vmobile/at/gesture/gestureSetUp/Process.json and gestureVerify/Process.json: the gesture kept
 *   per DeviceId (the part of Password after "challenge:");
 * - vmobile/at/customerservice/querybranchbydistance and querybranchbynameoraddress/Query.json,
 *   vmobile/at/loan/queryDivision/Query.json: branches.tsv, distances computed from the caller's
 *   position, nearest first;
 * - proxy/at/proxy/Proxy/Process.json (the cashier's services, by "service") and
 *   proxy/at/plugins/Timestamp/Query.json: orders.tsv and accounts.tsv; SMS codes go to the
 *   outbox (smsOutbox) and the log instead of a phone;
 * - any other GET: the file under static/ (start pages vmobile/app/pmobile/index.html and
 *   index_zh_TW.html, the ad picture, APK files, these as attachments with their file name).
 * Replies are JSON: "_Return" "000000" on success, otherwise the code, with _RejCode and
 * _RejMessage. State (orders, gestures, codes) lives in memory and starts over on load().
 */
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BankServer implements HttpHandler {
    private static final String OK = "000000";
    private static BankServer shared;

    private final HttpServer http;
    private final KeyPair signKey;
    private final SecureRandom random = new SecureRandom();
    private File data;
    private List<Map<String, String>> branches, notices, orders, accounts;
    private final Map<String, String> gestures = new HashMap<String, String>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, String> authCodes = new HashMap<String, String>();
    private int bills;
    /** Crash reports received, oldest first. */
    public final List<Map<String, String>> crashReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** SMS texts the server "sent": mobile number, a tab, the text. */
    public final List<String> smsOutbox = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        BankServer server = new BankServer(port, dir);
        System.out.println("bank server stand-in on " + server.url() + " serving " + dir);
    }

    /**
     * The one server of this JVM (of this class loader), on a free port. ksrcb.svc.url is set to
     * it, and so are the app's SVC_URL settings where an earlier test already read the property.
     */
    public static synchronized BankServer shared() throws IOException {
        if (shared == null) {
            shared = new BankServer(0, new File("stubs/server/data"));
            System.setProperty("ksrcb.svc.url", shared.url());
            for (String config : new String[]{"com.zalreria.ksrcb.constant.CBuildConfig", "com.zalreria.ksrcb.constant.CCBuildConfig"}) {
                try {
                    Class.forName(config, true, BankServer.class.getClassLoader()).getField("SVC_URL").set(null, shared.url());
                } catch (Exception notTheApp) {
                    // run on its own, without the app's classes
                }
            }
        }
        return shared;
    }

    public BankServer(int port, File dataDir) throws IOException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);
            signKey = kpg.generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        load(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** Reads the data dir again; the state kept in memory starts over. */
    public synchronized void load(File dataDir) throws IOException {
        data = dataDir;
        branches = table("branches.tsv");
        notices = table("notices.tsv");
        orders = table("orders.tsv");
        accounts = table("accounts.tsv");
        gestures.clear();
        smsCodes.clear();
        authCodes.clear();
        crashReports.clear();
        smsOutbox.clear();
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/";
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> p = params(ex);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            Object reply;
            synchronized (this) {
                reply = route(path, p, base);
            }
            if (reply == null) {
                byte[] file = path.endsWith(".zip") ? bundleZip(path) : staticFile(path);
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    if (path.endsWith(".apk")) { // as a download server does: the client names the file from it
                        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + new File(path).getName() + "\"");
                    }
                    send(ex, 200, type(path), file);
                }
            } else {
                send(ex, 200, "application/json;charset=UTF-8", json(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object route(String path, Map<String, String> p, String base) throws Exception {
        if (path.equals("vmobile/at/common/versionsQuery/Query.json")) return versions(p, base);
        if (path.equals("vmobile/resource/mobile-upgrade/version.json")) return bundleList(base);
        if (path.equals("vmobile/at/common/getStartupAd/Query.json")) return startupAd(base);
        if (path.equals("vmobile/at/bankNotice/queryMessageResp/Query.json")) return unreadNotices(p);
        if (path.equals("vmobile/at/common/reportCrash/Process.json")) return crashReport(p);
        if (path.equals("vmobile/at/gesture/gestureSetUp/Process.json")) return gesture(p, true);
        if (path.equals("vmobile/at/gesture/gestureVerify/Process.json")) return gesture(p, false);
        if (path.equals("vmobile/at/customerservice/querybranchbydistance/Query.json")) return branches(p, true);
        if (path.equals("vmobile/at/customerservice/querybranchbynameoraddress/Query.json")) return branches(p, false);
        if (path.equals("vmobile/at/loan/queryDivision/Query.json")) return divisions();
        if (path.equals("proxy/at/plugins/Timestamp/Query.json")) return timestamp();
        if (path.equals("proxy/at/proxy/Proxy/Process.json")) return cashier(p);
        return null;
    }

    // ---- app and H5 bundle updates

    private Object versions(Map<String, String> p, String base) throws IOException {
        Properties apk = props("apk.properties");
        if (!apk.getProperty("os", "").equalsIgnoreCase(p.get("os"))) {
            return reject("VS0001", "no release for " + p.get("os"));
        }
        Map<String, Object> v = map("version", apk.getProperty("version"),
                "compatibility", apk.getProperty("compatibility"),
                "url", base + apk.getProperty("file"),
                "content", apk.getProperty("content"));
        return ok(map("MobileVersions", Arrays.asList(v)));
    }

    private Object bundleList(String base) throws Exception {
        Properties list = props("bundles.properties");
        Map<String, Object> modules = new LinkedHashMap<String, Object>();
        for (String module : new java.util.TreeSet<String>(list.stringPropertyNames())) {
            String name = "H5" + module + "-" + list.getProperty(module) + ".zip";
            modules.put("H5" + module, map("version", list.getProperty(module),
                    "url", base + "vmobile/resource/mobile-upgrade/" + name,
                    "apkSize", String.valueOf(bundleZip("vmobile/resource/mobile-upgrade/" + name).length)));
        }
        return map("Version", modules);
    }

    /** Zip of bundles/<module>/ plus cc_digest.txt and cc_signature.txt, for a listed version. */
    private byte[] bundleZip(String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Properties list = props("bundles.properties");
        for (String module : list.stringPropertyNames()) {
            if (!name.equals("H5" + module + "-" + list.getProperty(module) + ".zip")) continue;
            File dir = new File(data, "bundles/" + module);
            List<String> files = new ArrayList<String>();
            listFiles(dir, "", files);
            List<Object> source = new ArrayList<Object>();
            for (String f : files) {
                source.add(map("url", f, "digest", hex(MessageDigest.getInstance("MD5").digest(read(new File(dir, f)))).toLowerCase()));
            }
            String digest = json(map("version", list.getProperty(module), "source", source));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (String f : files) zipEntry(zip, f, read(new File(dir, f)));
            zipEntry(zip, "cc_digest.txt", digest.getBytes(StandardCharsets.UTF_8));
            zipEntry(zip, "cc_signature.txt", sign(digest).getBytes(StandardCharsets.UTF_8));
            zip.close();
            return bytes.toByteArray();
        }
        return null;
    }

    private static void listFiles(File dir, String prefix, List<String> out) {
        File[] all = dir.listFiles();
        if (all == null) return;
        Arrays.sort(all);
        for (File f : all) {
            if (f.isDirectory()) listFiles(f, prefix + f.getName() + "/", out);
            else out.add(prefix + f.getName());
        }
    }

    private static void zipEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(0);
        zip.putNextEntry(e);
        zip.write(content);
        zip.closeEntry();
    }

    // ---- home: startup ad, notices, crash reports, gestures

    private Object startupAd(String base) throws IOException {
        Properties ad = props("ad.properties");
        String pic = ad.getProperty("pic", "");
        if (pic.isEmpty() || !new File(data, "static/" + pic).isFile()) {
            return ok(map());
        }
        String related = ad.getProperty("related", "");
        return ok(map("PicUrl", base + pic,
                "RelatedUrl", related.isEmpty() || related.contains("://") ? related : base + related,
                "DisplaySecond", ad.getProperty("seconds", "0")));
    }

    private Object unreadNotices(Map<String, String> p) {
        int start = number(p.get("Start"), 0);
        int size = number(p.get("Size"), 10);
        int unread = 0;
        List<Object> page = new ArrayList<Object>();
        for (int i = 0; i < notices.size(); i++) {
            Map<String, String> n = notices.get(i);
            if (!"Y".equals(n.get("read"))) unread++;
            if (i >= start && i < start + size) page.add(n);
        }
        return ok(map("StateTotal", unread > 0 ? "1" : "0", "UnreadNum", String.valueOf(unread),
                "TotalNum", String.valueOf(notices.size()), "List", page));
    }

    private Object crashReport(Map<String, String> p) {
        for (String k : new String[]{"appVersion", "deviceType", "crashTime", "crashType", "stacktrace"}) {
            if (empty(p.get(k))) return reject("CR0001", "missing " + k);
        }
        crashReports.add(p);
        System.err.println("crash report " + crashReports.size() + ": " + p.get("crashType") + " in "
                + p.get("appVersion") + " on " + p.get("device"));
        return ok(map("ReportId", String.valueOf(crashReports.size())));
    }

    private Object gesture(Map<String, String> p, boolean setUp) {
        String device = p.get("DeviceId"), password = p.get("Password");
        if (empty(device) || empty(password) || password.indexOf(':') < 0) {
            return reject("GE0001", "DeviceId and Password (challenge:pattern) are required");
        }
        String pattern = password.substring(password.indexOf(':') + 1);
        if (setUp) {
            gestures.put(device, pattern);
            return ok(map());
        }
        if (!gestures.containsKey(device)) return reject("GE0002", "no gesture set for this device");
        return pattern.equals(gestures.get(device)) ? ok(map()) : reject("GE0003", "wrong gesture");
    }

    // ---- branch finder

    private Object branches(Map<String, String> p, boolean byDistance) {
        double lat, lon;
        try {
            lat = Double.parseDouble(p.get("dqlatidude"));
            lon = Double.parseDouble(p.get("dqlongtitude"));
        } catch (Exception e) {
            return reject("BR0001", "dqlatidude and dqlongtitude are required");
        }
        double limit = byDistance ? number(p.get("distance"), 0) * 1000.0 : Double.MAX_VALUE;
        String text = byDistance ? "" : p.get("nameOrAddress") == null ? "" : p.get("nameOrAddress");
        List<Object[]> found = new ArrayList<Object[]>();
        for (Map<String, String> b : branches) {
            long meters = Math.round(distance(lat, lon, Double.parseDouble(b.get("latitude")), Double.parseDouble(b.get("longtitude"))));
            if (meters <= limit && (b.get("branchName").contains(text) || b.get("address").contains(text))) {
                found.add(new Object[]{meters, b});
            }
        }
        Collections.sort(found, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Long.compare((Long) a[0], (Long) b[0]);
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Object[] f : found) list.add(map("distance", String.valueOf(f[0]), "branchinfo", f[1]));
        return ok(map("TotalNum", String.valueOf(list.size()), "List", list));
    }

    /** Great-circle distance in meters. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private Object divisions() {
        List<String> names = new ArrayList<String>();
        for (Map<String, String> b : branches) {
            if (!names.contains(b.get("division"))) names.add(b.get("division"));
        }
        return ok(map("Division", names));
    }

    // ---- cashier (pay proxy)

    private Object timestamp() {
        return map("_Return", OK, "_content", System.currentTimeMillis() + digits(6));
    }

    private Object cashier(Map<String, String> p) throws IOException {
        String service = p.get("service") == null ? "" : p.get("service");
        if (service.equals("CheckStandNotifyOrderQryService")) {
            Map<String, String> o = find(orders, "MerOrderNo", p.get("MerOrderNo"));
            return o == null ? reject("PY0001", "no such order") : map("_Return", OK, "OrderSubject", o.get("state"));
        }
        Map<String, String> order = find(orders, "TradeNo", p.get("TradeNo"));
        if (order == null) return reject("PY0001", "no such order");
        boolean open = "P".equals(order.get("state"));
        if (service.equals("CheckStandTmpOrderQryService")) {
            if (!open) return reject("PY0002", "order is not open for payment");
            List<Object> cards = new ArrayList<Object>();
            for (Map<String, String> a : accounts) {
                cards.add(map("AcNo", a.get("AcNo"), "value", a.get("value"), "AvailBal", a.get("AvailBal")));
            }
            return map("_Return", OK, "MerName", order.get("MerName"), "MerOrderNo", order.get("MerOrderNo"),
                    "MerOrderAmount", order.get("MerOrderAmount"), "MerOrderTime", order.get("MerOrderTime"),
                    "PayChannelList", Arrays.asList(order.get("PayChannelList").split(",")), "AcNoList", cards);
        }
        if (service.equals("CheckStandOrderStateCheckStateService")) {
            return open ? map("_Return", OK) : reject("PY0002", "order is not open for payment");
        }
        if (service.equals("CheckStandOrderCloseService")) {
            if (!open) return reject("PY0002", "order is not open for payment");
            order.put("state", "C");
            return map("_Return", OK);
        }
        if (!open) return reject("PY0002", "order is not open for payment");
        if (service.endsWith("AppPayService")) return prepay(service, order);
        if (service.equals("CheckStandSendSmsService")) {
            Map<String, String> acct = find(accounts, "AcNo", p.get("AcctNo"));
            if (acct == null || !acct.get("MobileNo").equals(p.get("MobileNo"))) {
                return reject("PY0003", "card and mobile number do not match");
            }
            String code = digits(6);
            smsCodes.put(p.get("AcctNo") + "/" + p.get("MobileNo") + "/" + p.get("TradeNo"), code);
            smsOutbox.add(p.get("MobileNo") + "\t" + code);
            System.err.println("SMS to " + p.get("MobileNo") + ": code " + code);
            return map("_Return", OK);
        }
        if (service.equals("CheckStandPayVerifyService")) {
            String code = smsCodes.remove(p.get("AcctNo") + "/" + p.get("MobileNo") + "/" + p.get("TradeNo"));
            if (code == null || !code.equals(p.get("MobileToken"))) return reject("PY0004", "wrong SMS code");
            String auth = digits(12);
            authCodes.put(auth, p.get("AcctNo"));
            return map("_Return", OK, "AuthCode", auth);
        }
        if (service.equals("CheckStandBankPayService")) {
            String acNo = empty(p.get("AuthCode")) ? p.get("AcctNo") : authCodes.remove(p.get("AuthCode"));
            Map<String, String> acct = find(accounts, "AcNo", acNo);
            if (acct == null) return reject("PY0005", "unknown card or authorisation");
            if (empty(p.get("TrsPassword"))) return reject("PY0006", "password is required");
            double balance = Double.parseDouble(acct.get("AvailBal"));
            double amount = Double.parseDouble(order.get("MerOrderAmount").replace(",", ""));
            if (amount > balance) return reject("PY0007", "insufficient balance");
            acct.put("AvailBal", String.format(java.util.Locale.ROOT, "%.2f", balance - amount));
            order.put("state", "S");
            return map("_Return", OK, "BiId", "B" + (++bills));
        }
        return reject("PY0000", "unknown service " + service);
    }

    private Object prepay(String service, Map<String, String> order) throws IOException {
        String id = digits(20);
        Object prePay;
        if (service.equals("CheckStandAlipayAppPayService")) {
            String body = "out_trade_no=" + order.get("MerOrderNo") + "&total_amount=" + order.get("MerOrderAmount")
                    + "&subject=" + order.get("MerName") + "&trade_no=" + id;
            prePay = body + "&sign=" + sign(body);
        } else if (service.equals("CheckStandWechatAppPayService")) {
            Map<String, Object> wx = new java.util.TreeMap<String, Object>();
            Properties pay = props("pay.properties");
            wx.put("appid", pay.getProperty("wechat.appid", ""));
            wx.put("partnerid", pay.getProperty("wechat.partnerid", ""));
            wx.put("prepayid", "wx" + id);
            wx.put("noncestr", digits(16));
            wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.put("package", "Sign=WXPay");
            StringBuilder s = new StringBuilder();
            for (Map.Entry<String, Object> e : wx.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('&');
            wx.put("sign", sign(s.toString()));
            prePay = wx;
        } else if (service.equals("UnionAppPayService")) {
            prePay = id;
        } else {
            return reject("PY0000", "unknown service " + service);
        }
        return map("_Return", OK, "PrePay", prePay);
    }

    /** Hex SHA1withRSA of text with this server's key. */
    private String sign(String text) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(signKey.getPrivate());
            sig.update(text.getBytes(StandardCharsets.UTF_8));
            return hex(sig.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- plumbing

    private static Map<String, Object> ok(Map<String, Object> result) {
        return map("_Return", OK, "result", result);
    }

    private static Map<String, Object> reject(String code, String message) {
        return map("_Return", code, "_RejCode", code, "_RejMessage", message);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        for (Map<String, String> r : rows) {
            if (r.get(key).equals(value)) return r;
        }
        return null;
    }

    /** Rows of a tab-separated file: '#' lines are comments, the first other line names the columns. */
    private List<Map<String, String>> table(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        File f = new File(data, name);
        if (!f.isFile()) return rows;
        String[] head = null;
        for (String line : new String(read(f), StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (head == null) {
                head = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 0; i < head.length; i++) row.put(head[i], i < cells.length ? cells[i] : "");
            rows.add(row);
        }
        return rows;
    }

    private Properties props(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(data, name);
        if (f.isFile()) {
            Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
            try {
                p.load(r);
            } finally {
                r.close();
            }
        }
        return p;
    }

    private byte[] staticFile(String path) throws IOException {
        File root = new File(data, "static").getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        return f.isFile() && f.getPath().startsWith(root.getPath() + File.separator) ? read(f) : null;
    }

    private static String type(String path) {
        if (path.endsWith(".html")) return "text/html;charset=UTF-8";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (path.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    /** Query string and url-encoded form fields together. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (s.length() > 1) s.append(',');
                s.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return s.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder s = new StringBuilder("[");
            for (Object e : (List<?>) o) {
                if (s.length() > 1) s.append(',');
                s.append(json(e));
            }
            return s.append(']').toString();
        }
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder s = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
            else s.append(c);
        }
        return s.append('"').toString();
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xff));
        return s.toString();
    }

    private static byte[] read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
