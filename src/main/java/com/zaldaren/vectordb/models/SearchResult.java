package com.zaldaren.vectordb.models;

import java.util.HashMap;
import java.util.Map;

/**
 * One hit of a vector search. The database reports a cosine distance (0 = same direction); the
 * score turns it into a similarity where higher is better.
 */
public class SearchResult {

    private final String id;
    private final String document;
    private final double distance;
    private final Map<String, Object> metadata;

    /**
     * metadata may be null; getMetadata() then returns an empty map.
     */
    public SearchResult(String id, String document, double distance, Map<String, Object> metadata) {
        this.id = id;
        this.document = document;
        this.distance = distance;
        this.metadata = metadata != null ? metadata : new HashMap<>();
    }

    /**
     * The matched document's text.
     */
    public String getContent() {
        return document;
    }

    /**
     * Similarity in [0, 1]: 1 - distance, clamped. A NaN distance gives 0.
     */
    public double getScore() {
        double score = 1.0 - distance;
        if (Double.isNaN(score) || score < 0.0) {
            return 0.0;
        }
        return Math.min(1.0, score);
    }

    /**
     * The score as a percentage, 0 to 100.
     */
    public double getSimilarityPercent() {
        return getScore() * 100.0;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
