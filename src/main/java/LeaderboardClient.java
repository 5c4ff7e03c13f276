/*
 * Drives the game's leaderboard screen as a small state machine: key and command handlers only set
 * fields, processEvents turns a nonzero state into a built screen through buildScreen, and a later
 * confirm calls advanceState, which reads previousState to choose the next state. Server calls go
 * through sendRequest, which fills the URL, form body and payload fields and starts this object as
 * a worker thread. run posts the body, parses the JSON reply with parseResponse and passes the
 * outcome to onRequestFinished. A sign-in chains requests 2, 6, 4 and 5 before the table selection
 * appears, each one started from inside the previous worker. Account fields, counters and
 * per-table first-row values persist as one record in record store "ml", written by saveRecord and
 * read once by loadRecord during attach, while the worker and the UI thread share the table,
 * message and state fields under this object's lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Leaderboard screen covering local scores, sign-in, account creation and server tables fetched on
 * a worker thread. A screen change is requested by setting state and is built by processEvents.
 */
public final class LeaderboardClient implements GameScreen, CommandListener2, Runnable {

    /**
     * Set by attach. buildScreen, sendRequest, parseTable and applyPendingState all call through
     * these references, so attach must run before any screen is built or any request is sent.
     */
    private MenuScreen menuScreen;
    private GameCanvas  canvas;
    private GameMIDlet  midlet;

    /**
     * Commands of the screen last built. They stay added to the canvas until buildScreen or
     * applyPendingState removes each one, so this array must match what the canvas holds.
     */
    private Command[] commands;

    /*--- Mode flags -----------------------------------------------------*/
    /** true = account was just created */
    private boolean accountReady = false;

    /** true = local scores view, false = server leaderboards */
    private boolean localMode = true;

    /*--- Screen flow ----------------------------------------------------*/
    private int state;
    /**
     * Keeps its value after processEvents zeroes state. onKeyPress also reads it, so that keys go
     * to the text field while a dialog (-4) is up.
     */
    private int previousState;
    /**
     * Target of the Back and Cancel commands. Every screen branch in buildScreen sets it except
     * the leave states 1 and 2; for example, the server table view sets -3, so Back returns to the
     * table list.
     */
    private int returnState;
    /**
     * Nonzero only between building state 1 or 2 and the next applyPendingState call, which passes
     * it to menuScreen.leave and resets it to 0.
     */
    private int leaveTarget = 0;

    // State machine values:
    // -1 = leaderboard menu
    // -2 = sign-in or create-account prompt
    // -3 = table selection
    // -4 = text input dialog
    //  0 = nothing pending
    //  1, 2 = leave to another screen
    //  3 = waiting for the server
    //  4 = table view
    //  5 = confirm account reset
    //  6 = info
    //  7 = error
    //  8 = message
    //  9 = chip leaders / own stats

    private boolean pendingConfirm;

    /*--- UI / Messages --------------------------------------------------*/
    private String message = "";
    /**
     * State entered when the message screen (8) is confirmed through advanceState. For example, -2
     * shows the sign-in or create prompt after the no-account notice, and -4 opens the name
     * dialog.
     */
    private int stateAfterMessage;
    /**
     * Selects which text dialog is shown and what advanceState does with the entered text: 109
     * takes the sign-in name, 110 the new-account name, 111 the PIN and then submits the login,
     * and 132 the phone and then submits account creation. buildScreen also passes it to
     * Renderer.initText as the dialog's label.
     */
    private int requestCode;

    /*--- Table display data --------------------------------------------*/
    private int selectedIndex = 0;
    /**
     * Label resource ids, one row per table. Entries 1 to columnCount of a row head that table's
     * stat columns in the table view. Its row count sets tableCount, so attach needs at least one
     * row.
     */
    private int[][] columnLabelIds;

    // Leaderboard data indexed: [tableIndex][row][column]
    // Column 0: rank number, Column 1: player name, Columns 2+: stats
    // The last entry (index = tableCount) holds chip leaders
    private String[][][] tableCells;

    // Per-table stats: [tableIndex][0=colCount, 1=rowCount, 2=userCount,
    // 3=userRank, 4=first row value]
    private int[][] tableStats;
    /**
     * Number of server tables. tableCells and tableStats carry one extra slot at this index for
     * the chip leaders.
     */
    private int tableCount;
    /**
     * Stat columns per table, one fewer than the length of the first label row. Cell rows hold
     * columnCount + 2 entries because rank and name come first; a label row of length 4 gives
     * three stat columns and five cells per row.
     */
    private int columnCount;

    /*--- Server response data -------------------------------------------*/
    private int globalChips;
    /**
     * The player's chip total from the "chips" field of a leaderboard reply. A positive value is
     * what makes the table and chip-leader views add the player's rank line.
     */
    private int userChips;

    /*--- Persisted account info -----------------------------------------*/
    /** Upload counter sent as ucnt */
    private int reportCount;
    /** Total games played locally since last report */
    private int gamesPlayed;
    /** Total chips earned locally since last report */
    private int chipsEarned;
    /** Bit 0x01 = leaderboard account exists */
    private int flags;

    /*--- Error tracking -------------------------------------------------*/
    private int localError;
    /**
     * Set to 10002 when run catches an unexpected exception and cleared by sendRequest.
     * parseResponse reports success only while it is 0.
     */
    private int errorCode;
    /**
     * Return code "retc" of the last reply, narrowed to a short. On a failed request, 100 or 200
     * makes onRequestFinished discard the stored credentials.
     */
    private int serverReturnCode;
    /**
     * Kind of request in flight, copied by sendRequest and read by run: 1 creates an account, 2
     * logs in, 4 reports stats or fetches tables, 5 fetches the full leaderboard, and 6 runs the
     * initial sync.
     */
    private int requestType;
    /**
     * Text from the reply's "hotc" field, appended to the table, chip-leader and own-stats views.
     * applyPendingState nulls it when leaving.
     */
    private String hotCategory = "";

    /*--- Account credentials --------------------------------------------*/
    private String username;
    /**
     * loadRecord turns an empty saved string back into null, and saveRecord writes null as an
     * empty string. The PIN is never written to the record, so a login after a restart needs it
     * entered again.
     */
    private String phone;
    private String token;
    private String pin;

    /*--- HTTP request ---------------------------------------------------*/
    private boolean aborted;
    /**
     * Set by sendRequest and nulled by run right after the connection opens.
     */
    private String  requestUrl;
    /**
     * Form-encoded POST body, nulled by run once it has been written.
     */
    private byte[]  requestBody;
    /**
     * Context handed to parseResponse: an Object[] of username and phone for request 1, the
     * username for request 2, null for a stats report, and this object for leaderboard fetches. On
     * request 4, a non-null value marks the fetch variant.
     */
    private Object  requestPayload;
    /**
     * The reply's "msg" text, or an exception's text after an unexpected error. onRequestFinished
     * copies it into message for the error screen.
     */
    private String  serverMessage;
    /**
     * Last leaderboard reply, stored by applyResponse. parseTable searches it, so it must be set
     * before any table is parsed.
     */
    private JsonNode serverResponse;
    /**
     * Thread of the request in flight. A Cancel nulls it, so the running thread no longer matches
     * it.
     */
    private Thread  worker;

