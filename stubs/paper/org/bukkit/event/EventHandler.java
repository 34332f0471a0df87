// Stand-in for Bukkit's EventHandler (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link Listener} that takes one event; the plugin manager registers it.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /**
     * Whether the handler skips events already cancelled.
     */
    boolean ignoreCancelled() default false;
}
