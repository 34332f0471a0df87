// Stand-in for brigadier's LiteralMessage (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier;

/**
 * A message of plain text.
 *
 * @param getString the text
 */
public record LiteralMessage(String getString) implements Message {
}
