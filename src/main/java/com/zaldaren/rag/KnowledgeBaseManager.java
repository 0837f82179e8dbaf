/*
 * Turns an uploaded file into stored knowledge-base chunks and removes them again, keeping a
 * relational database and a vector store in step. uploadDocument checks the file, finds or creates
 * the knowledge base record, then parses and chunks the text. It writes every chunk to the vector
 * collection first, and only then records the chunk rows and the new chunk count in the database.
 * deleteKnowledgeBase uses the same order, vector entries first and database rows after. Both run
 * on the common fork-join pool, block on the vector store's futures inside that task, and report
 * failure as 0 or false rather than throwing.
 */
package com.zaldaren.rag;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.memory.DatabaseManager;
import com.zaldaren.rag.models.DocumentChunk;
import com.zaldaren.rag.models.KnowledgeBase;
import com.zaldaren.vectordb.VectorDBManager;
import com.zaldaren.vectordb.models.VectorDocument;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Manages knowledge bases for RAG functionality
 * <p>
 * Handles document upload, parsing, chunking, and storage
 */
public class KnowledgeBaseManager {

    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private final DatabaseManager databaseManager;
    private final VectorDBManager vectorDBManager;
    private final DocumentParser documentParser;
    private final DocumentChunker documentChunker;
    
    // Configuration
    private final int chunkSize;
    private final int overlapSize;
    private final long maxFileSizeBytes;

    public KnowledgeBaseManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.databaseManager = plugin.getDatabaseManager();
        this.vectorDBManager = plugin.getVectorDBManager();
        
        // Load configuration
        this.chunkSize = plugin.getConfig().getInt("rag.chunking.chunk_size", 800);
        this.overlapSize = plugin.getConfig().getInt("rag.chunking.overlap_size", 100);
        // The setting is in megabytes and becomes bytes through two multiplications by 1024, all
        // in long arithmetic; the default 5 gives 5,242,880 bytes.
        this.maxFileSizeBytes = plugin.getConfig().getLong("rag.max_file_size_mb", 5) * 1024 * 1024;
        
        // Initialize components
        this.documentParser = new DocumentParser();
        // The chunker is built once from the sizes loaded above, so changed chunking settings only
        // apply to a new manager; the defaults are 800 with an overlap of 100.
        this.documentChunker = new DocumentChunker(chunkSize, overlapSize);
        
