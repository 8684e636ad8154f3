/*
 * A plain stand-in for BungeeCord's proxy, which no registry here serves. It is not a proxy: it has no
 * network and no backend servers. It loads the jars in plugins/ through the API's real PluginManager
 * and reads lines from standard input that act as players and as the console:
 *   join <name> [<permission> ...]   the player comes online (PostLoginEvent)
 *   chat <name> <text>               the player types <text> (ChatEvent, then a /command or the server)
 *   quit <name>                      the player leaves (PlayerDisconnectEvent)
 *   anything else                    a console command
 * Members that neither the plugin nor PluginManager calls throw UnsupportedOperationException.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    /** Every line this proxy printed, in order; the tests read it. */
    public final List<String> printed = new ArrayList<>();

    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = sender("CONSOLE", null);
    private final PluginManager pluginManager;

    public StandInProxy(File folder) {
        pluginsFolder = new File(folder, "plugins");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringWriter text = new StringWriter();
                text.append("[").append(record.getLevel().getName()).append("] ").append(new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    text.append("\n");
                    record.getThrown().printStackTrace(new PrintWriter(text));
                }
                print(text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        StandInProxy proxy = new StandInProxy(new File("."));
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                proxy.line(line);
            } catch (RuntimeException e) {
                proxy.print("Could not run \"" + line + "\": " + e);
            }
        }
    }

    /** Loads and enables the plugins in plugins/, as BungeeCord does at its start. */
    public void start() {
        pluginsFolder.mkdirs();
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Acts on one typed line: join, chat or quit a player, else run a console command. */
    public void line(String line) {
        String[] words = line.trim().split(" +", 3);
        if (words[0].equals("join")) {
            ProxiedPlayer player = (ProxiedPlayer) sender(words[1], new HashSet<>(words.length > 2 ? Arrays.asList(words[2].split(" +")) : Collections.<String>emptyList()));
            players.put(player.getName(), player);
            // The event carries no target server and an empty callback, so no server connection
            // follows, unlike BungeeCord, which connects the player to a server once the event
            // completes.
            pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> { }));
        } else if (words[0].equals("chat")) {
            ProxiedPlayer player = players.get(words[1]);
            ChatEvent event = pluginManager.callEvent(new ChatEvent(player, null, words[2]));
            if (!event.isCancelled() && !(words[2].startsWith("/") && pluginManager.dispatchCommand(player, words[2].substring(1)))) {
                print("[server] " + player.getName() + ": " + words[2]);
            }
        } else if (words[0].equals("quit")) {
            pluginManager.callEvent(new PlayerDisconnectEvent(players.get(words[1])));
            players.remove(words[1]);
        } else if (!words[0].isEmpty() && !pluginManager.dispatchCommand(console, line.trim())) {
            print("Unknown command: " + line.trim());
        }
    }

    /** Prints a line to the console and keeps it in {@link #printed}. */
    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** A player (with the given permissions) or, with none given, the console, made with java.lang.reflect.Proxy. */
    private CommandSender sender(String name, Set<String> permissions) {
        Class<?> type = permissions == null ? CommandSender.class : ProxiedPlayer.class;
        return (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "getDisplayName":
                case "toString":
                    return name;
                case "hasPermission":
                    return permissions == null || permissions.contains(args[0]);
                case "sendMessage":
                    // The message is printed and kept in printed rather than sent to a client;
                    // player lines get a "[to name]" tag, console lines none.
                    print((permissions == null ? "" : "[to " + name + "] ") + text(args[args.length - 1]));
                    return null;
                case "disconnect":
                    print("[kick " + name + "] " + text(args[0]));
                    return null;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent[]) {
            return BaseComponent.toLegacyText((BaseComponent[]) message);
        }
        return message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : String.valueOf(message);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        // Names must match exactly here, unlike BungeeCord, whose player lookup by name ignores
        // case.
        return players.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here, unlike BungeeCord, which takes the disabled commands from its own
        // config, so every command the plugin registers can run.
        return Collections.emptySet();
    }

    /** PluginManager.dispatchCommand asks isLogCommands; nothing else of the proxy's config is used. */
    @Override
    public ProxyConfig getConfig() {
        // Every config getter but isLogCommands throws here, unlike BungeeCord, which answers all
        // of them from its config file.
        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxyConfig.class}, (self, method, args) -> {
            if (method.getName().equals("isLogCommands")) {
                return false;
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    /**
     * All members from here on throw, unlike BungeeCord, which implements each of them; a plugin
     * that calls one of them fails here.
     */
    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }

}
