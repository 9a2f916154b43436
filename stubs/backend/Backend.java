// Stand-in for the app's backend (store, purchases, payments, donations, volunteers, reading sessions), which can't
// be had here: a small HTTP server on 127.0.0.1 that keeps a catalogue and records what it is sent.
// Start it alone with: java stubs/backend/Backend.java PORT (tests start it in-process with new Backend(0)).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    // id, title, category, language
    static final String[][] CATALOGUE = {
            {"1", "Morning Light", "devotional", "en"},
            {"2", "Daily Bread", "devotional", "en"},
            {"3", "Letters of Hope", "others", "en"},
            {"4", "Luz de la mañana", "devotional", "es"},
            {"5", "Cartas de esperanza", "others", "es"},
    };
    private static final Pattern AMOUNT = Pattern.compile("\"amount\"\\s*:\\s*\"?(\\d{1,9})\"?\\s*[,}]");

    public final Map<String, List<String>> purchases = new ConcurrentHashMap<>(); // email -> book ids
    public final Map<String, Long> payments = new ConcurrentHashMap<>(); // client secret -> amount in cents
    public final List<Map<String, String>> donations = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> volunteers = new CopyOnWriteArrayList<>();
    public final List<String> sessions = new CopyOnWriteArrayList<>(); // book ids
    private final HttpServer server;

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Backend stand-in at " + new Backend(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        System.out.println(exchange.getRequestMethod() + " " + uri);
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null)
            // Some of the app's text comes unescaped (a donor's name): the server reads its bytes as Latin-1, and they are UTF-8.
            for (String pair : new String(uri.getRawQuery().getBytes(ISO_8859_1), UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
            }
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        int status = 200;
        String body;
        if (path.startsWith("/covers/")) {
            cover(exchange, path.substring(8).replace(".png", ""));
            return;
        } else if (path.endsWith("/volunteer")) {
            body = "{\"success\":" + (record(volunteers, query, "name", "email", "zone", "lang") ? 1 : 0) + "}";
        } else if (path.endsWith("/create.php")) {
            Matcher amount = AMOUNT.matcher(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            if (amount.find() && Long.parseLong(amount.group(1)) > 0) {
                String secret = "pi_" + (payments.size() + 1) + "_secret_" + UUID.randomUUID();
                payments.put(secret, Long.parseLong(amount.group(1)));
                body = "{\"publishableKey\":\"pk_test_stand_in\",\"clientSecret\":\"" + secret + "\"}";
            } else {
                status = 400;
                body = "{\"error\":\"the amount is not a positive whole number of cents\"}";
            }
        } else if (path.endsWith("/index.php") && query.containsKey("donation")) {
            boolean recorded = record(donations, query, "amount");
            status = recorded ? 200 : 400;
            body = "{\"success\":" + (recorded ? 1 : 0) + "}";
        } else if (query.containsKey("store")) {
            List<String> devotional = new ArrayList<>(), others = new ArrayList<>();
            for (String[] book : CATALOGUE)
                if (book[3].equals(query.get("lang")))
                    (book[2].equals("devotional") ? devotional : others).add("{\"id\":\"" + book[0]
                            + "\",\"book_title\":\"" + book[1] + "\",\"book_cover_img\":\"" + host + "covers/" + book[0] + ".png\"}");
            body = "{\"books\":{\"devotional\":[" + String.join(",", devotional) + "],\"others\":["
                    + String.join(",", others) + "]}}";
        } else if (query.containsKey("purchase") && query.containsKey("add")) {
            String email = query.getOrDefault("email", "");
            boolean known = find(query.get("bookid")) != null && !email.isEmpty() && !email.equals("null");
            if (known)
                purchases.computeIfAbsent(email, e -> new CopyOnWriteArrayList<>()).add(query.get("bookid"));
            body = "{\"status\":" + (known ? 1 : 0) + "}";
        } else if (query.containsKey("purchase") && query.containsKey("fetch")) {
            List<String> bought = new ArrayList<>();
            for (String id : purchases.getOrDefault(query.get("email"), List.of()))
                bought.add("{\"book_id\":\"" + id + "\",\"bk_name\":\"" + find(id)[1] + "\",\"book_cover\":\""
                        + host + "covers/" + id + ".png\"}");
            body = "{\"response\":[" + String.join(",", bought) + "]}";
        } else if (query.containsKey("session") && find(query.get("bookid")) != null) {
            sessions.add(query.get("bookid"));
            body = "{\"success\":1}";
        } else {
            status = 404;
            body = "{\"error\":\"unknown request\"}";
        }
        send(exchange, status, "application/json", body.getBytes(UTF_8));
    }

    // Records the request when each of the given fields is filled.
    private static boolean record(List<Map<String, String>> list, Map<String, String> query, String... required) {
        for (String field : required)
            if (query.getOrDefault(field, "").isEmpty())
                return false;
        return list.add(query);
    }

    private static String[] find(String id) {
        for (String[] book : CATALOGUE)
            if (book[0].equals(id))
                return book;
        return null;
    }

    // A plain cover for a catalogue book: a solid colour of its own.
    private static void cover(HttpExchange exchange, String id) throws IOException {
        if (find(id) == null) {
            send(exchange, 404, "text/plain", "no such book".getBytes(UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor(Integer.parseInt(id) * 0.15f, 0.5f, 0.7f));
        graphics.fillRect(0, 0, 60, 80);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
