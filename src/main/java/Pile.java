/**
 * A pile of cards, held as the id of its top card; the cards below follow through Card.next.
 */
public final class Pile {
   public byte top = -1;
   private final Card[] cards;

   public Pile(Card[] cards) {
      this.cards = cards;
   }

   public boolean isEmpty() {
      return this.top == -1;
   }

   public byte topCard() {
      return this.top;
   }

   public byte bottomCard() {
      byte card = this.top;
      while(card != -1 && this.cards[card].next != -1) {
         card = this.cards[card].next;
      }

      return card;
   }

   public PileCursor cursor(Card[] cards) {
      return new PileCursor(cards, this.top);
   }

   // counts the cards from the top, stopping at limit (-1 counts them all)
   public byte countCards(Card[] cards, byte limit) {
      byte count = 0;
      for(byte card = this.top; card != -1 && count != limit; card = cards[card].next) {
         ++count;
      }

      return count;
   }
}
