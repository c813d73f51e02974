// Stand-in for the Bukkit server API (org.bukkit.configuration.InvalidConfigurationException): not the real server, see README.
package org.bukkit.configuration;

/** Thrown when a configuration text cannot be parsed. */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    /** With a message. */
    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    /** With a cause. */
    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
