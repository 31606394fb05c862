// The back-end stand-in's own in-memory data (users, SMS codes, tokens, unread counts, waybills
// with print data, files) and the seed constants tests use. Served by BackEnd.
package backend;

import com.alibaba.fastjson.JSONObject;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

public abstract class BackEndData {
    public static final String COMPANY_CODE = "gxwlgj";
    public static final String COMPANY_NAME = "示例物流有限公司";
    /** One account, secondLevelId 0: the home title is COMPANY_NAME. */
    public static final String USER_PHONE = "13800000001";
    public static final String USER_NAME = "wangyi";
    public static final String USER_REAL_NAME = "王一";
    public static final long USER_PK_ID = 1001;
    /** One account with a positive secondLevelId: the home title is SITE_SYS_NAME. */
    public static final String SITE_PHONE = "13800000002";
    public static final String SITE_USER_NAME = "lier";
    public static final long SITE_PK_ID = 1002;
    public static final long SITE_SECOND_LEVEL_ID = 12;
    public static final String SITE_SYS_NAME = "南宁分拨中心";
    /** Two accounts; the first listed (MULTI_FIRST_PK_ID) has isLoginBs 0, the second 1. */
    public static final String MULTI_PHONE = "13800000003";
    public static final long MULTI_FIRST_PK_ID = 1003;
    public static final long MULTI_BS_PK_ID = 1004;
    /** Two accounts; the first listed (BS_FIRST_PK_ID) has isLoginBs 1, the second 0. */
    public static final String BS_PHONE = "13800000004";
    public static final long BS_FIRST_PK_ID = 1005;
    public static final long BS_SECOND_PK_ID = 1006;
    /** Not registered. */
    public static final String NEW_PHONE = "13800000009";
    public static final String WAYBILL_NO = "AY30571001";
    public static final long WAYBILL_PK_ID = 5001;
    public static final String WAYBILL_NO_2 = "AY30571002";
    public static final long WAYBILL_PK_ID_2 = 5002;
    public static final String APP_VERSION = "1.0.1";
    public static final String FILES_URL = "https://www.service.example/files/";
    public static final String APK_NAME = "aybs-" + APP_VERSION + ".apk";
    public static final String APK_URL = FILES_URL + APK_NAME;
    public static final String PDF_NAME = "waybill-guide.pdf";
    public static final String PDF_URL = FILES_URL + PDF_NAME;
    public static final String ALIPAY_APP_ID = "standin-app";

    final List<JSONObject> users = new ArrayList<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Integer> unreadCounts = new HashMap<>();
    final List<JSONObject> waybills = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> pending = new HashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    BackEndData() {
        user(USER_PK_ID, USER_PHONE, USER_NAME, USER_REAL_NAME, 0, 1, 0);
        user(SITE_PK_ID, SITE_PHONE, SITE_USER_NAME, "李二", SITE_SECOND_LEVEL_ID, 2, 0);
        user(MULTI_FIRST_PK_ID, MULTI_PHONE, "zhangsan", "张三", 0, 1, 0);
        user(MULTI_BS_PK_ID, MULTI_PHONE, "zhangsan_bs", "张三", SITE_SECOND_LEVEL_ID, 2, 1);
        user(BS_FIRST_PK_ID, BS_PHONE, "zhaosi_bs", "赵四", SITE_SECOND_LEVEL_ID, 2, 1);
        user(BS_SECOND_PK_ID, BS_PHONE, "zhaosi", "赵四", 0, 1, 0);
        unreadCounts.put(USER_PHONE, 3);
        unreadCounts.put(SITE_PHONE, 5);
        unreadCounts.put(MULTI_PHONE, 1);
        waybill(WAYBILL_PK_ID, WAYBILL_NO, "日用百货", 2, 12.5, new String[] {"陈先生", "13900000011", "南宁市", "民族大道1号"},
                new String[] {"刘女士", "13900000022", "柳州市", "文昌路8号"});
        waybill(WAYBILL_PK_ID_2, WAYBILL_NO_2, "电子配件", 3, 30.0, new String[] {"黄先生", "13900000033", "桂林市", "环城北路5号"},
                new String[] {"周女士", "13900000044", "南宁市", "大学路20号"});
        files.put(APK_NAME, Arrays.copyOf(new byte[] {'P', 'K', 5, 6}, 22));
        files.put(PDF_NAME, ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>"
                + "endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 144]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    /** The last SMS code issued to the phone: what the user reads from the message. */
    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    /** The phone's current userToken, or null before any login. */
    public synchronized String token(String phone) {
        return tokens.get(phone);
    }

    public synchronized int unread(String phone) {
        return unreadCounts.getOrDefault(phone, 0);
    }

    /** The bytes of the last upload sent under this filename, or null. */
    public synchronized byte[] uploaded(String oldname) {
        return uploads.get(oldname);
    }

    List<JSONObject> usersOf(String phone) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : users) {
            if (u.getString("phoneNumber").equals(phone)) list.add(u);
        }
        return list;
    }

