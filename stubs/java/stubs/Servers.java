// Stand-in for the remote servers that the services call, on 127.0.0.1 only: the bill-payment API
// with its token path (HTTPS 44354, both billing.bank.example and sp.payments.example), bill pay
// (HTTP 9089) and the SMS provider (HTTPS 44331). HTTPS is served with the JVM's key store
// (javax.net.ssl.keyStore, stubs/keystore.p12). Products come from stubs/products.json; tokens and
// payments are kept in memory. Argument: the data file.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class Servers {
    private final JsonObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> payments = new ConcurrentHashMap<>();
    private final AtomicInteger lastPaymentId = new AtomicInteger(1000);

    private Servers(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
        System.out.println("stand-in servers listening on 127.0.0.1:44354 (HTTPS), 9089 (HTTP), 44331 (HTTPS)");
    }

    public static void start(Path dataFile) throws Exception {
        Servers servers = new Servers(JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
        HttpServer api = https(44354);
        api.createContext("/api/auth/token", servers::token);
        api.createContext("/api/billpayment/", servers::billPayment);
        HttpServer billPay = HttpServer.create(new InetSocketAddress("127.0.0.1", 9089), 0);
        billPay.createContext("/infinityBill/api/v1.0.0/order/payments/bill/pay", servers::pay);
        HttpServer sms = https(44331);
        sms.createContext("/api/v1/message", servers::sms);
        for (HttpServer server : new HttpServer[] {api, billPay, sms}) {
            server.start();
        }
    }

    private static HttpServer https(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        return server;
    }

    /** Sign-in stand-in: any well-formed client id and secret get a new token. */
    private void token(HttpExchange exchange) throws IOException {
        JsonObject credentials = readObject(exchange);
        if (credentials == null || !isText(credentials, "clientId") || !isText(credentials, "clientSecret")) {
            error(exchange, 400, "clientId and clientSecret are needed");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        json(exchange, 200, reply);
    }

    private void billPayment(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            error(exchange, 401, "A valid bearer token is needed");
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring("/api/billpayment/".length()).split("/");
        String key = path[path.length - 1];
        boolean products = path[0].equals("products");
        if (products && path.length == 3 && path[1].equals("product-picture")) {
            if (product("id", key) == null) {
                error(exchange, 404, "Unknown product");
                return;
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            send(exchange, 200, "image/jpeg", jpeg.toByteArray());
        } else if (products && path.length == 2) {
            found(exchange, product("code", key), "Unknown product");
        } else if (products && path.length == 3 && (key.equals("regions") || key.equals("articles"))) {
            JsonElement list = data.getAsJsonObject(key).get(path[1]);
            found(exchange, product("code", path[1]) == null ? null : list == null ? new JsonArray() : list, "Unknown product");
        } else if (path[0].equals("payments") && path.length == 2) {
            found(exchange, payments.get(key), "Unknown payment");
        } else if (path[0].equals("payments") && path.length == 3 && path[1].equals("status")) {
            JsonObject payment = payments.values().stream()
                    .filter(p -> p.get("paymentRefId").getAsString().equals(key)).findFirst().orElse(null);
            found(exchange, payment == null ? null : pick(payment, "paymentRefId", "status"), "Unknown payment");
        } else {
            error(exchange, 404, "Unknown path");
        }
    }

    /** Bill pay: records a valid order as a payment and answers its ids. */
    private void pay(HttpExchange exchange) throws IOException {
        JsonObject order = readObject(exchange);
        JsonObject body = order != null && order.get("body") instanceof JsonObject ? order.getAsJsonObject("body") : null;
        if (body == null || !isText(body, "product") || product("code", body.get("product").getAsString()) == null) {
            error(exchange, 400, "Unknown product");
        } else if (!isText(body, "debitAmount") || !body.get("debitAmount").getAsString().matches("\\d+(\\.\\d+)?")
                || new BigDecimal(body.get("debitAmount").getAsString()).signum() <= 0) {
            error(exchange, 400, "debitAmount must be a positive number");
        } else if (body.get("fields") == null || !body.get("fields").isJsonArray()) {
            error(exchange, 400, "fields must be an array");
        } else {
            JsonObject payment = body.deepCopy();
            payment.addProperty("paymentId", String.valueOf(lastPaymentId.incrementAndGet()));
            payment.addProperty("paymentRefId", UUID.randomUUID().toString());
            payment.addProperty("status", "PAID");
            payments.put(payment.get("paymentId").getAsString(), payment);
            json(exchange, 200, pick(payment, "paymentId", "paymentRefId", "status"));
        }
    }

    /** SMS provider: a key, a number and a text are needed; answers a new message id. */
    private void sms(HttpExchange exchange) throws IOException {
        JsonObject message = readObject(exchange);
        String apiKey = exchange.getRequestHeaders().getFirst("X-API-KEY");
        if (apiKey == null || apiKey.isBlank()) {
            error(exchange, 401, "X-API-KEY is needed");
        } else if (message == null || !isText(message, "to") || !isText(message, "text")) {
            error(exchange, 400, "to and text are needed");
        } else {
            JsonObject reply = pick(message, "to", "refId");
            reply.addProperty("messageId", UUID.randomUUID().toString());
            json(exchange, 200, reply);
        }
    }

    private JsonObject product(String key, String value) {
        for (JsonElement product : data.getAsJsonArray("products")) {
            if (product.getAsJsonObject().get(key).getAsString().equals(value)) {
                return product.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject pick(JsonObject from, String... names) {
        JsonObject picked = new JsonObject();
        for (String name : names) {
            picked.add(name, from.get(name));
        }
        return picked;
    }

    private static boolean isText(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() && !value.getAsString().isBlank();
    }

    private static JsonObject readObject(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement parsed = JsonParser.parseString(body);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void found(HttpExchange exchange, JsonElement body, String notFound) throws IOException {
        if (body == null) {
            error(exchange, 404, notFound);
        } else {
            json(exchange, 200, body);
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        json(exchange, status, body);
    }

    private static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
