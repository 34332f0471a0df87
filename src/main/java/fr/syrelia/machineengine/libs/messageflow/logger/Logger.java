package fr.syrelia.machineengine.libs.messageflow.logger;

import fr.syrelia.machineengine.libs.messageflow.formatter.MessageFormatter;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.model.Message;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The library's log: lines with a context (such as {@code [core]}), a {@link LogType}
 * and placeholders. The static methods write to the current logger, a plain
 * {@link JulLogger} until {@link #setLogger} installs another.
 * <p>
 * A Logger is also a {@link java.util.logging.Logger}: records given to it that way
 * go to the JUL logger it was made from, so code taking a JUL logger can take it.
 */
public abstract class Logger extends java.util.logging.Logger {

    private static volatile Logger logger = new JulLogger(java.util.logging.Logger.getLogger("MessageFlow"));

    /** Put before the type's color by {@link #prefixe}. */
    protected final String prefix;
    /** Where JUL records, and the traces of the default output, go. */
    protected final java.util.logging.Logger jul;
    /** Formats the default output; null for a logger made from JUL alone. */
    protected final @Nullable MessageFormatter<? extends Plugin, ?> messageFormatter;
    /** Whether types that show their name ({@link LogType#isShowTypeName()}) do. */
    protected boolean showTypeNames = true;
    /** Whether every type colors its whole message, not only those asking to. */
    protected boolean colorWholeMessage = false;

    /**
     * Writes formatted lines to the console through the formatter; the plugin's JUL
     * logger gets the traces.
     */
    protected Logger(@NotNull String prefix, @NotNull MessageFormatter<? extends Plugin, ?> messageFormatter) {
        this(prefix, messageFormatter, messageFormatter.getPlugin().getLogger());
    }

    protected Logger(@NotNull java.util.logging.Logger jul) {
        this("", null, jul);
    }

    private Logger(@NotNull String prefix, @Nullable MessageFormatter<? extends Plugin, ?> messageFormatter,
                   @NotNull java.util.logging.Logger jul) {
        super(jul.getName(), null);
        this.prefix = prefix;
        this.messageFormatter = messageFormatter;
        this.jul = jul;
    }

    /**
     * A logger writing plain lines to a JUL logger.
     */
    @NotNull
    public static Logger of(@NotNull java.util.logging.Logger jul) {
        return new JulLogger(jul);
    }

    /**
     * Makes the static methods write to the given logger.
     */
    public static void setLogger(@NotNull Logger logger) {
        Logger.logger = logger;
    }

    /**
     * The current logger's prefix for a log type.
     */
    @NotNull
    public static String getPrefix(@NotNull LogType type) {
        return logger.prefixe(type);
    }

    public static void info(@NotNull String message, @NotNull Placeholder placeholders) {
        logger.log(null, LogType.INFO, message, placeholders);
    }

    public static void info(@NotNull String context, @NotNull String message) {
        logger.log(context, LogType.INFO, message, Placeholder.empty());
    }

    public static void info(@NotNull String context, @NotNull String message, @NotNull Placeholder placeholders) {
        logger.log(context, LogType.INFO, message, placeholders);
    }

    public static void warn(@NotNull String context, @NotNull String message) {
        logger.log(context, LogType.WARNING, message, Placeholder.empty());
    }

    public static void warn(@NotNull String context, @NotNull String message, @NotNull Placeholder placeholders) {
        logger.log(context, LogType.WARNING, message, placeholders);
    }

    public static void warn(@NotNull String context, @NotNull String message, @NotNull Throwable throwable) {
        logger.log(context, LogType.WARNING, throwable, message, Placeholder.empty());
    }

    public void logWarn(@NotNull String context, @NotNull String message, @NotNull Placeholder placeholders) {
        log(context, LogType.WARNING, message, placeholders);
    }

    /**
     * Logs an error in the error color, with the throwable's trace.
     */
    public void logError(@NotNull String context, @NotNull String message, @NotNull Throwable throwable,
                         @NotNull Placeholder placeholders) {
        log(context, LogType.ERROR, throwable, getErrorColor() + message, placeholders);
    }

    /**
     * Records logged through the JUL methods go to the JUL logger this one was made
     * from.
     */
    @Override
    public void log(@NotNull LogRecord record) {
        this.jul.log(record);
    }

    /**
     * The default output: the prefix, the context and the message, formatted and sent
     * to the console.
     */
    protected void log(@Nullable String context, @NotNull LogType type, @NotNull String message,
                       @NotNull Placeholder placeholders) {
        this.messageFormatter.sendMessage(List.of(Bukkit.getConsoleSender()),
                prefixe(type) + (context != null ? context + " " : "") + message, false, placeholders);
    }

    protected void log(@Nullable String context, @NotNull LogType type, @NotNull Throwable throwable,
                       @NotNull String message, @NotNull Placeholder placeholders) {
        log(context, type, message, placeholders);
        this.jul.log(level(type), String.valueOf(throwable), throwable);
    }

    /**
     * The default output of a message: its chat lines, sent to the console with the
     * type's prefix.
     */
    protected void log(@Nullable String context, @NotNull LogType type, @NotNull Message message,
                       @NotNull Placeholder placeholders) {
        this.messageFormatter.sendMessage(message, type, Bukkit.getConsoleSender(), placeholders);
    }

    protected void log(@Nullable String context, @NotNull LogType type, @NotNull Throwable throwable,
                       @NotNull Message message, @NotNull Placeholder placeholders) {
        log(context, type, message, placeholders);
        this.jul.log(level(type), String.valueOf(throwable), throwable);
    }

    /**
     * The JUL level of a log type; debug lines are written at info level.
     */
    @NotNull
    protected static Level level(@NotNull LogType type) {
        return switch (type) {
            case ERROR -> Level.SEVERE;
            case WARNING -> Level.WARNING;
            case INFO, DEBUG -> Level.INFO;
        };
    }

    /**
     * The color tag put before error messages.
     */
    @NotNull
    protected abstract String getErrorColor();

    /**
     * What goes before a line of the given type.
     */
    @NotNull
    protected abstract String prefixe(@NotNull LogType type);

    /**
     * The kinds of log lines, each with its color.
     */
    public enum LogType {
        INFO("<green>", false),
        WARNING("<yellow>", true),
        ERROR("<red>", false),
        DEBUG("<aqua>", false);

        private final String adventureColorCode;
        private final boolean colorWholeMessage;
        private volatile boolean showTypeName = true;

        LogType(@NotNull String adventureColorCode, boolean colorWholeMessage) {
            this.adventureColorCode = adventureColorCode;
            this.colorWholeMessage = colorWholeMessage;
        }

        /**
         * The MiniMessage color tag of the type.
         */
        @NotNull
        public String getAdventureColorCode() {
            return this.adventureColorCode;
        }

        /**
         * Whether the whole message takes the type's color.
         */
        public boolean isColorWholeMessage() {
            return this.colorWholeMessage;
        }

        /**
         * Whether lines of this type start with its name, such as {@code [WARNING]}.
         */
        public boolean isShowTypeName() {
            return this.showTypeName;
        }

        public void setShowTypeName(boolean showTypeName) {
            this.showTypeName = showTypeName;
        }
    }
}
