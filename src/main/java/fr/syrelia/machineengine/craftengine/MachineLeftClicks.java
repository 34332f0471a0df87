/*
 * Routes left clicks on CraftEngine custom blocks that are machines to the interactions registered
 * for the machine's type. Only main-hand left clicks are handled, and events already cancelled
 * never reach the handler.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.paper.MachineInteractions;
import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.List;

import net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent;
import net.momirealms.craftengine.core.entity.player.InteractionHand;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

final class MachineLeftClicks implements Listener {
    /**
     * Looks up the machine at the clicked block's position.
     */
    private final CraftEngineMachineHost host;

    MachineLeftClicks(CraftEngineMachineHost host) {
        this.host = host;
    }

    // Offers a main-hand left click on a machine to its interactions; the first one that handles it cancels the event.
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onClick(CustomBlockInteractEvent event) {
        if (event.action() != CustomBlockInteractEvent.Action.LEFT_CLICK || event.hand() != InteractionHand.MAIN_HAND) return;
        Block block = event.bukkitBlock();
        // The position is built from the world key and the block coordinates; blocks with no
        // machine are ignored.
        MachineInstance machine = host.machineAt(WorldPosition.of(block.getWorld().getKey(), block.getX(), block.getY(), block.getZ()));
        if (machine == null) return;
        List<MachineInteractions.Interaction> interactions = MachineInteractions.of(machine.inspect().type());
        if (interactions.isEmpty()) return;
        Player player = event.player();
        // Each interaction receives the player, the main-hand item, the machine, the block, the
        // clicked face and the sneaking state.
        MachineInteractions.Click click = new MachineInteractions.Click(player, player.getInventory().getItemInMainHand(), machine, block,
                event.clickedFace(), player.isSneaking());
        for (MachineInteractions.Interaction interaction : interactions) if (interaction.attack(click)) {
            event.setCancelled(true);
            return;
        }
    }
}
