/*
 * A plain stand-in for the game's online score server, which can't be had. It keeps the submitted
 * entries in memory and answers the POST bodies that DialogScreen sends:
 *   "N"                  -> the top N entries, highest first, as "name@score@name@score";
 *   "name@score@phone"   -> keeps the entry and answers its 1-based place among all entries.
 * Start: java stubs/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    private final List<String> names = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ScoreServer scores = new ScoreServer();
        server.createContext("/", scores::handle);
        server.start();
        System.out.println("score server on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).trim();
        String reply;
        int status = 200;
        try {
            reply = answer(body);
        } catch (RuntimeException e) {
            reply = "bad request";
            status = 400;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized String answer(String body) {
        String[] parts = body.split("@", -1);
        if (parts.length == 1) {
            int count = Math.min(Integer.parseInt(parts[0]), scores.size());
            StringBuilder top = new StringBuilder();
            for (int i = 0; i < count; i++) {
                top.append(i == 0 ? "" : "@").append(names.get(i)).append('@').append(scores.get(i));
            }
            return top.toString();
        }
        if (parts.length != 3) {
            throw new IllegalArgumentException(body);
        }
        int score = Integer.parseInt(parts[1]);
        int place = 0;
        while (place < scores.size() && scores.get(place) >= score) {
            place++;
        }
        names.add(place, parts[0]);
        scores.add(place, score);
        return Integer.toString(place + 1);
    }
}
