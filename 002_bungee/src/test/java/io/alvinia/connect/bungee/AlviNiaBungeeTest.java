/*
 * Runs the proxy plugin end to end. The compiled classes are packed into a jar in a temporary
 * plugins folder, and a proxy with three sub-servers and Steve on survival is started. Every
 * config change is applied by stopping the proxy, editing config.yml and starting it again. Votes
 * come from a local Panel, or from a BatchPanel in the batch test, and sentTo decodes the plugin
 * messages sent to sub-servers. The proxy, the pairing and the panel are shared by all tests.
 */
package io.alvinia.connect.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BatchPanel;
import standin.Output;
import standin.bungee.StandInProxy;
import standin.panel.Panel;

/** AlviNiaBungee as the API's PluginManager enables it from a jar in the stand-in proxy's plugins folder. */
class AlviNiaBungeeTest {

    @TempDir
    static File dir;
    static File configFile;
    static Panel panel;
    static StandInProxy proxy;
    static int started;
    /**
     * Moved at every start, so a search from it sees only output since the latest restart.
     */
    static int restarted;

    @BeforeAll
    static void start() throws Exception {
        panel = new Panel(0);
        configFile = new File(dir, "plugins/AlviNiaBungee/config.yml");
        configFile.getParentFile().mkdirs();
        Path classes = Paths.get("target/classes");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "plugins/AlviNiaBungee.jar")));
                Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are taken relative to target/classes, with forward slashes as jar
                // paths need.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
            }
        }
        started = Output.mark();
        startProxy();
        // A restart is used because the plugin reads api_url when it starts.
        restart("api_url", "http://127.0.0.1:" + panel.getPort());
        panel.line("code MS-NET1 Network");
        run("alvinia bagla MS-NET1", "[AlviNia] BungeeCord ağı başarıyla bağlandı!");
    }

    @AfterAll
    static void stop() {
        proxy.stop();
        panel.stop();
    }

    static void startProxy() {
        restarted = Output.mark();
        proxy = new StandInProxy(dir);
        proxy.start();
        // Three servers with Steve on survival; Alex never joins the proxy.
        for (String line : new String[] {"server lobby", "server survival", "server hub", "join Steve survival"}) {
            proxy.line(line);
        }
    }

    /** Sets a value in the plugin's config.yml, as an admin would, and starts the proxy again. */
    static void restart(String path, Object value) throws Exception {
        // The proxy is stopped before the file is edited, and the new proxy reads the edited file
        // when it starts.
        proxy.stop();
        Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        config.set(path, value);
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
        startProxy();
    }

    static String run(String line, String expected) throws Exception {
        Output.mark();
        proxy.line(line);
        return Output.await(expected);
    }

    /** The vote that a sub-server was sent on alvinia:vote, as "voter|reward|commands". */
    static String sentTo(String server, String printed) throws Exception {
        // Only the first message to that server in the captured text is read.
        Matcher sent = Pattern.compile("\\[" + server + "\\] alvinia:vote (\\S+)").matcher(printed);
        assertTrue(sent.find(), server);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(sent.group(1))));
        assertEquals("Vote", in.readUTF());
        // Voter and reward are joined by bars and the commands are appended without separators, so
        // "Alex||" means no reward and no commands.
        String vote = in.readUTF() + "|" + in.readUTF() + "|";
        for (int i = in.readInt(); i > 0; i--) {
            vote += in.readUTF();
        }
        return vote;
    }

    @Test
    void enableWritesTheConfigAndRegistersTheChannels() throws Exception {
        Output.await(started, "[INFO] [AlviNiaBungee] AlviNiaConnect BungeeCord Edition v1.2.0 aktif edildi!");
        assertTrue(configFile.isFile());
        // The plugin must listen on both its own channel and BungeeCord.
        assertTrue(proxy.getChannels().containsAll(Arrays.asList("alvinia:vote", "BungeeCord")));
    }

    @Test
    void pairingSavesTheTokenAndShowsRefusalsAndTheState() throws Exception {
        Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        assertFalse(config.getString("api_token").isEmpty());
        assertEquals("Network", config.getString("server_name"));
        // The code used in start is rejected a second time.
        run("alvinia pair MS-NET1", "[AlviNia] Hata: Gecersiz veya kullanilmis eslestirme kodu.");
        // Steve has no permission for the msc alias.
        run("as Steve msc bagla MS-NET2", "[Steve] You may not run this command.");
        run("alvinia", "Durum: Bağlı\n");
    }

    @Test
    void voteCommandGivesTheClickableLink() throws Exception {
        run("as Steve vote", "[Steve]   ▶ https://alvinia.example <OPEN_URL https://alvinia.example>");
    }

    /**
     * The proxy_commands list runs for each vote, with {player} replaced.
     */
    @Test
    void polledVotesAreAnnouncedAndDispatchedByMode() throws Exception {
        restart("proxy_commands", Arrays.asList("alert {player} oy verdi"));
        Output.mark();
        panel.line("vote Steve VIP | give {player} diamond 3");
        panel.line("vote Alex");
        // A name containing a space is skipped with a logged warning.
        panel.line("vote \"Bad Name\"");
        String printed = Output.await("Gecersiz oyuncu adi iceren oy atlandi");
        // Waiting for an empty poll makes sure the earlier batch was acknowledged, and all three
        // ids are in the ack, the skipped vote's included.
        assertTrue(Output.await("poll Network: 0 vote(s)").matches("(?s).*ack Network: \\[\\d+, \\d+, \\d+].*"));
        assertTrue(printed.contains("[broadcast] [AlviNia] Steve web sitesinden oy vererek VIP kazandi!"));
        assertTrue(printed.contains("[Steve] [AlviNia] Oy verdigin icin tesekkurler!"));
        assertTrue(printed.contains("[broadcast] [Alert] Steve oy verdi"));
        // Steve is online on survival, so his vote goes there with its reward and command.
        assertEquals("Steve|VIP|give {player} diamond 3", sentTo("survival", printed));
        assertTrue(printed.contains("[broadcast] [AlviNia] Alex sunucumuza oy verdi!"));
        // Alex is not on the proxy and his vote goes to lobby.
        assertEquals("Alex||", sentTo("lobby", printed));

        // In all_servers mode the same vote is sent to lobby, survival and hub.
        restart("sub_server_dispatch.mode", "all_servers");
        Output.mark();
        panel.line("vote Alex");
        printed = Output.await("Oy tum alt sunuculara iletildi (Alex)");
        for (String server : new String[] {"lobby", "survival", "hub"}) {
            assertEquals("Alex||", sentTo(server, printed));
        }

        restart("sub_server_dispatch.mode", "specific_servers");
        // Two restarts: one sets the mode, the other limits the targets to hub.
        restart("sub_server_dispatch.target_servers", Arrays.asList("hub"));
        Output.mark();
        panel.line("vote Steve");
        printed = Output.await("Oy hedef alt sunuculara iletildi (Steve)");
        assertEquals("Steve||", sentTo("hub", printed));
        assertFalse(printed.contains("[survival] alvinia:vote"));
    }

    @Test
    void aVoteThatFailsMidBatchLeavesItAndTheVotesBeforeItAcknowledged() throws Exception {
        // Three votes in one batch, the middle one with a null voter name.
        BatchPanel api = new BatchPanel("{id: 11, voter_mc: Ali}", "{id: 12, voter_mc: null}", "{id: 13, voter_mc: Ece}");
        try {
            restart("api_url", api.url());
            String printed = Output.await("[broadcast] [AlviNia] Ece sunucumuza oy verdi!");
            // Ali is announced only once, so the failure did not cause the batch to run again.
            assertEquals(2, printed.split("Ali sunucumuza oy verdi").length);
            // The failed vote is acknowledged along with the one before it.
            assertTrue(api.acked.containsAll(Arrays.asList(11, 12)));
        } finally {
            api.stop();
            // Points the plugin back at the shared panel even if the assertions fail.
            restart("api_url", "http://127.0.0.1:" + panel.getPort());
        }
    }

    @Test
    void heartbeatReachesThePanelWhilePaired() throws Exception {
        // Searched from the latest restart, since other tests restart the proxy.
        Output.await(restarted, "heartbeat Network: tps 20.0, ram ");
    }
}
