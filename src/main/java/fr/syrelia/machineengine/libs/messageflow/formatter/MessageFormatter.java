package fr.syrelia.machineengine.libs.messageflow.formatter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import fr.syrelia.machineengine.libs.messageflow.api.ITextResolverRegistry;
import fr.syrelia.machineengine.libs.messageflow.api.MessageLocalizer;
import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;
import fr.syrelia.machineengine.libs.messageflow.api.PlaceholderValue;
import fr.syrelia.machineengine.libs.messageflow.configuration.ConfigurationManager;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;
import fr.syrelia.machineengine.libs.messageflow.model.AdventureBossBarMessage;
import fr.syrelia.machineengine.libs.messageflow.model.Message;
import fr.syrelia.machineengine.libs.messageflow.model.MessageType;
import fr.syrelia.machineengine.libs.messageflow.model.SimpleMessage;
import fr.syrelia.machineengine.libs.messageflow.model.SoundMessage;
import fr.syrelia.machineengine.libs.messageflow.model.TitleMessage;
import fr.syrelia.machineengine.libs.messageflow.util.PlaceholderScanner;
import fr.syrelia.machineengine.libs.messageflow.util.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns message text into the platform's content {@code C} and sends it: chat
 * lines, action bars, titles, boss bars and sounds, to one sender, several or
 * everyone. A text is formatted once for all its receivers unless it depends on
 * the player.
 *
 * @param <T> the owning plugin
 * @param <C> what a formatted message is
 */
public abstract class MessageFormatter<T extends Plugin, C> {

    protected final T plugin;
    /** Parsed messages without placeholders, by their text. */
    protected final LoadingCache<String, C> cache = CacheBuilder.newBuilder()
            .maximumSize((Long) ConfigurationManager.Setting.MESSAGE_CACHE_MAX_SIZE.getValue())
            .build(CacheLoader.from(this::load));
    /** Put before messages sent with a prefix. */
    protected String prefix = "";
    /** Applied to every text after its placeholders; null when there are none. */
    protected @Nullable ITextResolverRegistry textResolverRegistry;
    /** Picks the adapters of each receiver's language; null sends the loaded ones. */
    private volatile @Nullable MessageLocalizer localizer;

    protected MessageFormatter(@NotNull T plugin) {
        this.plugin = plugin;
    }

    @NotNull
    public T getPlugin() {
        return this.plugin;
    }

    public void setPrefix(@NotNull String prefix) {
        this.prefix = prefix;
    }

    public void setTextResolverRegistry(@Nullable ITextResolverRegistry textResolverRegistry) {
        this.textResolverRegistry = textResolverRegistry;
    }

    @Nullable
    public MessageLocalizer getLocalizer() {
        return this.localizer;
    }

    public void setLocalizer(@Nullable MessageLocalizer localizer) {
        this.localizer = localizer;
    }

    /**
     * Parses a text without placeholders; the result is cached by {@link #cache}.
     */
    protected abstract C load(@NotNull String message);

    /**
     * Formats a text with its placeholders for the player (null: no player); a null
     * text gives {@link #empty()}.
     */
    @NotNull
    public abstract C format(@Nullable String message, @Nullable Player player, @NotNull Placeholder placeholders);

    /**
     * The plain text of a formatted message.
     */
    @NotNull
    protected abstract String plain(@NotNull C formatted);

    /**
     * Several formatted lines as one, a line apiece.
     */
    @NotNull
    protected abstract C join(@NotNull List<C> lines);

    @NotNull
    protected abstract C empty();

    @NotNull
    public abstract String getLegacyColoredMessage(@NotNull String message, @Nullable Player player,
                                                   @NotNull Placeholder placeholders);

    public void clearCache() {
        this.cache.invalidateAll();
    }

    /**
     * The text as the text resolvers leave it.
     */
    @NotNull
    protected String applyResolvers(@NotNull String text, @Nullable Player player, @NotNull Placeholder placeholders) {
        ITextResolverRegistry registry = this.textResolverRegistry;
        return registry != null ? registry.resolve(text, player, placeholders) : text;
    }

