package fr.syrelia.machineengine.libs.messageflow.logger;

import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.model.Message;
import fr.syrelia.machineengine.libs.messageflow.model.MessageType;
import fr.syrelia.machineengine.libs.messageflow.model.SimpleMessage;
import fr.syrelia.machineengine.libs.messageflow.util.PlatformType;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The console channel: a JUL logger, with the context prepended and the log
 * type mapped to a level.
 * <p>
 * Messages are plain text, so placeholders are substituted through
 * {@link Placeholder#parse(String)} without touching the Adventure pipeline.
 * When components are available, MiniMessage tags are stripped first so the
 * console receives clean text.
 */
final class JulLogger extends Logger {

    JulLogger(@NotNull java.util.logging.Logger jul) {
        // The JUL logger is handed to the parent, which holds it as jul.
        super(jul);
    }

    @Override
    protected void log(@Nullable String context, @NotNull LogType type, @NotNull String message, @NotNull Placeholder placeholders) {
        jul.log(level(type), line(context, message, placeholders));
    }

    @Override
    protected void log(@Nullable String context, @NotNull LogType type, @NotNull Throwable throwable, @NotNull String message, @NotNull Placeholder placeholders) {
        jul.log(level(type), line(context, message, placeholders), throwable);
    }

    @Override
    protected void log(@Nullable String context, @NotNull LogType type, @NotNull Message message, @NotNull Placeholder placeholders) {
        // One log entry per chat line.
        for (String line : lines(message)) {
            jul.log(level(type), line(context, line, placeholders));
        }
    }

    @Override
    protected void log(@Nullable String context, @NotNull LogType type, @NotNull Throwable throwable, @NotNull Message message, @NotNull Placeholder placeholders) {
        // The lines are joined so a single record carries the throwable. An empty message gives
        // only the context.
        jul.log(level(type), line(context, String.join("\n", lines(message)), placeholders), throwable);
    }

    private @NotNull String line(@Nullable String context, @NotNull String message, @NotNull Placeholder placeholders) {
        // MiniMessage tags must not reach the console as raw text, so they
        // are stripped before any replacement.
        String template = PlatformType.hasComponent()
                ? MiniMessage.miniMessage().stripTags(message) : message;
        String text = placeholders.parse(template);
        // A null context yields the text alone, with no leading space.
        return context != null ? context + " " + text : text;
    }

    /**
     * The chat channel lines of the loaded messages, or of the defaults when
     * none are loaded.
     */
    private @NotNull List<String> lines(@NotNull Message message) {
        List<? extends MessageTypeAdapter> adapters =
                message.loaded().isEmpty() ? message.defaults() : message.loaded();
        List<String> lines = new ArrayList<>();
        for (MessageTypeAdapter adapter : adapters) {
            if (adapter.messageType() == MessageType.TCHAT && adapter instanceof SimpleMessage simple) {
                lines.addAll(simple.messages());
            }
        }
        return lines;
    }

    /**
     * Console output is plain text, so no color tag is added.
     */
    @Override
    protected @NotNull String getErrorColor() {
        return "";
    }

    /**
     * No prefix is added; the context in line is the only thing prepended.
     */
    @Override
    protected @NotNull String prefixe(@NotNull LogType type) {
        return "";
    }

}
