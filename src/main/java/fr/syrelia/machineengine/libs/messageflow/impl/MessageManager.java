package fr.syrelia.machineengine.libs.messageflow.impl;

import fr.syrelia.machineengine.libs.messageflow.TextResolverRegistry;
import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;
import fr.syrelia.machineengine.libs.messageflow.configuration.lang.NormalLanguageConfiguration;
import fr.syrelia.machineengine.libs.messageflow.formatter.AdventureMessageFormatter;
import fr.syrelia.machineengine.libs.messageflow.formatter.MessageFormatter;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.logger.AdventureLogger;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;
import fr.syrelia.machineengine.libs.messageflow.model.AdventureBossBarMessage;
import fr.syrelia.machineengine.libs.messageflow.model.Message;
import fr.syrelia.machineengine.libs.messageflow.model.MessageType;
import fr.syrelia.machineengine.libs.messageflow.model.SimpleMessage;
import fr.syrelia.machineengine.libs.messageflow.model.SoundMessage;
import fr.syrelia.machineengine.libs.messageflow.model.TitleMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

/**
 * The messages of a plugin, their language files and the formatter that sends them.
 * <p>
 * A language file maps each message key (nested or dotted) to a text, a list of lines
 * (both shown as the message's default type), a section with a {@code type}, or a list
 * of such sections:
 * <ul>
 *   <li>{@code tchat}, {@code action_bar}, {@code without_prefix}, {@code broadcast}:
 *       {@code message} (a text or lines); a broadcast also takes {@code console} and
 *       {@code exclude-senders};</li>
 *   <li>{@code title}: {@code title}, {@code subtitle}, {@code fade-in}, {@code stay},
 *       {@code fade-out} (ticks);</li>
 *   <li>{@code boss_bar}: {@code message}, {@code color}, {@code overlay}, {@code flags},
 *       {@code duration} (ticks), {@code progress};</li>
 *   <li>{@code sound}: {@code sound} (a key), {@code volume}, {@code pitch};</li>
 *   <li>{@code none}: nothing is sent.</li>
 * </ul>
 * Keys a file lacks keep their default.
 *
 * @param <T> the owning plugin
 * @param <L> how languages are named (the language files name them by text)
 */
public final class MessageManager<T extends Plugin, L> {

    private final T plugin;
    private final NormalLanguageConfiguration languages;
    /** The messages by key. */
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final AdventureMessageFormatter<T> formatter;
    private boolean perPlayerLanguages;
    private @Nullable Translations translations;
    private @Nullable MessageFlowTranslator translator;

    /**
     * Builds the formatter (with the text resolvers) and makes the library log through
     * it; the files are read by {@link #reload()}.
     */
    public MessageManager(@NotNull T plugin, @NotNull NormalLanguageConfiguration languages,
                          @NotNull Class<? extends Message> messages) {
        this.plugin = plugin;
        this.languages = languages;
        for (Message message : messages.getEnumConstants()) {
            this.messages.put(message.key(), message);
        }
        this.formatter = new AdventureMessageFormatter<>(plugin);
        TextResolverRegistry resolvers = new TextResolverRegistry();
        resolvers.initialize();
        this.formatter.setTextResolverRegistry(resolvers);
        Logger.setLogger(new AdventureLogger("[" + plugin.getName() + "]", this.formatter));
    }

    @NotNull
    public MessageFormatter<T, ?> formatter() {
        return this.formatter;
    }

    @NotNull
    public AdventureMessageFormatter<T> adventure() {
        return this.formatter;
    }

    /**
     * With per-player languages, each player gets the language of their locale;
     * otherwise everyone gets the active language.
     */
    public void setPerPlayerLanguages(boolean perPlayerLanguages) {
        this.perPlayerLanguages = perPlayerLanguages;
        this.formatter.setLocalizer(perPlayerLanguages ? this.translations : null);
    }

    public void setActiveLanguage(@NotNull L language) {
        this.languages.setActiveLanguage(language.toString());
        reload();
    }

    /**
     * Reads every language file (a bundled one is saved to the data folder first when
     * missing), gives each message the adapters of the active language and clears the
     * formatter's cache.
     */
    public void reload() {
        Map<String, Map<String, List<MessageTypeAdapter>>> byLanguage = new LinkedHashMap<>();
        this.languages.getLanguages().forEach((language, path) -> byLanguage.put(language, read(path)));
        String active = this.languages.getActiveLanguage();
        Map<String, List<MessageTypeAdapter>> loaded = byLanguage.getOrDefault(active, Map.of());
        for (Message message : this.messages.values()) {
            List<? extends MessageTypeAdapter> adapters = loaded.get(message.key());
            message.setLoaded(adapters != null ? adapters : message.defaults());
        }
        this.translations = new Translations(active, List.copyOf(byLanguage.keySet()), byLanguage, this.messages);
        this.formatter.setLocalizer(this.perPlayerLanguages ? this.translations : null);
        this.formatter.clearCache();
    }

    /**
     * Renders translatable components whose key starts with the prefix as the message
     * of that key, for each viewer's language. Registering again replaces the earlier
     * registration.
     */
    public void registerTranslator(@NotNull String keyPrefix) {
        if (this.translator != null) {
            this.translator.unregister();
        }
        this.translator = MessageFlowTranslator.register(this.plugin.getName(), keyPrefix, this::message, this.formatter);
    }

