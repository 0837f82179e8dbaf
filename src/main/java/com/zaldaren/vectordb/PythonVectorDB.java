/*
 * Keeps a vector store in a separate Python child process and exchanges one JSON object per line
 * over the child's stdin and stdout. initialize must run first: on a background thread it copies
 * the bundled scripts, checks the imports and runs pip if they fail, starts the child and pings
 * it, yielding true only if the ping reply reports success. Each interface method builds a command
 * with an action field, passes it to sendCommand, and maps a null or unsuccessful reply to false,
 * 0 or an empty list. The child's stderr is logged by a daemon thread, and shutdown ends the
 * child.
 */
package com.zaldaren.vectordb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.vectordb.models.SearchResult;
import com.zaldaren.vectordb.models.VectorDocument;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * VectorDB implementation using Python ChromaDB with FREE local embeddings!
 * 
 * Communicates with a Python process via stdin/stdout using JSON.
 * Zero API costs for embeddings!
 */
public class PythonVectorDB implements VectorDBInterface {
    
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    /**
     * Shared by every command and reply; Gson's default output has no line breaks, which the
     * one-line-per-message protocol in sendCommand depends on.
     */
    private final Gson gson;
    
    /**
     * The process and its three pipe wrappers stay null until startPythonProcess runs inside
     * initialize; sendCommand checks the process before it touches the pipes.
     */
    private Process pythonProcess;
    private BufferedWriter processInput;
    private BufferedReader processOutput;
    private BufferedReader processError;
    
    /**
     * Read once from config with python3 as the default; isPythonAvailable reads the same key with
     * the same default.
     */
    private final String pythonExecutable;
    private final Path pythonScriptPath;
    private final Path dbPath;
    private final Path pythonDir;
    
    private boolean initialized = false;
    
    public PythonVectorDB(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.gson = new Gson();
        
        // Get Python executable from config
        this.pythonExecutable = plugin.getConfig().getString("vector_db.python.executable", "python3");
        
        // Paths
        this.pythonDir = plugin.getDataFolder().toPath().resolve("python");
        // Passed to the interpreter as the script to run, with dbPath as the script's only
        // argument.
        this.pythonScriptPath = pythonDir.resolve("chroma_server.py");
        this.dbPath = plugin.getDataFolder().toPath().resolve("chromadb");
        
        // Create directories
        try {
            // A failure here is only logged, so construction still succeeds; copying into a
            // missing folder would then throw in extractResource and initialize would yield false.
            Files.createDirectories(pythonDir);
            Files.createDirectories(dbPath);
        } catch (IOException e) {
            logger.error("Failed to create vector DB directories", e);
        }
    }
    
