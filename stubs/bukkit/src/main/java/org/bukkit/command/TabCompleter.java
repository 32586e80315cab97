// Stand-in for the Bukkit API (not the real Bukkit): completes the arguments of a plugin command.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
