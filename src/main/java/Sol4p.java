/*
 * Concrete solitaire MIDlet that also serves as its own game screen. It saves a SolitaireGame3 in
 * the "GAME_DATA" record and copies the slot and options both ways with Settings values 6 to 9.
 * After the base sound prompt, it plays a two-phase splash with a sound. During play, keys and
 * soft commands become timestamped events queued for the GameBoard; each frame loads one pending
 * ImageBank image or drains the queue and polls the board. Board results set nextState, which
 * applyPendingState turns into navigation on the next loop pass, and a fixed key sequence swaps
 * the board for a text overlay.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sol4p extends GameMIDlet implements GameScreen {

    public SolitaireGame3 gameData;

    public GameBoard board;

    static final int[][] columnLabelIds = {{3, 7, 8, 9}, {4, 7, 8, 9}, {5, 7, 8, 9}, {6, 7, 8, 9}
    };

    /**
     * -1 outside the splash, 0 for the first image, 1 for the second; onKeyPress queues keys only
     * at -1.
     */
    private int dialogPhase = -1;

    /**
     * Game time in ms at which the current splash phase ends.
     */
    private int dialogDeadline = -1;

    /**
     * Set by a key during the splash; ends the current phase at the next update.
     */
    private boolean skipRequested = false;

    private Image splashImage = null;

    private Image overImage = null;

    /**
     * drawSplash paints only while this is set, and clears it afterwards.
     */
    private boolean needsRedraw = false;

    /**
     * Request read and cleared by applyPendingState on every pass: 3 returns to the menu, 4 goes
     * to menu target 21, 5 opens the leaderboard, 0 does nothing.
     */
    private int nextState = 0;

    private Command backCommand = null;

    private Command startCommand = null;

    /**
     * Last applied sound switch, kept so updateSound can detect a change from off to on.
     */
    private boolean soundOn;

    /**
     * Filled on the event thread by onKeyPress and onCommand and drained on the loop thread;
     * Vector's methods are synchronized.
     */
    Vector eventQueue;

    private static Random random = new Random(System.currentTimeMillis());

    // Key sequence that shows the hidden text overlay.
    private static int[] cheatCode = {'1', '2', '3', '6', '9', '8', '7', '4', '5', '5', '#'};

    /**
     * Number of sequence keys matched in a row.
     */
    private static int cheatIndex = 0;

    /**
     * Non-null only right after the full sequence; the next key clears it.
     */
    private static CheatOverlay cheatOverlay = null;

    /**
     * Runs after the base constructor, so the canvas, menu and leaderboard already exist when the
     * board is built.
     */
    public Sol4p() {
        gameData = new SolitaireGame3();
        board = new GameBoard(this);
        soundOn = true;
        eventQueue = new Vector();
    }

    protected final void onInit() {
        Settings.setFlag(6, 1);
    }

    /**
     * Pausing during play (state 1) makes the next applyPendingState leave through case 4; any
     * other state leaves through case 3.
     */
    protected final void onPause() {
        switch (Settings.getState()) {
            case 1:
                nextState = 4;
                break;
            default:
                nextState = 3;
                break;
        }
    }

    /**
     * Maps game slot 0..3 to Settings value 6 as 3..6; any other slot is stored as 3.
     * autoMove and animationEnabled store 0 for true, while unlimitedMoves stores 1 for true.
     */
    private void pushSettings() {
        // For example, slot 2 is stored as 5.
        int value = 3;
        switch (gameData.gameSlot) {
            case 0:
                value = 3;
                break;
            case 1:
                value = 4;
                break;
            case 2:
                value = 5;
                break;
            case 3:
                value = 6;
                break;
        }
        Settings.setValue(6, value);
        Settings.setValue(7, gameData.autoMove ? 0 : 1);
        Settings.setValue(8, gameData.animationEnabled ? 0 : 1);
        Settings.setValue(9, gameData.unlimitedMoves ? 1 : 0);
    }

    /**
     * Inverse of pushSettings. A value 6 outside 3..6 leaves the game slot unchanged.
     */
    private void pullSettings() {
        switch (Settings.getValue(6)) {
            case 3:
                gameData.gameSlot = 0;
                break;
            case 4:
                gameData.gameSlot = 1;
                break;
            case 5:
                gameData.gameSlot = 2;
                break;
            case 6:
                gameData.gameSlot = 3;
                break;
        }
        gameData.autoMove = (Settings.getValue(7) == 0);
        gameData.animationEnabled = (Settings.getValue(8) == 0);
        gameData.unlimitedMoves = (Settings.getValue(9) == 1);
    }

    /**
     * A null stream means no saved record, and the defaults stay. pushSettings copies the loaded
     * options into Settings; an IOException skips it, and the stream is closed either way.
     */
    protected final void loadGame() {
        DataInputStream in = null;
        try {
            if ((in = Settings.openRecord("GAME_DATA")) != null) {
                gameData.load(in);
                pushSettings();
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * pullSettings runs first so options changed in the menus are written; flush runs only after a
     * successful write.
     */
    protected final void saveGame() {
        pullSettings();
        DataOutputStream out = null;
        try {
            if ((out = Settings.createRecord("GAME_DATA")) != null) {
                gameData.save(out);
                Settings.flush();
            }
        } catch (IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The same sound id is played by updateDialog and updateSound.
     */
    protected final void loadAssets() {
        splashImage = ResourceLoader.loadImage(0x80000003, "r");
        overImage = ResourceLoader.loadImage(0x80000004, "r");
        sound.loadSound(0x80000048);
    }

    protected final void freeAssets() {
        splashImage = null;
        overImage = null;
    }

    /**
     * Example: the first call at game time 1000 sets the deadline to 3000 and starts phase 0. Once
     * time passes 3000 or a key arrives, phase 1 starts with the deadline 5000 ms later, and the
     * sound plays if value 3 is 0. Phase 1 ends the same way; the phase then returns to -1 so keys
     * go to the queue, and the call returns false.
     */
    protected final boolean updateDialog(int frameTime, int gameTime) {
        boolean keepOpen = true;
        if (dialogPhase == -1) {
            dialogDeadline = gameTime + 2000;
            dialogPhase = 0;
            needsRedraw = true;
        }
        if (dialogPhase == 0) {
            if (dialogDeadline < gameTime || skipRequested) {
                dialogDeadline = gameTime + 5000;
                dialogPhase = 1;
                skipRequested = false;
                if (Settings.getValue(3) == 0) {
                    sound.playSound(0x80000048, 1);
                }
            }
            needsRedraw = true;
        }
        if (dialogPhase == 1 && (dialogDeadline < gameTime || skipRequested)) {
            dialogPhase = -1;
            keepOpen = false;
            skipRequested = false;
            SoundEffects.initSounds();
        }
        return keepOpen;
    }

    /**
     * Phase 0 draws the first image centred on white, phase 1 the second centred on black, each
     * only once per needsRedraw.
     */
    protected final void drawSplash(Graphics g) {
        if (needsRedraw) {
            if (dialogPhase == 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    int cx = screenWidth >> 1;
                    int cy = screenHeight >> 1;
                    g.drawImage(splashImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (dialogPhase == 1) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (overImage != null) {
                    int cx = screenWidth >> 1;
                    int cy = screenHeight >> 1;
                    g.drawImage(overImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            needsRedraw = false;
        }
    }

    /**
     * Images load one per frame, returning early so the progress screen can paint in between.
     * Events are handled oldest first; a result of 0, 1 or 2 sets nextState and leaves the
     * remaining events for the next frame.
     */
    public final void processEvents(int frameTime, int gameTime) {
        if (ImageBank.loadCount < ImageBank.imageCount) {
            ImageBank.loadNextImage();
            return;
        }
        int inputAction = 0;
        while (!(eventQueue.isEmpty())) {
            QueuedEvent event = (QueuedEvent) eventQueue.elementAt(0);
            int result = board.handleEvent(event.action, event.timestamp);
            eventQueue.removeElementAt(0);
            switch (result) {
                case 0:
                    nextState = 4;
                    return;
                case 1:
                    nextState = 3;
                    return;
                case 2:
                    nextState = 5;
                    return;
            }
        }
        switch (board.handleKey(frameTime)) {
            case 0:
                nextState = 4;
                return;
            case 1:
                nextState = 3;
                return;
        }
    }

    /**
     * Value 3 of 0 means sound on, matching the startup prompt; the sound plays once when the
     * switch goes from off to on.
     */
    protected final void updateSound() {
        boolean was = soundOn;
        if (Settings.getValue(3) == 0) {
            soundOn = true;
        } else {
            soundOn = false;
        }
        sound.setEnabled(soundOn);
        if (!(was) && soundOn) {
            sound.playSound(0x80000048, 1);
        }
    }

    /**
     * Flags 17 to 21 are all set to 1, and the chosen slot then clears its own flag. Value 4 picks
     * deal, auto-play or hint and is then set to 7, so the action runs only once. New soft
     * commands are created for each game.
     */
    public final void initNewGame() {
        Settings.setFlag(17, 1);
        Settings.setFlag(18, 1);
        Settings.setFlag(19, 1);
        Settings.setFlag(20, 1);
        Settings.setFlag(21, 1);
        int slot = 0;
        // Value 6 of 3..6 selects game slot 0..3; any other value gives -1.
        switch (Settings.getValue(6)) {
            case 3:
                slot = 0;
                if (leaderboard.recordEvent(0, null, null) == 1) {
                    Settings.setFlag(17, 0);
                }
                Settings.setFlag(18, 0);
                break;
            case 4:
                slot = 1;
                Settings.setFlag(19, 0);
                break;
            case 5:
                slot = 2;
                Settings.setFlag(20, 0);
                break;
            case 6:
                slot = 3;
                Settings.setFlag(21, 0);
                break;
            default:
                slot = -1;
                break;
        }
        gameData.gameSlot = (byte) slot;
        board.init(10);
        ImageBank.setTheme((byte) slot);
        switch (Settings.getValue(4)) {
            case 2:
                board.dealCards(slot);
                board.layout();
                break;
            case 8:
                board.autoPlay();
                break;
            case 9:
                board.hint();
                break;
        }
        Settings.setValue(4, 7);
        nextState = 0;
        startCommand = new Command(ResourceLoader.getString(14), Command.OK, 1);
        backCommand = new Command(ResourceLoader.getString(16), Command.BACK, 1);
        display.setCommand(backCommand, null);
        display.setCommand(startCommand, null);
    }

    /**
     * Runs at the start of each loop pass, before processEvents; nextState is always cleared
     * afterwards.
     */
    public final void applyPendingState() {
        switch (nextState) {
            case 1:
                display.clearCommand(backCommand);
                menuScreen.navigate(1);
                break;
            case 2:
                display.clearCommand(backCommand);
                menuScreen.navigate(2);
                break;
            case 3:
                display.clearCommand(backCommand);
                display.clearCommand(startCommand);
                Settings.setState(0);
                menuScreen.navigate(1);
                break;
            case 4:
                display.clearCommand(backCommand);
                display.clearCommand(startCommand);
                Settings.values[20] = 0;
                Settings.setState(0);
                menuScreen.navigate(21);
                Renderer.setMode(0);
                break;
            case 5:
                display.clearCommand(backCommand);
                display.clearCommand(startCommand);
                Settings.setState(2);
                Settings.setMenuTarget(18);
                break;
        }
        nextState = 0;
    }

    /**
     * Draws nothing when fullRedraw is true. While images load, the screen is split at barY; for
     * example, 3 of 12 images on a height of 320 gives barY 80, with the theme colour above and
     * the dark fill below.
     */
    public final void paint(Graphics g, boolean fullRedraw) {
        if (!(fullRedraw)) {
            int barY;
            if (ImageBank.loadCount < ImageBank.imageCount) {
                barY = ImageBank.loadCount * screenHeight / ImageBank.imageCount;
                g.setColor(board.theme.backgroundColor);
                g.fillRect(0, 0, screenWidth, barY);
                g.setColor(-14745491);
                g.fillRect(0, barY, screenWidth, screenHeight - barY);
                g.setColor(16777215);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawString(ResourceLoader.getString(11), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            if (cheatOverlay != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(-14745491);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                cheatOverlay.draw(g, (short) (screenWidth >> 1), (short) 0);
                return;
            }
            board.paint(g);
        }
    }

    /**
     * A wrong key resets the count to 0 without counting itself, so the sequence must start over.
     * Keys go to the queue after the splash and end the current phase during it.
     */
    public final void onKeyPress(int keyCode, int gameAction) {
        if (cheatIndex >= cheatCode.length || keyCode != cheatCode[cheatIndex]) {
            cheatIndex = 0;
        } else {
            ++cheatIndex;
        }
        if (cheatIndex == cheatCode.length) {
            cheatOverlay = new CheatOverlay(new String(ResourceBytes.data), (short) screenWidth, Font.getDefaultFont(), 1);
        } else {
            cheatOverlay = null;
        }
        if (dialogPhase == -1) {
            int action = mapKeyToAction(keyCode, gameAction);
            eventQueue.addElement(new QueuedEvent(action, System.currentTimeMillis()));
        } else {
            skipRequested = true;
        }
    }

    /**
     * Back queues action 8; start queues action 4, the same action as '5' and FIRE.
     */
    public final void onCommand(Command cmd) {
        if (cmd == backCommand) {
            eventQueue.addElement(new QueuedEvent(8, System.currentTimeMillis()));
        } else if (cmd == startCommand) {
            eventQueue.addElement(new QueuedEvent(4, System.currentTimeMillis()));
        }
    }

    public final int[][] getColumnLabelIds() {
        return columnLabelIds;
    }

    /**
     * Key codes are checked first and game actions second. Canvas UP, DOWN, LEFT, RIGHT and FIRE
     * give 0, 1, 2, 3 and 4, the same as '2', '8', '4', '6' and '5'. Unmapped keys
     * give -1 and are still queued.
     */
    private int mapKeyToAction(int keyCode, int gameAction) {
        switch (keyCode) {
            case 8:
                return 4;
            case '1':
                return 5;
            case '2':
                return 0;
            case '4':
                return 2;
            case '5':
                return 4;
            case '6':
                return 3;
            case '8':
                return 1;
            case '9':
                return 6;
            case '#':
                return 7;
            default:
                switch (gameAction) {
                    case Canvas.UP:
                        return 0;
                    case Canvas.LEFT:
                        return 2;
                    case Canvas.RIGHT:
                        return 3;
                    case Canvas.DOWN:
                        return 1;
                    case Canvas.FIRE:
                        return 4;
                    case 53:
                        return 4;
                    default:
                        return -1;
                }
        }
    }

    /**
     * Called by the base paint once after a resume, before the board paints.
     */
    protected final void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(31, 0, 109);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * nextInt() % max lies between -(max-1) and max-1, so abs gives 0..max-1; for example, max 52
     * gives 0..51, and max 0 throws ArithmeticException.
     */
    public static final int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }

    public final boolean hasMenu() {
        return true;
    }

    /**
     * The same data is recorded twice, once under eventType and once under -1.
     */
    public final void logEvent(int eventType, boolean isWin, int score) {
        int[] data = {score, 1, isWin ? 1 : 0};
        leaderboard.recordEvent(eventType, data, "");
        leaderboard.recordEvent(-1, data, "");
    }

    public final String formatValue(int table, int stat, int value) {
        // Returns value as decimal text.
        return new StringBuffer().append("").append(value).toString();
    }
}