    /**
     * Removes the translator and clears the formatter's cache.
     */
    public void close() {
        if (this.translator != null) {
            this.translator.unregister();
            this.translator = null;
        }
        this.formatter.clearCache();
    }

    @Nullable
    private Message message(@NotNull String key) {
        Translations current = this.translations;
        return current != null ? current.message(key) : this.messages.get(key);
    }

    /**
     * The adapters of each known message the file gives; a message that cannot be read
     * is skipped with a warning.
     */
    @NotNull
    private Map<String, List<MessageTypeAdapter>> read(@NotNull String path) {
        File file = new File(this.plugin.getDataFolder(), path);
        if (!file.exists()) {
            try (InputStream resource = this.plugin.getResource(path)) {
                if (resource != null) {
                    this.plugin.saveResource(path, false);
                }
            } catch (IOException ignored) {
                // The bundled entry could not be closed; the file is checked below.
            }
        }
        if (!file.exists()) {
            return Map.of();
        }
        Object root;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            root = new Yaml().load(reader);
        } catch (IOException | RuntimeException e) {
            Logger.warn("[messages]", "Could not read %file%: %error%",
                    Placeholder.of("file", path, "error", String.valueOf(e.getMessage())));
            return Map.of();
        }
        Map<String, List<MessageTypeAdapter>> adapters = new HashMap<>();
        if (!(root instanceof Map<?, ?> map)) {
            return adapters;
        }
        for (Message message : this.messages.values()) {
            Object value = find(map, message.key());
            if (value == null) {
                continue;
            }
            try {
                adapters.put(message.key(), adapters(value, message.defaults().getFirst().messageType()));
            } catch (RuntimeException e) {
                Logger.warn("[messages]", "%file%: %key% is kept as its default: %error%",
                        Placeholder.of("file", path, "key", message.key(), "error", String.valueOf(e.getMessage())));
            }
        }
        return adapters;
    }

    /**
     * The value under a key, written whole or as nested sections.
     */
    @Nullable
    private static Object find(@NotNull Map<?, ?> section, @NotNull String key) {
        if (section.containsKey(key)) {
            return section.get(key);
        }
        int dot = key.indexOf('.');
        return dot > 0 && section.get(key.substring(0, dot)) instanceof Map<?, ?> child
                ? find(child, key.substring(dot + 1)) : null;
    }

    @NotNull
    private static List<MessageTypeAdapter> adapters(@NotNull Object value, @NotNull MessageType type) {
        if (value instanceof Map<?, ?> section) {
            return List.of(adapter(section, type));
        }
        if (value instanceof List<?> list && list.stream().anyMatch(entry -> entry instanceof Map<?, ?>)) {
            List<MessageTypeAdapter> adapters = new ArrayList<>();
            for (Object entry : list) {
                adapters.add(adapter((Map<?, ?>) entry, type));
            }
            return List.copyOf(adapters);
        }
        return List.of(new SimpleMessage(type, lines(value)));
    }

    @NotNull
    private static MessageTypeAdapter adapter(@NotNull Map<?, ?> section, @NotNull MessageType fallback) {
        Object named = section.get("type");
        MessageType type = named != null ? MessageType.valueOf(upper(named)) : fallback;
        return switch (type) {
            case TITLE -> new TitleMessage(text(section, "title"), text(section, "subtitle"),
                    number(section, "fade-in", 10).intValue(), number(section, "stay", 70).intValue(),
                    number(section, "fade-out", 20).intValue());
            case BOSS_BAR -> new AdventureBossBarMessage(String.valueOf(section.get("message")),
                    BossBar.Color.valueOf(upper(value(section, "color", "white"))),
                    BossBar.Overlay.valueOf(upper(value(section, "overlay", "progress"))),
                    lines(value(section, "flags", List.of())).stream()
                            .map(flag -> BossBar.Flag.valueOf(upper(flag))).collect(Collectors.toUnmodifiableSet()),
                    number(section, "duration", 100).longValue(), number(section, "progress", 1).floatValue());
            case SOUND -> new SoundMessage(Sound.sound(Key.key(String.valueOf(section.get("sound"))), Sound.Source.MASTER,
                    number(section, "volume", 1).floatValue(), number(section, "pitch", 1).floatValue()));
            default -> new SimpleMessage(type, lines(value(section, "message", List.of())),
                    Boolean.TRUE.equals(section.get("console")), Boolean.TRUE.equals(section.get("exclude-senders")));
        };
    }

    /**
     * A text as one line, a list as its lines.
     */
    @NotNull
    private static List<String> lines(@NotNull Object value) {
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(String.valueOf(value));
    }

    @NotNull
    private static Object value(@NotNull Map<?, ?> section, @NotNull String key, @NotNull Object fallback) {
        Object value = section.get(key);
        return value != null ? value : fallback;
    }

    @Nullable
    private static String text(@NotNull Map<?, ?> section, @NotNull String key) {
        Object value = section.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    @NotNull
    private static Number number(@NotNull Map<?, ?> section, @NotNull String key, @NotNull Number fallback) {
        return section.get(key) instanceof Number number ? number : fallback;
    }

    @NotNull
    private static String upper(@NotNull Object name) {
        return String.valueOf(name).toUpperCase(Locale.ROOT);
    }
}
