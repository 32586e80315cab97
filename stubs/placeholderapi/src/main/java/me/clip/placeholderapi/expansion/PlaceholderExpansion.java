// Stand-in for PlaceholderAPI (not the real one): an expansion answers %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** The value of a placeholder's params, or null when this expansion does not know it. */
    public abstract String onRequest(OfflinePlayer player, String params);

    /**
     * Reversed from the real class, whose onRequest calls this by default: here onRequest is
     * abstract and this only forwards to it.
     */
    public String onPlaceholderRequest(Player player, String params) {
        return onRequest(player, params);
    }

    public boolean canRegister() {
        return true;
    }

    public boolean persist() {
        return false;
    }

    /** Makes the expansion answer its identifier; false when it cannot register. */
    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }
}
