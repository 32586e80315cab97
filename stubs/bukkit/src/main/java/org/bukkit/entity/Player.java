// Stand-in for the Bukkit API (not the real Bukkit): an online player; what it is sent is printed as
// "[name] ...". Operators have every permission, other players none.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player implements OfflinePlayer, CommandSender {

    private final String name;
    private final boolean op;
    private final Location location;
    private final Spigot spigot = new Spigot();
    private volatile boolean online = true;
    private volatile Inventory openInventory;

    public Player(String name, boolean op, World world) {
        this.name = name;
        this.op = op;
        this.location = new Location(world, 0, 64, 0);
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        Server.print("[" + name + "] " + message);
    }

    public Spigot spigot() {
        return spigot;
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Fade-in, stay and fade-out ticks are ignored in this stub.
        Server.print("[" + name + "] title: " + title + " | " + subtitle);
    }

    public void sendTitle(String title, String subtitle) {
        sendTitle(title, subtitle, 10, 70, 20);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored, while Bukkit plays the sound at that place.
        Server.print("[" + name + "] sound: " + sound);
    }

    public Location getLocation() {
        return location.clone();
    }

    /** The inventory this player has open, or null. */
    public Inventory getOpenInventory() {
        // Bukkit returns an InventoryView here, never null, showing the player's own crafting
        // inventory when nothing else is open.
        return openInventory;
    }

    public void openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired and nothing can stop the open, unlike Bukkit.
        openInventory = inventory;
        Server.print("[" + name + "] opened inventory: " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                Server.print("[" + name + "]   " + slot + ": " + inventory.getItem(slot));
            }
        }
    }

    public void closeInventory() {
        // No InventoryCloseEvent is fired here, unlike Bukkit.
        if (openInventory != null) {
            openInventory = null;
            Server.print("[" + name + "] closed the inventory");
        }
    }

    /** Chat components as plain text, each click action after its own text in angle brackets. */
    static String plain(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        for (BaseComponent component : components) {
            if (component instanceof TextComponent) {
                text.append(((TextComponent) component).getText());
            }
            ClickEvent click = component.getClickEvent();
            if (click != null) {
                text.append(" <").append(click.getAction()).append(' ').append(click.getValue()).append('>');
            }
            if (component.getExtra() != null) {
                text.append(plain(component.getExtra().toArray(new BaseComponent[0])));
            }
        }
        return text.toString();
    }

    public class Spigot {

        public void sendMessage(BaseComponent... components) {
            Server.print("[" + name + "] " + plain(components));
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            Server.print("[" + name + "] " + (position == ChatMessageType.ACTION_BAR ? "action bar: " : "") + plain(components));
        }
    }
}
