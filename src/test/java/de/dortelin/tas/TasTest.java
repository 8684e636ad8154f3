/*
 * Runs the TAS plugin end to end on one StandInProxy that every test shares. start wipes
 * target/proxy, copies the built jar into its plugins folder, points the update check at a local
 * file and starts the proxy once. Each test types lines through run, which clears proxy.printed
 * first, so it returns only what those lines printed; tests then check that text or the files the
 * plugin writes under plugins/TAS. The proxy and the plugin's state last across tests, so quitAll
 * takes every player offline after each test, and tests that edit config.yml put its old bytes
 * back in a finally block.
 */
package de.dortelin.tas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import standin.StandInProxy;

/**
 * The plugin's jobs, run on the stand-in proxy with the built target/TAS.jar through the lines that a
 * user types. The plugin's classes come from the jar alone, so the test reaches them only through the
 * proxy.
 */
class TasTest {

    /**
     * Started once in start and shared by all tests, so each test begins with whatever plugin
     * state earlier tests left, minus the players quitAll removed.
     */
    static StandInProxy proxy;
    /**
     * The plugin's data folder under the proxy's plugins folder, where config.yml and the logs
     * folder appear.
     */
    static Path tas;
    /**
     * Formats the date as dd-MM-yyyy, the form the tests expect in log file names such as
     * teamchat-<date>.log.
     */
    static String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

