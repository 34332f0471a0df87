package fr.syrelia.machineengine.core.resource.fluid;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.paper.WorldFluids;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.fluid.FluidEffect;
import fr.syrelia.machineengine.api.resource.fluid.FluidEffectType;
import fr.syrelia.machineengine.api.resource.fluid.FluidReaction;
import fr.syrelia.machineengine.api.resource.fluid.FluidReactionType;
import fr.syrelia.machineengine.api.resource.fluid.FluidTextureType;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;
import fr.syrelia.machineengine.core.registry.RegistrySet;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The built-in fluid behaviors: effect, reaction and texture types, registered in the same registries and
 * read from the same YAML shape as an addon's.
 */
public final class BuiltInFluidTypes {

    /** Potion effect: `type: machineengine:potion`, `effect: namespace:name`, `amplifier: 0`. */
    public static final FluidEffectType POTION = FluidEffectType.of(MachineEngineKeys.key("potion"),
            config -> FluidData.key(config, "effect").flatMap(effect -> FluidData.whole(config, "amplifier", 0).map(amplifier ->
                    (entity, fluid, ticks) -> {
                        // A template can name another plugin's potion: if that plugin is gone, do nothing.
                        if (entity instanceof LivingEntity living) {
                            PotionEffectType type = PotionEffectType.getByKey(
                                    new NamespacedKey(effect.namespace(), effect.value()));
                            if (type != null) {
                                // Duration 40 ticks is 2 seconds. Each scan refreshes it, so the
                                // effect outlasts leaving the fluid by at most that long.
                                // Amplifier 0 is level I. The effect is ambient and shows no
                                // particles.
                                living.addPotionEffect(new PotionEffect(type, 40, amplifier, true, false));
                            }
                        }
                    })));

    /**
     * Damage over time: `type: machineengine:damage`, `amount: 1`, `every: 20` (ticks).
     * Both keys are validated here: a zero interval would divide by zero, and an amount of NaN would
     * quietly do nothing.
     */
    public static final FluidEffectType DAMAGE = FluidEffectType.of(MachineEngineKeys.key("damage"),
            config -> FluidData.number(config, "amount", 1.0).flatMap(amount -> FluidData.whole(config, "every", 20).flatMap(every -> {
                // Written as !(amount > 0) so NaN is refused too, since every comparison with NaN
                // is false.
                if (!(amount > 0)) return FluidData.<FluidEffect>fail("amount must be above 0 but is " + amount);
                // every is at least 1 from here on, so the divisions below can never divide by
                // zero.
                if (every < 1) return FluidData.<FluidEffect>fail("every must be 1 or more but is " + every);
                // The cast gives the lambda its target type, which Result.ok cannot infer on its
                // own. The explicit <FluidEffect> on fail makes both branches return the same
                // Result type.
                return Result.ok(
                        (FluidEffect) (entity, fluid, ticks) -> {
                            // Damage lands on each call whose window (ticks - 10, ticks] holds a
                            // multiple of every. With every 20: ticks 25 against 15 crosses 20, so
                            // it hits; ticks 35 against 25 does not. Two calls inside one window,
                            // such as ticks 20 and 24, both hit. The window floor is -1, and Java
                            // division truncates, so -1 / every is 0 for every of 2 or more; tick
                            // 0 then only hits when every is 1.
                            if (entity instanceof LivingEntity living
                                    && ticks / every != Math.max(-1, ticks - 10) / every) {
                                living.damage(amount);
                            }
                        });
            })));

    /** Set on fire: the value is the fire ticks, `type: machineengine:fire`, `ticks: 60`. */
    public static final FluidEffectType FIRE = FluidEffectType.of(MachineEngineKeys.key("fire"),
            config -> FluidData.whole(config, "ticks", 60).map(fire -> (entity, fluid, ticks) ->
                    entity.setFireTicks(Math.max(entity.getFireTicks(), fire))));

    /** Freezing (powder snow rules), `type: machineengine:freeze`, `ticks: 140`. */
    public static final FluidEffectType FREEZE = FluidEffectType.of(MachineEngineKeys.key("freeze"),
            config -> FluidData.whole(config, "ticks", 140).map(freeze -> (entity, fluid, ticks) ->
                    entity.setFreezeTicks(Math.max(entity.getFreezeTicks(), freeze))));

    /** Stop, `type: machineengine:stop`. */
    public static final FluidReactionType STOP = FluidReactionType.of(MachineEngineKeys.key("stop"),
            config -> Result.ok(FluidReaction.STOP));

    /** Flow through, `type: machineengine:flow`. */
    public static final FluidReactionType FLOW = FluidReactionType.of(MachineEngineKeys.key("flow"),
            config -> Result.ok((FluidReaction) (at, incoming, present) ->
                    FluidReaction.Outcome.FLOW));

