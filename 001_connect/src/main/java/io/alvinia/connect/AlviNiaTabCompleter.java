/*
 * Supplies tab completion for the admin and vote commands. The first argument is matched against
 * fixed subcommand lists. For a few admin subcommands, the second argument offers online player
 * names or a pairing-code prefix. Matching is a case-insensitive prefix filter, and every other
 * position gets an empty list.
 */
package io.alvinia.connect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AlviNiaTabCompleter implements TabCompleter {

    private final AlviNiaConnect plugin;

    public AlviNiaTabCompleter(AlviNiaConnect plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The name is lowercased so the comparisons below are case-insensitive; the admin branch
        // also accepts msc, and the vote branch accepts vote and oyver.
        String cmdName = command.getName().toLowerCase();

        if (cmdName.equals("alvinia") || cmdName.equals("msc")) {
            if (args.length == 1) {
                List<String> list = new ArrayList<>();
                list.add("esle");
                list.add("link");
                // Without alvinia.admin, only the link subcommands are offered.
                if (sender.hasPermission("alvinia.admin")) {
                    list.add("bagla");
                    list.add("pair");
                    list.add("durum");
                    list.add("status");
                    list.add("party");
                    list.add("reload");
                    list.add("test");
                    list.add("testrulet");
                    list.add("yardim");
                }
                return filterPrefix(list, args[0]);
            } else if (args.length == 2) {
                // Both test subcommands suggest online player names, filtered by what has been
                // typed so far.
                if (args[0].equalsIgnoreCase("test") || args[0].equalsIgnoreCase("testrulet")) {
                    List<String> players = new ArrayList<>();
                    for (Player p : plugin.getServer().getOnlinePlayers()) {
                        players.add(p.getName());
                    }
                    return filterPrefix(players, args[1]);
                } else if (args[0].equalsIgnoreCase("bagla") || args[0].equalsIgnoreCase("pair")) {
                    // Pairing suggests only the fixed prefix MS-, returned without filtering
                    // whatever has been typed.
                    return Collections.singletonList("MS-");
                }
            }
        } else if (cmdName.equals("oy") || cmdName.equals("vote") || cmdName.equals("oyver")) {
            if (args.length == 1) {
                return filterPrefix(Arrays.asList("top", "siralama", "menu", "link"), args[0]);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Keeps the original order and casing of the options; for example, prefix TE on the admin list
     * yields test and testrulet, and an empty prefix keeps every option.
     */
    private List<String> filterPrefix(List<String> options, String prefix) {
        List<String> filtered = new ArrayList<>();
        String lowerPrefix = prefix.toLowerCase();
        for (String option : options) {
            if (option.toLowerCase().startsWith(lowerPrefix)) {
                filtered.add(option);
            }
        }
        return filtered;
    }
}
