/*
 * Runs the same kind of command and chat checks with MySQL enabled, reading results back through
 * the sql helper instead of groups.yml. Before each test the config is pointed at the database and
 * all five tables are dropped, so the next start creates them again. breakTable turns a table into
 * a view that fails on every query, which lets tests see how commands behave when a read fails.
 * The synchronize tests copy between groups.yml and the tables in either direction, in overwrite
 * or add mode.
 */
package chatGroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The commands and chat with MySQL.enabled, against the local MariaDB that .ci/run starts
 * (database ChatGroups, user chatgroups, password chatgroups).
 */
class MySQLModeTest extends ServerTest {
    /**
     * These lines switch database mode on, with the same credentials the sql helper uses.
     */
    static final String[] CONFIG = {"MySQL:", "  enabled: true", "  host: localhost", "  port: 3306",
            "  database: ChatGroups", "  user: chatgroups", "  password: chatgroups"};

    /**
     * JUnit runs the inherited folder reset first, so the data folder exists when config.yml is
     * written here.
     */
    @BeforeEach
    void pointAtMariaDB() throws Exception {
        write("config.yml", CONFIG);
        // A name may be left as a table or as a view by breakTable, so both drops are tried for
        // each of the five names.
        for (String table : new String[] {"ChatGroups", "ChatGroup", "Players", "Player", "JoiningRequest"}) {
            sql("DROP TABLE IF EXISTS " + table);
            sql("DROP VIEW IF EXISTS " + table);
        }
    }

    /** Puts a view in the table's place that every query fails on, as on a lost table. */
    static void breakTable(String table) throws SQLException {
        // The view needs a real table when it is created, and dropping that table afterwards
        // leaves the view pointing at nothing.
        sql("CREATE TABLE Gone(Name VARCHAR(50))");
        sql("CREATE VIEW " + table + " AS SELECT Name FROM Gone");
        sql("DROP TABLE Gone");
    }

