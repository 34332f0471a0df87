/*
 * Converts DataMap and DataValue trees into CraftEngine NBT tags and back. Maps become compound
 * tags entry by entry, and each scalar kind maps to its matching tag. Lists become plain list tags
 * when every element has the same tag class; otherwise they become a marker compound holding {v:
 * element} wrappers. Reading reverses this by recognising the marker compound, and it folds other
 * tag kinds onto the nearest data kind.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.momirealms.craftengine.libraries.nbt.ByteArrayTag;
import net.momirealms.craftengine.libraries.nbt.ByteTag;
import net.momirealms.craftengine.libraries.nbt.CompoundTag;
import net.momirealms.craftengine.libraries.nbt.DoubleTag;
import net.momirealms.craftengine.libraries.nbt.FloatTag;
import net.momirealms.craftengine.libraries.nbt.ListTag;
import net.momirealms.craftengine.libraries.nbt.LongTag;
import net.momirealms.craftengine.libraries.nbt.NumericTag;
import net.momirealms.craftengine.libraries.nbt.StringTag;
import net.momirealms.craftengine.libraries.nbt.Tag;

import org.jetbrains.annotations.NotNull;

public final class NbtData {
    /**
     * A compound whose only key is this one and holds a list is read back as a mixed list, so a
     * map with just this entry and a list value also reads back as a list.
     */
    private static final String MIXED = "__mixed";
    /**
     * Key that holds each element inside its wrapper compound in a mixed list.
     */
    private static final String VALUE = "v";

    private NbtData() {
    }

    @NotNull
    public static CompoundTag toTag(@NotNull DataMap map) {
        CompoundTag tag = new CompoundTag();
        // Each value is converted recursively, so nested maps become nested compounds.
        map.entries().forEach((key, value) -> tag.put(key, toTag(value)));
        return tag;
    }

    @NotNull
    public static Tag toTag(@NotNull DataValue value) {
        return switch (value) {
            case DataMap map -> toTag(map);
            case DataValue.DataString text -> new StringTag(text.value());
            case DataValue.DataLong number -> LongTag.valueOf(number.value());
            case DataValue.DataDouble number -> new DoubleTag(number.value());
            case DataValue.DataBool flag -> ByteTag.valueOf(flag.value());
            case DataValue.DataBytes bytes -> new ByteArrayTag(bytes.value());
            case DataValue.DataList list -> {
                // A list whose elements share one tag type is written as a plain list tag; a mixed list wraps
                // each element in its own compound under a marker key.
                List<Tag> elements = list.values().stream().map(NbtData::toTag).toList();
                // An empty list counts as homogeneous and yields an empty list tag. [1, 2] gives
                // two LongTags and stays plain; ["a", 1] gives a StringTag and a LongTag and is
                // wrapped.
                boolean homogeneous = elements.stream().map(Tag::getClass).distinct().count() <= 1;
                if (homogeneous) {
                    ListTag tag = new ListTag();
                    for (Tag element : elements) tag.add(element);
                    yield tag;
                }
                ListTag wrapped = new ListTag();
                for (Tag element : elements) {
                    CompoundTag holder = new CompoundTag();
                    holder.put(VALUE, element);
                    wrapped.add(holder);
                }
                CompoundTag mixed = new CompoundTag();
                mixed.put(MIXED, wrapped);
                yield mixed;
            }
        };
    }

    @NotNull
    public static DataMap toData(@NotNull CompoundTag tag) {
        Map<String, DataValue> entries = new LinkedHashMap<>();
        // LinkedHashMap keeps the tag's iteration order.
        for (var entry : tag.entrySet()) entries.put(entry.getKey(), toData(entry.getValue()));
        return DataMap.of(entries);
    }

    @NotNull
    public static DataValue toData(@NotNull Tag tag) {
        return switch (tag) {
            // This case must come before the plain CompoundTag case, or marker compounds would
            // read as maps.
            case CompoundTag compound when compound.size() == 1 && compound.get(MIXED) instanceof ListTag wrapped -> {
                List<DataValue> values = new ArrayList<>(wrapped.size());
                for (int i = 0; i < wrapped.size(); i++) {
                    Tag holder = wrapped.get(i);
                    // An element without a value holder is read as a bare tag.
                    values.add(holder instanceof CompoundTag wrapper && wrapper.get(VALUE) != null
                            ? toData(wrapper.get(VALUE)) : toData(holder));
                }
                yield DataValue.list(values);
            }
            case CompoundTag compound -> toData(compound);
            case StringTag text -> DataValue.of(text.value());
            // Every ByteTag reads as a boolean; this case must come before NumericTag.
            case ByteTag flag -> DataValue.of(flag.booleanValue());
            // DoubleTag and FloatTag are matched before NumericTag so their fractions survive; any
            // other numeric tag becomes a long.
            case DoubleTag number -> DataValue.of(number.value());
            case FloatTag number -> DataValue.of(number.getAsFloat());
            case NumericTag number -> DataValue.of(number.getAsLong());
            case ByteArrayTag bytes -> new DataValue.DataBytes(bytes.getAsByteArray());
            case ListTag list -> {
                List<DataValue> values = new ArrayList<>(list.size());
                for (int i = 0; i < list.size(); i++) values.add(toData(list.get(i)));
                yield DataValue.list(values);
            }
            // Any other tag kind is kept as its string form.
            default -> DataValue.of(tag.getAsString());
        };
    }
}
