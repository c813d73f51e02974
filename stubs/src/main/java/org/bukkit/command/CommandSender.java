// Stand-in for the Bukkit server API (org.bukkit.command.CommandSender): not the real server, see README.
package org.bukkit.command;

/** Something that can run commands and receive messages. */
public interface CommandSender {

    /** Sends a message to this sender. */
    void sendMessage(String message);

    /** @return the sender's name */
    String getName();

    /** @return whether the sender has the permission */
    boolean hasPermission(String name);

    /** @return whether the sender is a server operator */
    boolean isOp();
}
