/*
 * A stand-in for the Instamojo payment-request API (a billing service that cannot be had here).
 * A JDK HTTP server on the loopback address that creates payment requests from the posted form,
 * serves each request's checkout page, and answers status queries. A payment made on the checkout
 * page stays unpaid ("Failed") unless the caller of markPaid has set it paid ("Credit").
 */
package com.instamojo.api;

import com.google.gson.Gson;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class InstamojoServerStub {
  private static final Gson GSON = new Gson();
  private static final String API = "/api/1.1/payment-requests/";

  private HttpServer server;
  private final Map<String, JsonObject> requests = new LinkedHashMap<>();
  private final Map<String, JsonObject> payments = new LinkedHashMap<>();
  private final Set<String> paid = new HashSet<>();
  private int counter;

  /** Starts listening on 127.0.0.1 at the port (0 picks a free one). */
  public synchronized void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public synchronized void stop() {
    server.stop(0);
  }

  /** The base url to give the app, e.g. http://127.0.0.1:8096. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Sets the payment paid: status queries then report it credited. */
  public synchronized void markPaid(String paymentId) {
    paid.add(paymentId);
  }

  public static void main(String[] args) throws IOException {
    InstamojoServerStub stub = new InstamojoServerStub();
    stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8096);
    System.out.println("Instamojo stand-in at " + stub.url());
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      String[] parts = path.split("/");
      boolean post = "POST".equals(ex.getRequestMethod());
      // Requests are answered without checking the X-Api-Key and X-Auth-Token headers that the
      // public Instamojo API requires, so any caller can create and read payment requests here.
      if (post && path.equals(API)) {
        reply(ex, 201, envelope(create(form(ex))));
      } else if (!post && path.startsWith(API) && parts.length == 6) {
        JsonObject status = status(parts[4], parts[5]);
        reply(ex, status == null ? 404 : 200, envelope(status));
      } else if (!post && path.startsWith("/checkout/") && parts.length == 3) {
        JsonObject request = request(parts[2]);
        if (request == null) {
          reply(ex, 404, envelope(null));
        } else {
          page(ex, "<html><body><h1>" + request.get("purpose").getAsString() + "</h1><p>Rs "
              + request.get("amount").getAsString() + "</p><a href=\"pay\">Pay</a></body></html>");
        }
      } else if (!post && path.startsWith("/checkout/") && parts.length == 4 && parts[3].equals("pay")) {
        String location = pay(parts[2]);
        if (location == null) {
          reply(ex, 404, envelope(null));
        } else {
          ex.getResponseHeaders().set("Location", location);
          ex.sendResponseHeaders(302, -1);
        }
      } else {
        reply(ex, 404, envelope(null));
      }
    } finally {
      ex.close();
    }
  }

  private synchronized JsonObject create(Map<String, String> form) {
    String id = "req" + (++counter);
    JsonObject request = new JsonObject();
    request.addProperty("id", id);
    for (String key : new String[] {"purpose", "amount", "buyer_name", "email", "phone", "redirect_url"}) {
      request.addProperty(key, form.get(key));
    }
    request.addProperty("send_email", Boolean.parseBoolean(form.get("send_email")));
    request.addProperty("send_sms", Boolean.parseBoolean(form.get("send_sms")));
    request.addProperty("allow_repeated_payments", Boolean.parseBoolean(form.get("allow_repeated_payments")));
    request.addProperty("status", "Pending");
    request.addProperty("longurl", url() + "/checkout/" + id + "/");
    request.addProperty("shorturl", url() + "/checkout/" + id + "/");
    requests.put(id, request);
    return request;
  }

  private synchronized JsonObject request(String id) {
    return requests.get(id);
  }

  /** Records a payment against the request; answers the redirect with its ids, or null. */
  private synchronized String pay(String requestId) throws IOException {
    JsonObject request = requests.get(requestId);
    if (request == null) {
      return null;
    }
    String paymentId = "MOJO" + (++counter);
    JsonObject payment = new JsonObject();
    payment.addProperty("payment_id", paymentId);
    payment.addProperty("quantity", 1);
    payment.addProperty("buyer_name", request.get("buyer_name").getAsString());
    payment.addProperty("buyer_email", request.get("email").getAsString());
    payment.addProperty("buyer_phone", request.get("phone").getAsString());
    payment.addProperty("amount", request.get("amount").getAsString());
    payment.addProperty("unit_price", request.get("amount").getAsString());
    payment.addProperty("currency", "INR");
    payment.addProperty("link_title", request.get("purpose").getAsString());
    payment.addProperty("request_id", requestId);
    payments.put(paymentId, payment);
    String redirect = request.get("redirect_url").getAsString();
    return redirect + (redirect.contains("?") ? "&" : "?") + "payment_id=" + URLEncoder.encode(paymentId, "UTF-8")
        + "&payment_request_id=" + URLEncoder.encode(requestId, "UTF-8");
  }

  /** The request with the payment nested, its status read now; null when either is unknown. */
  private synchronized JsonObject status(String requestId, String paymentId) {
    JsonObject request = requests.get(requestId);
    JsonObject payment = payments.get(paymentId);
    if (request == null || payment == null || !requestId.equals(payment.get("request_id").getAsString())) {
      return null;
    }
    boolean credited = paid.contains(paymentId);
    JsonObject answer = request.deepCopy();
    answer.addProperty("status", credited ? "Completed" : "Pending");
    JsonObject nested = payment.deepCopy();
    nested.remove("request_id");
    nested.addProperty("status", credited ? "Credit" : "Failed");
    answer.add("payment", nested);
    return answer;
  }

  private static JsonObject envelope(JsonObject request) {
    JsonObject answer = new JsonObject();
    answer.addProperty("success", request != null);
    if (request != null) {
      answer.add("payment_request", request);
    }
    return answer;
  }

  private static Map<String, String> form(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    Map<String, String> form = new LinkedHashMap<>();
    for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return form;
  }

  private static void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
    send(ex, code, "application/json", GSON.toJson(body));
  }

  private static void page(HttpExchange ex, String html) throws IOException {
    send(ex, 200, "text/html; charset=utf-8", html);
  }

  private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
