/*
 * Declares the settings of config.yml as typed keys and gathers them into SPEC. Each key has a
 * dotted path, a default, optional bounds, the comment lines written above it, and flags such as
 * restartOnly or clamped. The order of the key calls in SPEC is the order ConfigSpec.keys returns,
 * so moving a call moves that setting in the file. Keys declared by the resource and world-fluid
 * classes join the same spec. SPEC is built in a static initializer, so a duplicate path, a key
 * nested under another key, or a path that is both a key and a section throws when this class is
 * first loaded, and the class fails to initialize.
 */
package fr.syrelia.machineengine.api.config;

import fr.syrelia.machineengine.api.resource.Energy;
import fr.syrelia.machineengine.api.resource.Fluids;
import fr.syrelia.machineengine.api.resource.fluid.WorldFluidConfig;

import java.util.List;
import java.util.Map;

/**
 * The keys of {@code config.yml}. Every key here is in {@link #SPEC}.
 */
public final class EngineConfig {
    // --- limits ---

    public static final ConfigKey<Integer> MAX_MACHINES_PER_CHUNK = ConfigKey.integer(
            "limits.max-machines-per-chunk",
            256, 0, 1_000_000)
            .comment("Most machines a single chunk may hold (players with machineengine.admin are exempt). 0 = no limit.");

    // --- menus ---

    public static final ConfigKey<String> DEFAULT_MENU = ConfigKey.string("menus.default", "machine")
            .comment("Machine menus use zMenu (https://modrinth.com/plugin/zmenu). Menu files live in menus/.",
                    "A machine opens menus.by-type, else the file <namespace>_<value>.yml, else this default.");

    /**
     * Starts empty, so no machine type has an override until entries are added, and every machine
     * takes the next step of the lookup the DEFAULT_MENU comment describes. Entries pair a
     * namespaced type string with a menu file name, as in the example written under the comment.
     */
    public static final ConfigKey<Map<String, String>> MENUS_BY_TYPE =
            ConfigKey.map("menus.by-type", Map.of())
                    .comment("Menu file per machine type, e.g.", "  example:generator: machine");

    // --- events ---

    public static final ConfigKey<Boolean> BUKKIT_EVENT_BRIDGE = ConfigKey.bool("events.bukkit-bridge", true)
            .comment("Mirror machine events (create, load, unload, remove, process start/complete) as Bukkit events",
                    "(fr.syrelia.machineengine.api.paper.event) for plugins that do not use the MachineEngine API.",
                    "Events nobody listens to cost nothing. Restart to apply.")
            .restartOnly();

    // --- placeholders ---

    public static final ConfigKey<Boolean> ALLOW_BREAKING_PLACEHOLDERS =
            ConfigKey.bool("placeholders.allow-breaking", false)
                    .comment("Whether players without machineengine.admin.breakplaceholders may break placeholder machines",
                            "(machines whose addon is not installed). Breaking one destroys its data.");

    // --- players ---

    public static final ConfigKey<String> PLAYER_STORAGE = ConfigKey.string(
            "players.storage",
            "machineengine:pdc")
            .comment("Where the data addons keep per player (radiation dose, settings, ...) is saved:",
                    "  machineengine:pdc    with the player's own data file (world/playerdata); admins cannot edit offline players",
                    "  machineengine:files  plugins/MachineEngine/players/, one file per player; works for offline players",
                    "Addons may add other storages. Switching does not move existing data. Restart to apply.")
            .restartOnly();

    /**
     * The accepted range is 5 to 3600 seconds with a default of 60, so saves run at most every
     * five seconds and at least once an hour. Like the load timeout below, and unlike the chunk
     * limit, this key is marked clamped.
     */
    public static final ConfigKey<Integer> PLAYER_SAVE_INTERVAL =
            ConfigKey.integer("players.save-interval", 60, 5, 3_600)
                    .comment("Seconds between saves of changed player data. Data is also saved when a player leaves and when the server stops.")
                    .clamped();

    /**
     * Bounded to 1 through 60 seconds with a default of 5; the upper bound caps how long a join
     * can stay pending before the refusal the comment describes.
     */
    public static final ConfigKey<Integer> PLAYER_LOAD_TIMEOUT =
            ConfigKey.integer("players.load-timeout", 5, 1, 60)
                    .comment("Seconds a joining player waits for their data (storages other than machineengine:pdc).",
                            "When it takes longer, the player is refused with a message rather than let in without their data.")
                    .clamped();