    /*--- Static server URL parts -----------------------------------------*/
    private static final String baseUrl =
        ResourceLoader.getString(136);

    /** Fixed request parameters. */
    private static final String[] urlParams = {
        "&phc=", "&l=en", "&c=US", "&aid=2",
        "&ver=0.0.0.6.arm", "&did=0", "&maxtop=10", "&maxadj=1"
    };

    // -----------------------------------------------------------------------
    // Initialization and setup
    // -----------------------------------------------------------------------

    public final void attach(GameMIDlet midlet, MenuScreen menuScreen, GameCanvas canvas) {
        this.midlet     = midlet;
        this.menuScreen = menuScreen;
        this.canvas     = canvas;
        // The order matters here: tableCount must be known and tableStats allocated before
        // loadRecord fills the fifth slot of each table row. For example, four label rows of
        // length five give tableCount 4, columnCount 4 and a 5 by 5 tableStats, whose extra row is
        // for the chip leaders.
        columnLabelIds = this.midlet.getColumnLabelIds();
        tableCount = columnLabelIds.length;
        columnCount = columnLabelIds[0].length - 1;
        tableStats = new int[tableCount + 1][5];
        loadRecord();
    }

    // -----------------------------------------------------------------------
    // Screen building
    // -----------------------------------------------------------------------

