package fr.syrelia.machineengine.paper.message;

import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;
import fr.syrelia.machineengine.libs.messageflow.model.Message;
import fr.syrelia.machineengine.libs.messageflow.model.MessageType;
import fr.syrelia.machineengine.libs.messageflow.model.SimpleMessage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Every message of the engine, with its key and English default text. Players
 * receive the text of their locale, everyone else {@code messages.default-language}.
 */
public enum EngineMessage implements Message {

	/**
	 * Placeholders: %0% (the type), as Messages passes its arguments.
	 */
	MISSING_ADDON("machineengine.machine.missing_addon",
			"<red>This machine belongs to an addon that is not installed (%0%)."),

	/**
	 * Placeholders: %0% (the type).
	 */
	PLACEHOLDER_BREAK_DENIED("machineengine.machine.placeholder_break_denied",
			"<red>This machine (%0%) belongs to an addon that is not installed. Breaking it would destroy its data."),

	/**
	 * Placeholders: %0% (the count), %1% (the limit).
	 */
	CHUNK_LIMIT("machineengine.machine.chunk_limit",
			"<red>This chunk already holds %0% machines (limit %1%)."),

	/** One chat line describing the debug view, mirroring the world dots. */
	DEBUG_ON("machineengine.debug.on",
			"<gold>Debug view on: dots show machine states (green active, yellow scheduled, aqua waiting, orange blocked, blue sleeping, gray disabled, magenta placeholder, red error), ports (blue in, orange out, purple both) and networks; look at a machine for details."),

	DEBUG_OFF("machineengine.debug.off", "<gray>Debug view off."),

	/** Placeholders: {@code %0%} (the amount), {@code %1%} (the resource). */
	ITEM_FILLED("machineengine.item.filled", MessageType.ACTION_BAR,
			"<green>Filled %0% of %1%"),

	/** Placeholders: {@code %count%}, {@code %upgrade%}. */
	UPGRADE_INSTALLED("machineengine.upgrade.installed", MessageType.ACTION_BAR,
			"<green>Installed %count% × %upgrade%"),

	UPGRADE_NOT_UPGRADE("machineengine.upgrade.not_upgrade", "<red>That is not an upgrade"),

	/** The refusal reason, passed as {@code %0%}. */
	UPGRADE_REFUSED("machineengine.upgrade.refused", "<red>%0%"),

	/**
	 * Placeholder: %0%.
	 */
	UPGRADE_NO_ITEM("machineengine.upgrade.no_item", "<red>No item installs %0%; it stays in the machine"),

	/**
	 * No colour tag, so the text shows in the default style. Placeholder: %0%.
	 */
	MACHINE_NO_ACTION("machineengine.machine.no_action", "This machine has no action %0%"),

	MACHINE_ACTION_FAILED("machineengine.machine.action_failed",
			"That did not work (see the server log)"),

	/**
	 * Shown on the action bar; no placeholders.
	 */
	WRENCH_BUSY("machineengine.wrench.busy", MessageType.ACTION_BAR,
			"<red>The machine is busy; try again"),

	/** The reader looked at something that is not a machine. */
	READER_NOT_MACHINE("machineengine.reader.not_machine", "<gray>Not a machine"),

	/** The machine line of the reader. */
	READER_MACHINE("machineengine.reader.machine", "<gold>%machine%:"),

	/** One line per storage of the machine. */
	READER_STORAGE("machineengine.reader.storage",
			"<gray>  %storage%: %amount% / %capacity% (%held%)"),

	/**
	 * No placeholders and no colour tag.
	 */
	PLAYER_DATA_NOT_LOADED("machineengine.player.data_not_loaded",
			"Your data could not be loaded. Please try again in a moment."),

	SETTINGS_PLAYERS_ONLY("machineengine.settings.players_only", "<red>Only players have settings."),

	/**
	 * The backslash (a single one in the running string) escapes the MiniMessage tag, so players
	 * see "<setting>" and "<value>" as plain text.
	 */
	SETTINGS_HEADER("machineengine.settings.header",
			"<gold>Your settings (/machinesettings \\<setting> \\<value>):"),

	SETTINGS_NONE("machineengine.settings.none", "<gray>There are no settings to change."),

	/**
	 * Placeholders: %0% (the setting), %1% (the value), %2% (the key), %3% (the description).
	 */
	SETTINGS_ENTRY("machineengine.settings.entry",
			"<gray>%0%: <white>%1%</white> <dark_gray>(%2%)</dark_gray> %3%"),

