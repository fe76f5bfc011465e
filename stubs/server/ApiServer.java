/*
 * Stand-in for the SDK's API server (the game maker's account and payment server, which can't be
 * had here). A plain HTTP server on 127.0.0.1 that keeps all its state in memory: accounts
 * (phone/email + password), guests, tokens, Facebook ids, verify codes, bindings, password reset
 * tickets and orders. It serves every API of KiyuConfig that the SDK posts (form fields cert,
 * sign, version, signData, data; signData must be the lower-case hex SHA-1 of sign + data + cert)
 * and answers JSON {success, code, message, data}. Its SMS and mail are lines on System.out.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * handle sends the mail-verify link and the reset page to HTML builders (a page holding
 * class="error" gets status 400) and every other path to the synchronized api, which records the
 * decoded data under its path even when the signature then fails, then dispatches on path and the
 * data's type. A code goes out through send, stored under "kind:to" so a newer one replaces it,
 * and comes back through check or the mailed link before complete registers, binds or issues a
 * reset ticket. Logins hand out tokens that later calls need; an order can be paid once, by its
 * owner, for the same amount.
 */
public class ApiServer {

    private static final String LANGUAGE = "/api/language/sdk/android";
    private static final String VERIFY = "/api/outside/action/v1/verify/create";
    private static final String REGISTER = "/api/outside/action/v1/user/register";
    private static final String LOGIN = "/api/outside/action/v1/user/login";
    private static final String TOKEN = "/api/outside/action/v1/user/token";
    private static final String FORGET = "/api/outside/action/v1/user/forget";
    private static final String CREATE_ORDER = "/api/outside/action/v1/order/create";
    private static final String GOOGLE_KEY = "/api/outside/action/v1/order/googleKey";
    private static final String PAY_ORDER = "/api/outside/action/v1/order/pay";
    private static final String PAY_ORDER_LOG = "/api/outside/action/v1/order/log";
    private static final String MAIL_VERIFY = "/mail/verify";
    private static final String PASSWORD_RESET = "/password/reset";

    private static class User {
        long id;
        String ghostId = "", phone = "", email = "", facebookId = "", pwd = "", name = "";
        boolean full;
    }

    /** A code sent to a phone or email, waiting to be given back. kind: register, bind, forget. */
    private static class Pending {
        String kind, type, to, code, pwd;
        User user;
    }

    private static class Order {
        String id, authCode, money;
        User user;
        JSONObject create, pay;
        boolean paid;
    }

    private HttpServer http;
    private ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    /** Codes follow one fixed sequence from each start, so a scripted run can type the code it was sent. */
    private final Random codeSequence = new Random(1);
    private long nextUserId = 10001;
    private int nextOrder = 1;
    private String googleKey;

    private final Map<String, User> phones = new HashMap<String, User>();
    private final Map<String, User> emails = new HashMap<String, User>();
    private final Map<String, User> facebooks = new HashMap<String, User>();
    private final Map<String, User> ghosts = new HashMap<String, User>();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Map<String, Pending> pendings = new HashMap<String, Pending>();
    private final Map<String, User> tickets = new HashMap<String, User>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, List<JSONObject>> requests = new HashMap<String, List<JSONObject>>();

    /** The server's texts for KiyuMessageCode's changeable messages, handed out by LANGUAGE. */
    private final Map<String, String> messages = new LinkedHashMap<String, String>();

    private ApiServer() {
        messages.put("COMMON_ACCOUNT_EMPTY_MSG", "請輸入手機號碼或Email");
        messages.put("COMMON_ACCOUNT_ERROR_MSG", "輸入的手機號碼或Email資料格式錯誤");
        messages.put("COMMON_PWD_EMPTY_MSG", "請輸入密碼");
        messages.put("COMMON_PWD_ERROR_MSG", "密碼錯誤(6-20字元 包含數字、字母的組合)");
        messages.put("COMMON_LOGIN_MSG", "尚未登入");
        messages.put("COMMON_FB_LOGIN_DIFF_MSG", "請重新登入");
        messages.put("COMMON_PAY_STOP_MSG", "暫時無法使用付款功能");
        messages.put("REGISTER_ACCOUNT_AGREE_MSG", "請勾選同意星河用戶協議");
        messages.put("GHOST_ALREADY_MSG", "已綁定遊客");
        messages.put("LOGIN_VERIFY_ERROR_MSG", "請輸入驗證碼");
        messages.put("GOOGLE_ITEM_ERROR_MSG", "商品後台配置異常");
        messages.put("GOOGLE_BUY_NOT_EXIST_MSG", "您購買的商品無效");
        messages.put("GOOGLE_PAY_ARLEADY_MSG", "您已經購買");
        messages.put("GOOGLE_INIT_ERROR_MSG", "Google Pay初始化異常");
        messages.put("GOOGLE_PAY_CANCEL_MSG", "您取消支付");
        messages.put("GOOGLE_PAY_ERROR_MSG", "支付失敗");
    }

