/**
 * Holds the shared rules and layout for a 13-pile solitaire board: getPileKind gives pile 0 kind 4
 * and pile 1 kind 5, makes piles 2 to 5 foundations (kind 0) and piles 6 to 12 tableau piles (kind
 * 2). computeMove is the legality check that selection, hints, the best-move scan and the
 * subclass's enabled-pile and stock logic all ask how many cards may move between two piles.
 * findHint and findBestMove rate each legal move with scoreMove, using the subclass-supplied
 * tables primaryOrder and secondaryOrder respectively. Subclasses supply dealing, the stock move,
 * applyMove, findAutoMove and refreshView. beginGame has to run first because it sets pileCount,
 * which the scans loop over.
 */
public abstract class SolitaireBase extends BaseBoard {
   /**
    * Navigation table with one row per pile (13 rows, matching pileCount) and four entries per
    * row, read by getAdjacent as [pile][direction].
    */
   public static final byte[][] ADJACENCY = new byte[][]{{6, 6, 5, 1}, {7, 7, 0, 2}, {9, 9, 1, 3}, {10, 10, 2, 4}, {11, 11, 3, 5}, {12, 12, 4, 0}, {0, 0, 12, 7}, {1, 1, 6, 8}, {1, 1, 7, 9}, {2, 2, 8, 10}, {3, 3, 9, 11}, {4, 4, 10, 12}, {5, 5, 11, 6}};
   /**
    * Y position of each slot in the seven tableau piles, indexed by tableau number (pile minus 6)
    * and depth, where slot 0 sits at the tableau top; written by layoutPiles.
    */
   protected short[][] cardPositions = new short[7][20];
   /**
    * layoutPiles reads only entries 0 and 1: entry 0 is the top margin and their difference gives
    * the row gap.
    */
   protected short[] pileBases = new short[7];
   /**
    * Set by the subclass's applyMove when a card leaves a foundation and cleared when one lands on
    * a foundation; beginGame resets it.
    */
   protected boolean lastMoveFromFoundation;
   /**
    * Weight tables indexed by scoreMove's slots: findBestMove rates with secondaryOrder, findHint
    * with primaryOrder.
    */
   protected byte[] secondaryOrder;
   protected byte[] primaryOrder;

   public final void beginGame(GameBoard view, short width, short height, short[] leftWidth, short[] rightWidth) {
      this.pileCount = 13;
      this.cursorPile = 6;
      this.lastMoveFromFoundation = false;
      super.setupGame(view, width, height, leftWidth, rightWidth, (byte)7);
   }

   /**
    * Returns how many cards may move, 0 when illegal. A nonzero result may be negative (the
    * subclass stock move returns -1), which is why callers take Math.abs before scoring. For
    * ordinary moves it tries counts from 1 upward and returns the smallest one isLegalMove
    * accepts.
    */
   public final byte computeMove(byte from, byte to) {
      switch(to) {
      case 0:
         return this.getBonusMove(from);
      case 1:
         if (from == 0 && !this.board.piles[0].isEmpty()) {
            return this.getStockMove();
         }

         return 0;
      default:
         if (from == to) {
            // a face-down top card of a tableau pile may be turned over
            if (this.getPileKind(from) == 2 && !this.getPile(from).isEmpty() && !this.board.cards[this.board.piles[from].topCard()].faceUp) {
               return 1;
            }

            return 0;
         } else {
            byte available = this.availableCount(from);
            byte maxMoves = this.acceptCount(to);
            // E.g. 3 movable cards on the source but acceptCount 1 on the target gives limit 1, so
            // only a single-card move is tried.
            byte limit = available > maxMoves ? maxMoves : available;

            for(byte count = 1; count <= limit; ++count) {
               if (super.isLegalMove(from, to, count)) {
                  return count;
               }
            }

            return 0;
         }
      }
   }

   /**
    * Pile 0 gives 4, pile 1 gives 5, piles 2 to 5 give 0, piles 6 to 12 give 2, and any other
    * index -1; the kind numbers in the rest of this class come from this mapping.
    */
   public final byte getPileKind(byte pile) {
      return (byte)(pile == 0 ? 4 : (pile == 1 ? 5 : (pile >= 2 && pile <= 5 ? 0 : (pile >= 6 && pile <= 12 ? 2 : -1))));
   }

