/*
 * Validates a fluid spec map section by section and writes each accepted value onto a
 * FluidType.Builder. apply first rejects unknown top-level keys, then runs world, bucket, look,
 * physics, mixing and effects through a flatMap chain. The first failing section stops the chain
 * and its error is returned, but values set by earlier sections stay on the builder. A non-null
 * base marks an override: world and bucket are then refused, and physics draws its prior values
 * from base instead of water. Texture sources, mixing results and effect types are looked up in
 * RegistryAccess, and the matching registered type parses the entry's remaining options.
 */
package fr.syrelia.machineengine.core.resource.fluid;

import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.resource.Fluids;
import fr.syrelia.machineengine.api.resource.fluid.FluidEffect;
import fr.syrelia.machineengine.api.resource.fluid.FluidEffectType;
import fr.syrelia.machineengine.api.resource.fluid.FluidItems;
import fr.syrelia.machineengine.api.resource.fluid.FluidMixing;
import fr.syrelia.machineengine.api.resource.fluid.FluidPhysics;
import fr.syrelia.machineengine.api.resource.fluid.FluidReaction;
import fr.syrelia.machineengine.api.resource.fluid.FluidReactionType;
import fr.syrelia.machineengine.api.resource.fluid.FluidTexture;
import fr.syrelia.machineengine.api.resource.fluid.FluidTextureType;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;
import fr.syrelia.machineengine.api.resource.fluid.Spread;
import fr.syrelia.machineengine.api.resource.fluid.Viscosity;
import fr.syrelia.machineengine.api.resource.fluid.WorldMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Validated parser for the optional {@code look}/{@code physics}/{@code mixing}/{@code effects}
 * sections shared by fluid definitions and {@code fluids.yml}. {@code world} and {@code bucket}
 * only apply to the definition: changing them needs a restart.
 */
public final class FluidSpecParser {

    /**
     * Top-level keys that apply accepts; any other key fails before any section is read.
     */
    private static final Set<String> TOP = Set.of("world", "bucket", "look", "physics", "mixing", "effects");
    private static final Set<String> LOOK = Set.of(
            "still", "flow", "texture", "tint", "opacity", "glow", "fog", "frame-time");
    private static final Set<String> PHYSICS = Set.of("viscosity", "spread", "infinite-source", "mixed-source");
    /**
     * Allowed keys inside physics.viscosity; each one maps to one argument of the Viscosity record
     * built in physics.
     */
    private static final Set<String> VISCOSITY = Set.of(
            "speed", "gravity", "jump", "swim", "damping", "entity-drag");
    private static final Set<String> SPREAD = Set.of("ticks", "range");

    private FluidSpecParser() {
    }

    /**
     * Applies the spec onto {@code builder}. {@code base} is {@code null} when the fluid is new.
     *
     * @param builder  the builder to populate
     * @param spec     the section map to read
     * @param registries the registry access for texture/reaction/effect type keys
     * @param base     the base definition, or {@code null} for a fresh fluid
     * @return the builder once validated
     */
    public static @NotNull Result<FluidType.Builder> apply(@NotNull FluidType.Builder builder,
                                                           @NotNull DataMap spec,
                                                           @NotNull RegistryAccess registries,
                                                           @Nullable FluidType base) {
        // An IllegalArgumentException or IllegalStateException raised anywhere in the chain
        // becomes a failed result carrying the exception message instead of propagating to the
        // caller.
        try {
            // The empty prefix makes top-level errors read "unknown field foo" with no section
            // path in front.
            String unknown = unknown(spec, TOP, "");
            if (unknown != null) {
                return FluidData.fail(unknown);
            }
            boolean override = base != null;
            // Each flatMap runs only when the previous section succeeded, so the order here is the
            // order in which errors are found, and a later failure leaves the earlier sections'
            // writes on the builder.
            Result<Boolean> done = world(builder, spec, override)
                    .flatMap(ok -> bucket(builder, spec, override))
                    .flatMap(ok -> look(builder, spec, registries))
                    .flatMap(ok -> physics(builder, spec, base))
                    .flatMap(ok -> mixing(builder, spec, registries))
                    .flatMap(ok -> effects(builder, spec, registries));
            // On success the same builder instance that was passed in is returned.
            return done.map(ok -> builder);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return FluidData.fail(e.getMessage());
        }
    }

