// Stand-in for CraftEngine's Property (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.property;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.momirealms.craftengine.core.util.Direction;

import org.jetbrains.annotations.NotNull;

/**
 * A block state property: its name and the values it may take, in order.
 */
public final class Property<T extends Comparable<T>> {

    private final String name;
    private final Class<T> type;
    private final List<T> values;

    private Property(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = values;
    }

    /**
     * A property from its configured values: booleans, directions, or else plain texts.
     */
    public static @NotNull Property<?> of(@NotNull String name, @NotNull List<?> configured) {
        List<String> texts = configured.stream().map(value -> value.toString().toLowerCase(Locale.ROOT)).toList();
        if (texts.stream().allMatch(text -> text.equals("true") || text.equals("false"))) {
            return new Property<>(name, Boolean.class, texts.stream().map(Boolean::valueOf).toList());
        }
        if (texts.stream().allMatch(text -> Arrays.stream(Direction.values()).anyMatch(d -> d.name().equalsIgnoreCase(text)))) {
            return new Property<>(name, Direction.class,
                    texts.stream().map(text -> Direction.valueOf(text.toUpperCase(Locale.ROOT))).toList());
        }
        return new Property<>(name, String.class, texts);
    }

    public @NotNull String name() {
        return name;
    }

    public @NotNull Class<T> valueClass() {
        return type;
    }

    public @NotNull List<T> possibleValues() {
        return values;
    }

    /**
     * @return the value written as the text, in any case, or empty when the property has no such value
     */
    public @NotNull Optional<T> optional(@NotNull String text) {
        return values.stream().filter(value -> value.toString().equalsIgnoreCase(text)).findFirst();
    }
}
