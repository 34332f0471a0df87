// Stand-in for CraftEngine's EntityUtils (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entity helpers.
 */
public final class EntityUtils {

    /** Hands out the ids of client-only entities, far above the server's own. */
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger(1_000_000_000);
}
