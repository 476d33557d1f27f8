/*
 * Runs the /chatgroups command, which the first argument routes to one of eleven subcommands: add,
 * remove, set, invite, join, kick, leave, get, getDefaultGroup, synchronize and list. Most
 * subcommands have two storage paths. When main.mysql is non-null and reports a connection, they
 * work on the ChatGroups, ChatGroup, Players, Player and JoiningRequest tables through SQL strings
 * built with escape. Otherwise they read and write keys in the plugin's group file through
 * main.getStringList, getString and set. An invitation stores a "true" flag that join consumes,
 * and a task scheduled 2400 ticks later resets it. synchronize copies groups and players between
 * the two stores in either direction.
 */
package chatGroups.commands;

import chatGroups.main.ChatGroups;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;

/**
 * Command executor for /chatgroups. Its only state is the main reference, and every other value is
 * read from the plugin's config, group file or database on each call.
 */
public class CommandChatGroups implements CommandExecutor {
	/**
	 * Captured once, when the executor is created, so ChatGroups.instance must already be assigned
	 * by then. If it is not, main stays null and every subcommand fails.
	 */
	ChatGroups main = ChatGroups.instance;
	
	/**
	 * Every branch returns true, so Bukkit never falls back to the plugin.yml usage text. Wrong
	 * input is instead answered through sendUsage, which lists all subcommands.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if(args.length < 1){
			sendUsage(sender); return true;
		}
		
		// add takes a name and an optional colour. Permission and argument count are checked
		// before the name rules, and the name rules are checked before any storage is touched.
		if(args[0].equalsIgnoreCase("add")){
			if(!sender.hasPermission(new Permission("chatGroups.add"))){ sender.sendMessage("§4You don't have enough permissions to perform this command!"); return true; }
			if(args.length != 2 && args.length != 3){ sendUsage(sender); return true; }
			
			// Names longer than 50 characters are refused on both storage paths.
			if(args[1].length() > 50){ sender.sendMessage("§4The name can't have more characters than 50!"); return true; }
			if(args[1] == null || args[1].equalsIgnoreCase("null")){ sender.sendMessage("§4You can't name your group §c\"null\"§4!"); return true; }
			if(args[1].equalsIgnoreCase("Default")){ sender.sendMessage("§4You can't name your group §c\"Default\"§4!"); return true; }
			// Compared case-insensitively against the configured default group. With
			// DefaultChatGroup set to "Member", the name "member" is refused as well.
			if(main.getConfig().getString("DefaultChatGroup") != null && args[1].equalsIgnoreCase(main.getConfig().getString("DefaultChatGroup"))){ sender.sendMessage("§4You can't create a group with the same name as the default chat group!"); return true; }
			
			// The two-argument form always uses the colour "&f". The three-argument form below
			// validates the colour and stores it as typed.
			if(args.length == 2){
				if(main.mysql != null && main.mysql.isConnected()){
					List<String> grouplist = main.mysql.getStringList("Name", "ChatGroups");
					
					// A null list from the database is treated as "no groups yet", so the
					// duplicate check below still runs.
					if(grouplist == null){ grouplist = new ArrayList<String>(); }
					
					// The duplicate check ignores case, so "Admins" is refused when "admins"
					// already exists.
					if(containsIgnoreCase(args[1], grouplist)){ sender.sendMessage("§4This group already exists (MySQL)!"); return true; }
					
					// A group lives in two tables: ChatGroups holds the names that other
					// subcommands check, and ChatGroup holds the name-to-colour row.
					main.mysql.update("INSERT INTO ChatGroups(Name) VALUES('" + escape(args[1]) + "')");
					// Insert-or-update, so a ChatGroup row left over for this name is given the
					// new colour instead of being added a second time.
					if(!main.mysql.objectExists("Color", "ChatGroup", "Name", args[1])){
						main.mysql.update("INSERT INTO ChatGroup(Name,Color) VALUES('" + escape(args[1]) + "','&f')");
					} else {
						main.mysql.update("UPDATE ChatGroup SET Name='" + escape(args[1]) + "',Color='&f' WHERE Name='" + escape(args[1]) + "'");
					}
					sender.sendMessage("§6Group §e" + args[1] + " §6sucessfully created (MySQL)!");
					return true;
				}
				
				// The file path creates an empty ChatGroups list when the key is missing, so the
				// lookup on the next line has something to return.
				if(main.getStringList("ChatGroups") == null){ main.set("ChatGroups", new ArrayList<String>()); }
				List<String> groupList = main.getStringList("ChatGroups");
				if(containsIgnoreCase(args[1], groupList)){ sender.sendMessage("§4This group already exists!"); return true; }
				
				// The list is changed locally and then written back with set, so the file holds
				// the new name.
				groupList.add(args[1]);
				main.set("ChatGroups", groupList);
				
				// The colour is kept under the key ChatGroup.<name>.color. remove clears this
				// section and synchronize copies it.
				main.set("ChatGroup." + args[1] + ".color", "&f");
				
				sender.sendMessage("§6Group §e" + args[1] + " §6sucessfully created!");
			} else {
				// A colour must be exactly two characters, "&" followed by one of 0-9 or a-f. For
				// example "&a" passes, while "&g", "a" and "&10" get the colour message.
				if(args[2].length() != 2){ sender.sendMessage("§4Color must be: §c&0-9 §4| §c&a-f"); return true; }
				
				if(!String.valueOf(args[2].charAt(0)).equalsIgnoreCase("&")){ sender.sendMessage("§4Color must be: §c&0-9 §4| §c&a-f"); return true; }
				// The hex digit is compared case-insensitively, so "&A" is accepted and stored
				// exactly as typed.
				if(!String.valueOf(args[2].charAt(1)).equalsIgnoreCase("0") && !String.valueOf(args[2].charAt(1)).equalsIgnoreCase("1") && 
						!String.valueOf(args[2].charAt(1)).equalsIgnoreCase("2") && !String.valueOf(args[2].charAt(1)).equalsIgnoreCase("3") &&
						!String.valueOf(args[2].charAt(1)).equalsIgnoreCase("4") && !String.valueOf(args[2].charAt(1)).equalsIgnoreCase("5") &&
						!String.valueOf(args[2].charAt(1)).equalsIgnoreCase("6") && !String.valueOf(args[2].charAt(1)).equalsIgnoreCase("7") &&
						!String.valueOf(args[2].charAt(1)).equalsIgnoreCase("8") && !String.valueOf(args[2].charAt(1)).equalsIgnoreCase("9") &&
						!String.valueOf(args[2].charAt(1)).equalsIgnoreCase("a") && !String.valueOf(args[2].charAt(1)).equalsIgnoreCase("b") &&
						!String.valueOf(args[2].charAt(1)).equalsIgnoreCase("c") && !String.valueOf(args[2].charAt(1)).equalsIgnoreCase("d") &&
						!String.valueOf(args[2].charAt(1)).equalsIgnoreCase("e") && !String.valueOf(args[2].charAt(1)).equalsIgnoreCase("f")){
					sender.sendMessage("§4Color must be: §c&0-9 §4| §c&a-f"); return true;
				}
				
				// Same steps as the two-argument database path, except that the validated colour
				// replaces "&f".
				if(main.mysql != null && main.mysql.isConnected()){
					List<String> grouplist = main.mysql.getStringList("Name", "ChatGroups");
					
					if(grouplist == null){ grouplist = new ArrayList<String>(); }
					
					if(containsIgnoreCase(args[1], grouplist)){ sender.sendMessage("§4This group already exists (MySQL)!"); return true; }
					
					main.mysql.update("INSERT INTO ChatGroups(Name) VALUES('" + escape(args[1]) + "')");
					if(!main.mysql.objectExists("Color", "ChatGroup", "Name", args[1])){
						main.mysql.update("INSERT INTO ChatGroup(Name,Color) VALUES('" + escape(args[1]) + "','" + escape(args[2]) + "')");
					} else {
						main.mysql.update("UPDATE ChatGroup SET Name='" + escape(args[1]) + "',Color='" + escape(args[2]) + "' WHERE Name='" + escape(args[1]) + "'");
					}
					sender.sendMessage("§6Group §e" + args[1] + " §6sucessfully created (MySQL)!");
					return true;
				}
				
				if(main.getStringList("ChatGroups") == null){ main.set("ChatGroups", new ArrayList<String>()); }
				List<String> groupList = main.getStringList("ChatGroups");
				if(containsIgnoreCase(args[1], groupList)){ sender.sendMessage("§4This group already exists!"); return true; }
				
				groupList.add(args[1]);
				main.set("ChatGroups", groupList);
				
				main.set("ChatGroup." + args[1] + ".color", args[2]);
				
				sender.sendMessage("§6Group §e" + args[1] + " §6sucessfully created!");
			}
		} else if(args[0].equalsIgnoreCase("remove")){
			if(!sender.hasPermission(new Permission("chatGroups.remove"))){ sender.sendMessage("§4You don't have enough permissions to perform this command!"); return true; }
			if(args.length != 2){ sendUsage(sender); return true; }
			
			// remove clears the group from every player who is in it, then deletes the group
			// itself. Players are cleared first, so each one is still matched against the group
			// name while the group exists.
			if(main.mysql != null && main.mysql.isConnected()){
				List<String> grouplist = main.mysql.getStringList("Name", "ChatGroups");
				if(grouplist == null){ grouplist = new ArrayList<String>(); }
				// This lookup uses List.contains, so the name must match the stored spelling
				// exactly, case included.
				if(grouplist.contains(args[1])){
					if(main.getStringList("Players") == null){ main.set("Players", new ArrayList<String>()); }
					List<String> playerList = main.mysql.getStringList("Name", "Players");
					if(playerList == null){ playerList = new ArrayList<String>(); }
					
					String defaultGroup = main.getConfig().getString("DefaultChatGroup");
					if(defaultGroup == null){ defaultGroup = "Default"; }
					
					// Walks every name in the Players table. A player whose Player row names this
					// group, compared case-insensitively, is told about the removal if online, and
					// their row is deleted so they fall back to the default group.
					for(String player : playerList){
						if(main.mysql.get("ChatGroup", "Player", "Name", player) != null && String.valueOf(main.mysql.get("ChatGroup", "Player", "Name", player)).equalsIgnoreCase(args[1])){
							if(getPlayer(player) != null){ getPlayer(player).sendMessage("§4Your chat group was removed! You are now in group §c" + defaultGroup + "§4!"); }
							
							main.mysql.update("DELETE FROM Player WHERE Name='" + escape(player) + "'");
						}
					}
					
					// Both group tables are cleared, the name list and the colour row.
					main.mysql.update("DELETE FROM ChatGroups WHERE Name='" + escape(args[1]) + "'");
					main.mysql.update("DELETE FROM ChatGroup WHERE Name='" + escape(args[1]) + "'");
					
					sender.sendMessage("§6Group §e" + args[1] + " §6sucessfully removed (MySQL)!");
				} else {
					sender.sendMessage("§4This group doesn't exist (MySQL)!");
				}
				return true;
			}
			
			if(main.getStringList("ChatGroups") == null){ main.set("ChatGroups", new ArrayList<String>()); }
			List<String> groupList = main.getStringList("ChatGroups");
			// The file path also matches the exact spelling in the ChatGroups list.
			if(groupList.contains(args[1])){
				if(main.getStringList("Players") == null){ main.set("Players", new ArrayList<String>()); }
				List<String> playerList = main.getStringList("Players");
				
				String defaultGroup = main.getConfig().getString("DefaultChatGroup");
				if(defaultGroup == null){ defaultGroup = "Default"; }
				
				// Each registered player whose stored group equals the removed one, ignoring case,
				// loses the key. A missing ChatGroup key is what get, kick and leave treat as the
				// default group.
				for(String player : playerList){
					if(main.getString("Player." + player + ".ChatGroup") != null && main.getString("Player." + player + ".ChatGroup").equalsIgnoreCase(args[1])){
						if(getPlayer(player) != null){ getPlayer(player).sendMessage("§4Your chat group was removed! You are now in group §c" + defaultGroup + "§4!"); }
						
						main.set("Player." + player + ".ChatGroup", null);
					}
				}
				
				// removeIgnoreCase builds a new list without every case variant of the name, so
				// "Admins" and "admins" both go.
				groupList = removeIgnoreCase(args[1], groupList);
				main.set("ChatGroups", groupList);
				
				// Setting the whole ChatGroup.<name> section to null also drops its colour entry.
				main.set("ChatGroup." + args[1], null);
				
				sender.sendMessage("§6Group §e" + args[1] + " §6sucessfully removed!");
				return true;
			} else {
				sender.sendMessage("§4This group doesn't exist!"); return true;
			}
		} else if(args[0].equalsIgnoreCase("set")){
			if(!sender.hasPermission(new Permission("chatGroups.set"))){ sender.sendMessage("§4You don't have enough permissions to perform this command!"); return true; }
			if(args.length != 3){ sendUsage(sender); return true; }
			
			// Looked up before the storage branch only for the notification. set works for offline
			// players too; it then skips the message to the target.
			Player p = getPlayer(args[1]);
			
			if(main.mysql != null && main.mysql.isConnected()){
				List<String> grouplist = main.mysql.getStringList("Name", "ChatGroups");
				
				if(grouplist == null){ grouplist = new ArrayList<String>(); }
				
				// The group must exist with this exact spelling, since List.contains is
				// case-sensitive.
				if(grouplist.contains(args[2])){
					List<String> playerlist = main.mysql.getStringList("Name", "Players");
					if(playerlist == null){ playerlist = new ArrayList<String>(); }
					
					// Registering the name in Players lets remove and synchronize find this player
					// later.
					if(!playerlist.contains(args[1])){
						main.mysql.update("INSERT INTO Players(Name) VALUES('" + escape(args[1]) + "')");
					}
					
					// Insert-or-update keeps at most one Player row per name written by this path.
					if(!main.mysql.objectExists("ChatGroup", "Player", "Name", args[1])){
						main.mysql.update("INSERT INTO Player(Name,ChatGroup) VALUES('" + escape(args[1]) + "','" + escape(args[2]) + "')");
					} else {
						main.mysql.update("UPDATE Player SET Name='" + escape(args[1]) + "',ChatGroup='" + escape(args[2]) + "' WHERE Name='" + escape(args[1]) + "'");
					}
					
					// When players set themselves, they get a single confirmation and no second
					// notice.
					if(sender.getName().equalsIgnoreCase(args[1])){ sender.sendMessage("§6Succesfully set you to the group §e" + args[2] + "§6 (MySQL)!"); return true; }
					
					if(p != null){ p.sendMessage("§6The player §e"+ sender.getName() + " §6set you in the group §e" + args[2] + "§6 (MySQL)!"); }
					sender.sendMessage("§6Succesfully set the player §e" + args[1] + " §6to group §e" + args[2] + "§6!");
				} else {
					sender.sendMessage("§4This group doesn't exist (MySQL)!"); return true;
				}
				return true;
			}
			
			if(main.getStringList("ChatGroups") == null){ main.set("ChatGroups", new ArrayList<String>()); }
			
			List<String> groupList = main.getStringList("ChatGroups");
			if(groupList.contains(args[2])){
				// The file path reports that the player is already in the group when the stored
				// group matches, ignoring case, and changes nothing.
				if(main.getString("Player." + args[1] + ".ChatGroup") != null && main.getString("Player." + args[1] + ".ChatGroup").equalsIgnoreCase(args[2])){
					if(args[1].equalsIgnoreCase(sender.getName())){
						sender.sendMessage("§4You are already in the group §c" + args[2] + "§4!");
					} else {
						sender.sendMessage("§4The player §c" + args[1] + " §4is already in the group §c" + args[2] + "§4!");
					}
					return true;
				}
				
				// The player is added to the Players list only once, even if set is repeated.
				if(main.getStringList("Players") == null){ main.set("Players", new ArrayList<String>()); }
				List<String> playerList = main.getStringList("Players");
				if(!playerList.contains(args[1])){
					playerList.add(args[1]);
					main.set("Players", playerList);
				}
				
				// Overwrites any previous group. A player is in at most one group under the
				// Player.<name>.ChatGroup key.
				main.set("Player." + args[1] + ".ChatGroup", args[2]);
				
				if(sender.getName().equalsIgnoreCase(args[1])){ sender.sendMessage("§6Succesfully set you to the group §e" + args[2] + "§6!"); return true; }
				
				if(p != null){ p.sendMessage("§6The player §e"+ sender.getName() + " §6set you in the group §e" + args[2] + "§6!"); }
				sender.sendMessage("§6Succesfully set the player §e" + args[1] + " §6to group §e" + args[2] + "§6!");
			} else {
				sender.sendMessage("§4This group doesn't exist!"); return true;
			}
		} else if(args[0].equalsIgnoreCase("invite")){
			if(!sender.hasPermission(new Permission("chatGroups.invite"))){ sender.sendMessage("§4You don't have enough permissions to perform this command!"); return true; }
			if(args.length != 3){ sendUsage(sender); return true; }
			
			// Invitations go only to online players, since the invite is delivered as a chat
			// message.
			Player p = getPlayer(args[1]);
			
			if(p == null){ sender.sendMessage("§4The player §c" + args[1] + " §4isn't online!"); return true; }
			
			// Comparing exact names stops self-invites. The refusal goes to p, who is the sender
			// in this case.
			if(p.getName().equals(sender.getName())){ p.sendMessage("§4You cannot invite yourself to a chat group!"); return true; }
			
			if(main.mysql != null && main.mysql.isConnected()){
				List<String> grouplist = main.mysql.getStringList("Name", "ChatGroups");
				
				if(grouplist == null){ grouplist = new ArrayList<String>(); }
				
				if(!grouplist.contains(args[2])){ sender.sendMessage("§4This group doesn't exist (MySQL)!"); return true; }
				
				// Reads the target's current group from the Player table. A null result means the
				// target is in the default group.
				Object obj = main.mysql.get("ChatGroup", "Player", "Name", p.getName());
				
				if(obj != null && String.valueOf(obj).equalsIgnoreCase(args[2])){ sender.sendMessage("§4The player §c" + p.getName() + " §4is already in the group §c" + args[2] + "§4 (MySQL)!"); return true; }
				
				p.sendMessage("§6You got a request from §e" + sender.getName() + "§6 to join the Chat Group §e" + args[2] + "§6!");
				p.sendMessage("§6To join the Chat Group, use §e/chatgroups join " + args[2] + "§6! This will work 2 minutes!");
				
				sender.sendMessage("§6Sended invitation succesfully to §e" + args[1] + "§6!");
				// Stores the invitation flag and schedules its expiry, which is why the message
				// says it works for 2 minutes.
				addMySQLJoinRequest(args[1], args[2]);
				
				return true;
			}
			
			if(main.getStringList("ChatGroups") == null){ main.set("ChatGroups", new ArrayList<String>()); }
			
			List<String> groupList = main.getStringList("ChatGroups");
			if(!groupList.contains(args[2])){ sender.sendMessage("§4This group doesn't exist!"); return true; }
			
			if(main.getString("Player." + p.getName() + ".ChatGroup") != null && main.getString("Player." + p.getName() + ".ChatGroup").equalsIgnoreCase(args[2])){
				sender.sendMessage("§4The player §c" + p.getName() + " §4is already in the group §c" + args[2] + "§4!"); return true;
			}
			
			p.sendMessage("§6You got a request from §e" + sender.getName() + "§6 to join the Chat Group §e" + args[2] + "§6!");
			p.sendMessage("§6To join the Chat Group, use §e/chatgroups join " + args[2] + "§6! This will work 2 minutes!");
			
			sender.sendMessage("§6Sended invitation succesfully to §e" + args[1] + "§6!");
			// File-path counterpart of addMySQLJoinRequest. It keys the flag by the name as typed
			// in args[1].
			addJoinRequest(args[1], args[2]);
		} else if(args[0].equalsIgnoreCase("join")){
			// join needs a Player, because it acts on the sender's own membership.
			if(!(sender instanceof Player)){ sender.sendMessage("§4You must be a player to perform this command!"); return true; }
			Player p = (Player) sender;
			if(args.length != 2){ sendUsage(sender); return true; }
			
			if(main.mysql != null && main.mysql.isConnected()){
				List<String> grouplist = main.mysql.getStringList("Name", "ChatGroups");
				if(grouplist == null){ grouplist = new ArrayList<String>(); }
				if(!grouplist.contains(args[1])){ sender.sendMessage("§4This group doesn't exist (MySQL)!"); return true; }
				
				if(main.mysql.get("ChatGroup", "Player", "Name", p.getName()) != null && String.valueOf(main.mysql.get("ChatGroup", "Player", "Name", p.getName())).equalsIgnoreCase(args[1])){
					p.sendMessage("§4You are already in the group §c" + args[1] + "§4 (MySQL)!"); return true;
				}
				
				List<String> playerlist = main.mysql.getStringList("Name", "Players");
				if(playerlist == null){ playerlist = new ArrayList<String>(); }
				// Registers the joining player in Players before the invitation is checked, so a
				// refused join still leaves them registered.
				if(!playerlist.contains(p.getName())){
					main.mysql.update("INSERT INTO Players(Name) VALUES('" + escape(p.getName()) + "')");
				}
				
				// An invitation counts only while its Boolean column reads "true". It is consumed
				// by setting it to "false", so one invitation allows one join.
				if(main.mysql.getOwn("SELECT Boolean FROM JoiningRequest WHERE Name='" + escape(p.getName()) + "' AND ChatGroup='" + escape(args[1]) + "'", "Boolean") != null && String.valueOf(main.mysql.getOwn("SELECT Boolean FROM JoiningRequest WHERE Name='" + escape(p.getName()) + "' AND ChatGroup='" + escape(args[1]) + "'", "Boolean")).equalsIgnoreCase("true")){
					if(main.mysql.getOwn("SELECT Boolean FROM JoiningRequest WHERE Name='" + escape(p.getName()) + "' AND ChatGroup='" + escape(args[1]) + "'", "Boolean") == null){
						main.mysql.update("INSERT INTO JoiningRequest(Name,ChatGroup,Boolean) VALUES('" + escape(p.getName()) + "','" + escape(args[1]) + "','false')");
					}
					main.mysql.update("UPDATE JoiningRequest SET Name='" + escape(p.getName()) + "',ChatGroup='" + escape(args[1]) + "',Boolean='false' WHERE Name='" + escape(p.getName()) + "' AND ChatGroup='" + escape(args[1]) + "'");
					
					// Insert-or-update of the Player row, the same pattern set uses.
					if(!main.mysql.objectExists("ChatGroup", "Player", "Name", p.getName())){
						main.mysql.update("INSERT INTO Player(Name,ChatGroup) VALUES('" + escape(p.getName()) + "','" + escape(args[1]) + "')");
					} else {
						main.mysql.update("UPDATE Player SET Name='" + escape(p.getName()) + "',ChatGroup='" + escape(args[1]) + "' WHERE Name='" + escape(p.getName()) + "'");
					}
					
					p.sendMessage("§6You succesfully joined the chat group §e" + args[1] + "§6 (MySQL)!"); return true;
				} else {
					// Without a pending invitation, the chatGroups.join permission lets the player
					// join any existing group directly.
					if(sender.hasPermission(new Permission("chatGroups.join"))){
						if(!main.mysql.objectExists("ChatGroup", "Player", "Name", p.getName())){
							main.mysql.update("INSERT INTO Player(Name,ChatGroup) VALUES('" + escape(p.getName()) + "','" + escape(args[1]) + "')");
						} else {
							main.mysql.update("UPDATE Player SET Name='" + escape(p.getName()) + "',ChatGroup='" + escape(args[1]) + "' WHERE Name='" + escape(p.getName()) + "'");
						}
						p.sendMessage("§6You succesfully joined the chat group §e" + args[1] + "§6 (MySQL)!"); return true;
					} else {
						p.sendMessage("§4You didn't get a invitation to the group §c" + args[1] + "§4 (MySQL)!");
						p.sendMessage("§4You can only join a chat group with an invitation or enough permissions!"); return true;
					}
				}
			}
			
			if(main.getStringList("ChatGroups") == null){ main.set("ChatGroups", new ArrayList<String>()); }
			
			List<String> groupList = main.getStringList("ChatGroups");
			if(!groupList.contains(args[1])){ p.sendMessage("§4This group doesn't exist!"); return true; }
			
			// The file path refuses when the player is already in the group, compared ignoring
			// case.
			if(main.getString("Player." + p.getName() + ".ChatGroup") != null && main.getString("Player." + p.getName() + ".ChatGroup").equalsIgnoreCase(args[1])){
				p.sendMessage("§4You are already in the group §c" + args[1] + "§4!"); return true;
			}
			
			// Registers the player before the invitation check, as the database path does.
			if(main.getStringList("Players") == null){ main.set("Players", new ArrayList<String>()); }
			List<String> playerList = main.getStringList("Players");
			if(!playerList.contains(p.getName())){
				playerList.add(p.getName());
				main.set("Players", playerList);
			}
			
			// The flag lives at JoiningRequest.<player>.<group>. Only the exact string "true",
			// ignoring case, counts as a pending invitation.
			if(main.getString("JoiningRequest." + p.getName() + "." + args[1]) != null && main.getString("JoiningRequest." + p.getName() + "." + args[1]).equalsIgnoreCase("true")){
				// Reset to "false" first, so the invitation cannot be reused even though the
				// expiry task still runs later.
				main.set("JoiningRequest." + p.getName() + "." + args[1], "false");
				main.set("Player." + p.getName() + ".ChatGroup", args[1]);
				
				p.sendMessage("§6You succesfully joined the chat group §e" + args[1] + "§6!"); return true;
			} else {
				// Same rule as the database path: the permission replaces the invitation.
				if(sender.hasPermission(new Permission("chatGroups.join"))){ 
					main.set("Player." + p.getName() + ".ChatGroup", args[1]);
					p.sendMessage("§6You succesfully joined the chat group §e" + args[1] + "§6!"); return true;
				} else {
					p.sendMessage("§4You didn't get a invitation to the group §c" + args[1] + "§4!");
					p.sendMessage("§4You can only join a chat group with an invitation or enough permissions!"); return true;
				}
			}
		} else if(args[0].equalsIgnoreCase("kick")){
			if(!sender.hasPermission(new Permission("chatGroups.kick"))){ sender.sendMessage("§4You don't have enough permissions to perform this command!"); return true; }
			if(args.length != 2){ sendUsage(sender); return true; }
			
			// Only used to notify the kicked player if they are online. The kick itself works on
			// the name as typed.
			Player p = getPlayer(args[1]);
			
			if(main.mysql != null && main.mysql.isConnected()){
				// A Player row with a group means the player is in a non-default group. Deleting
				// the row puts them back in the default group.
				if(main.mysql.get("ChatGroup", "Player", "Name", args[1]) != null){
					main.mysql.update("DELETE FROM Player WHERE Name='" + escape(args[1]) + "'");
					sender.sendMessage("§6Succesfully kicked player §e" + args[1] + "§6 (MySQL)!");
					if(p != null){ p.sendMessage("§6You were kicked from the chat group from the player §e" + sender.getName() + "§6 (MySQL)!"); }
				} else {
					sender.sendMessage("§4The player §c" + args[1] + " §4is in the default group (MySQL)!"); return true;
				}
				return true;
			}
			
			// In the file, a missing ChatGroup key is the default group, so kicking means clearing
			// that key.
			if(main.getString("Player." + args[1] + ".ChatGroup") != null){
				main.set("Player." + args[1] + ".ChatGroup", null);
				sender.sendMessage("§6Succesfully kicked player §e" + args[1] + "§6!");
				if(p != null){ p.sendMessage("§6You were kicked from the chat group from the player §e" + sender.getName() + "§6!"); }
			} else {
				sender.sendMessage("§4The player §c" + args[1] + " §4is in the default group!"); return true;
			}
		} else if(args[0].equalsIgnoreCase("leave")){
			if(!(sender instanceof Player)){ sender.sendMessage("§4You must be a player to perform this command!"); return true; }
			Player p = (Player) sender;
			if(args.length != 1){ sendUsage(sender); return true; }
			
			// leave is kick applied to the sender, with the same rule that the default group
			// cannot be left.
			if(main.mysql != null && main.mysql.isConnected()){
				if(main.mysql.get("ChatGroup", "Player", "Name", p.getName()) != null){
					main.mysql.update("DELETE FROM Player WHERE Name='" + escape(p.getName()) +  "'");
					p.sendMessage("§6You succesfully left the group (MySQL)!");
				} else {
					p.sendMessage("§4You are in the default chat group (MySQL)!"); return true;
				}
				return true;
			}
			
			if(main.getString("Player." + p.getName() + ".ChatGroup") != null){
				main.set("Player." + p.getName() + ".ChatGroup", null);
				p.sendMessage("§6You succesfully left the group!");
			} else {
				p.sendMessage("§4You are in the default chat group!"); return true;
			}
		} else if(args[0].equalsIgnoreCase("get")){
			if(!sender.hasPermission(new Permission("chatGroups.get"))){ sender.sendMessage("§4You don't have enough permissions to perform this command!"); return true; }
			if(args.length != 2){ sendUsage(sender); return true; }
			
			// Here a DefaultChatGroup set to the text "null" is also replaced by "Default", unlike
			// the other lookups of this setting.
			String defaultGroup = main.getConfig().getString("DefaultChatGroup");
			if(defaultGroup == null || defaultGroup.equalsIgnoreCase("null")){ defaultGroup = "Default"; }
			
			if(main.mysql != null && main.mysql.isConnected()){
				// A player with no Player row is reported as being in the default group.
				if(main.mysql.get("ChatGroup", "Player", "Name", args[1]) != null){
					sender.sendMessage("§6The Player §e" + args[1] + " §6is in group §e" + main.mysql.get("ChatGroup", "Player", "Name", args[1]) + "§6 (MySQL)!");
				} else {
					sender.sendMessage("§6The Player §e" + args[1] + " §6is in group §e" + defaultGroup + "§6 (MySQL)!"); return true;
				}
				return true;
			}
			
			if(main.getString("Player." + args[1] + ".ChatGroup") != null){
				sender.sendMessage("§6The Player §e" + args[1] + " §6is in group §e" + main.getString("Player." + args[1] + ".ChatGroup") + "§6!");
			} else {
				sender.sendMessage("§6The Player §e" + args[1] + " §6is in group §e" + defaultGroup + "§6!"); return true;
			}
		} else if(args[0].equalsIgnoreCase("getDefaultGroup")){
			if(!sender.hasPermission(new Permission("chatGroups.getDefaultGroup"))){ sender.sendMessage("§4You don't have enough permissions to perform this command!"); return true; }
			if(args.length != 1){ sendUsage(sender); return true; }
			
			// Only reads the config, so it gives the same answer on both storage paths.
			String defaultGroup = main.getConfig().getString("DefaultChatGroup");
			if(defaultGroup == null){
				defaultGroup = "Default";
			}
			
			sender.sendMessage("§6The default group is §e" + defaultGroup + "§6!");
		} else if(args[0].equalsIgnoreCase("synchronize")){
			if(!sender.hasPermission(new Permission("chatGroups.synchronize"))){ sender.sendMessage("§4You don't have enough permissions to perform this command!"); return true; }
			if(args.length != 3){ sendUsage(sender); return true; }
			
			// Both directions need the database, so a missing or closed connection stops the
			// command before any data is touched.
			if(main.mysql == null || !main.mysql.isConnected()){ sender.sendMessage("§4The plugin isn't connected with MySQL!"); return true; }
			
			// FileToSQL copies from the group file into the tables. overwrite replaces all table
			// contents, while add inserts only names the tables lack.
			if(args[1].equalsIgnoreCase("FileToSQL")){
				if(args[2].equalsIgnoreCase("overwrite")){
					// Empties the four group and player tables first. JoiningRequest is left as it
					// is.
					main.mysql.update("DELETE FROM ChatGroup");
					main.mysql.update("DELETE FROM ChatGroups");
					main.mysql.update("DELETE FROM Player");
					main.mysql.update("DELETE FROM Players");
					if(main.getStringList("ChatGroups") != null){
						for(String s : main.getStringList("ChatGroups")){
						main.mysql.update("INSERT INTO ChatGroups(Name) VALUES('" + escape(s) + "')");
						// A ChatGroup row is inserted only when the file has a colour for the
						// group. A group without one gets a name row only.
						if(main.getString("ChatGroup." + s + ".color") != null){
							main.mysql.update("INSERT INTO ChatGroup(Name,Color) VALUES('" + escape(s) + "','" + escape(main.getString("ChatGroup." + s + ".color")) + "')");
						}
						}
					}
					if(main.getStringList("Players") != null){
						for(String s : main.getStringList("Players")){
							main.mysql.update("INSERT INTO Players(Name) VALUES('" + escape(s) + "')");
							// Likewise, a Player row is written only for registered players who
							// have a stored group.
							if(main.getString("Player." + s + ".ChatGroup") != null){
								main.mysql.update("INSERT INTO Player(Name,ChatGroup) VALUES('" + escape(s) + "','" + escape(main.getString("Player." + s + ".ChatGroup")) + "')");
							}
						}
					}
					sender.sendMessage("§6Succesfully overwritten all groups and players!");
				} else if(args[2].equalsIgnoreCase("add")){
					// Existing names are read first so that add never inserts a group that the
					// ChatGroups table already lists. The comparison is exact-case.
					List<String> grouplist = new ArrayList<String>();
					ResultSet grouprs = main.mysql.getResult("SELECT * FROM ChatGroups");
					// A null result set is reported as an error, and the group and player steps
					// that follow are not run.
					if(grouprs == null){ sender.sendMessage("§4ERROR! See console for details!"); return true; }
					try {
						while(grouprs.next()){
							grouplist.add(grouprs.getString("Name"));
						}
						grouprs.close();
					} catch (SQLException e) {
						e.printStackTrace();
						sender.sendMessage("§4ERROR! See console for details!"); return true;
					}
					if(main.getStringList("ChatGroups") != null){
						for(String s : main.getStringList("ChatGroups")){
							// Only groups missing from the table are inserted, together with their
							// colour. Existing rows keep their current colour.
							if(!grouplist.contains(s)){
								main.mysql.update("INSERT INTO ChatGroups(Name) VALUES('" + escape(s) + "')");
								if(main.getString("ChatGroup." + s + ".color") != null){
									main.mysql.update("INSERT INTO ChatGroup(Name,Color) VALUES('" + escape(s) + "','" + escape(main.getString("ChatGroup." + s + ".color")) + "')");
								}
							}
						}
					}
					List<String> playerlist = new ArrayList<String>();
					ResultSet playerrs = main.mysql.getResult("SELECT * FROM Players");
					if(playerrs == null){ sender.sendMessage("§4ERROR! See console for details!"); return true; }
					try {
						while(playerrs.next()){
							playerlist.add(playerrs.getString("Name"));
						}
						playerrs.close();
					} catch (SQLException e) {
						e.printStackTrace();
						sender.sendMessage("§4ERROR! See console for details!"); return true;
					}
					if(main.getStringList("Players") != null){
						for(String s : main.getStringList("Players")){
							// Same rule for players: existing Players names are skipped, and their
							// Player rows are left unchanged.
							if(!playerlist.contains(s)){
							main.mysql.update("INSERT INTO Players(Name) VALUES('" + escape(s) + "')");
							if(main.getString("Player." + s + ".ChatGroup") != null){
								main.mysql.update("INSERT INTO Player(Name,ChatGroup) VALUES('" + escape(s) + "','" + escape(main.getString("Player." + s + ".ChatGroup")) + "')");
							}
							}
						}
					}
					sender.sendMessage("§6Succesfully added all new groups and players to MySQL!");
				} else {
					sendUsage(sender);
					return true;
				}
			} else if(args[1].equalsIgnoreCase("SQLToFile")){
				if(args[2].equalsIgnoreCase("overwrite")){
					// Overwrite clears every section of the file, pending invitations included,
					// before reading the database in. It works on a copy, and a failed read puts
					// the file back as it was.
					FileConfiguration before = main.chatGroups;
					// Saving to a string and reloading it gives an independent copy, so the
					// changes below never touch the configuration held in before.
					main.chatGroups = YamlConfiguration.loadConfiguration(new StringReader(before.saveToString()));
					main.set("ChatGroups", null);
					main.set("ChatGroup", null);
					main.set("Players", null);
					main.set("Player", null);
					main.set("JoiningRequest", null);
					List<String> grouplist = new ArrayList<String>();
					
					ResultSet grouprs = main.mysql.getResult("SELECT * FROM ChatGroups");
					// On any failure main.chatGroups is pointed back at before and saved, which
					// undoes the cleared sections.
					if(grouprs == null){ main.chatGroups = before; main.save(); sender.sendMessage("§4ERROR! See console for details!"); return true; }
					try {
						while(grouprs.next()){
							grouplist.add(grouprs.getString("Name"));
							// Each group's colour is looked up with a separate query, and groups
							// without a ChatGroup row get no colour key.
							Object obj = main.mysql.get("Color", "ChatGroup", "Name", grouprs.getString("Name"));
							if(obj != null){
								main.set("ChatGroup." + grouprs.getString("Name") + ".color", String.valueOf(obj));
							}
						}
						grouprs.close();
					} catch (SQLException e) {
						e.printStackTrace();
						main.chatGroups = before; main.save();
						sender.sendMessage("§4ERROR! See console for details!"); return true;
					}
					// The name list is stored only after every row has been read, so a failed read
					// never leaves a partial list in place.
					main.set("ChatGroups", grouplist);
					List<String> playerlist = new ArrayList<String>();
					
					ResultSet playerrs = main.mysql.getResult("SELECT * FROM Players");
					if(playerrs == null){ main.chatGroups = before; main.save(); sender.sendMessage("§4ERROR! See console for details!"); return true; }
					try {
						while(playerrs.next()){
							playerlist.add(playerrs.getString("Name"));
							// A player without a Player row is listed in Players but gets no
							// ChatGroup key, which means the default group.
							Object obj = main.mysql.get("ChatGroup", "Player", "Name", playerrs.getString("Name"));
							if(obj != null){
								main.set("Player." + playerrs.getString("Name") + ".ChatGroup", String.valueOf(obj));
							}
						}
						playerrs.close();
					} catch (SQLException e) {
						e.printStackTrace();
						main.chatGroups = before; main.save();
						sender.sendMessage("§4ERROR! See console for details!"); return true;
					}
					main.set("Players", playerlist);
					sender.sendMessage("§6Sucessfully overwritten all groups and players in the groups.yml file!");
				} else if(args[2].equalsIgnoreCase("add")){
					// add keeps the file's current content and creates the two lists if they are
					// missing, so the containment checks below have lists to work on.
					if(main.getStringList("ChatGroups") == null){
						main.set("ChatGroups", new ArrayList<String>());
					}
					if(main.getStringList("Players") == null){
						main.set("Players", new ArrayList<String>());
					}
					List<String> grouplist = main.getStringList("ChatGroups");
					List<String> playerlist = main.getStringList("Players");
					
					ResultSet grouprs = main.mysql.getResult("SELECT * FROM ChatGroups");
					if(grouprs == null){ sender.sendMessage("§4ERROR! See console for details!"); return true; }
					try {
						while(grouprs.next()){
							// Only groups absent from the file, by exact spelling, are added with
							// their database colour. Colours of groups already present are not
							// changed.
							if(!grouplist.contains(grouprs.getString("Name"))){
								grouplist.add(grouprs.getString("Name"));
								Object obj = main.mysql.get("Color", "ChatGroup", "Name", grouprs.getString("Name"));
								if(obj != null){
									main.set("ChatGroup." + grouprs.getString("Name") + ".color", String.valueOf(obj));
								}
							}
						}
						grouprs.close();
					} catch (SQLException e) {
						e.printStackTrace();
						sender.sendMessage("§4ERROR! See console for details!"); return true;
					}
					
					ResultSet playerrs = main.mysql.getResult("SELECT * FROM Players");
					if(playerrs == null){ sender.sendMessage("§4ERROR! See console for details!"); return true; }
					try {
						while(playerrs.next()){
							// Players already in the file keep their stored group, and only new
							// names take the group from the database.
							if(!playerlist.contains(playerrs.getString("Name"))){
								playerlist.add(playerrs.getString("Name"));
								Object obj = main.mysql.get("ChatGroup", "Player", "Name", playerrs.getString("Name"));
								if(obj != null){
									main.set("Player." + playerrs.getString("Name") + ".ChatGroup", String.valueOf(obj));
								}
							}
						}
						playerrs.close();
					} catch (SQLException e) {
						e.printStackTrace();
						sender.sendMessage("§4ERROR! See console for details!"); return true;
					}
					// The merged lists are written back only after both result sets have been read
					// without error.
					main.set("ChatGroups", grouplist);
					main.set("Players", playerlist);
					sender.sendMessage("§6Succesfully added all groups and players to the file!");
				} else {
					sendUsage(sender);
					return true;
				}
			} else {
				sendUsage(sender);
				return true;
			}
		} else if(args[0].equalsIgnoreCase("list")){
			if(!sender.hasPermission(new Permission("chatGroups.list"))){ sender.sendMessage("§4You don't have enough permissions to perform this command!"); return true; }
			if(args.length != 1){ sendUsage(sender); return true; }
			
			String defaultGroup = main.getConfig().getString("DefaultChatGroup");
			if(defaultGroup == null){ defaultGroup = "Default"; }
			
			// The default group always comes first. With no groups stored, the output is just the
			// default group's name.
			String text = "§6Groups: §e" + defaultGroup;
			List<String> groups = new ArrayList<String>();
			if(main.mysql != null && main.mysql.isConnected()){
				// A null list from the database leaves groups as the empty list created above.
				if(main.mysql.getStringList("Name", "ChatGroups") != null){
					groups = main.mysql.getStringList("Name", "ChatGroups");
				}
			} else {
				System.out.println(("NEIN " + main.mysql) != null);
				groups = main.getStringList("ChatGroups");
			}
			for(String group : groups){
				text += "§6, §e" + group;
			}
			// The " (MySQL)" suffix shows which storage the list came from.
			sender.sendMessage(text + (main.mysql != null && main.mysql.isConnected() ? " (MySQL)" : ""));
		} else {
			sendUsage(sender);
		}
		
		return true;
	}
	
	/**
	 * Marks an invitation in the group file and schedules a sync task 2400 ticks later. At 20
	 * ticks per second that is the 2 minutes named in the invite message.
	 */
	private void addJoinRequest(final String playerName, final String chatGroup){
		main.set("JoiningRequest." + playerName + "." + chatGroup, "true");
		Bukkit.getScheduler().scheduleSyncDelayedTask(main, new Runnable() {
			
			@Override
			public void run() {
				// If the key is no longer a string, for example because it was cleared, it is
				// rewritten as "false". That way the getString call below has a value to compare.
				if(!main.chatGroups.isString("JoiningRequest." + playerName + "." + chatGroup)){
					main.set("JoiningRequest." + playerName + "." + chatGroup, "false");
				}
				// After the task runs, the flag is "false" whether the invitation was used or not.
				if(main.getString("JoiningRequest." + playerName + "." + chatGroup).equalsIgnoreCase("true")){
					main.set("JoiningRequest." + playerName + "." + chatGroup, "false");
				}
			}
		}, 2400L);
	}
	
