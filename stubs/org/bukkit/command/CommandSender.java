package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** Stand-in for Bukkit's CommandSender: whoever runs a command and receives its messages. */
public interface CommandSender extends Audience {

    @Override
    void sendMessage(Component message);
}
