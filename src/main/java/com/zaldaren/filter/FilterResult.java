package com.zaldaren.filter;

import java.util.Collections;
import java.util.List;

/**
 * Result of language filter check
 * 
 */
public class FilterResult {
    
    private final boolean allowed;
    private final List<String> matchedWords;
    
    private FilterResult(boolean allowed, List<String> matchedWords) {
        this.allowed = allowed;
        // A null list is stored as the empty list, so getMatchedWords, getMatchCount and toString
        // never see null. allowed() relies on this.
        this.matchedWords = matchedWords != null ? matchedWords : Collections.emptyList();
    }
    
    /**
     * Create an allowed result (text passes filter)
     * 
     * @return Allowed FilterResult
     */
    public static FilterResult allowed() {
        return new FilterResult(true, null);
    }
    
    /**
     * Create a blocked result (text contains inappropriate content)
     * 
     * @param matchedWords Words that matched the filter
     * @return Blocked FilterResult
     */
    public static FilterResult blocked(List<String> matchedWords) {
        return new FilterResult(false, matchedWords);
    }
    
    /**
     * Check if text is allowed
     * 
     * @return true if allowed, false if blocked
     */
    public boolean isAllowed() {
        return allowed;
    }
    
    /**
     * Get list of matched inappropriate words
     * Empty if allowed
     * 
     * @return Immutable list of matched words
     */
    public List<String> getMatchedWords() {
        // The caller cannot modify the stored list through this view.
        return Collections.unmodifiableList(matchedWords);
    }
    
    /**
     * Get matched word count
     * 
     * @return Number of matched words
     */
    public int getMatchCount() {
        // This is zero for an allowed result and at least one for a blocked result built by
        // LanguageFilter.check.
        return matchedWords.size();
    }
    
    @Override
    public String toString() {
        if (allowed) {
            return "FilterResult{allowed=true}";
        } else {
            return "FilterResult{allowed=false, matched=" + matchedWords.size() + " words}";
        }
    }
}
