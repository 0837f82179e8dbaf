/*
 * Tests the MAX-tier knowledge base against the python vector store that the plug-in starts as a
 * child process, with its /zaldaren kb commands and RAG in chat. max() builds a server with the
 * store in python mode and RAG on, unlocks MAX and waits for the store's ready line. Documents are
 * uploaded through commands or KnowledgeBaseManager, cut into chunks of 80 with an overlap of 20,
 * and searched with a minimum similarity of 0.2. The tests check command replies, the database's
 * chunk rows, the store's collection size and the system prompt sent to the AI. storeRunning shows
 * that the store process ends when each server closes.
 */
package com.zaldaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zaldaren.core.PluginTier;
import com.zaldaren.vectordb.VectorDBManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The knowledge base (MAX): the python vector store (the real script on the stand-in packages), /zaldaren kb, RAG in chat. */
class KnowledgeBaseTest {

    /**
     * 116 characters in two paragraphs; with 80-character chunks it is stored as 2 chunks.
     */
    private static final String RULES = "# Rules\n\nPvP is allowed only in the arena and the wilderness.\n\n"
            + "Griefing the builds of other players gets you banned.";
    /**
     * 56 characters, so one chunk.
     */
    private static final String FAQ = "Claim land with a golden shovel by clicking two corners.";

    /**
     * Both servers in the first test share this folder, so files extracted by one start are seen
     * by the next.
     */
    @TempDir
    Path dir;

    /** A server with the vector store and RAG on, unlocked to MAX, once the python store has answered its ping. */
    private TestServer max() throws Exception {
        TestServer ts = new TestServer(dir).set("vector_db.enabled", true).set("vector_db.mode", "python")
                .set("rag.enabled", true).set("rag.chunking.chunk_size", 80).set("rag.chunking.overlap_size", 20)
                .set("rag.search.min_similarity", 0.2).set("rate_limiting.enabled", false).start();
        ts.unlock(PluginTier.MAX);
        // The store comes up after start() returns, so the test waits for its initialisation line.
        TestServer.await(() -> ts.output.stream().anyMatch(l -> l.contains("Vector database initialized (python mode)")),
                "vector store start: " + ts.output);
        return ts;
    }

    /** Runs a command and waits for a message containing the text (replies come from the store's futures). */
    private static String reply(TestServer ts, StandInPlayer p, String line, String text) throws Exception {
        // Clearing first makes the wait match only this command's reply.
        p.clearMessages();
        ts.run(p, line);
        // "§." removes each colour code, a § and the character after it, before matching.
        TestServer.await(() -> TestServer.joined(p.getMessages()).replaceAll("§.", "").contains(text), "'" + text + "' after " + line + ": " + p.getMessages());
        return TestServer.joined(p.getMessages()).replaceAll("§.", "");
    }

    private static boolean storeRunning() {
        // Only direct children of this JVM are checked; a process whose command line can't be read
        // counts as not matching.
        return ProcessHandle.current().children()
                .anyMatch(p -> p.info().commandLine().orElse("").contains("chroma_server.py"));
    }

