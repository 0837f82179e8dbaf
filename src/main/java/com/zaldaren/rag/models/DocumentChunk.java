package com.zaldaren.rag.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One chunk of an uploaded document. The full text lives in the vector DB; the database row keeps
 * only a short preview of it.
 */
public class DocumentChunk {

    /**
     * Longest preview, "..." included. A text of at most this length is its own preview, so a
     * preview read back from the database and passed in as content stays unchanged.
     */
    private static final int PREVIEW_LENGTH = 200;

    private final String id;
    private final String kbId;
    private final String sourceFile;
    private final int chunkIndex;
    private final String preview;
    private long createdAt;

    public DocumentChunk(String id, String kbId, String sourceFile, int chunkIndex, String content) {
        this.id = id;
        this.kbId = kbId;
        this.sourceFile = sourceFile;
        this.chunkIndex = chunkIndex;
        this.preview = makePreview(content);
        this.createdAt = System.currentTimeMillis();
    }

    private static String makePreview(String content) {
        if (content == null || content.length() <= PREVIEW_LENGTH) {
            return content;
        }
        return content.substring(0, PREVIEW_LENGTH - 3) + "...";
    }

    public String getId() {
        return id;
    }

    public String getKbId() {
        return kbId;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public String getPreview() {
        return preview;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Metadata stored with the chunk's vector: kb_id, source_file and chunk_index. RAGSearcher reads
     * source_file back from search results. A new map is returned on every call.
     */
    public Map<String, Object> getMetadata() {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("kb_id", kbId);
        metadata.put("source_file", sourceFile);
        metadata.put("chunk_index", chunkIndex);
        return metadata;
    }
}
