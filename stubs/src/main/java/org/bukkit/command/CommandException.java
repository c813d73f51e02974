// Stand-in for the Bukkit server API (org.bukkit.command.CommandException): not the real server, see README.
package org.bukkit.command;

/** Thrown when running a command fails. */
public class CommandException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** With a message. */
    public CommandException(String msg) {
        super(msg);
    }

    /** With a message and a cause. */
    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
