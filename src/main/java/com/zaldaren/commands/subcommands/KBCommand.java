/*
 * Implements the kb subcommand, which manages knowledge bases for retrieval. execute checks four
 * gates in order: the MAX tier, the rag.enabled config flag, and that the knowledge base manager
 * and its vector database are present. It then dispatches on the first argument to an upload,
 * list, info, delete or search handler. Each handler works through the KnowledgeBaseManager or
 * RAGSearcher taken from the plugin at construction. Upload, delete and search report to the
 * sender only when their futures complete, while list and info answer at once. tabComplete
 * suggests subcommands, stored IDs and a few example file names.
 */
package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.BaseCommand;
import com.zaldaren.core.PluginTier;
import com.zaldaren.rag.KnowledgeBaseManager;
import com.zaldaren.rag.RAGSearcher;
import com.zaldaren.rag.models.KnowledgeBase;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Command to manage knowledge bases for RAG system.
 * Allows uploading documents, viewing KB info, and deleting knowledge bases.
 */
public class KBCommand extends BaseCommand {
    
    /**
     * Taken from the plugin once in the constructor and never refreshed. It can be null, so
     * execute and tabComplete test it before use, and the handlers reached through execute can
     * assume it is set.
     */
    private final KnowledgeBaseManager kbManager;
    /**
     * Used only by the search subcommand to turn a free-text query into context text.
     */
    private final RAGSearcher ragSearcher;
    
    public KBCommand(Zaldaren plugin) {
        super(plugin);
        this.kbManager = plugin.getKnowledgeBaseManager();
        this.ragSearcher = plugin.getRAGSearcher();
    }
    
    @Override
    public String getName() {
        return "kb";
    }
    
    @Override
    public String getDescription() {
        return "Manage knowledge bases (upload/list/delete) (MAX tier)";
    }
    
    @Override
    public String getUsage() {
        return "/zaldaren kb <upload|list|info|delete|search>";
    }
    
    @Override
    public String getPermission() {
        return "zaldaren.kb";
    }
    
    /**
     * Always returns true, and problems are reported as messages. The gates run in a fixed order:
     * tier, then rag.enabled (false when the key is absent), then the manager and vector database,
     * and only then the argument count. The null test on kbManager short-circuits before
     * isVectorDBAvailable is called, so every handler can use kbManager.
     */
    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Check tier requirement (MAX only)
        if (!plugin.hasTier(PluginTier.MAX)) {
            sendError(sender, "Knowledge bases require MAX tier. Upgrade at: https://vendor.example/upgrade");
            return true;
        }
        
        // Check if RAG is enabled in config
        if (!plugin.getConfig().getBoolean("rag.enabled", false)) {
            sendError(sender, "RAG system is disabled. Enable in config.yml under 'rag.enabled'");
            return true;
        }
        
        // Check if KB manager is available
        if (kbManager == null || !kbManager.isVectorDBAvailable()) {
            sendError(sender, "Vector database is not available! RAG requires vector_db to be enabled.");
            return true;
        }
        
        if (args.length < 1) {
            sendUsage(sender);
            return true;
        }
        
        // Only the subcommand is lowercased, so UPLOAD and upload match, while paths, names and
        // IDs in later arguments keep their case. The whole array is passed on, so each handler
        // reads its own arguments from index 1.
        String subcommand = args[0].toLowerCase();
        
        switch (subcommand) {
            case "upload":
                handleUpload(sender, args);
                break;
                
            case "list":
                handleList(sender);
                break;
                
            case "info":
                handleInfo(sender, args);
                break;
                
            case "delete":
                handleDelete(sender, args);
                break;
                
            case "search":
                handleSearch(sender, args);
                break;
                
            default:
                sendUsage(sender);
                break;
        }
        
