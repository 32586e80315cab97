// Stand-in for the Bukkit API (not the real Bukkit): something that listeners are told about.
package org.bukkit.event;

/**
 * Bukkit's Event also requires getHandlers and a HandlerList; this one asks for nothing.
 */
public abstract class Event {
}
