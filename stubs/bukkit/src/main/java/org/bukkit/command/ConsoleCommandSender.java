// Stand-in for the Bukkit API (not the real Bukkit): the server console, an operator with every permission.
package org.bukkit.command;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(String message) {
        Server.print(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