   public final void runAutoPlay() {
      if (Settings.getValue(7) != 1) {
         this.flipFaceDownTops();
         // No automatic moves follow while lastMoveFromFoundation is set; face-down tops are still
         // flipped.
         if (!this.lastMoveFromFoundation) {
            Move move = new Move();
            int moves = 0;

            // Keeps playing until findAutoMove reports none, flipping newly exposed tops after
            // each move; the auto sound plays once, on the fourth move, so short chains stay
            // silent.
            while(this.findAutoMove(move)) {
               ++moves;
               if (moves == 4) {
                  SoundEffects.playSound(SoundEffects.SOUND_AUTO);
               }

               super.playMove(move, false);
               this.flipFaceDownTops();
            }

         }
      }
   }

   /**
    * When the stock move moved cards (nonzero count) the cursor jumps to pile 1, where they
    * landed.
    */
   public final void cancelSelection() {
      this.selectedPile = -1;
      if (this.playStockMove() != 0) {
         this.cursorPile = 1;
      }

   }

   /**
    * With nothing selected it picks up the cursor pile, deals from pile 0, or flips a face-down
    * tableau top; with a pile selected it tries to move onto the cursor pile and then always
    * clears the selection.
    */
   public final void handleSelect() {
      if (this.selectedPile == -1) {
         switch(this.cursorPile) {
         case 0:
            this.playStockMove();
            return;
         default:
            if (!this.board.piles[this.cursorPile].isEmpty()) {
               if (this.board.cards[this.board.piles[this.cursorPile].topCard()].faceUp) {
                  this.selectedPile = this.cursorPile;
                  this.updateEnabledPiles();
                  Move hint;
                  // findHint starts from cursorPile, which now equals the selected pile, so the
                  // stored suggestion is a destination for that pile; nothing is stored when hints
                  // are off or none is found.
                  if (this.hintsEnabled() && (hint = this.findHint()).to != -1) {
                     this.suggestedSource = hint.from;
                     this.suggestedDest = hint.to;
                     return;
                  }
                  break;
               }

               // A face-down top cannot be selected; the only action is the flip, passed as a from
               // == to move of one card.
               if (this.computeMove(this.cursorPile, this.cursorPile) != 0) {
                  this.board.pileIndex = 0;
                  this.board.dragging = false;
                  this.board.highlightHint = false;
                  this.applyMove(this.cursorPile, this.cursorPile, (byte)1, true);
                  SoundEffects.playSound(SoundEffects.SOUND_MOVE);
                  return;
               }
            }
            break;
         }
      } else {
         if (this.cursorPile == 0 && this.selectedPile == 1) {
            this.selectedPile = -1;
            this.playStockMove();
            return;
         }

         // a move onto any foundation goes to the foundation of the card's suit
         if (this.getPileKind(this.cursorPile) == 0) {
            byte topCard = this.getPile(this.selectedPile).topCard();
            Card card = this.getCard(topCard);
            if (card.faceUp) {
               switch(Card.suit(topCard)) {
               case 0:
                  this.cursorPile = 2;
                  break;
               case 1:
                  this.cursorPile = 3;
                  break;
               case 2:
                  this.cursorPile = 4;
                  break;
               case 3:
                  this.cursorPile = 5;
               }
            }
         }

         byte count;
         // Only positive counts are applied here, and the drag and hint state is reset only after
         // a move actually happens.
         if ((count = this.computeMove(this.selectedPile, this.cursorPile)) > 0) {
            this.applyMove(this.selectedPile, this.cursorPile, count, true);
            SoundEffects.playSound(SoundEffects.SOUND_MOVE);
            this.board.highlightHint = false;
            this.board.dragging = false;
            this.board.pileIndex = 0;
         }

         this.selectedPile = -1;
         this.updateEnabledPiles();
      }

   }

