package fr.syrelia.machineengine.api.platform;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holder of the installed version-specific {@link NmsAccess}.
 */
public final class Nms {

    /**
     * Volatile so an access installed on one thread is seen by get on all threads.
     */
    private static volatile @Nullable NmsAccess access;

    private Nms() {
    }

    /**
     * The installed version access.
     *
     * @throws IllegalStateException if no access has been installed yet.
     */
    public static @NotNull NmsAccess get() {
        NmsAccess current = access;
        if (current == null) {
            throw new IllegalStateException("MachineEngine has not loaded yet: no version access");
        }
        return current;
    }

    @ApiStatus.Internal
    public static void install(@NotNull NmsAccess implementation) {
        // Replaces any earlier access. Installing null makes get throw again.
        access = implementation;
    }
}
