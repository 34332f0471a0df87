// Stand-in for CraftEngine's EntityTypesProxy (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.proxy.minecraft.world.entity;

/**
 * The game's entity types (in the stand-in world, their ids).
 */
public final class EntityTypesProxy {

    public static final Object ITEM_DISPLAY = "minecraft:item_display";
}
