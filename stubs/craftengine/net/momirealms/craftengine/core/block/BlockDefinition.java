// Stand-in for CraftEngine's BlockDefinition (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.momirealms.craftengine.core.block.behavior.BlockBehavior;
import net.momirealms.craftengine.core.block.property.Property;
import net.momirealms.craftengine.core.loot.function.LootFunction;
import net.momirealms.craftengine.core.registry.Holder;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A custom block as configured: its properties and states, behaviors, the vanilla block standing in for it and
 * what it drops.
 */
public final class BlockDefinition {

    /**
     * One drop: an item id (custom or vanilla), a count and the functions applied to it.
     */
    public record Loot(@NotNull Key item, int count, @NotNull List<LootFunction> functions) {
    }

    private final Key id;
    private final Holder<BlockDefinition> holder = new Holder<>(this);
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<String, Comparable<?>>, ImmutableBlockState> states = new LinkedHashMap<>();
    private final Material material;
    private List<BlockBehavior> behaviors = List.of();
    private BlockBehavior behavior = new BlockBehavior() { };
    private List<Loot> loot = List.of();

    /**
     * Makes one state per combination of the property values; the first value of each is the default.
     */
    public BlockDefinition(@NotNull Key id, @NotNull List<Property<?>> properties, @NotNull Material material) {
        this.id = id;
        this.material = material;
        List<Map<String, Comparable<?>>> combinations = List.of(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            this.properties.put(property.name(), property);
            List<Map<String, Comparable<?>>> next = new ArrayList<>();
            for (Map<String, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.possibleValues()) {
                    Map<String, Comparable<?>> values = new LinkedHashMap<>(combination);
                    values.put(property.name(), value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        combinations.forEach(values -> states.put(values, new ImmutableBlockState(this, values)));
    }

    public @NotNull Key id() {
        return id;
    }

    @NotNull Holder<BlockDefinition> holder() {
        return holder;
    }

    public @NotNull ImmutableBlockState defaultState() {
        return states.values().iterator().next();
    }

    public @NotNull Iterable<ImmutableBlockState> states() {
        return states.values();
    }

    public @Nullable Property<?> getProperty(@NotNull String name) {
        return properties.get(name);
    }

    @NotNull ImmutableBlockState state(@NotNull Map<String, Comparable<?>> values) {
        ImmutableBlockState state = states.get(values);
        if (state == null) {
            throw new IllegalArgumentException(id + " has no state " + values);
        }
        return state;
    }

    /**
     * @return the vanilla block standing in for this block in the world
     */
    public @NotNull Material material() {
        return material;
    }

    /**
     * @return every behavior, in configured order
     */
    public @NotNull List<BlockBehavior> behaviors() {
        return behaviors;
    }

    /**
     * @return the one behavior, or one that finds the behaviors of a type among all of them
     */
    public @NotNull BlockBehavior behavior() {
        return behavior;
    }

    public void setBehaviors(@NotNull List<BlockBehavior> behaviors) {
        this.behaviors = List.copyOf(behaviors);
        this.behavior = behaviors.size() == 1 ? behaviors.getFirst() : new BlockBehavior() {
            @Override
            public <T> @Nullable T getFirst(@NotNull Class<T> type) {
                return behaviors.stream().map(behavior -> behavior.getFirst(type))
                        .filter(java.util.Objects::nonNull).findFirst().orElse(null);
            }

            @Override
            public <T> void let(@NotNull Class<T> type, @NotNull Consumer<? super T> action) {
                behaviors.forEach(behavior -> behavior.let(type, action));
            }
        };
    }

    public @NotNull List<Loot> loot() {
        return loot;
    }

    public void setLoot(@NotNull List<Loot> loot) {
        this.loot = List.copyOf(loot);
    }

    @Override
    public String toString() {
        return id.asString();
    }
}
