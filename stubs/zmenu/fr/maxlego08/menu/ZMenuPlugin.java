// Stand-in for zMenu's plugin (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu;

import fr.maxlego08.menu.api.ButtonManager;
import fr.maxlego08.menu.api.InventoryManager;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The menu plugin: offers its {@link InventoryManager} and {@link ButtonManager} as services, and
 * the console verb {@code click <player> <slot> [left|right|shift_left]} on open menus.
 */
public final class ZMenuPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        ZButtonManager buttons = new ZButtonManager();
        ZInventoryManager inventories = new ZInventoryManager(this, buttons);
        getServer().getServicesManager().register(ButtonManager.class, buttons, this, ServicePriority.Normal);
        getServer().getServicesManager().register(InventoryManager.class, inventories, this, ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(inventories, this);
        ((CraftServer) getServer()).registerConsoleVerb("click", inventories::click);
    }
}
