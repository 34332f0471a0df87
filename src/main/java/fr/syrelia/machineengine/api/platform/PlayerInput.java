package fr.syrelia.machineengine.api.platform;

/**
 * The movement keys a player is pressing.
 */
public record PlayerInput(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean sneak,
                          boolean sprint) {
}
