/*
 * Builds two storage codecs, one for resource variants and one for resource stacks, bound to the
 * resource type and component registries given to the constructor. A variant is written as a map
 * holding its type key and, only when it has components, a nested components map keyed by
 * component key strings. A stack is the same map plus an amount. Decoding parses the type key,
 * looks the type up, and decodes each component through its registered codec, keeping unregistered
 * keys raw. Failures come back as Result errors, and component serialization errors get their path
 * placed under components.
 */
package fr.syrelia.machineengine.core.resource;

import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.data.StorageCodec;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.resource.ResourceComponentType;
import fr.syrelia.machineengine.api.resource.ResourceComponents;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;

import java.util.Map;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Built-in {@link StorageCodec}s for {@link ResourceVariant} and {@link ResourceStack}.
 *
 * <p>Every component is stored by its registered key (string) and decoded through the registered
 * component's codec. Keys with no registered component are preserved raw instead of being
 * dropped.
 */
public final class ResourceCodecs {

    private final StorageCodec<ResourceVariant> variant;
    private final StorageCodec<ResourceStack> stack;

    /** Builds the codecs against the given registries. */
    public ResourceCodecs(@NotNull RegistryAccess registries) {
        // Both registries are resolved once here and captured by the decode lambdas below.
        Registry<ResourceType> types = registries.registry(Registries.RESOURCE_TYPE);
        Registry<ResourceComponentType<?>> components = registries.registry(Registries.RESOURCE_COMPONENT_TYPE);

        // Input that is not a map is rejected with an empty path, naming the kind of data found.
        this.variant = StorageCodec.of(
                ResourceCodecs::encodeVariant,
                data -> data instanceof DataMap map
                        ? decodeVariant(map, types, components)
                        : Result.err(MachineError.SerializationError.at(
                        "", "expected a resource (map) but found " + data.kind())));

        // Encoding a stack reuses the variant map and adds an amount entry, so decoding reads
        // type, components and amount from one map.
        this.stack = StorageCodec.of(
                stack -> encodeVariant(stack.variant()).with("amount", DataValue.of(stack.amount())),
                data -> {
                    if (!(data instanceof DataMap map)) {
                        return Result.err(MachineError.SerializationError.at(
                                "", "expected a resource stack (map) but found " + data.kind()));
                    }
                    Result<Long> amount = map.getLong("amount");
                    if (amount.isErr()) {
                        return Result.err(amount.error());
                    }
                    // Zero is accepted; only a negative amount fails, with its error path set to
                    // amount.
                    if (amount.value() < 0) {
                        return Result.err(MachineError.SerializationError.at(
                                "amount", "amount must not be negative"));
                    }
                    // The variant is decoded only after the amount passes, so a bad amount is
                    // reported even when the type is also bad.
                    return decodeVariant(map, types, components)
                            .map(variant -> new ResourceStack(variant, amount.value()));
                });
    }

    public @NotNull StorageCodec<ResourceVariant> variant() {
        return variant;
    }

    public @NotNull StorageCodec<ResourceStack> stack() {
        return stack;
    }

    private static DataMap encodeVariant(ResourceVariant variant) {
        DataMap.Builder builder = DataMap.builder()
                .put("type", variant.type().key().asString());
        ResourceComponents components = variant.components();
        // With no components, no components key is written at all, and decodeVariant reads that
        // back as the type's plain variant.
        if (!components.isEmpty()) {
            DataMap.Builder encoded = DataMap.builder();
            for (ResourceComponentType<?> type : components.types()) {
                encoded.put(type.key().asString(), encodeComponent(type, components));
            }
            // Components without a registered type are written back as they were read.
            components.unknown().forEach((key, raw) -> encoded.put(key.asString(), raw));
            builder.put("components", encoded.build());
        }
        return builder.build();
    }

    private static <T> DataValue encodeComponent(ResourceComponentType<T> type, ResourceComponents components) {
        // cast gives the stored value its declared type, so the typed codec can encode it.
        return type.codec().encode(type.cast(components.get(type)));
    }

    private static Result<ResourceVariant> decodeVariant(
            DataMap map,
            Registry<ResourceType> types,
            Registry<ResourceComponentType<?>> componentTypes
    ) {
        // A missing type entry, a type that is not a string, and a malformed key all stop decoding
        // here.
        Result<Key> typeKey = map.getString("type").flatMap(Codecs::parseKey);
        if (typeKey.isErr()) {
            return Result.err(typeKey.error());
        }
        ResourceType type = types.get(typeKey.value()).orElse(null);
        if (type == null) {
            // A well-formed key with no registered type becomes a MissingResource error naming the
            // resource type registry and the key.
            return Result.err(new MachineError.MissingResource(Registries.RESOURCE_TYPE.key(), typeKey.value()));
        }
        if (!map.has("components")) {
            return Result.ok(type.variant());
        }
        Result<DataMap> encoded = map.getMap("components");
        if (encoded.isErr()) {
            return Result.err(encoded.error());
        }

        ResourceComponents.Builder builder = ResourceComponents.builder();
        for (Map.Entry<String, DataValue> entry : encoded.value().entries().entrySet()) {
            Result<Key> componentKey = Codecs.parseKey(entry.getKey());
            if (componentKey.isErr()) {
                return Result.err(underComponents(componentKey.error(), entry.getKey()));
            }
            ResourceComponentType<?> componentType = componentTypes.get(componentKey.value()).orElse(null);
            // An unregistered component key is kept raw instead of failing, and encodeVariant
            // writes it back unchanged.
            if (componentType == null) {
                builder.unknown(componentKey.value(), entry.getValue());
                continue;
            }
            // Decoding stops at the first component that fails, so later entries of the map are
            // not examined.
            Result<?> decoded = decodeInto(builder, componentType, entry.getValue());
            if (decoded.isErr()) {
                return Result.err(underComponents(decoded.error(), entry.getKey()));
            }
        }
        return Result.ok(new ResourceVariant(type, builder.build()));
    }

    private static <T> Result<T> decodeInto(
            ResourceComponents.Builder builder, ResourceComponentType<T> type, DataValue data) {
        // ifOk sets the value into the builder only when decoding succeeded.
        return type.codec().decode(data).ifOk(value -> builder.set(type, value));
    }

    /**
     * Only serialization errors get the path prefix, so a failure in component mymod:heat is
     * placed under components.mymod:heat. Other error kinds pass through unchanged.
     */
    private static MachineError underComponents(MachineError error, String component) {
        return error instanceof MachineError.SerializationError serialization
                ? serialization.under("components." + component) : error;
    }
}
