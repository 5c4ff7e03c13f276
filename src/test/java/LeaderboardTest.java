import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The leaderboard of issue 4: JsonNode, and the leaderboard jobs played through the MIDlet's keys
 * and soft keys against the stand-in server (stubs/LeaderboardServer.java) this test starts.
 */
public class LeaderboardTest {

    static Process server;
    static int port;
    static final Map<String, String> pins = new ConcurrentHashMap<>();
    static Sol4p midlet;
    static LeaderboardClient client;

    @BeforeClass
    public static void startServerAndBoot() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/LeaderboardServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        assertTrue(out.readLine().contains("listening"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("PIN for ")) {
                        int colon = line.lastIndexOf(": ");
                        pins.put(line.substring(8, colon), line.substring(colon + 2));
                    }
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The client reads its base URL (string 136) once, when its class loads.
        ResourceLoader.initialize();
        ((String[]) field(ResourceLoader.class, null, "strings"))[136] = "http://localhost:" + port + "/";
        Class.forName("LeaderboardClient");
        midlet = MidletHarness.bootToMenu();
        client = midlet.eventLog;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void toMainMenu() throws Exception {
        if (MidletHarness.get(midlet, "currentScreen") == client) {
            setField(client, "state", 2);
        }
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet.menuScreen);
        midlet.menuScreen.navigate(1);
        waitMainMenu();
    }

    @Test
    public void jsonNodeReadsRepliesWritesTheReportAndRejectsNonJson() throws Exception {
        JsonNode reply = JsonNode.parse("{\"retc\":0, \"hotc\":\"klondike\", \"klondike\":{\"rows\":2,"
            + "\"table\":[{\"rank\":[1,2]},{\"user\":[\"ann\",\"bo \\\"b\\\"\"]},{\"score\":[-5,7]}]}}");
        assertEquals(Integer.valueOf(0), reply.find("retc", false).value);
        assertEquals("klondike", reply.find("hotc", false).value);
        assertNull(reply.find("rows", false));
        assertEquals(Integer.valueOf(2), reply.find("rows", true).value);
        JsonNode users = (JsonNode) ((JsonNode) reply.find("table", true).value).next.value;
        assertEquals("user", users.key);
        assertEquals("bo \"b\"", ((JsonNode) users.value).next.value);
        assertEquals(Integer.valueOf(-5), ((JsonNode) reply.find("score", true).value).value);

        int[] score = midlet.gameData.score;
        score[1] = 12;
        midlet.gameData.games[1] = 3;
        midlet.gameData.wins[1] = 1;
        Method build = LeaderboardClient.class.getDeclaredMethod("buildStatsPayload");
        build.setAccessible(true);
        String json = (String) build.invoke(client);
        assertTrue(json, json.startsWith("{\"solo\":{\"key\":\"score\",\"order\":\"d\",\"table\":[{\"score\":["
            + score[0] + "],\"games\":["));
        assertTrue(json, json.contains(",\"klondike\":{\"key\":\"score\",\"order\":\"d\","
            + "\"table\":[{\"score\":[12],\"games\":[3],\"wins\":[1]}]},\"freecell\":"));
        assertEquals(json, JsonNode.parse(json).toJson());

        for (String bad : new String[] {"", "{", "{\"a\":}", "[1,]", "{a:1}", "{} x", "<html>", "\"open"}) {
            assertNull(bad, JsonNode.parse(bad));
        }
    }

    @Test
    public void localScoresShowEachGameTotalAndUnreportedChips() throws Exception {
        midlet.gameData.recordMove(2, true, 40);
        midlet.logEvent(2, true, 40);
        openLeaderboard();
        choose(0);
        waitScreen(4);
        assertTrue(screen(), screen().contains("FreeCell " + midlet.gameData.score[2]));
        assertTrue(screen(), screen().endsWith("Chips earned: " + field(client, "chipsEarned")));
        back();
        waitScreen(-1);
    }

