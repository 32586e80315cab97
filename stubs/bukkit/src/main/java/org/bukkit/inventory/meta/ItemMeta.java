// Stand-in for the Bukkit API (not the real Bukkit): display name and lore of an item.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class ItemMeta {

    private String displayName;
    private List<String> lore = new ArrayList<String>();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getLore() {
        // The live list, empty when unset; Bukkit returns a copy, or null without lore.
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = new ArrayList<String>(lore);
    }
}
