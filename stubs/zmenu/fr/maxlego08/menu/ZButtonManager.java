// Stand-in for zMenu's button manager (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu;

import fr.maxlego08.menu.api.ButtonManager;
import fr.maxlego08.menu.api.loader.ButtonLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The registered button loaders, by the {@code type:} they load.
 */
final class ZButtonManager implements ButtonManager {

    private final Map<String, ButtonLoader> loaders = new ConcurrentHashMap<>();

    @Override
    public void register(@NotNull ButtonLoader loader) {
        loaders.put(loader.getName(), loader);
    }

    @Override
    public void unregisters(@NotNull Plugin plugin) {
        loaders.values().removeIf(loader -> loader.getPlugin() == plugin);
    }

    @Nullable ButtonLoader loader(@NotNull String type) {
        return loaders.get(type);
    }
}
