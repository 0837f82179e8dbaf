package com.zaldaren.ai.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a chat completion request sent to an AI provider.
 * Uses the Builder pattern for construction.
 */
public class ChatRequest {

    private final List<ChatMessage> messages;
    private final String model;
    private final double temperature;
    private final int maxTokens;

    private ChatRequest(Builder builder) {
        // The builder's list is shared, not copied. Adding messages through the same builder after
        // build() changes this request's messages too.
        this.messages = builder.messages;
        this.model = builder.model;
        this.temperature = builder.temperature;
        this.maxTokens = builder.maxTokens;
    }

    /**
     * Gets the conversation messages.
     *
     * @return List of messages in the conversation
     */
    public List<ChatMessage> getMessages() {
        return messages;
    }

    /**
     * Gets the model to use for this request.
     *
     * @return Model name
     */
    public String getModel() {
        return model;
    }

    /**
     * Gets the temperature (0.0 - 2.0).
     * Lower values make output more focused and deterministic.
     *
     * @return Temperature value
     */
    public double getTemperature() {
        return temperature;
    }

    /**
     * Gets the maximum tokens to generate.
     *
     * @return Maximum token count
     */
    public int getMaxTokens() {
        return maxTokens;
    }

    /**
     * Builder for ChatRequest.
     */
    public static class Builder {
        private List<ChatMessage> messages = new ArrayList<>();
        private String model;
        /**
         * Defaults used when temperature() or maxTokens() is never called.
         */
        private double temperature = 0.7;
        private int maxTokens = 1000;

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder addMessage(ChatMessage message) {
            this.messages.add(message);
            return this;
        }

        public Builder addSystemMessage(String content) {
            this.messages.add(ChatMessage.system(content));
            return this;
        }

        public Builder addUserMessage(String content) {
            this.messages.add(ChatMessage.user(content));
            return this;
        }

        public Builder addAssistantMessage(String content) {
            this.messages.add(ChatMessage.assistant(content));
            return this;
        }

        public Builder messages(List<ChatMessage> messages) {
            // Copies the given list, so later changes by the caller do not leak in. A null list
            // throws NullPointerException.
            this.messages = new ArrayList<>(messages);
            return this;
        }

        public Builder temperature(double temperature) {
            // Clamped into 0.0–2.0, for example 3.5 becomes 2.0 and -1.0 becomes 0.0.
            this.temperature = Math.max(0.0, Math.min(2.0, temperature));
            return this;
        }

        public Builder maxTokens(int maxTokens) {
            // Values below 1 are raised to 1, for example 0 or -50 become 1.
            this.maxTokens = Math.max(1, maxTokens);
            return this;
        }

        public ChatRequest build() {
            // Only model and messages are validated here, because temperature and maxTokens are
            // already clamped by their setters.
            if (model == null || model.isEmpty()) {
                throw new IllegalStateException("Model must be specified");
            }
            if (messages.isEmpty()) {
                throw new IllegalStateException("At least one message is required");
            }
            return new ChatRequest(this);
        }
    }

    /**
     * Creates a new Builder.
     *
     * @return A new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }
}
