// Stand-in for a BungeeCord proxy (not the real one), on the real bungeecord-api: the API's own
// PluginManager loads the plugin jars from ./plugins/; sub-servers, players and the console are
// plain stand-ins. Console lines: "<command> [args]", "server <name>", "join <player> <server>",
// "as <player> <command> [args]" and "stop". Data sent to a sub-server is printed as
// "[<server>] <channel> <base64>", which the Bukkit stand-in's message line takes as it is.
package standin.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * A ProxyServer whose console, sub-servers and players are JDK interface proxies that print what
 * they are given instead of talking to clients; apart from plugin loading, command dispatch,
 * scheduling and channel bookkeeping, most calls throw UnsupportedOperationException, unlike
 * BungeeCord, which implements the whole API.
 */
public class StandInProxy extends ProxyServer {

    private final File root;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, ServerInfo> servers = Collections.synchronizedMap(new LinkedHashMap<String, ServerInfo>());
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<String, ProxiedPlayer>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final CommandSender console = (CommandSender) stand(CommandSender.class, "CONSOLE", this::sender);

    /** A proxy whose plugins are the jars in root/plugins/. */
    public StandInProxy(File root) {
        this.root = root;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = record.getParameters() == null ? record.getMessage()
                        : MessageFormat.format(record.getMessage(), record.getParameters());
                print("[" + record.getLevel() + "] " + message + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The API keeps one proxy a JVM; a new stand-in takes the place of the one before it, as the tests start several.
        try {
            Field instance = ProxyServer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        pluginManager = new PluginManager(this);
        // The proxy's own alert command, which proxy_commands may use: a broadcast of its text.
        pluginManager.registerCommand(null, new Command("alert", "bungeecord.command.alert") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                broadcast("[Alert] " + String.join(" ", args));
            }
        });
    }

    public static void print(String line) {
        System.out.println(line.replaceAll("(?i)\u00A7[0-9a-fk-orx]", ""));
    }

    /** Chat components as plain text, each click action in angle brackets after its component. */
    static String plain(Object message) {
        if (!(message instanceof BaseComponent[]) && !(message instanceof BaseComponent)) {
            return message instanceof String[] ? String.join("\n", (String[]) message) : String.valueOf(message);
        }
        StringBuilder text = new StringBuilder();
        for (BaseComponent component : message instanceof BaseComponent ? new BaseComponent[] {(BaseComponent) message} : (BaseComponent[]) message) {
            text.append(component.toPlainText());
            if (component.getClickEvent() != null) {
                text.append(" <").append(component.getClickEvent().getAction()).append(' ').append(component.getClickEvent().getValue()).append('>');
            }
        }
        return text.toString();
    }

