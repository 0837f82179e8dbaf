package com.zaldaren.rag;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Reads uploaded knowledge base documents as plain text. Markdown is kept as it is written.
 *
 * Only prose formats are accepted. Config-like files (.yml, .json) are left out on purpose: the
 * upload command takes any path, and such files often hold secrets (API keys) that the bot would
 * then quote back to players.
 */
public class DocumentParser {

    private static final List<String> SUPPORTED_EXTENSIONS = List.of(".txt", ".md", ".markdown");

    public DocumentParser() {
    }

    /**
     * Checks the file name's extension, ignoring case, e.g. "FAQ.MD" is supported.
     */
    public boolean isSupported(String fileName) {
        if (fileName == null) {
            return false;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        for (String extension : SUPPORTED_EXTENSIONS) {
            if (lower.endsWith(extension) && lower.length() > extension.length()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The supported extensions with their dot, e.g. ".txt".
     */
    public List<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    /**
     * True when the file's size is at most maxSizeBytes. A file that cannot be read gives false.
     */
    public boolean validateFileSize(Path file, long maxSizeBytes) {
        try {
            return Files.size(file) <= maxSizeBytes;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /**
     * Reads the file as UTF-8 text (invalid bytes become U+FFFD), drops a byte order mark, turns
     * line endings into "\n" and trims the ends. A blank file gives "".
     */
    public String parse(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        return text.strip();
    }
}
