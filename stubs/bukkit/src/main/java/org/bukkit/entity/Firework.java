// Stand-in for the Bukkit API (not the real Bukkit): a firework; the host prints it when its meta is set.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework extends Entity {

    public Firework(Location location) {
        super(location);
    }

    public FireworkMeta getFireworkMeta() {
        // A fresh empty meta on every call, since setFireworkMeta keeps nothing, unlike Bukkit,
        // which returns the firework's current meta.
        return new FireworkMeta();
    }

    public void setFireworkMeta(FireworkMeta meta) {
        Server.print("[world] firework at " + getLocation() + ": " + meta);
    }
}
