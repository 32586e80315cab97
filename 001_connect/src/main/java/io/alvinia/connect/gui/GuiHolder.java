/*
 * Marks VoteGui inventories so they can be recognized by holder type; getInventory always returns
 * null.
 */
package io.alvinia.connect.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Custom InventoryHolder marking AlviNia vote GUI inventory instances.
 */
public class GuiHolder implements InventoryHolder {

    @Override
    public Inventory getInventory() {
        return null;
    }
}
