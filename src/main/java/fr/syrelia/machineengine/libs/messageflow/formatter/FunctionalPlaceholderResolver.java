package fr.syrelia.machineengine.libs.messageflow.formatter;

import fr.syrelia.machineengine.libs.messageflow.api.PlaceholderValue;
import fr.syrelia.machineengine.libs.messageflow.api.TextResolver;
import fr.syrelia.machineengine.libs.messageflow.util.PlaceholderScanner;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces the {@code %key%} placeholders whose values are functions (of nothing or
 * of the player) with their result for the player in context. Keys it does not
 * know, and values whose function throws, stay as written.
 */
public class FunctionalPlaceholderResolver implements TextResolver {

    @Override
    public boolean canResolve(@NotNull String content, @Nullable Player player, @NotNull Placeholder context) {
        return PlaceholderScanner.anyKey(content, key -> isFunctional(context.get(key)));
    }

    /**
     * Only values of the player make the text depend on the player.
     */
    @Override
    public boolean isPlayerDependent(@NotNull String content, @NotNull Placeholder context) {
        return PlaceholderScanner.anyKey(content, key -> context.get(key) instanceof PlaceholderValue.PlayerValue);
    }

    @Override
    @NotNull
    public String resolve(@NotNull String content, @Nullable Player player, @NotNull Placeholder context) {
        return PlaceholderScanner.replace(content, (key, start) -> {
            PlaceholderValue value = context.get(key);
            if (!isFunctional(value)) {
                return null;
            }
            try {
                return value.evaluate(player);
            } catch (Exception e) {
                return null;
            }
        });
    }

    private static boolean isFunctional(@Nullable PlaceholderValue value) {
        return value instanceof PlaceholderValue.DynamicValue || value instanceof PlaceholderValue.PlayerValue;
    }
}