    /**
     * Runs one statement on a new connection and returns each result row as its columns joined by
     * "|". For example, a row Bob, Admins, false becomes "Bob|Admins|false".
     */
    static List<String> sql(String query, String... values) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost:3306/ChatGroups", "chatgroups", "chatgroups");
                PreparedStatement st = con.prepareStatement(query)) {
            // JDBC parameters are 1-based, and every value is bound as a string.
            for (int i = 0; i < values.length; i++) {
                st.setString(i + 1, values[i]);
            }
            // execute returns false for statements without a result set, such as CREATE, INSERT
            // and DROP, which give an empty list.
            if (!st.execute()) {
                return rows;
            }
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // A null column ends up as the text "null" in the joined row.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    @Test
    void startCreatesTheTablesAndResetsADefaultGroupThatIsAStoredGroup() throws Exception {
        run();
        // The first run creates all five tables.
        assertEquals(List.of("ChatGroup", "ChatGroups", "JoiningRequest", "Player", "Players"),
                sql("SELECT table_name FROM information_schema.tables WHERE table_schema = ? ORDER BY table_name", "ChatGroups"));

        // Lobby is stored as a group and then made the default, which the next start must reset.
        sql("INSERT INTO ChatGroups(Name) VALUES(?)", "Lobby");
        // Passing CONFIG as one joined argument still gives one YAML line per entry, because write
        // joins with line breaks too.
        write("config.yml", "DefaultChatGroup: Lobby", String.join("\n", CONFIG));
        assertTrue(run().contains("[console] §4[ChatGroups] The default chat group had the same name es another chat group!"));
        assertEquals("Default", load("config.yml").getString("DefaultChatGroup"));
    }

    @Test
    void stopEndsPendingInvitations() throws Exception {
        run("console /cgs add Admins", "console /cgs add Mods", "console /cgs set Bob Mods", "Bob hi",
                "console /cgs invite Bob Admins");
        // The unanswered invitation survives disable as a single row whose flag is "false".
        assertEquals(List.of("Bob|Admins|false"), sql("SELECT * FROM JoiningRequest"));
    }

    @Test
    void addStoresTheGroupAndItsColour() throws Exception {
        // "mods" is refused as a duplicate of Mods, so Mods keeps the default &f.
        String out = run("console /cgs add Admins &c", "console /cgs add Mods", "console /cgs add mods &a");

        assertTrue(out.contains("[console] §6Group §eAdmins §6sucessfully created (MySQL)!"));
        assertTrue(out.contains("[console] §4This group already exists (MySQL)!"));
        assertEquals(List.of("Admins", "Mods"), sql("SELECT Name FROM ChatGroups"));
        assertEquals(List.of("Admins|&c", "Mods|&f"), sql("SELECT Name, Color FROM ChatGroup"));
    }

    @Test
    void removeMovesMembersToTheDefaultGroup() throws Exception {
        // Bob is offline and in Mods, so the removal leaves him alone, while Alice's row is
        // deleted rather than pointed at the default group.
        String out = run("Alice hi", "console /cgs add Admins &c", "console /cgs add Mods", "console /cgs set Alice Admins",
                "console /cgs set Bob Mods", "console /cgs remove Admins", "console /cgs remove Admins");

        assertTrue(out.contains("[Alice] §4Your chat group was removed! You are now in group §cDefault§4!"));
        assertTrue(out.contains("[console] §6Group §eAdmins §6sucessfully removed (MySQL)!"));
        assertTrue(out.contains("[console] §4This group doesn't exist (MySQL)!"));
        assertEquals(List.of("Mods"), sql("SELECT Name FROM ChatGroups"));
        assertEquals(List.of("Mods"), sql("SELECT Name FROM ChatGroup"));
        assertEquals(List.of("Bob|Mods"), sql("SELECT * FROM Player"));
    }

    @Test
    void setPutsAPlayerInAGroup() throws Exception {
        // The second set replaces Bob's group instead of adding a row.
        String out = run("Bob hi", "console /cgs add Admins", "console /cgs add Mods", "console /cgs set Bob Admins",
                "console /cgs set Bob Mods", "console /cgs set Bob Nope");

        assertTrue(out.contains("[Bob] §6The player §eCONSOLE §6set you in the group §eAdmins§6 (MySQL)!"));
        assertTrue(out.contains("[console] §4This group doesn't exist (MySQL)!"));
        assertEquals(List.of("Bob"), sql("SELECT Name FROM Players"));
        assertEquals(List.of("Bob|Mods"), sql("SELECT * FROM Player"));
    }

    @Test
    void inviteAndJoinByInvitationOnce() throws Exception {
        // Bob uses his invitation once, leaves, and is then refused. Carol's invitation runs out
        // during the 2400-tick wait.
        String out = run("console /cgs add Admins", "Bob hi", "Carol hi", "console /cgs invite Bob Admins",
                "console /cgs invite Carol Admins", "Bob /cgs join Admins", "Bob /cgs leave", "Bob /cgs join Admins",
                "wait 2400", "Carol /cgs join Admins");

        assertTrue(out.contains("[Bob] §6You got a request from §eCONSOLE§6 to join the Chat Group §eAdmins§6!"));
        assertEquals(1, count(out, "[Bob] §6You succesfully joined the chat group §eAdmins§6 (MySQL)!"));
        assertTrue(out.contains("[Bob] §4You didn't get a invitation to the group §cAdmins§4 (MySQL)!"));
        assertTrue(out.contains("[Carol] §4You didn't get a invitation to the group §cAdmins§4 (MySQL)!"));
        // Bob left, so nobody has a stored group.
        assertEquals(List.of(), sql("SELECT * FROM Player"));
        // Both requests remain as rows with flag "false".
        assertEquals(List.of("Bob|Admins|false", "Carol|Admins|false"), sql("SELECT * FROM JoiningRequest ORDER BY Name"));

        pointAtMariaDB();
        // From here on, reading the invitation table fails.
        breakTable("JoiningRequest");
        // A failed read of the invitation is treated as having no invitation.
        assertTrue(run("console /cgs add Admins", "Bob /cgs join Admins").contains("[Bob] §4You didn't get a invitation to the group §cAdmins§4 (MySQL)!"));
    }

    @Test
    void joinByPermission() throws Exception {
        // Carol, as op, joins without an invitation, and her second try is refused.
        String out = run("console /cgs add Mods", "op Carol", "Carol /cgs join Mods", "Carol /cgs join Mods");

        assertTrue(out.contains("[Carol] §6You succesfully joined the chat group §eMods§6 (MySQL)!"));
        assertTrue(out.contains("[Carol] §4You are already in the group §cMods§4 (MySQL)!"));
        assertEquals(List.of("Carol|Mods"), sql("SELECT * FROM Player"));
    }

    @Test
    void kickAndLeavePutPlayersBackInTheDefaultGroup() throws Exception {
        // Alice is kicked and Bob leaves. Repeating either finds the player already in the default
        // group.
        String out = run("Alice hi", "console /cgs add Admins", "console /cgs set Alice Admins", "console /cgs set Bob Admins",
                "console /cgs kick Alice", "console /cgs kick Alice", "Bob /cgs leave", "Bob /cgs leave");

        assertTrue(out.contains("[console] §6Succesfully kicked player §eAlice§6 (MySQL)!"));
        assertTrue(out.contains("[Alice] §6You were kicked from the chat group from the player §eCONSOLE§6 (MySQL)!"));
        assertTrue(out.contains("[console] §4The player §cAlice §4is in the default group (MySQL)!"));
        assertTrue(out.contains("[Bob] §6You succesfully left the group (MySQL)!"));
        assertTrue(out.contains("[Bob] §4You are in the default chat group (MySQL)!"));
        // Kick and leave both delete the row.
        assertEquals(List.of(), sql("SELECT * FROM Player"));
    }

    @Test
    void getAndListReadTheTables() throws Exception {
        String out = run("console /cgs add Admins", "console /cgs add Mods", "console /cgs set Alice Admins",
                "console /cgs get Alice", "console /cgs get Bob", "console /cgs list");

        assertTrue(out.contains("[console] §6The Player §eAlice §6is in group §eAdmins§6 (MySQL)!"));
        assertTrue(out.contains("[console] §6The Player §eBob §6is in group §eDefault§6 (MySQL)!"));
        assertTrue(out.contains("[console] §6Groups: §eDefault§6, §eAdmins§6, §eMods (MySQL)\n"));

        pointAtMariaDB();
        breakTable("ChatGroups");
        // With ChatGroups unreadable, list still names the default group alone.
        assertTrue(run("console /cgs list").contains("[console] §6Groups: §eDefault (MySQL)\n"));
    }

    @Test
    void chatReachesTheGroupAndTheDefaultGroup() throws Exception {
        // Alice's message goes only to Admins members. Carol is alone in the default group, so she
        // is the only one who gets hers.
        String out = run("Alice hi", "Bob hi", "Carol hi", "console /cgs add Admins", "console /cgs set Alice Admins",
                "console /cgs set Bob Admins", "Alice hello", "Carol psst");

        assertTrue(out.contains("[Alice] Alice: hello\n[Bob] Alice: hello\n"));
        assertFalse(out.contains("[Carol] Alice: hello"));
        assertTrue(out.endsWith("[Carol] Carol: psst\n"));
    }

    @Test
    void chatOfAPlayerWhoseGroupIsGoneMovesThemToTheDefaultGroup() throws Exception {
        // This first run only creates the tables, so the row can be inserted before Alice ever
        // chats.
        run();
        sql("INSERT INTO Player(Name, ChatGroup) VALUES(?, ?)", "Alice", "Gone");
        String out = run("Bob hi", "Alice hello");

        assertTrue(out.contains("[Alice] §4Your group doesn't exist anymore! You are now in group §cDefault§4 (MySQL)!"));
        assertTrue(out.contains("[Bob] Alice: hello\n[Alice] Alice: hello\n"));
        // Moving her to the default group deletes her row.
        assertEquals(List.of(), sql("SELECT * FROM Player"));
    }

    @Test
    void synchronizeFileToSQLOverwrite() throws Exception {
        write("groups.yml", "ChatGroups: [Admins]", "ChatGroup:", "  Admins:", "    color: '&c'",
                "Players: [Alice]", "Player:", "  Alice:", "    ChatGroup: Admins");
        // Overwrite replaces the Old group and Bob's row, both made through commands, with exactly
        // what groups.yml holds.
        String out = run("console /cgs add Old", "console /cgs set Bob Old", "console /cgs synchronize FileToSQL overwrite");

        assertTrue(out.contains("[console] §6Succesfully overwritten all groups and players!"));
        assertEquals(List.of("Admins"), sql("SELECT Name FROM ChatGroups"));
        assertEquals(List.of("Admins|&c"), sql("SELECT * FROM ChatGroup"));
        assertEquals(List.of("Alice"), sql("SELECT Name FROM Players"));
        assertEquals(List.of("Alice|Admins"), sql("SELECT * FROM Player"));
    }

    @Test
    void synchronizeFileToSQLAdd() throws Exception {
        write("groups.yml", "ChatGroups: [Admins, Old]", "ChatGroup:", "  Admins:", "    color: '&c'",
                "Players: [Alice, Bob]", "Player:", "  Alice:", "    ChatGroup: Admins", "  Bob:", "    ChatGroup: Admins");
        // Add keeps every existing row: Old keeps &e, which the file does not give, and Bob stays
        // in Old although the file says Admins. Only Admins and Alice are new.
        String out = run("console /cgs add Old &e", "console /cgs set Bob Old", "console /cgs synchronize FileToSQL add");

        assertTrue(out.contains("[console] §6Succesfully added all new groups and players to MySQL!"));
        // Without ORDER BY, the expected order is that of insertion, with new rows after existing
        // ones.
        assertEquals(List.of("Old|&e", "Admins|&c"), sql("SELECT * FROM ChatGroup"));
        assertEquals(List.of("Bob", "Alice"), sql("SELECT Name FROM Players"));
        assertEquals(List.of("Bob|Old", "Alice|Admins"), sql("SELECT * FROM Player"));
    }

    @Test
    void synchronizeSQLToFileOverwrite() throws Exception {
        write("groups.yml", "ChatGroups: [FileOnly]", "Players: [Carol]", "Player:", "  Carol:", "    ChatGroup: FileOnly");
        // A read that fails after the first row leaves the file as it was.
        sql("CREATE TABLE ChatGroups(Title VARCHAR(50))");
        // This table has no Name column and holds one row.
        sql("INSERT INTO ChatGroups(Title) VALUES(?)", "Admins");
        // The failure reaches the sender only as a general error line.
        assertTrue(run("console /cgs synchronize SQLToFile overwrite").contains("[console] §4ERROR! See console for details!"));
        assertEquals("FileOnly", load("groups.yml").getString("Player.Carol.ChatGroup"));
        // Dropping the table lets the next start create a proper one.
        sql("DROP TABLE ChatGroups");

        // Overwrite now replaces the whole file, so Carol and FileOnly disappear.
        String out = run("console /cgs add Admins &c", "console /cgs set Alice Admins", "console /cgs synchronize SQLToFile overwrite");

        assertTrue(out.contains("[console] §6Sucessfully overwritten all groups and players in the groups.yml file!"));
        FileConfiguration groups = load("groups.yml");
        assertEquals(List.of("Admins"), groups.getStringList("ChatGroups"));
        assertEquals("&c", groups.getString("ChatGroup.Admins.color"));
        assertEquals(List.of("Alice"), groups.getStringList("Players"));
        assertEquals("Admins", groups.getString("Player.Alice.ChatGroup"));
        assertNull(groups.getString("Player.Carol.ChatGroup"));
    }

    @Test
    void synchronizeSQLToFileAdd() throws Exception {
        write("groups.yml", "ChatGroups: [FileOnly]", "Players: [Carol]", "Player:", "  Carol:", "    ChatGroup: FileOnly");
        // Add keeps the file's FileOnly and Carol and appends the MySQL entries after them.
        String out = run("console /cgs add Admins &c", "console /cgs set Alice Admins", "console /cgs synchronize SQLToFile add");

        assertTrue(out.contains("[console] §6Succesfully added all groups and players to the file!"));
        FileConfiguration groups = load("groups.yml");
        assertEquals(List.of("FileOnly", "Admins"), groups.getStringList("ChatGroups"));
        assertEquals("&c", groups.getString("ChatGroup.Admins.color"));
        assertEquals(List.of("Carol", "Alice"), groups.getStringList("Players"));
        assertEquals("FileOnly", groups.getString("Player.Carol.ChatGroup"));
        assertEquals("Admins", groups.getString("Player.Alice.ChatGroup"));
    }
}
