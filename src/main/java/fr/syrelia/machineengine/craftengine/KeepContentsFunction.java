/*
 * Lets a broken machine's dropped item carry its kept contents. When a drop passes through this
 * loot function, it takes the drop's position and asks the current host to claim any contents
 * waiting there. It returns the enriched stack if the claim succeeds, or the item unchanged
 * otherwise.
 */
package fr.syrelia.machineengine.craftengine;

import net.momirealms.craftengine.bukkit.api.BukkitAdaptor;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.loot.LootContext;
import net.momirealms.craftengine.core.loot.function.LootFunction;
import net.momirealms.craftengine.core.loot.function.LootFunctionFactory;
import net.momirealms.craftengine.core.plugin.context.parameter.DirectContextParameters;
import net.momirealms.craftengine.core.world.WorldPosition;

import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** Absorbs the kept contents of a broken machine into its dropped item. */
final class KeepContentsFunction implements LootFunction {
    /**
     * The factory ignores its configuration section and builds a fresh, stateless instance each
     * time.
     */
    static final LootFunctionFactory<KeepContentsFunction> FACTORY = section -> new KeepContentsFunction();

    @Override
    public Item apply(Item item, LootContext context) {
        CraftEngineMachineHost host = CraftEngineMachineHost.current();
        WorldPosition at = context.getOptionalParameter(DirectContextParameters.POSITION).orElse(null);
        // If there is no host, no position, or the drop is empty, there is nothing to claim, so
        // the item passes through untouched.
        if (host == null || at == null || item.isEmpty()) {
            return item;
        }
        World world = (World) at.world().platformWorld();
        // Coordinates are floored, not cast, so negative ones land on the right block: x = -0.5
        // floors to -1, whereas an int cast would give 0.
        fr.syrelia.machineengine.api.world.WorldPosition position = fr.syrelia.machineengine.api.world.WorldPosition.of(
                world.getKey(),
                (int) Math.floor(at.x()),
                (int) Math.floor(at.y()),
                (int) Math.floor(at.z()));
        // claim returns null when nothing pending matches this position and item, and the original
        // drop is then kept.
        ItemStack kept = host.keptContents().claim(position, (ItemStack) item.platformItem());
        return kept == null ? item : BukkitAdaptor.adapt(kept);
    }
}
