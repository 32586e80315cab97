/*
 * Handles the /alvinia command by switching on its first argument. Help and the account-link code
 * are open to any sender, while every other subcommand sits behind the alvinia.admin permission.
 * The admin branches all work through managers reached via the plugin reference: pairing calls the
 * connect manager on an async task and reports back on the main thread, status reads several
 * managers at once, reload refreshes them and restarts the schedulers, and the test branches build
 * synthetic VoteData for the reward manager. Player senders receive clickable chat components,
 * while other senders get plain text lines with the same content.
 */
package io.alvinia.connect;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Executor for the /alvinia subcommands. Subcommand names and their Turkish/English aliases are
 * matched case-insensitively. Every path returns true, so Bukkit never prints its own usage line.
 */
public class AdminCommand implements CommandExecutor {

    /**
     * One generator shared by every executor instance, used only for the four-digit part of link
     * codes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Owning plugin, through which the config, every manager, the scheduler owner and the version
     * string are reached.
     */
    private final AlviNiaConnect plugin;

    public AdminCommand(AlviNiaConnect plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(final CommandSender sender, Command command, String label, String[] args) {
        // The length check runs before args[0] is read, so a bare /alvinia cannot index past the
        // array. Help sits above the permission gate, so any sender can see it.
        if (args.length == 0 || args[0].equalsIgnoreCase("yardim") || args[0].equalsIgnoreCase("help")) {
            sendInteractiveHelp(sender);
            return true;
        }

        // Lowercased once so that every branch below can compare with plain equals.
        String sub = args[0].toLowerCase();

        // ============================================================
        // /alvinia esle  (Minecraft hesabini AlviNia web hesabina esle)
        // ============================================================
        if (sub.equals("esle") || sub.equals("link")) {
            // The code is built from the player's name and shown with clickable components, so a
            // sender that is not a player stops here.
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Bu komut sadece oyuncular tarafından kullanılabilir.");
                return true;
            }
            final Player player = (Player) sender;
            // Prefix, then up to the first three letters of the name uppercased, then a number
            // from 1000 to 9999. For example, "Steve" with a draw of 3821 gives "MS-STE4821", and
            // the two-letter name "Al" gives "MS-AL" followed by the number.
            String generatedCode = "MS-" + player.getName().substring(0, Math.min(3, player.getName().length())).toUpperCase()
                    + (RANDOM.nextInt(9000) + 1000);

            sender.sendMessage(ChatColor.GOLD + "====================================================");
            sender.sendMessage(ChatColor.YELLOW + "  AlviNia Web Hesabı Eşleme Kodunuz:");
            TextComponent codeMsg = new TextComponent(ChatColor.GREEN + "" + ChatColor.BOLD + "  ▶ " + generatedCode + " ");
            final TextComponent copyBtn = new TextComponent(ChatColor.AQUA + "[📋 KODU KOPYALA]");
            // SUGGEST_COMMAND places the code into the player's chat input without sending it.
            copyBtn.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, generatedCode));
            copyBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§eKodu sohbete yazmak için tıkla").create()));
            codeMsg.addExtra(copyBtn);
            // Components must go through spigot().sendMessage, because the plain sendMessage above
            // only takes strings.
            player.spigot().sendMessage(codeMsg);

            TextComponent webBtn = new TextComponent(ChatColor.YELLOW + "  [🌐 Eşleme Sayfasına Git]");
            webBtn.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://alvinia.example/panel"));
            webBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§aAlviNia panelini tarayıcıda açar").create()));
            player.spigot().sendMessage(webBtn);