    /** A new server bound to 127.0.0.1:port with empty state. */
    public static ApiServer start(int port) throws IOException {
        final ApiServer s = new ApiServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                s.handle(exchange);
            }
        });
        s.executor = Executors.newCachedThreadPool();
        s.http.setExecutor(s.executor);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last code sent to that phone (SMS) or email (in the mailed link). */
    public synchronized String lastCode(String to) {
        return codes.get(to);
    }

    /** The decoded data field of each request that reached that API path, in order. */
    public synchronized List<JSONObject> requests(String api) {
        List<JSONObject> list = requests.get(api);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
    }

    //<=========================< HTTP >============================>

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + http.getAddress().getPort();
            String base = "http://" + host;
            Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (MAIL_VERIFY.equals(path)) {
                page(exchange, mailVerify(query.get("to"), query.get("code"), base));
            } else if (PASSWORD_RESET.equals(path)) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    page(exchange, passwordReset(form.get("ticket"), form.get("pwd")));
                } else {
                    page(exchange, passwordPage(query.get("ticket")));
                }
            } else {
                byte[] body = api(path, form, base).toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        if (body == null || body.isEmpty()) return form;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void page(HttpExchange exchange, String html) throws IOException {
        int status = html.contains("class=\"error\"") ? 400 : 200;
        byte[] body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }

    private static JSONObject answer(boolean success, String code, String message, Object data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("success", success);
        json.put("code", code);
        json.put("message", message);
        json.put("data", data == null ? "" : data);
        return json;
    }

    private static JSONObject fail(String code, String message) throws JSONException {
        return answer(false, code, message, "");
    }

    //<=========================< API >============================>

    private synchronized JSONObject api(String path, Map<String, String> form, String base) throws JSONException {
        String dataString = form.get("data");
        JSONObject data;
        try {
            data = new JSONObject(dataString);
        } catch (Exception e) {
            return fail("SYS202", "資料格式錯誤");
        }
        List<JSONObject> list = requests.get(path);
        if (list == null) requests.put(path, list = new ArrayList<JSONObject>());
        list.add(data);

        String sign = form.get("sign"), cert = form.get("cert");
        if (sign == null || cert == null || form.get("version") == null
                || !sha1(sign + dataString + cert).equals(form.get("signData"))) {
            return fail("SYS201", "簽章驗證失敗");
        }

        String type = data.optString("type");
        switch (path) {
            case LANGUAGE:
                return answer(true, "SYS100", "取得語系成功", new JSONObject(messages));
            case REGISTER:
                if ("ghost".equals(type)) {
                    User ghost = newUser();
                    ghost.ghostId = newGhostId();
                    ghost.name = "遊客" + ghost.id;
                    ghosts.put(ghost.ghostId, ghost);
                    return answer(true, "USER100", "遊客註冊成功", ghost.ghostId);
                }
                if ("normal".equals(type)) return register(data, base);
                return fail("SYS202", "不支援的註冊方式");
            case LOGIN:
                return login(type, data);
            case TOKEN: {
                String token = data.optString("token");
                User user = tokens.get(token);
                if (user == null) return fail("USER204", "登入已過期，請重新登入");
                return answer(true, "USER100", "登入成功", userJson(user, token));
            }
            case VERIFY:
                return verify(type, data, base);
            case FORGET:
                return forget(type, data, base);
            case CREATE_ORDER:
                return createOrder(data);
            case GOOGLE_KEY: {
                if (tokens.get(data.optString("token")) == null) return fail("USER204", "登入已過期，請重新登入");
                JSONObject key = new JSONObject();
                key.put("googleKey", googleKey());
                return answer(true, "ORDER100", "取得金鑰成功", key);
            }
            case PAY_ORDER:
                return payOrder(data);
            case PAY_ORDER_LOG:
                return answer(true, "ORDER100", "已記錄", "");
            default:
                return fail("SYS404", "API不存在");
        }
    }

    /** normal: phone or email + pwd; without code a code is sent, with it the account is made. */
    private JSONObject register(JSONObject data, String base) throws JSONException {
        String kind = data.has("phone") ? "phone" : "email";
        String to = data.optString(kind);
        if (to.isEmpty()) return fail("SYS202", "請輸入手機號碼或Email");
        if (account(kind, to) != null) return fail("USER202", "此帳號已註冊");
        String code = data.optString("code");
        if (code.isEmpty()) {
            String pwd = data.optString("pwd");
            if (!pwd.matches("[a-zA-Z0-9]{6,20}")) return fail("USER207", "密碼錯誤(6-20字元 包含數字、字母的組合)");
            Pending p = send("register", kind, to, base);
            p.pwd = pwd;
            return answer(true, "USER100", sentMessage(kind, to), "");
        }
        JSONObject failed = check("register", to, code);
        if (failed != null) return failed;
        complete(pendings.remove("register:" + to), base);
        return answer(true, "USER100", "註冊成功", "");
    }

    private JSONObject login(String type, JSONObject data) throws JSONException {
        User user;
        if ("normal".equals(type) || "bind".equals(type)) {
            String kind = data.has("phone") ? "phone" : "email";
            String to = data.optString(kind);
            user = account(kind, to);
            if (user == null && pendings.containsKey("register:" + to)) return fail("USER206", "帳號尚未完成驗證");
            if (user == null || user.pwd.isEmpty() || !user.pwd.equals(data.optString("pwd"))) {
                return fail("USER201", "帳號或密碼錯誤");
            }
        } else if ("ghost".equals(type)) {
            user = ghosts.get(data.optString("ghost_id"));
            if (user == null) return fail("USER203", "遊客帳號不存在");
        } else if ("facebook".equals(type)) {
            String facebookId = data.optString("facebookUserId");
            if (facebookId.isEmpty() || data.optString("facebookToken").isEmpty()) return fail("SYS202", "Facebook登入資料不完整");
            user = facebooks.get(facebookId);
            if (user == null) {
                user = newUser();
                user.facebookId = facebookId;
                user.name = "FB" + facebookId;
                user.full = true;
                facebooks.put(facebookId, user);
            }
        } else {
            return fail("SYS202", "不支援的登入方式");
        }
        String token = hex(16);
        tokens.put(token, user);
        return answer(true, "USER100", "登入成功", userJson(user, token));
    }

    /**
     * phone/email: binds it to the token's user (code sent, then given back or mailed link);
     * kiyu: moves the guest of token onto the account of kiyuToken; facebook: binds the id.
     */
    private JSONObject verify(String type, JSONObject data, String base) throws JSONException {
        User user = tokens.get(data.optString("token"));
        if (user == null) return fail("USER204", "登入已過期，請重新登入");
        if ("phone".equals(type) || "email".equals(type)) {
            String to = data.optString(type);
            if (to.isEmpty()) return fail("SYS202", "請輸入手機號碼或Email");
            User owner = account(type, to);
            if (owner != null && owner != user) return fail("USER202", "此帳號已被使用");
            if (!("phone".equals(type) ? user.phone : user.email).isEmpty()) return fail("USER208", "此帳號已綁定");
            String code = data.optString("code");
            if (code.isEmpty()) {
                send("bind", type, to, base).user = user;
                return answer(true, "VERIFY100", sentMessage(type, to), "");
            }
            JSONObject failed = check("bind", to, code);
            if (failed != null) return failed;
            complete(pendings.remove("bind:" + to), base);
            return answer(true, "VERIFY100", "綁定成功", "");
        }
        if ("kiyu".equals(type)) {
            User account = tokens.get(data.optString("kiyuToken"));
            if (account == null) return fail("USER204", "登入已過期，請重新登入");
            if (user.full || account == user) return fail("USER208", "此帳號已綁定");
            // The guest's id now logs in to the account; the guest itself is gone.
            ghosts.put(user.ghostId, account);
            for (Iterator<User> it = tokens.values().iterator(); it.hasNext(); ) {
                if (it.next() == user) it.remove();
            }
            return answer(true, "VERIFY100", "綁定成功", "");
        }
        if ("facebook".equals(type)) {
            String facebookId = data.optString("facebookUserId");
            if (facebookId.isEmpty() || data.optString("facebookToken").isEmpty()) return fail("SYS202", "Facebook登入資料不完整");
            if (!user.facebookId.isEmpty()) return fail("USER208", "此帳號已綁定");
            if (facebooks.containsKey(facebookId)) return fail("USER202", "此Facebook已綁定其他帳號");
            user.facebookId = facebookId;
            user.full = true;
            facebooks.put(facebookId, user);
            return answer(true, "VERIFY100", "綁定成功", "");
        }
        return fail("SYS202", "不支援的綁定方式");
    }

    /** Without code: a code (phone) or a reset link (email) is sent; with it: {url} of the reset page. */
    private JSONObject forget(String type, JSONObject data, String base) throws JSONException {
        if (!"phone".equals(type) && !"email".equals(type)) return fail("SYS202", "請輸入手機號碼或Email");
        String to = data.optString(type);
        User user = account(type, to);
        if (user == null) return fail("USER205", "帳號不存在");
        String code = data.optString("code");
        if (code.isEmpty()) {
            send("forget", type, to, base).user = user;
            return answer(true, "USER100", sentMessage(type, to), "");
        }
        JSONObject failed = check("forget", to, code);
        if (failed != null) return failed;
        JSONObject url = new JSONObject();
        url.put("url", complete(pendings.remove("forget:" + to), base));
        return answer(true, "USER100", "驗證成功，請設定新密碼", url);
    }

    private JSONObject createOrder(JSONObject data) throws JSONException {
        User user = tokens.get(data.optString("token"));
        if (user == null) return fail("USER204", "登入已過期，請重新登入");
        if (amount(data.optString("money")) == null) return fail("ORDER201", "金額錯誤");
        if (data.optString("sku").isEmpty()) return fail("ORDER202", "商品不存在");
        Order order = new Order();
        order.id = "KY" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", nextOrder++);
        order.authCode = hex(16);
        order.money = data.optString("money");
        order.user = user;
        order.create = data;
        orders.put(order.id, order);
        JSONObject json = new JSONObject();
        json.put("order", order.id);
        json.put("authCode", order.authCode);
        return answer(true, "ORDER100", "建立訂單成功", json);
    }

    private JSONObject payOrder(JSONObject data) throws JSONException {
        User user = tokens.get(data.optString("token"));
        if (user == null) return fail("USER204", "登入已過期，請重新登入");
        Order order = orders.get(data.optString("order"));
        if (order == null || order.user != user) return fail("ORDER203", "訂單不存在");
        if (order.paid) return fail("ORDER208", "此訂單已付款");
        BigDecimal money = amount(data.optString("money"));
        if (money == null || money.compareTo(amount(order.money)) != 0) return fail("ORDER201", "金額錯誤");
        order.paid = true;
        order.pay = data;
        return answer(true, "ORDER100", "付款成功", order.id);
    }

    //<=========================< 驗證碼 >============================>

    /** Makes a code for a phone (SMS) or an email (a mail with a link), and prints it. */
    private Pending send(String kind, String type, String to, String base) {
        Pending p = new Pending();
        p.kind = kind;
        p.type = type;
        p.to = to;
        p.code = String.format("%06d", codeSequence.nextInt(1000000));
        pendings.put(kind + ":" + to, p);
        codes.put(to, p.code);
        if ("phone".equals(type)) {
            System.out.println("[ApiServer SMS to " + to + "] 您的驗證碼為 " + p.code);
        } else {
            System.out.println("[ApiServer mail to " + to + "] 請開啟以下連結完成驗證: " + base + MAIL_VERIFY
                    + "?to=" + encode(to) + "&code=" + p.code);
        }
        return p;
    }

    private static String sentMessage(String type, String to) {
        return ("phone".equals(type) ? "驗證碼已發送至 " : "驗證信已寄至 ") + to;
    }

    private JSONObject check(String kind, String to, String code) throws JSONException {
        Pending p = pendings.get(kind + ":" + to);
        if (p == null) return fail("VERIFY202", "請先取得驗證碼");
        if (!p.code.equals(code)) return fail("VERIFY201", "驗證碼錯誤");
        return null;
    }

    /** Does what the code was sent for; a forget answers the url of its reset page. */
    private String complete(Pending p, String base) {
        if ("register".equals(p.kind)) {
            User user = newUser();
            user.pwd = p.pwd;
            user.name = p.to;
            user.full = true;
            setAccount(user, p.type, p.to);
        } else if ("bind".equals(p.kind)) {
            p.user.full = true;
            setAccount(p.user, p.type, p.to);
        } else {
            String ticket = hex(16);
            tickets.put(ticket, p.user);
            return base + PASSWORD_RESET + "?ticket=" + ticket;
        }
        return null;
    }

    private synchronized String mailVerify(String to, String code, String base) {
        for (String kind : new String[]{"register", "bind", "forget"}) {
            Pending p = pendings.get(kind + ":" + to);
            if (p != null && "email".equals(p.type) && p.code.equals(code)) {
                if ("register".equals(kind) && account("email", to) != null) return "<p class=\"error\">此帳號已註冊</p>";
                pendings.remove(kind + ":" + to);
                String url = complete(p, base);
                if (url != null) return passwordPage(url.substring(url.indexOf("ticket=") + 7));
                return "<p>" + to + " 驗證完成</p>";
            }
        }
        return "<p class=\"error\">驗證連結無效或已使用</p>";
    }

    private synchronized String passwordPage(String ticket) {
        if (ticket == null || !tickets.containsKey(ticket)) return "<p class=\"error\">連結無效或已使用</p>";
        return "<form method=\"post\" action=\"" + PASSWORD_RESET + "\"><input type=\"hidden\" name=\"ticket\" value=\""
                + ticket + "\"><p>新密碼 <input type=\"password\" name=\"pwd\"></p><button type=\"submit\">送出</button></form>";
    }

    private synchronized String passwordReset(String ticket, String pwd) {
        User user = ticket == null ? null : tickets.get(ticket);
        if (user == null) return "<p class=\"error\">連結無效或已使用</p>";
        if (pwd == null || !pwd.matches("[a-zA-Z0-9]{6,20}")) return "<p class=\"error\">密碼錯誤(6-20字元 包含數字、字母的組合)</p>" + passwordPage(ticket);
        user.pwd = pwd;
        tickets.remove(ticket);
        return "<p>密碼已更新，請重新登入</p>";
    }

    //<=========================< 資料 >============================>

    private User newUser() {
        User user = new User();
        user.id = nextUserId++;
        return user;
    }

    private String newGhostId() {
        String id;
        do {
            id = hex(5).toUpperCase();
        } while (ghosts.containsKey(id));
        return id;
    }

    private User account(String type, String to) {
        return "phone".equals(type) ? phones.get(to) : emails.get(to);
    }

    private void setAccount(User user, String type, String to) {
        if ("phone".equals(type)) {
            user.phone = to;
            phones.put(to, user);
        } else {
            user.email = to;
            emails.put(to, user);
        }
    }

    private static JSONObject userJson(User user, String token) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", token);
        json.put("userId", String.valueOf(user.id));
        json.put("gameUserId", "GU" + user.id);
        json.put("userPhone", user.phone);
        json.put("userEmail", user.email);
        json.put("userName", user.name);
        json.put("ghostId", user.ghostId);
        json.put("userPower", user.full ? "1" : "0");
        return json;
    }

    private static BigDecimal amount(String money) {
        try {
            BigDecimal value = new BigDecimal(money);
            return value.signum() > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The public key of this server's Google Play key pair (made on first use), base64 X.509. */
    private String googleKey() {
        if (googleKey == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048, random);
                googleKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return googleKey;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String sha1(String s) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
