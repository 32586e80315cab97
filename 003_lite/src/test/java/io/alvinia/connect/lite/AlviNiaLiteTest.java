package io.alvinia.connect.lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BatchPanel;
import standin.Output;
import standin.panel.Panel;

/** AlviNiaLite as the stand-in server enables it from target/classes, paired with the stand-in panel. */
class AlviNiaLiteTest {

    @TempDir
    static File dir;
    static Panel panel;
    static Server server;
    static AlviNiaLite plugin;
    static int started;

    @BeforeAll
    static void start() throws Exception {
        // This saved position lets later tests search output from before enabling, as the banner
        // and heartbeat checks do.
        started = Output.mark();
        panel = new Panel(0);
        server = new Server(dir);
        server.load(new File("target/classes"));
        server.enable();
        plugin = (AlviNiaLite) server.getPluginManager().getPlugin("AlviNiaLite");
        plugin.getConfig().set("api_url", "http://127.0.0.1:" + panel.getPort());
        panel.line("code MS-LITE01 Lite");
        server.line("alvinia bagla MS-LITE01");
        Output.await("Başarıyla bağlandı! Sunucu: Lite");
        // Steve, an operator, is the player the command and vote tests act as or reward.
        server.line("join Steve op");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        panel.stop();
    }

    static YamlConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
    }

    /** A proxy's vote packet, base64 as the console's message line takes it. */
    static String vote(String voter, String... commands) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Vote");
        out.writeUTF(voter);
        out.writeUTF("Site");
        out.writeInt(commands.length);
        for (String command : commands) {
            out.writeUTF(command);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void enableWritesItsFilesAndLogsTheBanner() throws Exception {
        Output.await(started, "AlviNiaConnect Lite Edition v1.0.0 aktif edildi!");
        assertTrue(new File(dir, "plugins/AlviNiaLite/config.yml").isFile());
        assertTrue(new File(dir, "plugins/AlviNiaLite/offline_queue.yml").isFile());
    }

    @Test
    void pairingSavesTheTokenAndShowsRefusals() throws Exception {
        String token = file("config.yml").getString("api_token");
        panel.line("code MS-LITE02 Lite Two");
        Output.mark();
        server.line("alvinia bagla MS-LITE02");
        Output.await("Başarıyla bağlandı! Sunucu: Lite Two");
        assertNotEquals(token, file("config.yml").getString("api_token"));
        assertEquals("Lite Two", file("config.yml").getString("server_name"));
        server.line("alvinia bagla MS-LITE02");
        Output.await("Eşleştirme başarısız: Gecersiz veya kullanilmis eslestirme kodu.");
        server.line("alvinia bagla");
        Output.await("Kullanım: /alvinia bagla <eşleştirme_kodu>");
        server.line("join Alex");
        server.line("as Alex alvinia bagla MS-LITE03");
        Output.await("[Alex] Bu komutu kullanma yetkiniz yok.");
    }

    @Test
    void adminCommandsShowStatusReloadTestAndHelp() throws Exception {
        Output.mark();
        server.line("alvinia durum");
        Output.await("Durum: ● Bağlı (Aktif)");
        File config = new File(plugin.getDataFolder(), "config.yml");
        String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // Rewrites only the vote_url line on disk; the oy link below shows the reload read it.
        Files.write(config.toPath(), text.replaceAll("vote_url: .*", "vote_url: https://vote.example/new").getBytes(StandardCharsets.UTF_8));
        server.line("alvinia reload");
        server.line("as Steve oy");
        Output.await("[Steve]   ▶ https://vote.example/new");
        // Expected to run the same give Steve diamond 1 that command-less queued votes get at
        // join, then broadcast.
        server.line("as Steve alvinia test");
        Output.await("[server] ran: give Steve diamond 1");
        Output.await("[broadcast] [AlviNia] Steve sunucumuza oy verdi ve odulunu aldi!");
        server.line("alvinia nothing");
        Output.await("/alvinia test        - Test ödülü gönderir.");
    }

    @Test
    void voteCommandShowsTheVoteLinkToAnyPlayer() throws Exception {
        server.line("join Ayla");
        Output.mark();
        server.line("as Ayla oy");
        Output.await("[Ayla]   AlviNia Oy Verme Bağlantısı:");
    }

    @Test
    void polledVotesAreDeliveredOrQueuedAndAcknowledged() throws Exception {
        Output.mark();
        panel.line("vote Steve VIP | /eco give {player} 100");
        panel.line("vote Steve");
        panel.line("vote Zed");
        Output.await("[server] ran: eco give Steve 100");
        Output.await("[Steve] [AlviNia] Oy verdigin icin tesekkurler! Odullerin teslim edildi.");
        assertTrue(Output.await("ack Lite").length() > 0);
        Thread.sleep(200);
        assertEquals(1, file("offline_queue.yml").getInt("queue.zed", 0));
        assertFalse(Output.await("[broadcast] [AlviNia] Steve").contains("give Zed"));
    }

    @Test
    void aVoteThatFailsMidBatchLeavesItAndTheVotesBeforeItAcknowledged() throws Exception {
        // Vote 12 has a null voter, so it fails between two good votes; 11 and 12 must still be
        // acknowledged and 13 run.
        BatchPanel api = new BatchPanel("{id: 11, voter_mc: Steve, commands: ['say one']}", "{id: 12, voter_mc: null}",
                "{id: 13, voter_mc: Steve, commands: ['say three']}");
        String url = plugin.getConfig().getString("api_url");
        Output.await(started, "heartbeat Lite"); // the first heartbeat is for the panel stand-in
        Output.mark();
        // Redirects the live config so polling reaches the BatchPanel; finally restores the
        // panel's URL for the other tests.
        plugin.getConfig().set("api_url", api.url());
        try {
            String printed = Output.await("[server] ran: say three");
            // Text containing "ran: say one" once, with more after it, splits into two parts: vote
            // 11 ran exactly once.
            assertEquals(2, printed.split("ran: say one").length);
            assertTrue(api.acked.containsAll(Arrays.asList(11, 12)));
        } finally {
            plugin.getConfig().set("api_url", url);
            api.stop();
        }
    }

    @Test
    void queuedRewardsAreDeliveredOnceEachOnJoin() throws Exception {
        // Three proxy votes for Bob, who is offline; the first two carry no commands.
        server.line("message Steve BungeeCord " + vote("Bob"));
        server.line("message Steve BungeeCord " + vote("Bob"));
        server.line("message Steve BungeeCord " + vote("Bob", "give {player} emerald 5"));
        Thread.sleep(300);
        // The expected count covers only the two command-less votes; the third waits apart, its
        // command running once at join below.
        assertEquals(2, file("offline_queue.yml").getInt("queue.bob", 0));
        Output.mark();
        server.line("join Bob");
        // Run after the join so its heading ends the awaited text, which then holds all the join
        // printed.
        server.line("alvinia durum");
        String printed = Output.await("=== [ AlviNia Lite Bağlantı Durumu ] ===");
        // Three parts mean two diamond rewards, one per counted vote; two parts below mean the
        // emerald command ran once.
        assertEquals(3, printed.split("ran: give Bob diamond 1").length);
        assertEquals(2, printed.split("ran: give Bob emerald 5").length);
        assertEquals(0, file("offline_queue.yml").getInt("queue.bob", 0));
        assertNull(file("offline_queue.yml").getConfigurationSection("commands.bob"));
    }

    @Test
    void forwardedVoteRunsItsOwnCommandsForAnOnlineVoterFromTheBungeeCordChannelOnly() throws Exception {
        Output.mark();
        // The proxy sends each vote on both channels; a player's client can send on alvinia:vote.
        server.line("message Steve alvinia:vote " + vote("Steve", "/eco give {player} 70"));
        server.line("message Steve BungeeCord " + vote("Steve", "/eco give {player} 50"));
        String printed = Output.await("[server] ran: eco give Steve 50");
        // Neither the default reward nor the command of the alvinia:vote packet may run.
        assertFalse(printed.contains("give Steve diamond") || printed.contains("give Steve 70"));
    }

    @Test
    void heartbeatReachesThePanelWhilePaired() throws Exception {
        Output.await(started, "heartbeat Lite");
    }
}