    /** An interface instance whose calls go to the handler; equals, hashCode and toString by identity and name. */
    private static Object stand(Class<?> type, String name, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                case "getName":
                    return name;
                default:
                    return handler.invoke(self, method, args);
            }
        });
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException(method.getName() + " is not in the stand-in");
    }

    /** The console: every permission; its messages are printed as they are. */
    private Object sender(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "hasPermission":
                return true;
            case "sendMessage":
            case "sendMessages":
                print(plain(args[0]));
                return null;
            default:
                return unsupported(method);
        }
    }

    private ServerInfo server(String name) {
        return (ServerInfo) stand(ServerInfo.class, name, (self, method, args) -> {
            switch (method.getName()) {
                case "sendData":
                    print("[" + name + "] " + args[0] + " " + Base64.getEncoder().encodeToString((byte[]) args[1]));
                    // Data is only printed, never sent over a connection, and the boolean form
                    // always answers true, whereas BungeeCord's ServerInfo sends it through a
                    // player on that server or queues it.
                    return method.getReturnType() == boolean.class ? true : null;
                case "getPlayers":
                    Collection<ProxiedPlayer> on = new ArrayList<ProxiedPlayer>();
                    for (ProxiedPlayer player : players.values()) {
                        if (player.getServer().getInfo() == self) {
                            on.add(player);
                        }
                    }
                    return on;
                default:
                    return unsupported(method);
            }
        });
    }

    /** A player connected to a sub-server, with no permissions; what it is sent is printed as "[name] ...". */
    private ProxiedPlayer player(String name, ServerInfo info) {
        Server connection = (Server) stand(Server.class, info.getName(), (self, method, args) -> {
            if (method.getName().equals("getInfo")) {
                return info;
            }
            if (method.getName().equals("sendData")) {
                info.sendData((String) args[0], (byte[]) args[1]);
                return null;
            }
            return unsupported(method);
        });
        return (ProxiedPlayer) stand(ProxiedPlayer.class, name, (self, method, args) -> {
            switch (method.getName()) {
                case "isConnected":
                    return players.get(name.toLowerCase()) == self;
                case "hasPermission":
                    // Every permission check fails here, unlike BungeeCord, where a player's
                    // permissions come from the groups in the proxy's configuration.
                    return false;
                case "getServer":
                    return connection;
                case "getUniqueId":
                    // Always the offline-mode UUID derived from the name, whereas a BungeeCord
                    // proxy in online mode gives players their account UUID.
                    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                case "sendMessage":
                case "sendMessages":
                    print("[" + name + "] " + plain(args[args.length - 1]));
                    return null;
                default:
                    return unsupported(method);
            }
        });
    }

    /** Loads and enables the plugin jars of plugins/. */
    public void start() {
        getPluginsFolder().mkdirs();
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        print("Done: type server <name>, join <player> <server>, as <player> <command>, stop or a command");
    }

    /** Runs one console line. */
    public void line(String line) {
        String[] words = line.trim().split(" ");
        try {
            switch (words[0]) {
                case "server":
                    servers.put(words[1], server(words[1]));
                    print("[proxy] sub-server " + words[1] + " added");
                    break;
                case "join":
                    ServerInfo info = getServerInfo(words[2]);
                    if (info == null) {
                        throw new IllegalArgumentException("no sub-server " + words[2]);
                    }
                    players.put(words[1].toLowerCase(), player(words[1], info));
                    print(words[1] + " joined the proxy on " + words[2]);
                    break;
                case "as":
                    ProxiedPlayer player = getPlayer(words[1]);
                    if (player == null) {
                        throw new IllegalArgumentException(words[1] + " is not on the proxy");
                    }
                    dispatch(player, line.trim().split(" ", 3)[2]);
                    break;
                default:
                    dispatch(console, line.trim());
            }
        } catch (RuntimeException e) {
            print("[proxy] cannot run '" + line + "': " + e.getMessage());
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!pluginManager.dispatchCommand(sender, commandLine)) {
            print("[proxy] ran: " + commandLine);
        }
    }

    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        scheduler.shutdown();
        print("Proxy stopped");
    }

    @Override
    public void stop(String reason) {
        // The reason is ignored; BungeeCord shows it to the players it disconnects while stopping.
        stop();
    }

    @Override
    public String getName() {
        return "BungeeCord-StandIn";
    }

    @Override
    public String getVersion() {
        return "standin-1.0";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only no_permission has a fixed text, and any other key comes back as the key followed by
        // its arguments, unlike BungeeCord, which formats messages from its language bundle.
        return name.equals("no_permission") ? "You may not run this command." : name + " " + Arrays.toString(args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<ProxiedPlayer>(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        for (ProxiedPlayer player : players.values()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        synchronized (servers) {
            return new LinkedHashMap<String, ServerInfo>(servers);
        }
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return new ArrayList<String>(channels);
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File(root, "plugins");
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        // The message is only printed, not sent to the connected players as BungeeCord does.
        print("[broadcast] " + message);
    }

    @Override
    public void broadcast(BaseComponent... message) {
        broadcast(plain(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        broadcast(plain(message));
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, whereas BungeeCord takes the disabled commands from its configuration.
        return Collections.emptyList();
    }

    /** Only the setting the API's command dispatch reads: commands are not logged. */
    @Override
    public ProxyConfig getConfig() {
        // A new object on each call, in which only isLogCommands answers (false) and every other
        // setting throws, unlike BungeeCord, which returns the configuration loaded from its
        // config file.
        return (ProxyConfig) stand(ProxyConfig.class, "config", (self, method, args) ->
                method.getName().equals("isLogCommands") ? false : unsupported(method));
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        StandInProxy proxy = new StandInProxy(new File("."));
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.trim().isEmpty()) {
                proxy.line(line);
            }
        }
        proxy.stop();
    }
}
