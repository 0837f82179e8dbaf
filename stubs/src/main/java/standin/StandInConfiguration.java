// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

/** A FileConfiguration read with SnakeYAML; missing paths fall back to the defaults given (the bundled config.yml). */
public final class StandInConfiguration extends FileConfiguration {
    private StandInConfiguration(Map<?, ?> values, MemoryConfiguration defaults) {
        super(values, defaults);
    }

    public static StandInConfiguration empty(MemoryConfiguration defaults) {
        return new StandInConfiguration(null, defaults);
    }

    /** Reads YAML from a stream (not closed here). */
    public static StandInConfiguration read(InputStream in, MemoryConfiguration defaults) {
        return read(new InputStreamReader(in, StandardCharsets.UTF_8), defaults);
    }

    /** Reads a YAML file; a missing file gives an empty configuration over the defaults. */
    public static StandInConfiguration read(File file, MemoryConfiguration defaults) throws IOException {
        if (!file.isFile()) {
            return empty(defaults);
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return read(reader, defaults);
        }
    }

    public static StandInConfiguration read(Reader reader, MemoryConfiguration defaults) {
        Object loaded = new Yaml().load(reader);
        if (loaded != null && !(loaded instanceof Map)) {
            throw new IllegalArgumentException("Top level of the YAML is not a map");
        }
        return new StandInConfiguration((Map<?, ?>) loaded, defaults);
    }
}
