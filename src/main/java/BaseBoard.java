/**
 * Rules and layout base of the games (SolitaireBase for Klondike, SolitaireGame for FreeCell): the
 * selection and cursor state, the card sizes taken from the screen, the common move rules by pile
 * kind (0 foundation, 1 free cell, 2 tableau, 4 stock, 5 waste) and playMove, which moves the
 * cards on the GameBoard, scores them and keeps pileSizes current.
 */
public abstract class BaseBoard {
   public byte pileCount;
   public byte cursorPile;
   public GameBoard board;
   public byte selectedPile = -1;
   public boolean[] enabledPiles;
   public byte suggestedSource = -1;
   public byte suggestedDest = -1;
   public boolean navigable = true;
   public byte gameType;
   public int backgroundColor;
   public short deckOffset;
   // face-up and face-down cards of each pile
   public PileStats[] pileSizes;
   public int cardWidth;
   public int cardHeight;
   // vertical step of face-up cards, their squeezed step, and the steps of face-down cards
   public int cardStep;
   public int compactStep;
   public int faceDownStep;
   public int faceUpStep;
   public int margin;
   public int viewHeight;
   public boolean compactTopRow;
   public boolean fullScreen;

   public abstract void startGame(GameBoard board, short width, short height);

   public abstract void newGame();

   public abstract byte computeMove(byte from, byte to);

   public abstract byte getPileKind(byte pile);

   protected abstract byte availableCount(byte pile);

   protected abstract void setPileBase(byte index, short base);

   protected abstract short getPileBase(byte index);

   protected abstract short getCardPosition(byte column, byte depth);

   protected abstract byte getFoundationBase();

   protected abstract byte getTableauBase();

   protected abstract byte getAdjacent(byte pile, byte direction);

   protected abstract boolean isValidPile(byte card);

   protected abstract boolean findAutoMove(Move move);

   public abstract void runAutoPlay();

   public abstract boolean canFinish();

   public abstract void handleSelect();

   public abstract void playHint();

   public abstract void refreshView();

   public abstract short computeScoreDelta(byte card, byte from, byte to, boolean record);

   public abstract String getResultText();

   public abstract void updateEnabledPiles();

   public abstract boolean noMovesLeft();

   protected abstract boolean layoutPiles(boolean force);

   /**
    * The subclass sets pileCount first. Cards fill the width in columns with equal gaps; pile base
    * 0 is also the top margin.
    */
   public final void setupGame(GameBoard board, short width, short height, short[] leftWidth, short[] rightWidth, byte columns) {
      this.board = board;
      this.viewHeight = height;
      this.enabledPiles = new boolean[this.pileCount];
      this.pileSizes = new PileStats[this.pileCount];
      for(byte pile = 0; pile < this.pileCount; ++pile) {
         this.pileSizes[pile] = new PileStats();
      }

      this.selectedPile = -1;
      this.suggestedSource = -1;
      this.suggestedDest = -1;
      this.navigable = true;
      this.cardWidth = width / columns - 3;
      this.cardHeight = this.cardWidth * 4 / 3;
      // room for one line of small font on each face-up card
      this.cardStep = 12;
      this.compactStep = 6;
      this.faceDownStep = 4;
      this.faceUpStep = 2;
      int gap = (width - columns * this.cardWidth) / (columns + 1);
      for(byte column = 0; column < columns; ++column) {
         this.setPileBase(column, (short)(gap + column * (this.cardWidth + gap)));
      }

      this.margin = gap;
      leftWidth[0] = (short)gap;
      rightWidth[0] = (short)(columns * (this.cardWidth + gap) - gap);
   }

   public final Pile getPile(byte pile) {
      return this.board.piles[pile];
   }

   public final Card getCard(byte card) {
      return this.board.cards[card];
   }

   // the count-th card from the top of a pile (1 is the top card), -1 when there is none
   private byte cardAt(byte pile, int count) {
      PileCursor cursor = this.getPile(pile).cursor(this.board.cards);
      byte card = -1;
      for(int i = 0; i < count; ++i) {
         card = cursor.next();
      }

      return card;
   }