    /**
     * Whether the text formats differently for each player: a placeholder of it is a
     * player value, or a text resolver says so.
     */
    protected boolean isPlayerDependent(@Nullable String text, @NotNull Placeholder placeholders) {
        if (text == null) {
            return false;
        }
        if (PlaceholderScanner.anyKey(text, key -> {
            // A modified key such as %player.upper% depends on its base value.
            String base = PlaceholderModifiers.baseKey(key, k -> placeholders.get(k) != null);
            return base != null && placeholders.get(base) instanceof PlaceholderValue.PlayerValue;
        })) {
            return true;
        }
        ITextResolverRegistry registry = this.textResolverRegistry;
        return registry != null && registry.isPlayerDependent(text, placeholders);
    }

    /**
     * The message as one formatted value, in the player's language, without prefix:
     * its lines joined, or {@link #empty()} when it has none.
     */
    @NotNull
    public C formatMessage(@NotNull Message message, @Nullable Player player, @NotNull Placeholder placeholders) {
        List<C> lines = formatLines(adapters(message, player), player, placeholders);
        return lines.isEmpty() ? empty() : join(lines);
    }

    /**
     * Each text line of the adapters, formatted: chat and action bar lines, titles and
     * subtitles, boss bar titles. Sounds and {@link MessageType#NONE} give none.
     */
    @NotNull
    public List<C> formatLines(@NotNull List<? extends MessageTypeAdapter> adapters, @Nullable Player player,
                               @NotNull Placeholder placeholders) {
        List<String> texts = new ArrayList<>();
        for (MessageTypeAdapter adapter : adapters) {
            if (adapter instanceof SimpleMessage simple && simple.messageType() != MessageType.NONE) {
                texts.addAll(simple.messages());
            } else if (adapter instanceof TitleMessage title) {
                texts.add(title.title());
                texts.add(title.subtitle());
            } else if (adapter instanceof AdventureBossBarMessage bar) {
                texts.add(bar.title());
            }
        }
        List<C> lines = new ArrayList<>(texts.size());
        for (String text : texts) {
            if (text != null) {
                lines.add(format(text, player, placeholders));
            }
        }
        return lines;
    }

    /**
     * Sends each adapter of the message, in the sender's language.
     */
    public void sendMessage(@NotNull Message message, @NotNull CommandSender sender, boolean prefix,
                            @NotNull Placeholder placeholders) {
        dispatch(adapters(message, sender), List.of(sender), null, prefix, placeholders);
    }

    /**
     * The adapters of the message in the receiver's language: the loaded ones, or the
     * defaults when none are loaded, without a localizer.
     */
    @NotNull
    protected List<? extends MessageTypeAdapter> adapters(@NotNull Message message, @Nullable CommandSender receiver) {
        MessageLocalizer localizer = this.localizer;
        if (localizer != null) {
            return localizer.adapters(message, localizer.language(receiver));
        }
        return message.loaded().isEmpty() ? message.defaults() : message.loaded();
    }

    // --- Typed send methods ---

    /**
     * Shows a title; the times are in ticks.
     */
    public abstract void sendTitle(@NotNull Collection<? extends @NotNull Player> players, @Nullable String title,
                                   @Nullable String subtitle, int fadeIn, int stay, int fadeOut,
                                   @NotNull Placeholder placeholders);

    public abstract void sendActionBar(@NotNull Collection<? extends @NotNull Player> players, @Nullable String message,
                                       @NotNull Placeholder placeholders);

    public abstract void sendActionBar(@NotNull Collection<? extends @NotNull Player> players, @Nullable String message,
                                       boolean prefix, @NotNull Placeholder placeholders);

    public abstract void broadcastActionBar(@Nullable String message, boolean prefix, @NotNull Placeholder placeholders);

    public abstract void sendMessage(@NotNull Collection<? extends CommandSender> senders, @Nullable String message,
                                     boolean prefix, @NotNull Placeholder placeholders);

    public abstract void broadcast(@Nullable String message, boolean prefix, @NotNull Placeholder placeholders);

    /**
     * Sends the message's chat lines to the console, after the log type's prefix.
     */
    public abstract void sendMessage(@NotNull Message message, @NotNull Logger.LogType logType,
                                     @NotNull ConsoleCommandSender sender, @NotNull Placeholder placeholders);

    /**
     * Sends each adapter to its receivers among the audiences (all of them, or the
     * broadcast's), kept to those the {@code recipients} test accepts when given.
     */
    protected abstract void dispatch(@NotNull List<? extends MessageTypeAdapter> adapters,
                                     @NotNull Collection<? extends CommandSender> audiences,
                                     @Nullable Predicate<CommandSender> recipients,
                                     boolean prefix,
                                     @NotNull Placeholder placeholders);

