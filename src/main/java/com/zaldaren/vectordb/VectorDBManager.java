package com.zaldaren.vectordb;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.vectordb.models.SearchResult;
import com.zaldaren.vectordb.models.VectorDocument;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * VectorDBManager - Automatically detects Python and provides vector search
 * Falls back to API-based approach if Python is not available
 */
public class VectorDBManager {
    
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private final VectorDBInterface implementation;
    private final String mode;
    
    /**
     * The backend is chosen once here and never replaced. A config change takes effect only with a
     * new manager.
     */
    public VectorDBManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        
        // Determine which mode to use
        String configMode = plugin.getConfig().getString("vector_db.mode", "auto");
        
        // Matching is exact and case-sensitive. Only "api" and "python" force a mode; every other
        // value, including a missing key, auto-detects.
        if (configMode.equals("api")) {
            // Force API mode
            this.implementation = new APIVectorDB(plugin);
            this.mode = "api";
            logger.info("Vector DB initialized in API mode");
            
        } else if (configMode.equals("python")) {
            // Force Python mode
            if (PythonVectorDB.isPythonAvailable(plugin)) {
                // The probe checks only the interpreter and its version. Missing pip packages are
                // installed later by initialize, which can still fail while mode stays "python".
                this.implementation = new PythonVectorDB(plugin);
                this.mode = "python";
                logger.info("Vector DB initialized in Python mode (FREE embeddings)");
            } else {
                logger.warn("Python mode requested but Python not found! Falling back to API mode");
                this.implementation = new APIVectorDB(plugin);
                this.mode = "api";
            }
            
        } else {
            // Auto-detect
            if (PythonVectorDB.isPythonAvailable(plugin)) {
                // The probe starts child processes and waits on them, so this constructor can
                // block for several seconds.
                this.implementation = new PythonVectorDB(plugin);
                this.mode = "python";
                logger.info("Vector DB auto-detected Python (FREE embeddings enabled!)");
            } else {
                logger.warn("Python not found, using API mode for embeddings");
                logger.warn("Install Python 3.8+ for FREE embeddings!");
                logger.warn("See: plugins/Zaldaren/python/INSTALL_PYTHON.md");
                this.implementation = new APIVectorDB(plugin);
                this.mode = "api";
            }
        }
    }
    
    /**
     * Initialize the vector database
     */
    public CompletableFuture<Boolean> initialize() {
        // For the Python backend this starts the server process, which the other calls need.
        return implementation.initialize();
    }
    
    /**
     * Add documents to the vector database
     */
    public CompletableFuture<Boolean> addDocuments(String collection, List<VectorDocument> documents) {
        return implementation.addDocuments(collection, documents);
    }
    
    /**
     * Search for similar documents
     */
    public CompletableFuture<List<SearchResult>> search(String collection, String query, int limit) {
        return implementation.search(collection, query, limit);
    }
    
    /**
     * Delete documents from the collection
     */
    public CompletableFuture<Boolean> deleteDocuments(String collection, List<String> ids) {
        return implementation.deleteDocuments(collection, ids);
    }
    
    /**
     * Get the count of documents in a collection
     */
    public CompletableFuture<Integer> getCollectionSize(String collection) {
        return implementation.getCollectionSize(collection);
    }
    
    /**
     * Clear all documents from a collection
     */
    public CompletableFuture<Boolean> clearCollection(String collection) {
        return implementation.clearCollection(collection);
    }
    
    /**
     * Test if the vector database is working
     */
    public CompletableFuture<Boolean> test() {
        return implementation.test();
    }
    
    /**
     * Shutdown and cleanup
     */
    public void shutdown() {
        implementation.shutdown();
    }
    
    /**
     * Get current mode
     */
    public String getMode() {
        return mode;
    }
    
    /**
     * Check if Python mode is active
     */
    public boolean isFree() {
        // Reflects the backend chosen at construction, not whether initialize succeeded.
        return mode.equals("python");
    }
}
