// Stand-in for CraftEngine's InteractionResult (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.entity.player;

/**
 * What an interaction hook did.
 */
public enum InteractionResult {
    /** Not handled: other handling continues. */
    PASS,
    /** Handled, and the vanilla use is cancelled. */
    SUCCESS_AND_CANCEL,
    /** Not handled with the item: the block's own use without an item is tried. */
    TRY_EMPTY_HAND
}
