/*
 * Routes /oy by its first argument. The top list is read from StatsManager and sent one language
 * line per voter. A player otherwise gets VoteGui. Every remaining case ends in sendVoteLink,
 * which the GUI listener also calls for its vote item.
 */
package io.alvinia.connect;

import io.alvinia.connect.gui.VoteGui;
import io.alvinia.connect.stats.StatsManager;

import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Executor for /oy: a player gets the vote GUI, "top" or "siralama" lists this month's top voters,
 * and "link", or /oy from the console, gives the vote link.
 */
public class VoteCommand implements CommandExecutor {

    private final AlviNiaConnect plugin;

    public VoteCommand(AlviNiaConnect plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument the word is "menu"; lowercasing makes "TOP" and "Siralama" match too.
        String sub = args.length > 0 ? args[0].toLowerCase() : "menu";

        if (sub.equals("top") || sub.equals("siralama")) {
            // At most ten entries; ranks come from list position, so the first entry prints as #1.
            List<StatsManager.VoterEntry> top = plugin.getStatsManager().getTopVoters(10);
            if (top.isEmpty()) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("top.empty"));
                // Returning true on every path keeps Bukkit from printing the command's usage
                // text.
                return true;
            }
            sender.sendMessage(plugin.getLanguageManager().getMessage("top.header"));
            for (int i = 0; i < top.size(); i++) {
                StatsManager.VoterEntry entry = top.get(i);
                sender.sendMessage(plugin.getLanguageManager().getMessage("top.line",
                        "{rank}", String.valueOf(i + 1),
                        "{player}", entry.getName(),
                        "{votes}", String.valueOf(entry.getVotes()),
                        "{streak}", String.valueOf(entry.getStreak())));
            }
            return true;
        }

        // Konsol menü açamaz, oy linkini alır
        if (sender instanceof Player && !sub.equals("link")) {
            // Any other word, unknown ones included, opens the menu for a player.
            VoteGui.open(plugin, (Player) sender);
            return true;
        }
        // Reached by the console for every word except top and siralama, and by players only with
        // "link".
        sendVoteLink(plugin, sender);
        return true;
    }

    /**
     * The vote_url link; players get it as a clickable row, the console as a plain line. Also used
     * by the GUI's vote item.
     */
    public static void sendVoteLink(AlviNiaConnect plugin, CommandSender sender) {
        // vote_url is read on every call, so a new value from pairing or a reload is used at once.
        String voteUrl = plugin.getConfig().getString("vote_url", "");
        String line = plugin.getLanguageManager().getMessage("vote.link", "{url}", voteUrl);
        if (sender instanceof Player) {
            TextComponent link = new TextComponent(line);
            // The click opens the same URL that is shown in the text, and the hover line comes
            // from vote.link_hover.
            link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, voteUrl));
            link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(plugin.getLanguageManager().getMessage("vote.link_hover")).create()));
            ((Player) sender).spigot().sendMessage(link);
        } else {
            // The console gets the same text with no click action.
            sender.sendMessage(line);
        }
    }
}
