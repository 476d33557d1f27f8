package org.bukkit.command;

import org.bukkit.permissions.Permission;

/**
 * Stand-in for the Bukkit API's CommandSender.
 */
public interface CommandSender {
    boolean hasPermission(Permission permission);

    void sendMessage(String message);

    String getName();
}