    // --- Helpers for the send methods ---

    /**
     * The senders the test accepts; all of them without a test.
     */
    @NotNull
    protected Collection<? extends CommandSender> keep(@NotNull Collection<? extends CommandSender> senders,
                                                       @Nullable Predicate<CommandSender> recipients) {
        return recipients == null ? senders : senders.stream().filter(recipients).toList();
    }

    /**
     * The receivers of an adapter: the broadcast's for a broadcast message, otherwise
     * the audiences.
     */
    @NotNull
    protected Collection<? extends CommandSender> resolveRecipients(@NotNull MessageTypeAdapter adapter,
                                                                    @NotNull Collection<? extends CommandSender> audiences) {
        if (adapter instanceof SimpleMessage simple) {
            return resolveRecipients(simple.messageType() == MessageType.BROADCAST, simple.sendToConsole(),
                    simple.excludeSenders(), audiences);
        }
        return audiences;
    }

    /**
     * Without {@code broadcast}, the audiences. With it, every online player (less the
     * audiences when {@code excludeSenders}), and the console when {@code sendToConsole}.
     */
    @NotNull
    protected Collection<? extends CommandSender> resolveRecipients(boolean broadcast, boolean sendToConsole,
                                                                    boolean excludeSenders,
                                                                    @NotNull Collection<? extends CommandSender> audiences) {
        if (!broadcast) {
            return audiences;
        }
        List<CommandSender> everyone = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (excludeSenders) {
            everyone.removeAll(audiences);
        }
        if (sendToConsole) {
            everyone.add(Bukkit.getConsoleSender());
        }
        return everyone;
    }

    /**
     * Formats the lines (each after the prefix, when given), joins them and hands them
     * to each audience: formatted for each player when a line depends on the player,
     * otherwise once for all.
     */
    protected void perAudienceOrShared(@NotNull Collection<? extends Audience> audiences, @NotNull List<String> lines,
                                       @NotNull Placeholder placeholders, @Nullable String prefix,
                                       @NotNull BiConsumer<Audience, C> action) {
        List<String> texts = lines.stream().filter(Objects::nonNull)
                .map(line -> prefix != null ? prefix + line : line).toList();
        if (texts.stream().anyMatch(text -> isPlayerDependent(text, placeholders))) {
            for (Audience audience : audiences) {
                action.accept(audience, render(texts, audience instanceof Player player ? player : null, placeholders));
            }
        } else {
            C shared = render(texts, null, placeholders);
            audiences.forEach(audience -> action.accept(audience, shared));
        }
    }

    protected void perAudienceOrShared(@NotNull Collection<? extends Audience> audiences, @NotNull String text,
                                       @NotNull Placeholder placeholders, @NotNull BiConsumer<Audience, C> action) {
        perAudienceOrShared(audiences, List.of(text), placeholders, null, action);
    }

    @NotNull
    private C render(@NotNull List<String> texts, @Nullable Player player, @NotNull Placeholder placeholders) {
        List<C> formatted = new ArrayList<>(texts.size());
        for (String text : texts) {
            formatted.add(format(text, player, placeholders));
        }
        return formatted.isEmpty() ? empty() : join(formatted);
    }

    /**
     * Runs the task on the thread that owns the audience (a player's region, or the
     * main thread).
     */
    protected void runFor(@NotNull Audience audience, @NotNull Runnable task) {
        Tasks.run(this.plugin, audience, task);
    }

    /**
     * Hides the bar from the audience after {@code duration} ticks; a duration of zero or
     * less keeps it shown.
     */
    protected void scheduleHideBossBar(long duration, @NotNull Audience audience,
                                       @NotNull BiConsumer<Audience, BossBar> hide, @NotNull BossBar bar) {
        if (duration > 0) {
            Tasks.runLater(this.plugin, audience, duration, () -> hide.accept(audience, bar));
        }
    }

    protected void scheduleHideBossBar(long duration, @NotNull Collection<? extends Audience> audiences,
                                       @NotNull BiConsumer<Audience, BossBar> hide, @NotNull BossBar bar) {
        if (duration > 0) {
            Tasks.runGlobalLater(this.plugin, duration,
                    () -> audiences.forEach(audience -> runFor(audience, () -> hide.accept(audience, bar))));
        }
    }

    protected void playSound(@NotNull List<Player> players, @NotNull SoundMessage message) {
        players.forEach(player -> runFor(player, () -> player.playSound(message.sound())));
    }
}
