/*
 * Checks the plug-in's start-up repairs, its /chatgroups commands and its group chat while data is
 * kept in groups.yml rather than MySQL. Each test may seed config.yml or groups.yml with write,
 * then feeds console and player lines to run. It asserts on the printed messages and reloads the
 * YAML files to see what was saved. The inherited set-up empties the data folder before every
 * test, so state carries only across the lines of one run or across later run calls in the same
 * test.
 */
package chatGroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

/** The commands and chat with groups.yml, driven through the stand-in server. */
class FileModeTest extends ServerTest {

    /**
     * Start-up has three repairs to make here: a default group name that clashes with a stored
     * group, a duplicated player and a port stored as text. It must also fill in keys the file
     * lacks, such as GlobalMessageCharacter and GroupChatFormat.
     */
    @Test
    void startFillsTheConfigRemovesDuplicatePlayersAndResetsABadDefaultGroup() throws Exception {
        // The quotes make the port a YAML string, so isInt below only passes if start-up writes it
        // back as a number.
        write("config.yml", "DefaultChatGroup: Admins", "MySQL:", "  port: '3306'");
        // Admins is both the configured default group and a stored group, and Alice is listed
        // twice.
        write("groups.yml", "Players: [Alice, Bob, Alice]", "ChatGroups: [Admins]");

        String out = run();

        assertTrue(out.contains("[console] §4[ChatGroups] The default chat group had the same name es another chat group! Setted the default group name to §c\"Default\"§4!"));
        FileConfiguration config = load("config.yml");
        assertEquals("Default", config.getString("DefaultChatGroup"));
        assertEquals("+", config.getString("GlobalMessageCharacter"));
        assertEquals("%Player%: %Message%", config.getString("GroupChatFormat"));
        assertTrue(config.isInt("MySQL.port"));
        assertFalse(config.getBoolean("MySQL.enabled"));
        // The duplicate is dropped and the first occurrence kept, so the order stays Alice, Bob.
        assertEquals(List.of("Alice", "Bob"), load("groups.yml").getStringList("Players"));
    }

    /**
     * A run with no lines only enables and disables the plug-in, which is enough to write the full
     * default config.
     */
    @Test
    void startWritesTheDefaultConfigAndResetsADefaultGroupNamedNull() throws Exception {
        run();
        assertEquals("Default", load("config.yml").getString("DefaultChatGroup"));
        assertEquals("ChatGroups", load("config.yml").getString("MySQL.database"));

        // The quotes keep the value a string; unquoted, YAML would read null as a null value.
        write("config.yml", "DefaultChatGroup: 'null'");
        assertTrue(run().contains("[console] §4[ChatGroups] You can't name the default chat group §c\"null\"§4! Setted the name to §c\"Default\"§4!"));
        assertEquals("Default", load("config.yml").getString("DefaultChatGroup"));
    }

    @Test
    void stopEndsPendingInvitations() throws Exception {
        // Bob is set into Mods before he comes online, is then invited to Admins, and the run ends
        // before he answers.
        run("console /chatgroups add Admins", "console /chatgroups add Mods", "console /chatgroups set Bob Mods",
                "Bob hi", "console /chatgroups invite Bob Admins");
        // The pending request is still stored after disable, with its value "false".
        assertEquals("false", load("groups.yml").getString("JoiningRequest.Bob.Admins"));
    }

    /**
     * A group added without a colour gets &f, and the ChatGroups list keeps creation order.
     */
    @Test
    void addStoresTheGroupAndItsColour() throws Exception {
        String out = run("console /chatgroups add Admins &c", "console /chatgroups add Mods");
        assertTrue(out.contains("[console] §6Group §eAdmins §6sucessfully created!"));
        FileConfiguration groups = load("groups.yml");
        assertEquals(List.of("Admins", "Mods"), groups.getStringList("ChatGroups"));
        assertEquals("&c", groups.getString("ChatGroup.Admins.color"));
        assertEquals("&f", groups.getString("ChatGroup.Mods.color"));
    }

