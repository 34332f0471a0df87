/*
 * Turns a placeholder into text for an optional player in one of four ways: a fixed string, a
 * supplier, a function of the player, or an Adventure component. Callers build a value with the
 * static factories and call evaluate each time the text is needed; the sealed hierarchy keeps
 * these four variants the only implementations.
 */
package fr.syrelia.machineengine.libs.messageflow.api;

import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public sealed interface PlaceholderValue permits
        PlaceholderValue.StaticValue,
        PlaceholderValue.DynamicValue,
        PlaceholderValue.PlayerValue,
        PlaceholderValue.ComponentValue {

    /**
     * May throw whatever the wrapped supplier or function throws, so callers must handle the
     * exception.
     */
    @NotNull String evaluate(@Nullable Player player) throws Exception;

    record StaticValue(@NotNull String value) implements PlaceholderValue {

        public StaticValue {
            // The compact constructor turns a null argument into an empty string, so evaluate
            // never returns null.
            value = value != null ? value : "";
        }

        @Override
        @NotNull
        public String evaluate(@Nullable Player player) {
            return value;
        }
    }

    record DynamicValue(@NotNull Supplier<String> supplier) implements PlaceholderValue {
        @Override
        @NotNull
        public String evaluate(@Nullable Player player) throws Exception {
            // The supplier is called on every evaluation and nothing is cached, so each call sees
            // the current value.
            final String result = supplier.get();
            return result != null ? result : "";
        }
    }

    record PlayerValue(@NotNull Function<Player, String> function) implements PlaceholderValue {
        @Override
        @NotNull
        public String evaluate(@Nullable Player player) throws Exception {
            // With no player there is nothing to apply the function to, so it is never called and
            // an empty string is returned.
            if (player == null) return "";
            final String result = function.apply(player);
            return result != null ? result : "";
        }
    }

    record ComponentValue(@NotNull Component component) implements PlaceholderValue {

        @Override
        @NotNull
        public String evaluate(@Nullable Player player) {
            // The player is ignored, and formatting is written as section-sign codes, so red text
            // "Hi" becomes "§cHi".
            return LegacyComponentSerializer
                    .legacySection()
                    .serialize(component);
        }
    }

    @NotNull
    static PlaceholderValue ofComponent(@NotNull Component component) {
        return new ComponentValue(component);
    }

    @NotNull
    static PlaceholderValue ofStatic(@NotNull String value) {
        return new StaticValue(value);
    }

    @NotNull
    static PlaceholderValue ofDynamic(@NotNull Supplier<String> supplier) {
        return new DynamicValue(supplier);
    }

    @NotNull
    static PlaceholderValue ofPlayer(@NotNull Function<Player, String> function) {
        return new PlayerValue(function);
    }
}
