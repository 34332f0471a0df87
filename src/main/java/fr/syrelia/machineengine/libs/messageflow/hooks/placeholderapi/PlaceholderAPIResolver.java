package fr.syrelia.machineengine.libs.messageflow.hooks.placeholderapi;

import fr.syrelia.machineengine.libs.messageflow.api.TextResolver;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.util.PlaceholderScanner;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves PlaceholderAPI placeholders ({@code %identifier_...%}) on any text.
 *
 * <p>A key counts as a PlaceholderAPI expansion only when its identifier (the part
 * before the first {@code _}) is actually registered: a {@code %} in real content
 * ("100% off", {@code %title%}) never costs a PlaceholderAPI roundtrip.
 */
public class PlaceholderAPIResolver implements TextResolver {

    @Override
    public boolean canResolve(@NotNull String text, @Nullable Player player, @NotNull Placeholder placeholders) {
        // Only keys whose identifier is registered count, so text without an expansion skips
        // PlaceholderAPI entirely.
        return PlaceholderScanner.anyKey(text, PlaceholderAPIResolver::isExpansion);
    }

    @Override
    public boolean isPlayerDependent(@NotNull String text, @NotNull Placeholder placeholders) {
        // canResolve never reads the player, so passing null is fine. Any expansion present marks
        // the text as player-dependent.
        return canResolve(text, null, placeholders);
    }

    @Override
    public @NotNull String resolve(@NotNull String text, @Nullable Player player, @NotNull Placeholder placeholders) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    private static boolean isExpansion(@NotNull String key) {
        // The identifier is everything before the first '_', or the whole key when there is none.
        // Empty or space-containing identifiers are rejected before PlaceholderAPI is asked.
        int separator = key.indexOf('_');
        String identifier = separator < 0 ? key : key.substring(0, separator);
        return !identifier.isEmpty() && identifier.indexOf(' ') < 0 && PlaceholderAPI.isRegistered(identifier);
    }
}
