/*
 * Decides who receives each chat message based on chat groups, and replaces the server's normal
 * chat broadcast. The sender's group, the list of groups and each group's color come from MySQL
 * when a connection is open, otherwise from the groups.yml data held by the plugin instance. A
 * group that no longer exists sends the player back to the default group and removes their stored
 * entry. Messages starting with the global character go to everyone in the GlobalChatFormat. All
 * others go in the GroupChatFormat only to online players whose stored group matches the sender's.
 */
package chatGroups.events;

import chatGroups.main.ChatGroups;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class EventPlayerChat implements Listener {
    /**
     * Read when the listener is constructed, so the plugin must have set its static instance
     * before registering this listener.
     */
    ChatGroups main = ChatGroups.instance;


   @EventHandler
   public void onAsyncPlayerChat(AsyncPlayerChatEvent e) {
       Player p = e.getPlayer();
       String message = e.getMessage();
       String chatGroup;
       String defaultGroup = main.getConfig().getString("DefaultChatGroup");
       String globalMessageCharacter = main.getConfig().getString("GlobalMessageCharacter");

       if (main.mysql != null && main.mysql.isConnected()) {
           // String.valueOf turns a null lookup result into the text "null", which is why the
           // checks below compare against "null" as well as null.
           chatGroup = String.valueOf(main.mysql.get("ChatGroup", "Player", "Name", p.getName()));
       }
       else {
           chatGroup = main.getString("Player." + p.getName() + ".ChatGroup");
       }
       if (chatGroup == null || chatGroup.equalsIgnoreCase("null")) {
           chatGroup = main.getConfig().getString("DefaultChatGroup");
       }
       if (chatGroup == null || chatGroup.equalsIgnoreCase("null")) {
           chatGroup = "Default";
       }
       if (defaultGroup == null || defaultGroup.equalsIgnoreCase("null")) {
           defaultGroup = "Default";
       }
       if (globalMessageCharacter == null || globalMessageCharacter.equalsIgnoreCase("null")) {
           globalMessageCharacter = "+";
       }
       List<String> groupList;
       if (main.mysql != null && main.mysql.isConnected()) {
           groupList = main.mysql.getStringList("Name", "ChatGroups");
       }
       else {
           // Makes sure the ChatGroups key exists in the file before its list is read.
           if (main.getStringList("ChatGroups") == null) {
               main.set("ChatGroups", new ArrayList<String>());
           }
           groupList = main.getStringList("ChatGroups");
       }
       // Repairs a missing or "null" default group name in config.yml on every chat message and
       // warns the console; the local chatGroup and defaultGroup already use "Default" in that
       // case.
       if(main.getConfig().getString("DefaultChatGroup") == null || main.getConfig().getString("DefaultChatGroup").equalsIgnoreCase("null")) {
           main.getConfig().set("DefaultChatGroup", "Default");
           main.saveConfig();
           Bukkit.getConsoleSender().sendMessage("§4[ChatGroups] You can't name the default chat group §c\"null\"§4! Setted the name to §c\"Default\"§4!");
       }

       // Only non-default groups must be listed; the comparison ignores case, so "vip" matches a
       // listed "VIP".
       if (!chatGroup.equalsIgnoreCase(defaultGroup)) {
           if (!containsIgnoreCase(chatGroup, groupList)) {
               chatGroup = main.getConfig().getString("DefaultChatGroup");
               if (chatGroup == null || chatGroup.equalsIgnoreCase("null")) {
                   chatGroup = "Default";
               }
               if (main.mysql != null && main.mysql.isConnected()) {
                   // The player's name is escaped because it is concatenated into the SQL text.
                   main.mysql.update("DELETE FROM Player WHERE Name='" + escapeSql(p.getName()) + "'");
                   p.sendMessage("§4Your group doesn't exist anymore! You are now in group §c" + chatGroup + "§4 (MySQL)!");
               }
               else {
                   main.set("Player." + p.getName(), null);
                   p.sendMessage("§4Your group doesn't exist anymore! You are now in group §c" + chatGroup + "§4!");
               }
           }
       }


       // The original chat event is always cancelled, so only the messages sent below reach
       // players.
       e.setCancelled(true);

       if (!message.startsWith(globalMessageCharacter)) {
           String color;
           if (main.mysql != null && main.mysql.isConnected()) {
               color = String.valueOf(main.mysql.get("Color", "ChatGroup", "Name", chatGroup));
           }
           else {
               color = main.getString("ChatGroup." + chatGroup + ".color");
           }
           if (color == null || color.equalsIgnoreCase("null")) {
               color = "&f";
           }
           // Turns & color codes into the § form the client renders, e.g. "&c" becomes "§c".
           color = color.replaceAll("&", "§");

           String text = main.getConfig().getString("GroupChatFormat");
           text = text.replaceAll("&", "§");
           text = text.replaceAll("%Player%", p.getName());
           // quoteReplacement keeps $ and \ in the player's text from being read as regex group
           // references.
           text = text.replaceAll("%Message%", Matcher.quoteReplacement(message));
           // The group name is shown in its color, and §r resets formatting so the rest of the
           // line is not tinted.
           text = text.replaceAll("%ChatGroup%", Matcher.quoteReplacement(color + chatGroup + "§r"));

           if (main.mysql != null && main.mysql.isConnected()) {
               for (Player pl : Bukkit.getOnlinePlayers()) {
                   // Players with no Player row get the message only when the sender also has
                   // none, as in the file branch.
                   if (main.mysql.get("ChatGroup", "Player", "Name", pl.getName()) != null) {
                       if (String.valueOf(main.mysql.get("ChatGroup", "Player", "Name", pl.getName())).equalsIgnoreCase(chatGroup)) {
                           pl.sendMessage(text);
                       }
                   }
                   else if (main.mysql.get("ChatGroup", "Player", "Name", p.getName()) == null){
                       pl.sendMessage(text);
                   }
               }
           }
           else {
               for (Player pl : Bukkit.getOnlinePlayers()) {
                   // A recipient with a stored group gets the message only when it equals the
                   // sender's resolved group, ignoring case.
                   if (main.getString("Player." + pl.getName() + ".ChatGroup") != null) {
                       if (main.getString("Player." + pl.getName() + ".ChatGroup").equalsIgnoreCase(chatGroup)) {
                           pl.sendMessage(text);
                       }
                   }
                   else if (main.getString("Player." + p.getName() + ".ChatGroup") == null){
                       pl.sendMessage(text);
                   }
               }
           }
       }
       else {
           // Cuts off the whole prefix by its length, so multi-character prefixes work: "+hello"
           // with "+" becomes "hello".
           message = message.substring(globalMessageCharacter.length());
           // A message of only the prefix, or the prefix and one space, sends nothing; the event
           // is still cancelled.
           if (message.equalsIgnoreCase("") || message.equalsIgnoreCase(" ")) {
           }
           else {
               String color;
               if (main.mysql != null && main.mysql.isConnected()) {
                   color = String.valueOf(main.mysql.get("Color", "ChatGroup", "Name", chatGroup));
               }
               else {
                   color = main.getString("ChatGroup." + chatGroup + ".color");
               }
               if (color == null || color.equalsIgnoreCase("null")) {
                   color = "&f";
               }
               color = color.replaceAll("&", "§");

               String text = main.getConfig().getString("GlobalChatFormat");
               text = text.replaceAll("&", "§");
               text = text.replaceAll("%Player%", p.getName());
               text = text.replaceAll("%Message%", Matcher.quoteReplacement(message));
               text = text.replaceAll("%ChatGroup%", Matcher.quoteReplacement(color + chatGroup + "§r"));
               Bukkit.broadcastMessage(text);
           }
       }


   }



















    /**
     * Scans the list and returns on the first case-insensitive match; an empty list gives false.
     */
    private boolean containsIgnoreCase(String value, List<String> list) {

        for (String s : list) {
            if (s.equalsIgnoreCase(value)) {
                return true;
            }
        }

        return false;
    }

    // Escapes a value for use inside a single-quoted MySQL string literal
    private static String escapeSql(String value) {
        // For example O'Neil becomes O''Neil and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
