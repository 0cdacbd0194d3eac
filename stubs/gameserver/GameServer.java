// Stand-in for the game's server (prod login/rest and track/tracking/rest), run on this machine
// with the JDK's HTTP server. The app reaches it through the system property in.mellavo.server.
// It answers every request {"s":true,"c":..,"a":..,"d":{},"ts":"<its clock in epoch seconds>"},
// echoing the request's controller and action, and prints and keeps each request it receives.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class GameServer {
    private final HttpServer server;
    // each request as "<path> <data>", oldest first
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private GameServer(HttpServer server) {
        this.server = server;
    }

    public static GameServer start() throws IOException {
        GameServer gameServer = new GameServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        gameServer.server.createContext("/", gameServer::answer);
        gameServer.server.start();
        return gameServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String data = "{}";
        for (String pair : body.split("&")) {
            if (pair.startsWith("data=")) {
                data = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        String request = exchange.getRequestURI().getPath() + " " + data;
        System.out.println("server got: " + request);
        requests.add(request);
        byte[] answer;
        try {
            JSONObject in = new JSONObject(data);
            JSONObject out = new JSONObject();
            out.put("s", true);
            out.put("c", in.optString("c"));
            out.put("a", in.optString("a"));
            out.put("d", new JSONObject());
            out.put("ts", "" + System.currentTimeMillis() / 1000);
            answer = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
        } catch (Exception e) {
            answer = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, answer.length);
        }
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }
}
