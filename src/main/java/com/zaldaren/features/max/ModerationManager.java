/*
 * Scores chat messages for toxicity and turns the score into a configured punishment.
 * analyzeToxicity first tries the compiled safe-phrase regexes and stops there on a hit. Otherwise
 * it fills a ToxicityResult from the LanguageFilter and fixed substring checks, then may ask the
 * provider manager for a 0.0 to 1.0 score. determineAction maps the resulting severity to flags
 * under moderation.auto_actions. takeAction carries the action out, writes a database log and, for
 * HIGH or CRITICAL, sends a webhook alert. The whitelist is shared state rebuilt by the
 * constructor and reload(), while the moderation method is reread from config on every call.
 */
package com.zaldaren.features.max;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatRequest;
import com.zaldaren.ai.models.ChatResponse;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.features.max.models.ModerationAction;
import com.zaldaren.features.max.models.ToxicityResult;
import com.zaldaren.filter.FilterResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

/**
 * ModerationManager - Multi-layer toxicity detection for Max AI
 * 
 * - Keyword scanning (LanguageFilter and built-in phrase lists)
 * - AI context analysis (for "bad but not bad word" scenarios)
 * - Context-Aware Moderation (whitelist safe phrases)
 * - Automated actions (warn, mute, kick, notify admins)
 *
 * Built once per plugin instance; reload() reruns both loaders in the same order as the
 * constructor.
 */
public class ModerationManager {
    
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    
    // Keyword detection patterns
    private final Map<String, List<Pattern>> keywordPatterns;
    private final Map<String, Integer> severityWeights;
    
    // Context whitelist (safe phrases)
    private final List<Pattern> whitelistPatterns;
    
    public ModerationManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.keywordPatterns = new HashMap<>();
        this.severityWeights = new HashMap<>();
        this.whitelistPatterns = new ArrayList<>();
        
