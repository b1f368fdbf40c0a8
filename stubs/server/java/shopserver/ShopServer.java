// Local stand-in for the shop's server (api.php and the files its answers point to), for runs and
// tests on this machine. HTTP on 127.0.0.1 only; every answer is computed by Store from its state.
package shopserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShopServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store store;

    private ShopServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        store = new Store("http://127.0.0.1:" + http.getAddress().getPort());
        http.createContext("/api.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                api(ex);
            }
        });
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                file(ex);
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on this port (0 = any free port). */
    public static ShopServer start(int port) {
        try {
            return new ShopServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the app's shop.api.url setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api.php";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop server: " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---- for tests, in the roles of the SMS gateway, the payment service and the shop's staff ----

    /** The code last sent to this mobile and not yet used, or null. */
    public String lastAuthCode(String mobile) {
        synchronized (store) {
            return store.lastAuthCode(mobile);
        }
    }

    public void setAuthCodeLifetime(long millis) {
        synchronized (store) {
            store.authCodeLifetime = millis;
        }
    }

    /** The user with this mobile ({user_id, mobile, password_encrypt}), created as a first login would. */
    public JsonObject user(String mobile) {
        synchronized (store) {
            return store.userJson(store.userByMobile(mobile, true), true);
        }
    }

    /** The payment service reporting that the order behind this prepay id is paid (as pay.notify). */
    public JsonObject payNotify(String prepayId) {
        synchronized (store) {
            return store.payNotify(prepayId).getAsJsonObject();
        }
    }

    /** Sets an order's status (not_paying, paid, delivery, finished, canceled, after_sale). */
    public void setOrderStatus(String orderSn, String status) {
        synchronized (store) {
            store.setOrderStatus(orderSn, status);
        }
    }

    /** The order as c.order.detail.get answers it, or null. */
    public JsonObject order(String orderSn) {
        synchronized (store) {
            return store.findOrder(orderSn);
        }
    }

    /** The newest order of the user with this mobile, or null. */
    public JsonObject latestOrder(String mobile) {
        synchronized (store) {
            return store.latestOrder(mobile);
        }
    }

    /** Feedback received: {user_id, contact, content, create_time}. */
    public List<JsonObject> feedback() {
        synchronized (store) {
            return new ArrayList<JsonObject>(store.feedback);
        }
    }

    // ---- HTTP ----

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), params);
        if ("POST".equals(ex.getRequestMethod())) {
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        String method = params.get("method");
        JsonObject reply = new JsonObject();
        try {
            JsonElement data = store.call(method == null ? "" : method, params);
            reply.addProperty("is_success", 1);
            reply.add("data", data);
            reply.addProperty("error_code", "");
            reply.addProperty("message", "");
        } catch (Store.Fail f) {
            reply.addProperty("is_success", 0);
            reply.add("data", new JsonObject());
            reply.addProperty("error_code", f.code);
            reply.addProperty("message", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply.addProperty("is_success", 0);
            reply.add("data", new JsonObject());
            reply.addProperty("error_code", "system_error");
            reply.addProperty("message", "系统异常");
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /pics/<file>, /download/<file> from the data beside the catalogue; /pages/<name>.html from the store. */
    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] part = path.split("/");
        byte[] body = null;
        String type = "application/octet-stream";
        if (part.length == 3 && !part[2].startsWith(".")) {
            if (part[1].equals("pages") && part[2].endsWith(".html")) {
                String html;
                synchronized (store) {
                    html = store.page(part[2].substring(0, part[2].length() - 5));
                }
                body = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (part[1].equals("pics") || part[1].equals("download")) {
                InputStream in = ShopServer.class.getResourceAsStream(path);
                body = in == null ? null : readAll(in);
                type = part[1].equals("pics") ? "image/png" : "application/vnd.android.package-archive";
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, type, body);
        }
    }

    private static void parse(String query, Map<String, String> into) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