	/** The current value when no new one was given. Placeholders: %0% (the setting), %1% (the value). */
	SETTINGS_VALUE("machineengine.settings.value", "<gray>%0%: <white>%1%"),

	/**
	 * Placeholders: %0% (the setting), %1% (the value).
	 */
	SETTINGS_CHANGED("machineengine.settings.changed", "<green>%0% is now %1%."),

	/**
	 * Placeholders: %0% (the value), %1% (what is expected).
	 */
	SETTINGS_INVALID("machineengine.settings.invalid",
			"<red>'%0%' is not %1%."),

	/**
	 * Placeholders: %0% (the setting).
	 */
	SETTINGS_LOCKED("machineengine.settings.locked", "<red>%0% is set by the server."),

	/**
	 * Placeholders: %0% (the name).
	 */
	SETTINGS_UNKNOWN("machineengine.settings.unknown",
			"<red>There is no setting %0%. See /machinesettings."),

	/** Placeholders: {@code %usage%}. */
	ADMIN_USAGE("machineengine.admin.usage", "<red>%usage%"),

	/** Placeholders: {@code %label%}, {@code %value%}. */
	ADMIN_LINE("machineengine.admin.line", "<gray>%label%: <white>%value%"),

	ADMIN_NOT_RUNNING("machineengine.admin.not_running", "<red>MachineEngine is not running."),

	/**
	 * Placeholders: %position%.
	 */
	ADMIN_NO_MACHINE("machineengine.admin.no_machine",
			"<red>No machine is loaded at %position%."),

	/**
	 * Placeholders: %position%.
	 */
	ADMIN_PLACEHOLDER_MACHINE("machineengine.admin.placeholder_machine",
			"<red>No machine is loaded at %position% (a placeholder: its addon is missing)."),

	/** Placeholders: {@code %phase%}. */
	ADMIN_STATUS("machineengine.admin.status", "<gold>MachineEngine %phase%"),

	/**
	 * Placeholders: %addons%.
	 */
	ADMIN_STATUS_ENABLED("machineengine.admin.status_enabled",
			"<gray>Enabled addons: <white>%addons%"),

	/**
	 * Placeholders: %addons%.
	 */
	ADMIN_STATUS_DISABLED("machineengine.admin.status_disabled",
			"<gray>Disabled addons: <white>%addons%"),

	/**
	 * Placeholders: %count%, %active%, %sleeping%, %placeholders%.
	 */
	ADMIN_STATUS_MACHINES("machineengine.admin.status_machines",
			"<gray>Loaded machines: <white>%count% (%active% active, %sleeping% sleeping, %placeholders% placeholders)"),

	/**
	 * Placeholders: %errors%, %warnings%.
	 */
	ADMIN_STATUS_PROBLEMS("machineengine.admin.status_problems",
			"<gray>Startup problems: <white>%errors% errors, %warnings% warnings"),

	ADMIN_DEBUG_PLAYERS_ONLY("machineengine.admin.debug_players_only",
			"<red>Only players can see the debug view."),

	ADMIN_PLACEHOLDERS_NONE("machineengine.admin.placeholders_none",
			"<gold>No loaded machine keeps data of missing content."),

	/** The list itself follows as {@link #ADMIN_PLACEHOLDERS_MISSING_TYPE} /
	 * {@link #ADMIN_PLACEHOLDERS_MISSING_DATA} lines. Placeholders: {@code %count%}. */
	ADMIN_PLACEHOLDERS_FOUND("machineengine.admin.placeholders_found",
			"<gold>%count% loaded machine(s) keep data of missing content:"),

	/** Placeholders: {@code %position%}, {@code %type%}. */
	ADMIN_PLACEHOLDERS_MISSING_TYPE("machineengine.admin.placeholders_missing_type",
			"<gray>  %position%: <white>placeholder (%type% is not registered)"),

	/** Placeholders: {@code %position%}, {@code %type%}, {@code %slots%}, {@code %data%}. */
	ADMIN_PLACEHOLDERS_MISSING_DATA("machineengine.admin.placeholders_missing_data",
			"<gray>  %position%: <white>%type%: locked slots %slots%, unknown data %data%"),

	/**
	 * Escaped like SETTINGS_HEADER, so "<x y z>" prints as text instead of being read as a tag.
	 */
	ADMIN_PLACEHOLDERS_HINT("machineengine.admin.placeholders_hint",
			"<gray>Delete with /machineengine placeholders purge \\<x y z> [world] (irreversible)."),

