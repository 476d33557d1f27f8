package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server. It loads the plug-in that plugin.yml names, enables it, and runs
 * each line of input:
 * <pre>
 * console /&lt;label&gt; [args...]   the console runs a command (it has every permission)
 * &lt;player&gt; /&lt;label&gt; [args...]  the player runs a command; a player comes online with their first line
 * &lt;player&gt; &lt;message&gt;           the player chats
 * op &lt;player&gt;                the player gets every permission (players have none otherwise)
 * quit &lt;player&gt;              the player goes offline
 * wait &lt;ticks&gt;               the scheduled tasks due within that many ticks run
 * </pre>
 * At the end of input the plug-in is disabled. Every message a player or the console receives is
 * printed as "[&lt;player&gt;] &lt;text&gt;" or "[console] &lt;text&gt;".
 */
public final class StandInServer {
    private static PrintStream out;

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    public static void run(BufferedReader in, PrintStream output) throws Exception {
        out = output;
        Bukkit.players.clear();
        Bukkit.ops.clear();
        Bukkit.console = new Console();
        Bukkit.pluginManager = new PluginManager();
        Bukkit.scheduler = new BukkitScheduler();

        Map<String, Object> description;
        try (InputStream yml = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(yml);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(description);
        plugin.onEnable();
        for (String line; (line = in.readLine()) != null; ) {
            try {
                handle(plugin, line.trim());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        plugin.onDisable();
    }

    private static void handle(JavaPlugin plugin, String line) {
        String[] words = line.split(" +", 2);
        if (words.length < 2) {
            return;
        }
        switch (words[0]) {
            case "op" -> Bukkit.ops.add(words[1]);
            case "quit" -> Bukkit.players.remove(words[1]);
            case "wait" -> Bukkit.scheduler.runTicks(Long.parseLong(words[1]));
            default -> {
                CommandSender sender = words[0].equals("console") ? Bukkit.console
                        : Bukkit.players.computeIfAbsent(words[0], OnlinePlayer::new);
                if (words[1].startsWith("/")) {
                    String[] args = words[1].substring(1).split(" +");
                    PluginCommand command = plugin.getCommand(args[0]);
                    if (command == null) {
                        sender.sendMessage("Unknown command. Type \"/help\" for help.");
                    } else {
                        command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
                    }
                } else if (sender instanceof Player player) {
                    AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, words[1]);
                    Bukkit.pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        // Bukkit sends to the event's recipients using its format; this stub sends
                        // the raw text to everyone.
                        Bukkit.broadcastMessage("<" + player.getName() + "> " + words[1]);
                    }
                }
            }
        }
    }

    private static final class Console implements ConsoleCommandSender {
        public boolean hasPermission(Permission permission) {
            return true;
        }

        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        public String getName() {
            return "CONSOLE";
        }
    }

    private record OnlinePlayer(String name) implements Player {
        public boolean hasPermission(Permission permission) {
            // This ignores the permission's default, which in Bukkit can grant it to non-ops.
            return Bukkit.ops.contains(name);
        }

        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        public String getName() {
            return name;
        }
    }
}