   /**
    * On pile 0 it deals only when pile 1 is empty; on any other pile it plays findHint's move
    * directly and then moves the cursor if its pile became disabled.
    */
   public final void playHint() {
      switch(this.cursorPile) {
      case 0:
         if (this.getPile((byte)1).isEmpty()) {
            this.playStockMove();
            return;
         }
         break;
      default:
         Move hint;
         if ((hint = this.findHint()).to != -1) {
            this.applyMove(hint.from, hint.to, hint.count, hint.record);
            SoundEffects.playSound(SoundEffects.SOUND_MOVE);
            this.selectedPile = -1;
            this.updateEnabledPiles();
            this.selectFirstAvailable();
         }
         break;
      }
   }

   /**
    * Deals the tableau in seven rounds: round p makes one moveCards call from pile 0 to pile 6 + p
    * with the flag true, then one call with false for each later pile. Pile 6 + k thus gets k
    * calls with false before its call with true, e.g. pile 9 gets three and then one.
    */
   public final void newGame() {
      this.board.autoPlayEnabled = false;
      this.board.hintsShown = false;

      byte pile;
      for(pile = 0; pile < 7; ++pile) {
         this.board.moveCards((byte)0, (byte)(6 + pile), (byte)-1, true);

         for(byte next = (byte)(pile + 1); next < 7; ++next) {
            this.board.moveCards((byte)0, (byte)(6 + next), (byte)-1, false);
         }
      }

      this.dealInitial();
      this.selectedPile = -1;
      this.updateEnabledPiles();
      this.selectFirstAvailable();
      this.board.updateScore();
      this.refreshView();
   }

   public abstract void refreshView();

   /**
    * Prefers pile 1, then pile 0, then the first enabled pile from 6 upward wrapping round: with
    * pileCount 13 the order is 6 to 12, then 0 to 5. If no pile is enabled the cursor stays put.
    */
   public final void selectFirstAvailable() {
      if (!this.enabledPiles[this.cursorPile]) {
         byte offset;
         if (this.enabledPiles[1]) {
            this.cursorPile = 1;
         } else if (this.enabledPiles[0]) {
            this.cursorPile = 0;
         } else {
            for(offset = 0; offset < this.pileCount; ++offset) {
               byte pile = (byte)((6 + offset) % this.pileCount);
               if (this.enabledPiles[pile]) {
                  this.cursorPile = pile;
                  return;
               }
            }

         }
      }
   }

   // rates a move by the entry of the weight table that matches its kind
   protected final int scoreMove(byte[] weights, byte from, byte to, byte count, byte pileSize, byte movableCount, byte[] suitRanks) {
      byte suit;
      // Rates by source kind first, then destination kind; pairs the table does not cover return
      // -1.
      switch(this.getPileKind(from)) {
      case 0:
         return weights[0];
      case 2:
         switch(this.getPileKind(to)) {
         case 0:
            byte card;
            suit = Card.suit(card = this.getPile(from).topCard());
            byte rank = Card.rank(card);
            // Scores higher only when the card goes to its own suit's foundation and its rank
            // equals the value getNextRanks stored for that suit.
            if (to == 2 + suit && rank == suitRanks[suit]) {
               return weights[10];
            }

            return weights[6];
         case 2:
            // Scores a flip of a face-down top, then a move of the whole pile onto an empty
            // pile, then a move of every face-up card.
            if (to == from && !this.getCard(this.getPile(from).topCard()).faceUp) {
               return weights[11];
            } else if (this.getPile(to).isEmpty() && count == pileSize) {
               return weights[1];
            } else if (count == movableCount) {
               return weights[9];
            } else if (!this.getPile(to).isEmpty() && !this.getPile(from).isEmpty()) {
               byte target;
               byte targetSuit;
               // Looks at the card being covered; otherSuit is two suits on, so 0 pairs with 2 and
               // 1 with 3. E.g. covering a rank 5 card of suit 0 scores weights[7] when foundation
               // 4 tops at rank 4 but foundation 2 does not.
               byte otherSuit = (byte)(((targetSuit = Card.suit(target = this.getPile(to).topCard())) + 2) % 4);
               byte targetRank = Card.rank(target);
               byte sameFoundationRank = Card.rank(this.getPile((byte)(2 + targetSuit)).topCard());
               byte otherFoundationRank = Card.rank(this.getPile((byte)(2 + otherSuit)).topCard());
               boolean sameReady = (byte)(targetRank - 1) == sameFoundationRank;
               if ((byte)(targetRank - 1) == otherFoundationRank && !sameReady) {
                  return weights[7];
               } else {
                  return weights[1];
               }
            } else {
               return weights[5];
            }
         default:
            return -1;
         }
      case 4:
         return weights[2];
      case 5:
         switch(this.getPileKind(to)) {
         case 0:
            byte stockCard;
            suit = Card.suit(stockCard = this.getPile(from).topCard());
            byte stockRank = Card.rank(stockCard);
            // A pile 1 card scores weights[8] only on its own foundation at the rank getNextRanks
            // gave for its suit, matching the weights[10] rule for tableau cards.
            return to == 2 + suit && stockRank == suitRanks[suit] ? weights[8] : weights[3];
         case 2:
            return weights[4];
         case 4:
            return weights[2];
         default:
            return -1;
         }
      default:
         return -1;
      }
   }

