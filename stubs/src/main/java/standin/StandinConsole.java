// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import org.bukkit.command.ConsoleCommandSender;

/** The server console: op, every permission; messages are kept by the server. */
public class StandinConsole implements ConsoleCommandSender {
    private final StandinServer server;

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            server.consoleReceived(message);
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
