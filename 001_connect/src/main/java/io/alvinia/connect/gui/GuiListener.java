/*
 * Guards the vote menu. Any click whose top inventory is held by a GuiHolder is cancelled, and a
 * click on the vote slot closes the menu and sends the vote link through VoteCommand.
 */
package io.alvinia.connect.gui;

import io.alvinia.connect.AlviNiaConnect;
import io.alvinia.connect.VoteCommand;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Oy menüsündeki tıklamalar: menüden hiçbir eşya alınamaz; oy eşyası (slot 11) menüyü kapatıp oy
 * linkini verir.
 */
public class GuiListener implements Listener {

    private final AlviNiaConnect plugin;

    public GuiListener(AlviNiaConnect plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof GuiHolder)) {
            return;
        }
        // Every click is cancelled while the menu is open, including clicks in the player's own
        // inventory, so nothing can be moved into or out of the menu, not even by shift-click.
        event.setCancelled(true);

        // Raw slots number the top inventory first, so VOTE_SLOT matches only the menu's own slot
        // and never the same index in the player's inventory.
        if (event.getRawSlot() == VoteGui.VOTE_SLOT) {
            // The cast needs the clicker to be a Player, which getWhoClicked only gives as a
            // HumanEntity.
            Player player = (Player) event.getWhoClicked();
            player.closeInventory();
            VoteCommand.sendVoteLink(plugin, player);
        }
    }
}
