package com.zaldaren.filter;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Language filter to detect and block inappropriate language
 * Uses wordlist matching
 * 
 */
public class LanguageFilter {
    
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    
    private final boolean enabled;
    private final FilterPreset preset;
    private final Set<String> customWords;
    private final Set<Pattern> wordPatterns;
    
    // Preset wordlists
    private static final Set<String> EXTREME_WORDS = Set.of(
        "fuck", "shit", "bitch", "asshole", "cunt", "damn"
    );
    
    /**
     * Each preset uses exactly one of these sets, so words shared with EXTREME_WORDS are listed
     * again here. Set.of throws on duplicate elements, so a word may appear only once per list.
     */
    private static final Set<String> COMMON_WORDS = Set.of(
        "fuck", "shit", "bitch", "asshole", "cunt", "damn",
        "bastard", "dick", "cock", "pussy", "ass", "hell",
        "piss", "slut", "whore", "fag", "retard"
    );
    
    private static final Set<String> STRICT_WORDS = Set.of(
        "fuck", "shit", "bitch", "asshole", "cunt", "damn",
        "bastard", "dick", "cock", "pussy", "ass", "hell",
        "piss", "slut", "whore", "fag", "retard",
        "crap", "suck", "stupid", "idiot", "dumb", "moron",
        "hate", "kill", "die", "kys", "stfu"
    );
    
    /**
     * Create a new language filter
     * 
     * @param plugin Zaldaren plugin instance
     */
    public LanguageFilter(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        
        // Load configuration
        this.enabled = plugin.getConfig().getBoolean("language_filter.enabled", true);
        
        String presetName = plugin.getConfig().getString("language_filter.preset", "moderate");
        this.preset = FilterPreset.fromString(presetName);
        
        List<String> customWordsList = plugin.getConfig().getStringList("language_filter.custom_words");
        // Lowercasing makes entries such as "Foo" and "foo" collapse into one set entry. Matching
        // is case-insensitive either way.
        this.customWords = customWordsList.stream()
            .map(String::toLowerCase)
            .collect(Collectors.toSet());
        
        this.wordPatterns = new HashSet<>();
        // Patterns are built once from the preset plus the custom words. check and sanitize only
        // read wordPatterns.
        compileWordPatterns();
        
        logger.info("Language filter initialized: " + 
            (enabled ? "ENABLED" : "DISABLED") +
            " (preset: " + preset + ", custom words: " + customWords.size() + ")");
    }
    
    /**
     * Compile word patterns for matching
     * Supports word boundary matching
     */
    private void compileWordPatterns() {
        Set<String> wordsToFilter = getFilteredWords();
        
        for (String word : wordsToFilter) {
            // Create pattern with word boundaries
            String regex = "\\b" + Pattern.quote(word) + "\\b";
            // Pattern.quote makes regex characters in a word match literally. The \b on each side
            // needs a word boundary there, so "ass" does not match inside "class".
            wordPatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        }
    }
    
    /**
     * Get words to filter based on preset and custom words
     * 
     * @return Set of lowercase words to filter
     */
    private Set<String> getFilteredWords() {
        // Building one set first means a custom word that is already in the preset list gives one
        // pattern, not two.
        Set<String> words = new HashSet<>();
        
        // Add preset words
        switch (preset) {
            case MILD:
                words.addAll(EXTREME_WORDS);
                break;
            case MODERATE:
                words.addAll(COMMON_WORDS);
                break;
            case STRICT:
                words.addAll(STRICT_WORDS);
                break;
            // OFF drops only the preset words. Custom words are still filtered while enabled is
            // true.
            case OFF:
                // No preset words
                break;
        }
        
        // Add custom words
        words.addAll(customWords);
        
        return words;
    }
    
    /**
     * Check if text contains inappropriate content
     * 
     * @param text Text to check
     * @return FilterResult with allowed status and matched words
     */
    public FilterResult check(String text) {
        if (!enabled) {
            return FilterResult.allowed();
        }
        
        if (text == null || text.isEmpty()) {
            return FilterResult.allowed();
        }
        
        List<String> matchedWords = new ArrayList<>();
        
        // Check against all patterns
        for (Pattern pattern : wordPatterns) {
            // find() stops at the first occurrence, so each word is listed at most once however
            // often it appears. The list follows set iteration order, not the order of the text.
            if (pattern.matcher(text).find()) {
                // Recover the filtered word from the pattern
                String matchedWord = pattern.pattern()
                    .replace("\\b", "")
                    .replace("\\Q", "")
                    .replace("\\E", "");
                // The word is rebuilt by stripping the markers that compileWordPatterns added,
                // e.g. "\b\Qdamn\E\b" gives "damn".
                matchedWords.add(matchedWord);
            }
        }
        
        if (matchedWords.isEmpty()) {
            return FilterResult.allowed();
        }
        
        logger.debug("Filtered text contains inappropriate content: " + matchedWords);
        return FilterResult.blocked(matchedWords);
    }
    
    /**
     * Sanitize text by replacing matched words with asterisks
     * 
     * @param text Text to sanitize
     * @return Sanitized text
     */
    public String sanitize(String text) {
        // Unlike check, empty text is passed through the loop and comes back unchanged.
        if (!enabled || text == null) {
            return text;
        }
        
        String sanitized = text;
        
        for (Pattern pattern : wordPatterns) {
            // Each match becomes as many asterisks as it has characters, e.g. "DaMn" becomes
            // "****". Later patterns run on the already masked text.
            sanitized = pattern.matcher(sanitized).replaceAll(match -> {
                String word = match.group();
                return "*".repeat(word.length());
            });
        }
        
        return sanitized;
    }
    
    /**
     * Reload word patterns from configuration
     */
    public void reload() {
        // Only the custom words are read again. enabled and preset are final and keep their
        // constructor values.
        wordPatterns.clear();
        
        // Reload custom words
        List<String> customWordsList = plugin.getConfig().getStringList("language_filter.custom_words");
        customWords.clear();
        customWords.addAll(customWordsList.stream()
            .map(String::toLowerCase)
            .collect(Collectors.toSet()));
        
        // Recompile patterns
        compileWordPatterns();
        
        logger.info("Language filter reloaded: " + wordPatterns.size() + " word patterns");
    }
    
    /**
     * Check if filter is enabled
     * 
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Get current preset
     * 
     * @return Filter preset
     */
    public FilterPreset getPreset() {
        return preset;
    }
    
    /**
     * Get custom word count
     * 
     * @return Number of custom words
     */
    public int getCustomWordCount() {
        return customWords.size();
    }
}