    @Test
    void startsThePythonStoreAndExtractsTheTemplatesOnce() throws Exception {
        Path templates;
        // RAG on without the vector store is skipped with a warning.
        try (TestServer ts = new TestServer(dir).set("rag.enabled", true).start()) {
            ts.unlock(PluginTier.MAX);
            templates = ts.dataFolder().resolve("rag_templates");
            assertTrue(ts.output.stream().anyMatch(l -> l.contains("RAG requires vector_db to be enabled")));
            assertNull(ts.plugin.getKnowledgeBaseManager());
            assertFalse(Files.exists(templates));
        }
        try (TestServer ts = max()) {
            VectorDBManager store = ts.plugin.getVectorDBManager();
            assertEquals("python", store.getMode());
            assertTrue(store.test().join());
            assertTrue(storeRunning());
            for (String name : List.of("server_rules.md", "faq.md", "commands_guide.md", "README.txt")) {
                assertTrue(Files.size(templates.resolve(name)) > 0, name);
            }
            assertTrue(Files.readString(templates.resolve("README.txt")).contains("/zaldaren kb upload"));
            // The owner edits one template and deletes another, to show that the next start leaves
            // both alone.
            Files.writeString(templates.resolve("faq.md"), "Our own answers");
            Files.delete(templates.resolve("server_rules.md"));
        }
        // Closing the server must also end the python process.
        assertFalse(storeRunning());
        // A second start extracts nothing: the owner's edit and deletion stay.
        try (TestServer ts = max()) {
            assertEquals("Our own answers", Files.readString(templates.resolve("faq.md")));
            assertFalse(Files.exists(templates.resolve("server_rules.md")));
            assertFalse(ts.output.stream().anyMatch(l -> l.contains("RAG template files")));
        }
        assertFalse(storeRunning());
    }

    @Test
    void kbUploadListInfoSearchDeleteAndTabCompletion() throws Exception {
        try (TestServer ts = max()) {
            Path data = ts.dataFolder();
            Files.writeString(data.resolve("rules.md"), RULES);
            Files.writeString(data.resolve("faq.txt"), FAQ);
            Files.writeString(data.resolve("notes.pdf"), FAQ);
            // The expected ids are name-based UUIDs from the knowledge base names' bytes, so they
            // are known before upload.
            String rulesId = UUID.nameUUIDFromBytes("Rules".getBytes(StandardCharsets.UTF_8)).toString();
            String faqId = UUID.nameUUIDFromBytes("FAQ".getBytes(StandardCharsets.UTF_8)).toString();
            VectorDBManager store = ts.plugin.getVectorDBManager();
            StandInPlayer admin = ts.join("Admin");
            admin.setOp(true);

            String up = reply(ts, admin, "zaldaren kb upload rules.md Rules What players must follow", "KB ID: " + rulesId);
            assertTrue(up.contains("Successfully uploaded rules.md (2 chunks) to knowledge base: Rules"), up);
            assertEquals(2, ts.plugin.getDatabaseManager().getDocumentChunksByKB(rulesId).size());
            reply(ts, admin, "zaldaren kb upload faq.txt FAQ", "Successfully uploaded faq.txt (1 chunks)");
            // 2 rules chunks plus 1 FAQ chunk give 3 vectors.
            assertEquals(3, store.getCollectionSize("server_knowledge").join());
            // Calls made at once each get their own reply: pings and counts never swap answers.
            List<CompletableFuture<Integer>> counts = IntStream.range(0, 20)
                    .mapToObj(i -> store.test().thenCombine(store.getCollectionSize("server_knowledge"), (ok, n) -> ok ? n : -1))
                    .toList();
            // Each of the 20 combined futures must give 3; a failed ping would give -1, and a
            // swapped answer would give a wrong type or value.
            counts.forEach(c -> assertEquals(3, c.join()));
            // The .pdf file is refused, and the refusal lists the supported extensions.
            assertTrue(reply(ts, admin, "zaldaren kb upload notes.pdf", "Unsupported")
                    .contains("Supported: .txt, .md, .markdown"));
            reply(ts, admin, "zaldaren kb upload missing.md", "Failed to upload document");

            String list = reply(ts, admin, "zaldaren kb list", "Total: 2 knowledge bases");
            assertTrue(list.contains("Rules") && list.contains("(ID: " + faqId + ")"), list);
            String info = reply(ts, admin, "zaldaren kb info " + rulesId, "Updated:");
            assertTrue(info.contains("Description: What players must follow") && info.contains("Chunks: 2")
                    && info.contains("Collection: server_knowledge"), info);
            reply(ts, admin, "zaldaren kb info nope", "Knowledge base not found: nope");

            // Both rules chunks match, the one about PvP first, with its source.
            String found = reply(ts, admin, "zaldaren kb search is pvp allowed in the wilderness or is griefing",
                    "END OF KNOWLEDGE BASE CONTEXT");
            assertTrue(found.contains("[Source: rules.md]\n# Rules\n\nPvP is allowed only in the arena"), found);
            // The PvP chunk is ranked above the griefing chunk.
            assertTrue(found.indexOf("PvP is allowed") < found.indexOf("Griefing"), found);

            assertEquals(List.of("upload", "list", "info", "delete", "search"), ts.server.tabComplete(admin, "zaldaren kb "));
            // Both lists are sorted because the test fixes no order for the ids.
            assertEquals(List.of(rulesId, faqId).stream().sorted().toList(),
                    ts.server.tabComplete(admin, "zaldaren kb delete ").stream().sorted().toList());

            reply(ts, admin, "zaldaren kb delete " + rulesId, "Successfully deleted knowledge base: Rules");
            // Deleting Rules removes its 2 vectors and leaves the FAQ's 1.
            assertEquals(1, store.getCollectionSize("server_knowledge").join());
            assertTrue(ts.plugin.getDatabaseManager().getDocumentChunksByKB(rulesId).isEmpty());
            assertNull(ts.plugin.getKnowledgeBaseManager().getKnowledgeBase(rulesId));
            assertEquals(List.of(faqId), ts.server.tabComplete(admin, "zaldaren kb info "));
        }
    }

