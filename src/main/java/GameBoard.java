import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The table of the game screen: the 52 cards and the piles, the rules of the game slot being
 * played (theme), the score and the round. Sol4p hands it the player's actions, a frame tick and
 * paint; it deals, moves the cursor, runs auto play and card animations, and ends and records a
 * round.
 */
public final class GameBoard {
   private static final String[] RANKS = new String[]{"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
   public final Card[] cards = new Card[52];
   public final Pile[] piles = new Pile[17];
   public BaseBoard theme;
   public short score;
   public byte moveLimit;
   public boolean unlimitedMoves;
   public boolean highlightHint;
   public boolean dragging;
   public boolean autoPlayEnabled;
   public boolean hintsShown;
   public boolean roundEnded;
   public boolean roundWon;
   public boolean goodMoveAvailable;
   public boolean hintAvailable;
   public byte hintSource;
   public byte hintDest;
   // actions in a row that moved no card while no good move was available
   public int stallCount;
   public int pileIndex;
   // moves played so far, so an action can tell whether it moved a card
   int moves;
   final Sol4p game;
   private String resultText;
   private boolean layoutDue;
   // frames a card animation takes, frames left, the moving card and where it started
   private int steps;
   private int frames;
   private byte animCard = -1;
   private int animX;
   private int animY;

   public GameBoard(Sol4p game) {
      this.game = game;
      for(int i = 0; i < 52; ++i) {
         this.cards[i] = new Card();
      }

      for(int i = 0; i < 17; ++i) {
         this.piles[i] = new Pile(this.cards);
      }
   }

   /**
    * Moves card (-1: the top card) and every card above it from one pile onto another, keeping
    * their order, and turns them face up or down.
    */
   public final void moveCards(byte from, byte to, byte card, boolean faceUp) {
      Pile source = this.piles[from];
      byte top = source.top;
      if (card == -1) {
         card = top;
      }

      for(byte c = top; ; c = this.cards[c].next) {
         this.cards[c].faceUp = faceUp;
         if (c == card) {
            break;
         }
      }

      source.top = this.cards[card].next;
      this.cards[card].next = this.piles[to].top;
      this.piles[to].top = top;
   }

   public final void updateScore() {
      this.score = this.theme.deckOffset;
   }

   public final void beginRound() {
      this.roundEnded = false;
      this.roundWon = false;
      this.stallCount = 0;
      this.resultText = null;
   }

   // steps is the number of frames a card animation takes; the deal stays as it is
   public final void init(int steps) {
      this.steps = steps;
      this.frames = 0;
      this.autoPlayEnabled = false;
      this.dragging = false;
   }

   public final void dealCards(int slot) {
      byte[] order = new byte[52];
      for(byte i = 0; i < 52; ++i) {
         order[i] = i;
      }

      for(int i = 51; i > 0; --i) {
         int j = Sol4p.randomInt(i + 1);
         byte card = order[i];
         order[i] = order[j];
         order[j] = card;
      }

      for(int i = 0; i < 17; ++i) {
         this.piles[i].top = -1;
      }

      for(int i = 0; i < 52; ++i) {
         Card card = this.cards[order[i]];
         card.faceUp = false;
         card.next = this.piles[0].top;
         this.piles[0].top = order[i];
      }

      this.score = 0;
      this.highlightHint = false;
      this.beginRound();
      // the game holds rules for slots 1 (Klondike) and 2 (FreeCell) only
      this.theme = slot == 2 ? new SolitaireGame() : new SolitaireGame2();
      this.theme.startGame(this, (short)Sol4p.screenWidth, (short)Sol4p.screenHeight);
      this.theme.newGame();
      this.theme.updatePileSizes();
   }

   // the layout reads the banner image, so it waits until the images are loaded
   public final void layout() {
      this.layoutDue = ImageBank.loadCount < ImageBank.imageCount;
      if (!this.layoutDue && !this.theme.layoutPiles(false)) {
         this.theme.layoutPiles(true);
      }
   }

   public final void autoPlay() {
      this.autoPlayEnabled = true;
   }

   public final void hint() {
      if (this.hintAvailable) {
         this.highlightHint = true;
         this.hintsShown = true;
         this.theme.cursorPile = this.hintSource;
      }
   }

   /**
    * Returns 0 for the pause page, 1 for the main menu, 2 for the leaderboard, -1 to stay.
    */
   public final int handleEvent(int action, long time) {
      if (this.roundEnded) {
         if (action == 4 || action == 8) {
            return this.game.leaderboard.hasAccount() ? 2 : 1;
         }

         return -1;
      }

      int moves = this.moves;
      switch(action) {
      case 0:
      case 1:
      case 2:
      case 3:
         if (this.theme.navigable) {
            byte pile = this.theme.cursorPile;
            // steps over disabled piles, after an up or down step rightwards along the row it
            // reached; the cursor stays when none is found
            for(int i = 0; i < this.theme.pileCount; ++i) {
               pile = this.theme.getAdjacent(pile, (byte)(i > 0 && action < 2 ? 3 : action));
               if (this.theme.enabledPiles[pile]) {
                  this.theme.cursorPile = pile;
                  break;
               }
            }
         }

         return -1;
      case 4:
         this.highlightHint = false;
         this.theme.handleSelect();
         break;
      case 5:
         this.theme.cancelSelection();
         break;
      case 6:
         this.theme.playHint();
         break;
      case 7:
         this.hint();
         return -1;
      case 8:
         return 0;
      default:
         return -1;
      }

      this.endAction(moves);
      return -1;
   }

   // after a player action or an auto-play step: lay out, count stalls, end the round when over
   private void endAction(int moves) {
      this.layout();
      this.stallCount = moves != this.moves || this.goodMoveAvailable ? 0 : this.stallCount + 1;
      if (this.theme.isWon() || this.theme.noMovesLeft() || this.theme.canFinish()) {
         this.roundEnded = true;
         this.roundWon = this.theme.isWon();
         this.autoPlayEnabled = false;
         int chips = this.theme.getFinalScore();
         this.game.gameData.recordMove(this.theme.gameType, this.roundWon, chips);
         this.game.gameData.insertScore(this.theme.gameType, chips);
         this.game.logEvent(this.theme.gameType, this.roundWon, chips);
         this.resultText = this.theme.getResultText();
      }
   }

   public final int handleKey(int frameTime) {
      if (this.layoutDue) {
         this.layout();
      }

      if (this.frames > 0) {
         --this.frames;
      } else if (this.autoPlayEnabled && !this.roundEnded) {
         // one move to a foundation a frame, each one animated
         Move move = new Move();
         if (this.theme.findAutoMove(move)) {
            int moves = this.moves;
            this.theme.playMove(move, true);
            this.theme.updateEnabledPiles();
            this.theme.refreshView();
            this.endAction(moves);
         } else {
            this.autoPlayEnabled = false;
         }
      }

      return -1;
   }

   // starts the animation of card and the cards above it from depth in pile
   final void animate(byte card, byte pile, int depth) {
      this.animCard = card;
      this.animX = this.theme.getPileBase(this.column(pile));
      this.animY = this.cardY(pile, depth);
      this.frames = this.steps;
   }

   // the column a pile is drawn in: its own for a tableau pile, else the one below it; -1 for none
   private byte column(byte pile) {
      if (this.theme.getPileKind(pile) != 2) {
         pile = this.theme.getAdjacent(pile, (byte)1);
         if (pile == -1 || this.theme.getPileKind(pile) != 2) {
            return -1;
         }
      }

      return (byte)(pile - this.theme.getTableauBase());
   }

   private int cardY(byte pile, int depth) {
      return this.theme.getPileKind(pile) == 2 ? this.theme.getCardPosition(this.column(pile), (byte)depth) : this.theme.margin;
   }

   public final void paint(Graphics g) {
      if (ImageBank.loadCount < ImageBank.imageCount) {
         return;
      }

      if (this.layoutDue) {
         this.layout();
      }

      int width = Sol4p.screenWidth;
      int height = Sol4p.screenHeight;
      g.setClip(0, 0, width, height);
      g.setColor(this.theme.backgroundColor);
      g.fillRect(0, 0, width, height);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // the cards, then the moving cards over them, then the marks
      for(byte pile = 0; pile < this.theme.pileCount; ++pile) {
         this.drawPile(g, pile, false);
      }

      for(byte pile = 0; pile < this.theme.pileCount; ++pile) {
         this.drawPile(g, pile, true);
      }

      for(byte pile = 0; pile < this.theme.pileCount; ++pile) {
         byte column = this.column(pile);
         if (column != -1) {
            short x = this.theme.getPileBase(column);
            int count = this.piles[pile].countCards(this.cards, (byte)-1);
            short y = (short)this.cardY(pile, count > 0 ? count - 1 : 0);
            if (pile == this.theme.cursorPile) {
               ImageBank.drawImage(g, ImageBank.SLOT_CURSOR, x, (short)(y + this.theme.cardHeight));
            }

            if (pile == this.theme.selectedPile) {
               ImageBank.drawImage(g, ImageBank.SLOT_BORDER, x, (short)(y - ImageBank.getImage(ImageBank.SLOT_BORDER).getHeight()));
            }

            if (this.highlightHint && (pile == this.hintSource || pile == this.hintDest)) {
               g.setColor(0xFFD700);
               g.drawRect(x - 1, y - 1, this.theme.cardWidth + 1, this.theme.cardHeight + 1);
            }
         }
      }

      if (!this.theme.fullScreen) {
         Image banner = ImageBank.getImage(ImageBank.SLOT_THIRD);
         short y = (short)(height - banner.getHeight());
         ImageBank.drawImage(g, ImageBank.SLOT_THIRD, (short)0, y);
         g.setColor(0xFFFFFF);
         g.drawString(new StringBuffer().append("Score ").append(this.score).toString(), 2, y, Graphics.TOP | Graphics.LEFT);
      }

      if (this.roundEnded) {
         Font font = Font.getDefaultFont();
         ParagraphText text = new ParagraphText((short)0, (short)(width / 2), 1, font, (byte)-1);
         int lines = 0;
         // the text breaks its lines with the two characters backslash and n
         for(int start = 0, end = 0; end != -1; start = end + 2) {
            end = this.resultText.indexOf("\\n", start);
            text.addLine(this.resultText.substring(start, end == -1 ? this.resultText.length() : end));
            ++lines;
         }

         int boxWidth = text.getMaxLineWidth() + 12;
         int boxHeight = lines * font.getHeight() + 12;
         int top = (height - boxHeight) / 2;
         g.setColor(0x202020);
         g.fillRect((width - boxWidth) / 2, top, boxWidth, boxHeight);
         g.translate(0, top + 6);
         text.paint(g);
         g.translate(0, -top - 6);
      }
   }

   /**
    * Draws a pile from the bottom up (a pile outside the tableau shows its top card only). The
    * moving cards, the animated card and those above it, are drawn in the second pass only,
    * offset from their place by what is left of the way from where they started.
    */
   private void drawPile(Graphics g, byte pile, boolean moving) {
      byte column = this.column(pile);
      if (column == -1) {
         return;
      }

      short x = this.theme.getPileBase(column);
      byte[] stack = new byte[52];
      int count = 0;
      PileCursor cursor = this.piles[pile].cursor(this.cards);
      for(byte card = cursor.next(); card != -1; card = cursor.next()) {
         stack[count++] = card;
      }

      if (count == 0) {
         if (!moving) {
            ImageBank.drawImage(g, ImageBank.SLOT_FOURTH, x, (short)this.cardY(pile, 0));
         }

         return;
      }

      boolean animated = false;
      int dx = 0;
      int dy = 0;
      for(int depth = this.theme.getPileKind(pile) == 2 ? 0 : count - 1; depth < count; ++depth) {
         byte card = stack[count - 1 - depth];
         int y = this.cardY(pile, depth);
         if (card == this.animCard && this.frames > 0) {
            animated = true;
            dx = (this.animX - x) * this.frames / this.steps;
            dy = (this.animY - y) * this.frames / this.steps;
         }

         if (animated == moving) {
            this.drawCard(g, card, (short)(x + dx), (short)(y + dy));
         }
      }
   }

   private void drawCard(Graphics g, byte card, short x, short y) {
      if (!this.cards[card].faceUp) {
         ImageBank.drawImage(g, ImageBank.SLOT_SECOND, x, y);
      } else {
         ImageBank.drawImage(g, ImageBank.SLOT_FIRST, x, y);
         g.setColor(Card.isRed(card) ? 0xCC0000 : 0);
         g.drawString(new StringBuffer().append(RANKS[Card.rank(card)]).append("cdhs".charAt(Card.suit(card))).toString(), x + 1, y, Graphics.TOP | Graphics.LEFT);
      }
   }
}
