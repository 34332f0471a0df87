// Stand-in for zMenu's Placeholders (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api.utils;

/**
 * The per-build values a button is drawn with. MachineEngine only ever passes an empty one, so the
 * stand-in holds none; menu texts are resolved through {@link fr.maxlego08.menu.api.placeholder.LocalPlaceholder}.
 */
public class Placeholders {
}