   /**
    * Caps the trial counts in computeMove: a foundation offers its top card unless its rank is 12,
    * pile 1 offers one card when not empty, and pile 0 and unknown kinds offer none.
    */
   protected final byte availableCount(byte pileIndex) {
      Pile pile = this.board.piles[pileIndex];
      switch(this.getPileKind(pileIndex)) {
      case 0:
         if (pile.isEmpty()) {
            return 0;
         } else {
            return (byte)(Card.rank(pile.topCard()) < 12 ? 1 : 0);
         }
      case 1:
      case 3:
      default:
         return 0;
      case 2:
         if (pile.isEmpty()) {
            return 0;
         } else {
            byte count = 0;
            // Counting stops at the first face-down card or when the cursor returns -1, so only
            // the unbroken face-up run the cursor yields first is counted.
            PileCursor cursor = pile.cursor(this.board.cards);

            for(byte card = cursor.next(); card != -1 && this.board.cards[card].faceUp; card = cursor.next()) {
               ++count;
            }

            return count;
         }
      case 4:
         return 0;
      case 5:
         if (pile.isEmpty()) {
            return 0;
         }

         return 1;
      }
   }

   /**
    * A still-legal earlier suggestion wins; otherwise the best-scoring legal destination among
    * piles 2 to 12 under primaryOrder, so piles 0 and 1 are never suggested. A face-down top
    * yields the flip, and with nothing found callers see to == -1.
    */
   protected final Move findHint() {
      if (!this.board.piles[this.cursorPile].isEmpty()) {
         if (this.board.cards[this.board.piles[this.cursorPile].topCard()].faceUp) {
            byte from = this.cursorPile;
            Move best = new Move();
            boolean found = false;
            byte move;
            if (this.suggestedDest != -1 && from == this.suggestedSource && (move = this.computeMove(from, this.suggestedDest)) != 0) {
               found = true;
               best = new Move(from, this.suggestedDest, move, true);
            }

            if (!found) {
               byte[] suitRanks = new byte[4];
               byte pileSize = this.getPile(from).countCards(this.board.cards, (byte)-1);
               byte movableCount = this.availableCount(from);
               int bestScore = -1;
               byte bestCount = 0;
               this.getNextRanks(suitRanks);

               for(byte to = 2; to < 13; ++to) {
                  if (to != from && (move = this.computeMove(from, to)) != 0) {
                     byte count = (byte)Math.abs(move);
                     int score;
                     // Higher score wins, ties go to the larger count; since bestCount starts at
                     // 0, the first legal move always replaces the empty result, even at score -1.
                     if ((score = this.scoreMove(this.primaryOrder, from, to, count, pileSize, movableCount, suitRanks)) > bestScore || score == bestScore && count > bestCount) {
                        bestScore = score;
                        bestCount = count;
                        found = true;
                        best = new Move(from, to, move, true);
                     }
                  }
               }
            }

            if (found) {
               return best;
            }
         } else if (this.computeMove(this.cursorPile, this.cursorPile) != 0) {
            return new Move(this.cursorPile, this.cursorPile, (byte)1, true);
         }
      }

      return new Move();
   }

   protected abstract boolean findAutoMove(Move move);

   protected abstract int playStockMove();

   protected abstract void applyMove(byte from, byte to, byte count, boolean record);

