/*
 * Keeps per-player vote statistics in stats_data.yml under players.<lowercased name>, with keys
 * name, total, month, streak and last_date (yyyy-MM-dd). recordVote is the write path: it updates
 * all five keys, saves the file at once, then checkStreakMilestones may schedule console commands
 * and a broadcast on the main thread. The getters and getTopVoters read the same in-memory config
 * and treat a month count as 0 when last_date falls outside the current month, so no monthly reset
 * step is needed. Every public method that touches the config or the shared date formatter is
 * synchronized on the instance.
 */
package io.alvinia.connect.stats;

import io.alvinia.connect.AlviNiaConnect;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Oyuncu oylama istatistiklerini yerel bir YAML dosyasinda (stats_data.yml) tutar.
 *
 * - Toplam oy (total): her oy kaydinda artar.
 * - Aylik oy (month): her oy kaydinda artar; son oy (last_date) gecen aylardaysa 1'den baslar
 *   ve okunurken 0 sayilir.
 * - Streak (gunluk seri): ayni gun = ayni seri; dunden sonraki gune gecilmisse +1;
 *   bosluk varsa 1'e donulur.
 *
 * Streak milestone'larinda config'ten (streak.milestones.{gun}) okunan komutlar calistirilir.
 */
public class StatsManager {

    private final AlviNiaConnect plugin;
    private File statsFile;
    /**
     * Whole in-memory copy of the file; each save() writes all of it back.
     */
    private FileConfiguration statsConfig;

    /**
     * SimpleDateFormat is not thread-safe; each use here happens inside a synchronized method.
     * Dates follow the JVM's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public StatsManager(AlviNiaConnect plugin) {
        this.plugin = plugin;
        initFile();
    }

    private void initFile() {
        statsFile = new File(plugin.getDataFolder(), "stats_data.yml");
        if (!statsFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                statsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("stats_data.yml olusturulamadi: " + e.getMessage());
            }
        }
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
    }

    public synchronized void reload() {
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
    }

    public synchronized void save() {
        try {
            statsConfig.save(statsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("stats_data.yml kaydedilemedi: " + e.getMessage());
        }
    }

    /**
     * Bir oyuncunun oylamasini kaydeder ve guncel streak degerini dondurur.
     */
    public synchronized int recordVote(String playerName) {
        // The key is lowercased so "Steve" and "steve" share one record; the casing last used is
        // stored under .name for display.
        String base = "players." + playerName.toLowerCase();

        int total = statsConfig.getInt(base + ".total", 0) + 1;
        int month = statsConfig.getInt(base + ".month", 0) + 1;
        int streak = statsConfig.getInt(base + ".streak", 0);

        String lastDate = statsConfig.getString(base + ".last_date", "");
        String today = dateFormat.format(new Date());
        // A last vote in an earlier month starts this month's count at 1.
        if (!isThisMonth(lastDate)) month = 1;

        // A first vote starts the streak at 1; a repeat vote on the same day leaves the streak
        // unchanged but still raises total and month.
        if (lastDate.isEmpty()) {
            streak = 1;
        } else if (!lastDate.equals(today)) {
            // Adds one day to the last date and compares the formatted result with today, so the
            // last day of a month followed by the 1st of the next counts as consecutive; any
            // larger gap resets the streak to 1.
            try {
                Date last = dateFormat.parse(lastDate);
                Calendar calLast = Calendar.getInstance();
                calLast.setTime(last);
                calLast.add(Calendar.DAY_OF_YEAR, 1);
                String expected = dateFormat.format(calLast.getTime());
                if (expected.equals(today)) {
                    streak++;
                } else {
                    streak = 1;
                }
            } catch (Exception ignored) {
                streak = 1;
            }
        }

        statsConfig.set(base + ".name", playerName);
        statsConfig.set(base + ".total", total);
        statsConfig.set(base + ".month", month);
        statsConfig.set(base + ".streak", streak);
        statsConfig.set(base + ".last_date", today);
        // The file is written on every vote, on the calling thread.
        save();

        checkStreakMilestones(playerName, streak);
        return streak;
    }

