// Stand-in for zMenu's DefaultButtonValue (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api.button;

/**
 * The defaults an inventory hands to each button loader. MachineEngine's loaders read none of them,
 * and the slots and item of a button are set by the inventory loader itself.
 */
public class DefaultButtonValue {
}
