// Stand-in for the vote panel web API (not the real panel): java -jar panel-standin.jar <port>, bound to
// 127.0.0.1. It answers POST /api/v1/connect/pair, poll, ack and heartbeat, and reads console lines:
// "code <CODE> <server name>", "vote <player> [reward name] [| <command>]..." and "stop"; a voter
// name with blanks is given in quotes.
package standin.panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Panel {

    /** vote, the voter (in quotes when the name holds blanks), then the reward name if any. */
    private static final Pattern VOTE_LINE = Pattern.compile("vote (\"[^\"]+\"|\\S+)(?: (.+))?");

    private final HttpServer http;
    /** Pairing codes not used yet, with the server name each gives. */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    /** Paired servers by token. */
    private final Map<String, Paired> servers = new ConcurrentHashMap<String, Paired>();
    private int lastVoteId;

    private static final class Paired {
        final String name;
        final List<JsonObject> votes = new ArrayList<JsonObject>();

        Paired(String name) {
            this.name = name;
        }
    }

    /** Starts the panel on 127.0.0.1; port 0 takes a free one. */
    public Panel(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v1/connect/", this::answer);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** One console line: a pairing code or a vote for every paired server. */
    public synchronized void line(String line) {
        String[] parts = line.trim().split(" \\| ");
        String[] words = parts[0].split(" ", 3);
        Matcher voteLine = VOTE_LINE.matcher(parts[0]);
        if (words[0].equals("code") && words.length == 3) {
            codes.put(words[1].toUpperCase(), words[2]);
            System.out.println("code " + words[1] + " pairs " + words[2]);
        } else if (voteLine.matches()) {
            String voter = voteLine.group(1).replace("\"", "");
            JsonObject vote = new JsonObject();
            vote.addProperty("id", ++lastVoteId);
            vote.addProperty("voter_mc", voter);
            vote.addProperty("voter_ip", "");
            vote.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            vote.addProperty("reward_name", voteLine.group(2));
            JsonArray commands = new JsonArray();
            for (int i = 1; i < parts.length; i++) {
                commands.add(parts[i].trim());
            }
            vote.add("commands", commands);
            for (Paired server : servers.values()) {
                server.votes.add(vote);
            }
            System.out.println("vote #" + lastVoteId + " for " + voter + " queued for " + servers.size() + " server(s)");
        } else {
            System.out.println("unknown line; use: code <CODE> <server name> | vote <player or \"name\"> [reward name] [| <command>]... | stop");
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            String action = exchange.getRequestURI().getPath().substring("/api/v1/connect/".length());
            JsonObject body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                if (action.equals("pair")) {
                    pair(body, reply);
                } else {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    Paired server = servers.get(body.has("token") ? body.get("token").getAsString() : "");
                    if (server == null || auth == null || !auth.equals("Bearer " + body.get("token").getAsString())) {
                        refuse(reply, action + " refused: unknown token", "Gecersiz token.");
                    } else {
                        serve(action, server, body, reply);
                    }
                }
            }
        } catch (RuntimeException e) {
            refuse(reply, "bad request: " + e, "Gecersiz istek.");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.get("ok").getAsBoolean() ? 200 : 403, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void refuse(JsonObject reply, String printed, String msg) {
        System.out.println(printed);
        reply.addProperty("ok", false);
        reply.addProperty("msg", msg);
    }

    /** A code is good once: it gives a new token, the server's name, slug and vote link. */
    private void pair(JsonObject body, JsonObject reply) {
        String code = body.get("pairing_code").getAsString();
        String name = codes.remove(code.toUpperCase());
        if (name == null) {
            refuse(reply, "pair " + code + " refused: unknown or used code", "Gecersiz veya kullanilmis eslestirme kodu.");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String slug = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        servers.put(token, new Paired(name));
        reply.addProperty("ok", true);
        reply.addProperty("token", token);
        reply.addProperty("server_name", name);
        reply.addProperty("server_slug", slug);
        reply.addProperty("vote_url", "http://127.0.0.1:" + getPort() + "/vote/" + slug);
        System.out.println("pair " + code + ": " + name + " (" + body.get("plugin_version").getAsString() + ", " + body.get("server_core").getAsString() + ")");
    }

    private static void serve(String action, Paired server, JsonObject body, JsonObject reply) {
        reply.addProperty("ok", true);
        if (action.equals("poll")) {
            JsonArray votes = new JsonArray();
            for (JsonObject vote : server.votes) {
                votes.add(vote);
            }
            reply.add("votes", votes);
            System.out.println("poll " + server.name + ": " + votes.size() + " vote(s)");
        } else if (action.equals("ack")) {
            List<Integer> ids = new ArrayList<Integer>();
            for (JsonElement id : body.getAsJsonArray("vote_ids")) {
                ids.add(id.getAsInt());
            }
            server.votes.removeIf(vote -> ids.contains(vote.get("id").getAsInt()));
            System.out.println("ack " + server.name + ": " + ids);
        } else if (action.equals("heartbeat")) {
            System.out.println("heartbeat " + server.name + ": tps " + body.get("tps") + ", ram " + body.get("ram_used_mb")
                    + "/" + body.get("ram_max_mb") + " MB, online " + body.get("online_players")
                    + ", plugin " + body.get("plugin_version").getAsString() + ", core " + body.get("server_core").getAsString());
        } else {
            reply.addProperty("ok", false);
            reply.addProperty("msg", "Bilinmeyen istek: " + action);
        }
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        Panel panel = new Panel(Integer.parseInt(args[0]));
        System.out.println("Panel stand-in on http://127.0.0.1:" + panel.getPort() + " (api_url); type code, vote or stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.trim().isEmpty()) {
                panel.line(line);
            }
        }
        panel.stop();
    }
}
