package fr.syrelia.machineengine.paper.message;

import fr.syrelia.machineengine.api.config.ConfigValues;
import fr.syrelia.machineengine.api.config.EngineConfig;
import fr.syrelia.machineengine.libs.messageflow.configuration.ConfigurationManager;
import fr.syrelia.machineengine.libs.messageflow.configuration.lang.NormalLanguageConfiguration;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.impl.MessageManager;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;
import fr.syrelia.machineengine.libs.messageflow.model.SimpleMessage;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Message definitions and their sending. Texts live in the data folder's
 * {@code lang/<language>.yml}. Players get their locale's file, everyone else
 * {@code messages.default-language}.
 */
public final class EngineMessages {

	private static final String FOLDER = "lang";

	/** The English fallback, and the default language. */
	private static final String DEFAULT_LANGUAGE = "en_us";

	/** Languages shipped with the plugin. */
	private static final String[] BUNDLED = { DEFAULT_LANGUAGE, "fr_fr" };

	/** Null before {@link #create} and after {@link #close}. */
	private static volatile @Nullable MessageManager<Plugin, String> manager;

	/** The language configuration the manager reads; null like the manager. */
	private static @Nullable NormalLanguageConfiguration languages;

	private EngineMessages() {}

	/**
	 * Builds the manager, before the config exists: the prefix is set and the
	 * default language chosen once {@code config.yml} has been read.
	 */
	public static synchronized void create(@NotNull Plugin plugin) {
		// Library-wide static settings, set again on every create.
		ConfigurationManager.Setting.BYPASS_EXTERNAL_CONFIG.setValue(true);
		Logger.LogType.INFO.setShowTypeName(false);
		NormalLanguageConfiguration languages = new NormalLanguageConfiguration(DEFAULT_LANGUAGE);
		MessageManager<Plugin, String> created = new MessageManager<>(plugin, languages, EngineMessage.class);
		created.setPerPlayerLanguages(true);
		// The manager is published last, through the volatile field, so send and component never
		// see one that is not yet set up.
		EngineMessages.languages = languages;
		manager = created;
	}

	/**
	 * Registers the language files and applies the prefix and default language of
	 * {@code config.yml}.
	 */
	public static synchronized void load(@NotNull Plugin plugin, @NotNull ConfigValues config) {
		// Throws NullPointerException before create has run, or after close.
		MessageManager<Plugin, String> current = Objects.requireNonNull(manager, "EngineMessages.create comes first");
		NormalLanguageConfiguration languages = Objects.requireNonNull(EngineMessages.languages);
		for (String language : BUNDLED) {
			languages.addLanguage(language, FOLDER + "/" + language + ".yml");
		}
		// listFiles returns null when the folder is missing; then only the bundled languages are
		// registered.
		File[] files = new File(plugin.getDataFolder(), FOLDER).listFiles(
				(dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
		if (files != null) {
			for (File file : files) {
				// Drops the last four characters, ".yml" in any case: "de_de.yml" registers the
				// language "de_de".
				String language = file.getName().substring(0, file.getName().length() - 4);
				languages.addLanguage(language, FOLDER + "/" + file.getName());
			}
		}
		// The manager was built before the config existed: the prefix is unknown until now.
		current.formatter().setPrefix(config.get(EngineConfig.MESSAGES_PREFIX));
		// Runs after the prefix and every language file are registered, so the reload sees both.
		current.reload();
		String language = languages.getNormalizedLanguage(config.get(EngineConfig.MESSAGES_DEFAULT_LANGUAGE));
		// An unknown default language falls back to en_us with a warning rather than failing the
		// load.
		if (languages.getRelativePath(language) == null) {
			Logger.warn("[messages]", "messages.default-language: no " + FOLDER + "/%language%.yml; using en_us",
					Placeholder.of("language", language));
			language = DEFAULT_LANGUAGE;
		}
		// Switches only when the wanted language is not already active.
		if (!language.equals(languages.getActiveLanguage())) {
			current.setActiveLanguage(language);
		}
		current.registerTranslator("machineengine.");
	}

	/**
	 * Closes the manager; messages sent afterwards use the English defaults.
	 */
	public static synchronized void close() {
		MessageManager<Plugin, String> current = manager;
		// The fields are cleared before closing, so a concurrent send falls back to the English
		// default instead of using a manager that is shutting down.
		manager = null;
		languages = null;
		if (current != null) {
			current.close();
		}
	}

	/**
	 * Sends a message without placeholders.
	 */
	public static void send(@NotNull CommandSender to, @NotNull EngineMessage message) {
		send(to, message, Placeholder.empty());
	}

	/**
	 * Sends a message with its placeholders. Without a manager it goes out as the
	 * plain English default text.
	 */
	public static void send(@NotNull CommandSender to, @NotNull EngineMessage message,
							@NotNull Placeholder placeholders) {
		// Read once into a local, because close may null the field between the check and the call.
		MessageManager<Plugin, String> current = manager;
		if (current != null) {
			current.formatter().sendMessage(message, to, true, placeholders);
		} else {
			to.sendMessage(fallback(message, placeholders));
		}
	}

	/**
	 * The component {@link #send} would show, for call sites that build on it.
	 */
	public static @NotNull Component component(@NotNull EngineMessage message, @Nullable Player viewer,
											   @NotNull Placeholder placeholders) {
		MessageManager<Plugin, String> current = manager;
		return current != null
				? current.adventure().formatMessage(message, viewer, placeholders)
				: fallback(message, placeholders);
	}

	private static @NotNull Component fallback(@NotNull EngineMessage message, @NotNull Placeholder placeholders) {
		// Relies on every default holding one SimpleMessage with at least one line, which the
		// EngineMessage constructor guarantees. Tags are stripped before placeholders are filled,
		// so "<gray>Debug view off." prints as "Debug view off.", and no prefix is added.
		String text = ((SimpleMessage) message.defaults().getFirst()).messages().getFirst();
		return Component.text(placeholders.parse(MiniMessage.miniMessage().stripTags(text)));
	}
}
