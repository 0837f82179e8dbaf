/*
 * Immutable outcome of an attempt to run a command, built only through the static factories, each
 * pairing a ResultType with the command text and a message. Some factories supply a fixed message,
 * others take the reason from the caller. The convenience methods group the types differently:
 * isSuccess counts DRY_RUN, while wasExecuted counts SUCCESS and FAILED.
 */
package com.zaldaren.features.max.models;

/**
 * CommandExecutionResult - Result of AI command execution
 * 
 * Contains details about what happened during command execution,
 * including the result type, command text, and error messages.
 */
public class CommandExecutionResult {
    
    public enum ResultType {
        SUCCESS,
        FAILED,
        DRY_RUN,
        NO_COMMAND,
        REJECTED,
        RATE_LIMITED,
        NO_PERMISSION,
        DISABLED
    }
    
    private final ResultType type;
    private final String command;
    private final String message;
    
    /**
     * Private, so every instance comes from a factory and the types with a fixed message always
     * carry it.
     */
    private CommandExecutionResult(ResultType type, String command, String message) {
        this.type = type;
        this.command = command;
        this.message = message;
    }
    
    // Factory methods for different result types
    
    public static CommandExecutionResult success(String command) {
        return new CommandExecutionResult(ResultType.SUCCESS, command, 
            "Command executed successfully");
    }
    
    public static CommandExecutionResult failed(String command, String reason) {
        return new CommandExecutionResult(ResultType.FAILED, command, reason);
    }
    
    public static CommandExecutionResult dryRun(String command) {
        return new CommandExecutionResult(ResultType.DRY_RUN, command, 
            "Dry-run mode: command logged but not executed");
    }
    
    public static CommandExecutionResult noCommand() {
        // NO_COMMAND and DISABLED carry a null command, so hasCommand() is false for them.
        return new CommandExecutionResult(ResultType.NO_COMMAND, null, 
            "No [COMMAND] tag found in response");
    }
    
    public static CommandExecutionResult rejected(String command, String reason) {
        return new CommandExecutionResult(ResultType.REJECTED, command, reason);
    }
    
    public static CommandExecutionResult rateLimited(String command, String message) {
        return new CommandExecutionResult(ResultType.RATE_LIMITED, command, message);
    }
    
    public static CommandExecutionResult noPermission(String command) {
        return new CommandExecutionResult(ResultType.NO_PERMISSION, command, 
            "Player lacks required permission");
    }
    
    public static CommandExecutionResult disabled() {
        return new CommandExecutionResult(ResultType.DISABLED, null, 
            "AI command execution is disabled");
    }
    
    // Getters
    
    public ResultType getType() {
        return type;
    }
    
    public String getCommand() {
        return command;
    }
    
    public String getMessage() {
        return message;
    }
    
    // Convenience methods
    
    public boolean isSuccess() {
        // DRY_RUN counts as success even though nothing ran; use isDryRun or wasExecuted to tell
        // them apart.
        return type == ResultType.SUCCESS || type == ResultType.DRY_RUN;
    }
    
    public boolean wasExecuted() {
        // True only for SUCCESS and FAILED; REJECTED, RATE_LIMITED, NO_PERMISSION, DRY_RUN,
        // NO_COMMAND and DISABLED give false.
        return type == ResultType.SUCCESS || type == ResultType.FAILED;
    }
    
    public boolean isDryRun() {
        return type == ResultType.DRY_RUN;
    }
    
    public boolean hasCommand() {
        // The other factories take the command from the caller, so a null passed to them also
        // makes this false.
        return command != null;
    }
    
    @Override
    public String toString() {
        return "CommandExecutionResult{" +
               "type=" + type +
               ", command='" + command + '\'' +
               ", message='" + message + '\'' +
               '}';
    }
}
