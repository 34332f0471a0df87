// Stand-in for Bukkit's Levelled (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block.data;

/**
 * A block state with a level, such as a fluid (0 is a source).
 */
public interface Levelled extends BlockData {

    int getLevel();

    void setLevel(int level);
}
