import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu pages and what they hand over, from a start with sound off.
 */
public class MenuTest {

    Sol4p midlet;

    @Before
    public void toMainMenu() throws Exception {
        if (MidletHarness.midlet == null) {
            midlet = MidletHarness.bootToMenu();
            assertEquals(1, Settings.getValue(3));
            assertEquals(Boolean.FALSE, MidletHarness.get(midlet.sound, "enabled"));
        }
        midlet = MidletHarness.midlet;
        if (MidletHarness.get(midlet, "currentScreen") != midlet.menuScreen) {
            MidletHarness.softKey("secondaryCommand");
            MidletHarness.waitUntil(() -> page() == 21);
        }
        if (page() == 21) {
            choose(5);
        }
        MidletHarness.softKey("secondaryCommand");
        assertEquals(1, page());
    }

    int page() {
        return ((Integer) MidletHarness.get(midlet.menuScreen, "page")).intValue();
    }

    String[] rows() {
        return (String[]) MidletHarness.get(Renderer.class, "items");
    }

    void choose(int row) throws Exception {
        for (int i = 0; i < 8 && Settings.selection != row; i++) {
            MidletHarness.action(Canvas.DOWN);
        }
        assertEquals("page " + page() + " rows " + java.util.Arrays.toString(rows()) + " screen " + MidletHarness.get(midlet, "currentScreen"), row, Settings.selection);
        MidletHarness.action(Canvas.FIRE);
    }

    @Test
    public void keysMoveTheHighlightOpenRowsAndGoBack() throws Exception {
        assertEquals("Play", rows()[0]);
        assertEquals(5, rows().length);
        MidletHarness.action(Canvas.UP);
        assertEquals(4, Settings.selection);
        MidletHarness.action(Canvas.DOWN);
        assertEquals(0, Settings.selection);
        MidletHarness.softKey("primaryCommand");
        assertEquals(18, page());
        assertEquals("FreeCell", rows()[1]);
        MidletHarness.softKey("secondaryCommand");
        assertEquals(1, page());
        choose(3);
        assertEquals("Sound: Off", rows()[0]);
        for (int row = 0; row < 4; row++) {
            choose(row);
        }
        assertEquals("Sound: On", rows()[0]);
        assertEquals("Auto moves: Off", rows()[1]);
        assertEquals("Animation: Off", rows()[2]);
        assertEquals("Unlimited moves: On", rows()[3]);
        assertEquals(0, Settings.getValue(3));
        assertEquals(1, Settings.getValue(7));
        assertEquals(1, Settings.getValue(8));
        assertEquals(1, Settings.getValue(9));
        for (int row = 0; row < 4; row++) {
            choose(row);
        }
        MidletHarness.softKey("secondaryCommand");
        assertEquals(1, page());
    }

    @Test
    public void playHandsTheChosenGameToTheGameScreenAndMenuPauses() throws Exception {
        choose(0);
        choose(1);
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet);
        assertEquals(5, Settings.getValue(6));
        assertEquals(7, Settings.getValue(4));
        assertTrue(midlet.board.theme instanceof SolitaireGame);
        BaseBoard deal = midlet.board.theme;
        MidletHarness.softKey("secondaryCommand");
        MidletHarness.waitUntil(() -> page() == 21);
        assertEquals(6, rows().length);
        MidletHarness.action(Canvas.FIRE);
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet);
        assertSame(deal, midlet.board.theme);
    }

    @Test
    public void scoresShowEachSlotsTopTen() throws Exception {
        midlet.gameData.topScores[1][0] = 260;
        midlet.gameData.topScores[2][9] = 7;
        choose(1);
        String[][] cells = (String[][]) MidletHarness.get(MidletHarness.get(midlet.menuScreen, "scores"), "cells");
        assertEquals("Klondike", cells[0][2]);
        assertEquals("260", cells[1][2]);
        assertEquals("7", cells[10][3]);
        assertEquals("10", cells[10][0]);
    }

    @Test
    public void pauseAndResumeDuringAGameShowsThePausePage() throws Exception {
        choose(0);
        choose(0);
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet);
        midlet.pauseApp();
        MidletHarness.settle();
        midlet.startApp();
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet.menuScreen);
        assertEquals(21, page());
        assertEquals(0, Settings.getState());
        // The host's event thread pauses and resumes while the loop waits there for a paint: one
        // loop runs on. Then it destroys the MIDlet the same way: destroyApp returns, and saves.
        onEventThread(() -> {
            midlet.pauseApp();
            midlet.startApp();
        }).await();
        Thread.sleep(500);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
            .anyMatch(f -> f.getClassName().equals("GameMIDlet") && f.getMethodName().equals("run"))).count());
        assertNull(Settings.openRecord("GAME_DATA"));
        assertTrue(onEventThread(() -> midlet.destroyApp(true)).await(5, TimeUnit.SECONDS));
        assertNotNull(Settings.openRecord("GAME_DATA"));
        // The host starts it again for the tests that follow.
        for (String flag : new String[] {"exitRequested", "destroying"}) {
            Field f = GameMIDlet.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(midlet, false);
        }
        midlet.startApp();
    }

    /** Runs step on the host's event thread once the loop is waiting there for a paint. */
    CountDownLatch onEventThread(Runnable step) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            step.run();
            done.countDown();
        });
        return done;
    }

    @Test
    public void theKeySequenceShowsTheOverlayUntilTheNextKey() throws Exception {
        choose(0);
        choose(0);
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet);
        for (char c : "1236987455#".toCharArray()) {
            MidletHarness.key(c);
        }
        assertNotNull(MidletHarness.get(Sol4p.class, "cheatOverlay"));
        MidletHarness.key('7');
        assertNull(MidletHarness.get(Sol4p.class, "cheatOverlay"));
    }
}
