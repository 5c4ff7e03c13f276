/*
 * Runs the menu pages and hosts screens that other GameScreen objects build through Renderer. Key
 * presses and commands only record a choice or a back request. applyPendingState later acts on
 * that choice, by moving to another page or by setting Settings values and the screen state.
 * processEvents rebuilds the Renderer list when a page change has asked for it, and paint draws
 * that list, with the score table added on the scores page. While hosted, MenuScreen leaves
 * Renderer alone, edits Settings text 0 for input screens, and only scrolls or moves the selection
 * for other screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu: its own pages (main, choose game, pause, options, scores), and the host of screens that
 * another GameScreen builds with Renderer and hands over through configure (a list, a text, or a
 * text input). Keys and commands only record a choice; applyPendingState carries it out.
 */
public final class MenuScreen implements GameScreen {

    static final int PAGE_MAIN = 1;

    static final int PAGE_CHOOSE = 18;

    static final int PAGE_PAUSE = 21;

    static final int PAGE_OPTIONS = 24;

    static final int PAGE_SCORES = 23;

    /**
     * Settings values toggled by the options rows, with the value that means on, and their labels.
     */
    private static final int[][] OPTIONS = {{3, 0, 32}, {7, 0, 33}, {8, 0, 34}, {9, 1, 35}};

    private final GameCanvas canvas;

    private int page = PAGE_MAIN;

    /**
     * Page that back returns to from the options, scores or choose page.
     */
    private int parentPage = PAGE_MAIN;

    /**
     * Set by every page change and option toggle; the rebuild happens in processEvents.
     */
    private boolean needsBuild = true;

    /**
     * -1 means no choice is waiting.
     */
    private int pendingChoice = -1;

    private boolean pendingBack = false;

    // set while a screen built by another GameScreen is shown; hostKind 0 list, 1 text, 3 input
    private boolean hosted = false;

    private int hostKind;

    /**
     * For lists, the number of rows; for input, 0 allows any printable character and other values
     * allow digits only.
     */
    private int hostCount;

    /**
     * Made on the first build and then reused, so clearOwnCommands removes the same instances it
     * added.
     */
    private Command selectCommand;

    private Command backCommand;

    private TextTable scores;

    public MenuScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final String getTitle() {
        return ResourceLoader.getString(0);
    }

    /**
     * The choose page always returns to main; the options and scores pages return to the page they
     * were opened from. For example, opening options from pause (21) sets parentPage to 21.
     */
    public final void navigate(int page) {
        if (page == PAGE_OPTIONS || page == PAGE_SCORES || page == PAGE_CHOOSE) {
            parentPage = page == PAGE_CHOOSE ? PAGE_MAIN : this.page;
        }
        this.page = page;
        hosted = false;
        needsBuild = true;
        // The pause page restores its row from value 20; every other page starts on row 0.
        Settings.selection = page == PAGE_PAUSE ? Settings.values[20] : 0;
    }

    public final void configure(int kind, int count, Command[] commands) {
        // Removes select and back so the hosted screen shows only its own commands.
        clearOwnCommands();
        hosted = true;
        hostKind = kind;
        hostCount = count;
        Renderer.textField = kind == 3;
        for (int i = 0; i < commands.length; i++) {
            canvas.setCommand(commands[i], null);
        }
    }

    /**
     * 2 goes back to the menu page set by Settings.setMenuTarget (page 1 by default), 1 back to
     * the game.
     */
    public final void leave(int screen) {
        // For example, leave(2) after Settings.setMenuTarget(23) shows the scores page, and the
        // next leave(2) shows page 1.
        hosted = false;
        if (screen == 2) {
            Settings.setState(0);
            navigate(Settings.takeMenuTarget());
        } else if (screen == 1) {
            Settings.setState(1);
        }
    }

    public final void initNewGame() {
        needsBuild = true;
    }

