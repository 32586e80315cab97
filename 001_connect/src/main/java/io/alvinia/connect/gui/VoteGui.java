/*
 * Builds and opens the vote menu: a 27-slot inventory filled with border panes, with four items on
 * top for voting, rewards, vote-party progress and the player's own vote statistics. Names and
 * lore come from the language manager, with placeholders filled from the vote-party and stats
 * managers when the menu opens. The menu is therefore a snapshot and is not refreshed while open.
 * Items are built by createItemSafe, which picks the first material name the running server knows.
 */
package io.alvinia.connect.gui;

import io.alvinia.connect.AlviNiaConnect;
import io.alvinia.connect.effects.EffectUtils;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class VoteGui {

    public static final String GUI_TAG = "AlviNiaVoteGui";

    /** Slot of the vote item, the one click that GuiListener answers. */
    static final int VOTE_SLOT = 11;

    public static void open(AlviNiaConnect plugin, Player player) {
        String title = plugin.getLanguageManager().getMessage("gui.title");
        // 27 slots make three rows of nine. Slots 11, 13 and 15 sit in the middle row at columns
        // three, five and seven, and slot 22 is the centre of the bottom row.
        Inventory inv = Bukkit.createInventory(new GuiHolder(), 27, title);

        // Decorative border glass pane
        ItemStack border = createItemSafe(
                new String[]{"GRAY_STAINED_GLASS_PANE", "STAINED_GLASS_PANE"},
                (short) 7,
                "§7",
                null
        );

        // Every slot gets the border first, and the menu items set afterwards overwrite their
        // slots. Reversing these steps would hide the items behind panes.
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, border);
        }

        // 1. Oy Ver (Slot 11) - DIAMOND
        String voteName = plugin.getLanguageManager().getMessage("gui.vote_item_name");
        List<String> voteLore = plugin.getLanguageManager().getStringList("gui.vote_item_lore");
        inv.setItem(VOTE_SLOT, createItemSafe(
                new String[]{"DIAMOND"},
                (short) 0,
                voteName, voteLore
        ));

        // 2. Oylama Ödülleri (Slot 13) - CHEST / EMERALD
        String rewardsName = plugin.getLanguageManager().getMessage("gui.rewards_item_name");
        List<String> rewardsLore = plugin.getLanguageManager().getStringList("gui.rewards_item_lore");
        inv.setItem(13, createItemSafe(
                new String[]{"CHEST", "EMERALD"},
                (short) 0,
                rewardsName, rewardsLore
        ));

        // 3. Oylama Partisi (Slot 15) - BEACON / NETHER_STAR / CAKE
        String partyName = plugin.getLanguageManager().getMessage("gui.party_item_name");
        int current = plugin.getVotePartyManager().getCurrentVotes();
        int required = plugin.getVotePartyManager().getRequiredVotes();
        int remaining = plugin.getVotePartyManager().getRemainingVotes();
        int percent = plugin.getVotePartyManager().getPercent();
        String bar = plugin.getVotePartyManager().getProgressBar();

        // The arguments after the key come in placeholder and value pairs that are substituted
        // into the lore.
        List<String> partyRaw = plugin.getLanguageManager().getStringList(
                "gui.party_item_lore",
                "{current}", String.valueOf(current),
                "{required}", String.valueOf(required),
                "{remaining}", String.valueOf(remaining),
                "{percent}", String.valueOf(percent),
                "{bar}", bar
        );

        inv.setItem(15, createItemSafe(
                new String[]{"BEACON", "NETHER_STAR", "CAKE"},
                (short) 0,
                partyName, partyRaw
        ));

        // 4. İstatistiklerim (Slot 22) - BOOK / PAPER
        String statsName = plugin.getLanguageManager().getMessage("gui.stats_item_name");
        // Statistics are looked up by the player's current name.
        int total = plugin.getStatsManager().getTotalVotes(player.getName());
        int month = plugin.getStatsManager().getMonthVotes(player.getName());
        int streak = plugin.getStatsManager().getStreak(player.getName());
        boolean today = plugin.getStatsManager().hasVotedToday(player.getName());

        String todayStr = today ?
                plugin.getLanguageManager().getMessage("gui.stats_voted_yes") :
                plugin.getLanguageManager().getMessage("gui.stats_voted_no");

        List<String> statsRaw = plugin.getLanguageManager().getStringList(
                "gui.stats_item_lore",
                "{total_votes}", String.valueOf(total),
                "{month_votes}", String.valueOf(month),
                "{streak}", String.valueOf(streak),
                "{voted_today}", todayStr
        );

        inv.setItem(22, createItemSafe(
                new String[]{"BOOK", "PAPER"},
                (short) 0,
                statsName, statsRaw
        ));

        // Open the inventory
        player.openInventory(inv);

        // Play click sound
        EffectUtils.playSoundSafe(player, "UI_BUTTON_CLICK", "CLICK", 1.0f, 1.2f);
    }

    /**
     * Tries each name in order with Material.valueOf, which throws for names the server lacks, and
     * the first match wins. For example, {"CHEST", "EMERALD"} gives CHEST whenever CHEST exists,
     * and if no name matches the item becomes STONE. Name and lore are set only when they are
     * non-null and the material has item meta.
     */
    private static ItemStack createItemSafe(String[] names, short data, String displayName, List<String> lore) {
        Material mat = null;
        for (String name : names) {
            try {
                mat = Material.valueOf(name);
                if (mat != null) {
                    break;
                }
            } catch (Exception ignored) {
            }
        }

        if (mat == null) {
            mat = Material.STONE;
        }

        ItemStack item = new ItemStack(mat, 1, data);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (displayName != null) {
                meta.setDisplayName(displayName);
            }
            if (lore != null) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
