package io.alvinia.connect.lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Output;

/** AlviNiaLite as the stand-in server enables it from target/classes. */
class AlviNiaLiteTest {

    @TempDir
    static File dir;
    static Server server;
    static AlviNiaLite plugin;

    @BeforeAll
    static void start() throws Exception {
        Output.mark();
        server = new Server(dir);
        server.load(new File("target/classes"));
        server.enable();
        plugin = (AlviNiaLite) server.getPluginManager().getPlugin("AlviNiaLite");
        server.line("join Steve op");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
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
        Output.await("AlviNiaConnect Lite Edition v1.0.0 aktif edildi!");
        assertTrue(new File(dir, "plugins/AlviNiaLite/config.yml").isFile());
        assertTrue(new File(dir, "plugins/AlviNiaLite/offline_queue.yml").isFile());
    }

    @Test
    void adminCommandsShowStatusReloadTestAndHelp() throws Exception {
        Output.mark();
        server.line("alvinia durum");
        Output.await("Durum: ● Bağlı Değil");
        File config = new File(plugin.getDataFolder(), "config.yml");
        String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        Files.write(config.toPath(), text.replace("vote_url: \"https://alvinia.io\"", "vote_url: \"https://vote.example/new\"").getBytes(StandardCharsets.UTF_8));
        server.line("alvinia reload");
        server.line("as Steve oy");
        Output.await("[Steve]   ▶ https://vote.example/new");
        server.line("as Steve alvinia test");
        Output.await("[server] ran: give Steve diamond 1");
        Output.await("[broadcast] [AlviNia] Steve sunucumuza oy verdi ve odulunu aldi!");
        server.line("alvinia nothing");
        Output.await("/alvinia test        - Test ödülü gönderir.");
    }

    @Test
    void voteCommandShowsTheVoteLinkToAnyPlayer() throws Exception {
        server.line("join Alex");
        Output.mark();
        server.line("as Alex oy");
        Output.await("[Alex]   AlviNia Oy Verme Bağlantısı:");
    }

    static int queued(String name) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "offline_queue.yml")).getInt("queue." + name, 0);
    }

    @Test
    void queuedRewardsAreDeliveredOnceEachOnJoin() throws Exception {
        server.line("message Steve alvinia:vote " + vote("Bob"));
        server.line("message Steve BungeeCord " + vote("Bob"));
        Thread.sleep(300);
        assertEquals(2, queued("bob"));
        Output.mark();
        server.line("join Bob");
        server.line("alvinia durum");
        String printed = Output.await("=== [ AlviNia Lite Bağlantı Durumu ] ===");
        assertEquals(3, printed.split("ran: give Bob diamond 1").length);
        assertEquals(0, queued("bob"));
    }

    @Test
    void forwardedVoteRunsItsOwnCommandsForAnOnlineVoter() throws Exception {
        Output.mark();
        server.line("message Steve alvinia:vote " + vote("Steve", "/eco give {player} 100"));
        Output.await("[server] ran: eco give Steve 100");
        assertFalse(Output.await("Lite oy teslim edildi: Steve (Site)").contains("give Steve diamond"));
    }
}
