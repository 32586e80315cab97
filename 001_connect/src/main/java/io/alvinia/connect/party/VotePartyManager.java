/*
 * Counts server-wide votes toward a configurable threshold and keeps only the running count, as
 * "current_votes" in party_data.yml. addVotes adds to the count, saves, then either broadcasts
 * progress or calls startParty, which resets the count to 0, saves, and schedules a broadcast,
 * title, firework, sound and console commands for every online player. reload, save and addVotes
 * are synchronized on the instance, so concurrent callers cannot interleave counter updates.
 * Message text comes from the plugin's LanguageManager.
 */
package io.alvinia.connect.party;

import io.alvinia.connect.AlviNiaConnect;
import io.alvinia.connect.effects.EffectUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Vote Party sistemi: oylama sayaci.
 *
 * - party_data.yml dosyasinda sadece "current_votes" hatirlanir.
 * - addVotes() her oy geldiginde cagrilir. Esik dolunca startParty() tum online
 *   oyunculara birlikte efekt + komut atar ve sayaci sifirlar.
 * - Tum efekt/komut bloklari runTask icinde calisir.
 */
public class VotePartyManager {

    private final AlviNiaConnect plugin;

    private File partyFile;
    private FileConfiguration partyConfig;
    /**
     * In-memory mirror of "current_votes"; save() writes it back.
     */
    private int currentVotes = 0;

    public VotePartyManager(AlviNiaConnect plugin) {
        this.plugin = plugin;
        initFile();
    }

    /**
     * Creates the data folder and an empty file on first run; if creation fails only a warning is
     * logged and the count starts at 0 from the empty config.
     */
    private void initFile() {
        partyFile = new File(plugin.getDataFolder(), "party_data.yml");
        if (!partyFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                partyFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("party_data.yml olusturulamadi: " + e.getMessage());
            }
        }
        partyConfig = YamlConfiguration.loadConfiguration(partyFile);
        currentVotes = partyConfig.getInt("current_votes", 0);
    }

    /**
     * Replaces the in-memory count with the file's value, so manual edits to party_data.yml take
     * effect.
     */
    public synchronized void reload() {
        partyConfig = YamlConfiguration.loadConfiguration(partyFile);
        currentVotes = partyConfig.getInt("current_votes", 0);
    }

    public synchronized void save() {
        try {
            partyConfig.set("current_votes", currentVotes);
            partyConfig.save(partyFile);
        } catch (IOException e) {
            plugin.getLogger().warning("party_data.yml kaydedilemedi: " + e.getMessage());
        }
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("vote_party.enabled", true);
    }

    public int getRequiredVotes() {
        // Clamped to at least 1 (a configured 0 becomes 1) so getPercent and getProgressBar always
        // divide by a positive number.
        return Math.max(1, plugin.getConfig().getInt("vote_party.required_votes", 50));
    }

    public int getCurrentVotes() {
        return currentVotes;
    }

    public int getRemainingVotes() {
        return Math.max(0, getRequiredVotes() - currentVotes);
    }

    public int getPercent() {
        // E.g. 37 of 50 gives 74; capped at 100 when the count exceeds the threshold.
        return (int) Math.min(100L, Math.round((double) currentVotes / getRequiredVotes() * 100.0));
    }

    /**
     * Her oy kaydinda cagrilir. Esige ulasildiysa Vote Party baslatir.
     */
    public synchronized void addVotes(int amount) {
        // While disabled, votes are not counted at all.
        if (!isEnabled()) return;

        currentVotes += amount;
        // Saved before the threshold check so the new count is on disk; startParty then saves the
        // reset value.
        save();

        // Uses >= so a batch that overshoots still starts one party, e.g. 48 + 5 with 50 required;
        // the surplus 3 is lost when the count resets to 0.
        if (currentVotes >= getRequiredVotes()) {
            startParty();
        } else {
            Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage(
                    "vote_party.progress",
                    "{current}", String.valueOf(currentVotes),
                    "{required}", String.valueOf(getRequiredVotes()),
                    "{remaining}", String.valueOf(getRemainingVotes()),
                    "{percent}", String.valueOf(getPercent())));
        }
    }

    /**
     * Vote Party'yi baslatir: sayaci sifirlar, tum online oyunculara
     * title + firework + levelup sesi + config'teki komutlari calistirir.
     * Sadece party anindaki online oyunculara efekt verilir.
     */
    public void startParty() {
        // The threshold is captured before the reset so the broadcast names the number that was
        // reached, even if the config changes before the task runs.
        final int req = getRequiredVotes();
        currentVotes = 0;
        save();

        // Effects and commands run later on the main server thread; the count is already 0, so a
        // vote arriving in between counts toward the next party.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            public void run() {
                // Yayin mesajlari
                for (String line : plugin.getLanguageManager().getStringList(
                        "vote_party.started_broadcast", "{required}", String.valueOf(req))) {
                    Bukkit.broadcastMessage(line);
                }

                String title = plugin.getLanguageManager().getMessage("vote_party.title");
                String subtitle = plugin.getLanguageManager().getMessage("vote_party.subtitle");
                List<String> commands = plugin.getConfig().getStringList("vote_party.commands");

                // Only players online when the task runs get effects and commands.
                for (Player online : Bukkit.getOnlinePlayers()) {
                    EffectUtils.sendTitle(online, title, subtitle, 10, 70, 20);
                    EffectUtils.spawnFirework(online.getLocation());
                    EffectUtils.playSoundSafe(online, "ENTITY_PLAYER_LEVELUP", "LEVEL_UP", 1f, 0.8f);

                    // Komutlari her online oyuncu icin calistir (console uzerinden)
                    if (commands != null) {
                        // Each configured command runs once per online player through the console,
                        // with a leading slash stripped, {player} set to that player's name and
                        // {service} to "AlviNia"; e.g. "/give {player} diamond 1" with three
                        // players online dispatches three give commands.
                        for (String command : commands) {
                            String cmd = command.trim();
                            if (cmd.startsWith("/")) cmd = cmd.substring(1);
                            cmd = cmd.replace("{player}", online.getName())
                                     .replace("{service}", "AlviNia");
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                        }
                    }
                }
            }
        });
    }

    /**
     * Hedefe ilerleme cubugu olusturur; chat icin karakter cubugu olarak verir.
     */
    public String getProgressBar() {
        // Ten slots: filled = round(current / required * 10), e.g. 23 of 50 gives 4.6, so 5 filled
        // and 5 empty blocks; capped at 10 once the count passes the threshold.
        int length = 10;
        int filled = (int) Math.round((double) currentVotes / getRequiredVotes() * length);
        if (filled > length) filled = length;
        StringBuilder sb = new StringBuilder("§a");
        for (int i = 0; i < filled; i++) sb.append("\u2588");
        sb.append("§7");
        for (int i = filled; i < length; i++) sb.append("\u2591");
        return sb.toString();
    }
}
