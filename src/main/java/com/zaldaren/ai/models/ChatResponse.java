package com.zaldaren.ai.models;

/**
 * The outcome of a chat completion request: either the generated text with its model and token
 * usage, or an error message. Build one with {@link #success} or {@link #error}.
 */
public class ChatResponse {

    private final boolean success;
    private final String content;
    private final String model;
    private final int promptTokens;
    private final int completionTokens;
    private final int totalTokens;
    private final String errorMessage;

    private ChatResponse(boolean success, String content, String model, int promptTokens,
                         int completionTokens, int totalTokens, String errorMessage) {
        this.success = success;
        this.content = content;
        this.model = model;
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
        this.totalTokens = totalTokens;
        this.errorMessage = errorMessage;
    }

    /**
     * A successful answer. Token counts the provider did not report are passed as 0.
     */
    public static ChatResponse success(String content, String model, int promptTokens,
                                       int completionTokens, int totalTokens) {
        return new ChatResponse(true, content, model, promptTokens, completionTokens, totalTokens, null);
    }

    /**
     * A failed request. Content and model are null and all token counts are 0.
     */
    public static ChatResponse error(String errorMessage) {
        return new ChatResponse(false, null, null, 0, 0, 0, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getContent() {
        return content;
    }

    public String getModel() {
        return model;
    }

    public int getPromptTokens() {
        return promptTokens;
    }

    public int getCompletionTokens() {
        return completionTokens;
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
