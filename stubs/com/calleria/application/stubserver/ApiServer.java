// Stand-in for the app's own API server, which cannot be had here: a small HTTP server (JDK com.sun.net.httpserver)
// on 127.0.0.1 with a free port, serving only the endpoints the app calls and working from the requests:
// one-key login tokens turn back into the phone number, logins create a member once and issue tokens that the
// pay and identity calls must carry, orders and prepays are built from the posted fields, the identity check
// validates the ID number, and the version info and file are the release that the caller publishes.
// start() points the app's base-URL setting (system property api.base.url) at it.
package com.calleria.application.stubserver;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ApiServer {
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_MCH_ID = "1230000109";
    private final HttpServer server;
    private final Map<String, JSONObject> membersByPhone = new HashMap<>();
    private final Map<String, JSONObject> membersByToken = new HashMap<>();
    private final Map<String, String> certifications = new HashMap<>(); // certify_id -> member id
    private final Map<String, Boolean> certified = new HashMap<>(); // certify_id -> passed
    private int versionCode = 1;
    private String versionName = "1.0";
    private byte[] apk = new byte[0];
    private int nextId = 1;

    private ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start() throws IOException {
        ApiServer api = new ApiServer();
        System.setProperty("api.base.url", api.baseUrl());
        return api;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // 发布新版本：版本信息接口与下载地址随之更新
    public synchronized void release(int versionCode, String versionName, byte[] apk) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/download/")) {
                byte[] file = download(path);
                exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                if (file != null) {
                    exchange.getResponseBody().write(file);
                }
            } else {
                send(exchange, route(path, query, form).toString());
            }
        } catch (Exception e) {
            send(exchange, "{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject route(String path, Map<String, String> query, Map<String, String> form) throws Exception {
        switch (path) {
            case "/api/v2/site/analysis-phone":
                return analysisPhone(form.get("loginToken"));
            case "/api/v2/site/urora-decrypt-phone":
                return login(form);
            case "/api/v1/site/version":
                return ok(new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                        .put("path", "download/app-" + versionCode + ".apk"));
            case "/certify":
                return certify(query.get("certify_id"));
        }
        JSONObject member = membersByToken.get(query.get("access-token"));
        if (member == null) {
            return error(401, "登录已过期，请重新登录");
        }
        switch (path) {
            case "/api/v1/pay/alipay/ali-payment":
                return ok(wrapOrder(orderInfo(form.get("outTradeNo"), form.get("subject"), form.get("totalAmount"), form.get("type"))));
            case "/api/v2/pay/alipay/ali-payment":
                return ok(wrapOrder(orderInfo("EX" + System.currentTimeMillis(), "pricing " + form.get("pricing_id"),
                        null, form.get("order_type"))));
            case "/api/v1/pay/wechat/prepay":
            case "/api/v2/pay/wechat/prepay":
                return prepay();
            case "/api/v2/member/identify":
                return identify(member, form);
            case "/api/v2/member/identify-result":
                String certifyId = form.get("certify_id");
                if (!member.getString("id").equals(certifications.get(certifyId))) {
                    return error(404, "认证记录不存在");
                }
                return ok(new JSONObject().put("passed", Boolean.TRUE.equals(certified.get(certifyId))));
        }
        return error(404, "not found: " + path);
    }

    private JSONObject analysisPhone(String loginToken) throws Exception {
        String phone = loginToken == null ? "" : new String(Base64.decode(loginToken, Base64.DEFAULT), "UTF-8");
        if (!phone.matches("1\\d{10}")) {
            return error(400, "一键登录令牌无效");
        }
        return ok(phone);
    }

    private JSONObject login(Map<String, String> form) throws Exception {
        String phone = form.get("mobile");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return error(400, "手机号不正确");
        }
        JSONObject member = membersByPhone.get(phone);
        if (member == null) {
            member = new JSONObject().put("id", String.valueOf(nextId++)).put("mobile", phone)
                    .put("group", form.get("group")).put("city_id", form.get("city_id")).put("device_id", form.get("device_id"));
            membersByPhone.put(phone, member);
        }
        String accessToken = UUID.randomUUID().toString();
        membersByToken.put(accessToken, member);
        return ok(new JSONObject().put("access_token", accessToken)
                .put("refresh_token", UUID.randomUUID().toString()).put("member", member));
    }

    private String orderInfo(String outTradeNo, String subject, String totalAmount, String type) throws Exception {
        JSONObject biz = new JSONObject().put("out_trade_no", outTradeNo).put("subject", subject)
                .put("total_amount", totalAmount).put("passback_params", type).put("product_code", "QUICK_MSECURITY_PAY");
        return "biz_content=" + URLEncoder.encode(biz.toString(), "UTF-8") + "&charset=utf-8&method=alipay.trade.app.pay&version=1.0";
    }

    // 订单信息以Base64下发，并在末尾10个字符前插入13个字符
    private String wrapOrder(String orderInfo) throws Exception {
        String data = Base64.encodeToString(orderInfo.getBytes("UTF-8"), Base64.NO_WRAP);
        String padding = UUID.randomUUID().toString().replace("-", "").substring(0, 13);
        return data.substring(0, data.length() - 10) + padding + data.substring(data.length() - 10);
    }

    private JSONObject prepay() throws Exception {
        JSONObject result = new JSONObject().put("appid", WECHAT_APP_ID).put("mch_id", WECHAT_MCH_ID)
                .put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""))
                .put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        return ok(new JSONObject().put("result", result)).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    }

    private JSONObject identify(JSONObject member, Map<String, String> form) throws Exception {
        if (!member.getString("id").equals(form.get("member_id"))) {
            return error(403, "会员信息不符");
        }
        if (form.get("cert_name") == null || form.get("cert_name").trim().isEmpty() || !validIdNumber(form.get("cert_no"))) {
            return error(400, "姓名或身份证号不正确");
        }
        String certifyId = UUID.randomUUID().toString().replace("-", "");
        certifications.put(certifyId, member.getString("id"));
        return ok(new JSONObject().put("certify_id", certifyId).put("certify_url", baseUrl() + "certify?certify_id=" + certifyId));
    }

    // 认证页面：完成本人认证
    private JSONObject certify(String certifyId) throws Exception {
        if (!certifications.containsKey(certifyId)) {
            return error(404, "认证记录不存在");
        }
        certified.put(certifyId, true);
        return ok("认证完成");
    }

    // 18位身份证号，末位为 GB 11643 校验码
    static boolean validIdNumber(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return Character.toUpperCase(id.charAt(17)) == "10X98765432".charAt(sum % 11);
    }

    private synchronized byte[] download(String path) {
        return path.equals("/download/app-" + versionCode + ".apk") ? apk : null;
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("code", 200).put("message", "ok").put("data", data);
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static Map<String, String> parse(String encoded) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }
}
