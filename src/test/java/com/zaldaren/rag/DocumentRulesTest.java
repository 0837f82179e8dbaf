package com.zaldaren.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules uploads rest on: how documents are accepted and read, and how they are cut into chunks. */
class DocumentRulesTest {

    @TempDir
    Path dir;

    @Test
    void chunksStayWithinTheSizeAndOverlapTheirNeighbours() {
        DocumentChunker chunker = new DocumentChunker(100, 30);
        String text = String.join(" ", IntStream.range(0, 12)
                .mapToObj(i -> "Sentence " + i + " tells about apples and pears.").toList())
                + "\n\nA second paragraph ends it.";
        List<String> chunks = chunker.chunkSemantic(text);
        assertTrue(chunks.size() > 3, chunks.toString());
        for (int i = 0; i < chunks.size(); i++) {
            String chunk = chunks.get(i);
            assertTrue(chunk.length() <= 100 && !chunk.isBlank(), chunk);
            if (i > 0) {
                // The chunk opens with whole words from the end of the one before, at most 30 characters.
                String previous = chunks.get(i - 1);
                int shared = IntStream.rangeClosed(1, 30).filter(n -> previous.endsWith(chunk.substring(0, n))).max().orElse(0);
                assertTrue(shared >= 10 && chunk.charAt(shared) == ' ', previous + " | " + chunk);
            }
        }
        assertTrue(chunks.get(chunks.size() - 1).endsWith("pears.\n\nA second paragraph ends it."));

        assertEquals(List.of("Short text."), chunker.chunkSemantic("  Short text.\r\n"));
        assertEquals(List.of(), chunker.chunkSemantic(" \n\n "));
        // A word longer than a chunk is cut at the chunk size; with no word boundary there is no overlap.
        List<String> cut = chunker.chunkSemantic("x".repeat(250));
        assertEquals(List.of(100, 100, 50), cut.stream().map(String::length).toList());
    }

    @Test
    void parserAcceptsProseFilesUpToTheLimit() throws Exception {
        DocumentParser parser = new DocumentParser();
        for (String name : List.of("rules.md", "FAQ.TXT", "guide.markdown")) {
            assertTrue(parser.isSupported(name), name);
        }
        for (String name : List.of("config.yml", "notes.pdf", ".md", "md")) {
            assertFalse(parser.isSupported(name), name);
        }

        Path file = dir.resolve("faq.txt");
        Files.writeString(file, "\uFEFFline one\r\nline two\r\n");
        long size = Files.size(file);
        assertTrue(parser.validateFileSize(file, size));
        assertFalse(parser.validateFileSize(file, size - 1));
        assertFalse(parser.validateFileSize(dir.resolve("missing.txt"), size));
        assertEquals("line one\nline two", parser.parse(file));
    }
}
