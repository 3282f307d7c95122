/*
 * A stand-in for the app's backend (the server ApiClient talks to), which is not in the tree. A JDK
 * HTTP server on the loopback address only. PUT /englishdost/users takes a user's JSON, keeps each
 * user (by id, else uuid) and merges every delta into what it keeps: fields sent replace the kept
 * ones, lists (results, responses, events...) are appended. POST /englishdost/upload takes a
 * multipart "file" + "metadata" and keeps both. Both answer a status carrying the stand-in's own
 * latestAppVersion setting.
 */
package com.torrenia.englishdost2.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

    private HttpServer server;
    private Integer latestAppVersion;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, JsonObject> fileMetadata = new LinkedHashMap<>();

    /** Starts listening on 127.0.0.1 at the port (0 picks a free one). */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/englishdost/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /** The base url to give the app, e.g. http://127.0.0.1:8080. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The version the answers name as the latest app version (none when null). */
    public synchronized void setLatestAppVersion(Integer version) {
        latestAppVersion = version;
    }

    /** The kept user, by id or uuid, or null. */
    public synchronized JsonObject user(String idOrUuid) {
        return users.get(idOrUuid);
    }

    /** The kept bytes of an uploaded file, by its file name, or null. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** The metadata sent with an uploaded file, by its file name, or null. */
    public synchronized JsonObject fileMetadata(String name) {
        return fileMetadata.get(name);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            stub.setLatestAppVersion(Integer.valueOf(args[1]));
        }
        System.out.println("Backend stand-in at " + stub.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = read(exchange.getRequestBody());
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            JsonObject reply;
            if (route.equals("PUT /englishdost/users")) {
                reply = putUser(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            } else if (route.equals("POST /englishdost/upload")) {
                reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                send(exchange, 404, "{}");
                return;
            }
            send(exchange, 200, reply.toString());
        } catch (RuntimeException e) {
            send(exchange, 400, "{}");
        }
    }

    private synchronized JsonObject putUser(JsonObject delta) {
        JsonElement key = delta.has("id") ? delta.get("id") : delta.get("uuid");
        if (key == null || key.isJsonNull()) {
            return status(false);
        }
        JsonObject kept = users.get(key.getAsString());
        if (kept == null) {
            kept = new JsonObject();
            users.put(key.getAsString(), kept);
        }
        for (Map.Entry<String, JsonElement> field : delta.entrySet()) {
            if (field.getValue().isJsonArray() && kept.has(field.getKey())) {
                kept.getAsJsonArray(field.getKey()).addAll(field.getValue().getAsJsonArray());
            } else if (field.getValue().isJsonArray()) {
                JsonArray list = new JsonArray();
                list.addAll(field.getValue().getAsJsonArray());
                kept.add(field.getKey(), list);
            } else if (!field.getValue().isJsonNull()) {
                kept.add(field.getKey(), field.getValue());
            }
        }
        return status(true);
    }

    private synchronized JsonObject upload(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return status(false);
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        String fileName = null;
        byte[] fileBytes = null;
        JsonObject metadata = null;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                return status(false);
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if ("file".equals(name)) {
                fileName = attribute(headers, "filename");
                fileBytes = content;
            } else if ("metadata".equals(name)) {
                metadata = JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            at = next;
        }
        if (fileName == null || fileBytes == null || metadata == null) {
            return status(false);
        }
        files.put(fileName, fileBytes);
        fileMetadata.put(fileName, metadata);
        return status(true);
    }

    private JsonObject status(boolean ok) {
        JsonObject status = new JsonObject();
        status.addProperty("status", ok);
        status.addProperty("latestAppVersion", latestAppVersion);
        return status;
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
