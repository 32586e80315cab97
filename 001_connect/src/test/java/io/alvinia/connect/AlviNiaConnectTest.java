/*
 * Runs the plugin end to end inside a test server driven by console-like lines, with a local Panel
 * answering its API calls. Results are checked through printed output, files on disk and plugin
 * getters. One server, panel and pairing are set up once and shared by every test, so party votes,
 * stats and the offline queue carry over between tests. Tests therefore read counts before they
 * act, and any test that changes the language, the token or a config value puts it back. Votes are
 * applied in scheduled tasks, so several tests sleep briefly before reading results.
 */
package io.alvinia.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Base64;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Output;
import standin.panel.Panel;

/**
 * AlviNiaConnect as the stand-in server enables it from target/classes after the PlaceholderAPI
 * stand-in, paired with the stand-in panel.
 */
class AlviNiaConnectTest {

    @TempDir
    static File dir;
    static Panel panel;
    static Server server;
    static AlviNiaConnect plugin;
    /**
     * The output position at startup, so later tests can search everything printed since enable,
     * wherever other tests have moved the mark.
     */
    static int started;

    @BeforeAll
    static void start() throws Exception {
        started = Output.mark();
        panel = new Panel(0);
        server = new Server(dir);
        // The PlaceholderAPI classes are loaded ahead of the plugin's, so its integration finds
        // them at enable.
        server.load(new File("../stubs/placeholderapi/target/classes"), new File("target/classes"));
        server.enable();
        plugin = (AlviNiaConnect) server.getPluginManager().getPlugin("AlviNiaConnect");
        // The URL is set in memory after enable, before any pairing or poll reaches the panel.
        plugin.getConfig().set("api_url", "http://127.0.0.1:" + panel.getPort());
        // The panel offers a code for a server named Connect; the bagla line gives it lowercased
        // and without its prefix.
        panel.line("code MS-AB12CD Connect");
        run("alvinia bagla ab12cd", "Sunucu basariyla baglandi: Connect");
        // Steve is op and Alex is not; the permission and tab-completion tests rely on that
        // difference.
        server.line("join Steve op");
        server.line("join Alex");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        panel.stop();
    }

    /** Runs a console line and waits for the expected text; returns what was printed up to it. */
    static String run(String line, String expected) throws Exception {
        // Marking before the line is sent makes await look only at output produced by that line.
        Output.mark();
        server.line(line);
        return Output.await(expected);
    }

    /** Sets a value in one of the plugin's files, as an admin would edit it before a reload. */
    static void set(String file, String path, Object value) throws IOException {
        // The file on disk is edited, not the plugin's loaded config, so callers reload before the
        // change counts.
        File target = new File(plugin.getDataFolder(), file);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        yaml.set(path, value);
        yaml.save(target);
    }

    @Test
    void enableWritesItsFilesAndLogsTheUnpairedBanner() throws Exception {
        // The banner appears at enable because pairing only happens afterwards in start.
        Output.await(started, "[WARNING] [AlviNiaConnect]   Durum: HENUZ BAGLANMADI!");
        for (String file : new String[] {"config.yml", "messages_tr.yml", "messages_en.yml", "stats_data.yml", "party_data.yml", "offline_queue.yml"}) {
            assertTrue(new File(plugin.getDataFolder(), file).isFile(), file);
        }
    }

    @Test
    void helpIsPlainForTheConsoleAndClickableForPlayers() throws Exception {
        run("alvinia", "/alvinia durum               - Bağlantı, parti ve kuyruk durumunu gösterir.");
        // The player's copy carries SUGGEST_COMMAND markup, while the console's is plain.
        run("as Steve alvinia yardim", "[Steve] /alvinia durum  <SUGGEST_COMMAND /alvinia durum>- Bağlantı");
        // An unknown subcommand falls back to the help text.
        run("alvinia bilinmeyen", "/oy top                       - Bu ayın en çok oy verenlerini listeler.");
    }

    @Test
    void linkGivesPlayersACodeAndTurnsTheConsoleAway() throws Exception {
        // The code must be MS-ALE followed by exactly four digits.
        assertTrue(run("as Alex alvinia esle", "[📋 KODU KOPYALA] <SUGGEST_COMMAND MS-ALE").matches("(?s).*▶ MS-ALE\\d{4} .*"));
        run("alvinia link", "Bu komut sadece oyuncular tarafından kullanılabilir.");
    }

