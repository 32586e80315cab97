/*
 * Handles player joins: every join is passed to the reward manager, and players holding
 * alvinia.admin get a reminder to pair the server while no API token is stored. The reminder runs
 * on the main thread 50 ticks (2.5 seconds) later. At that point it re-checks that the player is
 * still online and the server is still unpaired, so pairing in the meantime suppresses it. It then
 * sends two clickable chat buttons: one pre-fills the pair command in the chat box, the other
 * opens the web panel.
 */
package io.alvinia.connect;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerListener implements Listener {

    private final AlviNiaConnect plugin;

    public PlayerListener(AlviNiaConnect plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority lets join handlers at every other priority run before this one.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Oy ödülü işlemleri
        plugin.getRewardManager().handlePlayerJoin(player);

        // Yöneticiye sunucunun bağlı olmadığını hatırlat
        if (player.hasPermission("alvinia.admin")) {
            if (!plugin.getConnectManager().isConnected()) {
                Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                    @Override
                    public void run() {
                        // The player is captured from the event, so isOnline guards against a quit
                        // during the delay.
                        if (!player.isOnline()) return;
                        if (plugin.getConnectManager().isConnected()) return;

                        player.sendMessage(ChatColor.GOLD + "====================================================");
                        player.sendMessage(ChatColor.YELLOW + "  [AlviNia] Sunucunuz henüz AlviNia platformuna bağlı değil!");
                        player.sendMessage(ChatColor.GRAY + "  Tek tıkla bağlayıp oy ödüllerini ve canlı TPS/RAM senkronizasyonunu başlatın:");

                        // Komut butonu oluştur
                        TextComponent button = new TextComponent("  ");
                        TextComponent btnText = new TextComponent(ChatColor.GREEN + "" + ChatColor.BOLD + "[⚡ KODU YAZ VE BAĞLA]");
                        // SUGGEST_COMMAND only places the text, trailing space included, in the
                        // chat input; the admin types the code and sends the command themselves.
                        btnText.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/alvinia bagla "));
                        btnText.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§aKomutu sohbete yapıştırmak için tıkla:\n§f/alvinia bagla <kod>").create()));

                        button.addExtra(btnText);
                        button.addExtra(new TextComponent("  "));

                        // Web panelini açan buton ekle
                        TextComponent webBtn = new TextComponent(ChatColor.AQUA + "" + ChatColor.BOLD + "[🌐 KOD AL (WEB)]");
                        webBtn.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://vote-panel.example/panel"));
                        webBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§bAlviNia panelinden 6 haneli kod almak için tıkla").create()));
                        button.addExtra(webBtn);

                        // Clickable components need spigot().sendMessage; the plain sendMessage
                        // lines around it carry only colour codes.
                        player.spigot().sendMessage(button);
                        player.sendMessage(ChatColor.GOLD + "====================================================");
                    }
                }, 50L);
            }
        }
    }
}
