package fr.syrelia.machineengine.api.paper;

import fr.syrelia.machineengine.api.world.WorldPosition;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The inventory menus of machines. Implemented by the Paper adapter, hooked by behaviors.
 */
public interface MachineMenus
{
    /**
     * Opens the inventory page of the machine at the position, for the player.
     *
     * @param player the viewer
     * @param position the position of the machine
     * @return {@code true} if a page was opened
     */
    boolean open(@NotNull Player player, @NotNull WorldPosition position);

    /**
     * Opens a named menu of the machine at the position, for the player.
     *
     * @param player the viewer
     * @param position the position of the machine
     * @param menu the key of the menu
     * @return {@code true} if the menu was opened
     */
    boolean open(@NotNull Player player, @NotNull WorldPosition position, @NotNull String menu);

    /**
     * @return the menu service of the running server, or {@code null} when no adapter provides it
     */
    @Nullable
    static MachineMenus current()
    {
        // Null until the adapter registers itself. Callers must check for null.
        return Holder.current;
    }

    /**
     * Reserved to the adapter.
     *
     * @param menus the menu service
     */
    @ApiStatus.Internal
    static void setCurrent(@Nullable MachineMenus menus)
    {
        // Passing null clears the service.
        Holder.current = menus;
    }

    /**
     * Static holder.
     */
    @ApiStatus.Internal
    final class Holder
    {
        /**
         * Interface fields are implicitly final, hence this holder. volatile makes the value
         * published on one thread visible on others.
         */
        private static volatile @Nullable MachineMenus current;

        private Holder()
        {
        }
    }

}
