// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.PrivateChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.SelfUser;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageReceivedEvent;
import github.scarsz.discordsrv.dependencies.jda.api.hooks.ListenerAdapter;
import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;
import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.bukkit.Bukkit;

/**
 * In-memory Discord for the JDA stand-in: a Jda keeping listeners, users, channels that record and print what is
 * sent ("[discord #name] text", "[discord @user] text" for a DM), messages with the reactions added and removed
 * ("[discord #name] +emoji on author: text"), and RestActions that run when queued.
 */
public final class StandInDiscord {
    private static final AtomicLong IDS = new AtomicLong(100_000_000_000_000_000L);

    private StandInDiscord() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    static void out(String line) {
        if (Bukkit.getServer() instanceof StandInServer server) {
            server.out(line);
        } else {
            System.out.println(line);
        }
    }

    /** The connection: keeps event listeners; fire() passes a guild message to every ListenerAdapter. */
    public static final class Jda implements JDA {
        private final List<Object> listeners = new CopyOnWriteArrayList<>();
        private final DiscordUser self;

        public Jda(String botName) {
            this.self = new DiscordUser(nextId(), botName, true);
        }

        @Override
        public void addEventListener(Object... added) {
            listeners.addAll(Arrays.asList(added));
        }

        @Override
        public void removeEventListener(Object... removed) {
            listeners.removeAll(Arrays.asList(removed));
        }

        @Override
        public DiscordUser getSelfUser() {
            return self;
        }

        /** A person posts in a guild channel: prints "[discord #name] author: text", fires it and returns the message. */
        public DiscordMessage post(GuildChannel channel, DiscordUser author, String content, User... mentioned) {
            DiscordMessage message = new DiscordMessage(channel, author, content, List.of(mentioned));
            out("[discord " + channel.label + "] " + message.describe());
            fire(new GuildMessageReceivedEvent(message, channel));
            return message;
        }

        /** Delivers the event on the calling thread; a listener's exception is printed. */
        public void fire(GuildMessageReceivedEvent event) {
            for (Object listener : listeners) {
                if (listener instanceof ListenerAdapter adapter) {
                    try {
                        adapter.onGuildMessageReceived(event);
                    } catch (Throwable t) {
                        out("[JDA] Listener " + listener.getClass().getName() + " threw\n" + StandInServer.stackTrace(t));
                    }
                }
            }
        }
    }

    /** A user (bot or not); it is also usable as the bot's SelfUser. */
    public static final class DiscordUser implements SelfUser {
        private final long id;
        private final String name;
        private final boolean bot;
        private final DirectChannel dm;

        public DiscordUser(long id, String name, boolean bot) {
            this.id = id;
            this.name = name;
            this.bot = bot;
            this.dm = new DirectChannel(this);
        }

        @Override
        public long getIdLong() {
            return id;
        }

        @Override
        public String getAsMention() {
            return "<@" + id + ">";
        }

        @Override
        public boolean isBot() {
            return bot;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getEffectiveAvatarUrl() {
            return "https://cdn.discordapp.com/embed/avatars/" + (id % 5) + ".png";
        }

        @Override
        public RestAction<PrivateChannel> openPrivateChannel() {
            return new Action<>(() -> dm);
        }

        /** The direct-message channel with this user. */
        public DirectChannel getDirectChannel() {
            return dm;
        }
    }

    /** A channel that records what is sent to it (text, or the embed's toString) and prints it. */
    public abstract static class Channel implements MessageChannel {
        private final long id = nextId();
        final String label;
        private final List<String> sent = new CopyOnWriteArrayList<>();

        protected Channel(String label) {
            this.label = label;
        }

        @Override
        public long getIdLong() {
            return id;
        }

        @Override
        public MessageAction sendMessage(CharSequence text) {
            return post(String.valueOf(text));
        }

        @Override
        public MessageAction sendMessageEmbeds(MessageEmbed embed, MessageEmbed... other) {
            StringBuilder b = new StringBuilder(String.valueOf(embed));
            for (MessageEmbed e : other) {
                b.append(' ').append(e);
            }
            return post(b.toString());
        }

        private MessageAction post(String text) {
            return new SendAction(() -> {
                sent.add(text);
                out("[discord " + label + "] " + text);
                return new DiscordMessage(this, null, text, List.of());
            });
        }

        /** What was sent (queued), oldest first. */
        public List<String> getSent() {
            return List.copyOf(sent);
        }

        public void clearSent() {
            sent.clear();
        }
    }

    /** A guild text channel, e.g. new GuildChannel("general"). */
    public static final class GuildChannel extends Channel implements TextChannel {
        public GuildChannel(String name) {
            super("#" + name);
        }

        @Override
        public String getAsMention() {
            return "<#" + getId() + ">";
        }
    }

    /** The DM channel of one user. */
    public static final class DirectChannel extends Channel implements PrivateChannel {
        DirectChannel(DiscordUser user) {
            super("@" + user.getName());
        }
    }

    /** A message: its channel, raw content, author, mentioned users, and the reactions added to it. */
    public static final class DiscordMessage implements Message {
        private final long id = nextId();
        private final Channel channel;
        private final User author;
        private final String content;
        private final List<User> mentioned;
        private final Set<String> reactions = new CopyOnWriteArraySet<>();

        DiscordMessage(Channel channel, User author, String content, List<User> mentioned) {
            this.channel = channel;
            this.author = author;
            this.content = content;
            this.mentioned = List.copyOf(mentioned);
        }

        @Override
        public long getIdLong() {
            return id;
        }

        @Override
        public String getContentRaw() {
            return content;
        }

        @Override
        public List<User> getMentionedUsers() {
            return mentioned;
        }

        @Override
        public User getAuthor() {
            return author;
        }

        @Override
        public RestAction<Void> addReaction(String unicode) {
            return new Action<>(() -> {
                reactions.add(unicode);
                out("[discord " + channel.label + "] +" + unicode + " on " + describe());
                return null;
            });
        }

        @Override
        public RestAction<Void> removeReaction(String unicode) {
            return new Action<>(() -> {
                reactions.remove(unicode);
                out("[discord " + channel.label + "] -" + unicode + " on " + describe());
                return null;
            });
        }

        /** "author: text" (the text cut at 60 characters). */
        String describe() {
            String text = content.length() > 60 ? content.substring(0, 60) + "..." : content;
            return (author == null ? "" : author.getName() + ": ") + text;
        }

        /** The reactions on it now, in the order they were added. */
        public List<String> getReactions() {
            return new ArrayList<>(reactions);
        }
    }

    /** Runs its body when queued (on the calling thread) and passes the result on; failures are printed. */
    public static class Action<T> implements RestAction<T> {
        private final Supplier<T> body;

        public Action(Supplier<T> body) {
            this.body = body;
        }

        @Override
        public void queue(Consumer<? super T> success) {
            try {
                T result = body.get();
                if (success != null) {
                    success.accept(result);
                }
            } catch (Throwable t) {
                out("[JDA] RestAction failed\n" + StandInServer.stackTrace(t));
            }
        }
    }

    static final class SendAction extends Action<Message> implements MessageAction {
        SendAction(Supplier<Message> body) {
            super(body);
        }
    }
}
