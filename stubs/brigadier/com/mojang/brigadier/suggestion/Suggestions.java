// Stand-in for brigadier's Suggestions (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * The completions offered for the argument being typed.
 *
 * @param texts the completions, in the order they were suggested
 */
public record Suggestions(List<String> texts) {
}
