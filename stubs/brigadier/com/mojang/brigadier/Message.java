// Stand-in for brigadier's Message (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier;

/**
 * A text shown to whoever typed a command.
 */
public interface Message {

    String getString();
}
