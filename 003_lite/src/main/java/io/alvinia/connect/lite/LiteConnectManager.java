/*
 * Talks to the vote backend through JSON POST requests. Pairing trades a code for a token, which
 * is saved into config.yml. Once a non-blank token exists, polling fetches pending votes, hands
 * each one to the reward manager and acknowledges their ids, while the heartbeat reports memory,
 * player count and version. Every request goes through sendPost, which returns the response body
 * or null, so callers treat null as unreachable and swallow parse errors. Polling and heartbeat
 * run on async timer threads; pairing runs on its own async task.
 */
package io.alvinia.connect.lite;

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
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class LiteConnectManager {

    private final AlviNiaLite plugin;

    public LiteConnectManager(AlviNiaLite plugin) {
        this.plugin = plugin;
    }

    public String getApiUrl() {
        // Drops a single trailing slash so the endpoint paths can be appended: "host/" becomes
        // "host", but "host//" only becomes "host/".
        String url = plugin.getConfig().getString("api_url", "https://alvinia.io");
        if (url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    public String getApiToken() {
        return plugin.getConfig().getString("api_token", "");
    }

    /**
     * Pairing status is just a non-blank api_token. This method does not contact the backend, so
     * status can show connected for a token the backend would reject.
     */
    public boolean isConnected() {
        String token = getApiToken();
        return token != null && !token.trim().isEmpty();
    }

    // 1. Oyları Sorgula (Asenkron Poll)
    public void pollVotes() {
        if (!isConnected()) return;

        // Bir oyun verisi döngünün ortasında hata verse de önceki oylar ve o oy onaylanır (tekrar ödül
        // verilmez); sonrakiler bir sonraki çekimde yeniden gelir.
        List<Integer> voteIdsToAck = new ArrayList<Integer>();
        try {
            String urlStr = getApiUrl() + "/api/v1/connect/poll";
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("token", getApiToken());

            String responseStr = sendPost(urlStr, requestBody.toString(), getApiToken());
            // Null means no connection or no readable body. Non-2xx bodies are returned too, and
            // the ok flag below filters them out.
            if (responseStr == null) return;

            JsonObject response = new JsonParser().parse(responseStr).getAsJsonObject();
            if (!response.has("ok") || !response.get("ok").getAsBoolean()) return;

            JsonArray votesArray = response.getAsJsonArray("votes");
            // A missing, empty or non-array vote list ends here, before anything has been
            // collected for acknowledgement.
            if (votesArray == null || votesArray.size() == 0) return;

            for (JsonElement element : votesArray) {
                JsonObject voteObj = element.getAsJsonObject();
                int id = voteObj.get("id").getAsInt();
                // Worked case: for ids 5, 6 and 7 where entry 6 lacks voter_mc, the list holds 5
                // and 6 when the exception leaves the loop.
                voteIdsToAck.add(id);
                String voterMc = voteObj.get("voter_mc").getAsString();
                // A missing timestamp falls back to the local clock in milliseconds; null entries
                // inside commands are skipped.
                long timestamp = voteObj.has("timestamp") ? voteObj.get("timestamp").getAsLong() : System.currentTimeMillis();

                List<String> commands = new ArrayList<String>();
                if (voteObj.has("commands") && voteObj.get("commands").isJsonArray()) {
                    JsonArray cmdArr = voteObj.getAsJsonArray("commands");
                    for (JsonElement cmdEl : cmdArr) {
                        if (!cmdEl.isJsonNull()) {
                            commands.add(cmdEl.getAsString());
                        }
                    }
                }

                LiteVoteData data = new LiteVoteData(id, voterMc, timestamp, commands);
                // deliverVote only schedules the reward on the main thread, so the acknowledgement
                // in finally is sent before the rewards actually run.
                plugin.getRewardManager().deliverVote(data);
            }

        } catch (Exception e) {
            // Sessiz hata
        } finally {
            // Teslim edilen oyları onayla
            acknowledgeVotes(voteIdsToAck);
        }
    }

    // 2. Oyları Onayla
    public void acknowledgeVotes(List<Integer> voteIds) {
        // Returns early when nothing was collected, which covers every early return in pollVotes.
        // The reply to the ack is not checked, and nothing retries a failed ack.
        if (voteIds.isEmpty() || !isConnected()) return;

        try {
            String urlStr = getApiUrl() + "/api/v1/connect/ack";
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("token", getApiToken());
            
            JsonArray idsArr = new JsonArray();
            for (Integer id : voteIds) {
                idsArr.add(id);
            }
            requestBody.add("vote_ids", idsArr);

            sendPost(urlStr, requestBody.toString(), getApiToken());
        } catch (Exception ignored) {
        }
    }

    // 3. Heartbeat Pulse (Sunucu sağlık bilgisi gönderimi)
    public void sendHeartbeat() {
        if (!isConnected()) return;

        try {
            String urlStr = getApiUrl() + "/api/v1/connect/heartbeat";
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("token", getApiToken());

            // TPS sabit 20.0 olarak gönderilir
            requestBody.addProperty("tps", 20.0);
            Runtime rt = Runtime.getRuntime();
            // Used heap is total minus free memory, divided twice by 1024 and truncated to whole
            // MiB; for example 536,870,912 bytes gives 512.
            requestBody.addProperty("ram_used_mb", (int)((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024));
            requestBody.addProperty("ram_max_mb", (int)(rt.maxMemory() / 1024 / 1024));
            requestBody.addProperty("online_players", Bukkit.getOnlinePlayers().size());
            requestBody.addProperty("plugin_version", plugin.getDescription().getVersion());
            requestBody.addProperty("server_core", Bukkit.getName() + " " + Bukkit.getBukkitVersion());

            sendPost(urlStr, requestBody.toString(), getApiToken());
        } catch (Exception ignored) {
        }
    }

    // 4. Eşleştirme Token Alımı
    public void pairServer(final String pairingCode, final CommandSender sender) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    String urlStr = getApiUrl() + "/api/v1/connect/pair";
                    JsonObject requestBody = new JsonObject();
                    requestBody.addProperty("pairing_code", pairingCode);
                    requestBody.addProperty("plugin_version", plugin.getDescription().getVersion());
                    requestBody.addProperty("server_core", Bukkit.getName() + " " + Bukkit.getVersion());

                    // Sent without a bearer token because none exists yet; the request relies only
                    // on the pairing code in the body.
                    String responseStr = sendPost(urlStr, requestBody.toString(), null);
                    if (responseStr == null) {
                        sender.sendMessage(ChatColor.RED + "[AlviNia Lite] Sunucuya bağlanılamadı. API adresi kontrol ediniz.");
                        return;
                    }

                    JsonObject response = new JsonParser().parse(responseStr).getAsJsonObject();
                    if (response.has("ok") && response.get("ok").getAsBoolean()) {
                        // A success reply without a token throws here and is reported by the catch
                        // below. The new token and server name overwrite any earlier pairing.
                        String token = response.get("token").getAsString();
                        String serverName = response.has("server_name") ? response.get("server_name").getAsString() : "";

                        // Config'e token kaydet
                        plugin.getConfig().set("api_token", token);
                        plugin.getConfig().set("server_name", serverName);
                        // saveConfig writes the whole in-memory config to config.yml, so hand
                        // edits made to the file since it was last loaded are replaced.
                        plugin.saveConfig();

                        sender.sendMessage(ChatColor.GREEN + "[AlviNia Lite] ✔ Başarıyla bağlandı! Sunucu: " + ChatColor.AQUA + serverName);
                    } else {
                        String msg = response.has("msg") ? response.get("msg").getAsString() : "Bilinmeyen hata";
                        sender.sendMessage(ChatColor.RED + "[AlviNia Lite] ✖ Eşleştirme başarısız: " + msg);
                    }
                } catch (Exception e) {
                    sender.sendMessage(ChatColor.RED + "[AlviNia Lite] ✖ İstek hatası: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the body of any response, success or error, with its lines joined and no line
     * breaks. It returns null when connecting fails, when the 5-second connect or read timeout is
     * hit, or when there is no stream to read.
     */
    private String sendPost(String urlStr, String bodyJson, String bearerToken) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000); // Timeout 5sn
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "AlviNiaConnectLite/" + plugin.getDescription().getVersion());
            
            // A null or empty token sends no Authorization header. Polling, ack and heartbeat also
            // carry the token in the JSON body.
            if (bearerToken != null && !bearerToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }

            // Gönderi yaz
            byte[] finalData = bodyJson.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(finalData);
            }

            int responseCode = conn.getResponseCode();
            InputStream is;
            // getInputStream throws for error status codes, so 4xx and 5xx bodies are read from
            // the error stream instead.
            if (responseCode >= 200 && responseCode < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            if (is == null) return null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder responseBody = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                responseBody.append(line);
            }
            reader.close();

            return responseBody.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
