/*
 * Turns declarative data maps into multiblock types and member behavior factories, and reports
 * rejected input as INVALID_DEFINITION Result errors. type takes the shape from a pattern: map, or
 * else a box: map, decodes it through pattern or box, then turns capacities: into a function
 * evaluated per structure. member looks up the listed type keys in the registry, so those types
 * must already be registered, and maps the role string onto a MultiblockMember builder.
 * IllegalArgumentException constraint failures from the shape records are caught and turned into
 * the same error form.
 */
package fr.syrelia.machineengine.api.multiblock;

import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.definition.DefinitionContext;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.machine.MachineBehavior;
import fr.syrelia.machineengine.api.registry.Registries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Builds multiblock types and multiblock members from data.
 *
 * <p>Imperative behaviors never come from data; this reads the declarative forms — a
 * pattern or a box for the shape, and for the member, a role that picks the ready-made
 * behavior.</p>
 */
public final class MultiblockDefinitions {

    /**
     * Static-only entry points; no instances are made.
     */
    private MultiblockDefinitions() {
    }

    /**
     * Decodes a multiblock type from {@code spec}.
     *
     * <pre>
     * pattern:                            # or box:
     *   layers: [["ABA", "B B", "ACA"]]   #   casing: minecraft:iron_block
     *   key:                              #   faces: [...]
     *     A: minecraft:iron_block         #   interior: [...]   (any block if omitted)
     *     B: minecraft:glass              #   min-size: 3 / max-size: 18 / width: 0
     *     C: minecraft:iron_block         #   open-top: false / controller: <block id>
     *   anchor: C
     *   rotate: true                      # default
     * capacities:                         # optional amount per storage
     *   power: 100                        # fixed amount
     *   water: {per-block: 2}             # amount x structure volume
     * </pre>
     */
    public static @NotNull Result<MultiblockType> type(@NotNull Key key, @NotNull DataMap spec) {
        Result<MultiblockShape> shape;
        // A pattern: map wins when both pattern: and box: are present; a key holding a non-map
        // value counts as absent and falls through to the next check.
        if (spec.get("pattern").orElse(null) instanceof DataMap pattern) {
            shape = pattern(pattern);
        } else if (spec.get("box").orElse(null) instanceof DataMap box) {
            shape = box(box);
        } else {
            return invalid("a multiblock needs a pattern: or a box: map");
        }
        if (shape.isErr()) {
            return Result.err(shape.error());
        }
        // An absent capacities: key decodes as an empty map, giving a function that yields no
        // capacities; a present value that is not a map is rejected.
        Result<Function<MultiblockStructure, Map<String, Long>>> capacities =
                capacities(spec.get("capacities").orElse(DataMap.EMPTY));
        if (capacities.isErr()) {
            return Result.err(capacities.error());
        }
        return Result.ok(new MultiblockType(key, shape.value(), capacities.value()));
    }