   /**
    * Records the best legal move on the board: hintAvailable with its source and destination once
    * a move scores above baseScore or equals it (any count beats the starting 0), and
    * goodMoveAvailable plus highlightHint only when the best score exceeds highlightScore. E.g.
    * with (1, 2) a best score of 2 sets only the hint, while 3 also highlights it.
    */
   protected final void findBestMove(int baseScore, int highlightScore) {
      byte bestFrom = 0;
      byte bestCount = 0;
      byte bestTo = 0;
      boolean found = false;
      // Cleared first, so a scan that finds nothing leaves no stale hint.
      this.board.goodMoveAvailable = false;
      int bestScore = baseScore;
      this.board.hintAvailable = false;
      byte[] suitRanks = new byte[4];
      this.getNextRanks(suitRanks);

      for(byte from = 0; from < this.pileCount; ++from) {
         if (!this.board.piles[from].isEmpty()) {
            byte pileSize = this.getPile(from).countCards(this.board.cards, (byte)-1);
            byte movableCount = this.availableCount(from);

            for(byte to = 0; to < this.pileCount; ++to) {
               byte move;
               if ((move = this.computeMove(from, to)) != 0) {
                  byte count = (byte)Math.abs(move);
                  int score;
                  if ((score = this.scoreMove(this.secondaryOrder, from, to, count, pileSize, movableCount, suitRanks)) > bestScore || score == bestScore && count > bestCount) {
                     bestScore = score;
                     bestCount = count;
                     found = true;
                     bestFrom = from;
                     bestTo = to;
                  }
               }
            }
         }
      }

      if (found) {
         this.board.hintAvailable = true;
         this.board.hintSource = bestFrom;
         this.board.hintDest = bestTo;
         if (bestScore > highlightScore) {
            this.board.goodMoveAvailable = true;
            this.board.highlightHint = true;
         }

      }
   }

   protected abstract void dealInitial();

   protected byte getBonusMove(byte pile) {
      return 0;
   }

   protected abstract byte getStockMove();

   /**
    * Each face-down top of piles 6 to 12 is turned over as a from == to move of one card.
    */
   private void flipFaceDownTops() {
      for(byte pile = 6; pile < 13; ++pile) {
         byte card;
         if ((card = this.getPile(pile).topCard()) != -1 && !this.getCard(card).faceUp) {
            Move flip = new Move(pile, pile, (byte)1, true);
            super.playMove(flip, false);
         }
      }

   }

   protected final void setPileBase(byte index, short base) {
      this.pileBases[index] = base;
   }

   protected final short getPileBase(byte index) {
      return this.pileBases[index];
   }

   protected final short getCardPosition(byte pile, byte depth) {
      return this.cardPositions[pile][depth];
   }

   protected final byte getFoundationBase() {
      return 2;
   }

   protected final byte getTableauBase() {
      return 6;
   }

   protected final byte getAdjacent(byte pile, byte direction) {
      return ADJACENCY[pile][direction];
   }

   /**
    * Suit 0 to 3 maps to pile 2 + suit and other values to -1, the same mapping handleSelect and
    * scoreMove use.
    */
   protected final byte getFoundationPile(byte suit) {
      switch(suit) {
      case 0:
         return 2;
      case 1:
         return 3;
      case 2:
         return 4;
      case 3:
         return 5;
      default:
         return -1;
      }
   }

   protected final boolean isValidPile(byte card) {
      return Card.rank(card) == 12;
   }

