// Stand-in for Bukkit's ClickType (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.inventory;

/**
 * How a player clicked a slot of an open inventory.
 */
public enum ClickType {

    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    DROP,
    CONTROL_DROP;

    /**
     * @return whether the click was made with the right mouse button
     */
    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }
}
