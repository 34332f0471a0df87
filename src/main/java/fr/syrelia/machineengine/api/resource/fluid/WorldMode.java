package fr.syrelia.machineengine.api.resource.fluid;

/**
 * What the world shows wherever a fluid is placed.
 */
public enum WorldMode {
    /**
     * Declaration order sets ordinal() and compareTo(), so reordering changes both.
     */
    NONE,
    VANILLA,
    PLACEABLE
}
