import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The card game on the booted MIDlet: deals, play through GameBoard.handleEvent and
 * handleKey as Sol4p drives them, the pause actions, animation and paint, then the move rules.
 */
public class GameTest {
    static final int C = 0, D = 13, H = 26, S = 39; // card id = suit base + rank (0 ace .. 12 king)

    Sol4p sol;
    GameBoard board;

    @Before
    public void setUp() throws Exception {
        sol = MidletHarness.boot();
        board = sol.board;
        board.init(10);
        Settings.setValue(7, 0);
        Settings.setValue(8, 1);
        Settings.setValue(9, 0);
    }

    /**
     * Lays cards face up, bottom first, as pairs (pile, card); the rest go face down on pile rest.
     * Stalls before the new position do not count towards ending the round.
     */
    void lay(int rest, int... pileCard) {
        boolean[] used = new boolean[52];
        for (int i = 1; i < pileCard.length; i += 2) used[pileCard[i]] = true;
        for (Pile p : board.piles) p.top = -1;
        for (int c = 0; c < 52; c++) if (!used[c]) push(rest, c, false);
        for (int i = 0; i < pileCard.length; i += 2) push(pileCard[i], pileCard[i + 1], true);
        board.theme.updatePileSizes();
        board.theme.updateEnabledPiles();
        board.theme.refreshView();
        board.stallCount = 0;
    }

    void push(int pile, int card, boolean up) {
        board.cards[card].next = board.piles[pile].top;
        board.cards[card].faceUp = up;
        board.piles[pile].top = (byte) card;
    }

    int count(int pile) { return board.piles[pile].countCards(board.cards, (byte) -1); }
    int top(int pile) { return board.piles[pile].topCard(); }

    /** Selects pile from, then pile to, as FIRE does. */
    void move(int from, int to) {
        board.theme.cursorPile = (byte) from;
        board.handleEvent(4, 0);
        board.theme.cursorPile = (byte) to;
        board.handleEvent(4, 0);
    }

