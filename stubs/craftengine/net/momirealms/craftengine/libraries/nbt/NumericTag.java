// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import org.jetbrains.annotations.NotNull;

/**
 * A number tag.
 */
public abstract class NumericTag implements Tag {

    /**
     * @return the number
     */
    public abstract @NotNull Number getAsNumber();

    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }

    @Override
    public @NotNull Tag copy() {
        return this;
    }

    @Override
    public @NotNull String getAsString() {
        return getAsNumber().toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag tag && tag.getId() == getId() && tag.getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