	/** Placeholders: {@code %position%}. */
	ADMIN_PURGE_CONFIRM("machineengine.admin.purge_confirm",
			"<yellow>This deletes the missing content's data at %position% for good"
			+ " (a placeholder machine is removed with its block)."
			+ " Run the command again within 10 seconds to confirm."),

	/**
	 * Placeholders: %position%.
	 */
	ADMIN_PURGE_NOTHING("machineengine.admin.purge_nothing",
			"<gray>Nothing to purge at %position%."),

	/** Placeholders: {@code %result%}. */
	ADMIN_PURGE_DONE("machineengine.admin.purge_done", "<green>Purged: %result%."),

	/**
	 * Placeholders: %position%.
	 */
	ADMIN_NO_TRANSPORT("machineengine.admin.no_transport",
			"<red>No loaded transport at %position%."),

	/** Placeholders: {@code %type%}, {@code %transports%}, {@code %rate%}, {@code %moved%}. */
	ADMIN_NETWORK_ACTIVE("machineengine.admin.network_active",
			"<gold>Network %type%: %transports% transports, rate %rate%/tick, active, moved %moved% last tick"),

	/**
	 * Same placeholders as ADMIN_NETWORK_ACTIVE; only the state word differs.
	 */
	ADMIN_NETWORK_SLEEPING("machineengine.admin.network_sleeping",
			"<gold>Network %type%: %transports% transports, rate %rate%/tick, sleeping, moved %moved% last tick"),

	/** Placeholders: {@code %endpoint%}. */
	ADMIN_NETWORK_ENDPOINT("machineengine.admin.network_endpoint",
			"<gray>  endpoint: <white>%endpoint%"),

	/**
	 * Placeholders: %line%, shown in white with nothing added.
	 */
	ADMIN_INSPECT_LINE("machineengine.admin.inspect_line", "<white>%line%"),

	/**
	 * Placeholders: %registry%.
	 */
	ADMIN_NO_REGISTRY("machineengine.admin.no_registry", "<red>No registry %registry%."),

	/** Placeholders: {@code %registry%}, {@code %count%}. */
	ADMIN_REGISTRY("machineengine.admin.registry",
			"<gold>Registry %registry% (%count% entries)"),

	/** Placeholders: {@code %from%}, {@code %to%}, {@code %owner%}. */
	ADMIN_REGISTRY_ALIAS("machineengine.admin.registry_alias",
			"<gray>%from% → %to%: <white>alias by %owner%"),

	/** Placeholders: {@code %error%}. */
	ADMIN_CONFIG_ERROR("machineengine.admin.config_error",
			"<red>config.yml could not be read; the previous settings stay live: %error%"),

	ADMIN_CONFIG_RELOADED("machineengine.admin.config_reloaded", "<green>Reloaded config.yml."),

	/** Placeholders: {@code %keys%}. */
	ADMIN_CONFIG_CHANGED("machineengine.admin.config_changed", "<gray>Changed: <white>%keys%"),

	/**
	 * Placeholders: %keys%.
	 */
	ADMIN_CONFIG_ADDED("machineengine.admin.config_added",
			"<gray>Added with defaults: <white>%keys%"),

	/**
	 * Placeholders: %keys%.
	 */
	ADMIN_CONFIG_RESTART("machineengine.admin.config_restart",
			"<yellow>Restart to apply: %keys%"),

	/**
	 * Placeholders: %keys%.
	 */
	ADMIN_CONFIG_INVALID("machineengine.admin.config_invalid",
			"<yellow>Invalid, using the default (see the console): %keys%"),

	/** Placeholders: {@code %type%}. */
	ADMIN_RELOAD_REJECTED("machineengine.admin.reload_rejected",
			"<red>Reload of %type% rejected; the previous content stays live."),

	/**
	 * Placeholders: %type%.
	 */
	ADMIN_RELOADED("machineengine.admin.reloaded", "<green>Reloaded %type%."),

	/** Placeholders: {@code %count%}. */
	ADMIN_FLUIDS_RELOADED("machineengine.admin.fluids_reloaded",
			"<green>Reloaded fluids.yml: %count% fluid(s) overridden."
			+ " Physics, mixing and effects apply now; looks after the resource pack is rebuilt; fog after players rejoin."),

