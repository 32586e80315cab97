/*
 * Handles the admin command. After the alvinia.admin permission check, it lowercases the first
 * argument and dispatches to pairing, status display, config reload or a test vote. No arguments
 * or an unknown subcommand shows help. Pairing and the test vote only start work in the connect
 * and reward managers, and that work finishes on other threads, so the sender hears the result
 * later.
 */
package io.alvinia.connect.lite;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class LiteAdminCommand implements CommandExecutor {

    private final AlviNiaLite plugin;

    public LiteAdminCommand(AlviNiaLite plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("alvinia.admin")) {
            sender.sendMessage(ChatColor.RED + "Bu komutu kullanma yetkiniz yok.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String sub = args[0].toLowerCase();

        if (sub.equals("bagla") || sub.equals("pair") || sub.equals("esle")) {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Kullanım: /alvinia bagla <eşleştirme_kodu>");
                return true;
            }
            // The code is trimmed before use; the success or failure reply comes from the async
            // pairing task, not from this method.
            String code = args[1].trim();
            plugin.getConnectManager().pairServer(code, sender);
            return true;
        }

        if (sub.equals("durum") || sub.equals("status")) {
            boolean connected = plugin.getConnectManager().isConnected();
            sender.sendMessage(ChatColor.GOLD + "=== [ AlviNia Lite Bağlantı Durumu ] ===");
            sender.sendMessage(ChatColor.YELLOW + "Durum: " + (connected ? ChatColor.GREEN + "● Bağlı (Aktif)" : ChatColor.RED + "● Bağlı Değil"));
            sender.sendMessage(ChatColor.YELLOW + "API URL: " + ChatColor.WHITE + plugin.getConnectManager().getApiUrl());
            sender.sendMessage(ChatColor.YELLOW + "Sürüm: " + ChatColor.AQUA + "v" + plugin.getDescription().getVersion() + " (Lite Edition)");
            return true;
        }

        if (sub.equals("reload") || sub.equals("yenile")) {
            // The managers read the config on every call, so later reads of the token, API URL,
            // reward commands and messages see the reloaded values.
            plugin.reloadConfig();
            sender.sendMessage(ChatColor.GREEN + "[AlviNia Lite] Yapılandırma dosyası yenilendi.");
            return true;
        }

        if (sub.equals("test")) {
            // Test denemesi: Sahte bir oy nesnesi oluşturup ödül vericiyi tetikle
            plugin.getRewardManager().deliverVote(new LiteVoteData(999999, sender.getName(), System.currentTimeMillis()));
            sender.sendMessage(ChatColor.GREEN + "[AlviNia Lite] Test oyu tetiklendi!");
            return true;
        }

        // Every branch returns true, so Bukkit never prints the usage text for this command.
        sendHelp(sender);
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "========== [ AlviNiaConnect Lite ] ==========");
        sender.sendMessage(ChatColor.YELLOW + "/alvinia bagla <kod> " + ChatColor.GRAY + "- Sunucuyu eşleştirir.");
        sender.sendMessage(ChatColor.YELLOW + "/alvinia durum       " + ChatColor.GRAY + "- Bağlantı durumunu gösterir.");
        sender.sendMessage(ChatColor.YELLOW + "/alvinia reload      " + ChatColor.GRAY + "- Ayarları yeniden yükler.");
        sender.sendMessage(ChatColor.YELLOW + "/alvinia test        " + ChatColor.GRAY + "- Test ödülü gönderir.");
        sender.sendMessage(ChatColor.GOLD + "=============================================");
    }
}
