/*
 * Bootstraps the plugin. It loads the config and builds the reward manager and then the connect
 * manager. It registers the join listener, two incoming plugin-message channels, one outgoing
 * channel and the two commands. Finally it starts two async repeating tasks: one polls the backend
 * for votes and the other sends heartbeats. Votes from polling and from the proxy all end in the
 * reward manager's deliverVote, which moves them to the main thread. The offline queue is flushed
 * when a player joins and saved on shutdown.
 */
package io.alvinia.connect.lite;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AlviNiaLite extends JavaPlugin implements Listener {

    private LiteConnectManager connectManager;
    private LiteRewardManager rewardManager;

    @Override
    public void onEnable() {
        // Yapılandırmayı yükle
        saveDefaultConfig();

        // Yöneticileri başlat
        this.rewardManager = new LiteRewardManager(this);
        // The reward manager is built first because its constructor loads the offline queue file,
        // and the poll timer can hand it votes as soon as it fires.
        this.connectManager = new LiteConnectManager(this);

        // Olay dinleyicilerini kaydet
        getServer().getPluginManager().registerEvents(this, this);

        // BungeeCord Plugin Messaging kanallarını kaydet
        getServer().getMessenger().registerIncomingPluginChannel(this, "alvinia:vote", new LiteBungeeVoteListener(this));
        getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord", new LiteBungeeVoteListener(this));
        getServer().getMessenger().registerOutgoingPluginChannel(this, "alvinia:vote");

        // Komutları kaydet
        if (getCommand("alvinia") != null) {
            getCommand("alvinia").setExecutor(new LiteAdminCommand(this));
        }
        if (getCommand("oy") != null) {
            getCommand("oy").setExecutor(new LiteVoteCommand(this));
        }

        // Zamanlanmış poll taskını başlat (Asenkron)
        int intervalSec = getConfig().getInt("poll_interval_seconds", 3);
        // Clamps the poll period to at least 2 seconds. A configured 1 becomes 2, which is a
        // period of 40 ticks at 20 ticks per second, and the first poll runs after 60 ticks. Both
        // timer periods are fixed here at enable time, so a config reload does not change them.
        if (intervalSec < 2) intervalSec = 2;
        
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                connectManager.pollVotes();
            }
        }, 60L, intervalSec * 20L);

        // Heartbeat gönderimini başlat (Asenkron - Her 30 sn)
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                connectManager.sendHeartbeat();
            }
        }, 100L, 600L);

        getLogger().info("AlviNiaConnect Lite Edition v" + getDescription().getVersion() + " aktif edildi!");
    }

    @Override
    public void onDisable() {
        if (rewardManager != null) {
            rewardManager.saveQueue();
        }
        getLogger().info("AlviNiaConnect Lite devre dışı bırakıldı.");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (rewardManager != null) {
            rewardManager.processOnlinePlayer(event.getPlayer());
        }
    }

    public LiteConnectManager getConnectManager() {
        return connectManager;
    }

    public LiteRewardManager getRewardManager() {
        return rewardManager;
    }
}
