// Stand-in for Bukkit's InvalidConfigurationException (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.configuration;

/**
 * Thrown when a configuration text cannot be read.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
