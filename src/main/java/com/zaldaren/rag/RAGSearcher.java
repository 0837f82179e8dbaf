package com.zaldaren.rag;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.vectordb.VectorDBManager;
import com.zaldaren.vectordb.models.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * RAG Searcher - Retrieves relevant context from knowledge bases
 * <p>
 * Used to augment LLM prompts with relevant server knowledge
 */
public class RAGSearcher {

    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private final VectorDBManager vectorDBManager;
    
    // Configuration
    private final boolean enabled;
    private final List<String> collections;
    private final int maxResults;
    private final double minSimilarity;
    private final int maxContextLength;

    public RAGSearcher(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.vectorDBManager = plugin.getVectorDBManager();
        
        // Load configuration
        this.enabled = plugin.getConfig().getBoolean("rag.search.enabled", true);
        // If this list is empty, the loop below searches nothing and every query returns "".
        this.collections = plugin.getConfig().getStringList("rag.search.collections");
        this.maxResults = plugin.getConfig().getInt("rag.search.max_results", 3);
        // Configured as a fraction from 0 to 1 and compared against a percentage. For example, 0.7
        // becomes 70.0.
        this.minSimilarity = plugin.getConfig().getDouble("rag.search.min_similarity", 0.7);
        this.maxContextLength = plugin.getConfig().getInt("rag.search.max_context_length", 2000);
        
        logger.info("RAG searcher initialized (enabled: " + enabled + 
                   ", max results: " + maxResults + ")");
    }

    /**
     * Search for relevant context based on query
     * 
     * @param query User query or message
     * @return Relevant context string (empty if none found)
     */
    public CompletableFuture<String> searchContext(String query) {
        // This returns an already completed future without starting a task. injectContext treats
        // "" as no context.
        if (!enabled || vectorDBManager == null) {
            return CompletableFuture.completedFuture("");
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<SearchResult> allResults = new ArrayList<>();
                
                // Search in all configured collections
                for (String collection : collections) {
                    // Each collection returns up to maxResults hits. With three collections and
                    // max 3, up to 9 candidates are gathered before trimming. join() blocks this
                    // task for each collection in turn.
                    List<SearchResult> results = vectorDBManager.search(collection, query, maxResults).join();
                    if (results != null) {
                        allResults.addAll(results);
                    }
                }
                
                if (allResults.isEmpty()) {
                    logger.debug("No RAG context found for query: " + query);
                    return "";
                }
                
                // Filter by minimum similarity
                List<SearchResult> filteredResults = new ArrayList<>();
                for (SearchResult result : allResults) {
                    // Filtering uses getSimilarityPercent, while ordering below uses getScore.
                    if (result.getSimilarityPercent() >= minSimilarity * 100.0) {
                        filteredResults.add(result);
                    }
                }
                
                if (filteredResults.isEmpty()) {
                    logger.debug("No RAG results met similarity threshold (" + 
                                minSimilarity * 100.0 + "%)");
                    return "";
                }
                
                // Sort by score (highest first)
                filteredResults.sort((a, b) -> Double.compare(b.getScore(), a.getScore()));
                
                // Limit to max results
                if (filteredResults.size() > maxResults) {
                    // subList is a view of the sorted list, so this keeps the highest-scored
                    // maxResults across all collections.
                    filteredResults = filteredResults.subList(0, maxResults);
                }
                
                // Build context string
                String context = buildContextString(filteredResults);
                
                logger.debug("Found " + filteredResults.size() + " RAG results for query: " + query);
                return context;
                
            } catch (Exception e) {
                logger.error("Error searching RAG context", e);
                return "";
            }
        });
    }

    /**
     * Build formatted context string from search results
     */
    private String buildContextString(List<SearchResult> results) {
        StringBuilder context = new StringBuilder();
        context.append("RELEVANT KNOWLEDGE BASE CONTEXT:\n\n");
        
        for (int i = 0; i < results.size(); i++) {
            SearchResult result = results.get(i);
            
            // Add source if available
            String sourceFile = (String) result.getMetadata().getOrDefault("source_file", "unknown");
            
            context.append("[Source: ").append(sourceFile).append("]\n");
            context.append(result.getContent()).append("\n\n");
        }
        
        context.append("END OF KNOWLEDGE BASE CONTEXT\n\n");
        
        // Truncate if too long
        String contextStr = context.toString();
        // The limit counts the header and footer too. A cut can split a chunk and drop the end
        // marker. The 23-character suffix is added after cutting, so the default 2000 can yield
        // 2023 characters.
        if (contextStr.length() > maxContextLength) {
            contextStr = contextStr.substring(0, maxContextLength) + "\n[Context truncated...]";
        }
        
        return contextStr;
    }

    /**
     * Inject context into message before sending to LLM
     * 
     * @param originalPrompt Original user message
     * @param ragContext RAG context from knowledge base
     * @return Enhanced prompt with context
     */
    public String injectContext(String originalPrompt, String ragContext) {
        // With a null or empty context, the prompt is returned unchanged.
        if (ragContext == null || ragContext.isEmpty()) {
            return originalPrompt;
        }
        
        // The order is instruction, context, separator, then user prompt. The context ends in
        // blank lines, so "---" starts on its own line.
        StringBuilder enhanced = new StringBuilder();
        
        // Add system instruction for using knowledge base
        enhanced.append("IMPORTANT: You have access to the server's knowledge base. ");
        enhanced.append("Use the context below to answer questions accurately. ");
        enhanced.append("If the context doesn't contain relevant information, answer based on your general knowledge.\n\n");
        
        // Add context
        enhanced.append(ragContext);
        
        // Add original prompt
        enhanced.append("---\n\n");
        enhanced.append(originalPrompt);
        
        return enhanced.toString();
    }

    /**
     * Check if RAG search is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get configured collections
     */
    public List<String> getCollections() {
        // This returns a copy, so callers cannot change the configured collection list.
        return new ArrayList<>(collections);
    }
    
    /**
     * Get max results
     */
    public int getMaxResults() {
        return maxResults;
    }
    
    /**
     * Get minimum similarity threshold
     */
    public double getMinSimilarity() {
        return minSimilarity;
    }
}
