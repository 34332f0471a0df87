/*
 * Contract for picking a language from a sender, a locale or the default, and for listing the type
 * adapters a message uses in a given language.
 */
package fr.syrelia.machineengine.libs.messageflow.api;

import fr.syrelia.machineengine.libs.messageflow.model.Message;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MessageLocalizer {
   /**
    * The sender may be null, but a language string is still required.
    */
   @NotNull
   String language(@Nullable final CommandSender sender);

   @NotNull
   String language(@NotNull final Locale locale);

   @NotNull
   String defaultLanguage();

   @NotNull
   List<? extends MessageTypeAdapter> adapters(@NotNull final Message message, @NotNull final String language);
}