    @Test
    void adminSubcommandsNeedThePermission() throws Exception {
        set("messages_tr.yml", "general.no_permission", "&cYetki yok!");
        // Reloading loads the custom no_permission text, so the expected refusal line is known.
        server.line("alvinia reload");
        run("as Alex alvinia party", "[Alex] Yetki yok!");
    }

    @Test
    void pairingSavesThePanelsAnswerAndShowsRefusals() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
        // The panel's answer to the pairing in start must already be saved in config.yml on disk.
        assertEquals("Connect", config.getString("server_name"));
        assertEquals("connect", config.getString("server_slug"));
        assertTrue(config.getString("vote_url").endsWith("/vote/connect"));
        assertFalse(config.getString("api_token").isEmpty());
        // The code used in start is rejected a second time.
        run("alvinia pair AB12CD", "Eşleştirme başarısız: Gecersiz veya kullanilmis eslestirme kodu.");
        run("alvinia connect", "Kullanım: /alvinia bagla <6-haneli-kod>");
        String url = plugin.getConfig().getString("api_url");
        // Nothing answers on port 1, so pairing reports a connection error; the URL is restored
        // afterwards so later polls and heartbeats reach the panel.
        plugin.getConfig().set("api_url", "http://127.0.0.1:1");
        run("alvinia bagla XY12ZW", "AlviNia API sunucusuna baglanilamadi.");
        plugin.getConfig().set("api_url", url);
    }

    @Test
    void statusShowsConnectionPartyQueueAndCore() throws Exception {
        String printed = run("alvinia durum", "Sunucu Çekirdeği: StandIn 1.21-R0.1-STANDIN");
        assertTrue(printed.contains("Bağlantı: ✔ Aktif Bağlı (Connect)"));
        assertTrue(printed.contains("AlviNia API URL: http://127.0.0.1:" + panel.getPort()));
        assertTrue(printed.contains("Aktif Dil: TR"));
        // The regex accepts any counts, since other tests change the party and the queue.
        assertTrue(printed.matches("(?s).*Vote Party Durumu: \\d+ / 50\nBekleyen Çevrimdışı Oy: \\d+.*"));
    }

    @Test
    void partyCommandRewardsEveryOnlinePlayerAndResetsTheCounter() throws Exception {
        // Alex's give is awaited because it is printed last.
        String printed = run("alvinia partibaslat", "[server] ran: give Alex emerald 5");
        assertTrue(printed.contains("[broadcast] [Vote Party] 50 oya ulaşıldı!"));
        assertTrue(printed.contains("[Steve] title: VOTE PARTY! | Ödüller dağıtılıyor"));
        assertTrue(printed.contains("[Steve] sound: ENTITY_PLAYER_LEVELUP"));
        assertTrue(printed.contains("[world] firework"));
        // Splitting on the command and subtracting one counts its occurrences: Steve is rewarded
        // exactly once.
        assertEquals(1, printed.split("give Steve emerald 5", -1).length - 1);
        assertEquals(0, plugin.getVotePartyManager().getCurrentVotes());
    }

    @Test
    void reloadReadsTheFilesAgainAndSwitchesTheLanguage() throws Exception {
        set("config.yml", "language", "en");
        set("party_data.yml", "current_votes", 7);
        // Both edited files are read again by the reload.
        run("alvinia yenile", "[AlviNia] Config, messages and data reloaded.");
        assertEquals(7, plugin.getVotePartyManager().getCurrentVotes());
        // A player now sees the English header.
        run("as Alex oy top", "[Alex] === Top Voters This Month ===");
        set("config.yml", "language", "tr");
        // The language goes back to Turkish, which every other test expects.
        run("alvinia reload", "[AlviNia] Ayarlar, mesajlar ve veriler yeniden yüklendi.");
    }

    @Test
    void testVotesGiveTheStandardOrTheNamedReward() throws Exception {
        // A bare test vote runs the configured reward_commands, here diamond 1, and shows the
        // standard title.
        String printed = run("alvinia test Steve", "[broadcast] [AlviNia] Steve sunucumuza oy verdi!");
        assertTrue(printed.contains("[server] ran: give Steve diamond 1"));
        assertTrue(printed.contains("[Steve] title: OY İÇİN TEŞEKKÜRLER | Ödülün teslim edildi"));
        // Words after the count become the reward name, which yields diamond 3 and the roll title
        // and broadcast.
        printed = run("alvinia test Steve 1 Aylık VIP", "[broadcast] [AlviNia] Steve oy vererek 1 Aylık VIP kazandı!");
        assertTrue(printed.contains("[server] ran: give Steve diamond 3"));
        assertTrue(printed.contains("[Steve] title: AlviNia Roll | Kazandın: 1 Aylık VIP"));
    }

    @Test
    void rollTestShowsTheRollEffect() throws Exception {
        // testroll shows the roll effect and runs that reward's netherite_sword command.
        String printed = run("alvinia testroll Steve", "[Steve] title: AlviNia Roll | Kazandın: 1 Aylık VIP+ Üyelik");
        assertTrue(printed.contains("[server] ran: give Steve netherite_sword 1"));
    }

    @Test
    void tabCompletionFollowsThePermission() throws Exception {
        // The console sees every subcommand, while Alex without op gets only esle and link; test
        // completes online names, bagla suggests MS-, and the oyver alias completes siralama.
        run("tab console alvinia", "[tab] esle, link, bagla, pair, durum, status, party, reload, test, testrulet, yardim");
        run("tab Alex msc", "[tab] esle, link\n");
        run("tab Steve alvinia test A", "[tab] Alex\n");
        run("tab Steve alvinia bagla x", "[tab] MS-\n");
        run("tab Alex oyver s", "[tab] siralama\n");
    }

    @Test
    void voteMenuShowsPartyAndStats() throws Exception {
        // The click sound is awaited because it comes after the inventory listing.
        String printed = run("as Alex oy menu", "[Alex] sound: UI_BUTTON_CLICK");
        assertTrue(printed.contains("[Alex] opened inventory: AlviNia Oy Menüsü"));
        assertTrue(printed.contains("[Alex]   26: 1x GRAY_STAINED_GLASS_PANE"));
        assertTrue(printed.contains("[Alex]   11: 1x DIAMOND \"Oy Ver\""));
        // The party count is read at run time, since other tests change it.
        int current = plugin.getVotePartyManager().getCurrentVotes();
        assertTrue(printed.contains("[Alex]   15: 1x BEACON \"Vote Party\" [İlerleme: " + current + "/50 (%"
                + plugin.getVotePartyManager().getPercent() + "), "));
        assertTrue(printed.contains("Kalan oy: " + (50 - current) + "]"));
        assertTrue(printed.contains("[Alex]   22: 1x BOOK \"İstatistiklerim\" [Toplam oy: "));
    }

    @Test
    void topListsThisMonthsVotersOrSaysThereAreNone() throws Exception {
        // Stats start empty; eski's last vote falls in the previous month, so its month count of 9
        // leaves this month's list empty.
        new File(plugin.getDataFolder(), "stats_data.yml").delete();
        set("stats_data.yml", "players.eski.month", 9);
        set("stats_data.yml", "players.eski.last_date", LocalDate.now().minusMonths(1).toString());
        server.line("alvinia reload");
        run("oy top", "Bu ay henüz oy veren yok.");
        // Eski's first vote this month counts from 1, not on top of the old 9.
        server.line("alvinia test Eski");
        server.line("alvinia test Tina");
        server.line("alvinia test Tina");
        server.line("alvinia test Umut");
        // Gives the scheduled vote tasks time to finish before the list is read.
        Thread.sleep(300);
        String printed = run("oy siralama", "#3 Umut - 1 oy");
        // Two votes on the same day give Tina 2 votes but leave the streak at 1.
        assertTrue(printed.contains("#1 Tina - 2 oy (seri: 1)\n#2 Eski - 1 oy"));
    }

    @Test
    void voteLinkIsClickableForPlayersAndPlainForTheConsole() throws Exception {
        String url = plugin.getConfig().getString("vote_url");
        run("as Alex vote link", "[Alex] [AlviNia] Oy vermek için: " + url + " <OPEN_URL " + url + ">");
        // The trailing newline proves the console line carries no click markup.
        run("oy", "[AlviNia] Oy vermek için: " + url + "\n");
    }

    @Test
    void menuItemsCannotBeTakenAndTheVoteItemGivesTheLink() throws Exception {
        server.line("as Steve oy");
        // Marking after the menu opens captures only the output of the two clicks.
        Output.mark();
        server.line("click Steve 13");
        server.line("click Steve 11");
        String printed = Output.await("<OPEN_URL");
        assertTrue(printed.contains("[Steve] closed the inventory"));
        // With no "took" line, the click on slot 13 moved nothing.
        assertFalse(printed.contains("took"));
    }

    @Test
    void pollRewardsAndAcknowledgesVotesAndKeepsThemOnAFailedPoll() throws Exception {
        Output.mark();
        // The panel queues a vote with reward Elmas and its own command; the next poll delivers it
        // and then acknowledges it.
        panel.line("vote Steve Elmas | give {player} diamond 9");
        Output.await("[server] ran: give Steve diamond 9");
        Output.await("ack Connect: [");
        String token = plugin.getConfig().getString("api_token");
        // With a wrong token the panel refuses the poll, and the vote is not given.
        plugin.getConfig().set("api_token", "yanlis");
        Output.mark();
        panel.line("vote Steve | give {player} apple 4");
        assertFalse(Output.await("poll refused: unknown token").contains("apple"));
        plugin.getConfig().set("api_token", token);
        // After the token is restored a later poll delivers it, so the refused poll left the vote
        // on the panel.
        Output.await("[server] ran: give Steve apple 4");
    }

    @Test
    void voteForAnOnlinePlayerGivesRewardEffectsStatsAndParty() throws Exception {
        int total = plugin.getStatsManager().getTotalVotes("Alex");
        int party = plugin.getVotePartyManager().getCurrentVotes();
        // The vote raises the party count by one, which the broadcast shows.
        String printed = run("alvinia test Alex", "[broadcast] [Vote Party] " + (party + 1) + "/50");
        for (String line : new String[] {"ran: give Alex diamond 1", "[Alex] title: ", "[Alex] action bar: +1 oy - AlviNia",
            "[world] firework", "[Alex] sound: ENTITY_PLAYER_LEVELUP", "[broadcast] [AlviNia] Alex sunucumuza oy verdi!"}) {
            assertTrue(printed.contains(line), line);
        }
        assertEquals(total + 1, plugin.getStatsManager().getTotalVotes("Alex"));
    }

    @Test
    void joinDeliversQueuedVotesAndRemindsAnAdminOfAnUnpairedServer() throws Exception {
        // Read first, since other tests may leave votes in the queue.
        int before = plugin.getRewardManager().getPendingOfflineCount();
        // Zed never joined, so both votes are queued; the first carries the reward name Kasa.
        server.line("alvinia test Zed Kasa");
        server.line("alvinia test Zed");
        Thread.sleep(300);
        run("alvinia durum", "Bekleyen Çevrimdışı Oy: " + (before + 2) + "\n");
        // The reload re-reads the queue file, so the delivery after it proves that the queue was
        // saved.
        server.line("alvinia reload");
        String printed = run("join Zed", "[broadcast] [AlviNia] Zed sunucumuza oy verdi!");
        // The Kasa vote's diamond 3 comes before the standard diamond 1, in queue order.
        assertTrue(printed.indexOf("ran: give Zed diamond 3") < printed.indexOf("ran: give Zed diamond 1"));
        assertEquals(before, plugin.getRewardManager().getPendingOfflineCount());
        String token = plugin.getConfig().getString("api_token");
        // An empty token makes the server count as unpaired, so an op joining is reminded; the
        // token is then restored.
        plugin.getConfig().set("api_token", "");
        run("join Admin op", "[Admin]   [AlviNia] Sunucunuz henüz AlviNia platformuna bağlı değil!");
        plugin.getConfig().set("api_token", token);
    }

    @Test
    void heartbeatReachesThePanelWhilePaired() throws Exception {
        // Searched from startup, since the first heartbeat may come before this test runs.
        Output.await(started, "heartbeat Connect: tps 20.0, ram ");
    }

    @Test
    void voteForwardedByTheProxyIsProcessedOnceFromTheBungeeCordChannel() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Payload layout: "Vote", voter, reward name, command count and each command, written with
        // writeUTF and writeInt, then Base64 for the console line.
        out.writeUTF("Vote");
        out.writeUTF("Alex");
        out.writeUTF("Altın");
        out.writeInt(1);
        out.writeUTF("give {player} gold_ingot 2");
        String payload = Base64.getEncoder().encodeToString(bytes.toByteArray());
        // The proxy sends each vote on both channels; a player's client can send on alvinia:vote.
        Output.mark();
        server.line("message Alex alvinia:vote " + payload);
        server.line("message Steve BungeeCord " + payload);
        Output.await("[Alex] title: AlviNia Roll | Kazandın: Altın");
        // Gives any second delivery time to print before the durum output ends the capture.
        Thread.sleep(300);
        server.line("alvinia durum");
        // Two parts after the split means the gold_ingot command ran exactly once.
        assertEquals(2, Output.await("Bekleyen Çevrimdışı Oy:").split("ran: give Alex gold_ingot 2").length);
    }

    @Test
    void streakGrowsOnTheNextDayOnlyAndRunsMilestones() throws Exception {
        set("stats_data.yml", "players.sami.last_date", LocalDate.now().minusDays(1).toString());
        set("stats_data.yml", "players.sami.streak", 6);
        // The reload loads the edited streak data.
        server.line("alvinia reload");
        // Sami's last vote was yesterday, so streak 6 grows to 7 and the milestone runs diamond 5
        // and its broadcast.
        String printed = run("alvinia test Sami", "[broadcast] [AlviNia] Sami 7 günlük oy serisine ulaştı!");
        assertTrue(printed.contains("[server] ran: give Sami diamond 5"));
        // A second vote on the same day neither grows the streak nor repeats the milestone.
        assertFalse(run("alvinia test Sami", "adına standart test oyu").contains("serisine"));
        Thread.sleep(300);
        // Still 7 after the same-day vote.
        assertEquals(7, plugin.getStatsManager().getStreak("Sami"));
        set("stats_data.yml", "players.sami.last_date", LocalDate.now().minusDays(2).toString());
        server.line("alvinia reload");
        // A two-day gap resets the streak to 1 on this vote.
        server.line("alvinia test Sami");
        Thread.sleep(300);
        assertEquals(1, plugin.getStatsManager().getStreak("Sami"));
    }

    @Test
    void partyStartsAtTheThresholdAndDropsTheExcess() throws Exception {
        set("config.yml", "vote_party.required_votes", 2);
        set("party_data.yml", "current_votes", 1);
        // The threshold is now 2 with 1 vote already counted.
        server.line("alvinia reload");
        // One vote reaches 2 and starts the party.
        run("alvinia test Pia", "[broadcast] [Vote Party] 2 oya ulaşıldı!");
        // The counter restarts after the party, so the next vote shows 1 of 2 (50%).
        run("alvinia test Pia", "[broadcast] [Vote Party] 1/2 oy (%50), kalan: 1");
        set("config.yml", "vote_party.required_votes", 50);
        // Restores the threshold of 50 that other tests expect.
        server.line("alvinia reload");
    }

    @Test
    void pairingCodeIsNormalised() throws Exception {
        panel.line("code MS-XY34ZW Connect");
        // Lowercase letters, the ms- prefix and a trailing space are all accepted for the same
        // pairing.
        run("alvinia bagla ms-xy34zw ", "Sunucu basariyla baglandi: Connect");
        // Even a five-letter code is uppercased before the pairing attempt is shown.
        run("alvinia bagla abcde", "Eşleştirme yapılıyor: ABCDE ...");
    }

    @Test
    void placeholdersAnswerFromThePluginsState() throws Exception {
        Output.await(started, "[AlviNia] PlaceholderAPI entegrasyonu basariyla aktif edildi!");
        // Pam's first vote, so votes and streak are both 1 and she has voted today.
        server.line("alvinia test Pam");
        Thread.sleep(300);
        // Removes each § and the character after it, so the bar compares as plain text.
        String bar = plugin.getVotePartyManager().getProgressBar().replaceAll("\u00A7.", "");
        // An unknown placeholder is left exactly as typed.
        run("papi parse Pam %alvinia_votes% %alvinia_streak% %alvinia_has_voted_today% %alvinia_voteparty_bar% %alvinia_x%",
                "1 1 yes " + bar + " %alvinia_x%\n");
    }
}
