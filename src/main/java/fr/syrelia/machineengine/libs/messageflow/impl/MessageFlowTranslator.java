package fr.syrelia.machineengine.libs.messageflow.impl;

import fr.syrelia.machineengine.libs.messageflow.api.MessageLocalizer;
import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;
import fr.syrelia.machineengine.libs.messageflow.formatter.AdventureMessageFormatter;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.model.Message;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;
import net.kyori.adventure.translation.GlobalTranslator;
import net.kyori.adventure.translation.Translator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bridges translatable components to MessageFlow: every
 * {@code net.kyori.adventure.translation.GlobalTranslator} render of a component under
 * this translator's prefix collects the translatable's arguments
 * ({@code args[i]} ↔ {@code <i>}), formats the message through the formatter and
 * substitutes the result for the component.
 *
 * <p>Only {@link #translate(TranslatableComponent, Locale)} is implemented
 * (the component-producing method). Unknown prefixed keys return null, leaving them to
 * other sources.
 */
final class MessageFlowTranslator implements Translator {

    private final Key name;
    private final String keyPrefix;
    private final Function<String, @Nullable Message> messages;
    private final AdventureMessageFormatter<?> formatter;

    MessageFlowTranslator(@NotNull Key name,
                          @NotNull String keyPrefix,
                          @NotNull Function<String, @Nullable Message> messages,
                          @NotNull AdventureMessageFormatter<?> formatter) {
        this.name = name;
        this.keyPrefix = keyPrefix;
        this.messages = messages;
        this.formatter = formatter;
    }

    /**
     * Registers a fresh instance with the global GlobalTranslator.
     *
     * @param pluginName the owning plugin (lowercased and sanitized for the translator key)
     * @param keyPrefix the prefix translatable keys must start with
     * @param messages resolves a key to its message, null when unknown
     * @param formatter the formatter used to render messages
     * @return the registered translator
     */
    @NotNull
    static MessageFlowTranslator register(@NotNull String pluginName,
                                         @NotNull String keyPrefix,
                                         @NotNull Function<String, @Nullable Message> messages,
                                         @NotNull AdventureMessageFormatter<?> formatter) {
        // Keeps only characters valid in an Adventure key value, so "My Plugin" becomes
        // "my_plugin". Other characters would make Key.key throw.
        String identifier = pluginName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        MessageFlowTranslator translator = new MessageFlowTranslator(
                Key.key("messageflow", identifier), keyPrefix, messages, formatter);
        // The source stays registered globally until unregister is called on this same instance.
        GlobalTranslator.translator().addSource(translator);
        return translator;
    }

    /** Removes this instance from the global translator. */
    void unregister() {
        GlobalTranslator.translator().removeSource(this);
    }

    @Override
    public @NotNull Key name() {
        return name;
    }

    @Override
    public @Nullable MessageFormat translate(@NotNull String key, @NotNull Locale locale) {
        // Returning null here means the component overload below renders every message, because
        // only it sees the arguments.
        return null; // component renders are used and carry the arguments
    }

    @Override
    public boolean canTranslate(@NotNull String key, @NotNull Locale locale) {
        // The prefix check runs first, so keys belonging to other sources never reach the message
        // lookup.
        return key.startsWith(keyPrefix) && messages.apply(key) != null;
    }

    @Override
    public @Nullable Component translate(@NotNull TranslatableComponent component, @NotNull Locale locale) {
        String key = component.key();
        if (!key.startsWith(keyPrefix)) return null;
        Message message = messages.apply(key);
        if (message == null) return null;
        MessageLocalizer localizer = formatter.getLocalizer();
        // Without a localizer, the loaded adapters are used, falling back to the defaults when
        // none are loaded. This is the same fallback Translations.adapters ends with.
        List<? extends MessageTypeAdapter> adapters = localizer != null
                ? localizer.adapters(message, localizer.language(locale))
                : message.loaded().isEmpty() ? message.defaults() : message.loaded();
        Placeholder.Builder arguments = Placeholder.builder();
        List<TranslationArgument> args = component.arguments();
        // Arguments are registered under their index: the first becomes <0>. A non-component value
        // becomes text via String.valueOf, so the number 5 becomes "5".
        for (int i = 0; i < args.size(); i++) {
            Object value = args.get(i).value();
            Component converted = value instanceof Component argument ? argument : Component.text(String.valueOf(value));
            arguments.register(String.valueOf(i), converted);
        }
        List<Component> lines = formatter.formatLines(adapters, null, arguments.build());
        // An empty render returns null so that other sources can still translate the key.
        if (lines.isEmpty()) return null;
        // Several lines are joined with newlines into one component.
        Component result = lines.size() == 1
                ? lines.getFirst()
                : Component.join(JoinConfiguration.newlines(), lines);
        // The fallback style only fills in style properties the rendered result leaves unset.
        if (component.children().isEmpty()) return result.applyFallbackStyle(component.style());
        // the original children follow the rendered message, under the component's style
        return Component.text()
                .style(component.style())
                .append(result)
                .append(component.children())
                .build();
    }
}
