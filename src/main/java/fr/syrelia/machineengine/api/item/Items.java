package fr.syrelia.machineengine.api.item;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.StorageCodec;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.resource.ResourceCategory;
import fr.syrelia.machineengine.api.resource.ResourceComponentType;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;

import java.util.Objects;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * The Items resource category, plus an item's storage identity.
 *
 * <p>An item variant carries its identity as the {@link #DATA} resource
 * component; two items only interchange in storage when their {@link ItemData}
 * matches.
 */
public final class Items {

    private Items() {}

    /**
     * Static fields initialize in textual order. CATEGORY must precede ITEM, and DATA_CODEC must
     * precede DATA, or those fields would capture null.
     */
    public static final ResourceCategory CATEGORY = ResourceCategory.builder(MachineEngineKeys.key("items"))
            .unit("items")
            .build();

    /** Storage codec for {@link ItemData}. */
    public static final StorageCodec<ItemData> DATA_CODEC = StorageCodec.of(data -> DataMap.builder()
            .put("id", data.item().asString())
            .put("bytes", Codecs.BYTES.encode(data.data()))
            .build(), raw -> {
        if (raw instanceof DataMap map) {
            // The id must be a string that parses as a key. It is checked before the bytes, so a
            // bad id is reported even when the bytes are also bad.
            Result<Key> id = map.getString("id").flatMap(Codecs::parseKey);
            if (id.isErr()) {
                return Result.err(id.error());
            }
            // Missing or undecodable bytes yield that error instead of an ItemData.
            return map.require("bytes").flatMap(Codecs.BYTES::decode).map(bytes -> new ItemData(id.value(), bytes));
        }
        return Result.err(MachineError.SerializationError.at("", "expected item data (map)"));
    });

    /** The resource component carrying an item variant's identity. */
    public static final ResourceComponentType<ItemData> DATA =
            ResourceComponentType.of(MachineEngineKeys.key("item_data"), ItemData.class, DATA_CODEC);

    /** The generic Items resource type. */
    public static final ResourceType ITEM = ResourceType.of(MachineEngineKeys.key("item"), CATEGORY);

    /**
     * The storage variant for an item: generic Items with its identity stored as
     * {@link #DATA}.
     */
    public static @NotNull ResourceVariant variant(@NotNull ItemData data) {
        // Items with different data tags produce different variants and do not stack in storage.
        return ITEM.variant().with(DATA, data);
    }

    /** Matches an item resource whose item id equals the given one. */
    public static @NotNull ResourcePredicate ofItem(@NotNull Key itemId) {
        // Only the item id is compared, so every data-tag variant of that item matches.
        return ResourcePredicate.type(ITEM)
                .and(ResourcePredicate.component(DATA, data -> data.item().equals(itemId)));
    }

    /**
     * Matches an item resource whose item id is in the given item tag.
     */
    public static @NotNull ResourcePredicate inTag(@NotNull Key tag) {
        // A null tag fails when the predicate is built, not each time it is tested.
        Objects.requireNonNull(tag);
        return (variant, tags) -> {
            if (variant.type() != ITEM) {
                return false;
            }
            ItemData data = variant.components().get(DATA);
            // An item variant without a DATA component never matches.
            return data != null && tags.containsItem(tag, data.item());
        };
    }

    /** Matches any item resource. */
    public static @NotNull ResourcePredicate anyItem() {
        // This matches any item, whatever its id or data tag.
        return ResourcePredicate.type(ITEM);
    }
}
