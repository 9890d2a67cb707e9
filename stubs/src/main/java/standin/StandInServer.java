// The stand-in Paper server. It runs in the server folder (its working directory), enables the
// stand-ins chosen with --with, loads each plug-in jar in plugins/ with a class loader of its own,
// registers its commands and permissions from plugin.yml, enables it, and then takes console lines
// (see README) until "stop" or the end of input. After each line it waits for the one-shot tasks
// that the line started, so output follows input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.lumine.mythic.bukkit.events.MythicMobDeathEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private final Logger logger = Logger.getLogger("Server");
    private final StandInPluginManager pluginManager = new StandInPluginManager(logger);
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final ConsoleSender console = new ConsoleSender();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    private record Meta(String getName, String getVersion) implements PluginMeta {
    }

    /** A mob killed by a player. */
    private record Mob(EntityType getType, Player getKiller) implements LivingEntity {
        /**
         * A new random id on each call, unlike a real entity, whose id stays the same.
         */
        @Override public java.util.UUID getUniqueId() { return java.util.UUID.randomUUID(); }
        /**
         * Always the same point, unlike a real entity's location.
         */
        @Override public Location getLocation() { return new Location(0, 64, 0); }
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        setUpLogging();
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        List<String> with = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--styled")) Screen.styled = true;
            else if (args[i].equals("--with") && i + 1 < args.length) with.addAll(Arrays.asList(args[++i].split(",")));
            else server.logger.warning("Unknown option " + args[i]);
        }
        server.start(with);
        server.console();
        server.stop();
        System.exit(0);
    }

    private static void setUpLogging() {
        Logger root = Logger.getLogger("");
        for (var handler : root.getHandlers()) root.removeHandler(handler);
        ConsoleHandler handler = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName() == null || record.getLoggerName().equals("Server") ? ""
                        : "[" + record.getLoggerName().replaceAll(".*\\.", "") + "] ";
                String text = "[" + record.getLevel() + "] " + name + formatMessage(record) + System.lineSeparator();
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    text += trace;
                }
                return text;
            }
        });
        root.addHandler(handler);
    }

    private void start(List<String> with) {
        for (String name : with) {
            String known = ThirdPartyPlugin.KNOWN.stream().filter(name.trim()::equalsIgnoreCase).findFirst().orElse(null);
            if (known == null) {
                logger.warning("No stand-in for " + name);
                continue;
            }
            File folder = new File("plugins", known);
            folder.mkdirs();
            pluginManager.plugins.put(known, new ThirdPartyPlugin(known, folder));
            logger.info("[" + known + "] Enabling " + known + " (stand-in)");
        }
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) jars = new File[0];
        // Plug-ins are loaded and enabled in the order of their jar file names; depend, softdepend
        // and loadbefore are not read, whereas Paper orders plug-ins by them.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                load(jar);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                PluginClassLoader.setEnabled(plugin, true);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
                PluginClassLoader.setEnabled(plugin, false);
            }
        }
        logger.info("Done: the console takes lines now.");
    }

    /** Reads plugin.yml as plain YAML, as its keys (permission nodes) hold dots. */
    private void load(File jar) throws Exception {
        Map<?, ?> description;
        try (JarFile file = new JarFile(jar);
             var reader = new InputStreamReader(file.getInputStream(file.getEntry("plugin.yml")), StandardCharsets.UTF_8)) {
            description = new Yaml().load(reader);
        }
        // Of plugin.yml only name, version, main, each command's aliases and each permission's
        // default are read; a command's permission and usage, among other keys, are ignored.
        String name = String.valueOf(description.get("name"));
        Meta meta = new Meta(name, String.valueOf(description.get("version")));
        PluginClassLoader loader = new PluginClassLoader(jar, getClass().getClassLoader(), this, meta, new File("plugins", name));
        JavaPlugin plugin = loader.createPlugin(String.valueOf(description.get("main")));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((label, settings) -> {
                List<String> aliases = new ArrayList<>();
                if (settings instanceof Map<?, ?> map && map.get("aliases") instanceof List<?> list) list.forEach(alias -> aliases.add(String.valueOf(alias)));
                PluginCommand command = new PluginCommand(String.valueOf(label), aliases, plugin);
                aliases.add(String.valueOf(label));
                for (String each : aliases) {
                    String key = each.toLowerCase(Locale.ROOT);
                    commands.putIfAbsent(key, command);
                    commands.put(name.toLowerCase(Locale.ROOT) + ":" + key, command);
                }
            });
        }
        // Children of a node are not read, so granting a parent node here does not grant its
        // children, as it would in Bukkit.
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, settings) -> permissionDefaults.put(String.valueOf(node).toLowerCase(Locale.ROOT),
                    settings instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        }
        pluginManager.plugins.put(name, plugin);
        plugins.add(plugin);
    }

    /** plugin.yml's default for the node: true, false, op or not op; an undeclared node is for operators. */
    boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node.toLowerCase(Locale.ROOT), "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    private void console() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.stripLeading().replace("\r", "");
            if (line.isBlank()) continue;
            if (line.strip().equals("stop")) break;
            try {
                handle(line);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Console line failed: " + line, e);
            }
            scheduler.drain();
        }
    }

    private void handle(String line) {
        String[] words = line.split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join" -> {
                if (words.length < 2 || players.containsKey(words[1].toLowerCase(Locale.ROOT))) {
                    logger.warning("Usage: join <new player> [op]");
                    return;
                }
                StandInPlayer player = new StandInPlayer(this, words[1], rest.strip().equals("op"));
                players.put(words[1].toLowerCase(Locale.ROOT), player);
                logger.info(player.getName() + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> withPlayer(words, player -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(player.getName().toLowerCase(Locale.ROOT));
                logger.info(player.getName() + " left the game");
            });
            case "perm" -> withPlayer(words, player -> {
                String[] parts = rest.strip().split(" ");
                player.permissions.put(parts[0].toLowerCase(Locale.ROOT), parts.length < 2 || Boolean.parseBoolean(parts[1]));
            });
            case "as" -> withPlayer(words, player -> dispatch(player, rest));
            case "kill" -> withPlayer(words, player -> {
                EntityType type;
                try {
                    type = EntityType.valueOf(rest.strip().toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
                } catch (IllegalArgumentException e) {
                    logger.warning("Unknown entity type " + rest.strip());
                    return;
                }
                pluginManager.callEvent(new EntityDeathEvent(new Mob(type, player)));
            });
            case "mythickill" -> withPlayer(words, player -> {
                if (pluginManager.getPlugin("MythicMobs") == null) {
                    logger.warning("MythicMobs is not installed (start with --with MythicMobs)");
                    return;
                }
                pluginManager.callEvent(new MythicMobDeathEvent(player, rest::strip));
            });
            case "click" -> withPlayer(words, player -> click(player, rest.strip()));
            case "tab" -> {
                CommandSender sender = words.length > 1 && words[1].equalsIgnoreCase("console") ? console : player(words);
                if (sender != null) Out.lines("", "tab: " + String.join(", ", complete(sender, rest)));
            }
            case "commands" -> withPlayer(words, player -> {
                Collection<String> list = new ArrayList<>(new TreeSet<>(commands.keySet()));
                pluginManager.callEvent(new PlayerCommandSendEvent(player, list));
                Out.lines("", "commands: " + String.join(", ", list));
            });
            case "papi" -> withPlayer(words, player -> {
                if (pluginManager.getPlugin("PlaceholderAPI") == null) {
                    logger.warning("PlaceholderAPI is not installed (start with --with PlaceholderAPI)");
                    return;
                }
                Out.lines("", "papi: " + PlaceholderAPI.setPlaceholders(player, rest));
            });
            default -> dispatch(console, line.strip());
        }
    }

    private StandInPlayer player(String[] words) {
        StandInPlayer player = words.length > 1 ? players.get(words[1].toLowerCase(Locale.ROOT)) : null;
        if (player == null) logger.warning("No such player online: " + (words.length > 1 ? words[1] : ""));
        return player;
    }

    private void withPlayer(String[] words, java.util.function.Consumer<StandInPlayer> action) {
        StandInPlayer player = player(words);
        if (player != null) action.accept(player);
    }

    private void click(StandInPlayer player, String number) {
        List<ClickEvent> clicks = player.clicks;
        int index;
        try {
            index = Integer.parseInt(number) - 1;
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= clicks.size()) {
            logger.warning(player.getName() + " has no clickable part " + number + " (" + clicks.size() + " shown)");
            return;
        }
        ClickEvent click = clicks.get(index);
        if (click.action() == ClickEvent.Action.RUN_COMMAND) {
            if (!click.value().startsWith(Callbacks.COMMAND)) dispatch(player, click.value());
            else if (!Callbacks.run(click.value(), player)) player.sendMessage("This click has expired.");
        } else {
            logger.info(player.getName() + " clicked " + click.action() + " " + click.value());
        }
    }

    /** Runs a command line (with or without "/") for the sender, as the server's command map does. */
    private void dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0];
        PluginCommand command = getPluginCommand(label);
        // No permission check runs before the executor, unlike Bukkit, which refuses the command
        // when the sender lacks the permission that plugin.yml names for it.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (sender instanceof Player) logger.info(sender.getName() + " issued server command: /" + line);
        String alias = label.substring(label.indexOf(':') + 1);
        try {
            // On a false result only a slash and the alias are sent back; Bukkit sends the
            // command's usage text from plugin.yml instead, with <command> replaced by the label
            // used.
            if (!command.getExecutor().onCommand(sender, command, alias, Arrays.copyOfRange(parts, 1, parts.length))) {
                sender.sendMessage("/" + alias);
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private List<String> complete(CommandSender sender, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        if (space < 0) {
            // Every registered label is offered, whatever the sender's permissions, whereas Bukkit
            // leaves out commands the sender may not run.
            return commands.keySet().stream().filter(label -> label.startsWith(line.toLowerCase(Locale.ROOT))).sorted().toList();
        }
        String label = line.substring(0, space);
        PluginCommand command = getPluginCommand(label);
        // A command without a tab completer, or one that answers null, gives no suggestions here;
        // Bukkit falls back to the names of online players.
        if (command == null || command.getTabCompleter() == null) return List.of();
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, label.substring(label.indexOf(':') + 1),
                line.substring(space + 1).split(" ", -1));
        return result == null ? List.of() : result;
    }

    private void stop() throws InterruptedException {
        scheduler.drain();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            if (!plugin.isEnabled()) continue;
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                PluginClassLoader.setEnabled(plugin, false);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
            }
        }
        scheduler.drain();
        scheduler.shutdown();
        logger.info("Stopped.");
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public ConsoleSender getConsoleSender() { return console; }
    @Override public Logger getLogger() { return logger; }

    @Override
    public Player getPlayer(String name) {
        StandInPlayer exact = players.get(name.toLowerCase(Locale.ROOT));
        if (exact != null) return exact;
        List<StandInPlayer> matches = players.values().stream()
                .filter(player -> player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))).toList();
        // With several prefix matches no player is returned, while Bukkit picks the one whose name
        // is closest in length to the given prefix.
        return matches.size() == 1 ? matches.get(0) : null;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }
}