    /**
     * Only a fresh definition may set world. The value is trimmed and matched case-insensitively.
     * A value that cannot be read as a string falls back to "" and ends in the default failure.
     */
    private static Result<Boolean> world(FluidType.Builder builder, DataMap spec, boolean override) {
        if (!spec.has("world")) {
            return done();
        }
        if (override) {
            return FluidData.fail("world can't be changed in fluids.yml: set it in the fluid's definition (restart)");
        }
        String value = spec.getString("world").toOptional().orElse("");
        return switch (value.trim().toLowerCase()) {
            case "none" -> {
                builder.world(WorldMode.NONE);
                yield done();
            }
            case "placeable" -> {
                builder.placeable();
                yield done();
            }
            default -> FluidData.fail("world must be none or placeable but is " + value);
        };
    }

    /**
     * The value is trimmed before matching, so the key is parsed from the trimmed text. Anything
     * other than auto or none must parse as a key and also contain a colon: "stick" is rejected
     * even if parseKey accepts it, while "minecraft:stick" passes.
     */
    private static Result<Boolean> bucket(FluidType.Builder builder, DataMap spec, boolean override) {
        if (!spec.has("bucket")) {
            return done();
        }
        if (override) {
            return FluidData.fail("bucket can't be changed in fluids.yml: set it in the fluid's definition (restart)");
        }
        String value = spec.getString("bucket").toOptional().orElse("").trim();
        switch (value.toLowerCase()) {
            case "auto" -> builder.bucket(FluidItems.Bucket.Auto.INSTANCE);
            case "none" -> builder.bucket(FluidItems.Bucket.None.INSTANCE);
            default -> {
                Result<Key> key = Codecs.parseKey(value);
                if (key.isErr() || !value.contains(":")) {
                    return FluidData.fail("bucket must be auto, none or an item key but is " + value);
                }
                builder.bucket(new FluidItems.Bucket.Item(key.value()));
            }
        }
        return done();
    }

    /**
     * Textures are handled in the fixed order texture, still, flow. Their errors already carry
     * "look.<face>" from texture(), so they get no extra prefix. The scalar fields get "look."
     * prepended to whatever message FluidData returns.
     */
    private static Result<Boolean> look(FluidType.Builder builder, DataMap spec, RegistryAccess registries) {
        if (!spec.has("look")) {
            return done();
        }
        Result<DataMap> section = section(spec, "look", LOOK, "look");
        if (section.isErr()) {
            return prefix(section, "");
        }
        DataMap look = section.value();
        for (String face : new String[]{"texture", "still", "flow"}) {
            if (!look.has(face)) {
                continue;
            }
            Result<FluidTexture> texture = texture(look.get(face).orElseThrow(), "look." + face, registries);
            if (texture.isErr()) {
                return prefix(texture, "");
            }
            switch (face) {
                case "texture" -> builder.texture(texture.value());
                case "still" -> builder.still(texture.value());
                default -> builder.flow(texture.value());
            }
        }
        if (look.has("tint")) {
            Result<Integer> tint = FluidData.color(look, "tint");
            if (tint.isErr()) {
                return prefix(tint, "look.");
            }
            builder.tint(tint.value());
        }
        if (look.has("fog")) {
            Result<Integer> fog = FluidData.color(look, "fog");
            if (fog.isErr()) {
                return prefix(fog, "look.");
            }
            builder.fog(fog.value());
        }
        if (look.has("opacity")) {
            Result<Double> opacity = FluidData.number(look, "opacity", 0.0);
            if (opacity.isErr()) {
                return prefix(opacity, "look.");
            }
            builder.opacity(opacity.value());
        }
        if (look.has("glow")) {
            Result<Double> glow = FluidData.number(look, "glow", 0.0);
            if (glow.isErr()) {
                return prefix(glow, "look.");
            }
            builder.glow(glow.value());
        }
        if (look.has("frame-time")) {
            Result<Integer> frameTime = FluidData.whole(look, "frame-time", 2);
            if (frameTime.isErr()) {
                return prefix(frameTime, "look.");
            }
            builder.frameTime(frameTime.value());
        }
        return done();
    }

