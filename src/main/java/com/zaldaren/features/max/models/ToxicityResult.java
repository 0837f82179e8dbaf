package com.zaldaren.features.max.models;

import java.util.ArrayList;
import java.util.List;

/**
 * ToxicityResult - Result of toxicity analysis
 * 
 * Contains score, severity level and reasons.
 */
public class ToxicityResult {
    
    /**
     * Declaration order is relied on: isToxic, requiresAction and the webhook check compare
     * ordinals.
     */
    public enum Severity {
        NONE,       // No toxicity detected
        LOW,        // Mild concern (score 0.3-0.5)
        MEDIUM,     // Moderate toxicity (score 0.5-0.7)
        HIGH,       // High toxicity (score 0.7-0.85)
        CRITICAL    // Severe violation (score 0.85+)
    }
    
    private double score;
    private Severity severity;
    private List<String> reasons;
    private boolean whitelisted;
    
    public ToxicityResult() {
        this.score = 0.0;
        this.severity = Severity.NONE;
        this.reasons = new ArrayList<>();
        this.whitelisted = false;
    }
    
    /**
     * Add a keyword-based score (the highest score is kept)
     */
    public void addKeywordScore(double score, String reason) {
        // The score only ever rises, so adding a weaker finding never lowers severity.
        this.score = Math.max(this.score, score);
        if (reason != null && !reason.isEmpty()) {
            this.reasons.add(reason);
        }
        updateSeverity();
    }
    
    /**
     * Add an AI-based score
     */
    public void addAIScore(double score, String reason) {
        // AI scores override keyword scores if higher
        this.score = Math.max(this.score, score * 1.1); // Trust AI slightly more
        if (reason != null && !reason.isEmpty()) {
            this.reasons.add("AI: " + reason);
        }
        updateSeverity();
    }
    
    /**
     * Update severity based on score
     */
    private void updateSeverity() {
        // Lower bounds are inclusive: exactly 0.5 is MEDIUM and exactly 0.85 is CRITICAL.
        if (score >= 0.85) {
            severity = Severity.CRITICAL;
        } else if (score >= 0.7) {
            severity = Severity.HIGH;
        } else if (score >= 0.5) {
            severity = Severity.MEDIUM;
        } else if (score >= 0.3) {
            severity = Severity.LOW;
        } else {
            severity = Severity.NONE;
        }
    }
    
    // Getters
    
    public double getScore() {
        return score;
    }
    
    public Severity getSeverity() {
        return severity;
    }
    
    public List<String> getReasons() {
        // Returns a copy; reasons are kept in the order they were added.
        return new ArrayList<>(reasons);
    }
    
    public boolean isWhitelisted() {
        return whitelisted;
    }
    
    public void setWhitelisted(boolean whitelisted) {
        this.whitelisted = whitelisted;
        // Forces severity to NONE but leaves the score. A later add recomputes severity from that
        // score, while isToxic and requiresAction still report false.
        if (whitelisted) {
            this.severity = Severity.NONE;
        }
    }
    
    public boolean isToxic() {
        return !whitelisted && severity.ordinal() >= Severity.MEDIUM.ordinal();
    }
    
    public boolean requiresAction() {
        return !whitelisted && severity.ordinal() >= Severity.HIGH.ordinal();
    }
    
    @Override
    public String toString() {
        return "ToxicityResult{" +
               "score=" + String.format("%.2f", score) +
               ", severity=" + severity +
               ", reasons=" + reasons.size() +
               ", whitelisted=" + whitelisted +
               '}';
    }
}
