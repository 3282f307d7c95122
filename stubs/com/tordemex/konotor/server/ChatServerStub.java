/*
 * A stand-in for the Konotor feedback-chat server, which is not in the tree. It keeps users (their
 * identifier and meta), conversations with their text, voice and picture messages, the uploaded
 * voice and picture bytes and marketing-message statuses in memory, and answers the chat client's
 * reads from what it keeps. It listens on the loopback address only.
 */
package com.tordemex.konotor.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatServerStub {
  private static final Gson GSON = new Gson();

  private HttpServer server;
  private final Map<String, JsonObject> users = new LinkedHashMap<>();
  private final Map<String, String> userConversations = new LinkedHashMap<>();
  private final Map<String, List<JsonObject>> conversations = new LinkedHashMap<>();
  private final List<byte[]> binaries = new ArrayList<>();
  private final List<JsonObject> marketingStatuses = new ArrayList<>();

  /** Starts listening on 127.0.0.1 at the port (0 picks a free one). */
  public synchronized void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public synchronized void stop() {
    server.stop(0);
  }

  /** The base url to give the client, e.g. http://127.0.0.1:8095. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public static void main(String[] args) throws IOException {
    ChatServerStub stub = new ChatServerStub();
    stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
    System.out.println("Chat server stand-in at " + stub.url());
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      boolean post = "POST".equals(ex.getRequestMethod());
      if (post && path.equals("/user")) {
        reply(ex, 200, user(read(ex)));
      } else if (post && path.equals("/messages")) {
        reply(ex, 200, postMessages(read(ex)));
      } else if (post && path.equals("/marketing")) {
        synchronized (this) {
          marketingStatuses.add(read(ex));
        }
        reply(ex, 200, new JsonObject());
      } else if (!post && path.equals("/messages")) {
        String query = ex.getRequestURI().getRawQuery();
        String conv = query == null ? "" : URLDecoder.decode(query.replace("conversation=", ""), "UTF-8");
        JsonObject answer = new JsonObject();
        answer.add("messages", GSON.toJsonTree(messages(conv)));
        reply(ex, 200, answer);
      } else if (!post && path.startsWith("/binary/")) {
        byte[] bytes = binary(Integer.parseInt(path.substring(8)));
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
      } else {
        reply(ex, 404, new JsonObject());
      }
    } catch (RuntimeException e) {
      JsonObject error = new JsonObject();
      error.addProperty("error", String.valueOf(e));
      reply(ex, 400, error);
    }
  }

  private synchronized JsonObject user(JsonObject body) {
    String alias = body.get("userAlias").getAsString();
    JsonObject user = users.computeIfAbsent(alias, a -> new JsonObject());
    user.addProperty("appAlias", body.get("appAlias").getAsString());
    if (body.has("identifier") && !body.get("identifier").isJsonNull()) {
      user.add("identifier", body.get("identifier"));
    }
    JsonObject meta = user.has("meta") ? user.getAsJsonObject("meta") : new JsonObject();
    if (body.has("meta")) {
      for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("meta").entrySet()) {
        meta.add(e.getKey(), e.getValue());
      }
    }
    user.add("meta", meta);
    JsonObject answer = new JsonObject();
    answer.addProperty("conversationAlias", conversationFor(alias, null));
    return answer;
  }

  private String conversationFor(String userAlias, String alias) {
    if (alias == null) {
      alias = userConversations.get(userAlias);
    }
    if (alias == null) {
      alias = "conv-" + (conversations.size() + 1);
    }
    userConversations.putIfAbsent(userAlias, alias);
    conversations.computeIfAbsent(alias, a -> new ArrayList<>());
    return alias;
  }

  private synchronized JsonObject postMessages(JsonObject body) {
    String userAlias = body.get("userAlias").getAsString();
    JsonElement given = body.get("conversationAlias");
    String conv = conversationFor(userAlias, given == null || given.isJsonNull() ? null : given.getAsString());
    JsonArray stored = new JsonArray();
    for (JsonElement e : body.getAsJsonArray("messages")) {
      JsonObject m = e.getAsJsonObject().deepCopy();
      m.addProperty("hostConversationAlias", conv);
      m.addProperty("messageUserAlias", userAlias);
      m.addProperty("uploadState", 1);
      if (body.has("voice")) {
        m.addProperty("binaryUrl", storeBinary(body.get("voice").getAsString()));
      }
      if (body.has("pic")) {
        m.addProperty("picUrl", storeBinary(body.get("pic").getAsString()));
      }
      if (body.has("thumb")) {
        m.addProperty("picThumbUrl", storeBinary(body.get("thumb").getAsString()));
      }
      add(conv, m);
      stored.add(m);
    }
    JsonObject answer = new JsonObject();
    answer.addProperty("conversationAlias", conv);
    answer.add("messages", stored);
    return answer;
  }

  private String storeBinary(String base64) {
    binaries.add(Base64.getDecoder().decode(base64));
    return url() + "/binary/" + (binaries.size() - 1);
  }

  private void add(String conv, JsonObject message) {
    List<JsonObject> list = conversations.computeIfAbsent(conv, a -> new ArrayList<>());
    list.removeIf(m -> m.has("alias") && m.get("alias").equals(message.get("alias")));
    list.add(message);
  }

  /** A support agent's text reply, which the client reads with the conversation. */
  public synchronized void reply(String conversationAlias, String agentAlias, String text) {
    JsonObject m = new JsonObject();
    m.addProperty("alias", agentAlias + "_" + System.nanoTime());
    m.addProperty("hostConversationAlias", conversationAlias);
    m.addProperty("messageUserAlias", agentAlias);
    m.addProperty("text", text);
    m.addProperty("messageType", 1);
    m.addProperty("uploadState", 1);
    m.addProperty("createdMillis", System.currentTimeMillis());
    add(conversationAlias, m);
  }

  public synchronized List<JsonObject> messages(String conversationAlias) {
    return new ArrayList<>(conversations.getOrDefault(conversationAlias, new ArrayList<>()));
  }

  public synchronized JsonObject user(String userAlias) {
    return users.get(userAlias);
  }

  public synchronized String conversationOf(String userAlias) {
    return userConversations.get(userAlias);
  }

  public synchronized List<JsonObject> marketingStatuses() {
    return new ArrayList<>(marketingStatuses);
  }

  /** The bytes behind a url this server gave out. */
  public synchronized byte[] binary(String url) {
    return binary(Integer.parseInt(url.substring(url.lastIndexOf('/') + 1)));
  }

  private synchronized byte[] binary(int index) {
    return binaries.get(index);
  }

  private static JsonObject read(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return GSON.fromJson(out.toString("UTF-8"), JsonObject.class);
  }

  private static void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
    byte[] bytes = GSON.toJson(body).getBytes("UTF-8");
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    OutputStream out = ex.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