    /**
     * Decodes a member behavior. The role picks the ready-made behavior — no imperative
     * code involved.
     *
     * <pre>
     * multiblocks: [machineengine:tower]
     * role: frame            # forms and re-checks the structure
     * </pre>
     *
     * <pre>
     * role: valve            # exposes the structure's storages for insertion and extraction
     * storages: [items]
     * exclusive: false       # when true, inserts only into a storage while the others are empty
     * </pre>
     *
     * <pre>
     * role: port             # bound to exactly one storage, pushing outward with a
     * storages: [gas]        # budget only while its port mode is "output"
     * output-rate: 500
     * </pre>
     */
    public static @NotNull Result<MachineBehavior.Factory> member(@NotNull DataMap config,
            @NotNull DefinitionContext context) {
        // A missing key and a malformed list both lead to the same error below.
        Result<List<Key>> keys = config.require("multiblocks")
                .flatMap(Codecs.list(Codecs.KEY)::decode);
        if (keys.isErr()) {
            return invalid("multiblocks: a list of multiblock type keys is required");
        }
        List<MultiblockType> types = new java.util.ArrayList<>();
        // Lookup stops at the first unregistered key, so the error names only that one.
        for (Key key : keys.value()) {
            MultiblockType type = context.registries().registry(Registries.MULTIBLOCK_TYPE)
                    .get(key).orElse(null);
            if (type == null) {
                return invalid("multiblocks: " + key.asString() + " is not a registered multiblock type");
            }
            types.add(type);
        }
        MultiblockMember.Builder builder = MultiblockMember.of(types);
        // A storages: value that fails to decode becomes an empty list rather than an error, so a
        // valve then reports missing storages and a port reports a wrong count; frames ignore the
        // list.
        List<String> storages = config.get("storages")
                .map(value -> Codecs.list(Codecs.STRING).decode(value).toOptional().orElse(List.of()))
                .orElse(List.of());
        // A missing or non-string role: defaults to frame; any other unknown string falls to the
        // default branch.
        return switch (config.getString("role").toOptional().orElse("frame")) {
            case "frame" -> Result.ok(builder.frame());
            case "valve" -> {
                if (storages.isEmpty()) {
                    yield invalid("a valve needs storages");
                }
                // A missing or non-boolean exclusive: becomes false.
                boolean exclusive = config.getBool("exclusive").toOptional().orElse(false);
                yield Result.ok(builder.valve(storages, exclusive));
            }
            case "port" -> {
                if (storages.size() != 1) {
                    yield invalid("a port needs exactly one storage");
                }
                // Without a usable output-rate: the budget is Long.MAX_VALUE; the lambda ignores
                // the structure, so every structure size gets the same budget.
                long rate = config.getLong("output-rate").toOptional().orElse(Long.MAX_VALUE);
                yield Result.ok(builder.port(storages.getFirst(), structure -> rate));
            }
            default -> invalid("role must be frame, valve or port");
        };
    }

