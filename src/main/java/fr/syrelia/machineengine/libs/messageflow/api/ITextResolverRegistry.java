/*
 * Contract for a registry that collects text resolvers and applies them to text for an optional
 * player.
 */
package fr.syrelia.machineengine.libs.messageflow.api;

import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ITextResolverRegistry {
   void initialize();

   void register(@NotNull TextResolver resolver);

   @NotNull
   String resolve(@NotNull String text, @Nullable Player player, @NotNull Placeholder placeholders);

   /**
    * Default answers only whether any resolver is registered and ignores the text, player and
    * placeholders; implementations may check each resolver instead.
    */
   default boolean canResolve(@NotNull final String text, @Nullable final Player player,
                              @NotNull final Placeholder placeholders) {
      return this.hasResolvers();
   }

   default boolean isPlayerDependent(@NotNull final String text, @NotNull final Placeholder placeholders) {
      return this.hasResolvers();
   }

   boolean hasResolvers();
}
