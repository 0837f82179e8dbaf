package com.zaldaren.vectordb.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A document to store in the vector database: its id, the text to embed and its metadata.
 */
public class VectorDocument {

    private final String id;
    private final String content;
    private final Map<String, Object> metadata;

    /**
     * The metadata map is copied; null gives an empty map.
     */
    public VectorDocument(String id, String content, Map<String, Object> metadata) {
        this.id = id;
        this.content = content;
        this.metadata = metadata != null ? new LinkedHashMap<>(metadata) : new LinkedHashMap<>();
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
