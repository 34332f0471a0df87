// Stand-in for CraftEngine's ItemDisplayContext (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.entity.display;

/**
 * How an item display shows its item.
 */
public enum ItemDisplayContext {
    /** The item as it is, untransformed. */
    NONE;

    /**
     * @return the id the entity data carries
     */
    public int id() {
        return ordinal();
    }
}