    @BeforeAll
    static void start() throws IOException {
        // Removes any folder from an earlier run, so the copy below does not meet an existing
        // TAS.jar and enable writes a fresh default config.
        Path folder = Paths.get("target", "proxy");
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse order puts each path ahead of its parent folder, so every folder is
                // already empty when Files.delete reaches it; Files.delete throws on a folder that
                // still holds entries.
                for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(file);
                }
            }
        }
        Files.createDirectories(folder.resolve("plugins"));
        // Without REPLACE_EXISTING this copy throws if the target exists, which the wipe above
        // prevents.
        Files.copy(Paths.get("target", "TAS.jar"), folder.resolve("plugins/TAS.jar"));
        // The update check reads this file, which names a newer version than the plugin's.
        Path latest = Files.write(folder.resolve("latest.txt"), "99.0\n".getBytes(StandardCharsets.UTF_8));
        // Must be set before proxy.start(), because enabling the plugin runs the update check,
        // which reads this property; the file: URI makes it read latest.txt, whose 99.0 differs
        // from the plugin's version.
        System.setProperty("bupdater.url", latest.toUri().toString());
        proxy = new StandInProxy(folder.toFile());
        proxy.start();
        // Set only after start, once enabling the plugin has created this folder.
        tas = folder.resolve("plugins/TAS");
    }

    @AfterEach
    void quitAll() {
        // Copies the players first: each quit removes a player from the proxy's map, and
        // getPlayers is a view of that map, so iterating it directly while quitting would fail.
        for (ProxiedPlayer player : new ArrayList<>(proxy.getPlayers())) {
            proxy.line("quit " + player.getName());
        }
    }

    /** Runs the lines and returns what the proxy printed for them, colour codes removed. */
    static String run(String... lines) {
        // Clearing first keeps output from earlier lines and tests out of the result.
        proxy.printed.clear();
        for (String line : lines) {
            proxy.line(line);
        }
        // Lines are joined with \n, so a single printed line gives a string with no newline, which
        // the assertEquals calls rely on.
        return ChatColor.stripColor(String.join("\n", proxy.printed));
    }

    /** The player asks for support; returns the ID that the supporters were sent. */
    static String request(String player, String text) {
        // Captures the five digits between "/support join " and ": <text>" in the message sent to
        // supporters; Pattern.quote keeps characters such as ? in the text literal. With no
        // supporter online that message is never printed and the assertion fails, so callers first
        // join a player with tas.support.
        Matcher id = Pattern.compile("/support join (\\d{5}): " + Pattern.quote(text)).matcher(run("chat " + player + " @support " + text));
        assertTrue(id.find());
        return id.group(1);
    }

    /** Replaces text in plugins/TAS/config.yml; returns the file's old content. */
    static byte[] editConfig(String from, String to) throws IOException {
        byte[] old = Files.readAllBytes(tas.resolve("config.yml"));
        // String.replace changes every occurrence; if from is absent the file is rewritten
        // unchanged.
        Files.writeString(tas.resolve("config.yml"), new String(old, StandardCharsets.UTF_8).replace(from, to));
        return old;
    }

    static List<String> log(String path) throws IOException {
        Path file = tas.resolve(path);
        // A log that does not exist yet counts as empty, so line counts start at 0.
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    @Test
    void enableWritesTheDefaultConfigAndRegistersTheCommands() throws IOException {
        // The config on disk must match the jar's config.yml byte for byte; tests that edit it
        // restore these same bytes.
        try (ZipFile jar = new ZipFile("target/TAS.jar"); InputStream config = jar.getInputStream(jar.getEntry("config.yml"))) {
            assertArrayEquals(config.readAllBytes(), Files.readAllBytes(tas.resolve("config.yml")));
        }
        // The keys are command names, aliases included, so sup is found alongside support.
        List<String> commands = proxy.getPluginManager().getCommands().stream().map(Map.Entry::getKey).collect(Collectors.toList());
        assertTrue(commands.containsAll(List.of("tas", "taschat", "support", "sup")));
    }

    @Test
    void tasShowsCreditsAndTheHelpLinesTheSenderMayUse() {
        // Words after the name are the player's permissions; Bob has none.
        run("join Admin tas.team tas.usesupport", "join Bob");
        String admin = run("chat Admin /tas");
        assertTrue(admin.contains("[to Admin] TAS » TAS - TeamAndSupportChat\nTAS » for BungeeCord | Version 1.0"));
        assertTrue(admin.contains("[to Admin] TAS » Team chat: @team <message>"));
        assertTrue(admin.contains("[to Admin] TAS » Support chat: @support <message>"));
        String bob = run("chat Bob /taschat help");
        assertTrue(bob.contains("[to Bob] TAS » TAS - TeamAndSupportChat"));
        // Bob holds neither chat permission, so none of the "chat:" help lines reach him.
        assertFalse(bob.contains("chat:"));
        assertEquals("[to Bob] TAS » Unknown argument. Use /tas help.", run("chat Bob /tas what"));
        // A line that is not join, chat or quit runs as a console command; /tas refuses the
        // console.
        assertEquals("[INFO] The /tas command is for players only.", run("tas"));
    }

    @Test
    void supportWithoutArgumentsGivesTheHelpForTeamOrPlayer() {
        run("join Sup tas.support", "join Alice tas.usesupport");
        assertTrue(run("chat Sup /support").contains("[to Sup] Support » Support commands:\nSupport » /support join <ID> - take a case"));
        assertTrue(run("chat Alice /sup").contains("[to Alice] Support » Ask for support with @support <message>\nLeave the queue"));
    }

    @Test
    void supportRequestReachesTheSupportersWithTheId() {
        run("join Alice tas.usesupport", "join Bob");
        // With no supporter online the request is refused before Alice is queued, as the cancel
        // below shows.
        assertEquals("[to Alice] Support » No supporter is online. Please try again later.", run("chat Alice @support help me"));
        assertEquals("[to Alice] Support » You are not waiting for support.", run("chat Alice /support cancel"));

        run("join Sup tas.support", "join Mod tas.support");
        String out = run("chat Alice @support help me");
        assertTrue(out.contains("[to Alice] Support » A supporter will be with you soon."));
        // The space after the prefix is dropped: the format's own space stands before the message.
        assertTrue(out.matches("(?s).*\\[to Sup] Support » Alice needs support, /support join \\d{5}: help me\n.*"));
        // Sup's line must end in \n and Mod's must end the output, so the supporters are expected
        // in the order they joined.
        assertTrue(out.matches("(?s).*\\[to Mod] Support » Alice needs support, /support join \\d{5}: help me"));
        assertFalse(out.contains("[to Bob]"));
        // A cancelled @support line never reaches the server.
        assertFalse(out.contains("[server]"));
        assertEquals("[to Alice] Support » You are already waiting for support.", run("chat Alice @support hello?"));
    }

    @Test
    void supportJoinTellsBothSides() {
        run("join Sup tas.support", "join Alice tas.usesupport");
        String id = request("Alice", "help");
        String out = run("chat Sup /support join " + id);
        assertTrue(out.contains("[to Alice] Support » Sup is now supporting you."));
        assertTrue(out.contains("[to Sup] Support » You are now supporting Alice."));
        // The case is taken: Alice is out of the queue, and Sup's next case ends this one.
        run("join Mod tas.support", "join Bob tas.usesupport");
        // Once a supporter joins the case, its ID no longer matches a waiting player.
        assertEquals("[to Mod] Support » This player is not waiting for support.", run("chat Mod /support join " + id));
        assertEquals("[to Alice] Support » You are not waiting for support.", run("chat Alice /support cancel"));
        // Sup taking Bob's case ends the case with Alice, who is told so.
        assertTrue(run("chat Sup /support join " + request("Bob", "help")).contains("[to Alice] Support » Sup has ended your support case."));
        // Alice can queue again, so that case is fully closed.
        request("Alice", "again");
    }

    @Test
    void supportJoinRefusesWhatItCannotJoin() {
        run("join Sup tas.support tas.usesupport", "join Alice tas.usesupport");
        assertEquals("[to Sup] Support » Use /support join <ID>.", run("chat Sup /support join"));
        // 1 is a valid argument but belongs to no waiting player.
        assertEquals("[to Sup] Support » No player has this ID.", run("chat Sup /support join 1"));
        String alice = request("Alice", "help");
        // Refused for lack of tas.support, checked before the argument, as the bare join below
        // also shows.
        assertEquals("[to Alice] Support » You are not allowed to do that.", run("chat Alice /support join " + alice));
        assertEquals("[to Alice] Support » You are not allowed to do that.", run("chat Alice /support join"));
        run("chat Alice /support cancel");
        // After cancel, the ID no longer points to a waiting player.
        assertEquals("[to Sup] Support » This player is not waiting for support.", run("chat Sup /support join " + alice));
        // Sup holds both permissions, so his own request is queued, and joining it is refused.
        assertEquals("[to Sup] Support » You cannot take your own case.", run("chat Sup /support join " + request("Sup", "me")));
    }

    @Test
    void supportConversationGoesToBothAndIsLogged() throws IOException {
        run("join Sup tas.support tas.team", "join Alice tas.usesupport", "join Bob");
        run("chat Sup /support join " + request("Alice", "help"));
        // Both lines run in one call; each message goes to both sides of the case, the sender
        // first in the printed order.
        String out = run("chat Alice my problem", "chat Sup I see");
        assertEquals(String.join("\n",
                "[to Sup] Support » Alice: my problem", "[to Alice] Support » Alice: my problem",
                "[to Sup] Support » Sup: I see", "[to Alice] Support » Sup: I see"), out);
        // A @team message from a supporter in a case goes to the team, here only Sup, not into the
        // case.
        assertEquals("[to Sup] Team » Sup: a team note", run("chat Sup @team a team note"));
        // The case log lives at logs/<supporter>/<supporter>-<player>-<date>.log.
        List<String> log = log("logs/Sup/Sup-Alice-" + today + ".log");
        // Only the last two lines are checked, so lines written earlier on the same day do not
        // matter.
        assertTrue(log.get(log.size() - 2).matches("\\d\\d:\\d\\d:\\d\\d Alice -> Sup: my problem"));
        assertTrue(log.get(log.size() - 1).matches("\\d\\d:\\d\\d:\\d\\d Sup -> Alice: I see"));
    }

    @Test
    void supportLeaveEndsTheCase() {
        run("join Sup tas.support", "join Alice tas.usesupport");
        run("chat Sup /support join " + request("Alice", "help"));
        String out = run("chat Sup /support leave");
        assertTrue(out.contains("[to Alice] Support » Sup has ended your support case."));
        assertTrue(out.contains("[to Sup] Support » You have ended the support case."));
        // With the case ended, Alice's chat goes to the server as usual.
        assertEquals("[server] Alice: thanks", run("chat Alice thanks"));
        request("Alice", "once more");
        assertEquals("[to Sup] Support » You are not supporting anyone.", run("chat Sup /support leave"));
    }

    @Test
    void supportLeaveWithTwoCasesOpen() {
        run("join Admin tas.support", "join Mod tas.support", "join Alice tas.usesupport", "join Bob tas.usesupport");
        run("chat Admin /support join " + request("Alice", "help"), "chat Mod /support join " + request("Bob", "help"));
        // Each leave ends only the leaver's case: Mod's leave reaches Bob, and Admin's case with
        // Alice stays open until his own leave.
        assertTrue(run("chat Mod /support leave").contains("[to Bob] Support » Mod has ended your support case."));
        assertTrue(run("chat Admin /support leave").contains("[to Alice] Support » Admin has ended your support case."));
    }

    @Test
    void supportCancelLeavesTheQueue() {
        run("join Sup tas.support", "join Alice tas.usesupport");
        String id = request("Alice", "help");
        String out = run("chat Alice /support cancel");
        assertTrue(out.contains("[to Alice] Support » You have left the support queue."));
        assertTrue(out.contains("[to Sup] Support » Alice (ID " + id + ") has left the support queue."));
        assertEquals("[to Alice] Support » You are not waiting for support.", run("chat Alice /support cancel"));
        // A player who queues again after cancelling gets the same ID.
        assertEquals(id, request("Alice", "again"));
    }

    @Test
    void teamChatReachesTheTeamOnlyAndIsLogged() throws IOException {
        run("join Admin tas.team", "join Mod tas.team", "join Alice tas.usesupport", "join Bob");
        // Earlier tests may already have written to today's team log, so only lines added here are
        // checked.
        int logged = log("logs/teamchat-" + today + ".log").size();
        assertEquals("[to Admin] Team » Admin: hello team\n[to Mod] Team » Admin: hello team", run("chat Admin @team hello team"));
        List<String> log = log("logs/teamchat-" + today + ".log");
        assertEquals(logged + 1, log.size());
        assertTrue(log.get(logged).matches("\\d\\d:\\d\\d:\\d\\d Admin: hello team"));
        // Without tas.team the @team line passes unchanged to the server.
        assertEquals("[server] Bob: @team hi", run("chat Bob @team hi"));
    }

    @Test
    void aChatPrefixThatIsASupportCommandIsRefused() throws IOException {
        run("join Admin tas.team tas.support", "join Mod tas.team", "join Alice tas.usesupport");
        // The team chat prefix now equals a support command; the plugin reads the edited config on
        // the next message.
        byte[] config = editConfig("Write: '@team'", "Write: '/support'");
        try {
            assertEquals("[to Admin] Team » Error. Defined /support as Team-Chat prefix, which is a support command for the team. Please contact the owner!",
                    run("chat Admin /support hello"));
            // The support prefix becomes /supp, which is refused the same way.
            editConfig("Write: '@support'", "Write: '/supp'");
            assertEquals("[to Alice] Support » Error. Defined /supp as Support-Chat prefix, which is a support command for the team. Please contact the owner!",
                    run("chat Alice /supp help"));
        } finally {
            // Restores the default config even when an assertion fails, so later tests see it.
            Files.write(tas.resolve("config.yml"), config);
        }
    }

    @Test
    void joinTellsUpdateHoldersOfAnOutdatedConfigAndANewVersion() throws IOException {
        // latest.txt names 99.0, which differs from the plugin's version, so players with
        // tas.update are told on join; the download link is masked.
        assertEquals("[to Admin] TAS » A new version of TAS is out!\nDownload it here: <link>",
                run("join Admin tas.update").replaceAll("https://\\S+", "<link>"));
        // Without tas.update nothing is printed on join.
        assertEquals("", run("join Bob tas.usesupport"));
        // A config version below the plugin's own makes joining update holders see the
        // outdated-config warning before the update notice.
        byte[] config = editConfig("configVersion: '1.0'", "configVersion: '0.9'");
        try {
            String out = run("join Mod tas.update");
            assertTrue(out.startsWith("[to Mod] TAS » Your config is outdated! It's highly recommended to delete it so it regenerates!"));
            assertTrue(out.contains("[to Mod] TAS » A new version of TAS is out!"));
            // Alice lacks tas.update, so she sees neither message.
            assertEquals("", run("join Alice"));
        } finally {
            Files.write(tas.resolve("config.yml"), config);
        }
    }

    @Test
    void getPrefixGivesThePrefixOfTheFirstPermissionHeldElseDef() throws ReflectiveOperationException {
        // Admin holds the permissions "supporter" and "admin"; Bob holds neither, so his prefix is
        // the default.
        run("join Admin supporter admin", "join Bob tas.usesupport");
        // The plugin's classes exist only in the jar, so the class is loaded through the plugin's
        // own class loader.
        Class<?> command = proxy.getPluginManager().getPlugin("TAS").getClass().getClassLoader().loadClass("de.dortelin.tas.COMMAND_tas");
        for (String method : List.of("getPrefix", "getPrefixStatic")) {
            // invoke gets null as the target, so both methods must be static; the expected strings
            // keep their § colour codes.
            assertEquals("§4Admin §8| ", command.getMethod(method, ProxiedPlayer.class).invoke(null, proxy.getPlayer("Admin")));
            assertEquals("Player | ", command.getMethod(method, ProxiedPlayer.class).invoke(null, proxy.getPlayer("Bob")));
        }
    }

    @Test
    void quitEndsTheSupportCase() {
        run("join Sup tas.support", "join Alice tas.usesupport");
        // Alice leaves mid-case; the lines below show Sup's case ended with her departure.
        run("chat Sup /support join " + request("Alice", "help"), "quit Alice");
        // Sup's chat is no longer routed into a case and reaches the server.
        assertEquals("[server] Sup: still there?", run("chat Sup still there?"));
        assertEquals("[to Sup] Support » You are not supporting anyone.", run("chat Sup /support leave"));
    }

}
