// Stand-in for the FoliaLib scheduler library, written from MachineEngine's callers; not the real library. It is packaged inside the plugin jar as the shaded scheduler library.
package fr.syrelia.machineengine.libs.folialib;

import fr.syrelia.machineengine.libs.folialib.impl.PlatformScheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Entry point of the scheduler library for one plugin: tells whether the server is Folia and hands
 * out the plugin's scheduler, which schedules through the Bukkit scheduler.
 */
public final class FoliaLib {

    private final PlatformScheduler scheduler;

    public FoliaLib(@NotNull Plugin plugin) {
        this.scheduler = new PlatformScheduler(plugin);
    }

    /**
     * Folia is recognised by its region server class.
     */
    public boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public @NotNull PlatformScheduler getScheduler() {
        return scheduler;
    }
}
