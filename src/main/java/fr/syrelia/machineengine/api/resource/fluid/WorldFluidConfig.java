/*
 * Declares the typed settings of the world-fluids section of config.yml: each constant pairs a
 * path with a default, help text and, for whole numbers, a range given after the default. Five
 * keys (ENABLED, UNIFORM_WATER, NEUTRAL_COLOR, ENTITY_EFFECTS, ENTITY_TICKS) are marked
 * restart-only, so changes to them take a server restart to apply, while the rest carry no such
 * mark. The three enums list the values the choice keys accept. The private constructor keeps the
 * class a holder of constants only.
 */
package fr.syrelia.machineengine.api.resource.fluid;

import fr.syrelia.machineengine.api.config.ConfigKey;

/**
 * Keys for `world-fluids.*` in config.yml.
 */
public final class WorldFluidConfig {

    /**
     * Restart-only, since it decides whether placeable fluids exist at all rather than how they
     * look.
     */
    public static final ConfigKey<Boolean> ENABLED = ConfigKey.bool("world-fluids.enabled", true)
            .comment("Placeable fluids in the world. Off: fluids only live in tanks and pipes.")
            .restartOnly();

    public static final ConfigKey<Boolean> UNIFORM_WATER = ConfigKey.bool("world-fluids.uniform-water", true)
            .comment("Every biome's water gets the neutral color for players (swamps and oceans lose their tint).",
                    "Needed for more than 6 different fluid looks. Players must rejoin.")
            .restartOnly();

    /**
     * A color key holding the packed 0xRRGGBB value that the file writes as text, so the default
     * 0x3F76E4 is written as "#3F76E4", in quotes so YAML does not read the # as a comment.
     */
    public static final ConfigKey<Integer> NEUTRAL_COLOR = ConfigKey.color("world-fluids.neutral-color", 0x3F76E4)
            .comment("The neutral water color, \"#RRGGBB\" (quote it). Players must rejoin.")
            .restartOnly();

    /**
     * Range 1 to 8, default 6; with 4-block areas, the default reaches about 6 × 4 = 24 blocks out
     * from a fluid.
     */
    public static final ConfigKey<Integer> NEUTRAL_RINGS = ConfigKey.integer("world-fluids.neutral-rings", 6, 1, 8)
            .comment("Only without uniform-water: 4-block areas around a fluid that get the neutral color.");

    public static final ConfigKey<Boolean> SHADER = ConfigKey.bool("world-fluids.shader", true)
            .comment("Draw fluids with their own textures (a core shader in the resource pack).",
                    "Off: fluids are water tinted with a code color.");

    public static final ConfigKey<Boolean> SODIUM = ConfigKey.bool("world-fluids.sodium", true)
            .comment("Also draw them for players using Sodium: its shader, patched, in the resource pack.",
                    "Only Sodium 0.9 and later (Minecraft 26.2+) reads shaders from resource packs.");

    /**
     * A choice key over the Textures enum, so only its three constants are accepted; the default
     * AUTO leaves the grid or tint decision to the running game version.
     */
    public static final ConfigKey<Textures> TEXTURES = ConfigKey.choice("world-fluids.textures", Textures.AUTO)
            .comment("grid: fluids can have their own textures (a texture grid replaces the water textures, which the shader reads).",
                    "  Players whose renderer can't take the pack's shader (Sodium before 0.9, OptiFine) see that grid on all water.",
                    "tint: every fluid is the water texture in its own color, opacity and glow; nobody sees the grid,",
                    "  and players without the shader see normal water, with fluids in their code color.",
                    "auto: grid on Minecraft 26.2 and later (Sodium 0.9 takes the shader), tint before.",
                    "Applies after the pack is rebuilt (/machineengine reload fluids, then /ce reload pack).");

    public static final ConfigKey<String> SODIUM_JAR = ConfigKey.string("world-fluids.sodium-jar", "download")
            .comment("Where Sodium's shader comes from: \"download\" (the newest Sodium for this version, from Modrinth, cached)",
                    "or the path of a Sodium jar (the one your players use).");

    public static final ConfigKey<Boolean> BUCKET_TEXTURES = ConfigKey.bool("world-fluids.bucket-textures", true)
            .comment("Draw a texture for each fluid's own bucket item: the vanilla water bucket in the fluid's color.");

    public static final ConfigKey<Boolean> WATER_MODELS = ConfigKey.bool("world-fluids.water-models", true)
            .comment("With the grid: models of the CraftEngine packs that draw vanilla water (menu fluid bars) use an untouched",
                    "copy of it, so they don't show the grid.");