	/**
	 * Database counterpart of addJoinRequest. It inserts the row if none exists, otherwise it sets
	 * the existing row's Boolean to "true".
	 */
	private void addMySQLJoinRequest(final String playerName, final String chatGroup){
		if(main.mysql.getOwn("SELECT Boolean FROM JoiningRequest WHERE Name='" + escape(playerName) + "' AND ChatGroup='" + escape(chatGroup) + "'", "Boolean") == null){
			main.mysql.update("INSERT INTO JoiningRequest(Name,ChatGroup,Boolean) VALUES('" + escape(playerName) + "','" + escape(chatGroup) + "','true')");
		} else {
			main.mysql.update("UPDATE JoiningRequest SET Name='" + escape(playerName) + "',ChatGroup='" + escape(chatGroup) + "',Boolean='true' WHERE Name='" + escape(playerName) + "' AND ChatGroup='" + escape(chatGroup) + "'");
		}
		
		// Same 2400-tick delay as the file version. The task runs on the main server thread,
		// because scheduleSyncDelayedTask is used.
		Bukkit.getScheduler().scheduleSyncDelayedTask(main, new Runnable() {
			
			@Override
			public void run() {
				// Recreates the row if it disappeared in the meantime, so the update below always
				// has a row to set to "false".
				if(main.mysql.getOwn("SELECT Boolean FROM JoiningRequest WHERE Name='" + escape(playerName) + "' AND ChatGroup='" + escape(chatGroup) + "'", "Boolean") == null){
					main.mysql.update("INSERT INTO JoiningRequest(Name,ChatGroup,Boolean) VALUES('" + escape(playerName) + "','" + escape(chatGroup) + "','false')");
				}
				main.mysql.update("UPDATE JoiningRequest SET Name='" + escape(playerName) + "',ChatGroup='" + escape(chatGroup) + "',Boolean='false' WHERE Name='" + escape(playerName) + "' AND ChatGroup='" + escape(chatGroup) + "'");
			}
		}, 2400L);
	}
	