    public final void buildScreen() {
        // labelId stays 0 for branches that set no title. content starts as message, which is how
        // the message screen (8) shows its text without setting content itself.
        int labelId = 0;
        String content = message;

        // Clear previous commands
        if (commands != null) {
            // Removes the previous screen's commands from the canvas so they do not pile up beside
            // the new ones.
            for (int i = 0; i < commands.length; i++) {
                canvas.clearCommand(commands[i]);
            }
        }
        commands = null;

        // Each branch fills the Renderer list or text, sets commands and sets returnState. Command
        // types follow MIDP (2 Back, 3 Cancel, 4 OK), and onCommand dispatches on these types.
        switch (state) {
        case -1: // Leaderboard main menu
        {
            int optionCount;
            // A fourth entry appears only while a token is held. With three entries, item 2 is
            // first set to the account entry and then overwritten by the info entry at optionCount
            // - 1, so info sits at index 2; with four entries it sits at index 3. advanceState
            // matches this by treating choice 2 as a reset only when a token exists.
            if (token != null && token != "") {
                optionCount = 4;
            } else {
                optionCount = 3;
            }
            commands = new Command[] {
                new Command(ResourceLoader.getString(14), 4, 1),
                new Command(ResourceLoader.getString(17), 2, 1)
            };
            Renderer.initList(optionCount, null, 97, 0, 0, 0, -1, -1);
            Renderer.setItem(0, null, ResourceLoader.getString(98), 0);
            Renderer.setItem(1, null, ResourceLoader.getString(100), 0);
            Renderer.setItem(2, null,
                new StringBuffer().append(
                    ResourceLoader.getString(103))
                    .append(" (").append(username).append(")").toString(), 0);
            Renderer.setItem(optionCount - 1, null,
                ResourceLoader.getString(101), 0);
            menuScreen.configure(0, optionCount, commands);
            Settings.selection = 0;
            // Back from this menu builds state 2, which leaves the leaderboard screen.
            returnState = 2;
            break;
        }
        case -2: // Sign-in or create-account prompt
            // advanceState treats item 1 as sign-in (name, then PIN) and item 0 as account
            // creation, which first clears the stored account.
            commands = new Command[] {
                new Command(ResourceLoader.getString(14), 4, 1),
                new Command(ResourceLoader.getString(17), 2, 1)
            };
            Renderer.initList(2, null, 97, 0, 0, 0, -1, -1);
            Renderer.setItem(0, null, ResourceLoader.getString(116), 0);
            Renderer.setItem(1, null, ResourceLoader.getString(117), 0);
            menuScreen.configure(0, 2, commands);
            Settings.selection = 0;
            returnState = -1;
            break;
        case -3: // Table selection
        {
            // Server mode adds two entries after the tables: index tableCount for the chip leaders
            // and tableCount + 1 for own stats. advanceState maps both to state 9; with four
            // tables, choice 5 becomes selectedIndex 1, the own-stats view.
            int itemCount = localMode ? tableCount : tableCount + 2;
            commands = new Command[] {
                new Command(ResourceLoader.getString(14), 4, 1),
                new Command(ResourceLoader.getString(17), 2, 1)
            };
            Renderer.initList(itemCount, null, 97, 0, 0, 0, -1, -1);
            for (int i = 0; i < tableCount; i++) {
                Renderer.setItem(i, null, ResourceLoader.getString(39 + i), 0);
            }
            if (!localMode) {
                Renderer.setItem(tableCount, null,
                    ResourceLoader.getString(125), 0);
                Renderer.setItem(tableCount + 1, null,
                    ResourceLoader.getString(126), 0);
            }
            menuScreen.configure(0, itemCount, commands);
            // Restores the highlight to the last table viewed. Back resets selectedIndex to 0
            // before this point is reached again.
            Settings.selection = selectedIndex;
            returnState = -1;
            break;
        }
        case -4: // Input dialog
            // requestCode doubles as the dialog's label id.
            Renderer.initText(null, requestCode, 0, 0, 0, -1, -1);
            switch (requestCode) {
            case 109: // Entering sign-in username
            case 110: // Entering create-account username
                commands = new Command[] {
                    new Command(ResourceLoader.getString(15), 4, 1),
                    new Command(ResourceLoader.getString(17), 2, 1)
                };
                // Name entry starts with the stored username, while the phone and PIN dialogs
                // start empty.
                Settings.setText(0, username);
                menuScreen.configure(3, 0, commands);
                returnState = -1;
                break;
            case 132: // Entering phone number
                commands = new Command[] {
                    new Command(ResourceLoader.getString(15), 4, 1),
                    new Command(ResourceLoader.getString(17), 2, 1)
                };
                Settings.setText(0, "");
                menuScreen.configure(3, 1, commands);
                returnState = -1;
                break;
            default: // Entering PIN
                commands = new Command[] {
                    new Command(ResourceLoader.getString(15), 4, 1),
                    new Command(ResourceLoader.getString(17), 2, 1)
                };
                Settings.setText(0, "");
                menuScreen.configure(3, 1, commands);
                returnState = -1;
                break;
            }
            break;
        // States 1 and 2 build nothing here; they only arm applyPendingState to leave.
        case 1: // Leave to screen 1
            leaveTarget = 1;
            break;
        case 2: // Leave to screen 2
            leaveTarget = 2;
            break;
        // Waiting screen. Its single Cancel command makes onCommand mark the worker aborted and
        // return to the menu (-1).
        case 3: // Loading spinner
            labelId = 104;
            content = ResourceLoader.getString(105);
            returnState = -1;
            commands = new Command[] {
                new Command(ResourceLoader.getString(18), 3, 1)
            };
            break;
        case 4: // Local scores or one server table
        {
            StringBuffer sb = new StringBuffer();
            // Local view: the first four entries of the game data's score array, each after its
            // table label, followed by the chips earned since the last report.
            if (localMode) {
                labelId = 98;
                SolitaireGame3 gameState = ((Sol4p)
                    GameMIDlet.getInstance()).gameData;
                sb.append("          ").append(
                    ResourceLoader.getString(10));
                for (int i = 0; i < 4; i++) {
                    sb.append("\\n");
                    sb.append(ResourceLoader.getString(39 + i));
                    sb.append("          ");
                    sb.append(gameState.score[i]);
                }
                sb.append("\\n\\n");
                content = sb.append(
                    ResourceLoader.getString(118)).append(
                    ": ").append(chipsEarned).toString();
            } else {
                // Uses the same title string as the table's entry in the selection list.
                labelId = 39 + selectedIndex;
                sb.append(
                    ResourceLoader.getString(128)).append("\\n");
                // Table index 3 omits its second stat column. Header i belongs to cell column i +
                // 1, so skipping header 2 matches skipping cell column 3; with columnCount 4,
                // headers 1, 3 and 4 line up with cells 2, 4 and 5.
                if (selectedIndex == 3) {
                    for (int i = 1; i <= columnCount; i++) {
                        if (i != 2) {
                            sb.append("  ").append(
                                ResourceLoader.getString(
                                    columnLabelIds[selectedIndex][i]));
                        }
                    }
                    content = sb.append("\\n\\n").toString();
                    // Rows are allocated eleven deep and unfilled rows keep a null rank, so the
                    // loop stops at the first gap.
                    for (int row = 0; row < 11; row++) {
                        if (tableCells[selectedIndex][row][0] == null) break;
                        sb = new StringBuffer(content);
                        sb.append(tableCells[selectedIndex][row][0]).append(". ");
                        sb.append(tableCells[selectedIndex][row][1]).append(":\\n   ");
                        for (int col = 2; col < columnCount + 2; col++) {
                            if (col != 3) {
                                sb.append(tableCells[selectedIndex][row][col]).append("  ");
                            }
                        }
                        content = sb.append("\\n").toString();
                    }
                } else {
                    for (int i = 1; i <= columnCount; i++) {
                        sb.append("  ").append(
                            ResourceLoader.getString(
                                columnLabelIds[selectedIndex][i]));
                    }
                    content = sb.append("\\n\\n").toString();
                    for (int row = 0; row < 11; row++) {
                        if (tableCells[selectedIndex][row][0] == null) break;
                        sb = new StringBuffer(content);
                        sb.append(tableCells[selectedIndex][row][0]).append(". ");
                        sb.append(tableCells[selectedIndex][row][1]).append(":\\n   ");
                        for (int col = 2; col < columnCount + 2; col++) {
                            sb.append(tableCells[selectedIndex][row][col]).append("  ");
                        }
                        content = sb.append("\\n").toString();
                    }
                }
                // The rank line fills format 122 with the player's rank (tableStats slot 3) and
                // the table's user count (slot 2). It is added only when the player has chips.
                if (userChips > 0) {
                    content = new StringBuffer().append(content)
                        .append("\\n\\n").append(
                            ResourceLoader.formatString(122, new String[] {
                                new StringBuffer().append("").append(tableStats[selectedIndex][3]).toString(),
                                new StringBuffer().append("").append(tableStats[selectedIndex][2]).toString()
                            })).append("\\n\\n").append(hotCategory).toString();
                }
            }
            // In server mode, OK moves to the next table through advanceState and Back returns to
            // the list. The local view offers only Back, to the menu, though the confirm key still
            // reaches advanceState.
            if (!localMode) {
                returnState = -3;
                commands = new Command[] {
                    new Command(ResourceLoader.getString(127), 4, 1),
                    new Command(ResourceLoader.getString(17), 2, 1)
                };
            } else {
                returnState = -1;
                commands = new Command[] {
                    new Command(ResourceLoader.getString(17), 2, 1)
                };
            }
            break;
        }
        // Confirming here clears the account in advanceState and then leaves through state 2.
        case 5: // Confirm account reset
            labelId = 123;
            returnState = -1;
            content = ResourceLoader.getString(124);
            commands = new Command[] {
                new Command(ResourceLoader.getString(15), 4, 1),
                new Command(ResourceLoader.getString(17), 2, 1)
            };
            break;
        case 6: // Info screen
            labelId = 101;
            returnState = -1;
            content = ResourceLoader.formatString(102, new String[] {
                ResourceLoader.getString(0)
            });
            commands = new Command[] {
                new Command(ResourceLoader.getString(17), 2, 1)
            };
            break;
        case 7: // Error
            // An empty message is replaced by generic text 108. So is one beginning with "java",
            // which is how a Java exception's toString text starts, such as the text run stores
            // after an unexpected error.
            if (message == null || (message != null && message.length() == 0)) {
                message = ResourceLoader.getString(108);
            } else if (message.startsWith("java")) {
                message = ResourceLoader.getString(108);
            }
            labelId = 106;
            content = new StringBuffer(ResourceLoader.getString(107)).append(
                "\\n\\n").append(message).toString();
            // Back from an error leaves the leaderboard through state 2 rather than returning to
            // its menu.
            returnState = 2;
            commands = new Command[] {
                new Command(ResourceLoader.getString(17), 2, 1)
            };
            break;
        case 8: // Message
            labelId = 114;
            // After account creation, stateAfterMessage is 0 and the only button has type Back, so
            // pressing it returns to the menu through returnState. Other messages offer OK, which
            // reaches stateAfterMessage through advanceState.
            if (accountReady) {
                commands = new Command[] {
                    new Command(ResourceLoader.getString(15), 2, 1)
                };
            } else {
                commands = new Command[] {
                    new Command(ResourceLoader.getString(15), 4, 1),
                    new Command(ResourceLoader.getString(17), 2, 1)
                };
            }
            returnState = -1;
            break;
        case 9: // Chip leaders or own statistics
            // selectedIndex 0 lists the chip leaders from the extra tableCells slot at tableCount,
            // using only the rank, name and chip column. Index 1 shows the player's name, own
            // chips, global chips and the hotc text.
            if (selectedIndex == 0) {
                labelId = 125;
                content = "";
                for (int i = 0; i < 11; i++) {
                    if (tableCells[tableCount][i][0] == null) break;
                    content = new StringBuffer(content)
                        .append("  ").append(
                            tableCells[tableCount][i][0]).append(". ")
                        .append(tableCells[tableCount][i][1])
                        .append(": ")
                        .append(tableCells[tableCount][i][2])
                        .append("\\n").toString();
                }
                if (userChips > 0) {
                    content = new StringBuffer().append(content)
                        .append("\\n").append(
                            ResourceLoader.formatString(122, new String[] {
                                new StringBuffer().append("").append(tableStats[tableCount][3]).toString(),
                                new StringBuffer().append("").append(tableStats[tableCount][2]).toString()
                            })).append("\\n\\n").append(hotCategory).toString();
                }
            } else {
                labelId = 126;
                content = new StringBuffer().append(ResourceLoader.getString(129)).append(
                    ": ").append(username).append("\\n").toString();
                content = new StringBuffer(content).append(
                    "\\n").append(ResourceLoader.getString(0)).append(" ").append(ResourceLoader.getString(119))
                    .append(": ").append(userChips).append("\\n").append(ResourceLoader.getString(120)).append(
                        ": ").append(globalChips).append("\\n").append("\\n").append(hotCategory).toString();
            }
            // OK cycles through advanceState: chip leaders, then own stats, then back to the first
            // table.
            returnState = -3;
            commands = new Command[] {
                new Command(ResourceLoader.getString(127), 4, 1),
                new Command(ResourceLoader.getString(17), 2, 1)
            };
            break;
        }

        // Display content based on state
        if (state < 0) {
            // Dialog and menu states are handled above
            Renderer.layout(0);
        } else if (state == 2) {
            // Nothing to draw here
        } else {
            // Generic info screen (loading, errors, etc.)
            menuScreen.configure(1, 1, commands);
            // Non-negative states other than 2 show a plain text page titled by labelId, with
            // content as its body.
            Renderer.initText(null, labelId, 0, 0, 0, -1, -1);
            Renderer.setText(content);
        }
        // processEvents resets state to 0 once the screen is built. previousState is what tells
        // advanceState and onCommand which screen is up.
        previousState = state;
    }