    private static Result<MultiblockShape> pattern(DataMap spec) {
        Result<DataValue> layersSpec = spec.require("layers");
        // Checks both that layers: exists and that it is a list; each element is then decoded on
        // its own so the error can say what a layer must be.
        if (layersSpec.isErr() || !(layersSpec.value() instanceof DataValue.DataList layerList)) {
            return invalid("pattern.layers must be a list of layers");
        }
        List<List<String>> layers = new java.util.ArrayList<>();
        for (DataValue layer : layerList.values()) {
            Result<List<String>> rows = Codecs.list(Codecs.STRING).decode(layer);
            if (rows.isErr()) {
                return invalid("each pattern layer is a list of rows (strings)");
            }
            layers.add(rows.value());
        }
        if (!(spec.get("key").orElse(null) instanceof DataMap keySpec)) {
            return invalid("pattern.key must be a map of character: block(s)");
        }
        Map<Character, Set<Key>> key = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, DataValue> entry : keySpec.entries().entrySet()) {
            // A space is refused because the pattern treats it as an unchecked cell; length counts
            // UTF-16 units, so a character needing two units is refused too.
            if (entry.getKey().length() != 1 || entry.getKey().equals(" ")) {
                return invalid("pattern.key: '" + entry.getKey() + "' is not one character");
            }
            // A single block id or a list of ids per character (OR set).
            Result<List<Key>> blocks = entry.getValue() instanceof DataValue.DataString single
                    ? Codecs.parseKey(single.value()).map(List::of)
                    : Codecs.list(Codecs.KEY).decode(entry.getValue());
            if (blocks.isErr() || blocks.value().isEmpty()) {
                return invalid("pattern.key." + entry.getKey() + " must be a block id or a list of them");
            }
            // Set.copyOf drops duplicate ids, so [a, a] becomes {a}.
            key.put(entry.getKey().charAt(0), Set.copyOf(blocks.value()));
        }
        // The empty-string default makes a missing anchor fail the length check, so anchor: is in
        // effect required.
        String anchor = spec.getString("anchor").toOptional().orElse("");
        if (anchor.length() != 1) {
            return invalid("pattern.anchor must be one character");
        }
        // The Pattern record checks the rest: at least one layer, every non-space symbol in the
        // key, and the anchor exactly once. For example, layers ["ABA","B B","ACA"] with anchor C
        // pass, while anchor A fails with found 4. The exception message is forwarded after a
        // pattern: prefix.
        try {
            return Result.ok(new MultiblockShape.Pattern(layers, key, anchor.charAt(0),
                    spec.getBool("rotate").toOptional().orElse(true)));
        } catch (IllegalArgumentException e) {
            return invalid("pattern: " + e.getMessage());
        }
    }

    private static Result<MultiblockShape> box(DataMap spec) {
        // A missing or non-string casing and a malformed id both give the same error.
        Result<Key> casing = spec.getString("casing").flatMap(Codecs::parseKey);
        if (casing.isErr()) {
            return invalid("box.casing must be a block id");
        }
        Result<List<Key>> faces = spec.require("faces").flatMap(Codecs.list(Codecs.KEY)::decode);
        if (faces.isErr()) {
            return invalid("box.faces must be a list of block ids");
        }
        // With no interior: key any block is accepted inside; an explicit empty list instead
        // yields a set that accepts none.
        java.util.function.Predicate<Key> interior = block -> true; // default: any block inside
        if (spec.has("interior")) {
            Result<List<Key>> allowed = spec.require("interior").flatMap(Codecs.list(Codecs.KEY)::decode);
            if (allowed.isErr()) {
                return invalid("box.interior must be a list of block ids");
            }
            Set<Key> set = Set.copyOf(allowed.value());
            interior = set::contains;
        }
        // controller stays null unless given; when given, a bad value is an error rather than
        // being ignored.
        Key controller = null;
        if (spec.has("controller")) {
            Result<Key> parsed = spec.getString("controller").flatMap(Codecs::parseKey);
            if (parsed.isErr()) {
                return invalid("box.controller must be a block id");
            }
            controller = parsed.value();
        }
        // Missing or non-integer sizes fall back to the defaults without an error, and the Box
        // record then requires 3 <= min <= max with the casing among the faces. For example,
        // min-size: 20 with no max-size gives max 18, which is rejected.
        try {
            return Result.ok(new MultiblockShape.Box(casing.value(), Set.copyOf(faces.value()), interior,
                    spec.getInt("min-size").toOptional().orElse(MultiblockShape.Box.MIN_SIZE),
                    spec.getInt("max-size").toOptional().orElse(MultiblockShape.Box.MAX_SIZE),
                    spec.getInt("width").toOptional().orElse(0),
                    spec.getBool("open-top").toOptional().orElse(false),
                    controller));
        } catch (IllegalArgumentException e) {
            return invalid("box: " + e.getMessage());
        }
    }

    private static Result<Function<MultiblockStructure, Map<String, Long>>> capacities(DataValue spec) {
        if (!(spec instanceof DataMap map)) {
            return invalid("capacities must be a map of storage: amount");
        }
        // Fixed and per-block amounts are split at decode time so the returned function only does
        // arithmetic; map keys are unique, so a storage lands in only one of the two.
        Map<String, Long> fixed = new java.util.HashMap<>();
        Map<String, Long> perBlock = new java.util.HashMap<>();
        for (Map.Entry<String, DataValue> entry : map.entries().entrySet()) {
            if (entry.getValue() instanceof DataValue.DataLong amount) {
                fixed.put(entry.getKey(), amount.value());
            } else if (entry.getValue() instanceof DataMap per && per.getLong("per-block").isOk()) {
                perBlock.put(entry.getKey(), per.getLong("per-block").value());
            } else {
                return invalid("capacities." + entry.getKey() + " must be a number or {per-block: number}");
            }
        }
        // The function builds a fresh map on each call. Per-block amounts are multiplied by the
        // volume, clamped to at least 1: water {per-block: 2} on a 27-block structure gives 54,
        // and on a zero-volume one gives 2. Math.multiplyExact throws ArithmeticException on
        // overflow when the function is evaluated, not during decoding.
        return Result.ok(structure -> {
            Map<String, Long> capacities = new java.util.HashMap<>(fixed);
            perBlock.forEach((storage, weight) -> capacities.put(storage,
                    Math.multiplyExact(weight, (long) Math.max(1, structure.volume()))));
            return capacities;
        });
    }

    /**
     * Generic in T so one helper fits every Result type returned here.
     */
    private static <T> Result<T> invalid(String message) {
        return Result.err(MachineError.of(DiagnosticCodes.INVALID_DEFINITION, message));
    }
}