    void issueCode(String phone) {
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        pending.add(phone);
    }

    /** True when code is the phone's pending code, which is then spent. */
    boolean useCode(String phone, String code) {
        return code != null && code.equals(codes.get(phone)) && pending.remove(phone);
    }

    String issueToken(String phone) {
        String token = randomHex();
        tokens.put(phone, token);
        return token;
    }

    JSONObject addUser(String phone, String realName) {
        long pk = 0;
        for (JSONObject u : users) pk = Math.max(pk, u.getLongValue("pk_Id"));
        return user(pk + 1, phone, realName, realName, 0, 0, 0);
    }

    String store(String fileName, byte[] bytes) {
        int dot = fileName.lastIndexOf('.');
        String stored = "upload" + files.size() + (dot >= 0 ? fileName.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "");
        files.put(stored, bytes);
        uploads.put(fileName, bytes);
        return stored;
    }

    JSONObject userJson(JSONObject u, String token) {
        JSONObject json = new JSONObject(new LinkedHashMap<>(u));
        json.put("appToken", randomHex());
        json.put("userToken", token);
        return json;
    }

    private JSONObject user(long pkId, String phone, String userName, String realName, long secondLevelId, int post,
                            int isLoginBs) {
        JSONObject u = BackEnd.obj("pk_Id", pkId, "userName", userName, "realName", realName, "phoneNumber", phone,
                "companyCode", COMPANY_CODE, "secondLevelId", String.valueOf(secondLevelId), "post", post,
                "isLoginBs", isLoginBs);
        users.add(u);
        return u;
    }

    private String randomHex() {
        return String.format("%032x", new BigInteger(128, random));
    }

    /** from and to: name, phone, city, address. */
    private void waybill(long pkId, String no, String goods, int number, double weight, String[] from, String[] to) {
        StringBuilder subs = new StringBuilder();
        for (int i = 1; i <= number; i++) subs.append(i > 1 ? "," : "").append(no).append('-').append(i);
        waybills.add(BackEnd.obj("pk_Id", pkId, "waybillNo", no, "goodsName", goods, "number", number,
                "childNum", number, "weight", weight, "deliveryMoney", 10 + 2 * weight, "payType", "寄付",
                "remark", "", "addTime", "2024-05-06 10:20:00", "consignor", from[0], "consignorPhone", from[1],
                "consignorProvince", "广西", "consignorCity", from[2], "consignorArea", "", "consignorAddress", from[3],
                "consignee", to[0], "consigneePhone", to[1], "consigneeProvince", "广西", "consigneeCity", to[2],
                "consigneeArea", "", "consigneeAddress", to[3], "transportCompany", COMPANY_NAME,
                "originName", from[2], "destinatioName", to[2], "subOrders", subs.toString(),
                "aySubOrders", subs.toString(), "printSystemName", COMPANY_NAME, "qrCode", no));
    }
}