        // The collections must already exist here, because both loaders start by clearing them.
        loadKeywordPatterns();
        loadContextWhitelist();
    }
    
    /**
     * Reset keyword state and report whether keyword moderation is enabled
     */
    private void loadKeywordPatterns() {
        keywordPatterns.clear();
        severityWeights.clear();
        
        // Lowercased so config values like "Hybrid" or "KEYWORD" compare equal; any value other
        // than keyword or hybrid, such as ai, only logs and returns.
        String method = plugin.getConfig().getString("moderation.method", "hybrid").toLowerCase();
        
        if (!method.equals("keyword") && !method.equals("hybrid")) {
            logger.info("Keyword-based moderation disabled (method: " + method + ")");
            return;
        }
        
        // Use LanguageFilter's keyword list (single source of truth)
        if (plugin.getLanguageFilter() != null) {
            // Only logs; the filter itself is consulted per message in performKeywordScan.
            logger.debug("Loaded keyword patterns from LanguageFilter");
        }
        
        logger.info("Keyword moderation enabled (method: " + method + ")");
    }
    
    /**
     * Load context whitelist patterns
     */
    private void loadContextWhitelist() {
        whitelistPatterns.clear();
        
        // A missing key gives an empty list, which leaves whitelisting off.
        List<String> whitelist = plugin.getConfig().getStringList("moderation.safe_phrases");
        for (String pattern : whitelist) {
            try {
                // Each entry is a regex, not a literal phrase, and CASE_INSENSITIVE lets it match
                // whatever the message's casing.
                whitelistPatterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
            } catch (Exception e) {
                logger.warn("Invalid whitelist pattern: " + pattern);
            }
        }
        
        logger.info("Loaded " + whitelistPatterns.size() + " context whitelist patterns");
    }
    
    /**
     * Analyze a message for toxicity using configured method(s)
     * 
     * @param message The message to analyze
     * @param context Optional context (conversation history)
     * @return ToxicityResult with score and severity
     */
    public ToxicityResult analyzeToxicity(String message, String context) {
        // Starts at score 0.0 and severity NONE; the layers below can only raise the score, since
        // ToxicityResult keeps the maximum.
        ToxicityResult result = new ToxicityResult();
        
        // Check whitelist first (context-aware moderation)
        if (isWhitelistedContext(message)) {
            result.setWhitelisted(true);
            logger.debug("Message whitelisted by context: " + message);
            return result;
        }
        
        // Read on each call, so a change of method takes effect without reload(), unlike the
        // whitelist.
        String method = plugin.getConfig().getString("moderation.method", "hybrid").toLowerCase();
        
        // Layer 1: Keyword scanning
        if (method.equals("keyword") || method.equals("hybrid")) {
            performKeywordScan(message, result);
        }
        
        // Layer 2: AI context analysis (only if enabled; for "hybrid", only if the message is ambiguous)
        if (method.equals("ai") || method.equals("hybrid")) {
            if (plugin.getConfig().getBoolean("moderation.ai_moderation.enabled", false)) {
                // "ai" asks about every message; "hybrid" only when the keyword scan found something
                // suspicious but not definitive
                if (method.equals("ai") || result.getSeverity() == ToxicityResult.Severity.MEDIUM) {
                    performAIModeration(message, context, result);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Check if message matches whitelist patterns (context-aware)
     */
    private boolean isWhitelistedContext(String message) {
        String lowerMessage = message.toLowerCase();
        
        for (Pattern pattern : whitelistPatterns) {
            // find() accepts a match anywhere in the message, so one safe pattern whitelists the
            // whole message, whatever else it contains.
            if (pattern.matcher(lowerMessage).find()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Perform keyword-based scanning
     */
    private void performKeywordScan(String message, ToxicityResult result) {
        // The phrase helpers below expect lowercase text, while the LanguageFilter receives the
        // original message.
        String lowerMessage = message.toLowerCase();
        
        // Use LanguageFilter (single source of truth)
        if (plugin.getLanguageFilter() != null && plugin.getLanguageFilter().isEnabled()) {
            FilterResult filterResult = plugin.getLanguageFilter().check(message);
            
            if (!filterResult.isAllowed()) {
                int matchCount = filterResult.getMatchCount();
                // Trace: 1 match gives 0.6 (MEDIUM), 3 give 0.8 (HIGH), and 4 or more are capped
                // at 0.9 (CRITICAL); a disallowed result with 0 matches still gives 0.5.
                double baseScore = Math.min(0.5 + (matchCount * 0.1), 0.9);
                result.addKeywordScore(baseScore, "Profanity detected (" + matchCount + " words)");
            }
        }
        
        // Additional toxicity categories (beyond LanguageFilter's profanity list)
        // Hate speech patterns
        if (containsHateSpeech(lowerMessage)) {
            // Each category that matches appends its reason even when its score does not raise the
            // maximum, so the reasons list every hit in scan order.
            result.addKeywordScore(0.9, "Hate speech detected");
        }
        
        // Threats detection
        if (containsThreats(lowerMessage)) {
            result.addKeywordScore(0.85, "Threatening language detected");
        }
        
        // Harassment detection
        if (containsHarassment(lowerMessage)) {
            result.addKeywordScore(0.75, "Harassment detected");
        }
        
        // Spam detection (repetitive patterns); uses the original text so the caps check can work
        if (containsSpam(message)) {
            result.addKeywordScore(0.4, "Spam pattern detected");
        }
    }
    
    /**
     * Perform AI-based moderation for ambiguous cases
     */
    private void performAIModeration(String message, String context, ToxicityResult result) {
        try {
            String prompt = buildModerationPrompt(message, context);
            
            // A low temperature and a 100-token cap keep the reply short and close to the bare
            // number that parseModerationScore expects.
            ChatRequest request = ChatRequest.builder()
                    .model("llama-3.3-70b-versatile")
                    .addSystemMessage("You are a content moderation AI. Analyze messages for toxicity and respond with a score from 0.0 (clean) to 1.0 (highly toxic). Be objective and consider context.")
                    .addUserMessage(prompt)
                    .temperature(0.3)
                    .maxTokens(100)
                    .build();
            
            // join() blocks the calling thread until the provider answers, and a failed future
            // surfaces as an exception caught below.
            ChatResponse response = plugin.getProviderManager()
                    .sendRequest(request)
                    .join();
            
            // An unsuccessful response adds nothing, so the keyword result stands.
            if (response.isSuccess()) {
                double aiScore = parseModerationScore(response.getContent());
                // addAIScore multiplies by 1.1, so an AI reply of 0.8 becomes 0.88 and CRITICAL.
                result.addAIScore(aiScore, "AI analysis");
                
                logger.debug("AI moderation score: " + aiScore + " for message: " + message);
            }
            
        } catch (Exception e) {
            // Any exception, including one from join(), is only logged, and the result keeps
            // whatever the keyword layer set.
            logger.warn("AI moderation failed, falling back to keyword-only: " + e.getMessage());
        }
    }
    
    /**
     * Build moderation prompt for AI
     */
    private String buildModerationPrompt(String message, String context) {
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("Analyze this message for toxicity:\n\n");
        prompt.append("Message: \"").append(message).append("\"\n\n");
        
        // A null or empty context leaves the Context section out of the prompt.
        if (context != null && !context.isEmpty()) {
            prompt.append("Context: ").append(context).append("\n\n");
        }
        
        // These bands match the thresholds in ToxicityResult.updateSeverity, so the model's score
        // maps onto the same severities.
        prompt.append("Respond with only a number from 0.0 to 1.0, where:\n");
        prompt.append("0.0-0.3 = Clean\n");
        prompt.append("0.3-0.5 = Mild concern\n");
        prompt.append("0.5-0.7 = Moderate toxicity\n");
        prompt.append("0.7-0.85 = High toxicity\n");
        prompt.append("0.85-1.0 = Severe violation\n\n");
        prompt.append("Score:");
        
        return prompt.toString();
    }
    
    /**
     * Parse AI moderation score from response
     */
    private double parseModerationScore(String response) {
        try {
            // Keeps only digits and dots: "Score: 0.72" becomes "0.72", but "0.8/1.0" becomes
            // "0.81.0", which fails to parse and falls back to 0.5, as does an empty reply.
            String cleaned = response.replaceAll("[^0-9.]", "");
            double score = Double.parseDouble(cleaned);
            // Clamped to the range 0.0 to 1.0, so a reply of 7 yields 1.0 before the 1.1
            // weighting.
            return Math.max(0.0, Math.min(1.0, score));
        } catch (Exception e) {
            logger.warn("Failed to parse AI moderation score: " + response);
            // After the 1.1 weighting this fallback becomes 0.55, which alone is MEDIUM.
            return 0.5; // Default to moderate if parsing fails
        }
    }
    
    /**
     * Determine moderation action based on toxicity result
     */
    public ModerationAction determineAction(ToxicityResult result) {
        // Only MEDIUM and above reach the config lookup; LOW and NONE return NONE.
        if (result.isWhitelisted() || !result.isToxic()) {
            return ModerationAction.none();
        }
        
        String severityKey = result.getSeverity().name().toLowerCase();
        // For example, a HIGH result reads moderation.auto_actions.high.kick, .mute, .warn and
        // .notify_admins.
        String configPath = "moderation.auto_actions." + severityKey;
        
        boolean warn = plugin.getConfig().getBoolean(configPath + ".warn", false);
        boolean mute = plugin.getConfig().getBoolean(configPath + ".mute", false);
        boolean kick = plugin.getConfig().getBoolean(configPath + ".kick", false);
        boolean notifyAdmins = plugin.getConfig().getBoolean(configPath + ".notify_admins", false);
        
        // The first true flag in the order kick, mute, warn, notify_admins wins, and the rest are
        // ignored.
        if (kick) {
            // The reasons list is non-empty here, because every score of MEDIUM or above came from
            // a call that added a reason; get(0) is the first hit in scan order, not necessarily
            // the highest-scoring one.
            return ModerationAction.kick("Toxic behavior: " + result.getReasons().get(0));
        } else if (mute) {
            // Defaults to 300 seconds when mute_duration is absent.
            int duration = plugin.getConfig().getInt(configPath + ".mute_duration", 300);
            return ModerationAction.mute("Toxic behavior: " + result.getReasons().get(0), duration);
        } else if (warn) {
            return ModerationAction.warn("Your message was flagged as inappropriate");
        } else if (notifyAdmins) {
            return ModerationAction.notifyAdmins("Player violated moderation rules (Severity: " + result.getSeverity() + ")");
        }
        
        // With no flag set, a toxic message still gets BLOCK.
        return ModerationAction.block("Message flagged by moderation system");
    }
    
    /**
     * Execute moderation action on a player
     */
    public void takeAction(Player player, ToxicityResult result, ModerationAction action) {
        switch (action.getType()) {
            case WARN:
                player.sendMessage(ChatColor.RED + "[Moderation] " + action.getReason());
                break;
                
            case BLOCK:
                player.sendMessage(ChatColor.RED + "[Moderation] Your message was blocked.");
                break;
                
            case MUTE:
                // Note: Actual muting would require a mute plugin integration
                player.sendMessage(ChatColor.RED + "[Moderation] You have been muted for " + 
                                 action.getDuration() + " seconds.");
                logger.warn("[Moderation] Player " + player.getName() + " muted for " + 
                          action.getDuration() + "s: " + action.getReason());
                break;
                
            case KICK:
                player.kickPlayer(ChatColor.RED + "[Moderation] " + action.getReason());
                break;
                
            case NOTIFY_ADMINS:
                notifyAdmins(player, result, action);
                break;
                
            // NONE does nothing in the switch, but the database log after it runs for every action
            // type.
            default:
                // No action
                break;
        }
        
        // Log to database
        plugin.getDatabaseManager().logModeration(
            player.getUniqueId(),
            player.getName(),
            result.getReasons().toString(),
            result.getSeverity().name(),
            action.getType().name(),
            action.getReason()
        );
        
        // Send Discord webhook for HIGH/CRITICAL severity violations
        if (result.getSeverity().ordinal() >= ToxicityResult.Severity.HIGH.ordinal()) {
            // Alerts fire for HIGH and CRITICAL whichever action was chosen, including BLOCK; a
            // null or disabled sender skips them.
            DiscordWebhookSender webhookSender = plugin.getDiscordWebhookSender();
            if (webhookSender != null && webhookSender.isEnabled()) {
                webhookSender.sendModerationAlert(
                    player.getName(),
                    result.getSeverity().name(),
                    action.getType().name(),
                    action.getReason()
                );
            }
        }
    }
    
    /**
     * Notify online admins about a violation
     */
    private void notifyAdmins(Player player, ToxicityResult result, ModerationAction action) {
        String message = ChatColor.GOLD + "[Zaldaren Moderation] " + ChatColor.WHITE + 
                       player.getName() + ChatColor.GRAY + " → Severity: " + 
                       ChatColor.RED + result.getSeverity() + ChatColor.GRAY + 
                       " (" + action.getReason() + ")";
        
        // Only online operators receive it, by isOp, not by any permission node.
        Bukkit.getOnlinePlayers().stream()
            .filter(ServerOperator::isOp)
            .forEach(op -> op.sendMessage(message));
        
        logger.warn("[Moderation] " + player.getName() + " - " + 
                  result.getSeverity() + ": " + result.getReasons());
    }
    
    /**
     * Reload moderation configuration
     */
    public void reload() {
        // Uses the same order as the constructor; this matters for the whitelist, since the method
        // is read on every call anyway.
        loadKeywordPatterns();
        loadContextWhitelist();
        logger.info("Moderation configuration reloaded");
    }
    
    // ===== TOXICITY DETECTION HELPERS =====
    
    /**
     * Check for hate speech
     */
    private boolean containsHateSpeech(String message) {
        // Plain substring checks on the lowercased message, so a pattern also matches inside
        // longer words, e.g. "kys" in "whiskys".
        String[] patterns = {
            "kill yourself", "kys", "rope yourself",
            "nazi", "racist slur patterns"
        };
        
        for (String pattern : patterns) {
            if (message.contains(pattern)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check for threatening language
     */
    private boolean containsThreats(String message) {
        String[] patterns = {
            "i will kill", "i'll hurt", "gonna hurt", 
            "watch your back", "you're dead"
        };
        
        for (String pattern : patterns) {
            if (message.contains(pattern)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check for harassment patterns
     */
    private boolean containsHarassment(String message) {
        String[] patterns = {
            "nobody likes you", "you're worthless", 
            "go die", "everyone hates"
        };
        
        for (String pattern : patterns) {
            if (message.contains(pattern)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check for spam patterns
     */
    private boolean containsSpam(String message) {
        // Check for excessive repetition
        if (message.length() > 50) {
            // prevChar starts at 0, so the first character always starts a fresh run.
            char prevChar = 0;
            int repeatCount = 0;
            for (char c : message.toCharArray()) {
                if (c == prevChar) {
                    repeatCount++;
                    // repeatCount counts repeats after a run's first character, so a run of 12
                    // identical characters (11 repeats) is the shortest that trips this.
                    if (repeatCount > 10) return true;
                } else {
                    repeatCount = 0;
                    prevChar = c;
                }
            }
        }
        
        // Check for excessive caps
        if (message.length() > 20 && message.equals(message.toUpperCase())) {
            return true;
        }
        
        return false;
    }
    
}
