package com.zaldaren.utils;

/**
 * Utility class for estimating token counts in text.
 * Uses a heuristic approach suitable for English text and most LLM tokenizers.
 * 
 * Formula: tokens ≈ ceil(length / 4), adjusted by average word length
 * 
 * For more accurate counting, consider integrating a real tokenizer library
 * like jtokkit or tiktoken-java.
 */
public class TokenEstimator {
    
    /**
     * Estimate the number of tokens in a text string.
     * 
     * @param text The input text
     * @return Estimated token count
     */
    public static int estimateTokens(String text) {
        // Null and empty text both count as zero tokens. The vararg overload relies on this, so a
        // null element adds nothing.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        
        // Basic estimation: ~4 characters per token for English
        int baseEstimate = (int) Math.ceil(text.length() / 4.0);
        
        // Adjustments based on content type
        int wordCount = countWords(text);
        // Whitespace counts toward the average because length includes every character. Example:
        // "hello world" is 11 chars over 2 words, an average of 5.5, so the base ceil(11/4) = 3 is
        // returned. Whitespace-only text has 0 words and divides by 1.
        double avgWordLength = (double) text.length() / Math.max(1, wordCount);
        
        // Short words tend to be individual tokens
        // Long words (> 6 chars) often split into multiple tokens
        if (avgWordLength < 3.5) {
            // Lots of short words - add buffer
            return Math.max(baseEstimate, wordCount);
        } else if (avgWordLength > 6.0) {
            // Long words - slightly increase estimate
            return (int) (baseEstimate * 1.1);
        }
        
        // Averages from 3.5 to 6.0 inclusive keep the base. Below that, "a b c d" (7 chars, 4
        // words) gives max(2, 4) = 4. Above it, 40 chars over 5 words gives (int)(10 * 1.1) = 11.
        return baseEstimate;
    }
    
    /**
     * Estimate tokens for multiple messages (conversation).
     * 
     * @param messages The messages
     * @return Total estimated token count
     */
    public static int estimateTokens(String... messages) {
        int total = 0;
        for (String message : messages) {
            // A call with a single string resolves to the one-argument overload, not this one.
            total += estimateTokens(message);
        }
        return total;
    }
    
    /**
     * Count words in text (whitespace-separated).
     */
    private static int countWords(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        
        // Trimming first avoids the empty leading element that split yields for text starting with
        // whitespace.
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return 0;
        }
        
        // Split on whitespace
        return trimmed.split("\\s+").length;
    }
    
    /**
     * Get human-readable token count with K suffix for large numbers.
     * 
     * @param tokens Token count
     * @return Formatted string (e.g., "1.2K tokens", "55K tokens")
     */
    public static String formatTokenCount(int tokens) {
        if (tokens < 1000) {
            return tokens + " tokens";
        } else if (tokens < 10000) {
            // One decimal is kept: 1240 gives "1.2K tokens", and 9999 rounds to "10.0K tokens".
            // String.format uses the default locale, so the separator may be a comma.
            return String.format("%.1fK tokens", tokens / 1000.0);
        } else {
            // Integer division truncates: 15999 gives "15K tokens".
            return String.format("%dK tokens", tokens / 1000);
        }
    }
    
    /**
     * Check if text is within token limit.
     * 
     * @param text Input text
     * @param limit Maximum allowed tokens
     * @return true if text fits within limit
     */
    public static boolean fitsWithinLimit(String text, int limit) {
        return estimateTokens(text) <= limit;
    }
    
    /**
     * Truncate text to fit within token limit.
     * Note: This is approximate. Actual truncation should preserve meaning.
     * 
     * @param text Input text
     * @param maxTokens Maximum allowed tokens
     * @return Truncated text
     */
    public static String truncateToTokenLimit(String text, int maxTokens) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        int currentTokens = estimateTokens(text);
        if (currentTokens <= maxTokens) {
            return text;
        }
        
        // Estimate characters to keep (rough approximation)
        int targetTokens = (int) (maxTokens * 0.9); // Leave 10% buffer
        // The limit allows 4 characters per token after a 10% margin. maxTokens 100 keeps at most
        // 360 characters, plus the appended "...". maxTokens 0 yields just "...".
        int targetChars = targetTokens * 4;
        
        // This is reachable because the short- or long-word adjustment can push the estimate above
        // length/4. The text is then returned whole.
        if (targetChars >= text.length()) {
            return text;
        }
        
        // Truncate at word boundary
        String truncated = text.substring(0, targetChars);
        int lastSpace = truncated.lastIndexOf(' ');
        
        // The cut moves back to the last space only if that space lies past half the kept span.
        // Otherwise the cut falls mid-word rather than dropping over half the text.
        if (lastSpace > targetChars / 2) {
            truncated = truncated.substring(0, lastSpace);
        }
        
        return truncated + "...";
    }
    
    /**
     * Estimate cost based on token count.
     * These are approximate prices.
     * 
     * @param inputTokens Input token count
     * @param outputTokens Output token count
     * @return Estimated cost in USD
     */
    public static double estimateCostGPT35(int inputTokens, int outputTokens) {
        // GPT-3.5-Turbo pricing (approximate)
        double inputCostPer1K = 0.0015;  // $0.0015 per 1K tokens
        double outputCostPer1K = 0.002;  // $0.002 per 1K tokens
        
        double inputCost = (inputTokens / 1000.0) * inputCostPer1K;
        double outputCost = (outputTokens / 1000.0) * outputCostPer1K;
        
        // Example: 2000 input and 1000 output tokens cost 0.003 + 0.002 = 0.005.
        return inputCost + outputCost;
    }
    
    /**
     * Estimate Groq cost (treated as free).
     */
    public static double estimateCostGroq(int inputTokens, int outputTokens) {
        return 0.0;
    }
    
    /**
     * Debug method to show detailed token breakdown.
     * 
     * @param text Input text
     * @return Debug string with analysis
     */
    public static String debugTokenEstimate(String text) {
        if (text == null || text.isEmpty()) {
            return "Empty text: 0 tokens";
        }
        
        int chars = text.length();
        int words = countWords(text);
        int tokens = estimateTokens(text);
        
        double avgWordLen = (double) chars / Math.max(1, words);
        // tokens is at least 1 here because text is non-empty.
        double charsPerToken = (double) chars / Math.max(1, tokens);
        
        return String.format(
            "Text: %d chars, %d words, ~%d tokens\n" +
            "Avg word length: %.1f chars\n" +
            "Chars per token: %.2f",
            chars, words, tokens,
            avgWordLen, charsPerToken
        );
    }
}
