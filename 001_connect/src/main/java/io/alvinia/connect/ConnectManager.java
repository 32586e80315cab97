/*
 * Carries all HTTP traffic with the vote API: pairing a server with a one-time code, polling
 * pending votes, acknowledging processed ones and sending heartbeats. Every call is a JSON POST
 * through sendPostRequest, which returns the response body as text, or null on failure. Connection
 * state is simply a non-blank api_token in the plugin config. pair writes that token and the
 * server details into config, after which the other calls send the token both in the body and as a
 * Bearer header. Failures surface as return values or log warnings, not as thrown exceptions.
 */
package io.alvinia.connect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectManager {

    private final AlviNiaConnect plugin;

    public ConnectManager(AlviNiaConnect plugin) {
        this.plugin = plugin;
    }

    public String getApiUrl() {
        String url = plugin.getConfig().getString("api_url", "https://vote-panel.example");
        // A blank configured URL falls back to the default. Exactly one trailing slash is stripped
        // so the endpoint paths can be appended without doubling it; a value ending in two slashes
        // keeps one of them.
        if (url == null || url.trim().isEmpty()) {
            url = "https://vote-panel.example";
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public String getApiToken() {
        return plugin.getConfig().getString("api_token", "");
    }

    /**
     * Only checks that a token is stored, with no network request, so every task tick can call it
     * cheaply.
     */
    public boolean isConnected() {
        String token = getApiToken();
        return token != null && !token.trim().isEmpty();
    }

    /**
     * Kodu ve sunucu bilgilerini doğrulatıp sunucuyu platforma bağlar.
     */
    public boolean pair(String pairingCode, String[] outMsg) {
        // outMsg needs at least one slot: element 0 receives a message on success and on every
        // failure path, including exceptions, and the boolean tells the caller which case applies.
        try {
            String url = getApiUrl() + "/api/v1/connect/pair";
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("pairing_code", pairingCode);
            requestBody.addProperty("plugin_version", plugin.getDescription().getVersion());
            requestBody.addProperty("server_core", plugin.getServer().getName() + " " + plugin.getServer().getVersion());

            // No bearer token is passed, because pairing happens before a token exists.
            String response = sendPostRequest(url, requestBody.toString(), null);
            if (response == null) {
                outMsg[0] = "AlviNia API sunucusuna baglanilamadi. API URL adresini kontrol edin.";
                return false;
            }

            JsonElement el = new JsonParser().parse(response);
            if (!el.isJsonObject()) {
                outMsg[0] = "Gecersiz API yaniti.";
                return false;
            }
            JsonObject json = el.getAsJsonObject();

            // A missing or false ok flag counts as failure, and the API's msg text is shown when
            // the response has one.
            boolean ok = json.has("ok") && json.get("ok").getAsBoolean();
            if (!ok) {
                outMsg[0] = json.has("msg") ? json.get("msg").getAsString() : "Eslesme basarisiz oldu.";
                return false;
            }

            // Başarılı: API Tokenı ve sunucu bilgisini config değerlerine işliyoruz
            String token = json.get("token").getAsString();
            String serverName = json.has("server_name") ? json.get("server_name").getAsString() : "";
            String serverSlug = json.has("server_slug") ? json.get("server_slug").getAsString() : "";
            String voteUrl = json.has("vote_url") ? json.get("vote_url").getAsString() : "";

            // Config is written only after ok is true. A response without a token field throws and
            // is reported through the catch. Absent name or slug are saved as empty strings, and
            // an empty vote_url leaves the existing value in place.
            plugin.getConfig().set("api_token", token);
            plugin.getConfig().set("server_name", serverName);
            plugin.getConfig().set("server_slug", serverSlug);
            if (!voteUrl.isEmpty()) {
                plugin.getConfig().set("vote_url", voteUrl);
            }
            // saveConfig persists the token across restarts; isConnected sees it at once through
            // the in-memory config that set() has already updated.
            plugin.saveConfig();

            outMsg[0] = "Sunucu basariyla baglandi: " + serverName;
            return true;

        } catch (Exception e) {
            outMsg[0] = "Hata: " + e.getMessage();
            return false;
        }
    }

    /**
     * API'den bekleyen oyları çeker.
     */
    public List<VoteData> pollVotes() {
        // Every failure path returns an empty list rather than null: not paired, no response,
        // non-object JSON, ok missing or false, or any parse exception.
        if (!isConnected()) {
            return Collections.emptyList();
        }
        try {
            String url = getApiUrl() + "/api/v1/connect/poll";
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("token", getApiToken());

            String response = sendPostRequest(url, requestBody.toString(), getApiToken());
            if (response == null) {
                return Collections.emptyList();
            }

            JsonElement el = new JsonParser().parse(response);
            if (!el.isJsonObject()) {
                return Collections.emptyList();
            }
            JsonObject json = el.getAsJsonObject();
            if (!json.has("ok") || !json.get("ok").getAsBoolean()) {
                return Collections.emptyList();
            }

            List<VoteData> votesList = new ArrayList<>();
            if (json.has("votes") && json.get("votes").isJsonArray()) {
                for (JsonElement voteEl : json.getAsJsonArray("votes")) {
                    if (!voteEl.isJsonObject()) continue;
                    JsonObject v = voteEl.getAsJsonObject();
                    // id and voter_mc are required; a vote missing either throws into the catch,
                    // so the whole poll returns empty and any votes already parsed in this
                    // response are dropped.
                    int id = v.get("id").getAsInt();
                    String voterMc = v.get("voter_mc").getAsString();
                    String voterIp = v.has("voter_ip") ? v.get("voter_ip").getAsString() : "";
                    String createdAt = v.has("created_at") ? v.get("created_at").getAsString() : "";

                    // reward_name may be absent or JSON null, and both give an empty string; null
                    // entries inside commands are skipped.
                    String rewardName = v.has("reward_name") && !v.get("reward_name").isJsonNull() ? v.get("reward_name").getAsString() : "";
                    List<String> commands = new ArrayList<>();
                    if (v.has("commands") && v.get("commands").isJsonArray()) {
                        for (JsonElement cmdEl : v.getAsJsonArray("commands")) {
                            if (!cmdEl.isJsonNull()) {
                                commands.add(cmdEl.getAsString());
                            }
                        }
                    }
                    votesList.add(new VoteData(id, voterMc, voterIp, createdAt, rewardName, commands));
                }
            }
            return votesList;
        } catch (Exception e) {
            plugin.getLogger().warning("Oy senkronizasyonunda hata: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Belirtilen oy id'lerini işlendi olarak onaylar.
     */
    public void acknowledgeVotes(List<Integer> voteIds) {
        // Does nothing for a null or empty id list or when unpaired; the response is discarded, so
        // callers cannot tell whether the acknowledgement was accepted.
        if (voteIds == null || voteIds.isEmpty() || !isConnected()) {
            return;
        }
        try {
            String url = getApiUrl() + "/api/v1/connect/ack";
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("token", getApiToken());

            JsonArray idsArray = new JsonArray();
            for (Integer id : voteIds) {
                idsArray.add(id);
            }
            requestBody.add("vote_ids", idsArray);

            sendPostRequest(url, requestBody.toString(), getApiToken());
        } catch (Exception e) {
            plugin.getLogger().warning("Oy onayinda hata: " + e.getMessage());
        }
    }

    /**
     * TPS, RAM ve oyuncu bilgilerini API'ye gönderir.
     */
    public void sendHeartbeat(double tps, int ramUsedMb, int ramMaxMb, int onlinePlayers) {
        if (!isConnected()) {
            return;
        }
        try {
            String url = getApiUrl() + "/api/v1/connect/heartbeat";
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("token", getApiToken());
            // TPS is rounded to two decimals: 19.987 becomes 1998.7, rounds to 1999, then divides
            // back to 19.99.
            requestBody.addProperty("tps", Math.round(tps * 100.0) / 100.0);
            requestBody.addProperty("ram_used_mb", ramUsedMb);
            requestBody.addProperty("ram_max_mb", ramMaxMb);
            requestBody.addProperty("online_players", onlinePlayers);
            requestBody.addProperty("plugin_version", plugin.getDescription().getVersion());
            requestBody.addProperty("server_core", plugin.getServer().getName() + " " + plugin.getServer().getBukkitVersion());

            // Both the response and any exception are ignored, so a failed heartbeat leaves no
            // trace.
            sendPostRequest(url, requestBody.toString(), getApiToken());
        } catch (Exception ignored) {
        }
    }

    /**
     * Web istemcisi kullanarak JSON POST isteği gönderir.
     */
    private String sendPostRequest(String urlString, String jsonBody, String bearerToken) {
        // Connect and read timeouts of 5 seconds each bound how long the calling async task can
        // block on one request.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "AlviNiaConnect/1.0.0");

            if (bearerToken != null && !bearerToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }

            // The body is encoded as UTF-8, matching the charset declared in Content-Type.
            byte[] out = jsonBody.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(out, 0, out.length);
            }

            int responseCode = connection.getResponseCode();
            // For non-2xx codes the error stream is read instead, so an error body reaches callers
            // just like a success body and is judged by its ok field.
            InputStream is = (responseCode >= 200 && responseCode < 300) ?
                    connection.getInputStream() : connection.getErrorStream();
            if (is == null) {
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which loses newlines inside the body but leaves
            // JSON parseable.
            while ((line = br.readLine()) != null) {
                responseBuilder.append(line);
            }
            br.close();
            return responseBuilder.toString();
        } catch (Exception e) {
            // Any network or I/O failure becomes null, which callers treat as no response.
            return null;
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early null return and exceptions.
                connection.disconnect();
            }
        }
    }
}
