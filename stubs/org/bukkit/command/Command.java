package org.bukkit.command;

/** Stand-in for Bukkit's Command: a named command, handed to its executor when it runs. */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
