package com.zaldaren.rag.models;

/**
 * A named knowledge base whose document chunks are stored in one vector DB collection.
 */
public class KnowledgeBase {

    private final String id;
    private final String name;
    private final String description;
    private final String collection;
    private int chunkCount;
    private long createdAt;
    private long updatedAt;

    /**
     * A new knowledge base: no chunks, created and updated now. Stored ones are restored with the
     * setters.
     */
    public KnowledgeBase(String id, String name, String description, String collection) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.collection = collection;
        this.chunkCount = 0;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = this.createdAt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCollection() {
        return collection;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public void setChunkCount(int chunkCount) {
        this.chunkCount = chunkCount;
    }

    /**
     * Adds chunks and marks the knowledge base as updated now, since
     * DatabaseManager.updateKnowledgeBase saves updatedAt as this object holds it.
     */
    public void incrementChunkCount(int count) {
        this.chunkCount += count;
        this.updatedAt = System.currentTimeMillis();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
