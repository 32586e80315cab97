/*
 * Links the proxy to a remote web API, turns the votes it reports into network-wide announcements,
 * console commands and backend messages, and reports basic proxy health. onEnable loads the YAML
 * config first and then schedules two repeating tasks, pollVotes and sendHeartbeat, which read
 * config on every run and do nothing until a non-blank api_token exists. The admin pairing command
 * obtains that token and writes it into the shared config, so polling starts working without a
 * restart. Each polled vote flows through processProxyVote and then dispatchToSubServers, and its
 * id is acknowledged back to the API afterwards. Every HTTP call goes through sendPost, which
 * returns null on any failure.
 */
package io.alvinia.connect.bungee;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Registers itself as its own listener, so the plugin instance is both the command owner and the
 * event target.
 */
public class AlviNiaBungee extends Plugin implements Listener {

    /**
     * In-memory YAML tree shared by the scheduled tasks and the commands; pairing mutates it and
     * saveConfig writes it back to configFile.
     */
    private Configuration config;
    private File configFile;

    @Override
    public void onEnable() {
        // Must run before anything else here, because the poll interval below and every scheduled
        // task read config.
        loadConfig();
        getProxy().getPluginManager().registerListener(this, this);

        // Alt sunuculara oy verisi göndermek için kullanılan kanalları kaydet
        getProxy().registerChannel("alvinia:vote");
        // Both channels are registered because every backend send in dispatchToSubServers writes
        // the same payload to each of them.
        getProxy().registerChannel("BungeeCord");

        // Komutları kaydet
        getProxy().getPluginManager().registerCommand(this, new BungeeAdminCommand());
        getProxy().getPluginManager().registerCommand(this, new BungeeVoteCommand());

        // Oy kontrolü zamanlayıcısı
        int pollInterval = config.getInt("poll_interval_seconds", 3);
        // Clamps the interval to at least 2 seconds: a configured 1, 0 or negative value becomes
        // 2, and a missing key gives 3.
        if (pollInterval < 2) pollInterval = 2;

        // First poll after 3 seconds, then every pollInterval seconds; one run can block for up to
        // about 10 seconds inside sendPost because of its connect and read timeouts.
        getProxy().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                pollVotes();
            }
        }, 3, pollInterval, TimeUnit.SECONDS);

        // Heartbeat
        getProxy().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 10, 30, TimeUnit.SECONDS);

        getLogger().info("AlviNiaConnect BungeeCord Edition v" + getDescription().getVersion() + " aktif edildi!");
    }

    /**
     * Copies the bundled default config.yml only when no file exists, so a user's edited file is
     * never overwritten; a failed load is logged and leaves config unchanged.
     */
    private void loadConfig() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                if (in != null) {
                    Files.copy(in, configFile.toPath());
                }
            } catch (IOException e) {
                getLogger().warning("config.yml olusturulamadi: " + e.getMessage());
            }
        }
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            getLogger().warning("config.yml yuklenemedi: " + e.getMessage());
        }
    }

    /**
     * Persists the current in-memory config, including any token stored by pairing; errors are
     * only logged.
     */
    public void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
        } catch (IOException e) {
            getLogger().warning("config.yml kaydedilemedi: " + e.getMessage());
        }
    }

    private String getApiUrl() {
        String url = config.getString("api_url", "https://alvinia.example");
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    private String getApiToken() {
        return config.getString("api_token", "");
    }

    /**
     * A token made only of spaces counts as not connected; this check gates polling,
     * acknowledgement and heartbeats.
     */
    private boolean isConnected() {
        String token = getApiToken();
        return token != null && !token.trim().isEmpty();
    }

    // ── Oy çekme ──
    private void pollVotes() {
        if (!isConnected()) return;
        // Bir oyun verisi döngünün ortasında hata verse de önceki oylar ve o oy onaylanır (tekrar ödül
        // verilmez); sonrakiler bir sonraki çekimde yeniden gelir.
        List<Integer> voteIds = new ArrayList<>();
        // The token goes both in the JSON body and, via sendPost, in the Authorization header.
        try {
            String url = getApiUrl() + "/api/v1/connect/poll";
            JsonObject body = new JsonObject();
            body.addProperty("token", getApiToken());

            String responseJson = sendPost(url, body.toString(), getApiToken());
            // A null response (network error or no readable stream) ends the poll quietly; the
            // finally block still calls acknowledge, which ignores the empty id list.
            if (responseJson == null) return;

            JsonObject resObj = new JsonParser().parse(responseJson).getAsJsonObject();
            // A response without "ok" or with "ok": false processes nothing.
            if (!resObj.has("ok") || !resObj.get("ok").getAsBoolean()) return;

            JsonArray votes = resObj.getAsJsonArray("votes");
            if (votes == null || votes.size() == 0) return;

            for (JsonElement el : votes) {
                JsonObject v = el.getAsJsonObject();
                // If "id" itself is missing, getAsInt throws before the id is recorded, so that
                // vote is not acknowledged and the rest of the array is skipped.
                int id = v.get("id").getAsInt();
                voteIds.add(id);
                String player = v.get("voter_mc").getAsString();
                // A missing or JSON-null reward_name becomes "", which later selects the plain
                // broadcast instead of the reward one.
                String reward = (v.has("reward_name") && !v.get("reward_name").isJsonNull())
                        ? v.get("reward_name").getAsString()
                        : "";
                List<String> commands = new ArrayList<>();
                if (v.has("commands") && v.get("commands").isJsonArray()) {
                    JsonArray commandsArray = v.getAsJsonArray("commands");
                    for (JsonElement commandElement : commandsArray) {
                        // JSON null entries in the commands array are dropped rather than turned
                        // into empty commands.
                        if (!commandElement.isJsonNull()) {
                            commands.add(commandElement.getAsString());
                        }
                    }
                }

                // A rejected name is skipped, but its id was already added above, so the vote is
                // still acknowledged and will not be retried.
                if (isValidPlayerName(player)) {
                    processProxyVote(player, reward, commands);
                } else {
                    getLogger().warning("[AlviNia] Gecersiz oyuncu adi iceren oy atlandi (id: " + id + ")");
                }
            }
        } catch (Exception ignored) {
        } finally {
            acknowledge(voteIds);
        }
    }

    /**
     * Rejects null, empty, and any name containing whitespace or control characters; "Steve"
     * passes, "Ste ve" fails. This matters because the name is pasted into console command
     * strings, where a space would split arguments. Length and character set are not checked.
     */
    private static boolean isValidPlayerName(String name) {
        if (name == null || name.isEmpty()) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) return false;
        }
        return true;
    }

    private void processProxyVote(String player, String reward, List<String> commands) {
        // 1. Ağ genelinde duyur
        String msg;
        // A blank or whitespace-only reward picks the plain message; in both cases {reward} is
        // still replaced, with "" when there is no reward.
        if (reward != null && !reward.trim().isEmpty()) {
            msg = config.getString("broadcast_message_reward", "&6[AlviNia] &e{player} &7web sitesinden oy vererek &6{reward} &7kazandi! Sen de &a/oy &7yaz!");
        } else {
            msg = config.getString("broadcast_message", "&6[AlviNia] &e{player} &7sunucumuza oy verdi! Sen de &a/oy &7yazarak oy kullanabilirsin.");
        }

        // Setting the message to an empty string in config turns the broadcast off; '&' colour
        // codes are converted before sending.
        if (msg != null && !msg.isEmpty()) {
            String formatted = msg.replace("{player}", player)
                                  .replace("{reward}", reward != null ? reward : "");
            getProxy().broadcast(new TextComponent(ChatColor.translateAlternateColorCodes('&', formatted)));
        }

        // 2. Eğer oylayan kişi şu an ağ proxy'mizdeyse (online ise) ona özel bilgilendirme ve teşekkür gönder
        ProxiedPlayer proxiedPlayer = getProxy().getPlayer(player);
        // The lookup is by exact name on this proxy only, so a voter who is offline gets no
        // personal message but still triggers the broadcast and commands.
        if (proxiedPlayer != null && proxiedPlayer.isConnected()) {
            String voterMsg = config.getString("voter_message", "&a[AlviNia] &7Oy verdigin icin tesekkurler! Odulun gecerli sunucuna aktarildi.");
            if (voterMsg != null && !voterMsg.isEmpty()) {
                String formatted = voterMsg.replace("{player}", player)
                                           .replace("{reward}", reward != null ? reward : "");
                proxiedPlayer.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', formatted)));
            }
        }

        // 3. Config'deki proxy_commands komutlarını Bungee proxy sunucusunun konsolunda çalıştır
        List<String> cmdList = config.getStringList("proxy_commands");
        // Each configured line has its placeholders replaced literally and runs as the proxy
        // console; for example, "alert {player}" with player Steve becomes "alert Steve".
        if (cmdList != null) {
            for (String cmdRaw : cmdList) {
                String cmd = cmdRaw.replace("{player}", player)
                                   .replace("{reward}", reward != null ? reward : "");
                getProxy().getPluginManager().dispatchCommand(getProxy().getConsole(), cmd);
            }
        }

        // 4. Ödül ve komutları alt sunuculara ilet
        if (config.getBoolean("sub_server_dispatch.enabled", true)) {
            dispatchToSubServers(player, reward, commands, proxiedPlayer);
        }
    }

    /**
     * Payload layout, which a receiver must read in the same order: UTF "Vote", UTF player, UTF
     * reward ("" if none), int command count, that many UTF commands, then a long millisecond
     * timestamp. A string over writeUTF's 65535-byte limit throws, the exception is caught below,
     * and nothing is sent for that vote.
     */
    private void dispatchToSubServers(String player, String reward, List<String> commands, ProxiedPlayer proxiedPlayer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            out.writeUTF("Vote");
            out.writeUTF(player);
            out.writeUTF(reward != null ? reward : "");
            out.writeInt(commands != null ? commands.size() : 0);
            if (commands != null) {
                for (String command : commands) {
                    out.writeUTF(command);
                }
            }
            out.writeLong(System.currentTimeMillis());

            // The same byte array is reused for every target and both channels.
            byte[] payload = bytes.toByteArray();
            String mode = config.getString("sub_server_dispatch.mode", "current_server");

            // Mode names match case-insensitively; an unrecognised mode sends nothing and logs
            // nothing.
            if ("current_server".equalsIgnoreCase(mode)) {
                // Oyuncunun şu an bulunduğu alt sunucuya fırlat
                if (proxiedPlayer != null && proxiedPlayer.getServer() != null) {
                    proxiedPlayer.getServer().sendData("alvinia:vote", payload);
                    proxiedPlayer.getServer().sendData("BungeeCord", payload);
                    getLogger().info("[AlviNia] Oy alt sunucuya iletildi -> " + proxiedPlayer.getServer().getInfo().getName() + " (" + player + ")");
                } else {
                    // Oyuncu çevrimdışıysa veya bir alt sunucuda değilse yedek sunucuya fırlat
                    String fallback = config.getString("sub_server_dispatch.offline_fallback_server", "lobby");
                    // getServerInfo returns null for a name the proxy doesn't know, which drops to
                    // the first-server branch.
                    ServerInfo serverInfo = getProxy().getServerInfo(fallback);
                    if (serverInfo != null) {
                        serverInfo.sendData("alvinia:vote", payload);
                        serverInfo.sendData("BungeeCord", payload);
                        getLogger().info("[AlviNia] Oyuncu cevrimdisi, fallback alt sunucuya iletildi -> " + fallback + " (" + player + ")");
                    } else {
                        // Yedek sunucu yoksa proxy'deki ilk sunucuya gönder
                        if (!getProxy().getServers().isEmpty()) {
                            // The chosen server is whichever entry the server map yields first;
                            // this branch writes no log line.
                            ServerInfo anyServer = getProxy().getServers().values().iterator().next();
                            anyServer.sendData("alvinia:vote", payload);
                            anyServer.sendData("BungeeCord", payload);
                        }
                    }
                }
            } else if ("all_servers".equalsIgnoreCase(mode)) {
                // Tüm ağdaki sunuculara gönder
                for (ServerInfo serverInfo : getProxy().getServers().values()) {
                    serverInfo.sendData("alvinia:vote", payload);
                    serverInfo.sendData("BungeeCord", payload);
                }
                getLogger().info("[AlviNia] Oy tum alt sunuculara iletildi (" + player + ")");
            } else if ("specific_servers".equalsIgnoreCase(mode)) {
                // Belirttiğimiz sunuculara gönder
                List<String> targets = config.getStringList("sub_server_dispatch.target_servers");
                // Unknown target names are skipped without warning, and the success line below is
                // logged even if none matched.
                if (targets != null) {
                    for (String targetName : targets) {
                        ServerInfo serverInfo = getProxy().getServerInfo(targetName);
                        if (serverInfo != null) {
                            serverInfo.sendData("alvinia:vote", payload);
                            serverInfo.sendData("BungeeCord", payload);
                        }
                    }
                }
                getLogger().info("[AlviNia] Oy hedef alt sunuculara iletildi (" + player + ")");
            }
        } catch (Exception e) {
            getLogger().warning("Alt sunucuya oy iletiminde hata: " + e.getMessage());
        }
    }

    /**
     * Does nothing for an empty list or a missing token; the reply and any exception are
     * discarded, so a failed acknowledgement is not retried here.
     */
    private void acknowledge(List<Integer> voteIds) {
        if (voteIds.isEmpty() || !isConnected()) return;
        try {
            String url = getApiUrl() + "/api/v1/connect/ack";
            JsonObject body = new JsonObject();
            body.addProperty("token", getApiToken());
            JsonArray arr = new JsonArray();
            for (Integer id : voteIds) arr.add(id);
            body.add("vote_ids", arr);
            sendPost(url, body.toString(), getApiToken());
        } catch (Exception ignored) {}
    }

    /**
     * Reports memory in MiB (bytes divided by 1048576), for example 536870912 used bytes gives
     * 512, along with the online player count for the whole proxy.
     */
    private void sendHeartbeat() {
        if (!isConnected()) return;
        try {
            String url = getApiUrl() + "/api/v1/connect/heartbeat";
            JsonObject body = new JsonObject();
            body.addProperty("token", getApiToken());
            body.addProperty("tps", 20.0);
            
            // Ram istatistikleri
            Runtime r = Runtime.getRuntime();
            body.addProperty("ram_used_mb", (int)((r.totalMemory() - r.freeMemory())/1048576L));
            body.addProperty("ram_max_mb", (int)(r.maxMemory()/1048576L));
            body.addProperty("online_players", getProxy().getOnlineCount());
            body.addProperty("plugin_version", getDescription().getVersion() + "-Bungee");
            body.addProperty("server_core", getProxy().getName() + " " + getProxy().getVersion());

            sendPost(url, body.toString(), getApiToken());
        } catch (Exception ignored) {}
    }

    /**
     * Sends a JSON POST with 5-second connect and read timeouts and adds a Bearer header only for
     * a non-empty token (pairing passes null). Any exception yields null, and the connection is
     * always disconnected in finally.
     */
    private String sendPost(String urlStr, String requestBody, String token) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "AlviNiaConnect-Bungee/1.2.0");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(input);
            }

            int responseCode = conn.getResponseCode();
            // Non-2xx replies are read from the error stream so a JSON error body still reaches
            // the caller; a null stream returns null.
            InputStream is = (responseCode >= 200 && responseCode < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return null;

            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder resp = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) resp.append(line);
            br.close();

            return resp.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ── Bungee Komutları ──
    private class BungeeAdminCommand extends net.md_5.bungee.api.plugin.Command {
        /**
         * Registers "/alvinia" with permission "alvinia.admin" and the alias "msc".
         */
        public BungeeAdminCommand() {
            super("alvinia", "alvinia.admin", "msc");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Pairing needs at least two arguments ("bagla" or "pair" plus a code); anything else
            // shows help and the current connection state.
            if (args.length > 1 && (args[0].equalsIgnoreCase("bagla") || args[0].equalsIgnoreCase("pair"))) {
                String code = args[1].trim();
                sender.sendMessage(new TextComponent(ChatColor.YELLOW + "[AlviNia] Eşleştirme yapılıyor..."));

                // The HTTP call runs asynchronously so the command returns at once; the result is
                // reported to the sender from that task.
                getProxy().getScheduler().runAsync(AlviNiaBungee.this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = getApiUrl() + "/api/v1/connect/pair";
                            JsonObject body = new JsonObject();
                            body.addProperty("pairing_code", code);
                            body.addProperty("plugin_version", getDescription().getVersion() + "-Bungee");
                            body.addProperty("server_core", getProxy().getName());

                            // No token is sent here, because pairing is what obtains one.
                            String responseJson = sendPost(url, body.toString(), null);
                            JsonObject resObj = new JsonParser().parse(responseJson).getAsJsonObject();

                            if (resObj.has("ok") && resObj.get("ok").getAsBoolean()) {
                                // The token is stored in the shared config and saved; the next
                                // scheduled poll and heartbeat read it directly, so no reload is
                                // needed.
                                config.set("api_token", resObj.get("token").getAsString());
                                config.set("server_name", resObj.has("server_name") ? resObj.get("server_name").getAsString() : "");
                                saveConfig();
                                sender.sendMessage(new TextComponent(ChatColor.GREEN + "[AlviNia] BungeeCord ağı başarıyla bağlandı!"));
                            } else {
                                // The failure text comes from the response's "msg" field; any
                                // exception in this block, such as a reply lacking the expected
                                // fields, is reported as a connection error below.
                                sender.sendMessage(new TextComponent(ChatColor.RED + "[AlviNia] Hata: " + resObj.get("msg").getAsString()));
                            }
                        } catch (Exception e) {
                            sender.sendMessage(new TextComponent(ChatColor.RED + "[AlviNia] Bağlantı hatası: " + e.getMessage()));
                        }
                    }
                });
            } else {
                sender.sendMessage(new TextComponent(ChatColor.GOLD + "=== [ AlviNiaConnect BungeeCord Edition ] ==="));
                sender.sendMessage(new TextComponent(ChatColor.YELLOW + "/alvinia bagla <kod> " + ChatColor.GRAY + "- Ağı AlviNia'a bağlar."));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Durum: " + (isConnected() ? ChatColor.GREEN + "Bağlı" : ChatColor.RED + "Bağlı Değil")));
            }
        }
    }

    private class BungeeVoteCommand extends net.md_5.bungee.api.plugin.Command {
        public BungeeVoteCommand() {
            // "/oy" has no permission node, so every sender can use it; "vote" is its alias.
            super("oy", null, "vote");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // The link text and its click target both use this configured URL; hovering shows a
            // hint and clicking opens it in the browser.
            String voteUrl = config.getString("vote_url", "https://alvinia.example");
            sender.sendMessage(new TextComponent(ChatColor.GOLD + "========================================"));
            sender.sendMessage(new TextComponent(ChatColor.YELLOW + "  AlviNia Oy Verme Bağlantısı:"));
            TextComponent link = new TextComponent(ChatColor.AQUA + "  ▶ " + ChatColor.UNDERLINE + voteUrl);
            link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, voteUrl));
            link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§eTarayıcıda açmak için tıkla!").create()));
            sender.sendMessage(link);
            sender.sendMessage(new TextComponent(ChatColor.GOLD + "========================================"));
        }
    }
}