            sender.sendMessage(ChatColor.GRAY + "  AlviNia profilinize bu kodu girerek hesabınızı bağlayın!");
            sender.sendMessage(ChatColor.GRAY + "  Kod 15 dakika boyunca geçerlidir.");
            sender.sendMessage(ChatColor.GOLD + "====================================================");
            return true;
        }

        // ============================================================
        // Admin komutlari (izin gerektiren)
        // ============================================================
        if (!sender.hasPermission("alvinia.admin")) {
            // Every branch below this gate needs alvinia.admin, including the fallback help at the
            // end. A non-admin who types an unknown subcommand therefore gets this message, not
            // the help list.
            sender.sendMessage(plugin.getLanguageManager().getMessage("general.no_permission"));
            return true;
        }

        // ============================================================
        // PAIR / BAGLA
        // ============================================================
        if (sub.equals("bagla") || sub.equals("pair") || sub.equals("connect")) {
            // With no code argument, the sender gets usage instructions and no pairing is
            // attempted.
            if (args.length < 2) {
                sendPairHelp(sender);
                return true;
            }

            final String rawCode = args[1].trim().toUpperCase();
            // Input is trimmed and uppercased, then the prefix is added only to bare six-character
            // codes. For example, "ab12cd" becomes "MS-AB12CD", "ms-ab12cd" becomes "MS-AB12CD",
            // and "12345" is passed on unchanged as "12345".
            final String code = rawCode.startsWith("MS-") ? rawCode : (rawCode.length() == 6 ? "MS-" + rawCode : rawCode);

            // Sent before the task is scheduled, so the sender sees feedback at once while pairing
            // runs.
            sender.sendMessage(ChatColor.YELLOW + "[AlviNia] Eşleştirme yapılıyor: " + ChatColor.WHITE + code + ChatColor.YELLOW + " ...");

            // Pairing runs off the main server thread, so the tick loop is not held up while the
            // connect manager works.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
                @Override
                public void run() {
                    // One-element array used as an out-parameter. pair writes its message into
                    // outMsg[0] and returns success, and because the array reference is final, the
                    // inner runnable can read what was written.
                    final String[] outMsg = new String[1];
                    boolean success = plugin.getConnectManager().pair(code, outMsg);

                    // The result is handed back with runTask, so messaging the sender and
                    // restarting schedulers happen on the main thread rather than the async
                    // worker.
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                sender.sendMessage(ChatColor.GREEN + "✔ [AlviNia] " + outMsg[0]);
                                sender.sendMessage(ChatColor.AQUA + "Oy ödülleri ve canlı senkronizasyon başarıyla aktif edildi!");
                                // Schedulers are restarted only after a successful pair; a failure
                                // leaves them as they were.
                                plugin.restartSchedulers();
                            } else {
                                sender.sendMessage(ChatColor.RED + "✖ [AlviNia] Eşleştirme başarısız: " + outMsg[0]);
                                sender.sendMessage(ChatColor.GRAY + "Lütfen AlviNia panelinden (Sunucu Düzenle) yeni bir 6 haneli kod üretin.");
                            }
                        }
                    });
                }
            });
            // Returns before pairing finishes; the outcome reaches the sender later through the
            // main-thread task.
            return true;
        }

        // ============================================================
        // DURUM / STATUS
        // ============================================================
        if (sub.equals("durum") || sub.equals("status") || sub.equals("info")) {
            // All displayed values are read up front on the calling thread before any line is
            // sent.
            boolean connected = plugin.getConnectManager().isConnected();
            // Falls back to "Bilinmiyor" when server_name is absent from the config.
            String serverName  = plugin.getConfig().getString("server_name", "Bilinmiyor");
            String url         = plugin.getConnectManager().getApiUrl();
            int offlineQueue   = plugin.getRewardManager().getPendingOfflineCount();
            int partyVotes     = plugin.getVotePartyManager().getCurrentVotes();
            int partyRequired  = plugin.getVotePartyManager().getRequiredVotes();

            sender.sendMessage(ChatColor.GOLD + "========== [ AlviNiaConnect v" + plugin.getDescription().getVersion() + " ] ==========");
            sender.sendMessage(ChatColor.GRAY + "Bağlantı: " + (connected ? ChatColor.GREEN + "✔ Aktif Bağlı (" + serverName + ")" : ChatColor.RED + "✖ Bağlı Değil"));
            sender.sendMessage(ChatColor.GRAY + "AlviNia API URL: " + ChatColor.WHITE + url);
            sender.sendMessage(ChatColor.GRAY + "Aktif Dil: " + ChatColor.AQUA + plugin.getLanguageManager().getCurrentLang().toUpperCase());
            sender.sendMessage(ChatColor.GRAY + "Vote Party Durumu: " + ChatColor.YELLOW + partyVotes + " / " + partyRequired);
            sender.sendMessage(ChatColor.GRAY + "Bekleyen Çevrimdışı Oy: " + ChatColor.YELLOW + offlineQueue);
            sender.sendMessage(ChatColor.GRAY + "Sunucu Çekirdeği: " + ChatColor.WHITE + plugin.getServer().getName() + " " + plugin.getServer().getBukkitVersion());
            // The pair shortcut appears only while disconnected, and only for players, since other
            // senders cannot click components.
            if (!connected && sender instanceof Player) {
                TextComponent pairHint = new TextComponent(ChatColor.YELLOW + "▶ Sunucuyu hemen bağlamak için: ");
                TextComponent pairBtn = new TextComponent(ChatColor.GREEN + "" + ChatColor.BOLD + "[⚡ KODU GİR VE BAĞLA]");
                // The trailing space leaves the cursor ready for the player to type the code.
                pairBtn.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/alvinia bagla "));
                pairBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§aKomutu sohbete yapıştırmak için tıkla").create()));
                pairHint.addExtra(pairBtn);
                ((Player) sender).spigot().sendMessage(pairHint);
            }
            sender.sendMessage(ChatColor.GOLD + "================================================");
            return true;
        }

        // ============================================================
        // PARTY / PARTIBASLAT
        // ============================================================
        if (sub.equals("party") || sub.equals("partibaslat")) {
            sender.sendMessage(ChatColor.GREEN + "[AlviNia] Toplu Oy Partisi (Vote Party) manuel olarak başlatılıyor...");
            // The notice is sent first, so it shows before anything startParty itself sends.
            plugin.getVotePartyManager().startParty();
            return true;
        }

        // ============================================================
        // RELOAD
        // ============================================================
        if (sub.equals("reload") || sub.equals("yenile")) {
            // The config file is reloaded first, then language, reward queue, stats and vote
            // party, and schedulers are restarted last so they start after every manager has
            // reloaded.
            plugin.reloadConfig();
            plugin.getLanguageManager().reload();
            plugin.getRewardManager().reloadQueue();
            plugin.getStatsManager().reload();
            plugin.getVotePartyManager().reload();
            plugin.restartSchedulers();
            // The message is fetched after the language reload, so it comes from the newly loaded
            // language file.
            sender.sendMessage(plugin.getLanguageManager().getMessage("general.reload_success"));
            return true;
        }

        // ============================================================
        // TEST
        // ============================================================
        if (sub.equals("test")) {
            // User defaults to the sender's name. Arguments from index 2 on are joined with single
            // spaces into the reward name. For example "/alvinia test Steve 1 Aylık VIP" gives
            // user "Steve" and reward "1 Aylık VIP".
            String user = args.length > 1 ? args[1] : sender.getName();
            // Stays null when only a user (or nothing) follows "test"; null selects the standard
            // branch below and non-null the roll branch.
            String customReward = null;
            if (args.length > 2) {
                StringBuilder rewardBuilder = new StringBuilder();
                for (int i = 2; i < args.length; i++) {
                    if (rewardBuilder.length() > 0) rewardBuilder.append(" ");
                    rewardBuilder.append(args[i]);
                }
                customReward = rewardBuilder.toString();
            }

            if (customReward != null) {
                sender.sendMessage(ChatColor.YELLOW + "[AlviNia] '" + user + "' için '" + customReward + "' AlviNia Roll ödülü test ediliyor...");
                
                List<String> commands = new ArrayList<>();
                // The test command targets the user name resolved above, not necessarily the
                // sender.
                commands.add("give " + user + " diamond 3");

                // The six-argument form carries a reward name and a command list. The fixed id
                // 999999 and the loopback address are placed in the vote's id and address slots.
                VoteData rollTestVote = new VoteData(
                    999999,
                    user,
                    "127.0.0.1",
                    "AlviNia Roll Test",
                    customReward,
                    commands
                );
                plugin.getRewardManager().processVote(rollTestVote);
                sender.sendMessage(ChatColor.GREEN + "[AlviNia] AlviNia Roll ödül ve efekt testi gönderildi!");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "[AlviNia] '" + user + "' adına standart test oyu simüle ediliyor...");

                // The four-argument form has no reward name or command list, so the reward manager
                // receives a plain vote with only id, user, address and service.
                VoteData testVote = new VoteData(
                    999999,
                    user,
                    "127.0.0.1",
                    "Simulated Test"
                );
                plugin.getRewardManager().processVote(testVote);
                sender.sendMessage(ChatColor.GREEN + "[AlviNia] Standart test oyu ve efektleri işlendi.");
            }
            return true;
        }

        // ============================================================
        // TESTRULET / TESTROLL
        // ============================================================
        if (sub.equals("testrulet") || sub.equals("testroll")) {
            // Defaults the user the same way as the test branch, but the reward name and command
            // are fixed.
            String user = args.length > 1 ? args[1] : sender.getName();
            sender.sendMessage(ChatColor.GOLD + "[AlviNia] '" + user + "' adına AlviNia Roll VIP+ Üyelik ödülü test ediliyor...");

            List<String> commands = new ArrayList<>();
            commands.add("give " + user + " netherite_sword 1");

            // Id 999998 differs from the 999999 used by the test branch.
            VoteData rouletteTestVote = new VoteData(
                999998,
                user,
                "127.0.0.1",
                "AlviNia Roll Case",
                "1 Aylık VIP+ Üyelik",
                commands
            );
            plugin.getRewardManager().processVote(rouletteTestVote);
            sender.sendMessage(ChatColor.GREEN + "[AlviNia] Rulet / Kasa efekt testi başarıyla tetiklendi!");
            return true;
        }

        // Reached only by senders holding alvinia.admin whose subcommand matched no branch above.
        sendInteractiveHelp(sender);
        return true;
    }

    /**
     * Usage for bagla when no code is given. Players also get a row that pre-fills "/alvinia
     * bagla " and a button that opens the panel.
     */
    private void sendPairHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "====================================================");
        sender.sendMessage(ChatColor.YELLOW + "  AlviNiaConnect Eşleştirme:");
        sender.sendMessage(ChatColor.GRAY + "  Kullanım: " + ChatColor.WHITE + "/alvinia bagla <6-haneli-kod>");
        sender.sendMessage(ChatColor.GRAY + "  Kodu AlviNia panelinizden (Sunucu Düzenle -> AlviNiaConnect) alabilirsiniz.");
        if (sender instanceof Player) {
            Player player = (Player) sender;
            TextComponent row = new TextComponent("  ");
            TextComponent typeBtn = new TextComponent(ChatColor.GREEN + "" + ChatColor.BOLD + "[⚡ KODU YAZMAK İÇİN TIKLA]");
            typeBtn.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/alvinia bagla "));
            typeBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§eSohbete komutu yazar, sonuna kodu girin").create()));
            row.addExtra(typeBtn);
            row.addExtra(new TextComponent("  "));
            TextComponent webBtn = new TextComponent(ChatColor.AQUA + "" + ChatColor.BOLD + "[🌐 PANELİ AÇ]");
            webBtn.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://alvinia.example/panel"));
            webBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§aTarayıcıda AlviNia panelini açar").create()));
            row.addExtra(webBtn);
            player.spigot().sendMessage(row);
        }
        sender.sendMessage(ChatColor.GOLD + "====================================================");
    }

    /**
     * The version header goes to every sender. Players then get one clickable row per command, and
     * other senders get padded plain lines with the same descriptions.
     */
    private void sendInteractiveHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "--- [ AlviNiaConnect v" + plugin.getDescription().getVersion() + " Yönetim Komutları ] ---");
        if (sender instanceof Player) {
            Player player = (Player) sender;
            // Suggestion values that end in a space leave the cursor after the command, ready for
            // an argument; the others suggest the complete command.
            sendClickableHelpRow(player, "/alvinia bagla <kod>", "Sunucuyu AlviNia paneline bağlar.", "/alvinia bagla ");
            sendClickableHelpRow(player, "/alvinia durum", "Bağlantı, parti ve kuyruk durumunu gösterir.", "/alvinia durum");
            sendClickableHelpRow(player, "/alvinia party", "Vote Party'yi anında manuel başlatır.", "/alvinia party");
            sendClickableHelpRow(player, "/alvinia esle", "Minecraft hesabını AlviNia'a bağlar.", "/alvinia esle");
            sendClickableHelpRow(player, "/alvinia reload", "Yapılandırmayı ve dil dosyalarını yeniler.", "/alvinia reload");
            sendClickableHelpRow(player, "/alvinia test", "Standart veya özel ödül efektini test eder.", "/alvinia test ");
            sendClickableHelpRow(player, "/alvinia testrulet", "AlviNia Roll kasa kazanma efektini test eder.", "/alvinia testrulet ");
            sendClickableHelpRow(player, "/oy", "Oy verme menüsünü (/oy GUI) açar.", "/oy");
            sendClickableHelpRow(player, "/oy top", "Bu ayın en çok oy verenlerini listeler.", "/oy top");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "/alvinia bagla <kod>         " + ChatColor.GRAY + "- Sunucuyu AlviNia paneline bağlar.");
            sender.sendMessage(ChatColor.YELLOW + "/alvinia durum               " + ChatColor.GRAY + "- Bağlantı, parti ve kuyruk durumunu gösterir.");
            sender.sendMessage(ChatColor.YELLOW + "/alvinia party               " + ChatColor.GRAY + "- Vote Party'yi manuel başlatır.");
            sender.sendMessage(ChatColor.YELLOW + "/alvinia esle                " + ChatColor.GRAY + "- Minecraft hesabını AlviNia'a bağlar.");
            sender.sendMessage(ChatColor.YELLOW + "/alvinia reload              " + ChatColor.GRAY + "- Yapılandırmayı ve dil dosyalarını yeniler.");
            sender.sendMessage(ChatColor.YELLOW + "/alvinia test [isim] [ödül]  " + ChatColor.GRAY + "- Standart veya özel ödül efektini test eder.");
            sender.sendMessage(ChatColor.YELLOW + "/alvinia testrulet [isim]    " + ChatColor.GRAY + "- AlviNia Roll kasa kazanma efektini test eder.");
            sender.sendMessage(ChatColor.YELLOW + "/oy                           " + ChatColor.GRAY + "- Oy verme menüsünü (/oy GUI) açar.");
            sender.sendMessage(ChatColor.YELLOW + "/oy top                       " + ChatColor.GRAY + "- Bu ayın en çok oy verenlerini listeler.");
        }
    }

    /**
     * Builds one chat line per command; clicking it places suggestValue in the chat input.
     */
    private void sendClickableHelpRow(Player player, String commandLabel, String description, String suggestValue) {
        TextComponent cmdComp = new TextComponent(ChatColor.YELLOW + commandLabel + " ");
        cmdComp.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, suggestValue));
        cmdComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§eKomutu sohbete yazmak için tıkla:\n§f" + commandLabel).create()));
        // Added as an extra so it inherits the parent's click and hover events, which makes the
        // description part of the same clickable line.
        cmdComp.addExtra(new TextComponent(ChatColor.GRAY + "- " + description));
        player.spigot().sendMessage(cmdComp);
    }
}
