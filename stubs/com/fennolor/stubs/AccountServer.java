package com.fennolor.stubs;

import com.fennolor.sdk.util.MD5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Stand-in for the SDK account server (a sign-in service, not rebuilt): a small HTTP server on
 * 127.0.0.1 that keeps accounts in memory and answers the SDK's form posts with JSON. Paths under
 * /account2/ answer their code as "rescode", under /api/ as "retcode"; 10003 is an unknown signature.
 */
public class AccountServer {
    /** The private half of the config's appKey: passwords come RSA-encrypted with the public half. */
    private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBALlrwg15L9JnrDohILlWHlVjGRiI3utlsDW8Q1Ns8U/s61glG3u631mPM3OhDy14rL0ihsiz9F7svvVPqlPEZWZvW5QrkCHPiG9l52pHjSNpW6iOYJjpAK4hy41JdJRSPOXTCgnnOAwlafpzw43g/+GkghBpE8bBDwU9dQiq7QMtAgMBAAECgYA612jx+KLF7RN5MPkfB6bBpxyYLhs77X3BV7iv2VMs73zx8Hirx65IUAreZ16XKgP7U2EdgQoMM6oX1Auz4I/iqa3fFzKhrfmzlS3A8vcI9IOcziGnRJwQAaqvG2FGGJZINV0yhcLMcuyf3CuBH/jivjz8TubX31KXuDg4LlSuewJBALwT4Wo4jDBiN8nygc9tXE0p0JXV0h2x+H7mzq/GIz7JbISjl2eBj4grMNmZOpcr435rad0G0Xd+pEniFQ70mm8CQQD8YkIVF0uP7jKNNlklCyedCkWZeQQBIzawYc1mvDdJP/M+yYNLlfBRVW0+LKXtIj1RY6siNVXDvTVMnoxNzXojAkBMSagaZNuAWKaWdJZw48QXzIk97aAvyVupZceahr0PH7azyoOESYpFyncjHEMmxHefdMRZEgXu+WB8U4cFLPRjAkEAub7zFaSsZwSOzeEG4L2B7REHQjmPWer5r/x6+DZjlhRryHT0nWd/k8yEdvLTN2Awsrrg029fbIzPMlGpvwUP8wJBAILHSP1t9immCHW9TbHsIsy4k2lENptApdZ1a6UWbGbDbjBhELYH7ax7JayRrzFI8WRdwZ7wOTxyQHtdya37tec=";

    private static class Account {
        String openid;
        String token;
        String showname;
        int showtype;
        String passwdMd5;
        String userid;
        List<Account> group;
    }

    private static final Set<String> PATHS = new HashSet<String>(Arrays.asList("/account2/get_signature",
            "/account2/login_with_passwd", "/account2/media_user_login", "/account2/bind_media_account",
            "/account2/unbind_account", "/account2/register_bind", "/account2/get_bind_info", "/account2/pay_check",
            "/account2/submit_role_info", "/account2/event_log", "/api/check_phone", "/api/get_sms_captcha",
            "/api/reset_password"));
    private final HttpServer server;
    private final String appId;
    private final Random random = new Random();
    private int nextId = 100000;
    private final Set<String> signatures = new HashSet<String>();
    /** Accounts by "zl:name" or "platform:code". */
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Set<String> paidOrders = new HashSet<String>();
    /** Role infos and events that the SDK posted. */
    public final List<String> log = new ArrayList<String>();

