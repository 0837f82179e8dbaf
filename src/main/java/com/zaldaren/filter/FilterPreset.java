package com.zaldaren.filter;

/**
 * Filtering preset levels
 * 
 */
public enum FilterPreset {
    /**
     * OFF - No filtering
     */
    OFF,
    
    /**
     * MILD - Filter only the most extreme profanity
     */
    MILD,
    
    /**
     * MODERATE - Filter common profanity and inappropriate language
     */
    MODERATE,
    
    /**
     * STRICT - Filter most profanity and mild inappropriate language
     */
    STRICT;
    
    /**
     * Parse preset from string (case-insensitive)
     * 
     * @param value Preset name
     * @return FilterPreset or MODERATE if invalid
     */
    public static FilterPreset fromString(String value) {
        // A null name falls back to MODERATE just like an unknown name, so this method never
        // throws.
        if (value == null) {
            return MODERATE;
        }
        
        try {
            // valueOf needs the exact constant name, so "Strict", "strict" and "STRICT" all give
            // STRICT.
            return FilterPreset.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return MODERATE; // Safe default
        }
    }
    
    @Override
    public String toString() {
        // The lowercase form, such as "moderate", is a name that fromString parses back.
        return name().toLowerCase();
    }
}
