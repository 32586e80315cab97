/*
 * Reads vote packets that the proxy forwards on the BungeeCord plugin channel and hands each one
 * to the reward manager as a VoteData, so that rewards run on this backend server. The packet is
 * read strictly in order: sub-channel, username, reward name, a command count, then that many
 * command strings. Any read failure is logged and the vote is dropped.
 */
package io.alvinia.connect.bungee;

import io.alvinia.connect.AlviNiaConnect;
import io.alvinia.connect.VoteData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class BungeeVoteListener implements PluginMessageListener {
    private final AlviNiaConnect plugin;

    public BungeeVoteListener(AlviNiaConnect plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Proxy her oyu iki kanaldan da gönderir; yalnızca BungeeCord kanalı okunur. Bu kanalı proxy
        // oyuncu istemcisinden sunucuya iletmez, alvinia:vote'u ise iletir: o kanaldaki mesaj bir
        // oyuncudan gelmiş olabilir.
        if (!channel.equals("BungeeCord")) {
            return;
        }

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));

            String subChannel = in.readUTF();
            // Other BungeeCord sub-channels share this channel, so anything not tagged Vote is
            // ignored before the rest is read.
            if (!"Vote".equals(subChannel)) {
                return;
            }

            String username = in.readUTF();
            String rewardName = in.readUTF();
            int commandsCount = in.readInt();
            List<String> commands = new ArrayList<>();
            // A zero or negative count gives an empty command list. A count larger than the
            // strings present ends in an EOF error, which is caught below.
            for (int i = 0; i < commandsCount; i++) {
                commands.add(in.readUTF());
            }

            VoteData voteData = new VoteData(0, username, "", "", rewardName, commands);
            plugin.getRewardManager().processVote(voteData);

            plugin.getLogger().info("[BungeeCord Forwarding] Oy alt sunucuda teslim edildi: " + username + (rewardName.isEmpty() ? "" : " (" + rewardName + ")"));

        } catch (Exception e) {
            plugin.getLogger().warning("[BungeeCord Forwarding] Alt sunucu paketi islenirken hata: " + e.getMessage());
        }
    }
}