    @Test
    public void createAccountDropsPlusAndATakenNameShowsTheServerMessage() throws Exception {
        assertEquals(8, createAccount("ann", "+44 12"));
        assertTrue(screen(), screen().contains("Account ann created."));
        assertEquals("44 12", field(client, "phone"));
        assertTrue(client.hasAccount() && pins.containsKey("ann"));
        back();
        waitScreen(-1);

        assertEquals(7, createAccount("ann", "1"));
        assertTrue(screen(), screen().contains("The name ann is taken"));
        back();
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet.menuScreen);
    }

    @Test
    public void signInSyncsReportsChipsAndNextCyclesTheTables() throws Exception {
        createAccount("bea", "5");
        back();
        midlet.logEvent(1, true, 60);
        int chips = (Integer) field(client, "chipsEarned");
        assertEquals(-3, signIn("bea", pins.get("bea")));
        assertEquals("Leaderboard Solo Klondike FreeCell Patience Chip leaders My stats", screen());
        assertEquals(0, field(client, "chipsEarned"));
        choose(1);
        waitScreen(4);
        assertTrue(screen(), screen().startsWith("Klondike Rank Player score wins games"));
        assertTrue(screen(), screen().contains(". bea:"));
        String[] titles = {"FreeCell", "Patience", "Chip leaders", "My stats", "Solo"};
        for (String title : titles) {
            ok();
            MidletHarness.waitUntil(() -> screen().startsWith(title));
            if (title.equals("Chip leaders")) {
                assertTrue(screen(), screen().contains(". bea: " + chips));
            } else if (title.equals("My stats")) {
                assertTrue(screen(), screen().contains("Player: bea Solitaire chips: " + chips));
            }
        }
        back();
        waitScreen(-3);
    }

    @Test
    public void aWrongPinShowsTheServerMessageAndWipesTheStoredAccount() throws Exception {
        createAccount("cy", "6");
        back();
        String pin = String.format("%04d", (Integer.parseInt(pins.get("cy")) + 1) % 10000);
        assertEquals(7, signIn("cy", pin));
        assertTrue(screen(), screen().contains("Unknown user or wrong PIN"));
        assertNull(field(client, "username"));
        assertNull(field(client, "token"));
        assertNull(field(client, "phone"));
    }

    @Test
    public void resetForgetsTheAccount() throws Exception {
        createAccount("dee", "7");
        back();
        signIn("dee", pins.get("dee"));
        back();
        waitScreen(-1);
        assertTrue(screen(), screen().contains("Reset account (dee)"));
        choose(2);
        waitScreen(5);
        ok();
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet.menuScreen);
        assertFalse(client.hasAccount());
        assertNull(field(client, "token"));
        openLeaderboard();
        assertEquals("Leaderboard Local scores Online tables Info", screen());
    }

    @Test
    public void infoBackAndCancelWhileWaitingDropsTheReply() throws Exception {
        openLeaderboard();
        choose(((String[]) field(Renderer.class, null, "items")).length - 1);
        waitScreen(6);
        assertTrue(screen(), screen().startsWith("Info Solitaire keeps online tables"));
        back();
        waitScreen(-1);

        createAccount("eve", "8");
        back();
        toPin("eve");
        type(pins.get("eve"));
        Socket hold;
        Thread login;
        synchronized (client) {
            // The login reply waits for this lock. Meanwhile a request the stand-in cannot finish
            // reading keeps its one thread busy, so the sync that follows the login waits too.
            ok();
            MidletHarness.waitUntil(() -> waitsForLock((Thread) field(client, "worker")));
            login = (Thread) field(client, "worker");
            hold = new Socket("localhost", port);
            hold.getOutputStream().write("POST /login HTTP/1.1\r\nHost: x\r\n".getBytes());
            Thread.sleep(300);
        }
        MidletHarness.waitUntil(() -> !login.isAlive() && (Integer) field(client, "requestType") == 6);
        waitScreen(3);
        back();
        waitScreen(-1);
        hold.close();
        Thread.sleep(1500);
        assertEquals(-1, field(client, "previousState"));
        assertEquals(6, field(client, "requestType"));
    }

    @Test
    public void aFinishedGameSyncsReportsTheChipsAndBackGoesToPage18() throws Exception {
        createAccount("fay", "9");
        back();
        assertEquals(-3, signIn("fay", pins.get("fay")));
        int chips = (Integer) field(client, "userChips");
        back();
        waitScreen(-1);
        back();
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet.menuScreen);
        choose(0);
        choose(0);
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet);
        // The round ends as GameBoard.endAction ends it: the result is recorded, then Menu leaves.
        midlet.gameData.recordMove(1, true, 80);
        midlet.logEvent(1, true, 80);
        midlet.board.roundEnded = true;
        MidletHarness.softKey("secondaryCommand");
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == client);
        waitScreen(-3);
        assertEquals(chips + 80, field(client, "userChips"));
        assertEquals(0, field(client, "chipsEarned"));
        back();
        waitScreen(-1);
        back();
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet.menuScreen);
        assertEquals(18, field(midlet.menuScreen, "page"));
    }

    /** Creates an account from the main or leaderboard menu; gives the screen it ends on (8 message, 7 error). */
    static int createAccount(String name, String phone) throws Exception {
        openLeaderboard();
        if (field(client, "token") != null) {
            choose(2);
            waitScreen(5);
            ok();
            openLeaderboard();
        }
        choose(1);
        waitScreen(8);
        ok();
        waitScreen(-2);
        choose(0);
        waitScreen(8);
        ok();
        waitScreen(-4);
        Settings.setText(0, "");
        type(name);
        ok();
        MidletHarness.waitUntil(() -> (Integer) field(client, "requestCode") == 132);
        waitScreen(-4);
        // The phone field takes digits only; the text is put in as a phone keypad with '+' gives it.
        Settings.setText(0, phone);
        ok();
        MidletHarness.waitUntil(() -> (Integer) field(client, "previousState") >= 7);
        return (Integer) field(client, "previousState");
    }

    /** From the leaderboard menu without a token, through the sign-in prompts to the PIN field. */
    static void toPin(String name) throws Exception {
        choose(1);
        waitScreen(8);
        ok();
        waitScreen(-2);
        choose(1);
        waitScreen(8);
        ok();
        waitScreen(-4);
        Settings.setText(0, "");
        type(name);
        ok();
        MidletHarness.waitUntil(() -> (Integer) field(client, "requestCode") == 111);
        waitScreen(-4);
    }

    /** Signs in from the leaderboard menu; gives the screen it ends on (-3 tables, 7 error). */
    static int signIn(String name, String pin) throws Exception {
        toPin(name);
        type(pin);
        ok();
        MidletHarness.waitUntil(() -> (Integer) field(client, "previousState") == -3
            || (Integer) field(client, "previousState") == 7);
        return (Integer) field(client, "previousState");
    }

    /** Opens the leaderboard menu from the main menu, unless it is up already. */
    static void openLeaderboard() throws Exception {
        if (MidletHarness.get(midlet, "currentScreen") != client) {
            waitMainMenu();
            choose(2);
        }
        waitScreen(-1);
    }

    /** Waits until the main menu is built, so no key lands while it builds. */
    static void waitMainMenu() throws Exception {
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet.menuScreen
            && (Integer) field(midlet.menuScreen, "page") == 1
            && !(Boolean) field(midlet.menuScreen, "needsBuild"));
    }

    static void waitScreen(int shown) throws Exception {
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == client
            && (Integer) field(client, "state") == 0 && (Integer) field(client, "previousState") == shown);
    }

    static void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            MidletHarness.action(Canvas.DOWN);
        }
        MidletHarness.action(Canvas.FIRE);
    }

    static void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            MidletHarness.key(c);
        }
    }

    static void ok() throws Exception {
        MidletHarness.softKey("primaryCommand");
    }

    static void back() throws Exception {
        MidletHarness.softKey("secondaryCommand");
    }

    /** The title, rows and text lines the Renderer shows, joined by spaces. */
    static String screen() {
        StringBuilder sb = new StringBuilder(String.valueOf(field(Renderer.class, null, "title")));
        String[] items = (String[]) field(Renderer.class, null, "items");
        for (int i = 0; items != null && i < items.length; i++) {
            sb.append(' ').append(items[i]);
        }
        Vector lines = (Vector) field(Renderer.class, null, "lines");
        for (int i = 0; lines != null && i < lines.size(); i++) {
            sb.append(' ').append(lines.elementAt(i));
        }
        return sb.toString().replaceAll(" +", " ").trim();
    }

    static boolean waitsForLock(Thread worker) {
        return worker != null && worker.getState() == Thread.State.BLOCKED
            && worker.getStackTrace()[0].getClassName().equals("LeaderboardClient");
    }

    static Object field(Object owner, String name) {
        return MidletHarness.get(owner, name);
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
