package com.zaldaren.integrations;

import com.zaldaren.Zaldaren;

import github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

import java.awt.Color;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Formats Zaldaren AI responses for Discord using Embeds
 * 
 */
public class DiscordMessageFormatter {
    
    private final Zaldaren plugin;
    /**
     * These are Discord's caps: 4096 characters for an embed description and 6000 for a whole
     * embed.
     */
    private static final int EMBED_DESCRIPTION_LIMIT = 4096;
    private static final int EMBED_TOTAL_LIMIT = 6000;
    
    public DiscordMessageFormatter(Zaldaren plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Build Discord embed for Zaldaren AI response
     * 
     * @param user Discord user who asked the question
     * @param userMessage User's message
     * @param aiResponse AI's response
     * @return MessageEmbed ready to send
     */
    public MessageEmbed buildResponseEmbed(User user, String userMessage, String aiResponse) {
        // user and aiResponse must be non-null, because the mention, the avatar and
        // aiResponse.length() are read unconditionally.
        EmbedBuilder embed = new EmbedBuilder();
        
        // Title with bot name
        String botName = plugin.getConfig().getString("bot.name", "Zaldaren");
        embed.setTitle("🤖 " + botName);
        
        // Color (default: Discord blue)
        String colorHex = plugin.getConfig().getString("discord.discordsrv.response_style.embed_color", "#5865F2");
        // Color.decode throws NumberFormatException on a malformed value such as "blue". The
        // built-in blue is used instead.
        try {
            embed.setColor(Color.decode(colorHex));
        } catch (NumberFormatException e) {
            embed.setColor(Color.decode("#5865F2")); // Fallback to default
        }
        
        // Show original question if present and short enough
        if (userMessage != null && !userMessage.isEmpty()) {
            // Only show question if it's reasonably short (<= 100 chars)
            if (userMessage.length() <= 100) {
                // The question is shown only when it is 1 to 100 characters long. It adds a
                // mention, markup and two newlines in front of the response.
                String question = "**" + user.getAsMention() + " asked:**\n" + userMessage + "\n\n";
                // The response is cut to 3900 characters so the question header still fits under
                // 4096. A cut response is 3900 + "..." = 3903 characters before the header.
                embed.setDescription(question + 
                    (aiResponse.length() <= 3900 
                        ? aiResponse 
                        : aiResponse.substring(0, 3900) + "..."));
            } else {
                // Question too long, just show response
                embed.setDescription(aiResponse.length() <= EMBED_DESCRIPTION_LIMIT 
                    ? aiResponse 
                    : aiResponse.substring(0, EMBED_DESCRIPTION_LIMIT - 96) + "...");
            }
        } else {
            // No question to show, just response
            embed.setDescription(aiResponse.length() <= EMBED_DESCRIPTION_LIMIT 
                ? aiResponse 
                : aiResponse.substring(0, EMBED_DESCRIPTION_LIMIT - 96) + "...");
        }
        
        // User avatar in thumbnail
        embed.setThumbnail(user.getEffectiveAvatarUrl());
        
        // Footer
        embed.setFooter("Powered by Zaldaren");
        // The timestamp is the build time, not the time the question was asked.
        embed.setTimestamp(Instant.now());
        
        return embed.build();
    }
    
    /**
     * Build embed for casual mention response
     *
     * @param user Discord user who mentioned the bot
     * @param casualResponse Friendly casual response
     * @return MessageEmbed ready to send
     */
    public MessageEmbed buildCasualMentionEmbed(User user, String casualResponse) {
        EmbedBuilder embed = new EmbedBuilder();

        // Title with bot name
        String botName = plugin.getConfig().getString("bot.name", "Zaldaren");
        // The casual embed has no length cut, thumbnail, footer or timestamp. casualResponse goes
        // in as is.
        embed.setTitle("👋 " + botName);

        // Color (default: Discord blue)
        String colorHex = plugin.getConfig().getString("discord.discordsrv.response_style.embed_color", "#5865F2");
        try {
            embed.setColor(Color.decode(colorHex));
        } catch (NumberFormatException e) {
            embed.setColor(Color.decode("#5865F2")); // Fallback to default
        }

        // Simple description - just the response
        embed.setDescription(casualResponse);

        // No footer for casual responses
        return embed.build();
    }

    /**
     * Build multiple embeds for long responses (split into multiple messages)
     * 
     * @param user Discord user who asked the question
     * @param userMessage User's original message
     * @param aiResponse AI's response
     * @return List of MessageEmbeds (up to 3 messages)
     */
    public List<MessageEmbed> buildSplitResponseEmbeds(User user, String userMessage, String aiResponse) {
        List<MessageEmbed> embeds = new ArrayList<>();
        
        // Configuration
        int splitThreshold = 4000; // Start splitting at 4000 chars
        int maxSplits = 3; // Maximum 3 messages
        
        // If response is short enough, return single embed
        if (aiResponse.length() <= splitThreshold) {
            // Responses of up to 4000 characters stay in one embed. When a short question is
            // shown, buildResponseEmbed still cuts the response at 3900.
            embeds.add(buildResponseEmbed(user, userMessage, aiResponse));
            return embeds;
        }
        
        // Split response into chunks; with the question shown, the first embed also carries its
        // header, so chunks are cut at 3900 as in buildResponseEmbed to stay under 4096
        boolean showQuestion = userMessage != null && !userMessage.isEmpty() && userMessage.length() <= 100;
        List<String> chunks = splitIntoChunks(aiResponse, showQuestion ? 3900 : splitThreshold);
        
        // Limit to maxSplits
        if (chunks.size() > maxSplits) {
            // At most three chunks are kept. The notice is appended to the third chunk, so that
            // chunk can run slightly past its cut.
            chunks = chunks.subList(0, maxSplits);
            // Add truncation notice to last chunk
            String lastChunk = chunks.get(maxSplits - 1);
            chunks.set(maxSplits - 1, lastChunk + "\n\n_(Response truncated - too long)_");
        }
        
        // Build embeds
        
        // First embed: Full header with question and first chunk
        EmbedBuilder firstEmbed = new EmbedBuilder();
        String botName = plugin.getConfig().getString("bot.name", "Zaldaren");
        firstEmbed.setTitle("🤖 " + botName);
        
        String colorHex = plugin.getConfig().getString("discord.discordsrv.response_style.embed_color", "#5865F2");
        Color embedColor;
        try {
            embedColor = Color.decode(colorHex);
        } catch (NumberFormatException e) {
            embedColor = Color.decode("#5865F2");
        }
        firstEmbed.setColor(embedColor);
        
        // Show question if short enough
        if (showQuestion) {
            // The same 1 to 100 character rule as buildResponseEmbed decides whether the question
            // header goes before the first chunk.
            firstEmbed.setDescription("**" + user.getAsMention() + " asked:**\n" + userMessage + "\n\n" + chunks.get(0));
        } else {
            // No question or too long, just show first chunk
            firstEmbed.setDescription(chunks.get(0));
        }
        
        // User avatar
        firstEmbed.setThumbnail(user.getEffectiveAvatarUrl());
        
        // Footer indicating more messages coming
        String continuationFormat = "(continued {current}/{total})";
        // With three chunks the footers read "(continued 1/3)", "(continued 2/3)" and "(continued
        // 3/3)". The total is the count after capping.
        firstEmbed.setFooter(continuationFormat.replace("{current}", "1").replace("{total}", String.valueOf(chunks.size())));
        
        embeds.add(firstEmbed.build());
        
        // Subsequent embeds: Just continuation indicators and chunks
        for (int i = 1; i < chunks.size(); i++) {
            EmbedBuilder continuation = new EmbedBuilder();
            // Continuation embeds reuse the colour but carry no title, thumbnail or timestamp.
            continuation.setColor(embedColor);
            
            continuation.setDescription(chunks.get(i));
            
            // Footer with chunk number
            continuation.setFooter(continuationFormat
                .replace("{current}", String.valueOf(i + 1))
                .replace("{total}", String.valueOf(chunks.size())));
            
            embeds.add(continuation.build());
        }
        
        return embeds;
    }
    
    /**
     * Format plain text response
     * 
     * @param username Discord user's name (not used in the output)
     * @param aiResponse AI's response
     * @return Formatted plain text message
     */
    public String formatPlainText(String username, String aiResponse) {
        String botName = plugin.getConfig().getString("bot.name", "Zaldaren");
        
        // Format: **[BotName]** response
        return String.format("**[%s]** %s", botName, aiResponse);
    }
    
    /**
     * Format plain text for casual mention response
     *
     * @param casualResponse Configured casual reply text
     * @return Formatted plain text message
     */
    public String formatCasualMentionPlainText(String casualResponse) {
        String botName = plugin.getConfig().getString("bot.name", "Zaldaren");

        // Format: **[BotName]** response
        return String.format("**[%s]** %s", botName, casualResponse);
    }

    /**
     * Split text into chunks at natural breakpoints
     * 
     * @param text Text to split
     * @param maxLength Maximum length per chunk
     * @return List of text chunks
     */
    private List<String> splitIntoChunks(String text, int maxLength) {
        List<String> chunks = new ArrayList<>();
        
        // Every break point is either above maxLength / 2 or equal to maxLength, so the text
        // shrinks on each pass and the loop ends.
        while (text.length() > maxLength) {
            // Find best breakpoint
            int breakPoint = findBestSplitPoint(text, maxLength);
            
            // Extract chunk
            String chunk = text.substring(0, breakPoint).trim();
            // Trimming removes the separator whitespace at the cut, so no chunk starts or ends
            // with the break characters.
            chunks.add(chunk);
            
            // Move to next chunk
            text = text.substring(breakPoint).trim();
        }
        
        // Remaining text fits in one chunk
        if (!text.isEmpty()) {
            // A remainder that is empty after trimming adds no chunk.
            chunks.add(text);
        }
        
        return chunks;
    }
    
    /**
     * Find best position to split text
     * Prefers: paragraph breaks, sentence ends, newlines, spaces
     * 
     * @param text Text to find breakpoint in
     * @param maxLength Maximum length for chunk
     * @return Index where to split
     */
    private int findBestSplitPoint(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text.length();
        }
        
        // Try to find paragraph break (\n\n)
        int paragraphBreak = text.lastIndexOf("\n\n", maxLength);
        if (paragraphBreak > maxLength / 2) {
            // Splitting after the separator leaves it at the end of this chunk, where trim removes
            // it.
            return paragraphBreak + 2;
        }
        
        // Try to find sentence end (". ")
        int sentenceBreak = text.lastIndexOf(". ", maxLength);
        if (sentenceBreak > maxLength / 2) {
            // Splitting after ". " keeps the period with the first chunk.
            return sentenceBreak + 2;
        }
        
        // Try to find any newline
        int newlineBreak = text.lastIndexOf("\n", maxLength);
        if (newlineBreak > maxLength / 2) {
            return newlineBreak + 1;
        }
        
        // Try to find space
        int spaceBreak = text.lastIndexOf(" ", maxLength);
        if (spaceBreak > maxLength / 2) {
            return spaceBreak + 1;
        }
        
        // Fallback: hard break at maxLength
        return maxLength;
    }
    
    /**
     * Build simple error embed
     * 
     * @param errorMessage Error message
     * @return Error MessageEmbed
     */
    public MessageEmbed buildErrorEmbed(String errorMessage) {
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle("❌ Error");
        embed.setColor(Color.RED);
        embed.setDescription(errorMessage);
        return embed.build();
    }
    
    /**
     * Build rate limit embed
     * 
     * @param remainingSeconds Seconds until user can ask again
     * @return Rate limit MessageEmbed
     */
    public MessageEmbed buildRateLimitEmbed(long remainingSeconds) {
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle("⏰ Slow Down");
        embed.setColor(Color.ORANGE);
        // "1 second" is singular, and every other value, including 0, is plural.
        embed.setDescription("Please wait **" + remainingSeconds + " second" + 
            (remainingSeconds == 1 ? "" : "s") + "** before sending another message.");
        return embed.build();
    }
}