   // computes the card offsets of the tableau piles, narrowing the spacing of piles that would not fit
   protected final boolean layoutPiles(boolean force) {
      // Vertical room left between the first two pile bases beyond cardWidth.
      short gap = (short)(this.pileBases[1] - this.pileBases[0] - this.cardWidth);
      short rowHeight;
      // A horizontal card takes cardStep rows.
      if (this.compactTopRow) {
         rowHeight = (short)this.cardStep;
      } else {
         rowHeight = (short)this.cardHeight;
      }

      short bannerHeight;
      if (this.fullScreen) {
         bannerHeight = 0;
      } else {
         bannerHeight = (short)ImageBank.getImage(ImageBank.SLOT_THIRD).getHeight();
      }

      short top;
      // The tableau starts one top row plus the gap below pileBases[0]; the space per pile also
      // subtracts the banner and a bottom margin equal to the top margin.
      short tableauTop = (short)((top = this.pileBases[0]) + rowHeight + gap);
      this.margin = this.pileBases[0];
      short available = (short)(this.viewHeight - bannerHeight - tableauTop - top);

      for(byte pile = 0; pile < 7; ++pile) {
         byte up = this.pileSizes[pile + 6].up;
         byte down = this.pileSizes[pile + 6].down;
         short fullHeight;
         short spreadHeight;
         short minHeight;
         // fullHeight uses normal spacing, spreadHeight packs face-down cards at faceUpStep, and
         // minHeight also fans face-up cards at compactStep.
         if (up > 1) {
            fullHeight = (short)(down * this.faceDownStep + (up - 1) * this.cardStep + this.cardHeight);
            spreadHeight = (short)(down * this.faceUpStep + (up - 1) * this.cardStep + this.cardHeight);
            minHeight = (short)(down * this.faceUpStep + (up - 2) * this.compactStep + this.cardHeight + this.cardStep);
         } else if (up == 1) {
            fullHeight = (short)(down * this.faceDownStep + this.cardHeight);
            spreadHeight = (short)(down * this.faceUpStep + this.cardHeight);
            minHeight = (short)(down * this.faceUpStep + this.cardHeight);
         } else if (down > 0) {
            fullHeight = (short)((down - 1) * this.faceDownStep + this.cardHeight);
            minHeight = spreadHeight = (short)((down - 1) * this.faceUpStep + this.cardHeight);
         } else {
            fullHeight = 0;
            spreadHeight = 0;
            minHeight = 0;
         }

         short upStep;
         short downStep;
         // Preference order: normal spacing if fullHeight fits, face-down spacing stretched when
         // spreadHeight fits, face-up spacing stretched from compactStep when only minHeight fits.
         if (fullHeight > available) {
            if (minHeight > available) {
               // Even minHeight is too tall: compact steps are still used if the pile fits with
               // its top card counted at cardStep instead of cardHeight.
               if (minHeight - this.cardHeight + this.cardStep <= available) {
                  upStep = (short)this.compactStep;
                  downStep = (short)this.faceUpStep;
               } else {
                  // Returning here leaves piles handled earlier in this call with new positions
                  // and the rest with old ones.
                  if (!force) {
                     return false;
                  }

                  downStep = 0;
                  upStep = 1;
               }
            } else if (spreadHeight > available) {
               // E.g. cardHeight 30, cardStep 10, compactStep 5, faceUpStep 3, faceDownStep 6, 4
               // up, 5 down and available 70: full 90 and spread 75 are too tall, min 65 fits, so
               // the spare 5 is split over 2 gaps and upStep becomes 5 + 2 = 7.
               short spare = (short)(available - minHeight);
               short extra = (short)(spare / (up - 2));
               upStep = (short)(this.compactStep + extra);
               downStep = (short)this.faceUpStep;
            } else {
               // E.g. a spare 11 over 5 face-down cards adds 2 to each face-down step.
               short spare = (short)(available - spreadHeight);
               short extra = (short)(spare / down);
               upStep = (short)this.cardStep;
               downStep = (short)(this.faceUpStep + extra);
            }
         } else {
            upStep = (short)this.cardStep;
            downStep = (short)this.faceDownStep;
         }

         int total;
         if ((total = up + down) > 20) {
            // More than 20 cards cannot be laid out: the pile keeps its old positions.
         } else if (total <= 0) {
            this.cardPositions[pile][0] = tableauTop;
         } else {
            short y = tableauTop;

            // E.g. down 2, downStep 6, cardStep 10, upStep 7 from y 50 gives slots 50, 56, 62, 72,
            // 79.
            for(byte i = 0; i < down; ++i) {
               this.cardPositions[pile][i] = y;
               y += downStep;
            }

            if (up > 0) {
               this.cardPositions[pile][down] = y;
               y += this.cardStep;
            }

            // Fills every slot up to index 19, past the cards the pile holds now.
            for(byte i = 1; down + i < 20; ++i) {
               this.cardPositions[pile][down + i] = y;
               y += upStep;
            }
         }
      }

      return true;
   }
}
