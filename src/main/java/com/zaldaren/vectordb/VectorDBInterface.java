package com.zaldaren.vectordb;

import com.zaldaren.vectordb.models.SearchResult;
import com.zaldaren.vectordb.models.VectorDocument;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for vector database operations
 * Supports both Python-based local DB and API-based DB
 */
public interface VectorDBInterface {
    
    /**
     * Initialize the vector database
     * @return CompletableFuture that completes when initialization is done
     */
    CompletableFuture<Boolean> initialize();
    
    /**
     * Add documents to the vector database
     * @param collection The collection name
     * @param documents List of documents to add
     * @return CompletableFuture with success status
     */
    CompletableFuture<Boolean> addDocuments(String collection, List<VectorDocument> documents);
    
    /**
     * Search for similar documents
     * @param collection The collection name
     * @param query The search query
     * @param topK Number of results to return
     * @return CompletableFuture with search results
     */
    CompletableFuture<List<SearchResult>> search(String collection, String query, int topK);
    
    /**
     * Delete documents from the collection
     * @param collection The collection name
     * @param ids List of document IDs to delete
     * @return CompletableFuture with success status
     */
    CompletableFuture<Boolean> deleteDocuments(String collection, List<String> ids);
    
    /**
     * Get the count of documents in a collection
     * @param collection The collection name
     * @return CompletableFuture with the count
     */
    CompletableFuture<Integer> getCollectionSize(String collection);
    
    /**
     * Clear all documents from a collection
     * @param collection The collection name
     * @return CompletableFuture with success status
     */
    CompletableFuture<Boolean> clearCollection(String collection);
    
    /**
     * Test if the vector database is working
     * @return CompletableFuture with success status
     */
    CompletableFuture<Boolean> test();
    
    /**
     * Shutdown the vector database and clean up resources
     */
    void shutdown();
}