    /** A texture value: a pack key, or a map with {@code source} plus the value's own options. */
    private static Result<FluidTexture> texture(DataValue raw, String where, RegistryAccess registries) {
        if (raw instanceof DataValue.DataString string) {
            Result<Key> key = Codecs.parseKey(string.value().trim());
            if (key.isErr() || !string.value().contains(":")) {
                return FluidData.fail(where + " must be a texture key or a map with source");
            }
            return Result.ok(FluidTextures.file(key.value()));
        }
        if (!(raw instanceof DataMap map)) {
            return FluidData.fail(where + " must be a texture key or a map with source");
        }
        if (!map.has("source")) {
            return FluidData.fail(where + ".source is missing");
        }
        Result<Key> key = map.getString("source").flatMap(FluidData::typeKey);
        if (key.isErr()) {
            return FluidData.fail(where + ".source is not a key");
        }
        Key source = key.value();
        DataMap options = map.without("source");
        FluidTextureType type = registries.registry(Registries.FLUID_TEXTURE_TYPE).get(source).orElse(null);
        if (type == null) {
            return FluidData.fail(where + ".source " + source.asString() + " is not a registered fluid texture type");
        }
        return type.parse(options).mapError(error -> MachineError.of(error.code(), where + ": " + error.message()));
    }

    /**
     * Viscosity and spread are each written as a whole record. The values passed as the third
     * argument for every field come from current, so the new record is built alongside the base's
     * (or water's) numbers.
     */
    private static Result<Boolean> physics(FluidType.Builder builder, DataMap spec, @Nullable FluidType base) {
        if (!spec.has("physics")) {
            return done();
        }
        Result<DataMap> section = section(spec, "physics", PHYSICS, "physics");
        if (section.isErr()) {
            return prefix(section, "");
        }
        DataMap physics = section.value();
        // A fresh fluid starts from FluidPhysics.WATER; an override starts from the base
        // definition's physics.
        FluidPhysics current = base == null ? FluidPhysics.WATER : base.physics();
        if (physics.has("viscosity")) {
            Result<DataMap> leaf = section(physics, "viscosity", VISCOSITY, "physics.viscosity");
            if (leaf.isErr()) {
                return prefix(leaf, "");
            }
            Viscosity was = current.viscosity();
            DataMap v = leaf.value();
            Result<Double> speed = FluidData.number(v, "speed", was.speed());
            Result<Double> gravity = FluidData.number(v, "gravity", was.gravity());
            Result<Double> jump = FluidData.number(v, "jump", was.jump());
            Result<Double> swim = FluidData.number(v, "swim", was.swim());
            Result<Double> damping = FluidData.number(v, "damping", was.damping());
            Result<Double> drag = FluidData.number(v, "entity-drag", was.entityDrag());
            // All six numbers are read before any is checked, and the first failure in this list
            // order is the one reported, for example "physics.viscosity." plus the damping error
            // when only damping is bad.
            for (Result<Double> number : List.of(speed, gravity, jump, swim, damping, drag)) {
                if (number.isErr()) {
                    return prefix(number, "physics.viscosity.");
                }
            }
            builder.viscosity(new Viscosity(speed.value(), gravity.value(), jump.value(), swim.value(),
                    damping.value(), drag.value()));
        }
        if (physics.has("spread")) {
            Result<DataMap> leaf = section(physics, "spread", SPREAD, "physics.spread");
            if (leaf.isErr()) {
                return prefix(leaf, "");
            }
            // Ticks and range are checked separately, so a bad ticks value is reported even if
            // range is also bad.
            Result<Integer> ticks = FluidData.whole(leaf.value(), "ticks", current.spread().ticks());
            if (ticks.isErr()) {
                return prefix(ticks, "physics.spread.");
            }
            Result<Integer> range = FluidData.whole(leaf.value(), "range", current.spread().range());
            if (range.isErr()) {
                return prefix(range, "physics.spread.");
            }
            builder.spread(new Spread(ticks.value(), range.value()));
        }
        if (physics.has("infinite-source")) {
            Result<Boolean> infinite = FluidData.bool(physics, "infinite-source", true);
            if (infinite.isErr()) {
                return prefix(infinite, "physics.");
            }
            builder.infiniteSource(infinite.value());
        }
        if (physics.has("mixed-source")) {
            String value = physics.getString("mixed-source").toOptional().orElse("");
            // Only none and water are accepted, case-insensitively after trimming. A non-string
            // value falls back to "" and fails.
            switch (value.trim().toLowerCase()) {
                case "none" -> builder.mixedSource(FluidPhysics.MixedSource.NONE);
                case "water" -> builder.mixedSource(FluidPhysics.MixedSource.WATER);
                default -> {
                    return FluidData.fail("physics.mixed-source must be none or water but is " + value);
                }
            }
        }
        return done();
    }

