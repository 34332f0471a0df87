package fr.syrelia.machineengine.libs.messageflow.configuration.lang;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The known languages, each with its file (relative to the plugin's data folder),
 * and the active one. Language names are normalized: {@code en-US} is {@code en_us}.
 */
public class NormalLanguageConfiguration {

    /** In the order they were added, which is the order locales are matched in. */
    private final Map<String, String> languages = new LinkedHashMap<>();
    private String activeLanguage;

    public NormalLanguageConfiguration(@NotNull String activeLanguage) {
        this.activeLanguage = getNormalizedLanguage(activeLanguage);
    }

    /**
     * Adds a language, or moves an added one to another file.
     */
    public void addLanguage(@NotNull String language, @NotNull String relativePath) {
        this.languages.put(getNormalizedLanguage(language), relativePath);
    }

    @NotNull
    public String getNormalizedLanguage(@NotNull String language) {
        return language.trim().replace('-', '_').toLowerCase(Locale.ROOT);
    }

    /**
     * The file of the language, or null when it was never added.
     */
    @Nullable
    public String getRelativePath(@NotNull String language) {
        return this.languages.get(getNormalizedLanguage(language));
    }

    /**
     * Each language with its file, in the order they were added.
     */
    @NotNull
    public Map<String, String> getLanguages() {
        return this.languages;
    }

    @NotNull
    public String getActiveLanguage() {
        return this.activeLanguage;
    }

    public void setActiveLanguage(@NotNull String language) {
        this.activeLanguage = getNormalizedLanguage(language);
    }
}
