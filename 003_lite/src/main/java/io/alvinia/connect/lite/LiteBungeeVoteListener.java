/*
 * Turns vote packets forwarded by a proxy into deliveries on this server. A BungeeCord-channel
 * message with sub-channel "Vote" is unpacked into the voter name, a reward label and a command
 * list, then handed to the reward manager. One instance is registered for each of two incoming
 * channels, and the channel check decides which copy is used.
 */
package io.alvinia.connect.lite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class LiteBungeeVoteListener implements PluginMessageListener {

    private final AlviNiaLite plugin;

    public LiteBungeeVoteListener(AlviNiaLite plugin) {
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
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(message));

            // Expected layout, each string written as DataOutput UTF (a 2-byte length, then the
            // bytes): sub-channel, voter name, reward label, a 4-byte command count, then that
            // many command strings.
            String subChannel = dis.readUTF();
            if (!"Vote".equals(subChannel)) {
                return;
            }

            String voterMc = dis.readUTF();
            String rewardName = dis.readUTF();
            // A zero or negative count reads no commands, so the vote falls back to the configured
            // reward commands. A count larger than the data runs into an EOFException, caught
            // below, and nothing is delivered.
            int commandCount = dis.readInt();

            List<String> commands = new ArrayList<String>();
            for (int i = 0; i < commandCount; i++) {
                commands.add(dis.readUTF());
            }

            // Proxy'den gelen LiteVoteData nesnesiyle ödülü veriyoruz
            LiteVoteData voteData = new LiteVoteData(0, voterMc, System.currentTimeMillis(), commands);
            plugin.getRewardManager().deliverVote(voteData);

            plugin.getLogger().info("[BungeeCord Forwarding] Lite oy teslim edildi: " + voterMc + 
                   (rewardName.isEmpty() ? "" : " (" + rewardName + ")"));

        } catch (Exception e) {
            plugin.getLogger().warning("[BungeeCord Forwarding] Alt sunucu Lite oy paketi hatasi: " + e.getMessage());
        }
    }
}
