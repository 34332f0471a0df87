/*
 * Keeps an ordered list of text resolvers and passes text through every one that accepts it, in
 * registration order, each receiving the previous one's output. initialize registers the
 * functional placeholder resolver first and adds a PlaceholderAPI resolver only when that plugin
 * is loaded, so the functional resolver always runs before PlaceholderAPI on the same text.
 */
package fr.syrelia.machineengine.libs.messageflow;

import com.google.common.base.Preconditions;

import fr.syrelia.machineengine.libs.messageflow.api.ITextResolverRegistry;
import fr.syrelia.machineengine.libs.messageflow.api.TextResolver;
import fr.syrelia.machineengine.libs.messageflow.configuration.ConfigurationManager;
import fr.syrelia.machineengine.libs.messageflow.formatter.FunctionalPlaceholderResolver;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.hooks.placeholderapi.PlaceholderAPIResolver;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextResolverRegistry implements ITextResolverRegistry {
   /**
    * Copy-on-write lets resolve iterate over a snapshot without locking while register adds
    * entries, so a resolver registered mid-loop is only seen on the next call.
    */
   private final CopyOnWriteArrayList<TextResolver> resolvers = new CopyOnWriteArrayList<>();

   @Override
   public void initialize() {
      this.register(new FunctionalPlaceholderResolver());
      // The PlaceholderAPI resolver is only created when the plugin is present, and the load
      // message is logged only if the setting is enabled.
      if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
         this.register(new PlaceholderAPIResolver());
         if ((boolean) ConfigurationManager.Setting.HOOK_PLACEHOLDER_API_LOG_ON_LOAD.getValue()) {
            Logger.info((String) ConfigurationManager.Setting.HOOK_LOAD_MESSAGE.getValue(),
                  Placeholder.of("hook", "PlaceholderAPI"));
         }
      }
   }

   @Override
   public void register(@NotNull final TextResolver resolver) {
      Preconditions.checkNotNull(resolver, "resolver cannot be null");
      // Duplicates by equals are ignored, so registering the same resolver twice keeps one entry
      // at its first position.
      this.resolvers.addIfAbsent(resolver);
   }

   @Override
   @NotNull
   public String resolve(@NotNull String text, @Nullable final Player player, @NotNull final Placeholder placeholders) {
      for (final TextResolver resolver : this.resolvers) {
         if (resolver.canResolve(text, player, placeholders)) {
            // Reassigning text chains resolvers: with A then B registered, B's canResolve and
            // resolve see A's output, not the input.
            text = resolver.resolve(text, player, placeholders);
         }
      }

      return text;
   }

   @Override
   public boolean canResolve(@NotNull final String text, @Nullable final Player player,
         @NotNull final Placeholder placeholders) {
      // Returns true as soon as any resolver accepts; with no resolvers it returns false.
      for (final TextResolver resolver : this.resolvers) {
         if (resolver.canResolve(text, player, placeholders)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public boolean isPlayerDependent(@NotNull final String text, @NotNull final Placeholder placeholders) {
      for (final TextResolver resolver : this.resolvers) {
         if (resolver.isPlayerDependent(text, placeholders)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public boolean hasResolvers() {
      return !this.resolvers.isEmpty();
   }
}
