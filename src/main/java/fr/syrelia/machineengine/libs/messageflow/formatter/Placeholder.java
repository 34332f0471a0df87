package fr.syrelia.machineengine.libs.messageflow.formatter;

import fr.syrelia.machineengine.libs.messageflow.api.PlaceholderValue;
import fr.syrelia.machineengine.libs.messageflow.util.PlaceholderScanner;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The named values a message's {@code %key%} placeholders are replaced with.
 * Immutable; built with {@link #of} or {@link #builder()}.
 */
public final class Placeholder {

    private static final Placeholder EMPTY = new Placeholder(Map.of());

    private final Map<String, PlaceholderValue> values;

    private Placeholder(@NotNull Map<String, PlaceholderValue> values) {
        this.values = values;
    }

    /**
     * No placeholders at all.
     */
    @NotNull
    public static Placeholder empty() {
        return EMPTY;
    }

    /**
     * Key and text pairs: {@code of("type", "press", "count", "3")}. A null text
     * becomes an empty one.
     */
    @NotNull
    public static Placeholder of(@NotNull String... pairs) {
        Builder builder = builder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            builder.register(pairs[i], pairs[i + 1]);
        }
        return builder.build();
    }

    /**
     * One placeholder whose value is a component, kept with its style.
     */
    @NotNull
    public static Placeholder of(@NotNull String key, @NotNull Component value) {
        return builder().register(key, value).build();
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    /**
     * The value registered under the key, or null.
     */
    @Nullable
    public PlaceholderValue get(@NotNull String key) {
        return this.values.get(key);
    }

    /**
     * Replaces each known {@code %key%} of the text by its value evaluated without a
     * player; unknown keys, and values whose evaluation throws, stay as written.
     */
    @NotNull
    public String parse(@NotNull String text) {
        if (this.values.isEmpty()) {
            return text;
        }
        return PlaceholderScanner.replace(text, (key, start) -> {
            PlaceholderValue value = this.values.get(key);
            if (value == null) {
                return null;
            }
            try {
                return value.evaluate(null);
            } catch (Exception e) {
                return null;
            }
        });
    }

    /**
     * Collects placeholders; a key registered again replaces the earlier value.
     */
    public static final class Builder {

        private final Map<String, PlaceholderValue> values = new HashMap<>();

        private Builder() {
        }

        @NotNull
        public Builder register(@NotNull String key, @Nullable String value) {
            this.values.put(key, PlaceholderValue.ofStatic(value));
            return this;
        }

        @NotNull
        public Builder register(@NotNull String key, @NotNull Component value) {
            this.values.put(key, PlaceholderValue.ofComponent(value));
            return this;
        }

        /**
         * Adds every placeholder of another set.
         */
        @NotNull
        public Builder registerAll(@NotNull Placeholder placeholders) {
            this.values.putAll(placeholders.values);
            return this;
        }

        @NotNull
        public Placeholder build() {
            return this.values.isEmpty() ? EMPTY : new Placeholder(Map.copyOf(this.values));
        }
    }
}
