// Stand-in for a Minecraft server with the Bukkit API (not the real Bukkit): it loads plugin jars or
// classes folders, runs their commands, events, plugin messages and tasks, and reads console lines.
// Everything the plugins show is printed one line an event, colour codes stripped.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface; this stub is a class that registers itself through
 * Bukkit.setServer when built.
 */
public class Server {

    private final File root;
    private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<String, Player>());
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<String, PluginCommand>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final World world = new World("world");

    /** A server whose plugins keep their data under root/plugins/. */
    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public static void print(String line) {
        System.out.println(line.replaceAll("(?i)\u00A7[0-9a-fk-orx]", ""));
    }

    public static Logger logger(final String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Reads each plugin.yml and creates the plugins in the order given; their classes share one loader. */
    public void load(File... paths) throws Exception {
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = paths[i].toURI().toURL();
        }
        ClassLoader classes = new URLClassLoader(urls, Server.class.getClassLoader());
        for (URL url : urls) {
            ClassLoader resources = new URLClassLoader(new URL[] {url}, null);
            Map<String, Object> yaml;
            try (InputStream in = resources.getResourceAsStream("plugin.yml")) {
                if (in == null) {
                    throw new IllegalArgumentException(url + " holds no plugin.yml");
                }
                yaml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            PluginDescriptionFile description = new PluginDescriptionFile(yaml);
            JavaPlugin plugin = (JavaPlugin) classes.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(root, "plugins/" + description.getName()), resources);
            for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
                PluginCommand command = new PluginCommand(entry.getKey(), plugin);
                commands.put(entry.getKey().toLowerCase(), command);
                Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
                for (Object alias : aliases instanceof List ? (List<?>) aliases
                        : aliases == null ? Collections.emptyList() : Collections.singletonList(aliases)) {
                    commands.putIfAbsent(alias.toString().toLowerCase(), command);
                }
            }
            pluginManager.addPlugin(plugin);
            print("Loaded " + description.getName() + " v" + description.getVersion());
        }
    }

    /** Enables the loaded plugins on the main thread, in the order they were loaded. */
    public void enable() throws Exception {
        scheduler.callOnMainThread(() -> {
            for (JavaPlugin plugin : pluginManager.getPlugins()) {
                print("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                plugin.setEnabled(true);
            }
        });
        print("Done: type join <player> [op], quit, as, tab, click, message, stop or a command");
    }

    /** Runs one console line on the main thread and waits for it. */
    public void line(String line) throws Exception {
        scheduler.callOnMainThread(() -> {
            try {
                handle(line);
            } catch (RuntimeException e) {
                print("[server] cannot run '" + line + "': " + e.getMessage());
            }
        });
    }

    private void handle(String line) {
        String[] words = line.trim().split(" ");
        switch (words[0]) {
            case "join":
                Player joined = new Player(words[1], words.length > 2 && words[2].equals("op"), world);
                players.put(words[1].toLowerCase(), joined);
                print(joined.getName() + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(joined));
                break;
            case "quit":
                online(words[1]).setOnline(false);
                players.remove(words[1].toLowerCase());
                print(words[1] + " left the game");
                break;
            case "as":
                dispatchCommand(online(words[1]), rest(line, 2));
                break;
            case "tab":
                tab(words[1].equals("console") ? console : online(words[1]), rest(line, 2));
                break;
            case "click":
                click(online(words[1]), Integer.parseInt(words[2]));
                break;
            case "message":
                if (!messenger.dispatchIncomingMessage(online(words[1]), words[2], Base64.getDecoder().decode(words[3]))) {
                    print("[server] no plugin listens on " + words[2]);
                }
                break;
            default:
                dispatchCommand(console, line.trim());
        }
    }

    /** The text after the first n words of a line, later spaces kept (a trailing one starts a new argument). */
    private static String rest(String line, int n) {
        String[] parts = line.replaceAll("^\\s+", "").split(" ", n + 1);
        if (parts.length <= n) {
            throw new IllegalArgumentException("a command is missing");
        }
        return parts[n];
    }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** A click takes the slot's item out of the open inventory unless a listener cancels it. */
    private void click(Player player, int slot) {
        Inventory inventory = player.getOpenInventory();
        if (inventory == null) {
            throw new IllegalArgumentException(player.getName() + " has no inventory open");
        }
        InventoryClickEvent event = new InventoryClickEvent(player, inventory, slot);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && inventory.getItem(slot) != null) {
            print("[" + player.getName() + "] took " + inventory.getItem(slot) + " out of slot " + slot);
            inventory.setItem(slot, null);
        }
    }

    /** Prints the completions of the last argument; a command alone completes its first argument. */
    private void tab(CommandSender sender, String text) {
        String[] parts = text.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) {
            print("[tab] no completions");
            return;
        }
        String[] args = parts.length == 1 ? new String[] {""} : Arrays.copyOfRange(parts, 1, parts.length);
        print("[tab] " + String.join(", ", command.getTabCompleter().onTabComplete(sender, command, parts[0], args)));
    }

    /** Disables the plugins on the main thread, last loaded first, then stops the scheduler. */
    public void stop() throws Exception {
        scheduler.callOnMainThread(() -> {
            List<JavaPlugin> plugins = new ArrayList<JavaPlugin>(pluginManager.getPlugins());
            Collections.reverse(plugins);
            for (JavaPlugin plugin : plugins) {
                plugin.setEnabled(false);
            }
        });
        scheduler.shutdown();
        print("Server stopped");
    }

    /**
     * These three return fixed strings in this stub, where a real server reports its own name and
     * versions.
     */
    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "standin-1.0 (MC: 1.21)";
    }

    public String getBukkitVersion() {
        return "1.21-R0.1-STANDIN";
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<Player>(players.values());
        }
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs a plugin's command; a command no plugin owns is printed as "[server] ran: ...". */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // An unknown command is only printed and returns false here; a real server also runs its
        // built-in commands, such as give.
        if (command == null) {
            print("[server] ran: " + commandLine);
            return false;
        }
        // With no executor set, a command does nothing and returns false here.
        if (command.getExecutor() == null) {
            return false;
        }
        try {
            return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", t);
            return true;
        }
    }

    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return players.size();
    }
}
