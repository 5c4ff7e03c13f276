import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up with sound on, then Exit and the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void startAsksSoundThenShowsTheSplashThenTheMainMenu() throws Exception {
        Sol4p midlet = MidletHarness.boot();
        assertEquals("Enable sound?", ((java.util.Vector) MidletHarness.get(Renderer.class, "lines")).elementAt(0));
        assertEquals("Yes", ((Command) MidletHarness.get(midlet.display, "primaryCommand")).getLabel());
        MidletHarness.softKey("primaryCommand");
        assertEquals(0, Settings.getValue(3));
        assertEquals(Boolean.TRUE, MidletHarness.get(midlet.sound, "enabled"));
        MidletHarness.waitUntil(() -> midlet.state == 3);
        assertEquals(null, MidletHarness.get(midlet.display, "primaryCommand"));
        MidletHarness.key('0');
        assertEquals(1, MidletHarness.get(midlet, "dialogPhase"));
        MidletHarness.key('0');
        MidletHarness.waitUntil(() -> MidletHarness.get(midlet, "currentScreen") == midlet.menuScreen);
        MidletHarness.settle();
        assertEquals(1, MidletHarness.get(midlet.menuScreen, "page"));
        assertEquals("Play", ((String[]) MidletHarness.get(Renderer.class, "items"))[0]);
    }

    @Test
    public void startLoadsTheJingleAndTheGameSounds() throws Exception {
        Sol4p midlet = MidletHarness.boot();
        // The players are made from these entries; a machine without audio makes none, silently.
        assertEquals("RIFF", new String(ResourceLoader.readEntry(0x80000048, "r"), 0, 4));
        assertEquals(Boolean.TRUE, MidletHarness.get(midlet.sound, "enabled"));
        assertEquals(0x80000049, SoundEffects.SOUND_DEAL);
        SoundEffects.playSound(SoundEffects.SOUND_MOVE);
    }

    @Test
    public void thenExitSavesTheOptionsAndScoresForTheNextStart() throws Exception {
        Sol4p midlet = MidletHarness.boot();
        MidletHarness.action(javax.microedition.lcdui.Canvas.DOWN);
        MidletHarness.action(javax.microedition.lcdui.Canvas.DOWN);
        MidletHarness.action(javax.microedition.lcdui.Canvas.DOWN);
        MidletHarness.action(javax.microedition.lcdui.Canvas.FIRE);
        MidletHarness.action(javax.microedition.lcdui.Canvas.DOWN);
        MidletHarness.action(javax.microedition.lcdui.Canvas.DOWN);
        MidletHarness.action(javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(1, Settings.getValue(8));
        MidletHarness.softKey("secondaryCommand");
        midlet.gameData.topScores[2][0] = 123;
        MidletHarness.action(javax.microedition.lcdui.Canvas.UP);
        MidletHarness.action(javax.microedition.lcdui.Canvas.FIRE);
        MidletHarness.waitUntil(() -> Settings.openRecord("GAME_DATA") != null);
        // The next start: defaults first, then the record.
        Settings.reset();
        midlet.gameData = new SolitaireGame3();
        midlet.loadGame();
        assertEquals(1, Settings.getValue(8));
        assertEquals(0, Settings.getValue(7));
        assertEquals(123, midlet.gameData.topScores[2][0]);
        DataInputStream in = Settings.openRecord("GAME_DATA");
        assertEquals('S', in.readChar());
    }
}