    // -----------------------------------------------------------------------
    // State transitions
    // -----------------------------------------------------------------------

    public final void advanceState() {
        // Index highlighted when confirm was pressed. Only the list states -3, -2 and -1 use it.
        int menuChoice = Settings.selection;
        switch (previousState) {
        case -4: // Input dialog completed
            switch (requestCode) {
            case 109: // Sign-in: got username, now prompt for PIN
                username = Settings.getText(0);
                // Each dialog step sets state -4 again with a new requestCode, so the next build
                // shows the following prompt.
                state = -4;
                requestCode = 111;
                break;
            case 110: // Create-account: got username, now prompt for phone
                username = Settings.getText(0);
                state = -4;
                requestCode = 132;
                break;
            case 111: // Got PIN, submit login request
            {
                pin = Settings.getText(0);
                // sendRequest switches to the waiting screen (state 3) and starts the login
                // thread.
                sendRequest(2);
                break;
            }
            case 132: // Got phone number, submit create request
            {
                phone = Settings.getText(0);
                // Strip all '+' characters from phone
                int plusIdx;
                // Removes every plus sign, one per pass; for example, "+12+3" becomes "123".
                while ((plusIdx = phone.indexOf("+")) > -1) {
                    phone = new StringBuffer().append(
                        phone.substring(0, plusIdx)).append(
                            phone.substring(plusIdx + 1)).toString();
                }
                sendRequest(1);
                break;
            }
            default:
                break;
            }
            break;
        case -3: // Table selection — player selected a table
            selectedIndex = menuChoice;
            // Indices past the tables are the two extra server-mode entries. Local mode lists only
            // the tables, so it never takes this branch.
            if (selectedIndex >= tableCount) {
                // Chip leaders or own stats entry selected
                state = 9;
                selectedIndex = menuChoice - tableCount;
            } else {
                state = 4;
            }
            break;
        case -2: // Sign-in or create-account prompt
            // Choice 1 signs in. Both paths first show a message screen, and confirming it opens
            // the name dialog (-4) with the matching requestCode.
            if (menuChoice == 1) {
                state = 8;
                message = ResourceLoader.getString(121);
                stateAfterMessage = -4;
                requestCode = 109;
            } else {
                // Clear account data
                flags = 0;
                reportCount = 0;
                pin = null;
                token = null;
                phone = null;
                saveRecord();
                state = 8;
                message = ResourceLoader.getString(133);
                stateAfterMessage = -4;
                requestCode = 110;
            }
            break;
        case -1: // Main leaderboard menu
            // Choice 0 shows local scores. Choice 1 fetches server tables when a token is stored,
            // or otherwise explains that an account is needed and leads to the sign-in prompt
            // (-2). Choice 2 with a token asks to reset, and any other choice shows the info page.
            if (menuChoice == 0) {
                // Local solitaire high scores
                localMode = true;
                state = 4;
            } else if (menuChoice == 1) {
                // Server leaderboards
                localMode = false;
                if (token != null && token != "") {
                    sendRequest(6);
                } else {
                    accountReady = false;
                    message = ResourceLoader.getString(115);
                    state = 8;
                    stateAfterMessage = -2;
                }
            } else if (menuChoice == 2 && token != null && token != "") {
                // Signed in: confirm account reset
                state = 5;
            } else {
                state = 6;
            }
            break;
        case 4: // Stats / leaderboard data view
            // Navigate to next table view
            selectedIndex++;
            if (localMode) {
                selectedIndex = 0;
                state = -3;
            } else if (selectedIndex >= tableCount) {
                selectedIndex = 0;
                state = 9;
            } else {
                state = previousState;
            }
            break;
        case 5: // Confirm account reset
            // Same clearing as starting account creation, with the username kept. State 2 then
            // leaves the screen.
            flags = 0;
            reportCount = 0;
            pin = null;
            token = null;
            phone = null;
            saveRecord();
            state = 2;
            break;
        case 8: // Message acknowledged
            // When stateAfterMessage is 0, confirming rebuilds nothing, since processEvents builds
            // a screen only for a nonzero state.
            state = stateAfterMessage;
            break;
        case 9: // Chip leaders / own statistics
            selectedIndex++;
            // From index 0 (chip leaders) the view moves to 1 (own stats). From 1 it wraps to
            // table 0's view.
            if (selectedIndex == 2) {
                selectedIndex = 0;
                state = 4;
            } else {
                state = 9;
            }
            break;
        }
    }

    // -----------------------------------------------------------------------
    // Event handlers
    // -----------------------------------------------------------------------

    /**
     * Handles game events.
     */
    public final int recordEvent(int eventType, int[] data, String extra) {
        // Event 0 with no data is a query. It returns 1 when hasAccount is true and 0 otherwise.
        if (eventType == 0 && data == null && extra == null) {
            // Query: does the player have a leaderboard account?
            if (hasAccount()) {
                return 1;
            }
            return 0;
        }
        if (eventType == -1) {
            // Game finished — track stats
            gamesPlayed++;
            chipsEarned += data[0];
            saveRecord();
            return 1;
        }
        // Any other event is ignored and returns 1.
        return 1;
    }

    public final void processEvents(int frameTime, int gameTime) {
        if (state != 0) {
            // Holding the lock across both the build and the reset means a state the worker sets
            // during a build waits, and is then built on a later call instead of being lost to the
            // reset to 0.
            synchronized (this) {
                buildScreen();
                state = 0;
            }
        }
        // Select and the confirm keys only set pendingConfirm. The move happens here, on the next
        // call.
        if (pendingConfirm) {
            // On a frame that advances, menuScreen.processEvents is skipped.
            advanceState();
            pendingConfirm = false;
        } else {
            menuScreen.processEvents(frameTime, gameTime);
        }
    }

