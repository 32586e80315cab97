/*
 * Plugin entry point: on enable it writes the default config, builds the language, connection,
 * stats, vote-party and reward managers, wires both commands to one shared tab completer,
 * registers the join and GUI listeners and the plugin-message channels, and hooks PlaceholderAPI
 * when that plugin is enabled. Two asynchronous repeating tasks then drive the network side. One
 * polls pending votes, hands each to the reward manager and acknowledges the batch. The other
 * reports TPS, heap use and player count. Both tasks skip their work while no API token is stored,
 * so they run harmlessly before pairing and start working as soon as a token is saved.
 */
package io.alvinia.connect;

import io.alvinia.connect.bungee.BungeeVoteListener;
import io.alvinia.connect.gui.GuiListener;
import io.alvinia.connect.hook.AlviNiaExpansion;
import io.alvinia.connect.lang.LanguageManager;
import io.alvinia.connect.party.VotePartyManager;
import io.alvinia.connect.stats.StatsManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class AlviNiaConnect extends JavaPlugin {

    private LanguageManager languageManager;
    private ConnectManager connectManager;
    private RewardManager rewardManager;
    private StatsManager statsManager;
    private VotePartyManager votePartyManager;

    private BukkitTask pollTask;
    private BukkitTask heartbeatTask;

    @Override
    public void onEnable() {
        // Config varsayılanlarını oluştur / yükle
        saveDefaultConfig();

        // Yöneticileri başlat
        this.languageManager = new LanguageManager(this);
        this.connectManager = new ConnectManager(this);
        this.statsManager = new StatsManager(this);
        this.votePartyManager = new VotePartyManager(this);
        this.rewardManager = new RewardManager(this);

        // Komutları ve Tab Tamamlamacıyı kaydet
        AdminCommand adminCommand = new AdminCommand(this);
        VoteCommand voteCommand = new VoteCommand(this);
        AlviNiaTabCompleter tabCompleter = new AlviNiaTabCompleter(this);

        // getCommand returns null when the command is not declared in the plugin descriptor; the
        // guard skips wiring that command instead of throwing.
        if (getCommand("alvinia") != null) {
            getCommand("alvinia").setExecutor(adminCommand);
            getCommand("alvinia").setTabCompleter(tabCompleter);
        }
        if (getCommand("oy") != null) {
            getCommand("oy").setExecutor(voteCommand);
            getCommand("oy").setTabCompleter(tabCompleter);
        }

        // Listener'ları kaydet
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);

        // BungeeCord üzerinden gelen mesaj kanallarını aç
        getServer().getMessenger().registerIncomingPluginChannel(this, "alvinia:vote", new BungeeVoteListener(this));
        // The same listener class is also attached to the BungeeCord channel, each registration
        // with its own instance.
        getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord", new BungeeVoteListener(this));
        getServer().getMessenger().registerOutgoingPluginChannel(this, "alvinia:vote");

        // PlaceholderAPI Hook (eğer sunucuda PlaceholderAPI varsa)
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new AlviNiaExpansion(this).register();
            getLogger().info("[AlviNia] PlaceholderAPI entegrasyonu basariyla aktif edildi!");
        }

        // Zamanlayıcılari başlat
        restartSchedulers();

        // Konsola başlangıç mesajı yolla
        getLogger().info("================================================");
        getLogger().info("  AlviNiaConnect v" + getDescription().getVersion() + " basariyla aktif edildi!");
        getLogger().info("  Dil: " + languageManager.getCurrentLang().toUpperCase());
        // This status reflects only whether a token is stored, not whether the API is actually
        // reachable.
        if (connectManager.isConnected()) {
            getLogger().info("  Durum: AKTIF BAGLI (" + getConfig().getString("server_name", "Sunucu") + ")");
            getLogger().info("  Oy senkronizasyonu her " + getConfig().getInt("poll_interval_seconds", 3) + " saniyede bir calisiyor.");
        } else {
            getLogger().warning("  Durum: HENUZ BAGLANMADI!");
            getLogger().warning("  Baglamak icin oy panelinden kod alip konsola girin: /alvinia bagla <kod>");
        }
        getLogger().info("================================================");
    }

    @Override
    public void onDisable() {
        // Cancelling here stops further poll and heartbeat runs once the plugin is disabled.
        stopSchedulers();
        getLogger().info("AlviNiaConnect devre disi birakildi.");
    }

    /**
     * Zamanlayıcıları başlatır veya yeniden başlatır.
     */
    public synchronized void restartSchedulers() {
        // Existing timers are cancelled first, so repeated calls (for example on reload) replace
        // the tasks instead of stacking duplicates; synchronized keeps concurrent restarts from
        // interleaving the cancel and the reassignment.
        stopSchedulers();

        int pollInterval = getConfig().getInt("poll_interval_seconds", 3);
        // Intervals are in seconds and become ticks at 20 per second; a configured 1 is raised to
        // 2, giving a 40-tick period.
        if (pollInterval < 2) {
            pollInterval = 2;
        }

        // The heartbeat floor is 10 seconds; the default 30 gives a 600-tick period.
        int heartbeatInterval = getConfig().getInt("heartbeat_interval_seconds", 30);
        if (heartbeatInterval < 10) {
            heartbeatInterval = 10;
        }

        // Asenkron Polling Görevi (Oyları çek)
        pollTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                if (!connectManager.isConnected()) {
                    return;
                }
                // This runs on an async scheduler thread, so processVote is called off the main
                // server thread.
                List<VoteData> votes = connectManager.pollVotes();
                if (votes != null && !votes.isEmpty()) {
                    List<Integer> ackList = new ArrayList<>();
                    for (VoteData vd : votes) {
                        rewardManager.processVote(vd);
                        // Ids are collected only after processVote returns and are acknowledged in
                        // one request per batch; if processVote throws, the loop stops and none of
                        // that batch is acknowledged.
                        ackList.add(vd.getId());
                    }
                    connectManager.acknowledgeVotes(ackList);
                }
            }
        }, 40L, pollInterval * 20L); // 2 saniye sonra başla

        // Asenkron Heartbeat Görevi (TPS/RAM gönder)
        heartbeatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                if (!connectManager.isConnected()) {
                    return;
                }
                double tps = getRecentTps();
                Runtime runtime = Runtime.getRuntime();
                // Used heap is allocated minus free memory in MiB; for example 536870912 used
                // bytes divided by 1048576 gives 512.
                int usedRam = (int) ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024));
                int maxRam = (int) (runtime.maxMemory() / (1024 * 1024));
                int onlineCount = Bukkit.getOnlinePlayers().size();

                connectManager.sendHeartbeat(tps, usedRam, maxRam, onlineCount);
            }
        }, 100L, heartbeatInterval * 20L);
    }

    private synchronized void stopSchedulers() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    /**
     * Sunucunun anlık TPS değerini reflection ile çeker.
     */
    private double getRecentTps() {
        try {
            // Sunucuda getTPS() metodu varsa onu kullan
            java.lang.reflect.Method m = Bukkit.getServer().getClass().getMethod("getTPS");
            double[] tpsArr = (double[]) m.invoke(Bukkit.getServer());
            if (tpsArr != null && tpsArr.length > 0) {
                return Math.min(20.0, Math.max(0.0, tpsArr[0]));
            }
        } catch (Throwable ignored) {}

        try {
            // Yoksa reflection ile sunucu nesnesindeki recentTps dizisini çek
            Object mcServer = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            java.lang.reflect.Field recentTpsField = mcServer.getClass().getField("recentTps");
            double[] tpsArr = (double[]) recentTpsField.get(mcServer);
            if (tpsArr != null && tpsArr.length > 0) {
                return Math.min(20.0, Math.max(0.0, tpsArr[0]));
            }
        } catch (Throwable ignored) {}

        // Returning 20.0 when both lookups fail keeps the heartbeat supplied with a value.
        return 20.0; // Hiçbiri bulunamazsa maksimum TPS değeri varsay
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ConnectManager getConnectManager() {
        return connectManager;
    }

    public RewardManager getRewardManager() {
        return rewardManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public VotePartyManager getVotePartyManager() {
        return votePartyManager;
    }
}
