package com.zaldaren.rag;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits document text into chunks for embedding.
 *
 * Chunks follow the text's structure: paragraphs (split at blank lines) are kept whole when they
 * fit, longer ones are split into sentences and lines, and only a sentence longer than a whole
 * chunk is cut by length. The pieces are packed into chunks of at most chunkSize characters, and
 * each chunk after the first starts with up to overlapSize characters from the end of the one
 * before, so text near a boundary is found from either side.
 */
public class DocumentChunker {

    private static final Pattern PARAGRAPH_BREAK = Pattern.compile("\\n\\s*\\n");
    /** Whitespace after a sentence end, or a single line break inside a paragraph. */
    private static final Pattern SENTENCE_BREAK = Pattern.compile("(?<=[.!?])[ \\t]+|[ \\t]*\\n[ \\t]*");

    private final int chunkSize;
    private final int overlapSize;

    /**
     * chunkSize is raised to at least 1. overlapSize is kept between 0 and half the chunk size, so
     * every chunk holds mostly new text.
     */
    public DocumentChunker(int chunkSize, int overlapSize) {
        this.chunkSize = Math.max(1, chunkSize);
        this.overlapSize = Math.max(0, Math.min(overlapSize, this.chunkSize / 2));
    }

    /**
     * Splits text into chunks of at most chunkSize characters. Null or blank text gives an empty
     * list; text no longer than chunkSize gives one chunk, unchanged apart from trimming. No chunk
     * is empty.
     */
    public List<String> chunkSemantic(String text) {
        List<String> chunks = new ArrayList<>();
        if (text == null) {
            return chunks;
        }
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n').strip();
        if (normalized.isEmpty()) {
            return chunks;
        }
        if (normalized.length() <= chunkSize) {
            chunks.add(normalized);
            return chunks;
        }

        StringBuilder current = new StringBuilder();
        for (Piece piece : split(normalized)) {
            if (current.length() == 0) {
                current.append(piece.text);
            } else if (current.length() + piece.separator.length() + piece.text.length() <= chunkSize) {
                current.append(piece.separator).append(piece.text);
            } else {
                String finished = current.toString().strip();
                if (!finished.isEmpty()) {
                    chunks.add(finished);
                }
                current.setLength(0);

                // The overlap shrinks so that overlap, separator and piece still fit in one chunk.
                int room = chunkSize - piece.separator.length() - piece.text.length();
                String overlap = tail(finished, Math.min(overlapSize, room));
                if (!overlap.isEmpty()) {
                    current.append(overlap).append(piece.separator);
                }
                current.append(piece.text);
            }
        }

        String last = current.toString().strip();
        if (!last.isEmpty()) {
            chunks.add(last);
        }
        return chunks;
    }

    /**
     * Breaks the text into pieces of at most chunkSize characters, each with the separator that
     * joins it to the piece before it in the original text.
     */
    private List<Piece> split(String text) {
        List<Piece> pieces = new ArrayList<>();
        for (String paragraph : PARAGRAPH_BREAK.split(text)) {
            paragraph = paragraph.strip();
            if (paragraph.isEmpty()) {
                continue;
            }
            if (paragraph.length() <= chunkSize) {
                pieces.add(new Piece(paragraph, "\n\n"));
                continue;
            }

            String separator = "\n\n";
            Matcher matcher = SENTENCE_BREAK.matcher(paragraph);
            int start = 0;
            while (matcher.find()) {
                addSentence(pieces, paragraph.substring(start, matcher.start()), separator);
                separator = matcher.group().contains("\n") ? "\n" : " ";
                start = matcher.end();
            }
            addSentence(pieces, paragraph.substring(start), separator);
        }
        return pieces;
    }

    /**
     * Adds one sentence, cut into pieces of at most chunkSize characters when it is longer. Cuts
     * are made at the last space in the second half of the window, or else at the window's end.
     */
    private void addSentence(List<Piece> pieces, String sentence, String separator) {
        String rest = sentence.strip();
        while (rest.length() > chunkSize) {
            int cut = lastWhitespace(rest, chunkSize / 2, chunkSize);
            if (cut > 0) {
                pieces.add(new Piece(rest.substring(0, cut).strip(), separator));
                rest = rest.substring(cut).strip();
                separator = " ";
            } else {
                cut = chunkSize;
                pieces.add(new Piece(rest.substring(0, cut), separator));
                rest = rest.substring(cut);
                separator = "";
            }
        }
        if (!rest.isEmpty()) {
            pieces.add(new Piece(rest, separator));
        }
    }

    /**
     * Index of the last whitespace character in [from, to], or -1.
     */
    private static int lastWhitespace(String s, int from, int to) {
        for (int i = Math.min(to, s.length() - 1); i > from; i--) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Up to maxLength characters from the end of text, starting at a word boundary; "" when the
     * range holds no whole word.
     */
    private static String tail(String text, int maxLength) {
        if (maxLength <= 0) {
            return "";
        }
        if (text.length() <= maxLength) {
            return text;
        }
        int start = text.length() - maxLength;
        if (!Character.isWhitespace(text.charAt(start - 1))) {
            // Skip the partial word; with no word boundary in range there is no useful overlap.
            int boundary = -1;
            for (int i = start; i < text.length(); i++) {
                if (Character.isWhitespace(text.charAt(i))) {
                    boundary = i;
                    break;
                }
            }
            if (boundary < 0) {
                return "";
            }
            start = boundary + 1;
        }
        return text.substring(start).strip();
    }

    private record Piece(String text, String separator) {
    }
}
