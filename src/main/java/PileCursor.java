/**
 * Walks a pile from its top card down to its bottom card; next() gives -1 past the bottom.
 */
public final class PileCursor {
   private final Card[] cards;
   private byte card;

   public PileCursor(Card[] cards, byte top) {
      this.cards = cards;
      this.card = top;
   }

   public byte next() {
      byte card = this.card;
      if (card != -1) {
         this.card = this.cards[card].next;
      }

      return card;
   }
}
