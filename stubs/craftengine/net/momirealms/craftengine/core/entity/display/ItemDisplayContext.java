// Stand-in for CraftEngine's ItemDisplayContext (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.entity.display;

/**
 * How an item display shows its item.
 */
public enum ItemDisplayContext {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    HEAD,
    GUI,
    GROUND,
    FIXED;

    /**
     * @return the id the entity data carries
     */
    public int id() {
        return ordinal();
    }
}