    /**
     * The mixing list replaces the builder's mixing as a whole. Rules are collected locally and
     * set only after every entry parses, so a failing entry leaves the builder's mixing untouched,
     * and an empty list sets an empty FluidMixing.
     */
    private static Result<Boolean> mixing(FluidType.Builder builder, DataMap spec, RegistryAccess registries) {
        if (!spec.has("mixing")) {
            return done();
        }
        if (!(spec.get("mixing").orElseThrow() instanceof DataValue.DataList list)) {
            return FluidData.fail("mixing must be a list");
        }
        List<FluidMixing.Rule> rules = new ArrayList<>();
        int index = 0;
        for (DataValue raw : list.values()) {
            // Post-increment makes the first entry "mixing[0]", matching its position in the list.
            String where = "mixing[" + index++ + "]";
            if (!(raw instanceof DataMap map)) {
                return FluidData.fail(where + " must be a map");
            }
            if (!map.has("with")) {
                return FluidData.fail(where + ".with is missing");
            }
            Result<FluidMixing.Selector> selector = selector(map.getString("with").toOptional().orElse(""));
            if (selector.isErr()) {
                return prefix(selector, where + ".");
            }
            // A missing or non-string result falls back to "stop", which is then resolved like any
            // other reaction type key.
            Result<Key> keyResult = FluidData.typeKey(map.getString("result").toOptional().orElse("stop"));
            if (keyResult.isErr()) {
                return FluidData.fail(where + ".result is not a key");
            }
            FluidReactionType type = registries.registry(Registries.FLUID_REACTION_TYPE)
                    .get(keyResult.value()).orElse(null);
            if (type == null) {
                return FluidData.fail(where + ".result " + keyResult.value().asString()
                        + " is not a registered fluid reaction type");
            }
            // The reaction type sees the entry without with and result, so only its own options
            // reach its parser.
            Result<FluidReaction> reaction = type.parse(map.without("with").without("result"));
            if (reaction.isErr()) {
                return prefix(reaction, where + ": ");
            }
            rules.add(new FluidMixing.Rule(selector.value(), reaction.value()));
        }
        builder.mixing(new FluidMixing(rules));
        return done();
    }

