package fr.syrelia.machineengine.craftengine.item;

import fr.syrelia.machineengine.api.item.UpgradeItem;
import fr.syrelia.machineengine.api.paper.PaperItemBehavior;

import net.kyori.adventure.key.Key;
import net.momirealms.craftengine.core.item.behavior.ItemBehaviorFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Marks an item as the one installing the {@code upgrade} type; machines take it in through their upgrade
 * actions.
 */
public final class UpgradeItemBehavior extends PaperItemBehavior implements UpgradeItem {

    public static final ItemBehaviorFactory<UpgradeItemBehavior> FACTORY = (pack, path, id, section) ->
            new UpgradeItemBehavior(Key.key(section.getNonEmptyString("upgrade")));

    private final Key upgrade;

    UpgradeItemBehavior(@NotNull Key upgrade) {
        this.upgrade = upgrade;
    }

    @Override
    @NotNull
    public Key upgrade() {
        return upgrade;
    }
}
