// Stand-in for zMenu's ButtonLoader (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api.loader;

import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.button.DefaultButtonValue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the buttons of one {@code type:} from an inventory file.
 */
public abstract class ButtonLoader {

    private final Plugin plugin;
    private final String name;

    /**
     * @param plugin the plugin the loader belongs to
     * @param name   the {@code type:} value of the buttons it loads
     */
    protected ButtonLoader(@NotNull Plugin plugin, @NotNull String name) {
        this.plugin = plugin;
        this.name = name;
    }

    public @NotNull Plugin getPlugin() {
        return plugin;
    }

    public @NotNull String getName() {
        return name;
    }

    /**
     * @param configuration the whole inventory file
     * @param path          the button's section path, ending with its separator ({@code items.<name>.})
     * @return the button, or null to leave it out of the inventory
     */
    public abstract @Nullable Button load(@NotNull YamlConfiguration configuration, @NotNull String path, @NotNull DefaultButtonValue defaultButtonValue);
}