    public final void applyPendingState() {
        // Runs only after state 1 or 2 was built. It frees the table data and commands before
        // handing over to menuScreen.leave.
        if (leaveTarget != 0) {
            tableCells   = null;
            serverMessage = null;
            hotCategory  = null;
            message      = null;
            if (commands != null) {
                for (int i = 0; i < commands.length; i++) {
                    canvas.clearCommand(commands[i]);
                }
            }
            commands       = null;
            requestPayload = null;
            // leaveTarget is cleared after menuScreen.leave, so the hand-over happens once per
            // leave state.
            menuScreen.leave(leaveTarget);
            leaveTarget = 0;
            System.gc();
        }
    }

    public final void paint(Graphics g, boolean force) {
        // All drawing is delegated to Renderer, whose list or text buildScreen set up. force is
        // not used.
        Renderer.paint(g);
    }

    public final void onCommand(Command cmd) {
        switch (cmd.getCommandType()) {
        case 3: // Cancel
            // A Cancel in a text dialog belongs to the dialog and goes to menuScreen. Otherwise an
            // in-flight request is marked aborted and dropped, so run discards its reply, and the
            // screen returns to returnState, which is -1 from the waiting screen.
            if (previousState == -4) {
                menuScreen.onCommand(cmd);
                return;
            }
            if (worker != null) {
                aborted = true;
                worker = null;
            }
            state = returnState;
            break;
        case 2: // Back
            // Resets selectedIndex, so the next table list highlights the first entry.
            selectedIndex = 0;
            state = returnState;
            break;
        case 4: // Select
            // OK is deferred like the confirm keys, and processEvents calls advanceState on its
            // next run.
            pendingConfirm = true;
            break;
        }
    }

    public final void initNewGame() {
        // Settings value 5 set to 1 opens the leaderboard menu once and clears the value.
        // Otherwise the screen goes straight to the server tables: it fetches them when a token
        // exists, or shows the account-needed message that leads to the sign-in prompt.
        if (Settings.getValue(5) == 1) {
            state = -1;
            Settings.setValue(5, 0);
        } else {
            localMode = false;
            if (token != null && token != "") {
                state = 3;
                sendRequest(6);
            } else {
                accountReady = false;
                message = ResourceLoader.getString(115);
                state = 8;
                stateAfterMessage = -2;
            }
        }
    }

    public final void onKeyPress(int keyCode, int action) {
        // The 5 key and FIRE both confirm, except in text dialogs, where keys go to the field.
        if ((keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) && previousState != -4) {
            pendingConfirm = true;
        } else {
            menuScreen.onKeyPress(keyCode, action);
        }
    }

    // -----------------------------------------------------------------------
    // RMS persistence
    // -----------------------------------------------------------------------