    /**
     * Streak milestone ulasildiysa config'teki komutlari calistirir.
     */
    private void checkStreakMilestones(String playerName, final int streak) {
        // Fires only for streak values that have an exact entry, e.g. streak.milestones.7.commands
        // runs at a streak of 7 and not at 8.
        if (!plugin.getConfig().getBoolean("streak.enabled", true)) return;

        String path = "streak.milestones." + streak + ".commands";
        List<String> commands = plugin.getConfig().getStringList(path);
        if (commands == null || commands.isEmpty()) return;

        // Commands and the broadcast are deferred to the main server thread; {player} uses the
        // name as passed in and {streak} the new streak.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            public void run() {
                for (String command : commands) {
                    String cmd = command.trim();
                    if (cmd.startsWith("/")) cmd = cmd.substring(1);
                    cmd = cmd.replace("{player}", playerName)
                             .replace("{streak}", String.valueOf(streak));
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                }
                Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage(
                        "streak.milestone_broadcast",
                        "{player}", playerName, "{streak}", String.valueOf(streak)));
            }
        });
    }

    public synchronized int getTotalVotes(String playerName) {
        return statsConfig.getInt("players." + playerName.toLowerCase() + ".total", 0);
    }

    public synchronized int getMonthVotes(String playerName) {
        // A count left over from an earlier month reads as 0 without rewriting the file; the next
        // recordVote resets it to 1.
        if (!isThisMonth(statsConfig.getString("players." + playerName.toLowerCase() + ".last_date", ""))) return 0;
        return statsConfig.getInt("players." + playerName.toLowerCase() + ".month", 0);
    }

    public synchronized int getStreak(String playerName) {
        return statsConfig.getInt("players." + playerName.toLowerCase() + ".streak", 0);
    }

    /**
     * Oyuncu bugun zaten oy vermis mi?
     */
    public synchronized boolean hasVotedToday(String playerName) {
        String lastDate = statsConfig.getString("players." + playerName.toLowerCase() + ".last_date", "");
        // A player who never voted has "" as last date, which never equals today's formatted date.
        return lastDate.equals(dateFormat.format(new Date()));
    }

    /**
     * Aylik oya gore en cok oy verenler (top N).
     */
    public synchronized List<VoterEntry> getTopVoters(int amount) {
        List<VoterEntry> voters = new ArrayList<VoterEntry>();
        ConfigurationSection section = statsConfig.getConfigurationSection("players");
        if (section == null) return voters;

        for (String key : section.getKeys(false)) {
            String name = section.getString(key + ".name", key);
            // Same month rule as getMonthVotes; players with no votes this month are left out of
            // the ranking.
            int month = isThisMonth(section.getString(key + ".last_date", "")) ? section.getInt(key + ".month", 0) : 0;
            int streak = section.getInt(key + ".streak", 0);
            if (month > 0) {
                voters.add(new VoterEntry(name, month, streak));
            }
        }

        // Descending by monthly votes; Collections.sort is stable, so ties keep the order of
        // getKeys.
        Collections.sort(voters, new Comparator<VoterEntry>() {
            public int compare(VoterEntry a, VoterEntry b) {
                return Integer.compare(b.getVotes(), a.getVotes());
            }
        });

        // Returns a subList view of the sorted list; when amount is at least the list size the
        // whole list comes back.
        if (voters.size() > amount) {
            return voters.subList(0, amount);
        }
        return voters;
    }

    /** last_date is yyyy-MM-dd; a stored month count is this month's only when it falls in this month. */
    private boolean isThisMonth(String lastDate) {
        // Compares the first seven characters of today, year and month, with the start of the
        // stored date; an empty last date never matches.
        return lastDate.startsWith(dateFormat.format(new Date()).substring(0, 7));
    }

    /**
     * Liderlik tablosu satiri.
     */
    public static class VoterEntry {
        private final String name;
        /**
         * Holds the monthly count, as filled in by getTopVoters, not the lifetime total.
         */
        private final int votes;
        private final int streak;

        public VoterEntry(String name, int votes, int streak) {
            this.name = name;
            this.votes = votes;
            this.streak = streak;
        }

        public String getName() { return name; }
        public int getVotes() { return votes; }
        public int getStreak() { return streak; }
    }
}