    /** The meeting turns the block (cobblestone and such), `type: machineengine:block`, `block: minecraft:cobblestone`. */
    public static final FluidReactionType BLOCK = FluidReactionType.of(MachineEngineKeys.key("block"),
            config -> FluidData.key(config, "block").map(block -> (at, incoming, present) -> {
                // A template can name a block another plugin registered: if that plugin is gone, do nothing.
                Material material = Material.matchMaterial(block.asString());
                // matchMaterial answers null for an unknown name, and isBlock() keeps out
                // item-only materials. Either way the reaction still stops.
                if (material != null && material.isBlock()) {
                    at.setType(material);
                }
                return FluidReaction.Outcome.STOP;
            }));

    /** The meeting turns into another fluid, `type: machineengine:fluid`, `fluid: namespace:fluid/name`. */
    public static final FluidReactionType FLUID = FluidReactionType.of(MachineEngineKeys.key("fluid"),
            config -> FluidData.key(config, "fluid").map(target -> (at, incoming, present) -> {
                ResourceType resolved = MachineEngine.get().registries().registry(Registries.RESOURCE_TYPE)
                        .get(target).orElse(null);
                // A null, a non-fluid resource or a fluid that is not placeable leaves the block
                // as it is, and the outcome is still STOP.
                if (resolved instanceof FluidType fluid && fluid.placeable()) {
                    // take runs before place at the same block, so the present fluid is removed
                    // before the new one goes in.
                    WorldFluids.take(at);
                    WorldFluids.place(at, fluid);
                }
                return FluidReaction.Outcome.STOP;
            }));

    /** A texture from the pack, `type: machineengine:file`, `texture: namespace:fluid/name`. */
    public static final FluidTextureType FILE = FluidTextureType.of(MachineEngineKeys.key("file"),
            config -> FluidData.key(config, "texture").map(FluidTextures::file));

    /** A tintable vanilla texture, `type: machineengine:vanilla`, `texture: water_still`. */
    public static final FluidTextureType VANILLA = FluidTextureType.of(MachineEngineKeys.key("vanilla"),
            config -> Result.ok(FluidTextures.vanilla(config.getString("texture").toOptional().orElse(null))));

    /** A vanilla texture with a range of colors swapped, `type: machineengine:recolor`, `pattern: stone`, `from:`, `to:`. */
    public static final FluidTextureType RECOLOR = FluidTextureType.of(MachineEngineKeys.key("recolor"),
            config -> FluidData.color(config, "from", 0x000000).flatMap(from -> FluidData.color(config, "to", 0xFFFFFF)
                    .map(to -> FluidTextures.recolor(config.getString("pattern").toOptional().orElse("water"), from, to))));

    /** A stone-like fluid veined with crystals, `type: machineengine:crystals`, `color:`, `sparkle:`. */
    public static final FluidTextureType CRYSTALS = FluidTextureType.of(MachineEngineKeys.key("crystals"),
            config -> FluidData.color(config, "color", 0xC8BA8C).flatMap(base -> FluidData.color(config, "sparkle", 0xFFFFFF)
                    .map(sparkle -> FluidTextures.crystals(base, sparkle))));

    /** A fluid full of bubbles, `type: machineengine:bubbles`, `color:`, `bubble:`. */
    public static final FluidTextureType BUBBLES = FluidTextureType.of(MachineEngineKeys.key("bubbles"),
            config -> FluidData.color(config, "color", 0xB4B428).flatMap(base -> FluidData.color(config, "bubble", 0xFAFAAA)
                    .map(bubble -> FluidTextures.bubbles(base, bubble))));

    /**
     * List order is the order register() adds each type.
     */
    public static final List<FluidEffectType> EFFECTS
            = List.of(POTION, DAMAGE, FIRE, FREEZE);
    public static final List<FluidReactionType> REACTIONS
            = List.of(STOP, FLOW, BLOCK, FLUID);
    public static final List<FluidTextureType> TEXTURES
            = List.of(FILE, VANILLA, RECOLOR, CRYSTALS, BUBBLES);

    private BuiltInFluidTypes() {}

    /** Registers every built-in in the static registries. */
    public static void register(RegistrySet registries) {
        // Each list goes to its own static registry, all under the MACHINE_ENGINE addon id.
        EFFECTS.forEach(type -> registries.staticRegistry(Registries.FLUID_EFFECT_TYPE)
                .register(AddonId.MACHINE_ENGINE, type));
        REACTIONS.forEach(type -> registries.staticRegistry(Registries.FLUID_REACTION_TYPE)
                .register(AddonId.MACHINE_ENGINE, type));
        TEXTURES.forEach(type -> registries.staticRegistry(Registries.FLUID_TEXTURE_TYPE)
                .register(AddonId.MACHINE_ENGINE, type));
    }
}
