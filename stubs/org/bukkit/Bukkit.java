package org.bukkit;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit API's Bukkit class: the state of the stand-in server, which StandInServer
 * sets up.
 */
public final class Bukkit {
    static final Map<String, Player> players = new LinkedHashMap<>();
    static final Set<String> ops = new HashSet<>();
    static ConsoleCommandSender console;
    static PluginManager pluginManager;
    static BukkitScheduler scheduler;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    /**
     * Sends the message to every online player and to the console.
     */
    public static int broadcastMessage(String message) {
        for (Player player : players.values()) {
            player.sendMessage(message);
        }
        // Sends to every player, ignoring the bukkit.broadcast.user permission that Bukkit checks.
        console.sendMessage(message);
        return players.size();
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }
}