    @Test
    public void klondikeDeal() {
        board.dealCards(1);
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, count(6 + i));
            assertTrue(board.cards[top(6 + i)].faceUp);
        }
        assertEquals(24, count(0));
        assertFalse(board.cards[top(0)].faceUp);
        assertEquals(-52, board.score);
    }

    @Test
    public void klondikePlay() {
        board.dealCards(1);
        board.handleEvent(0, 0);
        assertEquals(0, board.theme.cursorPile);
        lay(0, 2, C, 2, C + 1, 6, H + 7, 7, S + 6, 8, D, 9, S + 8, 10, H + 9, 11, H + 2);
        board.handleEvent(2, 0); // left from the stock over the empty foundations 5, 4, 3
        assertEquals(2, board.theme.cursorPile);
        board.handleEvent(3, 0);
        assertEquals(0, board.theme.cursorPile);
        board.handleEvent(4, 0); // the stock deals its top card (king of spades); Ad goes up by itself
        assertEquals(S + 12, top(1));
        assertEquals(43, count(0));
        assertEquals(D, top(3));
        assertEquals(-47, board.score);
        board.handleEvent(1, 0); // down to pile 6, right to 7, select, left to 6, select
        board.handleEvent(3, 0);
        board.handleEvent(4, 0);
        board.handleEvent(2, 0);
        assertEquals(6, board.theme.cursorPile);
        board.handleEvent(4, 0);
        assertEquals(S + 6, top(6));
        assertEquals(0, count(7));
        move(9, 6); // 9s onto 7s: nothing changes
        assertEquals(S + 8, top(9));
        assertEquals(2, count(6));
        assertEquals(-47, board.score);
        board.theme.cursorPile = 9;
        board.handleEvent(4, 0);
        board.handleEvent(5, 0); // '1' drops the selection and deals
        assertEquals(-1, board.theme.selectedPile);
        assertEquals(2, count(1));
        board.theme.cursorPile = 9;
        board.handleEvent(6, 0); // '9' plays the best move of the pile: 9s onto 10h
        assertEquals(S + 8, top(10));
        board.handleEvent(7, 0);
        assertTrue(board.hintAvailable && board.highlightHint);
        assertEquals(board.hintSource, board.theme.cursorPile);
        move(2, 11); // 2c off its foundation onto 3h
        assertEquals(C + 1, top(11));
        assertEquals(-52, board.score);
        lay(0, 1, D + 9, 8, C + 10);
        board.theme.cursorPile = 1;
        board.handleEvent(4, 0);
        board.handleEvent(1, 0); // down from 10d over the empty pile 7 to Jc
        assertEquals(8, board.theme.cursorPile);
    }

    @Test
    public void freeCellDeal() {
        Settings.setValue(7, 1);
        board.dealCards(2);
        for (int i = 0; i < 8; i++) assertEquals(i < 4 ? 7 : 6, count(9 + i));
        for (int c = 0; c < 52; c++) assertTrue(board.cards[c].faceUp);
        for (int i = 0; i < 4; i++) move(9 + i, 1 + i);
        for (int i = 0; i < 4; i++) assertEquals(1, count(1 + i));
        move(13, 1); // a fifth card finds no free cell
        assertEquals(6, count(13));
        int[] run = {9, H + 11, 9, S + 10, 9, H + 9, 9, S + 8, 9, H + 7, 9, S + 6, 10, S + 12};
        lay(0, run);
        move(9, 10); // six cards with a move limit of five
        assertEquals(1, count(10));
        lay(0, 5, C, 5, C + 1, 5, C + 2, 5, C + 3, 5, C + 4, 5, C + 5, 5, C + 6, 5, C + 7, 5, C + 8,
            5, C + 9, 5, C + 10, 5, C + 11, 9, C + 12);
        move(9, 7); // any foundation takes the card to its own suit's
        assertEquals(C + 12, top(5));
        assertEquals(30, board.score); // a king scores 15, doubled under the move limit
        Settings.setValue(9, 1);
        board.dealCards(2);
        lay(0, run);
        move(9, 10);
        assertEquals(7, count(10));
        lay(0, 16, S + 8);
        board.theme.cursorPile = 16;
        board.handleEvent(4, 0);
        board.handleEvent(0, 0); // up from 9s over the spades to the first free cell
        assertEquals(1, board.theme.cursorPile);
    }

    @Test
    public void endOfDeal() throws Exception {
        SolitaireGame3 data = sol.gameData;
        int games = data.games[2], wins = data.wins[2];
        int logged = (Integer) MidletHarness.get(sol.leaderboard, "gamesPlayed");
        board.dealCards(2);
        int[] cards = new int[104];
        for (int c = 0; c < 52; c++) {
            cards[2 * c] = c == C + 12 ? 9 : 5 + c / 13;
            cards[2 * c + 1] = c;
        }
        lay(0, cards);
        move(9, 5);
        assertTrue(board.roundEnded && board.roundWon);
        assertEquals(games + 1, data.games[2]);
        assertEquals(wins + 1, data.wins[2]);
        assertEquals(30, data.topScores[2][0]);
        assertEquals(logged + 1, MidletHarness.get(sol.leaderboard, "gamesPlayed"));
        assertTrue(board.theme.getResultText().startsWith("YOU WIN"));
        assertEquals(-1, board.handleEvent(2, 0));
        assertEquals(1, board.handleEvent(4, 0));
        java.lang.reflect.Field flags = LeaderboardClient.class.getDeclaredField("flags");
        flags.setAccessible(true);
        int old = flags.getInt(sol.leaderboard);
        flags.setInt(sol.leaderboard, old | 1);
        assertEquals(2, board.handleEvent(8, 0));
        flags.setInt(sol.leaderboard, old);

        games = data.games[1];
        board.dealCards(1);
        lay(6, 6, C + 1, 7, D + 1); // stock empty, 2c over 50 face-down cards: stuck
        board.theme.cursorPile = 6;
        board.handleEvent(4, 0);
        assertTrue(board.roundEnded && !board.roundWon);
        assertEquals(games + 1, data.games[1]);
        assertTrue(board.theme.getResultText().startsWith("GAME OVER"));
    }

    @Test
    public void pauseActions() {
        Settings.setValue(6, 4);
        Settings.setValue(4, 2);
        sol.initNewGame();
        int stock = top(0), pile = top(12);
        Settings.setValue(4, 7);
        sol.initNewGame();
        assertEquals(stock, top(0));
        assertEquals(pile, top(12));
        Settings.setValue(4, 9);
        sol.initNewGame();
        assertTrue(board.highlightHint);
        assertEquals(board.hintSource, board.theme.cursorPile);
        Settings.setValue(7, 1);
        lay(0, 6, C);
        Settings.setValue(4, 8);
        sol.initNewGame();
        board.handleKey(0);
        assertEquals(C, top(2));
        Settings.setValue(4, 2);
        sol.initNewGame();
        assertEquals(-52, board.score);
        assertEquals(24, count(0));
        assertEquals(7, Settings.getValue(4));
    }

    @Test
    public void animation() {
        Settings.setValue(7, 1);
        board.dealCards(1);
        for (int anim = 0; anim < 2; anim++) {
            Settings.setValue(8, anim);
            lay(0, 6, C, 7, D);
            board.init(10);
            board.autoPlay();
            board.handleKey(0);
            board.handleKey(0);
            // animated, the second move waits for the ten frames of the first
            assertEquals(anim == 0 ? 1 : 2, count(2) + count(3));
            for (int i = 0; i < 10; i++) board.handleKey(0);
            assertEquals(2, count(2) + count(3));
        }
    }

    @Test
    public void paintWaitsForImages() {
        ImageBank.releaseImages();
        ImageBank.setTheme((byte) 1);
        board.dealCards(1);
        board.layout();
        Image image = Image.createImage(176, 176);
        int[] pixel = new int[1];
        board.paint(image.getGraphics());
        image.getRGB(pixel, 0, 1, 1, 100, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        while (!ImageBank.loadNextImage()) { }
        board.paint(image.getGraphics());
        image.getRGB(pixel, 0, 1, 1, 100, 1, 1);
        assertEquals(board.theme.backgroundColor, pixel[0] & 0xffffff);
    }

    @Test
    public void legalMoves() {
        board.dealCards(1);
        lay(0, 2, C, 6, H + 2, 7, C + 1, 8, S + 1, 9, D + 11, 9, C + 10, 10, S + 12, 11, C + 2, 1, D);
        BaseBoard k = board.theme;
        assertTrue(k.isLegalMove((byte) 7, (byte) 6, (byte) 1));  // 2c on 3h
        assertFalse(k.isLegalMove((byte) 7, (byte) 11, (byte) 1)); // 2c on 3c: same colour
        assertFalse(k.isLegalMove((byte) 9, (byte) 6, (byte) 1));  // Jc on 3h
        assertTrue(k.isLegalMove((byte) 9, (byte) 10, (byte) 2));  // Qd and Jc on Ks
        assertFalse(k.isLegalMove((byte) 9, (byte) 10, (byte) 1));
        assertTrue(k.isLegalMove((byte) 7, (byte) 2, (byte) 1));   // 2c on Ac
        assertFalse(k.isLegalMove((byte) 8, (byte) 2, (byte) 1));  // 2s on the clubs
        assertFalse(k.isLegalMove((byte) 8, (byte) 5, (byte) 1));  // 2s on an empty foundation
        assertTrue(k.isLegalMove((byte) 1, (byte) 3, (byte) 1));   // Ad from the waste
        assertFalse(k.isLegalMove((byte) 1, (byte) 4, (byte) 1));  // not on the hearts
        assertTrue(k.isLegalMove((byte) 10, (byte) 12, (byte) 1)); // a king on an empty pile
        assertFalse(k.isLegalMove((byte) 6, (byte) 12, (byte) 1)); // only a king
        assertFalse(k.isLegalMove((byte) 6, (byte) 6, (byte) 1));
        assertFalse(k.isLegalMove((byte) 6, (byte) 1, (byte) 1));  // the waste takes nothing
        board.cards[H + 2].faceUp = false;
        assertFalse(k.isLegalMove((byte) 7, (byte) 6, (byte) 1));  // onto a face-down card
        assertFalse(k.isLegalMove((byte) 6, (byte) 12, (byte) 1));
        board.dealCards(2);
        lay(0, 1, C, 9, H + 2);
        k = board.theme;
        assertTrue(k.isLegalMove((byte) 9, (byte) 2, (byte) 1));   // an empty free cell
        assertFalse(k.isLegalMove((byte) 9, (byte) 1, (byte) 1));  // a full one
        assertTrue(k.isLegalMove((byte) 9, (byte) 10, (byte) 1));  // any card on an empty column
    }

    @Test
    public void playMove() {
        board.dealCards(1);
        lay(0, 6, D + 11, 6, C + 10, 10, S + 12);
        BaseBoard k = board.theme;
        k.playMove(new Move((byte) 6, (byte) 10, (byte) 2, true), false);
        assertEquals(C + 10, top(10));
        assertEquals(D + 11, board.cards[C + 10].next);
        assertEquals(S + 12, board.cards[D + 11].next);
        int first = top(0), third = board.cards[board.cards[first].next].next;
        k.playMove(new Move((byte) 0, (byte) 1, (byte) -3, true), false);
        assertEquals(third, top(1)); // one by one: the stock's third card ends on top
        assertEquals(first, board.piles[1].bottomCard());
        board.cards[C + 10].faceUp = false;
        k.playMove(new Move((byte) 10, (byte) 10, (byte) 1, true), false);
        assertTrue(board.cards[C + 10].faceUp);
        assertEquals(3, k.pileSizes[10].up);
    }
}