    @Test
    void chatWithRagCarriesTheFoundContextInTheSystemPrompt() throws Exception {
        try (TestServer ts = max()) {
            Path rules = ts.dataFolder().resolve("rules.md");
            Files.writeString(rules, RULES);
            // Returns the chunk count, 2 as through the command, once the upload has finished.
            assertEquals(2, ts.plugin.getKnowledgeBaseManager().uploadDocument("kb1", rules, "Rules", "r").join());
            StandInPlayer steve = ts.join("Steve");

            // The search runs off the server thread: with the store held busy, the command still returns at once.
            Field implementation = VectorDBManager.class.getDeclaredField("implementation");
            implementation.setAccessible(true);
            Object store = implementation.get(ts.plugin.getVectorDBManager());
            synchronized (store) {
                // The command must return within 5 seconds while the store is held, and no AI
                // request may exist yet.
                assertTimeoutPreemptively(Duration.ofSeconds(5), () -> ts.server.dispatchCommand(steve, "zaldaren chat where is pvp allowed"));
                assertTrue(ts.ai.getRequests().isEmpty());
            }
            // Once the block is left, the search finishes and the request follows.
            TestServer.await(() -> ts.ai.getRequests().size() == 1, "the AI request");
            String system = systemPrompt(ts.ai.lastRequest());
            assertTrue(system.contains("RELEVANT KNOWLEDGE BASE CONTEXT"), system);
            assertTrue(system.contains("[Source: rules.md]\n# Rules\n\nPvP is allowed only in the arena"), system);
            // The found context comes first, and the configured prompt follows after a "---" line
            // and a blank line.
            assertTrue(system.endsWith("---\n\n" + ts.plugin.getConfigManager().getSystemPrompt()), system);

            // Nothing in the knowledge base is similar enough: the system prompt stays as configured.
            ts.run(steve, "zaldaren chat tell me a joke about cats");
            TestServer.await(() -> ts.ai.getRequests().size() == 2, "the second AI request");
            assertEquals(ts.plugin.getConfigManager().getSystemPrompt(), systemPrompt(ts.ai.lastRequest()));
        }
    }

    private static String systemPrompt(JsonObject request) {
        JsonObject first = request.getAsJsonObject("body").getAsJsonArray("messages").get(0).getAsJsonObject();
        // The first message must have the system role before its content is returned.
        assertEquals("system", first.get("role").getAsString());
        return first.get("content").getAsString();
    }
}