    /**
     * With Lobby as the default group, a 51-character name is refused while exactly 50 characters
     * is accepted. NULL, default, lobby and aDMINS are refused whatever their case. &g, c and #c
     * each fail the colour check once, which gives the count of 3 below, while &C passes.
     */
    @Test
    void addRefusesBadNamesAndColours() throws Exception {
        write("config.yml", "DefaultChatGroup: Lobby");
        String fifty = "a".repeat(50);
        String out = run("console /chatgroups add " + fifty + "b", "console /chatgroups add " + fifty,
                "console /chatgroups add NULL", "console /chatgroups add default", "console /chatgroups add lobby",
                "console /chatgroups add Admins", "console /chatgroups add aDMINS",
                "console /chatgroups add Red &g", "console /chatgroups add Red c", "console /chatgroups add Red #c",
                "console /chatgroups add Blue &C");

        assertTrue(out.contains("[console] §4The name can't have more characters than 50!"));
        assertTrue(out.contains("[console] §4You can't name your group §c\"null\"§4!"));
        assertTrue(out.contains("[console] §4You can't name your group §c\"Default\"§4!"));
        assertTrue(out.contains("[console] §4You can't create a group with the same name as the default chat group!"));
        assertTrue(out.contains("[console] §4This group already exists!"));
        assertEquals(3, count(out, "Color must be"));
        // Only the 50-character name, Admins and Blue were stored; Red never passed its colour
        // check.
        assertEquals(List.of(fifty, "Admins", "Blue"), load("groups.yml").getStringList("ChatGroups"));
        // The colour is stored exactly as typed, upper case included.
        assertEquals("&C", load("groups.yml").getString("ChatGroup.Blue.color"));
    }

    @Test
    void removeMovesMembersToTheDefaultGroup() throws Exception {
        // Alice is online when her group is removed, while Bob was set without ever coming online.
        String out = run("Alice hi", "console /chatgroups add Admins &c", "console /chatgroups set Alice Admins",
                "console /chatgroups set Bob Admins", "console /chatgroups remove Admins",
                "console /chatgroups remove Admins");

        assertTrue(out.contains("[Alice] §4Your chat group was removed! You are now in group §cDefault§4!"));
        assertTrue(out.contains("[console] §6Group §eAdmins §6sucessfully removed!"));
        // The second remove of the same group finds nothing to remove.
        assertTrue(out.contains("[console] §4This group doesn't exist!"));
        FileConfiguration groups = load("groups.yml");
        assertEquals(List.of(), groups.getStringList("ChatGroups"));
        assertNull(groups.getString("ChatGroup.Admins.color"));
        // Moving a member back to the default group deletes their entry rather than writing the
        // default group's name.
        assertNull(groups.getString("Player.Alice.ChatGroup"));
        assertNull(groups.getString("Player.Bob.ChatGroup"));
    }

    @Test
    void setPutsAPlayerInAGroup() throws Exception {
        // The repeated set to Admins hits the already-in-group check, and Nope was never added.
        String out = run("console /chatgroups add Admins", "Bob hi", "console /chatgroups set Bob Admins",
                "console /chatgroups set Bob Admins", "console /chatgroups set Bob Nope");

        assertTrue(out.contains("[Bob] §6The player §eCONSOLE §6set you in the group §eAdmins§6!"));
        assertTrue(out.contains("[console] §6Succesfully set the player §eBob §6to group §eAdmins§6!"));
        assertTrue(out.contains("[console] §4The player §cBob §4is already in the group §cAdmins§4!"));
        assertTrue(out.contains("[console] §4This group doesn't exist!"));
        assertEquals("Admins", load("groups.yml").getString("Player.Bob.ChatGroup"));
        // Bob is listed once in Players although he was set twice.
        assertEquals(List.of("Bob"), load("groups.yml").getStringList("Players"));
    }

