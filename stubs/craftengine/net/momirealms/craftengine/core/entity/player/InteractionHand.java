// Stand-in for CraftEngine's InteractionHand (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.entity.player;

/**
 * The hand an interaction is made with.
 */
public enum InteractionHand {
    MAIN_HAND
}
