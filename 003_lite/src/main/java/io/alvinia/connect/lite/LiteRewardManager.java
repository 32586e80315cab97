/*
 * Delivers vote rewards and keeps the rewards owed to offline players in offline_queue.yml.
 * deliverVote moves each vote to the main thread. For an online player it runs the vote's own
 * commands, or the configured reward_commands, as the console; otherwise it queues the vote.
 * processOnlinePlayer, called on join, empties that player's queue and replays it. Queue writes go
 * through synchronized methods, and every change is saved to disk at once.
 */
package io.alvinia.connect.lite;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LiteRewardManager {

    private final AlviNiaLite plugin;
    private File queueFile;
    /**
     * Queue layout: queue.<lowercased name> holds a count of votes that use reward_commands.
     * commands.<lowercased name>.<n> holds the command list of the n-th queued vote that has its
     * own commands.
     */
    private YamlConfiguration queueConfig;

    public LiteRewardManager(AlviNiaLite plugin) {
        this.plugin = plugin;
        loadQueue();
    }

    private void loadQueue() {
        queueFile = new File(plugin.getDataFolder(), "offline_queue.yml");
        if (!queueFile.exists()) {
            try {
                queueFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
        queueConfig = YamlConfiguration.loadConfiguration(queueFile);
    }

    public synchronized void saveQueue() {
        try {
            queueConfig.save(queueFile);
        } catch (IOException e) {
        }
    }

    // Oyu oyuncuya iletir veya çevrimdışı tutar
    public void deliverVote(final LiteVoteData vote) {
        // Command dispatch and player lookup have to run on the main thread, but callers come from
        // async poll tasks and plugin-message handlers, so all the work is scheduled with runTask.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                Player p = Bukkit.getPlayerExact(vote.getVoterMc());
                if (p != null && p.isOnline()) {
                    // Online ise ödülleri anında ver
                    if (vote.hasCustomCommands()) {
                        executeCustomCommands(p.getName(), vote.getCommands());
                    } else {
                        executeRewards(p.getName());
                    }
                } else {
                    // Oyuncu çevrimdışı ama kuyruk açıksa beklet
                    if (plugin.getConfig().getBoolean("offline_queue", true)) {
                        // The vote's own commands are queued with it; an empty list makes
                        // queueOffline count it as a plain reward instead.
                        queueOffline(vote.getVoterMc(), vote.getCommands());
                    } else {
                        // Kuyruk kapalı ise yine de ver
                        if (vote.hasCustomCommands()) {
                            // With the queue off, commands run under the offline name.
                            // executeRewards then skips the personal message because the player
                            // lookup finds nobody.
                            executeCustomCommands(vote.getVoterMc(), vote.getCommands());
                        } else {
                            executeRewards(vote.getVoterMc());
                        }
                    }
                }
            }
        });
    }

    // Kullanıcı özel komutlarını çalıştırır
    private void executeCustomCommands(String playerName, List<String> commands) {
        for (String cmdTemplate : commands) {
            // A leading slash is stripped because console dispatch takes the command without it.
            // For example " /give {player} diamond 1" run for Steve becomes "give Steve diamond
            // 1"; {service} is replaced with a fixed service name.
            String cmd = cmdTemplate.trim();
            if (cmd.startsWith("/")) {
                cmd = cmd.substring(1);
            }

            // Yer tutucuları (placeholders) değiştir
            String parsedCmd = cmd.replace("{player}", playerName)
                                  .replace("%player%", playerName)
                                  .replace("{service}", "AlviNia");

            // Each command gets its own try, so one failing command does not stop the ones after
            // it.
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCmd);
            } catch (Exception e) {
                plugin.getLogger().warning("Komut hatasi: " + e.getMessage());
            }
        }

        // Yine de yayın mesajı varsa broadcast et
        String broadcast = plugin.getConfig().getString("messages.broadcast", "&6[AlviNia] &e{player} &7sunucumuza oy verdi ve odulunu aldi!");
        if (broadcast != null && !broadcast.isEmpty()) {
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', broadcast.replace("{player}", playerName)));
        }
    }

    // Yapılandırmadaki ödül komutlarını çalıştırır
    private void executeRewards(String playerName) {
        // A missing reward_commands key gives an empty list: no commands run, but the messages are
        // still sent.
        List<String> commands = plugin.getConfig().getStringList("reward_commands");
        for (String cmdTemplate : commands) {
            String cmd = cmdTemplate.replace("{player}", playerName)
                                   .replace("%player%", playerName);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        // Kullanıcıya özel mesaj gönder
        String rewardMsg = plugin.getConfig().getString("messages.reward", "&a[AlviNia] &7Oy verdigin icin tesekkurler! Odullerin teslim edildi.");
        Player p = Bukkit.getPlayerExact(playerName);
        if (p != null && p.isOnline() && rewardMsg != null && !rewardMsg.isEmpty()) {
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', rewardMsg));
        }

        // Duyuru mesajı varsa yayınla
        String broadcast = plugin.getConfig().getString("messages.broadcast", "&6[AlviNia] &e{player} &7sunucumuza oy verdi ve odulunu aldi!");
        if (broadcast != null && !broadcast.isEmpty()) {
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', broadcast.replace("{player}", playerName)));
        }
    }

    // Çevrimdışı kuyruğa ekle; kendi komutları olan oy, komutlarıyla commands.<oyuncu>.<n> altında bekler
    private synchronized void queueOffline(String playerName, List<String> commands) {
        if (!commands.isEmpty()) {
            ConfigurationSection pending = queueConfig.getConfigurationSection("commands." + playerName.toLowerCase());
            // The next slot is one past the number of existing keys: with slots 1 and 2 queued,
            // the new vote goes to slot 3.
            int next = pending == null ? 1 : pending.getKeys(false).size() + 1;
            queueConfig.set("commands." + playerName.toLowerCase() + "." + next, commands);
            saveQueue();
            return;
        }
        int count = queueConfig.getInt("queue." + playerName.toLowerCase(), 0);
        // Plain votes are only counted (a third offline vote turns 2 into 3), and their commands
        // are read from config at replay time.
        queueConfig.set("queue." + playerName.toLowerCase(), count + 1);
        saveQueue();
    }

    // Oyuncu girişi yaptığında bekleyen ödülleri ver
    public synchronized void processOnlinePlayer(Player p) {
        String key = "queue." + p.getName().toLowerCase();
        int count = queueConfig.getInt(key, 0);
        if (count > 0) {
            // The entry is removed and saved before the rewards run, so a failure while giving
            // them cannot make them repeat on the next join.
            queueConfig.set(key, null);
            saveQueue();

            for (int i = 0; i < count; i++) {
                executeRewards(p.getName());
            }
        }

        // The section is fetched before its entry is cleared, and its keys are then read from that
        // reference.
        ConfigurationSection pending = queueConfig.getConfigurationSection("commands." + p.getName().toLowerCase());
        if (pending != null) {
            queueConfig.set("commands." + p.getName().toLowerCase(), null);
            saveQueue();

            for (String vote : pending.getKeys(false)) {
                executeCustomCommands(p.getName(), pending.getStringList(vote));
            }
        }
    }
}