        return true;
    }
    
    /**
     * Handles document upload to knowledge base
     */
    private void handleUpload(CommandSender sender, String[] args) {
        // Arguments are positional: args[1] is the path, args[2] a one-word name, and everything
        // from args[3] on is the description. For example, upload docs/rules.md Rules Read these
        // first gives the name Rules and the description Read these first. With only a path, the
        // name falls back to Server Knowledge.
        if (args.length < 2) {
            sendError(sender, "Usage: /zaldaren kb upload <file_path> [kb_name] [description]");
            return;
        }
        
        String filePath = args[1];
        String kbName = args.length > 2 ? args[2] : "Server Knowledge";
        String kbDescription;
        
        // Build description from remaining args
        StringBuilder descBuilder = new StringBuilder();
        if (args.length > 3) {
            for (int i = 3; i < args.length; i++) {
                descBuilder.append(args[i]).append(" ");
            }
        }
        // Trimming removes the space left after the last word, and an empty result selects the
        // default description.
        kbDescription = descBuilder.toString().trim();
        if (kbDescription.isEmpty()) {
            kbDescription = "Server documentation and guides";
        }
        
        // Resolve file path (relative to plugin data folder if not absolute)
        final Path file;
        // A path that starts with a slash or contains a colon, as with a drive letter, is used as
        // given. Anything else, such as rules.txt, is resolved against the plugin data folder.
        if (!filePath.startsWith("/") && !filePath.contains(":")) {
            file = plugin.getDataFolder().toPath().resolve(filePath);
        } else {
            file = Paths.get(filePath);
        }
        
        // Check if supported
        if (!kbManager.getDocumentParser().isSupported(file.getFileName().toString())) {
            // The check looks only at the file name's extension text and runs before the upload
            // starts, so an unsupported type is rejected without the file being opened.
            sendError(sender, "Unsupported file type! Supported: " + 
                String.join(", ", kbManager.getDocumentParser().getSupportedExtensions()));
            return;
        }
        
        // Upload document
        sendSuccess(sender, "Uploading document: " + file.getFileName() + "...");
        sendMessage(sender, "This may take a moment for large files.");
        
        // A name-based UUID built from the name's bytes, so the same name always yields the same
        // ID. A second upload under an existing name passes that same ID to uploadDocument again.
        String kbId = UUID.nameUUIDFromBytes(kbName.getBytes()).toString();
        
        // The upload runs behind a future, so this method returns at once and the result is
        // reported only when the future completes. A chunk count of zero or less counts as
        // failure.
        kbManager.uploadDocument(kbId, file, kbName, kbDescription).thenAccept(chunkCount -> {
            if (chunkCount > 0) {
                sendSuccess(sender, "Successfully uploaded " + file.getFileName() + " (" + 
                    chunkCount + " chunks) to knowledge base: " + kbName);
                sendMessage(sender, "KB ID: " + kbId);
            } else {
                sendError(sender, "Failed to upload document. Check console for errors.");
            }
        });
    }
    
    /**
     * Handles listing all knowledge bases
     */
    private void handleList(CommandSender sender) {
        List<KnowledgeBase> kbs = kbManager.listKnowledgeBases();
        
        // An empty list ends the reply with a hint, so the header and total are printed only when
        // at least one knowledge base exists.
        if (kbs.isEmpty()) {
            sendMessage(sender, "No knowledge bases found. Upload documents with /zaldaren kb upload");
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== Knowledge Bases ===");
        for (KnowledgeBase kb : kbs) {
            sender.sendMessage(ChatColor.YELLOW + kb.getName() + ChatColor.GRAY + 
                " (ID: " + kb.getId() + ")");
            sender.sendMessage(ChatColor.GRAY + "  Description: " + kb.getDescription());
            sender.sendMessage(ChatColor.GRAY + "  Chunks: " + kb.getChunkCount() + 
                " | Collection: " + kb.getCollection());
        }
        sender.sendMessage(ChatColor.GRAY + "Total: " + kbs.size() + " knowledge bases");
        // The IDs printed above are the values that info and delete take as their argument.
        sender.sendMessage(ChatColor.GRAY + "Use /zaldaren kb info <id> for details");
    }
    
    /**
     * Shows detailed info about a knowledge base
     */
    private void handleInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendError(sender, "Usage: /zaldaren kb info <kb_id>");
            return;
        }
        
        String kbId = args[1];
        // Lookup uses the ID argument, not the name, and a null result is reported as not found.
        KnowledgeBase kb = kbManager.getKnowledgeBase(kbId);
        
        if (kb == null) {
            sendError(sender, "Knowledge base not found: " + kbId);
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== Knowledge Base Info ===");
        sender.sendMessage(ChatColor.YELLOW + "Name: " + ChatColor.WHITE + kb.getName());
        sender.sendMessage(ChatColor.YELLOW + "ID: " + ChatColor.WHITE + kb.getId());
        sender.sendMessage(ChatColor.YELLOW + "Description: " + ChatColor.WHITE + kb.getDescription());
        sender.sendMessage(ChatColor.YELLOW + "Collection: " + ChatColor.WHITE + kb.getCollection());
        sender.sendMessage(ChatColor.YELLOW + "Chunks: " + ChatColor.WHITE + kb.getChunkCount());
        // Both timestamps go to Date(long), so they are read as milliseconds since the epoch and
        // printed in Date's default format and the server's time zone.
        sender.sendMessage(ChatColor.YELLOW + "Created: " + ChatColor.WHITE + new Date(kb.getCreatedAt()));
        sender.sendMessage(ChatColor.YELLOW + "Updated: " + ChatColor.WHITE + new Date(kb.getUpdatedAt()));
    }
    
    /**
     * Handles deletion of a knowledge base
     */
    private void handleDelete(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendError(sender, "Usage: /zaldaren kb delete <kb_id>");
            return;
        }
        
        String kbId = args[1];
        // The record is fetched before deleting for two reasons: an unknown ID is rejected early,
        // and the name and chunk count stay available for the messages, including the one sent
        // after deletion.
        KnowledgeBase kb = kbManager.getKnowledgeBase(kbId);
        
        if (kb == null) {
            sendError(sender, "Knowledge base not found: " + kbId);
            return;
        }
        
        sendMessage(sender, "Deleting knowledge base: " + kb.getName() + " (" + 
            kb.getChunkCount() + " chunks)...");
        
        // Deletion is asynchronous. The callback reuses the kb captured above, so the success
        // message can still name it after removal.
        kbManager.deleteKnowledgeBase(kbId).thenAccept(success -> {
            if (success) {
                sendSuccess(sender, "Successfully deleted knowledge base: " + kb.getName());
            } else {
                sendError(sender, "Failed to delete knowledge base. Check console for errors.");
            }
        });
    }
    
    /**
     * Tests RAG search with a query (for debugging/testing)
     */
    private void handleSearch(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendError(sender, "Usage: /zaldaren kb search <query>");
            return;
        }
        
        // Build query from remaining args
        StringBuilder queryBuilder = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            queryBuilder.append(args[i]).append(" ");
        }
        String query = queryBuilder.toString().trim();
        
        sendMessage(sender, "Searching knowledge bases for: " + query);
        
        ragSearcher.searchContext(query).thenAccept(context -> {
            // A null context and an empty context both get the same no-match reply.
            if (context != null && !context.isEmpty()) {
                sender.sendMessage(ChatColor.GOLD + "=== RAG Search Results ===");
                sender.sendMessage(ChatColor.WHITE + context);
            } else {
                sendMessage(sender, "No relevant context found in knowledge bases.");
            }
        });
    }
    
    /**
     * Sends usage information to sender
     */
    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== Knowledge Base Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren kb upload < file> [name] [description]" + 
            ChatColor.GRAY + " - Upload document");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren kb list" + 
            ChatColor.GRAY + " - List all knowledge bases");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren kb info <id>" + 
            ChatColor.GRAY + " - Show KB details");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren kb delete <id>" + 
            ChatColor.GRAY + " - Delete knowledge base");
        sender.sendMessage(ChatColor.YELLOW + "/zaldaren kb search <query>" + 
            ChatColor.GRAY + " - Test RAG search");
    }
    
    /**
     * With one argument, all five subcommands are returned whatever has been typed so far. With
     * two, the suggestions depend on the subcommand, and any other count yields an empty list.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // Subcommand completions
            completions.add("upload");
            completions.add("list");
            completions.add("info");
            completions.add("delete");
            completions.add("search");
        } else if (args.length == 2) {
            String subcommand = args[0].toLowerCase();
            if (subcommand.equals("info") || subcommand.equals("delete")) {
                // KB ID completions (none while the knowledge base is off)
                List<KnowledgeBase> kbs = kbManager == null ? List.of() : kbManager.listKnowledgeBases();
                // Only IDs are offered, matching what info and delete look up. Because of the null
                // guard above, completion still returns an empty list when no manager exists.
                for (KnowledgeBase kb : kbs) {
                    completions.add(kb.getId());
                }
            } else if (subcommand.equals("upload")) {
                // File path suggestions (just show some common options)
                completions.add("rules.txt");
                // These are fixed example names, and no directory is read to produce them.
                completions.add("faq.md");
                completions.add("guide.md");
            }
        }
        
        return completions;
    }
}
