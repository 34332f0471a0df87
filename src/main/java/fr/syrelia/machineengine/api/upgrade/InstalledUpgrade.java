package fr.syrelia.machineengine.api.upgrade;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An upgrade attached to a machine: the {@link UpgradeType} and how many of it are stacked (at least 1).
 *
 * @see UpgradeType
 */
public record InstalledUpgrade(@NotNull UpgradeType type, int count) {

    /**
     * The count is only checked to be at least 1. It is not checked against the type's maxStack
     * here.
     */
    public InstalledUpgrade {
        Objects.requireNonNull(type);
        if (count < 1) {
            throw new IllegalArgumentException("count must be at least 1");
        }
    }

    @Override
    public @NotNull UpgradeType type() {
        return this.type;
    }

}