    /**
     * Both setting ids and values are strings in this map, so the example's false is held as a
     * string value. An empty default leaves every setting on its built-in value.
     */
    public static final ConfigKey<Map<String, String>> PLAYER_SETTING_DEFAULTS =
            ConfigKey.map("players.setting-defaults", Map.of())
                    .comment("Default value of player settings (/machinesettings) for players who did not choose, e.g.",
                            "  \"mekanized:radiation_hud\": false");

    /**
     * An empty default locks nothing. Listing an id here without an entry in
     * PLAYER_SETTING_DEFAULTS pins players to that setting's built-in value.
     */
    public static final ConfigKey<List<String>> PLAYER_LOCKED_SETTINGS =
            ConfigKey.strings("players.locked-settings", List.of())
                    .comment("Player settings players may not change: they keep the value of setting-defaults (or the built-in one).");

    // --- messages ---

    public static final ConfigKey<String> MESSAGES_PREFIX =
            ConfigKey.string("messages.prefix", "<gray>[<gold>MachineEngine</gold>]</gray> ")
                    .comment("Put before chat messages (MiniMessage). Texts are in lang/<language>.yml. Restart to apply.")
                    .restartOnly();

    /**
     * A language without a lang/ file falls back to en_us with a warning.
     */
    public static final ConfigKey<String> MESSAGES_DEFAULT_LANGUAGE =
            ConfigKey.string("messages.default-language", "en_us")
                    .comment("Language of the console and of players whose own language has no lang/ file. Restart to apply.")
                    .restartOnly();

    /** The spec of {@code config.yml}, in file order. */
    public static final ConfigSpec SPEC = ConfigSpec.builder()
            .header(
                    "MachineEngine configuration.",
                    "Missing settings are added with their defaults when the server starts and on /machineengine reload config.")
            .key(MAX_MACHINES_PER_CHUNK)
            .key(DEFAULT_MENU)
            .key(MENUS_BY_TYPE)
            .key(BUKKIT_EVENT_BRIDGE)
            .key(ALLOW_BREAKING_PLACEHOLDERS)
            .key(PLAYER_STORAGE)
            .key(PLAYER_SAVE_INTERVAL)
            .key(PLAYER_LOAD_TIMEOUT)
            .key(PLAYER_SETTING_DEFAULTS)
            .key(PLAYER_LOCKED_SETTINGS)
            .key(MESSAGES_PREFIX)
            .key(MESSAGES_DEFAULT_LANGUAGE)
            .section("resources",
                    "Resources MachineEngine provides to every addon and definition:",
                    "machineengine:energy, and the fluids machineengine:fluid/water and machineengine:fluid/lava.",
                    "Restart to apply.")
            .key(Energy.UNIT)
            .key(Energy.SCALE)
            .key(Fluids.UNIT)
            .key(Fluids.SCALE)
            .key(Fluids.BUCKET)
            .key(Fluids.WATER_COLOR)
            .key(Fluids.LAVA_COLOR)
            .section("world-fluids", "Fluids placed in the world, drawn for players through biome colors and a resource pack.")
            .key(WorldFluidConfig.ENABLED)
            .key(WorldFluidConfig.UNIFORM_WATER)
            .key(WorldFluidConfig.NEUTRAL_COLOR)
            .key(WorldFluidConfig.NEUTRAL_RINGS)
            .key(WorldFluidConfig.SHADER)
            .key(WorldFluidConfig.SODIUM)
            .key(WorldFluidConfig.TEXTURES)
            .key(WorldFluidConfig.SODIUM_JAR)
            .key(WorldFluidConfig.BUCKET_TEXTURES)
            .key(WorldFluidConfig.WATER_MODELS)
            .key(WorldFluidConfig.DEBUG_COLORS)
            .key(WorldFluidConfig.UPDATE_DELAY)
            .key(WorldFluidConfig.ENTITY_EFFECTS)
            .key(WorldFluidConfig.ENTITY_TICKS)
            .key(WorldFluidConfig.EDGE)
            .key(WorldFluidConfig.CONFLICT)
            .key(WorldFluidConfig.FLUID_GAP)
            .key(WorldFluidConfig.PADDING)
            .key(WorldFluidConfig.DISPERSION)
            .key(WorldFluidConfig.CLIENT_JAR)
            .key(WorldFluidConfig.TEXTURE_GRID)
            .build();

    /**
     * Only static keys and the spec live here, so the class is never instantiated.
     */
    private EngineConfig() {}
}