    @Test
    void invitationExpiresAfter2400Ticks() throws Exception {
        // Bob's first invitation is refused because he is not online yet. The next two invitations
        // are sent at the same tick. After 2399 ticks Bob can still join, and one more tick, 2400
        // in all, ends Carol's invitation.
        String out = run("console /chatgroups add Admins", "console /chatgroups invite Bob Admins", "Bob hi", "Carol hi",
                "console /chatgroups invite Bob Admins", "console /chatgroups invite Carol Admins", "wait 2399",
                "Bob /chatgroups join Admins", "wait 1", "Carol /chatgroups join Admins");

        assertTrue(out.contains("[console] §4The player §cBob §4isn't online!"));
        assertTrue(out.contains("[Carol] §6You got a request from §eCONSOLE§6 to join the Chat Group §eAdmins§6!"));
        assertTrue(out.contains("[Bob] §6You succesfully joined the chat group §eAdmins§6!"));
        // endsWith also shows that disabling the plug-in after the last line prints nothing more.
        assertTrue(out.endsWith("[Carol] §4You didn't get a invitation to the group §cAdmins§4!\n"
                + "[Carol] §4You can only join a chat group with an invitation or enough permissions!\n"));
        // The expired request stays stored, with its value "false".
        assertEquals("false", load("groups.yml").getString("JoiningRequest.Carol.Admins"));
    }

    @Test
    void joinByInvitationOnceByPermissionOrNot() throws Exception {
        // Bob's invitation lets him join once, so after he leaves, his next join is refused.
        // Carol, once op, joins Mods without an invitation, and the console may not join at all.
        String out = run("console /chatgroups add Admins", "console /chatgroups add Mods", "Bob hi", "Carol hi",
                "console /chatgroups invite Bob Admins", "Bob /chatgroups join Admins", "Bob /chatgroups join Admins",
                "Bob /chatgroups leave", "Bob /chatgroups join Admins", "op Carol", "Carol /chatgroups join Mods",
                "console /chatgroups join Mods", "Carol /chatgroups join Nope");

        assertEquals(1, count(out, "[Bob] §6You succesfully joined the chat group §eAdmins§6!"));
        assertTrue(out.contains("[Bob] §4You are already in the group §cAdmins§4!"));
        assertTrue(out.contains("[Bob] §4You didn't get a invitation to the group §cAdmins§4!"));
        assertTrue(out.contains("[Carol] §6You succesfully joined the chat group §eMods§6!"));
        assertTrue(out.contains("[console] §4You must be a player to perform this command!"));
        assertTrue(out.contains("[Carol] §4This group doesn't exist!"));
        FileConfiguration groups = load("groups.yml");
        // Bob's leave removed his entry, so no group is stored for him.
        assertNull(groups.getString("Player.Bob.ChatGroup"));
        assertEquals("Mods", groups.getString("Player.Carol.ChatGroup"));
        // The used invitation is kept with the value "false" rather than deleted.
        assertEquals("false", groups.getString("JoiningRequest.Bob.Admins"));
    }

    @Test
    void kickPutsAPlayerBackInTheDefaultGroup() throws Exception {
        // The second kick finds Alice already in the default group.
        String out = run("Alice hi", "console /chatgroups add Admins", "console /chatgroups set Alice Admins",
                "console /chatgroups kick Alice", "console /chatgroups kick Alice");

        assertTrue(out.contains("[console] §6Succesfully kicked player §eAlice§6!"));
        assertTrue(out.contains("[Alice] §6You were kicked from the chat group from the player §eCONSOLE§6!"));
        assertTrue(out.contains("[console] §4The player §cAlice §4is in the default group!"));
        assertNull(load("groups.yml").getString("Player.Alice.ChatGroup"));
    }

    @Test
    void leavePutsThePlayerBackInTheDefaultGroup() throws Exception {
        // Alice was set while offline, and her first leave line brings her online. Her second
        // leave and the console's leave are refused.
        String out = run("console /chatgroups add Admins", "console /chatgroups set Alice Admins",
                "Alice /chatgroups leave", "Alice /chatgroups leave", "console /chatgroups leave");

        assertTrue(out.contains("[Alice] §6You succesfully left the group!"));
        assertTrue(out.contains("[Alice] §4You are in the default chat group!"));
        assertTrue(out.contains("[console] §4You must be a player to perform this command!"));
        assertNull(load("groups.yml").getString("Player.Alice.ChatGroup"));
    }

    @Test
    void getTellsAPlayersGroup() throws Exception {
        String out = run("console /chatgroups add Admins", "console /chatgroups set Alice Admins",
                "console /chatgroups get Alice", "console /chatgroups get Bob");

        assertTrue(out.contains("[console] §6The Player §eAlice §6is in group §eAdmins§6!"));
        // Bob has no stored group, so get reports the default group's name.
        assertTrue(out.contains("[console] §6The Player §eBob §6is in group §eDefault§6!"));
    }

