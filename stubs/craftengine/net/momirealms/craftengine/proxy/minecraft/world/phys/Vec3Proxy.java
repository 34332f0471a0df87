// Stand-in for CraftEngine's Vec3Proxy (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.proxy.minecraft.world.phys;

import org.joml.Vector3d;

/**
 * The game's vectors.
 */
public final class Vec3Proxy {

    public static final Object ZERO = new Vector3d();
}
