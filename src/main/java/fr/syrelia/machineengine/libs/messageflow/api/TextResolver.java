package fr.syrelia.machineengine.libs.messageflow.api;

import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generic API for resolving text content that contains dynamic or conditional elements.
 * Implementations can process custom tags, placeholders, or any other dynamic content pattern.
 * <br><br>
 * Implementations are responsible for:
 * - Detecting dynamic tags/patterns in the content
 * - Replacing them with appropriate values
 */
public interface TextResolver {

    /**
     * Checks if this resolver can process the given content.
     *
     * @param content The content to check.
     * @param player  The player context (can be null).
     * @param context The placeholders available for resolution.
     * @return true if this resolver should process the content, false otherwise.
     */
    boolean canResolve(@NotNull String content, @Nullable Player player, @NotNull Placeholder context);

    /**
     * Checks if the content requires player-specific resolution.
     * The default implementation always returns true.
     *
     * @param content The content to check.
     * @param context The placeholders available for resolution.
     * @return true if player-specific resolution is needed.
     */
    default boolean isPlayerDependent(@NotNull String content, @NotNull Placeholder context) {
        // Overrides may return false only when resolve gives the same text for every player,
        // including a null one; otherwise per-player output could be reused for the wrong player.
        return true;
    }

    /**
     * Resolves the content using the provided player and context.
     *
     * @param content The content to be resolved.
     * @param player  The player context for resolution (can be null).
     * @param context The placeholders available for resolution.
     * @return The resolved content.
     */
    @NotNull
    String resolve(@NotNull String content, @Nullable Player player, @NotNull Placeholder context);
}
