package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

/**
 * Stand-in for Bukkit's ConsoleCommandSender: the server console, which keeps what it receives
 * and shows it on the server's transcript.
 */
public class ConsoleCommandSender implements CommandSender {

    private final Server server;
    private final List<Component> messages = new ArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        server.print(Server.plainText(message));
    }

    /** Everything the console received, oldest first. */
    public List<Component> getMessages() { return messages; }
}