    @Override
    public CompletableFuture<Boolean> initialize() {
        // The whole setup runs on the common fork-join pool, so the caller's thread is not held
        // while pip may run for minutes.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Step 1: Extract Python resources
                extractPythonResources();
                
                // Step 2: Check if dependencies are installed
                if (!areDependenciesInstalled()) {
                    logger.info("Installing Python dependencies (first time only, may take 2-5 minutes)...");
                    if (!installDependencies()) {
                        logger.severe("Failed to install Python dependencies!");
                        return false;
                    }
                }
                
                // Step 3: Start Python process
                if (!startPythonProcess()) {
                    logger.severe("Failed to start Python process!");
                    return false;
                }
                
                // Step 4: Ping to verify it's working
                JsonObject pingCommand = new JsonObject();
                pingCommand.addProperty("action", "ping");
                
                // join blocks this setup thread until the reply arrives; sendCommand itself runs
                // on another pool thread.
                CompletableFuture<JsonObject> pingResult = sendCommand(pingCommand);
                JsonObject response = pingResult.join();
                
                // A reply with no success field makes get return null and throw here; that lands
                // in the catch below and yields false, as does any failure in the steps above.
                // initialized becomes true only on this path.
                if (response != null && response.get("success").getAsBoolean()) {
                    initialized = true;
                    logger.info("ChromaDB initialized successfully (FREE embeddings active!)");
                    return true;
                } else {
                    logger.severe("Failed to ping Python process!");
                    return false;
                }
                
            } catch (Exception e) {
                logger.error("Failed to initialize PythonVectorDB", e);
                return false;
            }
        });
    }
    
    /**
     * Extracts Python scripts from JAR to plugin directory
     */
    private void extractPythonResources() throws IOException {
        // Extract chroma_server.py
        extractResource("python/chroma_server.py", pythonScriptPath);
        
        // Extract requirements.txt
        extractResource("python/requirements.txt", pythonDir.resolve("requirements.txt"));
        
        // Extract installation guide
        extractResource("python/INSTALL_PYTHON.md", pythonDir.resolve("INSTALL_PYTHON.md"));
        
        logger.debug("Extracted Python resources to: " + pythonDir);
    }
    
    /**
     * Copies a bundled resource only when the target file is absent, so a file already in the
     * folder is left unchanged; a resource missing from the jar throws, which makes initialize
     * yield false.
     */
    private void extractResource(String resourcePath, Path targetPath) throws IOException {
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            if (!Files.exists(targetPath)) {
                Files.copy(in, targetPath);
                logger.debug("Extracted: " + resourcePath);
            }
        }
    }
    
    /**
     * Check if Python dependencies are installed
     */
    private boolean areDependenciesInstalled() {
        try {
            // A one-line import of both packages serves as the test: exit code 0 means both
            // import.
            ProcessBuilder pb = new ProcessBuilder(
                pythonExecutable, "-c", 
                "import chromadb; import sentence_transformers"
            );
            Process p = pb.start();
            // If the child still runs after 60 seconds, waitFor returns false and the && skips
            // exitValue, which would throw on a live process; destroy then stops the child.
            boolean success = p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0;
            p.destroy();
            return success;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Install Python dependencies via pip
     */
    private boolean installDependencies() {
        try {
            Path requirementsPath = pythonDir.resolve("requirements.txt");
            
            ProcessBuilder pb = new ProcessBuilder(
                pythonExecutable, "-m", "pip", "install", "-r", 
                requirementsPath.toString()
            );
            // Merging stderr into stdout lets the single reader below drain both, so pip cannot
            // stall on a full, unread error pipe.
            pb.redirectErrorStream(true);
            
            Process p = pb.start();
            
            // Stream output for user feedback
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream()))) {
                String line;
                // The loop ends only when pip closes its output, normally at exit, so the
                // 300-second wait below mostly starts after pip has already finished.
                while ((line = reader.readLine()) != null) {
                    logger.info("[pip] " + line);
                }
            }
            
            boolean success = p.waitFor(300, TimeUnit.SECONDS) && p.exitValue() == 0;
            p.destroy();
            
            if (success) {
                logger.info("Python dependencies installed successfully!");
            }
            
            return success;
            
        } catch (Exception e) {
            logger.error("Failed to install dependencies", e);
            return false;
        }
    }
    
    /**
     * Start the Python ChromaDB server process
     */
    private boolean startPythonProcess() {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                pythonExecutable,
                pythonScriptPath.toString(),
                dbPath.toString()
            );
            
            // stdout must carry only JSON replies for sendCommand, so stderr stays separate and
            // goes to the log reader thread instead.
            pb.redirectErrorStream(false);
            
            pythonProcess = pb.start();
            
            // Get I/O streams
            processInput = new BufferedWriter(
                new OutputStreamWriter(pythonProcess.getOutputStream())
            );
            processOutput = new BufferedReader(
                new InputStreamReader(pythonProcess.getInputStream())
            );
            processError = new BufferedReader(
                new InputStreamReader(pythonProcess.getErrorStream())
            );
            
            // Start error stream reader thread
            startErrorStreamReader();
            
            // Wait a moment for startup
            Thread.sleep(1000);
            
            // Check if process is still alive
            if (!pythonProcess.isAlive()) {
                // Catches a child that exits during the one-second pause, for example on a script
                // error; a later crash is caught by the isAlive check in sendCommand.
                logger.severe("Python process died immediately after start!");
                return false;
            }
            
            logger.info("Python ChromaDB process started (PID: " + pythonProcess.pid() + ")");
            return true;
            
        } catch (Exception e) {
            logger.error("Failed to start Python process", e);
            return false;
        }
    }
    
    /**
     * Reads error stream from Python process
     */
    private void startErrorStreamReader() {
        // Drains the child's stderr so the child does not block on a full pipe; the loop ends at
        // end of stream when the child closes stderr.
        Thread errorThread = new Thread(() -> {
            try {
                String line;
                while ((line = processError.readLine()) != null) {
                    logger.debug("[ChromaDB] " + line);
                }
            } catch (IOException e) {
                // Stream closed, that's OK
            }
        });
        // As a daemon, the reader does not keep the JVM alive if the child is never ended.
        errorThread.setDaemon(true);
        errorThread.setName("ChromaDB-ErrorReader");
        errorThread.start();
    }
    
    /**
     * Send a command to the Python process and get response
     */
    private CompletableFuture<JsonObject> sendCommand(JsonObject command) {
        // Runs on the common fork-join pool. A dead process, end of stream or an I/O error
        // completes the future with null rather than an exception, while a reply that is not valid
        // JSON makes fromJson throw and completes it exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (pythonProcess == null || !pythonProcess.isAlive()) {
                    logger.severe("Python process is not running!");
                    return null;
                }
                
                // One request at a time: the write and the read of its reply hold the pipes
                // together, so no other call can take this request's reply.
                String responseLine;
                synchronized (this) {
                    // Write command
                    String commandJson = gson.toJson(command);
                    // Exactly one reply line is read per command line, so command and reply stay
                    // paired only while each command gets a single-line reply.
                    processInput.write(commandJson);
                    processInput.newLine();
                    processInput.flush();
                    
                    // Read response
                    responseLine = processOutput.readLine();
                }
                // null means the child closed its stdout, so no reply can follow.
                if (responseLine == null) {
                    logger.severe("No response from Python process!");
                    return null;
                }
                
                // Parse response
                return gson.fromJson(responseLine, JsonObject.class);
                
            } catch (IOException e) {
                logger.error("Error communicating with Python process", e);
                return null;
            }
        });
    }
    
    @Override
    public CompletableFuture<Boolean> addDocuments(String collection, List<VectorDocument> documents) {
        JsonObject command = new JsonObject();
        command.addProperty("action", "add");
        command.addProperty("collection", collection);
        
        // Prepare data
        List<String> contents = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        List<Map<String, Object>> metadatas = new ArrayList<>();
        
        // contents, ids and metadatas are parallel lists: index i of each describes the same
        // document. An empty documents list sends three empty arrays.
        for (VectorDocument doc : documents) {
            contents.add(doc.getContent());
            ids.add(doc.getId());
            metadatas.add(doc.getMetadata());
        }
        
        command.add("documents", gson.toJsonTree(contents));
        command.add("ids", gson.toJsonTree(ids));
        command.add("metadatas", gson.toJsonTree(metadatas));
        
        // A reply without a success field throws inside thenApply, which completes the returned
        // future exceptionally instead of with false.
        return sendCommand(command).thenApply(response -> {
            if (response == null) {
                return false;
            }
            return response.get("success").getAsBoolean();
        });
    }
    
    @Override
    public CompletableFuture<List<SearchResult>> search(String collection, String query, int limit) {
        JsonObject command = new JsonObject();
        command.addProperty("action", "search");
        command.addProperty("collection", collection);
        command.addProperty("query", query);
        // limit is sent unchanged as n_results, with no bound applied here.
        command.addProperty("n_results", limit);
        
        return sendCommand(command).thenApply(response -> {
            List<SearchResult> results = new ArrayList<>();
            
            // Each result object needs id, document and distance; if one is missing, get returns
            // null and the call on it throws, so the whole future completes exceptionally and
            // results already read are dropped.
            if (response != null && response.get("success").getAsBoolean()) {
                JsonArray resultsArray = response.getAsJsonArray("results");
                
                for (JsonElement resultElement : resultsArray) {
                    JsonObject resultObj = resultElement.getAsJsonObject();
                    String id = resultObj.get("id").getAsString();
                    String document = resultObj.get("document").getAsString();
                    double distance = resultObj.get("distance").getAsDouble();
                    
                    Map<String, Object> metadata = null;
                    if (resultObj.has("metadata") && !resultObj.get("metadata").isJsonNull()) {
                        // Parsing into the raw Map type makes Gson turn JSON numbers into Double
                        // and nested objects into maps.
                        metadata = gson.fromJson(resultObj.get("metadata"), Map.class);
                    }
                    
                    results.add(new SearchResult(id, document, distance, metadata));
                }
            }
            
            // Empty both when the reply was null or unsuccessful and when nothing matched, so
            // callers cannot tell the two apart.
            return results;
        });
    }
    
    @Override
    public CompletableFuture<Boolean> deleteDocuments(String collection, List<String> ids) {
        JsonObject command = new JsonObject();
        command.addProperty("action", "delete");
        command.addProperty("collection", collection);
        command.add("ids", gson.toJsonTree(ids));
        
        return sendCommand(command).thenApply(response -> {
            if (response == null) {
                return false;
            }
            return response.get("success").getAsBoolean();
        });
    }
    
    @Override
    public CompletableFuture<Integer> getCollectionSize(String collection) {
        JsonObject command = new JsonObject();
        // The size comes from the count field of the info reply.
        command.addProperty("action", "info");
        command.addProperty("collection", collection);
        
        return sendCommand(command).thenApply(response -> {
            if (response != null && response.get("success").getAsBoolean()) {
                return response.get("count").getAsInt();
            }
            // A failed or null reply gives 0, the same value an empty collection reports.
            return 0;
        });
    }
    
    @Override
    public CompletableFuture<Boolean> clearCollection(String collection) {
        JsonObject command = new JsonObject();
        command.addProperty("action", "clear");
        command.addProperty("collection", collection);
        
        return sendCommand(command).thenApply(response -> {
            if (response == null) {
                return false;
            }
            return response.get("success").getAsBoolean();
        });
    }
    
    @Override
    public CompletableFuture<Boolean> test() {
        JsonObject command = new JsonObject();
        // Sends the same ping as initialize but leaves the initialized flag unchanged.
        command.addProperty("action", "ping");
        
        return sendCommand(command).thenApply(response -> {
            if (response == null) {
                return false;
            }
            return response.get("success").getAsBoolean();
        });
    }
    
    @Override
    public void shutdown() {
        // Only a live process is ended. destroy asks the child to terminate, and the forcible kill
        // runs only if this thread is interrupted during the 5-second wait, not when the wait
        // simply times out.
        if (pythonProcess != null && pythonProcess.isAlive()) {
            logger.info("Shutting down ChromaDB process...");
            pythonProcess.destroy();
            try {
                pythonProcess.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                pythonProcess.destroyForcibly();
            }
        }
    }
    
    /**
     * Check if Python is available on the system
     */
    public static boolean isPythonAvailable(Zaldaren plugin) {
        // Static so it can run before any instance exists; it reads the same config key and
        // default as the constructor.
        String pythonExec = plugin.getConfig().getString("vector_db.python.executable", "python3");
        
        try {
            ProcessBuilder pb = new ProcessBuilder(pythonExec, "--version");
            Process p = pb.start();
            // If the child has not exited within 5 seconds, exitValue throws and the catch below
            // turns that into false.
            boolean success = p.waitFor(5, TimeUnit.SECONDS);
            int exitCode = p.exitValue();
            p.destroy();
            
            if (success && exitCode == 0) {
                // Also check Python version >= 3.8
                pb = new ProcessBuilder(pythonExec, "-c", 
                    "import sys; print(f'{sys.version_info.major}.{sys.version_info.minor}')");
                p = pb.start();
                
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String versionStr = reader.readLine();
                    if (versionStr != null) {
                        // The child prints major.minor: 3.11 splits into 3 and 11 and is accepted,
                        // while 3.7 gives minor 7 and is rejected.
                        String[] parts = versionStr.split("\\.");
                        // A line without a dot makes parts[1] throw, and a non-numeric part makes
                        // parseInt throw; both end in the catch and yield false.
                        int major = Integer.parseInt(parts[0]);
                        int minor = Integer.parseInt(parts[1]);
                        
                        if (major >= 3 && minor >= 8) {
                            plugin.getZaldarenLogger().info("Found Python " + versionStr);
                            return true;
                        } else {
                            plugin.getZaldarenLogger().warn("Python " + versionStr + " found, but 3.8+ required");
                            return false;
                        }
                    }
                }
            }
            
            // Reached when --version fails or the version script prints no line.
            return false;
            
        } catch (Exception e) {
            return false;
        }
    }
}
