// Stand-in for the Bukkit API (not the real Bukkit): plugin channels and their listeners.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {

    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<String, List<PluginMessageListener>>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        // The channel name is not checked, and a repeated registration is added again, so the
        // listener hears each message twice; Bukkit rejects both.
        incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<PluginMessageListener>()).add(listener);
    }

    /** The plugins send nothing back to a proxy here, so outgoing channels need no record. */
    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
    }

    /** Hands a message that arrived through a player to every listener of its channel; false when none listens. */
    public boolean dispatchIncomingMessage(Player source, String channel, byte[] message) {
        List<PluginMessageListener> listeners = incoming.get(channel);
        if (listeners == null) {
            return false;
        }
        for (PluginMessageListener listener : listeners) {
            listener.onPluginMessageReceived(channel, source, message);
        }
        return true;
    }
}
