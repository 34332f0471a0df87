// Stand-in for CraftEngine's ItemPacketSource (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item.network;

/**
 * Why an item is sent to a client.
 */
public final class ItemPacketSource {

    /** An item shown in an inventory: every processor applies. */
    public static final ItemPacketSource INVENTORY = new ItemPacketSource(false);

    /** Whether lore may be left out for this source. */
    public final boolean canSkipLore;

    public ItemPacketSource(boolean canSkipLore) {
        this.canSkipLore = canSkipLore;
    }
}
