package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** For tests: a panel API whose poll answers a fixed batch of votes, less those acknowledged. */
public final class BatchPanel {

    public final Set<Integer> acked = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /** Each vote as JSON, e.g. {id: 12, voter_mc: null}. */
    public BatchPanel(String... votes) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JsonObject body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (body.has("vote_ids")) {
                body.getAsJsonArray("vote_ids").forEach(id -> acked.add(id.getAsInt()));
            }
            JsonArray pending = new JsonArray();
            for (String vote : votes) {
                JsonObject v = new JsonParser().parse(vote).getAsJsonObject();
                if (!acked.contains(v.get("id").getAsInt())) {
                    pending.add(v);
                }
            }
            byte[] answer = ("{\"ok\": true, \"votes\": " + pending + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
