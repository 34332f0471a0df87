// Stand-in for CraftEngine's ImmutableBlockState (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.momirealms.craftengine.core.block.behavior.BlockBehavior;
import net.momirealms.craftengine.core.block.property.Property;
import net.momirealms.craftengine.core.registry.Holder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One state of a custom block: a value for each of its properties. A block has one instance per combination.
 */
public final class ImmutableBlockState {

    private final BlockDefinition owner;
    private final Map<String, Comparable<?>> values;
    /** Set when the block manager registers the block. */
    int registryId = -1;

    ImmutableBlockState(@NotNull BlockDefinition owner, @NotNull Map<String, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public @NotNull Holder<BlockDefinition> owner() {
        return owner.holder();
    }

    public @NotNull BlockBehavior behavior() {
        return owner.behavior();
    }

    /**
     * @return false: the states of custom blocks are never air
     */
    public boolean isEmpty() {
        return false;
    }

    public @NotNull BlockStateWrapper customBlockState() {
        return new BlockStateWrapper(registryId, this);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> @Nullable Property<T> getProperty(@NotNull String name) {
        return (Property<T>) owner.getProperty(name);
    }

    /**
     * @throws IllegalArgumentException when the block has no such property
     */
    public <T extends Comparable<T>> @NotNull T get(@NotNull Property<T> property) {
        T value = getNullable(property);
        if (value == null) {
            throw new IllegalArgumentException(owner.id() + " has no property " + property.name());
        }
        return value;
    }

    public <T extends Comparable<T>> @Nullable T getNullable(@NotNull Property<T> property) {
        return property.valueClass().isInstance(values.get(property.name()))
                ? property.valueClass().cast(values.get(property.name())) : null;
    }

    /**
     * @return the state of the same block with the property set to the value
     * @throws IllegalArgumentException when the block has no such state
     */
    public <T extends Comparable<T>> @NotNull ImmutableBlockState with(@NotNull Property<T> property, @NotNull T value) {
        Map<String, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property.name(), value);
        return owner.state(changed);
    }

    public static <T extends Comparable<T>> @NotNull ImmutableBlockState with(@NotNull ImmutableBlockState state,
            @NotNull Property<T> property, @NotNull T value) {
        return state.with(property, value);
    }

    /**
     * @return the state as text, such as {@code ns:id[facing=north,active=false]}
     */
    @Override
    public String toString() {
        return owner.id() + (values.isEmpty() ? "" : values.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue().toString().toLowerCase(java.util.Locale.ROOT))
                .collect(Collectors.joining(",", "[", "]")));
    }
}
