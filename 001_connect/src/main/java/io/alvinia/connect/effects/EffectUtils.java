/*
 * Static helpers that show titles, action bars, fireworks and sounds to players across server
 * versions. Each helper first tries the current Bukkit or Spigot API and, if that throws, a
 * fallback path. Every failure is swallowed, so a missing feature only means the effect does not
 * appear. The action-bar fallback builds a chat packet by reflection, with getNmsVersion forming
 * the server class names and sendPacket delivering it.
 */
package io.alvinia.connect.effects;

import java.lang.reflect.Method;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;

public class EffectUtils {

    /**
     * Null or offline players are skipped. The timings are passed through, but the two-argument
     * fallback drops them.
     */
    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (player == null || !player.isOnline()) return;
        try {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        } catch (Throwable t) {
            try {
                // Older servers only offer the two-argument variant
                player.sendTitle(title, subtitle);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void sendActionBar(Player player, String message) {
        if (player == null || !player.isOnline()) return;
        try {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
        } catch (Throwable ignored) {
            // Fallback technique for older MC version
            try {
                String version = getNmsVersion();

                Class<?> chatSerializerClass = Class.forName("net.minecraft.server." + version + ".IChatBaseComponent$ChatSerializer");
                Method aMethod = chatSerializerClass.getMethod("a", String.class);
                // Backslashes are escaped before quotes. In the other order, the backslash added
                // before each quote would itself be doubled and break the JSON; for example, a"b
                // becomes {"text": "a\"b"}.
                Object iChatComponent = aMethod.invoke(null, "{\"text\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");

                Class<?> packetClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutChat");
                Object packet = packetClass.getConstructor(Class.forName("net.minecraft.server." + version + ".IChatBaseComponent"), byte.class)
                        .newInstance(iChatComponent, (byte) 2);

                sendPacket(player, packet);
            } catch (Throwable ignoredInner) {
            }
        }
    }

    public static void spawnFirework(Location loc) {
        if (loc == null || loc.getWorld() == null) return;
        try {
            // The location is cloned so the caller's Location is not moved, and the rocket starts
            // 1.2 blocks above it.
            Location spawnLoc = loc.clone().add(0, 1.2, 0);
            Firework firework = (Firework) loc.getWorld().spawnEntity(spawnLoc, EntityType.FIREWORK);
            FireworkMeta fm = firework.getFireworkMeta();

            FireworkEffect effect1 = FireworkEffect.builder()
                    .flicker(true)
                    .trail(true)
                    .withColor(Color.ORANGE, Color.YELLOW, Color.AQUA)
                    .withFade(Color.WHITE, Color.LIME)
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .build();

            FireworkEffect effect2 = FireworkEffect.builder()
                    .flicker(true)
                    .trail(true)
                    .withColor(Color.LIME, Color.FUCHSIA, Color.YELLOW)
                    .withFade(Color.AQUA, Color.WHITE)
                    .with(FireworkEffect.Type.STAR)
                    .build();

            // Both effects go on one rocket, so it bursts as a large ball and a star together, and
            // power 1 gives a short flight before the burst.
            fm.addEffects(effect1, effect2);
            fm.setPower(1);
            firework.setFireworkMeta(fm);
        } catch (Throwable ignored) {
        }
    }

    public static void playSoundSafe(Player player, String modernName, String legacyName, float volume, float pitch) {
        if (player == null || !player.isOnline()) return;
        try {
            // Try modern name first
            org.bukkit.Sound sound = org.bukkit.Sound.valueOf(modernName);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (Throwable t) {
            try {
                // Fallback to legacy name
                org.bukkit.Sound sound = org.bukkit.Sound.valueOf(legacyName);
                player.playSound(player.getLocation(), sound, volume, pitch);
            } catch (Throwable ignored) {
            }
        }
    }

    private static String getNmsVersion() {
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        // Returns the last segment of the server implementation's package name, for example c from
        // a.b.c.
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /**
     * Walks by reflection from the Bukkit player to its handle, then to its playerConnection
     * field, then to that connection's sendPacket method. Any missing step throws to the caller,
     * which ignores it.
     */
    private static void sendPacket(Player player, Object packet) throws Exception {
        Method getHandle = player.getClass().getMethod("getHandle");
        Object handle = getHandle.invoke(player);
        java.lang.reflect.Field playerConnectionField = handle.getClass().getField("playerConnection");
        Object playerConnection = playerConnectionField.get(handle);
        Method sendPacket = playerConnection.getClass().getMethod("sendPacket", Class.forName("net.minecraft.server." + getNmsVersion() + ".Packet"));
        sendPacket.invoke(playerConnection, packet);
    }
}