    /**
     * Matches the shorthands any, water and lava case-insensitively after trimming. A leading "#"
     * parses the rest as a tag key, so "#foo:bar" becomes Tag(foo:bar). Any other value must
     * contain a colon and parse as a fluid key, so a bare word such as "milk" fails.
     */
    static Result<FluidMixing.Selector> selector(String value) {
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("any")) {
            return Result.ok(new FluidMixing.Selector.Any());
        }
        if (trimmed.equalsIgnoreCase("water")) {
            return Result.ok(new FluidMixing.Selector.Fluid(Fluids.WATER_KEY));
        }
        if (trimmed.equalsIgnoreCase("lava")) {
            return Result.ok(new FluidMixing.Selector.Fluid(Fluids.LAVA_KEY));
        }
        if (trimmed.startsWith("#")) {
            return Codecs.parseKey(trimmed.substring(1))
                    .<FluidMixing.Selector>map(FluidMixing.Selector.Tag::new)
                    .mapError(error -> MachineError.of(error.code(),
                            "with must be water, any, \"#<tag>\" or a fluid key but is " + value));
        }
        if (!trimmed.contains(":")) {
            return FluidData.fail("with must be water, any, \"#<tag>\" or a fluid key but is " + value);
        }
        return Codecs.parseKey(trimmed).map(FluidMixing.Selector.Fluid::new);
    }

    /**
     * Effects are cleared before the list is read, so the list replaces rather than appends, and
     * an empty list leaves no effects. If an entry fails, the effects added from earlier entries
     * remain on the builder.
     */
    private static Result<Boolean> effects(FluidType.Builder builder, DataMap spec, RegistryAccess registries) {
        if (!spec.has("effects")) {
            return done();
        }
        if (!(spec.get("effects").orElseThrow() instanceof DataValue.DataList list)) {
            return FluidData.fail("effects must be a list");
        }
        builder.clearEffects();
        int index = 0;
        for (DataValue raw : list.values()) {
            String where = "effects[" + index++ + "]";
            if (!(raw instanceof DataMap map)) {
                return FluidData.fail(where + " must be a map");
            }
            if (!map.has("type")) {
                return FluidData.fail(where + ".type is missing");
            }
            // getString failing, for example when type is a number, and typeKey rejecting the text
            // both produce the same "is not a key" message.
            Result<Key> keyResult = map.getString("type").flatMap(FluidData::typeKey);
            if (keyResult.isErr()) {
                return FluidData.fail(where + ".type is not a key");
            }
            FluidEffectType type = registries.registry(Registries.FLUID_EFFECT_TYPE)
                    .get(keyResult.value()).orElse(null);
            if (type == null) {
                return FluidData.fail(where + ".type " + keyResult.value().asString()
                        + " is not a registered fluid effect type");
            }
            // The registered effect type parses the entry without its type field.
            Result<FluidEffect> effect = type.parse(map.without("type"));
            if (effect.isErr()) {
                return prefix(effect, where + ": ");
            }
            builder.effect(effect.value());
        }
        return done();
    }

    /**
     * Uses orElseThrow, so callers must check parent.has(key) first, as every caller here does.
     * The path in where is the prefix both for the "must be a map" error and for unknown-key
     * errors one level deeper.
     */
    private static Result<DataMap> section(DataMap parent, String key, Set<String> allowed, String where) {
        DataValue node = parent.get(key).orElseThrow();
        if (!(node instanceof DataMap map)) {
            return FluidData.fail(where + " must be a map");
        }
        String unknown = unknown(map, allowed, where + ".");
        return unknown != null ? FluidData.fail(unknown) : Result.ok(map);
    }

    /**
     * Returns a message for the first key, in map.keys() order, that is not allowed, or null when
     * every key is allowed. The TreeSet sorts the hint alphabetically, e.g. "unknown field
     * physics.foo (expected one of: infinite-source, mixed-source, spread, viscosity)".
     */
    private static @Nullable String unknown(DataMap map, Set<String> allowed, String prefix) {
        for (String key : map.keys()) {
            if (!allowed.contains(key)) {
                return "unknown field " + prefix + key + " (expected one of: "
                        + String.join(", ", new TreeSet<>(allowed)) + ")";
            }
        }
        return null;
    }

    /**
     * Keeps the error code and prepends where to the message while changing the result's value
     * type, so a failure from any helper can be returned from a section method. It reads
     * failed.error(), so it is only called after isErr() is true.
     */
    private static <T, R> Result<R> prefix(Result<T> failed, String where) {
        MachineError error = failed.error();
        return Result.err(MachineError.of(error.code(), where + error.message()));
    }

    /**
     * Shared success value for the section methods; callers ignore the Boolean and only test
     * success.
     */
    private static Result<Boolean> done() {
        return Result.ok(Boolean.TRUE);
    }
}
