// Stand-in for the game's payment server (generateUrl and verifyUrl): a small HTTP server on
// 127.0.0.1 and a free port. Generate makes a new invoice for the posted product and user; verify
// answers "success" once for an invoice it made whose product is the posted purchase's.
package com.velverel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PaymentServer {
    private final HttpServer server;
    private final Map<String, String> invoiceProducts = new ConcurrentHashMap<>();
    private final AtomicInteger invoices = new AtomicInteger();

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/generate", exchange -> {
            Map<String, String> form = readForm(exchange);
            String invoice = "INV" + invoices.incrementAndGet() + "-" + form.get("uid");
            invoiceProducts.put(invoice, String.valueOf(form.get("product")));
            reply(exchange, "{\"invoice\":" + JSONObject.quote(invoice) + "}");
        });
        server.createContext("/verify", exchange -> {
            Map<String, String> form = readForm(exchange);
            String product;
            try {
                product = new JSONObject(form.get("response")).getString("productId");
            } catch (Exception e) {
                product = null;
            }
            String invoice = form.get("invoice");
            boolean made = invoice != null && product != null && invoiceProducts.remove(invoice, product);
            reply(exchange, made ? "success" : "fail");
        });
        server.start();
    }

    public String getGenerateUrl() {
        return url("/generate");
    }

    public String getVerifyUrl() {
        return url("/verify");
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
