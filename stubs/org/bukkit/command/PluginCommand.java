package org.bukkit.command;

/**
 * Stand-in for the Bukkit API's PluginCommand: a command named in plugin.yml, run by its executor.
 */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
