// Stand-in for the Bukkit API (not the real Bukkit): the item types the plugins use.
package org.bukkit;

public enum Material {
    BEACON, BOOK, CHEST, DIAMOND, GRAY_STAINED_GLASS_PANE, STONE
}