	/** Placeholders: {@code %message%}. */
	ADMIN_FLUIDS_PACK("machineengine.admin.fluids_pack",
			"<gray>%message% Send it to players with /ce reload pack."),

	ADMIN_FLUIDS_OFF("machineengine.admin.fluids_off",
			"<gray>World fluids are off (world-fluids.enabled in config.yml)."),

	/** Placeholders: {@code %fluids%}, {@code %looks%}, {@code %missing%}, {@code %uniform%},
	 * {@code %base%}, {@code %entries%}, {@code %updates%}, {@code %tracked%}. */
	ADMIN_FLUID_STATUS("machineengine.admin.fluid_status",
			"<gray>World fluids: %fluids% placeable, %looks% looks (%missing% without a key),"
			+ " uniform water %uniform%, client biomes %base% + %entries%;"
			+ " %updates% biome updates sent; %tracked% fluid blocks loaded here."),

	/** Placeholders: {@code %x%} {@code %y%} {@code %z%}, {@code %fluid%}, {@code %cell%},
	 * {@code %area%}. */
	ADMIN_FLUID_BLOCK("machineengine.admin.fluid_block",
			"<gray>%x% %y% %z%: <white>%fluid%</white>;"
			+ " its color area %cell% shows %area%."),

	/** Placeholders: {@code %same%}, {@code %plain%}, {@code %other%} (of 8). */
	ADMIN_FLUID_NEIGHBOURS("machineengine.admin.fluid_neighbours",
			"<gray>The 8 blocks around (Sodium blends them into the corners):"
			+ " %same% show the same, %plain% plain water, %other% something else."),

	/** Placeholders: {@code %reason%}. */
	ADMIN_FLUID_BLOCK_REFUSED("machineengine.admin.fluid_block_refused",
			"<gray>Plain water there: %reason%"),

	/** Placeholders: {@code %fluid%}, {@code %fluids%}. */
	ADMIN_FLUID_UNKNOWN("machineengine.admin.fluid_unknown",
			"<red>No placeable fluid %fluid%. Placeable: %fluids%"),

	/** Placeholders: {@code %count%}, {@code %fluid%}. */
	ADMIN_FLUID_FILLED("machineengine.admin.fluid_filled",
			"<green>%count% water blocks are now %fluid%."),

	ADMIN_FLUID_NOT_WATER("machineengine.admin.fluid_not_water",
			"<red>Look at water (16 blocks or closer)."),

	/** Placeholders: {@code %world%}. */
	ADMIN_FLUID_CLEARED("machineengine.admin.fluid_cleared",
			"<green>The placeable fluids of %world% are turning back into plain water."),

	/** Placeholders: {@code %fluid%}. */
	ADMIN_FLUID_SHOW_ON("machineengine.admin.fluid_show_on",
			"<gray>Placement grid for %fluid% at your feet: green can go, red blocked, aqua already there."
			+ " /machineengine fluid show to stop."),

	ADMIN_FLUID_SHOW_OFF("machineengine.admin.fluid_show_off", "<gray>Placement grid off."),

	ADMIN_FLUID_PLAYERS_ONLY("machineengine.admin.fluid_players_only",
			"<red>Only players can do that."),

	ADMIN_FLUID_NOT_RUNNING("machineengine.admin.fluid_not_running",
			"<red>World fluids are not running on this server (see the startup log)."),

	/** The live grid, shown on the action bar. Placeholders:
	 * {@code %fluid%}, {@code %allowed%}, {@code %refused%}. */
	FLUID_SHOW_BAR("machineengine.fluid.show_bar", MessageType.ACTION_BAR,
			"<gray>%fluid%: %allowed% can go, %refused% blocked"),

	/** The name of a placeable fluid's bucket. Placeholders: {@code %fluid%}. */
	FLUID_BUCKET_NAME("machineengine.fluid.bucket_name", "<white>%fluid% bucket"),

	/** Placeholders: {@code %fluid%}. */
	FLUID_NOT_PLACEABLE("machineengine.fluid.not_placeable",
			"<red>%fluid% can't be placed in the world"),

	FLUID_NOT_HERE("machineengine.fluid.not_here", "<red>A fluid only goes into air or water"),

	/** Too many different fluid looks; the server log says more. */
	FLUID_NO_KEY("machineengine.fluid.no_key",
			"<red>%fluid% can't be placed: too many different fluid looks (see the server log)"),

