package com.zaldaren.core;

/**
 * Answer of the license validation server, read with Gson from
 * {"valid": ..., "tier": ..., "customerId": ..., "message": ...}.
 */
public class LicenseResponse {

    private boolean valid;
    private String tier;
    /** -1 when the server sends none (Gson keeps the initial value for absent fields). */
    private int customerId = -1;
    private String message;

    public LicenseResponse() {
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setTier(String tier) {
        this.tier = tier;
    }

    /**
     * The tier as an enum; a missing or unknown tier gives BASIC.
     */
    public PluginTier getPluginTier() {
        return PluginTier.fromString(tier);
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
