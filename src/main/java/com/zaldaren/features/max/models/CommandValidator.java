package com.zaldaren.features.max.models;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * CommandValidator - Regex-based command validation
 * 
 * Defines how to validate different Minecraft commands using regex patterns.
 * Supports blacklist checking for macros like /give that contain item IDs.
 */
public class CommandValidator {
    
    private final String command;
    private final Pattern validatorPattern;
    private final String description;
    private final List<String> blacklistItems;
    
    /**
     * Create a new command validator
     * 
     * @param command Command name (e.g., "tp", "give", "heal")
     * @param validatorRegex Regex pattern to validate command structure (null or empty to match by command prefix)
     * @param description Human-readable description
     * @param blacklistItems List of items to blacklist (for commands like /give)
     */
    public CommandValidator(String command, String validatorRegex, String description, List<String> blacklistItems) {
        this.command = command;
        // An invalid regex throws PatternSyntaxException here, at construction. The pattern is
        // case-sensitive.
        this.validatorPattern = validatorRegex != null && !validatorRegex.isEmpty() 
            ? Pattern.compile(validatorRegex) 
            : null;
        this.description = description != null ? description : "";
        // Copied on the way in and in getBlacklistItems(), so callers cannot change the stored
        // list.
        this.blacklistItems = blacklistItems != null ? new ArrayList<>(blacklistItems) : new ArrayList<>();
    }
    
    /**
     * Validate a command string against this validator
     * 
     * @param commandText Full command text (e.g., "/tp Steve ~0 ~0 ~0")
     * @return true if command matches this validator's pattern
     */
    public boolean validate(String commandText) {
        if (validatorPattern != null) {
            // matches() requires the whole text to fit the pattern, so the regex must account for
            // any leading "/" and all arguments.
            return validatorPattern.matcher(commandText).matches();
        }
        // If no pattern specified, just check command name matches (the name is kept without its slash)
        return commandText.toLowerCase().startsWith("/" + command.toLowerCase());
    }
    
    /**
     * Get the command name this validator applies to
     */
    public String getCommand() {
        return command;
    }
    
    /**
     * Get the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Get blacklisted items (for /give command)
     */
    public List<String> getBlacklistItems() {
        return new ArrayList<>(blacklistItems);
    }
    
    /**
     * Check if this validator has blacklisted items
     */
    public boolean hasBlacklistedItems() {
        return !blacklistItems.isEmpty();
    }
    
    @Override
    public String toString() {
        return "CommandValidator{" +
               "command='" + command + '\'' +
               ", description='" + description + '\'' +
               ", blacklistItems=" + blacklistItems.size() +
               '}';
    }
}
