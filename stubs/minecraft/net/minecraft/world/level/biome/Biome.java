// Stand-in for Minecraft's Biome (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.world.level.biome;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A biome; the stand-in keeps only the colors the client is sent.
 */
public final class Biome {

    /**
     * The form clients receive: the colors under {@code effects}.
     */
    public static final Encoder<Biome> NETWORK_CODEC = new Encoder<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Biome biome) {
            Map<String, T> effects = new LinkedHashMap<>();
            effects.put("fog_color", ops.createInt(biome.fogColor));
            effects.put("water_color", ops.createInt(biome.waterColor));
            effects.put("water_fog_color", ops.createInt(biome.waterFogColor));
            effects.put("sky_color", ops.createInt(biome.skyColor));
            return DataResult.success(ops.createMap(Map.of("effects", ops.createMap(effects))));
        }
    };

    private final int skyColor;
    private final int fogColor;
    private final int waterColor;
    private final int waterFogColor;

    public Biome(int skyColor, int fogColor, int waterColor, int waterFogColor) {
        this.skyColor = skyColor;
        this.fogColor = fogColor;
        this.waterColor = waterColor;
        this.waterFogColor = waterFogColor;
    }
}
