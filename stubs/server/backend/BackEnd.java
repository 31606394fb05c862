// Stands in for the app's back end: the four HTTPS hosts www.service.example,
// www.express-portal.example, www.app.example and www.portal.example, with its own in-memory data
// (BackEndData). Clients reach it as an HTTPS proxy on 127.0.0.1 (https.proxyHost/Port) that
// ends TLS itself with a certificate naming the four hosts, kept in a PKCS12 file that is also the
// clients' trust store; see clientProperties() and useInThisJvm().
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.*;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class BackEnd extends BackEndData implements Closeable {
    public static final String[] HOSTS = {
            "www.service.example", "www.express-portal.example", "www.app.example", "www.portal.example"};
    private static final List<String> PORTAL_CALLS =
            Arrays.asList("getSysUserInfoByPhoneNumber", "loinUserUnique", "getOrderDetailByWaybillNo");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String ALIAS = "stand-in";
    private static final Logger MWS_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Path keyStore;
    private final List<String> requests = new ArrayList<>();

    private BackEnd(Path keyStore) {
        this.keyStore = keyStore;
    }

    /** Starts on 127.0.0.1:port (0 = any port); the PKCS12 file is made if missing, else reused. */
    public static BackEnd start(int port, Path keyStore) throws Exception {
        MWS_LOG.setLevel(Level.WARNING);
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
                .heldCertificate(loadOrCreate(keyStore)).build();
        final BackEnd backEnd = new BackEnd(keyStore.toAbsolutePath());
        backEnd.server.useHttps(tls.sslSocketFactory(), true);
        backEnd.server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        backEnd.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "CONNECT".equals(request.getMethod()) ? peek() : backEnd.answer(request);
            }
        });
        backEnd.server.start(InetAddress.getByName("127.0.0.1"), port);
        return backEnd;
    }

    private static HeldCertificate loadOrCreate(Path file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, PASSWORD);
            }
            X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
            PrivateKey key = (PrivateKey) ks.getKey(ALIAS, PASSWORD);
            return new HeldCertificate(new KeyPair(cert.getPublicKey(), key), cert);
        }
        HeldCertificate.Builder builder = new HeldCertificate.Builder()
                .commonName(HOSTS[0]).duration(3650, TimeUnit.DAYS);
        for (String host : HOSTS) builder.addSubjectAlternativeName(host);
        HeldCertificate held = builder.build();
        ks.load(null, null);
        ks.setKeyEntry(ALIAS, held.keyPair().getPrivate(), PASSWORD, new Certificate[] {held.certificate()});
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, PASSWORD);
        }
        return held;
    }

    public int port() {
        return server.getPort();
    }

    /** Sets clientProperties() here and renews HttpsURLConnection's cached default socket factory. */
    public void useInThisJvm() throws GeneralSecurityException {
        clientProperties().forEach(System::setProperty);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** What a client JVM needs: -D flags for a new process, or System.setProperty here. */
    public Map<String, String> clientProperties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("https.proxyHost", "127.0.0.1");
        p.put("https.proxyPort", String.valueOf(port()));
        p.put("javax.net.ssl.trustStore", keyStore.toString());
        p.put("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        p.put("javax.net.ssl.trustStoreType", "PKCS12");
        return p;
    }

    /** Each request so far as "METHOD host/path?query", in order (CONNECTs left out). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** java backend.BackEnd [port] [keystore]: serves until killed and prints the client flags. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        BackEnd backEnd = start(port, Paths.get(args.length > 1 ? args[1] : "target/stand-in.p12"));
        StringBuilder flags = new StringBuilder("client flags:");
        backEnd.clientProperties().forEach((k, v) -> flags.append(" -D").append(k).append('=').append(v));
        System.out.println(flags);
        Thread.currentThread().join();
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        String host = String.valueOf(request.getHeader("Host")).replaceFirst(":\\d+$", "");
        requests.add(request.getMethod() + " " + host + request.getPath());
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String call = path.substring(1);
        if (path.startsWith("/files/")) return file(url.pathSegments().get(1));
        if (path.endsWith(".html")) {
            return new MockResponse().setHeader("Content-Type", "text/html;charset=UTF-8")
                    .setBody("<!DOCTYPE html><html><body><h1>" + host + path + "</h1></body></html>");
        }
        if (host.equals(HOSTS[3]) || host.equals(HOSTS[1]) != PORTAL_CALLS.contains(call)) return notFound(host, path);
        Map<String, String> q = params(url);
        String bearer = String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ?", "");
        String phone = q.get("phoneNumber");
        switch (call) {
            case "sendSmsCode":
                if (!COMPANY_CODE.equals(q.get("companyCode")) || phone == null || !phone.matches("1\\d{10}")) {
                    return reply("FAIL", null);
                }
                issueCode(phone);
                return usersOf(phone).isEmpty() ? reply("NOUSER", null) : reply("SUCCESS", "EXIST");
            case "loginWithSMS": return loginWithSMS(q.get("userName"), q.get("smsCode"));
            case "saveApplicantUser":
                return saveApplicantUser(params(HttpUrl.get("http://form/?" + request.getBody().readUtf8())));
            case "getAppLastVersion":
                return "aybs".equals(q.get("system"))
                        ? reply("SUCCESS", obj("version", APP_VERSION, "downloadURL", APK_URL)) : reply("NODATA", null);
            case "getSysUserInfoByPhoneNumber": return sysUserInfo(phone, q.get("secondLevelId"), bearer);
            case "loinUserUnique":
                return usersOf(phone).isEmpty() ? reply("NOUSER", null)
                        : reply("SUCCESS", tokens.getOrDefault(phone, ""));
            case "getOrderDetailByWaybillNo": return waybill(q.get("companyCode"), "waybillNo", q.get("waybillNo"));
            case "updateClearReadStateByUser":
                if (usersOf(phone).isEmpty()) return reply("NOUSER", null);
                unreadCounts.put(phone, 0);
                return reply("SUCCESS", 0);
            case "upLoadFileByApp": return upload(request);
            case "getLogisticsOrdersByPkId": return waybill(q.get("companyCode"), "pk_Id", q.get("pk_Id"));
            case "getSysUserByPkId":
                for (JSONObject u : users) {
                    if (u.getString("pk_Id").equals(q.get("pk_Id"))) {
                        // Switching account keeps the phone's session token (the app stores none here).
                        return reply("SUCCESS", userJson(u, tokens.getOrDefault(u.getString("phoneNumber"), "")));
                    }
                }
                return reply("NODATA", null);
            case "alipayByBsApp": return alipay(q.get("orderNumber"), q.get("orderSerialNumber"), q.get("totalAmount"));
            default: return notFound(host, path);
        }
    }

    private MockResponse loginWithSMS(String phone, String code) {
        List<JSONObject> accounts = usersOf(phone);
        if (accounts.isEmpty()) return reply("NOUSER", null);
        if (!useCode(phone, code)) return reply("CHECKCODE_ERROR", null);
        String token = issueToken(phone);
        if (accounts.size() == 1) return reply("SUCCESS", userJson(accounts.get(0), token));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : accounts) list.add(userJson(u, token));
        return reply("SELECTONE", list);
    }

    private MockResponse saveApplicantUser(Map<String, String> f) {
        String phone = f.get("phoneNumber");
        for (String k : new String[] {"companyCode", "realName", "phoneNumber", "smsCode"}) {
            if (f.get(k) == null || f.get(k).trim().isEmpty()) return reply("FAIL", null);
        }
        if (!COMPANY_CODE.equals(f.get("companyCode"))) return reply("FAIL", null);
        if (!usersOf(phone).isEmpty()) return reply("EXISTED", null);
        for (JSONObject u : users) {
            if (u.getString("userName").equals(f.get("realName"))) return reply("EXIST", null);
        }
        if (!useCode(phone, f.get("smsCode"))) return reply("CHECKCODE_ERROR", null);
        // No token yet (the app stores none on registration); the first SMS login issues one.
        return reply("SUCCESS", userJson(addUser(phone, f.get("realName")), ""));
    }

    /** A phone with no session yet (just registered) passes with the empty token, as in loinUserUnique. */
    private MockResponse sysUserInfo(String phone, String secondLevelId, String bearer) {
        if (phone == null || usersOf(phone).isEmpty() || !bearer.equals(tokens.getOrDefault(phone, ""))) {
            return send(401, "result", "UNAUTHORIZED", "datalist", null);
        }
        long level = usersOf(phone).get(0).getLongValue("secondLevelId");
        for (JSONObject u : usersOf(phone)) {
            if (u.getString("secondLevelId").equals(secondLevelId)) level = u.getLongValue("secondLevelId");
        }
        return reply("SUCCESS", obj("secondLevelId", level, "secondSysName", level > 0 ? SITE_SYS_NAME : "",
                "companyName", COMPANY_NAME));
    }

    private MockResponse waybill(String companyCode, String key, String value) {
        for (JSONObject w : waybills) {
            if (String.valueOf(w.get(key)).equals(value) && COMPANY_CODE.equals(companyCode)) return reply("SUCCESS", w);
        }
        return reply("NODATA", null);
    }

    private MockResponse alipay(String orderNumber, String serial, String amount) {
        if (orderNumber == null || orderNumber.isEmpty() || serial == null || serial.isEmpty() || amount == null
                || !amount.matches("\\d+(\\.\\d+)?") || new BigDecimal(amount).signum() <= 0) {
            return reply("FAIL", null);
        }
        String biz = JSON.toJSONString(obj("out_trade_no", serial, "subject", orderNumber,
                "total_amount", new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).toPlainString(),
                "product_code", "QUICK_MSECURITY_PAY"));
        String unsigned = "app_id=" + ALIPAY_APP_ID + "&biz_content=" + biz
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=SHA256";
        return reply("SUCCESS", unsigned + "&sign=" + sha256(unsigned));
    }

    private MockResponse upload(RecordedRequest request) {
        String type = String.valueOf(request.getHeader("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || b < 0) return send(200, "result", "FAIL");
        String body = new String(request.getBody().readByteArray(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(b + 9).replace("\"", "")))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = new String(part.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("; filename=\"([^\"]+)\"").matcher(head);
            if (!name.find() || !name.group(1).equals("uploadFile") || !file.find()) continue;
            byte[] bytes = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            return send(200, "result", "SUCCESS", "oldname", file.group(1), "filepath", FILES_URL + store(file.group(1), bytes));
        }
        return send(200, "result", "FAIL");
    }

    private MockResponse file(String name) {
        byte[] bytes = files.get(name);
        if (bytes == null) return notFound("/files/", name);
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : URLConnection.guessContentTypeFromName(name);
        return new MockResponse().setHeader("Content-Type", type == null ? "application/octet-stream" : type)
                .setBody(new okio.Buffer().write(bytes));
    }

    private static Map<String, String> params(HttpUrl url) {
        Map<String, String> q = new HashMap<>();
        for (String name : url.queryParameterNames()) q.put(name, url.queryParameter(name));
        return q;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new java.math.BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static MockResponse reply(String result, Object datalist) {
        return send(200, "result", result, "datalist", datalist);
    }

    private static MockResponse notFound(String host, String path) {
        return send(404, "result", "NOTFOUND", "datalist", host + path);
    }

    private static MockResponse send(int code, Object... kv) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json;charset=UTF-8")
                .setBody(JSON.toJSONString(obj(kv), SerializerFeature.WriteMapNullValue));
    }
}
