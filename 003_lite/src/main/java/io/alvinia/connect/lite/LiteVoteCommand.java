/*
 * Answers the vote command by sending the sender the configured vote_url as a framed chat block;
 * there is no permission check, and arguments are ignored.
 */
package io.alvinia.connect.lite;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class LiteVoteCommand implements CommandExecutor {

    private final AlviNiaLite plugin;

    public LiteVoteCommand(AlviNiaLite plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A missing vote_url falls back to a fixed default. The value is read on every call, so a
        // config reload takes effect at once.
        String voteUrl = plugin.getConfig().getString("vote_url", "https://alvinia.io");
        
        sender.sendMessage(ChatColor.GOLD + "========================================");
        sender.sendMessage(ChatColor.YELLOW + "  AlviNia Oy Verme Bağlantısı:");
        sender.sendMessage(ChatColor.AQUA + "  ▶ " + ChatColor.UNDERLINE + voteUrl);
        sender.sendMessage(ChatColor.GRAY + "  Oy vererek sunucumuza destek olun!");
        sender.sendMessage(ChatColor.GOLD + "========================================");
        
        return true;
    }
}
