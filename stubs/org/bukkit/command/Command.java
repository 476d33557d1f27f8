package org.bukkit.command;

/**
 * Stand-in for the Bukkit API's Command: the plug-in only receives it as a parameter.
 */
public abstract class Command {
}
