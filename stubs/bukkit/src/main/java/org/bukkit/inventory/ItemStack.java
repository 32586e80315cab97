// Stand-in for the Bukkit API (not the real Bukkit): a stack of items with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private final int amount;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        this.amount = amount;
    }

    public ItemMeta getItemMeta() {
        // The stored meta itself, not a copy as in Bukkit, so changes show without setItemMeta.
        return meta;
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    @Override
    public String toString() {
        return amount + "x " + type + " \"" + meta.getDisplayName() + "\" " + meta.getLore();
    }
}