	// Escapes a value for use inside a single-quoted SQL string literal
	private static String escape(String value){
		// null passes through unchanged. Otherwise backslashes are doubled first, then single
		// quotes, so O'Brien becomes O''Brien and a\b becomes a\\b.
		if(value == null){ return null; }
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Finds an online player by exact, case-sensitive name and returns null when nobody matches.
	 * Callers use null as "not online".
	 */
	@SuppressWarnings("deprecation")
	private Player getPlayer(String name){
		for(Player p : Bukkit.getOnlinePlayers()){
			if(p.getName().equals(name)){
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Prints the syntax of every subcommand. It is used for unknown subcommands and wrong argument
	 * counts.
	 */
	private void sendUsage(CommandSender sender){
		sender.sendMessage("§4Use §c/chatgroups add <Group Name> [<color>]");
		sender.sendMessage("§4Use §c/chatgroups remove <Group Name>");
		sender.sendMessage("§4Use §c/chatgroups set <Player> <Group Name>");
		sender.sendMessage("§4Use §c/chatgroups invite <Player> <Group Name>");
		sender.sendMessage("§4Use §c/chatgroups join <Group Name>");
		sender.sendMessage("§4Use §c/chatgroups kick <Player>");
		sender.sendMessage("§4Use §c/chatgroups leave");
		sender.sendMessage("§4Use §c/chatgroups get <Player>");
		sender.sendMessage("§4Use §c/chatgroups GetDefaultGroup");
		sender.sendMessage("§4Use §c/chatgroups synchronize FileToSQL <overwrite|add>");
		sender.sendMessage("§4Use §c/chatgroups synchronize SQLToFile <overwrite|add>");
		sender.sendMessage("§4Use §c/chatgroups list");
	}
	
	/**
	 * Case-insensitive membership test. It returns false for an empty list and true as soon as any
	 * entry matches.
	 */
	private boolean containsIgnoreCase(String value, List<String> list){
		for(String s : list){
			if(s.equalsIgnoreCase(value)){ return true; }
		}
		return false;
	}
	
	/**
	 * Returns a new list without every entry equal to value, ignoring case, and leaves the given
	 * list unchanged. For example, removing "a" from ["A","a","B"] gives ["B"].
	 */
	private List<String> removeIgnoreCase(String value, List<String> list){
		List<String> returner = new ArrayList<String>();
		for(String s : list){
			if(!s.equalsIgnoreCase(value)){
				returner.add(s);
			}
		}
		return returner;
	}

}
