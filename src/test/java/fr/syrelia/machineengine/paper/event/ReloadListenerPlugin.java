package fr.syrelia.machineengine.paper.event;

import fr.syrelia.machineengine.api.paper.event.MachineEngineReloadEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A test plugin that knows only Bukkit events: it logs every registry reload the event bridge
 * mirrors as a {@link MachineEngineReloadEvent}.
 */
public final class ReloadListenerPlugin extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onReload(MachineEngineReloadEvent event) {
        getLogger().info("Bukkit event: " + event.getRegistry() + " reloaded, accepted " + event.isAccepted());
    }
}
