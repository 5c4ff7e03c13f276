/*
 * Runs a separate Java process with stubs/LeaderboardServer.java on a free local port, points the
 * client's base URL at it, boots the MIDlet to its menu, then drives the leaderboard with
 * simulated keys and soft keys. Private fields of the client, menu and Renderer are read by
 * reflection to tell which screen shows and when it has settled. One server, MIDlet and client
 * serve the whole class, so accounts persist between tests and each test uses its own user name.
 * Every helper waits for a settled state before it sends the next key, so no key lands while a
 * screen builds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The leaderboard: JsonNode, and the leaderboard's uses played through the MIDlet's keys
 * and soft keys against the stand-in server (stubs/LeaderboardServer.java) this test starts.
 */
public class LeaderboardTest {

    static Process server;
    static int port;
    /**
     * Filled by the server-output thread while test threads read it, hence the concurrent map;
     * keys are user names, values the PINs the server printed.
     */
    static final Map<String, String> pins = new ConcurrentHashMap<>();
    static Sol4p midlet;
    static LeaderboardClient client;

    @BeforeClass
    public static void startServerAndBoot() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes at once so the server
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startServer();
        // The client reads its base URL (string 136) once, when its class loads.
        ResourceLoader.initialize();
        ((String[]) get(ResourceLoader.class, "strings"))[136] = "http://localhost:" + port + "/";
        // Loading the class now, after string 136 was patched, fixes the client's URL to the local
        // port before the MIDlet boots.
        Class.forName("LeaderboardClient");
        midlet = MidletHarness.bootToMenu();
        client = midlet.leaderboard;
    }

    static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/LeaderboardServer.java", "" + port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // readLine blocks until the server's first line, so no request is sent before it listens.
        assertTrue(out.readLine().contains("listening"));
        // A line such as "PIN for bea: 0420" gives the name between offset 8 and the last colon
        // and the PIN after the last space; the thread is a daemon so it never keeps the JVM
        // alive.
        Thread reader = new Thread(() -> out.lines().filter(line -> line.startsWith("PIN for ")).forEach(
            line -> pins.put(line.substring(8, line.lastIndexOf(':')), line.substring(line.lastIndexOf(' ') + 1))));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void toMainMenu() throws Exception {
        // Setting client state 2 while the leaderboard shows makes it give way to the menu, which
        // the next line waits for.
        if (on(client)) {
            field(LeaderboardClient.class, "state").set(client, 2);
        }
        until(() -> on(midlet.menuScreen));
        midlet.menuScreen.navigate(1);
        waitPage(1);
    }

    @Test
    public void jsonNodeReadsRepliesWritesTheReportAndRejectsNonJson() throws Exception {
        JsonNode reply = JsonNode.parse("{\"retc\":0, \"hotc\":\"klondike\", \"klondike\":{\"rows\":2,"
            + "\"table\":[{\"rank\":[1,2]},{\"user\":[\"ann\",\"b \\\"q\\\"\"]},{\"score\":[-5,7]}]}}");
        // find with false looks at the top level only, so rows is null there and is found with
        // true, nested in the klondike object.
        assertEquals(0, reply.find("retc", false).value);
        assertEquals("klondike", reply.find("hotc", false).value);
        assertNull(reply.find("rows", false));
        assertEquals(2, reply.find("rows", true).value);
        // Sibling nodes chain through next: the table's first element is the rank object and its
        // next is the user object, whose value is the user member; that member's value is the
        // array's first element, and next gives the second, with its escaped quotes undone.
        JsonNode users = (JsonNode) ((JsonNode) reply.find("table", true).value).next.value;
        assertEquals("b \"q\"", ((JsonNode) users.value).next.value);
        assertEquals(-5, ((JsonNode) reply.find("score", true).value).value);

        midlet.gameData.score[1] = 12;
        midlet.gameData.games[1] = 3;
        midlet.gameData.wins[1] = 1;
        // The payload builder is private, so it is reached by reflection; the game data set above
        // lands in the klondike table as slot 1.
        Method build = LeaderboardClient.class.getDeclaredMethod("buildStatsPayload");
        build.setAccessible(true);
        String json = (String) build.invoke(client);
        assertTrue(json, json.contains(",\"klondike\":{\"key\":\"score\",\"order\":\"d\","
            + "\"table\":[{\"score\":[12],\"games\":[3],\"wins\":[1]}]},\"freecell\":"));
        // Parsing the payload and writing it again must give the same text, character for
        // character.
        assertEquals(json, JsonNode.parse(json).toJson());
        // Each malformed input, including trailing text, unquoted keys and an unterminated string,
        // yields null rather than a partial tree.
        for (String bad : new String[] {"", "{\"a\":}", "[1,]", "{a:1}", "{} x", "<html>", "\"open"}) {
            assertNull(bad, JsonNode.parse(bad));
        }
    }

    @Test
    public void localScoresShowEachGameTotalAndUnreportedChips() throws Exception {
        // Both calls are made, as at the end of a round, so the local total and the unreported
        // chips both grow.
        midlet.gameData.recordMove(2, true, 40);
        midlet.logEvent(2, true, 40);
        openLeaderboard();
        choose(0);
        waitScreen(4);
        assertTrue(screen(), screen().contains("FreeCell " + midlet.gameData.score[2]));
        assertTrue(screen(), screen().endsWith("Chips earned: " + get(client, "chipsEarned")));
    }

    @Test
    public void createAccountDropsPlusAndATakenNameShowsTheServerMessage() throws Exception {
        // A reply the client cannot read, served in the stand-in's place, fails that request alone.
        server.destroy();
        server.waitFor();
        // A reply whose retc is a string instead of a number: the create request ends on the error
        // screen 7, and the real server is started again afterwards.
        HttpServer odd = HttpServer.create(new InetSocketAddress(port), 0);
        odd.createContext("/", ex -> {
            byte[] reply = "{\"retc\":\"0\"}".getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        odd.start();
        assertEquals(7, createAccount("ann", "1"));
        back();
        odd.stop(0);
        startServer();
        // The leading plus is dropped from the stored phone, and success ends on screen 8.
        assertEquals(8, createAccount("ann", "+44 12"));
        assertTrue(screen(), screen().contains("Account ann created."));
        assertEquals("44 12", get(client, "phone"));
        assertTrue(client.hasAccount());
        back();
        assertEquals(7, createAccount("ann", "1"));
        assertTrue(screen(), screen().contains("The name ann is taken"));
        back();
        waitPage(1);
    }

    @Test
    public void signInSyncsReportsChipsAndNextCyclesTheTablesButAWrongPinWipesTheAccount() throws Exception {
        createAccount("bea", "5");
        back();
        // Adding one modulo 10000 and padding to four digits always differs from the real PIN,
        // e.g. "9999" becomes "0000".
        assertEquals(7, signIn("bea", String.format("%04d", (Integer.parseInt(pin("bea")) + 1) % 10000)));
        assertTrue(screen(), screen().contains("Unknown user or wrong PIN"));
        // A rejected sign-in clears user name, token and phone together.
        assertTrue(get(client, "username") == null && get(client, "token") == null && get(client, "phone") == null);
        back();
        openLeaderboard();
        midlet.gameData.recordMove(1, true, 60);
        midlet.logEvent(1, true, 60);
        // Chips earned before sign-in are noted so the chip table can be checked for them after
        // the report.
        int chips = num("chipsEarned");
        assertEquals(-3, signIn("bea", pin("bea")));
        int[] totals = midlet.gameData.score.clone();
        assertEquals("Leaderboard Solo Klondike FreeCell Patience Chip leaders My stats", screen());
        assertEquals(0, get(client, "chipsEarned"));
        choose(1);
        waitScreen(4);
        assertTrue(screen(), screen().startsWith("Klondike Rank Player score wins games"));
        assertTrue(screen(), screen().contains(". bea:"));
        // Each OK moves to the next table in this order and wraps back to Solo.
        for (String title : new String[] {"FreeCell", "Patience", "Chip leaders", "My stats", "Solo"}) {
            ok();
            until(() -> screen().startsWith(title));
        }
        back();
        waitScreen(-3);
        choose(4);
        waitScreen(9);
        assertTrue(screen(), screen().contains(". bea: " + chips));
        // A second sync after the accepted report leaves the local totals as they were.
        back();
        waitScreen(-3);
        back();
        waitScreen(-1);
        choose(1);
        waitScreen(-3);
        assertArrayEquals(totals, midlet.gameData.score);
    }

    @Test
    public void resetForgetsTheAccount() throws Exception {
        createAccount("dee", "7");
        back();
        signIn("dee", pin("dee"));
        back();
        waitScreen(-1);
        assertTrue(screen(), screen().contains("Reset account (dee)"));
        choose(2);
        waitScreen(5);
        ok();
        waitPage(1);
        assertTrue(!client.hasAccount() && get(client, "token") == null);
        openLeaderboard();
        assertEquals("Leaderboard Local scores Online tables Info", screen());
    }

    @Test
    public void infoBackAndCancelWhileWaitingDropsTheReply() throws Exception {
        openLeaderboard();
        choose(((String[]) get(Renderer.class, "items")).length - 1);
        waitScreen(6);
        assertTrue(screen(), screen().startsWith("Info Solitaire keeps online tables"));
        back();
        waitScreen(-1);

        createAccount("eve", "8");
        back();
        toPin("eve");
        type(pin("eve"));
        Socket hold;
        Thread login;
        // Holding the client's monitor makes the worker thread block inside LeaderboardClient when
        // the login reply arrives.
        synchronized (client) {
            // The login reply waits for this lock. Meanwhile a request the stand-in cannot finish
            // reading keeps its one thread busy, so the sync that follows the login waits too.
            ok();
            until(() -> worker() != null && worker().getState() == Thread.State.BLOCKED
                && worker().getStackTrace()[0].getClassName().equals("LeaderboardClient"));
            login = worker();
            hold = new Socket("localhost", port);
            // The request headers are never ended by a blank line, so the server waits on this
            // connection.
            hold.getOutputStream().write("POST /login HTTP/1.1\r\nHost: x\r\n".getBytes());
            Thread.sleep(300);
        }
        // Once the lock is released the login thread finishes and the sync request, type 6, starts
        // and waits on the busy server.
        login.join();
        until(() -> num("requestType") == 6);
        waitScreen(3);
        back();
        waitScreen(-1);
        hold.close();
        Thread.sleep(1500);
        // Back was pressed on the waiting screen 3, so when the sync reply finally comes it does
        // not change the shown screen.
        assertEquals(-1, get(client, "previousState"));
        assertEquals(6, get(client, "requestType"));
    }

    @Test
    public void aFinishedGameSyncsReportsTheChipsAndBackGoesToPage18ThenTheMainMenu() throws Exception {
        createAccount("fay", "9");
        back();
        assertEquals(-3, signIn("fay", pin("fay")));
        int chips = num("userChips");
        back();
        waitScreen(-1);
        back();
        waitPage(1);
        choose(0);
        waitPage(18);
        // Row 0 of page 18 starts a game, and the MIDlet becomes the current screen.
        choose(0);
        until(() -> on(midlet));
        // The round ends as GameBoard.endAction ends it: the result is recorded, then Menu leaves.
        midlet.gameData.recordMove(1, true, 80);
        midlet.logEvent(1, true, 80);
        midlet.board.roundEnded = true;
        back();
        waitScreen(-3);
        // The round's 80 chips are added to the server's count and the unreported count is reset
        // to zero.
        assertEquals(chips + 80, get(client, "userChips"));
        assertEquals(0, get(client, "chipsEarned"));
        back();
        waitScreen(-1);
        back();
        waitPage(18);
        back();
        waitPage(1);
    }

    /** Creates an account from the main or leaderboard menu; gives the screen it ends on. */
    static int createAccount(String name, String phone) throws Exception {
        openLeaderboard();
        // With a token already held, the account is reset first through row 2 and the confirm
        // screen 5.
        if (get(client, "token") != null) {
            choose(2);
            waitScreen(5);
            ok();
            openLeaderboard();
        }
        promptName(0, name);
        waitInput(132);
        // The phone field takes digits only; the text is put in as a keypad with '+' gives it.
        Settings.setText(0, phone);
        ok();
        // Screen 7 is the error reply and 8 the success, so waiting for at least 7 catches either
        // outcome.
        until(() -> num("previousState") >= 7);
        return num("previousState");
    }

    /** From the leaderboard menu without a token, through the sign-in prompts to the PIN field. */
    static void toPin(String name) throws Exception {
        promptName(1, name);
        waitInput(111);
    }

    /** Online tables, then row 0 (create) or 1 (sign in) of the prompt, and the user name. */
    static void promptName(int row, String name) throws Exception {
        choose(1);
        waitScreen(8);
        ok();
        waitScreen(-2);
        choose(row);
        waitScreen(8);
        ok();
        waitInput(110 - row);
        // One delete key press per character empties whatever text the field starts with.
        for (int i = Settings.getText(0).length(); i > 0; i--) {
            MidletHarness.key(-8);
        }
        type(name);
        ok();
    }

    /** Signs in from the leaderboard menu; gives the screen it ends on (-3 tables, 7 error). */
    static int signIn(String name, String pin) throws Exception {
        toPin(name);
        type(pin);
        ok();
        // Sign-in ends on the tables screen -3 or the error screen 7.
        until(() -> num("previousState") == -3 || num("previousState") == 7);
        return num("previousState");
    }

    static void until(Callable<Boolean> condition) throws Exception {
        MidletHarness.waitUntil(condition);
    }

    static Thread worker() {
        return (Thread) get(client, "worker");
    }

    static int num(String field) {
        return (Integer) get(client, field);
    }

    static String pin(String name) throws Exception {
        until(() -> pins.containsKey(name));
        return pins.get(name);
    }

    static void openLeaderboard() throws Exception {
        if (!on(client)) {
            waitPage(1);
            choose(2);
        }
        waitScreen(-1);
    }

    /** Waits until the menu shows page, built, so no key lands while it builds. */
    static void waitPage(int page) throws Exception {
        // The page number alone is not enough; needsBuild must also be false so the rows exist
        // before a key is sent.
        until(() -> on(midlet.menuScreen) && (Integer) get(midlet.menuScreen, "page") == page
            && !(Boolean) get(midlet.menuScreen, "needsBuild"));
    }

    static void waitInput(int id) throws Exception {
        until(() -> num("requestCode") == id);
        waitScreen(-4);
    }

    static void waitScreen(int shown) throws Exception {
        // The client shows previousState as its screen once its state returns to 0, so both are
        // checked.
        until(() -> on(client) && num("state") == 0 && num("previousState") == shown);
    }

    static boolean on(GameScreen screen) {
        return MidletHarness.get(midlet, "currentScreen") == screen;
    }

    static void choose(int row) throws Exception {
        // DOWN is pressed row times from the current selection, which on a freshly built list is
        // the first row.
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

    /** The title, rows and text lines the Renderer shows, joined by single spaces. */
    @SuppressWarnings("unchecked")
    static String screen() {
        // String.valueOf turns a missing title into the text "null" instead of failing.
        String text = String.valueOf(get(Renderer.class, "title"));
        Object items = get(Renderer.class, "items");
        Object lines = get(Renderer.class, "lines");
        text += items == null ? "" : " " + String.join(" ", (String[]) items);
        text += lines == null ? "" : " " + String.join(" ", (Vector<String>) lines);
        // Runs of spaces from empty rows or lines collapse to one, e.g. title Leaderboard with
        // rows Local scores, Online tables and Info gives "Leaderboard Local scores Online tables
        // Info".
        return text.replaceAll(" +", " ").trim();
    }

    static Object get(Object owner, String name) {
        return MidletHarness.get(owner, name);
    }

    static Object get(Class<?> type, String name) {
        try {
            // A null owner reads a static field.
            return field(type, name).get(null);
        } catch (Exception e) {
            // Checked reflection errors are wrapped so the helper can be called inside the
            // Callable lambdas without a throws clause.
            throw new RuntimeException(e);
        }
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