    /**
     * A choice wins over back when both are waiting; both are cleared, so a back request never
     * outlives this call.
     */
    public final void applyPendingState() {
        int choice = pendingChoice;
        pendingChoice = -1;
        if (choice >= 0) {
            choose(choice);
        } else if (pendingBack) {
            back();
        }
        pendingBack = false;
    }

    private void choose(int row) {
        switch (page) {
            case PAGE_MAIN:
                switch (row) {
                    case 0:
                        navigate(PAGE_CHOOSE);
                        break;
                    case 1:
                        navigate(PAGE_SCORES);
                        break;
                    case 2:
                        Settings.setValue(5, 1);
                        Settings.setState(2);
                        break;
                    case 3:
                        navigate(PAGE_OPTIONS);
                        break;
                    case 4:
                        Settings.setState(4);
                        break;
                }
                break;
            case PAGE_CHOOSE:
                // Rows are game slots 1 and 2, the slots whose rules the game holds.
                Settings.setValue(6, row + 1 + 3);
                startGame(2);
                break;
            case PAGE_PAUSE:
                switch (row) {
                    case 0:
                        startGame(7);
                        break;
                    case 1:
                        startGame(2);
                        break;
                    case 2:
                        startGame(9);
                        break;
                    case 3:
                        startGame(8);
                        break;
                    case 4:
                        navigate(PAGE_OPTIONS);
                        break;
                    case 5:
                        navigate(PAGE_MAIN);
                        break;
                }
                break;
            case PAGE_OPTIONS:
                // Flips the value between 0 and 1, and rebuilds the page so the row shows the new
                // on or off text.
                Settings.setValue(OPTIONS[row][0], 1 - Settings.getValue(OPTIONS[row][0]));
                needsBuild = true;
                break;
        }
    }

    /**
     * Value 4 tells the game what to do on start (2 deal, 7 resume, 8 auto play, 9 hint), and
     * state 1 switches to the game screen.
     */
    private void startGame(int start) {
        Settings.setValue(4, start);
        Settings.setState(1);
    }

    private void back() {
        switch (page) {
            case PAGE_PAUSE:
                // Back on the pause page resumes the game instead of moving to a menu page.
                startGame(7);
                break;
            case PAGE_OPTIONS:
            case PAGE_SCORES:
            case PAGE_CHOOSE:
                navigate(parentPage);
                break;
        }
    }

    private void build() {
        needsBuild = false;
        scores = null;
        int[] labels;
        int title;
        switch (page) {
            case PAGE_CHOOSE:
                title = 38;
                labels = new int[] {40, 41};
                break;
            case PAGE_PAUSE:
                title = 43;
                labels = new int[] {27, 28, 29, 30, 25, 31};
                break;
            case PAGE_OPTIONS:
                title = 25;
                // Only sized here; the loop below makes each row's text from OPTIONS instead of
                // from labels.
                labels = new int[OPTIONS.length];
                break;
            case PAGE_SCORES:
                title = 23;
                labels = new int[0];
                scores = scoreTable();
                break;
            default:
                title = 0;
                labels = new int[] {22, 23, 24, 25, 26};
                break;
        }
        Renderer.initList(labels.length, null, title, 0, 0, 0, -1, -1);
        for (int i = 0; i < labels.length; i++) {
            String text;
            if (page == PAGE_OPTIONS) {
                // For example, sound (value 3) reads on when it equals 0, while unlimited moves
                // (value 9) reads on when it equals 1.
                boolean on = Settings.getValue(OPTIONS[i][0]) == OPTIONS[i][1];
                text = ResourceLoader.getString(OPTIONS[i][2]) + ": " + ResourceLoader.getString(on ? 36 : 37);
            } else {
                text = ResourceLoader.getString(labels[i]);
            }
            Renderer.setItem(i, null, text, 0);
        }
        if (selectCommand == null) {
            selectCommand = new Command(ResourceLoader.getString(14), Command.OK, 1);
            backCommand = new Command(ResourceLoader.getString(17), Command.BACK, 1);
        }
        clearOwnCommands();
        // The scores page has no rows, so it gets no select command, and the main page has nothing
        // to go back to.
        if (labels.length > 0) {
            canvas.setCommand(selectCommand, null);
        }
        if (page != PAGE_MAIN) {
            canvas.setCommand(backCommand, null);
        }
    }

