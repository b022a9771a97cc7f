/*
 * Stand-in for the user's Good Morning server, which cannot be had here: a small HTTPS server on
 * 127.0.0.1 with a self-signed certificate made at start by the JDK's keytool. start() also makes
 * this JVM trust that certificate, so the app's own HTTP code talks to it unchanged. It keeps in
 * memory what the app sends and answers from that; what it cannot compute (the schedule, reminders,
 * settings, secretary, appearance, briefing texts, the forecast, the secretary's replies, the
 * offered build) is data the caller gives it through its /stub/ endpoints.
 *
 * App endpoints ("auth": Authorization: Bearer <token> of a linked device, else 403):
 *   GET  /api/app/info              {"service": "goodmorning"}
 *   POST /api/app/pair              {label} -> {code, secret, expires: seconds}
 *   POST /api/app/token             {code, proof: sha256 hex of the secret} -> {} while waiting,
 *                                   {token} once accepted; 404 unknown or expired code, 403 wrong proof
 *   POST /api/app/signin            X-GoodMorning-App: <token> -> {cookie}; 401 unknown token
 *   GET  /api/app/state       auth  the given data with "device", "chat" and the briefing editions
 *   GET  /api/app/update            {code, version, url} of the given build, {code: 0} without one
 *   GET  /update.apk                the given APK's bytes
 *   GET  /api/app/portrait    auth  the given custom portrait's bytes; 404 without one
 *   GET  /api/app/check       auth  {} for a known token
 *   POST /api/app/notes       auth  {id, text, created} -> the stored note {state, chat}
 *   POST /api/app/notes/sort  auth  sorts up to 10 unsorted notes into a new chat, a note ending in
 *                                   "?" as a question, others as tasks -> {chat, remaining, sorted: {id: state}}
 *   POST /api/app/chat        auth  {draft, text, chat, attachments} -> {chat}; a draft is kept once
 *   POST /api/app/attachments auth  ?id=&name= with the file's bytes -> {id}
 *   POST /api/app/confirm     auth  {seq, chat} -> {}; 404 when that confirmation is not pending
 *   POST /api/app/reply       auth  {chat, text, immediate} -> {}
 *   POST /api/app/generate    auth  {edition} -> {}; the edition is ready when its text was given
 *   POST /api/app/tasks/tick  auth  {id, date} -> {}; toggles the task's "done" in the given schedule
 *   GET  /chat?link=<code>          the signed-in user accepts that pairing code; other pages are
 *                                   plain HTML naming their path
 * Caller endpoints:
 *   POST /stub/data   merges a JSON object into the given data (schedule, reminders, settings,
 *                     secretary, appearance, briefings, forecast, timezone, build, ...); its
 *                     "failures" ({path: status}) makes those paths answer with that status
 *   POST /stub/chat   {id?, ...} sets fields of a chat (the secretary's reply, state, confirm)
 *   POST /stub/apk    the bytes /update.apk serves
 *   POST /stub/portrait  the image bytes /api/app/portrait serves (with secretary avatar "custom")
 *   GET  /stub/held   everything it holds: pairings, tokens, notes, chats, uploads (sizes),
 *                     confirmed, replies, ticked, generated
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    public final String origin;
    public final JSONObject given = new JSONObject();
    public final Map<String, JSONObject> pairings = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public final Map<String, JSONObject> notes = new LinkedHashMap<>();
    public final Map<String, JSONObject> chats = new LinkedHashMap<>();
    public final Map<String, String> drafts = new LinkedHashMap<>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    public final JSONArray confirmed = new JSONArray(), replies = new JSONArray(), ticked = new JSONArray(),
            generated = new JSONArray();
    public byte[] apk = new byte[0], portrait;
    public String currentChat;

    private StandInServer(HttpsServer server) {
        this.server = server;
        this.origin = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts on a free port of 127.0.0.1 and makes this JVM trust its certificate. */
    public static StandInServer start() throws Exception {
        File dir = File.createTempFile("standin", "");
        dir.delete();
        dir.mkdirs();
        File store = new File(dir, "standin.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        StandInServer stand = new StandInServer(https);
        https.createContext("/", stand::handle);
        https.start();
        return stand;
    }

    public void stop() {
        server.stop(0);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            Object answer;
            synchronized (this) {
                answer = answer(ex, in);
            }
            if (answer instanceof Integer) {
                status = (Integer) answer;
                out = new byte[0];
            } else if (answer instanceof byte[]) {
                type = "application/octet-stream";
                out = (byte[]) answer;
            } else if (answer instanceof String) {
                type = "text/html; charset=utf-8";
                out = ((String) answer).getBytes(StandardCharsets.UTF_8);
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A JSONObject, a status code (Integer), bytes or an HTML page (String). */
    private Object answer(HttpExchange ex, byte[] in) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JSONObject body = method.equals("POST") && in.length > 0 && !path.equals("/api/app/attachments")
                && !path.equals("/stub/apk") && !path.equals("/stub/portrait")
                ? new JSONObject(new String(in, StandardCharsets.UTF_8)) : new JSONObject();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String device = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        JSONObject failures = given.optJSONObject("failures");
        if (failures != null && failures.has(path)) return failures.getInt(path);
        switch (method + " " + path) {
            case "GET /api/app/info":
                return new JSONObject().put("service", "goodmorning");
            case "POST /api/app/pair": {
                String code = hex(4).toUpperCase();
                pairings.put(code, new JSONObject().put("secret", hex(16)).put("label", body.optString("label"))
                        .put("expires", System.currentTimeMillis() + 600000L).put("accepted", false));
                return new JSONObject().put("code", code).put("secret", pairings.get(code).getString("secret")).put("expires", 600);
            }
            case "POST /api/app/token": {
                JSONObject pairing = pairings.get(body.optString("code"));
                if (pairing == null || pairing.getLong("expires") < System.currentTimeMillis()) return 404;
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(pairing.getString("secret").getBytes(StandardCharsets.UTF_8));
                StringBuilder proof = new StringBuilder();
                for (byte b : digest) proof.append(String.format("%02x", b));
                if (!proof.toString().equals(body.optString("proof"))) return 403;
                if (!pairing.getBoolean("accepted")) return new JSONObject();
                pairings.remove(body.optString("code"));
                String token = hex(24);
                tokens.put(token, hex(8));
                return new JSONObject().put("token", token);
            }
            case "POST /api/app/signin": {
                String token = ex.getRequestHeaders().getFirst("X-GoodMorning-App");
                if (token == null || !tokens.containsKey(token)) return 401;
                return new JSONObject().put("cookie", "gm_session=" + hex(16) + "; Path=/");
            }
            case "GET /api/app/update": {
                JSONObject build = given.optJSONObject("build");
                if (build == null) return new JSONObject().put("code", 0);
                return new JSONObject().put("code", build.optInt("code")).put("version", build.optString("version"))
                        .put("url", origin + "/update.apk");
            }
            case "GET /update.apk":
                return apk;
            case "POST /stub/data":
                give(body);
                return new JSONObject();
            case "POST /stub/apk":
                apk = in;
                return new JSONObject();
            case "POST /stub/portrait":
                portrait = in;
                return new JSONObject();
            case "POST /stub/chat": {
                String id = body.optString("id", currentChat);
                JSONObject chat = chats.computeIfAbsent(id, k -> new JSONObject());
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    chat.put(key, body.get(key));
                }
                chat.put("id", id).put("updated", System.currentTimeMillis() / 1000.0);
                currentChat = id;
                return chat;
            }
            case "GET /stub/held":
                return held();
            default:
                if (path.startsWith("/api/") && device == null) return 403;
                if (path.startsWith("/api/")) return app(method + " " + path, body, q, in, device);
                if ("/chat".equals(path) && q.containsKey("link") && pairings.containsKey(q.get("link")))
                    pairings.get(q.get("link")).put("accepted", true);
                return "<!doctype html><html><head><title>Good Morning</title></head><body><h1>Good Morning</h1><p>"
                        + path + "</p></body></html>";
        }
    }

    /** The endpoints that need a linked device. */
    private Object app(String call, JSONObject body, Map<String, String> q, byte[] in, String device) throws Exception {
        switch (call) {
            case "GET /api/app/state": {
                JSONObject state = new JSONObject(given.toString()).put("device", device);
                if (currentChat != null) state.put("chat", chats.get(currentChat));
                return state;
            }
            case "GET /api/app/check":
                return new JSONObject();
            case "GET /api/app/portrait":
                return portrait == null ? 404 : portrait;
            case "POST /api/app/notes": {
                JSONObject note = new JSONObject().put("id", body.getString("id")).put("text", body.getString("text"))
                        .put("created", body.optLong("created")).put("state", "unsorted").put("chat", JSONObject.NULL);
                notes.put(note.getString("id"), note);
                return note;
            }
            case "POST /api/app/notes/sort": {
                String id = hex(16);
                JSONObject chat = new JSONObject().put("id", id).put("title", "Notes").put("state", "running")
                        .put("updated", System.currentTimeMillis() / 1000.0);
                JSONObject sorted = new JSONObject();
                int remaining = 0;
                for (JSONObject note : notes.values()) {
                    if (!"unsorted".equals(note.getString("state"))) continue;
                    if (sorted.length() == 10) {
                        remaining++;
                        continue;
                    }
                    note.put("state", note.getString("text").endsWith("?") ? "question" : "task").put("chat", id);
                    sorted.put(note.getString("id"), note.getString("state"));
                    chat.append("messages", new JSONObject().put("text", note.getString("text")));
                }
                chats.put(id, chat);
                currentChat = id;
                return new JSONObject().put("chat", id).put("remaining", remaining).put("sorted", sorted);
            }
            case "POST /api/app/attachments":
                uploads.put(q.get("id"), in);
                return new JSONObject().put("id", q.get("id")).put("name", q.get("name"));
            case "POST /api/app/chat": {
                String draft = body.getString("draft");
                if (!drafts.containsKey(draft)) {
                    JSONArray files = body.optJSONArray("attachments");
                    for (int i = 0; files != null && i < files.length(); i++)
                        if (!uploads.containsKey(files.getString(i))) return 400;
                    String id = body.isNull("chat") || !chats.containsKey(body.optString("chat")) ? hex(16) : body.getString("chat");
                    JSONObject chat = chats.computeIfAbsent(id, k -> new JSONObject());
                    if (!chat.has("title")) chat.put("title", body.getString("text").split("\n")[0]);
                    chat.append("messages", new JSONObject().put("text", body.getString("text")).put("attachments", files));
                    chat.put("id", id).put("state", "running").put("reply", "").put("updated", System.currentTimeMillis() / 1000.0);
                    drafts.put(draft, id);
                    currentChat = id;
                }
                return new JSONObject().put("chat", drafts.get(draft));
            }
            case "POST /api/app/confirm": {
                JSONObject chat = chats.get(body.optString("chat"));
                JSONObject confirm = chat == null ? null : chat.optJSONObject("confirm");
                if (confirm == null || confirm.optInt("seq") != body.optInt("seq")) return 404;
                confirmed.put(new JSONObject(confirm.toString()).put("chat", body.optString("chat")));
                chat.remove("confirm");
                return new JSONObject();
            }
            case "POST /api/app/reply": {
                JSONObject chat = chats.get(body.optString("chat"));
                if (chat == null) return 404;
                replies.put(body);
                chat.append("messages", new JSONObject().put("text", body.getString("text")));
                chat.put("state", "running").put("updated", System.currentTimeMillis() / 1000.0);
                return new JSONObject();
            }
            case "POST /api/app/generate": {
                String edition = body.getString("edition");
                JSONObject briefings = given.optJSONObject("briefings");
                JSONObject editions = briefings == null ? null : briefings.optJSONObject("editions");
                JSONObject text = editions == null ? null : editions.optJSONObject(edition);
                if (text == null || !text.has("sections")) return 409;
                generated.put(edition);
                text.put("state", "ready");
                return new JSONObject();
            }
            case "POST /api/app/tasks/tick": {
                ticked.put(body);
                JSONObject schedule = given.optJSONObject("schedule");
                JSONArray days = schedule == null ? new JSONArray() : schedule.optJSONArray("days");
                for (int i = 0; days != null && i < days.length(); i++) {
                    JSONObject day = days.getJSONObject(i);
                    JSONArray tasks = day.optJSONArray("tasks");
                    for (int j = 0; day.optString("date").equals(body.optString("date")) && tasks != null && j < tasks.length(); j++)
                        if (tasks.getJSONObject(j).optString("id").equals(body.optString("id")))
                            tasks.getJSONObject(j).put("done", !tasks.getJSONObject(j).optBoolean("done"));
                }
                return new JSONObject();
            }
            default:
                return 404;
        }
    }

    /** Merges data into what the caller gives. */
    public synchronized void give(JSONObject data) throws JSONException {
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            given.put(key, data.get(key));
        }
    }

    public synchronized JSONObject held() throws JSONException {
        JSONObject sizes = new JSONObject();
        for (Map.Entry<String, byte[]> upload : uploads.entrySet()) sizes.put(upload.getKey(), upload.getValue().length);
        return new JSONObject().put("pairings", new JSONObject(pairings)).put("tokens", new JSONObject(tokens))
                .put("notes", new JSONObject(notes)).put("chats", new JSONObject(chats)).put("uploads", sizes)
                .put("confirmed", confirmed).put("replies", replies).put("ticked", ticked).put("generated", generated);
    }
}
