/*
 * Delivers vote rewards on the main server thread, and holds the votes of absent players in a YAML
 * queue on disk until they join. processVote hands each vote to a scheduled task. That task either
 * calls giveReward at once or stores the vote through queueOffline, and it counts the vote in
 * stats and the party either way. handlePlayerJoin later drains that player's queue through the
 * same giveReward. queueConfig is the shared in-memory copy of offline_queue.yml: reloadQueue
 * reads it, and it is written back after every change, with every method that touches it
 * synchronized on this instance.
 */
package io.alvinia.connect;

import io.alvinia.connect.effects.EffectUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Oyların ödül teslimi.
 *
 * - Her oy istatistiğe ve Vote Party sayacına eklenir.
 * - Oyuncu online ise ödül, efektler ve duyuru hemen verilir.
 * - Offline ise oy offline_queue.yml dosyasında bekletilir; oyuncu girince verilir ve silinir.
 */
public class RewardManager {

    private final AlviNiaConnect plugin;
    private final File queueFile;
    /**
     * Reassigned by every reloadQueue; since each change is saved straight after it is made, a
     * reload reads back the same entries.
     */
    private FileConfiguration queueConfig;

    public RewardManager(AlviNiaConnect plugin) {
        this.plugin = plugin;
        this.queueFile = new File(plugin.getDataFolder(), "offline_queue.yml");
        if (!queueFile.exists()) {
            try {
                // mkdirs runs first because createNewFile fails when the data folder does not
                // exist yet; on either failure only a warning is logged and construction goes on.
                plugin.getDataFolder().mkdirs();
                queueFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("offline_queue.yml olusturulamadi: " + e.getMessage());
            }
        }
        // The first load happens here, so the queue is ready before any vote or join arrives.
        reloadQueue();
    }

    public synchronized void reloadQueue() {
        queueConfig = YamlConfiguration.loadConfiguration(queueFile);
    }

    private synchronized void saveQueue() {
        try {
            // A failed save is only logged; the in-memory queue keeps its entries and is written
            // in full by the next successful save.
            queueConfig.save(queueFile);
        } catch (IOException e) {
            plugin.getLogger().warning("offline_queue.yml kaydedilemedi: " + e.getMessage());
        }
    }

    /**
     * Called from the async poll task and from the main thread; the work itself always runs on the
     * main server thread.
     */
    public void processVote(final VoteData vote) {
        // runTask moves the lookup, the reward and the stats updates onto the main thread,
        // whichever thread called; the vote is final so the anonymous task can read it.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            public void run() {
                Player player = Bukkit.getPlayerExact(vote.getVoterMc());
                // getPlayerExact needs the exact name, so a vote for a player who is not on this
                // server is queued rather than given.
                if (player != null && player.isOnline()) {
                    giveReward(player, vote.getRewardName(), vote.getCommands());
                } else {
                    queueOffline(vote);
                }

                // Offline oylar da seriye ve partiye hemen sayılır
                plugin.getStatsManager().recordVote(vote.getVoterMc());
                // The party gets one vote per call, whether the reward was given now or queued.
                plugin.getVotePartyManager().addVotes(1);
            }
        });
    }

    /**
     * Queued votes are kept under queue.<lowercased name>.<n>, numbered from 1; a player's whole
     * entry is removed once delivered, so the next number is always the count plus one.
     */
    private synchronized void queueOffline(VoteData vote) {
        String base = "queue." + vote.getVoterMc().toLowerCase();
        ConfigurationSection pending = queueConfig.getConfigurationSection(base);
        // Example: with entries 1 and 2 already stored for steve, the next vote goes to
        // queue.steve.3; with none, to queue.steve.1.
        String path = base + "." + ((pending == null ? 0 : pending.getKeys(false).size()) + 1);
        queueConfig.set(path + ".reward", vote.getRewardName());
        // An empty command list is stored as it is, so delivery later falls back to
        // reward_commands just as an online vote would.
        queueConfig.set(path + ".commands", vote.getCommands());
        saveQueue();
    }

    /**
     * Giriş yapan oyuncunun bekleyen oy ödüllerini verir ve kuyruktan siler.
     */
    public synchronized void handlePlayerJoin(Player player) {
        // Lowercased to match the keys queueOffline writes, so a join by Zed finds queue.zed.
        String base = "queue." + player.getName().toLowerCase();
        ConfigurationSection pending = queueConfig.getConfigurationSection(base);
        if (pending == null) {
            return;
        }
        // The entry is removed and saved before any reward runs; the loop reads the section
        // fetched above, and a failure while giving cannot leave the same votes to be delivered
        // again on the next join.
        queueConfig.set(base, null);
        saveQueue();
        // Keys come back in the order they were stored, so the oldest vote is rewarded first.
        for (String key : pending.getKeys(false)) {
            giveReward(player, pending.getString(key + ".reward", ""), pending.getStringList(key + ".commands"));
        }
    }

    public synchronized int getPendingOfflineCount() {
        // Sums the numbered entries of every player under queue; a player value that is not a
        // section counts as zero.
        ConfigurationSection queue = queueConfig.getConfigurationSection("queue");
        if (queue == null) {
            return 0;
        }
        int count = 0;
        for (String player : queue.getKeys(false)) {
            ConfigurationSection pending = queue.getConfigurationSection(player);
            count += pending == null ? 0 : pending.getKeys(false).size();
        }
        return count;
    }

    /**
     * The vote's own commands, or the configured reward_commands when it has none, then the
     * effects and the broadcast. A reward name gets the roll effect showing that name.
     */
    private void giveReward(Player player, String rewardName, List<String> voteCommands) {
        String name = player.getName();
        // Only a vote with no commands of its own gets the configured list; the two are never
        // combined.
        List<String> commands = voteCommands.isEmpty() ? plugin.getConfig().getStringList("reward_commands") : voteCommands;
        for (String command : commands) {
            String cmd = command.trim();
            // dispatchCommand komutu başında "/" olmadan alır
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            // Commands run as the console sender; replace swaps every {player} in the line, not
            // just the first.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("{player}", name));
        }

        // A name made only of spaces counts as no name and gets the standard effects.
        boolean roll = !rewardName.trim().isEmpty();
        if (roll) {
            EffectUtils.sendTitle(player, plugin.getLanguageManager().getMessage("vote.roll_title"),
                    plugin.getLanguageManager().getMessage("vote.roll_subtitle", "{reward}", rewardName), 10, 70, 20);
            EffectUtils.playSoundSafe(player, "UI_TOAST_CHALLENGE_COMPLETE", "LEVEL_UP", 1f, 1f);
        } else {
            EffectUtils.sendTitle(player, plugin.getLanguageManager().getMessage("vote.title"),
                    plugin.getLanguageManager().getMessage("vote.subtitle"), 10, 70, 20);
            EffectUtils.playSoundSafe(player, "ENTITY_PLAYER_LEVELUP", "LEVEL_UP", 1f, 1.2f);
        }
        EffectUtils.sendActionBar(player, plugin.getLanguageManager().getMessage("vote.actionbar"));
        EffectUtils.spawnFirework(player.getLocation());

        // {reward} is passed to both keys; for a standard vote it is the empty name.
        Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage(roll ? "vote.roll_broadcast" : "vote.broadcast",
                "{player}", name, "{reward}", rewardName));
    }
}
