// Stand-in for the Bukkit API (not the real Bukkit): a world that can spawn the entities the plugins use.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;

public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Non-firework types give a plain Entity here; Bukkit spawns the asked type.
     */
    public Entity spawnEntity(Location location, EntityType type) {
        return type == EntityType.FIREWORK ? new Firework(location) : new Entity(location);
    }
}
