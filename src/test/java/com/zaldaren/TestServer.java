package com.zaldaren;

import com.zaldaren.commands.ZaldarenCommand;
import com.zaldaren.core.LicenseManager;
import com.zaldaren.core.PluginTier;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

import org.yaml.snakeyaml.Yaml;

import standin.AIServer;
import standin.StandInPlayer;
import standin.StandInSender;
import standin.StandInServer;

/**
 * Test fixture: a stand-in server running the plug-in from the class path, with the AI stand-in as its
 * provider. Settings are the bundled config.yml with the given dotted paths replaced.
 */
public class TestServer implements AutoCloseable {

    public final AIServer ai;
    public final StandInServer server;
    public final List<String> output = new CopyOnWriteArrayList<>();
    public final Path folder;
    public Zaldaren plugin;
    private final Map<String, Object> config;

    public TestServer(Path folder) throws Exception {
        this.folder = folder;
        ai = new AIServer(0, "sk-test-key");
        ai.start();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new Yaml().load(in);
        }
        set("api.provider", "openai");
        set("api.api_key", "sk-test-key");
        set("api.base_url", ai.getBaseUrl());
        set("updates.check_for_updates", false);
        server = new StandInServer(folder.toFile(), output::add);
    }

    /** Sets a dotted config path before start (or before a reload). */
    @SuppressWarnings("unchecked")
    public TestServer set(String path, Object value) {
        Map<String, Object> node = config;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
        }
        node.put(keys[keys.length - 1], value);
        return this;
    }

    public Path dataFolder() {
        return folder.resolve("plugins").resolve("Zaldaren");
    }

    public void writeConfig() throws Exception {
        Files.createDirectories(dataFolder());
        try (Writer out = Files.newBufferedWriter(dataFolder().resolve("config.yml"))) {
            new Yaml().dump(config, out);
        }
    }

    public TestServer start() throws Exception {
        writeConfig();
        return startAsIs();
    }

    /** Starts with whatever the data folder holds (the plug-in writes its default config.yml when there is none). */
    public TestServer startAsIs() throws Exception {
        plugin = (Zaldaren) server.loadPlugin(getClass().getClassLoader());
        server.enablePlugin(plugin);
        return this;
    }

    /**
     * Test code only: the licence stand-in always refuses, so the tier is lifted here by reflection, then
     * the tier's features are built as onEnable builds them and the command handler is built again.
     * Managers that onEnable builds inline (group chat, listeners) are built by the tests themselves.
     */
    public void unlock(PluginTier tier) throws Exception {
        Field licensed = LicenseManager.class.getDeclaredField("activeTier");
        licensed.setAccessible(true);
        licensed.set(plugin.getLicenseManager(), tier);
        setField("activeTier", tier);
        Method features = Zaldaren.class.getDeclaredMethod("initializeFeatures");
        features.setAccessible(true);
        features.invoke(plugin);
        ZaldarenCommand handler = new ZaldarenCommand(plugin);
        plugin.getCommand("zaldaren").setExecutor(handler);
        plugin.getCommand("zaldaren").setTabCompleter(handler);
        idle();
    }

    /** Test code only: puts a manager the test built into the plug-in's field of that name. */
    public void setField(String name, Object value) throws Exception {
        Field field = Zaldaren.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(plugin, value);
    }

    public StandInPlayer join(String name) {
        return server.join(name);
    }

    /** Runs a command line as the sender and waits for the work it scheduled. */
    public void run(org.bukkit.command.CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
        idle();
    }

    public void idle() {
        server.getScheduler().awaitIdle(10000);
    }

    public static String joined(List<String> messages) {
        return String.join("\n", messages);
    }

    /** Waits (20 s at most) until the condition holds: AI answers arrive on HTTP client threads. */
    public static void await(BooleanSupplier done, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static boolean saw(StandInSender who, String text) {
        return joined(who.getMessages()).contains(text);
    }

    /** Waits until the recipient was sent a line holding the text; returns all it was sent. */
    public static String awaitMessage(StandInSender who, String text) throws InterruptedException {
        await(() -> saw(who, text), "'" + text + "' in: " + joined(who.getMessages()));
        return joined(who.getMessages());
    }

    @Override
    public void close() {
        server.disablePlugins();
        ai.stop();
    }
}