    public AccountServer(int port, String appId) throws Exception {
        this.appId = appId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                answer(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A ZL account, as a registration would make it. */
    public synchronized void addUser(String name, String password) throws Exception {
        newAccount("zl:" + name, name, 1, null).passwdMd5 = MD5Util.MD5Encode(password, "UTF-8");
    }

    /** The captcha last sent to the phone number, as the SMS would carry it. */
    public synchronized String captcha(String phone) {
        return captchas.get(phone);
    }

    /** Drops every signature issued, as their expiry would. */
    public synchronized void expireSignatures() {
        signatures.clear();
    }

    private void answer(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            Map<String, String> p = new HashMap<String, String>();
            for (String pair : body.toString("UTF-8").split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            String path = exchange.getRequestURI().getPath();
            String codeKey = path.startsWith("/api/") ? "retcode" : "rescode";
            JSONObject reply;
            synchronized (this) {
                if (!PATHS.contains(path)) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                if (p.containsKey("sig") && !signatures.contains(p.get("sig"))) {
                    reply = error(10003, "signature expired");
                } else {
                    reply = handle(path, p);
                }
            }
            if (reply.has("code")) {
                reply.put(codeKey, reply.remove("code"));
                reply.put(codeKey.equals("retcode") ? "errormsg" : "messige", reply.remove("msg"));
            } else {
                reply.put(codeKey, 0);
            }
            byte[] out = reply.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private JSONObject handle(String path, Map<String, String> p) throws Exception {
        if (path.equals("/account2/get_signature")) {
            if (!appId.equals(p.get("appid"))) return error(10002, "unknown app");
            String sig = UUID.randomUUID().toString();
            signatures.add(sig);
            return new JSONObject().put("sig", sig);
        }
        if (path.equals("/account2/login_with_passwd")) {
            Account account = accounts.get("zl:" + p.get("name"));
            if (account == null || !account.passwdMd5.equals(password(p))) return error(10004, "wrong username or password");
            return loginReply(account);
        }
        if (path.equals("/account2/media_user_login")) {
            String key = mediaKey(p);
            if (key == null) return error(10071, "third-party sign-in failed");
            Account account = accounts.get(key);
            return loginReply(account != null ? account : newAccount(key, p.get("media_code"), showtype(p), null));
        }
        if (path.equals("/api/check_phone") || path.equals("/api/get_sms_captcha")) {
            String phone = p.get("cellphone");
            if (phone == null || !phone.matches("\\d{11}")) return error(10011, "invalid phone number");
            if (path.equals("/api/check_phone")) {
                return accounts.containsKey("zl:" + phone) ? error(10009, "phone number registered") : new JSONObject();
            }
            captchas.put(phone, String.format("%06d", random.nextInt(1000000)));
            return new JSONObject();
        }
        if (path.equals("/api/reset_password")) {
            Account account = accounts.get("zl:" + p.get("cellphone"));
            if (account == null) return error(10012, "phone number not registered");
            String captcha = captchas.remove(p.get("cellphone"));
            if (captcha == null || !captcha.equals(p.get("captcha"))) return error(10013, "wrong captcha");
            account.passwdMd5 = password(p);
            return new JSONObject();
        }
        if (path.equals("/account2/event_log")) {
            log.add("event " + p.get("event") + "=" + p.get("value"));
            return new JSONObject();
        }
        Account owner = null;
        for (Account account : accounts.values()) {
            if (account.openid.equals(p.get("openid")) && account.token.equals(p.get("token"))) owner = account;
        }
        if (owner == null) return error(10005, "account not signed in");
        if (path.equals("/account2/get_bind_info")) {
            return new JSONObject().put("userData", userData(owner));
        }
        if (path.equals("/account2/bind_media_account")) {
            String key = mediaKey(p);
            if (key == null) return error(10071, "third-party sign-in failed");
            if (accounts.containsKey(key)) return error(10010, "account already bound");
            newAccount(key, p.get("media_code"), showtype(p), owner);
            return accountReply(owner);
        }
        if (path.equals("/account2/register_bind")) {
            if (accounts.containsKey("zl:" + p.get("name"))) return error(10006, "username taken");
            newAccount("zl:" + p.get("name"), p.get("name"), 1, owner).passwdMd5 = password(p);
            return new JSONObject();
        }
        if (path.equals("/account2/unbind_account")) {
            if (owner.group.size() < 2) return error(10008, "the last account cannot be unbound");
            owner.group.remove(owner);
            accounts.values().remove(owner);
            return accountReply(owner.group.get(0));
        }
        if (path.equals("/account2/pay_check")) {
            if (!PlayBillingStandIn.purchaseToken(p.get("product_id"), p.get("order")).equals(p.get("purchase_token"))) {
                return error(10020, "purchase not verified");
            }
            if ("".equals(p.get("notify_url")) || !paidOrders.add(p.get("order"))) return error(10021, "order refused");
            log.add("paid " + p.get("order") + " notify " + p.get("notify_url"));
            return new JSONObject().put("billid", "bill-" + p.get("order"));
        }
        // what is left of PATHS: /account2/submit_role_info
        log.add("role " + p.get("RoleId") + " of " + owner.openid);
        return new JSONObject();
    }

    private Account newAccount(String key, String showname, int showtype, Account owner) {
        Account account = new Account();
        account.openid = "o" + nextId++;
        account.token = UUID.randomUUID().toString();
        account.showname = showname;
        account.showtype = showtype;
        account.group = owner == null ? new ArrayList<Account>() : owner.group;
        account.userid = owner == null ? "u" + account.openid : owner.userid;
        account.group.add(account);
        accounts.put(key, account);
        return account;
    }

    /** A logged-in reply for the account, with a new token. */
    private JSONObject loginReply(Account account) throws Exception {
        account.token = UUID.randomUUID().toString();
        return accountReply(account);
    }

    private JSONObject accountReply(Account account) throws Exception {
        return new JSONObject().put("token", account.token).put("openid", account.openid).put("userid", account.userid)
                .put("usertype", account.showtype).put("showtype", account.showtype).put("showname", account.showname)
                .put("userData", userData(account));
    }

    private JSONObject userData(Account account) throws Exception {
        JSONArray list = new JSONArray();
        for (Account bound : account.group) {
            list.put(new JSONObject().put("showtype", bound.showtype).put("token", bound.token)
                    .put("openid", bound.openid).put("showname", bound.showname));
        }
        return new JSONObject().put("accounts", list);
    }

    /** The account key of a third-party sign-in, or null when its token is not the platform's. */
    private static String mediaKey(Map<String, String> p) {
        String platform = p.get("media_plat");
        String code = p.get("media_code");
        return code != null && SignInStandIn.token(platform, code).equals(p.get("media_token")) ? platform + ":" + code : null;
    }

    private static int showtype(Map<String, String> p) {
        return "google".equals(p.get("media_plat")) ? 7 : 6;
    }

    /** The MD5 in the RSA-encrypted "md5|time" password. */
    private static String password(Map<String, String> p) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        String text = new String(cipher.doFinal(Base64.getDecoder().decode(p.get("passwd"))), "UTF-8");
        return text.substring(0, text.indexOf('|'));
    }

    private static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }
}
