/*
 * Main plugin class that loads storage and settings and wires up the chat listener and commands.
 * On enable it publishes itself as a static instance, loads groups.yml, fills missing config.yml
 * keys with defaults, and connects to MySQL and creates its tables when enabled. It then checks
 * that the default group name does not clash with a stored group, using MySQL if connected and the
 * file otherwise. The same MySQL-or-file choice is made by the chat listener. On disable every
 * stored joining request is set to "false". The set, get and save helpers give other classes
 * access to groups.yml, and each set writes the file at once.
 */
package chatGroups.main;

import chatGroups.commands.CommandChatGroups;
import chatGroups.events.EventPlayerChat;
import chatGroups.mySQL.MySQL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ChatGroups extends JavaPlugin {

    /**
     * Assigned first in onEnable; other classes read it when they are constructed.
     */
    public static ChatGroups instance;
    /**
     * A relative path, resolved against the server process's working directory rather than
     * getDataFolder.
     */
    private File chatGroupsFile = new File("plugins/ChatGroups/groups.yml");
    public FileConfiguration chatGroups;
    /**
     * Stays null unless MySQL.enabled is true; callers check both null and isConnected before
     * using it.
     */
    public MySQL mysql = null;


    @Override
    public void onEnable() {
        instance = this;

        File config = new File(getDataFolder(), "config.yml");
        if(!config.exists())
        {
            saveDefaultConfig();
        }

        chatGroups = YamlConfiguration.loadConfiguration(chatGroupsFile);
        if (chatGroups.getStringList("Players") == null) {
            set("Players", new ArrayList<String>());
        }
        // Removes duplicate names while keeping order, e.g. [a, b, a] becomes [a, b]; the check is
        // case-sensitive, so "A" and "a" both remain.
        List<String> playerlist = new ArrayList<String>();
        for (String s : chatGroups.getStringList("Players")) {
            if (!playerlist.contains(s))
            {
                playerlist.add(s);
            }
        }
        set("Players", playerlist);

        // Each key that is missing or of the wrong type gets its default and the config is saved
        // straight away.
        if (!getConfig().isString("DefaultChatGroup")) {
            getConfig().set("DefaultChatGroup", "Default");
            saveConfig();
        }
        if (!getConfig().isString("GlobalMessageCharacter")) {
            getConfig().set("GlobalMessageCharacter", "+");
            saveConfig();
        }
        if (!getConfig().isString("GlobalChatFormat")) {
            getConfig().set("GlobalChatFormat", "%ChatGroup% | %Player%: %Message%");
            saveConfig();
        }
        if (!getConfig().isString("GroupChatFormat")) {
            getConfig().set("GroupChatFormat", "%Player%: %Message%");
            saveConfig();
        }

        if (!getConfig().isBoolean("MySQL.enabled")) {
            getConfig().set("MySQL.enabled", false);
            saveConfig();
        }
        if (!getConfig().isString("MySQL.host")) {
            getConfig().set("MySQL.host", "localhost");
            saveConfig();
        }
        // Stored as an int but read back with getString when connecting.
        if (!getConfig().isInt("MySQL.port")) {
            getConfig().set("MySQL.port", 3306);
            saveConfig();
        }
        if (!getConfig().isString("MySQL.database")) {
            getConfig().set("MySQL.database", "ChatGroups");
            saveConfig();
        }
        if (!getConfig().isString("MySQL.user")) {
            getConfig().set("MySQL.user", "root");
            saveConfig();
        }
        if (!getConfig().isString("MySQL.password")) {
            getConfig().set("MySQL.password", "MyPassword");
            saveConfig();
        }

        // The connection is opened before the tables are created, since createTable uses it.
        if (getConfig().getBoolean("MySQL.enabled")) {
            mysql = new MySQL(getConfig().getString("MySQL.host"), getConfig().getString("MySQL.port"), getConfig().getString("MySQL.database"), getConfig().getString("MySQL.user"), getConfig().getString("MySQL.password"));
            mysql.connect();
            mysql.createTable("ChatGroups", "Name VARCHAR(50)");
            mysql.createTable("ChatGroup", "Name VARCHAR(50),Color VARCHAR(2)");
            mysql.createTable("Players", "Name VARCHAR(16)");
            mysql.createTable("Player", "Name VARCHAR(50),ChatGroup VARCHAR(50)");
            mysql.createTable("JoiningRequest", "Name VARCHAR(50),ChatGroup VARCHAR(50),Boolean VARCHAR(20)");
        }

        // Checking isConnected as well means a failed connection falls back to the file storage
        // for the checks below.
        if (mysql != null && mysql.isConnected()) {
            List<String> groups = mysql.getStringList("Name", "ChatGroups");
            if (groups == null) {
                groups = new ArrayList<>();
            }
            if(getConfig().getString("DefaultChatGroup") == null || getConfig().getString("DefaultChatGroup").equalsIgnoreCase("null")) {
                getConfig().set("DefaultChatGroup", "Default");
                saveConfig();
                Bukkit.getConsoleSender().sendMessage("§4[ChatGroups] You can't name the default chat group §c\"null\"§4! Setted the name to §c\"Default\"§4!");
            }
            // If a stored group has the exact default name (case-sensitive), the default is
            // renamed to "Default".
            if(groups.contains(getConfig().getString("DefaultChatGroup"))) {
                getConfig().set("DefaultChatGroup", "Default");
                saveConfig();
                Bukkit.getConsoleSender().sendMessage("§4[ChatGroups] The default chat group had the same name es another chat group! Setted the default group name to §c\"Default\"§4!");
            }
        }
        else {
            List<String> groups = getStringList("ChatGroups");
            if (groups == null) {
                groups = new ArrayList<String>();
            }
            if(getConfig().getString("DefaultChatGroup") == null || getConfig().getString("DefaultChatGroup").equalsIgnoreCase("null")) {
                getConfig().set("DefaultChatGroup", "Default");
                saveConfig();
                Bukkit.getConsoleSender().sendMessage("§4[ChatGroups] You can't name the default chat group §c\"null\"§4! Setted the name to §c\"Default\"§4!");
            }
            if(groups.contains(getConfig().getString("DefaultChatGroup"))) {
                getConfig().set("DefaultChatGroup", "Default");
                saveConfig();
                Bukkit.getConsoleSender().sendMessage("§4[ChatGroups] The default chat group had the same name es another chat group! Setted the default group name to §c\"Default\"§4!");
            }
        }


        // Registered after instance is set, because the listener reads ChatGroups.instance when it
        // is created.
        Bukkit.getPluginManager().registerEvents(new EventPlayerChat(), this);


        // Both command names get their own executor instance.
        getCommand("chatgroups").setExecutor(new CommandChatGroups());
        getCommand("cgs").setExecutor(new CommandChatGroups());
    }

    @Override
    public void onDisable() {
        if (mysql != null && mysql.isConnected()) {
            // Looks up every player and group pair, e.g. 3 players and 2 groups give 6 lookups,
            // and sets any existing request to 'false'.
            for (String player : mysql.getStringList("Name", "Players")) {
                for (String group : mysql.getStringList("Name", "ChatGroups")) {
                    String safePlayer = escapeSql(player);
                    String safeGroup = escapeSql(group);
                    if (mysql.getOwn("SELECT Boolean FROM JoiningRequest WHERE Name='" + safePlayer + "'" + " AND " + "ChatGroup='" + safeGroup + "'", "Boolean") != null) {
                        mysql.update("UPDATE JoiningRequest SET Name='" + safePlayer + "',ChatGroup='" + safeGroup + "',Boolean='false' WHERE Name='" + safePlayer + "' AND " + "ChatGroup='" + safeGroup + "'");
                    }
                }
            }
            // Disconnects only after the loop, which needs the open connection.
            mysql.disconnect();
        }
        else {
            for (String player : getStringList("Players")) {
                for (String group : getStringList("ChatGroups")) {
                    // Requests are stored under JoiningRequest.<player>.<group>; each set rewrites
                    // groups.yml.
                    if (getString("JoiningRequest." + player + "." + group) != null) {
                        set("JoiningRequest." + player + "." + group, "false");
                    }
                }
            }
        }
    }

    // Escapes a value for use inside a single-quoted MySQL string literal
    private static String escapeSql(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    /**
     * Every call saves the whole file, so a batch of updates writes it once per call.
     */
    public void set(String dir, Object value) {
        chatGroups.set(dir, value);
        save();
    }
    public int getInt(String dir) { return chatGroups.getInt(dir); }
    public String getString(String dir) { return chatGroups.getString(dir); }
    public List<String> getStringList(String dir) { return chatGroups.getStringList(dir); }
    /**
     * Writes the in-memory data to groups.yml; an IOException is caught and not reported.
     */
    public void save() { try { chatGroups.save(chatGroupsFile); } catch (IOException ignored) { } }
}
