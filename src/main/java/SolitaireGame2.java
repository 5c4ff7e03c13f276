/**
 * Implements the variant whose stock move from pile 0 to pile 1 has the count -1 and whose deal
 * sets a deck offset of -52. Every move goes through applyMove, which plays it, updates
 * lastMoveFromFoundation, runs auto-play on findAutoMove's foundation moves and then refreshView,
 * which reruns findBestMove with thresholds 1 and 2. A card entering a foundation adds 5 to the
 * score and one leaving removes 5, and the final chip total is the score times 20.
 */
public final class SolitaireGame2 extends SolitaireBase {
   /**
    * startGame installs these: PRIMARY_ORDER rates findHint candidates and SECONDARY_ORDER the
    * findBestMove scan.
    */
   public static final byte[] PRIMARY_ORDER = new byte[]{0, 1, 2, 5, 6, 3, 4, 7, 9, 8, 10, 11};
   public static final byte[] SECONDARY_ORDER = new byte[]{0, 1, 4, 5, 7, 6, 3, 8, 10, 9, 11, 12};
   private short boardWidth;

   public final void updateEnabledPiles() {
      int enabled = 0;
      byte pile;
      boolean enable;
      if (this.selectedPile == -1) {
         enabled = 999;

         for(pile = 0; pile < 13; ++pile) {
            this.enabledPiles[pile] = !this.getPile(pile).isEmpty();
         }
      } else {
         for(pile = 0; pile < 13; ++pile) {
            enable = false;
            if (pile == this.selectedPile || this.computeMove(this.selectedPile, pile) != 0) {
               enable = true;
            }

            if (pile == 0) {
               enable = false;
            }

            this.enabledPiles[pile] = enable;
            if (enable) {
               ++enabled;
            }
         }

         // Pile 0 is enabled only as a way out: pile 1 is selected, no other target exists and
         // pile 0 still has cards; it is not added to the count.
         if (this.selectedPile == 1 && enabled <= 1 && !this.getPile((byte)0).isEmpty()) {
            this.enabledPiles[0] = true;
         }
      }

      // E.g. a selection whose only enabled pile is itself gives a count of 1 and turns navigation
      // off.
      this.setNavigable(enabled > 1);
   }

   protected final void dealInitial() {
      this.setDeckOffset((short)-52);
   }

   protected final byte getStockMove() {
      return -1;
   }

   /**
    * leftWidth and rightWidth are one-element arrays read back after beginGame returns; boardWidth
    * puts margin between them and getBoardWidth returns it for every pile.
    */
   public final void startGame(GameBoard view, short width, short height) {
      this.gameType = 1;
      this.backgroundColor = 22784;
      short[] leftWidth = new short[1];
      short[] rightWidth = new short[1];
      super.beginGame(view, width, height, leftWidth, rightWidth);
      this.boardWidth = (short)(rightWidth[0] + this.margin + leftWidth[0]);
      this.primaryOrder = PRIMARY_ORDER;
      this.secondaryOrder = SECONDARY_ORDER;
   }

   public final void applyMove(byte from, byte to, byte count, boolean record) {
      super.playMove(new Move(from, to, count, record), true);
      // A move onto a foundation clears the flag that blocks auto-play and a move off one sets it;
      // other moves leave it unchanged.
      if (this.getPileKind(to) == 0) {
         this.lastMoveFromFoundation = false;
      } else if (this.getPileKind(from) == 0) {
         this.lastMoveFromFoundation = true;
      }

      this.runAutoPlay();
      this.refreshView();
   }

   /**
    * Tries tableau piles 6 to 12 in order, then pile 1, taking the first target findFoundationMove
    * reports.
    */
   public final boolean findAutoMove(Move move) {
      byte[] suitRanks = new byte[4];
      this.getNextRanks(suitRanks);

      byte to;
      byte pile;
      for(pile = 0; pile < 7; ++pile) {
         if ((to = this.findFoundationMove((byte)(pile + 6), suitRanks)) != -1) {
            move.from = (byte)(6 + pile);
            move.to = to;
            move.count = -1;
            return true;
         }
      }

      if ((to = this.findFoundationMove((byte)1, suitRanks)) != -1) {
         move.from = 1;
         move.to = to;
         move.count = -1;
         return true;
      } else {
         return false;
      }
   }

   public final boolean noMovesLeft() {
      // Only checked once pile 0 is empty; from == to pairs count too, so a possible flip means
      // moves remain.
      if (this.getPile((byte)0).isEmpty()) {
         for(byte from = 1; from < 13; ++from) {
            for(byte to = 1; to < 13; ++to) {
               if (this.computeMove(from, to) != 0) {
                  return false;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final boolean canFinish() {
      return !this.board.goodMoveAvailable && this.getPile((byte)0).isEmpty() && this.board.stallCount >= 1;
   }

   public final int playStockMove() {
      byte count;
      if ((count = this.computeMove((byte)0, (byte)1)) != 0) {
         this.applyMove((byte)0, (byte)1, count, true);
         SoundEffects.playSound(SoundEffects.SOUND_STOCK);
      }

      this.updateEnabledPiles();
      return count;
   }

   public final void refreshView() {
      super.findBestMove(1, 2);
   }

   public final short computeScoreDelta(byte card, byte from, byte to, boolean record) {
      short score = this.board.score;
      // E.g. a card moving from one foundation to another gets +5 then -5, a delta of 0.
      if (this.getPileKind(to) == 0) {
         if (score >= 0) {
            score += 5;
         } else if (score + 5 <= 0) {
            score += 5;
         } else {
            score += 5;
         }
      }

      if (this.getPileKind(from) == 0) {
         if (score <= 0) {
            score -= 5;
         } else if (score - 5 >= 0) {
            score -= 5;
         } else {
            score = (short)(score - 5);
         }
      }

      return (short)(score - this.board.score);
   }

   public final String getResultText() {
      String title;
      if (this.isWon()) {
         title = "YOU WIN";
      } else {
         title = "GAME OVER";
      }

      return new StringBuffer().append(title).append("\\n\\nYou Scored ").append(this.board.score).append(" x 20\\nfor a Total\\nof ").append(this.getFinalScore()).append(" Chips").toString();
   }

   public final int getFinalScore() {
      // E.g. score 37 gives 740 chips, while zero or a negative score gives 0.
      return this.board.score > 0 ? this.board.score * 20 : 0;
   }

   public final short getBoardWidth(byte pile) {
      return this.boardWidth;
   }
}
