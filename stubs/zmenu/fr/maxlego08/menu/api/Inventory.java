// Stand-in for zMenu's Inventory (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api;

import fr.maxlego08.menu.api.button.Button;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A menu read from one inventory file: its title, size and buttons, in file order.
 */
public final class Inventory {

    private final String name;
    private final int size;
    private final int updateInterval;
    private final List<Button> buttons;

    /**
     * @param name           the title, MiniMessage text that may hold placeholders
     * @param updateInterval how often, in milliseconds, the menu's live items are refreshed
     */
    public Inventory(@NotNull String name, int size, int updateInterval, @NotNull List<Button> buttons) {
        this.name = name;
        this.size = size;
        this.updateInterval = updateInterval;
        this.buttons = List.copyOf(buttons);
    }

    public @NotNull String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public @NotNull List<Button> getButtons() {
        return buttons;
    }
}
