package fr.syrelia.machineengine.libs.messageflow.impl;

import fr.syrelia.machineengine.libs.messageflow.api.MessageLocalizer;
import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;
import fr.syrelia.machineengine.libs.messageflow.model.Message;
import fr.syrelia.machineengine.libs.messageflow.util.PlatformType;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable localization snapshot: the default language, the known languages and the
 * translated adapters per language. Locale resolutions are cached in bounded maps.
 */
final class Translations implements MessageLocalizer {

    // bounds the locale caches
    private static final int MAX_CACHED_LOCALES = 256;

    private final String defaultLanguage;
    private final List<String> languages;
    /** { language: { message key: loaded adapters } }. */
    private final Map<String, Map<String, List<MessageTypeAdapter>>> byLanguage;
    /** Messages by key — identity-checked when adapters are resolved. */
    private final Map<String, Message> messages;
    /** Resolved languages by raw locale; misses cache their match too. */
    private final Map<String, String> resolved = new ConcurrentHashMap<>();
    /**
     * Caches by Locale object, separately from the raw-string cache, so a repeated Locale skips
     * toString and normalization.
     */
    private final Map<Locale, String> resolvedLocales = new ConcurrentHashMap<>();

    Translations(@NotNull String defaultLanguage,
                 @NotNull List<String> languages,
                 @NotNull Map<String, Map<String, List<MessageTypeAdapter>>> byLanguage,
                 @NotNull Map<String, Message> messages) {
        this.defaultLanguage = defaultLanguage;
        // Copies make the snapshot independent of the caller's collections. List.copyOf and
        // Map.copyOf throw on null elements, keys or values.
        this.languages = List.copyOf(languages);
        this.byLanguage = Map.copyOf(byLanguage);
        this.messages = Map.copyOf(messages);
    }

    @Override
    public @NotNull String defaultLanguage() {
        return defaultLanguage;
    }

    @Override
    public @NotNull String language(@Nullable CommandSender viewer) {
        if (viewer instanceof Player player) {
            // Uses the Locale-based path when the platform supports components, and the raw locale
            // string otherwise.
            return PlatformType.hasComponent() ? language(player.locale()) : resolve(player.getLocale());
        }
        return defaultLanguage; // non-player senders use the default language
    }

    @Override
    public @NotNull String language(@NotNull Locale locale) {
        String cached = resolvedLocales.get(locale);
        if (cached != null) return cached;
        String language = resolve(locale.toString());
        // Once the cap is reached, new locales are resolved on every call instead of cached. The
        // size check and put are separate steps, so the bound is approximate under concurrent
        // calls.
        if (resolvedLocales.size() < MAX_CACHED_LOCALES) resolvedLocales.put(locale, language);
        return language;
    }

    @Override
    public @NotNull List<? extends MessageTypeAdapter> adapters(@NotNull Message message, @NotNull String language) {
        // The default language never consults byLanguage. Translations apply only to the exact
        // Message instance held by this snapshot; a different instance with the same key keeps its
        // own adapters.
        if (!language.equals(defaultLanguage) && messages.get(message.key()) == message) {
            Map<String, List<MessageTypeAdapter>> translated = byLanguage.get(language);
            List<MessageTypeAdapter> adapters = translated != null ? translated.get(message.key()) : null;
            // A language with no translation for this key falls through to the message's own
            // adapters.
            if (adapters != null) return adapters;
        }
        return message.loaded().isEmpty() ? message.defaults() : message.loaded();
    }

    /**
     * Returns the message loaded under the key, or null.
     */
    @Nullable Message message(@NotNull String key) {
        return messages.get(key);
    }

    /**
     * Matches a raw locale (as reported by {@code Player#getLocale}) to the best
     * known language: exact name, then the first language sharing the base language,
     * then the default.
     */
    @NotNull String resolve(@NotNull String locale) {
        // Cached by the raw string, so "en_US" and "en-us" are separate entries that resolve to
        // the same language.
        String cached = resolved.get(locale);
        if (cached != null) return cached;
        // "en-US" is normalized to "en_us" before matching.
        String language = match(locale.replace('-', '_').toLowerCase(Locale.ROOT));
        if (resolved.size() < MAX_CACHED_LOCALES) resolved.put(locale, language); // unknown locales cache their miss too
        return language;
    }

    private @NotNull String match(@NotNull String locale) {
        if (languages.contains(locale)) return locale;
        int separator = locale.indexOf('_');
        String base = separator < 0 ? locale : locale.substring(0, separator);
        for (String language : languages) {
            // The first language in list order sharing the base wins: "en_gb" with [fr, en_us]
            // gives "en_us". Requiring '_' after the base stops "en" from matching "eng".
            if (language.equals(base) || language.startsWith(base + '_')) return language;
        }
        return defaultLanguage;
    }
}