   public boolean isLegalMove(byte from, byte to, byte count) {
      byte card = this.cardAt(from, count);
      if (from == to || count < 1 || card == -1 || !this.board.cards[card].faceUp) {
         return false;
      }

      byte top = this.getPile(to).topCard();
      switch(this.getPileKind(to)) {
      case 0:
         return count == 1 && to == this.getFoundationBase() + Card.suit(card) && Card.rank(card) == (top == -1 ? 0 : Card.rank(top) + 1);
      case 1:
         return count == 1 && top == -1;
      case 2:
         if (top == -1) {
            return this.isValidPile(card);
         }

         return this.board.cards[top].faceUp && Card.isRed(top) != Card.isRed(card) && Card.rank(top) == Card.rank(card) + 1;
      default:
         return false;
      }
   }

   public final byte acceptCount(byte to) {
      switch(this.getPileKind(to)) {
      case 0:
         return 1;
      case 1:
         return (byte)(this.getPile(to).isEmpty() ? 1 : 0);
      case 2:
         return 13;
      default:
         return 0;
      }
   }

   // the rank each suit's foundation takes next: 0 when empty
   public final void getNextRanks(byte[] ranks) {
      for(byte suit = 0; suit < 4; ++suit) {
         byte top = this.getPile((byte)(this.getFoundationBase() + suit)).topCard();
         ranks[suit] = (byte)(top == -1 ? 0 : Card.rank(top) + 1);
      }
   }

   // the foundation the face-up top card of from goes onto, else -1
   public final byte findFoundationMove(byte from, byte[] ranks) {
      byte card = this.getPile(from).topCard();
      if (card != -1 && this.board.cards[card].faceUp && Card.rank(card) == ranks[Card.suit(card)]) {
         return (byte)(this.getFoundationBase() + Card.suit(card));
      }

      return -1;
   }

   public void playMove(Move move, boolean animate) {
      byte from = move.from;
      byte to = move.to;
      Pile pile = this.getPile(from);
      if (from == to) {
         byte card = pile.topCard();
         this.board.cards[card].faceUp = true;
         this.board.score += this.computeScoreDelta(card, from, to, move.record);
      } else {
         int count = move.count < 0 ? -move.count : move.count;
         // the card that ends lowest of the moved ones: the top card when they go one by one
         byte first = move.count < 0 ? pile.topCard() : this.cardAt(from, count);
         if (animate && Settings.getValue(8) == 0) {
            this.board.animate(first, from, pile.countCards(this.board.cards, (byte)-1) - (move.count < 0 ? 1 : count));
         }

         PileCursor cursor = pile.cursor(this.board.cards);
         for(int i = 0; i < count && !pile.isEmpty(); ++i) {
            byte card = move.count < 0 ? pile.topCard() : cursor.next();
            this.board.score += this.computeScoreDelta(card, from, to, move.record);
            if (move.count < 0) {
               this.board.moveCards(from, to, (byte)-1, true);
            }
         }

         if (move.count > 0) {
            this.board.moveCards(from, to, first, true);
         }
      }

      ++this.board.moves;
      this.updatePileSizes();
   }

   final void updatePileSizes() {
      for(byte pile = 0; pile < this.pileCount; ++pile) {
         PileStats stats = this.pileSizes[pile];
         stats.up = 0;
         stats.down = 0;
         PileCursor cursor = this.getPile(pile).cursor(this.board.cards);
         for(byte card = cursor.next(); card != -1; card = cursor.next()) {
            if (this.board.cards[card].faceUp) {
               ++stats.up;
            } else {
               ++stats.down;
            }
         }
      }
   }

   // the starting score of a deal
   public final void setDeckOffset(short offset) {
      this.deckOffset = offset;
   }

   public final boolean isWon() {
      int count = 0;
      for(byte suit = 0; suit < 4; ++suit) {
         count += this.getPile((byte)(this.getFoundationBase() + suit)).countCards(this.board.cards, (byte)-1);
      }

      return count == 52;
   }

   public int getFinalScore() {
      return this.board.score;
   }

   public void cancelSelection() {
      this.selectedPile = -1;
      this.updateEnabledPiles();
   }

   public final boolean hintsEnabled() {
      return this.board.game.gameData.hintsEnabled;
   }

   // false while a selected pile has no target: the cursor keys then leave the cursor where it is
   public final void setNavigable(boolean navigable) {
      this.navigable = navigable;
   }
}
