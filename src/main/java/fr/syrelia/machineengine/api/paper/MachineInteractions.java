package fr.syrelia.machineengine.api.paper;

import fr.syrelia.machineengine.api.machine.MachineInstance;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.key.Key;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interaction hooks of a machine with the world, registered per machine type.
 */
public final class MachineInteractions
{
    /**
     * The concurrent map and copy-on-write lists let registration run while interactions are being
     * iterated.
     */
    private static final Map<Key, List<Interaction>> BY_TYPE = new ConcurrentHashMap<>();

    private MachineInteractions()
    {
    }

    /**
     * Registers an interaction for every instance of the type.
     *
     * @param machineType the machine type
     * @param interaction the interaction
     */
    public static void register(@NotNull Key machineType, @NotNull Interaction interaction)
    {
        // A null interaction is rejected here. A null machine type fails in the map, which refuses
        // null keys.
        Objects.requireNonNull(interaction);
        // The list is created atomically on first registration. The same interaction may be added
        // twice and then runs twice.
        BY_TYPE.computeIfAbsent(machineType, key -> new CopyOnWriteArrayList<>()).add(interaction);
    }

    /**
     * Unregisters an interaction.
     *
     * @param machineType the machine type
     * @param interaction the interaction to remove
     */
    public static void unregister(@NotNull Key machineType, @NotNull Interaction interaction)
    {
        List<Interaction> list = BY_TYPE.get(machineType);
        if (list != null)
        {
            // List.remove drops only the first occurrence. An emptied list stays in the map.
            list.remove(interaction);
        }
    }

    /**
     * @param machineType the machine type
     * @return the interactions registered for the type
     */
    @NotNull
    public static List<Interaction> of(@NotNull Key machineType)
    {
        // Returns the registry's own list for a known type, so changes to it alter the
        // registrations. An unknown type gets an immutable empty list.
        return BY_TYPE.getOrDefault(machineType, List.of());
    }

    /**
     * A player interaction with a machine.
     *
     * @param player the player
     * @param item the held item
     * @param machine the machine
     * @param block the concrete block clicked
     * @param face the face of the block clicked, or {@code null}
     * @param sneaking whether the player is sneaking
     */
    public record Click(@NotNull Player player, @NotNull ItemStack item, @NotNull MachineInstance machine,
        @NotNull Block block, @Nullable BlockFace face, boolean sneaking)
    {
    }

    /**
     * An interaction interface: everything defaults to "not handled".
     */
    public interface Interaction
    {
        /**
         * Called on a right click on the machine.
         *
         * @param click the click
         * @return {@code true} to cancel the interaction
         */
        default boolean use(@NotNull Click click)
        {
            // The default of false leaves the click uncancelled.
            return false;
        }

        /**
         * Called on a left click on the machine.
         *
         * @param click the click
         * @return {@code true} to cancel the interaction
         */
        default boolean attack(@NotNull Click click)
        {
            // The default of false leaves the click uncancelled.
            return false;
        }

        /**
         * Called when an entity steps on the machine.
         *
         * @param machine the machine
         * @param entity the entity
         */
        default void steppedOn(@NotNull MachineInstance machine, @NotNull Entity entity)
        {
        }
    }

}
