// Stand-in for CraftEngine's ContextKey (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.plugin.context;

/**
 * The key of one typed parameter of a context.
 */
public final class ContextKey<T> {
}
