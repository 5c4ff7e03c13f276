/*
 * Abstract MIDlet base that owns the canvas, sound, menu screen and leaderboard, runs one
 * game-loop thread, and routes painting, keys and commands to whichever GameScreen is active. The
 * constructor builds these pieces while a loading-bar thread repaints, and the first startApp
 * stops that bar, loads the saved game and starts the loop. On each pass the loop takes a smoothed
 * frame time and picks a screen from Settings.getState(). It then applies that screen's pending
 * state, switches screens if the pick changed, and lets the screen process events before painting
 * synchronously. While the startup dialog is up no screen is picked, and a small state machine
 * drives and paints instead: load assets, ask about sound, then the subclass splash. Subclasses
 * supply persistence, assets, splash drawing and per-frame game behaviour.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, CommandListener, GameScreen {

    /**
     * Set once in the constructor from the canvas size and read by the drawing code in this class
     * and subclasses.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Milliseconds added up since the last resetFrameTimer, without the 500 ms cap; passed to
     * screens as game time.
     */
    private int elapsedTime = -1;

    /**
     * Wall-clock time of the previous frame; resume resets it so the paused interval is not
     * counted as one frame.
     */
    private long lastFrameTime = -1;

    /**
     * Next slot of the eight-entry ring in frameTimes, wrapped with & 7.
     */
    private int frameIndex = -1;

    /**
     * Last eight capped frame durations; frameTimeSum is kept equal to their sum so the average
     * needs no loop.
     */
    private int[] frameTimes = null;

    private int frameTimeSum = -1;

    /**
     * Screen chosen on the latest loop pass; paint and the key and command handlers also read it
     * from other threads.
     */
    private GameScreen currentScreen = null;

    protected GameCanvas display = null;

    protected SoundManager sound = null;

    protected MenuScreen menuScreen = null;

    protected LeaderboardClient leaderboard = null;

    /**
     * Set by pickScreen for state 4 or by destroyApp; ends the loop.
     */
    private boolean exitRequested = false;

    private boolean started = false;

    /**
     * Marks a shutdown led by destroyApp, so run neither saves nor calls notifyDestroyed itself.
     */
    private boolean destroying = false;

    private boolean paused = false;

    private boolean disposed = false;

    /**
     * True from the first startApp until the splash (state 3) ends; while set, pickScreen returns
     * null and updateState runs instead of a screen.
     */
    private boolean dialogShown = false;

    /**
     * Passed as the fullRedraw argument to each screen's paint.
     */
    private boolean fullRedraw = false;

    /**
     * True only inside repaintNow, so paint ignores repaints the system asks for on its own,
     * except for the loading bar.
     */
    private boolean painting = false;

    /**
     * Non-null while the loading bar shows; paint checks it before anything else.
     */
    private static Thread animationThread = null;

    private static int progress = 0;

    private static boolean animating = false;

    /**
     * Startup dialog step: -1 loads assets, 2 asks about sound, 3 runs the subclass splash; 0 and
     * 1 do nothing.
     */
    public int state = -1;

    /**
     * Latest command received during the dialog, read on the loop thread in state 2.
     */
    private Command pendingCommand = null;

    private boolean initialized = false;

    private Command yesCommand = null;

    private Command noCommand = null;

    /**
     * Identity of the current loop thread; clearing or replacing it makes an older loop exit at
     * its next check.
     */
    private Thread gameThread = null;

    /**
     * Last constructed instance, reached statically by the loading-bar thread.
     */
    private static GameMIDlet instance;

    /**
     * The instance is stored first because the loading-bar thread started below repaints through
     * it.
     */
    public GameMIDlet() {
        instance = this;


        // The order matters: frameTimes exists before resetFrameTimer fills it, and the canvas is
        // created and activated before startAnimation repaints it. Any exception silently skips
        // the remaining steps, leaving later fields null.
        try {
            frameTimes = new int[8];
            resetFrameTimer();
            display = GameFactory.createCanvas();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            display.setMidlet(this);
            display.activate(true);
            startAnimation();
            sound = GameFactory.createSound();
            Settings.setFlag(0, 1);
            menuScreen = new MenuScreen(display);
            Settings.reset();
            ResourceLoader.initialize();
            if (ResourceLoader.readAllStrings().length == 1) {
                Settings.setFlag(2, 1);
            }
            Renderer.showText(menuScreen.getTitle());
            Settings.setFlag(4, 1);
            leaderboard = GameFactory.createLeaderboard();
            leaderboard.attach(this, menuScreen, display);
        } catch (Throwable ex) {
        }
    }

    public static final GameMIDlet getInstance() {
        return instance;
    }

    /**
     * The disposed flag makes this run once, though both destroyApp and the loop's own exit path
     * call it.
     */
    private void releaseResources() {
        if (!(disposed)) {
            ResourceLoader.release();
            disposed = true;
        }
    }

    /**
     * The first call sets dialogShown before the thread starts, so the loop's first pass enters
     * the startup state machine; later calls go through resume. stopAnimation runs on every call,
     * ending the loading bar.
     */
    protected final void startApp() {
        try {
            if (started) {
                resume();
            } else {
                dialogShown = true;
                Settings.setFlag(1, 1);
                onInit();
                loadGame();
                if (gameThread == null) {
                    gameThread = new Thread(this);
                    gameThread.start();
                }
                started = true;
            }
            stopAnimation();
        } catch (Throwable ex) {
        }
    }

    /**
     * Clearing gameThread and setting paused both stop the loop after its current pass; the loop
     * then releases sound but skips saving. onPause lets the subclass choose where to go on
     * return.
     */
    protected final void pauseApp() {
        try {
            paused = true;
            gameThread = null;
            onPause();
        } catch (Throwable ex) {
        }
    }

    /**
     * Setting Settings.pending makes the next paint draw the background once before the screen. A
     * new thread starts only if pauseApp cleared the old one.
     */
    protected final void resume() {
        try {
            Settings.dirty = true;
            Settings.pending = true;
            lastFrameTime = System.currentTimeMillis();
            paused = false;
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
            if (state != -1) {
                Renderer.setMode(0);
            }
        } catch (Throwable ex) {
        }
    }

    protected final void destroyApp(boolean unconditional) {
        try {
            // Set before the join so run() skips its own save and notifyDestroyed. The save then
            // happens here, once, after the loop has stopped. The wait is bounded: the host may
            // call this on the thread that paints, while the loop waits for it in serviceRepaints.
            destroying = true;
            exitRequested = true;
            if (gameThread != null) {
                try {
                    gameThread.join(1000);
                    gameThread = null;
                } catch (InterruptedException ie) {
                }
            }
            saveGame();
            releaseResources();
        } catch (Throwable ex) {
        }
    }

    /**
     * Only the thread stored in gameThread keeps looping. Each pass either drives the picked
     * screen or, during the startup dialog, the state machine, then yields. There is no sleep, so
     * the loop runs as fast as the screens allow.
     */
    public final void run() {
        try {
            // A loop that pauseApp or a resume has replaced leaves too, so only one loop runs.
            while (!(exitRequested) && !(paused) && gameThread == Thread.currentThread()) {
                // Read once per pass, before any screen work, so the average covers the whole
                // previous pass.
                int frameTime = smoothedFrameTime();
                currentScreen = pickScreen();
                if (currentScreen != null) {
                    // applyPendingState can change the Settings state, so the screen is picked
                    // again. If the pick differs, the new screen gets initNewGame and the timer
                    // restarts, so its first frame time is the 40 ms default.
                    currentScreen.applyPendingState();
                    GameScreen nextScreen = pickScreen();
                    if (currentScreen != nextScreen) {
                        if (nextScreen != null) {
                            nextScreen.initNewGame();
                            resetFrameTimer();
                        }
                        currentScreen = nextScreen;
                    } else if (currentScreen == menuScreen) {
                        updateSound();
                    }
                    // Rechecked because state 4 makes the second pick null and sets exitRequested
                    // in the same call, and a pause may arrive meanwhile.
                    if (!(exitRequested) && !(paused)) {
                        currentScreen.processEvents(frameTime, elapsedTime);
                        repaintNow();
                    }
                } else if (dialogShown) {
                    // updateState returns false only when the splash has just ended, so that pass
                    // is not painted; the next pass picks a real screen.
                    boolean updated = updateState(frameTime, elapsedTime);
                    if (!(exitRequested) && !(paused) && updated) {
                        repaintNow();
                    }
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
            // Sound is released on every exit, a pause included. Saving and notifyDestroyed happen
            // here only when the loop ended through state 4, not through destroyApp or a pause.
            sound.release();
            if (exitRequested && !(destroying) && !(paused)) {
                saveGame();
                releaseResources();
                notifyDestroyed();
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so painting is true for exactly this repaint.
     * Both the loop and the loading-bar thread call this.
     */
    public final void repaintNow() {
        painting = true;
        display.repaint();
        display.serviceRepaints();
        painting = false;
    }

    /**
     * The loading bar wins while its thread exists. After a resume, every screen except this
     * MIDlet itself gets drawBackground once before its own paint.
     */
    public final void paint(Graphics graphics) {
        if (animationThread != null) {
            drawLoadingBar(graphics);
            return;
        }
        if (!(painting)) {
            return;
        }
        if (currentScreen != null) {
            if (currentScreen != this && Settings.pending) {
                drawBackground(graphics);
                Settings.pending = false;
                Settings.dirty = true;
            }
            currentScreen.paint(graphics, fullRedraw);
        } else if (dialogShown) {
            paintState(graphics);
        }
    }

    /**
     * If the game-action lookup throws, 0 is passed. During the dialog, keys go to dispatchKey,
     * which forwards them only in state 3.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = display.getGameAction(keyCode);
        } catch (Exception ex) {
        }
        if (currentScreen != null) {
            currentScreen.onKeyPress(keyCode, gameAction);
        } else if (dialogShown) {
            dispatchKey(keyCode, gameAction);
        }
    }

    /**
     * The looked-up game action is discarded, so releases reach no screen.
     */
    public final void keyReleased(int keyCode) {
        if (currentScreen != null) {
            display.getGameAction(keyCode);
        }
    }

    public final void keyRepeated(int keyCode) {
        if (currentScreen != null) {
            display.getGameAction(keyCode);
        }
    }

    /**
     * During the dialog the command is only stored; state 2 acts on it on the loop thread, and a
     * later command overwrites an earlier one.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (currentScreen != null) {
            currentScreen.onCommand(cmd);
        } else if (dialogShown) {
            pendingCommand = cmd;
        }
    }

    /**
     * For a width of 240, barWidth is (240-20)/10 = 22, and progress 5 fills 22*5-20 = 90 pixels
     * inside the 220-pixel outline. At progress 0 the width is -20, and MIDP fillRect draws
     * nothing for a negative width.
     */
    private void drawLoadingBar(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int barWidth = (screenWidth - 20) / 10;
        int barX = 10;
        int barY = screenHeight / 2 - 5;
        int barHeight = 10;
        g.setColor(197, 42, 153);
        g.fillRect(barX, barY, barWidth * progress - 20, barHeight);
        g.setColor(255, 255, 255);
        g.drawRect(barX, barY, screenWidth - 20, barHeight);
    }

    /**
     * The thread steps progress through 0..11 about every 30 ms and repaints through the stored
     * instance until animating goes false.
     */
    public static final void startAnimation() {
        // Set before the thread starts, so a stopAnimation that comes first is not undone.
        GameMIDlet.setAnimating(true);
        animationThread = new Thread() {
            public final void run() {
                while (GameMIDlet.isAnimating()) {
                    GameMIDlet.nextProgress();
                    if (GameMIDlet.getProgress() > 11) {
                        GameMIDlet.setProgress(0);
                    }
                    GameMIDlet.getGameInstance().repaintNow();
                    try {
                        sleep(30L);
                    } catch (Throwable t) {
                    }
                }
            }
        };
        animationThread.start();
    }

    /**
     * Clearing animationThread is what makes paint stop drawing the bar. The thread is not joined;
     * it exits at its next check of animating.
     */
    public static final void stopAnimation() {
        animating = false;
        animationThread = null;
    }

    protected abstract void onInit();

    protected abstract void onPause();

    protected abstract void loadGame();

    protected abstract void saveGame();

    protected abstract void loadAssets();

    protected abstract void freeAssets();

    /**
     * Returning false ends the splash: assets are freed, the dialog closes and the Settings state
     * becomes 0, the menu.
     */
    protected abstract boolean updateDialog(int frameTime, int gameTime);

    protected abstract void drawSplash(Graphics graphics);

    /**
     * Drawn once, after a resume, before the active screen paints.
     */
    protected abstract void drawBackground(Graphics graphics);

    protected abstract void updateSound();

    public abstract int[][] getColumnLabelIds();

    public abstract String formatValue(int table, int stat, int value);

    public abstract void onKeyPress(int keyCode, int gameAction);

    private void loadAssetsSafely() {
        loadAssets();
    }

    private void freeAssetsSafely() {
        freeAssets();
    }

    /**
     * Only state 3 forwards keys, to the subclass; commands still reach state 2 through
     * commandAction.
     */
    private void dispatchKey(int keyCode, int gameAction) {
        switch (state) {
            case 0:
            default:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                onKeyPress(keyCode, gameAction);
                return;
            case -1:
                return;
        }
    }

    /**
     * State -1 loads assets, moves to 2 and recurses once, so the prompt is built in the same
     * pass. State 2 builds the prompt on its first call and then waits for a command. Yes stores 0
     * in value 3 and turns sound on, no stores 1 and turns it off, and any other command moves on
     * without changing either. State 3 calls updateDialog until it returns false; that is the only
     * case that returns false.
     */
    private boolean updateState(int frameTime, int gameTime) {
        boolean result = true;
        switch (state) {
            case -1: {
                loadAssetsSafely();
                state = 2;
                result = updateState(frameTime, gameTime);
                break;
            }
            case 2: {
                if (!(initialized)) {
                    yesCommand = new Command(ResourceLoader.getString(19), Command.OK, 1);
                    noCommand = new Command(ResourceLoader.getString(20), Command.CANCEL, 1);
                    display.setCommand(yesCommand, null);
                    display.setCommand(noCommand, null);
                    Renderer.showImage(ResourceLoader.loadImage(0x80000000, "r"), -1, 1, 0, 0, screenWidth, screenHeight);
                    Renderer.showText(ResourceLoader.getString(21));
                    Settings.dirty = true;
                    initialized = true;
                } else if (pendingCommand != null) {
                    if (pendingCommand == yesCommand) {
                        Settings.setValue(3, 0);
                        if (sound != null) {
                            sound.setEnabled(true);
                        }
                    } else if (pendingCommand == noCommand) {
                        Settings.setValue(3, 1);
                        if (sound != null) {
                            sound.setEnabled(false);
                        }
                    }
                    Renderer.clear();
                    display.clearCommand(yesCommand);
                    display.clearCommand(noCommand);
                    yesCommand = null;
                    noCommand = null;
                    state = 3;
                }
                break;
            }
            case 3: {
                if (!updateDialog(frameTime, gameTime)) {
                    freeAssetsSafely();
                    state = -1;
                    dialogShown = false;
                    result = false;
                    Settings.setState(0);
                }
                break;
            }
            default: {
                break;
            }
            case 0: {
                break;
            }
            case 1: {
                break;
            }
        }
        return result;
    }

    /**
     * State 2 paints the Renderer prompt, state 3 the subclass splash; the other states paint
     * nothing.
     */
    private void paintState(Graphics g) {
        switch (state) {
            case -1: {
                break;
            }
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                Renderer.paint(g);
                break;
            }
            case 3: {
                drawSplash(g);
                break;
            }
        }
    }

    /**
     * Filling all eight slots with 40 makes the first average 320 >> 3 = 40 ms instead of one
     * pulled down by empty slots.
     */
    protected final void resetFrameTimer() {
        elapsedTime = 0;
        lastFrameTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        frameTimeSum = 320;
    }

    // Average of the last eight frame durations, each capped at 500 ms.
    private int smoothedFrameTime() {
        long now = System.currentTimeMillis();
        // Game time takes the raw gap, while the average uses the capped value. After a reset, a
        // 1200 ms stall adds 1200 to elapsedTime but stores 500, so the sum becomes 320-40+500 =
        // 780 and the average 97.
        int elapsed = (int) (now - lastFrameTime);
        elapsedTime += elapsed;
        lastFrameTime = now;
        if (elapsed > 500) {
            elapsed = 500;
        }
        frameTimeSum -= frameTimes[frameIndex];
        frameTimeSum += elapsed;
        frameTimes[frameIndex] = elapsed;
        // Addition binds tighter than &, so slot 7 wraps to 0.
        frameIndex = frameIndex + 1 & 7;
        return frameTimeSum >> 3;
    }

    /**
     * Settings state 0 gives the menu, 1 this MIDlet, 2 the leaderboard; 3 and unknown states keep
     * the current screen.
     */
    private GameScreen pickScreen() {
        if (dialogShown) {
            return null;
        }
        switch (Settings.getState()) {
            case 0:
                return menuScreen;
            case 1:
                return this;
            case 2:
                return leaderboard;
            case 3:
                return currentScreen;
            // State 4 asks the loop to end; run then saves and exits unless a pause or destroyApp
            // got there first.
            case 4:
                exitRequested = true;
                return null;
            default:
                return currentScreen;
        }
    }

    static final boolean setAnimating(boolean val) {
        return animating = val;
    }

    static final boolean isAnimating() {
        return animating;
    }

    /**
     * Returns the value from before the increment; the animation thread ignores it and reads
     * getProgress instead.
     */
    static final int nextProgress() {
        return progress++;
    }

    static final int getProgress() {
        return progress;
    }

    static final int setProgress(int val) {
        return progress = val;
    }

    static final GameMIDlet getGameInstance() {
        return instance;
    }
}