	/** Placeholders: {@code %other%}, {@code %blocks%}. */
	FLUID_TOO_CLOSE("machineengine.fluid.too_close",
			"<red>%other% is too close: different fluids keep about %blocks% blocks apart"),

	/**
	 * Placeholders: %other%.
	 */
	FLUID_AREA_OF_FLUID("machineengine.fluid.area_of_fluid",
			"<red>Plain water can't go this close to %other%"),

	FLUID_AREA_OF_OTHER("machineengine.fluid.area_of_other",
			"<red>Another fluid is too close"),

	FLUID_AREA_OF_WATER("machineengine.fluid.area_of_water",
			"<red>Plain water is too close: a fluid keeps a small gap from water"),

	ADMIN_NO_PROBLEMS("machineengine.admin.no_problems", "<green>No problems found."),

	/** Placeholders: {@code %problem%}. */
	ADMIN_PROBLEM_ERROR("machineengine.admin.problem_error", "<red>%problem%"),

	/**
	 * Placeholders: %problem%.
	 */
	ADMIN_PROBLEM_WARNING("machineengine.admin.problem_warning", "<yellow>%problem%"),

	/** Placeholders: {@code %result%}. */
	ADMIN_CHECK("machineengine.admin.check", "<yellow>%result%"),

	/** Placeholders: {@code %type%}, {@code %position%}, {@code %state%}. */
	ADMIN_STORAGE_WOKE("machineengine.admin.storage_woke",
			"<green>Woke up %type% at %position%; it was %state%."),

	/** Placeholders: {@code %resource%}. */
	ADMIN_STORAGE_NO_RESOURCE("machineengine.admin.storage_no_resource",
			"<red>No resource or item %resource%."),

	/** Placeholders: {@code %inserted%}, {@code %amount%}, {@code %resource%}, {@code %storage%}. */
	ADMIN_STORAGE_PUT("machineengine.admin.storage_put",
			"<green>Put %inserted% of %amount% %resource% into %storage%."),

	/**
	 * Same placeholders as ADMIN_STORAGE_PUT. %resource% appears twice and takes the same value
	 * both times.
	 */
	ADMIN_STORAGE_PUT_PARTIAL("machineengine.admin.storage_put_partial",
			"<yellow>Put %inserted% of %amount% %resource% into %storage%"
			+ " (it is full, or does not take %resource%)."),

	/** Placeholders: {@code %removed%}, {@code %storage%}. */
	ADMIN_STORAGE_REMOVED("machineengine.admin.storage_removed",
			"<green>Removed %removed% from %storage%."),

	/** Placeholders: {@code %type%}, {@code %storage%}, {@code %storages%}. */
	ADMIN_STORAGE_UNKNOWN("machineengine.admin.storage_unknown",
			"<red>%type% has no storage '%storage%'. Storages: %storages%"),

	/** Placeholders: {@code %key%}, {@code %keys%}. */
	ADMIN_PLAYERS_NO_KEY("machineengine.admin.players_no_key",
			"<red>No player data key %key%. Keys: %keys%"),

	/** Placeholders: {@code %player%}. */
	ADMIN_PLAYERS_NEVER_PLAYED("machineengine.admin.players_never_played",
			"<red>%player% has never played here."),

	/** Placeholders: {@code %player%}, {@code %error%}. */
	ADMIN_PLAYERS_LOAD_FAILED("machineengine.admin.players_load_failed",
			"<red>Could not load the data of %player%: %error%"),

	/** Placeholders: {@code %player%}. */
	ADMIN_PLAYERS_OFFLINE_UNREADABLE("machineengine.admin.players_offline_unreadable",
			"<red>%player% is offline, and the player data storage cannot read offline players"
			+ " (players.storage: machineengine:files can)."),

	/** Placeholders: {@code %error%}. */
	ADMIN_PLAYERS_SAVE_FAILED("machineengine.admin.players_save_failed",
			"<red>Could not save: %error%"),

	/** Placeholders: {@code %player%}. */
	ADMIN_PLAYERS_OFFLINE_NAME("machineengine.admin.players_offline_name",
			"%player% (offline)"),

	/** Placeholders: {@code %player%}, {@code %key%}, {@code %value%}. */
	ADMIN_PLAYERS_GET("machineengine.admin.players_get",
			"<gray>%player% %key%: <white>%value%"),

	/** Placeholders: {@code %problem%}. */
	ADMIN_PLAYERS_SET_PROBLEM("machineengine.admin.players_set_problem",
			"<red>%problem%."),

