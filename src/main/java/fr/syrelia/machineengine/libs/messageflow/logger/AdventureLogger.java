/*
 * Sends log output through the plugin's component logger when the configuration setting enables it
 * and the platform provides one, formatting each line into an Adventure Component first; otherwise
 * every log call falls back to the parent Logger. A Message is reduced to its chat lines: one
 * entry per line when there is no throwable, or a single newline-joined entry when there is one.
 * The log type picks the SLF4J level, and DEBUG goes out at info level.
 */
package fr.syrelia.machineengine.libs.messageflow.logger;

import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;
import fr.syrelia.machineengine.libs.messageflow.configuration.ConfigurationManager;
import fr.syrelia.machineengine.libs.messageflow.formatter.AdventureMessageFormatter;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.model.Message;
import fr.syrelia.machineengine.libs.messageflow.model.MessageType;
import fr.syrelia.machineengine.libs.messageflow.model.SimpleMessage;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AdventureLogger extends Logger {

    /**
     * The same formatter handed to super, kept with its Adventure type so line can build
     * Components.
     */
    private final AdventureMessageFormatter<?> adventure;
    /**
     * Set once in the constructor; null selects the parent's fallback path in every log overload.
     */
    private final @Nullable ComponentLogger componentLogger;

    public AdventureLogger(@NotNull String prefix, @NotNull AdventureMessageFormatter<? extends Plugin> messageFormatter) {
        super(prefix, messageFormatter);
        adventure = messageFormatter;
        // The setting value is cast, then unboxed, so it must be a non-null Boolean or
        // construction throws.
        componentLogger = ((Boolean) ConfigurationManager.Setting.LOGGER_COMPONENT_LOGGER.getValue())
                ? componentLogger(messageFormatter.getPlugin()) : null;
    }

    private static @Nullable ComponentLogger componentLogger(@NotNull Plugin plugin) {
        try {
            return plugin.getComponentLogger();
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    @Override
    protected void log(@Nullable String context, @NotNull LogType type, @NotNull String message, @NotNull Placeholder placeholders) {
        ComponentLogger out = componentLogger;
        if (out == null) {
            super.log(context, type, message, placeholders);
            return;
        }
        write(out, type, line(context, type, message, placeholders), null);
    }

    @Override
    protected void log(@Nullable String context, @NotNull LogType type, @NotNull Throwable throwable, @NotNull String message, @NotNull Placeholder placeholders) {
        ComponentLogger out = componentLogger;
        if (out == null) {
            super.log(context, type, throwable, message, placeholders);
            return;
        }
        write(out, type, line(context, type, message, placeholders), throwable);
    }

    @Override
    protected void log(@Nullable String context, @NotNull LogType type, @NotNull Message message, @NotNull Placeholder placeholders) {
        ComponentLogger out = componentLogger;
        if (out == null) {
            super.log(context, type, message, placeholders);
            return;
        }
        for (String line : chatLines(message)) {
            write(out, type, line(context, type, line, placeholders), null);
        }
    }

    @Override
    protected void log(@Nullable String context, @NotNull LogType type, @NotNull Throwable throwable, @NotNull Message message, @NotNull Placeholder placeholders) {
        ComponentLogger out = componentLogger;
        if (out == null) {
            super.log(context, type, throwable, message, placeholders);
            return;
        }
        // Joined into one entry so the throwable is logged once rather than once per line.
        write(out, type, line(context, type, String.join("\n", chatLines(message)), placeholders), throwable);
    }

    private @NotNull Component line(@Nullable String context, @NotNull LogType type, @NotNull String message, @NotNull Placeholder placeholders) {
        String color = type.getAdventureColorCode();
        // In this path only DEBUG gets a type tag: with color code c and type names on, the text
        // starts with c[DEBUG]<reset> followed by a space.
        String typeName = (type == LogType.DEBUG && showTypeNames && type.isShowTypeName())
                ? color + "[DEBUG]<reset> " : "";
        // Placed after the tag's reset, so the whole-message color still applies to the context
        // and the message.
        String whole = (colorWholeMessage || type.isColorWholeMessage()) ? color : "";
        return adventure.format(typeName + whole
                + (context != null ? context + " " : "")
                + message, null, placeholders);
    }

    private static void write(@NotNull ComponentLogger out, @NotNull LogType type,
                              @NotNull Component line, @Nullable Throwable throwable) {
        // A type not listed here writes nothing.
        switch (type) {
            case ERROR -> {
                if (throwable == null) out.error(line);
                else out.error(line, throwable);
            }
            case WARNING -> {
                if (throwable == null) out.warn(line);
                else out.warn(line, throwable);
            }
            case INFO, DEBUG -> {
                if (throwable == null) out.info(line);
                else out.info(line, throwable);
            }
        }
    }

    /**
     * Chat lines only — SLF4J has no title/actionbar/sound channel.
     */
    private static @NotNull List<String> chatLines(@NotNull Message message) {
        // Loaded adapters win; the defaults are used only when none are loaded.
        List<? extends MessageTypeAdapter> adapters =
                message.loaded().isEmpty() ? message.defaults() : message.loaded();
        List<String> lines = new ArrayList<>();
        for (MessageTypeAdapter adapter : adapters) {
            // Only chat adapters that are SimpleMessage contribute, so a Message without one
            // yields an empty list: nothing is logged without a throwable, and an empty line is
            // logged with one.
            if (adapter.messageType() == MessageType.TCHAT && adapter instanceof SimpleMessage simple) {
                lines.addAll(simple.messages());
            }
        }
        return lines;
    }

    @Override
    protected @NotNull String getErrorColor() {
        return "<red>";
    }

    @Override
    protected @NotNull String prefixe(@NotNull LogType type) {
        // For example, WARNING with type names on and color c gives c[WARNING] <reset>, then the
        // prefix and a space, then c when the whole message is colored.
        String colorForLogType = type.getAdventureColorCode();
        String typeName = (showTypeNames && type.isShowTypeName())
                ? colorForLogType + "[" + type.name() + "] " : "";
        return typeName + "<reset>" + prefix + " " + ((colorWholeMessage || type.isColorWholeMessage()) ? colorForLogType : "");
    }

}
