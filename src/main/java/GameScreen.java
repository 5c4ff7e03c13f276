import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game loop. Key and command handlers only record a choice; applyPendingState
 * carries it out on the loop thread, and when it changes the Settings state GameMIDlet.run calls
 * initNewGame on the screen that takes over.
 */
public interface GameScreen extends CommandListener2 {

    void applyPendingState();

    void initNewGame();

    void processEvents(int frameTime, int gameTime);

    void paint(Graphics g, boolean fullRedraw);

    void onKeyPress(int keyCode, int gameAction);
}
