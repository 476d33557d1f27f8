/*
 * Gives each test a freshly emptied plugins folder, plus helpers to feed lines to StandInServer,
 * count text in its output, and write or read YAML files in the plug-in's data folder.
 */
package chatGroups;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.StandInServer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs typed lines through the stand-in server as the start does, in a fresh plugins/ folder under
 * the tests' working directory.
 */
abstract class ServerTest {
    static final Path DATA = Path.of("plugins", "ChatGroups");

    /**
     * Reverse order puts files before their folders, since a folder must be empty before it can be
     * deleted.
     */
    @BeforeEach
    void removePluginsFolder() throws IOException {
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(DATA);
    }

    /** Enables the plug-in, runs the lines, disables it, and returns every message received. */
    static String run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // UTF-8 on both ends keeps the § characters intact.
        StandInServer.run(new BufferedReader(new StringReader(String.join("\n", lines))),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Pattern.quote keeps characters like $ and [ literal, and limit -1 keeps trailing empty
     * parts. For example, counting "a" in "a|b|a" gives 3 parts, so 2.
     */
    static int count(String out, String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    static void write(String file, String... yamlLines) throws IOException {
        Files.writeString(DATA.resolve(file), String.join("\n", yamlLines) + "\n");
    }

    static FileConfiguration load(String file) {
        return YamlConfiguration.loadConfiguration(DATA.resolve(file).toFile());
    }
}