	/** Placeholders: {@code %key%}, {@code %player%}, {@code %value%}. */
	ADMIN_PLAYERS_SET("machineengine.admin.players_set",
			"<green>Set %key% of %player% to %value%."),

	/** Placeholders: {@code %key%}, {@code %player%}. */
	ADMIN_PLAYERS_RESET("machineengine.admin.players_reset",
			"<green>Reset %key% of %player%."),

	/** Placeholders: {@code %player%}, {@code %storage%}. The rows follow as
	 * {@link #ADMIN_PLAYERS_ENTRY_SETTING} / {@link #ADMIN_PLAYERS_ENTRY_LOCKED} /
	 * {@link #ADMIN_PLAYERS_ENTRY_SAVED} lines. */
	ADMIN_PLAYERS_LIST("machineengine.admin.players_list",
			"<gold>Player data of %player% (storage %storage%)"),

	/** Placeholders: {@code %key%}, {@code %value%}. */
	ADMIN_PLAYERS_ENTRY_SETTING("machineengine.admin.players_entry_setting",
			"<gray>  %key%: <white>%value% (setting)"),

	/**
	 * Placeholders: %key%, %value%.
	 */
	ADMIN_PLAYERS_ENTRY_LOCKED("machineengine.admin.players_entry_locked",
			"<gray>  %key%: <white>%value% (setting, locked)"),

	/**
	 * Placeholders: %key%, %value%.
	 */
	ADMIN_PLAYERS_ENTRY_SAVED("machineengine.admin.players_entry_saved",
			"<gray>  %key%: <white>%value% (saved)"),

	/** The key is already set in this session but not written anywhere yet. */
	ADMIN_PLAYERS_ENTRY_SESSION("machineengine.admin.players_entry_session",
			"<gray>  %key%: <white>%value% (session)"),

	/** Saved but not registered now (its addon may be missing); kept. */
	ADMIN_PLAYERS_ENTRY_UNKNOWN("machineengine.admin.players_entry_unknown",
			"<gray>  %key%: <white>kept, not registered (addon missing?)"),

	/**
	 * Same escaping: the angle brackets print as text.
	 */
	ADMIN_POSITION_NEEDED("machineengine.admin.position_needed",
			"<red>Give a position: \\<x> \\<y> \\<z> [world]."),

	ADMIN_POSITION_LOOK("machineengine.admin.position_look",
			"<red>Look at a block, or give a position."),

	/** Placeholders: {@code %0%}. */
	ADMIN_POSITION_UNKNOWN_WORLD("machineengine.admin.position_unknown_world",
			"<red>Unknown world '%0%'."),

	ADMIN_POSITION_WORLD("machineengine.admin.position_world", "<red>Give a world.");

	/**
	 * Every key starts with "machineengine.", the prefix that EngineMessages.load passes to
	 * registerTranslator.
	 */
	private final String key;

	/**
	 * Always one entry holding exactly one line. The plain fallback in EngineMessages takes the
	 * first of each and relies on this shape.
	 */
	private final List<SimpleMessage> defaults;

	/**
	 * Volatile because setLoaded swaps in a new list on a reload while other threads may be
	 * reading; readers see the new list without locking.
	 */
	private volatile List<? extends MessageTypeAdapter> loaded;

	/**
	 * Messages without an explicit type go to chat.
	 */
	EngineMessage(@NotNull String key, @NotNull String text) {
		this(key, MessageType.TCHAT, text);
	}

	EngineMessage(@NotNull String key, @NotNull MessageType type, @NotNull String text) {
		this.key = key;
		// Immutable, so defaults() can hand the same list to every caller.
		this.defaults = List.of(new SimpleMessage(type, List.of(text)));
		// Starts as the defaults, so loaded() is never null, even before any language file has
		// been read.
		this.loaded = this.defaults;
	}

	@Override
	public @NotNull String key() {
		return this.key;
	}

	@Override
	public @NotNull List<? extends MessageTypeAdapter> defaults() {
		return this.defaults;
	}

	/**
	 * Whatever setLoaded stored last, or the defaults if it was never called.
	 */
	@Override
	public @NotNull List<? extends MessageTypeAdapter> loaded() {
		return this.loaded;
	}

	@Override
	public void setLoaded(@NotNull List<? extends MessageTypeAdapter> loaded) {
		// Stored as given, not copied; a reload replaces the whole list rather than editing it.
		this.loaded = loaded;
	}
}