    @Test
    void getDefaultGroupAndListNameTheGroups() throws Exception {
        write("config.yml", "DefaultChatGroup: Lobby");
        String out = run("console /chatgroups add Admins", "console /chatgroups add Mods",
                "console /chatgroups getDefaultGroup", "console /chatgroups list");

        assertTrue(out.contains("[console] §6The default group is §eLobby§6!"));
        // list names the default group first, then the stored groups in creation order, and the
        // line ends right after the last name.
        assertTrue(out.contains("[console] §6Groups: §eLobby§6, §eAdmins§6, §eMods\n"));
    }

    @Test
    void usageLinesPermissionRefusalsAndCgs() throws Exception {
        // Bob's lines together produce exactly twelve usage lines, as do the console's. /cgs acts
        // like /chatgroups, and synchronize is refused because MySQL is off by default.
        String out = run("Bob /chatgroups", "Bob /cgs add Admins", "console /cgs whatever", "console /cgs add Admins",
                "console /cgs synchronize FileToSQL add");

        assertEquals(12, count(out, "[Bob] §4Use §c/chatgroups"));
        assertEquals(12, count(out, "[console] §4Use §c/chatgroups"));
        assertTrue(out.contains("[Bob] §4You don't have enough permissions to perform this command!"));
        assertTrue(out.contains("[console] §6Group §eAdmins §6sucessfully created!"));
        assertTrue(out.contains("[console] §4The plugin isn't connected with MySQL!"));
    }

    @Test
    void chatReachesTheGroupAndGlobalMessagesReachEveryone() throws Exception {
        // %ChatGroup% becomes the group's colour code, its name and §r. Alice and Bob end up in
        // Admins, and Carol and Dave stay in the default group.
        write("config.yml", "GroupChatFormat: '&7[%ChatGroup%&7] %Player%: %Message%'");
        String out = run("Alice hi", "Bob hi", "Carol hi", "Dave hi", "console /chatgroups add Admins &c",
                "console /chatgroups set Alice Admins", "console /chatgroups set Bob Admins", "Alice hello $1",
                "Carol psst", "Dave +hi all", "Dave +");

        // The "$1" arrives unchanged, and Alice's line reaches only members of Admins.
        assertTrue(out.contains("[Alice] §7[§cAdmins§r§7] Alice: hello $1\n[Bob] §7[§cAdmins§r§7] Alice: hello $1\n"));
        assertFalse(out.contains("[Carol] §7[§cAdmins§r§7] Alice"));
        assertTrue(out.contains("[Carol] §7[§fDefault§r§7] Carol: psst\n[Dave] §7[§fDefault§r§7] Carol: psst\n"));
        assertFalse(out.contains("[Alice] §7[§fDefault§r§7] Carol: psst"));
        // A message starting with + reaches every player and the console, with the + removed and a
        // "group | player: text" form. Since the output ends here, the lone "+" sent nothing.
        assertTrue(out.endsWith("[Alice] §fDefault§r | Dave: hi all\n[Bob] §fDefault§r | Dave: hi all\n"
                + "[Carol] §fDefault§r | Dave: hi all\n[Dave] §fDefault§r | Dave: hi all\n[console] §fDefault§r | Dave: hi all\n"));
    }

    @Test
    void chatOfAPlayerWhoseGroupIsGoneMovesThemToTheDefaultGroup() throws Exception {
        // Alice's stored group Gone is not among ChatGroups.
        write("groups.yml", "Players: [Alice]", "ChatGroups: [Admins]", "Player:", "  Alice:", "    ChatGroup: Gone");
        String out = run("Bob hi", "Alice hello");

        assertTrue(out.contains("[Alice] §4Your group doesn't exist anymore! You are now in group §cDefault§4!"));
        // Once moved, her message reaches Bob and herself in the default format.
        assertTrue(out.contains("[Bob] Alice: hello\n[Alice] Alice: hello\n"));
        assertNull(load("groups.yml").getString("Player.Alice.ChatGroup"));
    }
}
