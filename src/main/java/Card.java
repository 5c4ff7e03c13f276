/**
 * One playing card of the 52 in GameBoard.cards; a card id c is suit(c) * 13 + rank(c). Each card
 * links to the card under it, so a pile is a chain from its top card down.
 */
public final class Card {
   public boolean faceUp;
   // the card under this one, -1 at the bottom of a pile
   public byte next = -1;

   // 0 clubs, 1 diamonds, 2 hearts, 3 spades
   public static byte suit(byte card) {
      return (byte)(card / 13);
   }

   // 0 ace .. 12 king; -1 (no card) gives -1
   public static byte rank(byte card) {
      return (byte)(card % 13);
   }

   public static boolean isRed(byte card) {
      byte suit = suit(card);
      return suit == 1 || suit == 2;
   }

   public static boolean isBlack(byte card) {
      return !isRed(card);
   }
}