    /**
     * A row per place and a column per game slot, from SolitaireGame3.topScores.
     */
    private TextTable scoreTable() {
        // Needs topScores to hold at least 4 slots of 10 places each. Row 0 holds "#" and the four
        // slot names, and column 0 holds places 1 to 10.
        int[][] top = ((Sol4p) GameMIDlet.getInstance()).gameData.topScores;
        String[][] cells = new String[11][5];
        cells[0][0] = "#";
        for (int slot = 0; slot < 4; slot++) {
            cells[0][slot + 1] = ResourceLoader.getString(39 + slot);
            for (int place = 0; place < 10; place++) {
                cells[place + 1][0] = String.valueOf(place + 1);
                cells[place + 1][slot + 1] = String.valueOf(top[slot][place]);
            }
        }
        return new TextTable(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            new byte[] {0, 3, 6, 10, 14}, new byte[] {0, 1, 1, 1, 1}, cells, (byte) -1);
    }

    private void clearOwnCommands() {
        if (selectCommand != null) {
            canvas.clearCommand(selectCommand);
            canvas.clearCommand(backCommand);
        }
    }

    public final void processEvents(int frameTime, int gameTime) {
        // Building here rather than in navigate means several page changes in one frame lead to
        // one rebuild. Skipping it while hosted keeps the hosted screen's Renderer content in
        // place.
        if (!hosted && needsBuild) {
            build();
        }
    }

    public final void paint(Graphics g, boolean fullRedraw) {
        Renderer.paint(g);
        // Drawn over the Renderer output, at y 24 with a margin of 4 on each side.
        if (scores != null && !hosted) {
            scores.paint(g, (short) 4, (short) 24, (short) (GameMIDlet.screenWidth - 8));
        }
    }

    public final void onKeyPress(int keyCode, int gameAction) {
        // Input screens take every key. -8 deletes the last character, and the return stops arrow
        // keys from moving a selection.
        if (hosted && hostKind == 3) {
            String text = Settings.getText(0);
            if (keyCode == -8) {
                deleteLast();
            } else if (keyCode >= '0' && keyCode <= '9' || hostCount == 0 && keyCode > ' ' && keyCode < 127) {
                Settings.setText(0, text + (char) keyCode);
            }
            return;
        }
        int rows = hosted ? hostCount : Renderer.itemCount();
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            int step = gameAction == Canvas.UP ? -1 : 1;
            // Hosted text screens scroll by a line instead of moving a selection.
            if (hosted && hostKind == 1) {
                Renderer.scroll(step);
            } else if (rows > 0) {
                // Wraps around; with 5 rows and selection 0, UP gives (0 - 1 + 5) % 5 = 4.
                Settings.selection = (Settings.selection + step + rows) % rows;
            }
        } else if ((gameAction == Canvas.FIRE || keyCode == '5') && !hosted && rows > 0) {
            pendingChoice = Settings.selection;
        }
    }

    private void deleteLast() {
        String text = Settings.getText(0);
        if (text.length() > 0) {
            Settings.setText(0, text.substring(0, text.length() - 1));
        }
    }

    public final void onCommand(Command cmd) {
        if (hosted) {
            // In hosted mode the only command handled here is CANCEL on an input screen, which
            // deletes a character.
            if (cmd.getCommandType() == Command.CANCEL && hostKind == 3) {
                deleteLast();
            }
        } else if (cmd == selectCommand) {
            pendingChoice = Settings.selection;
        } else if (cmd == backCommand) {
            pendingBack = true;
        }
    }
}
