/*
 * Registers PlaceholderAPI placeholders under the alvinia identifier. They report vote-party
 * progress and per-player vote statistics, read from the vote-party and stats managers on each
 * request. Identifiers are matched case-insensitively. Global ones are answered before any player
 * check, so they work without a player.
 */
package io.alvinia.connect.hook;

import io.alvinia.connect.AlviNiaConnect;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class AlviNiaExpansion extends PlaceholderExpansion {

    private final AlviNiaConnect plugin;

    public AlviNiaExpansion(AlviNiaConnect plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String getIdentifier() {
        return "alvinia";
    }

    @Override
    public String getAuthor() {
        return "AlviNia";
    }

    @Override
    public String getVersion() {
        // Reports the plugin's own version from its descriptor.
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        // Global placeholders (don't need player context)
        String idLower = identifier.toLowerCase();
        if (idLower.equals("voteparty_current")) {
            return String.valueOf(plugin.getVotePartyManager().getCurrentVotes());
        }
        // voteparty_needed and voteparty_required are aliases for the same value, as are votes and
        // total_votes below.
        if (idLower.equals("voteparty_needed") || idLower.equals("voteparty_required")) {
            return String.valueOf(plugin.getVotePartyManager().getRequiredVotes());
        }
        if (idLower.equals("voteparty_remaining")) {
            return String.valueOf(plugin.getVotePartyManager().getRemainingVotes());
        }
        if (idLower.equals("voteparty_percent")) {
            return String.valueOf(plugin.getVotePartyManager().getPercent());
        }
        if (idLower.equals("voteparty_bar")) {
            return plugin.getVotePartyManager().getProgressBar();
        }

        // Player-specific placeholders
        if (player == null || player.getName() == null) {
            return "";
        }

        String username = player.getName();

        if (idLower.equals("votes") || idLower.equals("total_votes")) {
            return String.valueOf(plugin.getStatsManager().getTotalVotes(username));
        }
        if (idLower.equals("month_votes")) {
            return String.valueOf(plugin.getStatsManager().getMonthVotes(username));
        }
        if (idLower.equals("streak")) {
            return String.valueOf(plugin.getStatsManager().getStreak(username));
        }
        if (idLower.equals("has_voted_today")) {
            // Returns the literal strings yes and no, not translated messages.
            return plugin.getStatsManager().hasVotedToday(username) ? "yes" : "no";
        }

        return null; // Placeholder is unknown
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        return onRequest(player, identifier);
    }
}