        logger.info("Knowledge base manager initialized (chunk: " + chunkSize + 
                   ", overlap: " + overlapSize + ")");
    }

    /**
     * Upload a document to a knowledge base
     * 
     * @param kbId Knowledge base ID
     * @param filePath Path to file
     * @param kbName Knowledge base name
     * @param kbDescription Knowledge base description
     * @return Number of chunks created
     */
    public CompletableFuture<Integer> uploadDocument(String kbId, Path filePath, 
                                                     String kbName, String kbDescription) {
        // Every exit resolves with a count, and 0 covers a missing file, wrong type, oversize
        // file, empty text, vector failure and any exception alike, so only the log tells them
        // apart.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Validate file
                if (!Files.exists(filePath)) {
                    logger.warn("File not found: " + filePath);
                    return 0;
                }
                
                String fileName = filePath.getFileName().toString();
                if (!documentParser.isSupported(fileName)) {
                    logger.warn("Unsupported file type: " + fileName);
                    return 0;
                }
                
                if (!documentParser.validateFileSize(filePath, maxFileSizeBytes)) {
                    // Integer division turns the byte limit back into megabytes, e.g. 5,242,880 /
                    // 1024 / 1024 = 5; a limit that is not a whole number of megabytes shows
                    // rounded down.
                    logger.warn("File too large: " + fileName + " (max: " + maxFileSizeBytes / 1024 / 1024 + "MB)");
                    return 0;
                }
                
                // Create or get knowledge base
                KnowledgeBase kb = databaseManager.getKnowledgeBase(kbId);
                // kbName and kbDescription are used only when the ID is new; an existing knowledge
                // base keeps its stored name, description and collection. The record is created
                // before parsing, so a file that then fails still leaves a knowledge base with no
                // chunks.
                if (kb == null) {
                    String collection = plugin.getConfig().getString("rag.default_collection", "server_knowledge");
                    kb = new KnowledgeBase(kbId, kbName, kbDescription, collection);
                    databaseManager.createKnowledgeBase(kb);
                    logger.info("Created new knowledge base: " + kbName + " (ID: " + kbId + ")");
                }
                
                // Parse document
                logger.debug("Parsing document: " + fileName);
                String content = documentParser.parse(filePath);
                
                if (content == null || content.isEmpty()) {
                    logger.warn("Document is empty: " + fileName);
                    return 0;
                }
                
                // Chunk document
                logger.debug("Chunking document: " + fileName);
                List<String> chunks = documentChunker.chunkSemantic(content);
                logger.debug("Created " + chunks.size() + " chunks from " + fileName);
                
                // Prepare chunks for vector DB
                List<VectorDocument> vectorDocs = new ArrayList<>();
                List<DocumentChunk> docChunks = new ArrayList<>();
                
                for (int i = 0; i < chunks.size(); i++) {
                    // One random UUID serves as both the database chunk ID and the vector document
                    // ID, which is how deleteKnowledgeBase later finds the vector entries from the
                    // database rows.
                    String chunkId = UUID.randomUUID().toString();
                    String chunkContent = chunks.get(i);
                    
                    // Create document chunk
                    DocumentChunk docChunk = new DocumentChunk(chunkId, kbId, fileName, i, chunkContent);
                    docChunks.add(docChunk);
                    
                    // Create vector document
                    VectorDocument vectorDoc = new VectorDocument(
                        chunkId,
                        chunkContent,
                        docChunk.getMetadata()
                    );
                    vectorDocs.add(vectorDoc);
                }
                
                // Store in vector database
                logger.debug("Storing chunks in vector DB (collection: " + kb.getCollection() + ")");
                // join blocks this task until the vector store answers; an exception raised
                // through join falls to the generic catch below and yields 0.
                boolean success = vectorDBManager.addDocuments(kb.getCollection(), vectorDocs).join();
                
                if (!success) {
                    logger.severe("Failed to store chunks in vector DB");
                    return 0;
                }
                
                // Store chunk metadata in database
                for (DocumentChunk chunk : docChunks) {
                    // Chunk rows are written only after the vector store accepted the whole batch,
                    // so a vector failure leaves no chunk rows behind.
                    databaseManager.createDocumentChunk(chunk);
                }
                
                // Update knowledge base chunk count
                kb.incrementChunkCount(chunks.size());
                databaseManager.updateKnowledgeBase(kb);
                
                logger.info("Successfully uploaded " + fileName + " (" + chunks.size() + 
                           " chunks) to KB: " + kbName);
                return chunks.size();
                
            } catch (IOException e) {
                // IOException is caught apart from other exceptions only so the log names the file
                // path.
                logger.error("Failed to upload document: " + filePath, e);
                return 0;
            } catch (Exception e) {
                logger.error("Unexpected error uploading document", e);
                return 0;
            }
        });
    }

    /**
     * List all knowledge bases
     */
    public List<KnowledgeBase> listKnowledgeBases() {
        return databaseManager.getAllKnowledgeBases();
    }

    /**
     * Get a knowledge base by ID
     */
    public KnowledgeBase getKnowledgeBase(String kbId) {
        return databaseManager.getKnowledgeBase(kbId);
    }

    /**
     * Delete a knowledge base
     */
    public CompletableFuture<Boolean> deleteKnowledgeBase(String kbId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                KnowledgeBase kb = databaseManager.getKnowledgeBase(kbId);
                if (kb == null) {
                    logger.warn("Knowledge base not found: " + kbId);
                    return false;
                }
                
                // Get all chunks
                List<DocumentChunk> chunks = databaseManager.getDocumentChunksByKB(kbId);
                
                // Delete from vector DB
                List<String> chunkIds = new ArrayList<>();
                for (DocumentChunk chunk : chunks) {
                    chunkIds.add(chunk.getId());
                }
                
                // A knowledge base with no chunk rows skips the vector call entirely and goes
                // straight to the database deletes.
                if (!chunkIds.isEmpty()) {
                    logger.debug("Deleting " + chunkIds.size() + " chunks from vector DB");
                    boolean success = vectorDBManager.deleteDocuments(kb.getCollection(), chunkIds).join();
                    // A failed vector delete keeps the database rows, so the chunk IDs stay known and
                    // the delete can be tried again.
                    if (!success) {
                        logger.warn("Failed to delete some chunks from vector DB");
                        return false;
                    }
                }
                
                // Delete from database
                databaseManager.deleteDocumentChunksByKB(kbId);
                databaseManager.deleteKnowledgeBase(kbId);
                
                logger.info("Deleted knowledge base: " + kb.getName() + " (" + chunks.size() + " chunks)");
                return true;
                
            } catch (Exception e) {
                logger.error("Failed to delete knowledge base: " + kbId, e);
                return false;
            }
        });
    }

    /**
     * Get statistics about knowledge bases
     */
    public String getStatistics() {
        List<KnowledgeBase> kbs = listKnowledgeBases();
        int totalChunks = 0;
        
        for (KnowledgeBase kb : kbs) {
            // Sums the stored per-base counts; with no knowledge bases the result reads "Knowledge
            // Bases: 0, Total Chunks: 0".
            totalChunks += kb.getChunkCount();
        }
        
        return "Knowledge Bases: " + kbs.size() + ", Total Chunks: " + totalChunks;
    }

    /**
     * Check if vector DB is available
     */
    public boolean isVectorDBAvailable() {
        // The null check short-circuits, so a missing vector manager gives false without a call;
        // otherwise join blocks the calling thread until the test finishes.
        return vectorDBManager != null && vectorDBManager.test().join();
    }
    
    /**
     * Get document parser instance
     */
    public DocumentParser getDocumentParser() {
        return documentParser;
    }
    
    /**
     * Get document chunker instance
     */
    public DocumentChunker getDocumentChunker() {
        return documentChunker;
    }
}
