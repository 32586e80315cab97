// Stand-in for the Bukkit API (not the real Bukkit): the entity types the plugins spawn.
package org.bukkit.entity;

public enum EntityType {
    /**
     * Only one constant exists here; Bukkit's enum has one for every entity type.
     */
    FIREWORK
}