    private boolean loadRecord() {
        try {
            // Opens the store without creating it, so a first run with no store throws and returns
            // false, keeping the defaults. The store is closed in finally, before the bytes are
            // parsed.
            RecordStore rs = RecordStore.openRecordStore("ml", false);
            byte[] data;
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }

            DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data));
            // Field order must match saveRecord exactly: four ints, three UTF strings, then one
            // int per table. A short or missing record throws and returns false, and fields read
            // before the failure keep their loaded values.
            reportCount = in.readInt();
            gamesPlayed = in.readInt();
            chipsEarned = in.readInt();
            flags = in.readInt();
            username = in.readUTF();
            if (username.length() == 0) username = null;
            phone = in.readUTF();
            if (phone.length() == 0) phone = null;
            token = in.readUTF();
            if (token.length() == 0) token = null;
            for (int i = 0; i < tableCount; i++) {
                // Restores each table's first-row chip value, which parseTable stores in slot 4.
                tableStats[i][4] = in.readInt();
            }
            in.close();
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    private void saveRecord() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(reportCount);
            out.writeInt(gamesPlayed);
            out.writeInt(chipsEarned);
            out.writeInt(flags);
            // Null strings are written as empty strings, which loadRecord turns back into null.
            if (username == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(username);
            }
            if (phone == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(phone);
            }
            if (token == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(token);
            }
            // Writes one int per table, so reading the record back needs the same tableCount.
            for (int i = 0; i < tableCount; i++) {
                out.writeInt(tableStats[i][4]);
            }

            byte[] data = baos.toByteArray();

            // Delete old store and write fresh
            try {
                // The store is rebuilt on each save. The first record added to a new store gets ID
                // 1, which is the ID loadRecord reads.
                RecordStore.deleteRecordStore("ml");
            } catch (Exception ex) {
                // may not exist yet
            }

            RecordStore rs = RecordStore.openRecordStore("ml", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            out.close();
            baos.close();
        } catch (Exception e) {
            // save failed silently
        }
    }

    // -----------------------------------------------------------------------
    // HTTP communication
    // -----------------------------------------------------------------------

    private void onRequestFinished(int requestType, boolean success) {
        // Runs on the worker thread under the object lock. On failure, return code 100 or 200
        // drops the username, phone and token, blanks the PIN and saves; the account bit in flags
        // is not touched. Every failure shows the error screen with the server's message or the
        // exception text.
        if (!success) {
            if (serverReturnCode == 100 || serverReturnCode == 200) {
                username = null;
                phone = null;
                token = null;
                pin = "";
                saveRecord();
            }
            state = 7;
            message = serverMessage;
            return;
        }
        switch (requestType) {
        case 1: // Account creation succeeded
            // With stateAfterMessage 0, the message shows the new username, and its one Back-typed
            // button returns to the menu.
            accountReady = true;
            stateAfterMessage = 0;
            state = 8;
            message = ResourceLoader.formatString(113,
                new String[] { username });
            break;
        case 2: // Login succeeded, now load leaderboard
            // A login is followed by the short sync (6), then the report or fetch (4), then the
            // full tables (5).
            sendRequest(6);
            break;
        case 4: // Stats report complete, refresh leaderboard
            sendRequest(5);
            break;
        case 5: // Full leaderboard data received
            // Eleven rows per table, plus one more table slot for the chip leaders, and each row
            // holds the rank, the name and columnCount stats. parseTable's return codes are not
            // checked here, so a table missing from the reply keeps null rows and its view shows
            // only the header.
            tableCells = new String[tableCount + 1][11][columnCount + 2];
            for (int i = 0; i <= tableCount; i++) {
                parseTable(i, 11);
            }
            // Re-enables the canvas that sendRequest disabled.
            canvas.activate(true);
            state = -3;
            break;
        case 6: // Initial leaderboard data — update local scores
        {
            // Only two rows per table are parsed here, matching the shorter fetch that request 6
            // sends.
            tableCells = new String[tableCount][2][columnCount + 2];
            SolitaireGame3 gameState = ((Sol4p)
                GameMIDlet.getInstance()).gameData;
            int[] serverScores  = gameState.score;
            int[] localPoints = gameState.points;

            for (int i = 0; i < tableCount; i++) {
                parseTable(i, 2);
                String tableName = ResourceLoader.getString(3 + i);
                boolean found = false;
                for (int j = 0; j < 2; j++) {
                    String entryName = tableCells[i][j][1];
                    if (entryName == null ||
                        !entryName.equals(username)) {
                        continue;
                    }
                    // Found user's entry — sync score
                    found = true;
                    int serverScore = Integer.parseInt(
                        tableCells[i][j][2]);
                    // The game's score array holds the server score plus the points earned since
                    // the last report. With server score 120, points 30 and stored score 140, 140
                    // - 30 = 110 differs from 120, so the score becomes 150. A cell that does not
                    // parse as an int throws, and run reports it as an unexpected error.
                    int localScore = serverScores[i] - localPoints[i];
                    if (localScore != serverScore) {
                        serverScores[i] = serverScore + localPoints[i];
                        System.out.println(
                            new StringBuffer().append(
                                "Table: ").append(tableName).append(
                                    ", updated to ").append(serverScore).append(
                                    " points").toString());
                    } else {
                        System.out.println(
                            new StringBuffer().append(
                                "Table: ").append(tableName).append(
                                    ", Points Match: ").append(serverScore).toString());
                    }
                }
                if (!found) {
                    // User not in server data
                    System.out.println(
                        new StringBuffer().append(
                            "Table: ").append(tableName).append(
                                ", no server entry").toString());
                    // Without a server row, the score restarts from the unreported points alone.
                    serverScores[i] = localPoints[i];
                }
            }
            // The next step reports stats, or, when no chips were earned, fetches the full
            // leaderboard under request type 4.
            sendRequest(4);
            break;
        }
        default:
            break;
        }
    }

    private int sendRequest(int requestType) {
        // The version comes from the MIDlet-Version application property, in place of the fixed
        // ver entry in urlParams.
        String verParam = new StringBuffer().append("&ver=")
            .append(midlet.getAppProperty("MIDlet-Version")).toString();
        state = 3;
        // onRequestFinished reactivates the canvas after request 5 completes.
        canvas.activate(false);
        // Only create-account and login are refused while a request is in flight, with code 10009.
        // Requests 4, 5 and 6 are started from inside run while worker is still set, so they must
        // not be refused. state and the canvas lock are already changed before this check.
        if (worker != null &&
            (requestType == 1 || requestType == 2)) {
            return 10009;
        }
        // Each new request starts unaborted and with no error code. Every call to sendRequest in
        // this class ignores its return value, and 0 means a worker started.
        aborted     = false;
        errorCode   = 0;
        this.requestType = requestType;

        switch (requestType) {
        case 1: // POST — create account
        {
            requestUrl = new StringBuffer().append(
                baseUrl).append("createAccount?").toString();
            StringBuffer body = new StringBuffer();
            body.append("un=").append(username);
            body.append("&ph=").append(phone);
            body.append(urlParams[0]);
            body.append(ResourceLoader.getString(130));
            body.append(urlParams[1]);
            body.append(urlParams[2]);
            body.append(urlParams[3]);
            body.append(verParam);
            body.append(urlParams[5]);
            System.out.println(
                new StringBuffer().append(
                    "ACCT CREATION STRING: ").append(body).toString());
            // getBytes uses the platform default encoding.
            requestBody = body.toString().getBytes();
            // The name and phone are carried to parseResponse, which stores them only after the
            // server accepts the account.
            Object[] payload = new Object[2];
            payload[0] = username;
            payload[1] = phone;
            requestPayload = payload;
            break;
        }
        case 2: // POST — login
        {
            requestUrl = new StringBuffer().append(
                baseUrl).append("login?").toString();
            StringBuffer body = new StringBuffer();
            body.append("un=").append(username);
            body.append("&pin=").append(pin);
            body.append(urlParams[3]);
            body.append(verParam);
            requestBody = body.toString().getBytes();
            requestPayload = username;
            break;
        }
        case 4: // POST — report stats
        {
            // Stats are posted only when chips were earned since the last report. Otherwise the
            // same requestType 4 fetches the leaderboard instead. A success then passes through the
            // stats-reported branch of parseResponse, which clears nothing for it, and triggers
            // request 5.
            if (chipsEarned > 0) {
                String statsJson = buildStatsPayload();
                if (statsJson == null) {
                    // A null payload stops here and returns 10004 without starting a worker.
                    return 10004;
                }
                requestUrl = new StringBuffer().append(
                    baseUrl).append("reportStats?").toString();
                StringBuffer body = new StringBuffer();
                body.append("tok=").append(token);
                body.append(urlParams[3]);
                body.append(verParam);
                body.append("&ucnt=").append(reportCount);
                body.append("&ngame=").append(gamesPlayed);
                body.append("&chips=").append(chipsEarned);
                body.append("&data=").append(statsJson);
                requestBody = body.toString().getBytes();
                requestPayload = null;
            } else {
                // No new chips to report — fetch leaderboard
                requestUrl = new StringBuffer().append(
                    baseUrl).append("getLeaderBoard?").toString();
                StringBuffer body = new StringBuffer();
                body.append("&tok=").append(token);
                body.append(urlParams[3]);
                body.append(verParam);
                body.append(urlParams[6]);
                body.append(urlParams[7]);
                // The table list names every table by its resource string, separated by commas;
                // with three tables it joins strings 3, 4 and 5.
                body.append("&table=").append(ResourceLoader.getString(3));
                for (int i = 1; i < tableCount; i++) {
                    body.append(",").append(
                        ResourceLoader.getString(3 + i));
                }
                requestBody = body.toString().getBytes();
                // A non-null payload marks this as the fetch variant, so parseResponse does not
                // clear the unreported counters.
                requestPayload = this;
            }
            break;
        }
        case 5: // POST — full leaderboard for all tables
        {
            requestUrl = new StringBuffer().append(
                baseUrl).append("getLeaderBoard?").toString();
            StringBuffer body = new StringBuffer();
            body.append("&tok=").append(token);
            body.append(urlParams[3]);
            body.append(verParam);
            body.append(urlParams[6]);
            body.append(urlParams[7]);
            body.append("&table=").append(ResourceLoader.getString(3));
            for (int i = 1; i < tableCount; i++) {
                body.append(",").append(
                    ResourceLoader.getString(3 + i));
            }
            requestBody = body.toString().getBytes();
            requestPayload = this;
            break;
        }
        case 6: // POST — initial leaderboard sync
        {
            requestUrl = new StringBuffer().append(
                baseUrl).append("getLeaderBoard?").toString();
            StringBuffer body = new StringBuffer();
            body.append("&tok=").append(token);
            body.append(urlParams[3]);
            body.append(verParam);
            // A shorter fetch than request 5, matching the two-row arrays that onRequestFinished
            // allocates for request 6.
            body.append("&maxtop=1&maxadj=1");
            body.append("&table=").append(ResourceLoader.getString(3));
            for (int i = 1; i < tableCount; i++) {
                body.append(",").append(
                    ResourceLoader.getString(3 + i));
            }
            requestBody = body.toString().getBytes();
            requestPayload = this;
            break;
        }
        }

        // Each request gets a new thread running this object's run. serverMessage is cleared so an
        // earlier message cannot show for this request.
        worker = new Thread(this);
        serverMessage = null;
        worker.start();
        return 0;
    }

    private String buildStatsPayload() {
        SolitaireGame3 gameState = ((Sol4p) GameMIDlet.getInstance()).gameData;
        JsonNode root = new JsonNode(4);
        root.key = "";

        // One object per table, named by that table's resource string, holds a key name, the order
        // "d", a table node and an entry with that table's score, game count and win count from
        // the game data. Type 1 is the number code and 2 the string code that parseTable also
        // reads.
        for (int i = 0; i < tableCount; i++) {
            JsonNode table = root.addNode(
                ResourceLoader.getString(3 + i), null, 4);
            table.addNode("key", ResourceLoader.getString(7), 2);
            table.addNode("order", "d", 2);
            table.addNode("table", null, 3);
            JsonNode entry = table.addNamedNode("table", "", 4);

            JsonNode scoreNode = entry.addNode(
                ResourceLoader.getString(7), null, 3);
            scoreNode.addNamedNode(ResourceLoader.getString(7),
                new Integer(gameState.score[i]), 1);

            JsonNode gameNode = entry.addNode(
                ResourceLoader.getString(9), null, 3);
            gameNode.addNamedNode(ResourceLoader.getString(9),
                new Integer(gameState.games[i]), 1);

            JsonNode winNode = entry.addNode(
                ResourceLoader.getString(8), null, 3);
            winNode.addNamedNode(ResourceLoader.getString(8),
                new Integer(gameState.wins[i]), 1);
        }
        // The result goes into the form body as it is, and a null makes sendRequest return 10004.
        return root.toJson();
    }

    private boolean parseResponse(int requestType, byte[] data, Object payload) {
        // The reply is decoded with the platform default charset. A reply that does not parse
        // returns false without setting a message.
        JsonNode response = JsonNode.parse(new String(data));
        localError = 0;
        if (response == null) {
            return false;
        }
        // Extract security token on login response
        if (requestType == 2) {
            // A login reply without tok is an error (10204) even when retc is 0.
            JsonNode tokNode = response.find("tok", false);
            if (tokNode != null) {
                token = (String) tokNode.value;
            } else {
                localError = 10204;
            }
        }
        // Extract server message
        JsonNode msgNode = response.find("msg", false);
        if (msgNode != null) {
            serverMessage = (String) msgNode.value;
        }
        // Check server return code
        JsonNode retcNode = response.find("retc", false);
        if (retcNode != null) {
            // The Integer is narrowed to a short, so a value outside the short range wraps; 70000
            // becomes 4464.
            serverReturnCode = (short)((Integer)retcNode.value).intValue();
            if (serverReturnCode == 0) {
                switch (requestType) {
                case 1: // Account creation succeeded
                {
                    Object[] credentials = (Object[]) payload;
                    // A new account starts its upload counter at 1 and sets the account bit.
                    reportCount = 1;
                    username = (String) credentials[0];
                    phone = (String) credentials[1];
                    flags |= 0x01;
                    saveRecord();
                    break;
                }
                case 2: // Login succeeded
                    username = (String) payload;
                    // A login reply carries no phone, so an empty one is set to "-". The report
                    // counter starts at 1 if it was 0.
                    if (phone == null || phone == "") {
                        phone = "-";
                    }
                    flags |= 0x01;
                    if (reportCount == 0) { reportCount = 1; }
                    saveRecord();
                    break;
                case 4: // Stats reported successfully
                    // The counters and the points earned since the last report are cleared only
                    // after the server accepted them, so a failed report sends the same totals
                    // again next time, and the next sync finds the server score matching. The
                    // fetch sent in place of a report (its payload set) leaves them for the next.
                    if (payload != null) break;
                    gamesPlayed = 0;
                    chipsEarned = 0;
                    for (int i = 0; i < tableCount; i++) {
                        ((Sol4p) GameMIDlet.getInstance()).gameData.points[i] = 0;
                    }
                    reportCount++;
                    saveRecord();
                    break;
                case 5:
                case 6: // Leaderboard data received
                    // applyResponse stores the reply for parseTable and returns 0.
                    if (applyResponse(response) != 0) {
                        return false;
                    }
                    break;
                }
            }
            // Success requires retc 0, no local error such as a missing token, and no exception
            // code. A reply without retc returns false below.
            if (serverReturnCode == 0 &&
                localError == 0 && errorCode == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Runnable — HTTP worker thread
    // -----------------------------------------------------------------------

    public final void run() {
        HttpConnection conn = null;
        InputStream inputStream = null;
        try {
            // The request is a form POST with a fixed User-Agent, sent over the connection that
            // Connector.open returns.
            conn = (HttpConnection)Connector.open(requestUrl);
            System.out.println(
                new StringBuffer().append(
                    "HTTP URL: ").append(requestUrl).toString());
            requestUrl = null;
            conn.setRequestProperty("User-Agent",
                "Example Studio");
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
            OutputStream outputStream = conn.openOutputStream();
            outputStream.write(requestBody);
            try {
                outputStream.close();
            } catch (Exception eex) {
                // ignore
            }
            // Only the size is logged: the body carries the PIN or token
            System.out.println(
                new StringBuffer().append("HTTP POST: ")
                    .append(requestBody.length).append(" bytes").toString());
            requestBody = null;
            inputStream = conn.openInputStream();

            // Read the response
            int totalLen = (int)conn.getLength();
            byte[] responseData;
            if (totalLen > 0) {
                responseData = new byte[totalLen];
                int bytesRead = 0;
                // Reads until the declared length arrives. An early end of stream leaves fewer
                // bytes, which becomes an IOException and is reported as a failed request.
                while (bytesRead < totalLen) {
                    int chunk = inputStream.read(
                        responseData, bytesRead,
                        totalLen - bytesRead);
                    if (chunk < 0) break;
                    bytesRead += chunk;
                }
                if (bytesRead != totalLen) {
                    throw new IOException();
                }
            } else {
                // Content-Length header was missing — read byte by byte
                ByteArrayOutputStream arrayOutputStream =
                    new ByteArrayOutputStream();
                int b;
                while ((b = inputStream.read()) != -1) {
                    arrayOutputStream.write(b);
                }
                responseData = arrayOutputStream.toByteArray();
                arrayOutputStream.close();
            }
            // Parsing and the follow-up screen change run under the same lock that processEvents
            // holds while building a screen, so a reply never changes fields halfway through a
            // build. A Cancel sets aborted before this point is reached, and the finished reply is
            // then dropped without being parsed.
            synchronized (this) {
                if (!aborted) {
                    // Only the size is logged: a login reply carries the token
                    System.out.println(
                        new StringBuffer().append(
                            "SERVER RETURNED: ").append(responseData.length).append(" bytes").toString());
                    boolean success = parseResponse(
                        requestType, responseData,
                        requestPayload);
                    onRequestFinished(requestType, success);
                }
            }
        } catch (IOException e1) {
            // Network error
            synchronized (this) {
                if (!aborted) {
                    onRequestFinished(requestType, false);
                }
            }
        } catch (Exception e2) {
            // Unexpected error
            // Non-IO failures end here, including ones thrown while parsing or while starting the
            // next request. Like network errors, they are reported under the lock unless aborted.
            synchronized (this) {
                if (!aborted) {
                    errorCode   = 10002;
                    serverMessage = e2.toString();
                    onRequestFinished(requestType, false);
                }
            }
        }
        // Streams and the connection are closed whether the request succeeded, failed or was
        // aborted.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ioex) {
                // ignore
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException ioex2) {
                // ignore
            }
        }
        // A chained request started inside onRequestFinished has already replaced worker by now,
        // so only this thread's own entry is cleared.
        if (worker == Thread.currentThread()) worker = null;
    }

    // -----------------------------------------------------------------------
    // JSON response parsing
    // -----------------------------------------------------------------------

    private int applyResponse(JsonNode json) {
        // Each field updates its value only when present, so a reply lacking hotc, gchips or chips
        // keeps the earlier value.
        JsonNode hotCatNode = json.find("hotc", false);
        if (hotCatNode != null) {
            hotCategory = (String) hotCatNode.value;
        }

        JsonNode globalChipsNode = json.find("gchips", false);
        if (globalChipsNode != null) {
            // A value that is not an Integer throws ClassCastException, which run reports as an
            // unexpected error.
            globalChips = ((Integer) globalChipsNode.value).intValue();
        }

        JsonNode userChipsNode = json.find("chips", false);
        if (userChipsNode != null) {
            userChips = ((Integer) userChipsNode.value).intValue();
        }

        JsonNode chipCountNode = json.find("cn", false);
        if (chipCountNode != null) {
            // Value is read but not used
            ((Integer) chipCountNode.value).intValue();
        }

        JsonNode statCountNode = json.find("cd", false);
        if (statCountNode != null) {
            // Value is read but not used
            ((Integer) statCountNode.value).intValue();
        }

        // The whole reply is kept for the parseTable calls that follow.
        serverResponse = json;
        return 0;
    }

    /**
     * Parses table data from the server JSON response into tableCells.
     */
    private int parseTable(int tableIndex, int maxRows) {
        JsonNode tableNode;
        // Tables below tableCount are looked up by their resource name, and index tableCount by
        // chipsleaders. A missing table returns 10005 and leaves its rows untouched.
        if (tableIndex < tableCount) {
            tableNode = serverResponse.find(
                ResourceLoader.getString(3 + tableIndex), false);
            if (tableNode == null) {
                return 10005;
            }
        } else {
            // Chip-leaders table (last entry)
            tableNode = serverResponse.find("chipsleaders", false);
            if (tableNode == null) {
                return 10005;
            }
        }

        // cols and rows keep their previous values when absent, while users and userrank reset to
        // 0. A zero column or row count returns 10007 before any cell is written.
        JsonNode colCountNode = tableNode.find("cols", false);
        if (colCountNode != null) {
            tableStats[tableIndex][0] = ((Integer)colCountNode.value).intValue();
        }

        JsonNode rowCountNode = tableNode.find("rows", false);
        if (rowCountNode != null) {
            tableStats[tableIndex][1] = ((Integer)rowCountNode.value).intValue();
        }

        JsonNode userCountNode = tableNode.find("users", false);
        if (userCountNode != null) {
            tableStats[tableIndex][2] = ((Integer)userCountNode.value).intValue();
        } else {
            tableStats[tableIndex][2] = 0;
        }

        JsonNode userRankNode = tableNode.find("userrank", false);
        if (userRankNode != null) {
            tableStats[tableIndex][3] = ((Integer)userRankNode.value).intValue();
        } else {
            tableStats[tableIndex][3] = 0;
        }

        if (tableStats[tableIndex][0] == 0 ||
            tableStats[tableIndex][1] == 0) {
            return 10007;
        }

        JsonNode tableDataNode = tableNode.find("table", false);
        if (tableDataNode == null) {
            return 10007;
        }

        // Iterate over columns
        JsonNode columnNode = (JsonNode) tableDataNode.value;
        // The table node's value is the first column, and columns link through next. Each column's
        // value is a header node whose key names the column and whose value is its first cell;
        // cells are also linked through next, one per row.
        int columnIndex = 0;
        while (columnNode != null) {
            int colIndex = -1;
            JsonNode headerNode;
            if ((headerNode = (JsonNode) columnNode.value) == null) {
                break;
            }
            // Map column key to internal column index
            if (headerNode.key.equals("rank")) {
                colIndex = 0;
            } else if (headerNode.key.equals("user")) {
                colIndex = 1;
            } else if (headerNode.key.equals("chips")) {
                colIndex = 2;
            } else {
                for (int i = 0; i < columnCount; i++) {
                    if (headerNode.key.equals(
                            ResourceLoader.getString(7 + i))) {
                        colIndex = i + 2;
                        break;
                    }
                }
            }
            // Iterate over rows in this column
            JsonNode cellNode = (JsonNode)headerNode.value;
            int rowIdx = 0;
            // Rows stop at the reported row count or at maxRows, whichever is smaller; with rows
            // 25 and maxRows 11, only the first 11 cells are stored.
            while (cellNode != null &&
                   colIndex != -1 &&
                   rowIdx < tableStats[tableIndex][1] &&
                   rowIdx < maxRows) {
                try {
                    switch (cellNode.type) {
                    case 1: // Number
                        // Chip-leader cells and the rank and user columns are stored as plain
                        // integers. Stat columns are formatted by the MIDlet for this table and
                        // stat index.
                        if (tableIndex >= tableCount ||
                                colIndex <= 1) {
                            tableCells[tableIndex][rowIdx]
                                [colIndex] =
                                new StringBuffer().append(
                                    ((Integer)cellNode.value).intValue()).toString();
                        } else {
                            tableCells[tableIndex][rowIdx]
                                [colIndex] =
                                midlet.formatValue(
                                    tableIndex, colIndex - 2,
                                    ((Integer)cellNode.value).intValue());
                        }
                        // The first row's column-2 value is kept in slot 4 and saved with the
                        // record.
                        if (rowIdx == 0 && colIndex == 2) {
                            tableStats[tableIndex][4] = ((Integer)cellNode.value).intValue();
                        }
                        break;
                    case 2: // String
                        tableCells[tableIndex][rowIdx]
                            [colIndex] =
                            (String)cellNode.value;
                        break;
                    }
                } catch (ArrayIndexOutOfBoundsException ae) {
                    // An index outside tableCells sets the error screen with the exception text.
                    // buildScreen then replaces that text with generic text 108, since it starts
                    // with "java".
                    state   = 7;
                    message = ae.toString();
                } catch (Exception e) {
                    // Any other failure, such as a value of the wrong type, stores "?" in the
                    // cell. Cell types other than 1 and 2 leave the cell null.
                    tableCells[tableIndex][rowIdx][colIndex] = "?";
                }
                rowIdx++;
                cellNode = cellNode.next;
            }
            columnNode = columnNode.next;
            columnIndex++;
        }
        return 0;
    }

    public final boolean hasAccount() {
        // Bit 0x01 is set by a successful account creation or login, and cleared by the
        // account-clearing paths in advanceState.
        if ((flags & 0x01) != 0) {
            return true;
        }
        return false;
    }
}
