package org.bukkit.permissions;

/**
 * Stand-in for the Bukkit API's Permission.
 */
public class Permission {
    private final String name;

    public Permission(String name) {
        this.name = name;
    }
}