    public static final ConfigKey<Boolean> DEBUG_COLORS = ConfigKey.bool("world-fluids.debug-colors", false)
            .comment("For finding rendering problems: water faces show how the shader read their color instead of the fluid.",
                    "Magenta: plain water; orange: water, no fluid found; yellow to green: a fluid, partly to fully.",
                    "Water that still looks like water was not recognized. Applies after the pack is rebuilt.");

    /**
     * Range 1 to 100 ticks, default 10; at 20 ticks a second the default groups a chunk's changes
     * over half a second before they are sent.
     */
    public static final ConfigKey<Integer> UPDATE_DELAY = ConfigKey.integer("world-fluids.update-delay", 10, 1, 100)
            .comment("Ticks a changed chunk waits before its colors are sent to players (changes in between go together).");

    public static final ConfigKey<Boolean> ENTITY_EFFECTS = ConfigKey.bool("world-fluids.entity-effects", true)
            .comment("Fluid effects and drag on mobs and items too (players always). Off saves the scan of chunks holding fluids.")
            .restartOnly();

    /**
     * Default 4 ticks gives five scans a second; 40, the top of the range, gives one scan every
     * two seconds.
     */
    public static final ConfigKey<Integer> ENTITY_TICKS = ConfigKey.integer("world-fluids.entity-ticks", 4, 1, 40)
            .comment("Ticks between two scans of the mobs and items in chunks holding fluids.")
            .restartOnly();

    /**
     * A choice over Edge with SOFT as default; like the other look settings it reaches players
     * only through the rebuilt pack.
     */
    public static final ConfigKey<Edge> EDGE = ConfigKey.choice("world-fluids.edge", Edge.SOFT)
            .comment("Where a fluid meets water: soft (fades) or sharp (a line). Applies after the pack is rebuilt.");

    public static final ConfigKey<Conflict> CONFLICT = ConfigKey.choice("world-fluids.conflict", Conflict.STOP)
            .comment("stop: a fluid and plain water never share a 4-block color area (a small gap between them).",
                    "allow: they may, and the fluid fades into the water around it (dispersion).");

    /**
     * Range 0 to 6 areas of 4 blocks each, so the default 2 keeps about 8 blocks and the top value
     * 6 about 24 blocks between two fluids.
     */
    public static final ConfigKey<Integer> FLUID_GAP = ConfigKey.integer("world-fluids.fluid-gap", 2, 0, 6)
            .comment("4-block areas kept between two different fluids (2 = about 8 blocks).",
                    "Closer, the client blends both and the blocks between them show plain water.");

    public static final ConfigKey<Integer> PADDING = ConfigKey.integer("world-fluids.padding", 1, 0, 2)
            .comment("4-block areas around a fluid (where no water is) that get its color: cleaner corners.");

    /**
     * Range 0 to 2 matches the two fade steps, half then a quarter, so the default 2 uses both
     * rings.
     */
    public static final ConfigKey<Integer> DISPERSION = ConfigKey.integer("world-fluids.dispersion", 2, 0, 2)
            .comment("With conflict: allow, rings of 4-block areas where a fluid fades into plain water (half, then a quarter).");

    /**
     * Same convention as SODIUM_JAR: the literal "download" is the special value, and any other
     * text is read as a jar path.
     */
    public static final ConfigKey<String> CLIENT_JAR = ConfigKey.string("world-fluids.client-jar", "download")
            .comment("Where vanilla's water textures and shaders come from to build the pack:",
                    "\"download\" (the official client jar, from Mojang, cached) or the path of a client jar.");

    /**
     * The grid holds one texture fewer than its cell count: 8 per side gives 8 × 8 = 64 cells and
     * 63 textures, 16 gives 256 cells and 255 textures.
     */
    public static final ConfigKey<Integer> TEXTURE_GRID = ConfigKey.integer("world-fluids.texture-grid", 8, 2, 16)
            .comment("Most fluid textures per side of the texture grid: 8 holds 63 textures, 16 holds 255 (more memory).");

    /**
     * Values of the EDGE key, whose default is SOFT.
     */
    public enum Edge { SOFT, SHARP }

    /**
     * Values of the CONFLICT key, whose default STOP keeps a fluid and plain water out of the same
     * 4-block area.
     */
    public enum Conflict { STOP, ALLOW }

    /**
     * How fluid textures are given to players.
     * <ul>
     *     <li>{@link #AUTO}: {@link #GRID} on newer Minecraft versions, {@link #TINT} before.</li>
     *     <li>{@link #GRID}: a texture grid replaces the water textures, so every fluid can have its own.</li>
     *     <li>{@link #TINT}: every fluid is the water texture in its own color.</li>
     * </ul>
     */
    public enum Textures { AUTO, GRID, TINT }

    /**
     * Private so the class cannot be instantiated from outside; it only holds constants.
     */
    private WorldFluidConfig() {}

}
