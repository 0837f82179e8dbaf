/*
 * Implements the vector store interface without storing anything. Every operation returns an
 * already-completed future holding a fixed value, so callers never wait and no thread is started.
 * initialize and test report true; add, delete and clear report false; size reports 0; search
 * returns an empty list. add and search also log a warning on each call.
 */
package com.zaldaren.vectordb;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.vectordb.models.SearchResult;
import com.zaldaren.vectordb.models.VectorDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * APIVectorDB - placeholder implementation used when Python is not available
 * Not fully implemented yet
 */
public class APIVectorDB implements VectorDBInterface {
    
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    
    public APIVectorDB(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
    }
    
    @Override
    public CompletableFuture<Boolean> initialize() {
        return CompletableFuture.completedFuture(true);
    }
    
    @Override
    public CompletableFuture<Boolean> addDocuments(String collection, List<VectorDocument> documents) {
        logger.warn("APIVectorDB not fully implemented yet!");
        return CompletableFuture.completedFuture(false);
    }
    
    @Override
    public CompletableFuture<List<SearchResult>> search(String collection, String query, int limit) {
        logger.warn("APIVectorDB not fully implemented yet!");
        return CompletableFuture.completedFuture(new ArrayList<>());
    }
    
    @Override
    public CompletableFuture<Boolean> deleteDocuments(String collection, List<String> ids) {
        return CompletableFuture.completedFuture(false);
    }
    
    @Override
    public CompletableFuture<Integer> getCollectionSize(String collection) {
        // The result is 0 for any collection name, so a caller cannot tell an empty collection
        // from this store's fixed answer.
        return CompletableFuture.completedFuture(0);
    }
    
    @Override
    public CompletableFuture<Boolean> clearCollection(String collection) {
        return CompletableFuture.completedFuture(false);
    }
    
    @Override
    public CompletableFuture<Boolean> test() {
        return CompletableFuture.completedFuture(true);
    }
    
    @Override
    public void shutdown() {
        // Nothing to clean up
    }
}
