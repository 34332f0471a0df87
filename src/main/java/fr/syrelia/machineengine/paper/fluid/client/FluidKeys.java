package fr.syrelia.machineengine.paper.fluid.client;

import fr.syrelia.machineengine.api.platform.WorldFluidNms;
import fr.syrelia.machineengine.api.resource.fluid.FluidLook;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which fluids the engine paints, and with which biome keys.
 */
public final class FluidKeys {

    /** The share of the key colour mixed over the neutral colour, per level. */
    public static final double[] LEVEL_SHARE = {1.0D, 0.5D, 0.25D};

    /**
     * Each key gets one biome per level.
     */
    public static final int LEVELS = LEVEL_SHARE.length;

    public static final int MAX_RINGS = 2;

    /** The fog colour the key fogs are mixed towards, and the neutral biome's fog. */
    public static final int NEUTRAL_FOG = 0x050533;
    // Sorted by key; a fluid's number is its index plus one.
    private final List<FluidType> fluids;
    /**
     * Lookup uses instance identity, so only the same FluidType objects given to of resolve to a
     * number.
     */
    private final Map<FluidType, Integer> numbers = new IdentityHashMap<>();
    /**
     * The key index a fluid paints with, indexed by fluid number, -1 when the
     * fluid has no key of its own.
     */
    private final int[] keyOf;
    private final List<Integer> keyColors;
    private final List<Integer> keyFogs;
    private final List<FluidType> withoutKey;
    private final int neutral;
    private final boolean uniform;

    private FluidKeys(List<FluidType> fluids, int[] keyOf, List<Integer> keyColors, List<Integer> keyFogs,
                      List<FluidType> withoutKey, int neutral, boolean uniform) {
        this.fluids = fluids;
        for (int i = 0; i < fluids.size(); i++) {
            this.numbers.put(fluids.get(i), i + 1);
        }
        this.keyOf = keyOf;
        this.keyColors = keyColors;
        this.keyFogs = keyFogs;
        this.withoutKey = withoutKey;
        this.neutral = neutral;
        this.uniform = uniform;
    }

    public static @NotNull FluidKeys of(@NotNull List<FluidType> placeable, @NotNull Function<FluidType, FluidLook> look,
                                        int neutral, boolean uniform) {
        List<FluidType> fluids = new ArrayList<>(placeable);
        // Sorting by key string makes fluid numbers independent of input order.
        fluids.sort(Comparator.comparing(fluid -> fluid.key().asString()));

        Map<FluidLook, Integer> looks = new LinkedHashMap<>();
        int[] keyOf = new int[fluids.size() + 1];
        List<Integer> fogs = new ArrayList<>();
        List<FluidType> withoutKey = new ArrayList<>();

        // In uniform mode there are up to 48 keys; otherwise there is one per vanilla water key
        // colour.
        int limit = uniform ? KeyPalette.MAX_UNIFORM : KeyPalette.VANILLA_WATER_KEYS.length;
        for (int i = 0; i < fluids.size(); i++) {
            FluidType fluid = fluids.get(i);
            // Fluids whose resolved looks are equal share one key.
            FluidLook resolved = resolved(look.apply(fluid), fluid.color());
            Integer index = looks.get(resolved);
            // Past the limit, only new looks go without a key; a look already seen still shares
            // its key.
            if (index == null && looks.size() < limit) {
                index = looks.size();
                looks.put(resolved, index);
                fogs.add(resolved.fog());
            }

            if (index == null) {
                withoutKey.add(fluid);
            }
            // Slot 0 is left for "no fluid"; fluid number i+1 lives at i+1.
            keyOf[i + 1] = index == null ? -1 : index;
        }

        List<Integer> colors = new ArrayList<>();
        if (uniform) {
            // Uniform mode picks colours against the neutral colour; otherwise keys take the
            // vanilla colours in order.
            colors.addAll(KeyPalette.choose(looks.size(), neutral));
        } else {
            for (int i = 0; i < looks.size(); i++) {
                colors.add(KeyPalette.VANILLA_WATER_KEYS[i]);
            }
        }
        return new FluidKeys(List.copyOf(fluids), keyOf, List.copyOf(colors), List.copyOf(fogs),
                List.copyOf(withoutKey), neutral, uniform);
    }

    /**
     * Resolves a look's tint and fog against the fluid's own colour; still,
     * flow, opacity, glow and frame time pass through.
     */
    public static @NotNull FluidLook resolved(@NotNull FluidLook look, @Nullable Integer color) {
        return new FluidLook(look.still(), look.flow(),
                look.tintFor(color), look.opacity(), look.glow(),
                look.fogFor(color), look.frameTime());
    }

    public int fluidCount() {
        return this.fluids.size();
    }

    public @NotNull List<FluidType> fluids() {
        return this.fluids;
    }

    public int number(@Nullable FluidType fluid) {
        return fluid == null ? 0 : this.numbers.getOrDefault(fluid, 0);
    }

    public @Nullable FluidType fluid(int number) {
        return number < 1 || number > this.fluids.size() ? null : this.fluids.get(number - 1);
    }

    public boolean hasKey(int number) {
        return number >= 1 && number < this.keyOf.length && this.keyOf[number] >= 0;
    }

    /** Fluids left without a key once the key limit was reached. */
    public @NotNull List<FluidType> withoutKey() {
        return this.withoutKey;
    }

    public int keyCount() {
        return this.keyColors.size();
    }

    public int keyColor(int keyIndex) {
        return this.keyColors.get(keyIndex);
    }

    /** The key index a fluid paints with, {@code -1} when it has none. */
    public int keyIndex(int number) {
        return this.keyOf[number];
    }

    public boolean uniform() {
        return this.uniform;
    }

    public int neutral() {
        return this.neutral;
    }

    public int entry(int number, int level) {
        if (!hasKey(number)) {
            return 0;
        }
        // Entries count from 1, with 0 meaning none. For example, key 2 at level 1 gives
        // 2*3+1+1=8.
        return this.keyOf[number] * LEVELS + level + 1;
    }

    public int neutralEntry() {
        // The neutral entry follows all key entries. For example, 4 keys give 13.
        return this.uniform ? 0 : keyCount() * LEVELS + 1;
    }

    public int entryCount() {
        // This matches the number of biomes keyBiomes returns.
        return keyCount() * LEVELS + (this.uniform ? 0 : 1);
    }

    public @NotNull List<WorldFluidNms.KeyBiome> keyBiomes() {
        List<WorldFluidNms.KeyBiome> biomes = new ArrayList<>();
        for (int key = 0; key < keyCount(); key++) {
            for (int level = 0; level < LEVELS; level++) {
                double share = LEVEL_SHARE[level];
                // The name suffix biomes.size()+1 equals the entry number, so fluid_key_N is entry
                // N.
                biomes.add(new WorldFluidNms.KeyBiome(Key.key("machineengine", "fluid_key_" + (biomes.size() + 1)),
                        KeyPalette.mix(this.keyColors.get(key), this.neutral, share),
                        KeyPalette.mix(this.keyFogs.get(key), NEUTRAL_FOG, share)));
            }
        }
        if (!this.uniform) {
            // Neutral is added last, at entry keyCount*LEVELS+1.
            biomes.add(new WorldFluidNms.KeyBiome(Key.key("machineengine", "fluid_neutral"), this.neutral, NEUTRAL_FOG));
        }
        return biomes;
    }

}
