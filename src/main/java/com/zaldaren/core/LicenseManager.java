package com.zaldaren.core;

import com.zaldaren.Zaldaren;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Central manager for all license-related functionality.
 * Coordinates validation, activation, and tier management.
 */
public class LicenseManager {

    private final Zaldaren plugin;
    /**
     * Set to BASIC in the constructor and again whenever validateLicense ends without a valid
     * response.
     */
    private PluginTier activeTier;
    private String licenseKey;
    private boolean validated = false;
    private LicenseValidator validator;
    private ServerActivator activator;
    /**
     * Stays -1 until a valid response supplies a customer ID.
     */
    private int customerId = -1;

    public LicenseManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.activeTier = PluginTier.BASIC; // Default to free tier
    }

    /**
     * Validates the license and sets the active tier.
     *
     * @param configLicenseKey License key from configuration
     * @param validationUrl Validation endpoint URL
     * @param activationUrl Activation endpoint URL
     * @param serverInfo Server information for activation
     * @return The active tier after validation
     */
    public PluginTier validateLicense(String configLicenseKey, String validationUrl, String activationUrl, ServerInfo serverInfo) {
        // The key is stored before the empty check, so revalidate() and getLicenseKeySanitized()
        // see the same value, including null or "none".
        this.licenseKey = configLicenseKey;

        // Check if no license key is provided
        if (licenseKey == null || licenseKey.isEmpty() || licenseKey.equals("none")) {
            // A missing key counts as validated, unlike the BASIC fallbacks below, which leave
            // validated false. No validator or activator is created on this path.
            activeTier = PluginTier.BASIC;
            validated = true; // BASIC is always valid
            plugin.getZaldarenLogger().info("Running in BASIC tier (Free)");
            return activeTier;
        }

        // Initialize validator and activator
        this.validator = new LicenseValidator(plugin, validationUrl);
        this.activator = new ServerActivator(plugin, activationUrl, serverInfo);

        // Validate license
        plugin.getZaldarenLogger().info("Validating license online...");

        // This blocks the calling thread for up to 15 seconds. validateAsync already turns HTTP
        // and parse errors into an invalid response, so the catch below mainly handles a timeout
        // or an interruption.
        try {
            LicenseResponse response = validator.validateAsync(licenseKey).get(15, TimeUnit.SECONDS);

            if (response.isValid()) {
                this.activeTier = response.getPluginTier();
                this.customerId = response.getCustomerId();
                this.validated = true;

                plugin.getZaldarenLogger().info("License validated! Running in " + activeTier.getDisplayName().toUpperCase() + " tier");
                plugin.getZaldarenLogger().info("Customer ID: " + customerId);

                // Activate server asynchronously
                activator.activateAsync(licenseKey).thenAccept(success -> {
                    // Activation starts only after the tier is decided, and its result never
                    // changes the tier returned here. Failures are logged inside ServerActivator.
                    if (success) {
                        plugin.getZaldarenLogger().debug("Server activation completed");
                    }
                });

                return activeTier;
            } else {
                plugin.getZaldarenLogger().warn("License validation failed: " +
                    (response.getMessage() != null ? response.getMessage() : "Invalid license key"));
                plugin.getZaldarenLogger().warn("Falling back to BASIC tier");
                plugin.getZaldarenLogger().warn("If you purchased a license, please verify your key or contact support");
                this.activeTier = PluginTier.BASIC;
                // validated false separates a rejected key from running without a key, which
                // reports true.
                this.validated = false;
                return activeTier;
            }
        } catch (Exception e) {
            // The tier drops to BASIC until the next validateLicense or revalidate call succeeds.
            plugin.getZaldarenLogger().warn("License validation failed: " + e.getMessage());
            plugin.getZaldarenLogger().warn("Cannot connect to license server at: " + validationUrl);
            plugin.getZaldarenLogger().warn("Falling back to BASIC tier");
            plugin.getZaldarenLogger().warn("");
            plugin.getZaldarenLogger().warn("Possible causes:");
            plugin.getZaldarenLogger().warn("  1. No internet connection");
            plugin.getZaldarenLogger().warn("  2. Firewall blocking licensing.example");
            plugin.getZaldarenLogger().warn("  3. License API is down (check status.licensing.example)");
            plugin.getZaldarenLogger().warn("");
            plugin.getZaldarenLogger().warn("The plugin will run in BASIC tier until connection is restored.");

            this.activeTier = PluginTier.BASIC;
            this.validated = false;
            return activeTier;
        }
    }

    /**
     * Get the currently active tier.
     *
     * @return The active tier
     */
    public PluginTier getActiveTier() {
        return activeTier;
    }

    /**
     * Check if a specific tier's features are available.
     *
     * @param requiredTier The tier to check
     * @return true if the active tier includes the required tier
     */
    public boolean hasTier(PluginTier requiredTier) {
        // Tiers are compared by level, so a tier always includes itself.
        return activeTier.includes(requiredTier);
    }

    /**
     * Check if the license has been validated.
     *
     * @return true if validated
     */
    public boolean isValidated() {
        return validated;
    }

    /**
     * Get the license key (sanitized for logging).
     *
     * @return Sanitized license key
     */
    public String getLicenseKeySanitized() {
        if (licenseKey == null || licenseKey.isEmpty() || licenseKey.equals("none")) {
            return "none";
        }

        // Keys longer than 12 characters keep their first 8. For example, a 43-character "MEDIUM-"
        // plus UUID key shows as "MEDIUM-" plus one character and "****". Keys of 12 characters or
        // fewer are fully masked.
        if (licenseKey.length() > 12) {
            return licenseKey.substring(0, 8) + "****";
        }

        return "****";
    }

    /**
     * Get the customer ID.
     *
     * @return Customer ID or -1 if not validated
     */
    public int getCustomerId() {
        return customerId;
    }

    /**
     * Re-validate the license, bypassing the cache and activation cooldown.
     *
     * @param validationUrl Validation endpoint URL
     * @param activationUrl Activation endpoint URL
     * @param serverInfo Server information
     * @return The re-validated tier
     */
    public PluginTier revalidate(String validationUrl, String activationUrl, ServerInfo serverInfo) {
        // The validator and activator are null until a validation with a key has run.
        if (validator != null) {
            validator.clearCache();
        }

        if (activator != null) {
            activator.resetCooldown();
        }

        // This reuses the key from the last validateLicense call, so a null or "none" key yields
        // BASIC again.
        return validateLicense(licenseKey, validationUrl, activationUrl, serverInfo);
    }

    /**
     * Cleanup resources.
     */
    public void shutdown() {
        if (validator != null) {
            validator.shutdown();
        }
        if (activator != null) {
            activator.shutdown();
        }
    }

    /**
     * Generate a sample license key for a tier.
     *
     * @param tier The tier to generate for
     * @return Sample license key
     */
    public static String generateSampleKey(PluginTier tier) {
        if (tier == PluginTier.BASIC) {
            return "none";
        }
        // Every tier other than BASIC and MEDIUM gets the MAX- prefix. The 7-character prefix plus
        // a 36-character UUID gives a 43-character key.
        String prefix = tier == PluginTier.MEDIUM ? "MEDIUM-" : "MAX-";
        return prefix + UUID.randomUUID().toString();
    }
}
