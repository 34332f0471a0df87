package fr.syrelia.machineengine.api.upgrade;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * An upgrade: a stackable type contributing modifiers.
 * <p>
 * Each upgrade keeps its effects as {@linkplain Modifier modifiers}; one upgrade may contribute several modifiers.
 * </p>
 *
 * @see InstalledUpgrade
 */
public final class UpgradeType implements Keyed {

    /**
     * UpgradeType does not override equals, so the equality checks and the set deduplication in
     * UpgradeActions compare instances.
     */
    private final Key key;

    private final List<Modifier> modifiers;

    private final int maxStack;

    private UpgradeType(Key key, List<Modifier> modifiers, int maxStack) {
        this.key = key;
        // The list is immutable, and List.of or List.copyOf reject null modifiers with an
        // exception.
        this.modifiers = List.copyOf(modifiers);
        this.maxStack = maxStack;
    }

    /**
     * Creates a new upgrade contributing the given modifiers, stackable up to <code>maxStack</code>.
     *
     * @param key       the identifying key
     * @param maxStack  the maximum stack count (at least 1)
     * @param modifiers the modifiers of the upgrade
     */
    public static @NotNull UpgradeType of(@NotNull Key key, int maxStack, @NotNull Modifier... modifiers) {
        // The modifiers may be empty, which gives an upgrade that only occupies room.
        if (maxStack < 1) {
            throw new IllegalArgumentException("maxStack must be at least 1");
        }
        return new UpgradeType(Objects.requireNonNull(key), List.of(modifiers), maxStack);
    }

    @Override
    public @NotNull Key key() {
        return this.key;
    }

    /**
     * Returns the contributed modifiers.
     */
    public @NotNull List<Modifier> modifiers() {
        return this.modifiers;
    }

    /**
     * Returns the maximum stack count (at least 1).
     */
    public int maxStack() {
        return this.maxStack;
    }

    @Override
    public String toString() {
        return "UpgradeType[" + this.key.asString() + "]";
    }

}
