/*
 * Stand-in (stubs/) for the mobile-service server that HttpRequester.requestService calls:
 * GET /d/dwr/mobileService/METHOD?ps=[a,b,...] on a loopback port, with one customer seeded in memory.
 * It issues sessions and one-time randoms, checks each mac with the master card's key and each MAC1 with
 * the card's load key (StubCards), and moves money between the capital account and the cards' accounts.
 * A refusal is {"_error": "..."}.
 */
package com.jc.nfccard.stub;

import static com.jc.nfccard.stub.StubCards.concat;
import static com.jc.nfccard.stub.StubCards.hex;
import static com.jc.nfccard.stub.StubCards.int4;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileServiceStub {
    public static final String PASSWORD = "123456";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessions = new HashMap<>(); // session id -> user name
    private final Map<String, String> randoms = new HashMap<>(); // one-time random -> session id
    private int capital = 100000; // fen
    private final int loyalty = 2300;
    private final Map<String, int[]> accounts = new LinkedHashMap<>(); // card -> {account id, balance, card balance}
    private final Map<Integer, String> templateNames = new LinkedHashMap<>();
    private final Map<Integer, Object[][]> templateLines = new HashMap<>(); // template -> {card, amount}

    private MobileServiceStub() throws IOException {
        accounts.put(StubCards.MASTER, new int[] {101, 0, StubCards.card(StubCards.MASTER).purse()});
        accounts.put(StubCards.SUB_A, new int[] {102, 3000, StubCards.card(StubCards.SUB_A).purse()});
        accounts.put(StubCards.SUB_B, new int[] {103, 0, StubCards.card(StubCards.SUB_B).purse()});
        templateNames.put(1, "月度分配");
        templateLines.put(1, new Object[][] {{StubCards.SUB_A, 20000}, {StubCards.SUB_B, 30000}});
        templateNames.put(2, "补充分配");
        templateLines.put(2, new Object[][] {{StubCards.SUB_B, 5000}});
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/d/dwr/mobileService/", this::handle);
        server.start();
    }

    /** Starts a fresh server on a free loopback port and points the setting nfccard.server at it. */
    public static MobileServiceStub start() throws IOException {
        MobileServiceStub stub = new MobileServiceStub();
        System.setProperty("nfccard.server", "http://127.0.0.1:" + stub.server.getAddress().getPort());
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int capital() {
        return capital;
    }

    public synchronized int accountBalance(String cardNo) {
        return accounts.get(cardNo)[1];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/d/dwr/mobileService/".length());
        String query = exchange.getRequestURI().getQuery();
        String answer;
        try {
            if (query == null || !query.startsWith("ps=[") || !query.endsWith("]")) {
                throw new Refused("no ps");
            }
            answer = call(method, query.substring(4, query.length() - 1).split(",", -1));
        } catch (Refused | JSONException | RuntimeException e) {
            answer = "{\"_error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String call(String method, String[] ps) throws Refused, JSONException {
        switch (method) {
            case "login": {
                if (!StubCards.MASTER.equals(ps[0]) || !PASSWORD.equals(ps[1])) {
                    throw new Refused("wrong user name or password");
                }
                String sessionId = System.currentTimeMillis() + "-" + random.nextInt(10000);
                sessions.put(sessionId, ps[0]);
                return new JSONObject().put("id", 100000).put("name", "customer").put("email", "customer@localhost")
                        .put("userType", 2).put("sessionId", sessionId).toString();
            }
            case "getTemplate": {
                checkSession(ps[1], ps[0]);
                JSONArray templates = new JSONArray();
                for (Map.Entry<Integer, String> t : templateNames.entrySet()) {
                    templates.put(new JSONObject().put("id", t.getKey()).put("name", t.getValue()));
                }
                return templates.toString();
            }
            case "createRandom": {
                checkSession(ps[0], null);
                String r = hex(int4(random.nextInt())) + hex(int4(random.nextInt()));
                randoms.put(r, ps[0]);
                return JSONObject.quote(r);
            }
            case "capitalAssgin": { // userName, templateId, mac, random, sessionId
                checkSession(ps[4], ps[0]);
                checkMac(ps[3], ps[4], ps[0], ps[1], ps[2]);
                Object[][] lines = templateLines.get(Integer.valueOf(ps[1]));
                if (lines == null) {
                    throw new Refused("unknown template " + ps[1]);
                }
                int total = 0;
                for (Object[] line : lines) {
                    total += (Integer) line[1];
                }
                checkAmount(total, capital);
                for (Object[] line : lines) {
                    accounts.get(line[0])[1] += (Integer) line[1];
                }
                capital -= total;
                return new JSONObject().put("assigned", total).put("balance", capital).toString();
            }
            case "capitalAssginSingle": { // userName, random, cardNo, amount, mac, sessionId
                checkSession(ps[5], ps[0]);
                checkMac(ps[1], ps[5], ps[0], ps[2], ps[4]);
                int amount = Integer.parseInt(ps[3]);
                checkAmount(amount, capital);
                account(ps[2])[1] += amount;
                capital -= amount;
                return new JSONObject().put("assigned", amount).put("balance", capital).toString();
            }
            case "getBalance": {
                checkSession(ps[1], ps[0]);
                JSONArray objects = new JSONArray();
                for (Map.Entry<String, int[]> a : accounts.entrySet()) {
                    objects.put(new JSONArray()
                            .put(new JSONObject().put("balance", a.getValue()[1]).put("cardBalance", a.getValue()[2]))
                            .put(a.getValue()[0]).put(a.getKey()));
                }
                return new JSONObject().put("balance", capital).put("loyaltyBalance", loyalty)
                        .put("objects", objects).toString();
            }
            case "mobilePay": // the card's INITIALIZE FOR LOAD answer, cardNo, amount, sessionId
                return mobilePay(hex(ps[0]), ps[1], Integer.parseInt(ps[2]), ps[3]);
            default:
                throw new Refused("unknown method " + method);
        }
    }

    private String mobilePay(byte[] init, String cardNo, int amount, String sessionId) throws Refused, JSONException {
        checkSession(sessionId, null);
        int[] account = account(cardNo);
        checkAmount(amount, account[1]);
        if (init.length != 16) {
            throw new Refused("bad load answer");
        }
        byte[] balance = Arrays.copyOf(init, 4);
        byte[] sessionKey = StubCards.sessionKey(StubCards.card(cardNo).loadKey,
                Arrays.copyOfRange(init, 8, 12), Arrays.copyOfRange(init, 4, 6));
        byte[] terminal = hex(StubCards.TERMINAL);
        byte[] mac1 = StubCards.mac(sessionKey, balance, int4(amount), hex("02"), terminal);
        if (!Arrays.equals(mac1, Arrays.copyOfRange(init, 12, 16))) {
            throw new Refused("bad MAC1");
        }
        account[1] -= amount;
        account[2] = ByteBuffer.wrap(balance).getInt() + amount;
        String serverTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        byte[] mac2 = StubCards.mac(sessionKey, int4(amount), hex("02"), terminal, hex(serverTime));
        return new JSONObject().put("mac2", hex(mac2)).put("serverTime", serverTime).put("balance", account[1]).toString();
    }

    private void checkSession(String sessionId, String userName) throws Refused {
        String owner = sessions.get(sessionId);
        if (owner == null || (userName != null && !owner.equals(userName))) {
            throw new Refused("unknown session");
        }
    }

    // the master card's INTERNAL AUTHENTICATE over SHA-1(random + userName + subject), padded 80 00..
    private void checkMac(String r, String sessionId, String userName, String subject, String mac) throws Refused {
        if (!sessionId.equals(randoms.remove(r))) {
            throw new Refused("random not issued or spent");
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-1").digest((r + userName + subject).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byte[] expected = StubCards.tripleDes(StubCards.card(userName).authKey, concat(digest, hex("80000000")));
        if (!hex(expected).equalsIgnoreCase(mac)) {
            throw new Refused("bad mac");
        }
    }

    private int[] account(String cardNo) throws Refused {
        int[] account = accounts.get(cardNo);
        if (account == null) {
            throw new Refused("unknown card " + cardNo);
        }
        return account;
    }

    private static void checkAmount(int amount, int available) throws Refused {
        if (amount <= 0 || amount > available) {
            throw new Refused("amount " + amount + " refused, " + available + " available");
        }
    }

    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }
}
